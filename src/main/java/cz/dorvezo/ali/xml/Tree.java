package cz.dorvezo.ali.xml;

import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.NodeList;
import org.w3c.dom.Text;

import java.io.ByteArrayInputStream;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;

/**
 * An XML element: its name, attributes, text and child elements. load makes this tree the
 * document's root element.
 */
public class Tree {
	private String mName;
	private String mData = "";
	private Map<String, String> mAttributes = new LinkedHashMap<String, String>();
	private List<Tree> mChildren = new ArrayList<Tree>();

	public Tree() {
	}

	public Tree(String name, String data) {
		mName = name;
		mData = data == null ? "" : data;
	}

	/**
	 * Children are made by this, so a subclass gets children of its own kind.
	 */
	protected Tree newTree() {
		return new Tree();
	}

	/**
	 * Returns false when the text is not well-formed XML; the tree is then left empty.
	 */
	public boolean load(String xml) {
		delete();
		if (xml == null)
			return false;
		try {
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			Element root = factory.newDocumentBuilder().parse(new ByteArrayInputStream(xml.getBytes("UTF-8"))).getDocumentElement();
			fill(root);
			return true;
		} catch (Exception e) {
			return false;
		}
	}

	private void fill(Element element) {
		mName = element.getTagName();
		NamedNodeMap attributes = element.getAttributes();
		for (int i = 0; i < attributes.getLength(); i++)
			mAttributes.put(attributes.item(i).getNodeName(), attributes.item(i).getNodeValue());
		StringBuilder data = new StringBuilder();
		NodeList list = element.getChildNodes();
		for (int i = 0; i < list.getLength(); i++) {
			org.w3c.dom.Node node = list.item(i);
			if (node instanceof Element) {
				Tree child = newTree();
				child.fill((Element) node);
				mChildren.add(child);
			} else if (node instanceof Text) {
				data.append(((Text) node).getData());
			}
		}
		// Text between child elements is only layout.
		mData = mChildren.isEmpty() ? data.toString() : data.toString().trim();
	}

	/**
	 * Frees the content; the tree can be loaded again.
	 */
	public void delete() {
		mName = null;
		mData = "";
		mAttributes.clear();
		mChildren.clear();
	}

	public String getName() {
		return mName;
	}

	public String getData() {
		return mData;
	}

	public void setData(String data) {
		mData = data == null ? "" : data;
	}

	public Map<String, String> getAttributes() {
		return mAttributes;
	}

	public List<Tree> getChildren() {
		return mChildren;
	}

	/**
	 * The first child element of that name, or null.
	 */
	public Tree getFirstChild(String name) {
		for (Tree child : mChildren)
			if (child.mName.equals(name))
				return child;
		return null;
	}

	/**
	 * The element as XML text, which load reads back.
	 */
	@Override
	public String toString() {
		StringBuilder xml = new StringBuilder();
		xml.append('<').append(mName);
		for (Map.Entry<String, String> attribute : mAttributes.entrySet())
			xml.append(' ').append(attribute.getKey()).append("=\"").append(escape(attribute.getValue())).append('"');
		xml.append('>').append(escape(mData));
		for (Tree child : mChildren)
			xml.append(child.toString());
		return xml.append("</").append(mName).append('>').toString();
	}

	private static String escape(String text) {
		return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}
}
