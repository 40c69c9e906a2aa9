/*
 * Shows a SingleFixedChoicePage's choices as a checkable list that allows several picks. The page
 * is found through the host's PageFragmentCallbacks, using the key argument that
 * StepFragment.withKey stores. When the view is created, the picks saved under "_" are checked
 * again. Each click rebuilds the full list of checked choices, stores it back under "_" and
 * notifies the page's model.
 */
package sylefen.wizard.ui;

import android.content.Context;
import android.os.Bundle;
import android.util.SparseBooleanArray;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import androidx.fragment.app.ListFragment;

import java.util.ArrayList;

import sylefen.wizard.model.SingleFixedChoicePage;

/** Lists a page's fixed choices for several picks; the picks go into the page's data under "_". */
public class MultipleChoiceFragment extends ListFragment {
    private SingleFixedChoicePage mPage;

    public static MultipleChoiceFragment create(String key) {
        return StepFragment.withKey(new MultipleChoiceFragment(), key);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The host activity must implement PageFragmentCallbacks, and the key must name a
        // SingleFixedChoicePage, or these casts throw ClassCastException.
        mPage = (SingleFixedChoicePage) ((PageFragmentCallbacks) context).onGetPage(getArguments().getString(StepFragment.ARG_KEY));
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        ArrayList<String> choices = mPage.getChoices();
        setListAdapter(new ArrayAdapter<>(getActivity(), android.R.layout.simple_list_item_multiple_choice, choices));
        ListView listView = getListView();
        listView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);

        // Shows the picks the page already keeps.
        ArrayList<String> selections = mPage.getData().getStringArrayList("_");
        // With nothing saved yet, the loop is skipped and every row starts unchecked. Matching is
        // by value, so a saved pick that is no longer among the choices is simply not shown.
        for (int i = 0; selections != null && i < choices.size(); i++) {
            listView.setItemChecked(i, selections.contains(choices.get(i)));
        }
    }

    @Override
    public void onListItemClick(ListView listView, View view, int position, long id) {
        ArrayList<String> selections = new ArrayList<>();
        // The checked positions can also hold entries whose value is false for rows that were
        // unchecked, so only true entries are kept. For example, with choices A, B, C and A and C
        // checked, the result is ["A", "C"].
        SparseBooleanArray checked = listView.getCheckedItemPositions();
        for (int i = 0; i < checked.size(); i++) {
            if (checked.valueAt(i)) {
                selections.add(mPage.getChoices().get(checked.keyAt(i)));
            }
        }
        // The whole list is replaced on every click rather than edited, so the stored picks always
        // mirror the list's current checks.
        mPage.getData().putStringArrayList("_", selections);
        mPage.notifyDataChanged();
    }
}
