/*
 * Compares the Sun's position that AstralObject works out after a fix with an independent
 * computation at the same instant. It then checks that one frame draws a coloured mark for each of
 * the nine bodies.
 */
package com.Lorvavik;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.os.SystemClock;

import java.util.HashSet;
import java.util.Set;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SkyTest {

	/** Azimuth and altitude of the Sun, in degrees, by the Astronomical Almanac's low-precision formulas. */
	static double[] Sun(long Millis, double Latitude, double Longitude) {
		// Days since the J2000.0 epoch: 2440587.5 is the Julian date of the Unix epoch, and
		// 2451545.0 that of J2000.0.
		double n = Millis / 86400000.0 + 2440587.5 - 2451545.0;
		double L = 280.460 + 0.9856474 * n;
		double g = Math.toRadians(357.528 + 0.9856003 * n);
		double Lambda = Math.toRadians(L + 1.915 * Math.sin(g) + 0.020 * Math.sin(2 * g));
		double Epsilon = Math.toRadians(23.439 - 0.0000004 * n);
		double RA = Math.atan2(Math.cos(Epsilon) * Math.sin(Lambda), Math.cos(Lambda));
		double Dec = Math.asin(Math.sin(Epsilon) * Math.sin(Lambda));
		// Hour angle: the sidereal angle at Greenwich in degrees, plus east longitude, less the
		// right ascension.
		double HA = Math.toRadians(280.46061837 + 360.98564736629 * n + Longitude) - RA;
		double Phi = Math.toRadians(Latitude);
		double Alt = Math.asin(Math.sin(Phi) * Math.sin(Dec) + Math.cos(Phi) * Math.cos(Dec) * Math.cos(HA));
		// Azimuth is counted clockwise from north, hence the negated sine; the result is then
		// brought into 0 to 360.
		double Az = Math.atan2(-Math.sin(HA), Math.tan(Dec) * Math.cos(Phi) - Math.sin(Phi) * Math.cos(HA));
		return new double[] {(Math.toDegrees(Az) + 360) % 360, Math.toDegrees(Alt)};
	}

	@Test
	public void TheSunMoonAndPlanetsAreComputedForNowAndMarked() {
		Rig Run = new Rig();
		// 2024-06-21 09:30 UTC, in Paris.
		long Now = 1718962200000L;
		SystemClock.setCurrentTimeMillis(Now);
		Run.Locate(48.86, 2.35);
		// Only this frame's calls are kept. With a location now known and SkyCountdown at 0, the
		// frame decrements it to -1 and computes the sky.
		Run.Calls.clear();
		Run.Frames(1);
		AstralObject Sky = Run.S.Astral;
		double[] Expected = Sun(Now, 48.86, 2.35);
		assertEquals(Expected[0], Sky.OSun.local_azimuth, 1);
		assertEquals(Expected[1], Sky.OSun.local_altitude, 1);
		AstralObject.OrbitalElement[] Bodies = {Sky.OSun, Sky.OMoon, Sky.OMercury, Sky.OVenus, Sky.OMars, Sky.OJupiter, Sky.OSaturn, Sky.OUranus, Sky.ONeptune};
		for (AstralObject.OrbitalElement Body : Bodies) {
			assertTrue(Body.local_altitude >= -90 && Body.local_altitude <= 90);
			assertTrue(Body.local_azimuth >= 0 && Body.local_azimuth <= 360);
		}
		// One mark a body, each in its own colour.
		assertEquals(9, Run.Placed(false).size());
		Set<String> Colours = new HashSet<>();
		for (Object[] Call : Run.Named("glColor4f")) Colours.add(Call[1] + " " + Call[2] + " " + Call[3]);
		// White, set after the marks, repeats the Moon's colour, which leaves nine distinct
		// entries.
		assertTrue(Colours.size() >= 9);
	}
}
