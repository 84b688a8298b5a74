package cz.dorvezo.forms.data;

import cz.dorvezo.ali.xml.Node;
import cz.dorvezo.ali.xml.Tree;
import cz.dorvezo.util.Util;

import java.util.HashMap;
import java.util.Map;

/**
 * An account as the engine hands it out (XMLTree.toString): one child element per property.
 */
public class Account {
    public HashMap<String, Node> mMap = new HashMap<String, Node>();
    public String mId;

    public Account(String xml) {
        Tree tree = new Tree();
        if (tree.load(xml)) {
            for (Tree child : tree.getChildren())
                mMap.put(child.getName(), new Node(child.getName(), child.getData()));
            tree.delete();
        }
        mId = Util.get(mMap, cz.dorvezo.account.Account.ID);
    }

    public boolean isGsm() {
        return cz.dorvezo.account.Account.GSM.equals(Util.get(mMap, cz.dorvezo.account.Account.TYPE));
    }

    /**
     * Copies the properties over the values in target (the defaults).
     */
    public static void add(Map<String, Node> target, Map<String, Node> properties) {
        target.putAll(properties);
    }
}
