package com.Lorvavik;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.hardware.GeomagneticField;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.Menu;
import android.view.MenuItem;

import java.nio.ByteBuffer;

import javax.microedition.khronos.opengles.GL10;

/**
 * The launcher activity: creates the camera, the sensors, the towns and the sky, joins them in the
 * GL view, and feeds them the location and the settings.
 */
public class Stab extends Activity implements LocationListener {

	public ARSurfaceView mGLSurfaceView = null;
	public Towns T = null;
	public CameraH Cam = null;
	AstralObject Astral = null;

	// Settings, kept in the default SharedPreferences under these names (res/xml/preferences.xml).
	public int CameraQuality = 320;
	public boolean UseGyroScope = true;
	public int DistanceUnits = 0;
	public boolean UseBigDataTown = false;
	public int DistanceMax = 3;
	public int DistanceMin = 0;

	// The last place given by the location feed, in degrees.
	volatile boolean HasLocation = false;
	volatile double Longitude, Latitude;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Cam = new CameraH(this);
		T = new Towns(this);
		Astral = new AstralObject();
		mGLSurfaceView = new ARSurfaceView(this);
		mGLSurfaceView.Imu = new IMU(this);
		setContentView(mGLSurfaceView);
		// The camera and the location start in onResume, once these are granted.
		requestPermissions(new String[] {Manifest.permission.CAMERA, Manifest.permission.ACCESS_FINE_LOCATION}, 0);
	}

	@Override
	protected void onResume() {
		super.onResume();
		String TownSettings = TownSettings();
		SharedPreferences P = PreferenceManager.getDefaultSharedPreferences(this);
		CameraQuality = Integer.parseInt(P.getString("CameraQuality", "320"));
		UseGyroScope = P.getBoolean("UseGyroScope", true);
		DistanceUnits = Integer.parseInt(P.getString("DistanceUnits", "0"));
		UseBigDataTown = P.getBoolean("UseBigDataTown", false);
		DistanceMax = Integer.parseInt(P.getString("DistanceMax", "3"));
		DistanceMin = Integer.parseInt(P.getString("DistanceMin", "0"));
		if (!TownSettings.equals(TownSettings())) {
			T.ForceRecompute();
		}

		mGLSurfaceView.Imu.Start();
		if (checkSelfPermission(Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) {
			Cam.onResume();
		}
		if (checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
			LocationManager LM = (LocationManager) getSystemService(LOCATION_SERVICE);
			for (String Provider : new String[] {LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER}) {
				if (LM.getAllProviders().contains(Provider)) {
					Location Last = LM.getLastKnownLocation(Provider);
					if (Last != null) {
						onLocationChanged(Last);
					}
					LM.requestLocationUpdates(Provider, 10000, 100, this);
				}
			}
		}
		mGLSurfaceView.onResume();
	}

	@Override
	protected void onPause() {
		super.onPause();
		Cam.onPause();
		mGLSurfaceView.Imu.Stop();
		((LocationManager) getSystemService(LOCATION_SERVICE)).removeUpdates(this);
		mGLSurfaceView.onPause();
	}

	/** What the towns are worked out with: a change asks for T.ForceRecompute(). */
	String TownSettings() {
		return DistanceUnits + "," + UseBigDataTown + "," + DistanceMax + "," + DistanceMin;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		menu.add(R.string.settings);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		startActivity(new Intent(this, Settings.class));
		return true;
	}

	@Override
	public void onLocationChanged(Location L) {
		Longitude = L.getLongitude();
		Latitude = L.getLatitude();
		// The renderer steps the towns on the GL thread.
		synchronized (T) {
			T.Compute((float) Longitude, (float) Latitude);
			T.ForceRecompute();
		}
		mGLSurfaceView.Imu.SetMNDeclinaison(new GeomagneticField((float) Latitude, (float) Longitude,
				(float) L.getAltitude(), System.currentTimeMillis()).getDeclination());
		HasLocation = true;
	}

	// Devices before API 30 call these; they have no default there.
	@Override
	public void onStatusChanged(String provider, int status, Bundle extras) {
	}

	@Override
	public void onProviderEnabled(String provider) {
	}

	@Override
	public void onProviderDisabled(String provider) {
	}

	/**
	 * Turns an NV21 frame (the full Y plane, then V/U pairs at half resolution) into RGB, 3 bytes a
	 * pixel, and uploads it at (0,0) of the camera texture through the GL10 of this frame. The low
	 * byte of Flags is the down-shift: each step halves both sides, one input pixel per output
	 * pixel. Without the 256 bit the picture is grey. Returns 0, the normal mode.
	 */
	public int image2TextureColor(byte[] Frame, byte[] Rgb, int Width, int Height, int TextureID, int Flags) {
		int Shift = Flags & 0xff;
		boolean Color = (Flags & 256) != 0;
		int W = Width >> Shift;
		int H = Height >> Shift;
		int Out = 0;
		for (int y = 0; y < H; y++) {
			int Row = (y << Shift) * Width;
			int UVRow = Width * Height + ((y << Shift) >> 1) * Width;
			for (int x = 0; x < W; x++) {
				int X = x << Shift;
				int L = Frame[Row + X] & 0xff;
				int V = Color ? (Frame[UVRow + (X & ~1)] & 0xff) - 128 : 0;
				int U = Color ? (Frame[UVRow + (X & ~1) + 1] & 0xff) - 128 : 0;
				// Full-range BT.601, in 1024ths.
				Rgb[Out++] = Clamp(L + ((1436 * V) >> 10));
				Rgb[Out++] = Clamp(L - ((352 * U + 731 * V) >> 10));
				Rgb[Out++] = Clamp(L + ((1815 * U) >> 10));
			}
		}
		Cam.gl.glBindTexture(GL10.GL_TEXTURE_2D, TextureID);
		Cam.gl.glTexSubImage2D(GL10.GL_TEXTURE_2D, 0, 0, 0, W, H, GL10.GL_RGB, GL10.GL_UNSIGNED_BYTE, ByteBuffer.wrap(Rgb));
		return 0;
	}

	private static byte Clamp(int Value) {
		return (byte) (Value < 0 ? 0 : Value > 255 ? 255 : Value);
	}
}
