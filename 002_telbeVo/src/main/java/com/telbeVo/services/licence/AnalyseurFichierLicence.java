package com.telbeVo.services.licence;

import com.telbeVo.exceptions.LicenceInvalideException;
import com.telbeVo.langues.Messages;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Base64;

/**
 * Lecture du fichier {@code .licence} au format d'échange texte.
 *
 * <p>Le fichier est encadré de délimiteurs explicites et contient des lignes
 * {@code cle: valeur} : {@code format}, puis {@code charge} et
 * {@code signature} en Base64, et éventuellement {@code kid} :</p>
 * <pre>{@code
 * -----DEBUT LICENCE GESTIONECOLE-----
 * format: 1
 * charge: <base64>
 * signature: <base64>
 * kid: <identifiant de cle>
 * -----FIN LICENCE GESTIONECOLE-----
 * }</pre>
 *
 * <p>Les étiquettes sont lues sans tenir compte de la casse ni des espaces ;
 * une étiquette inconnue est ignorée.</p>
 *
 * <p>Aucune signature n'est vérifiée ici : cette classe ne fait que
 * décoder. La vérification appartient à {@link LicenceService}.</p>
 */
public final class AnalyseurFichierLicence {

    private static final String DELIMITEUR_DEBUT = "-----DEBUT LICENCE GESTIONECOLE-----";
    private static final String DELIMITEUR_FIN   = "-----FIN LICENCE GESTIONECOLE-----";

    private static final String CLE_FORMAT    = "format";
    private static final String CLE_CHARGE    = "charge";
    private static final String CLE_SIGNATURE = "signature";
    private static final String CLE_KID       = "kid";

    /**
     * Le dernier numéro d'enveloppe que ce lecteur comprend. Un numéro
     * supérieur est refusé comme format futur.
     */
    static final int FORMAT_MAX_CONNU = 1;

    /**
     * Taille maximale du fichier accepté, en octets : le fichier est refusé
     * avant d'être chargé en mémoire s'il la dépasse.
     */
    private static final long TAILLE_MAX_OCTETS = 64 * 1024;

    private static String messageMalForme() {
        return Messages.texte("service.licence.fichierMalForme");
    }

    private static String messageFormatFutur() {
        return Messages.texte("service.licence.formatFutur");
    }

    private AnalyseurFichierLicence() {
    }

    /** Contenu décodé du fichier, encore non vérifié. */
    public record ContenuLicence(
        int formatDeclare,
        byte[] octetsCharge,
        byte[] octetsSignature,
        String kid) {
    }

    /**
     * Lit le fichier et en extrait la charge et la signature décodées.
     *
     * @throws LicenceInvalideException si le fichier est illisible, mal formé,
     *                                  ou porte un numéro de format supérieur
     *                                  à celui de cette application
     */
    public static ContenuLicence analyser(Path fichier) {
        // A null path gets the same malformed-file refusal as bad content, rather than a
        // NullPointerException.
        if (fichier == null) {
            throw new LicenceInvalideException(messageMalForme());
        }
        return analyser(lireTexte(fichier));
    }

    static ContenuLicence analyser(String contenu) {
        if (contenu == null || contenu.isBlank()) {
            throw new LicenceInvalideException(messageMalForme());
        }
        // Les étiquettes ne sont cherchées qu'entre les deux délimiteurs,
        // qui doivent être présents et dans l'ordre.
        int debut = contenu.indexOf(DELIMITEUR_DEBUT);
        int fin   = contenu.indexOf(DELIMITEUR_FIN);
        // indexOf keeps only the first occurrence of each delimiter. An end delimiter placed
        // before the start delimiter is refused here, before substring is reached.
        if (debut < 0 || fin < 0 || fin < debut) {
            throw new LicenceInvalideException(messageMalForme());
        }
        // Only the text between the delimiters is searched, so anything before or after them in
        // the file is ignored.
        String corps = contenu.substring(debut + DELIMITEUR_DEBUT.length(), fin);

        // Each label takes its first matching line only, so a repeated label after it has no
        // effect.
        String valeurFormat    = lireValeur(corps, CLE_FORMAT);
        String valeurCharge    = lireValeur(corps, CLE_CHARGE);
        String valeurSignature = lireValeur(corps, CLE_SIGNATURE);
        if (valeurFormat == null || valeurCharge == null || valeurSignature == null) {
            throw new LicenceInvalideException(messageMalForme());
        }

        int formatDeclare = lireEntier(valeurFormat);
        // The future-format check comes first, so any number above FORMAT_MAX_CONNU gets its own
        // message. Zero or a negative number is simply malformed.
        if (formatDeclare > FORMAT_MAX_CONNU) {
            throw new LicenceInvalideException(messageFormatFutur());
        }
        if (formatDeclare < 1) {
            throw new LicenceInvalideException(messageMalForme());
        }
        // Le kid est facultatif : son absence donne null.
        String kid = lireValeur(corps, CLE_KID);
        return new ContenuLicence(
                formatDeclare,
                decoder(valeurCharge),
                decoder(valeurSignature),
                kid);
    }

    /** Valeur de la première ligne {@code cle: valeur}, ou {@code null} si absente ou vide. */
    private static String lireValeur(String corps, String cle) {
        // \R splits on \n, \r\n and \r alike, so files saved on any platform read the same.
        for (String ligne : corps.split("\\R")) {
            String nettoyee = ligne.strip();
            // The split is on the first colon only, so a value may itself contain colons.
            int separateur = nettoyee.indexOf(':');
            if (separateur < 0) {
                continue;
            }
            if (!nettoyee.substring(0, separateur).strip().equalsIgnoreCase(cle)) {
                continue;
            }
            String valeur = nettoyee.substring(separateur + 1).strip();
            // An empty value counts as absent, so a bare "charge:" fails the required-field check
            // in analyser.
            return valeur.isEmpty() ? null : valeur;
        }
        return null;
    }

    /**
     * Integer.parseInt accepts a leading sign. It rejects decimals and numbers beyond the int
     * range, which land here as malformed.
     */
    private static int lireEntier(String valeur) {
        try {
            return Integer.parseInt(valeur);
        } catch (NumberFormatException e) {
            throw new LicenceInvalideException(messageMalForme(), e);
        }
    }

    private static byte[] decoder(String base64) {
        try {
            // The basic decoder rejects any character outside the standard alphabet, including
            // spaces or line breaks inside the value and the URL-safe '-' and '_'.
            return Base64.getDecoder().decode(base64);
        } catch (IllegalArgumentException e) {
            throw new LicenceInvalideException(messageMalForme(), e);
        }
    }

    private static String lireTexte(Path fichier) {
        try {
            // Un dossier, un périphérique ou un fichier trop gros n'est pas une licence.
            if (!Files.isRegularFile(fichier) || Files.size(fichier) > TAILLE_MAX_OCTETS) {
                throw new LicenceInvalideException(messageMalForme());
            }
            return Files.readString(fichier, StandardCharsets.UTF_8);
        } catch (IOException | UncheckedIOException e) {
            throw new LicenceInvalideException(messageMalForme(), e);
        }
    }
}
