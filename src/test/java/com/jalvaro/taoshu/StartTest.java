/*
 * Launches the splash under Robolectric, checks that it finishes and hands off to the main screen,
 * then clicks each tab button and checks that only that tab's fragment shows.
 */
package com.jalvaro.taoshu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;

import java.time.Duration;

import org.junit.Test;
import org.robolectric.Robolectric;

/** The start path: splash, then the main screen, whose four tab buttons each show their tab. */
public class StartTest extends ServerTestBase {

	/** Starts the app as its launcher does and returns the main screen it leads to. */
	static MainActivity start() {
		Activity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
		// A condition that is already true just idles the main looper once; idleFor then moves the
		// clock on three seconds so work the splash delayed can run.
		waitFor(() -> true);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
		Intent next = shadowOf(splash).getNextStartedActivity();
		assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
		assertTrue(splash.isFinishing());
		// The main screen is built from the intent the splash sent, so any extras in it reach
		// MainActivity.
		return Robolectric.buildActivity(MainActivity.class, next).setup().get();
	}

	@Test
	public void splashLeadsToMainAndEachTabShows() {
		MainActivity main = start();
		int[][] tabs = { { R.id.msgBtn, R.id.msgFragment }, { R.id.findBtn, R.id.findFragment },
				{ R.id.meBtn, R.id.myFragment }, { R.id.tuijianBtn, R.id.hotFragment } };
		for (int[] tab : tabs) {
			main.findViewById(tab[0]).performClick();
			waitFor(() -> true);
			for (int[] other : tabs) {
				boolean shown = !main.getFragmentManager().findFragmentById(other[1]).isHidden();
				// This compares array identity, so on each click the clicked tab's fragment must
				// be the only one shown and the other three hidden.
				assertEquals(other == tab, shown);
			}
		}
		assertEquals(View.VISIBLE, main.findViewById(R.id.mainSearchBtn).getVisibility());
		assertFalse(main.isFinishing());
	}
}
