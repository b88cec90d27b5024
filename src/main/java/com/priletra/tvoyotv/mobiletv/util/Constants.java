package com.priletra.tvoyotv.mobiletv.util;

/**
 * Holds the address the app fetches its configuration file from.
 */
public interface Constants {
    public final static String CONFIG_URL = "http://config.example:9494/conf/lab.cfg";
}
