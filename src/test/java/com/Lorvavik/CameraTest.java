/*
 * Feeds camera frames to Stab through Rig and reads back what reached GL. Each recorded call is
 * its name followed by its arguments, so argument k sits at index k + 1: for glTexSubImage2D,
 * index 5 is the width, 6 the height, 8 the pixel type and 9 the pixels. Further tests check the
 * preview size chosen, the dropping of a frame that arrives early, and autofocus.
 */
package com.Lorvavik;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.hardware.Camera;

import java.nio.ByteBuffer;
import java.util.List;

import javax.microedition.khronos.opengles.GL10;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CameraTest {

	@Test
	public void AnNV21FrameReachesTheTextureInColourAtHalfSize() {
		// With only 640x480 offered and CameraQuality at its default of 320, the upload is
		// expected at half size, 320x240.
		Rig Run = new Rig("640x480");
		// Full-range YUV of red (76, 85, 255) on the left half, of blue (29, 255, 107) on the right.
		byte[] Frame = new byte[640 * 480 * 3 / 2];
		for (int y = 0; y < 480; y++) {
			for (int x = 0; x < 640; x++) {
				boolean Red = x < 320;
				Frame[y * 640 + x] = (byte) (Red ? 76 : 29);
				// The V/U pairs follow the 640 × 480 bytes of Y, with one row of pairs for two
				// rows of pixels and one pair for two columns: x = 321, y = 3 gives 307200 + 640 +
				// 320.
				int VU = 640 * 480 + (y / 2) * 640 + (x & ~1);
				Frame[VU] = (byte) (Red ? 255 : 107);
				Frame[VU + 1] = (byte) (Red ? 85 : 255);
			}
		}
		Run.Frames(1, Frame);
		List<Object[]> Uploads = Run.Named("glTexSubImage2D");
		Object[] Upload = Uploads.get(Uploads.size() - 1);
		assertEquals(Run.S.Cam.mCameraTextureID, Run.Named("glBindTexture").get(1)[2]);
		assertEquals(320, Upload[5]);
		assertEquals(240, Upload[6]);
		ByteBuffer Rgb = (ByteBuffer) Upload[9];
		int[][] Expected = {{255, 0, 0}, {0, 0, 255}};
		int[] Columns = {10, 310};
		for (int Side = 0; Side < 2; Side++) {
			// Output row 120, columns 10 and 310, at 3 bytes a pixel. Each output pixel reads
			// input pixel (2x, 2y), so column 310 reads input column 620, on the blue side.
			int At = (120 * 320 + Columns[Side]) * 3;
			for (int c = 0; c < 3; c++) {
				// Red traced through the conversion: L = 76, V = 127 and U = -43 give R = 76 + 178
				// = 254, G = 76 - 75 = 1 and B = 76 - 77, which is clamped to 0. This is why the
				// tolerance is 4.
				assertEquals(Expected[Side][c], Rgb.get(At + c) & 0xff, 4);
			}
		}
	}

	@Test
	public void AnRGB565FrameReachesTheTextureAtHalfSizeAndOnePendingAtAPauseIsLetGo() {
		Camera C = Camera.open();
		// Set on a camera opened and released before the Rig, so that the camera Stab opens offers
		// RGB565 previews.
		C.getParameters().set("preview-format-values", "rgb565");
		C.release();
		Rig Run = new Rig("640x480");
		// Red (0xF800) in the top-left quarter, blue (0x001F) elsewhere, low byte first.
		byte[] Frame = new byte[640 * 480 * 2];
		for (int i = 0; i < 640 * 480; i++) {
			boolean Red = i % 640 < 320 && i / 640 < 240;
			Frame[2 * i] = (byte) (Red ? 0x00 : 0x1F);
			Frame[2 * i + 1] = (byte) (Red ? 0xF8 : 0x00);
		}
		Run.Frames(1, Frame);
		List<Object[]> Uploads = Run.Named("glTexSubImage2D");
		Object[] Upload = Uploads.get(Uploads.size() - 1);
		assertEquals(320, Upload[5]);
		assertEquals(240, Upload[6]);
		assertEquals(GL10.GL_UNSIGNED_SHORT_5_6_5, Upload[8]);
		ByteBuffer Rgb = (ByteBuffer) Upload[9];
		// Each entry is output x, y and the expected pixel. (220, 60) reads input (440, 120) and
		// (100, 180) reads input (200, 360), both outside the red quarter.
		int[][] Pixels = {{100, 60, 0xF800}, {220, 60, 0x001F}, {100, 180, 0x001F}};
		for (int[] P : Pixels) {
			int At = (P[1] * 320 + P[0]) * 2;
			assertEquals(P[2], (Rgb.get(At) & 0xff) | (Rgb.get(At + 1) & 0xff) << 8);
		}
		// The GL thread may draw once more between the camera's release and its own pause.
		shadowOf(Run.S.Cam.mCamera).invokePreviewCallback(Frame);
		Run.Controller.pause();
		// No assertion: the pending frame must be drawn after the pause without an exception.
		Run.S.mGLSurfaceView.onDrawFrame(Run.gl);
	}

	@Test
	public void ThePreviewWidthNearestTheQualityIsChosenThenShiftedDown() {
		Rig Run = new Rig("176x144,640x480,1280x720", "CameraQuality", "1000");
		Camera.Size Size = Run.S.Cam.mCamera.getParameters().getPreviewSize();
		// Widths 176, 640 and 1280 lie 824, 360 and 280 from 1000, so 1280x720 is chosen; one
		// halving then gives 640x360.
		assertEquals(1280, Size.width);
		assertEquals(720, Size.height);
		assertEquals(1, Run.S.Cam.mCameraDownShift);
		assertEquals(640, Run.S.Cam.CAMERA_WIDTH);
		assertEquals(360, Run.S.Cam.CAMERA_HEIGHT);
	}

	@Test
	public void AFrameBeforeTheLastIsDrawnIsDroppedAndItsBufferHandedBack() {
		Rig Run = new Rig();
		byte[] Second = new byte[320 * 240 * 3 / 2];
		shadowOf(Run.S.Cam.mCamera).invokePreviewCallback(new byte[320 * 240 * 3 / 2]);
		// Arrives while the first frame is still undrawn, so it is counted lost and its own array
		// is added back to the camera.
		shadowOf(Run.S.Cam.mCamera).invokePreviewCallback(Second);
		assertEquals(1, Run.S.Cam.CameraLostBuf);
		List<byte[]> Buffers = shadowOf(Run.S.Cam.mCamera).getAddedCallbackBuffers();
		assertSame(Second, Buffers.get(Buffers.size() - 1));
	}

	@Test
	public void AutoFocusStartsWithThePreviewAndASuccessDoesNotThrow() {
		Rig Run = new Rig();
		Camera Cam = Run.S.Cam.mCamera;
		assertTrue(shadowOf(Cam).hasRequestedAutoFocus());
		shadowOf(Cam).invokeAutoFocusCallback(true, Cam);
		assertEquals(Camera.Parameters.FOCUS_MODE_AUTO, Cam.getParameters().getFocusMode());
	}
}
