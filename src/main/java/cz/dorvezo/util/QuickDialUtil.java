/*
 * Stores quick-dial items as one serialized ArrayList in a file of the app's files dir, and loads
 * them into a SparseArray keyed by slot. Saving and loading always cover the whole file, so a
 * change means load, edit the array, then save it back. Photos are separate files named from each
 * item's photoId and are read with loadPhoto. I/O failures are only logged, never thrown.
 */
package cz.dorvezo.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.text.TextUtils;
import android.util.SparseArray;

import cz.dorvezo.ali.AndroidUtil;
import cz.dorvezo.service.SoftphoneApplication;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.ArrayList;

/**
 * Storage of the quick-dial slots: the items are kept serialized in one file of the app's files
 * dir, their photos beside it as "QuickDial.<photoId>".
 */
public final class QuickDialUtil {

	private static final String FILE = "QuickDial";

	public static final class QuickDialItem implements Serializable {
		/**
		 * The fixed serialVersionUID keeps the stored file readable while the fields stay
		 * compatible.
		 */
		private static final long serialVersionUID = 1L;

		/**
		 * The slot is the key in the SparseArray, which is why it never changes.
		 */
		public final int slot;
		public String name;
		public String number;
		public String label;
		public long photoId;

		public QuickDialItem(int slot) {
			this.slot = slot;
		}

		public String getPhotoFile() {
			// For example, photoId 42 gives "QuickDial.42" in the files dir.
			return FILE + "." + photoId;
		}
	}

	/**
	 * @return the saved items by slot, empty when nothing was saved
	 */
	@SuppressWarnings("unchecked")
	public static SparseArray<QuickDialItem> load(Context context) {
		SparseArray<QuickDialItem> list = new SparseArray<QuickDialItem>();
		File file = new File(context.getFilesDir(), FILE);
		if (file.exists()) {
			try (ObjectInputStream in = new ObjectInputStream(new FileInputStream(file))) {
				// Items are keyed by their own slot, so if two stored items share a slot, the
				// later one replaces the earlier.
				for (QuickDialItem item : (ArrayList<QuickDialItem>) in.readObject())
					list.put(item.slot, item);
			} catch (IOException | ClassNotFoundException e) {
				// A read failure or an unknown class leaves the array empty, the same as no saved
				// file.
				AndroidUtil.log("QuickDialUtil", "load: " + e);
			}
		}
		return list;
	}

	public static void save(Context context, SparseArray<QuickDialItem> list) {
		ArrayList<QuickDialItem> items = new ArrayList<QuickDialItem>();
		// SparseArray's valueAt walks the keys in ascending order, so the file holds the items
		// sorted by slot.
		for (int i = 0; i < list.size(); i++)
			items.add(list.valueAt(i));
		// Each save replaces the whole file with the items passed in.
		try (ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(new File(context.getFilesDir(), FILE)))) {
			out.writeObject(items);
		} catch (IOException e) {
			AndroidUtil.log("QuickDialUtil", "save: " + e);
		}
	}

	/**
	 * @return the photo stored under that file name, null when there is none
	 */
	public static Bitmap loadPhoto(Context context, String photoFile) {
		File file = new File(context.getFilesDir(), photoFile);
		// decodeFile gives null when the file cannot be decoded, the same as a missing photo.
		return file.exists() ? BitmapFactory.decodeFile(file.getPath()) : null;
	}

	/**
	 * @return the first saved item with that number, null when no slot has it
	 */
	public static QuickDialItem queryByNumber(String number) {
		// Each query reads the whole file again, using the application context.
		SparseArray<QuickDialItem> list = load(SoftphoneApplication.sInstance);
		// TextUtils.equals treats two nulls as equal, so a null number matches an item that has no
		// number.
		for (int i = 0; i < list.size(); i++)
			if (TextUtils.equals(list.valueAt(i).number, number))
				return list.valueAt(i);
		return null;
	}
}
