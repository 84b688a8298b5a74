/*
 * Shows a grid of quick-dial slots where a tap calls the stored number or opens an editor, and an
 * edit mode that reveals edit icons. On creation the adapter walks the layout, collects every view
 * with the item id and renumbers each with its position. A view's id, its slot key in the
 * SparseArray of items and the request code sent to the editor are therefore the same number.
 * Items are loaded from storage in onResume and bound to the views. Editor results update or
 * remove one slot and are saved at once, and the current mode survives restarts through the
 * saved-instance bundle.
 */
package cz.dorvezo.softphone;

import android.app.Activity;
import android.app.TabActivity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.SparseArray;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import cz.dorvezo.provider.Contact;
import cz.dorvezo.settings.Settings;
import cz.dorvezo.util.QuickDialUtil;
import cz.dorvezo.util.QuickDialUtil.QuickDialItem;
import cz.dorvezo.util.SoftphoneActivity;
import cz.dorvezo.util.Util;

import java.util.ArrayList;

public final class QuickDialTableActivity extends SoftphoneActivity {

	private static final int MODE_NORMAL = 1;
	private static final int MODE_EDIT = 2;

	private ViewGroup mTableView;
	private QuickDialAdapter mAdapter;
	/**
	 * Either MODE_NORMAL or MODE_EDIT; it decides whether a tap dials or edits, which menu is
	 * inflated and what Back does.
	 */
	private int mMode = MODE_NORMAL;

	private static final String MODE_STATE_KEY = "mode";

    /**
     * @name Lifecycle
     */
    //@{

    @Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.quick_dial_table);
		Util.setBackToCallView(this);

		mTableView = (ViewGroup) findViewById(R.id.table);
		// The adapter must be built after setContentView, because it scans the inflated table for
		// slot views and rewrites their ids.
		mAdapter = new QuickDialAdapter(mTableView);
		// Loaded here too, since a result can arrive before onResume after a restart.
		mAdapter.mList = QuickDialUtil.load(this);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Reloading on each resume picks up what onActivityResult just saved, since Android
		// delivers the result before onResume; bind then fills every slot that has an item.
		mAdapter.mList = QuickDialUtil.load(this);
		mAdapter.bind();
		// Applied after bind because bind updates each holder's empty flag, which decides whether
		// empty slots show the edit icon.
		mAdapter.setEditVisibility(mMode == MODE_EDIT ? View.VISIBLE : View.GONE);
	}

	@Override
	protected void onSaveInstanceState(Bundle state) {
		super.onSaveInstanceState(state);
		state.putInt(MODE_STATE_KEY, mMode);
	}

	@Override
	protected void onRestoreInstanceState(Bundle state) {
		super.onRestoreInstanceState(state);
		mMode = state.getInt(MODE_STATE_KEY, MODE_NORMAL);
		// This runs before onResume has bound the views, so holders may still report every slot as
		// empty; onResume applies the visibility again.
		mAdapter.setEditVisibility(mMode == MODE_EDIT ? View.VISIBLE : View.GONE);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// requestCode is the slot index that was passed as the request code when the editor was
		// started. Storage is written only when a slot really changed; a missing intent or item
		// counts as no change.
		boolean changed = true;
		switch (resultCode) {
		case Activity.RESULT_OK:
			if (data != null) {
				QuickDialItem item = (QuickDialItem) data.getSerializableExtra("item");
				if (item != null) {
					mAdapter.setItem(requestCode, item);
				} else {
					changed = false;
				}
			} else {
				changed = false;
			}
			break;
		case Activity.RESULT_CANCELED:
			changed = false;
			break;
		case Activity.RESULT_FIRST_USER:
			// the item was removed in the edit screen
			mAdapter.removeItem(requestCode);
			break;
		default:
			changed = false;
		}
		if (changed) {
			// Must happen here: onResume reloads the list from storage right after this, so an
			// unsaved change would be lost.
			QuickDialUtil.save(this, mAdapter.mList);
		}
	}

	//@}
	/**
     * @name Menu
     */
    //@{

    @Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// Cleared and re-inflated on every prepare so the menu always matches the current mode.
		menu.clear();
		if (mMode == MODE_EDIT) {
			getMenuInflater().inflate(R.menu.quick_dial_table_edit_mode, menu);
		} else {
			getMenuInflater().inflate(R.menu.quick_dial_table, menu);
		}
		return true;
	}

    @Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean ret;
		if (item.getItemId() == R.id.menu_edit) {
			mMode = MODE_EDIT;
			mAdapter.setEditVisibility(View.VISIBLE);
			ret = true;
		} else if (item.getItemId() == R.id.menu_cancel_edit) {
			mMode = MODE_NORMAL;
			mAdapter.setEditVisibility(View.GONE);
			ret = true;
		} else {
			ret = super.onOptionsItemSelected(item);
		}
		return ret;
	}

	//@}
	/**
     * @name Key Input
     */
    //@{

    @Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean ret = true;
		switch (keyCode) {
		case KeyEvent.KEYCODE_BACK:
			// In edit mode Back only leaves edit mode. Otherwise it switches the parent to the
			// dialer tab and consumes the key.
			if (mMode == MODE_EDIT) {
				mMode = MODE_NORMAL;
				mAdapter.setEditVisibility(View.GONE);
			} else {
				// show the root activity
				TabActivity parent = (TabActivity) getParent();
				parent.getTabHost().setCurrentTab(MainTabActivity.TAB_INDEX_DIALER);
				ret = true;
			}
			break;
		case KeyEvent.KEYCODE_CALL:
			View focus = getCurrentFocus();
			// Dials only when focus is inside the table, using the focused view's id as the slot
			// index. If the table has no focus, control falls through to the default handling.
			if (mTableView.hasFocus() && focus != null) {
				QuickDialItem item = mAdapter.getItem(focus.getId());
				if (item != null) {
					Contact.call(this, item.number);
				}
				break;
			}
		default:
			ret = super.onKeyDown(keyCode, event);
		}
		return ret;
	}

	//@}
	private final class QuickDialAdapter extends ArrayList<View>
			implements View.OnClickListener, View.OnFocusChangeListener, View.OnLongClickListener {
		private static final long serialVersionUID = 8408949192089434699L;

		/**
		 * Maps slot index to item; a slot with no item has no entry.
		 */
		public SparseArray<QuickDialItem> mList;

		/**
		 * Builds the holder on first use and caches it in the view's tag; a new holder starts with
		 * empty set to true until bindView runs.
		 */
		private ViewHolder getViewHolder(View item) {
			ViewHolder holder = (ViewHolder) item.getTag();
			if (holder == null) {
				holder = new ViewHolder();
				holder.photo = (ImageView) item.findViewById(R.id.photo);
				holder.name = (TextView) item.findViewById(R.id.name);
				holder.label = (TextView) item.findViewById(R.id.label);
				holder.edit = (ImageView) item.findViewById(R.id.edit);
				holder.add = (ImageView) item.findViewById(R.id.add);
				holder.empty = true;
				item.setTag(holder);
			}
			return holder;
		}

		public QuickDialAdapter(ViewGroup root) {
			super();
			init(root);
			mList = new SparseArray<QuickDialItem>(this.size());
		}

		/**
		 * Depth-first scan: each matching view gets an id equal to the current list size, so the
		 * first one found gets 0 and the third gets 2, and it registers this adapter for clicks,
		 * long clicks and focus. Other groups are searched recursively, so slot order follows
		 * layout order.
		 */
		private void init(ViewGroup root) {
			for (int i = 0; i < root.getChildCount(); i++) {
				View view = root.getChildAt(i);
				if (view.getId() == R.id.item) {
					view.setId(this.size());
					view.setOnClickListener(this);
					view.setOnLongClickListener(this);
					view.setOnFocusChangeListener(this);
					this.add(view);
				} else if (view instanceof ViewGroup) {
					init((ViewGroup) view);
				}
			}
		}

		public void setEditVisibility(int visibility) {
			int edit;
			for (View item : this) {
				ViewHolder holder = getViewHolder(item);
				edit = visibility;
				// With this setting off, empty slots keep their edit icon hidden even in edit
				// mode.
				if (Settings.quickDialShowEditWhenEmpty == false && visibility == View.VISIBLE && holder.empty) {
					edit = View.GONE;
				}
				holder.edit.setVisibility(edit);
			}
		}

		public QuickDialItem getItem(int position) {
			return mList.get(position);
		}

		public void setItem(int position, QuickDialItem item) {
			mList.put(position, item);
		}

		public void removeItem(int position) {
			ViewHolder holder = getViewHolder(get(position));
			holder.photo.setImageResource(R.drawable.bitmap_quick_dial_no_contact);
			holder.name.setText(R.string.empty);
			holder.empty = true;
			holder.label.setText("");
			holder.add.setVisibility(View.VISIBLE);
			if (Settings.hideQuickDialType) {
				holder.label.setVisibility(View.GONE);
			}
			mList.remove(position);
		}

		/**
		 * Slots without an item are left untouched, so an emptied slot relies on removeItem having
		 * already reset its view.
		 */
		public void bind() {
			for (View item : this) {
				QuickDialItem quickDial = mList.get(item.getId());
				if (quickDial != null) {
					bindView(item, quickDial);
				}
			}
		}

		private void bindView(View item, QuickDialItem quickDial) {
			ViewHolder holder = getViewHolder(item);
			Bitmap photo = QuickDialUtil.loadPhoto(QuickDialTableActivity.this, quickDial.getPhotoFile());
			if (photo == null) {
				holder.photo.setImageResource(R.drawable.bitmap_quick_dial_no_photo);
			} else {
				holder.photo.setImageBitmap(photo);
			}

			holder.name.setText(quickDial.name);

			holder.empty = false;
			if (!TextUtils.isEmpty(quickDial.label)) {
				holder.label.setText(quickDial.label);
				holder.label.setVisibility(View.VISIBLE);
			} else {
				// With no label, the label view is either hidden or just blanked, depending on the
				// setting.
				if (Settings.quickDialHideEmptyLabel) {
					holder.label.setVisibility(View.GONE);
				} else {
					holder.label.setText("");
				}
			}

			holder.add.setVisibility(View.GONE);
		}

		@Override
		public boolean onLongClick(View v) {
			boolean ret = true;
			// With the setting on, a long click acts exactly like a click; otherwise it opens the
			// editor even in normal mode. The event is consumed either way.
			if (Settings.ignoreQuickdialLongClick) {
				onClick(v);
			} else {
				int id = v.getId();
				QuickDialItem quickDial = mAdapter.getItem(id);
				Intent edit = new Intent(QuickDialTableActivity.this, QuickDialEditActivity.class);
				edit.putExtra("item",
						quickDial == null ? new QuickDialItem(id) : quickDial);
				startActivityForResult(edit, id);
			}
			return ret;
		}

		@Override
		public void onClick(View v) {
			int id = v.getId();
			QuickDialItem quickDial = mAdapter.getItem(id);
			// In normal mode a filled slot dials; in edit mode, or for an empty slot, the editor
			// opens with the slot index as the request code.
			if (mMode == MODE_EDIT || quickDial == null) {
				Intent edit = new Intent(QuickDialTableActivity.this, QuickDialEditActivity.class);
				edit.putExtra("item",
						quickDial == null ? new QuickDialItem(id) : quickDial);
				startActivityForResult(edit, id);
			} else {
				Contact.call(QuickDialTableActivity.this, quickDial.number);
			}
		}

		@Override
		public void onFocusChange(View v, boolean hasFocus) {
			// Mirrors focus into the selected state so the focused slot draws as selected during
			// key navigation.
			v.setSelected(hasFocus);
		}

		private final class ViewHolder {
			public ImageView photo;
			public TextView name;
			public TextView label;
			public ImageView edit;
			public ImageView add;
			public boolean empty;
		}
	}
}
