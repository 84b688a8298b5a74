package cz.dorvezo.call;

import android.widget.TextView;

/**
 * Views of a group row, kept in the row's tag. callId is always null for a group.
 */
public final class GroupViewHolder
{
	public String callId;
	public TextView label;
	public TextView calls;
}
