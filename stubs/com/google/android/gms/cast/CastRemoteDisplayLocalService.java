// Stand-in for Google Play services' CastRemoteDisplayLocalService, whose served versions lack the
// members that zzaa calls. It holds only those members.
package com.google.android.gms.cast;

import android.util.Log;
import android.view.Display;

import com.google.android.gms.common.api.Status;

import java.util.concurrent.atomic.AtomicReference;

public class CastRemoteDisplayLocalService {

    private static final String TAG = "CastRemoteDisplayLocalService";

    public interface Callbacks {
        void onRemoteDisplaySessionError(Status status);
    }

    /**
     * The callbacks, empty until they are set.
     */
    final AtomicReference<Callbacks> zzbs = new AtomicReference<>();

    /**
     * The display that the service presents on.
     */
    Display display;

    static void access$1500(CastRemoteDisplayLocalService service, String message) {
        Log.d(TAG, message);
    }

    static void access$3300(CastRemoteDisplayLocalService service, Display display) {
        service.display = display;
    }
}
