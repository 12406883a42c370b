// Stand-in for com.google.firebase.dynamiclinks.PendingDynamicLinkData (Firebase Dynamic Links, shut
// down by Google): the deep link an app was opened with.
package com.google.firebase.dynamiclinks;

import android.net.Uri;
import androidx.annotation.Nullable;

public class PendingDynamicLinkData {

    private final Uri link;
    private final long clickTimestamp;

    public PendingDynamicLinkData(@Nullable Uri link) {
        this.link = link;
        this.clickTimestamp = System.currentTimeMillis();
    }

    @Nullable
    public Uri getLink() {
        return link;
    }

    public long getClickTimestamp() {
        return clickTimestamp;
    }
}
