package com.pelroria.im.network.server;

import com.pelroria.im.model.InstantMessage;

public class SendMessageTask implements Runnable {
	InstantMessage outgoing;
	 
	public SendMessageTask(InstantMessage outgoing) {
		super();
		this.outgoing = outgoing;
	}

	public void run() {
		throw new Error("Not Yet Implemented");
	}
}
