// Stand-in for the mail-client library's Account: one mail account's servers, folders and
// signature, kept in the shared preferences under "<uuid>.<setting>" once saved.
package com.melletix.k9;

import android.content.SharedPreferences;

import com.melletix.k9.mail.MessagingException;
import com.melletix.k9.mail.NetworkType;
import com.melletix.k9.mail.store.RemoteStore;
import com.melletix.k9.mailstore.LocalStore;

public class Account {
    public enum CheckDirection {
        INCOMING, OUTGOING
    }

    public enum SortType {
        SORT_DATE(false), SORT_ARRIVAL(false), SORT_SUBJECT(true), SORT_SENDER(true), SORT_UNREAD(true),
        SORT_FLAGGED(true), SORT_ATTACHMENT(true);

        /** Times sort newest first, everything else from the top. */
        public final boolean ascendingByDefault;

        SortType(boolean ascendingByDefault) {
            this.ascendingByDefault = ascendingByDefault;
        }
    }

    private static final String[] KEYS = { "name", "email", "storeUri", "transportUri", "signature",
            "draftsFolderName", "sentFolderName", "trashFolderName", "archiveFolderName" };

    private final Preferences preferences;
    private final String uuid;
    private String name;
    private String email;
    private String storeUri;
    private String transportUri;
    private String signature;
    private String draftsFolderName;
    private String sentFolderName;
    private String trashFolderName;
    private String archiveFolderName;
    private boolean subscribedFoldersOnly;
    private final boolean[] compression = new boolean[NetworkType.values().length];

    Account(Preferences preferences, String uuid) {
        this.preferences = preferences;
        this.uuid = uuid;
        SharedPreferences storage = preferences.getStorage();
        name = storage.getString(uuid + ".name", null);
        email = storage.getString(uuid + ".email", null);
        storeUri = storage.getString(uuid + ".storeUri", null);
        transportUri = storage.getString(uuid + ".transportUri", null);
        signature = storage.getString(uuid + ".signature", "");
        draftsFolderName = storage.getString(uuid + ".draftsFolderName", "Drafts");
        sentFolderName = storage.getString(uuid + ".sentFolderName", "Sent");
        trashFolderName = storage.getString(uuid + ".trashFolderName", "Trash");
        archiveFolderName = storage.getString(uuid + ".archiveFolderName", "Archive");
        subscribedFoldersOnly = storage.getBoolean(uuid + ".subscribedFoldersOnly", false);
        for (NetworkType type : NetworkType.values()) {
            compression[type.ordinal()] = storage.getBoolean(uuid + ".compression." + type, true);
        }
    }

    /** Writes every setting and lists the account among the saved ones. */
    public synchronized void save(Preferences preferences) {
        SharedPreferences.Editor editor = preferences.getStorage().edit();
        String[] values = { name, email, storeUri, transportUri, signature, draftsFolderName, sentFolderName,
                trashFolderName, archiveFolderName };
        for (int i = 0; i < KEYS.length; i++) {
            editor.putString(uuid + "." + KEYS[i], values[i]);
        }
        editor.putBoolean(uuid + ".subscribedFoldersOnly", subscribedFoldersOnly);
        for (NetworkType type : NetworkType.values()) {
            editor.putBoolean(uuid + ".compression." + type, compression[type.ordinal()]);
        }
        editor.commit();
        preferences.saveUuids();
    }

    void removeSettings(SharedPreferences storage) {
        SharedPreferences.Editor editor = storage.edit();
        for (String key : storage.getAll().keySet()) {
            if (key.startsWith(uuid + ".")) {
                editor.remove(key);
            }
        }
        editor.commit();
    }

    public String getUuid() {
        return uuid;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public Identity getIdentity() {
        return new Identity(name, email);
    }

    public String getStoreUri() {
        return storeUri;
    }

    public void setStoreUri(String storeUri) {
        this.storeUri = storeUri;
    }

    public String getTransportUri() {
        return transportUri;
    }

    public void setTransportUri(String transportUri) {
        this.transportUri = transportUri;
    }

    public void setCompression(NetworkType networkType, boolean useCompression) {
        compression[networkType.ordinal()] = useCompression;
    }

    public void setSubscribedFoldersOnly(boolean subscribedFoldersOnly) {
        this.subscribedFoldersOnly = subscribedFoldersOnly;
    }

    /**
     * Server certificates are checked against the platform's trusted ones and no exception is
     * stored for a host, so there is nothing to remove.
     */
    public void deleteCertificate(String host, int port, CheckDirection direction) {
    }

    public RemoteStore getRemoteStore() {
        return RemoteStore.getInstance(this);
    }

    public LocalStore getLocalStore() throws MessagingException {
        return LocalStore.getInstance(this, preferences.getContext());
    }

    /** The server's inbox, named INBOX on every IMAP server. */
    public String getInboxFolderName() {
        return "INBOX";
    }

    public String getDraftsFolderName() {
        return draftsFolderName;
    }

    public void setDraftsFolderName(String name) {
        draftsFolderName = name;
    }

    public String getSentFolderName() {
        return sentFolderName;
    }

    public void setSentFolderName(String name) {
        sentFolderName = name;
    }

    public void setTrashFolderName(String name) {
        trashFolderName = name;
    }

    public void setArchiveFolderName(String name) {
        archiveFolderName = name;
    }

    public String getSignature() {
        return signature;
    }

    public void setSignature(String signature) {
        this.signature = signature;
    }

    public SortType getSortType() {
        return SortType.SORT_DATE;
    }

    public boolean isSortAscending(SortType sortType) {
        return sortType.ascendingByDefault;
    }
}
