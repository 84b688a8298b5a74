/*
 * Edits one quick-dial item taken from the start intent and hands it back through the activity
 * result, so the caller tells save, cancel and remove apart by the result code alone. onCreate
 * reads the item and binds the three fields, then onClick and the options menu read those fields.
 */
package cz.dorvezo.softphone;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import cz.dorvezo.util.QuickDialUtil.QuickDialItem;
import cz.dorvezo.util.SoftphoneActivity;

/**
 * Editor of one quick-dial slot, handed in as extra "item". Save returns RESULT_OK with the item
 * as extra "item", remove returns RESULT_FIRST_USER, leaving otherwise returns RESULT_CANCELED.
 */
public final class QuickDialEditActivity extends SoftphoneActivity implements View.OnClickListener {

	private QuickDialItem mItem;
	private EditText mName;
	private EditText mNumber;
	private EditText mLabel;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.quick_dial_edit);
		// The item comes from the intent's serializable extra, and the caller gets the edits only
		// through the result intent built on save.
		mItem = (QuickDialItem) getIntent().getSerializableExtra("item");
		mName = (EditText) findViewById(R.id.name);
		mNumber = (EditText) findViewById(R.id.number);
		mLabel = (EditText) findViewById(R.id.label);
		// The fields are filled only on a fresh start, because after recreation the EditTexts
		// restore what the user typed and refilling them would overwrite it.
		if (savedInstanceState == null) {
			mName.setText(mItem.name);
			mNumber.setText(mItem.number);
			mLabel.setText(mItem.label);
		}
		findViewById(R.id.save).setOnClickListener(this);
		findViewById(R.id.cancel).setOnClickListener(this);
	}

	public void onClick(View v) {
		if (v.getId() == R.id.save) {
			// The number is checked before the name, so when both are empty only the number toast
			// shows. Either refusal returns without finish, so the screen stays open.
			String number = mNumber.getText().toString().trim();
			if (TextUtils.isEmpty(number)) {
				Toast.makeText(this, R.string.invalid_number, Toast.LENGTH_SHORT).show();
				return;
			}
			String name = mName.getText().toString().trim();
			if (TextUtils.isEmpty(name)) {
				Toast.makeText(this, R.string.invalid_name, Toast.LENGTH_SHORT).show();
				return;
			}
			mItem.name = name;
			mItem.number = number;
			// The label may be empty; only the number and the name are required.
			mItem.label = mLabel.getText().toString().trim();
			setResult(RESULT_OK, new Intent().putExtra("item", mItem));
		} else {
			// Any other registered click, which is the cancel button, lands here.
			setResult(RESULT_CANCELED);
		}
		finish();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.quick_dial_edit, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Clear returns no item, so the caller gets only RESULT_FIRST_USER and empties the slot
		// itself.
		if (item.getItemId() == R.id.menu_clear) {
			setResult(RESULT_FIRST_USER);
			finish();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}
}
