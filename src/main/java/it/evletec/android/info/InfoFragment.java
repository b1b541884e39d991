/*
 * Shows a static information screen: two labels combine a localized prefix with the version and
 * build constants, and a tappable text opens an external web page. On each resume it tells the
 * hosting tab activity to update its ads for the info tab.
 */
package it.evletec.android.info;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import it.evletec.android.EvleTecFragmentTabs;
import it.evletec.android.R;

import calnetix.CommonConstantsAndPaths;

public class InfoFragment extends Fragment implements View.OnClickListener {
	
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
    }
	
	
	 @Override
     public View onCreateView(LayoutInflater inflater, ViewGroup container,
                     Bundle savedInstanceState) {
         // Inflated with a null parent, so no layout params from the container are applied; the
         // fragment manager attaches the returned view itself.
         View mContentView = inflater.inflate(R.layout.info_layout, null);
         TextView tv = (TextView) mContentView
                         .findViewById(R.id.InfoVersionTextView);
         // The text is the localized label, one space, then the constant, so each label reads as
         // prefix followed by value.
         tv.setText(getActivity()
                         .getString(R.string.versione) + " " + CommonConstantsAndPaths.version);
         tv = (TextView) mContentView.findViewById(R.id.InfoBuildTextView);
         tv.setText(getActivity().getString(R.string.build) + " "
                         + CommonConstantsAndPaths.build);
         mContentView.findViewById(R.id.InfoFragmentMoreInfoTextView)
                         .setOnClickListener(this);
         return mContentView;
     }
	 
	 /**
	  * The cast requires the host to be EvleTecFragmentTabs; any other host activity throws
	  * ClassCastException on every resume.
	  */
	 @Override
     public void onResume() {
             super.onResume();
             ((EvleTecFragmentTabs) getActivity()).setMyAds(null, CommonConstantsAndPaths.INFO_TAB_ID);
     }
     
     
     @Override
     public void onClick(View v) {
             switch (v.getId()) {
             case R.id.InfoFragmentMoreInfoTextView:
                     // ACTION_VIEW lets the system pick the app that handles the address; if none
                     // can, startActivity throws ActivityNotFoundException.
                     Intent myIntent = new Intent(android.content.Intent.ACTION_VIEW, Uri
                                     .parse("http://www.streamapp.example/"));
                     startActivity(myIntent);
                     break;
             default:
                     break;
             }
     }
}
