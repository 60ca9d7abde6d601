/*
 * Carries the fixed details of an incoming file offer (account, sender handle, file name, token,
 * size and message) and resolves the sender to a BuddyAccount through the User singleton when
 * asked.
 */
package com.pelroria.im.model;

public class FileTransferRequest {
    private UserAccount account;
    private String fileName;
    private String from;
    private String transferToken;
    private int size;
    private String msg;

    public FileTransferRequest(UserAccount account, String fileName, String from, String transferToken, int size, String msg) {

        this.account = account;
        this.fileName = fileName;
        this.from = from;
        this.transferToken = transferToken;
        this.size = size;
        this.msg = msg;
    }

    @Override
    public String toString() {
        // The message text is left out of this string.
        return "FileTransfer Request for account["+account+"],fileName["+fileName+"],from["+from+"],transferToken["+transferToken+"],size["+size+"]";
    }

    /**
     * The lookup runs on every call; nothing is cached.
     */
    public BuddyAccount getBuddyAccount() {

        User user = User.getInstance();
        BuddyAccount ba = user.getBuddyAccountByHandleAndUserAccount(from, account, true);
        return ba;
    }


    public String getFileName() {
        return fileName;
    }

    public String getFrom() {
        return from;
    }

    public String getTransferToken() {
        return transferToken;
    }

    public int getSize() {
        return size;
    }

    public String getMessage() {
        return msg;
    }
}
