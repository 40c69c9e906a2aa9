/*
 * Checks how PlayerService turns movement into media-button keys and music volume changes, using
 * Robolectric shadows for the sensor, location, audio and broadcast services. setUp picks preset
 * "1" and stores its on and off volume levels. Each test then starts the service through start(),
 * drives it with fake acceleration samples (feed) or GPS fixes, and reads the result back. The
 * results are the media keys it broadcast (keys()), the music stream volume (volume()) and the
 * preset's stored values. The preset file stays shared with the running service, so a test can
 * change levels between feeds.
 */
package com.allavex.noise;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.location.Location;
import android.location.LocationManager;
import android.media.AudioManager;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.KeyEvent;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/** The rules PlayerService rests on, with the current preset's values set as the settings store them. */
@RunWith(RobolectricTestRunner.class)
public class PlayerServiceTest {
    private Application app;
    /**
     * Prefs file named by the preset id chosen in setUp; tests edit it before or during a run to
     * change volume levels and GPS settings.
     */
    private SharedPreferences preset;
    private SensorManager sensors;
    private AudioManager audio;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // Makes "1" the current preset, so the service is expected to read its levels from the
        // prefs file of that name.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("preset", "1").commit();
        // A maximum of 15 steps: 60 % is step 9 and 20 % is step 3.
        preset = app.getSharedPreferences("1", Context.MODE_PRIVATE);
        preset.edit().putInt("onVolume", 60).putInt("offVolume", 20).commit();
        sensors = (SensorManager) app.getSystemService(Context.SENSOR_SERVICE);
        // Adds a linear-acceleration sensor; without it getDefaultSensor in feed would return null
        // and the service would have nothing to listen to.
        shadowOf(sensors).addSensor(ShadowSensor.newInstance(Sensor.TYPE_LINEAR_ACCELERATION));
        audio = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
    }

    private ServiceController<PlayerService> start() {
        ServiceController<PlayerService> service = Robolectric.buildService(PlayerService.class).create();
        // The target package is set after create and before the first start command; keys()
        // asserts that every media-button broadcast is addressed to it.
        service.get().readPackage("com.example.player");
        return service.startCommand(0, 1);
    }

    /** One full window of samples, then the one that makes the decision. */
    private void feed(float magnitude) {
        Sensor sensor = sensors.getDefaultSensor(Sensor.TYPE_LINEAR_ACCELERATION);
        // All samples put the magnitude on the x axis only; the tests use 5f as moving and 0f as
        // still.
        for (int i = 0; i <= 100; i++) {
            shadowOf(sensors).sendSensorEventToListeners(
                    SensorEventBuilder.newBuilder(sensor, new float[] {magnitude, 0, 0}).build());
        }
        // Advancing the main looper two seconds lets any delayed work and the volume fade reach
        // the target level before a test reads it.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
    }

    private List<Integer> keys() {
        List<Integer> keys = new ArrayList<>();
        // Reads every broadcast since the test began, so the list is cumulative across feeds,
        // which the first test relies on.
        for (Intent intent : shadowOf(app).getBroadcastIntents()) {
            if (Intent.ACTION_MEDIA_BUTTON.equals(intent.getAction())) {
                assertEquals("com.example.player", intent.getPackage());
                KeyEvent key = intent.getParcelableExtra(Intent.EXTRA_KEY_EVENT);
                // Only key-down events are counted, so a press sent as a down and an up appears
                // once.
                if (key.getAction() == KeyEvent.ACTION_DOWN) {
                    keys.add(key.getKeyCode());
                }
            }
        }
        return keys;
    }

    private int volume() {
        return audio.getStreamVolume(AudioManager.STREAM_MUSIC);
    }

    @Test
    public void onlyASwitchBetweenMovingAndStillSendsAKeyAndFades() {
        start();
        // Before any movement the volume sits at the off level: 20 % of 15 steps is 3.
        assertEquals(3, volume());

        feed(5f);
        assertEquals(List.of(KeyEvent.KEYCODE_MEDIA_PLAY), keys());
        assertEquals(9, volume());

        feed(5f);
        // A second moving window is no switch, so no key is added.
        assertEquals(1, keys().size());

        feed(0f);
        // Stopping also sends MEDIA_PLAY, giving two keys in all, and fades back to step 3.
        assertEquals(List.of(KeyEvent.KEYCODE_MEDIA_PLAY, KeyEvent.KEYCODE_MEDIA_PLAY), keys());
        assertEquals(3, volume());
    }

    @Test
    public void fadeFollowsLevelsEitherWayAndPausesAtZero() {
        // An on level below the off level fades down on moving and up on stopping.
        preset.edit().putInt("onVolume", 20).putInt("offVolume", 60).commit();
        start();
        feed(5f);
        assertEquals(3, volume());
        feed(0f);
        assertEquals(9, volume());

        // Levels change while the service runs; the following asserts expect the new values to
        // apply on the next switch without a restart.
        preset.edit().putInt("onVolume", 60).putInt("offVolume", 0).commit();
        feed(5f);
        assertEquals(9, volume());
        feed(0f);
        assertEquals(0, volume());
        // With an off level of 0, the fade ends at silence and the key sent on stopping is
        // MEDIA_PAUSE instead of MEDIA_PLAY.
        assertEquals(KeyEvent.KEYCODE_MEDIA_PAUSE, (int) keys().get(keys().size() - 1));
    }

    @Test
    public void repeatedStartKeepsOneListenerAndStopRemovesIt() {
        ServiceController<PlayerService> service = start();
        // A second start command with startId 2 reaches the same running service.
        service.startCommand(0, 2);
        assertEquals(1, shadowOf(sensors).getListeners().size());
        service.destroy();
        assertTrue(shadowOf(sensors).getListeners().isEmpty());
    }

    @Test
    public void gpsSpeedAboveThresholdTurnsMusicUpAndKeepsTopSpeed() {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        preset.edit().putBoolean("gps_enable", true).putInt("gps_velocity", 15).commit();
        start();
        // With GPS enabled and permission granted, no acceleration listener is registered;
        // movement comes from location fixes instead.
        assertTrue(shadowOf(sensors).getListeners().isEmpty());

        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setSpeed(10f); // 22.4 MPH
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(location);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));

        // 22.4 MPH is above the 15 MPH threshold, so the service switches to moving: one
        // MEDIA_PLAY and step 9.
        assertEquals(List.of(KeyEvent.KEYCODE_MEDIA_PLAY), keys());
        assertEquals(9, volume());
        // gps_max holds the top speed seen, 10 after one 10 m/s fix.
        assertEquals(10, preset.getInt("gps_max", 0));
    }

    @Test
    public void kilometreThresholdAndTopSpeedKeptAcrossReadings() {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        // 15 is stored in MPH: about 24.1 km/h.
        preset.edit().putBoolean("gps_enable", true).putBoolean("gps_units", false).putInt("gps_velocity", 15).commit();
        start();
        LocationManager locations = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);

        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setSpeed(6.6f); // 23.8 km/h
        shadowOf(locations).simulateLocation(location);
        // idle() runs only pending tasks without advancing the clock.
        shadowOf(Looper.getMainLooper()).idle();
        // 23.8 km/h is below the 24.1 km/h threshold, so nothing switches.
        assertTrue(keys().isEmpty());

        location = new Location(LocationManager.GPS_PROVIDER);
        location.setSpeed(8.5f); // 30.6 km/h
        shadowOf(locations).simulateLocation(location);
        location = new Location(LocationManager.GPS_PROVIDER);
        location.setSpeed(6.9f); // 24.8 km/h
        shadowOf(locations).simulateLocation(location);
        // Both fixes are above the threshold; the second causes no further switch, so only one key
        // is sent.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(List.of(KeyEvent.KEYCODE_MEDIA_PLAY), keys());
        // The 8.5 m/s fix is kept as 8, and the slower 6.9 m/s fix after it does not lower the
        // stored top speed.
        assertEquals(8, preset.getInt("gps_max", 0));
    }
}
