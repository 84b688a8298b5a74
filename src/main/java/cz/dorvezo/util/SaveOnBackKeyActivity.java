/*
 * On Back, the subclass's save runs first and then the screen finishes.
 */
package cz.dorvezo.util;

/**
 * A settings screen that keeps what was entered when it is left with Back.
 */
public abstract class SaveOnBackKeyActivity extends SoftphoneActivity {

	protected abstract void save();

	@Override
	public void onBackPressed() {
		save();
		finish();
	}
}
