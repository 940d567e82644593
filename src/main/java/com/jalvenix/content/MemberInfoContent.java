/*
 * Holds one organization member's details in MemberDetailInfo, which is wrapped by a BaseContent
 * subclass whose data field is null until setData runs. MemberDetailInfo keeps many string fields,
 * two lists and two nested objects. Some string getters turn a stored null into an empty string,
 * and the rest return the field as it is. It implements Parcelable for a fixed set of twelve
 * strings, written and read back in the same order, and every other field comes back from a parcel
 * at its initial value. UserCheckinStatusContent is a separate Serializable holder of a datetime,
 * a status and a list of user ids.
 */
package com.jalvenix.content;

import android.os.Parcel;
import android.os.Parcelable;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * 获取组织成员信息
 */
public class MemberInfoContent extends BaseContent
{

    /**
     * Null until setData runs, and getData returns it unchanged, so callers check for null.
     */
    private MemberDetailInfo data = null;


    public MemberDetailInfo getData()
    {
        return data;
    }

    public void setData(MemberDetailInfo data)
    {
        this.data = data;
    }


    /**
     * Getters come in two kinds: getAvatar, getNickname, getId and the others that test for null
     * return "" in place of null, while getters such as getBaidu_nickname or getNotice_today_todo
     * return null if a setter stored one.
     */
    public static class MemberDetailInfo implements Parcelable {
        private String id = "";
        private String tuishiben_id = "";
        private String company_role = "";
        private String user_id = "";
        private String nickname = "";
        private String avatar = "";
        private String title = "";
        private String phoneno = "";
        private String weixin = "";
        private String qq = "";
        private String email = "";
        private String tomato_today = "";
        private String tomato_total = "";
        private String go_to_work = "";
        private String weixin_nickname= "";
        private String weixin_valid= "";
        private String sina_nickname= "";
        private String sina_weibo_valid= "";
        private String tencent_nickname= "";
        private String tencent_weibo_valid= "";
        private String qq_nickname= "";
        private String qq_valid= "";
        private String baidu_nickname= "";
        private String baidu_valid= "";
        private String google_nickname= "";
        private String google_valid= "";
        private String notice_today_todo = "";
        private String notice_write_status = "";
        private String notice_watch_analysis = "";
        /**
         * The two lists start empty rather than null, but setEmails_check and setPhones accept any
         * value, null included. Their getters hand back the same list object, so changes a caller
         * makes to it show up in this instance.
         */
        private ArrayList<UserProfile.EmailCheck> emails_check = new ArrayList<UserProfile.EmailCheck>();
        private ArrayList<String> phones = new ArrayList<String>();
        /**
         * atd_info and now_statu have no default object: they stay null until set, and their
         * getters do not replace null.
         */
        private CheckinListContent.CheckinItemContent atd_info = null;
        private UserStatuListContent.UserStatus now_statu;
        
        
        public CheckinListContent.CheckinItemContent getAtd_info() {
            return atd_info;
        }
        /**
         * For example, after setAvatar(null) this returns "", and after setAvatar("a.png") it
         * returns "a.png".
         */
        public String getAvatar() {
        	if(avatar==null){
        		return "";
        	}
            return avatar;
        }
        /**
         * Unguarded: returns the field as stored, so it returns null after
         * setBaidu_nickname(null).
         */
        public String getBaidu_nickname() {
            return baidu_nickname;
        }
        public String getBaidu_valid() {
            return baidu_valid;
        }
        public String getCompany_role() {
        	if(company_role==null){
        		return "";
        	}
            return company_role;
        }
        public String getEmail() {
        	if(email==null){
        		return "";
        	}
            return email;
        }
        public ArrayList<UserProfile.EmailCheck> getEmails_check() {
            return emails_check;
        }
        public String getGo_to_work() {
        	if(go_to_work==null){
        		return "";
        	}
            return go_to_work;
        }
        public String getGoogle_nickname() {
            return google_nickname;
        }
        public String getGoogle_valid() {
            return google_valid;
        }
        /**
         * id is guarded here but is not written to the parcel, so an instance rebuilt by CREATOR
         * has id "" and this returns "".
         */
        public String getId() {
        	if(id==null){
        		return "";
        	}
            return id;
        }
        public String getNickname() {      	
        	if(nickname==null){
        		return "";
        	}
            return nickname;
        }
        public String getNotice_today_todo() {
            return notice_today_todo;
        }
        public String getNotice_watch_analysis() {
            return notice_watch_analysis;
        }
        public String getNotice_write_status() {
            return notice_write_status;
        }
        public String getPhoneno() {
        	if(phoneno==null){
        		return "";
        	}
            return phoneno;
        }
        public ArrayList<String> getPhones() {
            return phones;
        }
        public String getQq() {
        	if(qq==null){
        		return "";
        	}
            return qq;
        }
        public String getQq_nickname() {
            return qq_nickname;
        }
        public String getQq_valid() {
            return qq_valid;
        }
        public String getSina_nickname() {
            return sina_nickname;
        }
        public String getSina_weibo_valid() {
            return sina_weibo_valid;
        }
        public String getTencent_nickname() {
            return tencent_nickname;
        }
        public String getTencent_weibo_valid() {
            return tencent_weibo_valid;
        }
        public String getTitle() {
        	if(title==null){
        		return "";
        	}
            return title;
        }
        public String getTomato_today() {
        	if(tomato_today==null){
        		return "";
        	}
            return tomato_today;
        }
        public String getTomato_total() {
        	if(tomato_total==null){
        		return "";
        	}
            return tomato_total;
        }
        public String getTuishiben_id() {
        	if(tuishiben_id==null){
        		return "";
        	}
            return tuishiben_id;
        }
        public String getUser_id() {
        	if(user_id==null){
        		return "";
        	}
            return user_id;
        }
        public String getWeixin() {
        	if(weixin==null){
        		return "";
        	}
            return weixin;
        }
        public String getWeixin_nickname() {
            return weixin_nickname;
        }
        public String getWeixin_valid() {
            return weixin_valid;
        }
        public void setAtd_info(CheckinListContent.CheckinItemContent atd_info) {
            this.atd_info = atd_info;
        }
        public void setAvatar(String avatar) {
            this.avatar = avatar;
        }
        public void setBaidu_nickname(String baidu_nickname) {
            this.baidu_nickname = baidu_nickname;
        }
        public void setBaidu_valid(String baidu_valid) {
            this.baidu_valid = baidu_valid;
        }
        public void setCompany_role(String company_role) {
            this.company_role = company_role;
        }
        public void setEmail(String email) {
            this.email = email;
        }
        public void setEmails_check(ArrayList<UserProfile.EmailCheck> emails_check) {
            this.emails_check = emails_check;
        }
        public void setGo_to_work(String go_to_work) {
            this.go_to_work = go_to_work;
        }
        public void setGoogle_nickname(String google_nickname) {
            this.google_nickname = google_nickname;
        }
        public void setGoogle_valid(String google_valid) {
            this.google_valid = google_valid;
        }
        public void setId(String id) {
            this.id = id;
        }
        public void setNickname(String nickname) {
            this.nickname = nickname;
        }
        public void setNotice_today_todo(String notice_today_todo) {
            this.notice_today_todo = notice_today_todo;
        }
        public void setNotice_watch_analysis(String notice_watch_analysis) {
            this.notice_watch_analysis = notice_watch_analysis;
        }
        public void setNotice_write_status(String notice_write_status) {
            this.notice_write_status = notice_write_status;
        }
        public void setPhoneno(String phoneno) {
            this.phoneno = phoneno;
        }
        public void setPhones(ArrayList<String> phones) {
            this.phones = phones;
        }
        public void setQq(String qq) {
            this.qq = qq;
        }
        public void setQq_nickname(String qq_nickname) {
            this.qq_nickname = qq_nickname;
        }
        public void setQq_valid(String qq_valid) {
            this.qq_valid = qq_valid;
        }
        public void setSina_nickname(String sina_nickname) {
            this.sina_nickname = sina_nickname;
        }
        public void setSina_weibo_valid(String sina_weibo_valid) {
            this.sina_weibo_valid = sina_weibo_valid;
        }
        public void setTencent_nickname(String tencent_nickname) {
            this.tencent_nickname = tencent_nickname;
        }
        public void setTencent_weibo_valid(String tencent_weibo_valid) {
            this.tencent_weibo_valid = tencent_weibo_valid;
        }
        public void setTitle(String title) {
            this.title = title;
        }
        public void setTomato_today(String tomato_today) {
            this.tomato_today = tomato_today;
        }
        public void setTomato_total(String tomato_total) {
            this.tomato_total = tomato_total;
        }
        public void setTuishiben_id(String tuishiben_id) {
            this.tuishiben_id = tuishiben_id;
        }
        public void setUser_id(String user_id) {
            this.user_id = user_id;
        }
        public void setWeixin(String weixin) {
            this.weixin = weixin;
        }
        public void setWeixin_nickname(String weixin_nickname) {
            this.weixin_nickname = weixin_nickname;
        }
        public void setWeixin_valid(String weixin_valid) {
            this.weixin_valid = weixin_valid;
        }
        public UserStatuListContent.UserStatus getNow_statu() {
            return now_statu;
        }
        public void setNow_statu(UserStatuListContent.UserStatus now_statu) {
            this.now_statu = now_statu;
        }
        /**
         * Returns 0 because only strings are written, with no file descriptors.
         */
        @Override
        public int describeContents() {
            return 0;
        }
        /**
         * Writes twelve strings in a fixed order that createFromParcel reads back one for one.
         * Adding, removing or reordering a write needs the same change in CREATOR, or every later
         * value lands in the wrong setter. id, the *_nickname and *_valid fields, the notice
         * fields, both lists and both nested objects are not carried.
         */
        @Override
        public void writeToParcel(Parcel dest, int flags) {
            // writeString accepts null and readString returns it as null. Each of these twelve
            // fields has a null-guarded getter, so such a value reads back as "" after
            // unparcelling.
            dest.writeString(company_role);
            dest.writeString(user_id);
            dest.writeString(nickname);
            dest.writeString(avatar);
            dest.writeString(title);
            dest.writeString(phoneno);
            dest.writeString(weixin);
            dest.writeString(qq);       
            dest.writeString(email);
            dest.writeString(tomato_today);
            dest.writeString(tomato_total);
            dest.writeString(tuishiben_id);
        }
       
        /**
         * Parcelable requires this field under the name CREATOR; it rebuilds a MemberDetailInfo
         * through its setters.
         */
        public static final Parcelable.Creator<MemberDetailInfo> CREATOR = new Creator<MemberDetailInfo>(){

            @Override
            public MemberDetailInfo createFromParcel(Parcel source) {
                // Starts from a default instance, so fields not in the parcel keep their initial
                // values: "" for strings, empty lists, and null for atd_info and now_statu.
                MemberDetailInfo createFromParcel = new MemberDetailInfo();
                
                // Reads must follow writeToParcel exactly: the first string is company_role, the
                // second is user_id, and so on, with tuishiben_id twelfth.
                createFromParcel.setCompany_role(source.readString());
                createFromParcel.setUser_id(source.readString());
                createFromParcel.setNickname(source.readString());
                createFromParcel.setAvatar(source.readString());
                createFromParcel.setTitle(source.readString());
                createFromParcel.setPhoneno(source.readString());
                createFromParcel.setWeixin(source.readString());
                createFromParcel.setQq(source.readString());
                createFromParcel.setEmail(source.readString());
                createFromParcel.setTomato_today(source.readString());
                createFromParcel.setTomato_total(source.readString());
                createFromParcel.setTuishiben_id(source.readString());
                return createFromParcel;
            }
            @Override
            public MemberDetailInfo[] newArray(int size) {
                return new MemberDetailInfo[size];
            }
        };
        
        
    }
    
     /**
      * The fixed serialVersionUID keeps stored or transferred instances readable while the class
      * stays compatible; changing the id makes earlier serialized data fail to deserialize.
      */
     public static class UserCheckinStatusContent implements Serializable{
        private static final long serialVersionUID = 5137897427454902741L;
        private String datetime = "";
         private String status = "";
         /**
          * Starts empty, but unlike datetime and status its getter has no null guard, so
          * setBirthday_uids(null) makes getBirthday_uids return null.
          */
         private ArrayList<String> birthday_uids = new ArrayList<String>();
        
        
        public ArrayList<String> getBirthday_uids() {
            return birthday_uids;
        }
        /**
         * Returns "" in place of null; for example, setDatetime(null) followed by getDatetime()
         * yields "".
         */
        public String getDatetime()
        {
        	if(datetime==null){
        		return "";
        	}
            return datetime;
        }
        public String getStatus()
        {
        	if(status==null){
        		return "";
        	}
            return status;
        }
        public void setBirthday_uids(ArrayList<String> birthday_uids) {
            this.birthday_uids = birthday_uids;
        }
        public void setDatetime(String datetime)
        {
            this.datetime = datetime;
        }
        public void setStatus(String status)
        {
            this.status = status;
        }
         
     }
}
