// Stand-in for SectionParameters of SectionedRecyclerViewAdapter 1.x
// (io.github.luizgrp.sectionedrecyclerviewadapter:sectionedrecyclerviewadapter), which no registry here serves:
// only the members this app calls. The layout resources a section's header and items are inflated from.
package io.github.luizgrp.sectionedrecyclerviewadapter;

public final class SectionParameters {

    final Integer itemResourceId;
    final Integer headerResourceId;

    private SectionParameters(Builder builder) {
        itemResourceId = builder.itemResourceId;
        headerResourceId = builder.headerResourceId;
    }

    public static Builder builder() {
        return new Builder();
    }

    public static final class Builder {
        private Integer itemResourceId;
        private Integer headerResourceId;

        private Builder() {
        }

        public Builder itemResourceId(int itemResourceId) {
            this.itemResourceId = itemResourceId;
            return this;
        }

        public Builder headerResourceId(int headerResourceId) {
            this.headerResourceId = headerResourceId;
            return this;
        }

        public SectionParameters build() {
            if (itemResourceId == null) {
                throw new IllegalStateException("itemResourceId is required");
            }
            return new SectionParameters(this);
        }
    }
}
