package cz.dorvezo.call;

import android.view.View;
import android.widget.CheckedTextView;
import android.widget.ImageView;
import android.widget.TextView;

/**
 * Views of a call row, kept in the row's tag.
 */
public final class CallViewHolder
{
	public String callId;
	public String accountId;
	public ImageView photo;
	public TextView dtmfText;
	public View dtmfLayout;
	public TextView name;
	public TextView label;
	public TextView country;
	public TextView duration;
	public TextView state;
	public View record;
	public TextView recorded;
	public CheckedTextView recording;
	public TextView balance;
	public TextView account;
	public TextView codec;
	public View dtmfXButton;
	public View secureLayout;
	public TextView secureText;
	public ImageView secureImage;
	public ImageView signal;
	public View moreCallsIndicator;
}
