package com.jalvenix.service;

import static org.junit.Assert.*;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.jalvenix.base.UserSession;
import com.jalvenix.content.OrganizationInfoContent;
import com.jalvenix.content.UserProfile;
import com.jalvenix.net.GroupApi;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import testsupport.SignedIn;

@RunWith(RobolectricTestRunner.class)
public class GroupDataServiceTest {
	@Rule public SignedIn signedIn = new SignedIn();

	@Test
	public void findsWhatTheServerSentByIdAndKeepsItAcrossCompanySwitch() {
		UserProfile me = UserSession.getCurrentUser();
		OrganizationInfoContent company = me.getCom_info();
		String colleagueId = GroupApi.registerUser("colleague@example.com", "Colleague", "secret2", "", "").getData().getId();
		String departmentId = GroupApi.createGroup(me.getId(), me.getToken(), "", "Sales").getData().getGroup_id();
		// No endpoint joins members into a group record: the chat group comes as the server keeps it.
		String chatId = "chat_launch";
		signedIn.server.store("group", new JSONObject().fluentPut("group_id", chatId).fluentPut("group_name", "Launch team").fluentPut("is_temp", "1")
				.fluentPut("group_users", new JSONArray().fluentAdd(new JSONObject().fluentPut("user_id", colleagueId).fluentPut("nickname", "Colleague"))));
		String projectId = GroupApi.createProject("", me.getId(), me.getToken(), departmentId, "Launch", "", "", "", me.getId(), "", "", "").getData().getId();

		GroupDataService data = GroupDataService.getInstance();
		data.refreshData();
		SignedIn.runUntil(() -> data.findProject(projectId) != null && data.findGroupInfo(departmentId) != null);
		assertEquals("Sales", data.findGroupInfo(departmentId).getGroup_name());
		assertEquals("Launch", data.findProject(projectId).getTitle());
		assertEquals("Colleague", data.getUserById(colleagueId).getNickname());
		assertEquals("Colleague", data.findGroupUser(chatId, colleagueId).getNickname());
		assertNull(data.getUserById("no-such-user"));
		assertNull(data.findGroupInfo("no-such-group"));
		assertNull(data.findProject("no-such-project"));

		// SwitchOrganizationActivity: another company, then back; the first company's data is read back.
		OrganizationInfoContent other = new OrganizationInfoContent();
		other.setId("other-company");
		me.setLoginCom_info(other);
		assertNull(data.findProject(projectId));
		me.setLoginCom_info(company);
		assertEquals("Sales", data.findGroupInfo(departmentId).getGroup_name());
		assertEquals("Launch", data.findProject(projectId).getTitle());
		assertEquals("Colleague", data.getUserById(colleagueId).getNickname());
	}
}
