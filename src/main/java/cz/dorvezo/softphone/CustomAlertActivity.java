/*
 * Builds an alert screen at runtime from an XML string passed in the EXTRA_XML intent extra.
 * onCreate reads the extra, and parseXml walks the DOM: the root must be named "root" or "alert".
 * Its title, message, cancelTitle and buttons children become the activity title, a text view,
 * action buttons and a finishing cancel button, stacked in a vertical LinearLayout in that order.
 * A static counter, raised in onCreate and lowered in onDestroy, backs instanceExists. onResume
 * closes the alert the second time it is resumed.
 */
package cz.dorvezo.softphone;

import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import cz.dorvezo.components.OpenWebButton;
import cz.dorvezo.jni.JNI;
import cz.dorvezo.util.SoftphoneActivity;
import cz.dorvezo.util.Util;

import java.io.ByteArrayInputStream;
import java.io.StringReader;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.w3c.dom.Text;
import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;

public class CustomAlertActivity extends SoftphoneActivity {
	public static final String EXTRA_XML = "EXTRA_XML";
	/**
	 * Counts live instances of this activity across the process; instanceExists reports true while
	 * it is above zero.
	 */
	private static int instanceCount = 0;
	/**
	 * True only from onCreate until the first onResume.
	 */
	private boolean wasOnCreate;
	
	public static boolean instanceExists() {
		return instanceCount > 0;
	}
	
	/**
	 * Tag names and action values recognised in the alert XML; any other child element is ignored.
	 */
	private static final String ROOT = "root";
	private static final String ALERT = "alert";
	private static final String TITLE = "title";
	private static final String MESSAGE = "message";
	private static final String BUTTONS = "buttons";
	private static final String BUTTON = "button";
	private static final String ACTION = "action";
	private static final String URL = "url";
	private static final String CANCEL_TITLE = "cancelTitle";
	private static final String OPEN_ACCOUNTS = "OPEN_ACCOUNTS";
	private static final String URL_REDIRECT = "URL_REDIRECT";
	private void parseXml(final String xml) {
		try {
			DocumentBuilder builder = DocumentBuilderFactory.newInstance().newDocumentBuilder();
			// never resolve external entities
			builder.setEntityResolver(new EntityResolver() {
				public InputSource resolveEntity(String publicId, String systemId) {
					return new InputSource(new StringReader(""));
				}
			});
			// The string is encoded to UTF-8 bytes for the parser. Any parse or later exception
			// lands in the catch at the end, where it is logged and no content view is set.
			Document doc = builder.parse(new ByteArrayInputStream(xml.getBytes("UTF-8")));
			NodeList list = doc.getChildNodes();
			// check root tag
			if (list.getLength() < 1) {
				JNI.log2("CustomAlertActivity - no root node");
				return;
			}
			// Only the document's first child is checked, so a comment or processing instruction
			// before the root element makes the alert rejected.
			Node root = list.item(0);
			if (!root.getNodeName().equals(ROOT) && !root.getNodeName().equals(ALERT)) {
				JNI.log2("CustomAlertActivity - root node's name is not root nor alert");
				return;
			}
			
			// get main nodes
			list = root.getChildNodes();
			String title = null;
			String message = null;
			String canceltitle = null;
			Node buttons = null;
			int rootChildrenCnt = list.getLength();
			// Only direct children of the root are scanned; if a tag appears twice, the later one
			// overwrites the earlier value.
			for (int i = 0; i < rootChildrenCnt; i++) {
				Node node = list.item(i);
				if (node.getNodeName().equals(TITLE)) {
					// Assumes the first child is a text node. An empty element (null child) or an
					// element child throws, which ends the whole parse through the catch.
					title = ((Text)node.getFirstChild()).getData();
				}
				else if (node.getNodeName().equals(MESSAGE)) {
					message = ((Text)node.getFirstChild()).getData();
				}
				else if (node.getNodeName().equals(CANCEL_TITLE)) {
					canceltitle = ((Text)node.getFirstChild()).getData();
				}
				else if (node.getNodeName().equals(BUTTONS)) {
					buttons = node;
				}
			}
			if (title != null)
				setTitle(title);
			
			// One LayoutParams instance, with 5px side and bottom margins and centered, is shared
			// by every view added below.
			LinearLayout mainLayout = new LinearLayout(this);
			mainLayout.setOrientation(LinearLayout.VERTICAL);
			LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
					LinearLayout.LayoutParams.WRAP_CONTENT,  
					LinearLayout.LayoutParams.WRAP_CONTENT);
			lp.leftMargin = 5;
			lp.rightMargin = 5;
			lp.bottomMargin = 5;
			lp.gravity = Gravity.CENTER;
			
			if (message != null) {
				TextView tvMessage = new TextView(this);
				tvMessage.setText(message);
				mainLayout.addView(tvMessage, lp);
			}

			// Buttons are added in document order, between the message and the cancel button.
			if (buttons != null) {
				list = buttons.getChildNodes();
				int buttonsChildrenCnt = list.getLength();
				for (int i = 0; i < buttonsChildrenCnt; i++) {
					Node node = list.item(i);
					if (node.getNodeName().equals(BUTTON)) {
						String name = null;
						String action = null;
						String url = null;
						
						NodeList buttonChildren = node.getChildNodes();
						int buttonChildrenCnt = buttonChildren.getLength();
						for (int j = 0; j < buttonChildrenCnt; j++) {
							Node n = buttonChildren.item(j);
							if (n.getNodeName().equals(TITLE)) {
								name = ((Text)n.getFirstChild()).getData();
							}
							else if (n.getNodeName().equals(ACTION)) {
								action = ((Text)n.getFirstChild()).getData();
							}
							else if (n.getNodeName().equals(URL)) {
								url = ((Text)n.getFirstChild()).getData();
							}
						}
						
						// A missing action becomes empty so the equals checks below work; a button
						// with an unrecognised action gets no click listener.
						if (action == null)
							action = "";
						Button button;
						if (action.equals(URL_REDIRECT)) {
							// url stays null when the button has no url child.
							button = new OpenWebButton(this, url);
						} else {
							button = new Button(this);
							if (action.equals(OPEN_ACCOUNTS)) {
								button.setOnClickListener(new View.OnClickListener() {
									public void onClick(View view) {
										Util.startWhitelableAccountDialog(CustomAlertActivity.this, false);
									}
								});
							}
						}
						if (name != null) {
							button.setText(name);
						}
						// The button is added even without a title, in which case it shows no
						// text.
						mainLayout.addView(button, lp);
					}
				}
			}
			
			if (canceltitle != null) {
				Button cancelButton = new Button(this);
				cancelButton.setText(canceltitle);
				cancelButton.setOnClickListener(new View.OnClickListener() {
					public void onClick(View view) {
						finish();
					}
				});
				mainLayout.addView(cancelButton, lp);
			}
			// Reached only if nothing above threw; otherwise the activity keeps no layout of its
			// own.
			setContentView(mainLayout);
			
		} catch (Exception e) {
			JNI.log2("CustomAlertActivity " + e.toString());
		}
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		// The first resume right after creation only clears the flag. Any later resume, such as
		// returning after another activity covered this one, finishes the alert.
		if(wasOnCreate)
			wasOnCreate = false;
		else
			finish(); // Resumed again later: close the alert.
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Incremented before the extra is checked, so an alert with bad or missing XML still
		// counts until it is destroyed.
		instanceCount++;
		wasOnCreate = true;
		String xml = null;
		try {
			// A ClassCastException here is swallowed, which leaves xml null and leads to the log
			// line below.
			xml = getIntent().getStringExtra(EXTRA_XML);
		} catch (ClassCastException e) {}
		if (xml == null)
			JNI.log2("Error, CustomAlertActivity without EXTRA_XML");
		else
			parseXml(xml);
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Balances the increment in onCreate.
		instanceCount--;
	}
}
