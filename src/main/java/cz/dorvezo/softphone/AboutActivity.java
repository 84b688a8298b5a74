/*
 * Builds the about screen. It fills a web view with HTML text, wires support, help and website
 * links to outgoing intents, and shows version, library, Android, model and license lines. Two
 * layouts, normal and credits, share the screen, and two buttons swap which one is visible through
 * the fields set in onCreate. Each view is looked up and used only when present, so a layout that
 * lacks one simply skips that part.
 */
package cz.dorvezo.softphone;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.Html;
import android.view.View;
import android.view.Window;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import cz.dorvezo.libsoftphone.Softphone;
import cz.dorvezo.settings.Settings;
import cz.dorvezo.util.SoftphoneActivity;
import cz.dorvezo.util.Util;

public class AboutActivity extends SoftphoneActivity {
    /**
     * Assigned in onCreate before any click can happen; the toggle listeners read them later.
     */
    LinearLayout mCreditsLayout, mNormalLayout;

    @Override
    protected void onCreate(Bundle icicle) {
        super.onCreate(icicle);

        // Android requires window features to be requested before setContentView, so these two
        // calls cannot swap order.
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.about);

        mNormalLayout = (LinearLayout)findViewById(R.id.about_normal_layout);
        mCreditsLayout = (LinearLayout)findViewById(R.id.about_credits_layout);

        WebView wv = (WebView)findViewById(R.id.about_web);
        String data = getResources().getText(R.string.about_html).toString();
        boolean fillWebView = true;

		// Opening or creating this database works as a probe. A null result or any exception
		// leaves the web view empty. The handle is closed at once because only the open is tested.
		try {
			SQLiteDatabase db = openOrCreateDatabase("webviewCache.db", 0, null);
			if (db == null) {
				fillWebView = false;
			} else {
				db.close();
			}
		} catch (Exception e) {
			fillWebView = false;
		}

		if(fillWebView && wv != null && data != null) {
			// Null base URL and null encoding; the HTML comes straight from the string resource.
			wv.loadDataWithBaseURL(null, data, "text/html", null, null);
		}

		TextView support = (TextView)findViewById(R.id.about_support);
		String supportLink = getResources().getText(R.string.about_support).toString();
		if(support != null && supportLink != null) {
			// The same resource is read again, so the shown text matches supportLink.
			support.setText(Html.fromHtml(getResources().getText(R.string.about_support).toString()));
			support.setOnClickListener(new View.OnClickListener() {						
				public void onClick(View v) {
					// Builds an ACTION_SEND with one recipient address and a subject from
					// resources. If no app handles it, the ActivityNotFoundException is swallowed
					// and the tap does nothing.
					Intent myIntent = new Intent(android.content.Intent.ACTION_SEND);
					myIntent.setType("plain/text");
					myIntent.putExtra(android.content.Intent.EXTRA_EMAIL, new String[] {AboutActivity.this.getResources().getText(R.string.about_support_address).toString()});
					myIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, AboutActivity.this.getResources().getText(R.string.about_support_subject).toString());
					try {
						startActivity(myIntent);
					} catch (ActivityNotFoundException e) {}
				}
			});
		}

		TextView help = (TextView)findViewById(R.id.about_help);
		String helpLink = getResources().getText(R.string.about_help).toString();
		if(help != null && helpLink != null) {
			help.setText(Html.fromHtml(getResources().getText(R.string.about_help).toString()));
			help.setOnClickListener(new View.OnClickListener() {						
				public void onClick(View v) {
					// Opens the help link in whatever app handles ACTION_VIEW for that URI.
					Intent myIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(AboutActivity.this.getResources().getText(R.string.about_help_link).toString()));
					startActivity(myIntent);
				}
			});
		}        
        
		TextView link = (TextView)findViewById(R.id.about_link);
		if(link != null) {
			link.setText(Html.fromHtml("<A HREF=\"http://www.vendor.example\">http://www.vendor.example</A>"));
			link.setOnClickListener(new View.OnClickListener() {						
										public void onClick(View v) {
											Intent myIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.vendor.example"));
											startActivity(myIntent);
										}
									});
		}

		String pkg = getPackageName();
		PackageManager pm = getPackageManager();
		PackageInfo packageInfo;

		try {
			// If the package is found, the text is "<program_version> <versionName>", plus the
			// separator, build label and Version.version when showVersionBuild is set. With the
			// default "\n", versionName 1.2 gives two lines: "… 1.2" and "… 16756". If the lookup
			// fails, the layout's text stays.
			packageInfo = pm.getPackageInfo(pkg, 0);
			TextView version = (TextView)findViewById(R.id.about_version);
			if(version != null) {
				String build = "";
				if(Settings.showVersionBuild) {
					build = Settings.aboutVersionBuildSeparator + getResources().getString(R.string.build) +
						" " + cz.dorvezo.settings.Version.version; 
				}
				version.setText(getResources().getString(R.string.program_version) + " " + packageInfo.versionName + build);
			}
		} catch (PackageManager.NameNotFoundException e1) {
		}

        TextView library = (TextView)findViewById(R.id.about_library_version);
        if(library != null) {
            // The library line shows whatever Softphone.getLibraryType returns, appended after the
            // label.
            library.setText(getResources().getString(R.string.library) + " " + Softphone.getLibraryType());
        }

        TextView androidVersion = (TextView)findViewById(R.id.about_android_version);
        if(androidVersion != null) {
            androidVersion.setText(getResources().getString(R.string.android_version) + " " + Build.VERSION.RELEASE);
        }

        TextView model = (TextView)findViewById(R.id.about_model);
        if(model != null) {
            model.setText(getResources().getString(R.string.model_number) + " " + Build.MODEL);
        }

        TextView code = (TextView)findViewById(R.id.about_code);
        if(code != null) {
            // The license line appends the value from Util.getLicense.
            code.setText(getResources().getString(R.string.license_code) + " " + Util.getLicense());
        }

        Button toCredits = (Button)findViewById(R.id.about_credits);
        Button toNormal = (Button)findViewById(R.id.about_normal);

        if(toCredits != null) {
            toCredits.setOnClickListener(new View.OnClickListener() {                       
                public void onClick(View v) {
                    // Both views are set on each click, so exactly one layout is visible after any
                    // toggle.
                    mCreditsLayout.setVisibility(View.VISIBLE);
                    mNormalLayout.setVisibility(View.GONE);
                }
            });
        }

        if(toNormal != null) {
            toNormal.setOnClickListener(new View.OnClickListener() {                       
                public void onClick(View v) {
                    mNormalLayout.setVisibility(View.VISIBLE);
                    mCreditsLayout.setVisibility(View.GONE);
                }
            });
		}
	}
}
