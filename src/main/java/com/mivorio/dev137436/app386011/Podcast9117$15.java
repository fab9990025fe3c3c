/*
 * Receives the stream-info download result for one live track and hands it to the activity, which
 * swaps the progress dialog for the info dialog.
 */
package com.mivorio.dev137436.app386011;

final class Podcast9117$15 implements Downloader.DownloadListener {
		final Podcast9117 podcast;
		final AudioItem item;

		Podcast9117$15(Podcast9117 podcast, AudioItem item) {
			this.podcast = podcast;
			this.item = item;
		}

		@Override
		public final void onDownloadComplete(DownloadResult downloadResult) {
			final Podcast9117 podcast = this.podcast;
			final AudioItem item = this.item;
			podcast.handleDownloadResult(item, downloadResult);
		}

		@Override
		public final void onError(String badHtml, int code) {
			// Only codes -3 and -1 record the returned HTML. Other codes are ignored.
			if (code == -3 || code == -1) {
				// Saved across recreation under "LastBad7Html" and compared by `hasNewHtml` before
				// another fetch starts.
				this.podcast.lastBadHtml = badHtml;
			}
		}
	}
