package jp.gr.java_conf.se_3.jointpics;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * The start: runs MainActivity under Robolectric, taps each of the five tabs and writes a PNG of
 * each screen to target/screens/. Run it with the README's start command.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp")
public class StartApp {

	@Test
	public void start() throws Exception {
		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		// Relative to the working directory; PNGs of the same names are overwritten.
		File dir = new File("target/screens");
		dir.mkdirs();
		int[] buttons = { R.id.tab_button_setting, R.id.tab_button_edit, R.id.tab_button_view, R.id.tab_button_save, R.id.tab_button_share };
		String[] names = { "1_setting", "2_edit", "3_view", "4_save", "5_share" };
		for (int i = 0; i < buttons.length; i++) {
			activity.findViewById(buttons[i]).performClick();
			// Runs the work the click posted, so the new tab is drawn, not the old one.
			shadowOf(Looper.getMainLooper()).idle();
			View root = activity.getWindow().getDecorView();
			// check boxes and radio buttons show their state without their transition animation
			root.jumpDrawablesToCurrentState();
			// Sized by the decor view, which the w360dp-h640dp qualifiers fix.
			Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
			root.draw(new Canvas(bitmap));
			try (FileOutputStream out = new FileOutputStream(new File(dir, names[i] + ".png"))) {
				// PNG is lossless, and Android ignores the quality value for it.
				bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
			}
		}
	}
}
