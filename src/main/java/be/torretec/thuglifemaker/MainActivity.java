/*
 * Shows the user's finished videos in a fragment and starts creation from a video the user picks.
 * The system picker's result is turned into a file path through Helper and passed to
 * CreateVideoActivity as an extra; when storage access is granted, the list is loaded again.
 */
package be.torretec.thuglifemaker;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Toast;

import be.torretec.thuglifemaker.helper.Helper;

/**
 * Hosts the user's videos list and starts a new video from a video the user picks.
 */
public class MainActivity extends Activity {

    private static final String TAG = "MainActivity";
    /**
     * Matches the picker's result to its request in onActivityResult.
     */
    private static final int PICK_VIDEO_REQUEST = 7;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        // Copies the app's sticker, watermark and sound files and fills their lists before any
        // screen uses them.
        Helper.loadAppData(getApplicationContext());

        // After a recreation the fragment manager restores the list, so it is added only on a
        // fresh start.
        if (savedInstanceState == null) {
            showVideosList();
        }

        findViewById(R.id.newVideoBtn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
                intent.setType("video/*");
                startActivityForResult(intent, PICK_VIDEO_REQUEST);
            }
        });
    }

    private void showVideosList() {
        // replace swaps out any list already shown, so calling this again after the permission
        // grant shows a single fresh list.
        getFragmentManager().beginTransaction()
                .replace(R.id.fragmentContainer, UserVideosFragment.newInstance())
                .commit();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == PICK_VIDEO_REQUEST && resultCode == RESULT_OK && data != null) {
            // A content URI is first copied into the temp folder, so CreateVideoActivity and
            // ffmpeg get a plain file path.
            String videoPath = Helper.getPathFromPickedUri(this, data.getData());
            Log.v(TAG, "Picked video: " + videoPath);
            // Null means the picked item could not be read or copied, so no creation screen opens.
            if (videoPath == null) {
                Toast.makeText(this, getString(R.string.cant_read_video), Toast.LENGTH_LONG).show();
                return;
            }
            Intent intent = new Intent(this, CreateVideoActivity.class);
            intent.putExtra(CreateVideoActivity.EXTRA_VIDEO_PATH, videoPath);
            startActivity(intent);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // The videos list asked for storage access: once granted it loads the list again.
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            showVideosList();
        }
    }
}
