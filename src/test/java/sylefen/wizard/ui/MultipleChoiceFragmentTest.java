/*
 * Runs a one-page wizard inside a test activity to check that MultipleChoiceFragment stores ticked
 * choices in its page. The activity serves pages to fragments by key and collects change
 * notifications from the model. The test clicks list rows, then checks the page's data,
 * completion, listener calls and review text. It then shows the page again to see the stored picks
 * restored as checks.
 */
package sylefen.wizard.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.widget.ListView;

import androidx.fragment.app.FragmentActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

import sylefen.wizard.model.AbstractWizardModel;
import sylefen.wizard.model.MultipleFixedChoicePage;
import sylefen.wizard.model.Page;
import sylefen.wizard.model.PageList;
import sylefen.wizard.model.ReviewItem;

@RunWith(RobolectricTestRunner.class)
public class MultipleChoiceFragmentTest {
    /** A host for another caller's wizard, with one multiple-choice page. */
    public static class Host extends FragmentActivity implements PageFragmentCallbacks {
        /**
         * Every page the model reports as changed, in order, with repeats kept.
         */
        final List<Page> changed = new ArrayList<>();
        /**
         * The activity is passed to the model; inside the anonymous class, this in the page
         * constructor refers to the model itself.
         */
        final AbstractWizardModel model = new AbstractWizardModel(this) {
            @Override
            protected PageList onNewRootPageList() {
                return new PageList(new MultipleFixedChoicePage(this, "Sports").setChoices("Run", "Ski", "Bike"));
            }
        };

        @Override
        public Page onGetPage(String key) {
            // Resolves a key against this host's own model, so fragments get the same page object
            // the test inspects.
            return model.findByKey(key);
        }
    }

    private static ListView show(Host host, Page page) {
        MultipleChoiceFragment fragment = (MultipleChoiceFragment) page.createFragment();
        // commitNow attaches the fragment at once, so its list view exists when returned;
        // replacing the content makes a second call swap in a fresh fragment.
        host.getSupportFragmentManager().beginTransaction().replace(android.R.id.content, fragment).commitNow();
        return fragment.getListView();
    }

    @Test
    public void picksAreKeptReviewedAndCompleteThePage() {
        Host host = Robolectric.buildActivity(Host.class).setup().get();
        host.model.registerListener(host.changed::add);
        Page page = host.model.findByKey("Sports");
        ListView list = show(host, page);
        assertEquals(3, list.getCount());
        assertEquals(ListView.CHOICE_MODE_MULTIPLE, list.getChoiceMode());
        assertFalse(page.isCompleted());

        shadowOf(list).performItemClick(0);
        shadowOf(list).performItemClick(2);

        // Picks are kept under the key "_" in click order, and unpicked Ski is left out.
        assertEquals(List.of("Run", "Bike"), page.getData().getStringArrayList("_"));
        assertTrue(page.isCompleted());
        // One notification per click, so two clicks report the same page twice.
        assertEquals(List.of(page, page), host.changed);
        ArrayList<ReviewItem> review = new ArrayList<>();
        page.getReviewItems(review);
        assertEquals("Sports", review.get(0).getTitle());
        assertEquals("Run, Bike", review.get(0).getDisplayValue());

        // Shown again, the screen checks the kept picks.
        list = show(host, page);
        // The new fragment restores checks from the page data: rows 0 and 2 are checked, row 1 is
        // not.
        assertTrue(list.isItemChecked(0));
        assertFalse(list.isItemChecked(1));
        assertTrue(list.isItemChecked(2));
    }
}
