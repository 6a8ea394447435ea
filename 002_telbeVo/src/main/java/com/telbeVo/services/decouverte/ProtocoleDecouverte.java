package com.telbeVo.services.decouverte;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.util.Optional;
import java.util.Properties;

/**
 * Le petit protocole de « qui garde les dossiers ? » : une question, une
 * réponse.
 * <p>
 * La question porte une marque et une version ; seule la question exacte
 * reçoit une réponse. La réponse est écrite au format des propriétés Java.
 */
public final class ProtocoleDecouverte {

    /** Le port UDP de la découverte. */
    public static final int PORT = 3309;

    /** La question, seul message auquel un poste principal répond. */
    public static final String QUESTION = "GESTIONECOLE/1 QUI-GARDE-LES-DOSSIERS";

    /** La taille maximale d'un datagramme lu. */
    static final int TAILLE_MAX = 2048;

    private static final String CLE_NOM_POSTE = "poste.nom";
    private static final String CLE_PORT_BASE = "db.port";
    private static final String CLE_NOM_ECOLE = "ecole.nom";

    private ProtocoleDecouverte() {
    }

    /** Vrai si ces octets sont la question, espaces autour mis à part. */
    static boolean estLaQuestion(byte[] recus, int longueur) {
        // Only the received length is decoded, as UTF-8. strip lets a trailing newline or spaces
        // through; any other difference gets no reply.
        return QUESTION.equals(new String(recus, 0, longueur, StandardCharsets.UTF_8).strip());
    }

    static byte[] question() {
        // Sent with no line end, though estLaQuestion would also accept one.
        return QUESTION.getBytes(StandardCharsets.UTF_8);
    }

    /**
     * Ce qu'un poste principal répond sur soi : son nom, son port, le nom de son
     * école.
     */
    static byte[] serialiser(String nomDuPoste, String portBase, String nomEcole) {
        Properties proprietes = new Properties();
        // Properties refuse null : une valeur absente part vide.
        proprietes.setProperty(CLE_NOM_POSTE, nomDuPoste == null ? "" : nomDuPoste);
        proprietes.setProperty(CLE_PORT_BASE, portBase == null ? "" : portBase);
        proprietes.setProperty(CLE_NOM_ECOLE, nomEcole == null ? "" : nomEcole);
        ByteArrayOutputStream tampon = new ByteArrayOutputStream();
        try {
            // Sur un tampon mémoire, l'écriture n'échoue pas en pratique.
            proprietes.store(tampon, null);
        } catch (IOException improbable) {
            throw new UncheckedIOException("Écriture en mémoire impossible.", improbable);
        }
        // A reply over TAILLE_MAX bytes reaches the asker cut to that length.
        return tampon.toByteArray();
    }

    /**
     * Le poste qui a répondu, si sa réponse est lisible et donne le port de sa
     * base ; vide sinon.
     */
    static Optional<PostePrincipalTrouve> lire(byte[] octets, int longueur, String adresse) {
        Properties proprietes = new Properties();
        try (ByteArrayInputStream flux = new ByteArrayInputStream(octets, 0, longueur)) {
            // Un datagramme mal formé est simplement ignoré.
            proprietes.load(flux);
        } catch (IOException | IllegalArgumentException grain) {
            return Optional.empty();
        }
        // The port is the only required key. Name and school default to empty, so the result never
        // holds null.
        String portBase = proprietes.getProperty(CLE_PORT_BASE, "").strip();
        if (portBase.isEmpty()) {
            return Optional.empty();
        }
        return Optional.of(new PostePrincipalTrouve(
                adresse,
                proprietes.getProperty(CLE_NOM_POSTE, "").strip(),
                portBase,
                proprietes.getProperty(CLE_NOM_ECOLE, "").strip()));
    }
}
