/*
 * Checks file and voice-note transfers between the alice and bob accounts, both handled by the one
 * HomeActivity from HomeWithGateway. sendPhoto writes a small file to the cache, feeds it to
 * alice's chat screen as a picked result and waits for her transfer to succeed. offeredToBob waits
 * until bob's newest message from alice is a transfer in a given state. answerOffer opens bob's
 * chat, taps its newest row and presses a button of the dialog that appears. The tests chain the
 * three in that order and compare names, lengths, states and file bytes on both sides.
 */
package com.pelroria.im.fragment;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Environment;
import android.support.v4.app.DialogFragment;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.pelroria.im.R;
import com.pelroria.im.lm.AppHost;
import com.pelroria.im.model.Chat;
import com.pelroria.im.model.FileTransfer;
import com.pelroria.im.model.InstantMessage;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;

/** Files and voice notes sent from the chat screen and received in it, against the gateway stand-in. */
@RunWith(RobolectricTestRunner.class)
public class FileTransferJobsTest extends HomeWithGateway {
	/**
	 * Known content for every sent file, so bob's length and saved bytes can be compared with it.
	 */
	private final byte[] photo = "a picture's bytes".getBytes();

	/** the newest message of bob's chat with alice, once it is a file transfer in the state */
	private FileTransfer offeredToBob(int state) throws Exception {
		// Waits until bob's chat with alice exists and its newest message from alice is a
		// FileTransfer in exactly the wanted state.
		await(() -> user.getChatForBuddyAccount(buddy(bob, alice)) != null
				&& user.getChatForBuddyAccount(buddy(bob, alice)).getLastMessageFromBuddy() instanceof FileTransfer
				&& ((FileTransfer) user.getChatForBuddyAccount(buddy(bob, alice)).getLastMessageFromBuddy()).getFileTransferState() == state);
		return (FileTransfer) user.getChatForBuddyAccount(buddy(bob, alice)).getLastMessageFromBuddy();
	}

	/** alice picks a picture from the album in her chat with bob; returns her transfer once the gateway has it */
	private FileTransfer sendPhoto() throws Exception {
		File file = new File(home.getCacheDir(), "beach.jpg");
		Files.write(file.toPath(), photo);
		ChatFragment chat = show(user.getChatFromBuddyAccountAndCreateIfNotExists(buddy(alice, bob)));
		// The file reaches the chat screen as a successful activity result carrying its file URI,
		// the way a picker's answer would.
		chat.onActivityResult(103, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
		// The chat's last message is the transfer just created; it is cast to FileTransfer only
		// inside the await.
		InstantMessage sent = chat.getChat().getMessages().get(chat.getChat().getMessages().size() - 1);
		await(() -> ((FileTransfer) sent).getFileTransferState() == FileTransfer.FILE_TRANSFER_SUCCESS);
		return (FileTransfer) sent;
	}

	@Test
	public void sendAPictureFromTheAlbum() throws Exception {
		signOn(alice, bob);
		FileTransfer sent = sendPhoto();
		assertEquals("beach.jpg", sent.getFileName());
		FileTransfer offer = offeredToBob(FileTransfer.FILE_TRANSFER_REQUESTED);
		assertEquals("beach.jpg", offer.getFileName());
		// Bob's offer carries the same file name and the length of the bytes written.
		assertEquals(photo.length, offer.getLength());
	}

	@Test
	public void sendingAFileSignedOffMarksItFailed() throws Exception {
		File file = new File(home.getCacheDir(), "beach.jpg");
		Files.write(file.toPath(), photo);
		ChatFragment chat = show(user.getChatFromBuddyAccountAndCreateIfNotExists(buddy(alice, bob)));
		chat.onActivityResult(103, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
		// Without signOn the send fails: the file-transfer error text is shown, and the transfer,
		// the chat's first message, is left in its error state.
		await(() -> shownMessage() != null);
		assertEquals(home.getString(R.string.alert_dialog_filetransfer_error), shownMessage());
		assertTrue(((FileTransfer) chat.getChat().getMessages().get(0)).isErrorState());
	}

	/** bob taps the newest row of his chat with alice and answers the offer's dialog with the button; returns the row */
	private View answerOffer(int button) throws Exception {
		show(user.getChatForBuddyAccount(buddy(bob, alice)));
		ListView list = (ListView) home.findViewById(R.id.chat_list);
		// The newest row is the last laid-out child, so it has to be on screen.
		View row = list.getChildAt(list.getChildCount() - 1);
		row.findViewById(R.id.message).performClick();
		ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick();
		return row;
	}

	@Test
	public void rejectAndAcceptOfferedFilesFromTheChatScreen() throws Exception {
		// External storage is marked mounted before any file is received.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		signOn(alice, bob);
		sendPhoto();
		FileTransfer rejected = offeredToBob(FileTransfer.FILE_TRANSFER_REQUESTED);
		View row = answerOffer(DialogInterface.BUTTON_NEGATIVE);
		// Declining cancels bob's transfer, and its row then shows the file name above the
		// declined text.
		await(() -> rejected.getFileTransferState() == FileTransfer.FILE_TRANSFER_CANCELLED);
		assertTrue(AppHost.visibleTexts(row).contains("beach.jpg\n" + home.getString(R.string.file_transfer_declined)));

		// A second send makes a fresh offer; accepting it succeeds, and the saved file holds the
		// same bytes.
		sendPhoto();
		FileTransfer offer = offeredToBob(FileTransfer.FILE_TRANSFER_REQUESTED);
		answerOffer(DialogInterface.BUTTON_POSITIVE);
		await(() -> offer.getFileTransferState() == FileTransfer.FILE_TRANSFER_SUCCESS);
		assertArrayEquals(photo, Files.readAllBytes(new File(offer.getFilePath()).toPath()));
	}

	@Test
	public void recordAndSendAVoiceNoteThatBobPlays() throws Exception {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0)); // any file plays a second
		shadowOf(home.getPackageManager()).setSystemFeature(PackageManager.FEATURE_MICROPHONE, true);
		signOn(alice, bob);
		ChatFragment chat = show(user.getChatFromBuddyAccountAndCreateIfNotExists(buddy(alice, bob)));
		// The mic button opens the dialog tagged voice_note_dialog, which starts recording into
		// the files directory's ft folder.
		chat.getView().findViewById(R.id.btn_mic).performClick();
		await(() -> home.getSupportFragmentManager().findFragmentByTag("voice_note_dialog") != null);
		DialogFragment recorder = (DialogFragment) home.getSupportFragmentManager().findFragmentByTag("voice_note_dialog");
		File ft = new File(home.getFilesDir(), "ft");
		await(() -> ft.listFiles() != null && ft.listFiles().length == 1); // recording has started
		Files.write(ft.listFiles()[0].toPath(), photo); // what the microphone recorded
		// Stop ends the recording, and the right button sends it.
		recorder.getView().findViewById(R.id.stop).performClick();
		recorder.getView().findViewById(R.id.right_button).performClick();
		FileTransfer note = offeredToBob(FileTransfer.FILE_TRANSFER_REQUESTED);
		// Bob receives it flagged as a voice note whose length matches the bytes written.
		assertTrue(note.isVoiceNote());
		assertEquals(photo.length, note.getLength());

		answerOffer(DialogInterface.BUTTON_POSITIVE);
		await(() -> note.getFileTransferState() == FileTransfer.FILE_TRANSFER_SUCCESS);
		ft.listFiles()[0].delete(); // alice's recording stays on her phone: bob's, here the same app, plays his own copy
		ListView list = (ListView) home.findViewById(R.id.chat_list);
		// Tapping the accepted note's row opens the same dialog tag as a player; its label
		// reaching 'Playing...' with no playback error shows bob's copy plays.
		list.getChildAt(list.getChildCount() - 1).findViewById(R.id.message).performClick();
		await(() -> home.getSupportFragmentManager().findFragmentByTag("voice_note_dialog") != null);
		DialogFragment player = (DialogFragment) home.getSupportFragmentManager().findFragmentByTag("voice_note_dialog");
		await(() -> "Playing...".equals(((TextView) player.getView().findViewById(R.id.label)).getText().toString()));
		assertFalse(AppHost.visibleTexts(player.getView()).contains("Sorry, there was an issue playing this voice note."));
	}
}
