/*
 * Robolectric tests of MainActivity's round trip through the system picker. A picked content URI
 * must open the clip screen with the resolved file path, while a cancelled or unresolvable pick
 * must start nothing; in both cases the activity must finish.
 */
package com.jalrorex.floattubeconverter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void pickedVideoOpensTheClipScreen() {
        Robolectric.setupContentProvider(MediaStoreProvider.class, "media");
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        ShadowActivity shadow = shadowOf(activity);
        // The first started activity is the picker launched from onCreate, and taking it from the
        // queue means the next read returns only what the result started.
        Intent picker = shadow.getNextStartedActivity();
        assertEquals(Intent.ACTION_GET_CONTENT, picker.getAction());
        assertEquals("video/*", picker.getType());

        // Delivers the pick as a result of that same picker intent, so it reaches onActivityResult
        // with the request code the activity used.
        shadow.receiveResult(picker, Activity.RESULT_OK,
                new Intent().setData(Uri.parse("content://media/external/video/media/clip.mp4")));

        Intent next = shadow.getNextStartedActivity();
        assertEquals(VideoClipperActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("/sdcard/clip.mp4", next.getStringExtra("video_path"));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void cancelledOrUnreadablePickFinishes() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        ShadowActivity shadow = shadowOf(activity);
        // The cancel covers a refused pick; the direct call covers a URI whose authority has no
        // registered provider, for which the test expects no path to come back.
        shadow.receiveResult(shadow.getNextStartedActivity(), Activity.RESULT_CANCELED, null);
        activity.onActivityResult(1, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://gone/1")));

        // The picker was already taken from the queue, so null here means neither result started a
        // screen.
        assertNull(shadow.getNextStartedActivity());
        assertTrue(activity.isFinishing());
    }
}
