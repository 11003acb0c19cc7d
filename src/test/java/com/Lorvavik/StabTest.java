package com.Lorvavik;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.hardware.Camera;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StabTest {

	@Test
	public void StartsAndReleasesOnPause() {
		Rig R = new Rig();
		Camera First = R.S.Cam.mCamera;
		assertTrue(shadowOf(First).isPreviewing());
		IMU Imu = R.S.mGLSurfaceView.Imu;
		assertTrue(shadowOf(R.SM).hasListener(Imu, R.Acc));
		assertTrue(shadowOf(R.SM).hasListener(Imu, R.Mag));

		R.Frames(1);
		// The camera texture: made at the powers of two above 320x240, and drawn over the view.
		Object[] Made = R.Named("glTexImage2D").get(0);
		assertEquals(512, Made[4]);
		assertEquals(256, Made[5]);
		Object[] Frame = R.Named("glTexSubImage2D").get(0);
		assertEquals(320, Frame[5]);
		assertEquals(240, Frame[6]);
		// The first quad drawn is the camera texture.
		int Bound = -1;
		for (Object[] Call : R.Calls) {
			if (Call[0].equals("glBindTexture")) Bound = (int) Call[2];
			if (Call[0].equals("glDrawArrays")) break;
		}
		assertEquals(R.S.Cam.mCameraTextureID, Bound);

		R.Controller.pause();
		assertTrue(shadowOf(First).isReleased());
		assertFalse(shadowOf(R.SM).hasListener(Imu));
		R.Controller.resume();
		assertNotNull(R.S.Cam.mCamera);
		assertTrue(shadowOf(R.S.Cam.mCamera).isPreviewing());
		assertTrue(shadowOf(R.SM).hasListener(Imu, R.Acc));
	}
}
