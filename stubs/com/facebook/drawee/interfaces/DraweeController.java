// Stand-in for Fresco's DraweeController: holds the image request a SimpleDraweeView shows.
package com.facebook.drawee.interfaces;

import com.facebook.imagepipeline.request.ImageRequest;

public class DraweeController {
    public final ImageRequest request;

    public DraweeController(ImageRequest request) {
        this.request = request;
    }
}
