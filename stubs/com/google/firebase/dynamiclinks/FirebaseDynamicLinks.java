// Stand-in for Firebase (push, analytics, crash, performance and link services, not rebuilt): only
// the members the plug-ins call.
// getDynamicLink answers the deep link in the intent's data: its "link" parameter, or the data
// itself when it is not under a link prefix (*.page.link); no data, no link.
package com.google.firebase.dynamiclinks;

import android.content.Intent;
import android.net.Uri;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

public class FirebaseDynamicLinks {

    private static final FirebaseDynamicLinks instance = new FirebaseDynamicLinks();

    public static FirebaseDynamicLinks getInstance() {
        return instance;
    }

    public DynamicLink.Builder createDynamicLink() {
        return new DynamicLink.Builder();
    }

    public Task<PendingDynamicLinkData> getDynamicLink(Intent intent) {
        Uri data = intent == null ? null : intent.getData();
        if (data == null) {
            return Tasks.forResult(null);
        }
        String link = data.isHierarchical() ? data.getQueryParameter("link") : null;
        if (link != null) {
            return Tasks.forResult(new PendingDynamicLinkData(Uri.parse(link)));
        }
        String host = data.getHost();
        // A link under a link prefix is not resolved through any server, whereas Firebase looks it
        // up and answers its deep link.
        if (host != null && host.endsWith(".page.link")) {
            return Tasks.forResult(null);
        }
        return Tasks.forResult(new PendingDynamicLinkData(data));
    }
}
