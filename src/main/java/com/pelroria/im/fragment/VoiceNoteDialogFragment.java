/*
 * Records a voice note from the microphone as AMR-NB into the "ft" folder under the app's files
 * directory, or plays back an existing note, and returns the file name, size and MIME type to the
 * target fragment with request code 104. onStart chooses the mode from the host activity's intent:
 * if the intent carries a data URI, the dialog is listen-only. The flags recording, playing,
 * voiceRecorded and listenOnly decide which buttons updateView shows. While audio runs, a timer
 * task reposts itself every 20 ms and reads a Clock to update the elapsed-time label or the seek
 * bar. The recorder, the player and the file streams are released when recording or playback
 * stops, and again in cleanUp when the fragment is destroyed.
 */
package com.pelroria.im.fragment;

import android.app.Activity;
import android.content.Intent;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.SeekBar;
import android.widget.TextView;

import com.pelroria.im.PelroriaIM;
import com.pelroria.im.R;
import com.pelroria.im.util.Clock;
import com.pelroria.im.util.Log;
import com.pelroria.im.util.MediaStoreUtils;
import com.pelroria.im.view.PelroriaDialogFragment;
import com.pelroria.im.view.MessageView;
import com.pelroria.im.view.TitleBarDialogView;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;

public class VoiceNoteDialogFragment extends PelroriaDialogFragment implements View.OnClickListener  {

    private ViewGroup topLayout;
    private TitleBarDialogView title_bar;
    private MessageView message_view;
    private Button play;
    private Button record;
    private Button stop;
    private TextView label;
    private SeekBar seek;
    private TextView time;

    private Clock clk;

    /**
     * Byte size of the recorded file, measured in stopRecording and sent as an int extra.
     */
    private long mediaFileLength;

    private boolean listenOnly;

    /**
     * A bare file name resolved against the "ft" folder when recording; in listen-only mode it
     * comes from the intent's "file_name" extra.
     */
    String tempVoiceFilePath = null;
    String MIME_TYPE = "audio/amr";
    private boolean voiceRecorded = false;
    private MediaRecorder recorder;
    private MediaPlayer player;
    private boolean recording = false;
    private boolean playing   = false;
    /**
     * Always the most recently posted timer runnable, so cancelling it stops the chain that is
     * pending.
     */
    private Runnable timerTask = null;

    /**
     * The streams are kept in fields so the stop methods and cleanUp can close them.
     */
    private FileInputStream is = null;
    private FileOutputStream os = null;

    /**
     * Length of the note in milliseconds. It is taken from the clock when recording stops, or from
     * the player's duration when playback starts, and is used as the seek bar maximum.
     */
    private long recordedTime = 0;

    @Override
    public MessageView getMessageView() {
        return message_view;
    }

    @Override
    public ViewGroup getTopLevelView() {
        return topLayout;
    }

    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_voicenote, container, false);

        topLayout = (ViewGroup) view.findViewById(R.id.layout);
        title_bar = (TitleBarDialogView) view.findViewById(R.id.title_bar);
        message_view = (MessageView) view.findViewById(R.id.message_view);

        label = (TextView) view.findViewById(R.id.label);
        time  = (TextView) view.findViewById(R.id.time);
        play  = (Button) view.findViewById(R.id.play);
        stop  = (Button) view.findViewById(R.id.stop);
        record = (Button) view.findViewById(R.id.record);
        seek   = (SeekBar) view.findViewById(R.id.seek);

        stop.setOnClickListener(this);
        play.setOnClickListener(this);
        record.setOnClickListener(this);

        title_bar.initialize(this, "Record a Voice Note");
        title_bar.setRightButtonAction(
                new Runnable() {
                    @Override
                    public void run() {
                        doSendVoiceNote();
                    }
                }
        );

        // The idle label starts at zero elapsed time.
        time.setText("0:00:00");

        return view;
    }

    @Override
    public void onStart() {
        super.onStart();

        //  see if we are in voice replay mode or recording mode
        Uri uri = getActivity().getIntent().getData();

        if (uri != null) {
            voiceRecorded = true;
            tempVoiceFilePath = getActivity().getIntent().getStringExtra("file_name");
            listenOnly = true;

            title_bar.setText("Voice Note");
            title_bar.hideRightButton();

            time.setVisibility(View.GONE);
        }

        updateView();

        // Starts recording or playback 200 ms after the dialog appears; the guard skips this if
        // the user has already pressed a button in the meantime.
        getPelroriaActivity().runOnUiThreadDelayed(new Runnable() {
            @Override
            public void run() {
                if (recording || playing)
                    return;

                if (listenOnly) {
                    doPlay();
                } else {
                    doRecord();
                }
            }

        }, 200);
    }

    @Override
    public void onClick(View view) {
        if (view.equals(play)) {
            doPlay();
        } else if (view.equals(stop)) {
            doStop();
        } else if (view.equals(record)) {
            doRecord();
        }
    }

    private void doSendVoiceNote() {
        // Leaves early once the fragment has been removed, because the code below needs its
        // activity and target.
        if (isDetached() || !isAdded())
            return;

        if (!voiceRecorded) {
            getMessageView().showError("Please record a voice note before sending it.");
        } else {

            // The extras go onto the host activity's own intent object, and that same object is
            // handed to the target fragment.
            Intent intent = this.getActivity().getIntent();

            intent.putExtra("VOICE_NOTE_FILE", tempVoiceFilePath);
            intent.putExtra("VOICE_NOTE_SIZE", (int)mediaFileLength);
            intent.putExtra("VOICE_NOTE_MIME", MIME_TYPE);

            getTargetFragment().onActivityResult(104, Activity.RESULT_OK, intent);
            dismiss();
        }
    }

    private void doRecord() {
        recording = true;
        // A new recording clears voiceRecorded, so sending is refused until stop is pressed.
        voiceRecorded = false;

        startRecording();

        updateView();
    }

    private void doPlay() {
        playing = true;

        startPlaying();

        updateView();
    }

    private void doStop() {
        if (recording) {
            recording = false;
            voiceRecorded = true;   // once you hit stop for the first time you know voice is recorded
            stopRecording();
        }else
            if (playing) {
                playing = false;
                stopPlaying();
        }

        updateView();
    }

     /**
      * Maps the flags to three button states. Running shows only stop; nothing recorded yet (and
      * not listen-only) shows only record; otherwise play shows, and record too unless
      * listen-only. For example, an idle listen-only dialog shows play and the seek bar.
      */
     private void updateView() {
        if (recording || playing) {
            play.setVisibility(View.GONE);
            record.setVisibility(View.GONE);
            stop.setVisibility(View.VISIBLE);
        } else if (!voiceRecorded && !listenOnly) {
            play.setVisibility(View.GONE);
            record.setVisibility(View.VISIBLE);
            stop.setVisibility(View.GONE);
        } else {
            play.setVisibility(View.VISIBLE);
            record.setVisibility(listenOnly ? View.GONE : View.VISIBLE);
            stop.setVisibility(View.GONE);
        }

        if (playing) {
            label.setText("Playing...");
            time.setVisibility(View.GONE);
            seek.setVisibility(View.VISIBLE);
            // The maximum is in milliseconds to match the progress the timer sets from
            // clk.elapsedInMilliseconds().
            seek.setMax((int) recordedTime);
        } else if (recording) {
            label.setText("Recording...");
            time.setVisibility(View.VISIBLE);
            seek.setVisibility(View.GONE);
        } else {
            label.setText("");
            seek.setVisibility(View.GONE);
            time.setVisibility(View.GONE);

            if (listenOnly) {
                seek.setVisibility(View.VISIBLE);
            } else {
                time.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Each tick builds and posts a fresh runnable 20 ms later, which is about fifty updates a
     * second, and overwrites timerTask so a cancel targets the pending one.
     */
    private void postTimerEvents() {
        timerTask = new Runnable() {
            @Override
            public void run() {
                if (recording)
                    time.setText(clk.elapsedSecondsTime());
                else if (playing) {
                    seek.setProgress((int)clk.elapsedInMilliseconds());
                }

                postTimerEvents();
            }
        };

        PelroriaIM.getInstance().getHandler().postDelayed(timerTask, 20);
    }

    private void startRecording() {
        try {
            clk = Clock.start();

            initRecording();

            // make a unique file name
            DateFormat df = new SimpleDateFormat("MMDDHHmmss");
            // The file name is built from the current date and time, giving for example "vnote_" +
            // ten digits + ".amr".
            String mmddss = df.format(new Date());
            tempVoiceFilePath = "vnote_" + mmddss + ".amr";

            File fileDir = getActivity().getFilesDir();
            File ftDir = new File(fileDir, "ft");
            if (!ftDir.exists()) {
                boolean made = ftDir.mkdir();
                if (!made) {
                    return;
                }
            }

            File file = MediaStoreUtils.getUniqueFile(ftDir, tempVoiceFilePath);
            os = new FileOutputStream(file);
            // The recorder writes through the stream's file descriptor; os stays open until
            // stopRecording or cleanUp closes it.
            recorder.setOutputFile(os.getFD());

            // MediaRecorder needs the source, format, encoder and output set before prepare, and
            // prepare before start; initRecording and the lines above keep that order.
            recorder.prepare();
            recorder.start();

            //
            //  start a timer to show how long we have been recording
            postTimerEvents();

        } catch (Exception e) {
            if (Log.errorEnabled())
                Log.e("VoiceNoteDialogFragment", "startRecording", e);

            getMessageView().showError("Sorry, there was an issue recording.");

            recording = false;
            updateView();

        }
    }

    /**
     * Source comes before output format and format before encoder, as MediaRecorder requires.
     */
    private void initRecording() {

        recorder = new MediaRecorder();
        recorder.setAudioSource(MediaRecorder.AudioSource.MIC);
        recorder.setOutputFormat(MediaRecorder.OutputFormat.AMR_NB);
        recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);

    }

    private void stopRecording() {
        try {
            // remove the recording Timer
            if (timerTask != null) {
                PelroriaIM.getInstance().cancelSubmittedTaskFromMainThread(timerTask);
            }

            // The elapsed time is read before the clock is dropped; it becomes the seek maximum if
            // the note is played back.
            recordedTime = clk.elapsedInMilliseconds();
            clk = null;

            if (recorder != null) {
                recorder.stop();
                recorder.release();
            }

            if (os != null)
                os.close();

            // open the recorded file to read its size
            File fileDir = getActivity().getFilesDir();
            File ftDir = new File(fileDir, "ft");
            is = new FileInputStream(new File(ftDir, tempVoiceFilePath));

            // The size comes from the channel of a freshly opened stream on the finished file,
            // after the recorder and os are closed.
            mediaFileLength = is.getChannel().size();

            if (is != null)
                is.close();

        } catch (Exception e) {
            if (Log.errorEnabled())
                Log.e("VoiceNoteDialogFragment", "stopRecording", e);

            getMessageView().showError("Sorry, there was an issue recording.");

            recording = false;
            updateView();
        }
    }

    private void startPlaying() {
        try {
            player = new MediaPlayer();

            player.setOnCompletionListener(
                    new MediaPlayer.OnCompletionListener() {
                        @Override
                        public void onCompletion(MediaPlayer mediaPlayer) {
                            playCompleted();
                        }
                    }
            );

            // Closes a stream left open, such as one from an earlier playback, before opening a
            // new one.
            if (is != null) {
                is.close();
                is = null;
            }

            File ftDir = new File(getActivity().getFilesDir(), "ft");

            // open the voice note file
            File voiceFile = listenOnly ? new File(getActivity().getIntent().getData().getPath()) : new File(ftDir, tempVoiceFilePath);
            is = new FileInputStream(voiceFile);

            // set up MediaPlayer
            player.setDataSource(is.getFD());
            player.prepare();

            // getDuration is only valid after prepare has completed.
            recordedTime = player.getDuration();    // duration in milliseconds
            player.start();
            // The clock starts after playback starts, so seek progress follows the audio position.
            clk = Clock.start();
            postTimerEvents();

        } catch (Exception e) {
            if (Log.errorEnabled())
                Log.e("VoiceNoteDialogFragment", "startPlaying", e);

            getMessageView().showError("Sorry, there was an issue playing this voice note.");

            recording = false;
            updateView();

        }
    }

    /**
     * Posts the completion work to the UI thread, because it changes views.
     */
    private void playCompleted() {
        Runnable completion = new Runnable() {
            @Override
            public void run() {
                try {
                    playing = false;
                    stopPlaying();
                    updateView();

                } catch (Exception e) {
                    if (Log.errorEnabled())
                        Log.e("VoiceNoteActivity", "exception on playCompleted callback", e);
                }
            }
        };

        getActivity().runOnUiThread(completion);
    }

    private void stopPlaying() {
        try {
            //
            //  make sure the seek bar is at the end
            if (seek.getVisibility() == View.VISIBLE)
                seek.setProgress((int)recordedTime);
            //
            // remove the playback Timer
            if (timerTask != null) {
                PelroriaIM.getInstance().cancelSubmittedTaskFromMainThread(timerTask);
            }

            if (is != null)
                is.close();

            if (player != null) {
                player.stop();
                player.release();
            }

        } catch (Exception e) {
            if (Log.errorEnabled())
                Log.e("VoiceNoteDialogFragment", "stopPlaying", e);

            getMessageView().showError("Sorry, there was an issue playing this voice note.");

            recording = false;
            updateView();
        }
    }

    @Override
    protected void finalize() throws Throwable {
        // A fallback release in case onDestroy never ran.
        cleanUp();

        super.finalize();
    }

    @Override
    public void onDestroy() {
        // Cancels the timer first so that no tick touches views or a released player.
        if (timerTask != null) {
            PelroriaIM.getInstance().cancelSubmittedTaskFromMainThread(timerTask);
        }

        cleanUp();

        super.onDestroy();
    }

    /**
     * Each resource is set to null after release, so a second call, from finalize after onDestroy,
     * skips it. Any exception is caught and ignored.
     */
    private void cleanUp() {
        try {
            if (recorder != null) {
                recorder.release();
                recorder = null;
            }

            if (player != null) {
                player.release();
                player = null;
            }

            if (is != null) {
                is.close();
                is = null;
            }

            if (os != null) {
                os.close();
                os = null;
            }
        } catch (Exception ex) {

        }
    }
}
