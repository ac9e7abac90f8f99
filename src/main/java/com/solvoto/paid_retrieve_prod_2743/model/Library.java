/*
 * Holds an ordered list of shelves, each with its guides, and answers lookups over them.
 * getGuidesByShelfName returns either every guide across all shelves, sorted by title then id, or
 * one shelf's guides sorted by their order. findGuideById scans that merged title-sorted list.
 * Each result is a fresh list, so callers may reorder it without touching the shelves, while the
 * Guide objects themselves are shared.
 */
package com.solvoto.paid_retrieve_prod_2743.model;

import com.solvoto.paid_retrieve_prod_2743.KnowledgeApp;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.SortedSet;
import java.util.TreeSet;

/**
 * Library model - each library is made of shelves and shelves are made of guides(books)
 */
public class Library {

    /**
     * Package-visible and returned directly by getShelves, so callers can add or remove shelves in
     * place.
     */
    final List<Shelf> shelves = new ArrayList<>();

    public Library addShelf(Shelf shelf) {
        shelves.add(shelf);
        return this;
    }

    public List<Shelf> getShelves() {

        return shelves;
    }

    public List<Guide> getGuidesByShelfName(String shelfTitle) {

        List<Guide> guides = new ArrayList<>();
        // The ALL_KNOWLEDGE name matches ignoring case; a null shelfTitle throws here.
        if (shelfTitle.equalsIgnoreCase(KnowledgeApp.ALL_KNOWLEDGE)) {
            guides.addAll(getAllGuidesSortedByTitle());
        } else {

            // An unknown shelf name yields an empty list, not null.
            Shelf shelf = findShelfByName(shelfTitle);
            if (shelf != null) {
                guides.addAll(shelf.getGuides());
                Collections.sort(guides, new Comparator<Guide>() {
                    public int compare(Guide lhs, Guide rhs) {
                        // Subtraction comparator: orders 1, 3, 2 as 1, 2, 3. Guides with equal
                        // order keep their insertion order because Collections.sort is stable.
                        return lhs.getOrder() - rhs.getOrder();
                    }
                });
            }
        }

        return guides;
    }

    private List<Guide> getAllGuidesSortedByTitle() {

        // The set is keyed by title, then id, so only a guide on several shelves collapses to the
        // first one added; a null title throws.
        SortedSet<Guide> allGuidesSortedByTitle = new TreeSet<>(new Comparator<Guide>() {
            public int compare(Guide lhs, Guide rhs) {
                int byTitle = lhs.getTitle().compareTo(rhs.getTitle());
                return byTitle != 0 ? byTitle : lhs.getId() - rhs.getId();
            }
        });

        for (Shelf shelf : shelves) {
            allGuidesSortedByTitle.addAll(shelf.getGuides());
        }

        return new ArrayList<>(allGuidesSortedByTitle);
    }

    private Shelf findShelfByName(String shelfTitle) {

        for (Shelf shelf : shelves) {
            // The first shelf whose name matches ignoring case wins; a shelf with a null name
            // throws.
            if (shelf.getName().equalsIgnoreCase(shelfTitle)) {
                return shelf;
            }
        }

        return null;
    }

    public Guide findGuideById(int guideId) {

        Guide foundGuide = null;

        // Rebuilds the full sorted set on every call, so lookup cost grows with the whole library;
        // returns null when no shelf holds the id.
        for (Guide guide: getAllGuidesSortedByTitle()) {

            if (guide.getId() == guideId) {

                foundGuide = guide;
                break;
            }
        }

        return foundGuide;
    }
}
