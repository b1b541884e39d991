/*
 * Each item is inflated from the action_item layout into the track container of the quickaction
 * layout. Its click handler keeps the position and id the item had when it was added, calls the
 * listener and then closes the window. show() measures whatever items the track holds at that
 * moment, picks a side from the anchor's rectangle on screen, clamps the bar inside the screen
 * width and moves the visible arrow under the anchor's centre. Hidden items keep their positions,
 * so the positions reported on click do not shift when an item is hidden.
 */
package it.evletec.android.myvideo.quickbar;

import android.content.Context;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TextView;

import it.evletec.android.R;

/**
 * Popup bar of {@link ActionItem}s shown next to an anchor view: above it with the arrow pointing
 * down when there is more room above, below it with the arrow pointing up otherwise.
 */
public class QuickAction {

	/**
	 * Position of the upload item in the library's bar (play, upload, delete), hidden by
	 * {@link #hideItem()} for a video already uploaded.
	 */
	private static final int UPLOAD_ITEM_POS = 1;

	private Context mContext;
	private LayoutInflater mInflater;
	private PopupWindow mWindow;
	private View mRootView;
	private ViewGroup mTrack;
	private ImageView mArrowUp, mArrowDown;
	private OnActionItemClickListener mItemClickListener;
	/**
	 * The position the next added item gets. It counts every addActionItem call, hidden items
	 * included, so the first item added is 0.
	 */
	private int mChildPos = 0;

	public QuickAction(Context context) {
		mContext = context;
		mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		mRootView = mInflater.inflate(R.layout.quickaction, null);
		mRootView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
		mTrack = (ViewGroup) mRootView.findViewById(R.id.tracks);
		mArrowUp = (ImageView) mRootView.findViewById(R.id.arrow_up);
		mArrowDown = (ImageView) mRootView.findViewById(R.id.arrow_down);

		mWindow = new PopupWindow(context);
		// a background is needed for the window to be dismissed by a touch outside it
		mWindow.setBackgroundDrawable(new BitmapDrawable());
		mWindow.setWidth(ViewGroup.LayoutParams.WRAP_CONTENT);
		mWindow.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
		mWindow.setTouchable(true);
		mWindow.setFocusable(true);
		mWindow.setOutsideTouchable(true);
		mWindow.setContentView(mRootView);
	}

	public void addActionItem(ActionItem action) {
		View container = mInflater.inflate(R.layout.action_item, null);
		ImageView img = (ImageView) container.findViewById(R.id.iv_icon);
		TextView text = (TextView) container.findViewById(R.id.tv_title);

		// A null icon or title is set to GONE so it takes no space, which allows items with only
		// text or only an icon.
		if (action.getIcon() != null)
			img.setImageDrawable(action.getIcon());
		else
			img.setVisibility(View.GONE);

		if (action.getTitle() != null)
			text.setText(action.getTitle());
		else
			text.setVisibility(View.GONE);

		// Copied into finals for the click listener. pos is read before mChildPos is incremented
		// at the end of this method.
		final int pos = mChildPos;
		final int actionId = action.getActionId();

		container.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if (mItemClickListener != null)
					mItemClickListener.onItemClick(QuickAction.this, pos, actionId);
				// Runs whether or not a listener is set, so every click on an item closes the bar.
				mWindow.dismiss();
			}
		});
		container.setFocusable(true);
		container.setClickable(true);

		mTrack.addView(container);
		mChildPos++;
	}

	public void setOnActionItemClickListener(OnActionItemClickListener listener) {
		mItemClickListener = listener;
	}

	public void setOnDismissListener(PopupWindow.OnDismissListener listener) {
		mWindow.setOnDismissListener(listener);
	}

	public void showAllItems() {
		// Undoes hideItem. The GONE state stays on this instance across shows until this runs.
		for (int i = 0; i < mTrack.getChildCount(); i++)
			mTrack.getChildAt(i).setVisibility(View.VISIBLE);
	}

	public void hideItem() {
		// The count check makes this do nothing when fewer than two items were added.
		if (mTrack.getChildCount() > UPLOAD_ITEM_POS)
			mTrack.getChildAt(UPLOAD_ITEM_POS).setVisibility(View.GONE);
	}

	public void show(View anchor) {
		int[] location = new int[2];
		anchor.getLocationOnScreen(location);
		Rect anchorRect = new Rect(location[0], location[1], location[0] + anchor.getWidth(), location[1] + anchor.getHeight());

		DisplayMetrics dm = mContext.getResources().getDisplayMetrics();
		int screenWidth = dm.widthPixels;
		int screenHeight = dm.heightPixels;

		// the bar goes where there is more room, with the arrow pointing at the anchor
		boolean onTop = anchorRect.top > screenHeight - anchorRect.bottom;
		// Example: an anchor spanning 1200 to 1300 on a 1600 pixel high screen has 1200 above and
		// 300 below, so onTop is true and the down arrow shows.
		ImageView arrow = onTop ? mArrowDown : mArrowUp;
		mArrowDown.setVisibility(onTop ? View.VISIBLE : View.GONE);
		mArrowUp.setVisibility(onTop ? View.GONE : View.VISIBLE);

		// Measured with UNSPECIFIED specs to get the content's natural size before the window is
		// shown. This is done after the arrow visibilities are set, so the GONE arrow adds no
		// height.
		mRootView.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED),
				View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
		int rootWidth = mRootView.getMeasuredWidth();
		int rootHeight = mRootView.getMeasuredHeight();

		// Example: screen 480, bar 300, anchor centre 400 gives 250. Since 250 + 300 > 480, xPos
		// becomes 180. A bar wider than the screen ends at 0.
		int xPos = anchorRect.centerX() - rootWidth / 2;
		if (xPos + rootWidth > screenWidth)
			xPos = screenWidth - rootWidth;
		if (xPos < 0)
			xPos = 0;
		// Above the anchor, the bar's bottom meets the anchor's top. Below it, the bar's top sits
		// at the anchor's bottom.
		int yPos = onTop ? anchorRect.top - rootHeight : anchorRect.bottom;

		ViewGroup.MarginLayoutParams param = (ViewGroup.MarginLayoutParams) arrow.getLayoutParams();
		// The margin is measured from the bar's left edge. Continuing the example with a 20 pixel
		// arrow: 400 - 180 - 10 = 210.
		param.leftMargin = anchorRect.centerX() - xPos - arrow.getMeasuredWidth() / 2;

		mWindow.setAnimationStyle(onTop ? R.style.Animations_PopUpMenu : R.style.Animations_PopDownMenu);
		mWindow.showAtLocation(anchor, Gravity.NO_GRAVITY, xPos, yPos);
	}

	public interface OnActionItemClickListener {
		/**
		 * pos is the position from addActionItem and actionId is the item's own id.
		 */
		void onItemClick(QuickAction source, int pos, int actionId);
	}
}
