/*
 * Empty marker class with no fields, so instances differ only by their type.
 */
package com.obmeza.android.events;

public class LoggingOutEndedEvent {
}
