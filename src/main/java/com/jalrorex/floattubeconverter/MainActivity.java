/*
 * First screen of the app: it asks the system for any video, turns the picked content URI into a
 * file path and opens the clipping screen with that path. It closes itself once the picker's
 * result has been handled.
 */
package com.jalrorex.floattubeconverter;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

/**
 * Asks the system picker for a video and opens VideoClipperActivity on its file path.
 */
public class MainActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Only on a fresh start: after recreation the picker launched earlier is still pending and
        // its result still reaches onActivityResult, so launching again would open a second
        // picker.
        if (savedInstanceState == null) {
            Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
            intent.setType("video/*");
            startActivityForResult(intent, 1);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled pick, another request code, or a URI that getPathFromUri cannot resolve
        // leaves path null, and then no screen is started.
        String path = requestCode == 1 && resultCode == RESULT_OK
                ? TagsEditorActivity.getPathFromUri(this, data.getData()) : null;
        if (path != null) {
            Intent nextScreen = new Intent(this, VideoClipperActivity.class);
            nextScreen.putExtra("video_path", path);
            startActivity(nextScreen);
        }
        // Finishing on every result keeps this screen off the back stack, so going back from the
        // clipper does not land on an empty activity.
        finish();
    }
}
