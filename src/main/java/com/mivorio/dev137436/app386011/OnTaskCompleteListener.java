package com.mivorio.dev137436.app386011;

/** Told when a background task has finished, with its results. */
public interface OnTaskCompleteListener {
    void onTaskComplete(Object results);
}
