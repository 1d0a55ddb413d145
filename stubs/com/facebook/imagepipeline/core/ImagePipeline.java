// Stand-in for Fresco's ImagePipeline. SimpleDraweeView keeps no cache and loads each image afresh, so there is
// nothing to evict.
package com.facebook.imagepipeline.core;

import android.net.Uri;

public class ImagePipeline {
    public void evictFromCache(Uri uri) {
    }
}
