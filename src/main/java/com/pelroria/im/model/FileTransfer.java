/*
 * Models a file sent or received in a chat as an instant message that also carries transfer state,
 * size and progress. Outgoing transfers open an input stream when they are built, and
 * getNextByteBuffer hands that stream out in chunks of up to 4096 bytes until it returns null.
 * Incoming offers start in the requested state, and once data arrives appendDataForReceiving
 * writes each chunk to a file in the media directory. Both directions report progress through
 * updateState, which posts a state-change notification and saves the message whenever the state
 * value changes. getText and getStatusDescription turn the state and byte counts into the text
 * shown in the chat.
 */
package com.pelroria.im.model;

import android.content.ContentResolver;
import android.database.Cursor;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.provider.MediaStore;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.format.DateFormat;
import android.text.style.ForegroundColorSpan;
import android.text.style.RelativeSizeSpan;

import com.pelroria.im.PelroriaIM;
import com.pelroria.im.Notifiable;
import com.pelroria.im.NotificationCenter;
import com.pelroria.im.R;
import com.pelroria.im.network.server.Server;
import com.pelroria.im.storage.MessageDataSource;
import com.pelroria.im.util.Log;
import com.pelroria.im.util.MediaStoreUtils;
import com.pelroria.im.util.MimeUtils;
import com.pelroria.im.util.ResourceUtils;
import com.pelroria.im.util.TextUtils;
import com.pelroria.im.util.Util;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.util.Date;

public class FileTransfer extends InstantMessage {
    /**
     * Chunk size for getNextByteBuffer: each call fills an array of up to this many bytes before
     * wrapping it.
     */
    public static final int DEFAULT_STREAM_BUFFER_SIZE = 4096;

    public static final String LOCAL_FT_DIR = "ft";

    /**
     * State codes kept in fileTransferState. Outgoing transfers start at NOT_STARTED and incoming
     * offers at REQUESTED; getStatusDescription handles 0, 1, 6 and any unknown value through its
     * default branch.
     */
    public static final int FILE_TRANSFER_NOT_STARTED = 0;
    public static final int FILE_TRANSFER_CANCELLED = 2;
    public static final int FILE_TRANSFER_IN_PROGRESS = 3;
    public static final int FILE_TRANSFER_SUCCESS = 4;
    public static final int FILE_TRANSFER_FAILED = 5;

    public static final int FILE_TRANSFER_LINK = 6;
    public static final int FILE_TRANSFER_REQUESTED = 1;
    /**
     * Bytes moved so far. It is compared against length to detect completion and formatted with it
     * for the progress text.
     */
    int completedLength;
    int length;
    int fileTransferState;
    String fileName;
    String mimeType;
    String transferToken;
    FileInputStream fileInputStream;
    String filePath;
    boolean receiveFile;
    /**
     * Cached chat picture, either a loaded image set through setChatImage or a generic icon chosen
     * by getFileDisplayImage; the loading flag stops shouldLoadChatImage from asking twice.
     */
    private Drawable _chatImg;
    private boolean _chatImgLoading;

    /**
     * Chunk currently being handed out by getNextByteBuffer, kept across calls so that the same
     * buffer is returned until its remaining bytes are used.
     */
    ByteBuffer nextByteBuffer = null;

    /**
     * Destination of received bytes; it is created on the first chunk and cleared once the last
     * byte is written.
     */
    File tempFile;

    FileOutputStream fileOutputStream;

    /**
     * Defaults to true; the receiving constructor sets it to false when a transfer token is
     * supplied.
     */
    boolean byLink = true;
    /**
     * Array of length bytes allocated on the first received chunk and exposed through getData.
     */
    byte[] data;
    String linkUrl;

    public FileTransfer() {

    }

    /**
     * Builds an outgoing transfer from a URI. The stream comes from the ContentResolver and must
     * be a FileInputStream, or the cast throws ClassCastException. Name, size, MIME type and path
     * come from a metadata query, falling back to treating the URI path as a plain file when no
     * cursor is returned.
     */
    public FileTransfer(final Chat chat, Uri fileUri) throws IOException {
        super(chat, null);
        final ContentResolver contentResolver = PelroriaIM.getInstance().getContentResolver();
        fileTransferState = FILE_TRANSFER_NOT_STARTED;
        // Starts as the raw URI path and is replaced by the query's data column when a cursor is
        // found.
        filePath = fileUri.getPath();

        fileInputStream = (FileInputStream)contentResolver.openInputStream(fileUri);

        String[] proj = new String[] { MediaStore.MediaColumns.DISPLAY_NAME,
                MediaStore.MediaColumns.SIZE,
                MediaStore.MediaColumns.MIME_TYPE,
                MediaStore.MediaColumns.DATA
        };
        Cursor metaCursor = contentResolver.query(fileUri, proj, null, null, null);
        // When the MediaStore projection yields no cursor, the query is retried with literal
        // column names.
        if ( metaCursor == null ) {
            proj = new String[] { "_display_name",
                    "_size",
                    "mime_type",
                    "_data"
            };

            metaCursor = contentResolver.query(fileUri, proj, null, null, null);

        }

        if ( metaCursor == null ) {
            proj = new String[] { "_display_name",
                    "_size",
                    "mime_type",
                    "_data"
            };

            metaCursor = contentResolver.query(fileUri, proj, null, null, null);

        }


        if ( metaCursor == null ) {
            proj = new String[] { "_display_name",
                    "_size",
                    "mime_type",
                    "_data"
            };

            metaCursor = contentResolver.query(fileUri, proj, null, null, null);

        }

        if ( metaCursor != null ) {
            // Only the first row of the cursor is read.
            metaCursor.moveToFirst();
            fileName = metaCursor.getString(metaCursor.getColumnIndexOrThrow(proj[0]));
            length = (int)metaCursor.getInt(metaCursor.getColumnIndexOrThrow(proj[1]));
            mimeType = metaCursor.getString(metaCursor.getColumnIndexOrThrow(proj[2]));

            // The data column becomes the local path that getFileUri and shouldLoadChatImage rely
            // on.
            filePath = metaCursor.getString(metaCursor.getColumnIndexOrThrow(proj[3]));
        }
        else {
            // No metadata is available, so the URI path is opened directly as a file, and the name
            // and size are taken from the file itself.
            File file = new File( filePath );
            fileTransferState = FILE_TRANSFER_NOT_STARTED;
            fileInputStream = new FileInputStream(file);
            fileName = file.getName();
            length = (int)file.length();

            if (TextUtils.isNotEmpty(fileName)) {
                // The extension is everything after the last dot, so "photo.jpg" gives "jpg"; with
                // no dot lastIndexOf returns -1 and the whole name is passed.
                mimeType = MimeUtils.getMimeType(fileName.substring(fileName.lastIndexOf(".")+1));
            }
        }

        if ( Log.debugEnabled() )
            Log.e("FileTransfer", this.toString());
    }

    /**
     * Builds an outgoing transfer from a local file whose name, length and type the caller
     * supplies; none of them are checked against the file.
     */
    public FileTransfer(final Chat chat, File file, String contentName, int contentLength, String contentType) throws IOException {
        super(chat, null);

        fileTransferState = FILE_TRANSFER_NOT_STARTED;
        fileInputStream = new FileInputStream(file);
        fileName = contentName;
        length = contentLength;
        mimeType = contentType;
        filePath = file.getAbsolutePath();

        if ( Log.debugEnabled() )
            Log.e("FileTransfer", "send: " + this.toString());
    }


    /**
     * Builds an incoming offer stamped with the current time, in the REQUESTED state and marked as
     * a receive, with byLink true only when no token is given.
     */
    public FileTransfer(UserAccount account, String from, String filename, int length, String token,
            String message) {
        super(account, from, null, false, new Date().getTime(), message);
        this.fileName = filename;
        this.length = length;
        this.transferToken = token;
        this.fileTransferState = FILE_TRANSFER_REQUESTED;
        receiveFile = true;
        byLink = (token == null);

        if ( Log.debugEnabled() )
            Log.e("FileTransfer", "received: " + this.toString());
    }


    @Override
    public CharSequence getText() {
        // Voice notes show a fixed label instead of their generated file name.
        String text = isVoiceNote() ? "Voice Note" : fileName;
        final String status = getStatusDescription();
        if (TextUtils.isEmpty(status)) {
            return text;
        }
        // The span starts before the newline, so it covers the newline plus the status; for
        // "a.txt" and "Failed" it runs from 5 to 12.
        int start = text.length();
        text += "\n" + status;
        int end = text.length();
        SpannableString resultSpan = new SpannableString(text);

        ForegroundColorSpan colour = new ForegroundColorSpan(ResourceUtils.getColor(R.color.file_transfer_status));

        RelativeSizeSpan smaller = new RelativeSizeSpan(0.8f);

        // Status line gets its own colour and a smaller size
        resultSpan.setSpan(colour, start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        resultSpan.setSpan(smaller, start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        return resultSpan;
    }

    /**
     * A stored picture wins; otherwise a generic icon is picked by MIME type. Types other than
     * audio, video and image leave the cache null, so the check runs again on the next call.
     */
    public Drawable getFileDisplayImage() {
        if (_chatImg != null) {
            return _chatImg;
        }
        if (isAudio() || isVoiceNote())
            _chatImg = ResourceUtils.getDrawableForResource(R.drawable.file_sound);
        else if (isVideo())
            _chatImg = ResourceUtils.getDrawableForResource(R.drawable.file_video);
        else if (isImage())
            _chatImg = ResourceUtils.getDrawableForResource(R.drawable.file_image);
        return _chatImg;
    }

    public void setLoadingChatImg(boolean val) {
        _chatImgLoading = val;
    }

    /**
     * True only for an image that has a local path and no load already flagged through
     * setLoadingChatImage.
     */
    public boolean shouldLoadChatImage() {
        return ( getFileUri() != null && isImage() && !_chatImgLoading );
    }

    public void setChatImage(Drawable img) {
        if ( Log.debugEnabled() )
            Log.d("InstantMessage", "chat image set");
        _chatImg = img;
    }

    public Uri getFileUri() {
        // With no local path there is no URI, which also keeps shouldLoadChatImage false.
        return ((filePath==null)?null:Uri.parse("file://" + filePath));
    }

    /**
     * Builds prefix + MMddHHmmss timestamp + "." + extension; two calls within the same second
     * produce the same name.
     */
    public static String fileName(String prefix,String extension) {
        final String suffix = (String)DateFormat.format("MMddHHmmss", new Date());
        return prefix + suffix + "." + extension;
    }

    public byte[] getData() {
        return data;
    }

    /**
     * Takes at most the bytes still expected from the buffer, writes them to the destination file,
     * advances completedLength and updates the state, returning the count taken. Example: length
     * 10000, completed 8192 and 4096 bytes remaining gives count 1808, leaving 2288 bytes in the
     * buffer for the caller.
     */
    public int appendDataForReceiving(ByteBuffer byteBuffer) throws IOException {
        if (data == null)  {
            data = new byte[length];
        }

        final int byteBufferLength = byteBuffer.remaining();
        final int remainingLength = length - completedLength;
        // Capping at the remaining length keeps completedLength from passing length, so the
        // equality check below can fire.
        final int count = Math.min(byteBufferLength, remainingLength);

        final byte[] bytes = new byte[count];
        byteBuffer.get(bytes);

        // On the first chunk a unique file is created in the media directory for this MIME type
        // and the message is saved so that the stored record points at it.
        if (fileOutputStream == null) {
            final File dir = MediaStoreUtils.getMediaDirectory(getMimeType());
            tempFile = getUniqueFile(dir);
            fileOutputStream = new FileOutputStream(tempFile);
            setFilePath(tempFile.getAbsolutePath());
            MessageDataSource.saveMessage(this);
        }
        fileOutputStream.write(bytes);
        completedLength += bytes.length;

        // On completion the SUCCESS state is saved, the stream is closed and released, and the
        // file is handed to media indexing.
        if (completedLength == length) {
            if ( Log.debugEnabled() )
                Log.d("InstantMessage", "Updating file transfer state to SUCCESS");
            updateState(FILE_TRANSFER_SUCCESS, completedLength);
            fileOutputStream.close();
            fileOutputStream = null;

            MediaStoreUtils.indexMedia(Uri.fromFile(tempFile));
            tempFile = null;
        } else {
            if ( Log.debugEnabled() )
                Log.d("InstantMessage", "Updating file transfer state to IN PROGRESS");
            // Every intermediate chunk posts a notification, but only the first one, which moves
            // the state to IN_PROGRESS, saves the message.
            updateState(FILE_TRANSFER_IN_PROGRESS, getCompletedLength());
        }

        return bytes.length;
    }

    @Override
    public String textForChatLog() {
        return "File Transfer: "+fileName+", Status: "+getStatusDescription()+", Remote Link: " + linkUrl;
    }

    public boolean isAudio() {
        String mimeType = getMimeType();
        return ( mimeType != null && mimeType.startsWith("audio/") );
    }

    public boolean isVideo() {
        String mimeType = getMimeType();
        return ( mimeType != null && mimeType.startsWith("video/") );
    }

    public boolean isImage() {
        String mimeType = getMimeType();
        return ( mimeType != null && mimeType.startsWith("image/") );
    }

    /**
     * Voice notes are audio whose name starts with "vnote", a prefix that the static fileName
     * helper can produce.
     */
    public boolean isVoiceNote() {
        String mimeType = getMimeType();
        return ( mimeType != null && mimeType.startsWith("audio/") &&
                fileName != null && fileName.startsWith("vnote")
        );
    }

    public boolean isErrorState() {
        return (fileTransferState == FILE_TRANSFER_FAILED);
    }
    public boolean isRequestState() {
        return (fileTransferState == FILE_TRANSFER_REQUESTED);
    }

    boolean clearCache() {
        return false;
    }

    public String getFilePath() {
        return filePath;
    }

    public void setFilePath(String filePath) {
        this.filePath = filePath;
    }

    /**
     * Cancelled and failed map to fixed strings, success to an empty string so that getText shows
     * only the name, and in-progress to sent or received text with formatted progress. Every other
     * state shows a requesting or incoming-request line depending on direction.
     */
    public String getStatusDescription() {
        String statusText;
        switch (fileTransferState) {
            case FILE_TRANSFER_CANCELLED:
                statusText = ResourceUtils.getString(R.string.file_transfer_declined);
                break;
            case FILE_TRANSFER_FAILED:
                statusText = ResourceUtils.getString(R.string.file_transfer_failed);
                break;
            case FILE_TRANSFER_SUCCESS:
                statusText = "";
                break;
            case FILE_TRANSFER_IN_PROGRESS:{
                String lengthOfLengthMessage = Util.formatLengthOfLength(completedLength, length);
                if (isOutgoing()) {
                    statusText = String.format(ResourceUtils.getString(R.string.format_ft_sent), lengthOfLengthMessage);
                }else {
                    statusText = String.format(ResourceUtils.getString(R.string.format_ft_received), lengthOfLengthMessage);
                }
                break;
            }
            default: {
                statusText = isOutgoing() ? ResourceUtils.getString(R.string.file_transfer_requesting) :
                        ResourceUtils.getString(R.string.file_transfer_incoming_request);
            }
        }
        return statusText;
    }

    /**
     * The notification is posted on every call; the save happens only when the state value
     * differs, and completedLength is overwritten either way.
     */
    public void updateState(int newState, int completedLength) {
        final int oldState = fileTransferState;
        this.fileTransferState = newState;
        this.completedLength = completedLength;
        NotificationCenter.sharedCenter().postNotification( Notifiable.Type.FILE_TRANSFER_STATE_CHANGE, this, null );
        if (oldState != fileTransferState) {
            MessageDataSource.saveMessage(this);
        }
    }

    /**
     * Failures are logged and swallowed, and the state is not changed here.
     */
    public void acceptReceiveFile() {
        try {
            Server.getInstance().acceptFileTransfer(this);
        }
        catch( Exception e ) {
            Log.e("InstantMessage", "Exception on accepting incoming file transfer");
        }
    }

    /**
     * The state becomes CANCELLED only if the server call does not throw.
     */
    public void denyReceiveFile() {
        try {
            Server.getInstance().denyFileTransfer(this);
            updateState(FILE_TRANSFER_CANCELLED, 0);
        }
        catch( Exception e ) {
            Log.e("InstantMessage", "Exception on rejecting incoming file transfer");
        }
    }

    public boolean isByLink() {
        return byLink;
    }

    public String getLinkUrl() {
        return linkUrl;
    }

    public String getExtension() {
        return Util.getFileExtension(getFileName());
    }

    public File getUniqueFile(File dir) {
        return Util.getUniqueFile(dir, getFileName());
    }

    /**
     * An explicit type wins; otherwise the type is derived from the file-name extension, or null
     * when there is none.
     */
    public String getMimeType() {
        String mime;
        if (this.mimeType != null) {
            mime = this.mimeType;
        } else  {
            String fileExtension = getExtension();
            if (fileExtension == null) {
                mime = null;
            } else {
                mime = MimeUtils.getMimeType(fileExtension);
            }
        }
        return mime;
    }


    public void setMimeType(String mimeType) {
        this.mimeType = mimeType;
    }

    /**
     * Sends through the server's link-based path and lets its exceptions propagate.
     */
    public void doSend() throws Exception{
            Server.getInstance().sendFileByLink(this);
    }

    public String getTransferToken() {
        return transferToken;
    }

    public int getLength() {
        return length;
    }

    public String getFileName() {
        return fileName;
    }

    public int getCompletedLength() {
        return completedLength;
    }

    public int getFileTransferState() {
        return fileTransferState;
    }

    public void setTransferToken(String transferToken) {
        this.transferToken = transferToken;
    }

    public void setLength(int length) {
        this.length = length;
    }

    public void setCompletedLength(int completedLength) {
        this.completedLength = completedLength;
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }

    public void setFileTransferState(int fileTransferState) {
        this.fileTransferState = fileTransferState;
    }

    public void setByLink(boolean byLink) {
        this.byLink = byLink;
    }

    public void setLinkUrl(String linkUrl) {
        this.linkUrl = linkUrl;
    }

    public ByteBuffer getNextByteBuffer() {
        return getNextByteBuffer(fileInputStream);
    }

    /**
     * Reads until the array is full or the stream ends and wraps only the bytes read. The same
     * buffer is returned while it has bytes remaining, so callers must consume it (for example
     * with get) before a fresh chunk is read. Returns null and closes the stream at end of data or
     * on IOException.
     */
    public ByteBuffer getNextByteBuffer(InputStream fileInputStream) {
        ByteBuffer byteBuffer = null;
        try {
            if ( nextByteBuffer == null ) {
                byte[] tempBytes = new byte[DEFAULT_STREAM_BUFFER_SIZE];
                int offset = 0;
                int read = 0;
                // Short reads are joined: reads of 1500 and 2596 bytes make one full 4096-byte
                // chunk.
                while ( offset < tempBytes.length  &&
                        (read = fileInputStream.read(tempBytes,offset, tempBytes.length-offset)) != -1 ) {
                    offset += read;
                }

                // Only an empty read at end of stream ends the transfer; a partial final chunk is
                // still returned, and the call after it lands here.
                if ( read == -1 && offset == 0 ) {
                   if ( Log.debugEnabled() )
                       Log.d("InstantMessage", "No more bytes in the inputstream closing it");
                   fileInputStream.close();
                   return byteBuffer;
                }

                // The wrapped buffer's limit is offset, so the unused tail of the array is never
                // exposed.
                nextByteBuffer = ByteBuffer.wrap(tempBytes, 0, offset);
                byteBuffer = nextByteBuffer;
            }
            else if ( nextByteBuffer.remaining() > 0 ) {
                byteBuffer = nextByteBuffer;
            }
            else {
                nextByteBuffer = null;
                // The drained buffer is dropped and the method calls itself to read the next
                // chunk.
                byteBuffer = getNextByteBuffer(fileInputStream);
            }
        }
        catch ( IOException e ) {
            if ( Log.errorEnabled() )
                Log.e("InstantMessage", "IOException while reading from inputStream.. returning null", e);
            try {
                fileInputStream.close();
            } catch (IOException e1) {
                if ( Log.errorEnabled() )
                    Log.e("InstantMessage", "Exception while closing inputstream", e);
            }
        }

        return byteBuffer;

    }

    /**
     * Only the outgoing input stream is closed here.
     */
    public void close() {
        if ( fileInputStream != null ) {
            try {
                fileInputStream.close();
            } catch (IOException e) {
                if (Log.errorEnabled())
                    Log.e("InstantMessage", "exception while closing the inputstream", e);
            }
        }
    }

    /**
     * Used by the constructors' debug logging.
     */
    @Override
    public String toString() {
        return "FileTransfer{" +
                "databaseId='" + databaseId + '\'' +
                ", fileName='" + fileName + '\'' +
                ", length=" + length +
                ", filePath='" + filePath + '\'' +
                ", mimeType='" + mimeType + '\'' +
                ", chatDatabaseId=" + chatDatabaseId +
                ", serverMessageId='" + serverMessageId + '\'' +
                ", buddyUsername='" + buddyUsername + '\'' +
                ", isOutgoing=" + isOutgoing +
                ", serverTime=" + serverTime +
                ", localTime=" + localTime +
                '}';
    }
}
