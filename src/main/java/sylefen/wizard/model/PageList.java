package sylefen.wizard.model;

import java.util.ArrayList;
import java.util.Collections;

/** The pages of a wizard, in the order they are shown. */
public class PageList extends ArrayList<Page> {
    public PageList(Page... pages) {
        Collections.addAll(this, pages);
    }
}
