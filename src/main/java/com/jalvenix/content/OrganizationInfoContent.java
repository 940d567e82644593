/*
 * Describes one organization as strings plus nested config objects, and can travel both as
 * Serializable and as Parcelable. The parcel carries only id, company_name, company_logo,
 * creator_nickname, show_id, is_member, is_apply and ext_config. writeToParcel writes them and
 * CREATOR reads them back in the same order, and all other fields come back at their defaults.
 * Several string getters map null to "", and getManagers creates and keeps an empty list on its
 * first call. The nested CompanyConfig turns boolean-like strings into codes and builds a splash
 * image URL sized by the screen width.
 */
package com.jalvenix.content;

import android.os.Parcel;
import android.os.Parcelable;

import com.jalvenix.base.GroupsHelper;
import com.valmedor.www.IKanApplication;

import java.io.Serializable;
import java.util.ArrayList;

public class OrganizationInfoContent extends BaseContent implements Serializable,Parcelable{

	private static final long serialVersionUID = 1055786922617278344L;
	
	/**
	 * Rebuilds from a default instance through setters, so fields not in the parcel keep their
	 * initial values, such as "" for creator_uid or null for managers.
	 */
	public static final Parcelable.Creator<OrganizationInfoContent> CREATOR
    = new Parcelable.Creator<OrganizationInfoContent>() {
        public OrganizationInfoContent createFromParcel(Parcel in) {
        	OrganizationInfoContent organizationInfoContent = new OrganizationInfoContent();
        	// The read order must match writeToParcel: seven strings from id to is_apply, then the
        	// serialized ext_config. Changing one side without the other shifts every later value.
        	organizationInfoContent.setId(in.readString());
        	organizationInfoContent.setCompany_name(in.readString());
        	organizationInfoContent.setCompany_logo(in.readString());
        	organizationInfoContent.setCreator_nickname(in.readString());
        	organizationInfoContent.setShow_id(in.readString());
        	organizationInfoContent.setIs_member(in.readString());
        	organizationInfoContent.setIs_apply(in.readString());
        	// readSerializable returns Object, hence the cast; a null ext_config written by
        	// writeSerializable comes back as null.
        	organizationInfoContent.setExt_config((CompanyConfig) in.readSerializable());        	
            return organizationInfoContent;
        }

        public OrganizationInfoContent[] newArray(int size) {
            return new OrganizationInfoContent[size];
        }
    };

    @Override
    public void writeToParcel(Parcel dest, int flags) {    	
    	// writeString accepts null, so a field set to null is sent as null and restored as null.
    	dest.writeString(id);
    	dest.writeString(company_name);
    	dest.writeString(company_logo);
    	dest.writeString(creator_nickname);
    	dest.writeString(show_id);
    	dest.writeString(is_member);
    	dest.writeString(is_apply);
    	// CompanyConfig is Serializable, as writeSerializable requires, so all its fields travel
    	// inside this one value rather than as separate parcel entries.
    	dest.writeSerializable(ext_config);
    }
    
    
    private String creator_uid = "";
    private String company_name = "";
    private String company_alias = "";
    private String person_num = "";
    private String payed_level = "";
    private String payed_time = "";
    private String company_logo = "";
    private String group = "";
    /**
     * Unlike the string fields, this starts as null; getManagers fills it in on first use.
     */
    private ArrayList<String> managers = null;
	private String created = "";
	private String id = "";
	private String creator_nickname = "";
	private String show_id = "";
	private String is_member = "";
	private String is_apply = "";
	private CrmModuleContent module_crm = null;
	private CheckinSettingContent atd_config = null;
	private AgentInfoContent.AgentInfo agent = null;
	private CompanyConfig ext_config = null;
	private ApplicationConfigContent.InitConfigContent config_init = null;
	
	
	
	public ApplicationConfigContent.InitConfigContent getConfig_init() {
        return config_init;
    }
    public void setConfig_init(ApplicationConfigContent.InitConfigContent config_init) {
        this.config_init = config_init;
    }
    public AgentInfoContent.AgentInfo getAgent() {
        return agent;
    }
    public CheckinSettingContent getAtd_config() {
        return atd_config;
    }
    
    public String getCompany_alias() {
        return company_alias;
    }
    public String getCompany_logo() {
        return company_logo;
    }
    public String getCompany_name() {
        return company_name;
    }
    public String getCreated() {
        return created;
    }
    /**
     * Returns "" for a null creator_nickname, such as one restored from a parcel that carried
     * null.
     */
    public String getCreator_nickname() {
    	if(creator_nickname==null){
    		return "";
    	}else{
    		return creator_nickname;
    	}
        
    }
    public String getCreator_uid() {
        return creator_uid;
    }
    public String getGroup() {
        return group;
    }
    public String getId() {
    	if(id==null){
    		return "";
    	}
        return id;
    }
    public String getIs_apply() {
    	if(is_apply==null){
    		return "";
    	}
        return is_apply;
    }
    public String getIs_member() {
    	if(is_member==null){
    		return "";
    	}
        return is_member;
    }
    /**
     * Creates and stores an empty list when managers is null, so this never returns null. Later
     * calls return that same list, and adding to it changes this object.
     */
    public ArrayList<String> getManagers() {
    	if(managers == null ){
    		managers = new ArrayList<String>();
    	}
        return managers;
    }
    public CrmModuleContent getModule_crm() {
        return module_crm;
    }
    public String getPayed_level() {
        return payed_level;
    }
    public String getPayed_time() {
    	if(payed_time==null){
    		return "";
    	}
        return payed_time;
    }
    public String getPerson_num() {
        return person_num;
    }
    public String getShow_id() {
        return show_id;
    }
    public void setAgent(AgentInfoContent.AgentInfo agent) {
        this.agent = agent;
    }
    public void setAtd_config(CheckinSettingContent atd_config) {
        this.atd_config = atd_config;
    }
    public void setCompany_alias(String company_alias) {
        this.company_alias = company_alias;
    }
    public void setCompany_logo(String company_logo) {
        this.company_logo = company_logo;
    }
    public void setCompany_name(String company_name) {
        this.company_name = company_name;
    }
    public void setCreated(String created) {
        this.created = created;
    }
    public void setCreator_nickname(String creator_nickname) {
        this.creator_nickname = creator_nickname;
    }
    public void setCreator_uid(String creator_uid) {
        this.creator_uid = creator_uid;
    }
    public void setGroup(String group) {
        this.group = group;
    }
    public void setId(String id) {
        this.id = id;
    }
    public void setIs_apply(String is_apply) {
        this.is_apply = is_apply;
    }
    public void setIs_member(String is_member) {
        this.is_member = is_member;
    }
    public void setManagers(ArrayList<String> managers) {
        this.managers = managers;
    }
    public void setModule_crm(CrmModuleContent module_crm) {
        this.module_crm = module_crm;
    }
    public void setPayed_level(String payed_level) {
        this.payed_level = payed_level;
    }
    public void setPayed_time(String payed_time) {
        this.payed_time = payed_time;
    }
    public void setPerson_num(String person_num) {
        this.person_num = person_num;
    }
    public void setShow_id(String show_id) {
        this.show_id = show_id;
    }
	public CompanyConfig getExt_config() {
		return ext_config;
	}
	public void setExt_config(CompanyConfig ext_config) {
		this.ext_config = ext_config;
	}
	/**
	 * Returns 0 since nothing written to the parcel is a file descriptor.
	 */
	@Override
	public int describeContents() {
		return 0;
	}
	
	
	/**
	 * Serializable so it can ride inside OrganizationInfoContent's parcel through
	 * writeSerializable. Its getters map stored strings differently per field, so check each
	 * getter before comparing results.
	 */
	public static class CompanyConfig extends BaseContent implements Serializable{
        private static final long serialVersionUID = -8109149068822137201L;
        private String can_invite = ""; //是否允许邀请
        private String disable_trans = "";
        private String splash_img = "";
        private String about_url = "";
        private String tprogress_comment = "";
        private String disable_create_private_job = "";
        
        
        private String addSuffixToUrl(String url, String from){
            if (url == null || url.equals(""))
            {
                return "";
            }
            int point = url.lastIndexOf("/");
            if (point == -1)
            {
                return "";
            }
            String aurl = url.substring(0,point+1);
            String filename = url.substring(point+1);
            // split takes a regular expression, so the dot is escaped; an unescaped "." would
            // match every character.
            String[] parts = filename.split("\\.");
            if (parts.length == 2)
            {
                aurl = aurl+parts[0]+"_"+from+"."+parts[1];
            }
            else
            {
                return "";
            }

            return aurl ;
        }
        
        public String getAbout_url() {
        	if(about_url==null){
        		return "";
        	}
            return about_url;
        }
        /**
         * Maps null to "" and "false" to "0"; any other value, "true" included, is returned
         * unchanged.
         */
        public String getCan_invite() {
        	if(can_invite==null){
        		return "";
        	}
        	if(can_invite.equals("false")){
        		return "0";
        	}
            return can_invite;
        }
        
		/**
		 * Returns "" when no splash image is set or when addSuffixToUrl rejects its URL. Otherwise
		 * it picks 1080 by 1920 for a reported width of 1080 or more and 720 by 1280 below that. A
		 * width of 720 gives the suffix "720_1280", and exactly 1080 gives "1080_1920".
		 */
		public String getDeviceSplash() {
			String deviceSplash = "";
			if (!getSplash_img().equals("")) {

				GroupsHelper.getScreenHeight(IKanApplication.appContext, 0);
				float screenWidth = GroupsHelper.getScreenWidth(IKanApplication.appContext, 0);
				int h = 1920;
				int w = 1080;
				if(screenWidth < 1080.0F)
				{
					h = 1280;
					w = 720;
				}
				deviceSplash = addSuffixToUrl(getSplash_img(),w+"_"+h);

			}
			return deviceSplash;
		}
        
        /**
         * Maps null and "false" to "0" and "true" to "1"; any other text passes through unchanged.
         */
        public String getDisable_create_private_job() {
            if(disable_create_private_job==null){
                return "0";
            }
            if(disable_create_private_job.equals("false")){
                return "0";
            }
            if(disable_create_private_job.equals("true")){
                return "1";
            }
            return disable_create_private_job;
        }
        /**
         * Maps null to "" and "true" to "1", but leaves "false" as "false", unlike
         * getDisable_create_private_job.
         */
        public String getDisable_trans() {
        	if(disable_trans==null){
        		return "";
        	}
        	if(disable_trans.equals("true")){
                return "1";
            }
            return disable_trans;
        }
        /**
         * getDeviceSplash calls equals on this result, so it depends on the null guard here.
         */
        public String getSplash_img() {
        	if(splash_img==null){
        		return "";
        	}
            return splash_img;
        }
        /**
         * Same mapping as getDisable_create_private_job: null and "false" give "0", and "true"
         * gives "1".
         */
        public String getTprogress_comment() {
            if(tprogress_comment==null){
                return "0";
            }
            if(tprogress_comment.equals("false")){
                return "0";
            }
            if(tprogress_comment.equals("true")){
                return "1";
            }
            return tprogress_comment;
        }
        public void setAbout_url(String about_url) {
            this.about_url = about_url;
        }
        public void setCan_invite(String can_invite) {
            this.can_invite = can_invite;
        }
        public void setDisable_create_private_job(
                String disable_create_private_job) {
            this.disable_create_private_job = disable_create_private_job;
        }
        public void setDisable_trans(String disable_trans) {
            this.disable_trans = disable_trans;
        }
        public void setSplash_img(String splash_img) {
            this.splash_img = splash_img;
        }
        public void setTprogress_comment(String tprogress_comment) {
            this.tprogress_comment = tprogress_comment;
        }
	}
}
