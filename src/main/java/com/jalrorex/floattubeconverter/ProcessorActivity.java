/*
 * Reads the clip range, tags, cover path and output name from the intent extras and turns them
 * into an ffmpeg argument list that writes into the public Music directory. onCreate fixes the
 * output file first, buildCommand assembles the arguments, and runCommand runs them on a
 * background thread until the process ends. Only the exit code crosses back to the UI thread,
 * where the progress bar is hidden and a saved or failed message is shown.
 */
package com.jalrorex.floattubeconverter;

import android.os.Bundle;
import android.os.Environment;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Converts the clip's audio to a tagged MP3 with ffmpeg. "video_end" is the clip's length.
 */
public class ProcessorActivity extends AppCompatActivity {

    private ProgressBar progressBar;
    private TextView statusView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_processor);
        progressBar = findViewById(R.id.progress_bar);
        statusView = findViewById(R.id.status_text);
        statusView.setText(R.string.converting);

        Bundle extras = getIntent().getExtras();
        File musicDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MUSIC);
        // Creates the Music folder before ffmpeg writes into it; a folder that already exists is
        // left as it is.
        musicDir.mkdirs();
        // The title without tags is a whole path, so only its last segment names the file.
        String fileName = new File(extras.getString("track_title")).getName();
        // Example: "song" becomes "song.mp3", while "/sdcard/Movies/clip.mp3" keeps its name and
        // gives clip.mp3.
        if (!fileName.endsWith(".mp3")) {
            fileName = fileName + ".mp3";
        }
        final File mp3File = new File(musicDir, fileName);
        final List<String> command = buildCommand(extras, mp3File);

        // runCommand blocks until ffmpeg exits, so it runs off the UI thread; the view changes
        // then go back through runOnUiThread because views may only be touched on the main thread.
        new Thread(new Runnable() {
            @Override
            public void run() {
                final int exitCode = runCommand(command);
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        progressBar.setVisibility(View.GONE);
                        statusView.setText(exitCode == 0
                                ? getString(R.string.saved_to, mp3File.getPath())
                                : getString(R.string.conversion_failed, exitCode));
                    }
                });
            }
        }).start();
    }

    private List<String> buildCommand(Bundle extras, File mp3File) {
        // -nostdin stops ffmpeg from reading standard input, and -y overwrites an existing MP3 of
        // the same name without asking.
        List<String> command = new ArrayList<>(Arrays.asList(getString(R.string.ffmpeg_program), "-nostdin", "-y"));
        String clipStart = extras.getString("video_start");
        String clipLength = extras.getString("video_end");
        // The range is applied only when both values are present. -ss before -i seeks the input to
        // the start, and -t caps the output at that duration: start 00:00:02 with length 00:00:03
        // gives the three seconds from second two to second five.
        if (clipStart != null && clipLength != null) {
            command.addAll(Arrays.asList("-ss", clipStart, "-t", clipLength));
        }
        command.addAll(Arrays.asList("-i", extras.getString("video_path")));
        String coverArtPath = extras.getString("cover_art_path");
        boolean hasTags = extras.getBoolean("has_tags");
        // With a cover, input 0 supplies the audio and input 1 the image, which is copied without
        // re-encoding; ID3v2.3 is requested for the tags. Otherwise -vn drops every video stream,
        // so only audio reaches the MP3.
        if (hasTags && coverArtPath != null) {
            command.addAll(Arrays.asList("-i", coverArtPath, "-map", "0:a", "-map", "1:0", "-c:v", "copy", "-id3v2_version", "3"));
        } else {
            command.add("-vn");
        }
        // Tags are written whenever has_tags is set, even without a cover; an extra that is absent
        // turns into the text "null" through string concatenation.
        if (hasTags) {
            command.addAll(Arrays.asList(
                    "-metadata", "title=" + extras.getString("track_title"),
                    "-metadata", "artist=" + extras.getString("artist_name"),
                    "-metadata", "album=" + extras.getString("album_title"),
                    "-metadata", "date=" + extras.getString("album_year"),
                    "-metadata", "track=" + extras.getString("track_number"),
                    "-metadata", "genre=" + extras.getString("genre")));
        }
        // ffmpeg takes the last bare argument as the output file, so the path must come after
        // every option.
        command.add(mp3File.getPath());
        return command;
    }

    /**
     * Merges stderr into stdout and reads it in 4 KB chunks until the end of the stream, then
     * waits for the exit code. A failure to start or an interrupt returns -1, which the screen
     * reports like any other non-zero code.
     */
    private static int runCommand(List<String> command) {
        try {
            Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
            InputStream output = process.getInputStream();
            byte[] buffer = new byte[4096];
            while (output.read(buffer) != -1) {
                // ffmpeg must never block on a full pipe.
            }
            return process.waitFor();
        } catch (IOException | InterruptedException e) {
            return -1;
        }
    }
}
