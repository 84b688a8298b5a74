package cz.dorvezo.components;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.Gravity;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * A tab's indicator: its icon at the given size above its caption.
 */
public class TabCaptionView extends LinearLayout {
	protected final ImageView mIcon;

	public TabCaptionView(Context context, String caption, Drawable icon, int width, int height) {
		super(context);
		setOrientation(VERTICAL);
		setGravity(Gravity.CENTER);
		mIcon = new ImageView(context);
		mIcon.setImageDrawable(icon);
		addView(mIcon, new LinearLayout.LayoutParams(width, height));
		TextView text = new TextView(context);
		text.setText(caption);
		text.setGravity(Gravity.CENTER);
		addView(text);
	}
}
