package it.evletec.android.myvideo.quickbar;

import android.graphics.drawable.Drawable;

/**
 * One item of the {@link QuickAction} bar: the id passed back on click, a title and an icon.
 */
public class ActionItem {

	/**
	 * Passed back to onItemClick together with the item's position in the bar.
	 */
	private int actionId;
	/**
	 * A null title or a null icon hides that view in the bar.
	 */
	private String title;
	private Drawable icon;

	public ActionItem(int actionId, String title, Drawable icon) {
		this.actionId = actionId;
		this.title = title;
		this.icon = icon;
	}

	public int getActionId() {
		return actionId;
	}

	public String getTitle() {
		return title;
	}

	public Drawable getIcon() {
		return icon;
	}
}
