/*
 * Named group of guides within a Library; addGuide appends guides, which are kept in insertion
 * order.
 */
package com.solvoto.paid_retrieve_prod_2743.model;

import java.util.ArrayList;
import java.util.List;

/**
 * Shelf object is part of the library and it's made of guides(books)
 */
public class Shelf {

    /**
     * Package-visible and returned directly by getGuides, so Library and callers read and may
     * change this same list; adding a guide twice keeps both entries.
     */
    final List<Guide> guides = new ArrayList<>();
    private String name;
    /**
     * Library keeps shelves in insertion order and never sorts them by this value.
     */
    private int order;

    public String getName() {
        return name;
    }

    public Shelf withName(String name) {
        this.name = name;
        return this;
    }

    public Shelf addGuide(Guide guide) {
        guides.add(guide);
        return this;
    }

    public List<Guide> getGuides() {
        return guides;
    }

    public int getOrder() {
        return order;
    }

    public Shelf withOrder(int order) {
        this.order = order;
        return this;
    }
}
