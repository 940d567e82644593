/*
 * Response holder whose data is one AgentInfo, a Serializable record of code, title, contact name,
 * phone number and email strings.
 */
package com.jalvenix.content;

import java.io.Serializable;

public class AgentInfoContent extends BaseContent {

	private AgentInfo data = null;

	public AgentInfo getData() {
		return data;
	}

	public void setData(AgentInfo data) {
		this.data = data;
	}

	public static class AgentInfo implements Serializable {
		
		/**
		 * A fixed serialVersionUID keeps a serialized AgentInfo readable across builds as long as
		 * its fields remain compatible.
		 */
		private static final long serialVersionUID = -4807828181950000156L;
		private String code = "";
		private String title = "";
		private String contact_name = "";
		private String phoneno = "";
		private String email = "";

		public String getCode() {
			// Only the code getter turns null into ""; every other getter returns the stored value
			// unchanged.
			return code == null ? "" : code;
		}

		public String getContact_name() {
			return contact_name;
		}

		public String getEmail() {
			return email;
		}

		public String getPhoneno() {
			return phoneno;
		}

		public String getTitle() {
			return title;
		}

		public void setCode(String code) {
			this.code = code;
		}

		public void setContact_name(String contact_name) {
			this.contact_name = contact_name;
		}

		public void setEmail(String email) {
			this.email = email;
		}

		public void setPhoneno(String phoneno) {
			this.phoneno = phoneno;
		}

		public void setTitle(String title) {
			this.title = title;
		}
	}
}
