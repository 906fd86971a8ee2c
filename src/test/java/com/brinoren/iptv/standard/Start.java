package com.brinoren.iptv.standard;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import standin.ServerStandIn;

/**
 * The start (README): the server stand-in, then the manifest's launcher activity as the host
 * starts it, each activity that the app starts in turn; prints the screen and pictures it in
 * target/screen.png. Run by `mvn -B test -Dtest=Start`; the test command leaves it out.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {
	@Test
	@SuppressWarnings("unchecked")
	public void start() throws Exception {
		ServerStandIn.start();
		Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
				.getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
		// The launch intent's component names the launcher class only at run time, so it is loaded
		// by name; this cast is why the method suppresses unchecked warnings.
		Class<? extends Activity> c = (Class<? extends Activity>) Class.forName(launch.getComponent().getClassName());
		Activity top = Robolectric.buildActivity(c, launch).setup().get();
		// Each round waits up to 4000 ms and then takes the next activity the app started. A null
		// means nothing more was started, and top stays the last activity reached.
		for (int i = 0; i < 4; i++) {
			Host.settle(4000);
			Activity next = Host.next();
			if (next == null)
				break;
			top = next;
		}
		System.out.println("=== " + top.getClass().getSimpleName() + " ===");
		System.out.print(Host.screen(top));
		View root = Host.dialog() != null ? Host.dialog().getWindow().getDecorView() : top.getWindow().getDecorView();
		View screen = top.getWindow().getDecorView();
		// Math.max keeps the bitmap at least 1×1, because createBitmap refuses a zero width or
		// height when the decor was never laid out.
		Bitmap bitmap = Bitmap.createBitmap(Math.max(screen.getWidth(), 1), Math.max(screen.getHeight(), 1),
				Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bitmap);
		screen.draw(canvas);
		if (root != screen)
			root.draw(canvas);
		File png = new File("target/screen.png");
		try (FileOutputStream out = new FileOutputStream(png)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("screen: " + png.getAbsolutePath());
	}
}
