/*
 * Pairs a Boolean flag with a text value in two public, mutable fields.
 */
package com.norsalix.model;

public class FlaggedValue {
    public Boolean flag;
    public String text;

    public FlaggedValue(Boolean flag, String text) {
        this.text = text;
        this.flag = flag;
    }
}
