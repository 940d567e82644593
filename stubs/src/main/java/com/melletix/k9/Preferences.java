// Stand-in for the mail-client library's Preferences: the mail accounts, kept in the app's
// shared preferences. The first account is the default.
package com.melletix.k9;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

public class Preferences {
    private static Preferences preferences;

    private final Context context;
    private final SharedPreferences storage;
    private final Map<String, Account> accounts = new LinkedHashMap<String, Account>();

    private Preferences(Context context) {
        this.context = context.getApplicationContext();
        storage = this.context.getSharedPreferences("mail_accounts", Context.MODE_PRIVATE);
        for (String uuid : TextUtils.split(storage.getString("accountUuids", ""), ",")) {
            accounts.put(uuid, new Account(this, uuid));
        }
    }

    /** One per application; a new application (as each test has) reads its own preferences. */
    public static synchronized Preferences getPreferences(Context context) {
        if (preferences == null || preferences.context != context.getApplicationContext()) {
            preferences = new Preferences(context);
        }
        return preferences;
    }

    Context getContext() {
        return context;
    }

    SharedPreferences getStorage() {
        return storage;
    }

    /** An account with no settings yet; it is kept across restarts once saved. */
    public synchronized Account newAccount(String uuid) {
        Account account = new Account(this, uuid);
        accounts.put(uuid, account);
        return account;
    }

    public synchronized Account getAccount(String uuid) {
        return accounts.get(uuid);
    }

    public synchronized Account getDefaultAccount() {
        return accounts.isEmpty() ? null : accounts.values().iterator().next();
    }

    public synchronized void deleteAccount(Account account) {
        accounts.remove(account.getUuid());
        account.removeSettings(storage);
        saveUuids();
    }

    synchronized void saveUuids() {
        ArrayList<String> saved = new ArrayList<String>();
        for (String uuid : accounts.keySet()) {
            if (storage.contains(uuid + ".storeUri")) {
                saved.add(uuid);
            }
        }
        storage.edit().putString("accountUuids", TextUtils.join(",", saved)).apply();
    }
}
