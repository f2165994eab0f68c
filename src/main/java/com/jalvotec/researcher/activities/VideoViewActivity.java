/*
 * Plays a video from the url extra full screen, closing itself when the user taps close, cancels
 * the loading dialog, playback ends, or the player reports an error. A cancelable progress dialog
 * stays up until the first video frame renders. Once the player is prepared the activity starts
 * playback and samples the position every 250 ms while playing. onStop saves the last sampled
 * position through AnalyticsPrefs.
 */
package com.jalvotec.researcher.activities;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.widget.MediaController;
import android.widget.VideoView;

import com.jalvotec.researcher.R;
import com.jalvotec.researcher.utils.AnalyticsPrefs;

public class VideoViewActivity extends BaseScioAwareActivity {

    private VideoView videoView;
    private int duration;
    private ProgressDialog progressDialog;

    /**
     * Created in onCreate on the main thread, so the position sampler runs there alongside the
     * VideoView calls.
     */
    private Handler handler;
    private AnalyticsPrefs analyticsPrefs;
    /**
     * Last position in milliseconds taken by the sampler; it stays 0 if playback never starts, and
     * that 0 is what onStop saves.
     */
    private int currentPosition;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        handler = new Handler();
        analyticsPrefs = new AnalyticsPrefs(this);

        // Get url from intent
        String url = getIntent().getStringExtra("url");

        // Create video view
        setContentView(R.layout.activity_videoview_main);
        getTitleBarView().setVisibility(View.GONE);

        videoView = (VideoView) viewById(R.id.VideoView);
        viewById(R.id.close).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        progressDialog = new ProgressDialog(this);

        progressDialog.setTitle(getString(R.string.video_please_wait_title));
        progressDialog.setMessage(getString(R.string.video_please_wait_message));
        progressDialog.setIndeterminate(false);
        // Cancelling the dialog, for example with back while loading, finishes the activity.
        progressDialog.setCancelable(true);
        progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            public void onCancel(DialogInterface dialog) {
                finish();
            }
        });
        progressDialog.show();

        try {
            MediaController mediacontroller = new MediaController(this);
            mediacontroller.setAnchorView(videoView);

            // Uri.parse throws on a null url, and the catch below turns that into finish().
            Uri uri = Uri.parse(url);

            videoView.setMediaController(mediacontroller);
            videoView.setVideoURI(uri);

            videoView.setOnErrorListener(new MediaPlayer.OnErrorListener() {
                @Override
                public boolean onError(MediaPlayer mediaPlayer, int i, int i1) {
                    finish();
                    return true;
                }
            });

            videoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer mediaPlayer) {
                    finish();
                }
            });

            videoView.requestFocus();
            videoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                @Override
                public void onPrepared(MediaPlayer mediaPlayer) {

                    duration = videoView.getDuration();

                    // Registered only after preparation; the dialog and background are cleared on
                    // the rendering-start event, when frames are actually visible, not merely on
                    // prepare.
                    videoView.setOnInfoListener(new MediaPlayer.OnInfoListener() {
                        @Override
                        public boolean onInfo(MediaPlayer mediaPlayer, int i, int i1) {
                            if (i == MediaPlayer.MEDIA_INFO_VIDEO_RENDERING_START) {
                                // close loading
                                if (progressDialog != null && progressDialog.isShowing()) {
                                    progressDialog.dismiss();
                                }

                                videoView.setBackgroundColor(Color.TRANSPARENT);

                                return true;
                            }

                            return false;
                        }
                    });
                    videoView.start();

                    // Reschedules itself every 250 ms while playing; once isPlaying is false it
                    // stops and currentPosition keeps the last sample. It is posted only from
                    // onPrepared, so resuming through the controller does not restart it.
                    final Runnable dataUpdater = new Runnable() {
                        @Override
                        public void run() {
                            currentPosition = videoView.getCurrentPosition();
                            if (videoView.isPlaying()) {
                                handler.postDelayed(this, 250);
                            }
                        }
                    };
                    handler.post(dataUpdater);
                }
            });
        } catch (Exception e) {
            Log.d("Error", e.getMessage());
            finish();
        }
    }

    /**
     * Dismisses and drops the dialog so it does not outlive the activity's window, then records
     * the position; this runs on every stop, so a later stop overwrites the saved value.
     */
    @Override
    protected void onStop() {
        // make sure you dismiss progress dialog
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
            progressDialog = null;
        }

        analyticsPrefs.setOnboardingVideoWatchedDuration(currentPosition);

        super.onStop();
    }
}
