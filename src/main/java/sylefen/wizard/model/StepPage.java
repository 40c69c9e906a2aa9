package sylefen.wizard.model;

import androidx.fragment.app.Fragment;

import java.util.ArrayList;

import sylefen.wizard.ui.StepFragment;

/** A tutorial page: a title, a description and a picture, with nothing to review. */
public class StepPage extends Page {
    public StepPage(ModelCallbacks callbacks, String title, String description, int resImageId) {
        super(callbacks, title, description, resImageId);
    }

    @Override
    public Fragment createFragment() {
        return StepFragment.create(getKey());
    }

    @Override
    public void getReviewItems(ArrayList<ReviewItem> dest) {
    }
}
