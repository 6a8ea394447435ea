package com.telbeVo.services.licence;

import com.telbeVo.langues.Messages;
import com.telbeVo.models.Licence;

import java.time.LocalDate;
import java.time.temporal.ChronoUnit;
import java.util.Set;

/**
 * Phase d'échéance de la licence à un instant donné.
 *
 * <p>Évaluation pure : à licence et à date données, la phase est toujours la
 * même. Elle pilote les politiques d'échéance — avertissement, mode
 * consultation pendant un délai de grâce, et refus de démarrer au-delà.</p>
 */
public record EtatLicence(EtatLicence.Phase phase, LocalDate echeance, long joursRestants,
                          String adresseEnLigne, boolean abonnement) {

    /** Phase de l'échéancier en cours. */
    public enum Phase {
        PERPETUELLE,
        VALIDE,
        AVERTISSEMENT,
        CONSULTATION,
        EXPIREE,
        /**
         * Fin de souscription atteinte : délai de grâce d'un mois, pendant
         * lequel l'écriture reste autorisée.
         */
        SURSIS,
        /** Date limite de l'essai atteinte : le démarrage est refusé. */
        ESSAI_TERMINE,
        /** Fonctionnement passé en ligne : plus d'échéance. */
        EN_LIGNE
    }

    /** Mention d'un fonctionnement passé en ligne. */
    public static EtatLicence passeeEnLigne(String adresse) {
        // An online state is never marked as a subscription, so its message is not taken from the
        // subscription family.
        return new EtatLicence(Phase.EN_LIGNE, null, 0, adresse);
    }

    /** Au-delà de 60 jours restants, la licence est valide sans avertissement. */
    public static final int JOURS_AVERTISSEMENT = 60;
    /** Délai de grâce après l'échéance, en jours. */
    public static final int JOURS_GRACE = 30;

    /** État de licence logicielle, sans adresse en ligne. */
    public EtatLicence(Phase phase, LocalDate echeance, long joursRestants) {
        this(phase, echeance, joursRestants, null, false);
    }

    /** État de licence logicielle, avec une adresse en ligne. */
    public EtatLicence(Phase phase, LocalDate echeance, long joursRestants, String adresseEnLigne) {
        this(phase, echeance, joursRestants, adresseEnLigne, false);
    }

    /**
     * État d'un abonnement.
     *
     * <p>Même calcul que pour une licence ; les phases CONSULTATION et EXPIREE
     * y sont remplacées par un sursis d'un mois après l'échéance, puis par
     * EXPIREE une fois ce sursis dépassé.</p>
     */
    public static EtatLicence evaluerAbonnement(LocalDate echeance, LocalDate aujourdhui) {
        // The temporary licence carries only the due date, so the day thresholds of evaluer apply
        // unchanged.
        EtatLicence commeUneLicence = evaluer(
                new Licence(0, null, null, null, 0, null, Set.of(), echeance),
                aujourdhui);
        Phase phase = commeUneLicence.phase();
        if (phase == Phase.CONSULTATION || phase == Phase.EXPIREE) {
            // Pendant le sursis l'écriture reste permise ; après, l'abonnement est expiré.
            phase = aujourdhui.isAfter(finDuSursis(echeance)) ? Phase.EXPIREE : Phase.SURSIS;
        }
        return new EtatLicence(phase, commeUneLicence.echeance(), commeUneLicence.joursRestants(), null, true);
    }

    /** Dernier jour du sursis : un mois après la fin de souscription. */
    public static LocalDate finDuSursis(LocalDate echeance) {
        return echeance.plusMonths(1);
    }

    /**
     * État d'une période d'essai close, dont {@code dernierJour} est le
     * dernier jour.
     */
    public static EtatLicence essaiTermine(LocalDate dernierJour) {
        // joursRestants is 0 and abonnement is true, so message() reads the subscription key.
        return new EtatLicence(Phase.ESSAI_TERMINE, dernierJour, 0, null, true);
    }

    /**
     * Évalue la phase à la date {@code aujourdhui}, sur le référentiel de la
     * licence logicielle (60 jours d'avertissement, 30 jours de grâce).
     *
     * @param licence    licence active, éventuellement {@code null}
     * @param aujourdhui le jour de référence (voir {@link HorlogeApplicative})
     * @return la phase calculée
     */
    public static EtatLicence evaluer(Licence licence, LocalDate aujourdhui) {
        if (licence == null || aujourdhui == null) {
            // A missing licence or date yields EXPIREE, which refuses start-up.
            return new EtatLicence(Phase.EXPIREE, null, 0);
        }
        if (licence.estPerpetuelle()) {
            return new EtatLicence(Phase.PERPETUELLE, null, 0);
        }
        LocalDate echeance = licence.dateExpiration();
        // The count is positive before the due date, 0 on it and negative after. 61 gives VALIDE,
        // 60 to 0 AVERTISSEMENT, -1 to -30 CONSULTATION, and -31 EXPIREE.
        long restants = ChronoUnit.DAYS.between(aujourdhui, echeance);
        Phase phase;
        if (restants > JOURS_AVERTISSEMENT) {
            phase = Phase.VALIDE;
        } else if (restants >= 0) {
            phase = Phase.AVERTISSEMENT;
        } else if (restants >= -JOURS_GRACE) {
            phase = Phase.CONSULTATION;
        } else {
            phase = Phase.EXPIREE;
        }
        return new EtatLicence(phase, echeance, restants);
    }

    /** Vrai si l'écriture et l'édition de documents sont autorisées. */
    public boolean ecritureAutorisee() {
        // CONSULTATION, EXPIREE, ESSAI_TERMINE and EN_LIGNE all deny writing.
        return phase == Phase.PERPETUELLE || phase == Phase.VALIDE
                || phase == Phase.AVERTISSEMENT || phase == Phase.SURSIS;
    }

    /** Vrai si l'application peut démarrer. */
    public boolean demarrageAutorise() {
        // CONSULTATION, SURSIS and EN_LIGNE still allow start-up.
        return phase != Phase.EXPIREE && phase != Phase.ESSAI_TERMINE;
    }

    /**
     * Message à présenter à l'utilisateur, ou {@code null} s'il n'y a rien à
     * dire.
     */
    public String message() {
        // The switch has no default, so a new Phase constant without a case here fails to compile.
        return switch (phase) {
            case PERPETUELLE, VALIDE -> null;
            case AVERTISSEMENT -> joursRestants == 0
                    ? Messages.texte(prefixe() + "echeanceAujourdHui")
                    : Messages.texte(prefixe() + "echeanceProche",
                                     joursRestants, echeance);
            case CONSULTATION -> Messages.texte(
                    prefixe() + "consultationSeule", echeance);
            case EXPIREE -> Messages.texte(
                    prefixe() + "expiree", echeance);
            case SURSIS -> Messages.texte(
                    "service.abonnement.sursis", echeance, finDuSursis(echeance));
            case ESSAI_TERMINE -> Messages.texte(
                    "service.abonnement.essaiTermine", echeance);
            case EN_LIGNE -> Messages.texte("service.licence.passeeEnLigne", adresseEnLigne);
        };
    }

    /** Famille des clés de messages : licence logicielle ou abonnement. */
    private String prefixe() {
        return abonnement ? "service.abonnement." : "service.licence.";
    }

    /** Vrai si la situation exige une action immédiate de l'utilisateur. */
    public boolean urgent() {
        // && binds tighter than ||, so the 15-day limit applies only to AVERTISSEMENT. EXPIREE and
        // ESSAI_TERMINE are not flagged here.
        return phase == Phase.CONSULTATION || phase == Phase.SURSIS
                || phase == Phase.AVERTISSEMENT && joursRestants <= 15;
    }
}
