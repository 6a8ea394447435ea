package com.telbeVo.utils;

import org.mindrot.jbcrypt.BCrypt;

/**
 * Utilitaire de hachage et vérification des mots de passe (BCrypt via jBCrypt).
 * Aucun mot de passe n'est journalisé en clair.
 */
public final class PasswordUtils {

    /** Coût BCrypt. */
    private static final int COUT = 12;

    private PasswordUtils() {
    }

    /** Hache un mot de passe en clair pour stockage. */
    public static String hash(String motDePasseClair) {
        // The salt is random and stored in the result along with the cost, so one password gives a
        // different hash each call; cost 12 means 2^12 rounds.
        return BCrypt.hashpw(motDePasseClair, BCrypt.gensalt(COUT));
    }

    /**
     * Vérifie un mot de passe en clair contre un hash stocké.
     *
     * @return false pour toute entrée invalide (null ou hash mal formé) au lieu
     *         d'une exception, afin que l'appelant réponde de façon uniforme.
     */
    public static boolean matches(String motDePasseClair, String valeurStockee) {
        if (motDePasseClair == null || valeurStockee == null) {
            return false;
        }
        try {
            // Salt and cost are read back from the stored hash, so hashes made at another cost
            // still verify.
            return BCrypt.checkpw(motDePasseClair, valeurStockee);
        } catch (IllegalArgumentException hashMalForme) {
            return false; // jamais révéler pourquoi la vérification a échoué
        }
    }
}
