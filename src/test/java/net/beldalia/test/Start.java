/*
 * Starts MainActivity through Robolectric's full create-start-resume cycle on a fixed 360x640dp
 * xhdpi screen with native graphics, then drains the main looper so posted work such as adapter
 * filling has run before any view is read. It then reads the first tab's label and every row of
 * the sound list and draws the decor view into an off-screen bitmap.
 */
package net.beldalia.test;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.support.design.widget.TabLayout;
import android.view.View;
import android.widget.ListView;

import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * Starts the app as its host: launches the manifest's launcher activity, prints what the screen
 * shows and saves a picture of it as target/screen.png. Run with: mvn test -Dtest=Start
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class Start {

	@Test
	public void start() throws Exception {
		MainActivity activity = Robolectric.setupActivity(MainActivity.class);
		// Without this idle, tasks posted during startup may not have run yet, so the list could
		// still be empty.
		shadowOf(Looper.getMainLooper()).idle();
		TabLayout tabs = (TabLayout) activity.findViewById(R.id.sliding_tabs);
		System.out.println("Tab: " + tabs.getTabAt(0).getText());
		ListView list = (ListView) activity.findViewById(R.id.sound_list);
		for (int i = 0; i < list.getCount(); i++) {
			System.out.println("  " + list.getItemAtPosition(i));
		}
		View screen = activity.getWindow().getDecorView();
		// createBitmap throws if the decor view was never laid out and its width or height is
		// zero.
		Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
		screen.draw(new Canvas(bitmap));
		// The relative path resolves against the working directory; FileOutputStream fails if
		// target does not exist.
		try (FileOutputStream out = new FileOutputStream("target/screen.png")) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("Screen saved as target/screen.png");
	}
}
