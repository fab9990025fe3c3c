/*
 * Shows the videos list of a YouTubeActivityBase in rows inflated from youtube_item, reading the
 * activity's list directly, so getItemCount and onBindViewHolder follow it as refreshFeed changes
 * it. Each row gets a thumbnail ImageView whose height comes from its width and the ratio parsed
 * in the constructor. Binding of title and image is left to the activity's ItemBindingUtils, and a
 * tap opens the video's link through BrowserLauncher.
 */
package com.mivorio.dev137436.app386011;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * The videos of a YouTubeActivityBase screen: each row shows its thumbnail, at the given aspect
 * ratio ("width:height") of the row's width, above its title; a tap opens the video.
 */
public class YouTubeAdapter extends RecyclerView.Adapter<YouTubeAdapter.ViewHolder> {

    static class ViewHolder extends RecyclerView.ViewHolder {
        final ImageView thumbnail;
        final TextView title;

        ViewHolder(LinearLayout row, ImageView thumbnail) {
            super(row);
            this.thumbnail = thumbnail;
            this.title = (TextView) row.findViewById(R.id.youtube_title);
        }
    }

    private final YouTubeActivityBase activity;
    private final int ratioWidth;
    private final int ratioHeight;

    public YouTubeAdapter(YouTubeActivityBase activity, String aspectRatio) {
        this.activity = activity;
        // aspectRatio needs two integer parts around a colon: "16:9" gives ratioWidth 16 and
        // ratioHeight 9.
        String[] ratio = aspectRatio.split(":");
        ratioWidth = Integer.parseInt(ratio[0]);
        ratioHeight = Integer.parseInt(ratio[1]);
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        LinearLayout row = (LinearLayout) LayoutInflater.from(parent.getContext()).inflate(R.layout.youtube_item, parent, false);
        ImageView thumbnail = new ImageView(parent.getContext()) {
            @Override
            protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
                // The height follows the width the parent gives: a 320 px row at 16:9 gets 320 * 9
                // / 16 = 180 px, forced EXACTLY so the image's own size does not change it.
                int height = MeasureSpec.getSize(widthMeasureSpec) * ratioHeight / ratioWidth;
                super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
            }
        };
        thumbnail.setScaleType(ImageView.ScaleType.CENTER_CROP);
        // Index 0 puts the thumbnail above the title that the layout already holds.
        row.addView(thumbnail, 0, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        return new ViewHolder(row, thumbnail);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        YouTubeActivityBase.Video video = activity.videos.get(position);
        holder.itemView.setOnClickListener(v -> BrowserLauncher.open(activity, video.link));
        activity.getItemBindingUtils().bindTitle(holder.title, video.title);
        activity.getItemBindingUtils().bindThumbnail(holder.thumbnail, video.thumbnail);
    }

    @Override
    public int getItemCount() {
        return activity.videos.size();
    }
}
