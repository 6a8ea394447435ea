/*
 * Feeds ConnexionMonitor a probe whose answer the test switches between true, false and a thrown
 * exception, and queues every state the listener reports. Expected states are awaited with a
 * 2-second timeout. Each unchanged state is checked by waiting 100 ms and finding nothing
 * reported.
 */
package com.telbeVo.utils;

import org.junit.jupiter.api.Test;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;

/** Surveillance de la connexion : seuls les changements d'état sont signalés au bandeau. */
class ConnexionMonitorTest {

    @Test
    void changementsSeulement_uneExceptionVautDeconnexion_verificationManuelleApresArret() throws Exception {
        // Holds either a Boolean, returned by the probe, or a RuntimeException, which the probe
        // throws.
        AtomicReference<Object> serveur = new AtomicReference<>(true);
        BlockingQueue<Boolean> signales = new LinkedBlockingQueue<>();
        ConnexionMonitor moniteur = new ConnexionMonitor(() -> {
            if (serveur.get() instanceof RuntimeException panne) {
                throw panne;
            }
            return (Boolean) serveur.get();
        }, 5, 2);
        moniteur.ajouterListener(signales::add);
        moniteur.demarrer();
        try {
            // The starting state is connected, and the probe also answers true, so nothing is
            // reported.
            assertNull(signales.poll(100, TimeUnit.MILLISECONDS));
            serveur.set(false);
            assertEquals(false, signales.poll(2, TimeUnit.SECONDS));
            // A second poll that still answers false must not report again.
            assertNull(signales.poll(100, TimeUnit.MILLISECONDS));
            serveur.set(true);
            assertEquals(true, signales.poll(2, TimeUnit.SECONDS));
            // A probe that throws is reported as a disconnection.
            serveur.set(new IllegalStateException("pool fermé"));
            assertEquals(false, signales.poll(2, TimeUnit.SECONDS));
            assertFalse(moniteur.estConnecte());
        } finally {
            moniteur.arreter();
        }
        // After arreter, a manual check still runs the probe and reports the change from false
        // back to true.
        serveur.set(true);
        moniteur.verifierMaintenant();
        assertEquals(true, signales.poll(2, TimeUnit.SECONDS));
    }
}
