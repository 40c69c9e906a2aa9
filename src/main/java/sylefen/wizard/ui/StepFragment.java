/*
 * Base fragment for a wizard page. The factory methods put the page key into the arguments,
 * onAttach resolves that key to the Page through the hosting activity, and onCreateView fills the
 * title, description and image from it. Subclasses reuse withKey and call super.onCreateView, then
 * add to the view it returns.
 */
package sylefen.wizard.ui;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.allavex.noise.R;

import sylefen.wizard.model.Page;

/** Shows a page's title, description and picture. */
public class StepFragment extends Fragment {
    protected static final String ARG_KEY = "key";

    protected Page mPage;

    public static StepFragment create(String key) {
        return withKey(new StepFragment(), key);
    }

    /**
     * Keeping the key in the arguments lets the framework restore it when it recreates the
     * fragment, so onAttach can look the page up again.
     */
    static <T extends Fragment> T withKey(T fragment, String key) {
        Bundle args = new Bundle();
        args.putString(ARG_KEY, key);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // This runs before onCreateView, which reads mPage. The host must implement
        // PageFragmentCallbacks.
        mPage = ((PageFragmentCallbacks) context).onGetPage(getArguments().getString(ARG_KEY));
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_step, container, false);
        ((TextView) rootView.findViewById(R.id.title)).setText(mPage.getTitle());
        ((TextView) rootView.findViewById(R.id.description)).setText(mPage.getDescription());
        ((ImageView) rootView.findViewById(R.id.image)).setImageResource(mPage.getResImageId());
        return rootView;
    }
}
