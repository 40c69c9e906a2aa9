/*
 * Drives a preference screen that edits five activity presets, each kept in its own
 * SharedPreferences file named after the preset index "0" to "4", while the preset labels and the
 * chosen preset live in the app's default preferences file. onCreate loads the XML screen, fills
 * the preset list from the default file, then calls initPreset, which re-points the shared
 * sharedPref and editor fields at the chosen preset's file and loads the widgets from it;
 * updateGpsUnits then refreshes the GPS speed summaries. Later handlers read and write through
 * those fields, so they always act on whichever preset was loaded last. A support entry assembles
 * a device and sensor report into a file and hands it to a mail app.
 */
package com.allavex.noise;

import android.Manifest;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.text.format.DateFormat;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.core.app.ActivityCompat;
import androidx.core.content.FileProvider;

import com.google.android.gms.analytics.HitBuilders;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.io.RandomAccessFile;
import java.text.DecimalFormat;
import java.util.Date;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import sylefen.WizardActivity;

/**
 * A simple {@link PreferenceFragment} subclass.
 * Activities that contain this fragment must implement the
 * {@link OnFragmentInteractionListener} interface
 * to handle interaction events.
 * Use the {@link SettingsFragment#newInstance} factory method to
 * create an instance of this fragment.
 */
public class SettingsFragment extends PreferenceFragment {

    /**
     * Passed with the background location request so the permission result can be matched to this
     * screen.
     */
    private static final int PERMISSION_REQUEST_CODE = 200;

    /**
     * The hosting activity must implement this; onAttach enforces it by casting and rethrowing
     * with a message.
     */
    public interface OnFragmentInteractionListener
    {
        void onFragmentInteraction(Uri uri);
    }
    /**
     * Bundle keys under which newInstance stores its two arguments, read back in onCreate.
     */
    private static final String ARG_PARAM1 = "param1";
    private static final String ARG_PARAM2 = "param2";

    private String mParam1;
    private String mParam2;
    /**
     * Set in onAttach and cleared in onDetach, so it is non-null only while the fragment is
     * attached.
     */
    private OnFragmentInteractionListener mListener;

    /**
     * Cast in onCreate, so the host must be MainActivity; it supplies the analytics tracker and
     * the mService object used across this screen.
     */
    MainActivity mActivity;

    /**
     * Starts on the default file in onCreate, then initPreset and updateGpsUnits re-point it at
     * the current preset's file; handlers that read it therefore see that preset's values.
     */
    SharedPreferences sharedPref;
    /**
     * Kept in a field because SharedPreferences holds registered listeners only weakly; without
     * this reference the listener could be collected and stop firing.
     */
    SharedPreferences.OnSharedPreferenceChangeListener listener;
    /**
     * Tracks sharedPref: each time sharedPref is re-pointed, a fresh editor on the same file is
     * taken, so writes through it land in the current preset's file.
     */
    SharedPreferences.Editor editor;

    /**
     * The entry values are the index strings "0" to "4"; code elsewhere parses the value as an int
     * to index the entries array of labels.
     */
    ListPreference presets;
    EditTextPreference presetName;

    /**
     * Values are loaded per preset by initPreset, and the widgets persist to the preset file
     * because the PreferenceManager is renamed to that file.
     */
    SeekBarPreference onVolume;
    SeekBarPreference offVolume;
    SeekBarPreference fadeSpeed;
    SeekBarPreference sensitivity;

    /**
     * GPS controls; sensitivity is disabled whenever GPS mode is on, and the other three GPS
     * widgets are enabled only then.
     */
    CheckBoxPreference gpsEnable;
    CheckBoxPreference gpsUnits;
    SeekBarPreference gpsVelocity;
    Preference gpsMax;

    String entries[];
    String values[];

    /**
     * Filled by updateGpsUnits; kphValue is mphValue divided by the miles-per-kilometre factor, so
     * 10 MPH gives about 16.09 km/h.
     */
    float mphValue;
    double kphValue;

    private LocationManager mlocationManager;

    /**
     * Set in onCreate when the location manager lists a GPS provider; it only controls whether the
     * GPS checkbox can be used.
     */
    boolean deviceHasGPS = false;

    public SettingsFragment()
    {
        //Required empty public constructor
    }

    /**
     * Arguments go in a Bundle rather than constructor fields so the framework can restore them
     * when it recreates the fragment through the empty constructor.
     */
    public static SettingsFragment newInstance(String param1, String param2)
    {
        SettingsFragment fragment = new SettingsFragment();
        Bundle args = new Bundle();
        args.putString(ARG_PARAM1, param1);
        args.putString(ARG_PARAM2, param2);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        // Uses the standard preference list view and only paints its background black.
        View view = super.onCreateView(inflater, container, savedInstanceState);
        view.setBackgroundColor(getResources().getColor(android.R.color.black));
        return view;
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // Must come first: the shared preferences, tracker and service below are all reached
        // through this activity.
        mActivity = (MainActivity)getActivity();
        sharedPref = PreferenceManager.getDefaultSharedPreferences(mActivity); // Get access to the Shared preference

        // The screen name is set before the hit is built so the screen view is reported under it.
        mActivity.tracker.setScreenName("Settings");
        mActivity.tracker.send(new HitBuilders.ScreenViewBuilder().build());

        // Arguments are present only when the fragment was made by newInstance.
        if (getArguments() != null)
        {
            mParam1 = getArguments().getString(ARG_PARAM1);
            mParam2 = getArguments().getString(ARG_PARAM2);
        }

        // Load the preferences from an XML resource
        addPreferencesFromResource(R.xml.pref_general);

        // Each lookup relies on a key defined in pref_general, so the resource must be added
        // before these calls.
        presets = (ListPreference) findPreference("presets");
        presetName = (EditTextPreference)findPreference("preset_name");

        onVolume = (SeekBarPreference) findPreference("onVolume");
        offVolume = (SeekBarPreference) findPreference("offVolume");
        fadeSpeed = (SeekBarPreference) findPreference("fadeSpeed");
        sensitivity = (SeekBarPreference)findPreference("sensitivity");

        gpsEnable = (CheckBoxPreference)findPreference("gps_enable");
        gpsUnits = (CheckBoxPreference)findPreference("gps_units");
        gpsVelocity = (SeekBarPreference)findPreference("gps_velocity");
        gpsMax = findPreference("gps_max");

        // Get app version
        try
        {
            // Looks up this app's own package to show its version name in the about entry; on
            // failure the summary from the XML stays.
            PackageInfo pInfo = mActivity.getPackageManager().getPackageInfo(mActivity.getPackageName(), 0);
            String version = pInfo.versionName;
            Preference about = findPreference("about");
            about.setSummary("Version " + version);
        }
        catch (PackageManager.NameNotFoundException e)
        {
            e.printStackTrace();
        }

        // Initialize the presets labels

        String entries[] = {sharedPref.getString("0","Walking \uD83D\uDEB6"),
                sharedPref.getString("1","Running \uD83C\uDFC3"),
                sharedPref.getString("2","Cycling \uD83D\uDEB4"),
                sharedPref.getString("3","Driving \uD83D\uDE98"),
                sharedPref.getString("4","Ski/Snowboard \uD83C\uDFBF")};

        // Index strings; a label's position in entries must match its value here.
        String values[] = {"0","1","2","3","4"};

        // Read the preset string/value from sharedPreferences
        // The preset string is user-editable

        presets.setEntries(entries);
        presets.setEntryValues(values);
        // Read from the default file, where initPreset stores "preset"; the stored value must be
        // "0" to "4" or the array lookups below fail.
        presets.setValue(sharedPref.getString("preset", "0"));   // Default preset is Walking 0
        // With preset "2" and no stored label, both summary and text show the default third label.
        presetName.setSummary(entries[Integer.parseInt(presets.getValue())]);
        presetName.setText(entries[Integer.parseInt(presets.getValue())]);
        // initPreset switches the sharedPref field to the preset's file and loads every widget
        // from it, so it must run before any handler uses sharedPref.
        initPreset(presets.getValue());

        // Check whether the device has a GPS provider
        mlocationManager = (LocationManager) mActivity.getSystemService(Context.LOCATION_SERVICE);
        // getAllProviders lists providers whether or not they are switched on, so this tests for
        // GPS hardware, not for location being enabled.
        List<String> allProviders = mlocationManager.getAllProviders();
        if (allProviders.contains(LocationManager.GPS_PROVIDER))
        {
            deviceHasGPS = true;
        }
        // Without a GPS provider the checkbox stays disabled; initPreset may still have enabled
        // the other GPS widgets from stored values.
        gpsEnable.setEnabled(deviceHasGPS);
        updateGpsUnits(presets.getValue());

        // Update the max speed summary when it changes
        listener = new SharedPreferences.OnSharedPreferenceChangeListener()
        {
            @Override
            public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key)
            {
                // Only the stored maximum speed drives this summary; other keys changed in the
                // same file are ignored.
                if (key.equals("gps_max"))
                {
                    // Reads through the field, so the unit setting comes from the preset whose
                    // file the listener is registered on.
                    boolean mphUnits = sharedPref.getBoolean("gps_units", true);
                    if (mphUnits)
                    {
                        String mphSuffix = " MPH";
                        float maxMph = sharedPref.getInt("gps_max", 0);
                        // The factor turns metres per second into MPH, so the stored maximum is
                        // read as metres per second: 5 gives 11.18, shown as "11.2 MPH".
                        gpsMax.setSummary(roundToSignificantFigures(maxMph * 2.2369363f, 3) + mphSuffix);
                    }
                    else
                    {
                        String kphSuffix = " km/h";
                        float maxKph = sharedPref.getInt("gps_max", 0);
                        // Same stored value in km/h: 5 times 3.6 gives 18.0, shown as "18.0 km/h".
                        gpsMax.setSummary(roundToSignificantFigures(maxKph * 3.6f, 3) + kphSuffix);
                    }
                }
            }
        };

        // At this point sharedPref is the per-preset file set by updateGpsUnits, so only gps_max
        // changes in that file reach the listener. A preset change moves it to the new file.
        sharedPref.registerOnSharedPreferenceChangeListener(listener);

        presets.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                // Print out the two preset values
                Log.d("Old Preset", presets.getValue());
                Log.d("New Preset", newValue.toString());

                // Init preset, moving the max speed listener to the new preset's file
                sharedPref.unregisterOnSharedPreferenceChangeListener(listener);
                // Unregistering must happen before initPreset re-points sharedPref; afterwards it
                // would target the new file, leaving the listener stuck on the old one.
                initPreset(newValue.toString());
                sharedPref.registerOnSharedPreferenceChangeListener(listener);

                // Load new preset
                mActivity.mService.loadNewPreset();

                // initPreset has already written the new "preset" to the default file when the
                // service is told to load it; returning true lets the list keep the new value.
                return true;
            }
        });

        // When the list is opened, the name editor is filled with the current preset's label so it
        // shows the right text.
        presets.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference)
            {
                Log.d("Argument", preference.toString());
                Log.d("Preset", presets.getValue());
                // The list value doubles as the index into its own entries array.
                int value = Integer.parseInt(presets.getValue());
                CharSequence name [] = presets.getEntries();
                presetName.setText(name[value].toString());
                return true;
            }
        });

        // Renames the selected preset: the label changes in the list, the editor and the default
        // file, under the key equal to the preset index.
        presetName.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener()
        {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue)
            {
                // Fetches the default file, where the labels are kept, into locals: the fields
                // stay on the preset's file that initPreset and updateGpsUnits point them at.
                SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(mActivity);
                SharedPreferences.Editor editor = sharedPref.edit();

                // Get new user value
                // Set old user value to new value
                // Update the entries array
                // Update the UX
                int value = Integer.parseInt(presets.getValue());
                CharSequence name [] = presets.getEntries();
                Log.d("Old Preset Name", name[value].toString());
                Log.d("New Preset Name", newValue.toString());
                // Replaces the label in the array taken from the list, then hands the array back
                // so the list displays the new name.
                name[value] = newValue.toString();
                presets.setEntries(name);
                presetName.setSummary(newValue.toString());
                presetName.setText(newValue.toString());
                // The key is the index string, e.g. "3", which is the key onCreate reads when it
                // builds the labels.
                editor.putString(presets.getValue(), newValue.toString());
                editor.commit();
                editor.apply();
                return true;
            }
        });

        // Refreshes the editor's text from the list before the edit dialog shows, so it starts
        // from the current label.
        presetName.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference)
            {
                int value = Integer.parseInt(presets.getValue());
                String name = presets.getEntries()[value].toString();
                Log.d("Preset Name", name);
                presetName.setText(name);

                return true;
            }
        });

        // Toggles GPS mode for the current preset and mirrors the same enablement rules initPreset
        // applies when loading.
        gpsEnable.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener()
        {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue)
            {
                // Requested each time the box changes; the result does not gate the change, which
                // is accepted by the return below.
                ActivityCompat.requestPermissions(getActivity(), new String[] {Manifest.permission.ACCESS_BACKGROUND_LOCATION}, PERMISSION_REQUEST_CODE);

                Log.d("SettingsFragment: ", newValue.toString());
                // newValue is the new checkbox state; sensitivity is the inverse because GPS mode
                // replaces it.
                gpsVelocity.setEnabled((boolean)newValue);
                sensitivity.setEnabled(!((boolean)newValue));
                gpsUnits.setEnabled((boolean)newValue);
                gpsMax.setEnabled((boolean)newValue);

                // Re-fetches the preset file and redraws both speed summaries for the current
                // units.
                updateGpsUnits(presets.getValue());

                // Reports the toggle as a UX click event to analytics.
                mActivity.tracker.send(new HitBuilders.EventBuilder().setCategory("UX").setAction("click").setLabel("toggle gps mode").build());
                return true;
            }
        });

        // newValue true means MPH; the box's summary shows the GPS speed threshold, and the
        // maximum speed summary is redrawn in the chosen unit.
        gpsUnits.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener()
        {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue)
            {
                Log.d(preference.getKey(), newValue.toString());

                // The threshold is stored as a whole number of MPH in the preset file.
                float mphSpeed = sharedPref.getInt("gps_velocity", 0);
                // Dividing by the miles-per-kilometre factor gives km/h: 10 MPH becomes 16.09,
                // rounded below to 16.1.
                double kphSpeed = mphSpeed / 0.6213712f;

                // The change listener runs before the new state is stored, so it must use newValue
                // rather than reading gps_units.
                if ((boolean)newValue)
                {
                    String mphSuffix = " MPH";
                    gpsUnits.setSummary(Float.toString(mphSpeed) + mphSuffix);

                    float maxMph = sharedPref.getInt("gps_max", 0);
                    gpsMax.setSummary(roundToSignificantFigures(maxMph * 2.2369363f, 3) + mphSuffix);
                }
                else
                {
                    String kphSuffix = " km/h";
                    gpsUnits.setSummary(roundToSignificantFigures(kphSpeed, 3) + kphSuffix);

                    float maxKph = sharedPref.getInt("gps_max", 0);
                    gpsMax.setSummary(roundToSignificantFigures(maxKph * 3.6f, 3) + kphSuffix);
                }
                return true;
            }
        });

        // Keeps the unit box's summary in step with the threshold as the slider moves.
        gpsVelocity.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener()
        {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue)
            {
                Log.d(preference.getKey(), newValue.toString());

                // Going through toString accepts the value whether the slider passes it as an
                // Integer or a Float.
                float mphSpeed = Float.parseFloat(newValue.toString());
                double kphSpeed = mphSpeed / 0.6213712f;

                // Units are read from the current preset's file; the velocity itself comes from
                // newValue because it is not stored yet.
                boolean mphUnits = sharedPref.getBoolean("gps_units", true);
                if (mphUnits)
                {
                    String mphSuffix = " MPH";
                    gpsUnits.setSummary(Float.toString(mphSpeed) + mphSuffix);
                    Log.d("gps_units", "MPH");
                }
                else
                {
                    String kphSuffix = " km/h";
                    gpsUnits.setSummary(roundToSignificantFigures(kphSpeed, 3) + kphSuffix);
                    Log.d("gps_units", "km/h");
                }
                return true;
            }
        });

        // Clicking the maximum speed resets it to zero in the current preset's file.
        gpsMax.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference)
            {
                boolean mphUnits = sharedPref.getBoolean("gps_units", true);
                if (mphUnits)
                {
                    String mphSuffix = " MPH";
                    // Float.toString(0) gives "0.0", the same text the change listener produces
                    // for zero after rounding.
                    gpsMax.setSummary(Float.toString(0) + mphSuffix);
                }
                else
                {
                    String kphSuffix = " km/h";
                    gpsMax.setSummary(Float.toString(0) + kphSuffix);
                }
                // Writes through the editor field, which updateGpsUnits points at the current
                // preset's file.
                editor.putInt("gps_max", 0); // Reset max speed
                // Committing this change fires the gps_max listener registered on the same file,
                // which redraws the summary.
                editor.commit();
                return true;
            }
        });

        // Opens the setup wizard screen.
        Preference tutorial = findPreference("tutorial");
        tutorial.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference)
            {
                Intent intent = new Intent(getActivity(), WizardActivity.class);
                getActivity().startActivity(intent);
                return true;
            }
        });

        // Opens the app's store page for rating.
        Preference rate = findPreference("rate");
        rate.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener()
        {
            @Override
            public boolean onPreferenceClick(Preference preference)
            {
                // The market scheme targets an installed store app.
                Uri uri = Uri.parse("market://details?id=" + getActivity().getPackageName());

                Intent goToMarket = new Intent(Intent.ACTION_VIEW, uri);
                try
                {
                    startActivity(goToMarket);
                } catch (ActivityNotFoundException e)
                {
                    // When no app handles the market scheme, the store's web page is opened
                    // instead.
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/apps/details?id=" + getActivity().getPackageName())));
                }
                return true;
            }
        });

        // Support preference
        Preference support = findPreference("support");
        // Builds a support report file in the app's files directory, then opens a mail chooser
        // with the report attached.
        support.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener()
        {
            @Override
            public boolean onPreferenceClick(Preference preference)
            {
                // Generate a log text file
                // Email the log text file to support

                String deviceInfo = "";
                try
                {
                    // If the package lookup fails, deviceInfo stays empty and the report and mail
                    // body lack the system section.
                    String versionName = mActivity.getPackageManager().getPackageInfo(mActivity.getPackageName(), 0).versionName;
                    String versionCode = Integer.toString(mActivity.getPackageManager().getPackageInfo(mActivity.getPackageName(), 0).versionCode);

                    deviceInfo =
                        "System information\n" +
                            "\nNoisapp Version: "              + versionName +
                            "\nNoisapp Version Code: "         + versionCode +
                            "\nDevice Name: "                  + getDeviceName() +
                            "\nAndroid Version: "              + Build.VERSION.RELEASE +
                            "\nPackage name: "                 + getActivity().getPackageName() +
                            "\nSystem RAM: "                   + getTotalRAM() +
                            "\nSystem Architecture: "          + System.getProperty("os.arch") +
                            "\nOperating System: "             + System.getProperty("os.name") +
                            "\nOperating System Version: "     + System.getProperty("os.version") +
                            "\nRuntime : "                     + getIsArtInUse() +
                            "\nRuntime Version: "              + System.getProperty("java.vm.version") +
                            "\nDate: "                         + android.text.format.DateFormat.format("yyyy-MM-dd hh:mm:ss", new java.util.Date());

                }
                catch (PackageManager.NameNotFoundException e)
                {
                    Log.e("tag", e.getMessage());
                }

                // Export log file
                File dest = mActivity.getFilesDir();

                // Create a new file
                String filePath = "/" + android.text.format.DateFormat.format("yyyy_MM_dd_hh_mm_ss", new java.util.Date());
                // The name is a timestamp down to seconds; a file of that name that already exists
                // is attached as it is without being rewritten.
                File file = new File(dest, filePath);

                // Write to it
                String accelerometerData = "\n\nData start\n";
                // Indexes the y and z queues with the x queue's size, so all three must hold the
                // same number of samples.
                for(int i = 0; i < mActivity.mService.getFIFOx().size(); i++)
                {
                    accelerometerData += mActivity.mService.getFIFOx().get(i).toString() + ", " +
                                         mActivity.mService.getFIFOy().get(i).toString() + ", " +
                                         mActivity.mService.getFIFOz().get(i).toString() + "\n";
                }

                // The media player setting comes from the default file; the other four are from
                // the current preset's file, followed by the values the service reports.
                String settings =
                        "\n\nSettings" +
                        "\nMedia Player: " + PreferenceManager.getDefaultSharedPreferences(mActivity).getString("mediaPlayer", null) +
                        "\nOn Volume: " + sharedPref.getInt("onVolume", 0) +
                        "\nOff Volume: " + sharedPref.getInt("offVolume", 0) +
                        "\nFade Speed: " + sharedPref.getInt("fadeSpeed", 0) +
                        "\nSensitivity: " + sharedPref.getInt("sensitivity", 0) +
                        "\n\nSettings (dev)" +
                        "\nOn Volume (dev): " + mActivity.mService.getOnVolume() +
                        "\nOff Volume (dev): " + mActivity.mService.getOffVolume() +
                        "\nFade Speed (dev): " + mActivity.mService.getFadeSpeed() +
                        "\nSensitivity (dev): " + mActivity.mService.getSensitivity();

                // Sensor presence flags as reported by the service.
                String hasSensors =
                        "\n\nSensors" +
                        "\nAccelerometer: " + mActivity.mService.mHasAcceleromter +
                        "\nLinear Accelerometer: " + mActivity.mService.mHasLinearAcceleromter +
                        "\nGyroscope: " + mActivity.mService.mHasGyroscope +
                        "\nMagnetic Field: " + mActivity.mService.mHasMagneticField;

                // Writing only when the file is new means a name collision keeps the earlier
                // report.
                if (!file.exists())
                {
                    try
                    {
                        file.createNewFile();
                        // Each call opens the file in append mode, so the sections appear in this
                        // order.
                        writeStringToTextFile(deviceInfo, file);
                        writeStringToTextFile(settings, file);
                        writeStringToTextFile(hasSensors, file);
                        writeStringToTextFile(accelerometerData, file);
                    }
                    catch (Exception e)
                    {
                        e.printStackTrace();
                    }
                }

                // ACTION_SENDTO with a mailto URI limits the targets to mail apps.
                Intent sendEmail = new Intent(Intent.ACTION_SENDTO, Uri.fromParts("mailto", "support@helpdesk.example", null));
                sendEmail.putExtra(Intent.EXTRA_SUBJECT, "Contact Noisapp support");
                sendEmail.putExtra(Intent.EXTRA_TEXT, "\n\n" + deviceInfo);
                // The mail app reads the report through the FileProvider, with the read granted.
                Uri report = FileProvider.getUriForFile(mActivity, mActivity.getPackageName() + ".fileprovider", file);
                sendEmail.putExtra(Intent.EXTRA_STREAM, report);
                sendEmail.setClipData(ClipData.newRawUri(null, report));
                sendEmail.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                // The chooser lets the user pick the mail app each time.
                startActivity(Intent.createChooser(sendEmail, "Contact support@helpdesk.example"));

                return true;
            }
        });
    }

    /**
     * Forwards the URI to the host activity only while attached.
     */
    public void onButtonPressed(Uri uri)
    {
        if (mListener != null)
        {
            mListener.onFragmentInteraction(uri);
        }
    }

    /**
     * Fails at attach time, with the host's name in the message, if the host does not implement
     * the interaction interface.
     */
    @Override
    public void onAttach(Activity activity)
    {
        super.onAttach(activity);
        try
        {
            mListener = (OnFragmentInteractionListener) activity;
        }
        catch (ClassCastException e)
        {
            throw new ClassCastException(activity.toString()  + " must implement OnFragmentInteractionListener");
        }
    }

    /**
     * Drops the host reference so the fragment does not keep the activity after detaching.
     */
    @Override
    public void onDetach()
    {
        super.onDetach();
        mListener = null;
    }

    /**
     * Logs the key and new value and always accepts the change.
     */
    private static Preference.OnPreferenceChangeListener sBindPreferenceToValueListener = new Preference.OnPreferenceChangeListener() {
        @Override
        public boolean onPreferenceChange(Preference preference, Object value)
        {
            Log.d(preference.getKey(), value.toString());
            return true;
        }
    };


    private static Preference.OnPreferenceChangeListener sBindPreferenceToBooleanListener = new Preference.OnPreferenceChangeListener() {
        @Override
        public boolean onPreferenceChange(Preference preference, Object value) {
            Log.d(preference.getKey(), value.toString());
            return true;
        }
    };

    private static Preference.OnPreferenceChangeListener sBindPreferenceToStringListener = new Preference.OnPreferenceChangeListener() {
        @Override
        public boolean onPreferenceChange(Preference preference, Object value) {
            Log.d(preference.getKey(), value.toString());
            return true;
        }
    };

    /**
     * Installs the logging listener and fires it once with the int stored under the preference's
     * key in the default file, zero when missing.
     */
    private static void bindPreferenceToValue(Preference preference)
    {
        // Set the listener to watch for value changes.
        preference.setOnPreferenceChangeListener(sBindPreferenceToValueListener);

        sBindPreferenceToValueListener.onPreferenceChange(preference,
                PreferenceManager
                        .getDefaultSharedPreferences(preference.getContext())
                        .getInt(preference.getKey(), 0));
    }

    /**
     * Same as bindPreferenceToValue but reads the stored value as a float.
     */
    private static void bindPreferenceToFloat(Preference preference)
    {
        preference.setOnPreferenceChangeListener(sBindPreferenceToValueListener);

        sBindPreferenceToValueListener.onPreferenceChange(preference,
                PreferenceManager
                        .getDefaultSharedPreferences(preference.getContext())
                        .getFloat(preference.getKey(), 0));
    }

    /**
     * Installs the boolean listener and reports the stored boolean, false when missing, through
     * the value listener.
     */
    private static void bindPreferenceToBool(Preference preference)
    {
        preference.setOnPreferenceChangeListener(sBindPreferenceToBooleanListener);

        sBindPreferenceToValueListener.onPreferenceChange(preference,
                PreferenceManager
                        .getDefaultSharedPreferences(preference.getContext())
                        .getBoolean(preference.getKey(), false));
    }

    /**
     * Installs the string listener and reports the stored string, "Preset" when missing, through
     * the value listener.
     */
    private static void bindPreferenceToString(Preference preference)
    {
        preference.setOnPreferenceChangeListener(sBindPreferenceToStringListener);

        sBindPreferenceToValueListener.onPreferenceChange(preference,
                PreferenceManager
                        .getDefaultSharedPreferences(preference.getContext())
                        .getString(preference.getKey(),"Preset"));
    }

    /**
     * Reads the total memory line of /proc/meminfo and formats it with the largest unit whose
     * value exceeds one; on an I/O error it returns an empty string.
     */
    public String getTotalRAM()
    {
        RandomAccessFile reader = null;
        String load = "";
        DecimalFormat twoDecimalForm = new DecimalFormat("#.##");
        double totRam = 0;
        String lastValue = "";
        try
        {
            // Only the first line is read, which is the total memory line.
            reader = new RandomAccessFile("/proc/meminfo", "r");
            load = reader.readLine();

            // Get the Number value from the string
            Pattern p = Pattern.compile("(\\d+)");
            Matcher m = p.matcher(load);
            String value = "";
            // Keeps the last run of digits found in the line, here the kB count.
            while (m.find())
            {
                value = m.group(1);
            }
            reader.close();

            // /proc/meminfo reports the value in kB
            totRam = Double.parseDouble(value);

            // For 4000000 kB: mb is 3906.25 and gb is 3.81, so the GB branch gives "3.81 GB".
            double mb = totRam / 1024.0;
            double gb = totRam / 1048576.0;
            double tb = totRam / 1073741824.0;

            if (tb > 1)
            {
                lastValue = twoDecimalForm.format(tb).concat(" TB");
            }
            else if (gb > 1)
            {
                lastValue = twoDecimalForm.format(gb).concat(" GB");
            }
            else if (mb > 1)
            {
                lastValue = twoDecimalForm.format(mb).concat(" MB");
            }
            else
            {
                lastValue = twoDecimalForm.format(totRam).concat(" KB");
            }
        }
        catch (IOException ex)
        {
            ex.printStackTrace();
        }

        // Empty when reading failed, since lastValue is only set on the success path.
        return lastValue;
    }

    /**
     * Avoids repeating the maker: a model that already starts with the manufacturer is used alone,
     * otherwise e.g. "acme" and "X1" give "Acme X1".
     */
    public String getDeviceName()
    {
        String manufacturer = Build.MANUFACTURER;
        String model = Build.MODEL;
        if (model.startsWith(manufacturer)) {
            return capitalize(model);
        } else {
            return capitalize(manufacturer) + " " + model;
        }
    }

    /**
     * Upper-cases only the first character; null or empty input gives an empty string.
     */
    private String capitalize(String s)
    {
        if (s == null || s.length() == 0)
        {
            return "";
        }
        char first = s.charAt(0);
        if (Character.isUpperCase(first))
        {
            return s;
        }
        else
        {
            return Character.toUpperCase(first) + s.substring(1);
        }
    }

    /**
     * ART reports a VM version starting with "2", so that prefix selects ART and anything else,
     * including a missing property, gives Dalvik.
     */
    private String getIsArtInUse()
    {
        String runtime = "Dalvik";
        String vmVersion = System.getProperty("java.vm.version");
        if (vmVersion != null && vmVersion.startsWith("2"))
        {
            runtime = "ART";
        }

        return runtime;
    }

    /**
     * Appends data to the file, so repeated calls build it up in call order; failures are printed
     * and not rethrown.
     */
    private void writeStringToTextFile(String data, File file )
    {
        try
        {
            // true to set append to file flag
            FileOutputStream fOut = new FileOutputStream(file, true);
            PrintStream p = new PrintStream(fOut);
            p.print(data);
            p.close();
            fOut.close();
        }
        catch (FileNotFoundException e)
        {
            e.printStackTrace();
        }
        catch (IOException e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Rounds to n significant figures by scaling the number so its first n digits sit before the
     * decimal point, rounding, then scaling back.
     */
    public static double roundToSignificantFigures(double num, int n) {
        // Zero is returned early because log10 of zero is negative infinity.
        if(num == 0) {
            return 0;
        }

        // d is the number of digits before the decimal point; the absolute value keeps log10
        // defined for negative input.
        final double d = Math.ceil(Math.log10(num < 0 ? -num: num));
        final int power = n - (int) d;

        final double magnitude = Math.pow(10, power);
        // For 0.012345 and n 3: d is -1, power 4, so 123.45 rounds to 123 and the result is
        // 0.0123.
        final long shifted = Math.round(num*magnitude);
        return shifted/magnitude;
    }

    // Preset manager
    public void initPreset(String preset)
    {
        // Get preset name
        sharedPref = PreferenceManager.getDefaultSharedPreferences(mActivity);
        // Loads a preset: saves it and its label to the default file, then switches the fields and
        // the PreferenceManager to the preset's own file and fills every widget from it, using
        // per-preset defaults for missing keys.
        editor = sharedPref.edit();
        // The preset must be an index string "0" to "4"; anything else fails here or in the
        // entries lookup.
        int value = Integer.parseInt(preset);
        String name = presets.getEntries()[value].toString();
        // Keeps the list selection in step when initPreset is called from onCreate.
        presets.setValue(preset);

        // Init UX
        presetName.setSummary(name);
        presetName.setText(name);

        // Print out the two preset values
        Log.d("Preset Name", name);
        Log.d("Preset Value", preset);

        // Save preset and preset name
        editor.putString("preset", preset); // Save preset to sharedPreferences
        // Writes the label back under its index key, so the defaults shown on first run become
        // stored values.
        editor.putString(preset, name); // Save desired user input to sharedPreferences
        editor.commit();
        editor.apply();

        // Switch to the shared preferences file of the selected preset
        sharedPref = mActivity.getSharedPreferences(preset, Context.MODE_MULTI_PROCESS);
        // This re-pointing must follow the writes above, which belong in the default file, and
        // precede the reads below, which come from the preset's file.
        editor = sharedPref.edit();
        // Renaming the PreferenceManager's file makes the widgets persist their later changes into
        // this preset's file.
        getPreferenceManager().setSharedPreferencesName(preset);

        // Each case uses the same keys; only the defaults differ by preset: sensitivity, GPS
        // threshold, and whether GPS mode starts on.
        switch(Integer.parseInt(preset))
        {
            case 0:
                onVolume.setValue(sharedPref.getInt("onVolume", 50));
                offVolume.setValue(sharedPref.getInt("offVolume", 15));
                fadeSpeed.setValue(sharedPref.getInt("fadeSpeed", 750));
                sensitivity.setValue(sharedPref.getInt("sensitivity", 75));

                gpsVelocity.setValue(sharedPref.getInt("gps_velocity", 3));
                gpsEnable.setChecked(sharedPref.getBoolean("gps_enable", false));
                gpsUnits.setChecked(sharedPref.getBoolean("gps_units", true));
                // Enablement follows the stored GPS flag: when it is on, the GPS widgets are
                // usable and sensitivity is disabled.
                gpsVelocity.setEnabled(sharedPref.getBoolean("gps_enable", false));
                sensitivity.setEnabled(!(sharedPref.getBoolean("gps_enable", false)));
                gpsUnits.setEnabled(sharedPref.getBoolean("gps_enable", false));
                gpsMax.setEnabled(sharedPref.getBoolean("gps_enable", false));
                break;
            case 1:
                onVolume.setValue(sharedPref.getInt("onVolume", 50));
                offVolume.setValue(sharedPref.getInt("offVolume", 15));
                fadeSpeed.setValue(sharedPref.getInt("fadeSpeed", 750));
                sensitivity.setValue(sharedPref.getInt("sensitivity", 25));

                gpsVelocity.setValue(sharedPref.getInt("gps_velocity", 5));
                gpsEnable.setChecked(sharedPref.getBoolean("gps_enable", false));
                gpsUnits.setChecked(sharedPref.getBoolean("gps_units", true));
                gpsVelocity.setEnabled(sharedPref.getBoolean("gps_enable", false));
                sensitivity.setEnabled(!(sharedPref.getBoolean("gps_enable", false)));
                gpsUnits.setEnabled(sharedPref.getBoolean("gps_enable", false));
                gpsMax.setEnabled(sharedPref.getBoolean("gps_enable", false));
                break;
            case 2:
                onVolume.setValue(sharedPref.getInt("onVolume", 50));
                offVolume.setValue(sharedPref.getInt("offVolume", 15));
                fadeSpeed.setValue(sharedPref.getInt("fadeSpeed", 750));
                sensitivity.setValue(sharedPref.getInt("sensitivity", 75));

                gpsVelocity.setValue(sharedPref.getInt("gps_velocity", 10));
                // Presets 2, 3 and 4 default to GPS mode on, so a fresh preset 2 starts with
                // sensitivity disabled and a 10 MPH threshold.
                gpsEnable.setChecked(sharedPref.getBoolean("gps_enable", true));
                gpsUnits.setChecked(sharedPref.getBoolean("gps_units", true));
                gpsVelocity.setEnabled(sharedPref.getBoolean("gps_enable", true));
                sensitivity.setEnabled(!(sharedPref.getBoolean("gps_enable", true)));
                gpsUnits.setEnabled(sharedPref.getBoolean("gps_enable", true));
                gpsMax.setEnabled(sharedPref.getBoolean("gps_enable", true));
                break;
            case 3:
                onVolume.setValue(sharedPref.getInt("onVolume", 50));
                offVolume.setValue(sharedPref.getInt("offVolume", 15));
                fadeSpeed.setValue(sharedPref.getInt("fadeSpeed", 750));
                sensitivity.setValue(sharedPref.getInt("sensitivity", 75));

                gpsVelocity.setValue(sharedPref.getInt("gps_velocity", 15));
                gpsEnable.setChecked(sharedPref.getBoolean("gps_enable", true));
                gpsUnits.setChecked(sharedPref.getBoolean("gps_units", true));
                gpsVelocity.setEnabled(sharedPref.getBoolean("gps_enable", true));
                sensitivity.setEnabled(!(sharedPref.getBoolean("gps_enable", true)));
                gpsUnits.setEnabled(sharedPref.getBoolean("gps_enable", true));
                gpsMax.setEnabled(sharedPref.getBoolean("gps_enable", true));
                break;
            case 4:
                onVolume.setValue(sharedPref.getInt("onVolume", 50));
                offVolume.setValue(sharedPref.getInt("offVolume", 15));
                fadeSpeed.setValue(sharedPref.getInt("fadeSpeed", 750));
                sensitivity.setValue(sharedPref.getInt("sensitivity", 55));

                gpsVelocity.setValue(sharedPref.getInt("gps_velocity", 13));
                gpsEnable.setChecked(sharedPref.getBoolean("gps_enable", true));
                gpsUnits.setChecked(sharedPref.getBoolean("gps_units", true));
                gpsVelocity.setEnabled(sharedPref.getBoolean("gps_enable", true));
                sensitivity.setEnabled(!(sharedPref.getBoolean("gps_enable", true)));
                gpsUnits.setEnabled(sharedPref.getBoolean("gps_enable", true));
                gpsMax.setEnabled(sharedPref.getBoolean("gps_enable", true));
                break;
            default:
                onVolume.setValue(sharedPref.getInt("onVolume", 50));
                offVolume.setValue(sharedPref.getInt("offVolume", 15));
                fadeSpeed.setValue(sharedPref.getInt("fadeSpeed", 750));
                sensitivity.setValue(sharedPref.getInt("sensitivity", 75));

                gpsVelocity.setValue(sharedPref.getInt("gps_velocity", 5));
                gpsEnable.setChecked(sharedPref.getBoolean("gps_enable", false));
                gpsUnits.setChecked(sharedPref.getBoolean("gps_units", true));
                gpsVelocity.setEnabled(sharedPref.getBoolean("gps_enable", false));
                sensitivity.setEnabled(!(sharedPref.getBoolean("gps_enable", false)));
                gpsUnits.setEnabled(sharedPref.getBoolean("gps_enable", false));
                gpsMax.setEnabled(sharedPref.getBoolean("gps_enable", false));
        }

        // Update the GPS unit summaries
        updateGpsUnits(preset);

        // Commits the editor on the preset file; no values are put into it above.
        editor.commit();
        editor.apply();
    }

    public void updateGpsUnits(String preset)
    {
        // Set mph or km/h summary
        sharedPref = mActivity.getSharedPreferences(preset, Context.MODE_MULTI_PROCESS);
        // Re-fetches the preset file and a new editor, so calling this alone also re-points the
        // shared fields at that preset.
        editor = sharedPref.edit();
        getPreferenceManager().setSharedPreferencesName(preset);
        // A missing threshold reads as 10, which differs from some presets' defaults in
        // initPreset.
        mphValue = sharedPref.getInt("gps_velocity", 10);
        kphValue = mphValue / 0.6213712f;

        // True means MPH; both the threshold and the maximum speed summaries use the same unit.
        if (sharedPref.getBoolean("gps_units", true))
        {
            String mphSuffix = " MPH";
            gpsUnits.setSummary(Float.toString(mphValue) + mphSuffix);

            float maxMph = sharedPref.getInt("gps_max", 0);
            // A stored maximum of 0 rounds to 0, giving "0.0 MPH".
            gpsMax.setSummary(roundToSignificantFigures(maxMph * 2.2369363f, 3) + mphSuffix);

        }
        else
        {
            String kphSuffix = " km/h";
            gpsUnits.setSummary(roundToSignificantFigures(kphValue, 3) + kphSuffix);

            float maxKph = sharedPref.getInt("gps_max", 0);
            gpsMax.setSummary(roundToSignificantFigures(maxKph * 3.6f, 3) + kphSuffix);
        }
    }
}
