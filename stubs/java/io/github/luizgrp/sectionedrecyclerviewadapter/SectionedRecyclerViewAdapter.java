// Stand-in for SectionedRecyclerViewAdapter 1.x
// (io.github.luizgrp.sectionedrecyclerviewadapter:sectionedrecyclerviewadapter), which no registry here serves:
// only the members this app calls. The visible sections, in the order they were added, follow each other in the
// list; each takes its header row (if it has one) and then its content items. Rows are inflated from the section's
// layout resources and bound by the section.
package io.github.luizgrp.sectionedrecyclerviewadapter;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Rows are found by walking the visible sections in insertion order, summing each section's row
 * total until the position falls inside one; view types encode the section's number times
 * VIEW_TYPE_QTY plus the row kind, so onCreateViewHolder can map a type back to its section.
 */
public class SectionedRecyclerViewAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    public static final int VIEW_TYPE_HEADER = 0;
    public static final int VIEW_TYPE_ITEM_LOADED = 2;
    // Each section gets its own block of view types, so rows of different sections never share layouts.
    private static final int VIEW_TYPE_QTY = 6;

    private final LinkedHashMap<String, Section> sections = new LinkedHashMap<>();
    private final Map<String, Integer> sectionNumbers = new LinkedHashMap<>();
    private int nextSectionNumber = 0;

    public void addSection(String tag, Section section) {
        sections.put(tag, section);
        sectionNumbers.put(tag, nextSectionNumber++);
    }

    public Section getSection(String tag) {
        return sections.get(tag);
    }

    public Map<String, Section> getCopyOfSectionsMap() {
        return new LinkedHashMap<>(sections);
    }

    public void removeAllSections() {
        sections.clear();
        sectionNumbers.clear();
    }

    /**
     * The kind of row at an adapter position: VIEW_TYPE_HEADER or VIEW_TYPE_ITEM_LOADED.
     */
    public int getSectionItemViewType(int position) {
        return getItemViewType(position) % VIEW_TYPE_QTY;
    }

    public void notifyItemRangeInsertedInSection(String tag, int positionStart, int itemCount) {
        Section section = requireSection(tag);
        if (section.isVisible()) {
            int start = getSectionStart(tag) + (section.hasHeader() ? 1 : 0) + positionStart;
            notifyItemRangeInserted(start, itemCount);
        }
    }

    public void notifyHeaderChangedInSection(String tag) {
        Section section = requireSection(tag);
        if (!section.hasHeader()) {
            throw new IllegalStateException("Section " + tag + " has no header");
        }
        if (section.isVisible()) {
            notifyItemChanged(getSectionStart(tag));
        }
    }

    @Override
    public int getItemCount() {
        int count = 0;
        for (Section section : sections.values()) {
            if (section.isVisible()) {
                count += section.getSectionItemsTotal();
            }
        }
        return count;
    }

    @Override
    public int getItemViewType(int position) {
        int start = 0;
        for (Map.Entry<String, Section> entry : sections.entrySet()) {
            Section section = entry.getValue();
            if (!section.isVisible()) {
                continue;
            }
            int total = section.getSectionItemsTotal();
            if (position < start + total) {
                int base = sectionNumbers.get(entry.getKey()) * VIEW_TYPE_QTY;
                // Only header and loaded-item rows are produced here, while the library also gives
                // footer rows and loading, failed and empty states their own view types.
                if (section.hasHeader() && position == start) {
                    return base + VIEW_TYPE_HEADER;
                }
                return base + VIEW_TYPE_ITEM_LOADED;
            }
            start += total;
        }
        throw new IndexOutOfBoundsException("Invalid position " + position);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        int number = viewType / VIEW_TYPE_QTY;
        Section section = null;
        for (Map.Entry<String, Integer> entry : sectionNumbers.entrySet()) {
            if (entry.getValue() == number) {
                section = sections.get(entry.getKey());
                break;
            }
        }
        if (section == null) {
            throw new IllegalStateException("No section for view type " + viewType);
        }
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        if (viewType % VIEW_TYPE_QTY == VIEW_TYPE_HEADER) {
            View view = inflater.inflate(section.headerResourceId, parent, false);
            return section.getHeaderViewHolder(view);
        }
        View view = inflater.inflate(section.itemResourceId, parent, false);
        return section.getItemViewHolder(view);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        int start = 0;
        for (Section section : sections.values()) {
            if (!section.isVisible()) {
                continue;
            }
            int total = section.getSectionItemsTotal();
            if (position < start + total) {
                int inSection = position - start;
                if (section.hasHeader()) {
                    if (inSection == 0) {
                        section.onBindHeaderViewHolder(holder);
                        return;
                    }
                    inSection--;
                }
                section.onBindItemViewHolder(holder, inSection);
                return;
            }
            start += total;
        }
        throw new IndexOutOfBoundsException("Invalid position " + position);
    }

    private Section requireSection(String tag) {
        Section section = sections.get(tag);
        if (section == null) {
            throw new IllegalArgumentException("Invalid tag: " + tag);
        }
        return section;
    }

    /**
     * Adapter position of the first row of the section with this tag.
     */
    private int getSectionStart(String tag) {
        int start = 0;
        for (Map.Entry<String, Section> entry : sections.entrySet()) {
            if (entry.getKey().equals(tag)) {
                return start;
            }
            if (entry.getValue().isVisible()) {
                start += entry.getValue().getSectionItemsTotal();
            }
        }
        throw new IllegalArgumentException("Invalid tag: " + tag);
    }
}
