/*
 * Extends the base account management with screen tweaks for the business build. It resizes the
 * call screen's inflatable area when the list layout changes size. It registers two more
 * plist-to-resource entries in the shared map in Settings. It shows or hides the forwarding
 * preference according to the forward feature flag.
 */
package cz.dorvezo.settings;

import android.view.View;

import cz.dorvezo.business.R;
import cz.dorvezo.components.SizeChanger;
import cz.dorvezo.forms.data.AccountManagement;
import cz.dorvezo.softphone.CallActivity;
import cz.dorvezo.softphone.ForwardingActivity;
import cz.dorvezo.softphone.PreferencesActivity;

public class BusinessAccountManagement extends AccountManagement {

    @Override
    public void fixBusinessLayout(CallActivity activity) {
        // The base layout fix runs first, so this override only adds the size listener on top of
        // what the parent sets up.
        super.fixBusinessLayout(activity);
        SizeChanger sizeChangerTop = (SizeChanger)activity.findViewById(R.id.list_layout);
        // Whenever the list layout's size changes, the listener is handed the activity and the
        // inflatable layout's id. This couples the two views without a reference kept here.
        sizeChangerTop.setOnSizeChangedListener(new AccountManagement.ChangeLayoutListener(activity, R.id.inflatable_layout));
    }

    @Override
    public void addExtraResourcePlists() {
        // Entries join the static map filled in Settings, and a put with an existing key replaces
        // its resource id.
        Settings.mapPlist2Resource.put("callForwardingAccount.plist", cz.dorvezo.business.R.raw.callforwardingaccount);
        Settings.mapPlist2Resource.put("natTraversal.plist", cz.dorvezo.business.R.raw.nattraversal);
    }

    @Override
    public void addPreferencesButtons(PreferencesActivity activity) {
        // The flag is read at the moment the preferences screen builds its buttons, so changing it
        // later does not alter an open screen.
        if (Settings.Features.Calls.forward) {
            activity.setStartActivityView(cz.dorvezo.business.R.id.preferences_forward, ForwardingActivity.class);
        }
        else {
            // When forwarding is off, the whole forwarding row is removed from layout flow instead
            // of being left as an empty gap.
            activity.findViewById(cz.dorvezo.business.R.id.preferences_forwarding_layout).setVisibility(View.GONE);
        }
    }
}
