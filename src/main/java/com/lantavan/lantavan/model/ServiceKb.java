/*
 * Immutable value holding an int icon and two texts, set once in the constructor and read back
 * through getters.
 */
package com.lantavan.lantavan.model;

public class ServiceKb {

    private int icon;
    private String title;
    private String subtitle;

    public ServiceKb(int icon, String title, String subtitle) {
        this.icon = icon;
        this.title = title;
        this.subtitle = subtitle;
    }

    public int getIcon() {
        return icon;
    }

    public String getTitle() {
        return title;
    }

    public String getSubtitle() {
        return subtitle;
    }
}
