// Stand-in for the mail-client library's EmailProvider: serves an account's messages as rows
// for the mail list's loaders, at content://<authority>/account/<uuid>/messages. Each row also
// has its folder's name ("name"), the account's uuid ("account_uuid") and "_id" for adapters.
package com.melletix.k9.provider;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.text.TextUtils;

import com.melletix.k9.Account;
import com.melletix.k9.Preferences;
import com.melletix.k9.mail.MessagingException;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class EmailProvider extends ContentProvider {
    public static final String AUTHORITY = "com.valmedor.www.provider.email";
    public static final Uri CONTENT_URI = Uri.parse("content://" + AUTHORITY);

    public static Uri getMessagesUri(String accountUuid) {
        return Uri.withAppendedPath(CONTENT_URI, "account/" + accountUuid + "/messages");
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        List<String> segments = uri.getPathSegments();
        if (segments.size() != 3 || !"account".equals(segments.get(0)) || !"messages".equals(segments.get(2))) {
            throw new IllegalArgumentException("Unknown URI " + uri);
        }
        List<String> columns = new ArrayList<String>(Arrays.asList(projection));
        Account account = Preferences.getPreferences(getContext()).getAccount(segments.get(1));
        if (account == null) {
            columns.add("_id");
            return new MatrixCursor(columns.toArray(new String[0]));
        }
        columns.add("id AS _id");
        List<String> args = new ArrayList<String>();
        args.add(account.getUuid());
        if (selectionArgs != null) {
            args.addAll(Arrays.asList(selectionArgs));
        }
        String sql = "SELECT " + TextUtils.join(", ", columns) + " FROM (SELECT messages.*, folders.name AS name,"
                + " ? AS account_uuid FROM messages JOIN folders ON messages.folder_id = folders.id)"
                + (TextUtils.isEmpty(selection) ? "" : " WHERE " + selection)
                + (TextUtils.isEmpty(sortOrder) ? "" : " ORDER BY " + sortOrder);
        try {
            Cursor cursor = account.getLocalStore().getDatabase().rawQuery(sql, args.toArray(new String[0]));
            cursor.setNotificationUri(getContext().getContentResolver(), uri);
            return cursor;
        } catch (MessagingException e) {
            throw new IllegalStateException(e);
        }
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        throw new UnsupportedOperationException("Messages are written by the local store");
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException("Messages are written by the local store");
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException("Messages are written by the local store");
    }
}
