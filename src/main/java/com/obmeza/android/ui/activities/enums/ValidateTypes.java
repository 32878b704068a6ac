package com.obmeza.android.ui.activities.enums;

/**
 * Kind of check applied to a form field by Utils.setValidation.
 */
public enum ValidateTypes {
    /** The field must hold some text. */
    TEXT
}
