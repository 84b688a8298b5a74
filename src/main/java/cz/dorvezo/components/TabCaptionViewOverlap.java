package cz.dorvezo.components;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;

import cz.dorvezo.softphone.R;

/**
 * A tab indicator whose icon carries a count badge: the text view count_sms of layout
 * tab_count_sms_unread, hidden until SMSUtil.updateNumberSMSUnread sets a count.
 */
public class TabCaptionViewOverlap extends TabCaptionView {

	public TabCaptionViewOverlap(Context context, String caption, Drawable icon, int width, int height) {
		super(context, caption, icon, width, height);
		// The icon and the badge share a frame, the badge at its top right corner.
		FrameLayout frame = new FrameLayout(context);
		removeView(mIcon);
		frame.addView(mIcon, new FrameLayout.LayoutParams(width, height));
		addView(frame, 0, new LayoutParams(width, height));
		View count = LayoutInflater.from(context).inflate(R.layout.tab_count_sms_unread, frame, false);
		frame.addView(count, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT,
				FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.TOP | Gravity.RIGHT));
	}
}
