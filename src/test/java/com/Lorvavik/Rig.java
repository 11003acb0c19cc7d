package com.Lorvavik;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.hardware.Camera;
import android.hardware.GeomagneticField;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.preference.PreferenceManager;


import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;

import javax.microedition.khronos.opengles.GL10;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;

/**
 * Launches Stab as the launcher does, with the camera and location permissions granted, the camera's view angles
 * set and the three sensors present, and runs its renderer through a GL10 stand-in that records
 * each call as its name followed by its arguments.
 */
class Rig {
	final List<Object[]> Calls = new ArrayList<>();
	int TextureIds = 0;
	final GL10 gl = (GL10) Proxy.newProxyInstance(GL10.class.getClassLoader(), new Class<?>[] {GL10.class}, (p, m, a) -> {
		Object[] Call = new Object[a == null ? 1 : a.length + 1];
		Call[0] = m.getName();
		if (a != null) System.arraycopy(a, 0, Call, 1, a.length);
		Calls.add(Call);
		if (m.getName().equals("glGenTextures")) ((int[]) a[1])[(int) a[2]] = ++TextureIds;
		Class<?> r = m.getReturnType();
		if (r == boolean.class) return false;
		if (r == int.class) return 0;
		if (r == float.class) return 0f;
		return null;
	});
	final ActivityController<Stab> Controller = Robolectric.buildActivity(Stab.class);
	final Stab S = Controller.get();
	final SensorManager SM = (SensorManager) S.getSystemService(Context.SENSOR_SERVICE);
	final Sensor Acc = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
	final Sensor Mag = ShadowSensor.newInstance(Sensor.TYPE_MAGNETIC_FIELD);
	final Sensor Gyro = ShadowSensor.newInstance(Sensor.TYPE_GYROSCOPE);
	long Time = 1000000000L;

	/** PreviewSizes as the camera lists them; Settings are key, value pairs as the settings screen writes them. */
	Rig(String PreviewSizes, Object... Settings) {
		Application App = RuntimeEnvironment.getApplication();
		shadowOf(App).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.ACCESS_FINE_LOCATION);
		Camera C = Camera.open();
		Camera.Parameters P = C.getParameters();
		P.set("horizontal-view-angle", "60");
		P.set("vertical-view-angle", "45");
		P.set("preview-size-values", PreviewSizes);
		C.release();
		SharedPreferences.Editor E = PreferenceManager.getDefaultSharedPreferences(App).edit();
		for (int i = 0; i < Settings.length; i += 2) {
			if (Settings[i + 1] instanceof Boolean) E.putBoolean((String) Settings[i], (Boolean) Settings[i + 1]);
			else E.putString((String) Settings[i], (String) Settings[i + 1]);
		}
		E.commit();
		shadowOf(SM).addSensor(Acc);
		shadowOf(SM).addSensor(Mag);
		shadowOf(SM).addSensor(Gyro);
		Controller.setup();
		S.mGLSurfaceView.onSurfaceCreated(gl, null);
		S.mGLSurfaceView.onSurfaceChanged(gl, 800, 480);
	}

	Rig() {
		this("320x240,640x480");
	}

	double Declination = 0;

	/** A fix from the GPS, as the location feed delivers it. */
	void Locate(double Latitude, double Longitude) {
		Declination = new GeomagneticField((float) Latitude, (float) Longitude, 0, System.currentTimeMillis()).getDeclination();
		Location L = new Location(LocationManager.GPS_PROVIDER);
		L.setLatitude(Latitude);
		L.setLongitude(Longitude);
		L.setTime(System.currentTimeMillis());
		shadowOf((LocationManager) S.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(L);
		shadowOf(Looper.getMainLooper()).idle();
	}

	void Sense(Sensor Which, float... Values) {
		shadowOf(SM).sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(Which).setValues(Values).setTimestamp(Time += 10000000L).build());
	}

	/** N camera frames, each drawn before the next arrives. */
	void Frames(int N, byte[] Frame) {
		for (int i = 0; i < N; i++) {
			shadowOf(S.Cam.mCamera).invokePreviewCallback(Frame);
			S.mGLSurfaceView.onDrawFrame(gl);
		}
	}

	void Frames(int N) {
		Frames(N, new byte[S.Cam.Camerasize.width * S.Cam.Camerasize.height * 3 / 2]);
	}

	List<Object[]> Named(String Name) {
		List<Object[]> Found = new ArrayList<>();
		for (Object[] Call : Calls) if (Call[0].equals(Name)) Found.add(Call);
		return Found;
	}

	/**
	 * Where each label (drawn textured) or sky mark (drawn untextured) was put, in the view's
	 * coordinates, in the order drawn.
	 */
	List<float[]> Placed(boolean Labels) {
		List<float[]> Found = new ArrayList<>();
		boolean Textured = true;
		for (Object[] Call : Calls) {
			if (Call[0].equals("glEnable") || Call[0].equals("glDisable")) {
				if ((int) Call[1] == GL10.GL_TEXTURE_2D) Textured = Call[0].equals("glEnable");
			} else if (Call[0].equals("glTranslatef") && Textured == Labels) {
				Found.add(new float[] {(float) Call[1], (float) Call[2], (float) Call[3]});
			}
		}
		return Found;
	}

	/** The labels placed by one more frame drawn, in bearing order. */
	List<float[]> Labels() {
		Calls.clear();
		Frames(1);
		return Placed(true);
	}

	/** Degrees from the view's centre to a placed point, to the right positive. */
	static double Across(float[] Eye) {
		return Math.toDegrees(Math.atan2(Eye[0], -Eye[2]));
	}

	/**
	 * The phone upright in landscape, its camera towards MagneticHeading (degrees clockwise from
	 * magnetic north), in a field of 20 µT northwards and 40 µT down; then Frames frames drawn.
	 * IMU swaps the axes to x = -y, y = x, which are the landscape view's right and up, with z
	 * towards the user. Seen so, gravity's reading is (0, g, 0), and the field is
	 * (-20 sin h, -40, -20 cos h): its north part lies along the camera's direction, -z, at h = 0,
	 * and along the view's left, -x, at h = 90.
	 */
	void Face(double MagneticHeading, int Frames) {
		double h = Math.toRadians(MagneticHeading);
		for (int i = 0; i < 100; i++) {
			Sense(Acc, 9.81f, 0, 0);
			Sense(Mag, -40, (float) (20 * Math.sin(h)), (float) (-20 * Math.cos(h)));
		}
		Frames(Frames);
	}

	/** Face with the camera towards TrueHeading, at the declination of the last fix. */
	void FaceTrue(double TrueHeading, int Frames) {
		Face(TrueHeading - Declination, Frames);
	}
}
