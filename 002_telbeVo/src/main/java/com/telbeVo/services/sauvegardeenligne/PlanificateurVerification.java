package com.telbeVo.services.sauvegardeenligne;

import com.telbeVo.services.SauvegardeService;
import com.telbeVo.services.miseajour.AdressePlateforme;
import com.telbeVo.utils.CheminDocumentsProfil;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Clock;
import java.time.Duration;
import java.time.Instant;
import java.time.LocalTime;
import java.util.Optional;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.function.Supplier;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Planifie la vérification des sauvegardes en ligne : toutes les heures, le
 * poste serveur regarde si une vérification
 * ({@link VerificationRestaurationService}) est due — légère toutes les
 * semaines, complète tous les mois.
 *
 * <p>C'est l'écorce de temps d'un service sans état ; même esprit que
 * {@link PlanificateurEnvoiSauvegarde}. Les dates de dernière vérification
 * survivent au redémarrage (marques dans le dossier de travail).
 */
public class PlanificateurVerification {

    private static final Logger logger =
            LoggerFactory.getLogger(PlanificateurVerification.class);

    /** Fréquence de ronde : une heure. */
    static final Duration INTERVALLE_CONTROLE = Duration.ofHours(1);

    /** Se glisse après le premier envoi du lancement (premier contrôle d'envoi à 2 min). */
    static final Duration DELAI_PREMIER_CONTROLE = Duration.ofMinutes(20);

    /** Périodicités : légère chaque semaine, complète chaque mois. */
    static final Duration PERIODE_LEGERE = Duration.ofDays(7);
    /**
     * Thirty days, not a calendar month.
     */
    static final Duration PERIODE_COMPLETE = Duration.ofDays(30);

    /**
     * Au-delà de ce retard et seulement alors, on vérifie même hors de la
     * fenêtre prévue.
     */
    static final Duration RETARD_MAXIMAL = Duration.ofDays(10);

    /** Nom de la marque de dernière vérification dans le dossier de travail. */
    static final String NOM_MARQUE = "derniere-verification";

    private static PlanificateurVerification instance;

    private final VerificationRestaurationService verification;
    private final EnvoiSauvegardeService envoi;
    private final SauvegardeService sauvegardes;
    private final Supplier<ReglagesEnvoiEnLigne> reglages;
    private final Clock horloge;
    private final Path dossierDeTravail;

    private ScheduledExecutorService executor;

    public PlanificateurVerification(String urlPlateforme) {
        this(new VerificationRestaurationService(urlPlateforme),
                new EnvoiSauvegardeService(urlPlateforme),
                new SauvegardeService(),
                ReglagesEnvoiEnLigne::lire,
                Clock.systemDefaultZone(),
                CheminDocumentsProfil.getDossierSauvegardes().resolve("verification"));
    }

    PlanificateurVerification(VerificationRestaurationService verification,
            EnvoiSauvegardeService envoi, SauvegardeService sauvegardes,
            Supplier<ReglagesEnvoiEnLigne> reglages, Clock horloge, Path dossierDeTravail) {
        this.verification = verification;
        this.envoi = envoi;
        this.sauvegardes = sauvegardes;
        this.reglages = reglages;
        this.horloge = horloge;
        this.dossierDeTravail = dossierDeTravail;
    }

    /**
     * Démarre la planification si une adresse de plateforme est configurée.
     * Idempotent; sans adresse, aucune planification ne naît.
     */
    public static synchronized void demarrerSiConfiguree() {
        if (instance != null) {
            return;
        }
        Optional<String> adresse = AdressePlateforme.lire();
        if (adresse.isEmpty()) {
            return;
        }
        instance = new PlanificateurVerification(adresse.get());
        instance.demarrer();
    }

    /** Lance la ronde horaire (fil démon : n'empêche pas l'extinction de l'app). */
    public synchronized void demarrer() {
        if (executor != null) {
            return;
        }
        executor = Executors.newSingleThreadScheduledExecutor(fil -> {
            Thread t = new Thread(fil, "verification-sauvegarde");
            t.setDaemon(true);
            return t;
        });
        executor.scheduleWithFixedDelay(this::controlerSansJamaisLever,
                DELAI_PREMIER_CONTROLE.toMinutes(),
                INTERVALLE_CONTROLE.toMinutes(),
                TimeUnit.MINUTES);
        logger.info("Vérification des sauvegardes planifiée : "
                        + "légère tous les {} jours, complète tous les {} jours.",
                PERIODE_LEGERE.toDays(), PERIODE_COMPLETE.toDays());
    }

    public synchronized void arreter() {
        if (executor != null) {
            executor.shutdownNow();
            executor = null;
        }
    }

    /**
     * Une ronde de contrôle, synchrone pour être testée.
     *
     * @return la profondeur lancée, si une vérification a eu lieu
     */
    Optional<VerificationRestaurationService.Profondeur> controler() {
        ReglagesEnvoiEnLigne courants = reglages.get();
        // La vérification n'a lieu que si la sauvegarde en ligne est active
        // (mêmes réglages) et sur le poste serveur.
        if (!courants.actif() || !sauvegardes.estPosteServeur()) {
            return Optional.empty();
        }
        // This comes before computing the due depth, so a round during a send does nothing at all.
        if (unEnvoiEstEnCours()) {
            // Pas de vérification pendant un envoi.
            logger.debug("Envoi en cours : vérification remise au prochain contrôle.");
            return Optional.empty();
        }
        Optional<VerificationRestaurationService.Profondeur> due = profondeurDue();
        if (due.isEmpty()) {
            return Optional.empty();
        }
        Duration retard = retard(due.get());
        // Same rule as for sending, but the delay is the age of the due depth, with a ten-day
        // threshold. A light check last done 9 days ago waits for the window; one done 11 days ago
        // runs at any hour. A complete check is due only past 30 days, so once due it always
        // exceeds the threshold and runs at once.
        if (!courants.dansLaFenetre(LocalTime.now(horloge))
                && retard.compareTo(RETARD_MAXIMAL) <= 0) {
            return Optional.empty();
        }
        VerificationRestaurationService.Rapport rapport = verification.verifier(dossierDeTravail, due.get());
        // The mark is written once verifier returns, whatever the verdict. If verifier throws,
        // nothing is recorded and the next hourly round tries again.
        noter(due.get());
        logger.info("Vérification {} : {}", due.get(), rapport.verdict());
        return Optional.of(due.get());
    }

    /**
     * La profondeur due : la complète si son âge dépasse un mois, sinon la
     * légère si son âge dépasse une semaine. Une profondeur jamais faite est
     * due sans condition (premier usage, ou marque perdue).
     */
    private Optional<VerificationRestaurationService.Profondeur> profondeurDue() {
        // The complete check is tested first: when both are due, only the complete one runs, and
        // noter then refreshes the light mark too.
        if (echue(VerificationRestaurationService.Profondeur.COMPLETE, PERIODE_COMPLETE)) {
            return Optional.of(VerificationRestaurationService.Profondeur.COMPLETE);
        }
        if (echue(VerificationRestaurationService.Profondeur.LEGERE, PERIODE_LEGERE)) {
            return Optional.of(VerificationRestaurationService.Profondeur.LEGERE);
        }
        return Optional.empty();
    }

    private boolean echue(VerificationRestaurationService.Profondeur profondeur,
            Duration periode) {
        // Strictly older than the period: a light check exactly 7 days old is not yet due.
        return derniere(profondeur)
                .map(date -> Duration.between(date, horloge.instant())
                        .compareTo(periode) > 0)
                .orElse(true); // jamais faite (ou marque illisible) : due
    }

    /** Âge de la dernière vérification de cette profondeur; énorme si jamais faite. */
    private Duration retard(VerificationRestaurationService.Profondeur profondeur) {
        return derniere(profondeur)
                .map(date -> Duration.between(date, horloge.instant()))
                .orElse(Duration.ofDays(3650));
    }

    /**
     * Un envoi de sauvegardes est-il en attente ? Si l'état ne peut être
     * déterminé, on suppose que non et la vérification suit son cours.
     */
    private boolean unEnvoiEstEnCours() {
        try {
            return envoi.unEnvoiEstEnAttente();
        } catch (RuntimeException e) {
            logger.debug("État des envois indéterminé : la vérification suit son cours.", e);
            // An unknown state counts as no send in progress; an error here must not block checks
            // forever.
            return false;
        }
    }

    private Optional<Instant> derniere(VerificationRestaurationService.Profondeur profondeur) {
        try {
            // The mark holds the Instant.toString text written by noter; strip tolerates a
            // trailing newline.
            return Optional.of(Instant.parse(
                    Files.readString(marque(profondeur)).strip()));
        } catch (IOException | RuntimeException e) {
            return Optional.empty();
        }
    }

    /**
     * Enregistre la vérification qui vient de passer. Une vérification
     * complète remplace aussi la marque légère, ce qui évite de lancer une
     * légère sitôt après une complète.
     */
    private void noter(VerificationRestaurationService.Profondeur profondeur) {
        try {
            Files.createDirectories(dossierDeTravail);
            Files.writeString(marque(profondeur), horloge.instant().toString());
            if (profondeur == VerificationRestaurationService.Profondeur.COMPLETE) {
                Files.writeString(marque(VerificationRestaurationService.Profondeur.LEGERE),
                        horloge.instant().toString());
            }
        } catch (IOException e) {
            // La mémoire des vérifications est utile mais jamais vitale : son
            // absence fait revenir le contrôle, jamais de perte de données.
            logger.warn("Date de vérification non enregistrée.", e);
        }
    }

    private Path marque(VerificationRestaurationService.Profondeur profondeur) {
        // Gives "derniere-verification-complete" and "derniere-verification-legere"; renaming an
        // enum constant orphans its old mark, so that depth becomes due again.
        return dossierDeTravail.resolve(NOM_MARQUE + "-" + profondeur.name().toLowerCase());
    }

    /** Filet de l'exécuteur planifié : la mort silencieuse de la ronde est à craindre. */
    private void controlerSansJamaisLever() {
        try {
            controler();
        } catch (Throwable e) {
            logger.error("Contrôle de vérification interrompu ; la planification continue.", e);
        }
    }
}
