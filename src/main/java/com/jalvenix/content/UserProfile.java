/*
 * Holds the signed-in user's profile as a mutable bean: identity, token, contact lists,
 * linked-login fields for several third-party providers, the organization currently selected in
 * com_info, and the full organization list in company. The manager and check-in checks and edits
 * all act on lists reached through com_info, so they act on whichever organization was last
 * assigned, and most of them return false or do nothing while it is null. hasUserRight instead
 * reads the shared group tree from GroupDataService and matches this profile's id against group
 * roles. setLoginCom_info is the one setter with side effects: it restores or clears UserSession
 * data when the selected organization changes.
 */
package com.jalvenix.content;

import com.jalvenix.base.GroupsHelper;
import com.jalvenix.base.UserSession;
import com.jalvenix.content.GroupInfoContent.GroupInfo;
import com.jalvenix.service.GroupDataService;

import java.util.ArrayList;

/**
 * @description: 用户个人信息类（存有用户id、头像、token，所有人员的组织关系，微信新浪等登录信息等）
 */
public class UserProfile extends BaseContent {
	/**
	 * Read through getId, which maps null to an empty string; isOrganizationManager() reads this
	 * raw field, while hasUserRight goes through getId.
	 */
	private String id = "";
	private String tuishiben_id = "";
	private String nickname = "";
	private String nickname_en = "";
	private String token = "";
	private String last_login_date = "";
	private int registered = 0;
	private String created = "";
	private String avatar = "";
	/**
	 * Starts as an empty list, but setEmails_check can store null. The getter hands out this same
	 * list, so a caller's edits change this profile directly.
	 */
	private ArrayList<EmailCheck> emails_check = new ArrayList<EmailCheck>();
	/**
	 * Same pattern as emails_check: empty by default, replaceable with null by setPhones, and
	 * returned without copying.
	 */
	private ArrayList<String> phones = new ArrayList<String>();
	private String is_new_user = "";
	private String tomato_today = "";
	private String tomato_total = "";
	private String account = "";
	private String tuiguang_link = "";
	/*用户当前选中登陆的公司*/
	private OrganizationInfoContent com_info = null;
	/*(新数据结构,部分关键信息存放在com_info)用户所有组织列表*/
	private ArrayList<OrganizationInfoContent> company = null;
	/*日首页今日待处理信息*/
	private String notice_today_todo = "";
	private String notice_write_status = "";
	private String notice_watch_analysis = "";
	private String is_test_company = "";
		
	/*关联登录*/
	private String sina_nickname = "";
	/**
	 * Across the provider groups below, the nickname, uid and valid getters map null to empty,
	 * while the token and secret getters return the stored value, which can be null after a setter
	 * stores null. weixin_uid and weixin_unionid also return their raw values.
	 */
	private String sina_uid = "";
	private String sina_weibo_token = "";
	private String sina_weibo_secret = "";
	private String sina_weibo_valid = "";
	
	private String tencent_weibo_token = "";
	private String tencent_nickname = "";
	private String tencent_uid = "";
	private String tencent_weibo_secret = "";
	private String tencent_weibo_valid = "";
	
	private String qq_token = "";
	private String qq_nickname = "";
	private String qq_uid = "";
	private String qq_secret = "";
	private String qq_valid = "";
	
	private String baidu_token = "";
	private String baidu_nickname = "";
	private String baidu_uid = "";
	private String baidu_secret = "";
	private String baidu_valid = "";
	
	private String google_token = "";
	private String google_nickname = "";
	private String google_uid = "";
	private String google_secret = "";
	private String google_valid = "";
	
	private String weixin_uid = "";
	private String weixin_nickname = "";
	private String weixin_valid = "";
	private String weixin_token = "";
	private String weixin_secret = "";
	private String weixin_unionid = "";
	
	/**
	 * Every field keeps its declared default: empty strings, zero for registered, empty lists, and
	 * null for com_info and company.
	 */
	public UserProfile(){
		
	}
	
	/**
	 * Pairs an address with its check status. Both getters return empty instead of null, so
	 * callers can call String methods on them without a null test.
	 */
	public static class EmailCheck{
		private String email = "";
		private String checked = "";
		
		public String getChecked() {
			return checked==null?"":checked;
		}
		public String getEmail() {
			return email==null?"":email;
		}
		public void setChecked(String checked) {
			this.checked = checked;
		}
		public void setEmail(String email) {
			this.email = email;
		}
	}
	
	/*
	 * 判断用户入驻部门
	 * */
	public boolean hasUserRight(String group_id,boolean isAdmin){
		// Checks the groups from getBelongGroups(group_id) in order. A direct role grants access
		// for a plain check, but with isAdmin only role "2" counts, and a non-admin direct role
		// skips the parent check for that group. With no direct role, any role from
		// getParentUserRole grants access, even when isAdmin is true. Example: isAdmin true and
		// direct role "1" in the first group leave isHad false, and the loop moves to the next
		// group.
		boolean isHad = false;
		// A null company tree or an empty or null group list leaves the result false.
		GroupInfo groupInfo = GroupDataService.getInstance().getCompanyGroupInfo();
		if(groupInfo!=null){
			ArrayList<GroupInfo> groups = groupInfo.getBelongGroups(group_id);
			if(groups!=null && !groups.isEmpty()){
				for(GroupInfo group:groups){
					// getId() turns a null id into an empty string before the role lookup.
					String role = group.getUserRole(getId());
					if(role!=null){
						if(isAdmin){
							isHad = role.equals("2");
						}else{
							isHad = true;
						}
					}else
					if(group.getParentUserRole(getId(), false)!=null){
						isHad = true;
					}
					
					// Stops at the first group that grants access, so a later group cannot reset
					// isHad to false.
					if(isHad){
						break;
					}
				}
			}
		}
		return isHad;
		
	}
	public String getAccount() {
		return account;
	}
	public String getAvatar() {
		return avatar;
	}
	public String getBaidu_nickname() {
		return baidu_nickname==null?"":baidu_nickname;
	}
	public String getBaidu_secret() {
		return baidu_secret;
	}
	public String getBaidu_token() {
		return baidu_token;
	}
	public String getBaidu_uid() {
		return baidu_uid==null?"":baidu_uid;
	}
	public String getBaidu_valid() {
		return baidu_valid==null?"":baidu_valid;
	}
	/**
	 * May be null; the permission helpers below treat null as having no organization.
	 */
	public OrganizationInfoContent getCom_info() {
		return com_info;
	}
	/**
	 * Starts null, unlike the list fields above, until setCompany assigns it.
	 */
	public ArrayList<OrganizationInfoContent> getCompany() {
		return company;
	}
	public String getCreated() {
		return created;
	}
	public ArrayList<EmailCheck> getEmails_check() {
		return emails_check;
	}
	public String getGoogle_nickname() {
		return google_nickname==null?"":google_nickname;
	}
	public String getGoogle_secret() {
		return google_secret;
	}
	public String getGoogle_token() {
		return google_token;
	}
	public String getGoogle_uid() {
		return google_uid==null?"":google_uid;
	}
	public String getGoogle_valid() {
		return google_valid==null?"":google_valid;
	}
	public String getId() {
		return id==null?"":id;
	}
	public String getIs_new_user() {
		return is_new_user==null?"":is_new_user;
	}
	public String getIs_test_company() {
		return is_test_company==null?"":is_test_company;
	}
	public String getLast_login_date() {
		return last_login_date;
	}
	public String getNickname() {
		return nickname;
	}
	public String getNickname_en() {
		return nickname_en;
	}
	public String getNotice_today_todo() {
		return notice_today_todo==null?"":notice_today_todo;
	}
	public String getNotice_watch_analysis() {
		return notice_watch_analysis==null?"":notice_watch_analysis;
	}
	public String getNotice_write_status() {
		return notice_write_status==null?"":notice_write_status;
	}
	public ArrayList<String> getPhones() {
		return phones;
	}
	public String getQq_nickname() {
		return qq_nickname==null?"":qq_nickname;
	}
	public String getQq_secret() {
		return qq_secret;
	}
	public String getQq_token() {
		return qq_token;
	}
	public String getQq_uid() {
		return qq_uid==null?"":qq_uid;
	}
	public String getQq_valid() {
		return qq_valid==null?"":qq_valid;
	}
	public int getRegistered() {
		return registered;
	}
	public String getSina_nickname() {
		return sina_nickname==null?"":sina_nickname;
	}
	public String getSina_uid() {
		return sina_uid==null?"":sina_uid;
	}
	public String getSina_weibo_secret() {
		return sina_weibo_secret;
	}
	public String getSina_weibo_token() {
		return sina_weibo_token;
	}
	public String getSina_weibo_valid() {
		return sina_weibo_valid==null?"":sina_weibo_valid;
	}
	public String getTencent_nickname() {
		return tencent_nickname==null?"":tencent_nickname;
	}
	public String getTencent_uid() {
		return tencent_uid==null?"":tencent_uid;
	}
	public String getTencent_weibo_secret() {
		return tencent_weibo_secret;
	}
	public String getTencent_weibo_token() {
		return tencent_weibo_token;
	}
	public String getTencent_weibo_valid() {
		return tencent_weibo_valid==null?"":tencent_weibo_valid;
	}
	public String getToken() {
		return token==null?"":token;
	}
	public String getTomato_today() {
		return tomato_today==null?"":tomato_today;
	}
	public String getTomato_total() {
		return tomato_total==null?"":tomato_total;
	}
	public String getTuiguang_link() {
		return tuiguang_link==null?"":tuiguang_link;
	}
	public String getTuishiben_id() {
		return tuishiben_id==null?"":tuishiben_id;
	}
	public String getWeixin_nickname() {
		return weixin_nickname==null?"":weixin_nickname;
	}
	public String getWeixin_secret() {
		return weixin_secret;
	}
	public String getWeixin_token() {
		return weixin_token;
	}
	public String getWeixin_uid() {
		return weixin_uid;
	}
	public String getWeixin_unionid() {
		return weixin_unionid;
	}
	public String getWeixin_valid() {
		return weixin_valid==null?"":weixin_valid;
	}
	/**
	 * Expects com_info, its atd config and the admin uid list to be non-null. The only caller,
	 * addCheckInManager, checks all three first.
	 */
	private boolean isCheckInManager(String uid){
		// Uses List.contains, which matches by equals just like the loop in isCheckInManageUser.
		if(com_info.getAtd_config().getAtd_admin_uids().contains(uid)){
			return true;
		}
		return false;
	}
	/**
	 * 
	 * @description 查看用户是否是该组织签到管理员
	 * @param uid 用户ID
	 * @return 是否是该组织签到管理员
	 */
	public boolean isCheckInManageUser(String uid){
		// With no selected organization, nobody counts as a check-in manager.
		if(com_info == null){
			return false;
		}
		
		// For this one fixed organization id, every uid is a check-in manager, before the
		// attendance config is examined at all.
		if(com_info.getId().equals("57620263e58a3a907f8b4599")){
			return true;
		}
		
		if(com_info.getAtd_config()==null || com_info.getAtd_config().getAtd_admin_uids()==null){
			return false;
		}
		
		// Linear scan that returns on the first equal entry; a uid listed twice still gives true.
		for (String atd_uid : com_info.getAtd_config().getAtd_admin_uids()) {
			if(atd_uid.equals(uid)){
				return true;
			}
		}
		return false;
	}
	/**
	 * 
	 * @description 查看当前用户是否是组织管理员
	 * @return 是否是该组织管理员
	 */
	public boolean isOrganizationManager(){
		// Compares against the raw id field. A null id matches nothing, because item.equals(null)
		// is false.
		if(com_info == null || com_info.getManagers()==null){
			return false;
		}
		for (String item : com_info.getManagers()) {
			if(item.equals(id)){
				return true;
			}
		}
		return false;
	}
	
	/**
	 * 
	 * @description 查看用户是否是该组织管理员
	 * @param uid 用户ID
	 * @return 是否是该组织管理员
	 */
	public boolean isOrganizationManager(String uid){
		// Same scan as the no-argument overload, but for any uid; addOrganizationManager uses it
		// as its duplicate test.
		if(com_info == null || com_info.getManagers()==null){
			return false;
		}
		for (String item : com_info.getManagers()) {
			if(item.equals(uid)){
				return true;
			}
		}
		return false;
	}
	
	public void addCheckInManager(String uid){
		// Adds only when the whole config chain exists and uid is not already listed, so repeated
		// calls keep a single entry. Any other case silently does nothing.
		if(com_info!=null && com_info.getAtd_config()!=null && com_info.getAtd_config().getAtd_admin_uids()!=null && !isCheckInManager(uid)){
			com_info.getAtd_config().getAtd_admin_uids().add(uid);
		}
	}
	public void addOrganizationManager(String uid){
		// Skips uids already present, so this path never adds a duplicate manager.
		if(com_info!=null && !isOrganizationManager(uid)){
			com_info.getManagers().add(uid);
		}
	}
	/**
	 * 
	 * @description 清空组织管理
	 * @param managers 新的组织管理人员
	 */
	public void updateOrganizationManager(ArrayList<String> managers){
		// Clears and refills the list returned by getManagers instead of assigning a new one. A
		// null argument leaves it empty. Example: current [a, b] with argument [c] leaves [c].
		if(com_info!=null){
			ArrayList<String> mManagers = com_info.getManagers();
			mManagers.clear();
			if(managers!=null){
				mManagers.addAll(managers);
			}
		}
	}
	/**
	 * 
	 * @description 删除组织管理
	 * @param uid 要删除的人员uid
	 */
	public void deleteOrganizationManager(String uid){
		if(com_info!=null){
			ArrayList<String> managers = com_info.getManagers();
			// Removes only the first matching entry and returns, so a uid present twice keeps one
			// copy. An absent uid, or a null com_info, changes nothing.
			for (int i = 0; i < managers.size(); i++) {
				if( managers.get(i).equals(uid) ){
					managers.remove(i);
					return;
				}
			}
		}
	}

	public void setAccount(String account) {
		this.account = account;
	}
	public void setAvatar(String avatar) {
		this.avatar = avatar;
	}
	public void setBaidu_nickname(String baidu_nickname) {
		this.baidu_nickname = baidu_nickname;
	}
	public void setBaidu_secret(String baidu_secret) {
		this.baidu_secret = baidu_secret;
	}
	public void setBaidu_token(String baidu_token) {
		this.baidu_token = baidu_token;
	}
	public void setBaidu_uid(String baidu_uid) {
		this.baidu_uid = baidu_uid;
	}
	public void setBaidu_valid(String baidu_valid) {
		this.baidu_valid = baidu_valid;
	}
	public void setCom_info(OrganizationInfoContent com_info) {
		this.com_info = com_info;
	}
	public void setCompany(ArrayList<OrganizationInfoContent> company) {
		this.company = company;
	}
	public void setCreated(String created) {
		this.created = created;
	}
	public void setEmails_check(ArrayList<EmailCheck> emails_check) {
		this.emails_check = emails_check;
	}
	public void setGoogle_nickname(String google_nickname) {
		this.google_nickname = google_nickname;
	}
	public void setGoogle_secret(String google_secret) {
		this.google_secret = google_secret;
	}
	public void setGoogle_token(String google_token) {
		this.google_token = google_token;
	}
	public void setGoogle_uid(String google_uid) {
		this.google_uid = google_uid;
	}
	public void setGoogle_valid(String google_valid) {
		this.google_valid = google_valid;
	}
	public void setId(String id) {
		this.id = id;
	}
	public void setIs_new_user(String is_new_user) {
		this.is_new_user = is_new_user;
	}
	public void setIs_test_company(String is_test_company) {
		this.is_test_company = is_test_company;
	}
	public void setLast_login_date(String last_login_date) {
		this.last_login_date = last_login_date;
	}
	
	/*
	 * 与setCom_info不同之处在于组织变化时会恢复或清除会话信息
	 * */
	public void setLoginCom_info(OrganizationInfoContent com_info) {
		// Compares by reference. Passing the same object again leaves the session untouched, while
		// an equal but distinct object still triggers a restore.
		if(this.com_info!=com_info){
			this.com_info = com_info;
			if(com_info!=null){
				// Switching to another organization restores the company session. Switching to none
				// clears all session data.
				UserSession.restoreCompanySession();
			}else{
				UserSession.clearAllSessionData();
			}
		}
	}
	public void setNickname(String nickname) {
		this.nickname = nickname;
	}
	
	public void setNickname_en(String nickname_en) {
		this.nickname_en = nickname_en;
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

	public void setPhones(ArrayList<String> phones) {
		this.phones = phones;
	}
	public void setQq_nickname(String qq_nickname) {
		this.qq_nickname = qq_nickname;
	}
	public void setQq_secret(String qq_secret) {
		this.qq_secret = qq_secret;
	}
	public void setQq_token(String qq_token) {
		this.qq_token = qq_token;
	}
	public void setQq_uid(String qq_uid) {
		this.qq_uid = qq_uid;
	}
	public void setQq_valid(String qq_valid) {
		this.qq_valid = qq_valid;
	}
	public void setRegistered(int registered) {
		this.registered = registered;
	}
	public void setSina_nickname(String sina_nickname) {
		this.sina_nickname = sina_nickname;
	}
	public void setSina_uid(String sina_uid) {
		this.sina_uid = sina_uid;
	}
	public void setSina_weibo_secret(String sina_weibo_secret) {
		this.sina_weibo_secret = sina_weibo_secret;
	}
	public void setSina_weibo_token(String sina_weibo_token) {
		this.sina_weibo_token = sina_weibo_token;
	}
	public void setSina_weibo_valid(String sina_weibo_valid) {
		this.sina_weibo_valid = sina_weibo_valid;
	}
	public void setTencent_nickname(String tencent_nickname) {
		this.tencent_nickname = tencent_nickname;
	}
	public void setTencent_uid(String tencent_uid) {
		this.tencent_uid = tencent_uid;
	}
	public void setTencent_weibo_secret(String tencent_weibo_secret) {
		this.tencent_weibo_secret = tencent_weibo_secret;
	}
	public void setTencent_weibo_token(String tencent_weibo_token) {
		this.tencent_weibo_token = tencent_weibo_token;
	}
	public void setTencent_weibo_valid(String tencent_weibo_valid) {
		this.tencent_weibo_valid = tencent_weibo_valid;
	}
	public void setToken(String token) {
		this.token = token;
	}
	public void setTomato_today(String tomato_today) {
		this.tomato_today = tomato_today;
	}
	
	public void setTomato_total(String tomato_total) {
		this.tomato_total = tomato_total;
	}
	
	public void setTuiguang_link(String tuiguang_link) {
		this.tuiguang_link = tuiguang_link;
	}
	public void setTuishiben_id(String tuishiben_id) {
		this.tuishiben_id = tuishiben_id;
	}
	public void setWeixin_nickname(String weixin_nickname) {
		this.weixin_nickname = weixin_nickname;
	}
	public void setWeixin_secret(String weixin_secret) {
		this.weixin_secret = weixin_secret;
	}
	public void setWeixin_token(String weixin_token) {
		this.weixin_token = weixin_token;
	}
	public void setWeixin_uid(String weixin_uid) {
		this.weixin_uid = weixin_uid;
	}
	public void setWeixin_unionid(String weixin_unionid) {
		this.weixin_unionid = weixin_unionid;
	}
	public void setWeixin_valid(String weixin_valid) {
		this.weixin_valid = weixin_valid;
	}
	public boolean canInviteOutMember(){
		// Allows invites by default when there is no organization or no ext config. Otherwise only
		// a can_invite value of exactly "0" blocks, and even then an organization manager may
		// invite. Example: "0" with this id in managers gives true; "1" gives true for anyone.
		boolean canInvite = true;
		if(com_info==null){
			return canInvite;
		}
		if(com_info.getExt_config()==null){
			return canInvite;
		}
		canInvite = com_info.getExt_config().getCan_invite().equals("0") == false;
		return canInvite || isOrganizationManager();
	}
	public boolean checkCrmValid(){
		// True when there is no organization, no CRM module, or GroupsHelper.getDaysToDate on the
		// module's paid time is zero or more. Only a negative day count returns false.
		return com_info==null || com_info.getModule_crm()==null || GroupsHelper.getDaysToDate(com_info.getModule_crm().getPayed_time())>=0;
	}
	public boolean checkProfessionalValid(){
		// Same zero-or-more day rule applied to the organization's own paid time, with no module
		// check.
		return com_info==null || GroupsHelper.getDaysToDate(com_info.getPayed_time())>=0;
	}
}
