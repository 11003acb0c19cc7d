package com.Lorvavik;

import android.opengl.GLSurfaceView;
import android.opengl.Matrix;
import android.widget.Toast;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

/**
 * Stab's GL view and its renderer: the camera picture over the whole view, and over it the towns'
 * labels on the horizon and the marks of the Sun, Moon and planets, seen with the orientation of
 * the frame shown.
 */
public class ARSurfaceView extends GLSurfaceView implements GLSurfaceView.Renderer {

	public IMU Imu = null;
	Stab Upper;

	int LabelTexture = -1;
	// 256 pixels, the label bitmap's width, by MaxAllocatedPlace slots of TextHeight rows (85 × 12)
	// rounded up to a power of two.
	static final int LabelTextureHeight = 1024;
	// Size of a label pixel at unit distance: a label 12 pixels thick spans 0.03 radian.
	static final float LabelScale = 0.0025f;
	static final float MarkSize = 0.02f;
	int SkyCountdown = 0;

	// Sun yellow, Moon white, Mercury grey, Venus cream, Mars red, Jupiter orange, Saturn gold,
	// Uranus cyan, Neptune blue.
	static final int[] SkyColors = {0xffff00, 0xffffff, 0x9a9a9a, 0xfff0c0, 0xff3020, 0xffa040, 0xd0b060, 0x60ffff, 0x3050ff};

	final FloatBuffer Square = Buffer(-1, -1, 1, -1, -1, 1, 1, 1);
	// A label stands on the horizon and reads upwards: its 12 rows across, its 256 columns up.
	final FloatBuffer Label = Buffer(-6, 0, 6, 0, -6, 256, 6, 256);
	final FloatBuffer TexCoords = Buffer(0, 0, 0, 0, 0, 0, 0, 0);

	public ARSurfaceView(Stab _Upper) {
		super(_Upper);
		Upper = _Upper;
		setRenderer(this);
	}

	static FloatBuffer Buffer(float... Values) {
		FloatBuffer B = ByteBuffer.allocateDirect(Values.length * 4).order(ByteOrder.nativeOrder()).asFloatBuffer();
		B.put(Values).position(0);
		return B;
	}

	@Override
	public void onSurfaceCreated(GL10 gl, EGLConfig config) {
		// A new context holds none of the old textures: the camera's and the labels' are made again.
		Upper.Cam.mCameraTextureID = -1;
		LabelTexture = -1;
		synchronized (Upper.T) {
			Upper.T.ForceRecompute();
		}
		gl.glEnableClientState(GL10.GL_VERTEX_ARRAY);
		gl.glEnableClientState(GL10.GL_TEXTURE_COORD_ARRAY);
		// The labels' pixels come premultiplied by their alpha.
		gl.glBlendFunc(GL10.GL_ONE, GL10.GL_ONE_MINUS_SRC_ALPHA);
		gl.glEnable(GL10.GL_BLEND);
	}

	@Override
	public void onSurfaceChanged(GL10 gl, int width, int height) {
		gl.glViewport(0, 0, width, height);
	}

	@Override
	public void onDrawFrame(GL10 gl) {
		CameraH Cam = Upper.Cam;
		Cam.UpdateTexture(gl);
		Imu.ComputeRot2();

		gl.glEnable(GL10.GL_TEXTURE_2D);
		gl.glMatrixMode(GL10.GL_PROJECTION);
		gl.glLoadIdentity();
		gl.glMatrixMode(GL10.GL_MODELVIEW);
		gl.glLoadIdentity();
		// The frame fills the top-left of the power-of-two texture that onCreateTexture made.
		float S = (float) Cam.CAMERA_WIDTH / Cam.GetUpperPowerOf2(Cam.CAMERA_WIDTH);
		float Tt = (float) Cam.CAMERA_HEIGHT / Cam.GetUpperPowerOf2(Cam.CAMERA_HEIGHT);
		gl.glBindTexture(GL10.GL_TEXTURE_2D, Cam.mCameraTextureID);
		Draw(gl, Square, 0, Tt, S, Tt, 0, 0, S, 0);

		// What is drawn over it is seen as the camera sees it: at unit distance its view is
		// CurrentFocalX across and CurrentFocalY high.
		gl.glMatrixMode(GL10.GL_PROJECTION);
		gl.glFrustumf(-Cam.CurrentFocalX * 0.05f, Cam.CurrentFocalX * 0.05f, -Cam.CurrentFocalY * 0.05f, Cam.CurrentFocalY * 0.05f, 0.1f, 10);
		gl.glMatrixMode(GL10.GL_MODELVIEW);

		Towns T = Upper.T;
		if (LabelTexture == -1) {
			LabelTexture = CreateLabelTexture(gl);
		}
		synchronized (T) {
			T.ProgressiveCompute();
			// SetInfo keeps towns 8 bearing steps apart per unit: give it the steps that a label's
			// thickness spans, over 8.
			T.SetInfo((float) (T.TextHeight * LabelScale * Towns.AngleDISC / (2 * Math.PI) / 8));
			for (int i = 0; i < T.CompressedTownTableNumber; i++) {
				Towns.TownClass Town = T.CompressedTownTable[i];
				if (T.AllocateForRender(gl, LabelTexture, Town)) {
					Place(gl, Town.Angle * 360.0 / Towns.AngleDISC, 0, LabelScale * Town.ImportanceDisplay);
					gl.glBindTexture(GL10.GL_TEXTURE_2D, LabelTexture);
					float T0 = (float) (Town.AllocatedPlace * T.TextHeight) / LabelTextureHeight;
					float T1 = (float) ((Town.AllocatedPlace + 1) * T.TextHeight) / LabelTextureHeight;
					Draw(gl, Label, 0, T0, 0, T1, 1, T0, 1, T1);
				}
			}
		}

		gl.glDisable(GL10.GL_TEXTURE_2D);
		AstralObject Sky = Upper.Astral;
		// Worked out once the place is known, then about every five seconds.
		if (Upper.HasLocation && --SkyCountdown <= 0) {
			SkyCountdown = 300;
			Sky.ComputeAll(Upper.Longitude, Upper.Latitude);
		}
		if (Sky.OSun != null) {
			AstralObject.OrbitalElement[] Bodies = {Sky.OSun, Sky.OMoon, Sky.OMercury, Sky.OVenus, Sky.OMars, Sky.OJupiter, Sky.OSaturn, Sky.OUranus, Sky.ONeptune};
			for (int i = 0; i < Bodies.length; i++) {
				gl.glColor4f((SkyColors[i] >> 16) / 255f, (SkyColors[i] >> 8 & 0xff) / 255f, (SkyColors[i] & 0xff) / 255f, 1);
				Place(gl, Bodies[i].local_azimuth, Bodies[i].local_altitude, MarkSize);
				Draw(gl, Square);
			}
			gl.glColor4f(1, 1, 1, 1);
		}

		if (Imu.MustCalibrateMagnetometer > 0) {
			// IMU raises it to 256 when the field jumps, and learns no new field until it is 0.
			if (Imu.MustCalibrateMagnetometer == 256) {
				Upper.runOnUiThread(() -> Toast.makeText(Upper, R.string.calibrate, Toast.LENGTH_LONG).show());
			}
			Imu.MustCalibrateMagnetometer--;
		}
	}

	private int CreateLabelTexture(GL10 gl) {
		int[] textures = new int[1];
		gl.glGenTextures(1, textures, 0);
		gl.glBindTexture(GL10.GL_TEXTURE_2D, textures[0]);
		gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MIN_FILTER, GL10.GL_LINEAR);
		gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MAG_FILTER, GL10.GL_LINEAR);
		gl.glTexImage2D(GL10.GL_TEXTURE_2D, 0, GL10.GL_RGBA, 256, LabelTextureHeight, 0, GL10.GL_RGBA, GL10.GL_UNSIGNED_BYTE,
				ByteBuffer.allocate(256 * LabelTextureHeight * 4));
		return textures[0];
	}

	/**
	 * Sets the model view to a point at unit distance towards Azimuth (degrees clockwise from
	 * north) and Altitude, turned into the view by the orientation of the frame shown.
	 */
	void Place(GL10 gl, double Azimuth, double Altitude, float Size) {
		double A = Math.toRadians(Azimuth);
		double H = Math.toRadians(Altitude);
		float[] World = {(float) (Math.sin(A) * Math.cos(H)), (float) (Math.cos(A) * Math.cos(H)), (float) Math.sin(H), 1};
		float[] Eye = new float[4];
		// The IMU's matrices take east, north and up to the view's axes.
		Matrix.multiplyMV(Eye, 0, Upper.Cam.mRotationMatrixSynchroCam1, 0, World, 0);
		gl.glLoadIdentity();
		gl.glTranslatef(Eye[0], Eye[1], Eye[2]);
		gl.glScalef(Size, Size, 1);
	}

	private void Draw(GL10 gl, FloatBuffer Vertices, float... Coords) {
		TexCoords.put(Coords).position(0);
		gl.glVertexPointer(2, GL10.GL_FLOAT, 0, Vertices);
		gl.glTexCoordPointer(2, GL10.GL_FLOAT, 0, TexCoords);
		gl.glDrawArrays(GL10.GL_TRIANGLE_STRIP, 0, 4);
	}
}
