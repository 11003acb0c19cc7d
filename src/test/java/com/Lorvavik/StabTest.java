/*
 * Follows Stab through start, pause and resume, checking the camera preview, the three sensor
 * listeners and that the camera texture is drawn first. Without the camera permission granted,
 * there is no camera at all.
 */
package com.Lorvavik;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.hardware.Camera;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StabTest {

	@Test
	public void StartsAndReleasesOnPause() {
		Rig Run = new Rig();
		Camera First = Run.S.Cam.mCamera;
		assertTrue(shadowOf(First).isPreviewing());
		IMU Imu = Run.S.mGLSurfaceView.Imu;
		assertTrue(shadowOf(Run.SM).hasListener(Imu, Run.Acc));
		assertTrue(shadowOf(Run.SM).hasListener(Imu, Run.Mag));
		assertTrue(shadowOf(Run.SM).hasListener(Imu, Run.Gyro));

		Run.Frames(1);
		// The camera texture: made at the powers of two above 320x240, and drawn over the view.
		Object[] Made = Run.Named("glTexImage2D").get(0);
		// The next powers of two above 320 and 240 are 512 and 256; index 4 is the width and index
		// 5 the height.
		assertEquals(512, Made[4]);
		assertEquals(256, Made[5]);
		Object[] Frame = Run.Named("glTexSubImage2D").get(0);
		assertEquals(320, Frame[5]);
		assertEquals(240, Frame[6]);
		// The first quad drawn is the camera texture.
		int Bound = -1;
		// Keeps the last texture bound before the first glDrawArrays.
		for (Object[] Call : Run.Calls) {
			if (Call[0].equals("glBindTexture")) Bound = (int) Call[2];
			if (Call[0].equals("glDrawArrays")) break;
		}
		assertEquals(Run.S.Cam.mCameraTextureID, Bound);

		Run.Controller.pause();
		assertTrue(shadowOf(First).isReleased());
		assertFalse(shadowOf(Run.SM).hasListener(Imu));
		// A fresh camera is opened on resume and previews again.
		Run.Controller.resume();
		assertNotNull(Run.S.Cam.mCamera);
		assertTrue(shadowOf(Run.S.Cam.mCamera).isPreviewing());
		assertTrue(shadowOf(Run.SM).hasListener(Imu, Run.Acc));
	}

	@Test
	public void NoCameraUntilItIsGranted() {
		// Built without Rig, so no permission is granted and onResume skips Cam.onResume.
		Stab S = Robolectric.buildActivity(Stab.class).setup().get();
		assertNull(S.Cam.mCamera);
	}
}
