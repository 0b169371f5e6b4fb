/*
 * A contract for a section: its title, selectability, selection handling, and collecting sections
 * into a list.
 */
package com.solvarel.android.app.fragment;

import java.util.List;

public interface Section {
    boolean isSelectable();

    String getTitle();

    List<Section> collectSections(List<Section> result);

    boolean consumeSelection(boolean save);
}
