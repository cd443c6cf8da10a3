/*
 * Robolectric tests of the tag editor. The title must be prefilled from the video name, a picked
 * cover must be shown and passed on as a file path, and every tag must reach ProcessorActivity
 * under its own key. An empty title must block only the tagged path, and a refused storage
 * permission must close the screen.
 */
package com.jalrorex.floattubeconverter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.widget.EditText;
import android.widget.ImageView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;

@RunWith(RobolectricTestRunner.class)
public class TagsEditorActivityTest {

    private final String[] storage = {Manifest.permission.WRITE_EXTERNAL_STORAGE};

    /**
     * Grants storage write before building, so the screen starts with the permission held; the
     * video path and the 10 s start and 60 s length are what the clipper would send. recreate()
     * makes every check also hold after the activity has been rebuilt.
     */
    private TagsEditorActivity open() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(storage);
        return Robolectric.buildActivity(TagsEditorActivity.class, new Intent()
                .putExtra("video_path", "/sdcard/Movies/clip.mp4")
                .putExtra("video_start", "00:00:10")
                .putExtra("video_end", "00:01:00")).setup().recreate().get();
    }

    @Test
    public void saveSendsEveryTagUnderItsOwnKey() {
        Robolectric.setupContentProvider(MediaStoreProvider.class, "media");
        TagsEditorActivity activity = open();
        // The title field starts as the video's file name with mp3 in place of mp4:
        // /sdcard/Movies/clip.mp4 gives clip.mp3.
        assertEquals("clip.mp3", ((EditText) activity.findViewById(R.id.meta_track_title)).getText().toString());
        ImageView cover = activity.findViewById(R.id.meta_cover_art);
        Drawable placeholder = cover.getDrawable();
        Uri picked = Uri.parse("content://media/external/images/media/cover.png");
        // An 8x8 PNG is registered as the content behind the picked URI, so the activity can
        // decode a real image from it.
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, png);
        shadowOf(activity.getContentResolver()).registerInputStream(picked, new ByteArrayInputStream(png.toByteArray()));
        // Request code 1 is the image pick; the cover must then show a new drawable rather than
        // the placeholder.
        activity.onActivityResult(1, Activity.RESULT_OK, new Intent().setData(picked));
        assertNotNull(cover.getDrawable());
        assertNotSame(placeholder, cover.getDrawable());

        // Each field is filled with its own key's name, so a tag sent under the wrong key shows up
        // as a value mismatch.
        int[] fields = {R.id.meta_track_title, R.id.meta_artist_name, R.id.meta_album_title, R.id.meta_album_year,
                R.id.meta_track_number, R.id.meta_genre};
        String[] keys = {"track_title", "artist_name", "album_title", "album_year", "track_number", "genre"};
        for (int i = 0; i < fields.length; i++) {
            ((EditText) activity.findViewById(fields[i])).setText(keys[i]);
        }
        // null stands for the clicked view, which this handler does not need here.
        activity.launchNextActivityWithTags(null);
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(ProcessorActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(next.getBooleanExtra("has_tags", false));
        for (String key : keys) {
            assertEquals(key, next.getStringExtra(key));
        }
        // The cover URI resolves through MediaStoreProvider: cover.png becomes /sdcard/cover.png.
        assertEquals("/sdcard/cover.png", next.getStringExtra("cover_art_path"));
        assertEquals("/sdcard/Movies/clip.mp4", next.getStringExtra("video_path"));
        // The range extras from the clipper must pass through unchanged.
        assertEquals("00:00:10", next.getStringExtra("video_start"));
        assertEquals("00:01:00", next.getStringExtra("video_end"));
    }

    @Test
    public void emptyTitleIsRefusedOnSaveAndFallsBackOnSkip() {
        TagsEditorActivity activity = open();
        ((EditText) activity.findViewById(R.id.meta_track_title)).setText("");
        activity.launchNextActivityWithTags(null);
        assertEquals(activity.getString(R.string.title_is_empty_notify), ShadowToast.getTextOfLatestToast());
        // After the refusal no screen may have been started.
        assertNull(shadowOf(activity).getNextStartedActivity());

        // Skipping needs no title: it falls back to the video path with mp3 in place of mp4, and
        // ProcessorActivity keeps only its last segment.
        activity.launchNextActivityWithoutTags(null);
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertFalse(next.getBooleanExtra("has_tags", true));
        assertEquals("/sdcard/Movies/clip.mp3", next.getStringExtra("track_title"));
    }

    @Test
    public void refusedStorageClosesTheScreen() {
        TagsEditorActivity activity = open();
        // Request code 2 with a granted result must leave the screen open.
        activity.onRequestPermissionsResult(2, storage, new int[] {PackageManager.PERMISSION_GRANTED});
        assertFalse(activity.isFinishing());

        // A single denied result is enough to show the toast and finish.
        activity.onRequestPermissionsResult(2, storage, new int[] {PackageManager.PERMISSION_DENIED});
        assertEquals(activity.getString(R.string.storage_permission_needed), ShadowToast.getTextOfLatestToast());
        assertTrue(activity.isFinishing());
    }
}
