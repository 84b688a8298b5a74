package cz.dorvezo.forms.data;

import cz.dorvezo.libsoftphoneEx.InstanceEx;
import cz.dorvezo.settings.Settings;
import cz.dorvezo.util.Util;

import java.util.List;

/**
 * An account as a list entry: its title and id.
 */
public class ListData {
    public String mTitle;
    public String mId;

    public ListData(String title, String id) {
        mTitle = title;
        mId = id;
    }

    /**
     * Puts each of the engine's accounts, in its order, into enabled or disabled; the GSM account
     * only where Settings.showGSMAccount.
     */
    public static void fillLists(List<ListData> enabled, List<ListData> disabled) {
        int n = InstanceEx.Registration.getAccountCount();
        for (int i = 0; i < n; i++) {
            Account account = new Account(InstanceEx.Registration.getAccount(i).toString());
            if (account.isGsm() && !Settings.showGSMAccount)
                continue;
            ListData data = new ListData(Util.get(account.mMap, cz.dorvezo.account.Account.TITLE), account.mId);
            if (InstanceEx.Registration.isAccountEnabled(account.mId))
                enabled.add(data);
            else
                disabled.add(data);
        }
    }
}
