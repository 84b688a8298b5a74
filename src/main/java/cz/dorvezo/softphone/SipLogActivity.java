/*
 * Shows the SIP log from Instance.Log as escaped HTML in a scrollable web view, with buttons to
 * clear it, copy it to the clipboard, or post it with a user description through JNI.postSipLog.
 * Dialogs are built on demand in onCreateDialog by integer id. The send dialog's HTTP callback
 * later shows either the OK dialog or the error dialog. The options menu opens SipLogMoverDialog
 * with the view's vertical scroll size and offset, and onActivityResult scrolls to the position
 * that comes back. Another menu entry saves the log to a file named in a dialog.
 */
package cz.dorvezo.softphone;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Picture;
import android.os.Bundle;
import android.text.ClipboardManager;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.EditText;

import cz.dorvezo.components.ScrollableWebView;
import cz.dorvezo.jni.HttpsCallback;
import cz.dorvezo.jni.JNI;
import cz.dorvezo.libsoftphone.Instance;
import cz.dorvezo.settings.Settings;
import cz.dorvezo.util.SoftphoneActivity;

public class SipLogActivity extends SoftphoneActivity
{

	/**
	 * Shared by onCreate, the clear button, the menu handler and onActivityResult; its vertical
	 * scroll size and offset are the numbers the mover dialog works with.
	 */
	ScrollableWebView mLog;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.sip_log);

		mLog = (ScrollableWebView) findViewById(R.id.sip_log_log);
		// The log is shown as HTML, so it is escaped first. "&" must be replaced before "<" and
		// ">", otherwise the "&lt;" produced from "<" would turn into "&amp;lt;".
		String text = Instance.Log.getLog();

		// nahrada specialnich znaku a konce radku

		text =
			text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
					.replace("\n", "<br>");

		mLog.loadDataWithBaseURL(null, text, TEXT_HTML, "utf-8", null);

		Button clear = (Button) findViewById(R.id.sip_log_clear);
		clear.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v)
			{
				// The view is emptied first and then the stored log, so both are blank afterwards;
				// the copy button reads Instance.Log again on each press, so after clearing it
				// copies only what has been logged since.
				mLog.loadData("", TEXT_HTML, "utf-8");
				Instance.Log.clearLog();
			}
		});

		Button send = (Button) findViewById(R.id.sip_log_send_to_dorvezo);
		send.setOnClickListener(new View.OnClickListener()
		{

			@Override
			public void onClick(View v)
			{
				showDialog(SEND_DIALOG);
			}
		});
		// The send button keeps its listener but disappears when the settings flag is set; GONE
		// also frees its space in the layout.
		if (Settings.hideSipLogSendToDorvezo)
		{
			send.setVisibility(View.GONE);
		}

		Button copy = (Button) findViewById(R.id.sip_log_copy_all);
		copy.setOnClickListener(new View.OnClickListener()
		{
			@SuppressWarnings("deprecation")
			@Override
			public void onClick(View v)
			{
				ClipboardManager clipboardManager =
					(ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);

				// Copies the raw log text, not the escaped HTML that the view shows.
				clipboardManager.setText(Instance.Log.getLog());
			}
		});

		// odskrolovani na spod log

		mLog.setPictureListener(new WebView.PictureListener()
		{
			// Each new picture of the web view pages all the way down, so the newest entries at
			// the end of the log are visible once loading finishes.
			public void onNewPicture(WebView view, Picture picture)
			{
				mLog.pageDown(true);
			}
		});
	}

	private static final String TEXT_HTML = "text/html";

	/**
	 * Ids for showDialog and onCreateDialog must be distinct. The framework calls onCreateDialog
	 * only on the first showing of an id and reuses that dialog later, so text typed into the edit
	 * fields stays between showings.
	 */
	private static final int SEND_DIALOG = 1;
	private static final int SAVE_DIALOG = 2;
	private static final int POST_OK_DIALOG = 3;
	private static final int POST_ERROR_DIALOG = 4;

	@Override
	protected Dialog onCreateDialog(int id)
	{
		Dialog dialog = null;

		switch (id)
		{
			case SEND_DIALOG:
			{
				// Becomes the dialog's content view through setView; the positive button reads its
				// text as the description.
				final EditText edSend = new EditText(this);
				edSend.setText("");
				dialog =
					new AlertDialog.Builder(this)
							.setTitle(getResources().getString(R.string.description))
							.setMessage(
								getResources().getString(R.string.please_enter_description))
							.setPositiveButton(
								getResources().getString(R.string.send),
								new DialogInterface.OnClickListener()
								{
									public void onClick(
										DialogInterface dialog, int whichButton)
									{
										String desc = edSend.getText().toString();
										// A false return shows the error dialog at once; otherwise
										// the outcome arrives later through onResponse.
										boolean result =
											JNI.postSipLog(
												Settings.SIP_LOG_URL,
												desc,
												new HttpsCallback()
												{

													@Override
													public void onResponse(
														int httpStatusCode, String response)
													{
														if (!isFinishing())
														{ // no dialogs once the activity is finishing
															// Only status 200 counts as success; any other code,
															// such as 404 or 500, shows the error dialog.
															showDialog(httpStatusCode == 200 ? POST_OK_DIALOG : POST_ERROR_DIALOG);
														}
													}
												});
										if (!result)
											showDialog(POST_ERROR_DIALOG);
									}
								})
							.setNegativeButton(
								getResources().getString(R.string.cancel),
								new DialogInterface.OnClickListener()
								{
									public void onClick(
										DialogInterface dialog, int whichButton)
									{
									}
								}).setView(edSend).create();
			}
				break;
			case SAVE_DIALOG:
			{
				final EditText ed = new EditText(this);
				// Prefilled default path that the user can edit; the text goes to JNI.saveSipLog
				// unchanged.
				ed.setText("/sdcard/siplog.txt");
				dialog =
					new AlertDialog.Builder(this)
							.setTitle(getResources().getString(R.string.save))
							.setMessage(
								getResources().getString(R.string.please_enter_filename))
							.setPositiveButton(
								getResources().getString(R.string.save),
								new DialogInterface.OnClickListener()
								{
									public void onClick(
										DialogInterface dialog, int whichButton)
									{
										String fileName = ed.getText().toString();
										JNI.saveSipLog(fileName);
									}
								})
							.setNegativeButton(
								getResources().getString(R.string.cancel),
								new DialogInterface.OnClickListener()
								{
									public void onClick(
										DialogInterface dialog, int whichButton)
									{
										/* User clicked cancel so we do nothing */}
								}).setView(ed).create();
			}
				break;
			case POST_OK_DIALOG:
				dialog = new AlertDialog.Builder(this).setTitle(
					getResources().getString(R.string.result_two_hundred)).setMessage(
					getResources().getText(R.string.please_also_send)).setPositiveButton(
					getResources().getString(R.string.ok),
					new DialogInterface.OnClickListener()
					{
						public void onClick(DialogInterface dialog, int whichButton)
						{
						}
					}).create();
				break;
			case POST_ERROR_DIALOG:
				dialog = new AlertDialog.Builder(this).setTitle(
					getResources().getString(R.string.error)).setMessage(
					"Post log failed").setPositiveButton(
					getResources().getString(R.string.ok),
					new DialogInterface.OnClickListener()
					{
						public void onClick(DialogInterface dialog, int whichButton)
						{
						}
					}).create();
				break;
			default:
				// Ids not handled here fall back to the base class.
				dialog = super.onCreateDialog(id);
		}

		return dialog;
	}

	/* MENU */

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		// Clearing first keeps the items from being added twice if the menu already holds entries.
		menu.clear();
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.sip_log_menu, menu);
		return true;
	}

	@Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean result = true;
        int res = item.getItemId();
        if (res == R.id.menu_sip_log_move_to)
		{
			Intent i;
			i = new Intent(this, SipLogMoverDialog.class);

			// The total vertical scroll size becomes the mover's seek-bar maximum and the current
			// offset its start position; the request code is 0.
			i.putExtra(SipLogMoverDialog.INTENT_EXTRA_ALL_CHARACTERS,
					mLog.getVScrollSize());
			i.putExtra(SipLogMoverDialog.INTENT_EXTRA_POS_CHARACTERS,
					mLog.getVScrollOffset());
			startActivityForResult(i, 0);
		}
		else if (res == R.id.menu_sip_log_save)
		{
			showDialog(SAVE_DIALOG);
		}
		else
		{
			// Returning false for other items leaves them to the framework.
			result = false;
		}

		return result;
	}


@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		// Neither requestCode nor resultCode is checked, so any returned intent with a position is
		// used; the default of -1 for a missing extra means no scroll.
		if (data != null)
		{
			final int pos =
				data.getExtras().getInt(SipLogMoverDialog.INTENT_EXTRA_POS_CHARACTERS, -1);
			if (pos >= 0)
			{
				// Only the vertical position changes; x stays 0.
				mLog.scrollTo(0, pos);
			}

		}
	}
}
