package cz.dorvezo.components;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.Button;

import cz.dorvezo.settings.Settings;

/**
 * Button that opens a URL: in the embedded browser, or in the system one with
 * Settings.useNativeBrowser.
 */
public class OpenWebButton extends Button implements View.OnClickListener {
	private final String mUrl;

	public OpenWebButton(Context context, String url) {
		super(context);
		mUrl = url;
		setOnClickListener(this);
	}

	public void onClick(View v) {
		String url = Settings.accountManagement.changeOpenWebButtonUrl(this, mUrl);
		if (url == null)
			return;
		Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
		if (!Settings.useNativeBrowser)
			i.setClass(getContext(), EmbededBrowserActivity.class);
		try {
			getContext().startActivity(i);
		} catch (ActivityNotFoundException e) {}
	}
}
