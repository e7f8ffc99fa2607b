/*
 * Only the shown text can change after construction, because valueOption has no setter.
 */
package com.elrorel.base;

/**
 * Holds a value shown to the user together with its option value
 */

public class ValueOption {
    String valueShow, valueOption;

    public ValueOption(String valueShow, String valueOption) {
        this.valueShow = valueShow;
        this.valueOption = valueOption;
    }

    /**
     * Leaves both fields null; valueOption stays null for good, since only setValueShow can fill
     * anything later.
     */
    public ValueOption() {

    }

    public void setValueShow(String valueShow) {
        this.valueShow = valueShow;
    }

    public String getValueShow() {
        return valueShow;
    }

    public String getValueOption() {
        return valueOption;
    }
}
