package com.Lorvavik;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class OrientationTest {

	static double Off(double Degrees, double Expected) {
		return Math.abs(Math.IEEEremainder(Degrees - Expected, 360));
	}

	@Test
	public void HeadingFollowsTheSensors() {
		Rig Run = new Rig();
		IMU Imu = Run.S.mGLSurfaceView.Imu;
		Run.Face(0, 300);
		assertTrue(Off(Imu.CurrentDirection, 0) < 1);
		Run.Face(90, 300);
		assertTrue(Off(Imu.CurrentDirection, 90) < 1);
	}

	@Test
	public void ATownDueNorthStandsAtTheCentreWhenFacingNorth() {
		Rig Run = new Rig();
		// 111 km due south of Paris.
		Run.Locate(47.86, 2.35);
		// True north lies at the magnetic heading -Declination, which the view must allow for.
		Run.FaceTrue(0, 300);
		// Labels are drawn in bearing order: Paris, at 0, comes first.
		assertEquals(0, Rig.Across(Run.Labels().get(0)), 1);
		Run.FaceTrue(90, 300);
		assertEquals(-90, Rig.Across(Run.Labels().get(0)), 1);
	}

	/** Readings 10 ms apart at Rate rad/s about the view's up axis, then one frame drawn. */
	static void Turn(Rig Run, int Readings, float Rate) {
		for (int i = 0; i < Readings; i++) {
			Run.Sense(Run.Gyro, Rate, 0, 0);
		}
		Run.Frames(1);
	}

	@Test
	public void AGyroscopeTurnAfterHoursOfUptimeTurnsTheHeadingByJustThatMuch() {
		Rig Run = new Rig();
		IMU Imu = Run.S.mGLSurfaceView.Imu;
		Run.Face(0, 300);
		// Some hours since boot. The first reading has nothing before it to be timed from, so a
		// quarter turn takes 101 readings at pi/2 rad/s.
		Run.Time = 12345678901234L;
		Turn(Run, 101, (float) (Math.PI / 2));
		double Heading = Imu.CurrentDirection;
		assertEquals(90, Off(Heading, 0), 2);
		// Five seconds paused: the first reading after the resume is again the start of the timing.
		Run.Controller.pause();
		Run.Time += 5000000000L;
		Run.Controller.resume();
		Turn(Run, 1, (float) (Math.PI / 2));
		assertEquals(0, Off(Imu.CurrentDirection, Heading), 2);
	}

	@Test
	public void AFieldJumpAsksForCalibrationUntilCountedDown() {
		Rig Run = new Rig();
		IMU Imu = Run.S.mGLSurfaceView.Imu;
		Run.Face(0, 1);
		Run.Sense(Run.Mag, -60, 0, -20);
		assertEquals(256, Imu.MustCalibrateMagnetometer);
		Run.Frames(1);
		assertEquals(Run.S.getString(R.string.calibrate), ShadowToast.getTextOfLatestToast());
		Run.Frames(255);
		assertEquals(0, Imu.MustCalibrateMagnetometer);
		Run.Sense(Run.Mag, -40, 0, -20);
		assertEquals(256, Imu.MustCalibrateMagnetometer);
	}

	@Test
	public void NoGyroscopeWhenSwitchedOff() {
		Rig Run = new Rig("320x240", "UseGyroScope", false);
		assertFalse(shadowOf(Run.SM).hasListener(Run.S.mGLSurfaceView.Imu, Run.Gyro));
		assertTrue(shadowOf(Run.SM).hasListener(Run.S.mGLSurfaceView.Imu, Run.Mag));
	}
}
