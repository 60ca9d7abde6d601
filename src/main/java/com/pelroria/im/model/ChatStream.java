package com.pelroria.im.model;

import android.net.Uri;

import java.io.File;
import java.util.List;

/**
 * A stream of chat messages with a buddy or chat room.
 */
public interface ChatStream {
    void postUnreadMessageChangeNotification();

    /**
     * generate (create) a message
     * @param message message text to generate
     */
    boolean generateMessage(String message) throws Exception;

    /**
     * get all messages for chat
     * @return messages
     */
    List<InstantMessage> getAllMessages();

    /**
     * get the messages loaded so far for chat
     * @return messages
     */
    List<InstantMessage> getLoadedMessages();

    /**
     * get up to <code>count</code> most recent messages
     * @param count the maximum number of messages to return
     * @return messages
     */
    List<InstantMessage> getMessagesToCount(int count);

    Long getLastMessageTS();

    void markChatRead();

    /**
     * send a file
     * @param fileUri file URI of file to send
     * @return FileTransfer object if the file is successfully enqueued, null otherwise
     */
    FileTransfer sendFile(Uri fileUri) throws Exception;

    /**
     * send a file
     * @param input file providing the data to be sent
     * @return FileTransfer object if the file is successfully enqueued, null otherwise
     */
    FileTransfer sendFile(File input, String mimeType, int length, String fileName) throws Exception;

    /**
     * set last in-memory message
     * this is used so this chat stream knows when to poll for more messages
     * @param timestamp timestamp
     */
    void setLastDisplayedInAbsoluteTime(long timestamp);
    Long getLastDisplayedInAbsoluteTime();

    boolean isFullyLoaded();

    boolean isEmpty();

    String getChatHeadingAsText();

    String getChatBodyAsText();

    InstantMessage getLatestUnreadMessage();


}
