/*
 * Extends the step view with a review of the active preset. It reads the preset id from the
 * default preferences and opens that preset's own SharedPreferences file. It writes each setting
 * into the page's data bundle as a string, then asks the page for review items and inflates a
 * two-line row for each into the review container. The bundle is refilled on every onCreateView
 * and before getReviewItems is called, so each visit re-reads the stored values.
 */
package sylefen.wizard.ui;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.ArrayList;

import com.allavex.noise.R;

import sylefen.wizard.model.FinalStepPage;
import sylefen.wizard.model.ReviewItem;

/** The last page: the step's title, description and picture, then the current preset's settings. */
public class FinalStepFragment extends StepFragment {
    /**
     * Uses StepFragment's shared factory, so the page key sits in the arguments and onAttach
     * resolves mPage before onCreateView reads it.
     */
    public static FinalStepFragment create(String key) {
        return withKey(new FinalStepFragment(), key);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = super.onCreateView(inflater, container, savedInstanceState);

        // The default preferences name the preset and keep its label under that value; its
        // settings lie in the preset's own file, read with PlayerService's defaults.
        SharedPreferences defaults = PreferenceManager.getDefaultSharedPreferences(getActivity());
        // Preset "0" is the one used when none has been chosen.
        String preset = defaults.getString("preset", "0");
        SharedPreferences settings = getActivity().getSharedPreferences(preset, Context.MODE_MULTI_PROCESS);
        Bundle data = mPage.getData();
        data.putString(FinalStepPage.PRESETS_DATA_KEY, preset);
        // The label is stored in the default preferences under the preset id itself: preset "0"
        // reads defaults.getString("0"), which is null if it was never named.
        data.putString(FinalStepPage.PRESETNAME_DATA_KEY, defaults.getString(preset, null));
        data.putString(FinalStepPage.ON_VOLUME_KEY, String.valueOf(settings.getInt("onVolume", 50)));
        data.putString(FinalStepPage.OFF_VOLUME_KEY, String.valueOf(settings.getInt("offVolume", 15)));
        data.putString(FinalStepPage.FADE_SPEED_KEY, String.valueOf(settings.getInt("fadeSpeed", 750)));
        data.putString(FinalStepPage.SENSITIVITY_KEY, String.valueOf(settings.getInt("sensitivity", 75)));
        data.putString(FinalStepPage.GPSMODE_KEY, String.valueOf(settings.getBoolean("gps_enable", false)));
        // The flag is turned into a unit label: true, and also the default when unset, gives
        // "MPH", false gives "km/h".
        data.putString(FinalStepPage.GPSUNITS_KEY, settings.getBoolean("gps_units", true) ? "MPH" : "km/h");
        data.putString(FinalStepPage.GPSSPEED_KEY, String.valueOf(settings.getInt("gps_velocity", 15)));
        data.putString(FinalStepPage.GPSMAX_KEY, String.valueOf(settings.getInt("gps_max", 0)));

        ArrayList<ReviewItem> items = new ArrayList<>();
        mPage.getReviewItems(items);
        ViewGroup review = (ViewGroup) rootView.findViewById(R.id.review);
        for (ReviewItem item : items) {
            // Passing review as the parent with attachToRoot false gives the row its layout params
            // but returns the row itself, which addView then attaches.
            View row = inflater.inflate(android.R.layout.simple_list_item_2, review, false);
            ((TextView) row.findViewById(android.R.id.text1)).setText(item.getTitle());
            ((TextView) row.findViewById(android.R.id.text2)).setText(item.getDisplayValue());
            review.addView(row);
        }
        return rootView;
    }
}
