/*
 * Completion callback for a task that stops the service's remote display. On failure it passes a
 * failure message to the service and, when the service's zzbs reference holds a callback, reports
 * a Status with code 2202 to it. On success it passes a stopped message instead. Either way it
 * then calls back into the service with null.
 */
package com.google.android.gms.cast;

import androidx.annotation.NonNull;

import com.google.android.gms.common.api.Status;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;

final class zzaa implements OnCompleteListener<Void> {
    private final CastRemoteDisplayLocalService service;

    zzaa(CastRemoteDisplayLocalService service) {
        this.service = service;
    }

    @Override
    public final void onComplete(@NonNull Task<Void> task) {
        if(!task.isSuccessful()) {
            CastRemoteDisplayLocalService.access$1500(this.service, "Unable to stop the remote display, result unsuccessful");
            if(this.service.zzbs.get() != null) {
                this.service.zzbs.get().onRemoteDisplaySessionError(new Status(2202));
            }
        }
        else {
            CastRemoteDisplayLocalService.access$1500(this.service, "remote display stopped");
        }
        CastRemoteDisplayLocalService.access$3300(this.service, null);
    }
}
