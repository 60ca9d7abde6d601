/*
 * Sends one instant message on the current session and reports the outcome as a
 * SendMessageStateEvent: sent when the call result is successful, send-failed otherwise. run
 * addresses a room for a group chat message or a recipient otherwise, then passes a handler whose
 * two callbacks turn a reply or an error into those events. Exceptions thrown while issuing the
 * call and error replies both go through failed, which logs the failure and posts it with the
 * exception attached.
 */
package com.pelroria.im.network.server;

import com.pelroria.im.events.SendMessageStateEvent;
import com.pelroria.im.model.InstantMessage;
import com.pelroria.im.model.InstantMessage.OutgoingMessageState;
import com.pelroria.im.network.Callback;
import com.pelroria.im.network.InvocationBasedPacketHandler;
import com.pelroria.im.network.JTExceptionInfo;
import com.pelroria.im.network.Packet;
import com.pelroria.im.util.Log;

import java.util.HashMap;
import java.util.Map;

public class SendMessageTask implements Runnable {
	static final String LOG_TAG = "SendMessageTask";

	InstantMessage outgoing;
	 
	public SendMessageTask(InstantMessage outgoing) {
		super();
		this.outgoing = outgoing;
	}

	public void run() {
		Map<String, String> params = new HashMap<String, String>();
		params.put("account", outgoing.getUserAccount().getKey());
		if (outgoing.isGroupChatMessage()) {
			params.put("room", outgoing.getRoomName());
		} else {
			params.put("to", outgoing.configureToAddress());
		}
		params.put("msg", outgoing.getText().toString());

		InvocationBasedPacketHandler handler = new InvocationBasedPacketHandler(new Callback.OnResponse() {
			public void call(Packet response) throws Exception {
				// The sent event is posted only after the result check returns.
				response.assertCallResultSuccessful();
				EventProcessor.addEvent(new SendMessageStateEvent(outgoing, OutgoingMessageState.OutgoingMessageStateSent));
			}

			public void call(JTExceptionInfo exInfo) throws Exception {
				// Wrapping the error info in an Exception lets error replies share the same
				// failure path as exceptions thrown by the send.
				failed(new Exception(exInfo.getErrorMessage(), exInfo.getCause()));
			}
		}, Server.CALL_SEND_MESSAGE);

		try {
			// Any exception from issuing the call is caught below, so this task reports a failure
			// event instead of throwing from run.
			Server.getInstance().callSessionRequired(Server.CALL_SEND_MESSAGE, params, handler, false);
		} catch (Exception e) {
			failed(e);
		}
	}

	private void failed(Exception e) {
		if (Log.errorEnabled()) {
			Log.e(LOG_TAG, "message not sent: " + outgoing, e);
		}
		SendMessageStateEvent evt = new SendMessageStateEvent(outgoing, OutgoingMessageState.OutgoingMessageStateSendFailed);
		evt.setException(e);
		EventProcessor.addEvent(evt);
	}
}
