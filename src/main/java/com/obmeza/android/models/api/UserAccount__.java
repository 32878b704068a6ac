/*
 * Declares an empty Serializable class, without fields or methods of its own.
 */
package com.obmeza.android.models.api;

import java.io.Serializable;

public class UserAccount__ implements Serializable {
}
