/*
 * Collects tag fields and an optional cover image for a video chosen on the previous screen, then
 * starts ProcessorActivity with them. onCreate takes the video path and clip start and end from
 * the saved state on recreation, otherwise from the launch extras. It then prefills the title from
 * the file name and wires both cover views to an image picker. The picker's result comes back
 * through onActivityResult and is resolved to a file path by getPathFromUri. The two launch
 * methods forward the same path and timing, with a has_tags flag telling the processor whether tag
 * extras were sent.
 */
package com.jalrorex.floattubeconverter;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.annotation.NonNull;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.app.ActivityCompat;
import android.support.v7.app.AppCompatActivity;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Toast;

import com.jalrorex.floattubeconverter.helper.PermissionsManager;

public class TagsEditorActivity extends AppCompatActivity {

    /**
     * Handles the write-storage check; the grant result is passed to it in
     * onRequestPermissionsResult.
     */
    private PermissionsManager permissionsManager;

    /**
     * The path and the two clip points are only passed through to ProcessorActivity; the clip
     * points stay null when the previous screen sent no timing.
     */
    private String selectedVideoPath;
    /**
     * Stays null until an image is picked, or if the picked URI has no file path.
     */
    private String coverArtPath;
    private String clipStartPoint;
    private String clipEndPoint;

    private EditText trackTitleET;
    private EditText albumTitleET;
    private EditText artistNameET;
    private EditText trackNumberET;
    private EditText albumYearET;
    private EditText genreET;

    private ImageView coverArtView;
    private FloatingActionButton coverArtChooser;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_tags_editor);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        String[] permArr = new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE};
        permissionsManager = new PermissionsManager(this, permArr);

        // The request is asynchronous, so setup continues whether or not permission is later
        // granted.
        if (!permissionsManager.checkPermission()) {
            ActivityCompat.requestPermissions(this, permArr, 2);
        }

        coverArtChooser = findViewById(R.id.meta_cover_art_chooser);

        coverArtView = findViewById(R.id.meta_cover_art);
        trackTitleET = findViewById(R.id.meta_track_title);
        albumTitleET = findViewById(R.id.meta_album_title);
        artistNameET = findViewById(R.id.meta_artist_name);
        trackNumberET = findViewById(R.id.meta_track_number);
        albumYearET = findViewById(R.id.meta_album_year);
        genreET = findViewById(R.id.meta_genre);

        // Saved state wins on recreation so the values survive rotation; with no extras at all,
        // all three stay null.
        if (savedInstanceState == null) {
            Bundle extras = getIntent().getExtras();
            if (extras == null) {
                selectedVideoPath = null;
            } else {
                selectedVideoPath = extras.getString("video_path");
                clipStartPoint = extras.getString("video_start");
                clipEndPoint = extras.getString("video_end");
            }
        } else {
            selectedVideoPath = savedInstanceState.getString("video_path");
            clipStartPoint = savedInstanceState.getString("video_start");
            clipEndPoint = savedInstanceState.getString("video_end");
        }

        initUI();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Keys match the ones read back in onCreate.
        outState.putString("video_path", selectedVideoPath);
        outState.putString("video_start", clipStartPoint);
        outState.putString("video_end", clipEndPoint);
    }

    private void initUI() {
        if (selectedVideoPath != null) {
            // Takes the text after the last slash and swaps every "mp4", e.g.
            // "/sdcard/Movies/clip.mp4" gives "clip.mp3". With no slash, lastIndexOf gives -1, so
            // the whole string is used.
            String mp3File = selectedVideoPath.substring(selectedVideoPath.lastIndexOf("/") + 1).replace("mp4", "mp3");
            trackTitleET.setText(mp3File);
        }

        // One listener serves both the button and the image, so tapping either opens the picker.
        CoverArtChooserListener artChooserListener = new CoverArtChooserListener();
        coverArtChooser.setOnClickListener(artChooserListener);
        coverArtView.setOnClickListener(artChooserListener);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request code 1 matches CoverArtChooserListener; a cancelled pick leaves the earlier
        // cover path and image as they were.
        if (resultCode == RESULT_OK) {
            if (requestCode == 1) {
                Uri selectedImageUri = data.getData();
                // The image view is set from the URI itself, so it can show a picture even when
                // coverArtPath comes back null.
                coverArtPath = getPathFromUri(this, selectedImageUri);
                coverArtView.setImageURI(selectedImageUri);
            }
        }
    }

    /**
     * Resolves a content URI to the file path in the media store's DATA column. Returns null when
     * the query yields no cursor, no row or no such column.
     */
    static String getPathFromUri(Context context, Uri contentUri) {
        String res = null;
        String[] proj = { MediaStore.Images.Media.DATA };
        Cursor cursor = context.getContentResolver().query(contentUri, proj, null, null, null);
        if(cursor == null) {
            return null;
        }
        int column_index = cursor.getColumnIndex(MediaStore.Images.Media.DATA);
        // moveToFirst is false for an empty result; only the first row is read.
        if(column_index >= 0 && cursor.moveToFirst()) {
            res = cursor.getString(column_index);
        }
        // Closed on every path after a cursor was obtained; the null return above has nothing to
        // close.
        cursor.close();

        return res;
    }

    public void launchNextActivityWithoutTags(View view) {
        String trackTitle;
        // An empty field falls back to the whole video path with "mp4" swapped, so this title
        // keeps the directories, unlike the prefilled one.
        if (trackTitleET.getText().toString().equals("")) {
            trackTitle = selectedVideoPath.replace("mp4", "mp3");
        } else {
            trackTitle = trackTitleET.getText().toString();
        }

        Intent nextScreen = new Intent(this, ProcessorActivity.class);
        // Only the title goes with the timing and path here; no other tag extras are added.
        nextScreen.putExtra("has_tags", false);
        nextScreen.putExtra("track_title", trackTitle );
        nextScreen.putExtra("video_path", selectedVideoPath);
        nextScreen.putExtra("video_start", clipStartPoint);
        nextScreen.putExtra("video_end", clipEndPoint);
        startActivity(nextScreen);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Up finishes this activity, which returns to the screen below it, and reports the item as
        // handled.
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

    public void launchNextActivityWithTags(View view) {
        String trackTitle = trackTitleET.getText().toString();
        String albumTitle = albumTitleET.getText().toString();
        String albumYear = albumYearET.getText().toString();
        String artistName = artistNameET.getText().toString();
        String trackNumber = trackNumberET.getText().toString();
        String genre = genreET.getText().toString();

        // Only the title is required; the other fields are sent even when empty, and
        // cover_art_path may be null.
        if (trackTitle.equals("")) {
            Toast.makeText(this, getString(R.string.title_is_empty_notify), Toast.LENGTH_SHORT).show();
        } else {
            Intent nextScreen = new Intent(this, ProcessorActivity.class);
            nextScreen.putExtra("has_tags", true);
            nextScreen.putExtra("track_title", trackTitle);
            nextScreen.putExtra("artist_name", artistName);
            nextScreen.putExtra("album_title", albumTitle);
            nextScreen.putExtra("album_year", albumYear);
            nextScreen.putExtra("track_number", trackNumber);
            nextScreen.putExtra("genre", genre);
            nextScreen.putExtra("cover_art_path", coverArtPath);
            nextScreen.putExtra("video_path", selectedVideoPath);
            nextScreen.putExtra("video_start", clipStartPoint);
            nextScreen.putExtra("video_end", clipEndPoint);
            startActivity(nextScreen);
        }
    }

    /**
     * Uses the enclosing activity's startActivityForResult, so the result lands in
     * onActivityResult with code 1.
     */
    private class CoverArtChooserListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            Intent intent = new Intent();
            // ACTION_GET_CONTENT with an image MIME type lets any app that offers images answer.
            intent.setType("image/*");
            intent.setAction(Intent.ACTION_GET_CONTENT);
            startActivityForResult(intent,1);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        // Only the request code and results are forwarded; the permissions array is not used.
        permissionsManager.handlePermissionResult(requestCode, grantResults);
    }
}
