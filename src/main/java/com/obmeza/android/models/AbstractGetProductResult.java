/*
 * Empty abstract base type that AbstractItemPageGetProductResult extends; it holds no state.
 */
package com.obmeza.android.models;

public abstract class AbstractGetProductResult {
}
