package com.telbeVo.utils;

import java.sql.Connection;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Vérifie périodiquement l'état de la connexion au serveur et notifie les
 * observateurs uniquement lors des changements d'état.
 *
 * <p>Deux fréquences distinctes : une surveillance lente quand tout va bien,
 * et une recherche plus active dès la perte du serveur.
 *
 * <p>Le vérificateur fourni s'exécute sur une <b>unique</b> tâche planifiée.
 * Les vérifications ponctuelles passent par cette même tâche quand la
 * surveillance tourne, sinon par un fil démon dédié.
 */
public class ConnexionMonitor {

    private static final Logger logger = LoggerFactory.getLogger(ConnexionMonitor.class);

    public static final long INTERVALLE_NORMAL_MS_PAR_DEFAUT       = 5_000L;
    public static final long INTERVALLE_RECONNEXION_MS_PAR_DEFAUT  = 1_000L;

    /** Notifié à chaque changement d'état. Appelé depuis le thread du monitor — gérer la transition de thread côté appelant. */
    public interface Listener { void surChangementEtat(boolean connecte); }

    private final Callable<Boolean>      verificateur;
    private final long                   intervalleNormalMs;
    private final long                   intervalleReconnexionMs;
    private final List<Listener>         listeners = new CopyOnWriteArrayList<>();

    /**
     * It starts as connected, so a first failed check notifies "lost", while a first successful
     * one notifies nothing.
     */
    private volatile boolean connecte = true;
    private volatile ScheduledExecutorService executor;

    public ConnexionMonitor(Callable<Boolean> verificateur) {
        this(verificateur, INTERVALLE_NORMAL_MS_PAR_DEFAUT, INTERVALLE_RECONNEXION_MS_PAR_DEFAUT);
    }

    public ConnexionMonitor(Callable<Boolean> verificateur,
                            long intervalleNormalMs,
                            long intervalleReconnexionMs) {
        this.verificateur             = verificateur;
        this.intervalleNormalMs       = intervalleNormalMs;
        this.intervalleReconnexionMs  = intervalleReconnexionMs;
    }

    /** Fabrique standard qui vérifie une connexion réelle obtenue via {@link DBConnexion}. */
    public static ConnexionMonitor creerPourBaseDeDonnees() {
        return new ConnexionMonitor(ConnexionMonitor::verifierConnexionReelle);
    }

    private static boolean verifierConnexionReelle() {
        try (Connection connexion = DBConnexion.getConnection()) {
            return connexion.isValid(2);
        } catch (Exception e) {
            // Tout échec d'obtention ou de validation vaut « déconnecté ».
            return false;
        }
    }

    public void ajouterListener(Listener listener) { listeners.add(listener); }

    public boolean estConnecte() { return connecte; }

    public synchronized void demarrer() {
        // A second call while running does nothing.
        if (executor != null) return;
        executor = Executors.newSingleThreadScheduledExecutor(r -> {
            Thread t = new Thread(r, "ConnexionMonitor");
            t.setDaemon(true);
            return t;
        });
        // The first check runs at once. Each check schedules the next one itself, so checks never
        // overlap and the delay follows the state.
        executor.execute(this::verifierEtReplanifier);
    }

    public synchronized void arreter() {
        if (executor != null) {
            // This interrupts a running check. Once the field is null, the pending reschedule is
            // dropped.
            executor.shutdownNow();
            executor = null;
        }
    }

    public void verifierMaintenant() {
        ScheduledExecutorService executorCourant = executor;
        // A manual check on the monitor's own thread is serialized with the periodic ones, and it
        // does not reschedule.
        if (executorCourant != null && !executorCourant.isShutdown()) executorCourant.execute(this::verifierEtNotifier);
        else {
            Thread t = new Thread(this::verifierEtNotifier, "ConnexionMonitor-manuel");
            t.setDaemon(true);
            t.start();
        }
    }

    private void verifierEtReplanifier() {
        verifierEtNotifier();
        // With the defaults, checks run 5000 ms apart while connected and 1000 ms apart after a
        // loss.
        long prochainDelai = connecte ? intervalleNormalMs : intervalleReconnexionMs;
        planifierProchaineVerification(prochainDelai);
    }

    private synchronized void planifierProchaineVerification(long delaiMs) {
        // Synchronized with arreter, so nothing is scheduled on an executor that has been shut
        // down or cleared.
        if (executor == null || executor.isShutdown()) return;
        executor.schedule(this::verifierEtReplanifier, delaiMs, TimeUnit.MILLISECONDS);
    }

    private void verifierEtNotifier() {
        boolean nouvelEtat;
        try {
            // A null result or any exception counts as disconnected.
            nouvelEtat = Boolean.TRUE.equals(verificateur.call());
        } catch (Exception e) {
            nouvelEtat = false;
        }
        if (nouvelEtat != connecte) {
            connecte = nouvelEtat;
            if (nouvelEtat) logger.info("Connexion au serveur rétablie.");
            else            logger.warn("Connexion au serveur perdue.");
            for (Listener l : listeners) {
                try {
                    l.surChangementEtat(nouvelEtat);
                } catch (RuntimeException e) {
                    // A failing listener is logged and does not stop the others or the
                    // rescheduling.
                    logger.error("Erreur dans un observateur de connexion.", e);
                }
            }
        }
    }
}
