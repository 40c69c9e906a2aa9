/*
 * Base model for one wizard page. It holds the title, which doubles as its lookup key, an optional
 * description and image resource, a required flag, and a Bundle where its fragment keeps user
 * input. Subclasses create the page's fragment and add its review rows. After a fragment changes
 * mData, it calls notifyDataChanged, which hands the page to the ModelCallbacks given to the
 * constructor.
 */
package sylefen.wizard.model;

import android.os.Bundle;

import androidx.fragment.app.Fragment;

import java.util.ArrayList;

/** One wizard page. Its key is its title; what the user enters is kept in its data. */
public abstract class Page {
    protected ModelCallbacks mCallbacks;
    protected Bundle mData = new Bundle();
    protected String mTitle;
    protected String mDescription;
    protected int mResImageId;
    protected boolean mRequired = false;

    protected Page(ModelCallbacks callbacks, String title) {
        mCallbacks = callbacks;
        mTitle = title;
    }

    protected Page(ModelCallbacks callbacks, String title, String description, int resImageId) {
        this(callbacks, title);
        mDescription = description;
        mResImageId = resImageId;
    }

    public Bundle getData() {
        return mData;
    }

    public String getTitle() {
        return mTitle;
    }

    public String getDescription() {
        return mDescription;
    }

    public int getResImageId() {
        return mResImageId;
    }

    /**
     * Because the key is the title, two pages with the same title share a key, and findByKey
     * returns the first.
     */
    public String getKey() {
        return mTitle;
    }

    public boolean isRequired() {
        return mRequired;
    }

    public Page setRequired(boolean required) {
        mRequired = required;
        return this;
    }

    public abstract Fragment createFragment();

    public abstract void getReviewItems(ArrayList<ReviewItem> dest);

    /**
     * Subclasses override this for pages that need input; a required page that keeps this default
     * never blocks next.
     */
    public boolean isCompleted() {
        return true;
    }

    public void notifyDataChanged() {
        mCallbacks.onPageDataChanged(this);
    }
}
