/*
 * Holds a list of chat threads, each with a message count, a last message time, an ssl string and
 * the peer user. ssl_msgs stays null until set. The nested types implement Serializable, while the
 * wrapper itself only extends BaseContent.
 */
package com.jalvenix.content;

import java.io.Serializable;
import java.util.ArrayList;

public class SslChatListContent extends BaseContent
{
	private ArrayList<SslItemContent> ssl_msgs = null;

	public ArrayList<SslItemContent> getSsl_msgs()
	{
		return ssl_msgs;
	}

	public void setSsl_msgs(ArrayList<SslItemContent> ssl_msgs)
	{
		this.ssl_msgs = ssl_msgs;
	}

    public static class SslItemContent implements Serializable
    {
		private static final long serialVersionUID = -7175424691199407944L;
		
		private int msg_count = 0;
		private String ssl = "";
		private String last_msg_time = "";
		private P2PUserContent p2puser = null;

		public String getLast_msg_time()
		{
			return last_msg_time;
		}

		public int getMsg_count()
		{
			return msg_count;
		}

		public P2PUserContent getP2puser()
		{
			// A missing peer yields a fresh empty P2PUserContent on each call; it is not stored,
			// so callers never get null but changes made to it are lost.
			return p2puser == null ? new P2PUserContent() : this.p2puser;
		}

		public String getSsl()
		{
			return ssl;
		}

		public void setLast_msg_time(String last_msg_time)
		{
			this.last_msg_time = last_msg_time;
		}

		public void setMsg_count(int msg_count)
		{
			this.msg_count = msg_count;
		}

		public void setP2puser(P2PUserContent p2puser)
		{
			this.p2puser = p2puser;
		}

		public void setSsl(String ssl)
		{
			this.ssl = ssl;
		}
    }
    
    public static class P2PUserContent implements Serializable
    {
		private static final long serialVersionUID = -2714790546427690154L;
		
		private String user_id = ""; 

		public String getUser_id()
		{
			return user_id;
		}

		public void setUser_id(String user_id)
		{
			this.user_id = user_id;
		}
    }
}
