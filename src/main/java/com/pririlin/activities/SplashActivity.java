/*
 * Shows a splash screen that fades in the layout and logo, then moves on after about two seconds,
 * or sooner if the screen is touched. A background thread polls the shared running flag, which a
 * touch clears to end the wait. When the wait ends, the activity finishes. Unless onDestroy has
 * cleared active, it opens the pending-tutor screen or the tab screen when a profile exists, and
 * otherwise the startup screen.
 */
package com.pririlin.activities;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.MotionEvent;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.pririlin.R;
import com.pririlin.TabActivity;
import com.pririlin.activities.intro.PendingTutorActivity;
import com.pririlin.activities.intro.StartupActivity;
import com.pririlin.content_provider.PririlinProviderDao;

public class SplashActivity extends AppCompatActivity {
	protected boolean running = true;
	protected int splashDelay = 2000;
	boolean active = true;

	@Override
	public void onCreate (Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_splash);

		this.active = true;

		// Fade in layout
		Animation animation = AnimationUtils.loadAnimation(this, R.anim.alpha);
		animation.reset();

		RelativeLayout splashLayout = (RelativeLayout) findViewById(R.id.splash_layout);
		splashLayout.clearAnimation();
		splashLayout.startAnimation(animation);

		// Fade in logo
		Animation logoAnimation = AnimationUtils.loadAnimation(this, R.anim.alpha_long);
		logoAnimation.reset();
		ImageView logo = (ImageView) findViewById(R.id.splash_logo);
		logo.clearAnimation();
		logo.startAnimation(logoAnimation);


		Thread splashTread = new Thread() {
			@Override
			public final void run() {

				int waited = 0;
				try {
					while (running && (waited < splashDelay)) {
						// Sleeping in 100 ms steps lets a touch end the wait within one step, and
						// waited grows only while running, so 20 steps reach the 2000 ms delay.
						sleep(100);
						if(running) {
							waited += 100;
						}
					}
				} catch(InterruptedException e) {
					// do nothing
				} finally {
					finish();
					if(active) {
						if (PririlinProviderDao.hasProfile(getApplicationContext())) {
							Intent intent;
							if (PririlinProviderDao.getProfile(getApplicationContext()).isPendingTutor()) {
								intent = new Intent(getApplicationContext(), PendingTutorActivity.class);
							} else {
								intent = new Intent(getApplicationContext(), TabActivity.class);
							}
							// Clearing the task makes the chosen screen the new root, so Back does
							// not return to the splash.
							intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_NEW_TASK);
							startActivity(intent);
						} else {
							startActivity(new Intent(getApplicationContext(), StartupActivity.class));
						}
					}
				}
			}
		};
		splashTread.start();
	}

	@Override
	public boolean onTouchEvent(MotionEvent evt) {
		// Only the initial press stops the wait, and returning true consumes every touch event.
		if(evt.getAction() == MotionEvent.ACTION_DOWN) {
			running = false;
		}
		return true;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Stops the thread from opening a next screen once the activity has been destroyed.
		this.active = false;
	}


	@Override
	public void onPause() {
		super.onPause();
		overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
	}
}
