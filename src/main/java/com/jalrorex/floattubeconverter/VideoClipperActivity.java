/*
 * Shows a chosen video with its thumbnail, lets the user mark a clip on a range bar with one tick
 * per second, previews the clip edges, and passes the path and optional timing to
 * TagsEditorActivity. onCreate loads a banner ad, requests storage permission and reads the path.
 * initUI then sizes the bar from the video's metadata duration. The bar's listener records which
 * pin moved last in MOST_RECENTLY_CHANGED, and playVideo reads it to play two seconds from the
 * start pin, two seconds up to the end pin, or the plain video. One Handler runs the pause checks;
 * they are cleared before each preview and in onDestroy.
 */
package com.jalrorex.floattubeconverter;

import android.Manifest;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.media.MediaMetadataRetriever;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.provider.MediaStore;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v7.app.AppCompatActivity;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.VideoView;

import com.appyvet.rangebar.IRangeBarFormatter;
import com.appyvet.rangebar.RangeBar;
import com.jalrorex.floattubeconverter.helper.PermissionsManager;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;

import java.io.File;
import java.io.IOException;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

public class VideoClipperActivity extends AppCompatActivity {

    String selectedVideoPath;
    VideoView videoView;
    ImageButton playButton;
    Button skipButton;
    Button nextButton;
    RangeBar rangeBar;
    private AdView mAdView;

    PermissionsManager permissionsManager;
    private final Handler handler = new Handler();

    /**
     * With ticks from 0 at interval 1, a pin index equals its offset in whole seconds.
     */
    private int rangeBarRightPinIndex;
    private int rangeBarLeftPinIndex;

    /**
     * These stay null until the bar first reports a change, which launchNextActivityWithTiming
     * uses to tell whether a range was chosen.
     */
    private String rangeBarRightPinValue;
    private String rangeBarLeftPinValue;

    /**
     * Previous indices, compared in the listener to find which pin moved; equals against the int
     * arguments autoboxes them.
     */
    private Integer currentLeftPinIndex;
    private Integer currentRightPinIndex;

    private static String RANGE_START = "start";
    private static String RANGE_END = "end";
    private static String RANGE_BOTH = "both";
    /**
     * Static, so the value is shared by instances and outlives recreation; empty matches neither
     * pin, so playVideo takes the plain start branch.
     */
    private static String MOST_RECENTLY_CHANGED = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_video_clipper);
        mAdView = findViewById(R.id.adView);
        AdRequest adRequest = new AdRequest.Builder().build();
        mAdView.loadAd(adRequest);
        String[] permArr = new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE};
        permissionsManager = new PermissionsManager(this, permArr);

        if (!permissionsManager.checkPermission()) {
            ActivityCompat.requestPermissions(this, permArr, 2);
        }

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        if (savedInstanceState == null) {
            Bundle extras = getIntent().getExtras();
            if (extras == null) {
                selectedVideoPath = null;
            } else {
                selectedVideoPath = extras.getString("video_path");
            }
        } else {
            selectedVideoPath = savedInstanceState.getString("video_path");
        }
        videoView = findViewById(R.id.selectedVideoThumbNail);
        playButton = findViewById(R.id.video_preview_button);
        nextButton = findViewById(R.id.next_button);
        skipButton = findViewById(R.id.skip_button);
        rangeBar = findViewById(R.id.rangebar);
        initUI();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString("video_path", selectedVideoPath);
    }

    @Override
    protected void onDestroy() {
        // Drops pending pause checks so none runs against the view after destroy.
        handler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }

    private void initUI(){
        videoView.setVideoPath(selectedVideoPath);
        Bitmap thumbnail = ThumbnailUtils.createVideoThumbnail(selectedVideoPath, MediaStore.Images.Thumbnails.FULL_SCREEN_KIND );
        BitmapDrawable bitmapDrawable = new BitmapDrawable(getResources(), thumbnail);
        // The thumbnail serves as background so a frame shows before playback.
        videoView.setBackground(bitmapDrawable);

        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        retriever.setDataSource(this, Uri.fromFile(new File(selectedVideoPath)));
        String videoDurationInMilliSeconds = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
        try {
            retriever.release();
        } catch (IOException e) {
            // Only newer SDKs declare this.
        }
        // The long division drops the fraction before the float cast, e.g. 95,400 ms gives 95, so
        // the last part second cannot be selected.
        float videoDuration = Long.parseLong(videoDurationInMilliSeconds)/1000;
        currentLeftPinIndex = 0;
        currentRightPinIndex = (int)videoDuration;
        rangeBarRightPinIndex = (int)videoDuration;
        rangeBarLeftPinIndex = 0;
        // Ticks run 0 to the duration in seconds, step 1, matching the pin indices.
        rangeBar.setTickStart(0);
        rangeBar.setTickEnd(videoDuration);
        rangeBar.setTickInterval(1);
        formatRangeBarString();
        listenForRangeBarChange();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        permissionsManager.handlePermissionResult(requestCode, grantResults);

    }

    private void formatRangeBarString(){

        rangeBar.setFormatter(new IRangeBarFormatter() {
            @Override
            public String format(String value) {
                // The tick value is seconds; e.g. "95" becomes 95,000 ms, giving 1 minute and 95 -
                // 60 = 35 seconds, "1 min, 35 sec".
                Long tickValue = Long.parseLong(value)*1000;
                return String.format(Locale.UK, "%d min, %d sec",
                        TimeUnit.MILLISECONDS.toMinutes( tickValue),
                        TimeUnit.MILLISECONDS.toSeconds( tickValue) -
                                TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes( tickValue))
                );
            }
        });
    }

    private void listenForRangeBarChange(){

        rangeBar.setOnRangeBarChangeListener(new RangeBar.OnRangeBarChangeListener() {
            @Override
            public void onRangeChangeListener(RangeBar rangeBar, int leftPinIndex,
                                              int rightPinIndex, String leftPinValue, String rightPinValue) {
                // Only the left pin moved gives start, only the right gives end, and none or both
                // moved gives both; e.g. 0..95 to 10..95 is start.
                if(currentLeftPinIndex.equals(leftPinIndex) && currentRightPinIndex.equals(rightPinIndex)){
                    MOST_RECENTLY_CHANGED = RANGE_BOTH;
                } else if(!currentLeftPinIndex.equals(leftPinIndex) && currentRightPinIndex.equals(rightPinIndex)){
                    MOST_RECENTLY_CHANGED = RANGE_START;
                } else if(currentLeftPinIndex.equals(leftPinIndex) && !currentRightPinIndex.equals(rightPinIndex)){
                    MOST_RECENTLY_CHANGED = RANGE_END;
                } else {
                    MOST_RECENTLY_CHANGED = RANGE_BOTH;
                }
                rangeBarLeftPinValue = leftPinValue;
                rangeBarRightPinValue = rightPinValue;
                rangeBarLeftPinIndex = leftPinIndex;
                rangeBarRightPinIndex = rightPinIndex;
                // Stored after the comparison so the next event compares against this one.
                currentLeftPinIndex = rangeBarLeftPinIndex;
                currentRightPinIndex = rangeBarRightPinIndex;
            }
        });
    }

    public void launchNextActivityWithTiming(View view){
        // Both launch methods begin loading an interstitial before moving on.
        InterstitialAds.loadInterstitialAd(new InterstitialAd(this), this);
        long endAt;
        long startAt;
        // Without any bar change the whole video is used: start 0 and length equal to the view's
        // duration in seconds.
        if(rangeBarLeftPinValue != null && rangeBarRightPinValue != null){
            startAt = rangeBarLeftPinIndex;
            endAt = rangeBarRightPinIndex;
            // "video_end" carries the clip length, not the end position
            endAt = endAt - startAt;
        } else {
            startAt = 0;
            endAt = videoView.getDuration() / 1000;
        }
        // Splits seconds into hours, minutes and seconds, e.g. 3725 gives "01:02:05"; pins 10 and
        // 95 give start "00:00:10" and length "00:01:25".
        int enHours = (int)endAt/3600;
        int enMinutes = (int)(endAt % 3600)/60;
        int enSeconds = (int)(endAt % 60);
        int stHours = (int)startAt/3600;
        int stMinutes = (int)(startAt % 3600)/60;
        int stSeconds = (int)(startAt % 60);
        String start = String.format(Locale.UK, "%02d:%02d:%02d", stHours, stMinutes, stSeconds);
        String end = String.format(Locale.UK, "%02d:%02d:%02d", enHours, enMinutes, enSeconds);
        Intent nextScreen = new Intent(this, TagsEditorActivity.class);
        nextScreen.putExtra("video_start", start);
        nextScreen.putExtra("video_end", end);
        nextScreen.putExtra("video_path", selectedVideoPath);
        startActivity(nextScreen);
    }

    public void launchNextActivityWithoutTiming(View view){
        InterstitialAds.loadInterstitialAd(new InterstitialAd(this), this);
        // No timing extras are sent, so the tags screen gets null clip points.
        Intent nextScreen = new Intent(this, TagsEditorActivity.class);
        nextScreen.putExtra("video_path", selectedVideoPath);
        startActivity(nextScreen);
    }

    public void playVideo(View view){
        // Clearing first keeps a check left from an earlier preview from pausing this one.
        handler.removeCallbacksAndMessages(null);
        long videoPreviewDurationInMillis = 2000;
        if(MOST_RECENTLY_CHANGED.equals(RANGE_START)){
            playVideoFromStart(videoPreviewDurationInMillis);
        } else if(MOST_RECENTLY_CHANGED.equals(RANGE_END)){
            playVideoToEnd(videoPreviewDurationInMillis);
        } else {
            videoView.start();
        }
    }

    public void playVideoFromStart(final long playDuration){
        // At index 0 no seek happens, so playback resumes from the current position and pauses
        // once it passes 2 s.
        if(rangeBarLeftPinIndex != 0){
            videoView.seekTo(rangeBarLeftPinIndex*1000);
        }
        videoView.start();
        // The check runs once a second, so the pause can land up to a second after the limit. The
        // runnable stops reposting itself once it has paused the video.
        handler.post(new Runnable() {
            @Override
            public void run() {
                // With the left pin at 10 s, the pause comes once the position reaches 12,000 ms;
                // while the video is not yet playing the check keeps reposting.
                int time = videoView.getCurrentPosition();
                long videoStartPoint = rangeBarLeftPinIndex * 1000;
                long elapsedTime = time - videoStartPoint;
                if (videoView.isPlaying() && elapsedTime >= playDuration) {
                    videoView.pause();
                } else {
                    handler.postDelayed(this, 1000);
                }
            }
        });
    }

    public void playVideoToEnd(final long playDuration){
        // With the right pin at 95 s, this seeks to 93,000 ms and pauses once the position reaches
        // 95,000, checked once a second.
        Long endPt = (long)rangeBarRightPinIndex * 1000;
        int startAt = (int)(endPt - playDuration);
        videoView.seekTo(startAt);
        videoView.start();
        handler.post(new Runnable() {
            @Override
            public void run() {
                int time = videoView.getCurrentPosition();
                if (videoView.isPlaying() && time >= endPt) {
                    videoView.pause();
                } else {
                    handler.postDelayed(this, 1000);
                }
            }
        });
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Up finishes the activity and reports the item handled; other items go to the superclass.
        boolean retVal = true;
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                break;

            default:
                retVal = super.onOptionsItemSelected(item);
                break;
        }
        return retVal;
    }
}
