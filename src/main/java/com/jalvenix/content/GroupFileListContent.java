/*
 * Models a response whose data is a list of GroupFileContent records. Each record is a flat set of
 * string fields about one shared file and the user who posted it. A record can move between
 * components in two ways: as a Parcelable through writeToParcel and CREATOR, which must read
 * fields in the same order they were written, or through Java serialization. getFileWebAddress
 * combines download_id with a name passed in by the caller to build a download address. Most
 * fields default to the empty string, while folder_id starts as null and its getter hides that.
 */
package com.jalvenix.content;

import android.os.Parcel;
import android.os.Parcelable;

import java.io.Serializable;
import java.net.URLEncoder;
import java.util.ArrayList;

public class GroupFileListContent extends BaseContent {
    
    /**
     * Stays null until setData is called, so callers must check it before iterating; no empty list
     * is ever created here.
     */
    private ArrayList<GroupFileContent> data = null;

    public ArrayList<GroupFileContent> getData() {
        return data;
    }

    public void setData(ArrayList<GroupFileContent> data) {
        this.data = data;
    }

    public static class GroupFileContent extends BaseContent implements
            Parcelable, Serializable {
        /**
         * Fixed version id for Java serialization; changing it makes instances serialized earlier
         * fail to deserialize with InvalidClassException.
         */
        private static final long serialVersionUID = -3399706374452342062L;

        /**
         * String fields default to the empty string, so a fresh instance returns "" rather than
         * null from its getters, though the setters and CREATOR can still store null.
         */
        private String id = "";
        private String user_id = "";
        private String nickname = "";
        private String avatar = "";
        private String type = "";
        private String file_url = "";
        private String created = "";
        private String content = "";
        private String title = "";
        private String from_group_id = "";
        private String from_group_name = "";
        private String p2p_another_uid = "";
        private String download_id = "";
        private String width = "";
        private String height = "";
        private String file_name = "";
        /**
         * Unlike the other fields it has no initializer, so it is null on a fresh instance;
         * getFolder_id turns that into an empty string.
         */
        private String folder_id;

        public String getAvatar() {
            return avatar;
        }

        public String getContent() {
            return content;
        }

        public String getCreated() {
            return created;
        }

        public String getDownload_id() {
            return download_id;
        }

        public String getFile_name() {
            return file_name;
        }

        public String getFile_url() {
            return file_url;
        }
 
        public String getFolder_id() {
            if (folder_id == null)
            {
                return "";
            }
            return folder_id;
        }

        public String getFrom_group_id() {
            return from_group_id;
        }

        public String getFrom_group_name() {
            return from_group_name;
        }

        public String getHeight() {
            return height;
        }

        public String getId() {
            return id;
        }

        public String getNickname() {
            return nickname;
        }

        public String getP2p_another_uid() {
            return p2p_another_uid;
        }

        public String getTitle() {
            return title;
        }

        public String getType() {
            return type;
        }

        /**
         * The setter and CREATOR may store null here, since Parcel.readString returns null for a
         * null string that was written, so this getter maps null to the empty string. Getters
         * without this check, such as getNickname, can still return null.
         */
        public String getUser_id() {
            if (user_id == null)
            {
                return "";
            }
            return user_id;
        }

        public String getWidth() {
            return width;
        }

        public void setAvatar(String avatar) {
            this.avatar = avatar;
        }

        public void setContent(String content) {
            this.content = content;
        }

        public void setCreated(String created) {
            this.created = created;
        }

        public void setDownload_id(String download_id) {
            this.download_id = download_id;
        }

        public void setFile_name(String file_name) {
            this.file_name = file_name;
        }

        public void setFile_url(String file_url) {
            this.file_url = file_url;
        }

        public void setFolder_id(String folder_id) {
            this.folder_id = folder_id;
        }

        public void setFrom_group_id(String from_group_id) {
            this.from_group_id = from_group_id;
        }

        public void setFrom_group_name(String from_group_name) {
            this.from_group_name = from_group_name;
        }

        public void setHeight(String height) {
            this.height = height;
        }

        public void setId(String id) {
            this.id = id;
        }

        public void setNickname(String nickname) {
            this.nickname = nickname;
        }

        public void setP2p_another_uid(String p2p_another_uid) {
            this.p2p_another_uid = p2p_another_uid;
        }

        public void setTitle(String title) {
            this.title = title;
        }

        public void setType(String type) {
            this.type = type;
        }

        public void setUser_id(String user_id) {
            this.user_id = user_id;
        }

        public void setWidth(String width) {
            this.width = width;
        }

        /**
         * No file descriptors are written into the parcel, so no special content flags are
         * reported.
         */
        @Override
        public int describeContents() {
            return 0;
        }

        /**
         * Writes 17 strings in a fixed order. download_id, file_name and folder_id are written
         * last, so a copy made through CREATOR holds them as well.
         */
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeString(this.id);
            dest.writeString(this.user_id);
            dest.writeString(this.nickname);
            dest.writeString(this.avatar);
            dest.writeString(this.type);
            dest.writeString(this.file_url);
            dest.writeString(this.created);
            dest.writeString(this.content);
            dest.writeString(this.title);
            dest.writeString(this.from_group_id);
            dest.writeString(this.from_group_name);
            dest.writeString(this.p2p_another_uid);
            dest.writeString(this.width);
            dest.writeString(this.height);
            dest.writeString(this.download_id);
            dest.writeString(this.file_name);
            dest.writeString(this.folder_id);
        }

        /**
         * Reads the strings back in exactly the order writeToParcel wrote them. Adding, removing
         * or reordering a field on one side without the other shifts every later value into the
         * wrong field.
         */
        public static final Parcelable.Creator<GroupFileContent> CREATOR = new Parcelable.Creator<GroupFileContent>() {
            public GroupFileContent createFromParcel(Parcel source) {
                GroupFileContent file = new GroupFileContent();
                file.setId(source.readString());
                file.setUser_id(source.readString());
                file.setNickname(source.readString());
                file.setAvatar(source.readString());
                file.setType(source.readString());
                file.setFile_url(source.readString());
                file.setCreated(source.readString());
                file.setContent(source.readString());
                file.setTitle(source.readString());
                file.setFrom_group_id(source.readString());
                file.setFrom_group_name(source.readString());
                file.setP2p_another_uid(source.readString());
                file.setWidth(source.readString());
                file.setHeight(source.readString());
                file.setDownload_id(source.readString());
                file.setFile_name(source.readString());
                file.setFolder_id(source.readString());
                return file;
            }

            // Used by the platform to allocate typed arrays when reading arrays of these records;
            // every slot starts null.
            public GroupFileContent[] newArray(int size) {
                return new GroupFileContent[size];
            }
        };
        
        /**
         * Returns the empty string only when download_id is null; otherwise the id and the encoded
         * name are appended to a fixed address prefix. URLEncoder applies form encoding with the
         * platform default charset, so "my file.pdf" becomes "my+file.pdf" and "a/b" becomes
         * "a%2Fb". A null name makes encode throw NullPointerException.
         */
        public String getFileWebAddress(String name)
        {
            if (download_id != null)
            {
                return "http://api.groups.example/groups_encrypt/g/f/"+download_id+"/"+URLEncoder.encode(name);
            }
            return "";
        }
    }
}
