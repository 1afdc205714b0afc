package com.almezo.app.dialog;

/**
 * Kind of dialog, sent as the int "dialog_type" extra.
 */
public enum Dialog_Type {
    MESSAGE(0),
    POP_UP(1);

    /**
     * The extra carries this value rather than the ordinal, so reordering the constants keeps the
     * ints.
     */
    private final int value;

    Dialog_Type(int value) {
        this.value = value;
    }

    public int getInt() {
        return value;
    }
}
