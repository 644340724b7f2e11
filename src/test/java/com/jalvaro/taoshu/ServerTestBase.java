package com.jalvaro.taoshu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import java.util.function.BooleanSupplier;
import java.util.function.Consumer;

import org.json.JSONObject;
import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import server.Server;

/**
 * Base of the tests that run the app against the replacement server: one server for the whole run,
 * the app's server setting pointed at it, and waits that let the app's replies arrive.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class ServerTestBase {
	protected static Server sServer;
	private static int sMobile = 0;

	@BeforeClass
	public static void startServer() throws Exception {
		// @BeforeClass runs for every test class, but sServer is static, so all classes in one run
		// share the first server started.
		if (sServer == null) sServer = Server.start(0);
		System.setProperty("taoshu.server", "127.0.0.1:" + sServer.port());
	}

	/** Runs the main looper until the condition holds (the app's replies come from other threads). */
	protected static void waitFor(BooleanSupplier done) {
		// Fifteen seconds of wall time, not looper time, because the replies come from other
		// threads.
		long end = System.currentTimeMillis() + 15000;
		while (!done.getAsBoolean()) {
			if (System.currentTimeMillis() > end) throw new AssertionError("timed out");
			// Runs what those threads posted to the main looper; the sleep gives them time to
			// post.
			shadowOf(Looper.getMainLooper()).idle();
			try {
				Thread.sleep(10);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
		}
		// One more pass, so work posted along with the awaited change also runs before the caller
		// looks.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Sends one request through the app's RequestManager and returns the reply text. */
	protected static JSONObject call(Consumer<Handler> send) throws Exception {
		final Object[] reply = new Object[1];
		send.accept(new Handler(Looper.getMainLooper()) {
			@Override
			public void handleMessage(Message m) {
				// Only the first message counts; later ones on the same handler are ignored.
				if (reply[0] == null) reply[0] = m.obj;
			}
		});
		waitFor(() -> reply[0] != null);
		// A reply is either an Exception, rethrown here, or the JSON text.
		if (reply[0] instanceof Exception) throw (Exception) reply[0];
		return new JSONObject((String) reply[0]);
	}

	/** A new mobile number each time, so tests sharing the server don't meet. */
	protected static String newMobile() {
		// E.g. counter 1 and nanoTime ending in 123: 1 + 1230000 = 1230001, giving "13901230001".
		return "139" + String.format("%08d", ++sMobile + (int) (System.nanoTime() % 1000) * 10000);
	}

	/** Logs in as LoginActivity does: SMS code, register, the user saved as the app keeps it. */
	protected static People login(String mobile) throws Exception {
		call(h -> RequestManager.getsmscode(h, mobile));
		// The code is read from the server only after getsmscode has asked for one.
		JSONObject r = call(h -> RequestManager.register(h, mobile, sServer.smsCode(mobile)));
		People p = (People) AppUtils.ParseJsonObject("com.jalvaro.taoshu.People", r);
		DataManager.myinfo = p;
		AppUtils.SaveObj(RuntimeEnvironment.getApplication(), "people", p);
		FriendManager.Init(RuntimeEnvironment.getApplication());
		return p;
	}

	/** The activity that a started last, which must be a c, created and shown. */
	protected static <T extends Activity> T follow(Activity a, Class<T> c) {
		Intent next = shadowOf(a).getNextStartedActivity();
		assertNotNull(c.getSimpleName() + " not started", next);
		assertEquals(c.getName(), next.getComponent().getClassName());
		return Robolectric.buildActivity(c, next).setup().get();
	}

	protected static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	/** The text of the app's last toast (AppUtils.CreateToast), "" if none. */
	protected static String toast() {
		Toast t = ShadowToast.getLatestToast();
		return t == null ? "" : ((TextView) t.getView().findViewById(R.id.toastText)).getText().toString();
	}

	/** The texts that the screen shows, one per line. */
	protected static String texts(Activity a) {
		StringBuilder sb = new StringBuilder();
		collect(a.getWindow().getDecorView(), sb);
		return sb.toString();
	}

	private static void collect(View v, StringBuilder sb) {
		// A hidden view hides its children too, so none of their texts are taken.
		if (!v.isShown()) return;
		if (v instanceof TextView && ((TextView) v).getText().length() > 0) sb.append(((TextView) v).getText()).append('\n');
		if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) collect(((ViewGroup) v).getChildAt(i), sb);
		}
	}
}
