/*
 * Wraps the system AudioManager so that one object requests and abandons audio focus and also
 * receives focus changes as its own listener, passing them on as FocusListener calls. The
 * int-duration request and abandonFocus use the older listener-based API on the music stream. The
 * AudioFocusRequest overloads use the request-object API, and such a request is released by
 * passing the same object to abandonFocusRequest.
 */
package com.mivorio.dev137436.app386011;

import android.content.Context;
import android.media.AudioFocusRequest;
import android.media.AudioManager;

public final class AudioFocusManager implements AudioManager.OnAudioFocusChangeListener {
	AudioManager audioManager;
	FocusListener listener;

	public AudioFocusManager(Context context, FocusListener listener) {
		audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
		this.listener = listener;
	}

	public boolean abandonFocus() {
		return AudioManager.AUDIOFOCUS_REQUEST_GRANTED == audioManager.abandonAudioFocus(this);
	}

	public boolean requestFocus(int duration) {
		return AudioManager.AUDIOFOCUS_REQUEST_GRANTED == audioManager.requestAudioFocus(this, AudioManager.STREAM_MUSIC, duration);
	}

	public boolean requestFocus(AudioFocusRequest focusRequest) {
		if (focusRequest == null) return false;

		int requestResult = audioManager.requestAudioFocus(focusRequest);

		// A delayed grant also returns true, because focus is expected to arrive later through a
		// focus-change callback.
		return requestResult == AudioManager.AUDIOFOCUS_REQUEST_GRANTED || requestResult == AudioManager.AUDIOFOCUS_REQUEST_DELAYED;
	}

	public boolean abandonFocusRequest(AudioFocusRequest audioFocusRequest) {
		return audioFocusRequest != null && AudioManager.AUDIOFOCUS_REQUEST_GRANTED == audioManager.abandonAudioFocusRequest(audioFocusRequest);
	}

	@Override
	public void onAudioFocusChange(int i) {
		// Without a listener every change is dropped, and codes other than the four below are
		// ignored.
		if (listener == null) return;

		switch (i) {
			case AudioManager.AUDIOFOCUS_GAIN: listener.onFocusGained(); break;

			// Full loss and plain transient loss both report false; only the can-duck loss reports
			// true.
			case AudioManager.AUDIOFOCUS_LOSS: listener.onFocusLost(false); break;
			case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT: listener.onFocusLost(false); break;

			case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK: listener.onFocusLost(true); break;
		}
	}
}
