/*
 * Mutable holder for one event's type, value, message, relative time, color and payload.
 */
package com.obmeza.android.models;

public class TypeEvent {
    public String type;
    public int value;
    public String message;
    public String timeAgo;
    public String color;
    public Object myObject;
}
