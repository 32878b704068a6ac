/*
 * Declares a checked exception that carries only the state it inherits from Exception.
 */
package com.obmeza.android.core.exceptions;

public class OutOfMemoryException extends Exception {

}
