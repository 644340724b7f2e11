package com.jalvaro.taoshu;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import java.io.FileOutputStream;

import org.junit.Test;
import org.robolectric.annotation.GraphicsMode;

/**
 * The start command (see README): starts the replacement server, launches the app as its launcher
 * does, follows the splash to the main screen, prints the texts it shows and saves target/start.png.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp extends ServerTestBase {

	@Test
	public void start() throws Exception {
		MainActivity main = StartTest.start();
		long until = System.currentTimeMillis() + 2000;
		// Two seconds of wall time with the looper idled, so late replies are on screen before
		// printing.
		waitFor(() -> System.currentTimeMillis() > until);
		System.out.println("== " + main.getClass().getSimpleName() + " (server 127.0.0.1:" + sServer.port() + ")\n" + texts(main));
		View v = main.getWindow().getDecorView();
		// Uses the size setup() laid out; NATIVE graphics mode is what makes draw() paint real
		// pixels.
		Bitmap b = Bitmap.createBitmap(v.getWidth(), v.getHeight(), Bitmap.Config.ARGB_8888);
		v.draw(new Canvas(b));
		try (FileOutputStream out = new FileOutputStream("target/start.png")) {
			b.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("screenshot: target/start.png");
	}
}
