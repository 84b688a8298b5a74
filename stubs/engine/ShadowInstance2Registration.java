/*
 * Stand-in for the native engine's Instance2.Registration entry points, which InstanceEx.Registration
 * inherits: the accounts, the default account, registration and balance (state in engine.Accounts),
 * and the engine's codecs (engine.Calls).
 */
package engine;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;

import cz.dorvezo.ali.XMLTree;
import cz.dorvezo.libsoftphone.Balance;
import cz.dorvezo.libsoftphone.RegistrationState;
import cz.dorvezo.libsoftphone2.CodecInfo;
import cz.dorvezo.libsoftphone2.Instance2;

/**
 * Java bodies replace the Instance2.Registration natives and hand each call to engine.Accounts,
 * passing account trees through Accounts.copy; updateAll ignores incomingOnly, validateAccount
 * ignores parent, and getBalance wraps the stored balance string in a Balance.Record or gives
 * null.
 */
@Implements(Instance2.Registration.class)
public class ShadowInstance2Registration {

	@Implementation
	protected static XMLTree getAccount(int index) {
		return Accounts.copy(Accounts.get(index));
	}

	@Implementation
	protected static int getAccountCount() {
		return Accounts.count();
	}

	@Implementation
	protected static XMLTree findAccountById(String accountId) {
		return Accounts.copy(Accounts.account(accountId));
	}

	@Implementation
	protected static String getAccountId(int account) {
		XMLTree tree = Accounts.get(account);
		return tree == null ? null : Accounts.value(tree, "id");
	}

	@Implementation
	protected static String getDefaultAccountId() {
		return Accounts.defaultId();
	}

	@Implementation
	protected static void setDefaultAccountId(String accountId) {
		Accounts.setDefaultId(accountId);
	}

	@Implementation
	protected static String validateAccount(XMLTree account, XMLTree parent) {
		return Accounts.validate(account);
	}

	@Implementation
	protected static void saveAccount(XMLTree tree) {
		Accounts.save(tree);
	}

	@Implementation
	protected static boolean deleteAccount(String id) {
		return Accounts.delete(id);
	}

	@Implementation
	protected static void updateAll(boolean incomingOnly) {
		Accounts.updateAll();
	}

	@Implementation
	protected static void unregisterAll() {
		Accounts.unregisterAll();
	}

	@Implementation
	protected static RegistrationState getRegistrationState(String id) {
		return Accounts.state(id);
	}

	@Implementation
	protected static boolean isAccountEnabled(String id) {
		return Accounts.enabled(Accounts.account(id));
	}

	/** The balance that the provider's side reported for the account (Accounts.balance), if any. */
	@Implementation
	protected static Balance.Record getBalance(String id) {
		String balance = Accounts.balance(id);
		return balance == null ? null : new Balance.Record(balance);
	}

	@Implementation
	protected static CodecInfo[] getAllCodecs() {
		return Calls.codecs();
	}

	@Resetter
	public static void reset() {
		Accounts.reset();
	}
}
