/*
 * Reports a delivery state for an outgoing instant message; an exception can be attached after
 * construction and stays null until setException is called.
 */
package com.pelroria.im.events;

import com.pelroria.im.model.InstantMessage;

public class SendMessageStateEvent {
    InstantMessage message;
    InstantMessage.OutgoingMessageState state;
    Exception exception;

    public SendMessageStateEvent(InstantMessage message, InstantMessage.OutgoingMessageState state) {
        this.message = message;
        this.state = state;
    }

    public Exception getException() {
        return exception;
    }

    public void setException(Exception exception) {
        this.exception = exception;
    }

    public InstantMessage getMessage() {
        return message;
    }

    public InstantMessage.OutgoingMessageState getState() {
        return state;
    }

    @Override
    public String toString() {
        // When no exception was set, it prints as null.
        return "SendMessageStateEvent{" +
                "message=" + message +
                ", state=" + state +
                ", exception=" + exception +
                '}';
    }
}
