/*
 * Three shared static boolean flags with their default values.
 */
package com.priletra.tvoyotv.mobiletv.helpers;

public abstract class Loading {
    public static boolean UI = true;
    public static boolean Async = false;
    public static boolean EPG = false;
}
