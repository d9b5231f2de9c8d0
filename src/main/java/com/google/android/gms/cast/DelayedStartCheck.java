/*
 * Runnable meant to run after a delay. It logs the service's localServiceStarted flag and, if the
 * flag is still false, logs a warning and calls stopSelf, so a service that was created but never
 * started shuts itself down.
 */
package com.google.android.gms.cast;

// Stops the service if it has not been started by the time this runs.
final class DelayedStartCheck implements Runnable {

    private final CastRemoteDisplayLocalService service;

    DelayedStartCheck(CastRemoteDisplayLocalService service) {
        this.service = service;
    }

    @Override
    public final void run() {
        CastRemoteDisplayLocalService currentService = this.service;
        boolean started = this.service.localServiceStarted;
        CastRemoteDisplayLocalService.logMessage(currentService, (new StringBuilder(59)).append("onCreate after delay. The local service been started: ").append(started).toString());
        if (!this.service.localServiceStarted) {
            CastRemoteDisplayLocalService.logWarning(this.service, "The local service has not been been started, stopping it");
            this.service.stopSelf();
        }
    }
}
