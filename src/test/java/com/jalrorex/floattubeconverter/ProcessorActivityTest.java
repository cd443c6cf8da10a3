/*
 * End-to-end tests that build real media with the ffmpeg command-line tool, run ProcessorActivity
 * on it, and inspect the resulting MP3 with ffprobe; both tools must be on the PATH of the machine
 * running the tests. Each test makes its inputs in a temporary folder, waits for the background
 * conversion to end, then checks the status text and probes the file's duration, tags and streams.
 */
package com.jalrorex.floattubeconverter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.Scanner;

@RunWith(RobolectricTestRunner.class)
public class ProcessorActivityTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * Runs a command and reads all of its merged output as one token (the \A delimiter never
     * matches inside the text), then fails the test on a non-zero exit with that output as the
     * message. A command that prints nothing makes next() throw.
     */
    private static String run(String... command) throws Exception {
        Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
        String output = new Scanner(process.getInputStream()).useDelimiter("\\A").next();
        assertEquals(output, 0, process.waitFor());
        return output;
    }

    private String video() throws Exception {
        String video = new File(folder.getRoot(), "clip.mp4").getPath();
        // Ten seconds of a 440 Hz tone muxed with a blue 160x120 picture, encoded as H.264 and
        // AAC; -shortest ends the file when the shorter input ends.
        run("ffmpeg", "-f", "lavfi", "-i", "sine=frequency=440:duration=10", "-f", "lavfi", "-i",
                "color=c=blue:s=160x120:d=10", "-shortest", "-c:v", "libx264", "-c:a", "aac", video);
        return video;
    }

    private String convert(Intent intent) throws InterruptedException {
        ProcessorActivity activity = Robolectric.buildActivity(ProcessorActivity.class, intent).setup().get();
        // Polls up to 300 times with 100 ms sleeps, about 30 seconds, idling the main looper on
        // each pass so the posted UI update can run and hide the progress bar. Once the limit is
        // reached, whatever status is on screen is returned.
        for (int i = 0; i < 300 && activity.findViewById(R.id.progress_bar).getVisibility() == View.VISIBLE; i++) {
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idle();
        }
        return ((TextView) activity.findViewById(R.id.status_text)).getText().toString();
    }

    private static String probeSaved(String status, String name, double seconds) throws Exception {
        File mp3 = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MUSIC), name);
        // The status must equal the saved_to text exactly, so this expects that string to read
        // "Saved to " followed by the path.
        assertEquals("Saved to " + mp3.getPath(), status);
        String info = run("ffprobe", "-v", "error", "-show_entries", "format=duration:format_tags:stream=codec_name",
                "-of", "default=nw=1", mp3.getPath());
        // The regex keeps only the number after duration= in ffprobe's key=value output; the MP3
        // must be within 0.2 seconds of the expected length, for example between 2.8 and 3.2 for a
        // three-second clip.
        assertTrue(info, Math.abs(Double.parseDouble(info.replaceAll("(?s).*duration=([0-9.]+).*", "$1")) - seconds) < 0.2);
        return info;
    }

    @Test
    public void clipWithTagsAndCover() throws Exception {
        String cover = new File(folder.getRoot(), "cover.png").getPath();
        // A single red 64x64 frame saved as PNG serves as the cover image.
        run("ffmpeg", "-f", "lavfi", "-i", "color=c=red:s=64x64", "-frames:v", "1", cover);
        // Start 00:00:02 and length 00:00:03 should give a three-second MP3 named after the title,
        // song.mp3.
        String status = convert(new Intent().putExtra("has_tags", true).putExtra("track_title", "song")
                .putExtra("artist_name", "Artist").putExtra("album_title", "Album").putExtra("album_year", "2020")
                .putExtra("track_number", "3").putExtra("genre", "Jazz").putExtra("cover_art_path", cover)
                .putExtra("video_path", video()).putExtra("video_start", "00:00:02").putExtra("video_end", "00:00:03"));

        String info = probeSaved(status, "song.mp3", 3);
        for (String tag : new String[] {"title=song", "artist=Artist", "album=Album", "date=2020", "track=3",
                "genre=Jazz", "codec_name=png"}) {
            assertTrue(info, info.contains(tag));
        }
    }

    @Test
    public void wholeAudioWithoutTags() throws Exception {
        String video = video();
        // The title is the video's whole path with mp4 replaced by mp3, so only its last segment,
        // clip.mp3, names the output; with no range given, the full ten seconds are expected.
        String status = convert(new Intent().putExtra("has_tags", false)
                .putExtra("track_title", video.replace("mp4", "mp3")).putExtra("video_path", video));

        String info = probeSaved(status, "clip.mp3", 10);
        // No title or artist tags may appear, and no H.264 stream, because -vn dropped the video.
        assertFalse(info, info.contains("TAG:title") || info.contains("TAG:artist") || info.contains("codec_name=h264"));
    }

    @Test
    public void missingVideoFails() throws Exception {
        // ffmpeg cannot open a missing input and exits with a non-zero code; the pattern accepts
        // any non-zero code, including the -1 that runCommand returns when the process fails to
        // start.
        String status = convert(new Intent().putExtra("has_tags", false).putExtra("track_title", "gone")
                .putExtra("video_path", new File(folder.getRoot(), "gone.mp4").getPath()));
        assertTrue(status, status.matches("Conversion failed \\(exit code -?[1-9].*"));
    }
}
