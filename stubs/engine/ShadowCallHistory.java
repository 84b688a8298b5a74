// Stand-in for the native engine behind CallHistory: its natives read and change engine.History.
package engine;

import cz.dorvezo.libsoftphone2.CallHistory;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;

@Implements(CallHistory.class)
public class ShadowCallHistory {

	@Resetter
	public static void reset() {
		History.reset();
	}

	@Implementation
	public static long getVersion() {
		return History.getVersion();
	}

	@Implementation
	public static CallHistory.Record[] getAllRecords() {
		return History.getAllRecords();
	}

	@Implementation
	public static CallHistory.Record[] getChangedRecords() {
		return History.getChangedRecords();
	}

	@Implementation
	public static CallHistory.Record getRecord(long id) {
		return History.getRecord(id);
	}

	@Implementation
	public static boolean deleteRecord(long id) {
		return History.deleteRecord(id);
	}

	@Implementation
	public static boolean deleteMissedRecords() {
		return History.deleteMissedRecords();
	}

	@Implementation
	public static boolean deleteAllRecords() {
		return History.deleteAllRecords();
	}

	@Implementation
	public static void deleteRecording(long id) {
		History.deleteRecording(id);
	}
}
