package cz.dorvezo.call;

import java.util.List;

/**
 * One call as the call screen shows it. group is the list of the calls in its group when the
 * group holds several, else null.
 */
public final class Call
{
	public final String callId;
	public String accountId;
	/** Title of the account that carries the call. */
	public String account;
	public String number;
	/** The far end's display name, or the number when it gives none. */
	public String name;
	/** Country code for the flag, null when not known. */
	public String country;
	public ContactInfo info;
	public List<Call> group;

	public Call( String callId )
	{
		this.callId = callId;
	}

	public boolean isChild()
	{
		return group != null;
	}

	/** The name that a group row lists for this call. */
	@Override
	public String toString()
	{
		return info != null ? info.name : name;
	}
}
