/*
 * Extends the Instance2 binding with call groups, transfer and forwarding control, ZRTP
 * media-security queries, voicemail lookup and text messaging. Apart from init(Context), every
 * method is native. init(Context) delegates straight to Instance2.init, so startup follows the
 * Instance2 sequence unchanged. Nested Registration and Calls extend their Instance2 counterparts,
 * so one class path reaches both base and extended static methods. RTPSecurity is a plain holder
 * of public fields that getSecurity returns for a call id.
 */
package cz.dorvezo.libsoftphoneEx;

import android.content.Context;

import cz.dorvezo.libsoftphone.Network;
import cz.dorvezo.libsoftphone2.Instance2;

public class InstanceEx extends Instance2 {

	/**
	 * Hides Instance2.init(Context) without adding steps, so calling InstanceEx.init runs exactly
	 * the Instance2 initialization.
	 */
	public static void init(Context appContext) {
		Instance2.init(appContext);
	}
	
	native private static void init();

	native public static void setObserver(ObserverEx observer);

	/**
	 * Inherits every account method from Instance2.Registration and adds voicemail lookup by
	 * account id.
	 */
	static public class Registration extends Instance2.Registration {

		native public static Voicemail.Record getVoicemail(String accountId);
	}

	static public class Calls extends Instance2.Calls {

		static public class RTPSecurity {

			/**
			 * Each constant is a distinct single bit, so they combine with bitwise OR and test
			 * with AND: Rs1 | Aux is 0x05, and (flags & Pbx) != 0 checks the Pbx bit.
			 */
			static public class Flags {

				public final static int Rs1 = 0x01;
				public final static int Rs2 = 0x02;
				public final static int Aux = 0x04;
				public final static int Pbx = 0x08;
				public final static int PbxAccepted = 0x10;
				public final static int LocalSasVerified = 0x20;
				public final static int RemoteSasVerified = 0x40;
			}

			static public enum State {

				Unencrypted,
				KeyExchange,
				Encrypted
			}

			static public enum KeyExchange {

				None,
				Zrtp,
				SdpSd
			}

			/**
			 * Public, mutable fields with no constructor; an RTPSecurity reaches Java filled
			 * through getSecurity.
			 */
			public State state;
			public KeyExchange keyExchange;
			public String cipherSuiteDescrShort;
			public String cipherSuiteDescrLong;
			public Zrtp zrtp;

			static public class Zrtp {

				public String sas;
				public int cacheEntryFlags;
				public boolean cacheMismatch;
				public boolean pbxEnrollment;
				public boolean mitm;
			}
		}

		/**
		 * Groups are listed by index alongside getGroupCount; the returned group id string is what
		 * getGroupSize, getCallFromGroup, moveCall and setActiveGroup take.
		 */
		native public static String getGroup(int index);

		native public static int getGroupCount();

		native public static int getGroupSize(String groupId);

		native public static String getCallFromGroup(String groupId, int index);

		native public static String getGroupIdForCall(String callId);

		native public static boolean moveCall(String srcGroupId, String dstGroupId);

		native public static String getActiveGroup();

		native public static boolean setActiveGroup(String groupId);

		native public static boolean splitCall(String callId);

		native public static int getNonTerminalCallCount();

		native public static RTPSecurity getSecurity(String callId);

		native public static boolean isTransferring(String cid);

		native public static boolean isForwarding(String cid);

		native public static boolean isTransferOffered(String into);

		native public static String acceptOfferedTransfer(String into, Network network);

		native public static boolean rejectOfferedTransfer(String into);

		native public static CallEx.OfferedTransferInfo getOfferedTransferInfo(String into);

		/**
		 * Begin, finish and cancel methods come in matching forward and transfer pairs keyed by
		 * call id; the finish variants also take a destination and an account id.
		 */
		native public static void beginForward(String cid);

		native public static void beginTransfer(String cid);

		native public static void finishForward(String cid, String destination,
				String accountId);

		native public static void finishTransfer(String cid, String destination,
				String accountId);

		native public static void cancelForward(String cid);

		native public static void cancelTransfer(String cid);

		native public static boolean attendedTransfer(String from, String into);

		native public static String getZrtpCallerId(String cid);

		native public static boolean setZrtpCallerId(String cid, String id);

		native public static void clearZrtpCache();

		native public static boolean dismissZrtpSas(String cid);

		native public static boolean toggleZrtpEnrollmentAccepted(String cid);

		native public static boolean isZrtpSasDismissed(String cid);

		native public static boolean isZrtpEnrollmentDismissed(String cid);

		native public static boolean setZrtpSasVerified(String cid, boolean verified);
	}

	/**
	 * Conversations are paged by offset and limit, while fetchMessages takes an
	 * SMS.FetchConstraint whose field defaults are set in SMS.
	 */
	static public class Messaging {

		native public static int getConversationCount();

		native public static int getTotalCount();

		native public static int getTotalUnreadCount();

		native public static SMS.FetchResult fetchTopConversations(int offset, int limit);

		native public static SMS.FetchResult fetchMessages(SMS.FetchConstraint constraint);

		native public static SMS.Message fetchMessage(int messageId);

		native public static boolean deleteMessages(int ids[]);

		native public static boolean deleteMessage(int messageId);

		native public static boolean deleteConversation(String remoteAddress);

		native public static boolean deleteAll();

		native public static void clearDraftMessage(String remoteAddress);

		/**
		 * Drafts are keyed by remote address; load, save and clear all take that address.
		 */
		native public static boolean saveDraftMessage(String remoteAddress, SMS.Message message);

		native public static SMS.Message loadDraftMessage(String remoteAddress);

		native public static void markConversationRead(String remoteAddress);

		native public static boolean sendMessage(SMS.Message message);

		native public static boolean cancelSendMessage(int messageId);
	}
}
