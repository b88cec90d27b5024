package com.priletra.tvoyotv.mobiletv.util;

/**
 * Names the scroll states first, last and scroll.
 */
public enum ScrollPosition {first, last, scroll}
