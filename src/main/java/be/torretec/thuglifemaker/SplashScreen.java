/*
 * Shows a splash screen with the app version and short fade and slide-in animations, then opens
 * MainActivity after a fixed wait and finishes itself. The wait runs on a separate thread, so the
 * UI thread stays free to draw the animations.
 */
package be.torretec.thuglifemaker;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.animation.DecelerateInterpolator;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import be.torretec.thuglifemaker.helper.Helper;

public class SplashScreen extends Activity {

    private RelativeLayout introScreen;
    private TextView splashLoadingText;
    private ImageView thugImageView;
    private TextView versionTextView;
    /**
     * Splash delay in milliseconds: 2*1000 = 2000, so MainActivity opens about two seconds after
     * onCreate.
     */
    private int sleep = 2*1000;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_splash_screen);

        versionTextView = (TextView)findViewById(R.id.versionName);
        splashLoadingText = (TextView)findViewById(R.id.splashLoadingText);

        String appVersion = Helper.getAppVersion(getApplicationContext());
        // Any value other than this marker text is shown after the "version" label; the marker
        // hides the label instead.
        if (!appVersion.equals("Unknow app version...")) {
            versionTextView.setText(getResources().getString(R.string.version) + " " + appVersion);
        }else {
            versionTextView.setVisibility(View.GONE);
        }

        introScreen = (RelativeLayout)findViewById(R.id.introScreen);
        introScreen.setVisibility(View.VISIBLE);

        thugImageView = (ImageView)findViewById(R.id.thugImageView);
        // The two animations run together for one second: the image moves from 100 pixels above
        // its place down to it, slowing near the end, while its alpha goes to 1.
        thugImageView.animate().alpha(1).setDuration(1000);
        thugImageView.setTranslationY(-100);
        thugImageView.animate().translationY(0).setDuration(1000).setInterpolator(new DecelerateInterpolator());

        splashLoadingText.animate().alpha(1).setDuration(2000);

        Thread timerThread = new Thread(){
            @Override
            public void run() {
                try{
                    // sleep(sleep) is Thread.sleep called with the activity's sleep field.
                    sleep(sleep);
                    // Back during the wait has left the app: it is not opened again
                    if (isFinishing()) return;
                    Intent intent = new Intent(getBaseContext(), MainActivity.class);
                    startActivity(intent);
                    finish();
                }catch(Exception e){}
            }
        };
        timerThread.start();

    }
}
