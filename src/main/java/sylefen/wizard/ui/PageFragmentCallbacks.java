package sylefen.wizard.ui;

import sylefen.wizard.model.Page;

/** What an activity that hosts the page screens gives them: the page for a key. */
public interface PageFragmentCallbacks {
    Page onGetPage(String key);
}
