package com.telbeVo.services.enrolement;

import java.security.SecureRandom;
import java.time.Clock;
import java.time.Duration;
import java.time.Instant;

/**
 * Le code à six chiffres affiché sur le poste principal et saisi sur le poste
 * à enrôler.
 *
 * <p>Le code expire dix minutes après son émission et ne supporte qu'un nombre
 * limité de tentatives.
 */
public final class CodeEnrolement {

    /** Durée pendant laquelle un code demeure acceptable. */
    public static final Duration DUREE_DE_VIE = Duration.ofMinutes(10);

    /** Nombre de saisies permises avant que le code ne soit épuisé. */
    public static final int TENTATIVES_MAX = 3;

    /**
     * Shared source for drawing codes.
     */
    private static final SecureRandom ALEA = new SecureRandom();

    private final String chiffres;
    private final Instant expiration;
    private int tentativesRestantes = TENTATIVES_MAX;

    public enum Verdict { ACCEPTE, REFUSE, EPUISE, EXPIRE }

    private CodeEnrolement(String chiffres, Instant expiration) {
        this.chiffres = chiffres;
        this.expiration = expiration;
    }

    /** Tire un code neuf, valable {@link #DUREE_DE_VIE} à partir de maintenant. */
    public static CodeEnrolement tirer(Clock horloge) {
        // Zero-padded to six digits. For example, 42 becomes 000042, so every code has the same
        // length.
        String chiffres = String.format("%06d", ALEA.nextInt(1_000_000));
        return new CodeEnrolement(chiffres, horloge.instant().plus(DUREE_DE_VIE));
    }

    public String chiffres() {
        return chiffres;
    }

    public int tentativesRestantes() {
        return tentativesRestantes;
    }

    public Instant expiration() {
        return expiration;
    }

    /**
     * Confronte une saisie au code en cours. Un succès comme un épuisement
     * brûlent le code : il n'y a jamais deux raccordements pour un.
     */
    public Verdict verifier(String propose, Clock horloge) {
        // Expiry is checked before anything else, so a late entry gives EXPIRE even with attempts
        // left. At exactly the expiration instant the code still counts.
        if (horloge.instant().isAfter(expiration)) {
            return Verdict.EXPIRE;
        }
        if (tentativesRestantes <= 0) {
            return Verdict.EPUISE;
        }
        if (comparaisonConstante(chiffres, propose)) {
            // Success uses up the code, so any later call returns EPUISE.
            tentativesRestantes = 0;
            return Verdict.ACCEPTE;
        }
        tentativesRestantes--;
        // The last wrong attempt returns EPUISE directly. With 3 attempts, the replies go REFUSE,
        // REFUSE, EPUISE.
        return tentativesRestantes <= 0 ? Verdict.EPUISE : Verdict.REFUSE;
    }

    /**
     * Comparaison en temps constant : {@link String#equals} sortirait au premier
     * écart, et le délai de réponse renseignerait sur le code.
     */
    private static boolean comparaisonConstante(String attendu, String propose) {
        // Returns false for null or a different length. The loop always runs over the full six
        // characters.
        if (propose == null || propose.length() != attendu.length()) {
            return false;
        }
        int ecart = 0;
        for (int i = 0; i < attendu.length(); i++) {
            ecart |= attendu.charAt(i) ^ propose.charAt(i);
        }
        return ecart == 0;
    }
}
