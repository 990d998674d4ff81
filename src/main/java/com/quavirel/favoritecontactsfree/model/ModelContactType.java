package com.quavirel.favoritecontactsfree.model;

/**
 * One phone number or email address of a contact with its type label, as the chooser lists it.
 */
public class ModelContactType {
    /**
     * Both fields are null until set.
     */
    private String label;
    private String value;

    public String getLabel() {
        return label;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }
}
