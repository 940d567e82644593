// Stand-in for the mail-client library's MessageReference: names one stored message by account,
// folder and uid, so screens can pass it in intents.
package com.melletix.k9.mailstore;

import android.os.Parcel;
import android.os.Parcelable;

import com.melletix.k9.mail.Flag;

public class MessageReference implements Parcelable {
    private final String accountUuid;
    private final String folderName;
    private final String uid;

    /** The flag a reference may carry for the screen it is passed to is not kept. */
    public MessageReference(String accountUuid, String folderName, String uid, Flag flag) {
        this.accountUuid = accountUuid;
        this.folderName = folderName;
        this.uid = uid;
    }

    public String getAccountUuid() {
        return accountUuid;
    }

    public String getFolderName() {
        return folderName;
    }

    public String getUid() {
        return uid;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(accountUuid);
        dest.writeString(folderName);
        dest.writeString(uid);
    }

    public static final Creator<MessageReference> CREATOR = new Creator<MessageReference>() {
        @Override
        public MessageReference createFromParcel(Parcel source) {
            return new MessageReference(source.readString(), source.readString(), source.readString(), null);
        }

        @Override
        public MessageReference[] newArray(int size) {
            return new MessageReference[size];
        }
    };
}
