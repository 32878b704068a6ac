/*
 * Declares an empty Serializable class that has no fields and no methods.
 */
package com.obmeza.android.models.api;

import java.io.Serializable;

public class Card_ implements Serializable {
}
