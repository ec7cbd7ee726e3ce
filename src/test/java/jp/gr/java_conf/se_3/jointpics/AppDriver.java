package jp.gr.java_conf.se_3.jointpics;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowPausedAsyncTask;

/** Test helper: drives MainActivity as a user would. Tasks run at once on the calling thread. */
class AppDriver {
	final ActivityController<MainActivity> controller;
	final MainActivity activity;

	AppDriver() {
		// AsyncTask work then runs on the calling thread as soon as it is executed, so tests never
		// wait for a background thread.
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		controller = Robolectric.buildActivity(MainActivity.class).setup();
		activity = controller.get();
		// Drains the fragment transactions that onCreate posted, so the Setting screen exists
		// before any test step.
		idle();
	}

	Global global() {
		return (Global) activity.getApplication();
	}

	static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	void tab(int buttonId) {
		activity.findViewById(buttonId).performClick();
		idle();
	}

	/** The edit grid's button for cell (x, y), or null. */
	ImageButton cell(int x, int y) {
		return findCell((ViewGroup) activity.findViewById(R.id.edit_table), x, y);
	}

	/**
	 * Walks nested groups depth first. Every ImageButton in the table must carry a Bundle tag with
	 * "x" and "y", or this throws.
	 */
	private static ImageButton findCell(ViewGroup group, int x, int y) {
		for (int i = 0; i < group.getChildCount(); i++) {
			View v = group.getChildAt(i);
			if (v instanceof ImageButton) {
				Bundle b = (Bundle) v.getTag();
				if (b.getInt("x") == x && b.getInt("y") == y) {
					return (ImageButton) v;
				}
			} else if (v instanceof ViewGroup) {
				ImageButton found = findCell((ViewGroup) v, x, y);
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}

	/** Taps the add button at (x, y) and answers the picker with uri; returns the picker intent. */
	Intent pick(int x, int y, Uri uri) {
		cell(x, y).performClick();
		idle();
		Intent started = shadowOf(activity).getNextStartedActivityForResult().intent;
		answer(started, uri);
		return started;
	}

	/** The picker answers: the activity goes to the background and comes back with the result. */
	void answer(Intent started, Uri uri) {
		// The activity is paused and stopped before the result and restarted after it, as it would
		// be with a real picker in front.
		controller.pause().stop();
		shadowOf(activity).receiveResult(started, Activity.RESULT_OK, new Intent().setData(uri));
		controller.restart().resume().postResume();
		idle();
	}

	/** Installs an app whose activity answers action for image/*. */
	void installApp(ComponentName component, String action) throws Exception {
		ShadowPackageManager pm = shadowOf(activity.getPackageManager());
		pm.addActivityIfNotPresent(component);
		IntentFilter filter = new IntentFilter(action);
		// Implicit intents resolve only to filters that list CATEGORY_DEFAULT.
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		filter.addDataType("image/*");
		pm.addIntentFilterForActivity(component, filter);
	}

	/** A solid picture as a PNG file (NATIVE graphics). */
	static File picture(File dir, String name, int width, int height, int color) throws IOException {
		Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		bitmap.eraseColor(color);
		dir.mkdirs();
		File file = new File(dir, name);
		try (FileOutputStream out = new FileOutputStream(file)) {
			// PNG is lossless, so the quality of 100 has no effect on the pixels.
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		return file;
	}
}
