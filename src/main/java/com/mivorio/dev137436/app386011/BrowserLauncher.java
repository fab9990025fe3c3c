package com.mivorio.dev137436.app386011;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

/** Opens links in the browser. */
public final class BrowserLauncher {

    private BrowserLauncher() {
    }

    /** @throws android.content.ActivityNotFoundException when there is no browser */
    public static void open(Context context, String url) {
        context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
    }
}
