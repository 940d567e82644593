/*
 * Makes one GroupApi.getP2PMessages call for peerId on the NetTask pool, with the first two
 * arguments empty.
 */
package com.jalvenix.task;

import com.jalvenix.content.BaseContent;
import com.jalvenix.net.GroupApi;

/**
 * Fetches peer-to-peer messages with the peer user.
 */
public class CustomerIdQueryTask extends NetTask {
	private String peerId = "";

	public CustomerIdQueryTask(String peerId) {
		this.peerId = peerId;
	}

	@Override
	protected BaseContent buildContent() {
		return GroupApi.getP2PMessages("", "", peerId);
	}

}
