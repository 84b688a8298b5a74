/*
 * String constants with no behaviour of their own; most are short keys, a few are literal values.
 * Two constants are composite: ALL_DTMF packs several entries into one string, and TLS_PLUS_SIP is
 * derived from TLS.
 */
package cz.dorvezo.account;

/**
 * Account related constants.
 */
public class Account
{
	public static final String SDESOUTGOING = "sdesOutgoing";
	public static final String ZRTPOUTGOING = "zrtpOutgoing";
	public static final String DISABLED_CODEC_ORDER = "disabledCodecOrder";
	public static final String DISABLED_CODEC_ORDER_3G = "disabledCodecOrder3G";
	/**
	 * A single comma-separated string, not an array: splitting it on commas yields three entries
	 * in the order written.
	 */
	public static final String ALL_DTMF = "rfc2833,info,audio";

	public static final String DISABLED_DTMF_ORDER = "disabledDtmfOrder";
	public static final String DTMF_ORDER = "dtmfOrder";


	public static final String AUTHUSERNAME = "authUsername";

	public static final String CORE = "core";
	public static final String FORWARDINGNUMBER = "forwardingNumber";
	public static final String HOST = "host";
	public static final String INCOMINGDISABLED = "incomingDisabled";
	public static final String PASSWORD = "password";
	public static final String PROXY = "proxy";
	public static final String STUN = "STUN";
	public static final String STUNUSERNAME = "STUNUsername";
	public static final String TEMP_INCOMINGMODE = "temp_incomingMode";
	public static final String TEMPLATE = "template";
	public static final String TITLE = "title";
	public static final String TLS = "tls";
	/**
	 * Built by concatenation, so it always reads TLS followed by "+sip:" and changes together with
	 * TLS.
	 */
	public static final String TLS_PLUS_SIP = TLS + "+sip:";
	public static final String TYPE = "type";
	public static final String USERNAME = "username";
	public static final String VOICEMAILNUMBER = "voiceMailNumber";
	public static final String NATTRAVERSAL = "natTraversal";
	public static final String GSM = "gsm";
	public static final String GV = "gv";

	public static final String ID = "id";
	/**
	 * ON, ONE and ZERO are values rather than keys; ONE and ZERO hold digits as strings, so
	 * compare them with equals, not as numbers.
	 */
	public static final String ON = "on";
	public static final String ONE = "1";
	public static final String TRANSPORT = "transport";
	public static final String ZERO = "0";
}
