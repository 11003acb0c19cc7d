/*
 * Fuses accelerometer, magnetometer and optional gyroscope readings into a column-major 4x4
 * rotation matrix in the OpenGL layout. After Start registers the listeners, onSensorChanged
 * low-pass filters the accelerometer and magnetometer into Accelerometer_I and Magnetometer_I,
 * learns a magnetometer offset, and multiplies each gyroscope increment into mRotationMatrixGyro
 * while rotating the filtered vectors by the same increment. ComputeRot2 then folds
 * mRotationMatrixGyro into mRotationMatrix and resets it to identity. It pulls the result toward
 * gravity and magnetic north with ComputeCorrectionMatrix, applies the declination matrix into
 * mRotationMatrixFutur and derives a smoothed heading. The remaining methods are small vector,
 * quaternion and matrix helpers these steps share.
 */
package com.Lorvavik;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.opengl.Matrix;

import java.util.List;

public class IMU implements SensorEventListener {

    /**
     * Converts SensorEvent timestamps, which are in nanoseconds, to seconds.
     */
    private static final double NS2S = 1.0f / 1000000000.0f;
    /**
     * Timestamp of the last gyroscope event; 0 means no gyroscope sample has arrived since Start.
     */
    private long timestamp;
    int debugmagnetometerd = 0;
    /**
     * Per-sensor event rates in Hz, kept as exponential moving averages and seeded at 60 so early
     * estimates start near a typical rate.
     */
    float FrameRateAccelerometer = 60f;
    float FrameRateMagnetometer = 60f;
    float FrameRateGyro = 60f;
    float FrameRateParent = 0;
    private Sensor mAccelerometerVectorSensor;
    private Sensor mMagnetometerVectorSensor;
    private Sensor mGyroVectorSensor;
    SensorManager mSensorManager;

    long LastTimeStmpAccelerometer = 0;
    long LastTimeStmpMagnetometer = 0;
    long LastTimeStmpGyro = 0;
    long LastTimeParent = 0;
    /**
     * Set to 256 when a previously learned magnetometer radius is discarded; while nonzero, the
     * radius reset check in onSensorChanged is skipped.
     */
    public int MustCalibrateMagnetometer = 0;

    /**
     * Latest magnetometer reading after the axis swap but before the learned offset is added.
     */
    private float[] LastMagnetometerValue = new float[3];
    /**
     * Rotation about Z by the magnetic declination, set by SetMNDeclinaison and right-multiplied
     * onto the orientation in ComputeRot2.
     */
    private float[] mMagneticNorthCorrectionMatrix = new float[16];

    Stab mContext;
    /**
     * Fused orientation; its columns at offsets 0, 4 and 8 are the rotated axes that
     * ComputeCorrectionMatrix reads and re-orthonormalizes.
     */
    private float[] mRotationMatrix = new float[16];
    private float[] mIdentity = new float[16];

    /**
     * Published result: mRotationMatrix times the declination matrix, rewritten on each
     * ComputeRot2 call.
     */
    public volatile float[] mRotationMatrixFutur = new float[16];

    /**
     * Latest single samples after the axis swap; the magnetometer copy is offset-corrected and
     * negated.
     */
    float[] RawAccelerometer = new float[4], RawMagnetometer = new float[4];
    /**
     * Low-pass filtered gravity and negated magnetic field, kept in the device frame by rotating
     * them with each gyroscope increment.
     */
    float[] Accelerometer_I = new float[4], Magnetometer_I = new float[4];

    /**
     * Snapshots of the filtered vectors that ComputeRot2 may adjust before the correction step.
     */
    float[] Accelerometer = new float[4];
    float[] Magnetometer = new float[4];

    /**
     * Learned magnitude of the corrected magnetic field; 0 means not yet learned, and the next
     * sample adopts its own length.
     */
    float MagnetometerRadius = 0;
    float _MagnetometerRadiusSqr = 0;
    /**
     * Offset added to every magnetometer sample, nudged so that corrected readings keep the length
     * MagnetometerRadius.
     */
    float[] MagnetometerCorr = {0, 0, 0};
    float MagnetometerCorrNorm = 0;

    boolean HasGyroscope = false;
    int Priority = SensorManager.SENSOR_DELAY_GAME;

    /**
     * Rotation accumulated from gyroscope samples since the last ComputeRot2 call, which consumes
     * it and resets it to identity.
     */
    volatile float[] mRotationMatrixGyro = new float[16];
    double LastTime = 0;
    double MyDT = 0;

    float MagnetAzim = 0, MagnetAlt = 0;
    /**
     * Heading in degrees derived from mRotationMatrixFutur; NCurrentDirection is the raw value and
     * CurrentDirection the smoothed one.
     */
    float CurrentDirection = 0;
    float NCurrentDirection = 0;

    /**
     * The context must be a Stab, because Start reads its UseGyroScope flag; the default sensor of
     * each type is fetched once here.
     */
    public IMU(Context _mContext) {
        mContext = (Stab) _mContext;
        mSensorManager = (SensorManager) mContext.getSystemService(Context.SENSOR_SERVICE);
        mAccelerometerVectorSensor = mSensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
        mMagnetometerVectorSensor = mSensorManager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD);
        mGyroVectorSensor = mSensorManager.getDefaultSensor(Sensor.TYPE_GYROSCOPE);
        ResetRot(0.f);
    }

    public void Start() {
        timestamp = 0;
        List<Sensor> GyroList = mSensorManager.getSensorList(
                Sensor.TYPE_GYROSCOPE);


        // The gyroscope is used only if the device lists one and the Stab context enables it
        // through UseGyroScope.
        if (GyroList.size() > 0)
            HasGyroscope = true;
        else
            HasGyroscope = false;

        HasGyroscope &= mContext.UseGyroScope;

        // The gyroscope is registered first, but listener order does not order event delivery;
        // onSensorChanged handles each type independently.
        if (HasGyroscope) {
            mSensorManager.registerListener(this,
                    mGyroVectorSensor,
                    Priority);
        }
        mSensorManager.registerListener(this,
                mMagnetometerVectorSensor,
                Priority);
        mSensorManager.registerListener(this,
                mAccelerometerVectorSensor,
                Priority);

    }

    public void Stop() {
        // Removes this listener from every sensor it was registered for.
        mSensorManager.unregisterListener(this);
    }


    public void SetMatrixIdentity(float[] Dest) {
        for (int i = 0; i < 16; i++) {
            Dest[i] = 0;
        }
        for (int i = 0; i < 4; i++) {
            Dest[i * 4 + i] = 1;
        }
    }

    /**
     * Resets the fourth row and the translation column of a column-major 4x4 matrix to identity,
     * leaving the upper 3x3 rotation untouched.
     */
    public void SetMatrixIdentityBorder(float[] Dest) {
        Dest[14] = 0;
        Dest[13] = 0;
        Dest[12] = 0;
        Dest[11] = 0;
        Dest[7] = 0;
        Dest[3] = 0;
        Dest[15] = 1.0f;
    }


    /**
     * Converts the 3x3 rotation in a column-major matrix to an x, y, z, w quaternion. When the
     * trace is positive, w comes from sqrt(1+T)/2; otherwise the largest diagonal entry picks
     * which component is derived from a square root, which keeps the divisor away from zero. For
     * the identity, T=3, S=2, w=1 and x=y=z=0.
     */
    public void Matrixes2Quat_S(float[] Quat, final float[] LocalNormed) {
        float x, y, z, w;
        float T = LocalNormed[0] + LocalNormed[5] + LocalNormed[10];
        if (T > 0) {
            float S = (float) Math.sqrt(1 + T);
            w = S * 0.5f;
            S = 0.5f / S;
            x = (LocalNormed[6] - LocalNormed[9]) * S;
            y = (LocalNormed[8] - LocalNormed[2]) * S;
            z = (LocalNormed[1] - LocalNormed[4]) * S;
        } else {
            int iBestColumn;
            // Trouve maxColonne
            if (LocalNormed[0] >= LocalNormed[5]) {
                iBestColumn = (LocalNormed[0] >= LocalNormed[10] ? 1 : 3);
            } else {
                iBestColumn = (LocalNormed[5] >= LocalNormed[10] ? 2 : 3);
            }

            switch (iBestColumn) {
                case 1: {
                    float S = (float) Math.sqrt(1 + LocalNormed[0] - LocalNormed[5] - LocalNormed[10]);
                    x = S * 0.5f;
                    S = 0.5f / S;
                    y = (LocalNormed[4] + LocalNormed[1]) * S;
                    z = (LocalNormed[8] + LocalNormed[2]) * S;
                    w = (LocalNormed[6] - LocalNormed[9]) * S;
                    break;
                }
                case 2: {
                    float S = (float) Math.sqrt(1 - LocalNormed[0] + LocalNormed[5] - LocalNormed[10]);
                    y = S * 0.5f;
                    S = 0.5f / S;
                    z = (LocalNormed[9] + LocalNormed[6]) * S;
                    x = (LocalNormed[1] + LocalNormed[4]) * S;
                    w = (LocalNormed[8] - LocalNormed[2]) * S;
                    break;
                }

                default: {
                    float S = (float) Math.sqrt(1 - LocalNormed[0] - LocalNormed[5] + LocalNormed[10]);
                    z = S * 0.5f;
                    S = 0.5f / S;
                    x = (LocalNormed[2] + LocalNormed[8]) * S;
                    y = (LocalNormed[6] + LocalNormed[9]) * S;
                    w = (LocalNormed[1] - LocalNormed[4]) * S;
                    break;
                }
            }
        }


        // q and -q are the same rotation, so the sign is flipped to keep w non-negative and the
        // output consistent between calls.
        if (w < 0) {
            x = -x;
            y = -y;
            z = -z;
            w = -w;
        }

        Quat[0] = x;
        Quat[1] = y;
        Quat[2] = z;
        Quat[3] = w;

        NormalizeQuat(Quat);

    }


    /**
     * Sums, for the three axis pairs at offsets 0, 4 and 8, the cross products as the vector part
     * and one plus the dot products as w, then normalizes.
     */
    public void Matrixes2Quat(float[] QuaDest, float[] M1, float[] M2) {
        CrossProduct_(QuaDest, 0, M1, 0, M2, 0);
        CrossProduct_Add(QuaDest, 0, M1, 4, M2, 4);
        CrossProduct_Add(QuaDest, 0, M1, 8, M2, 8);
        QuaDest[3] = DotProduct(M1, 0, M2, 0);
        QuaDest[3] += DotProduct(M1, 4, M2, 4);
        QuaDest[3] += DotProduct(M1, 8, M2, 8);
        QuaDest[3] += 1.0f;
        NormalizeQuat(QuaDest);
    }


    /**
     * Builds the column-major rotation of a unit x, y, z, w quaternion. The 0.5 offsets make yy+zz
     * equal to 1-2y²-2z². For q=(0,0,sin(θ/2),cos(θ/2)), Dest[0]=cos θ and Dest[1]=sin θ, a
     * rotation about Z.
     */
    public void quatToMatrix(float[] q, float[] Dest) {
        float xx = 0.5f - 2 * q[0] * q[0];
        float xy = 2 * q[0] * q[1];
        float xz = 2 * q[0] * q[2];
        float xw = 2 * q[0] * q[3];
        float yy = 0.5f - 2 * q[1] * q[1];
        float yz = 2 * q[1] * q[2];
        float yw = 2 * q[1] * q[3];
        float zz = 0.5f - 2 * q[2] * q[2];
        float zw = 2 * q[2] * q[3];

        Dest[0] = yy + zz;
        Dest[4] = xy - zw;
        Dest[8] = xz + yw;

        Dest[1] = xy + zw;
        Dest[5] = xx + zz;
        Dest[9] = yz - xw;

        Dest[2] = xz - yw;
        Dest[6] = yz + xw;
        Dest[10] = xx + yy;

        SetMatrixIdentityBorder(Dest);

    }

    /**
     * Length of the 3-vector at Offset; a zero vector returns 0.
     */
    public float NormeVector(float[] Vec, int Offset) {

        float GravNNorm = Vec[Offset + 0] * Vec[Offset + 0] + Vec[Offset + 1] * Vec[Offset + 1] + Vec[Offset + 2] * Vec[Offset + 2];
        if (GravNNorm != 0) {
            GravNNorm = (float) Math.sqrt(GravNNorm);
        } else
            GravNNorm = 0;
        return GravNNorm;
    }


    public float DistVector(float[] Vec1, int Offset1, float[] Vec2, int Offset2) {

        float[] Vec = {Vec1[Offset1 + 0] - Vec2[Offset2 + 0], Vec1[Offset1 + 1] - Vec2[Offset2 + 1], Vec1[Offset1 + 2] - Vec2[Offset2 + 2]};
        float GravNNorm = Vec[0] * Vec[0] + Vec[1] * Vec[1] + Vec[2] * Vec[2];
        if (GravNNorm != 0) {
            GravNNorm = (float) Math.sqrt(GravNNorm);
        } else
            GravNNorm = 0;
        return GravNNorm;
    }


    /**
     * Scales the 3-vector at Offset to unit length; a zero vector is left as it is.
     */
    public void NormalizeVector(float[] Vec, int Offset) {

        float GravNNorm = Vec[Offset + 0] * Vec[Offset + 0] + Vec[Offset + 1] * Vec[Offset + 1] + Vec[Offset + 2] * Vec[Offset + 2];
        if (GravNNorm != 0) {
            GravNNorm = 1.0f / (float) Math.sqrt(GravNNorm);
            for (int i = 0; i < 3; i++) {
                Vec[Offset + i] *= GravNNorm;
            }
        }

    }

    /**
     * A zero quaternion becomes the identity (0,0,0,1) instead of being divided by zero.
     */
    public void NormalizeQuat(float[] Vec) {

        float GravNNorm = Vec[0] * Vec[0] + Vec[1] * Vec[1] + Vec[2] * Vec[2] + Vec[3] * Vec[3];
        if (GravNNorm != 0) {
            GravNNorm = 1.0f / (float) Math.sqrt(GravNNorm);
            for (int i = 0; i < 4; i++) {
                Vec[i] *= GravNNorm;
            }
        } else {
            Vec[0] = Vec[1] = Vec[2] = 0;
            Vec[3] = 1;
        }

    }

    /**
     * Recomputes w from x, y and z assuming a unit quaternion; if x²+y²+z² exceeds 1, the square
     * root gives NaN.
     */
    public void NormalizeQuatW(float[] Vec) {

        float GravNNorm = Vec[0] * Vec[0] + Vec[1] * Vec[1] + Vec[2] * Vec[2];
        Vec[3] = (float) Math.sqrt(1 - GravNNorm);
    }

    /**
     * Uses the sines of the negated components as x, y and z, derives w from the unit-length rule
     * and converts the result to a matrix.
     */
    public void getRotationMatrixFromVector2(float[] mRotationMatrixGyroExp, float[] Value) {

        float[] ValueT = {
                (float) Math.sin(-Value[0]),
                (float) Math.sin(-Value[1]),
                (float) Math.sin(-Value[2]),
                0
        };

        ValueT[3] = (float) Math.sqrt(1.0 - (ValueT[0] * ValueT[0] + ValueT[1] * ValueT[1] + ValueT[2] * ValueT[2]));//w

        quatToMatrix(ValueT, mRotationMatrixGyroExp);
    }

    /**
     * Resets the orientation, the pending gyroscope rotation and the declination to identity and
     * clears the filtered vectors.
     */
    void ResetRot(float NewE) {

        SetMatrixIdentity(mRotationMatrix);
        SetMatrixIdentity(mRotationMatrixGyro);

        SetMatrixIdentity(mIdentity);

        SetMatrixIdentity(mMagneticNorthCorrectionMatrix);


        Magnetometer_I[0] = 0;
        Magnetometer_I[1] = 0;
        Magnetometer_I[2] = 0;
        Accelerometer_I[0] = 0;
        Accelerometer_I[1] = 0;
        Accelerometer_I[2] = 0;


    }


    /**
     * Degrees are converted to radians and turned into a half-angle quaternion about Z. For 90°,
     * q=(0,0,0.707,0.707) gives Dest[0]=0 and Dest[1]=1.
     */
    void SetMNDeclinaison(float NewDec_DEG) {
        double NewDec = NewDec_DEG * Math.PI / 180.0f;
        {
            float[] QuatDec = {
                    0,
                    0,
                    (float) Math.sin(NewDec * 0.5f),
                    (float) Math.cos(NewDec * 0.5f)
            };
            quatToMatrix(QuatDec, mMagneticNorthCorrectionMatrix);
        }
    }

    /**
     * Rotates mRotationMatrix so that its third column lines up with gravity, then, if Magneto is
     * given, turns its second column toward the horizontal part of the field. Each step uses the
     * quaternion (a×b, 1+a·b), which after normalization turns unit vector a fully onto b. A zero
     * Grav vector yields the identity correction.
     */
    public void ComputeCorrectionMatrix(final float[] Grav, final float[] Magneto) {
        float[] ZAxisNorm = new float[3];
        float[] XAxisNorm = new float[3];
        float[] GAxisNorm = new float[3];


        GAxisNorm[0] = Grav[0];
        GAxisNorm[1] = Grav[1];
        GAxisNorm[2] = Grav[2];
        float[] CPAxis_T = new float[4];
        float[] CPAxis = new float[4];
        float[] mRotationMatrixTransp = new float[16];
        float[] CorrectionMatrix = new float[16];
        float[] TempMatrix = new float[16];

        NormalizeVector(GAxisNorm, 0);
        // The transpose maps the world-frame rotation axis into the matrix's local frame, because
        // the correction is right-multiplied.
        Matrix.transposeM(mRotationMatrixTransp, 0, mRotationMatrix, 0);
        GetMatrixZAxis(mRotationMatrix, ZAxisNorm);
        NormalizeVector(ZAxisNorm, 0);
        CrossProduct(CPAxis_T, ZAxisNorm, GAxisNorm);
        Matrix.multiplyMV(CPAxis, 0, mRotationMatrixTransp, 0, CPAxis_T, 0);
        CPAxis[3] = DotProduct(ZAxisNorm, GAxisNorm);
        CPAxis[3] += 1.0f;
        NormalizeQuat(CPAxis);

        quatToMatrix(CPAxis, CorrectionMatrix);

        Matrix.multiplyMM(TempMatrix, 0, mRotationMatrix, 0, CorrectionMatrix, 0);
        for (int i = 0; i < 16; i++) {
            mRotationMatrix[i] = TempMatrix[i];
        }


        if (Magneto != null) {
            float[] MAxisNorm = new float[3];
            MAxisNorm[0] = Magneto[0];
            MAxisNorm[1] = Magneto[1];
            MAxisNorm[2] = Magneto[2];


            // GetMatrixXAxis reads indices 4 to 6, the second column of the column-major matrix.
            Matrix.transposeM(mRotationMatrixTransp, 0, mRotationMatrix, 0);
            GetMatrixXAxis(mRotationMatrix, XAxisNorm);
            NormalizeVector(XAxisNorm, 0);
            NormalizeVector(GAxisNorm, 0);
            // Removing the part of the field along unit gravity leaves its horizontal part, so
            // tilt does not affect the heading.
            float TakeOf = DotProduct(GAxisNorm, MAxisNorm);
            MAxisNorm[0] -= GAxisNorm[0] * TakeOf;
            MAxisNorm[1] -= GAxisNorm[1] * TakeOf;
            MAxisNorm[2] -= GAxisNorm[2] * TakeOf;

            NormalizeVector(MAxisNorm, 0);
            MAxisNorm[0] *= -1;
            MAxisNorm[1] *= -1;
            MAxisNorm[2] *= -1;

            CrossProduct(CPAxis_T, XAxisNorm, MAxisNorm);
            Matrix.multiplyMV(CPAxis, 0, mRotationMatrixTransp, 0, CPAxis_T, 0);

            CPAxis[3] = DotProduct(XAxisNorm, MAxisNorm);//  [X].[Mag]
            CPAxis[3] += 1.0f;
            // The extra 10/(V*V), with V ten times the distance between the unit vectors, adds
            // 0.1/dist² to w, so small errors are corrected only partly. At 60° (dist 1), w gains
            // 0.1 and the turn is about 57°. At about 5.7° (dist 0.1), w gains 10 and the turn is
            // under 1°.
            float V = DistVector(XAxisNorm, 0, MAxisNorm, 0);
            V *= 10;
            CPAxis[3] += 10f / (V * V);
            NormalizeQuat(CPAxis);
            quatToMatrix(CPAxis, CorrectionMatrix);

            Matrix.multiplyMM(TempMatrix, 0, mRotationMatrix, 0, CorrectionMatrix, 0);
            for (int i = 0; i < 16; i++) {
                mRotationMatrix[i] = TempMatrix[i];
            }
        }
        // Re-orthonormalizes the matrix: column 2 becomes column 0 × column 1, then column 0
        // becomes column 1 × column 2, so column 1 keeps its direction. This order matters,
        // because each cross product reads a column written by the one before.
        CrossProduct(mRotationMatrix, 0, 4, 8);
        CrossProduct(mRotationMatrix, 4, 8, 0);
        NormalizeVector(mRotationMatrix, 0);
        NormalizeVector(mRotationMatrix, 4);
        NormalizeVector(mRotationMatrix, 8);
        SetMatrixIdentityBorder(mRotationMatrix);
    }

    /**
     * For a unit quaternion, s is sin(angle/2), and the output is the axis scaled by the angle in
     * radians. For (0,0,0.707,0.707), AA=(0,0,π/2). Near-zero rotations give a zero vector to
     * avoid dividing by a tiny s.
     */
    public void QuatToAxisAngle(float[] Quat, double[] AA) {
        double s = Math.sqrt(1.0 - Quat[3] * Quat[3]);
        if (s < 0.00000005) {
            AA[0] = 0;
            AA[1] = 0;
            AA[2] = 0;
        } else {
            double angle = 2 * Math.acos(Quat[3]);
            s = angle / s;
            AA[0] = Quat[0] * s;
            AA[1] = Quat[1] * s;
            AA[2] = Quat[2] * s;
        }

    }


    /**
     * Converts a rotation vector, whose length is the angle in radians, to a quaternion in the
     * opposite sense because SinA is negated. For (0,0,π/2), the result is (0,0,-0.707,0.707). A
     * zero vector gives the identity.
     */
    public void AxisAngleToQuat(float[] QuatDst, double[] AV) {

        double[] Quat = {
                AV[0],
                AV[1],
                AV[2],
                1.0
        };

        double angle;
        angle = Quat[0] * Quat[0] + Quat[1] * Quat[1] + Quat[2] * Quat[2];

        if (angle != 0) {
            angle = (float) Math.sqrt(angle);
            double SinA = (float) Math.sin(0.5f * angle);
            SinA = -SinA / angle;
            Quat[0] *= SinA;
            Quat[1] *= SinA;
            Quat[2] *= SinA;
            Quat[3] = (float) Math.cos(0.5f * angle);

        }

        for (int i = 0; i < 4; i++) {
            QuatDst[i] = (float) Quat[i];
        }
    }


    /**
     * Float variant: widens the vector to double and goes through the same negated quaternion and
     * matrix path.
     */
    public void AngleToMatrix(float[] AV, float[] Dest) {
        float[] Convert = {0, 0, 0, 1};
        double[] AVD = {
                AV[0],
                AV[1],
                AV[2]
        };
        AxisAngleToQuat(Convert, AVD);
        quatToMatrix(Convert, Dest);
    }


    public void AngleToMatrix(double[] AV, float[] Dest) {
        float[] Convert = {0, 0, 0, 1};
        AxisAngleToQuat(Convert, AV);
        quatToMatrix(Convert, Dest);
    }

    /**
     * Hamilton product Q1·Q2 with components stored as x, y, z, w; QRes must not share an array
     * with either input.
     */
    public void QuatMultiply(float[] QRes, float[] Q1, float[] Q2) {

        QRes[0] = Q1[3] * Q2[0] + Q2[3] * Q1[0] + Q1[1] * Q2[2] - Q1[2] * Q2[1];
        QRes[1] = Q1[3] * Q2[1] + Q2[3] * Q1[1] + Q1[2] * Q2[0] - Q1[0] * Q2[2];
        QRes[2] = Q1[3] * Q2[2] + Q2[3] * Q1[2] + Q1[0] * Q2[1] - Q1[1] * Q2[0];
        QRes[3] = Q1[3] * Q2[3] - (Q1[0] * Q2[0] + Q1[1] * Q2[1] + Q1[2] * Q2[2]);

    }

    /**
     * Cross product of the 3-vectors at offsets IA and IB, written at IDest; the _Add variant
     * accumulates into Dest instead.
     */
    public void CrossProduct_(float[] Dest, int IDest, float[] MA, int IA, float[] MB, int IB) {
        Dest[IDest + 0] = MA[IA + 1] * MB[IB + 2] - MA[IA + 2] * MB[IB + 1];
        Dest[IDest + 1] = MA[IA + 2] * MB[IB + 0] - MA[IA + 0] * MB[IB + 2];
        Dest[IDest + 2] = MA[IA + 0] * MB[IB + 1] - MA[IA + 1] * MB[IB + 0];
    }


    public void CrossProduct_Add(float[] Dest, int IDest, float[] MA, int IA, float[] MB, int IB) {
        Dest[IDest + 0] += MA[IA + 1] * MB[IB + 2] - MA[IA + 2] * MB[IB + 1];
        Dest[IDest + 1] += MA[IA + 2] * MB[IB + 0] - MA[IA + 0] * MB[IB + 2];
        Dest[IDest + 2] += MA[IA + 0] * MB[IB + 1] - MA[IA + 1] * MB[IB + 0];
    }


    /**
     * In-place cross product within one array; IDest must not overlap IA or IB, because later
     * components read the earlier ones.
     */
    public void CrossProduct(float[] Dest, int IA, int IB, int IDest) {
        Dest[IDest + 0] = Dest[IA + 1] * Dest[IB + 2] - Dest[IA + 2] * Dest[IB + 1];
        Dest[IDest + 1] = Dest[IA + 2] * Dest[IB + 0] - Dest[IA + 0] * Dest[IB + 2];
        Dest[IDest + 2] = Dest[IA + 0] * Dest[IB + 1] - Dest[IA + 1] * Dest[IB + 0];
    }


    public void CrossProduct(float[] Dest, float[] A, float[] B) {
        Dest[0] = A[1] * B[2] - A[2] * B[1];
        Dest[1] = A[2] * B[0] - A[0] * B[2];
        Dest[2] = A[0] * B[1] - A[1] * B[0];
    }


    public float DotProduct(float[] A, float[] B) {
        return A[0] * B[0] + A[1] * B[1] + A[2] * B[2];
    }

    public float DotProduct(float[] A, int IA, float[] B, int IB) {
        return A[IA + 0] * B[IB + 0] + A[IA + 1] * B[IB + 1] + A[IA + 2] * B[IB + 2];
    }


    /**
     * Copies the third column (indices 8 to 10) of a column-major matrix.
     */
    public final void GetMatrixZAxis(final float[] MM, float[] GravM) {
        GravM[0] = MM[8];
        GravM[1] = MM[9];
        GravM[2] = MM[10];
    }


    public final void GetMatrixXAxis(final float[] MM, float[] GravM) {

        GravM[0] = MM[4];
        GravM[1] = MM[5];
        GravM[2] = MM[6];

    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {

    }

    @Override
    public void onSensorChanged(SensorEvent event) {

        // Swap the X and Y axes of the incoming sample
        float TempE = event.values[0];
        // The sign change makes this a 90° rotation about Z rather than a mirror, and it rewrites
        // the event's own array before any sensor-specific handling.
        event.values[0] = -event.values[1];
        event.values[1] = TempE;

        if (event.sensor.getType() == Sensor.TYPE_MAGNETIC_FIELD) {
            // Exponential moving average of the rate: each event contributes 1% of 1/dt. At a
            // steady 60 Hz, 0.01/(1/60)=0.6 per event, so the value settles at 60.
            FrameRateMagnetometer *= 0.99;
            FrameRateMagnetometer += 0.01 / (((double) event.timestamp - LastTimeStmpMagnetometer) * NS2S);
            LastTimeStmpMagnetometer = event.timestamp;
        } else if (event.sensor.getType() == Sensor.TYPE_ACCELEROMETER) {
            FrameRateAccelerometer *= 0.99;
            FrameRateAccelerometer += 0.01 / (((double) event.timestamp - LastTimeStmpAccelerometer) * NS2S);
            LastTimeStmpAccelerometer = event.timestamp;
        } else if (event.sensor.getType() == Sensor.TYPE_GYROSCOPE) {
            FrameRateGyro *= 0.99;
            FrameRateGyro += 0.01 / (((double) event.timestamp - LastTimeStmpGyro) * NS2S);
            LastTimeStmpGyro = event.timestamp;
        }

        if (event.sensor.getType() == Sensor.TYPE_MAGNETIC_FIELD) {
            // Without a gyroscope, nothing rotates the filtered vectors between samples, so the
            // blend factor is doubled to follow turns faster.
            float BlendM = 0.1f;
            if (!HasGyroscope)
                BlendM = 0.2f;
            float OmBlendM = (1.0f - BlendM);

            if (MagnetometerRadius != 0)
            {
                LastMagnetometerValue[0] = event.values[0];
            }
            LastMagnetometerValue[1] = event.values[1];
            LastMagnetometerValue[2] = event.values[2];
            event.values[0] += MagnetometerCorr[0];
            event.values[1] += MagnetometerCorr[1];
            event.values[2] += MagnetometerCorr[2];

            float LocalR = (float) Math.sqrt(event.values[0] * event.values[0] + event.values[1] * event.values[1] + event.values[2] * event.values[2]);
            // A magnitude jump of more than 8 units drops the learned radius and offset. If a
            // radius had been learned, recalibration is flagged, which also blocks this check
            // until the flag is cleared.
            if (Math.abs(LocalR - MagnetometerRadius) > 8 && MustCalibrateMagnetometer == 0) {
                if (MagnetometerRadius != 0)
                    MustCalibrateMagnetometer = 256;
                MagnetometerRadius = 0;
                MagnetometerCorr[0] = MagnetometerCorr[1] = MagnetometerCorr[2] = 0;
            }

            if (MagnetometerRadius == 0) {
                MagnetometerRadius = LocalR;
            }
            // Half the radius error drives the adaptation, but only when it exceeds about 0.71.
            // The rate is 0.01, rises to 0.04 above 2 and jumps to 0.5 above 3. Example: radius
            // 50, reading 54 gives Correction 2, rate 0.01, radius 50.02, and the offset shrinks
            // the reading by 0.02 along its direction.
            float Correction = (LocalR - MagnetometerRadius) * 0.5f;
            if (Correction * Correction > (0.5f)) {
                float BLendC = 0.01f;
                if (Correction * Correction > 1.0 * 4) BLendC *= 4;
                if (Correction * Correction > 1.0 * 9) BLendC = 0.5f;
                MagnetometerRadius += BLendC * Correction;
                MagnetometerCorr[0] -= event.values[0] * BLendC * Correction / LocalR;
                MagnetometerCorr[1] -= event.values[1] * BLendC * Correction / LocalR;
                MagnetometerCorr[2] -= event.values[2] * BLendC * Correction / LocalR;
            }

            // The field is stored negated in the filter, matching the negated RawMagnetometer
            // copy.
            Magnetometer_I[0] = Magnetometer_I[0] * OmBlendM - event.values[0] * BlendM;
            Magnetometer_I[1] = Magnetometer_I[1] * OmBlendM - event.values[1] * BlendM;
            Magnetometer_I[2] = Magnetometer_I[2] * OmBlendM - event.values[2] * BlendM;
            RawMagnetometer[0] = -event.values[0];
            RawMagnetometer[1] = -event.values[1];
            RawMagnetometer[2] = -event.values[2];

            MagnetometerCorrNorm = NormeVector(MagnetometerCorr, 0);
        }
        if (event.sensor.getType() == Sensor.TYPE_ACCELEROMETER) {
            float BlendM = 0.05f;
            if (!HasGyroscope)
                BlendM = 0.1f;
            float OmBlendM = (1.0f - BlendM);

            Accelerometer_I[0] = Accelerometer_I[0] * OmBlendM + event.values[0] * BlendM;
            Accelerometer_I[1] = Accelerometer_I[1] * OmBlendM + event.values[1] * BlendM;
            Accelerometer_I[2] = Accelerometer_I[2] * OmBlendM + event.values[2] * BlendM;
            RawAccelerometer[0] = event.values[0];
            RawAccelerometer[1] = event.values[1];
            RawAccelerometer[2] = event.values[2];
        }

        if (event.sensor.getType() == Sensor.TYPE_GYROSCOPE) {
            float[] mRotationMatrixGyroLocal = new float[16]; //GyroRot
            float[] mPreviousRotMat = new float[16];
            float[] Value = new float[3];

            // The first reading after Start has no earlier one to be timed from.
            double dT = timestamp == 0 ? 0 : ((double) event.timestamp - timestamp) * NS2S;
            int i;
            for (i = 0; i < 16; i++) {
                mPreviousRotMat[i] = mRotationMatrixGyro[i];
            }
            // When the sensor reports a resolution above 0.015, each reading is multiplied by that
            // resolution before being scaled by dT.
            float GalaxyTabSuck = event.sensor.getResolution();
            for (i = 0; i < 3; i++) {
                if (GalaxyTabSuck > 0.015) {
                    event.values[i] *= GalaxyTabSuck;
                }
                Value[i] = (float) (event.values[i] * dT);
            }

            // The increment is the rotation for angular rate times dT. It is left-multiplied onto
            // the accumulated rotation, and the filtered vectors are rotated by it so they stay in
            // the device frame.
            AngleToMatrix(Value, mRotationMatrixGyroLocal);
            SetMatrixIdentityBorder(mRotationMatrixGyroLocal);
            Matrix.multiplyMM(mRotationMatrixGyro, 0, mRotationMatrixGyroLocal, 0, mPreviousRotMat, 0);

            float[] mRotationVector = {Accelerometer_I[0], Accelerometer_I[1], Accelerometer_I[2], 1};
            Matrix.multiplyMV(Accelerometer_I, 0, mRotationMatrixGyroLocal, 0, mRotationVector, 0);
            mRotationVector[0] = Magnetometer_I[0];
            mRotationVector[1] = Magnetometer_I[1];
            mRotationVector[2] = Magnetometer_I[2];
            mRotationVector[3] = 1;
            Matrix.multiplyMV(Magnetometer_I, 0, mRotationMatrixGyroLocal, 0, mRotationVector, 0);
            timestamp = event.timestamp;

        }


    }


    /**
     * Applies and consumes the pending gyroscope rotation, then corrects the result toward the
     * filtered gravity and field vectors. Resetting mRotationMatrixGyro to identity ensures each
     * increment is applied once.
     */
    void ComputeRot2() {
        float[] mPreviousRotMat = new float[16];
        int i;
        for (i = 0; i < 16; i++) {
            mPreviousRotMat[i] = mRotationMatrix[i];
        }
        Matrix.multiplyMM(mRotationMatrix, 0, mRotationMatrixGyro, 0, mPreviousRotMat, 0);
        SetMatrixIdentity(mRotationMatrixGyro);

        // Same moving average using milliseconds: the steady value is 1000/dt, so 20 ms between
        // calls settles at 50.
        FrameRateParent *= 0.99;
        FrameRateParent += 10.0 / (System.currentTimeMillis() - LastTimeParent);
        LastTimeParent = System.currentTimeMillis();

        for (i = 0; i < 3; i++) {
            Accelerometer[i] = Accelerometer_I[i];
            Magnetometer[i] = Magnetometer_I[i];
        }

        // Near flat, horizontal gravity is damped by (DXY/DZ)². For (0.3,0.4,9.8), DXY=0.25 and
        // DZ≈9.6, so x and y are scaled by about 0.0007 and the correction snaps to vertical.
        float DXY = Accelerometer[0] * Accelerometer[0] + Accelerometer[1] * Accelerometer[1];
        float DZ = 0.1f * Accelerometer[2] * Accelerometer[2];
        if (DXY < DZ) {

            float F1 = DXY / DZ;
            F1 *= F1;
            Accelerometer[0] *= F1;
            Accelerometer[1] *= F1;

        }

        ComputeCorrectionMatrix(Accelerometer, Magnetometer);

        Matrix.multiplyMM(mRotationMatrixFutur, 0, mRotationMatrix, 0, mMagneticNorthCorrectionMatrix, 0);

        // Heading in degrees from entries 2 and 6, shifted by 180 into the range 0 to 360.
        NCurrentDirection = 180f + (float) (Math.atan2(mRotationMatrixFutur[2], mRotationMatrixFutur[6]) * 180 / Math.PI);
        // Changes under half a degree are smoothed at 5% per call (100 toward 100.4 gives 100.02);
        // larger changes, including wraps past 0/360, are taken at once.
        if (Math.abs(NCurrentDirection - CurrentDirection) < 0.5) {
            CurrentDirection = NCurrentDirection * 0.05f + CurrentDirection * 0.95f;
        } else CurrentDirection = NCurrentDirection;

    }
}
