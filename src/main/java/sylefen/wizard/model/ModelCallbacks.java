package sylefen.wizard.model;

/** What a page tells its model when its data changes. */
public interface ModelCallbacks {
    void onPageDataChanged(Page page);
}
