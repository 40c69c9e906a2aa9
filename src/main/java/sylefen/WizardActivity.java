/*
 * Runs a page-by-page wizard over the pages of a WizardModel. Each step replaces the fragment in
 * the page container with the one the current page creates, and updateButtons then sets back, next
 * and its label from the position and the page's required and completed state. Page fragments
 * reach their Page objects through onGetPage, which looks them up by key in the model. The model
 * passes page data changes back here through onPageDataChanged, so the buttons are recomputed. The
 * model must exist and this activity must be its listener before showPage(0), which reads the page
 * list.
 */
package sylefen;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import androidx.fragment.app.FragmentActivity;

import com.allavex.noise.R;

import sylefen.wizard.model.AbstractWizardModel;
import sylefen.wizard.model.ModelCallbacks;
import sylefen.wizard.model.Page;
import sylefen.wizard.model.PageList;
import sylefen.wizard.ui.PageFragmentCallbacks;

/** Shows the tutorial's pages one at a time, with back and next; next on the last page finishes. */
public class WizardActivity extends FragmentActivity implements PageFragmentCallbacks, ModelCallbacks {
    private AbstractWizardModel mWizardModel;
    private int mCurrent;
    private Button mPrevButton;
    private Button mNextButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_wizard);
        mWizardModel = new WizardModel(this);
        mWizardModel.registerListener(this);

        mPrevButton = (Button) findViewById(R.id.prev);
        mNextButton = (Button) findViewById(R.id.next);
        mPrevButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Back is enabled only when mCurrent > 0, so this never asks for position -1.
                showPage(mCurrent - 1);
            }
        });
        mNextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // On the last position, next finishes instead of advancing: with six pages, a
                // click at position 5 finishes the activity.
                if (mCurrent == mWizardModel.getPages().size() - 1) {
                    finish();
                } else {
                    showPage(mCurrent + 1);
                }
            }
        });
        showPage(0);
    }

    private void showPage(int position) {
        mCurrent = position;
        getSupportFragmentManager().beginTransaction()
                .replace(R.id.page, mWizardModel.getPages().get(position).createFragment())
                .commit();
        updateButtons();
    }

    private void updateButtons() {
        PageList pages = mWizardModel.getPages();
        Page page = pages.get(mCurrent);
        mPrevButton.setEnabled(mCurrent > 0);
        mNextButton.setText(mCurrent == pages.size() - 1 ? "Finish" : "Next");
        // A required page keeps next disabled until it reports completion; a page that is not
        // required always allows it.
        mNextButton.setEnabled(!page.isRequired() || page.isCompleted());
    }

    @Override
    public void onPageDataChanged(Page page) {
        updateButtons();
    }

    @Override
    public Page onGetPage(String key) {
        return mWizardModel.findByKey(key);
    }
}
