/*
 * Opens PodcastPreferences and reaches the DEFAULT_PLAY_MODE ListPreference inside the fragment
 * hosted in podcast_pref_content. The first test picks an entry in the list dialog, checks the
 * summary and PodcastPreferences.getDefaultPlayMode, presses Up, then opens a new instance to see
 * that the choice persisted. The second test checks that Glide's ManifestParser yields
 * GlideConfiguration as its first module.
 */
package com.mivorio.dev137436.app386011;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.support.v7.preference.ListPreference;
import android.view.View;
import android.widget.ImageButton;

import com.bumptech.glide.module.ManifestParser;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class PodcastPreferencesTest {

    /**
     * The casts throw ClassCastException if the content view holds another fragment or the key
     * names another preference type.
     */
    private static ListPreference modeOf(PodcastPreferences screen) {
        return (ListPreference) ((PodcastPreferencesFragment) screen.getSupportFragmentManager()
                .findFragmentById(R.id.podcast_pref_content)).findPreference("DEFAULT_PLAY_MODE");
    }

    @Test
    public void showsTitleAndModeKeepsChoiceAndGoesUp() {
        // setup() runs create, start, post-create, resume and visible, so the toolbar and fragment
        // exist before the assertions.
        PodcastPreferences screen = Robolectric.buildActivity(PodcastPreferences.class).setup().get();
        assertEquals("Preferences", screen.toolbar.getTitle().toString());
        ListPreference mode = modeOf(screen);
        // Before any choice, the summary shows the default entry, Stream.
        assertEquals("Stream", mode.getSummary().toString());

        // Pick "Download" in the list dialog the preference opens.
        mode.performClick();
        // Idling lets the dialog that performClick opens actually show before the test reads it.
        shadowOf(Looper.getMainLooper()).idle();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 1, 1);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Download", mode.getSummary().toString());
        assertEquals(PlayMode.DOWNLOAD, PodcastPreferences.getDefaultPlayMode(screen));

        // The Up arrow is the toolbar's navigation button.
        for (int i = 0; i < screen.toolbar.getChildCount(); i++) {
            View child = screen.toolbar.getChildAt(i);
            if (child instanceof ImageButton
                    && ((ImageButton) child).getDrawable() == screen.toolbar.getNavigationIcon()) {
                child.performClick();
            }
        }
        assertTrue(screen.isFinishing());

        // A second instance reads the stored value back, so its summary shows the choice made on
        // the first.
        PodcastPreferences again = Robolectric.buildActivity(PodcastPreferences.class).setup().get();
        assertEquals("Download", modeOf(again).getSummary().toString());
    }

    @Test
    public void glideFindsTheModuleInTheManifest() {
        // get(0) throws IndexOutOfBoundsException if the manifest declares no Glide module.
        assertTrue(new ManifestParser(RuntimeEnvironment.getApplication()).parse().get(0) instanceof GlideConfiguration);
    }
}
