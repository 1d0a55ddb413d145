// Stand-in for Fresco's PipelineDraweeControllerBuilder: builds a DraweeController for one ImageRequest.
package com.facebook.drawee.backends.pipeline;

import com.facebook.drawee.controller.BaseControllerListener;
import com.facebook.drawee.interfaces.DraweeController;
import com.facebook.imagepipeline.request.ImageRequest;

public class PipelineDraweeControllerBuilder {
    private ImageRequest request;

    public PipelineDraweeControllerBuilder setImageRequest(ImageRequest request) {
        this.request = request;
        return this;
    }

    // The old controller is not reused here.
    public PipelineDraweeControllerBuilder setOldController(DraweeController oldController) {
        return this;
    }

    // No controller events are reported here.
    public PipelineDraweeControllerBuilder setControllerListener(BaseControllerListener<?> listener) {
        return this;
    }

    public DraweeController build() {
        return new DraweeController(request);
    }
}
