/*
 * Describes one row of the navigation drawer: its ItemType, title, icon resource, numeric id,
 * optional video position in seconds, selection flag and an optional attached model object. Static
 * factories build each row kind with fixed defaults, and every constructor funnels into the
 * six-argument one. Rows without an icon get -1 and rows without a position get 0. The model field
 * carries a source object, such as a RelatedContent or UserAssessment, for rows that need one.
 */
package com.solvoto.paid_retrieve_prod_2743.model;

import com.solvoto.paid_retrieve_prod_2743.R;

public class NavDrawerItem {

    /**
     * The PAGE initializer is always overwritten, because every constructor ends in the
     * six-argument one, which assigns itemType.
     */
    private ItemType itemType = ItemType.PAGE;
    private String title;
    private int icon;
    private int id;
    private double seconds;
    private boolean selected;
    private Object model;

    public NavDrawerItem(ItemType itemType, String title, int icon, int id, double seconds, Object model) {
        this.itemType = itemType;
        this.title = title;
        this.icon = icon;
        this.id = id;
        this.seconds = seconds;
        this.model = model;
    }

    /**
     * Builds rows that carry a time offset but no icon.
     */
    public NavDrawerItem(ItemType itemType, String title, int id, double seconds) {
        this(itemType, title, -1, id, seconds, null);
    }

    public NavDrawerItem(ItemType itemType, String title, int icon) {
        // Id and seconds both default to 0.
        this(itemType, title, icon, 0, 0, null);
    }

    public NavDrawerItem(ItemType itemType, String title, int icon, int id) {
        this(itemType, title, icon, id, 0, null);
    }

    public static NavDrawerItem header(String title, int icon) {
        return new NavDrawerItem(ItemType.HEADER, title, icon);
    }

    public static NavDrawerItem coverHeader(String title, int icon) {
        return new NavDrawerItem(ItemType.COVER_HEADER, title, icon);
    }

    public static NavDrawerItem page(String title, int id) {
        return new NavDrawerItem(ItemType.PAGE, title, -1, id);
    }

    public static NavDrawerItem bookmark(String title, int id, double seconds) {
        return new NavDrawerItem(ItemType.VIDEO_BOOKMARK, title, -1, id, seconds, null);
    }

    public static NavDrawerItem relatedContent(String title, int id, int icon, RelatedContent relatedContent) {
        return new NavDrawerItem(ItemType.RELATED_CONTENT, title, icon, id, 0, relatedContent);
    }

    public static NavDrawerItem assessment(UserAssessment model) {
        // Title, id and attached model come from the UserAssessment; the icon is fixed to the
        // retrieve_icon drawable. A null model throws.
        return new NavDrawerItem(ItemType.ASSESSMENT, model.getAssessmentTitle(), R.drawable.retrieve_icon, model.getId(), 0, model);
    }

    public static NavDrawerItem index(String title) {
        // Index rows carry only text: id 0, no icon, no position and no model.
        return new NavDrawerItem(ItemType.INDEX_WORD, title, -1, 0, 0, null);
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public int getIcon() {
            return icon;
    }

    public void setIcon(int icon) {
            this.icon = icon;
    }

    public ItemType getItemType() {
        return itemType;
    }

    public int getId() {
            return id;
    }

    public double getSeconds() {
        return seconds;
    }

    public boolean isSelected() {
        return selected;
    }

    /**
     * No constructor sets the selection, so it starts false.
     */
    public NavDrawerItem withSelected(boolean selected) {
        this.selected = selected;
        return this;
    }

    public Object getModel() {
        return model;
    }

    public NavDrawerItem withModel(Object model) {
        this.model = model;
        return this;
    }

    public enum ItemType {

        HEADER,
        COVER_HEADER,
        PAGE,
        VIDEO_BOOKMARK,
        INDEX_WORD,
        RELATED_CONTENT,
        ASSESSMENT,
    }
}
