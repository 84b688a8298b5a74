package cz.dorvezo.ali;

import cz.dorvezo.ali.xml.Tree;

/**
 * An XML tree as the engine hands it out (an account: one child element per property).
 */
public class XMLTree extends Tree {

	public XMLTree() {
	}

	public XMLTree(String name, String value) {
		super(name, value);
	}

	@Override
	protected Tree newTree() {
		return new XMLTree();
	}

	/**
	 * The first child of that name, or null.
	 */
	public XMLTree getChild(String name) {
		return (XMLTree) getFirstChild(name);
	}

	public void addChild(XMLTree child) {
		getChildren().add(child);
	}

	public String getValue() {
		return getData();
	}
}
