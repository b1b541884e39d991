/*
 * Holds a list row's title and icon views and its position.
 */
package it.evletec.android;

import android.widget.ImageView;
import android.widget.TextView;

public class ListItemTag {
	public TextView titleView;
	public ImageView iconView;
	public int position;

}
