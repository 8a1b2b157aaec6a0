/*
 * A single JUnit test that runs the app under Robolectric from its launch intent. Each round
 * builds the Activity named by the current intent, lets the main looper and real time pass, and
 * waits for the next Activity the app starts. It saves a numbered PNG of the current screen, and
 * the round repeats until no new Activity is started. `idle` steps the looper in 5 ms slices with
 * real sleeps in between, so work on other threads can post its results.
 */
package com.evvidor.melonclient.host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

import melonserver.MelonServer;

/**
 * The start: launches the app from its manifest's launcher under Robolectric (the Android host
 * here), against the stand-in Melon server, follows each Activity that gets started, prints its
 * name and writes its screen to target/screens/.
 * Run: mvn -q -B test -Dtest=Start
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class Start {

	@Test
	public void start() throws Exception {
		// The server and the fake device are started before the app is built, so its first
		// Activity finds them ready.
		MelonServer.start();
		Device.start();
		Application app = RuntimeEnvironment.getApplication();
		Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		File screens = new File("target/screens");
		screens.mkdirs();
		// `n` numbers the screen files in the order the screens were reached, e.g. "1-Splash.png"
		// for a first Activity named Splash.
		for (int n = 1; intent != null; n++) {
			Class<? extends Activity> cls = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
			Activity activity = Robolectric.buildActivity(cls, intent).setup().get();
			System.out.println("started " + cls.getName());
			idle(500);
			intent = null;
			// Polls for up to 200 × 50 ms, i.e. 10 seconds, after the first 500 ms; a null intent
			// ends the outer loop.
			for (int i = 0; i < 200 && intent == null; i++) {
				idle(50);
				intent = shadowOf(app).getNextStartedActivity();
			}
			save(activity.getWindow().getDecorView(), new File(screens, n + "-" + cls.getSimpleName() + ".png"));
		}
	}

	/** Lets time pass on the main looper as it would on a phone, which handles each message at once. */
	public static void idle(long millis) throws InterruptedException {
		// 500 ms becomes 100 slices of 5 ms.
		for (long passed = 0; passed < millis; passed += 5) {
			Thread.sleep(5);
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(5));
		}
	}

	public static void save(View view, File file) throws Exception {
		// The view must already be laid out: a zero width or height makes `createBitmap` throw.
		Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
		view.draw(new Canvas(bitmap));
		try (FileOutputStream out = new FileOutputStream(file)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("screen " + file);
	}
}
