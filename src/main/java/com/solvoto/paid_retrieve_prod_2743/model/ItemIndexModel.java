/*
 * Generic pair of an item and an integer index, set through the constructor or through chained
 * with-setters.
 */
package com.solvoto.paid_retrieve_prod_2743.model;

public class ItemIndexModel<T> {

    private T item;
    private int index;

    public ItemIndexModel(T item, int index) {
        this.item = item;
        this.index = index;
    }

    /**
     * Returns the raw ItemIndexModel type, so the result of a chain carries no T.
     */
    public ItemIndexModel withItem(T item) {
        this.item = item;
        return this;
    }

    public ItemIndexModel withIndex(int index) {
        this.index = index;
        return this;
    }

    public T getItem() {
        return item;
    }

    public int getIndex() {
        return index;
    }
}
