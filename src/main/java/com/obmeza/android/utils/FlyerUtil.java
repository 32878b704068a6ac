/*
 * Declares an empty public class with no members.
 */
package com.obmeza.android.utils;

public class FlyerUtil {

}
