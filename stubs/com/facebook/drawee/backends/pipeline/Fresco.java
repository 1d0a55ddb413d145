// Stand-in for Fresco's entry point: nothing to set up (no native code, no cache), the pipeline and the builder.
package com.facebook.drawee.backends.pipeline;

import android.content.Context;

import com.facebook.imagepipeline.core.ImagePipeline;

public class Fresco {
    private static final ImagePipeline PIPELINE = new ImagePipeline();

    public static void initialize(Context context) {
    }

    public static ImagePipeline getImagePipeline() {
        return PIPELINE;
    }

    public static PipelineDraweeControllerBuilder newDraweeControllerBuilder() {
        return new PipelineDraweeControllerBuilder();
    }
}
