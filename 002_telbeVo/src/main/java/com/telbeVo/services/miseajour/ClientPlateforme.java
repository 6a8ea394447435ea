package com.telbeVo.services.miseajour;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.telbeVo.services.licence.PreuveLicence;

import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.security.DigestInputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.time.Duration;
import java.util.HexFormat;
import java.util.Optional;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * La conversation HTTP avec la plateforme d'éditeur, et rien de plus.
 *
 * <h2>Une préférence, pas une condition</h2>
 * Les délais sont courts et un échec de vérification est avalé : un poste sans
 * réseau ne doit rien ressentir.
 */
public class ClientPlateforme {

    private static final Logger logger = LoggerFactory.getLogger(ClientPlateforme.class);

    /**
     * The connect limit applies only to the client built by the public constructor. A client
     * passed to the package constructor keeps its own settings.
     */
    private static final Duration DELAI_CONNEXION = Duration.ofSeconds(5);
    private static final Duration DELAI_REPONSE = Duration.ofSeconds(10);
    private static final Duration DELAI_TELECHARGEMENT = Duration.ofMinutes(30);

    private static final ObjectMapper MAPPER = new ObjectMapper();

    /** Adresse de base, sans barre terminale : {@code https://plateforme.example}. */
    private final String urlBase;
    private final HttpClient http;

    /**
     * @param urlBase adresse de base de la plateforme
     */
    public ClientPlateforme(String urlBase) {
        this(urlBase, HttpClient.newBuilder().connectTimeout(DELAI_CONNEXION).build());
    }

    /** Visible en paquet pour les tests : le client HTTP est substituable. */
    ClientPlateforme(String urlBase, HttpClient http) {
        this.urlBase = urlBase.endsWith("/") ? urlBase.substring(0, urlBase.length() - 1) : urlBase;
        this.http = http;
    }

    /**
     * Demande à la plateforme si une version plus récente est proposée.
     *
     * @param chargeBase64    charge de la licence, encodée en Base64
     * @param signatureBase64 signature Ed25519 de la charge
     * @param kid             empreinte de la clé d'émission, ou {@code null}
     * @param versionCourante version de l'application installée
     * @return ce qui est proposé, ou {@link Optional#empty()} si rien ne l'est
     *         — et dans tous les cas où le réseau, le service ou la réponse
     *         se sont dérobés
     */
    public Optional<MiseAJourDisponible> verifier(String chargeBase64,
                                                  String signatureBase64,
                                                  String kid,
                                                  String versionCourante) {
        try {
            // The version is encoded so that characters such as '+' or spaces survive in the query
            // string. A null versionCourante makes the encoder throw, and the catch below turns
            // that into an empty result.
            HttpRequest.Builder requete = HttpRequest
                    .newBuilder(URI.create(urlBase + "/api/releases/verification?version="
                            + URLEncoded(versionCourante)))
                    .timeout(DELAI_REPONSE);
            // La licence voyage dans les en-têtes de la requête.
            new PreuveLicence(chargeBase64, signatureBase64, kid).appliquerA(requete).GET();

            HttpResponse<String> reponse = http.send(requete.build(),
                    HttpResponse.BodyHandlers.ofString(StandardCharsets.UTF_8));

            // 204 is the normal "up to date" answer and is logged at debug level. Every other
            // non-200 status is logged at info level and is also treated as no update.
            if (reponse.statusCode() == 204) {
                logger.debug("Aucune mise à jour proposée : cette installation est à jour.");
                return Optional.empty();
            }
            if (reponse.statusCode() != 200) {
                logger.info("La plateforme n'a pas proposé de mise à jour (code {}).",
                        reponse.statusCode());
                return Optional.empty();
            }
            return Optional.of(lireReponse(reponse.body()));
        } catch (InterruptedException e) {
            // This restores the interrupt flag that was cleared when InterruptedException was
            // thrown, so the caller's thread still sees the interruption.
            Thread.currentThread().interrupt();
            return Optional.empty();
        } catch (Exception e) {
            // Pas de réseau, délai dépassé, JSON inattendu : aucune mise à jour.
            logger.debug("Plateforme injoignable ou réponse inexploitable : "
                    + "aucune mise à jour proposée.", e);
            return Optional.empty();
        }
    }

    /**
     * Télécharge l'installeur et contrôle son empreinte avant de le rendre.
     *
     * <p>Le fichier est écrit en flux sur disque, jamais chargé en mémoire. Son
     * empreinte SHA-256 doit correspondre à celle annoncée par la plateforme ;
     * sinon il est supprimé.</p>
     *
     * @param miseAJour       la version à récupérer
     * @param chargeBase64    charge de la licence, encodée en Base64
     * @param signatureBase64 signature Ed25519 de la charge
     * @param kid             empreinte de la clé d'émission, ou {@code null}
     * @param destination     fichier à créer
     * @return {@code destination}, une fois son empreinte établie conforme
     * @throws IOException téléchargement refusé, interrompu ou empreinte incorrecte
     */
    public Path telecharger(MiseAJourDisponible miseAJour,
                            String chargeBase64,
                            String signatureBase64,
                            String kid,
                            Path destination) throws IOException {
        // urlInstalleur is appended to the base as is, so it is expected to be a path starting
        // with '/'. Unlike in verifier, this is outside any catch: a missing charge or signature
        // surfaces as IllegalArgumentException, not IOException.
        HttpRequest.Builder requete = HttpRequest
                .newBuilder(URI.create(urlBase + miseAJour.urlInstalleur()))
                .timeout(DELAI_TELECHARGEMENT);
        new PreuveLicence(chargeBase64, signatureBase64, kid).appliquerA(requete).GET();

        try {
            HttpResponse<InputStream> reponse = http.send(requete.build(),
                    HttpResponse.BodyHandlers.ofInputStream());

            if (reponse.statusCode() != 200) {
                throw new IOException("La plateforme a refusé le téléchargement de la version "
                        + miseAJour.version() + " (code " + reponse.statusCode() + ").");
            }

            String empreinteObtenue = ecrireEtCondenser(reponse.body(), destination);

            // The comparison ignores case because the computed hex is lowercase while the
            // announced value may not be. An empty announced sha256 never matches a 64-character
            // digest, so it always leads to deletion.
            if (!empreinteObtenue.equalsIgnoreCase(miseAJour.sha256())) {
                // On ne conserve pas un fichier qui ne correspond pas à ce que l'éditeur
                // a publié.
                Files.deleteIfExists(destination);
                logger.error("Empreinte du téléchargement incorrecte pour la version {} : "
                                + "attendue {}, obtenue {}. Fichier détruit.",
                        miseAJour.version(), miseAJour.sha256(), empreinteObtenue);
                throw new IOException("Le fichier téléchargé ne correspond pas à ce que "
                        + "l'éditeur a publié. Il a été supprimé. Réessayez ; si le "
                        + "problème persiste, contactez votre fournisseur.");
            }

            logger.info("Installeur de la version {} téléchargé et vérifié.",
                    miseAJour.version());
            return destination;
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            // The partial file is removed before the error is reported, so an interrupted download
            // leaves nothing at destination.
            Files.deleteIfExists(destination);
            throw new IOException("Téléchargement interrompu.", e);
        }
    }

    /**
     * Écrit le flux sur disque tout en le condensant — sans jamais
     * le charger en mémoire.
     *
     * <p>{@link DigestInputStream} enveloppe le réseau et hache au fil de
     * la copie, ce qui évite de relire le fichier.</p>
     */
    private static String ecrireEtCondenser(InputStream flux, Path destination) throws IOException {
        try {
            MessageDigest condensat = MessageDigest.getInstance("SHA-256");
            try (DigestInputStream surveille = new DigestInputStream(flux, condensat)) {
                // REPLACE_EXISTING overwrites an earlier file with the same name. Closing the
                // wrapper also closes the response stream.
                Files.copy(surveille, destination, StandardCopyOption.REPLACE_EXISTING);
            }
            // The digest is read only after the copy has consumed the whole stream, so it covers
            // exactly the bytes written to disk.
            return HexFormat.of().formatHex(condensat.digest());
        } catch (NoSuchAlgorithmException e) {
            // SHA-256 est exigé par toute JVM conforme.
            throw new IllegalStateException("SHA-256 indisponible sur cette JVM.", e);
        }
    }

    private MiseAJourDisponible lireReponse(String corps) throws IOException {
        // Missing fields do not fail: path() yields a missing node, so text fields become "" and
        // tailleOctets becomes 0. Malformed JSON throws, and verifier turns that into an empty
        // result.
        JsonNode racine = MAPPER.readTree(corps);
        return new MiseAJourDisponible(
                racine.path("version").asText(),
                racine.path("notes").asText(""),
                racine.path("sha256").asText(),
                racine.path("tailleOctets").asLong(),
                racine.path("nomFichier").asText(),
                racine.path("urlInstalleur").asText());
    }

    /**
     * This uses form encoding in UTF-8: a space becomes '+' and '+' becomes "%2B". A null value
     * throws.
     */
    private static String URLEncoded(String valeur) {
        return URLEncoder.encode(valeur, StandardCharsets.UTF_8);
    }
}
