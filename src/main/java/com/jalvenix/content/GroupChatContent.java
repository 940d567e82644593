/*
 * Holds one chat record, either point-to-point or group, as a serializable bean, plus a nested
 * Params bag that carries the extra data for each message kind, such as file, location, task,
 * project, group, customer or payment fields. Many getters turn a null field into an empty string
 * so callers can compare without null checks, while the rest return the field as it is. Identity
 * and order both come from mid: isFake and compareTo read it as a long through
 * GroupsHelper.parseLongOr with 0 as the fallback, and isFake reports a record as local when that
 * value is zero or negative. getP2pChatID and getSSLChatID read the current user from UserSession
 * so that both sides of a conversation get the same key. clone gives a shallow copy, while
 * deepClone copies the whole object graph through Java serialization.
 */
package com.jalvenix.content;

import com.jalvenix.base.GroupsHelper;
import com.jalvenix.base.UserSession;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.ArrayList;

/**
 * Comparable orders records only by numeric mid, and equals is not overridden. Two distinct
 * records with the same mid therefore compare as 0 but are not equal, so a sorted set keyed on
 * this ordering keeps just one of them.
 */
public class GroupChatContent implements Serializable, Cloneable, Comparable<GroupChatContent> {


    /**
     * Fixed so that the serialized form stays readable across compatible edits to the class;
     * changing it makes bytes written with the old value fail to deserialize.
     */
    private static final long serialVersionUID = 2444408525052980764L;
    private String rid = "";    //面板rid

    private String content = "";

    private String from = ""; //发送人

    private String target = ""; //目标(p2p时 是人,group时是gid)

    private String route = "";  //确定是点对点,还是群组

    /**
     * Stored as text but treated as a number by isFake and compareTo, which both pass 0 as the
     * fallback to parseLongOr. Whether a record counts as local or real, and where it sorts,
     * depends only on this value.
     */
    private String mid = "";    // 消息ID

    private String isSendByP2P = "";

    private String checktoken = ""; // 自己生成的id (用户检测fake消息 防止重复)

    private String time = "";

    /**
     * Null until setParams is called. getParams returns it unchanged, so callers must check for
     * null before reading any per-kind data.
     */
    private Params params = null;    //额外内容

    private int sendPercent = 0;//发送文件时,文件的上传百分比


    private String type = "";    //消息类型

    private boolean isPlaying = false;//是否正在播放语音

    private boolean isReaded = false; //是否已读

    private String avatar = "";
    private String nickname = "";
    private String p2p_another_uid = "";

    /**
     * Vote tallies are kept as strings, not numbers; their getters turn null into "" but do no
     * parsing.
     */
    private String vote_count = "";
    private String vote_down_count = "";
    private String vote_middle_count = "";

    //任务相关

    private String user_id = "";
    private String task_id = "";

    /**
     * created and modified are plain strings with no format checked here; getModified falls back
     * from one to the other.
     */
    private String created = "";
    private String modified = "";

    /**
     * Returns created when modified is null or empty. For example, with modified "" and created
     * "x", the result is "x". With both empty, the result is "".
     */
    public String getModified() {
        if (modified == null || modified.equals(""))
            return created;
        return modified;
    }

    public void setModified(String modified) {
        this.modified = modified;
    }

    /**
     * Stored only; nothing in this class reads checkTime or removeTime besides their accessors,
     * and both default to 0.
     */
    private long checkTime = 0;

    private long removeTime = 0;


    private String ssl = "";

    /**
     * Null becomes "", so callers can call equals on the result directly.
     */
    public String getSsl() {
        return ssl == null ? "" : ssl;
    }

    private boolean sslRead = false;

    public boolean isSslRead() {
        return sslRead;
    }

    public void setSslRead(boolean sslRead) {
        this.sslRead = sslRead;
    }

    public void setRemoveTime(long removeTime) {
        this.removeTime = removeTime;
    }

    public long getRemoveTime() {
        return removeTime;
    }

    public void setSsl(String ssl) {
        this.ssl = ssl;
    }

    public long getCheckTime() {
        return checkTime;
    }

    /**
     * Shallow copy: the copy shares the same Params object and the same lists inside it, so a
     * change made through one record's params shows up in the other.
     */
    @Override
    public Object clone() {
        GroupChatContent o = null;
        try {
            // The class implements Cloneable, so Object.clone does not throw here; the catch
            // branch would print the error and return null.
            o = (GroupChatContent) super.clone();
        } catch (CloneNotSupportedException e) {
            System.out.println(e.toString());
        }
        return o;
    }

    /**
     * Writes this record to an in-memory byte stream and reads it straight back, which gives new
     * instances of params, its lists and any nested source_msg. Every object reachable from the
     * record must be Serializable for this to work.
     */
    public Object deepClone() {
        try {
            ByteArrayOutputStream bo = new ByteArrayOutputStream();//<1>将该对象序列化成流,因为写在流里的是对象的一个拷贝，而原对象仍然存在于JVM里面。所以利用这个特性可以实现对象的深拷贝
            ObjectOutputStream oos = new ObjectOutputStream(bo);

            // Serialization follows params and, through it, source_msg, which is itself a
            // GroupChatContent. A chain of quoted messages is therefore copied in full.
            oos.writeObject(this);
            ByteArrayInputStream bi = new ByteArrayInputStream(bo.toByteArray());//<2>将流序列化成对象
            ObjectInputStream oi = new ObjectInputStream(bi);
            // The result is typed Object, so callers must cast it back to GroupChatContent.
            Object objectCopy = oi.readObject();
            return objectCopy;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    public void setCheckTime(long checkTime) {
        this.checkTime = checkTime;
    }

    public String getUser_id() {
        return user_id;
    }

    public void setUser_id(String user_id) {
        this.user_id = user_id;
    }

    public String getTask_id() {
        return task_id;
    }

    public void setTask_id(String task_id) {
        this.task_id = task_id;
    }

    public String getCreated() {
        return created;
    }

    public void setCreated(String created) {
        this.created = created;
    }

    public String getVote_count() {
        return vote_count == null ? "" : vote_count;
    }

    public void setVote_count(String vote_count) {
        this.vote_count = vote_count;
    }

    public String getVote_middle_count() {
        return vote_middle_count == null ? "" : vote_middle_count;
    }

    public void setVote_middle_count(String vote_middle_count) {
        this.vote_middle_count = vote_middle_count;
    }

    public String getVote_down_count() {
        return vote_down_count == null ? "" : vote_down_count;
    }

    public void setVote_down_count(String vote_down_count) {
        this.vote_down_count = vote_down_count;
    }

    /**
     * Read state lives only in memory and in the serialized form; nothing here sends it anywhere.
     */
    public boolean isReaded() {
        return isReaded;
    }

    public void setReaded(boolean readed) {
        isReaded = readed;
    }

    // 点对点的用户的ID
    public String getP2p_another_uid() {
        return p2p_another_uid;
    }

    public void setP2p_another_uid(String p2p_another_uid) {
        this.p2p_another_uid = p2p_another_uid;
    }

    public String getAvatar() {
        return avatar;
    }

    public void setAvatar(String avatar) {
        this.avatar = avatar;
    }

    public String getNickname() {
        return nickname;
    }

    public void setNickname(String name) {
        this.nickname = name;
    }

    /**
     * Playback flag kept on the record itself, so every holder of the same instance sees the same
     * value; a clone gets its own copy of the flag.
     */
    public boolean isPlaying() {
        return isPlaying;
    }

    public void setPlaying(boolean playing) {
        isPlaying = playing;
    }

    /**
     * Leaves every string field as "" and params as null. length inside Params starts as "0".
     */
    public GroupChatContent() {

    }

    /**
     * Null becomes "", so a type check never needs its own null test.
     */
    public String getType() {
        return type == null ? "" : type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getChecktoken() {
        return checktoken;
    }

    public void setChecktoken(String checktoken) {
        this.checktoken = checktoken;
    }

    public String getRid() {
        return rid;
    }

    public void setRid(String rid) {
        this.rid = rid;
    }

    /**
     * Null becomes ""; this is the outer message text, separate from Params.content.
     */
    public String getContent() {
        return content == null ? "" : content;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public String getFrom() {
        return from == null ? "" : from;
    }

    public void setFrom(String from) {
        this.from = from;
    }

    /**
     * Unlike getFrom, this returns target as it is, so it can be null if setTarget(null) was
     * called.
     */
    public String getTarget() {
        return target;
    }

    public void setTarget(String target) {
        this.target = target;
    }

    public String getRoute() {
        return route;
    }

    public void setRoute(String route) {
        this.route = route;
    }

    /**
     * Null becomes "". compareTo relies on this, while isFake reads the raw field.
     */
    public String getMid() {
        return mid == null ? "" : mid;
    }

    public void setMid(String mid) {
        this.mid = mid;
    }

    public String getIsSendByP2P() {
        return isSendByP2P == null ? "" : isSendByP2P;
    }

    public void setIsSendByP2P(String isSendByP2P) {
        this.isSendByP2P = isSendByP2P;
    }

    public String getTime() {
        return time;
    }

    public void setTime(String time) {
        this.time = time;
    }

    /**
     * May return null when no extra data was attached.
     */
    public Params getParams() {
        return params;
    }

    public void setParams(Params params) {
        this.params = params;
    }

    /**
     * Holds an upload percentage; no range is enforced, so any int can be stored.
     */
    public int getSendPercent() {
        return sendPercent;
    }

    public void setSendPercent(int sendPercent) {
        this.sendPercent = sendPercent;
    }

    //真实消息和本地(状态)消息如何区分
    public boolean isFake() {
        // 服务器返回真实消息
        return GroupsHelper.parseLongOr(mid, 0l) <= 0l;
    }

    /**
     * Names the point-to-point conversation after the other party. If the current user has id "7",
     * a record from "7" to "9" gives "p2p_9", and a record from "9" to "7" also gives "p2p_9", so
     * both directions share one key.
     */
    public String getP2pChatID() {
        String chatID;
        // Reads the from field directly rather than through getFrom, so from and
        // UserSession.getCurrentUser() must both be non-null here.
        if (from.equals(UserSession.getCurrentUser().getId())) {
            chatID = "p2p_" + target;
        } else {
            chatID = "p2p_" + from;
        }
        return chatID;
    }

    //根据记录,获取会话ID
    public String getSSLChatID() {
        // Same rule as getP2pChatID but with an "ssl_" prefix. With current user "7", from "7" and
        // target "9", the result is "ssl_9", and from "9" also gives "ssl_9". The from field and
        // the current user must both be non-null.
        String chatID;
        if (from.equals(UserSession.getCurrentUser().getId())) {
            chatID = "ssl_" + target;
        } else {
            chatID = "ssl_" + from;
        }
        return chatID;
    }


    /**
     * Sorts in ascending mid order. Records whose mid is empty or 0 get the fallback 0 and sort
     * before every record with a positive id.
     */
    @Override
    public int compareTo(GroupChatContent another) {
        // Example: mids "105" and "98" give 105 and 98, so the result is 1 and the record with mid
        // 105 sorts after the one with 98.
        Long mid1 = GroupsHelper.parseLongOr(getMid(), 0l);
        Long mid2 = GroupsHelper.parseLongOr(another.getMid(), 0l);
        // The relational operators unbox the two Long values before comparing. The final else
        // returns 0 without testing the boxed values with ==, which would compare object identity
        // rather than value.
        if (mid1 > mid2)
            return 1;
        else if (mid1 < mid2)
            return -1;
        else
            return 0;
    }


    // 消息不同种类的 , 相关内容集合
    public static class Params implements Serializable {

        /**
         * Params has its own fixed serialization id, separate from the outer class; both must stay
         * stable for stored forms to deserialize.
         */
        private static final long serialVersionUID = -326400524255947279L;

        /**
         * May be null; no getter in Params replaces it with a default.
         */
        private ProjectListContent.ProjectItemContent project_data;//项目数据

        private String project_id = "";//项目ID


        private String company_id = ""; // 企业id

        private String msg_type = "";//消息类型

        private String face_type = ""; //表情类型

        /**
         * file_url holds the URL, while fake_file_path is set and read separately; nothing in this
         * class links the two.
         */
        private String file_url = "";//图片 文件　URL
        private String fake_file_path = "";

        private String width = "";//图片 width

        private String height = "";//图片 height

        private String size = "";//文件 size

        /**
         * Starts at "0" rather than "", so a record without a length set reads as zero length.
         */
        private String length = "0";//语音 length

        private String msg_from_user = "";


        /**
         * Separate from the outer record's content; each has its own getter and setter, and
         * neither copies into the other.
         */
        private String content = "";//聊天信息内容

        public String getContent() {
            return content;
        }

        public void setContent(String content) {
            this.content = content;
        }

        /**
         * timer is declared further down with the other task fields; these accessors only store
         * and return it.
         */
        public String getTimer() {
            return timer;
        }

        public void setTimer(String timer) {
            this.timer = timer;
        }

        private String msg_data = "";

        /**
         * May be null; its getter returns it unchanged.
         */
        private GroupInfoContent.GroupInfo msg_group_data;

        private String title = "";


        private String file_id = "";


        /**
         * Both id lists start as null, not empty; their getters return the field, so callers must
         * guard against null before iterating.
         */
        private ArrayList<String> show_notice_uids = null;

        private ArrayList<String> msg_ids = null;

        private String user_id = "";
        private String start_time = "";
        private String timer = "";
        private String task_id = "";

        private String id = "";

        private String server_time = "";

        private String from = "";

        private String task_title = "";

        // 定位
        private String location = ""; // 定位 名称

        private String lat = ""; // 定位 纬度

        private String lng = ""; // 定位 经度
        /**
         * Null by default and returned unchanged.
         */
        private ApplicationConfigContent.InitConfigContent company_config_init = null;


        // file

        private VisitFileGroupListContent.VisitFileGroupContent folder_info = null;


        /**
         * file_info and folder_info start as null; their getters hide this by building a new empty
         * object on each call.
         */
        private VisitFileGroupListContent.FileTypeContent file_info = null;

        public ProjectListContent.ProjectItemContent getProject_data() {
            return project_data;
        }

        public void setProject_data(ProjectListContent.ProjectItemContent project_data) {
            this.project_data = project_data;
        }

        public String getProject_id() {
            return project_id;
        }

        public void setProject_id(String project_id) {
            this.project_id = project_id;
        }

        /**
         * When folder_info is null, this returns a new object on every call without storing it, so
         * edits made to that object are lost unless it is passed back through setFolder_info.
         */
        public VisitFileGroupListContent.VisitFileGroupContent getFolder_info() {
            if (folder_info == null)
                return new VisitFileGroupListContent.VisitFileGroupContent();
            return folder_info;
        }

        public void setFolder_info(VisitFileGroupListContent.VisitFileGroupContent folder_info) {
            this.folder_info = folder_info;
        }

        /**
         * Same rule as getFolder_info: a null file_info yields a fresh unsaved FileTypeContent
         * each time.
         */
        public VisitFileGroupListContent.FileTypeContent getFile_info() {
            if (file_info == null)
                return new VisitFileGroupListContent.FileTypeContent();
            return file_info;
        }

        public void setFile_info(VisitFileGroupListContent.FileTypeContent file_info) {
            this.file_info = file_info;
        }


        public ApplicationConfigContent.InitConfigContent getCompany_config_init() {
            return company_config_init;
        }

        public void setCompany_config_init(ApplicationConfigContent.InitConfigContent company_config_init) {
            this.company_config_init = company_config_init;
        }

        public String getFile_url() {
            return file_url;
        }

        public void setFile_url(String file_url) {
            this.file_url = file_url;

        }

        public String getLocation() {
            return location;
        }

        public void setLocation(String location) {
            this.location = location;
        }

        public String getLat() {
            return lat;
        }

        public void setLat(String lat) {
            this.lat = lat;
        }

        public String getLng() {
            return lng;
        }

        public void setLng(String lng) {
            this.lng = lng;
        }

        /**
         * Turns numeric kind codes into names: "1" gives "pic", "2" gives "voice" and "3" gives
         * "files". Null gives "".
         */
        public String getMsg_type() {

            if (msg_type == null) {
                return "";
            } else {
                if (msg_type.equals("1"))
                    return "pic";
                else if (msg_type.equals("2"))
                    return "voice";
                else if (msg_type.equals("3"))
                    return "files";
            }
            // Any other value, such as "" or "4", is returned unchanged, so callers can see either
            // a name or a raw code.
            return msg_type;
        }


        public void setMsg_type(String msg_type) {
            this.msg_type = msg_type;
        }


        /**
         * Null becomes "", unlike the width, height and size getters below, which return their
         * fields as they are.
         */
        public String getFace_type() {
            return face_type == null ? "" : face_type;
        }


        public void setFace_type(String face_type) {
            this.face_type = face_type;
        }


        public String getWidth() {
            return width;
        }


        public void setWidth(String width) {
            this.width = width;
        }


        public String getHeight() {
            return height;
        }


        public void setHeight(String height) {
            this.height = height;
        }


        public String getSize() {
            return size;
        }


        public void setSize(String size) {
            this.size = size;
        }


        /**
         * Returns the stored text, "0" by default; any number parsing is left to the caller.
         */
        public String getLength() {
            return length;
        }


        public void setLength(String length) {
            this.length = length;
        }


        public String getMsg_from_user() {
            return msg_from_user;
        }


        public void setMsg_from_user(String msg_from_user) {
            this.msg_from_user = msg_from_user;
        }

        public String getMsg_data() {
            return msg_data;
        }

        public void setMsg_data(String msg_data) {
            this.msg_data = msg_data;
        }


        public GroupInfoContent.GroupInfo getMsg_group_data() {
            return msg_group_data;
        }


        public void setMsg_group_data(GroupInfoContent.GroupInfo msg_group_data) {
            this.msg_group_data = msg_group_data;
        }


        public String getTitle() {
            return title;
        }


        public void setTitle(String title) {
            this.title = title;
        }


        public void setFile_id(String file_id) {
            this.file_id = file_id;
        }

        /**
         * Null becomes "", while setFile_id stores whatever it is given.
         */
        public String getFile_id() {
            return file_id == null ? "" : file_id;
        }

        public void setFake_file_path(String fake_file_path) {
            this.fake_file_path = fake_file_path;
        }

        public String getFake_file_path() {
            return fake_file_path;
        }


        /**
         * Returns the live list, not a copy; changing it changes this Params.
         */
        public ArrayList<String> getShow_notice_uids() {
            return show_notice_uids;
        }

        public void setShow_notice_uids(ArrayList<String> show_notice_uids) {
            this.show_notice_uids = show_notice_uids;
        }

        public ArrayList<String> getMsg_ids() {
            return msg_ids;
        }

        public void setMsg_ids(ArrayList<String> msg_ids) {
            this.msg_ids = msg_ids;
        }


        public String getUser_id() {
            return user_id;
        }

        public void setUser_id(String user_id) {
            this.user_id = user_id;
        }

        public String getStart_time() {
            return start_time;
        }

        public void setStart_time(String start_time) {
            this.start_time = start_time;
        }

        public String getTask_id() {
            return task_id;
        }

        public void setTask_id(String task_id) {
            this.task_id = task_id;
        }

        public String getId() {
            return id;
        }

        public void setId(String id) {
            this.id = id;
        }

        public String getServer_time() {
            return server_time;
        }

        public void setServer_time(String server_time) {
            this.server_time = server_time;
        }

        public String getFrom() {
            return from;
        }

        /**
         * Reads group_info, which is declared further down next to group_users.
         */
        public GroupInfoContent.GroupInfo getGroup_info() {
            return group_info;
        }

        public void setGroup_info(GroupInfoContent.GroupInfo group_info) {
            this.group_info = group_info;
        }

        public String getTask_title() {
            return task_title;
        }

        public void setTask_title(String task_title) {
            this.task_title = task_title;
        }

        public void setFrom(String from) {
            this.from = from;
        }

        /**
         * The other user's id, nickname and avatar are stored side by side, but nothing here fills
         * one from another.
         */
        private String another_user_id = "";

        public String getAnother_user_id() {
            return another_user_id;
        }

        public void setAnother_user_id(String another_user_id) {
            this.another_user_id = another_user_id;
        }

        public String getAnother_user_nickname() {
            return another_user_nickname;
        }

        public void setAnother_user_nickname(String another_user_nickname) {
            this.another_user_nickname = another_user_nickname;
        }

        public String getAnother_user_avatar() {
            return another_user_avatar;
        }

        public void setAnother_user_avatar(String another_user_avatar) {
            this.another_user_avatar = another_user_avatar;
        }

        private String another_user_nickname = "";
        private String another_user_avatar = "";

        // 其它对象
        public String getField() {
            return field;
        }

        public void setField(String field) {
            this.field = field;
        }

        /**
         * Null becomes "", while the field itself defaults to "" too.
         */
        public String getSub_type() {
            return sub_type == null ? "" : sub_type;
        }

        public void setSub_type(String sub_type) {
            this.sub_type = sub_type;
        }

        public String getStatu() {
            return statu;
        }

        public void setStatu(String statu) {
            this.statu = statu;
        }

        private String field = "";

        private String sub_type = "";

        private String statu = "";

        public String getDescr() {
            return descr == null ? "" : descr;
        }

        public void setDescr(String descr) {
            this.descr = descr;
        }

        public String getEnd_date() {
            return end_date;
        }

        public void setEnd_date(String end_date) {
            this.end_date = end_date;
        }

        public String getValue() {
            return value;
        }

        public void setValue(String value) {
            this.value = value;
        }

        private String descr = "";

        private String end_date = "";

        private String value = "";


        /**
         * A nested record, so a Params can hold a whole message, which can hold its own Params in
         * turn. deepClone copies this chain, and clone shares it.
         */
        private GroupChatContent source_msg = null;
        private String source_mid = "";
        private String task_content = "";

        public String getSource_mid() {
            return source_mid;
        }

        public void setSource_mid(String source_mid) {
            this.source_mid = source_mid;
        }

        public GroupChatContent getSource_msg() {
            return source_msg;
        }

        public void setSource_msg(GroupChatContent source_msg) {
            this.source_msg = source_msg;
        }

        public String getTask_content() {
            return task_content;
        }

        public void setTask_content(String task_content) {
            this.task_content = task_content;
        }

        /**
         * Plain id string; unrelated in code to msg_group_data or group_info, which carry their
         * own objects.
         */
        private String group_id = "";

        public String getGroup_id() {
            return group_id;
        }

        public void setGroup_id(String group_id) {
            this.group_id = group_id;
        }

        public ArrayList<GroupInfoContent.GroupUser> getGroup_users() {
            return group_users;
        }

        public void setGroup_users(ArrayList<GroupInfoContent.GroupUser> group_users) {
            this.group_users = group_users;
        }

        public ArrayList<String> getTo_group_ids() {
            return to_group_ids;
        }

        public void setTo_group_ids(ArrayList<String> to_group_ids) {
            this.to_group_ids = to_group_ids;
        }

        public ArrayList<String> getUser_ids() {
            return user_ids;
        }

        public void setUser_ids(ArrayList<String> user_ids) {
            this.user_ids = user_ids;
        }


        /**
         * All four of these start as null and their getters return them unchanged.
         */
        private GroupInfoContent.GroupInfo group_info = null;
        private ArrayList<GroupInfoContent.GroupUser> group_users = null;
        private ArrayList<String> to_group_ids = null;

        private ArrayList<String> user_ids = null;


        /**
         * Null becomes "".
         */
        public String getCompany_id() {
            return company_id == null ? "" : company_id;
        }

        public void setCompany_id(String company_id) {
            this.company_id = company_id;
        }

        /**
         * Payment time and level are stored as plain strings with no parsing or checks.
         */
        private String payed_time = "";
        public String getPayed_time() {
            return payed_time;
        }

        public void setPayed_time(String payed_time) {
            this.payed_time = payed_time;
        }
        public void setPayed_level(String payed_level) {
            this.payed_level = payed_level;
        }
        public String getPayed_level() {
            return payed_level;
        }


        private String  payed_level = "";

        private String  dayis = "";
        public void setDayis(String dayis){
            this.dayis = dayis;
        }
        public String  getDayis(){
            return dayis;
        }

        /**
         * Null becomes "".
         */
        public String getCustom_device_id() {
            return custom_device_id == null ? "" : custom_device_id;
        }

        public void setCustom_device_id(String custom_device_id) {
            this.custom_device_id = custom_device_id;
        }
        private String custom_device_id = "";
        /**
         * Null until set, and the getter returns the live list.
         */
        private ArrayList<String> notread_feeds = null;

        public ArrayList<String> getNotread_feeds() {
            return notread_feeds;
        }

        public void setNotread_feeds(ArrayList<String> notread_feeds) {
            this.notread_feeds = notread_feeds;
        }

        public String getFrom_company_id() {
            return from_company_id;
        }

        public void setFrom_company_id(String from_company_id) {
            this.from_company_id = from_company_id;
        }

        public String getFrom_company_name() {
            return from_company_name;
        }

        public void setFrom_company_name(String from_company_name) {
            this.from_company_name = from_company_name;
        }
        private String from_company_id = "";
        private String from_company_name = "";


        public CheckinSettingContent getAtd_conf() {
            return atd_conf;
        }

        public void setAtd_conf(CheckinSettingContent atd_conf) {
            this.atd_conf = atd_conf;
        }
        /**
         * Null by default and returned unchanged.
         */
        private CheckinSettingContent atd_conf = null;

        public String getIs_urgent() {
            return is_urgent;
        }

        public void setIs_urgent(String is_urgent) {
            this.is_urgent = is_urgent;
        }

        private String is_urgent = "";

        public String getModule() {
            return module;
        }

        public void setModule(String module) {
            this.module = module;
        }

        /**
         * Null becomes "", while module is returned as it is.
         */
        public String getIdentify_id() {
            return identify_id == null ? "" : identify_id;
        }

        public void setIdentify_id(String identify_id) {
            this.identify_id = identify_id;
        }

        private String module = "";
        private String identify_id = "";

        public CrmModuleContent getModule_crm() {
            return module_crm;
        }

        public void setModule_crm(CrmModuleContent module_crm) {
            this.module_crm = module_crm;
        }

        /**
         * module_crm and customer both start as null, and their getters return them unchanged.
         */
        private CrmModuleContent module_crm = null;
        private CustomerListContent.CustomerItemContent customer = null;

        /**
         * app_id starts as null, unlike most fields, and this getter is what turns that into "".
         */
        public String getApp_id() {
            return app_id == null ? "" : app_id;
        }

        public void setApp_id(String app_id) {
            this.app_id = app_id;
        }

        public String getSmartapp_id() {
            return smartapp_id == null ? "" : smartapp_id;
        }

        public void setSmartapp_id(String smartapp_id) {
            this.smartapp_id = smartapp_id;
        }

        public String getItem_id() {
            return item_id == null ? "" : item_id;
        }

        public void setItem_id(String item_id) {
            this.item_id = item_id;
        }

        /**
         * Starts null; only getApp_id and getSmartapp_id guard against it, so code that reads
         * these fields directly must handle null.
         */
        private String app_id = null;


        private String smartapp_id = null;

        private String item_id = "";

        public void setCustomer(CustomerListContent.CustomerItemContent customer) {
            this.customer = customer;
        }

        /**
         * May return null when no customer was attached.
         */
        public CustomerListContent.CustomerItemContent getCustomer() {
            return customer;
        }
    }
}
