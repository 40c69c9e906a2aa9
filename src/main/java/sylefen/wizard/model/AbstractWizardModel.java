package sylefen.wizard.model;

import android.content.Context;

/**
 * Holds a wizard's pages and is the callback they report data changes to; it passes each change on
 * to the screen that listens.
 */
public abstract class AbstractWizardModel implements ModelCallbacks {
    protected Context mContext;
    private final PageList mRootPageList;
    private ModelCallbacks mListener;

    public AbstractWizardModel(Context context) {
        mContext = context;
        mRootPageList = onNewRootPageList();
    }

    protected abstract PageList onNewRootPageList();

    @Override
    public void onPageDataChanged(Page page) {
        if (mListener != null) {
            mListener.onPageDataChanged(page);
        }
    }

    public void registerListener(ModelCallbacks listener) {
        mListener = listener;
    }

    public PageList getPages() {
        return mRootPageList;
    }

    public Page findByKey(String key) {
        for (Page page : mRootPageList) {
            if (page.getKey().equals(key)) {
                return page;
            }
        }
        return null;
    }
}
