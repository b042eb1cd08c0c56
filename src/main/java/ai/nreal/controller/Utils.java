/*
 * Holds the packing helpers and one process-wide orientation state. start3DOF puts the quaternion
 * at identity and arms the filter, each calcIMUWithBias call then advances it by the time since
 * the previous sample, and getQuaternion reads it out. The filter methods are static and
 * synchronized on the class, so every caller shares one state and a reader never sees a quaternion
 * part way through an update. Packets are built from the little-endian bytes of float2byte and
 * getBytes, and bytesToHex turns them into text.
 */
package ai.nreal.controller;

/**
 * Little-endian packing for the packets, the phone's 3DOF orientation (Mahony's gyroscope +
 * accelerometer + magnetometer AHRS filter), and the native caller's packet sink.
 */
public class Utils {

    /**
     * The pointer that the native caller handed to setUpNative; its send3dfData finds its own
     * object by it.
     */
    public static long mNativeHandle;

    // Proportional gain of the filter (2 * Kp, with Kp = 0.5); no integral feedback.
    private static final float TWO_KP = 1.0f;

    /**
     * Orientation quaternion, scalar first; identity until the first integrated sample, and
     * renormalized to unit length after each one.
     */
    private static float q0 = 1, q1 = 0, q2 = 0, q3 = 0;
    private static boolean running = false;
    // Timestamp of the previous sample, -1 until the first sample after a start.
    private static long lastTimestampMs = -1;

    /**
     * Implemented by the native program that calls Controller.setUpNative.
     */
    public static native void send3dfData(byte[] data);

    /**
     * Uses the float's IEEE bits, low byte first: 1.0f has bits 0x3F800000 and with length 4 gives
     * {0x00, 0x00, 0x80, 0x3F}.
     */
    public static byte[] float2byte(float value, int length) {
        return toBytes(Float.floatToIntBits(value), length);
    }

    public static byte[] getBytes(int value) {
        return toBytes(value, 4);
    }

    /**
     * Byte i takes bits 8i to 8i+7. A length above 4 leaves the extra bytes zero, one below 4
     * drops the high bytes, and a negative length throws NegativeArraySizeException.
     */
    private static byte[] toBytes(int value, int length) {
        byte[] bytes = new byte[length];
        for (int i = 0; i < length && i < 4; i++) {
            bytes[i] = (byte) (value >> (8 * i));
        }
        return bytes;
    }

    public static String bytesToHex(byte[] bytes) {
        StringBuilder sb = new StringBuilder(bytes.length * 2);
        for (byte b : bytes) {
            // The mask after the shift drops the sign extension of negative bytes, and forDigit
            // gives lowercase, so byte -1 becomes "ff".
            sb.append(Character.forDigit((b >> 4) & 0xf, 16)).append(Character.forDigit(b & 0xf, 16));
        }
        return sb.toString();
    }

    /**
     * Starts, or restarts, the orientation at identity.
     */
    public static synchronized void start3DOF(int type) {
        q0 = 1;
        q1 = q2 = q3 = 0;
        // Clearing the clock makes the next sample only record its time, so the gap since an
        // earlier run never becomes one huge dt.
        lastTimestampMs = -1;
        running = true;
    }

    public static synchronized void stop3DOF() {
        running = false;
    }

    /**
     * One sample: the bias estimates are subtracted from the raw values. A sensor that reads all
     * zeros is left out of the correction.
     */
    public static synchronized void calcIMUWithBias(float gx, float gy, float gz, float gbx, float gby, float gbz,
            float ax, float ay, float az, float abx, float aby, float abz,
            float mx, float my, float mz, float mbx, float mby, float mbz, long timestampMs) {
        if (!running) {
            return;
        }
        long last = lastTimestampMs;
        lastTimestampMs = timestampMs;
        // The first sample after a start has nothing to measure dt against, so it is not
        // integrated.
        if (last < 0) {
            return;
        }
        // Timestamps are in milliseconds, so samples 10 ms apart give dt = 0.01 s.
        float dt = (timestampMs - last) / 1000.0f;
        gx -= gbx; gy -= gby; gz -= gbz;
        ax -= abx; ay -= aby; az -= abz;
        mx -= mbx; my -= mby; mz -= mbz;

        float aNorm = (float) Math.sqrt(ax * ax + ay * ay + az * az);
        // An all-zero accelerometer skips the whole correction, the magnetometer's part included,
        // so only the gyroscope turns the quaternion.
        if (aNorm > 0) {
            ax /= aNorm; ay /= aNorm; az /= aNorm;
            // Gravity as the current orientation expects it, halved.
            float halfvx = q1 * q3 - q0 * q2;
            float halfvy = q0 * q1 + q2 * q3;
            float halfvz = q0 * q0 - 0.5f + q3 * q3;
            // Cross product of measured and expected gravity. It is zero when they agree, which
            // holds the quaternion still while the gyroscope reads zero.
            float halfex = ay * halfvz - az * halfvy;
            float halfey = az * halfvx - ax * halfvz;
            float halfez = ax * halfvy - ay * halfvx;

            float mNorm = (float) Math.sqrt(mx * mx + my * my + mz * mz);
            if (mNorm > 0) {
                mx /= mNorm; my /= mNorm; mz /= mNorm;
                // The field in the earth frame, turned into the x-z plane, then back to the sensor.
                float hx = 2 * (mx * (0.5f - q2 * q2 - q3 * q3) + my * (q1 * q2 - q0 * q3) + mz * (q1 * q3 + q0 * q2));
                float hy = 2 * (mx * (q1 * q2 + q0 * q3) + my * (0.5f - q1 * q1 - q3 * q3) + mz * (q2 * q3 - q0 * q1));
                float bx = (float) Math.sqrt(hx * hx + hy * hy);
                float bz = 2 * (mx * (q1 * q3 - q0 * q2) + my * (q2 * q3 + q0 * q1) + mz * (0.5f - q1 * q1 - q2 * q2));
                float halfwx = bx * (0.5f - q2 * q2 - q3 * q3) + bz * (q1 * q3 - q0 * q2);
                float halfwy = bx * (q1 * q2 - q0 * q3) + bz * (q0 * q1 + q2 * q3);
                float halfwz = bx * (q0 * q2 + q1 * q3) + bz * (0.5f - q1 * q1 - q2 * q2);
                halfex += my * halfwz - mz * halfwy;
                halfey += mz * halfwx - mx * halfwz;
                halfez += mx * halfwy - my * halfwx;
            }
            // The error acts as an extra angular rate that pulls the estimate toward the measured
            // directions.
            gx += TWO_KP * halfex;
            gy += TWO_KP * halfey;
            gz += TWO_KP * halfez;
        }

        // Scaling by half of dt gives one step of the quaternion rate 0.5 q times omega. At 1
        // rad/s about x and dt 0.01, gx becomes 0.005.
        gx *= 0.5f * dt;
        gy *= 0.5f * dt;
        gz *= 0.5f * dt;
        // Pre-step copies of q0 to q2 let every line use old components. q3 needs no copy because
        // it changes last, after its old value has been used.
        float qa = q0, qb = q1, qc = q2;
        q0 += -qb * gx - qc * gy - q3 * gz;
        q1 += qa * gx + qc * gz - q3 * gy;
        q2 += qa * gy - qb * gz + q3 * gx;
        q3 += qa * gz + qb * gy - qc * gx;
        float qNorm = (float) Math.sqrt(q0 * q0 + q1 * q1 + q2 * q2 + q3 * q3);
        // Renormalizing keeps unit length. From identity, the step above gives (1, 0.005, 0, 0),
        // whose norm of 1.0000125 brings q0 to about 0.9999875.
        q0 /= qNorm; q1 /= qNorm; q2 /= qNorm; q3 /= qNorm;
    }

    /**
     * Each array needs at least one element. The four values always come from one step, since no
     * update can run between the copies.
     */
    public static synchronized void getQuaternion(float[] q0, float[] q1, float[] q2, float[] q3) {
        q0[0] = Utils.q0;
        q1[0] = Utils.q1;
        q2[0] = Utils.q2;
        q3[0] = Utils.q3;
    }
}
