package cz.dorvezo.call;

/**
 * What the contacts know of a call's number. LOADING and REMOVED are markers for a lookup that is
 * under way and for a number that has no contact.
 */
public final class ContactInfo
{
	public static final ContactInfo LOADING = new ContactInfo();
	public static final ContactInfo REMOVED = new ContactInfo();

	public String name;
	public String label;
	/** True when the info comes from a quick-dial entry; id is then its photo id. */
	public boolean quickDial;
	public long id;
}
