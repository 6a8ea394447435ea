package com.telbeVo.services.sauvegardeenligne;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.util.List;

/**
 * Manifeste des justificatifs qui accompagnent une sauvegarde réduite.
 *
 * <p>Entrée de l'archive réduite ({@value #NOM_DANS_ARCHIVE}) : il permet de
 * demander à la plateforme les justificatifs qui lui manquent <em>avant</em>
 * d'envoyer l'archive. Il est aussi conservé à côté d'un conteneur pas encore
 * envoyé, pour la reprise.</p>
 *
 * <p>Chaque entrée relie un justificatif à son identifiant dans le magasin par
 * contenu.</p>
 *
 * @param formatManifeste version du format
 * @param entrees          les justificatifs de la sauvegarde
 */
public record ManifesteJustificatifs(int formatManifeste, List<ManifesteJustificatifs.Entree> entrees) {

    /** Nom de l'entrée du manifeste dans l'archive réduite. */
    public static final String NOM_DANS_ARCHIVE = "justificatifs.json";

    /** Version courante du format. */
    public static final int FORMAT_COURANT = 1;

    /**
     * Un justificatif tel qu'il figure dans l'archive réduite.
     *
     * @param chemin    chemin du fichier dans l'archive
     * @param idBlob    identifiant dans le magasin par contenu
     * @param empreinte empreinte de son contenu, dont est dérivée l'adresse
     *                  du blob
     * @param taille    taille, en octets
     */
    public record Entree(String chemin, String idBlob, String empreinte, long taille) {}

    /**
     * Construit un manifeste au format courant.
     *
     * @param entrees les justificatifs de la sauvegarde
     */
    public static ManifesteJustificatifs de(List<Entree> entrees) {
        return new ManifesteJustificatifs(FORMAT_COURANT, entrees);
    }

    public ManifesteJustificatifs {
        // Liste copiée pour garantir l'immutabilité
        entrees = List.copyOf(entrees);
    }

    /**
     * Identifiants des justificatifs de la sauvegarde, dans leur ordre
     * d'apparition et dé-dupliqués.
     *
     * <p>Plusieurs entrées peuvent porter <b>le même blob</b> : c'est le sens
     * même du magasin par contenu.</p>
     *
     * @return les identifiants dé-dupliqués, dans leur ordre d'apparition
     */
    public List<String> identifiants() {
        // distinct keeps the first occurrence, so the order matches the first entry that carries
        // each blob.
        return entrees.stream().map(Entree::idBlob).distinct().toList();
    }

    /**
     * @return {@code true} si la sauvegarde ne contient aucun justificatif
     */
    public boolean estVide() {
        // This is equivalent to having no identifiers, since each entry yields exactly one
        // identifier.
        return entrees.isEmpty();
    }

    /**
     * Sérialise le manifeste en JSON.
     *
     * @return le JSON encodé en UTF-8
     * @throws IOException si la sérialisation échoue
     */
    public byte[] serialiser() throws IOException {
        return MAPPER.writeValueAsBytes(this);
    }

    /**
     * Lit un manifeste depuis son JSON.
     *
     * @param octets le contenu JSON du manifeste
     * @return le manifeste désérialisé
     * @throws IOException si le format est illisible ou trop récent
     */
    public static ManifesteJustificatifs lire(byte[] octets) throws IOException {
        ManifesteJustificatifs manifeste = MAPPER.readValue(octets, ManifesteJustificatifs.class);
        // Equal or older format numbers are accepted; only a newer one is refused, after the JSON
        // has already been parsed.
        if (manifeste.formatManifeste() > FORMAT_COURANT) {
            throw new IOException("Ce manifeste de justificatifs est en format " +
                    manifeste.formatManifeste() + ", que cette version ne sait pas lire.");
        }
        return manifeste;
    }

    /** Mapper partagé — thread-safe après configuration. */
    private static final ObjectMapper MAPPER = new ObjectMapper();
}
