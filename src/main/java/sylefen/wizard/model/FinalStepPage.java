/*
 * Models the wizard's closing settings page. It hands a FinalStepFragment its key, reports the
 * stored preset and GPS values as review rows, and counts as complete once a name is stored. The
 * string constants are the keys those values sit under in mData, so code that writes mData and
 * code that reads it must use the same constants.
 */
package sylefen.wizard.model;

import android.text.TextUtils;

import androidx.fragment.app.Fragment;

import java.util.ArrayList;

import sylefen.wizard.ui.FinalStepFragment;

public class FinalStepPage extends Page {
    public static final String PRESETS_DATA_KEY = "presets";
    public static final String NAME_DATA_KEY = "name";
    public static final String PRESETNAME_DATA_KEY = "preset";
    public static final String EMAIL_DATA_KEY = "email";

    public static final String ON_VOLUME_KEY = "onvolume";
    public static final String GPSMODE_KEY = "gpsmode";
    public static final String GPSUNITS_KEY = "gpsunits";
    public static final String GPSSPEED_KEY = "gpsspeed";
    public static final String GPSMAX_KEY = "gpsmax";
	public static final String OFF_VOLUME_KEY = "offvolume";
	public static final String FADE_SPEED_KEY = "fadespeed";
	public static final String SENSITIVITY_KEY = "sensitivity";

    public FinalStepPage(ModelCallbacks callbacks, String title, String description, int resImageId) {
        super(callbacks, title, description, resImageId);
    }

    /**
     * Only the page key is passed, and it is all FinalStepFragment.create receives to tie the
     * fragment to this page.
     */
    @Override
    public Fragment createFragment() {
        return FinalStepFragment.create(getKey());
    }

    @Override
    public void getReviewItems(ArrayList<ReviewItem> dest) {
        dest.add(new ReviewItem("Select Preset", mData.getString(PRESETS_DATA_KEY), getKey(), -1));
        dest.add(new ReviewItem("Preset Name", mData.getString(PRESETNAME_DATA_KEY), getKey(), -1));
        dest.add(new ReviewItem("On Volume", mData.getString(ON_VOLUME_KEY), getKey(), -1));
        dest.add(new ReviewItem("Off Volume", mData.getString(OFF_VOLUME_KEY), getKey(), -1));
        dest.add(new ReviewItem("Fade Speed", mData.getString(FADE_SPEED_KEY), getKey(), -1));
        dest.add(new ReviewItem("Sensitivity", mData.getString(SENSITIVITY_KEY), getKey(), -1));
        dest.add(new ReviewItem("Enable GPS Mode", mData.getString(GPSMODE_KEY), getKey(), -1));
        dest.add(new ReviewItem("Units", mData.getString(GPSUNITS_KEY), getKey(), -1));
        dest.add(new ReviewItem("Speed Threshold", mData.getString(GPSSPEED_KEY), getKey(), -1));
        dest.add(new ReviewItem("Max GPS Speed", mData.getString(GPSMAX_KEY), getKey(), -1));
    }

    @Override
    public boolean isCompleted() {
        return !TextUtils.isEmpty(mData.getString(NAME_DATA_KEY));
    }
}
