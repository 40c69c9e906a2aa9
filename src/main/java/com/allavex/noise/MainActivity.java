package com.allavex.noise;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.Tracker;

import java.util.List;

/**
 * The launcher: the enable button over the settings. PlayerService stays bound for the whole life
 * of this activity, so the settings can reach it while sensing is off too.
 */
public class MainActivity extends Activity implements SettingsFragment.OnFragmentInteractionListener {

    Tracker tracker;
    PlayerService mService;
    SharedPreferences sharedPref;
    Button enableButton;
    TextView dataView;

    private final ServiceConnection mConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            mService = ((PlayerService.LocalBinder) service).getService();
            // The support report reads the service's values, which need a loaded preset.
            mService.loadNewPreset();
            mService.readPackage(sharedPref.getString("mediaPlayer", null));
            showState(mService.isPlaying);
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            mService = null;
        }
    };

    private final BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            dataView.setText(intent.getStringExtra("data"));
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // SettingsFragment's onCreate uses the tracker, and a restored fragment is created inside
        // super.onCreate, so the tracker comes first. The analytics property ID is not part of
        // this source: this one is a placeholder.
        tracker = GoogleAnalytics.getInstance(this).newTracker("UA-00000000-0");
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        sharedPref = PreferenceManager.getDefaultSharedPreferences(this);

        enableButton = (Button) findViewById(R.id.enable);
        dataView = (TextView) findViewById(R.id.data);
        showState(false);
        enableButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mService.isPlaying) {
                    disable();
                } else if (sharedPref.getString("mediaPlayer", null) == null) {
                    chooseMediaPlayer();
                } else {
                    enable();
                }
            }
        });

        if (savedInstanceState == null) {
            getFragmentManager().beginTransaction().replace(R.id.settings, new SettingsFragment()).commit();
        }
        bindService(new Intent(this, PlayerService.class), mConnection, Context.BIND_AUTO_CREATE);
        registerReceiver(mReceiver, new IntentFilter(PlayerService.BROADCAST_ACTION));
    }

    @Override
    protected void onDestroy() {
        unregisterReceiver(mReceiver);
        unbindService(mConnection);
        super.onDestroy();
    }

    /** Offers the installed apps that take media buttons; the pick is saved and handed on. */
    private void chooseMediaPlayer() {
        final PackageManager pm = getPackageManager();
        final List<ResolveInfo> players = pm.queryBroadcastReceivers(new Intent(Intent.ACTION_MEDIA_BUTTON), 0);
        CharSequence[] names = new CharSequence[players.size()];
        for (int i = 0; i < names.length; i++) {
            names[i] = players.get(i).loadLabel(pm);
        }
        new AlertDialog.Builder(this)
                .setTitle("Select your media player")
                .setItems(names, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        String player = players.get(which).activityInfo.packageName;
                        sharedPref.edit().putString("mediaPlayer", player).commit();
                        mService.readPackage(player);
                        enable();
                    }
                })
                .show();
    }

    private void enable() {
        startService(new Intent(this, PlayerService.class));
        showState(true);
    }

    private void disable() {
        // A bound service outlives stopService, so it is unbound first to let it reach onDestroy,
        // then bound again for the settings.
        unbindService(mConnection);
        stopService(new Intent(this, PlayerService.class));
        bindService(new Intent(this, PlayerService.class), mConnection, Context.BIND_AUTO_CREATE);
        showState(false);
    }

    private void showState(boolean sensing) {
        enableButton.setActivated(sensing);
        enableButton.setText(sensing ? "ON" : "OFF");
    }

    @Override
    public void onFragmentInteraction(Uri uri) {
    }
}
