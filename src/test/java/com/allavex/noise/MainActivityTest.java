/*
 * Robolectric tests that drive the app end to end. startApp registers a linear-acceleration
 * sensor, creates PlayerService and makes its binder the answer to any bind to it, then launches
 * MainActivity and idles the main looper before looking up the SettingsFragment. Helpers tap
 * preferences by key, walk the first enable through the player picker and run pending looper work.
 * The tests then check sensing, volumes, presets, GPS units, the tutorial wizard, and the rate and
 * support intents.
 */
package com.allavex.noise;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Looper;
import android.preference.CheckBoxPreference;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;
import android.view.KeyEvent;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowSensor;

import java.time.Duration;

import sylefen.WizardActivity;

/** The app's jobs, started the way the app starts them: MainActivity with PlayerService bound. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private Application app;
    private ServiceController<PlayerService> service;
    private MainActivity activity;
    private SettingsFragment settings;
    private AudioManager audio;

    @Before
    public void startApp() {
        // mediaPackage is static, so it is cleared here to keep a player picked in one test from
        // leaking into the next.
        PlayerService.mediaPackage = null;
        app = RuntimeEnvironment.getApplication();
        audio = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
        shadowOf((SensorManager) app.getSystemService(Context.SENSOR_SERVICE))
                .addSensor(ShadowSensor.newInstance(Sensor.TYPE_LINEAR_ACCELERATION));
        service = Robolectric.buildService(PlayerService.class).create();
        // The service must exist and be registered before the activity is set up, so that
        // bindService in MainActivity.onCreate receives this binder.
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, PlayerService.class), service.get().onBind(null));
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Runs pending main-looper work, such as the service connection callback and the settings
        // fragment transaction, so findFragmentById finds the fragment.
        idle();
        settings = (SettingsFragment) activity.getFragmentManager().findFragmentById(R.id.settings);
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private SharedPreferences defaults() {
        return PreferenceManager.getDefaultSharedPreferences(app);
    }

    private int max() {
        return audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
    }

    private void click(String key) {
        PreferenceScreen screen = settings.getPreferenceScreen();
        // Finds the preference's position in the screen's root adapter and performs the item click
        // there, as a tap on that row would.
        for (int i = 0; i < screen.getRootAdapter().getCount(); i++) {
            if (key.equals(((Preference) screen.getRootAdapter().getItem(i)).getKey())) {
                screen.onItemClick(null, null, i, 0);
            }
        }
        // Lets dialogs and other work posted by the click run before the test inspects them.
        idle();
    }

    /** The first enable: the pick from the installed players, then the system runs the start. */
    private void enable() {
        // A single fake receiver of ACTION_MEDIA_BUTTON, so the picker lists exactly one entry,
        // "Player", at index 0.
        ResolveInfo player = new ResolveInfo();
        player.activityInfo = new ActivityInfo();
        player.activityInfo.packageName = "com.example.player";
        player.nonLocalizedLabel = "Player";
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_MEDIA_BUTTON), player);

        // With the service not playing and no saved player, this click opens the picker rather
        // than starting the service.
        activity.findViewById(R.id.enable).performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Player", shadowOf(dialog).getItems()[0].toString());
        shadowOf(dialog).clickOnItem(0);
        // startService is only recorded here, so startCommand delivers the start to the service by
        // hand.
        assertEquals(PlayerService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
        service.startCommand(0, 1);
        idle();
    }

    @Test
    public void startShowsButtonAndSettingsAndBindsService() {
        assertNotNull(activity.tracker);
        assertEquals(service.get(), activity.mService);
        assertEquals("OFF", ((Button) activity.findViewById(R.id.enable)).getText().toString());
        assertNotNull(settings.findPreference("presets"));
        // Bound and loaded: the service reads the current preset's values.
        assertEquals((100 - 75) / 15f, activity.mService.getSensitivity(), 0.001f);
    }

    @Test
    public void firstEnableOffersPlayersThenStartsSensing() {
        enable();

        assertEquals("com.example.player", defaults().getString("mediaPlayer", null));
        assertEquals("com.example.player", PlayerService.mediaPackage);
        assertNotNull(shadowOf(service.get()).getLastForegroundNotification());
        // The off volume default of 15 percent of the stream maximum, truncated: a maximum of 15
        // gives (int) 2.25 = 2.
        assertEquals((int) (15 * max() / 100f), audio.getStreamVolume(AudioManager.STREAM_MUSIC));
        SensorManager sensors = (SensorManager) app.getSystemService(Context.SENSOR_SERVICE);
        // Sensing registers exactly one sensor listener.
        assertEquals(1, shadowOf(sensors).getListeners().size());
    }

    @Test
    public void motionSendsKeyFadesUpAndShowsLiveValue() {
        // Frames wait for the clock: else each redraw of the live value moves the clock on, and
        // the service's 10 ms update loop never lets the looper go idle.
        ShadowChoreographer.setPaused(true);
        enable();
        SensorManager sensors = (SensorManager) app.getSystemService(Context.SENSOR_SERVICE);
        Sensor sensor = sensors.getDefaultSensor(Sensor.TYPE_LINEAR_ACCELERATION);
        // Sends 101 identical readings; each vector (3, 4, 0) has length 5.
        for (int i = 0; i <= 100; i++) {
            shadowOf(sensors).sendSensorEventToListeners(
                    SensorEventBuilder.newBuilder(sensor, new float[] {3, 4, 0}).build());
        }
        // Moves the paused clock on 3 seconds, so the delayed work the service posted runs.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));

        Intent key = null;
        // Keeps the last media button broadcast, in case several intents were sent.
        for (Intent intent : shadowOf(app).getBroadcastIntents()) {
            if (Intent.ACTION_MEDIA_BUTTON.equals(intent.getAction())) {
                key = intent;
            }
        }
        assertEquals("com.example.player", key.getPackage());
        assertEquals(KeyEvent.KEYCODE_MEDIA_PLAY, ((KeyEvent) key.getParcelableExtra(Intent.EXTRA_KEY_EVENT)).getKeyCode());
        // The faded-up on volume is checked with ceil, while the check after disable truncates: a
        // maximum of 15 gives 8 here and 7 there.
        assertEquals((int) Math.ceil(50 * max() / 100f), audio.getStreamVolume(AudioManager.STREAM_MUSIC));
        assertEquals(String.valueOf(service.get().movingAverage),
                ((TextView) activity.findViewById(R.id.data)).getText().toString());
    }

    @Test
    public void secondClickEndsServiceAndRestoresOnVolume() {
        enable();
        Button button = (Button) activity.findViewById(R.id.enable);
        assertEquals("ON", button.getText().toString());

        button.performClick();
        // stopService is only recorded, so destroy below runs the service's onDestroy by hand once
        // the unbind has been seen.
        assertEquals(PlayerService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
        assertTrue(shadowOf(app).getUnboundServiceConnections().size() > 0);
        service.destroy();

        assertEquals("OFF", button.getText().toString());
        assertEquals((int) (50 * max() / 100f), audio.getStreamVolume(AudioManager.STREAM_MUSIC));
        assertTrue(shadowOf((SensorManager) app.getSystemService(Context.SENSOR_SERVICE)).getListeners().isEmpty());
        assertTrue(shadowOf(service.get()).isForegroundStopped());
    }

    @Test
    public void presetLoadsItsOwnValuesIntoScreenAndService() {
        SeekBarPreference onVolume = (SeekBarPreference) settings.findPreference("onVolume");
        // fromUser true goes through callChangeListener, as a drag would, and stores 80 for preset
        // 0.
        onVolume.onProgressChanged(new SeekBar(activity), 80, true);

        click("presets");
        // Picks preset 2 and checks its own values: on volume 50, GPS on and velocity 10.
        // Returning to preset 0 then shows the 80 kept in preset 0's file.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(2);
        idle();
        assertEquals("2", defaults().getString("preset", null));
        assertEquals("50", onVolume.getSummary().toString());
        assertTrue(((CheckBoxPreference) settings.findPreference("gps_enable")).isChecked());
        assertEquals(10f, activity.mService.getgpsVelocity(), 0.001f);

        click("presets");
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        idle();
        assertEquals("80", onVolume.getSummary().toString());
        assertFalse(((CheckBoxPreference) settings.findPreference("gps_enable")).isChecked());
        assertEquals(3f, activity.mService.getgpsVelocity(), 0.001f);
    }

    @Test
    public void renamedPresetKeepsItsName() {
        click("preset_name");
        EditTextPreference name = (EditTextPreference) settings.findPreference("preset_name");
        name.getEditText().setText("Hiking");
        // The positive button commits the text typed into the edit field.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();

        assertEquals("Hiking", name.getSummary().toString());
        // The new name appears in the preset list and is stored in the default preferences under
        // the preset id "0".
        assertEquals("Hiking", ((ListPreference) settings.findPreference("presets")).getEntries()[0].toString());
        assertEquals("Hiking", defaults().getString("0", null));
    }

    @Test
    public void slidersStoreValuesPerPresetForTheService() {
        ((SeekBarPreference) settings.findPreference("offVolume")).onProgressChanged(new SeekBar(activity), 40, true);
        ((SeekBarPreference) settings.findPreference("fadeSpeed")).onProgressChanged(new SeekBar(activity), 600, true);
        ((SeekBarPreference) settings.findPreference("sensitivity")).onProgressChanged(new SeekBar(activity), 40, true);
        ((SeekBarPreference) settings.findPreference("gps_velocity")).onProgressChanged(new SeekBar(activity), 20, true);

        // Slider values go to the preset's own file "0". The service derives fade (1000 - 600) / 4
        // = 100 and sensitivity (100 - 40) / 15 = 4.
        assertEquals(40, app.getSharedPreferences("0", Context.MODE_PRIVATE).getInt("offVolume", 0));
        assertEquals((1000 - 600) / 4f, activity.mService.getFadeSpeed(), 0.001f);
        assertEquals((100 - 40) / 15f, activity.mService.getSensitivity(), 0.001f);
        assertEquals(20f, activity.mService.getgpsVelocity(), 0.001f);
        assertEquals("20.0 MPH", settings.findPreference("gps_units").getSummary().toString());
    }

    @Test
    public void gpsSettingsAskPermissionSwitchItemsAndShowUnits() {
        // Turning GPS on asks for background location, enables the velocity slider and disables
        // sensitivity.
        click("gps_enable");
        assertEquals(Manifest.permission.ACCESS_BACKGROUND_LOCATION,
                shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
        assertTrue(app.getSharedPreferences("0", Context.MODE_PRIVATE).getBoolean("gps_enable", false));
        assertTrue(settings.findPreference("gps_velocity").isEnabled());
        assertFalse(settings.findPreference("sensitivity").isEnabled());

        click("gps_units");
        // Switching to km/h converts preset 0's velocity of 3 MPH: 3 × 1.609 ≈ 4.83.
        assertEquals("4.83 km/h", settings.findPreference("gps_units").getSummary().toString());
        // The service keeps the top speed in m/s; the screen shows it in the chosen unit.
        app.getSharedPreferences("0", Context.MODE_PRIVATE).edit().putInt("gps_max", 10).commit();
        // 10 m/s × 3.6 = 36.0 km/h.
        assertEquals("36.0 km/h", settings.findPreference("gps_max").getSummary().toString());

        // Clicking the top speed resets it to 0, both in the summary and in the preset's file.
        click("gps_max");
        assertEquals("0.0 km/h", settings.findPreference("gps_max").getSummary().toString());
        assertEquals(0, app.getSharedPreferences("0", Context.MODE_PRIVATE).getInt("gps_max", -1));
    }

    @Test
    public void gpsItemsStayOnThePresetFileAfterARename() {
        // Preset 2 starts with GPS on and a 10 MPH threshold, kept in its own file.
        click("presets");
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(2);
        idle();
        app.getSharedPreferences("2", Context.MODE_PRIVATE).edit().putInt("gps_max", 10).commit();
        click("preset_name");
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();

        // After the rename, the items still read file "2": 10 MPH × 1.609 ≈ 16.1 km/h, and 10 m/s
        // gives 36.0 km/h.
        click("gps_units");
        assertEquals("16.1 km/h", settings.findPreference("gps_units").getSummary().toString());
        assertEquals("36.0 km/h", settings.findPreference("gps_max").getSummary().toString());
        click("gps_max");
        assertEquals(0, app.getSharedPreferences("2", Context.MODE_PRIVATE).getInt("gps_max", -1));
    }

    @Test
    public void aboutShowsVersion() {
        assertEquals("Version 1.0", settings.findPreference("about").getSummary().toString());
    }

    @Test
    public void tutorialStepsThroughPagesToCurrentPresetReview() {
        click("tutorial");
        Intent intent = shadowOf(app).getNextStartedActivity();
        assertEquals(WizardActivity.class.getName(), intent.getComponent().getClassName());
        WizardActivity wizard = Robolectric.buildActivity(WizardActivity.class, intent).setup().get();
        Button back = (Button) wizard.findViewById(R.id.prev);
        Button next = (Button) wizard.findViewById(R.id.next);
        assertEquals("Welcome", ((TextView) wizard.findViewById(R.id.title)).getText().toString());
        assertFalse(back.isEnabled());

        // Five nexts from Welcome reach the sixth page. Back then next lands again on Settings,
        // the last page, where the label reads "Finish".
        for (int i = 0; i < 5; i++) {
            next.performClick();
            idle();
        }
        back.performClick();
        idle();
        assertEquals("Noisapp Enabled", ((TextView) wizard.findViewById(R.id.title)).getText().toString());
        next.performClick();
        idle();
        assertEquals("Settings", ((TextView) wizard.findViewById(R.id.title)).getText().toString());
        assertEquals("Finish", next.getText().toString());
        ViewGroup review = (ViewGroup) wizard.findViewById(R.id.review);
        // The review holds 10 rows. Row 1 is the preset name and row 2 the on volume, at its
        // default of 50.
        assertEquals(10, review.getChildCount());
        assertEquals("Preset Name", ((TextView) review.getChildAt(1).findViewById(android.R.id.text1)).getText().toString());
        assertEquals("Walking \uD83D\uDEB6", ((TextView) review.getChildAt(1).findViewById(android.R.id.text2)).getText().toString());
        assertEquals("On Volume", ((TextView) review.getChildAt(2).findViewById(android.R.id.text1)).getText().toString());
        assertEquals("50", ((TextView) review.getChildAt(2).findViewById(android.R.id.text2)).getText().toString());

        // Next on the last page finishes the wizard.
        next.performClick();
        assertTrue(wizard.isFinishing());
    }

    @Test
    public void rateOpensStoreOrElseWebPage() {
        click("rate");
        // The store URI is tried first. checkActivities(true) makes an intent that no activity
        // resolves fail, so the second click falls back to the web page, which the fake browser
        // resolves.
        assertEquals(Uri.parse("market://details?id=com.allavex.noise"), shadowOf(app).getNextStartedActivity().getData());

        shadowOf(app).checkActivities(true);
        Intent web = new Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/apps/details?id=com.allavex.noise"));
        ResolveInfo browser = new ResolveInfo();
        browser.activityInfo = new ActivityInfo();
        browser.activityInfo.packageName = "com.example.browser";
        browser.activityInfo.name = "Browser";
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(web, browser);
        click("rate");
        assertEquals(web.getData(), shadowOf(app).getNextStartedActivity().getData());
    }

    @Test
    public void supportWritesReportAndOffersMail() throws Exception {
        // A saved player, so the report's media player line has a value to show.
        defaults().edit().putString("mediaPlayer", "com.example.player").commit();
        click("support");

        Intent chooser = shadowOf(app).getNextStartedActivity();
        Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("mailto", mail.getData().getScheme());
        // The mail app reads the report through the app's content URI, with the read granted.
        Uri attachment = mail.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("content", attachment.getScheme());
        // The attachment URI is also carried in the chooser's ClipData, with the read grant flag,
        // so the chosen mail app can open it.
        assertEquals(attachment, chooser.getClipData().getItemAt(0).getUri());
        assertTrue((chooser.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        String report = new String(app.getContentResolver().openInputStream(attachment).readAllBytes());
        assertTrue(report.contains("System information"));
        assertTrue(report.contains("Media Player: com.example.player"));
        // The sensitivity line uses preset 0's default of 75: (100 - 75) / 15.
        assertTrue(report.contains("Sensitivity (dev): " + (100 - 75) / 15f));
        assertTrue(report.contains("Linear Accelerometer: "));
        assertTrue(report.contains("Data start"));
    }
}
