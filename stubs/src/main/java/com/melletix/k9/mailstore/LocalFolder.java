// Stand-in for the mail-client library's LocalFolder: one folder of the local store. Opening
// creates it when it is new; counts open it themselves.
package com.melletix.k9.mailstore;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.Html;

import com.melletix.k9.Account;
import com.melletix.k9.mail.Address;
import com.melletix.k9.mail.MessagingException;
import com.melletix.k9.mail.internet.MimeParts;

import jakarta.mail.Session;
import jakarta.mail.internet.MimeMessage;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Date;
import java.util.HashMap;
import java.util.Properties;
import java.util.Map;

public class LocalFolder {
    private static final int PREVIEW_LENGTH = 512;

    private final LocalStore store;
    private final String name;
    private long id = -1;

    LocalFolder(LocalStore store, String name) {
        this.store = store;
        this.name = name;
    }

    public String getName() {
        return name;
    }

    /** Finds the folder's row, adding one for a new folder. The mode is not used. */
    public synchronized void open(int mode) throws MessagingException {
        if (id != -1) {
            return;
        }
        SQLiteDatabase db = store.getDatabase();
        Cursor cursor = db.rawQuery("SELECT id FROM folders WHERE name = ?", new String[] { name });
        try {
            if (cursor.moveToFirst()) {
                id = cursor.getLong(0);
                return;
            }
        } finally {
            cursor.close();
        }
        ContentValues values = new ContentValues();
        values.put("name", name);
        id = db.insertOrThrow("folders", null, values);
    }

    public void close() {
    }

    public long getId() throws MessagingException {
        open(1);
        return id;
    }

    public int getMessageCount() throws MessagingException {
        return count("");
    }

    public int getUnreadMessageCount() throws MessagingException {
        return count(" AND read = 0");
    }

    private int count(String condition) throws MessagingException {
        Cursor cursor = store.getDatabase().rawQuery("SELECT COUNT(*) FROM messages WHERE folder_id = ?" + condition,
                new String[] { Long.toString(getId()) });
        try {
            cursor.moveToFirst();
            return cursor.getInt(0);
        } finally {
            cursor.close();
        }
    }

    /** How many of the newest server messages a sync keeps here. */
    public int getVisibleLimit() throws MessagingException {
        Cursor cursor = store.getDatabase().rawQuery("SELECT visible_limit FROM folders WHERE id = ?",
                new String[] { Long.toString(getId()) });
        try {
            cursor.moveToFirst();
            return cursor.getInt(0);
        } finally {
            cursor.close();
        }
    }

    public void setVisibleLimit(int limit) throws MessagingException {
        ContentValues values = new ContentValues();
        values.put("visible_limit", limit);
        store.getDatabase().update("folders", values, "id = ?", new String[] { Long.toString(getId()) });
    }

    /** Whether each stored message is read, by uid. */
    public Map<String, Boolean> getReadStates() throws MessagingException {
        Map<String, Boolean> states = new HashMap<String, Boolean>();
        Cursor cursor = store.getDatabase().rawQuery("SELECT uid, read FROM messages WHERE folder_id = ?",
                new String[] { Long.toString(getId()) });
        try {
            while (cursor.moveToNext()) {
                states.put(cursor.getString(0), cursor.getInt(1) == 1);
            }
        } finally {
            cursor.close();
        }
        return states;
    }

    public Account getAccount() {
        return store.getAccount();
    }

    /** The message with this uid, or null when the folder has none. */
    public LocalMessage getMessage(String uid) throws MessagingException {
        Cursor cursor = store.getDatabase().rawQuery(
                "SELECT id, read, downloaded_full, preview, mime FROM messages WHERE folder_id = ? AND uid = ?",
                new String[] { Long.toString(getId()), uid });
        try {
            if (!cursor.moveToFirst()) {
                return null;
            }
            return new LocalMessage(this, cursor.getLong(0), uid, cursor.getInt(1) == 1, cursor.getInt(2) == 1,
                    cursor.getString(3), parse(cursor.getBlob(4)));
        } finally {
            cursor.close();
        }
    }

    /** Stores a message, replacing one with the same uid, and returns it as stored. */
    public LocalMessage storeMessage(String uid, MimeMessage message, Date internalDate, boolean read)
            throws MessagingException {
        try {
            ByteArrayOutputStream mime = new ByteArrayOutputStream();
            message.writeTo(mime);
            internalDate = internalDate != null ? internalDate : new Date();
            Date sent = message.getSentDate() != null ? message.getSentDate() : internalDate;
            ContentValues values = new ContentValues();
            values.put("folder_id", getId());
            values.put("uid", uid);
            values.put("subject", message.getSubject());
            values.put("date", sent.getTime());
            values.put("internal_date", internalDate.getTime());
            values.put("sender_list", Address.pack(Address.from(message.getFrom())));
            values.put("to_list", Address.pack(Address.from(message.getRecipients(jakarta.mail.Message.RecipientType.TO))));
            values.put("cc_list", Address.pack(Address.from(message.getRecipients(jakarta.mail.Message.RecipientType.CC))));
            values.put("read", read ? 1 : 0);
            values.put("attachment_count", MimeParts.findAttachments(message).size());
            values.put("preview", preview(message));
            values.put("downloaded_full", 1);
            values.put("mime", mime.toByteArray());
            store.getDatabase().insertWithOnConflict("messages", null, values, SQLiteDatabase.CONFLICT_REPLACE);
        } catch (IOException | jakarta.mail.MessagingException e) {
            throw MessagingException.from(e);
        }
        store.notifyChange();
        return getMessage(uid);
    }

    /** Marks one message, or with a null uid every message of the folder. */
    public void setRead(String uid, boolean read) throws MessagingException {
        ContentValues values = new ContentValues();
        values.put("read", read ? 1 : 0);
        String[] args = { Long.toString(getId()), uid };
        store.getDatabase().update("messages", values, uid == null ? "folder_id = ?" : "folder_id = ? AND uid = ?",
                uid == null ? new String[] { args[0] } : args);
        store.notifyChange();
    }

    public void deleteMessage(String uid) throws MessagingException {
        store.getDatabase().delete("messages", "folder_id = ? AND uid = ?", new String[] { Long.toString(getId()), uid });
        store.notifyChange();
    }

    static MimeMessage parse(byte[] mime) throws MessagingException {
        try {
            return new MimeMessage(Session.getInstance(new Properties()), new ByteArrayInputStream(mime));
        } catch (jakarta.mail.MessagingException e) {
            throw MessagingException.from(e);
        }
    }

    /** The start of the plain text, or of the HTML without its tags, white space collapsed. */
    private static String preview(MimeMessage message) {
        String text = MimeParts.findText(message, "plain");
        if (text == null) {
            String html = MimeParts.findText(message, "html");
            text = html == null ? "" : Html.fromHtml(html).toString();
        }
        text = text.replaceAll("\\s+", " ").trim();
        return text.length() > PREVIEW_LENGTH ? text.substring(0, PREVIEW_LENGTH) : text;
    }
}
