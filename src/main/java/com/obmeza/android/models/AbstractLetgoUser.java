/*
 * Empty concrete class with no fields or methods, so instances carry no state.
 */
package com.obmeza.android.models;

public class AbstractLetgoUser {
}
