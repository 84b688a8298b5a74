/*
 * Composes and sends an SMS to one or more recipients. Recipients come from the address input
 * (split on commas), from the filtered contact list below it, or from the phone book picker. Each
 * one becomes a bubble view in mAddressBarContainer and a number in mListRecipients, and the two
 * are kept in the same order. The send button is enabled only when there is at least one recipient
 * and some text. Sending either goes straight to sendMessage or first opens an account-choice
 * context menu. Back with content opens a draft menu, and mMenuContext tells onContextItemSelected
 * which of the two menus is showing.
 */
package cz.dorvezo.softphone;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.ContextMenu;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CursorAdapter;
import android.widget.EditText;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import cz.dorvezo.components.CustomizeLayout;
import cz.dorvezo.forms.data.ListData;
import cz.dorvezo.libsoftphoneEx.InstanceEx;
import cz.dorvezo.libsoftphoneEx.SMS;
import cz.dorvezo.provider.Contact;
import cz.dorvezo.util.SMSUtil;

import java.util.ArrayList;
import java.util.List;

public class NewMessageActivity extends Activity {

	/**
	 * Dialog id handled by onCreateDialog, which builds a confirm dialog that clears the stored
	 * draft and finishes.
	 */
	private static final int DISCARD_DIALOG = 1000;
	public static final String DRAFT_KEY = "DRAFT";

	/**
	 * Values stored in mMenuContext so onContextItemSelected knows how to interpret item ids.
	 */
	private static final int MENU_CONTEXT_MULTI_ACCOUNTS = 2000;
	private static final int MENU_CONTEXT_DRAFT = 2001;

	/**
	 * Item ids for the draft menu; the account menu uses positions 0 to n-1 instead, and
	 * mMenuContext keeps the two apart.
	 */
	private static final int MENU_ITEM_DELETE_DRAFT = 3001;
	private static final int MENU_ITEM_SAVE_DRAFT = 3002;
	private static final int MENU_ITEM_CANCEL = 3003;

	/**
	 * Character budget for the collapsed one-line recipient summary built in loadRecipientsToText.
	 */
	final int RECIPIENT_TEXT_MAX_LENGTH = 30;

	private ViewGroup mAddressBarContainer;

	private EditText mAddressInput;

	private EditText mTextField;

	private Button mAddContact;
	private Button mSendButton;

	private ListView mListContacts;

	private TextView mSMSNumChars;
	private TextView mRecipientsInText;

	private ContactAdapter mContactAdapter;
	/**
	 * Numbers in the same order as the bubbles; bubble child index k in mAddressBarContainer pairs
	 * with entry k - 2.
	 */
	private List<String> mListRecipients;
	
	/**
	 * Filled at the end of onCreate; more than one entry makes the send button ask which account
	 * to use.
	 */
	List<ListData> mEnabledList = new ArrayList<ListData>();

	/**
	 * Built on send click and read later by sendMessage and the account menu handler.
	 */
	SMS.Message mMessage;

	private int mMenuContext;

	/** Called when the activity is first created. */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.new_message);

		mAddressBarContainer = (CustomizeLayout) findViewById(R.id.addressBar_container);
		mAddressInput = (EditText) findViewById(R.id.address_input);
		mTextField = (EditText) findViewById(R.id.sms_text_field);

		mAddContact = (Button) findViewById(R.id.add_contact);
		mSendButton = (Button) findViewById(R.id.send_sms);

		mListContacts = (ListView) findViewById(R.id.list_contacts);

		mSMSNumChars = (TextView) findViewById(R.id.sms_num_chars);
		mRecipientsInText = (TextView) findViewById(R.id.address_text);

		mListRecipients = new ArrayList<String>();

		mContactAdapter = new ContactAdapter(this, null);

		// Set focus to contact address
		mAddressInput.requestFocus();
		mAddressInput.setOnFocusChangeListener(new View.OnFocusChangeListener() {

			@Override
			public void onFocusChange(View v, boolean hasFocus) {

				// On leaving the field, each comma-separated part is added; blanks and duplicates
				// are dropped by addNumberToListRecipients, so "123, ,123" adds one recipient.
				if (!hasFocus
						&& !TextUtils.isEmpty(mAddressInput.getText()
								.toString())) {
					String[] recipients = mAddressInput.getText().toString()
							.split(",");
					for (int i = 0; i < recipients.length; i++)
						addNumberToListRecipients(recipients[i]);

					// clear address edit text when adding number to list
					// recipients
					mAddressInput.setText("");
				}
			}
		});

		// focus the last contact bubble if backspace is pressed on an empty input
		mAddressInput.setOnKeyListener(new View.OnKeyListener() {

			@Override
			public boolean onKey(View view, int keycode, KeyEvent event) {

				if (event.getAction() == KeyEvent.ACTION_DOWN) {

					if (keycode == KeyEvent.KEYCODE_DEL
							&& TextUtils.isEmpty(mAddressInput.getText()
									.toString())) {

						int childCount = mAddressBarContainer.getChildCount();
						// A count above 2 means at least one bubble follows the first two
						// children. Returning false still lets the delete key reach the input.
						if (childCount > 2) {
							View lastContact = mAddressBarContainer
									.getChildAt(childCount - 1);
							lastContact.requestFocus();
						}
					}
				}
				return false;
			}

		});

		mAddressInput.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {

			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {

			}

			@Override
			public void afterTextChanged(Editable s) {

				// Everything before the last comma is committed as one recipient, for example "555
				// 123," adds "555 123". Clearing the text re-enters this method with an empty
				// string, which resets the filter to match all contacts.
				int commaLocation = s.toString().lastIndexOf(",");
				if (commaLocation == -1) {
					mContactAdapter.getFilter().filter(s);
				} else {
					String number = s.toString().substring(0, commaLocation);
					if (!TextUtils.isEmpty(number))
						addNumberToListRecipients(number);
					mAddressInput.setText("");

				}

				checkSendButton();
			}
		});

		mTextField.setOnFocusChangeListener(new View.OnFocusChangeListener() {

			@Override
			public void onFocusChange(View v, boolean hasFocus) {

				// Moving into the message field collapses the bubbles into a one-line text
				// summary.
				if (v.isFocused())
					showRecipientsInText();
			}
		});

		mTextField.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {

			}

			@Override
			public void afterTextChanged(Editable s) {
				checkSendButton();

				// The counter always shows length over 160, but it becomes visible only once the
				// text wraps past one line.
				mSMSNumChars.setText(s.length() + "/160");

				if (mTextField.getLineCount() > 1)
					mSMSNumChars.setVisibility(View.VISIBLE);
				else
					mSMSNumChars.setVisibility(View.GONE);

			}
		});

		mRecipientsInText.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				showRecipientsInBubble();
			}
		});

		mListContacts.setAdapter(mContactAdapter);
		mListContacts.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View v, int position,
					long id) {

				// Reads the number shown in the row, which bindView set from cursor column 5.
				TextView number = (TextView) v.findViewById(R.id.number);

				addNumberToListRecipients(number.getText().toString());

				// clear the address input text
				mAddressInput.setText("");
				mAddressInput.requestFocus();
			}
		});

		mAddContact.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				// If number then add number to list recipients
				if (!TextUtils.isEmpty(mAddressInput.getText().toString())) {
					addNumberToListRecipients(mAddressInput.getText().toString());
					// Clear the address input text
					mAddressInput.setText("");
				}

				// Pick contact from phone book
				Intent i = new Intent(Intent.ACTION_PICK, ContactsContract.Contacts.CONTENT_URI);
				// The result is handled in onActivityResult, which does not check this request
				// code.
				startActivityForResult(i, 1);

			}
		});

		mSendButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				String s = mTextField.getText().toString();
				// Built before any account choice, so onContextItemSelected can set the account on
				// this same object.
				mMessage = SMSUtil.createMessage(s, mListRecipients);
				// The menu is registered only long enough to open it, so a long press on the
				// button does not show it. The choice arrives in onContextItemSelected.
				if (mEnabledList.size() > 1) {
					registerForContextMenu(v);
					openContextMenu(v);
					unregisterForContextMenu(v);
				} else
					sendMessage();
			}
		});

		// load any saved draft message
		loadDraftMessage();
		// set enable send button
		checkSendButton();
		// Runs after the listeners are set; mEnabledList is read only when send is pressed.
		ListData.fillLists(mEnabledList, new ArrayList<ListData>());

	}

	/**
	 * Does nothing while mMessage is null. Otherwise it sends, plays the outgoing sound and opens
	 * ListMessageActivity with the recipients and a result extra that is empty on success and
	 * "fail" otherwise. It then finishes and clears the stored draft.
	 */
	public void sendMessage() {
		if (mMessage != null) {

			Boolean isSuccess = InstanceEx.Messaging.sendMessage(mMessage);
			SMSUtil.playSound(getApplicationContext(), SMSUtil.ID_SOUND_SMS_OUTCOMING);

			Intent intent = new Intent(this, ListMessageActivity.class);
			intent.putExtra("recipient", mMessage.getRecipients());
			intent.putExtra("smssendresult", isSuccess ? "" : "fail");
			startActivity(intent);
			finish();

			// Clear the draft message after send
			InstanceEx.Messaging.clearDraftMessage(DRAFT_KEY);
		}
	}

	/**
	 * If there is no draft, or reading it throws, the exception is swallowed. Recipients added
	 * before the failure stay in place.
	 */
	public void loadDraftMessage() {
		SMS.Message draft = InstanceEx.Messaging.loadDraftMessage(DRAFT_KEY);
		try {
			mTextField.setText(draft.getText());
			int n = draft.getRecipientCount();
			for (int i = 0; i < n; i++) {
				String address = draft.getRecipient(i).address;
				addNumberToListRecipients(address);
			}
		} catch (Exception e) {
			return;
		}
	}

	@Override
	protected void onDestroy() {
		// Closes the adapter's current cursor before the activity is torn down.
		mContactAdapter.onDestroy();
		super.onDestroy();
	}

	/** Create contact bubble */
	private View createRecipientsBubble(String address) {

		TextView bubbleAddress = (TextView) getLayoutInflater().inflate(R.layout.contact_bubble, null);
		bubbleAddress.setText(address);

		bubbleAddress.setOnKeyListener(new View.OnKeyListener() {

			@Override
			public boolean onKey(View view, int keycode, KeyEvent event) {

				if (event.getAction() == KeyEvent.ACTION_DOWN) {

					if (keycode == KeyEvent.KEYCODE_DEL && view.isFocused()) {

						// Relies on the first two children of the container not being bubbles, so
						// that the bubble index minus 2 selects the matching number.
						mListRecipients.remove(mAddressBarContainer
								.indexOfChild(view) - 2);
						mAddressBarContainer.removeView(view);

						checkSendButton();
					}

				}
				// Returning true consumes every key sent to a bubble, not only delete.
				return true;
			}
		});

		bubbleAddress.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

			}
		});

		return bubbleAddress;
	}

	/**
	 * The duplicate check compares the trimmed input with the stored numbers. If a contact name is
	 * found for the input, the bubble shows that name and the list stores the input as the number.
	 * Otherwise the input is treated as a name and resolved to a number, falling back to the raw
	 * input for both.
	 */
	private void addNumberToListRecipients(String address) {

		String number = address.trim();

		if (!TextUtils.isEmpty(number) && !mListRecipients.contains(number)) {

			String name = SMSUtil.getContactName(this, number);

			if (name == null) {

				name = address;
				number = SMSUtil.getContactNumber(this, name);

				if (number == null)
					number = name;
			}

			mAddressBarContainer.addView(createRecipientsBubble(name));
			mListRecipients.add(number);
		}
	}

	/**
	 * Hides the bubbles and the add button and shows the summary text instead;
	 * showRecipientsInBubble reverses this.
	 */
	private void showRecipientsInText() {

		mAddressBarContainer.setVisibility(View.GONE);
		mAddContact.setVisibility(View.INVISIBLE);
		loadRecipientsToText();
		mRecipientsInText.setVisibility(View.VISIBLE);
	}

	private void showRecipientsInBubble() {

		mAddressBarContainer.setVisibility(View.VISIBLE);
		mAddContact.setVisibility(View.VISIBLE);
		mAddressInput.requestFocus();
		mRecipientsInText.setVisibility(View.GONE);
	}

	private void loadRecipientsToText() {

		mRecipientsInText.setText(new StringBuilder(getString(R.string.to))
				.append(" ").toString());
		// fitting holds the longest prefix known to fit within the limit, and summary holds the "&
		// N more..." fallback built from it.
		String fitting = "";
		String summary = "";
		int fixLength = " & ".length() + " more...".length();

		for (int i = 0; i < mListRecipients.size(); i++) {

			String number = mListRecipients.get(i);
			String name = SMSUtil.getContactName(this, number);
			if (i == 0) {
				if (name == null)
					mRecipientsInText.append(number);
				else
					mRecipientsInText.append(name);

				fitting = mRecipientsInText.getText().toString();
			} else {
				if (i == 1) {
					// If the first name alone is over the limit, only a count is shown, for
					// example "To: multiple recipients (3)" for three recipients.
					if (fitting.length() > RECIPIENT_TEXT_MAX_LENGTH) {
						mRecipientsInText.setText("To: multiple recipients ("
								+ mListRecipients.size() + ")");
						return;
					}
				}

				mRecipientsInText.append(",");

				if (name == null)
					mRecipientsInText.append(number);
				else
					mRecipientsInText.append(name);

				// fitting excludes the recipient just appended, so the "& N more..." text counts
				// from index i on. With 5 recipients at i = 1, it reads "& 4 more...".
				int remainRecipients = mListRecipients.size() - i;
				// Example: "To: Alice,Bob" is 13 characters. With 2 remaining, 13 + 11 + 1 = 25
				// fits within 30, so fitting is advanced to include Bob.
				if (mRecipientsInText.getText().length() + fixLength
						+ String.valueOf(remainRecipients).length() > RECIPIENT_TEXT_MAX_LENGTH
						&& TextUtils.isEmpty(summary)) {
					// summary is built only once, at the first recipient that would make it pass
					// the limit.
					summary = fitting + " & " + remainRecipients + " more...";
				} else
					fitting = mRecipientsInText.getText().toString();

				// Text longer than 30 also makes the check above true, so summary is always set by
				// the time it replaces the text.
				if (mRecipientsInText.getText().length() > RECIPIENT_TEXT_MAX_LENGTH) {
					mRecipientsInText.setText(summary);
					return;
				}

			}
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {

		// A cancelled pick leaves the input and recipients unchanged.
		if (resultCode == RESULT_OK) {

			String contactId;

			// Get the contact id
			Uri contactData = data.getData();

			// The loop leaves contactId holding the id from the last row returned.
			Cursor c = managedQuery(contactData, SMSUtil.CONTACT_PROJECTION, null, null, null);
			if (c.moveToFirst()) {
				do {
					contactId = c.getString(0);
				} while (c.moveToNext());

				// The id is placed straight into the selection string. Only the first phone row is
				// used, and its column 5 is the number.
				Cursor cursor = managedQuery(ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
						SMSUtil.PHONE_PROJECTION, ContactsContract.CommonDataKinds.Phone.CONTACT_ID
						+ " = " + contactId, null, null);

				if (cursor.moveToFirst()) {
					// Find the contact number from a contact id
					String contactNumber = cursor.getString(5);
					addNumberToListRecipients(contactNumber);
				}
			}
			mAddressInput.setText("");
			mAddressInput.requestFocus();
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back is always reported as handled. When the text is non-blank or any recipient exists,
		// the draft menu opens, anchored on the text field.
		boolean result = true;

		if (keyCode == KeyEvent.KEYCODE_BACK) {
			super.onKeyDown(keyCode, event);
			if (!mTextField.getText().toString().trim().equals("")
					|| (mListRecipients != null && mListRecipients.size() != 0)) {
				
				View v = mTextField;
				registerForContextMenu(v);
				openContextMenu(v);
				unregisterForContextMenu(v);	
			}
		} else {
			result = super.onKeyDown(keyCode, event);
		}
		return result;
	}

	@Override
	protected Dialog onCreateDialog(int id) {

		Dialog dialog;

		switch (id) {
		case DISCARD_DIALOG:
			// OK clears the stored draft and closes the screen; Cancel only dismisses the dialog.
			dialog = new AlertDialog.Builder(NewMessageActivity.this).setTitle(
					R.string.discard).setMessage(R.string.your_message_will_be_discarded).setPositiveButton(
					R.string.ok, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int whichButton) {
							InstanceEx.Messaging.clearDraftMessage(DRAFT_KEY);
							finish();
						}
					}).setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {
				}
			}).create();
			break;
		default:
			dialog = super.onCreateDialog(id);
		}
		return dialog;
	}

	/**
	 * Whitespace-only text still counts as text here, unlike the blank check made on back.
	 */
	private void checkSendButton() {

		if (!mListRecipients.isEmpty()
				&& TextUtils.isEmpty(mTextField.getText().toString()) == false) {
			mSendButton.setEnabled(true);
		} else {
			mSendButton.setEnabled(false);
		}
	}

	/**
	 * Lists phone rows whose name or number matches the text in the address input. It reads
	 * PHONE_PROJECTION columns 2 (name), 3 (contact id) and 5 (number).
	 */
	private final class ContactAdapter extends CursorAdapter implements Filterable {

		private ContentResolver mContentResolver;

		/**
		 * Cached child views, so bindView avoids repeated findViewById calls.
		 */
		private final class ViewHolder {

			public TextView name;
			public TextView number;
			public ImageView photo;
		}

		public ContactAdapter(Context context, Cursor c) {
			super(context, c);
			mContentResolver = context.getContentResolver();
		}

		@Override
		public View newView(Context context, Cursor cur, ViewGroup parent) {

			LayoutInflater inflater = LayoutInflater.from(context);
			View view = inflater.inflate(R.layout.autocomplete_contact_item, null);
			ViewHolder holder = new ViewHolder();
			holder.name = (TextView) view.findViewById(R.id.name);
			holder.number = (TextView) view.findViewById(R.id.number);
			holder.photo = (ImageView) view.findViewById(R.id.photo);
			view.setTag(holder);

			return view;
		}

		@Override
		public void bindView(View view, Context context, Cursor cur) {

			ViewHolder holder = (ViewHolder) view.getTag();
			holder.name.setText(cur.getString(2));

			// The photo is looked up through the contact id each time a row is bound, and a
			// placeholder portrait is used when none is found.
			Uri uri = ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, cur.getLong(3));
			uri = Contact.Utils.getContactUri(uri);
			Bitmap bmp = Contact.Utils.getPhoto(mContentResolver, uri);

			if (bmp != null)
				holder.photo.setImageBitmap(bmp);
			else
				holder.photo.setImageResource(R.drawable.empty_portrait);
			holder.number.setText(cur.getString(5));

		}

		public void onDestroy() {
			if (getCursor() != null)
				getCursor().close();
		}

		@Override
		public Cursor runQueryOnBackgroundThread(CharSequence constraint) {

			// An empty constraint becomes null, giving the pattern "%%". For "ja" the pattern is
			// "%ja%", which matches names or numbers containing it.
			if (TextUtils.isEmpty(constraint))
				constraint = null;

			// A filter query provider, when one is set, replaces the built-in query.
			if (getFilterQueryProvider() != null)
				return getFilterQueryProvider().runQuery(constraint);

			String pattern = "%" + (constraint == null ? "" : constraint) + "%";
			Cursor cur = mContentResolver.query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
					SMSUtil.PHONE_PROJECTION, ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME
							+ " like ? or "
							+ ContactsContract.CommonDataKinds.Phone.NUMBER + " like ?",
					new String[] { pattern, pattern }, null);
			return cur;
		}
	}

	/**
	 * For the send button, each enabled account is added with its list index as item id. Any other
	 * view gets the three draft items.
	 */
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {

		if (v == mSendButton) {
			menu.setHeaderTitle(R.string.pick_an_account);
			int len = mEnabledList.size();
			for (int i = 0; i < len; i++) {
				menu.add(0, i, 0, mEnabledList.get(i).mTitle);
			}
			mMenuContext = MENU_CONTEXT_MULTI_ACCOUNTS;
		} else {
			menu.add(0, MENU_ITEM_DELETE_DRAFT, 0, R.string.menu_delete_draft);
			menu.add(0, MENU_ITEM_SAVE_DRAFT, 0, R.string.menu_save_draft);
			menu.add(0, MENU_ITEM_CANCEL, 0, R.string.menu_cancel);
			mMenuContext = MENU_CONTEXT_DRAFT;

		}		
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		
		// sendMessage finishes the activity, and the previous default account id is then written
		// back.
		if (mMenuContext == MENU_CONTEXT_MULTI_ACCOUNTS && mMessage != null) {

			String id = mEnabledList.get(item.getItemId()).mId;
			mMessage.setAccountId(id);
			String currAcc = InstanceEx.Registration.getDefaultAccountId();
			sendMessage();
			InstanceEx.Registration.setDefaultAccountId(currAcc);
		}

		if (mMenuContext == MENU_CONTEXT_DRAFT) {
			switch (item.getItemId()) {
				// Drops the stored draft and closes without saving.
				case MENU_ITEM_DELETE_DRAFT: {
					InstanceEx.Messaging.clearDraftMessage(DRAFT_KEY);
					finish();
					break;
				}
				// Saves the current text and recipients under DRAFT_KEY, where loadDraftMessage
				// will find them next time.
				case MENU_ITEM_SAVE_DRAFT: {
					String s = mTextField.getText().toString();
					SMS.Message message = SMSUtil.createMessage(s, mListRecipients);
					InstanceEx.Messaging.saveDraftMessage(DRAFT_KEY, message);
					finish();
					break;
				}
		
				default:
					break;
				}
			}			
		return super.onContextItemSelected(item);		
	}
	
}
