// Stand-in for the native engine's fetch result behind SMS.FetchResult: a page of messages.
package engine;

import cz.dorvezo.libsoftphoneEx.SMS;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.util.ReflectionHelpers;

import java.util.List;

/**
 * A fetched page lives in this shadow; of() builds it, and getMessage gives null past its end.
 */
@Implements(SMS.FetchResult.class)
public class ShadowSMSFetchResult {

	private List<SMS.Message> messages;
	private int total;

	static SMS.FetchResult of(List<SMS.Message> messages, int total) {
		SMS.FetchResult result = ReflectionHelpers.callConstructor(SMS.FetchResult.class);
		ShadowSMSFetchResult shadow = Shadow.extract(result);
		shadow.messages = messages;
		shadow.total = total;
		return result;
	}

	@Implementation
	public int getTotalCount() {
		return total;
	}

	@Implementation
	public int getFetchedCount() {
		return messages.size();
	}

	@Implementation
	public boolean isEmpty() {
		return messages.isEmpty();
	}

	@Implementation
	public SMS.Message getMessage(int index) {
		return index < messages.size() ? messages.get(index) : null;
	}
}
