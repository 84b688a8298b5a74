/*
 * Shows one SMS conversation, identified by an '&'-joined recipient string from the launching
 * Intent, and lets the user page through history, send replies, delete or copy messages and manage
 * contacts for each recipient. History is fetched in batches of five into mMessagesList, which the
 * ListMessageAdapter renders and which can also hold null rows and date-marker messages inserted
 * by getMoreMessage. Sending goes through sendMessage, either directly or after an account is
 * picked from a context menu when more than one account is enabled. The unsent text is kept as a
 * draft: it is loaded in onCreate and saved in onDestroy. The activity also registers itself as
 * the incoming-message listener and appends arriving messages that belong to this conversation.
 */
package cz.dorvezo.softphone;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.ContextMenu;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import cz.dorvezo.components.CustomizeLayout;
import cz.dorvezo.forms.data.ListData;
import cz.dorvezo.jni.JNI;
import cz.dorvezo.libsoftphone.Instance;
import cz.dorvezo.libsoftphone.Softphone;
import cz.dorvezo.libsoftphoneEx.InstanceEx;
import cz.dorvezo.libsoftphoneEx.SMS;
import cz.dorvezo.preferences.PreferencesUtil;
import cz.dorvezo.service.SoftphoneApplication;
import cz.dorvezo.util.SMSUtil;
import cz.dorvezo.util.Util;

import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

public class ListMessageActivity extends Activity implements Softphone.IncomingMessageListener
{
	private static final int MAX_MESSAGES_A_FETCH = 5;
	private static final int MENU_ID_DELETE = 0;
	private static final int MENU_ID_COPY = 1;
	private static final int MENU_ID_PASTE = 2;
	private static final int MENU_GROUP_ID_LIST = 0;
	private static final int MENU_GROUP_ID_TEXT = 1;
	private static final int DIALOG_SEND_FAIL = 0;
	private static final int DIALOG_DELETE_MESSAGE_FAIL = 1;
	private static final int RECIPIENT_TEXT_MAX_LENGTH = 25;
	/**
	 * Cutoff passed as sentDateTo to the next fetch; -1 means no fetch has returned messages yet,
	 * so the first fetch has no upper bound.
	 */
	private long mSentDateTo = -1;
	/**
	 * Message built from the text field when Send is clicked, kept so the account picker can set
	 * its account before sendMessage runs.
	 */
	SMS.Message mMessage;
	private ListView mListViewMessage = null;
	private ListMessageAdapter mListViewMessageAdapter = null;
	/**
	 * Recipient numbers in the same order as the recipient buttons, which the button click handler
	 * relies on when mapping a button back to a number.
	 */
	private List<String> mNumbers = new Vector<String>();
	private String mRecipients = null;
	private EditText mTextField = null;
	private Button mButtonSend = null;
	private TextView mTextViewContactName = null;
	private boolean mHasMoreMessages = true;
	/**
	 * Backing list shared with the adapter; index 0 may be a null row and older batches may be
	 * preceded by marker messages, so entries are not all real messages.
	 */
	private List<SMS.Message> mMessagesList = new ArrayList<SMS.Message>();
	/**
	 * Text stored by the Copy item for the Paste item, kept inside this activity rather than on
	 * the system clipboard.
	 */
	private String mTextCopy = null;
	private String mContact = null;
	private TextView mListRecipientsText;
	private ViewGroup mListRecipientsLayout;
	private ViewGroup mListRecipientsButtons;
	private Button mButtonDetails;
	List<ListData> mEnabledList = new ArrayList<ListData>();
	/**
	 * Tells onContextItemSelected whether the open menu is the account picker, whose item ids
	 * overlap the Delete, Copy and Paste ids.
	 */
	Boolean mMenuMultiAccounts = false;

	@Override
	protected void onCreate( Bundle savedInstanceState ) {
		super.onCreate(savedInstanceState);
		SoftphoneApplication.start();

		JNI.log3(getClass() + ".onCreate()");

		/* Manage head sets proximity sensor. */
		setRequestedOrientation(ControlsActivity.getRotationMode());
		// Turns the proximity sensor option off when it is enabled but the device reports no such
		// sensor.
		if ( PreferencesUtil.getBooleanPreference("proximitySensor") && !Util.isProximitySensor() ) {
			Instance.Settings.setOptionValue("proximitySensor",PreferencesUtil.boolean2String(false));
		}
		// The launching Intent must carry extras with a non-null "recipient" string, or the split
		// below fails.
		mRecipients = getIntent().getExtras().getString( "recipient" );
		JNI.log3(getClass() + ".onCreate() -- recipient:" + mRecipients);
		try {
			// Failures while marking the conversation read or clearing the notification are only
			// logged, so the screen still opens.
			InstanceEx.Messaging.markConversationRead( mRecipients );
			SoftphoneApplication.sInstance.clearNotification( SoftphoneApplication.NOTIFICATION_SMS_ID );
		} catch (Exception e) {
			e.printStackTrace();
		}
		Softphone.setIncomingMessageListener( this );

		setContentView(R.layout.message_list);

		mButtonDetails = (Button) findViewById(R.id.details);
		mTextViewContactName = (TextView) findViewById( R.id.message_contact_name );
		mListRecipientsText = (TextView) findViewById( R.id.list_recipients_text );
		mListViewMessage = (ListView) findViewById(R.id.list_message);
		mListRecipientsLayout = (LinearLayout) findViewById(R.id.list_recipients_layout);
		mListRecipientsButtons = (CustomizeLayout) findViewById(R.id.list_recipient_buttons);

		mButtonDetails.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick( View v ) {
				Button button = (Button) v;
				// Toggles between bubbles and summary text by comparing the current button label
				// with the localized "details" string.
				if (button.getText().toString().equals(getString(R.string.details))) {
					showRecipientsButton();
					button.setText(getString(R.string.hide));
				}
				else {
					showRecipientsText();
					button.setText(getString(R.string.details));
				}
			}
		});
		// For example "111&222&333" gives three numbers; String.split drops trailing empty pieces,
		// so "111&" gives one.
		String[] recipientNumbers = mRecipients.split("[&]");
		int totalRecipientNumbers = recipientNumbers.length;
		// Get recipients to mNumbers which is List<String>
		for( int i = 0; i < totalRecipientNumbers; i++ ) {
			mNumbers.add( recipientNumbers[ i ] );
		}
		// A single recipient needs no recipient row, and only then is mContact filled.
		if (totalRecipientNumbers == 1) {
			// Get contact name by the first phone number
			mContact = SMSUtil.getContactName( this, mNumbers.get( 0 ) );
			mListRecipientsLayout.setVisibility(View.GONE);
		}else {
			loadRecipientsToView();
			showRecipientsText();
		}
		/* Show the contact names in the title bar. */
		mTextViewContactName.setText( SMSUtil.getContactString(this, mNumbers) );

		mTextField = (EditText) findViewById( R.id.sms_text_field );
		mTextField.setOnCreateContextMenuListener( new View.OnCreateContextMenuListener() {

			@Override
			public void onCreateContextMenu( ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo ) {

				mMenuMultiAccounts = false;
				menu.add( MENU_GROUP_ID_TEXT, MENU_ID_PASTE, 0, R.string.paste );
			}
		} );
		mTextField.setOnFocusChangeListener( new View.OnFocusChangeListener() {

			@Override
			public void onFocusChange( View view, boolean hasFocus ) {

				if (view.hasFocus()) {
					// While typing, keep the list pinned to its newest row whenever its data or
					// size changes.
					mListViewMessage.setTranscriptMode( ListView.TRANSCRIPT_MODE_ALWAYS_SCROLL );
				}
			}
		} );
		mTextField.setOnKeyListener( new View.OnKeyListener() {

			@Override
			public boolean onKey( View view, int keycode, KeyEvent event ) {
				if (keycode == KeyEvent.KEYCODE_BACK) {
					// Returning false leaves the back key unconsumed, so it still reaches the
					// activity after the field loses focus.
					mTextField.clearFocus();
				}
				return false;
			}
		} );

		mTextField.addTextChangedListener( new TextWatcher() {

			@Override
			public void onTextChanged( CharSequence s, int start, int before, int count ) {

			}

			@Override
			public void beforeTextChanged( CharSequence s, int start, int count, int after ) {

			}

			@Override
			public void afterTextChanged( Editable s ) {

				// Send is enabled only for text that is not all whitespace. This listener
				// dereferences mButtonSend, which is assigned below, so the field's text must not
				// change before that assignment.
				if (!mTextField.getText().toString().trim().equals( "" )) {
					mButtonSend.setEnabled( true );
				}
				else {
					mButtonSend.setEnabled( false );
				}
			}
		} );
		mButtonSend = (Button) findViewById( R.id.send_sms );
		mButtonSend.setEnabled( true );
		mButtonSend.setOnClickListener( new Button.OnClickListener() {

			@Override
			public void onClick( View view ) {

				String strText = mTextField.getText().toString();
				mMessage = SMSUtil.createMessage( strText, mNumbers );

				// With several enabled accounts the button is made a context-menu host just long
				// enough to open the account picker; the chosen item then triggers sendMessage
				// from onContextItemSelected.
				if( mEnabledList.size() > 1 ){
					registerForContextMenu(view);
					openContextMenu( view );
					unregisterForContextMenu(view);
				}else {
					sendMessage();
				}

			}
		} );
		// Loads the first batch before the adapter exists; getMoreMessage skips notifying while
		// the adapter is still null.
		getMoreMessage();
		mListViewMessageAdapter =
				new ListMessageAdapter( this, mMessagesList, mRecipients );

		mListViewMessage.setAdapter( mListViewMessageAdapter );
		mListViewMessage.setTextFilterEnabled( true );
		// Starts the list scrolled to its last row, the newest message.
		mListViewMessage.setSelection( mMessagesList.size() - 1 );
		mListViewMessage.setOnItemClickListener( new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick( AdapterView< ? > parent, View view, int position, long id ) {

			}
		} );
		mListViewMessage.setOnCreateContextMenuListener( new View.OnCreateContextMenuListener() {

			@Override
			public void onCreateContextMenu( ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo ) {

				mMenuMultiAccounts = false;
				menu.add( MENU_GROUP_ID_LIST, MENU_ID_DELETE, 0, R.string.delete );
				menu.add( MENU_GROUP_ID_LIST, MENU_ID_COPY, 0, R.string.copy );
			}
		} );
		SMS.Message message = InstanceEx.Messaging.loadDraftMessage( mRecipients );

		try {
			// With no draft or an unreadable one the field is emptied, and the watcher then
			// disables Send.
			mTextField.setText( message.getText() );
		} catch (Exception e) {
			mTextField.setText( "" );
		}
		String resultParam = getIntent().getExtras().getString( "smssendresult" );
		// A launching Intent whose "smssendresult" extra is "fail" in any letter case opens the
		// send-failure dialog at once.
		if( resultParam != null && resultParam.equalsIgnoreCase( "fail" ) )
			showDialog( DIALOG_SEND_FAIL );
		// Fills mEnabledList, whose size decides whether Send shows the account picker; the second
		// list is discarded.
		ListData.fillLists( mEnabledList, new ArrayList<>() );
	}

	@Override
	public void onBackPressed() {

		Softphone.removeIncomingMessageListener( this );
		// When this activity has no parent activity, back opens MainTabActivity with the "SMS"
		// extra before this screen finishes.
		if( getParent() == null ){
			Intent intent = new Intent( this, MainTabActivity.class );
			intent.putExtra( "SMS", true );
			startActivity( intent );
		}

		super.onBackPressed();
	}

	@Override
	public void onCreateContextMenu( ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo ){
		mMenuMultiAccounts = true;
		menu.setHeaderTitle( R.string.pick_an_account );
		// Item ids are the indexes into mEnabledList, which onContextItemSelected uses to look up
		// the chosen account.
		final int n = mEnabledList.size();
		for (int i = 0; i < n; i++){
			menu.add(0,i,0,mEnabledList.get(i).mTitle);
		}
	}

	public void sendMessage() {
		if(mMessage != null){
			// The message is added to the list, the draft cleared and the field emptied even when
			// sending fails; failure only adds the error dialog.
			Boolean isSendOK = InstanceEx.Messaging.sendMessage( mMessage );
			if( ! isSendOK )
				showDialog( DIALOG_SEND_FAIL );

			SMSUtil.playSound( getApplicationContext(), SMSUtil.ID_SOUND_SMS_OUTCOMING );
			mMessagesList.add(mMessage);
			refreshListMessages();
			InstanceEx.Messaging.clearDraftMessage( mRecipients );
			mTextField.setText( "" );
			mTextField.invalidate();
		}

	}

	/**
	 * Prepends up to MAX_MESSAGES_A_FETCH messages sent before mSentDateTo. Each fetched message
	 * is inserted at index 0, so the batch ends up in reverse of fetch order. After a batch,
	 * mSentDateTo becomes the sent date of the message now at index 0, and a null row is put back
	 * at the top. A fetch that returns nothing sets mHasMoreMessages to false.
	 */
	public void getMoreMessage() {

		SMS.FetchResult fetchResult = null;
		SMS.FetchConstraint constraint = new SMS.FetchConstraint();
		constraint.limit = MAX_MESSAGES_A_FETCH;
		constraint.recipients = mRecipients;
		if (mSentDateTo != -1)
			constraint.sentDateTo = mSentDateTo;

		// An empty list gets a null placeholder row first, so index 0 is a null row even before
		// anything is fetched.
		if (mMessagesList.size() == 0)
			mMessagesList.add( null );
		fetchResult = InstanceEx.Messaging.fetchMessages( constraint );

		if( (fetchResult != null) && (fetchResult.getFetchedCount() > 0) ){
			int fetchCount = fetchResult.getFetchedCount();

			// Removes the previous top null row so new messages go directly above the real
			// messages.
			if( mMessagesList.size() > 0 && mMessagesList.get( 0 ) == null )
				mMessagesList.remove( 0 );

			int lastSize = mMessagesList.size();
			SMS.Message message = null;
			for( int i = 0; i < fetchCount; i++ ){
				message = null;
				try {
					SMS.Message fetched = fetchResult.getMessage( i );
					// Messages whose fields cannot be read are skipped
					fetched.getText();
					fetched.getDirection();
					fetched.getSentDate();
					message = fetched;
				} catch (Exception e) {
					e.printStackTrace();
				}
				if (message != null) {
					mMessagesList.add( 0, message );
				}
			}

			if( mMessagesList.size() - lastSize > 0 ){
				mHasMoreMessages = true;
				// The marker's text is SIGN followed by the cutoff from before this batch. It is
				// inserted only from the second batch on, above the new messages, so it separates
				// them from the batch loaded earlier.
				SMS.Message messageDateTemp = SMSUtil.createMessage( ListMessageAdapter.SIGN + mSentDateTo, mNumbers );
				if( mSentDateTo != -1 ){
					mSentDateTo = mMessagesList.get( 0 ).getSentDate();
					mMessagesList.add( 0, messageDateTemp );
				}
				else {
					mSentDateTo = mMessagesList.get( 0 ).getSentDate();
				}
				mMessagesList.add( 0, null );
			}

			if( mListViewMessageAdapter != null ) {
				mListViewMessageAdapter.notifyDataSetChanged();
				mListViewMessage.invalidateViews();
			}
		}else {
			mHasMoreMessages = false;
		}
		// Disabling transcript scrolling keeps older messages added at the top from pulling the
		// view down to the newest row.
		mListViewMessage.setTranscriptMode( ListView.TRANSCRIPT_MODE_DISABLED );
	}

	@Override
	public boolean onContextItemSelected( MenuItem item ) {
		if ( mMenuMultiAccounts ){
			if ( mMessage != null){
				// The picked item id indexes mEnabledList, and that entry's account id is set on
				// the message. The default account id read before sending is written back
				// afterwards.
				mMessage.setAccountId( mEnabledList.get( item.getItemId()).mId );
				String id = InstanceEx.Registration.getDefaultAccountId();

				sendMessage();
				InstanceEx.Registration.setDefaultAccountId(id);
			}
			mMenuMultiAccounts = false;
			return super.onContextItemSelected( item );
		}else{
			// menuInfo.position indexes mMessagesList directly, so long-pressing the null row
			// leaves isDeleteOK false and shows the delete-failure dialog.
			AdapterView.AdapterContextMenuInfo menuInfo = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
			if( item.getGroupId() == MENU_GROUP_ID_LIST ){
				if( item.getItemId() == MENU_ID_DELETE ){
					boolean isDeleteOK = false;
					SMS.Message message = mMessagesList.get( menuInfo.position );
					if(message != null){
						isDeleteOK = InstanceEx.Messaging.deleteMessage( message.getMessageId() );
					}
					if( ! isDeleteOK )
						showDialog( DIALOG_DELETE_MESSAGE_FAIL );
					else {
						mMessagesList.remove( menuInfo.position );
						refreshListMessages();
					}
					return true;
				}else if( item.getItemId() == MENU_ID_COPY ){
					SMS.Message message = mMessagesList.get( menuInfo.position );
					if( message != null )
						mTextCopy = message.getText();
					return true;
				}
			}
			else if( item.getGroupId() == MENU_GROUP_ID_TEXT ){
				if( item.getItemId() == MENU_ID_PASTE ){
					// Paste appends the copied text to the end of the field, ignoring the cursor
					// position.
					if( mTextCopy != null )
						mTextField.setText( new StringBuilder( mTextField.getText().toString() )
							.append( mTextCopy )
							.toString() );
					return true;
				}
			}
		}
		return false;
	}

	@Override
	protected void onResume() {
		// Re-reads the single recipient's name whenever the activity resumes, so getContactName
		// reflects the contacts data at that time; with several recipients mContact stays null.
		if( mNumbers.size() == 1 ){
			mContact = SMSUtil.getContactName( this, mNumbers.get( 0 ) );
		}
		super.onResume();
	}

	@Override
	protected void onDestroy() {
		// The current text is saved as the draft on every destroy, including empty text.
		String strText = mTextField.getText().toString();
		SMS.Message message = SMSUtil.createMessage( strText, mNumbers );
		InstanceEx.Messaging.saveDraftMessage( mRecipients, message );
		Softphone.removeIncomingMessageListener( this );
		super.onDestroy();
	}

	@Override
	protected Dialog onCreateDialog( int id ) {

		Dialog dialog;
		// Both dialogs cannot be cancelled; their OK handlers do nothing, and the button click
		// dismisses the dialog.
		if( id == DIALOG_SEND_FAIL ){
			dialog = new AlertDialog.Builder( this )
					.setTitle( getResources().getString( R.string.error ) )
					.setMessage( getResources().getString( R.string.message_send_fail ) )
					.setPositiveButton( getResources().getString( R.string.ok ), new DialogInterface.OnClickListener() {

						public void onClick( DialogInterface dialog, int whichButton ) {

						}
					} )
					.setCancelable( false )
					.create();
			return dialog;
		}
		else if( id == DIALOG_DELETE_MESSAGE_FAIL ){
			dialog = new AlertDialog.Builder( this )
					.setTitle( getResources().getString( R.string.error ) )
					.setMessage( getResources().getString( R.string.message_delete_fail ))
					.setPositiveButton( getResources().getString( R.string.ok ), new DialogInterface.OnClickListener() {

						public void onClick( DialogInterface dialog, int whichButton ) {

						}
					} )
					.setCancelable( false )
					.create();
			return dialog;
		}
		return super.onCreateDialog( id );
	}

	private void loadRecipientsToView() {
		for( int i=0; i<mNumbers.size(); i++ ){
			String number = mNumbers.get( i );
			// Each bubble shows the contact name when one is found, otherwise the raw number, in
			// mNumbers order.
			String name = SMSUtil.getContactName( this, number );
			if( name != null ){
				mListRecipientsButtons.addView( createAddressView(name) );
			} else {
				mListRecipientsButtons.addView( createAddressView(number) );
			}
		}
	}

	private View createAddressView( String addressName ) {
		Button bubbleAddress = (Button) this.getLayoutInflater().inflate( R.layout.contact_bubble_detail, null );
		bubbleAddress.setText( addressName );
		bubbleAddress.setOnClickListener( new View.OnClickListener() {
			@Override
			public void onClick( View v ) {
				int index = mListRecipientsButtons.indexOfChild( v )-1;	// the first child is not a recipient button
				String number = mNumbers.get( index );
				String name = SMSUtil.getContactName( ListMessageActivity.this, number );
				// Unknown numbers open adding a contact; known ones open the existing contact.
				if( name == null){
					SMSUtil.addToContact( ListMessageActivity.this, number );
				} else {
					SMSUtil.viewContact( ListMessageActivity.this, number );				
				}
			}
		});
		return bubbleAddress;
	}

	private void showRecipientsText() {
		mListRecipientsButtons.setVisibility(View.GONE);
		loadAddressText();
		mListRecipientsText.setVisibility( TextView.VISIBLE );
	}

	private void showRecipientsButton() {
		mListRecipientsButtons.setVisibility(View.VISIBLE);
		mListRecipientsText.setVisibility( TextView.GONE );
	}

	private void loadAddressText() {
		mListRecipientsText.setText(new StringBuilder(getString(R.string.to)).append(" ").toString());
		String fitting = "";
		String summary = "";
		String moreText = " more...";
		// fixLength is 8 + 3 = 11, the room taken by " more..." and " & " in a summary.
		int fixLength = moreText.length()+" & ".length();
		for (int i = 0; i < mNumbers.size(); i++) {
			String number = mNumbers.get(i);
			String name = SMSUtil.getContactName( this, number );
			if( i == 0 ){
				if( name == null )
					mListRecipientsText.append(number);
				else
					mListRecipientsText.append( name );
				fitting = mListRecipientsText.getText().toString();
			}
			else {
				// If "To: " plus the first name is already over 25 characters, for example a
				// 22-character name giving 26, the row shows only the recipient count.
				if (i == 1 && fitting.length() > RECIPIENT_TEXT_MAX_LENGTH) {
					mListRecipientsText.setText("To: multiple recipients ("+mNumbers.size()+")");
					return;
				}
				mListRecipientsText.append(",");
				if ( name == null )
					mListRecipientsText.append( number );
				else
					mListRecipientsText.append( name );
				int remainRecipients = mNumbers.size()-i;
				// For example, the text is 16 characters long after adding the third of five
				// names, so three remain, counting the one just added. 16 + 11 + 1 = 28 > 25, so
				// summary becomes fitting, which still holds the first two names, plus
				// " & 3 more...". summary is built only once.
				if ( mListRecipientsText.getText().length()+fixLength+String.valueOf(remainRecipients).length() > RECIPIENT_TEXT_MAX_LENGTH  && TextUtils.isEmpty(summary)) {
					summary = new StringBuilder ( fitting ).append(" & ")
							   .append( remainRecipients )
							   .append( moreText )
							   .toString();
				}
				else {
					fitting = mListRecipientsText.getText().toString();
				}
				// When the text passes the limit, the check above has already filled summary
				// earlier or in this pass, so summary is never empty here.
				if ( mListRecipientsText.getText().length() > RECIPIENT_TEXT_MAX_LENGTH ) {
					mListRecipientsText.setText(summary);
					return;
				}
			}
		}
	}

	/**
	 * Builds a new adapter over the same list each time rather than reusing the old one. The
	 * selection of the last row is posted so it runs after the list has the new adapter.
	 */
	private void refreshListMessages() {

		mListViewMessageAdapter =
				new ListMessageAdapter( this, mMessagesList, mRecipients );
		mListViewMessage.setAdapter( mListViewMessageAdapter );

		mListViewMessage.post( new Runnable() {

			@Override
			public void run() {

				mListViewMessage.setSelection( mMessagesList.size() - 1 );
			}
		} );
		mListViewMessageAdapter.notifyDataSetChanged();
		mListViewMessage.invalidateViews();
	}

	/**
	 * Becomes false once a fetch returns no result or no messages, and becomes true again when a
	 * batch adds messages.
	 */
	public boolean hasMoreMessages() {

		return mHasMoreMessages;
	}

	@Override
	public void onIncomingMessage( int messageId ) {

		SMS.Message message = InstanceEx.Messaging.fetchMessage( messageId );
		if (message != null) {
			// Only an exact match of the full recipient string is accepted, so the same numbers in
			// another order or with other separators are ignored.
			if ( message.getRecipients().equals(mRecipients) ) {
				mMessagesList.add( message );
				InstanceEx.Messaging.markConversationRead( mRecipients );
				refreshListMessages();
			}
		}
	}

	/**
	 * Returns the contact name for a single-recipient conversation, or null when there are several
	 * recipients.
	 */
	public String getContactName() {

		return mContact;
	}
}
