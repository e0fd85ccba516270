/*
 * Shows a splash image that fades in over one second, then asks for a fixed set of runtime
 * permissions through TedPermission, either on the first touch or five seconds after the fade
 * ends. The isClicked flag lets only one of those two paths make the request. On the grant
 * callback the Moongory activity starts; on denial a toast lists the denied permissions and the
 * splash finishes.
 */
package com.dravelor.nambukeco;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.MotionEvent;
import android.view.Window;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.ImageView;
import android.widget.Toast;

import com.gun0912.tedpermission.PermissionListener;
import com.gun0912.tedpermission.TedPermission;

import java.util.ArrayList;

public class Splash extends Activity {

    /**
     * Set by the first touch; both the touch handler and the delayed runnable test it.
     */
    private boolean isClicked = false;

    private ImageView splash;

    private Handler handler = new Handler();

    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.splash);

        // Fades the image from fully transparent to fully opaque; the end callback schedules the
        // delayed check.
        AlphaAnimation ani = new AlphaAnimation(0, 1);
        ani.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                // The delayed check fires 5000 ms after the 1000 ms fade ends. It is skipped if a
                // touch already started the check, and dropped when the splash is destroyed.
                handler.postDelayed(new Runnable() {
                    public void run() {
                        if(!isClicked) {
                            checkPermission();
                        }
                    }
                }, 5000);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });
        ani.setDuration(1000);
        splash = (ImageView)findViewById(R.id.splash);
        splash.startAnimation(ani);

    }

    public boolean onTouchEvent(MotionEvent event) {

        if(event.getAction() == MotionEvent.ACTION_DOWN && !isClicked) {
            // Setting isClicked first stops the delayed runnable, and later touches, from asking
            // for permissions a second time.
            isClicked = true;
            checkPermission();
        }

        return super.onTouchEvent(event);

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Passing null removes every pending runnable and message on this handler.
        handler.removeCallbacksAndMessages(null);
    }

    /**
     * Receives TedPermission's outcome: the grant path opens Moongory, the denial path shows the
     * denied permission names in a short toast and closes this activity.
     */
    PermissionListener permissionlistener = new PermissionListener() {
        @Override
        public void onPermissionGranted() {
            Intent intent = new Intent(Splash.this, Moongory.class);
            startActivity(intent);
        }

        @Override
        public void onPermissionDenied(ArrayList<String> deniedPermissions) {
            Toast.makeText(Splash.this, "아래의 권한이 없어서 종료됩니다.\n"+deniedPermissions.toString(), Toast.LENGTH_SHORT).show();
            finish();
        }
    };

    /**
     * Asks for the nine listed permissions, with a denial message pointing to the settings screen,
     * then calls finish on the splash as soon as check() returns; the outcome arrives later
     * through permissionlistener.
     */
    public void checkPermission() {
        TedPermission.with(this)
                .setPermissionListener(permissionlistener)
                .setDeniedMessage("If you reject permission,you can not use this service\n\nPlease turn on permissions at [Setting] > [Permission]")
                .setPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE,Manifest.permission.READ_EXTERNAL_STORAGE,Manifest.permission.INTERNET,
                        Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION,Manifest.permission.CAMERA
                        ,Manifest.permission.READ_CONTACTS,Manifest.permission.WRITE_CONTACTS,Manifest.permission.READ_PHONE_STATE)
                .check();
        finish();
    }
}
