/*
 * Loads an image from a URL into an ImageView with Glide, optionally with a placeholder, an error
 * image and full disk caching.
 */
package com.jalvotec.common.ui;

import android.content.Context;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.RequestOptions;

public class ImageFetcher {

	public static void fetch(Context context, String imageUrl, ImageView imageView){
		// Passes null for both images, so the plain Glide load path below is taken with no custom
		// options.
		fetch(context, imageUrl, imageView, null, null);
	}
    public static void fetch(Context context, String imageUrl, ImageView imageView, Integer placeHolder, Integer errorImageId){

        // Options are applied only when a placeholder is given; errorImageId then goes in only
        // when it is not null.
        if (placeHolder != null) {
            RequestOptions options = new RequestOptions()
                    .diskCacheStrategy(DiskCacheStrategy.ALL)
                    .placeholder(placeHolder)
                    ;
            if (errorImageId != null) {
                options = options.error(errorImageId);
            }
            // The options are set as defaults on the request manager for this context rather than
            // on the single request.
            Glide.with(context)
                    .setDefaultRequestOptions(options)
                    .load(imageUrl)
                    .into(imageView);
        } else {
            Glide.with(context)
                    .load(imageUrl)
                    .into(imageView);
        }
    }
}
