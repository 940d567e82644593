/*
 * Holds one attendance check-in configuration (a switch, on/off times, a name, a distance,
 * workdays, allowed addresses and Wi-Fi networks, duty slots and several user/group ID lists) and
 * moves it between components by Parcel or Java serialization. Some getters fill gaps: a missing
 * name reads as "", an unset or empty distance as "300", and the switch reads "0" when the
 * logged-in user's ID is in no_atd_uids. hasWifi matches a scanned network against wifi_list by
 * BSSID, or by SSID when either BSSID is empty or all zeros. The static helpers read the duty list
 * from the session user's company attendance config and map a clock time to the slot whose
 * midpoint-bounded window contains it. writeToParcel and CREATOR must handle the fields in the
 * same order.
 */
package com.jalvenix.content;

import android.os.Parcel;
import android.os.Parcelable;

import com.jalvenix.base.SessionManager;

import hirondelle.date4j.DateTime;

import java.io.Serializable;
import java.util.ArrayList;

public class CheckinSettingContent extends BaseContent implements Serializable,Parcelable{
    private static final long serialVersionUID = -5159293103213992395L; // 串行化
    private String switch_value;
    private String onduty_time;
    private String offduty_time;
    private String atd_name;
    private String location_distance;
    private ArrayList<String> workdays;
    private ArrayList<AddressContent> company_address_list;
    private ArrayList<WifiContent> wifi_list;
    private ArrayList<DutyContent> duty_list;
    private ArrayList<String> no_atd_uids;
    private ArrayList<String> atd_admin_uids;
    /**
     * atd_uids and atd_gids get their empty lists here, not in the constructor; CREATOR reads into
     * each list in place through its getter, so none of the lists may be null when it runs.
     */
    private ArrayList<String> atd_uids = new ArrayList<>();
    private ArrayList<String> atd_gids = new ArrayList<>();
    public ArrayList<String> getAtd_admin_uids() {
        return atd_admin_uids;
    }
    public ArrayList<String> getAtd_gids() {
        return atd_gids;
    }
    public String getAtd_name() {
        if(atd_name == null){
            return "";
        }
        return atd_name;
    }
    public ArrayList<String> getAtd_uids() {
        return atd_uids;
    }
    public ArrayList<AddressContent> getCompany_address_list() {
        return company_address_list;
    }
    public ArrayList<DutyContent> getDuty_list() {
        return duty_list;
    }
    public String getLocation_distance() {
        // Falls back both when never set and when set to empty text; the constructor stores "", so
        // a fresh instance reads "300".
        if(location_distance == null || location_distance.equals("")){
            return "300";
        }
        return location_distance;
    }
    public ArrayList<String> getNo_atd_uids() {
        // Returns a new empty list, not stored in the field, only after setNo_atd_uids(null);
        // anything a caller adds to it is lost.
        if(no_atd_uids == null){
            return new ArrayList<>();
        }
        return no_atd_uids;
    }

    public String getOffduty_time() {
        return offduty_time;
    }
    public String getOnduty_time() {
        return onduty_time;
    }
    public String getSwitch_value() {
        // Per-user override: if the SessionManager user ID is in no_atd_uids the switch reads "0"
        // whatever switch_value holds; otherwise the stored value, possibly "", is returned.
        if(no_atd_uids != null && !no_atd_uids.isEmpty()) {
            String logininuid = SessionManager.getUserId();
            if(no_atd_uids.contains(logininuid)){
                return "0";
            }
        }
        return switch_value;
    }
    public ArrayList<WifiContent> getWifi_list() {
        return wifi_list;
    }
    public ArrayList<String> getWorkdays() {
        return workdays;
    }
    /**
     * Starts every string at "" and every list empty, except atd_name, which stays null and is
     * masked by getAtd_name.
     */
    public CheckinSettingContent(){
        switch_value = "";
        onduty_time = "";
        offduty_time = "";
        location_distance = "";
        workdays = new ArrayList<String>();
        company_address_list = new ArrayList<AddressContent>();
        wifi_list = new ArrayList<WifiContent>();
        duty_list = new ArrayList<DutyContent>();
        no_atd_uids = new ArrayList<>();
        atd_admin_uids = new ArrayList<>();
    }


    /**
     * Returns false at once for a null network or one with an empty SSID or BSSID; otherwise walks
     * wifi_list in order and returns true on the first entry that matches, false if none does or
     * the list is null or empty.
     */
    public boolean hasWifi(WifiContent wifiContent) {
        //判断当前wifi是否再规定wifi_list中
        if(wifiContent==null ||wifiContent.getBssid().equals("") || wifiContent.getSsid().equals(""))
            return false;
        if(wifi_list!=null && !wifi_list.isEmpty()){
            //如果在wifilist中存在bssid为00:00:00:00:00:00 或者bssid为""的项，需要判断ssid是否一致
            for(WifiContent wificontent : wifi_list){
                // When either side's BSSID is empty or "00:00:00:00:00:00", the BSSIDs are not
                // used and only the SSIDs are compared; e.g. a scanned all-zero BSSID with ssid
                // Office matches a listed entry with ssid Office whatever that entry's BSSID is.
                if(wificontent.getBssid().equals("00:00:00:00:00:00") || wificontent.getBssid().equals("")
                        || wifiContent.getBssid().equals("") || wifiContent.getBssid().equals("00:00:00:00:00:00")) {
                    if(wifiContent.getSsid().equals(wificontent.getSsid()))
                        return true;
                }
                else {
                    // Otherwise the SSID is ignored and only equal BSSIDs count, so two entries
                    // with different SSIDs but the same BSSID still match.
                    if(wifiContent.getBssid().equals(wificontent.getBssid()))
                        return true;
                }
            }
        }
        return false;
    }
    /**
     * A network identified by SSID and BSSID; the constructor and both setters store "" in place
     * of null, so the getters never return null and hasWifi can call equals on them directly.
     */
    public static class WifiContent implements Serializable,Parcelable {
        private static final long serialVersionUID = 1753349491772762743L; // 串行化
        private String ssid; // wifi名
        private String bssid; // wifi的macAddress

        public static final Parcelable.Creator<WifiContent> CREATOR = new Parcelable.Creator<WifiContent>() {

            @Override
            public WifiContent createFromParcel(Parcel source) {
                // Reads ssid then bssid, the order writeToParcel writes them, passing both through
                // the setters.
                WifiContent content = new WifiContent();
                content.setSsid(source.readString());
                content.setBssid(source.readString());
                return content;
            }

            @Override
            public WifiContent[] newArray(int size) {
                return new WifiContent[size];
            }
        };

        public WifiContent(){
            ssid = "";
            bssid = "";
        }
        public String getBssid() {
            return bssid;
        }

        public String getSsid() {
            return ssid;
        }

        public void setBssid(String bssid) {
            if(bssid == null)
                this.bssid = "";
            else
                this.bssid = bssid;
        }

        public void setSsid(String ssid) {
            if(ssid == null)
                this.ssid = "";
            else {
                // Removes one pair of surrounding double quotes: a value "Office" wrapped in
                // quotes is stored as Office, while text not both starting and ending with a quote
                // is kept unchanged.
                if (ssid.startsWith("\"") && ssid.endsWith("\"")){
                    this.ssid = ssid.substring(ssid.indexOf("\"")+1, ssid.lastIndexOf("\""));
                } else {
                    this.ssid = ssid;
                }
            }
        }
        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeString(ssid);
            dest.writeString(bssid);
        }
    }
    /**
     * One on-duty/off-duty pair kept as text, with date4j DateTime copies parsed lazily into
     * cacheOnDate and cacheOffDate; only the two strings are parcelled, so the caches are rebuilt
     * on demand after unparcelling.
     */
    public static class DutyContent implements Serializable,Parcelable {
        private static final long serialVersionUID = 7475794684195143083L; // 串行化
        private String onduty_time; // 上班时间
        private String offduty_time; // 下班时间
        private DateTime cacheOnDate = null;
        private DateTime cacheOffDate = null;

        public static final Parcelable.Creator<DutyContent> CREATOR = new Parcelable.Creator<DutyContent>() {

            @Override
            public DutyContent createFromParcel(Parcel source) {
                DutyContent content = new DutyContent();
                content.setOnduty_time(source.readString());
                content.setOffduty_time(source.readString());
                return content;
            }

            @Override
            public DutyContent[] newArray(int size) {
                return new DutyContent[size];
            }
        };

        /**
         * Two slots are equal when both time strings match; the cached DateTime fields play no
         * part.
         */
        @Override
        public boolean equals(Object o) {
            if(o instanceof DutyContent) {
                DutyContent content = (DutyContent)o;
                if(offduty_time.equals(content.getOffduty_time())
                        && onduty_time.equals(content.getOnduty_time()))
                    return true;
                else
                    return false;
            }
            else
                return false;
        }

        public DutyContent() {
            onduty_time = "";
            offduty_time = "";
        }

        public String getOffduty_time() {
            if(offduty_time == null){
                return "";
            }
            return offduty_time;
        }

        public String getOnduty_time() {
            if(onduty_time == null){
                return "";
            }
            return onduty_time;
        }

        /**
         * Parses offduty_time on the first call and reuses the cached DateTime afterwards; returns
         * null while the text is empty.
         */
        public DateTime offDutyDate() {
            if(cacheOffDate == null && !offduty_time.equals(""))
                cacheOffDate = new DateTime(offduty_time);
            return cacheOffDate;
        }

        public DateTime onDutyDate() {
            if(cacheOnDate == null && !onduty_time.equals(""))
                cacheOnDate = new DateTime(onduty_time);
            return cacheOnDate;
        }

        /**
         * If a parsed value was already cached it is re-parsed from the new text right away; if
         * there was no cache, or the new text is empty, the cache is cleared and offDutyDate
         * parses again on its next call.
         */
        public void setOffduty_time(String offduty_time) {
            this.offduty_time = offduty_time;
            if(cacheOffDate != null && !offduty_time.equals(""))
                cacheOffDate = new DateTime(offduty_time);
            else
                cacheOffDate = null;
        }

        /**
         * Follows the same cache rule as setOffduty_time, for the on-duty time and cacheOnDate.
         */
        public void setOnduty_time(String onduty_time) {
            this.onduty_time = onduty_time;
            if(cacheOnDate != null && !onduty_time.equals(""))
                cacheOnDate = new DateTime(onduty_time);
            else
                cacheOnDate = null;
        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeString(onduty_time);
            dest.writeString(offduty_time);
        }
    }

    /**
     * A named location with longitude and latitude kept as text; CREATOR reads longitude,
     * latitude, then name, the order writeToParcel writes them.
     */
    public static class AddressContent implements Serializable,Parcelable {
        private static final long serialVersionUID = -4467053433971626327L; // 串行化
        private String longitude; // 经度
        private String latitude; // 纬度
        private String name;

        public static final Parcelable.Creator<AddressContent> CREATOR = new Parcelable.Creator<AddressContent>() {

            @Override
            public AddressContent createFromParcel(Parcel source) {
                AddressContent content = new AddressContent();
                content.setLongitude(source.readString());
                content.setLatitude(source.readString());
                content.setName(source.readString());
                return content;
            }

            @Override
            public AddressContent[] newArray(int size) {
                return new AddressContent[size];
            }
        };

        public AddressContent() {
            longitude = "";
            latitude = "";
            name = "";
        }
        public String getLatitude() {
            return latitude;
        }
        public String getLongitude() {
            return longitude;
        }
        public String getName() {
            if(name == null){
                return "";
            }
            return name;
        }
        public void setLatitude(String latitude) {
            this.latitude = latitude;
        }

        public void setLongitude(String longitude) {
            this.longitude = longitude;
        }

        public void setName(String name) {
            this.name = name;
        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeString(longitude);
            dest.writeString(latitude);
            dest.writeString(name);
        }
    }

    public void setAtd_admin_uids(ArrayList<String> atd_admin_uids) {
        this.atd_admin_uids = atd_admin_uids;
    }
    public void setAtd_gids(ArrayList<String> atd_gids) {
        this.atd_gids = atd_gids;
    }
    public void setAtd_name(String atd_name) {
        this.atd_name = atd_name;
    }
    public void setAtd_uids(ArrayList<String> atd_uids) {
        this.atd_uids = atd_uids;
    }
    public void setCompany_address_list(ArrayList<AddressContent> company_address_list) {
        this.company_address_list = company_address_list;
    }
    public void setDuty_list(ArrayList<DutyContent> duty_list) {
        this.duty_list = duty_list;
    }
    public void setLocation_distance(String location_distance) {
        this.location_distance = location_distance;
    }
    public void setNo_atd_uids(ArrayList<String> no_atd_uids) {
        this.no_atd_uids = no_atd_uids;
    }
    public void setOffduty_time(String offduty_time) {
        this.offduty_time = offduty_time;
    }
    public void setOnduty_time(String onduty_time) {
        this.onduty_time = onduty_time;
    }
    public void setSwitch_value(String switch_value) {
        this.switch_value = switch_value;
    }
    public void setWifi_list(ArrayList<WifiContent> wifi_list) {
        this.wifi_list = wifi_list;
    }
    public void setWorkdays(ArrayList<String> workdays) {
        this.workdays = workdays;
    }
    @Override
    public int describeContents() {
        return 0;
    }
    public static final Parcelable.Creator<CheckinSettingContent> CREATOR = new Parcelable.Creator<CheckinSettingContent>() {

        @Override
        public CheckinSettingContent createFromParcel(Parcel source) {
            // The constructor supplies every list instance that the reads below fill in place.
            CheckinSettingContent content = new CheckinSettingContent();
            // Rebuilds fields in the exact positional order of writeToParcel: five strings,
            // workdays, the three typed lists, then the admin, group, user and no-check-in ID
            // lists.
            content.setSwitch_value(source.readString());
            content.setOnduty_time(source.readString());
            content.setOffduty_time(source.readString());
            content.setAtd_name(source.readString());
            content.setLocation_distance(source.readString());
            source.readStringList(content.getWorkdays());
            source.readTypedList(content.getCompany_address_list(), AddressContent.CREATOR);
            source.readTypedList(content.getDuty_list(), DutyContent.CREATOR);
            source.readTypedList(content.getWifi_list(), WifiContent.CREATOR);
            source.readStringList(content.getAtd_admin_uids());
            source.readStringList(content.getAtd_gids());
            source.readStringList(content.getAtd_uids());
            // getNo_atd_uids returns the field itself here, since the constructor has just set it
            // to a non-null list.
            source.readStringList(content.getNo_atd_uids());
            return content;
        }

        @Override
        public CheckinSettingContent[] newArray(int size) {
            return new CheckinSettingContent[size];
        }
    };

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Any change to this order or to the set of fields must be mirrored in
        // CREATOR.createFromParcel, which reads by position.
        dest.writeString(switch_value);
        dest.writeString(onduty_time);
        dest.writeString(offduty_time);
        dest.writeString(atd_name);
        dest.writeString(location_distance);
        dest.writeStringList(workdays);
        dest.writeTypedList(company_address_list);
        dest.writeTypedList(duty_list);
        dest.writeTypedList(wifi_list);
        dest.writeStringList(atd_admin_uids);
        dest.writeStringList(atd_gids);
        dest.writeStringList(atd_uids);
        dest.writeStringList(no_atd_uids);
    }

    /**
     * Returns the first slot of the session user's company attendance config, or null when the
     * user, company info or config is absent or its duty list is empty.
     */
    public static DutyContent getFirstDutyRange(){
        if(SessionManager.getCurrentUser() == null
                || SessionManager.getCurrentUser().getCom_info() == null
                || SessionManager.getCurrentUser().getCom_info().getAtd_config() == null){
            return null;
        }
        ArrayList<DutyContent> dutyList = SessionManager.getCurrentUser().getCom_info().getAtd_config().getDuty_list();
        if(!dutyList.isEmpty())
        {
            return dutyList.get(0);
        }
        return null;
    }
    /**
     * Same lookup as getFirstDutyRange, returning the last slot instead of the first.
     */
    public static DutyContent getLastDutyRange(){
        if(SessionManager.getCurrentUser() == null
                || SessionManager.getCurrentUser().getCom_info() == null
                || SessionManager.getCurrentUser().getCom_info().getAtd_config() == null){
            return null;
        }
        ArrayList<DutyContent> dutyList = SessionManager.getCurrentUser().getCom_info().getAtd_config().getDuty_list();
        if(!dutyList.isEmpty())
        {
            return dutyList.get(dutyList.size()-1);
        }

        return null;
    }
    /**
     * Returns null only when time is null or empty; otherwise returns the slot whose window holds
     * the time, or a new empty DutyContent when no slot does or the session config is missing.
     */
    public static DutyContent getDutyRange(String time)
    {
        DutyContent nowDuty = null;
        if(time != null && !time.equals(""))
        {
            // A value with exactly one space is split into two parts and only the part after the
            // space is parsed, so a date-and-time string is compared as a time against the
            // time-only window bounds.
            String[] items = time.split(" ");
            DateTime nowTime = null;
            if(items.length == 2)
                nowTime = new DateTime(items[1]);
            else
                nowTime = new DateTime(time);
            if(SessionManager.getCurrentUser() != null && SessionManager.getCurrentUser().getCom_info() != null
                    && SessionManager.getCurrentUser().getCom_info().getAtd_config() != null)
            {
                ArrayList<DutyContent> dutyList = SessionManager.getCurrentUser().getCom_info().getAtd_config().getDuty_list();
                if(null != dutyList)
                {
                    // Each slot's window runs from the midpoint between the previous slot's off
                    // time and its on time to the midpoint between its off time and the next
                    // slot's on time; the first starts at 00:00:00 and the last ends at 23:59:59.
                    // Both ends are inclusive and slots are scanned in list order, so a time
                    // exactly on a midpoint goes to the earlier slot.
                    for(int pos = 0; pos < dutyList.size(); ++pos)
                    {
                        DutyContent left = null;
                        DutyContent content = null;
                        DutyContent right = null;
                        if(pos > 0)
                        {
                            left = dutyList.get(pos-1);
                        }
                        content = dutyList.get(pos);
                        if(pos < dutyList.size() - 1)
                        {
                            right = dutyList.get(pos+1);
                        }

                        DateTime rangeLeftTime = null;
                        DateTime rangeRightTime = null;

                        if(left != null)
                        {
                            DateTime offDate = left.offDutyDate();
                            DateTime onDate = content.onDutyDate();
                            // Midpoint in minutes, with integer division truncating: off 12:00 and
                            // on 13:30 give (720+780+0+30)/2 = 765, i.e. 12:45; off 12:00 and on
                            // 13:01 give 1501/2 = 750, i.e. 12:30.
                            int min = ((offDate.getHour()*60+onDate.getHour()*60)+(offDate.getMinute()+onDate.getMinute()))/2;
                            rangeLeftTime = DateTime.forTimeOnly(min/60, min%60, 0, 0);
                        }
                        else
                        {
                            rangeLeftTime = DateTime.forTimeOnly(0, 0, 0, 0);
                        }
                        if(right != null)
                        {
                            DateTime offDate = content.offDutyDate();
                            DateTime onDate = right.onDutyDate();
                            int min = ((offDate.getHour()*60+onDate.getHour()*60)+(offDate.getMinute()+onDate.getMinute()))/2;
                            rangeRightTime = DateTime.forTimeOnly(min/60, min%60, 0, 0);
                        }
                        else
                        {
                            rangeRightTime = DateTime.forTimeOnly(23, 59, 59, 0);
                        }

                        if(nowTime.compareTo(rangeLeftTime) >= 0 && nowTime.compareTo(rangeRightTime) <= 0)
                        {
                            nowDuty = content;
                            break;
                        }
                    }
                }

            }
            // The fallback slot has onduty_time "", giving a non-null result for any non-empty
            // time.
            if(nowDuty == null)
                nowDuty = new DutyContent();
        }
        return nowDuty;
    }
    /**
     * True when the time's slot has the same onduty_time text as range; off times are not
     * compared. Because the unmatched fallback has onduty_time "", an unmatched time counts as in
     * range for a range whose onduty_time is also "". A null or empty time gives false.
     */
    public static boolean isInDutyRange(String time, DutyContent range)
    {
        DutyContent nowRange = getDutyRange(time);
        if(range != null && nowRange != null && range.getOnduty_time().equals(nowRange.getOnduty_time()))
            return true;
        return false;
    }
}
