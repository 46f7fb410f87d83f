/*
 * Turns each touch gesture into one recording. ACTION_DOWN creates and starts a MediaRecorder that
 * writes AMR-NB to a new file in the cache folder's voice directory, named by the current
 * milliseconds. ACTION_MOVE updates the cancel flag from the finger position, and ACTION_UP or
 * ACTION_CANCEL stops and releases the recorder. A non-null mRecorder marks an active recording,
 * so moves and ends without a started recorder are ignored. The button text and a shared dialog
 * show whether releasing will send or cancel.
 */
package com.android.jacoustic.view;

import android.app.Dialog;
import android.content.Context;
import android.media.MediaRecorder;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import com.android.jacoustic.R;
import com.android.jacoustic.util.ToastUtil;

import java.io.File;

/**
 * Hold to record a voice comment to a file with MediaRecorder; release to hand the file and its
 * length in seconds to the listener. Sliding the finger up and away before releasing cancels, and
 * so does a recording shorter than MIN_SECONDS; a cancelled recording's file is deleted.
 */
public class AudioRecordButton extends Button {

    public interface AudioFinishRecorderListener {
        void onFinished(float seconds, String filePath);
    }

    /**
     * E.g. a tap of 400 ms gives 0.4 seconds, below 0.6, so it is dropped with a message and its
     * file deleted.
     */
    private static final float MIN_SECONDS = 0.6f;
    /** A finger this many pixels above the button wants to cancel. */
    private static final int DISTANCE_Y_CANCEL = 50;

    private AudioFinishRecorderListener mListener;
    private MediaRecorder mRecorder;
    private String mFilePath;
    private long mStartTime;
    private boolean mWantToCancel;

    private Dialog mDialog;
    private TextView mDialogText;

    public AudioRecordButton(Context context) {
        super(context);
        setText("按住 说话");
    }

    public AudioRecordButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        setText("按住 说话");
    }

    public void setAudioFinishRecorderListener(AudioFinishRecorderListener listener) {
        mListener = listener;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                startRecording();
                break;
            case MotionEvent.ACTION_MOVE:
                if (mRecorder != null) {
                    // Cancels when the finger is more than 50 px above the top or past either
                    // side; below the button still sends. E.g. y = -60 cancels and y = -40 does
                    // not, and moving back clears the flag.
                    setWantToCancel(event.getY() < -DISTANCE_Y_CANCEL || event.getX() < 0
                            || event.getX() > getWidth());
                }
                break;
            case MotionEvent.ACTION_UP:
                finishRecording(mWantToCancel);
                break;
            case MotionEvent.ACTION_CANCEL:
                finishRecording(true);
                break;
        }
        // Always consumes the event, so the button keeps getting the whole gesture after
        // ACTION_DOWN.
        return true;
    }

    private void startRecording() {
        File dir = new File(getContext().getCacheDir(), "voice");
        dir.mkdirs();
        mFilePath = new File(dir, System.currentTimeMillis() + ".amr").getAbsolutePath();
        mRecorder = new MediaRecorder();
        try {
            mRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
            mRecorder.setOutputFormat(MediaRecorder.OutputFormat.AMR_NB);
            mRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);
            mRecorder.setOutputFile(mFilePath);
            mRecorder.prepare();
            mRecorder.start();
        } catch (Exception e) {
            e.printStackTrace();
            // A failed setup releases the recorder and leaves mRecorder null, so the later MOVE
            // and UP events of this gesture do nothing.
            mRecorder.release();
            mRecorder = null;
            ToastUtil.showMessage("录音失败");
            return;
        }
        mStartTime = System.currentTimeMillis();
        showDialog();
        // Called after showDialog because setWantToCancel writes to mDialogText, which exists only
        // once the dialog has been built.
        setWantToCancel(false);
    }

    private void setWantToCancel(boolean wantToCancel) {
        mWantToCancel = wantToCancel;
        setText(wantToCancel ? "松开 取消" : "松开 结束");
        mDialogText.setText(wantToCancel ? "松开手指，取消发送" : "手指上滑，取消发送");
    }

    private void finishRecording(boolean cancel) {
        if (mRecorder == null) {
            return;
        }
        // Measured before stop, so stopping takes no part in the length; e.g. 1500 ms gives 1.5
        // seconds.
        float seconds = (System.currentTimeMillis() - mStartTime) / 1000f;
        try {
            mRecorder.stop();
        } catch (RuntimeException e) {
            // stop fails when nothing was recorded yet; the file is of no use then
            cancel = true;
        }
        mRecorder.release();
        mRecorder = null;
        mDialog.dismiss();
        setText("按住 说话");
        if (!cancel && seconds < MIN_SECONDS) {
            ToastUtil.showMessage("录音时间过短");
            cancel = true;
        }
        if (cancel) {
            new File(mFilePath).delete();
        } else if (mListener != null) {
            mListener.onFinished(seconds, mFilePath);
        }
    }

    private void showDialog() {
        if (mDialog == null) {
            mDialog = new Dialog(getContext());
            mDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            mDialog.setContentView(R.layout.dialog_manager);
            mDialogText = (TextView) mDialog.findViewById(R.id.recorder_dialogtext);
        }
        mDialog.show();
    }
}
