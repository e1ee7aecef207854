/*
 * Frame backed by a native object: it loads the systemimage library, releases the native side when
 * finalized, and hands saving to the FrameProcessor along with itself.
 */
package com.zentetor.flironesdk;

import java.io.File;

public class RBPFrame extends Frame {
    private long nativeReference;

    static {
        System.loadLibrary("systemimage");
    }

    @Override
    protected void finalize() throws Throwable {
        super.finalize();
        nativeFinalize();
    }

    private native void nativeFinalize();


    @Override
    public void save(File baseFile, FrameProcessor frameProcessor) {
        frameProcessor.save(baseFile, this);
    }


}
