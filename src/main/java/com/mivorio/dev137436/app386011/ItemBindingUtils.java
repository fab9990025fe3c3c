package com.mivorio.dev137436.app386011;

import android.widget.ImageView;
import android.widget.TextView;

/**
 * Puts an item's parts into the views of a list row.
 */
public interface ItemBindingUtils {

    void bindTitle(TextView view, String title);

    void bindThumbnail(ImageView view, String url);
}
