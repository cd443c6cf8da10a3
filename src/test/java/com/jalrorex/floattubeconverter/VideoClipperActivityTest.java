/*
 * Robolectric tests of the clipping screen, run on a fake video whose metadata reports 125900 ms.
 * The range bar must span whole seconds from 0 to 125, pins moved by touch must turn into start
 * and length extras, and the preview button must play a short stretch around the last moved pin,
 * then pause.
 */
package com.jalrorex.floattubeconverter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Looper;
import android.view.MotionEvent;
import android.widget.VideoView;

import com.appyvet.rangebar.RangeBar;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class VideoClipperActivityTest {

    private VideoClipperActivity activity;
    private RangeBar bar;

    @Before
    public void openOnAVideo() {
        File video = new File("/sdcard/clip.mp4");
        // Registers the duration for the file URI, so the activity's metadata lookup sees 125900
        // ms, which is 125 whole seconds.
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource(RuntimeEnvironment.getApplication(),
                Uri.fromFile(video)), MediaMetadataRetriever.METADATA_KEY_DURATION, "125900");
        activity = Robolectric.buildActivity(VideoClipperActivity.class,
                new Intent().putExtra("video_path", video.getPath())).setup().recreate().get();
        bar = activity.findViewById(R.id.rangebar);
    }

    private void touch(int second) {
        // Maps a second to an x inside the padded track, assuming 125 steps: second 10 on a 1000
        // px track with no padding gives x = 80. The down and up events at the same x move
        // whichever pin is nearer.
        float x = bar.getPaddingLeft() + second * (bar.getWidth() - bar.getPaddingLeft() - bar.getPaddingRight()) / 125f;
        bar.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, 10, 0));
        bar.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, x, 10, 0));
    }

    /** The preview starts at startsAt, and has paused or not once playback reaches reached. */
    private void assertPreview(VideoView video, int startsAt, int reached, boolean paused) {
        activity.findViewById(R.id.video_preview_button).performClick();
        // Idling runs the start of playback that the click posted.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(startsAt, video.getCurrentPosition());
        assertTrue(video.isPlaying());
        video.seekTo(reached);
        // Advancing the clock by one second lets the activity's delayed main-thread tasks run, so
        // a check on the playback position can react to the seek.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(paused, !video.isPlaying());
    }

    @Test
    public void barSpansTheVideoInWholeSeconds() {
        final List<String> labels = new ArrayList<>();
        bar.draw(new Canvas(Bitmap.createBitmap(bar.getWidth(), bar.getHeight(), Bitmap.Config.ARGB_8888)) {
            @Override
            public void drawText(String text, float x, float y, Paint paint) {
                labels.add(text);
            }
        });
        // The left pin at 0 and the right pin at 125 give the labels "0 min, 0 sec" and "2 min, 5
        // sec".
        assertEquals(Arrays.asList("0 min, 0 sec", "2 min, 5 sec"), labels);
    }

    @Test
    public void nextSendsTheRangeAndSkipSendsThePath() {
        // Second 10 lies nearer the left pin at 0, so the left pin moves; then 70 lies past the
        // midpoint 67.5 between pins 10 and 125, so the right pin moves.
        touch(10);
        touch(70);
        activity.findViewById(R.id.next_button).performClick();
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(TagsEditorActivity.class.getName(), next.getComponent().getClassName());
        // Pins 10 and 70 give start 00:00:10 and a length of 60 seconds, 00:01:00.
        assertEquals("00:00:10", next.getStringExtra("video_start"));
        assertEquals("00:01:00", next.getStringExtra("video_end"));
        assertEquals("/sdcard/clip.mp4", next.getStringExtra("video_path"));

        activity.findViewById(R.id.skip_button).performClick();
        // Skipping sends the path as the only extra, so ProcessorActivity converts the whole
        // video.
        assertEquals(Arrays.asList("video_path"),
                new ArrayList<>(shadowOf(activity).getNextStartedActivity().getExtras().keySet()));
    }

    @Test
    public void previewsPlayAroundTheMovedPin() {
        VideoView video = activity.findViewById(R.id.selectedVideoThumbNail);
        // 70 lies past the midpoint 62.5 of 0 and 125, so the right pin moves: playback starts 2 s
        // before it and pauses on reaching 70 s.
        touch(70);
        assertPreview(video, 68000, 69000, false);
        assertPreview(video, 68000, 70000, true);
        // 10 lies below the midpoint 35 of 0 and 70, so the left pin moves: playback starts
        // exactly there and pauses at 12 s.
        touch(10);
        assertPreview(video, 10000, 11000, false);
        assertPreview(video, 10000, 12000, true);
        // 60 lies past the midpoint 40 of 10 and 70, so the right pin moves to 60 and playback
        // starts at 58 s.
        touch(60);
        assertPreview(video, 58000, 59000, false);
        // After onDestroy, reaching the pin no longer pauses the video, so no pending check
        // outlives the screen.
        activity.onDestroy();
        video.seekTo(60000);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertTrue(video.isPlaying());
    }
}
