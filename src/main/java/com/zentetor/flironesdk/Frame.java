package com.zentetor.flironesdk;

import java.io.File;

/**
 * A frame of image data from a thermal camera, live (RBPFrame) or loaded from a file (LoadedFrame).
 */
public abstract class Frame {

    /**
     * Saves the frame as a thermal image file, rendered with the processor's settings.
     */
    public abstract void save(File file, FrameProcessor frameProcessor);
}
