/*
 * Immutable width and height pair with four preset sizes. For example, HD_720P is 1280 by 720, a
 * 16:9 frame, while CIF is 352 by 288.
 */
package com.milatro.video;

/**
 * Width and height of captured video, in pixels.
 */
public class VideoDimensions {
    public static final VideoDimensions CIF_VIDEO_DIMENSIONS = new VideoDimensions(352, 288);
    public static final VideoDimensions WVGA_VIDEO_DIMENSIONS = new VideoDimensions(800, 480);
    public static final VideoDimensions HD_720P_VIDEO_DIMENSIONS = new VideoDimensions(1280, 720);
    public static final VideoDimensions HD_1080P_VIDEO_DIMENSIONS = new VideoDimensions(1920, 1080);

    public final int width;
    public final int height;

    public VideoDimensions(int width, int height) {
        this.width = width;
        this.height = height;
    }
}
