package cz.dorvezo.call;

import java.util.Collections;
import java.util.List;

/**
 * A row of the call list: either a group of several calls or a single call.
 */
public final class CallItem
{
	private final String mGroupId;
	private final List<Call> mGroup;
	private final Call mCall;

	public CallItem( String groupId, List<Call> group )
	{
		mGroupId = groupId;
		mGroup = group;
		mCall = null;
	}

	public CallItem( Call call )
	{
		mGroupId = null;
		mGroup = null;
		mCall = call;
	}

	public boolean isGroup()
	{
		return mCall == null;
	}

	public List<Call> group()
	{
		return mGroup;
	}

	public String groupId()
	{
		return mGroupId;
	}

	public Call call()
	{
		return mCall;
	}

	/** The calls this row stands for. */
	public List<Call> calls()
	{
		return isGroup() ? mGroup : Collections.singletonList( mCall );
	}
}
