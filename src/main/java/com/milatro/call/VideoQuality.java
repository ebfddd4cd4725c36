/*
 * Constants in rising size order; ordinal 0 is the smallest.
 */
package com.milatro.call;

/**
 * Capture size of the local video: 352x288, 800x480, 1280x720 and 1920x1080.
 */
public enum VideoQuality {
    QUALITY_288P,
    QUALITY_480P,
    QUALITY_720P,
    QUALITY_1080P
}
