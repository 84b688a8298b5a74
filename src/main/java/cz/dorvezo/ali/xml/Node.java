package cz.dorvezo.ali.xml;

/**
 * A named value, as one property of an account.
 */
public class Node {
	private final String mName;
	private final String mValue;

	public Node(String name, String value) {
		mName = name;
		mValue = value;
	}

	public String getName() {
		return mName;
	}

	public String getBasicValue() {
		return mValue;
	}
}
