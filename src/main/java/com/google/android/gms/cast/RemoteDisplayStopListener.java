/*
 * Completion listener for the task that stops the remote display. A failed task is logged and,
 * when a callback is registered, reported through onRemoteDisplaySessionError with a fixed Status
 * code. A successful task is only logged.
 */
package com.google.android.gms.cast;

import android.support.annotation.NonNull;

import com.google.android.gms.common.api.Status;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;

final class RemoteDisplayStopListener implements OnCompleteListener<Void> {

    private final CastRemoteDisplayLocalService service;

    RemoteDisplayStopListener(CastRemoteDisplayLocalService service) {
        this.service = service;
    }

    @Override
    public final void onComplete(@NonNull Task<Void> task) {
        if (!task.isSuccessful()) {
            CastRemoteDisplayLocalService.logMessage(this.service, "Unable to stop the remote display, result unsuccessful");
            if (this.service.callbacks.get() != null) {
                ((CastRemoteDisplayLocalService.Callbacks) this.service.callbacks.get()).onRemoteDisplaySessionError(new Status(2202));
            }
        } else {
            CastRemoteDisplayLocalService.logMessage(this.service, "remote display stopped");
        }
        // Runs for both outcomes, so the session is cleared even when stopping failed.
        CastRemoteDisplayLocalService.clearSession(this.service, null);
    }
}
