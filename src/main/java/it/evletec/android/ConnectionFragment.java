package it.evletec.android;

import android.support.v4.app.Fragment;

/**
 * Base class for tab fragments; TabManager casts every tab fragment to this type.
 */
public class ConnectionFragment extends Fragment {
	/**
	 * Only valid while attached to a EvleTecFragmentTabs; any other host activity causes a
	 * ClassCastException.
	 */
	public boolean getConnection() {
		return ((EvleTecFragmentTabs)getActivity()).getConnection();
	}
	
	public void connectionChanged(boolean connect){
		
	}
	
}
