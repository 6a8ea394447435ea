package com.telbeVo.services.licence;

import com.telbeVo.models.Licence;
import com.telbeVo.services.miseajour.AdressePlateforme;

import java.awt.Desktop;
import java.net.URI;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Optional;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Adresse de la page d'achat, servie par la plateforme de distribution des
 * mises à jour.
 *
 * <p>Le lien peut n'exister nulle part : la plateforme est optionnelle.
 * L'appelant décide alors quoi dire.</p>
 *
 * <p>L'identifiant de la licence chargée, s'il existe, part en paramètre
 * {@code ref}. L'ouverture est demandée au bureau de l'utilisateur
 * ({@link Desktop#browse}).</p>
 */
public final class LienAchat {

    private static final Logger logger = LoggerFactory.getLogger(LienAchat.class);

    private LienAchat() {
        // Classe utilitaire
    }

    /**
     * Adresse de la page d'achat, ou vide si aucune plateforme n'est fixée.
     *
     * @return l'adresse, jamais {@code null}, avec l'identifiant de licence en
     *         paramètre s'il est connu
     */
    public static Optional<String> adresse() {
        // The ref parameter is rebuilt on each call, so it follows the licence currently loaded.
        return AdressePlateforme.lire().map(base -> base + "/acheter" + referenceEnParametre());
    }

    /**
     * Demande l'ouverture de la page d'achat dans le navigateur.
     *
     * <p>Ne lève jamais : en cas d'échec, renvoie {@code false}.</p>
     *
     * @return {@code true} si le système a déclaré traiter la demande
     */
    public static boolean ouvrir() {
        Optional<String> cible = adresse();
        if (cible.isEmpty()) {
            return false;
        }
        try {
            // A headless environment or one without browse support returns false without trying.
            if (!Desktop.isDesktopSupported()
                    || !Desktop.getDesktop().isSupported(Desktop.Action.BROWSE)) {
                return false;
            }
            // URI.create throws IllegalArgumentException for a malformed address. It is caught
            // below like any other failure.
            Desktop.getDesktop().browse(URI.create(cible.get()));
            return true;
        } catch (Exception rienNeSOuvre) {
            logger.debug("La page d'achat n'a pas pu être ouverte sur ce poste.", rienNeSOuvre);
            return false;
        }
    }

    /**
     * Paramètre {@code ?ref=} portant l'identifiant encodé de la licence
     * chargée, ou chaîne vide s'il n'y en a pas.
     */
    private static String referenceEnParametre() {
        Licence licence = ContexteLicence.licence();
        // Without a usable identifier, the address ends at "/acheter" with no query string.
        if (licence == null || licence.idLicence() == null || licence.idLicence().isBlank()) {
            return "";
        }
        // URLEncoder uses form encoding, so a space in the identifier becomes '+'.
        return "?ref=" + URLEncoder.encode(licence.idLicence().strip(), StandardCharsets.UTF_8);
    }
}
