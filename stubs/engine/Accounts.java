/*
 * Stand-in for the native engine's account side (the engine is a native library that can't be
 * had here): the accounts as XMLTree (one child element per property), the default account and
 * the registration states, kept in the engine's data dir. Before the stored accounts the engine
 * lists its built-in account of the phone's own GSM line: not stored, not deletable, never
 * registered over SIP (state None) and never made the default. Registration runs here: an enabled
 * account goes Registering, then Registered when it has a username and a domain, Error otherwise;
 * the observer hears each change, and the state of each account created, changed or deleted. The
 * licence server that postRegistration and postCall reach can't be had either: its stand-in
 * records each post in the SIP log and refuses it. Neither can the provider's balance server: the
 * far end's side reports a balance with balance(accountId, text).
 */
package engine;

import android.os.Handler;
import android.os.Looper;

import cz.dorvezo.ali.XMLTree;
import cz.dorvezo.ali.xml.Node;
import cz.dorvezo.ali.xml.Tree;
import cz.dorvezo.libsoftphone.Network;
import cz.dorvezo.libsoftphone.RegistrationState;
import cz.dorvezo.softphone.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class Accounts {

	private static final String FILE = "accounts.xml";
	private static final String GSM_ID = "gsm";
	private static final List<XMLTree> accounts = new ArrayList<>();
	private static final Map<String, RegistrationState> states = new HashMap<>();
	private static final Map<String, String> balances = new HashMap<>();
	private static String defaultId;
	static Network network;
	private static boolean loaded;

	private Accounts() {
	}

	static synchronized List<XMLTree> list() {
		if (!loaded) {
			loaded = true;
			File f = new File(Engine.dataDir(), FILE);
			XMLTree root = new XMLTree();
			try {
				if (f.exists() && root.load(new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8))) {
					for (Tree account : root.getChildren())
						accounts.add((XMLTree) account);
					defaultId = root.getAttributes().get("default");
				}
			} catch (IOException e) {
				Engine.log("Cannot read accounts: " + e);
			}
		}
		return accounts;
	}

	static synchronized void persist() {
		XMLTree root = new XMLTree("accounts", "");
		if (defaultId != null)
			root.getAttributes().put("default", defaultId);
		for (XMLTree account : list())
			root.addChild(account);
		try (FileOutputStream out = new FileOutputStream(new File(Engine.dataDir(), FILE))) {
			out.write(root.toString().getBytes(StandardCharsets.UTF_8));
		} catch (IOException e) {
			Engine.log("Cannot save accounts: " + e);
		}
	}

	static String value(XMLTree account, String name) {
		XMLTree child = account.getChild(name);
		return child == null ? "" : child.getValue();
	}

	static void set(XMLTree account, String name, String value) {
		XMLTree child = account.getChild(name);
		if (child == null)
			account.addChild(new XMLTree(name, value));
		else
			child.setData(value);
	}

	/** The engine hands out copies; a change reaches it only through saveAccount. */
	static XMLTree copy(XMLTree account) {
		if (account == null)
			return null;
		XMLTree tree = new XMLTree();
		tree.load(account.toString());
		return tree;
	}

	static synchronized XMLTree find(String id) {
		for (XMLTree account : list())
			if (value(account, "id").equals(id))
				return account;
		return null;
	}

	/** The built-in account of the phone's GSM line. */
	static XMLTree gsm() {
		XMLTree account = new XMLTree("account", "");
		set(account, "id", GSM_ID);
		set(account, "type", "gsm");
		set(account, "enabled", "1");
		set(account, "title", "GSM");
		return account;
	}

	/** A stored account, or the GSM account, by id. */
	static XMLTree account(String id) {
		return GSM_ID.equals(id) ? gsm() : find(id);
	}

	/** Index 0 is the GSM account, the stored accounts follow. */
	static synchronized XMLTree get(int index) {
		return index == 0 ? gsm() : index > 0 && index <= list().size() ? list().get(index - 1) : null;
	}

	static synchronized int count() {
		return list().size() + 1;
	}

	static synchronized String defaultId() {
		list();
		return defaultId;
	}

	static synchronized void setDefaultId(String id) {
		list();
		defaultId = id;
		persist();
	}

	/** The engine's defaults for a new account (raw account_defaults). */
	static XMLTree defaults() {
		XMLTree tree = new XMLTree();
		try (InputStream in = Engine.context().getResources().openRawResource(R.raw.account_defaults)) {
			tree.load(new String(in.readAllBytes(), StandardCharsets.UTF_8));
		} catch (IOException e) {
			Engine.log("Cannot read account defaults: " + e);
		}
		return tree;
	}

	public static HashMap<String, String> getEmptyAccount() {
		HashMap<String, String> account = new HashMap<>();
		for (Tree child : defaults().getChildren())
			account.put(child.getName(), child.getData());
		return account;
	}

	/** Null when the account can be registered, else the reason. */
	static String validate(XMLTree account) {
		if (account == null || value(account, "username").trim().isEmpty())
			return Engine.context().getString(R.string.please_insert_user_id);
		if (value(account, "host").trim().isEmpty())
			return Engine.context().getString(R.string.please_insert_domain);
		return null;
	}

	/**
	 * Stores the account under uuid (replacing one with that id) from the properties, over the
	 * engine's and the template's defaults when setDefaults, over the stored account otherwise.
	 * Returns null, or the reason the account is refused.
	 */
	public static synchronized String createAccount(String template, HashMap<String, Node> properties,
			Map<String, String> roomMapping, String uuid, boolean setDefaults, boolean registerNow,
			boolean setPrefix, boolean save) {
		XMLTree stored = find(uuid);
		XMLTree account = setDefaults || stored == null ? defaults() : copy(stored);
		if (setDefaults) {
			Tree form = new Tree();
			Tree props = form.load(template) ? form.getFirstChild("props") : null;
			if (props != null)
				for (Tree prop : props.getChildren())
					if (prop.getAttributes().get("name") != null && prop.getAttributes().get("default") != null)
						set(account, prop.getAttributes().get("name"), prop.getAttributes().get("default"));
		}
		for (Node node : properties.values())
			set(account, node.getName(), node.getBasicValue());
		set(account, "id", uuid);
		String error = validate(account);
		if (error != null) {
			Engine.log("Account " + uuid + " refused: " + error);
			return error;
		}
		if (stored != null)
			list().set(list().indexOf(stored), account);
		else
			list().add(account);
		if (defaultId == null || find(defaultId) == null)
			defaultId = uuid;
		if (save)
			persist();
		if (registerNow)
			register(uuid);
		report(uuid);
		return null;
	}

	/** Stores an account given as simple XML (one child element per property) and registers it. */
	public static void createAccountSimple(String xml) {
		Tree tree = new Tree();
		if (!tree.load(xml))
			return;
		HashMap<String, Node> properties = new HashMap<>();
		for (Tree child : tree.getChildren())
			properties.put(child.getName(), new Node(child.getName(), child.getData()));
		createAccount("", properties, new HashMap<>(), Long.toString(System.currentTimeMillis()), true, true, false, true);
	}

	static synchronized void save(XMLTree account) {
		XMLTree stored = find(value(account, "id"));
		if (stored != null)
			list().set(list().indexOf(stored), copy(account));
		persist();
		report(value(account, "id"));
	}

	static synchronized boolean delete(String id) {
		XMLTree account = find(id);
		if (account == null)
			return false;
		list().remove(account);
		states.remove(id);
		Engine.log("Account " + id + " deleted, unregistered");
		report(id);
		if (id.equals(defaultId)) {
			defaultId = list().isEmpty() ? null : value(list().get(0), "id");
			// the account that is default now is the one the app shows
			if (defaultId != null)
				report(defaultId);
		}
		persist();
		return true;
	}

	static boolean enabled(XMLTree account) {
		return account != null && !value(account, "enabled").equals("0");
	}

	static synchronized RegistrationState state(String id) {
		if (find(id) == null)
			return RegistrationState.None;
		RegistrationState state = states.get(id);
		return state == null ? RegistrationState.NotRegistered : state;
	}

	/** Tells the observer the account's state, as the engine does when an account is added, changed or deleted. */
	private static void report(String id) {
		Engine.notifyObserver(o -> o.onRegistrationStateChanged(id));
	}

	private static synchronized void change(String id, RegistrationState state) {
		if (state(id) == state)
			return;
		states.put(id, state);
		Engine.log("Account " + id + ": " + state);
		Engine.notifyObserver(o -> o.onRegistrationStateChanged(id));
	}

	/** Registering now; Registered or Error once the main looper runs. */
	static synchronized void register(String id) {
		XMLTree account = find(id);
		if (!enabled(account))
			return;
		if (network == Network.NoneAvailable) {
			change(id, RegistrationState.NotRegistered);
			return;
		}
		Engine.log("REGISTER sip:" + value(account, "username") + "@" + value(account, "host"));
		change(id, RegistrationState.Registering);
		RegistrationState result = validate(account) == null ? RegistrationState.Registered : RegistrationState.Error;
		new Handler(Looper.getMainLooper()).post(() -> {
			if (state(id) == RegistrationState.Registering)
				change(id, result);
		});
	}

	static synchronized void updateAll() {
		for (XMLTree account : new ArrayList<>(list())) {
			String id = value(account, "id");
			if (!enabled(account))
				change(id, RegistrationState.NotRegistered);
			else if (state(id) != RegistrationState.Registered && state(id) != RegistrationState.Registering)
				register(id);
		}
	}

	static synchronized void unregisterAll() {
		for (XMLTree account : list())
			change(value(account, "id"), RegistrationState.NotRegistered);
	}

	static synchronized void networkChanged(Network n) {
		network = n;
		Engine.log("Network: " + n);
	}

	/** The provider's balance server tells the account's balance. */
	public static synchronized void balance(String accountId, String text) {
		balances.put(accountId, text);
		Engine.notifyObserver(o -> o.onBalance(accountId));
	}

	static synchronized String balance(String accountId) {
		return balances.get(accountId);
	}

	public static void postRegistration(String regPage, String xmlData) {
		Engine.log("postRegistration " + regPage + " " + xmlData + ": refused, no licence server");
	}

	public static void postCall(String postCallPage, String xmlData) {
		Engine.log("postCall " + postCallPage + " " + xmlData + ": refused, no licence server");
	}

	static synchronized void reset() {
		accounts.clear();
		states.clear();
		balances.clear();
		defaultId = null;
		network = null;
		loaded = false;
	}
}
