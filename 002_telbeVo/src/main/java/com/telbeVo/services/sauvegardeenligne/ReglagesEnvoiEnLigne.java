package com.telbeVo.services.sauvegardeenligne;

import com.telbeVo.utils.ConfigManager;

import java.time.LocalTime;
import java.util.Properties;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Réglages de l'envoi des sauvegardes vers la plateforme, lus dans la
 * configuration de l'application. Objets immuables : chaque lecture relit la
 * configuration, pour qu'un changement de réglage soit effectif dès la
 * prochaine ronde sans redémarrer l'application.
 *
 * <p>Clés :
 * <ul>
 *   <li>{@code sauvegarde.enligne.actif} — {@code true}/{@code false} (défaut {@code true})</li>
 *   <li>{@code sauvegarde.enligne.heureDebut} — heure de début de la fenêtre, 0-23 (défaut {@code 20})</li>
 *   <li>{@code sauvegarde.enligne.heureFin} — heure de fin de la fenêtre, 0-23 (défaut {@code 6})</li>
 * </ul>
 */
public record ReglagesEnvoiEnLigne(boolean actif, int heureDebut, int heureFin) {

    private static final Logger logger = LoggerFactory.getLogger(ReglagesEnvoiEnLigne.class);

    private static final String CLE_ACTIF = "sauvegarde.enligne.actif";
    private static final String CLE_HEURE_DEBUT = "sauvegarde.enligne.heureDebut";
    private static final String CLE_HEURE_FIN = "sauvegarde.enligne.heureFin";

    /** Par défaut : envoi de 20 h à 6 h du matin. */
    public static final int HEURE_DEBUT_PAR_DEFAUT = 20;
    public static final int HEURE_FIN_PAR_DEFAUT = 6;
    public static final boolean ACTIF_PAR_DEFAUT = true;

    public ReglagesEnvoiEnLigne {
        // lire never trips this check, because heure() already replaces out-of-range values; it
        // guards direct construction.
        if (heureDebut < 0 || heureDebut > 23 || heureFin < 0 || heureFin > 23) {
            throw new IllegalArgumentException("Heures de fenêtre d'envoi hors de 0-23 : "
                    + heureDebut + " à " + heureFin);
        }
    }

    /** Relit les réglages depuis la configuration (jamais d'exception). */
    public static ReglagesEnvoiEnLigne lire() {
        Properties configuration;
        try {
            configuration = ConfigManager.charger();
        } catch (Exception e) {
            logger.debug("Configuration illisible : réglages d'envoi par défaut.", e);
            return parDefaut();
        }
        return new ReglagesEnvoiEnLigne(
                booleen(configuration, CLE_ACTIF, ACTIF_PAR_DEFAUT),
                heure(configuration, CLE_HEURE_DEBUT, HEURE_DEBUT_PAR_DEFAUT),
                heure(configuration, CLE_HEURE_FIN, HEURE_FIN_PAR_DEFAUT));
    }

    /** Le réglage par défaut : actif, 20 h - 6 h du matin. */
    public static ReglagesEnvoiEnLigne parDefaut() {
        return new ReglagesEnvoiEnLigne(ACTIF_PAR_DEFAUT, HEURE_DEBUT_PAR_DEFAUT, HEURE_FIN_PAR_DEFAUT);
    }

    /**
     * Est-on dans la fenêtre d'envoi à {@code heure} ? La fenêtre par défaut
     * (20 h → 6 h) passe minuit : elle va de {@code heureDebut} jusqu'à
     * {@code heureFin} du lendemain. Des heures égales désignent une fenêtre de
     * 24 h (toujours ouverte).
     */
    public boolean dansLaFenetre(LocalTime heure) {
        // Minutes are ignored: 5:59 counts as hour 5 and is still inside a window ending at 6.
        int h = heure.getHour();
        if (heureDebut == heureFin) {
            return true;
        }
        if (heureDebut < heureFin) {
            // Same-day window, for example 9 to 17: from 9 h through 16 h, with 17 h outside.
            return h >= heureDebut && h < heureFin;
        }
        // Window spanning midnight, start included, end excluded: with 20 to 6, 20 h, 23 h and 5 h
        // are inside, while 6 h and 19 h are outside.
        return h >= heureDebut || h < heureFin;
    }

    private static boolean booleen(Properties configuration, String cle, boolean parDefaut) {
        String valeur = configuration.getProperty(cle);
        if (valeur == null || valeur.isBlank()) {
            return parDefaut;
        }
        // parseBoolean treats anything but "true", in any case, as false, so a misspelt value
        // turns sending off.
        return Boolean.parseBoolean(valeur.strip());
    }

    private static int heure(Properties configuration, String cle, int parDefaut) {
        String valeur = configuration.getProperty(cle);
        if (valeur == null || valeur.isBlank()) {
            return parDefaut;
        }
        try {
            int lue = Integer.parseInt(valeur.strip());
            if (lue < 0 || lue > 23) {
                // Out-of-range values take the same path as unparsable ones: a warning, then the
                // default.
                throw new NumberFormatException("hors de 0-23");
            }
            return lue;
        } catch (NumberFormatException e) {
            logger.warn("Réglage « {} » = « {} » inexploitable : {} h retenu.", cle, valeur, parDefaut);
            return parDefaut;
        }
    }
}
