/*
 * Runs as a foreground service that senses motion, either from acceleration readings or from GPS
 * speed, and fades the music stream between an on and an off volume as the device starts or stops
 * moving. onStartCommand loads the preset preferences and calls play(), which sets the off level,
 * builds the listeners in sensorStart(), lets checkToggleSensor() register one source, and posts
 * the foreground notification. Each sensor event or location fix updates the shared movingState
 * flag. A change of state sends a media key to the package in mediaPackage and posts
 * mFadeRunnable, which steps curVolume on a Handler until it reaches the target level. Bound
 * clients reach the instance through LocalBinder, while a repeating runnable broadcasts the
 * current moving average, and stop() cancels the fade, restores the on level and removes the
 * listeners.
 */
package com.allavex.noise;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.hardware.TriggerEventListener;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.media.AudioManager;
import android.os.Binder;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.KeyEvent;

import androidx.core.app.NotificationCompat;

import com.jjoe64.graphview.GraphView;

import java.util.Date;
import java.util.LinkedList;
import java.util.List;

public class PlayerService extends Service {


    /**
     * Id of the notification channel that play() creates on Android O and later and posts the
     * foreground notification to.
     */
    private static final String  CHANNEL_ID = "1337";
    private static final String LOG_TAG = "PlayerService";
    static final float ALPHA = 0.30f;
    /**
     * Action of the status broadcasts sent by DisplayLoggingInfo, which carry time, counter and
     * data extras.
     */
    public static final String BROADCAST_ACTION ="com.allavex.noise.sensordata";
    public static final String VALUE_RESPONSE ="VALUE_RESPONSE";
    public static final String EXTRA_PLAYLIST = "EXTRA_PLAYLIST";
    public static final String EXTRA_SHUFFLE = "EXTRA_SHUFFLE";
    /**
     * Package that receives the media button intents; set through readPackage() and static, so it
     * is shared by every instance.
     */
    public static String mediaPackage;
    boolean deviceHasGPS = false;
    boolean isPlaying = false;
    /**
     * Last moving or still decision and the one before it; a media key and a fade follow only when
     * the two differ. Both start false, so a first still reading changes nothing.
     */
    boolean movingState = false;
    boolean movingPrevState = false;

    /**
     * Converts nanosecond event timestamps to seconds.
     */
    private static final float NS2S = 1.0f / 1000000000.0f;
    /**
     * Unit quaternion (x, y, z, w) of the latest rotation step from the gyroscope.
     */
    private final float[] deltaRotationVector = new float[4];
    private float timestamp;
    private LocationManager mlocationManager;
    private LocationListener mlocationListener;
    public float gpsVelocity;
    public float sensitivity = 1.5f;
    private SensorManager mSensorManager;
    private Sensor mSensor;
    private SensorEventListener mSensorListener;
    private TriggerEventListener mTriggerEventListener;
    Intent intent;
    SharedPreferences sharedPref;
    SharedPreferences.Editor editor;
    /**
     * windowSize caps each acceleration FIFO; filterLength is the number of magnitudes buffered
     * per decision.
     */
    int windowSize = 250;
    int filterLength = 100;
    float[] buffer = new float[filterLength];
    /**
     * Smoothed acceleration magnitude in m/s², compared with getSensitivity() and broadcast as the
     * data extra.
     */
    float movingAverage = 0.f;
    float aX = 0.f;
    float aY = 0.f;
    float aZ = 0.f;
    float[] lpfAx = new float[windowSize];
    float[] lpfAy = new float[windowSize];
    float[] lpfAz = new float[windowSize];
    float mA = 0.f;
    float vX = 0.f;
    float vY = 0.f;
    float vZ = 0.f;
    float rX = 0.f;
    float rY = 0.f;
    float rZ = 0.f;
    int num = 150;
    LinkedList <Float> fifoAx = new LinkedList<>();
    LinkedList <Float> fifoAy = new LinkedList<>();
    LinkedList <Float> fifoAz = new LinkedList<>();
    GraphView.GraphViewData[] data = new GraphView.GraphViewData[windowSize];
    double v=0;
    int mo=0;
    int count=0;
    public float onVolume;
    public float offVolume;
    public float fadeSpeed;
    /**
     * Weight of the previous gravity estimate in the raw accelerometer filter.
     */
    final float alpha = 0.8f;
    float[] gravity = new float[3];
    float[] linear_acceleration = new float[3];
    private float mpsvelocity = 0.0f;
    private float kphvelocity = 0.0f;
    private float mphvelocity = 0.0f;
    /**
     * Created on the thread that builds the service, so the broadcast loop runs there.
     */
    private final Handler handler = new Handler();
    AudioManager am;
    public int maxVolume;
    /**
     * curVolume is the stream volume the fade last set, in steps; fadeStep is the change per step
     * and is set to 1 by play().
     */
    int curVolume = 0, fadeStep = 1;
    Intent mediaActionIntent;
    int counter = 0;
    /**
     * Delay in ms before the first fade step after a state change.
     */
    int fadeTime = 200;

    private final IBinder mBinder = new LocalBinder();
    /**
     * Set by sensorStart() from the device sensor list; checkToggleSensor() chooses the motion
     * listener from them, and the loop only ever sets them to true.
     */
    public boolean mHasAcceleromter = false;
    public boolean mHasLinearAcceleromter = false;
    public boolean mHasGyroscope = false;
    public boolean mHasMagneticField = false;
    private Handler mFadeHandler = new Handler();
    /** Steps the music stream volume towards the on or off level, one step per run. */
    private final Runnable mFadeRunnable = new Runnable() {
        @Override
        public void run() {
            // Drops a run still pending from an earlier switch, so only one chain steps the volume.
            mFadeHandler.removeCallbacks(this);
            if (mActive) {
                // When the on level is below the off level the directions swap: fading to on
                // lowers the volume and fading to off raises it.
                if (getOnVolume() < getOffVolume()) {
                    // mFadeToOn true fades towards the on level. False fades towards the off level.
                    if (mFadeToOn) {
                        if (curVolume > getOnVolume()) {
                            curVolume -= fadeStep;
                            mAudioManager.setStreamVolume(AudioManager.STREAM_MUSIC, curVolume, 0);
                            Log.d("current volume ", Integer.toString(curVolume));
                            Log.d("set volume ", Integer.toString((int) getOnVolume()));
                            // Each step reposts this runnable after getFadeSpeed() ms, so the
                            // speed preference is read again on every step.
                            mFadeHandler.postDelayed(mFadeRunnable, (long) getFadeSpeed());
                        } else {
                            // Pause is sent only when this downward fade ends at exactly 0, as
                            // with an on level of 0 percent; any other end point leaves the player
                            // playing.
                            if (curVolume == 0) {
                                sendMediaButton(PlayerService.this.getApplicationContext(), KeyEvent.KEYCODE_MEDIA_PAUSE);
                            }
                            mFadeHandler.removeCallbacks(this);
                        }
                    } else if (curVolume < getOffVolume()) {
                        curVolume += fadeStep;
                        mAudioManager.setStreamVolume(AudioManager.STREAM_MUSIC, curVolume, 0);
                        Log.d("current volume ", Integer.toString(curVolume));
                        Log.d("set volume ", Integer.toString((int) getOffVolume()));
                        mFadeHandler.postDelayed(mFadeRunnable, (long) getFadeSpeed());
                    } else {
                        mFadeHandler.removeCallbacks(this);
                    }
                } else if (mFadeToOn) {
                    // Rises one step per run until curVolume reaches the float target: with on 7.5
                    // and curVolume 2 it goes 3, 4 and so on up to 8 and stops, so it ends on the
                    // next whole step above a fractional level.
                    if (curVolume < getOnVolume()) {
                        curVolume += fadeStep;
                        mAudioManager.setStreamVolume(AudioManager.STREAM_MUSIC, curVolume, 0);
                        Log.d("current volume ", Integer.toString(curVolume));
                        Log.d("set volume ", Integer.toString((int) getOnVolume()));
                        mFadeHandler.postDelayed(mFadeRunnable, (long) getFadeSpeed());
                    } else {
                        mFadeHandler.removeCallbacks(this);
                    }
                } else if (curVolume > getOffVolume()) {
                    // Falls until curVolume is at or below the off level: with off 2.25, starting
                    // from 8, it stops at 2.
                    curVolume -= fadeStep;
                    mAudioManager.setStreamVolume(AudioManager.STREAM_MUSIC, curVolume, 0);
                    Log.d("current volume ", Integer.toString(curVolume));
                    Log.d("set volume ", Integer.toString((int) getOffVolume()));
                    mFadeHandler.postDelayed(mFadeRunnable, (long) getFadeSpeed());
                } else {
                    // Same pause rule as the swapped branch: only a downward fade that ends at 0
                    // sends the pause key.
                    if (curVolume == 0) {
                        sendMediaButton(PlayerService.this.getApplicationContext(), KeyEvent.KEYCODE_MEDIA_PAUSE);
                    }
                    mFadeHandler.removeCallbacks(this);
                }
            }
        }
    };
    /**
     * Gates mFadeRunnable: while false, a posted run changes nothing and posts no further step.
     */
    private boolean mActive = true;
    /**
     * Direction of the next fade; the GPS and sensor listeners set it right before posting
     * mFadeRunnable, and every step reads it.
     */
    private boolean mFadeToOn = true;

    /**
     * Builds the intents once; DisplayLoggingInfo reuses intent for each broadcast, so its extras
     * are overwritten on every send.
     */
    @Override
    public void onCreate () {
        super.onCreate();
        intent = new Intent(BROADCAST_ACTION, null);
        mediaActionIntent = new Intent(Intent.ACTION_MEDIA_BUTTON, null);
    }

    /**
     * Puts a local time string, an increasing counter (read, then incremented, starting at 0) and
     * the current moving average on the BROADCAST_ACTION intent and sends it.
     */
    private void DisplayLoggingInfo() {
            intent.putExtra("time", new Date().toLocaleString());
            intent.putExtra("counter", String.valueOf(counter++));
            intent.putExtra("data", String.valueOf(movingAverage));
            sendBroadcast(intent);
    }

    /**
     * Reposts itself every 10 ms once started, so up to about a hundred broadcasts per second go
     * out until onDestroy removes it.
     */
    private Runnable sendUpdatesToUI = new Runnable() {
        public void run() {
            DisplayLoggingInfo();
            handler.postDelayed(this, 10);
        }
    };

    /**
     * Each start command removes any pending sendUpdatesToUI so only one broadcast loop runs,
     * restarts it after one second, loads the preset and calls play(), which rebuilds the
     * listeners.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        handler.removeCallbacks(sendUpdatesToUI);
        handler.postDelayed(sendUpdatesToUI, 1000); // 1 second
        sharedPref = PreferenceManager.getDefaultSharedPreferences(this);
        editor = sharedPref.edit();
        String presetName = sharedPref.getString("preset", "0");
        // The default preferences hold only the preset name, default "0"; every other setting is
        // read from the preferences file of that name, so sharedPref must be set here before
        // play() reads the volume levels.
        sharedPref = getSharedPreferences(presetName, Context.MODE_MULTI_PROCESS);
        editor = sharedPref.edit();
        play((int)getOnVolume());
        // START_NOT_STICKY: the system does not recreate the service after killing it, so
        // monitoring resumes only with a new start command.
        return START_NOT_STICKY;

    }

    /**
     * Cleanup runs only when play() has set isPlaying, since stop() uses mAudioManager and the
     * listeners that play() creates.
     */
    @Override
    public void onDestroy () {
        if (isPlaying) {
            handler.removeCallbacks(sendUpdatesToUI);
            stop();
        }
        super.onDestroy();
    }

    /**
     * Re-reads the preset name and points sharedPref and editor at that preset's file; later
     * getter calls and the next fade use its values.
     */
    public void loadNewPreset() {
        sharedPref = PreferenceManager.getDefaultSharedPreferences(this);
        editor = sharedPref.edit();
        String presetName = sharedPref.getString("preset", "0");
        sharedPref = getSharedPreferences(presetName, Context.MODE_MULTI_PROCESS);
        editor = sharedPref.edit();

        // While playing, re-applies gps_enable from the new preset, switching between GPS and
        // motion listening.
        if (isPlaying)
        {
            checkToggleSensor();
        }
    }

    /**
     * Creates both listeners and records which sensors exist, then lets checkToggleSensor()
     * register the source the preset asks for; called from play() on each start command.
     */
    private void sensorStart() {
        mSensorManager = (SensorManager)getSystemService(Context.SENSOR_SERVICE);
        mlocationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        // deviceHasGPS stays false if no GPS provider is listed, and checkToggleSensor() then
        // neither requests nor removes location updates.
        if (mlocationManager.getAllProviders().contains(LocationManager.GPS_PROVIDER)) {
            deviceHasGPS = true;
        }
        // A repeated start command replaces the listeners, so the ones registered before go first.
        if (mSensorListener != null) {
            sensorStop();
        }

        // Each fix converts the speed to km/h and mph, keeps the highest m/s value in gps_max, and
        // compares the speed in the chosen unit with the threshold.
        mlocationListener = new LocationListener() {
            @Override
            public void onLocationChanged(Location location) {
                // Re-applying the preference on each fix lets a preset change from GPS to motion
                // sensing take effect at the next fix.
                checkToggleSensor();
                mpsvelocity = location.getSpeed();
                // location.getSpeed() is in metres per second: 10 m/s gives 36 km/h and about
                // 22.37 mph.
                kphvelocity = location.getSpeed() * 3.6f;
                mphvelocity = location.getSpeed() * 2.2369363f;

                Log.d(LOG_TAG, "GPS Speed: " + Float.toString(mpsvelocity) + " m/s");
                Log.d(LOG_TAG, "GPS Speed: " + Float.toString(kphvelocity) + " km/h");
                Log.d(LOG_TAG, "GPS Speed: " + Float.toString(mphvelocity) + " mph");

                // Record the maximum speed seen.
                if (mpsvelocity > sharedPref.getInt("gps_max",0)) {
                    // Stored as a truncated int of m/s through the preset's editor, so the value
                    // lands in the current preset file.
                    editor.putInt("gps_max", (int) mpsvelocity);
                    editor.commit();
                }

                // Log threshold value.
                if (sharedPref.getBoolean("gps_units", true)) {
                    Log.d(LOG_TAG, "GPS Threshold: " + Float.toString(getgpsVelocity()) + " mph");
                } else {
                    Log.d(LOG_TAG, "GPS Threshold: " + Float.toString(getgpsVelocity()) + " km/h");
                }

                // gps_units true means mph, false km/h; getgpsVelocity() returns the threshold in
                // the same unit, so the comparison matches units.
                if (sharedPref.getBoolean("gps_units", true)) {
                    if (mphvelocity >= getgpsVelocity()) {
                        movingPrevState = movingState;
                        movingState = true;
                        // Only a change of state acts: consecutive fixes on the same side of the
                        // threshold do nothing. movingState is shared with the sensor listener, so
                        // either source can flip it.
                        if (movingPrevState != movingState) {
                            // The play key is sent on both transitions; stopping only fades toward
                            // the off level, and a pause comes from mFadeRunnable if that downward
                            // fade ends at 0.
                            sendMediaButton(PlayerService.this.getApplicationContext(), KeyEvent.KEYCODE_MEDIA_PLAY);
                            mFadeToOn = true;
                            mFadeHandler.postDelayed(mFadeRunnable, fadeTime);
                        }
                    }
                    else if (mphvelocity < getgpsVelocity()) {
                        movingPrevState = movingState;
                        movingState = false;
                        if (movingPrevState != movingState) {
                            sendMediaButton(PlayerService.this.getApplicationContext(), KeyEvent.KEYCODE_MEDIA_PLAY);
                            mFadeToOn = false;
                            mFadeHandler.postDelayed(mFadeRunnable, fadeTime);
                        }
                    }
                } else {
                    if (kphvelocity >= getgpsVelocity()) {
                        movingPrevState = movingState;
                        movingState = true;
                        if (movingPrevState != movingState) {
                            sendMediaButton(PlayerService.this.getApplicationContext(), KeyEvent.KEYCODE_MEDIA_PLAY);
                            mFadeToOn = true;
                            mFadeHandler.postDelayed(mFadeRunnable, fadeTime);
                        }
                    }
                    else if (kphvelocity < getgpsVelocity()) {
                        movingPrevState = movingState;
                        movingState = false;
                        if (movingPrevState != movingState) {
                            sendMediaButton(PlayerService.this.getApplicationContext(), KeyEvent.KEYCODE_MEDIA_PLAY);
                            mFadeToOn = false;
                            mFadeHandler.postDelayed(mFadeRunnable, fadeTime);
                        }
                    }
                }
            }

            @Override
            public void onStatusChanged(String s, int i, Bundle bundle) {
            }

            @Override
            public void onProviderEnabled(String s) {
            }

            @Override
            public void onProviderDisabled(String s) {
            }
        };

        // Sets the capability flags from every sensor the device reports.
        List<Sensor> list = mSensorManager.getSensorList(Sensor.TYPE_ALL);
        for (int i=0; i<list.size(); i++) {
            if(list.get(i).getType() == Sensor.TYPE_ACCELEROMETER)
                mHasAcceleromter = true;
            if(list.get(i).getType() == Sensor.TYPE_LINEAR_ACCELERATION)
                mHasLinearAcceleromter = true;
            if(list.get(i).getType() == Sensor.TYPE_GYROSCOPE)
                mHasGyroscope = true;
            if(list.get(i).getType() == Sensor.TYPE_MAGNETIC_FIELD)
                mHasMagneticField = true;
        }

        // Both acceleration types feed the same path: the magnitude of linear acceleration goes
        // into a 100-sample buffer, with a moving or still decision once it has filled. Gyroscope
        // events update deltaRotationVector.
        mSensorListener = new SensorEventListener() {

            @Override
            public void onSensorChanged(SensorEvent event) {
                // As with location fixes, each event re-applies gps_enable, so switching a preset
                // to GPS unregisters this listener at its next event.
                checkToggleSensor();
                if (event.sensor.getType() == Sensor.TYPE_LINEAR_ACCELERATION) {
                    aX = event.values[0];
                    aY = event.values[1];
                    aZ = event.values[2];
                    // Each FIFO keeps the last windowSize (250) samples: the oldest is dropped
                    // once the 251st is added. The getters hand out these same lists.
                    fifoAx.add(aX);
                    if (fifoAx.toArray().length > windowSize) {
                        fifoAx.removeFirst();
                    }
                    fifoAy.add(aY);
                    if (fifoAy.toArray().length > windowSize) {
                        fifoAy.removeFirst();
                    }
                    fifoAz.add(aZ);
                    if (fifoAz.toArray().length > windowSize) {
                        fifoAz.removeFirst();
                    }
                    // Magnitude of the acceleration vector: (3, 4, 0) gives 5 m/s².
                    mA =(float) Math.sqrt(Math.pow(aX,2)+Math.pow(aY,2)+Math.pow(aZ,2));

                    // Stores 100 magnitudes at count 0 to 99; the next event only resets count and
                    // decides, without storing its own sample, so a decision comes every 101
                    // events.
                    if (count<filterLength) {
                        buffer[count] = mA;
                        count++;
                    } else {
                        count=0;
                        // The decision uses movingAverage as left by the previous event, compared
                        // with getSensitivity(): with the default 75 the threshold is about 1.67
                        // m/s².
                        if (movingAverage>=getSensitivity()) { // is moving
                            movingPrevState = movingState;
                            movingState = true;
                            if (movingPrevState != movingState) {
                                sendMediaButton(PlayerService.this.getApplicationContext(), KeyEvent.KEYCODE_MEDIA_PLAY);
                                mFadeToOn = true;
                                mFadeHandler.postDelayed(mFadeRunnable, fadeTime);
                            }
                        }
                        else if (movingAverage<getSensitivity()) { // not moving
                            movingPrevState = movingState;
                            movingState = false;
                            if (movingPrevState != movingState) {
                                sendMediaButton(PlayerService.this.getApplicationContext(), KeyEvent.KEYCODE_MEDIA_PLAY);
                                mFadeToOn = false;
                                mFadeHandler.postDelayed(mFadeRunnable, fadeTime);
                            }
                        }
                    }
                    // compute moving average //
                    for (int i=0;i<filterLength;i++) {
                        // Runs on every event, not only at decisions. The sum adds onto the
                        // previous average, so the result is (old average + buffer sum) / 100: old
                        // 2 with a buffer of all 1.5 gives (2 + 150) / 100 = 1.52. Before the
                        // buffer first fills, its unwritten slots count as 0.
                        movingAverage += buffer[i];
                    }
                    movingAverage /= filterLength;

                } else if (event.sensor.getType() == Sensor.TYPE_ACCELEROMETER) {

                    // A low-pass filter with alpha 0.8 tracks gravity, and subtracting it leaves
                    // the linear part. With a steady 9.81 on z from a zero start, the first event
                    // gives gravity 1.962 and linear 7.848, and the linear part falls toward 0 as
                    // gravity converges.
                    gravity[0] = alpha * gravity[0] + (1 - alpha) * event.values[0];
                    gravity[1] = alpha * gravity[1] + (1 - alpha) * event.values[1];
                    gravity[2] = alpha * gravity[2] + (1 - alpha) * event.values[2];

                    linear_acceleration[0] = event.values[0] - gravity[0];
                    linear_acceleration[1] = event.values[1] - gravity[1];
                    linear_acceleration[2] = event.values[2] - gravity[2];

                    aX = linear_acceleration[0];
                    aY = linear_acceleration[1];
                    aZ = linear_acceleration[2];

                    fifoAx.add(aX);
                    if (fifoAx.toArray().length > windowSize) {
                        fifoAx.removeFirst();
                    }
                    fifoAy.add(aY);
                    if (fifoAy.toArray().length > windowSize) {
                        fifoAy.removeFirst();
                    }
                    fifoAz.add(aZ);
                    if (fifoAz.toArray().length > windowSize) {
                        fifoAz.removeFirst();
                    }
                    mA =(float) Math.sqrt(Math.pow(aX,2)+Math.pow(aY,2)+Math.pow(aZ,2));

                    if (count<filterLength) {
                        buffer[count] = mA;
                        count++;
                    } else {
                        count = 0;
                        if (movingAverage>=getSensitivity()) { // is moving
                            movingPrevState = movingState;
                            movingState = true;
                            if (movingPrevState != movingState) {
                                sendMediaButton(PlayerService.this.getApplicationContext(), KeyEvent.KEYCODE_MEDIA_PLAY);
                                mFadeToOn = true;
                                mFadeHandler.postDelayed(mFadeRunnable, fadeTime);
                            }
                        }
                        else if (movingAverage<getSensitivity()) { // not moving
                            movingPrevState = movingState;
                            movingState = false;
                            if (movingPrevState != movingState) {
                                sendMediaButton(PlayerService.this.getApplicationContext(), KeyEvent.KEYCODE_MEDIA_PLAY);
                                mFadeToOn = false;
                                mFadeHandler.postDelayed(mFadeRunnable, fadeTime);
                            }
                        }
                    }
                    // compute moving average //
                    for (int i=0;i<filterLength;i++) {
                        movingAverage += buffer[i];
                    }
                    movingAverage /= filterLength;

                } else if (event.sensor.getType() == Sensor.TYPE_GYROSCOPE) {
                    // The first gyroscope event only records its timestamp, since there is no
                    // earlier one to measure dT from.
                    if (timestamp != 0) {
                        // Event timestamps are nanoseconds; NS2S turns the gap into seconds, so
                        // 20,000,000 ns becomes 0.02 s.
                        final float dT = (event.timestamp - timestamp) * NS2S;
                        float axisX = event.values[0];
                        float axisY = event.values[1];
                        float axisZ = event.values[2];

                        float omegaMagnitude = (float)Math.sqrt(axisX*axisX + axisY*axisY + axisZ*axisZ);

                        // Normalises the rotation axis only above 0.1 rad/s; slower rates keep the
                        // raw vector.
                        if(omegaMagnitude > 0.1) {
                            axisX /= omegaMagnitude;
                            axisY /= omegaMagnitude;
                            axisZ /= omegaMagnitude;
                        }
                        // Builds a unit quaternion for a rotation of omega times dT about the
                        // axis: 2 rad/s over 0.02 s gives theta 0.04 rad and a half-angle of 0.02.
                        final float thetaOverTwo = omegaMagnitude * dT / 2.0f;
                        final float sinThetaOverTwo = (float)Math.sin(thetaOverTwo);
                        final float cosThetaOverTwo = (float)Math.cos(thetaOverTwo);
                        deltaRotationVector[0] = sinThetaOverTwo * axisX;
                        deltaRotationVector[1] = sinThetaOverTwo * axisY;
                        deltaRotationVector[2] = sinThetaOverTwo * axisZ;
                        deltaRotationVector[3] = cosThetaOverTwo;
                    }
                    timestamp = event.timestamp;

                    // Converts the quaternion to a 3 by 3 rotation matrix held in this local
                    // array.
                    float[] deltaRotationMatrix = new float[9];
                    SensorManager.getRotationMatrixFromVector(deltaRotationMatrix, deltaRotationVector);
                }
            }

            @Override
            public void onAccuracyChanged(Sensor sensor, int accuracy) {

            }
        };

        /** Toggle GPS and Sensor, based on user preference */
        checkToggleSensor();


    }

    /** Toggle GPS and Sensor, based on user preference */
    private void checkToggleSensor() {

        // gps_enable selects one source: GPS updates with no minimum time or distance, or the
        // motion listener, with the other removed. Because this also runs on each event, these
        // register and remove calls repeat for the same listeners.
        if (sharedPref.getBoolean("gps_enable", false)) {
            if (deviceHasGPS) {
                mlocationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, 0, mlocationListener);
            }
            mSensorManager.unregisterListener(mSensorListener);
        } else {
            // Prefers the linear acceleration sensor; the raw accelerometer is used only when that
            // is missing, and its events then go through the gravity filter. With neither, no
            // motion listener is registered.
            if (mHasLinearAcceleromter) {
                mSensorManager.registerListener(mSensorListener, mSensorManager.getDefaultSensor(Sensor.TYPE_LINEAR_ACCELERATION), SensorManager.SENSOR_DELAY_GAME);
            } else if (mHasAcceleromter) {
                mSensorManager.registerListener(mSensorListener, mSensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER), SensorManager.SENSOR_DELAY_GAME);
            }

            if (deviceHasGPS) {
                mlocationManager.removeUpdates(mlocationListener);
            }

        }
    }

    /**
     * Removes both listeners; sensorStart() calls it before replacing them and stop() calls it on
     * shutdown. Needs sensorStart() to have run, as the managers are set there.
     */
    private void sensorStop() {
        mSensorManager.unregisterListener(mSensorListener);
        mlocationManager.removeUpdates(mlocationListener);

    }

    /**
     * Starts monitoring: sets the stream to the off level, starts the listeners and promotes the
     * service to the foreground with a notification that reopens MainActivity.
     */
    private void play(int setVolume) {
        Log.w(getClass().getName(), "Got to play()!");
        isPlaying = true;
        fadeStep = 1;
        mAudioManager=(AudioManager)getSystemService(AUDIO_SERVICE);
        // maxVolume must be set before the level getters are used, as they scale a percentage by
        // it. With maxVolume 15 and off at 15 percent, curVolume becomes (int) 2.25 = 2.
        maxVolume=mAudioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
        // The fades start from the off level that the stream is set to here.
        curVolume = (int)getOffVolume();
        mAudioManager.setStreamVolume(AudioManager.STREAM_MUSIC, curVolume, 0);
        Intent notificationIntent = new Intent(this, MainActivity.class);
        // CLEAR_TOP with SINGLE_TOP brings an existing MainActivity forward instead of stacking a
        // new one.
        notificationIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        PendingIntent pendingIntent =
                PendingIntent.getActivity(this, 0, notificationIntent,
                        PendingIntent.FLAG_IMMUTABLE);
        sensorStart();
        Notification notification = new NotificationCompat.Builder(this.getBaseContext(), CHANNEL_ID)
                .setContentIntent(pendingIntent)
                .setContentTitle("Noisapp")
                .setContentText("Sensing Motion.")
                .setSmallIcon(R.drawable.ic_stat_notify_large)
                .setTicker("Move to hear music.")
                .setWhen(System.currentTimeMillis())
                .setAutoCancel(true)
                .build();

        // On Android O and later a notification needs an existing channel, so the channel is
        // created before startForeground(); creating the same id again on a later start does not
        // duplicate it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            CharSequence channel_name = "Noisapp";
            int importance = NotificationManager.IMPORTANCE_DEFAULT;
            NotificationChannel notificationChannel = new NotificationChannel(CHANNEL_ID, channel_name, importance);
            NotificationManager manager = getSystemService(NotificationManager.class);
            manager.createNotificationChannel(notificationChannel);
        }
        // Notification id 1337; stop() removes it through stopForeground(true).
        startForeground(1337, notification);
    }

    /**
     * Call only after play(): it uses mAudioManager, mSensorManager and mlocationManager, which
     * are set there.
     */
    private void stop() {
        // Leaves the stream at the on level when the service stops, with no fade step after it.
        mFadeHandler.removeCallbacks(mFadeRunnable);
        mAudioManager.setStreamVolume(AudioManager.STREAM_MUSIC, (int)getOnVolume(), 0);
        Log.w(getClass().getName(), "Got to stop()!");
        isPlaying = false;
        sensorStop();
        stopForeground(true);

    }

    /**
     * Emulates one key press: a down event, then an up event, each as its own ordered broadcast.
     * If mediaPackage is null, setPackage(null) leaves the intent unrestricted.
     */
    private static void sendMediaButton(Context context, int action){
        KeyEvent keyEvent = new KeyEvent(KeyEvent.ACTION_DOWN, action);
        Intent mediaButtonIntent = new Intent(Intent.ACTION_MEDIA_BUTTON);
        mediaButtonIntent.putExtra(Intent.EXTRA_KEY_EVENT, keyEvent);
        mediaButtonIntent.setPackage(mediaPackage); // Deliver only to the selected media player.
        context.sendOrderedBroadcast(mediaButtonIntent, null);

        keyEvent = new KeyEvent(KeyEvent.ACTION_UP, action);
        mediaButtonIntent = new Intent(Intent.ACTION_MEDIA_BUTTON);
        mediaButtonIntent.putExtra(Intent.EXTRA_KEY_EVENT, keyEvent);
        mediaButtonIntent.setPackage(mediaPackage);
        context.sendOrderedBroadcast(mediaButtonIntent, null);
    }

    /**
     * Bound clients call getService() to reach this instance in the same process, for example to
     * read the FIFOs or set the media package.
     */
    public class LocalBinder extends Binder {
        PlayerService getService() {
            return PlayerService.this;
        }
    }

    /**
     * Every binding receives the same mBinder.
     */
    @Override
    public IBinder onBind(Intent arg0) {
        return mBinder;
    }

    /**
     * Sets sensitivity and returns it; getSensitivity() recomputes the field from preferences, so
     * the value lasts only until its next call, which the sensor listener makes at each decision.
     */
    public float readParameter(float parameter) {
        sensitivity = parameter;
        return sensitivity;
    }

    /**
     * The package is stored in the static mediaPackage that sendMediaButton reads; a null value
     * only logs "null".
     */
    public void readPackage(String value){
        mediaPackage = value;
        if (value == null) { Log.d("readPackage","null");}
        else { Log.d("readPackage",value);}
    }

    public String packageValue(){
        return mediaPackage;
    }

    /**
     * Returns (baseline + sum of window) / length: window {1, 2, 3} with baseline 0 gives 2. An
     * empty window divides by zero and yields a float infinity or NaN.
     */
    protected float movingAverage(float[] window, float baseline) {
        for (int i=0; i<window.length;i++) {
            baseline += window[i];
        }
        return baseline/window.length;
    }

    /**
     * Moves each output element ALPHA (0.3) of the way toward the input: output 0 with input 10
     * gives 3. The array is updated in place and returned; a null output returns input itself, so
     * a first call can seed the filter. output needs at least input.length elements.
     */
    protected float[] lowPass( float[] input, float[] output ) {

        if ( output == null ) return input;

        for ( int i=0; i<input.length; i++ ) {
            output[i] = output[i] + ALPHA * (input[i] - output[i]);
        }
        return output;
    }

    /**
     * Copies the boxed list into a new float array in list order; a null element would throw on
     * unboxing.
     */
    float[] toFloatArray(LinkedList<Float> list) {
        int i = 0;
        float[] array = new float[list.size()];
        for (float f : list) {
            array[i++] = f;
        }
        return array;
    }

    /**
     * Converts the stored percentage to stream steps: 50 percent of a maxVolume of 15 is 7.5.
     * Before play() sets maxVolume the result is 0.
     */
    public float getOnVolume() {
        onVolume = (float) sharedPref.getInt("onVolume", 50)*maxVolume/100f;
        return onVolume;
    }
    /**
     * Same scaling: the default 15 percent of 15 steps is 2.25, and the fade compares curVolume
     * against this fraction.
     */
    public float getOffVolume() {
        offVolume = (float) sharedPref.getInt("offVolume", 15)*maxVolume/100f;
        return offVolume;
    }

    /**
     * Delay between fade steps in ms: a stored 750 gives (1000 − 750) / 4 = 62.5, which the cast
     * to long truncates to 62. A stored 1000 gives 0, so a higher setting means a faster fade.
     */
    public float getFadeSpeed() {
        fadeSpeed = (1000.0f - sharedPref.getInt("fadeSpeed", 750))/4.0f;
        return fadeSpeed;
    }
    /**
     * Acceleration threshold in m/s²: a stored 75 gives 25 / 15 ≈ 1.67 and a stored 100 gives 0,
     * so a higher setting means a lower threshold.
     */
    public float getSensitivity() {
        sensitivity = (100.0f - sharedPref.getInt("sensitivity", 75))/15.0f;
        return sensitivity;
    }
    /**
     * Returns the speed threshold in the unit set by gps_units: mph as stored, or for km/h the
     * stored value divided by 0.6213712, so 15 becomes about 24.14 km/h.
     */
    public float getgpsVelocity() {
        if (sharedPref.getBoolean("gps_units", true)) {
            gpsVelocity = sharedPref.getInt("gps_velocity", 15);
        } else {
            gpsVelocity = sharedPref.getInt("gps_velocity", 15)/0.6213712f;
        }
        return gpsVelocity;
    }

    /**
     * These return the live FIFOs the sensor listener writes, not copies, so callers see changes
     * as they happen.
     */
    public LinkedList<Float> getFIFOx() {
        return fifoAx;
    }
    public LinkedList<Float> getFIFOy() {
        return fifoAy;
    }
    public LinkedList<Float> getFIFOz() {
        return fifoAz;
    }

    /**
     * Set in play(); mFadeRunnable and stop() use it, so neither may run before play().
     */
    public AudioManager mAudioManager;
}
