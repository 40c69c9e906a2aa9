/*
 * A multi-select variant of the fixed-choice page: it shows a MultipleChoiceFragment and reads the
 * chosen options as a string list stored in mData under "_".
 */
package sylefen.wizard.model;

import androidx.fragment.app.Fragment;

import java.util.ArrayList;

import sylefen.wizard.ui.MultipleChoiceFragment;

public class MultipleFixedChoicePage extends SingleFixedChoicePage {
    public MultipleFixedChoicePage(ModelCallbacks callbacks, String title) {
        super(callbacks, title);
    }

    @Override
    public Fragment createFragment() {
        return MultipleChoiceFragment.create(getKey());
    }

    @Override
    public void getReviewItems(ArrayList<ReviewItem> dest) {
        StringBuilder sb = new StringBuilder();
        ArrayList<String> selections = mData.getStringArrayList("_");
        if (selections != null && selections.size() > 0) {
            for (String selection : selections) {
                if (sb.length() > 0) {
                    sb.append(", ");
                }
                sb.append(selection);
            }
        }

        dest.add(new ReviewItem(getTitle(), sb.toString(), getKey()));
    }

    @Override
    public boolean isCompleted() {
        ArrayList<String> selections = mData.getStringArrayList("_");
        return (selections != null && selections.size() > 0);
    }
}
