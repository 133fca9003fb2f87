// Stand-in for StatelessSection of SectionedRecyclerViewAdapter 1.x
// (io.github.luizgrp.sectionedrecyclerviewadapter:sectionedrecyclerviewadapter), which no registry here serves:
// only the members this app calls. A section that always shows its content items.
package io.github.luizgrp.sectionedrecyclerviewadapter;

public abstract class StatelessSection extends Section {

    public StatelessSection(SectionParameters sectionParameters) {
        super(sectionParameters);
    }
}
