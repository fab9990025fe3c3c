package com.mivorio.dev137436.app386011;

import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;

/**
 * Shows the title as text and loads the thumbnail from its URL with Glide.
 */
public class DefaultItemBindingUtils implements ItemBindingUtils {

    @Override
    public void bindTitle(TextView view, String title) {
        view.setText(title);
    }

    @Override
    public void bindThumbnail(ImageView view, String url) {
        Glide.with(view.getContext()).load(url).centerCrop().into(view);
    }
}
