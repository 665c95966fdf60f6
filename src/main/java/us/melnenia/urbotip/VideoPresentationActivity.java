/*
 * Plays a video bundled as a raw resource in a VideoView and finishes the activity when playback
 * completes.
 */
package us.melnenia.urbotip;

import android.app.Activity;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.widget.VideoView;

/**
 * Plays the app's presentation video, opened from the login pager, and closes when it ends.
 */
public class VideoPresentationActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_video_presentation);

        VideoView videoView = (VideoView) findViewById(R.id.videoView);
        videoView.setVideoURI(Uri.parse("android.resource://" + getPackageName() + "/" + R.raw.presentation));
        videoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                // Finishing returns the user to whichever screen started this activity.
                finish();
            }
        });
        videoView.start();
    }
}
