package com.telbeVo.services.sauvegardeenligne;

import com.telbeVo.services.SauvegardeService;
import com.telbeVo.services.dto.InfoSauvegarde;
import com.telbeVo.services.miseajour.AdressePlateforme;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Clock;
import java.time.Duration;
import java.time.Instant;
import java.time.LocalTime;
import java.util.List;
import java.util.Optional;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.function.Supplier;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Planifie l'envoi des sauvegardes en ligne : toutes les quinze minutes, le
 * poste serveur regarde si la sauvegarde locale la plus récente est plus
 * récente que la dernière archive envoyée, et l'envoie dans la fenêtre d'envoi.
 *
 * <p>C'est l'écorce de temps d'{@link EnvoiSauvegardeService} : aucune logique
 * d'envoi ne vit ici (voir cette classe pour la mécanique).
 */
public class PlanificateurEnvoiSauvegarde {

    private static final Logger logger =
            LoggerFactory.getLogger(PlanificateurEnvoiSauvegarde.class);

    /** Fréquence de ronde : quinze minutes. */
    static final Duration INTERVALLE_CONTROLE = Duration.ofMinutes(15);

    /** Délai avant la première ronde au démarrage. */
    static final Duration DELAI_PREMIER_CONTROLE = Duration.ofMinutes(2);

    /**
     * Au-delà de ce retard cumulé (et seulement alors) l'envoi part hors de la
     * fenêtre nocturne — filet pour le poste jamais allumé la nuit.
     */
    static final Duration RETARD_MAXIMAL = Duration.ofHours(24);

    private static PlanificateurEnvoiSauvegarde instance;

    private final EnvoiSauvegardeService envoi;
    private final SauvegardeService sauvegardes;
    private final Supplier<ReglagesEnvoiEnLigne> reglages;
    private final Clock horloge;

    private ScheduledExecutorService executor;

    public PlanificateurEnvoiSauvegarde(String urlPlateforme) {
        this(new EnvoiSauvegardeService(urlPlateforme),
                new SauvegardeService(),
                ReglagesEnvoiEnLigne::lire,
                Clock.systemDefaultZone());
    }

    PlanificateurEnvoiSauvegarde(EnvoiSauvegardeService envoi, SauvegardeService sauvegardes,
            Supplier<ReglagesEnvoiEnLigne> reglages, Clock horloge) {
        this.envoi = envoi;
        this.sauvegardes = sauvegardes;
        this.reglages = reglages;
        this.horloge = horloge;
    }

    /**
     * Démarre la planification si une adresse de plateforme est configurée.
     * Idempotent : l'appeler deux fois n'alourdit rien. Sans adresse, aucune
     * planification ne naît — la sauvegarde reste locale.
     */
    public static synchronized void demarrerSiConfiguree() {
        // instance is set only once an address is found, so a call made before one is configured
        // reads the address again next time.
        if (instance != null) {
            return;
        }
        Optional<String> adresse = AdressePlateforme.lire();
        if (adresse.isEmpty()) {
            logger.debug("Aucune adresse de plateforme : pas d'envoi de sauvegarde en ligne.");
            return;
        }
        instance = new PlanificateurEnvoiSauvegarde(adresse.get());
        instance.demarrer();
    }

    /**
     * Lance la ronde périodique (premier contrôle après
     * {@link #DELAI_PREMIER_CONTROLE}, puis aux quinze minutes). Le fil est
     * démon : il ne retient pas l'extinction de l'application.
     */
    public synchronized void demarrer() {
        // A second call would otherwise create a second thread and double the rounds.
        if (executor != null) {
            return;
        }
        executor = Executors.newSingleThreadScheduledExecutor(fil -> {
            Thread t = new Thread(fil, "envoi-sauvegarde-en-ligne");
            t.setDaemon(true);
            return t;
        });
        // Fixed delay, not fixed rate: the next round starts fifteen minutes after the previous
        // one ends, so a long upload never overlaps the next round. For example, a round starting
        // at minute 2 and ending at minute 10 puts the next one at minute 25.
        executor.scheduleWithFixedDelay(this::controlerSansJamaisLever,
                DELAI_PREMIER_CONTROLE.toMinutes(),
                INTERVALLE_CONTROLE.toMinutes(),
                TimeUnit.MINUTES);
        logger.info("Envoi des sauvegardes en ligne planifié : contrôle toutes les {} minutes.",
                INTERVALLE_CONTROLE.toMinutes());
    }

    public synchronized void arreter() {
        if (executor != null) {
            // shutdownNow also interrupts a round in progress; clearing the field lets demarrer
            // start a fresh executor.
            executor.shutdownNow();
            executor = null;
        }
    }

    /**
     * Une ronde de contrôle, synchrone pour être testée ; renvoie le résultat de
     * l'envoi s'il a été tenté, {@code false} sinon (pas poste serveur,
     * désactivé, déjà à jour, ou hors fenêtre sans assez de retard).
     */
    boolean controler() {
        // Settings are reread every round, so turning sending off or moving the window applies
        // from the next round.
        ReglagesEnvoiEnLigne courants = reglages.get();
        if (!courants.actif()) {
            return false;
        }
        if (!sauvegardes.estPosteServeur()) {
            return false; // seul le poste serveur envoie
        }
        Optional<Path> aEnvoyer = archiveNonEncoreEnvoyee();
        // The hour comes from the injected clock, so tests can fix it; only the hour matters to
        // the window, never the minutes.
        boolean dansLaFenetre = courants.dansLaFenetre(LocalTime.now(horloge));
        if (aEnvoyer.isEmpty()) {
            // Rien de neuf à envoyer : dans la fenêtre, on reprend les envois inachevés.
            if (dansLaFenetre) {
                // Resuming happens only when there is nothing new to send, and only inside the
                // window.
                reprendreLesRestes();
            }
            return false;
        }
        Duration retard = retard();
        if (!dansLaFenetre) {
            // Outside the window, only a delay strictly above 24 hours sends; exactly 24 h still
            // waits. With no archive ever sent, retard() gives 3650 days, so the very first upload
            // leaves at once, whatever the hour.
            if (retard.compareTo(RETARD_MAXIMAL) <= 0) {
                return false; // la prochaine ronde de fenêtre suffira
            }
            logger.warn("Aucune sauvegarde n'est arrivée sur la plateforme depuis {} heures : "
                            + "l'envoi part hors de la fenêtre prévue ({} h - {} h). Si cela se "
                            + "répète, c'est que le poste serveur n'est jamais allumé pendant "
                            + "la fenêtre.",
                    retard.toHours(), courants.heureDebut(), courants.heureFin());
        }
        // The warning above never blocks the upload; the returned value is the upload's own
        // result.
        return envoi.envoyerSansJamaisEchouer(aEnvoyer.get());
    }

    /**
     * L'archive locale la plus récente, si elle n'a pas encore atteint la
     * plateforme : sa date {@code lastModified} est comparée à celle de la
     * dernière archive envoyée. Si les sauvegardes locales ne peuvent être
     * listées, rien n'est envoyé ; si la date est illisible, l'envoi est tenté.
     */
    private Optional<Path> archiveNonEncoreEnvoyee() {
        List<InfoSauvegarde> locales;
        try {
            locales = sauvegardes.listerSauvegardes();
        } catch (RuntimeException e) {
            logger.warn("Sauvegardes locales non listables : aucun envoi tenté.", e);
            return Optional.empty();
        }
        if (locales.isEmpty()) {
            return Optional.empty(); // aucune sauvegarde locale
        }
        // This relies on listerSauvegardes returning the newest first; with any other order an
        // older archive would be compared and sent.
        Path plusRecente = locales.get(0).getChemin(); // listerSauvegardes trie du + récent
        Optional<Instant> deja = envoi.dateDeLaDerniereArchiveEnvoyee();
        // No known sent date means the newest local archive is always offered.
        if (deja.isEmpty()) {
            return Optional.of(plusRecente);
        }
        try {
            Instant date = Files.getLastModifiedTime(plusRecente).toInstant();
            // Strictly after: an archive with the same timestamp as the last one sent counts as
            // already sent.
            return date.isAfter(deja.get()) ? Optional.of(plusRecente) : Optional.empty();
        } catch (IOException e) {
            // Date illisible : mieux vaut envoyer un doublon qu'oublier une archive.
            logger.warn("Date de « {} » illisible : envoi tenté par précaution.",
                    plusRecente.getFileName(), e);
            return Optional.of(plusRecente);
        }
    }

    /**
     * Âge de la dernière archive envoyée ; une durée énorme si aucune ne l'a été
     * (premier envoi — largement au-delà du seuil).
     */
    private Duration retard() {
        return envoi.dateDeLaDerniereArchiveEnvoyee()
                .map(date -> Duration.between(date, horloge.instant()))
                .orElse(Duration.ofDays(3650));
    }

    /** Reprend les envois inachevés ; un échec est sans conséquence. */
    private void reprendreLesRestes() {
        try {
            envoi.reprendreLesEnvoisInacheves();
        } catch (Exception e) {
            logger.debug("Reprise des envois inachevés sans effet cette fois-ci.", e);
        }
    }

    /**
     * Le filet de l'exécuteur planifié : une exception non capturée y arrêterait
     * silencieusement toutes les rondes futures (contrat de
     * {@code scheduleWithFixedDelay}). Ce garde-fou avale tout pour l'éviter.
     */
    private void controlerSansJamaisLever() {
        try {
            controler();
        } catch (Throwable e) {
            logger.error("Contrôle d'envoi en ligne interrompu ; la planification continue.", e);
        }
    }
}
