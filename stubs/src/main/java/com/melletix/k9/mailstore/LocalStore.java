// Stand-in for the mail-client library's LocalStore: an account's folders and messages in a
// SQLite database, one per account. Each message row keeps the whole MIME text, and the columns
// the mail list shows.
package com.melletix.k9.mailstore;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;

import com.melletix.k9.Account;
import com.melletix.k9.mail.MessagingException;
import com.melletix.k9.provider.EmailProvider;

import java.util.HashMap;
import java.util.Map;

public class LocalStore {
    private static final Map<String, LocalStore> stores = new HashMap<String, LocalStore>();

    private final Account account;
    private final Context context;
    private final String databaseName;
    private final SQLiteOpenHelper helper;

    private LocalStore(Account account, Context context) {
        this.account = account;
        this.context = context;
        databaseName = "mail_" + account.getUuid() + ".db";
        helper = new SQLiteOpenHelper(context, databaseName, null, 1) {
            @Override
            public void onCreate(SQLiteDatabase db) {
                db.execSQL("CREATE TABLE folders (id INTEGER PRIMARY KEY, name TEXT UNIQUE, visible_limit INTEGER DEFAULT 25)");
                db.execSQL("CREATE TABLE messages (id INTEGER PRIMARY KEY, folder_id INTEGER, uid TEXT, subject TEXT,"
                        + " date INTEGER, internal_date INTEGER, sender_list TEXT, to_list TEXT, cc_list TEXT,"
                        + " read INTEGER DEFAULT 0, flagged INTEGER DEFAULT 0, answered INTEGER DEFAULT 0,"
                        + " forwarded INTEGER DEFAULT 0, attachment_count INTEGER, preview TEXT, root INTEGER,"
                        + " downloaded_full INTEGER, mime BLOB, UNIQUE (folder_id, uid))");
            }

            @Override
            public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            }
        };
    }

    public static LocalStore getInstance(Account account, Context context) throws MessagingException {
        synchronized (stores) {
            LocalStore store = stores.get(account.getUuid());
            if (store == null || store.context != context) {
                store = new LocalStore(account, context);
                store.getDatabase();
                stores.put(account.getUuid(), store);
            }
            return store;
        }
    }

    public Account getAccount() {
        return account;
    }

    public SQLiteDatabase getDatabase() throws UnavailableStorageException {
        try {
            return helper.getWritableDatabase();
        } catch (SQLiteException e) {
            throw new UnavailableStorageException("Unable to open " + databaseName, e);
        }
    }

    public LocalFolder getFolder(String name) {
        return new LocalFolder(this, name);
    }

    public LocalFolder getFolderById(long id) throws MessagingException {
        Cursor cursor = getDatabase().rawQuery("SELECT name FROM folders WHERE id = ?", new String[] { Long.toString(id) });
        try {
            if (!cursor.moveToFirst()) {
                throw new MessagingException("No folder " + id);
            }
            return getFolder(cursor.getString(0));
        } finally {
            cursor.close();
        }
    }

    /** The message with this row id, or null when there is none. */
    public LocalMessage getMessage(long id) throws MessagingException {
        Cursor cursor = getDatabase().rawQuery("SELECT folder_id, uid FROM messages WHERE id = ?",
                new String[] { Long.toString(id) });
        try {
            return cursor.moveToFirst() ? getFolderById(cursor.getLong(0)).getMessage(cursor.getString(1)) : null;
        } finally {
            cursor.close();
        }
    }

    /** Drops the database with every folder and message of the account. */
    public void delete() {
        synchronized (stores) {
            stores.remove(account.getUuid());
            helper.close();
            context.deleteDatabase(databaseName);
        }
        notifyChange();
    }

    /** Tells lists that show this account's messages to load again. */
    void notifyChange() {
        context.getContentResolver().notifyChange(EmailProvider.getMessagesUri(account.getUuid()), null);
    }
}
