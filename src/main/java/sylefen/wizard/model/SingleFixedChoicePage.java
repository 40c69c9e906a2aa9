package sylefen.wizard.model;

import java.util.ArrayList;
import java.util.Collections;

/** A page whose answer is picked from fixed choices, which a caller sets. */
public abstract class SingleFixedChoicePage extends Page {
    protected ArrayList<String> mChoices = new ArrayList<>();

    public SingleFixedChoicePage(ModelCallbacks callbacks, String title) {
        super(callbacks, title);
    }

    public SingleFixedChoicePage setChoices(String... choices) {
        Collections.addAll(mChoices, choices);
        return this;
    }

    public ArrayList<String> getChoices() {
        return mChoices;
    }
}
