/*
 * Checks that settings written to the default preferences reach Stab when it resumes and change
 * the towns it lists. It also checks that the menu opens a screen holding all six keys Stab reads.
 */
package com.Lorvavik;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.preference.PreferenceManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

	@Test
	public void MilesAndTheBigListReachTheTownsOnResume() {
		Rig Run = new Rig();
		Run.Locate(48.86, 2.35);
		Run.Frames(1);
		assertNull(TownsTest.Find(Run.S.T, "Brussels"));

		// As the settings screen writes them: list values as strings, check boxes as booleans.
		PreferenceManager.getDefaultSharedPreferences(Run.S).edit().putString("DistanceUnits", "1").putBoolean("UseBigDataTown", true).commit();
		// onResume reads the new values, and their TownSettings string differs from the old one,
		// so the towns are recomputed.
		Run.Controller.pause().resume();
		assertEquals(1, Run.S.DistanceUnits);
		assertTrue(Run.S.UseBigDataTown);
		// Two frames, so that the renderer's ProgressiveCompute runs on the new settings.
		Run.Frames(2);
		assertEquals(214, TownsTest.Find(Run.S.T, "London").Distance, 3);
		assertNotNull(TownsTest.Find(Run.S.T, "Brussels"));
	}

	@Test
	public void TheMenuOpensTheSettingsScreen() {
		Rig Run = new Rig();
		// Index 0 is the one item onCreateOptionsMenu adds; selecting any item starts Settings.
		assertTrue(shadowOf(Run.S).clickMenuItem(0));
		Intent Started = shadowOf(Run.S).getNextStartedActivity();
		assertEquals(Settings.class.getName(), Started.getComponent().getClassName());
		Settings Screen = Robolectric.buildActivity(Settings.class, Started).setup().get();
		for (String Key : new String[] {"CameraQuality", "UseGyroScope", "DistanceUnits", "UseBigDataTown", "DistanceMax", "DistanceMin"}) {
			assertNotNull(Key, Screen.findPreference(Key));
		}
	}
}
