package com.telbeVo.services.sauvegardeenligne;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.telbeVo.services.licence.PreuveLicence;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.time.Duration;
import java.time.Instant;
import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Client de la plateforme de sauvegarde : envoi d'archives par tranches, restauration,
 * justificatifs et rapports de vérification. Chaque requête est authentifiée par la preuve de
 * licence.
 *
 * <p>Cette classe ne chiffre rien et n'enchaîne pas les échanges : elle offre des opérations que
 * l'appelant ordonne. L'offset de reprise d'un envoi est celui que rapporte la plateforme.
 */
public class ClientSauvegardeEnLigne {

    private static final Logger logger = LoggerFactory.getLogger(ClientSauvegardeEnLigne.class);

    /** Chemin de l'API des sauvegardes, ajouté à l'URL de base. */
    private static final String RACINE = "/api/sauvegardes";

    private static final ObjectMapper MAPPER = new ObjectMapper();

    /** Délai d'établissement de la connexion. */
    private static final Duration DELAI_CONNEXION = Duration.ofSeconds(10);

    /** Délai des requêtes courtes (ouverture, avancement, liste, déclarations, rapport). */
    private static final Duration DELAI_REPONSE = Duration.ofSeconds(30);

    /** Délai d'envoi d'une tranche, de dépôt ou de lecture d'un justificatif. */
    private static final Duration DELAI_TRANCHE = Duration.ofMinutes(10);

    /** Délai de finalisation d'un envoi. */
    private static final Duration DELAI_FINALISATION = Duration.ofMinutes(15);

    /** Délai de téléchargement d'une archive, transmise d'un seul flux. */
    private static final Duration DELAI_TELECHARGEMENT = Duration.ofMinutes(60);

    private final String urlBase;
    private final HttpClient http;

    public ClientSauvegardeEnLigne(String urlBase) {
        // The connect timeout covers the whole client; each request below sets its own response
        // timeout.
        this(urlBase, HttpClient.newBuilder().connectTimeout(DELAI_CONNEXION).build());
    }

    /** Variante qui reçoit le client HTTP à utiliser. */
    ClientSauvegardeEnLigne(String urlBase, HttpClient http) {
        this.urlBase = urlBase.endsWith("/") ? urlBase.substring(0, urlBase.length() - 1) : urlBase;
        this.http = http;
    }

    /**
     * État d'un envoi tel que la plateforme le décrit.
     *
     * @param id               identifiant attribué à l'envoi
     * @param nom              nom de l'archive
     * @param tailleAnnoncee   octets totaux annoncés à l'ouverture
     * @param octetsRecus      octets reçus par la plateforme : la prochaine tranche commence à cet offset
     * @param etat             état de l'envoi, {@code COMPLETE} une fois terminé
     * @param dateArchive      date de l'archive (ISO-8601)
     */
    public record EtatEnvoi(long id, String nom, long tailleAnnoncee, long octetsRecus,
                            String etat, String dateArchive) {
        private static final String COMPLETE = "COMPLETE";

        /** Indique si la plateforme considère l'envoi comme complet. */
        public boolean estComplete() {
            // Only the exact text COMPLETE counts. A missing etat is read as empty text and gives
            // false.
            return COMPLETE.equals(etat);
        }
    }

    //  OUVERTURE
    /**
     * Ouvre un envoi et en reçoit l'état.
     *
     * @param preuve         preuve de droit tirée de la licence
     * @param nom            nom de l'archive
     * @param tailleOctets   taille annoncée de l'archive
     * @param sha256         empreinte SHA-256 de l'archive
     * @param dateArchive    instant de la sauvegarde
     */
    public EtatEnvoi ouvrir(PreuveLicence preuve, String nom, long tailleOctets,
                            String sha256, Instant dateArchive) throws IOException {
        // Instant.toString() gives the ISO-8601 form in UTC.
        String corps = MAPPER.writeValueAsString(
                new DemandeOuverture(nom, tailleOctets, sha256, dateArchive.toString()));

        // appliquerA receives the builder, and its result carries the chain on, so the proof is
        // applied before the method and body are set.
        HttpRequest requete = preuve.appliquerA(
                        HttpRequest.newBuilder()
                                .uri(URI.create(urlBase + RACINE))
                                .timeout(DELAI_REPONSE)
                                .header("Content-Type", "application/json"))
                .POST(HttpRequest.BodyPublishers.ofString(corps, StandardCharsets.UTF_8))
                .build();

        // envoyer refuses a reply without an id, so the logged id always comes from the platform.
        EtatEnvoi ouvert = envoyer(requete, "l'ouverture de l'envoi");
        logger.info("Envoi {} ouvert sur la plateforme pour {} ({} octets).",
                ouvert.id(), nom, tailleOctets);
        return ouvert;
    }

    //  AVANCEMENT
    /** Demande l'état d'un envoi, dont l'offset où reprendre. */
    public EtatEnvoi avancement(PreuveLicence preuve, long idEnvoi) throws IOException {
        HttpRequest requete = preuve.appliquerA(
                        HttpRequest.newBuilder()
                                .uri(URI.create(urlBase + RACINE + "/" + idEnvoi))
                                .timeout(DELAI_REPONSE))
                .GET()
                .build();
        return envoyer(requete, "la demande d'avancement");
    }

    //  TRANCHE
    /**
     * Ajoute une tranche à l'offset donné.
     *
     * @param tranche octets de la tranche
     */
    public EtatEnvoi ajouter(PreuveLicence preuve, long idEnvoi, long offset, byte[] tranche) throws IOException {
        HttpRequest requete = preuve.appliquerA(
                        HttpRequest.newBuilder()
                                .uri(URI.create(urlBase + RACINE + "/" + idEnvoi
                                        + "/contenu?offset=" + offset))
                                .timeout(DELAI_TRANCHE)
                                .header("Content-Type", "application/octet-stream"))
                .PUT(HttpRequest.BodyPublishers.ofByteArray(tranche))
                .build();
        return envoyer(requete, "l'envoi d'une tranche");
    }

    //  FINALISATION
    /** Demande à la plateforme de finaliser l'envoi. */
    public EtatEnvoi finaliser(PreuveLicence preuve, long idEnvoi) throws IOException {
        HttpRequest requete = preuve.appliquerA(
                        HttpRequest.newBuilder()
                                .uri(URI.create(urlBase + RACINE + "/" + idEnvoi + "/finaliser"))
                                .timeout(DELAI_FINALISATION))
                .POST(HttpRequest.BodyPublishers.noBody())
                .build();
        return envoyer(requete, "la finalisation de l'envoi");
    }

    //  RESTAURATION
    /** Liste les archives conservées par la plateforme. */
    public List<EtatEnvoi> listerArchives(PreuveLicence preuve) throws IOException {
        HttpRequest requete = preuve.appliquerA(
                        HttpRequest.newBuilder()
                                .uri(URI.create(urlBase + RACINE))
                                .timeout(DELAI_REPONSE))
                .GET()
                .build();

        // Missing fields default to 0 or empty text. Unlike lire, no entry is refused for lacking
        // an id; such an entry reads as id 0.
        JsonNode racine = MAPPER.readTree(executer(requete, "la liste des sauvegardes").body());
        List<EtatEnvoi> archives = new ArrayList<>();
        // Iterating the root walks the array elements; an empty array gives an empty list.
        for (JsonNode noeud : racine) {
            archives.add(new EtatEnvoi(
                    noeud.path("id").asLong(),
                    noeud.path("nom").asText(""),
                    noeud.path("tailleAnnoncee").asLong(),
                    noeud.path("octetsRecus").asLong(),
                    noeud.path("etat").asText(""),
                    noeud.path("dateArchive").asText("")));
        }
        return archives;
    }

    /**
     * Télécharge une archive sur le disque, telle que déposée.
     *
     * <p>Si le fichier de destination existe déjà, le téléchargement reprend à sa longueur au
     * moyen d'un en-tête {@code Range} ; si la plateforme l'ignore, le fichier est réécrit depuis
     * le début.
     *
     * @param idEnvoi     identifiant de l'archive, tel que lu par {@link #listerArchives}
     * @param destination fichier où écrire les octets ; sa longueur sert à la reprise
     * @return octets présents dans le fichier à la fin du téléchargement
     * @throws IOException si la plateforme refuse le téléchargement ou s'il est interrompu
     */
    public long telechargerArchive(PreuveLicence preuve, long idEnvoi, Path destination) throws IOException {
        // The length of a partial file is the resume point: with 1,000 bytes already on disk, the
        // request asks for "bytes=1000-".
        long dejaPresent = Files.exists(destination) ? Files.size(destination) : 0;

        HttpRequest.Builder builder = preuve.appliquerA(
                        HttpRequest.newBuilder()
                                .uri(URI.create(urlBase + RACINE + "/" + idEnvoi + "/contenu"))
                                .timeout(DELAI_TELECHARGEMENT))
                .GET();

        // No Range header is sent for a missing or empty file, so a fresh download is a plain GET.
        if (dejaPresent > 0) {
            builder.header("Range", "bytes=" + dejaPresent + "-");
        }

        try {
            HttpResponse<InputStream> reponse = http.send(builder.build(),
                    HttpResponse.BodyHandlers.ofInputStream());

            int code = reponse.statusCode();
            // 206 : l'intervalle est accepté, la suite s'ajoute au fichier existant.
            // 200 : l'intervalle est ignoré, le fichier est réécrit depuis le début.
            // 416 : rien au-delà de ce qui est déjà là, le fichier est déjà entier.
            if (code == 416 && dejaPresent > 0) {
                // The unread body stream is closed so that the connection is released.
                reponse.body().close();
                return dejaPresent;
            }
            if (code != 200 && code != 206) {
                throw new IOException("La plateforme a refusé le téléchargement de l'archive " + idEnvoi
                        + " (code " + code + ").");
            }

            boolean reprise = code == 206;
            if (dejaPresent > 0 && !reprise) {
                logger.info("La plateforme a ignoré la reprise : téléchargement repris de zéro.");
            }

            // Only 206 appends. A 200 truncates, so a full reply is never written after stale
            // bytes.
            try (InputStream corps = reponse.body();
                 OutputStream sortie = reprise
                         ? Files.newOutputStream(destination, StandardOpenOption.CREATE, StandardOpenOption.APPEND)
                         : Files.newOutputStream(destination, StandardOpenOption.CREATE, StandardOpenOption.TRUNCATE_EXISTING)) {
                corps.transferTo(sortie);
            }
            // The size is read back from disk, not counted, so after a 206 it includes the bytes
            // present before the call.
            return Files.size(destination);
        } catch (InterruptedException e) {
            // The interrupt flag is restored before wrapping, so callers further up still see the
            // interruption.
            Thread.currentThread().interrupt();
            throw new IOException("Téléchargement d'archive interrompu.", e);
        }
    }

    //  JUSTIFICATIFS
    /** Identifiants, parmi {@code ids}, des justificatifs que la plateforme ne détient pas encore. */
    public List<String> justificatifsManquants(PreuveLicence preuve, List<String> ids) throws IOException {
        HttpRequest requete = preuve.appliquerA(
                        HttpRequest.newBuilder()
                                .uri(URI.create(urlBase + "/api/blobs/manquants"))
                                .timeout(DELAI_REPONSE)
                                .header("Content-Type", "application/json"))
                .POST(HttpRequest.BodyPublishers.ofString(MAPPER.writeValueAsString(ids), StandardCharsets.UTF_8))
                .build();

        HttpResponse<String> reponse = executer(requete, "la demande des justificatifs manquants");
        // The reply is parsed as a JSON array of strings. An empty ids list still makes a request.
        return MAPPER.readerForListOf(String.class).readValue(reponse.body());
    }

    /** Dépose un justificatif chiffré, accompagné de l'empreinte SHA-256 du chiffré. */
    public void deposerJustificatif(PreuveLicence preuve, String idBlob, String sha256Chiffre, byte[] chiffre)
            throws IOException {
        HttpRequest requete = preuve.appliquerA(
                        HttpRequest.newBuilder()
                                .uri(URI.create(urlBase + "/api/blobs/" + idBlob + "?sha256=" + sha256Chiffre))
                                .timeout(DELAI_TRANCHE)
                                .header("Content-Type", "application/octet-stream"))
                .PUT(HttpRequest.BodyPublishers.ofByteArray(chiffre))
                .build();
        executer(requete, "le dépôt d'un justificatif");
    }

    /** Déclare les justificatifs rattachés à un envoi. */
    public void declarerJustificatifs(PreuveLicence preuve, long idEnvoi, List<String> ids)
            throws IOException {
        HttpRequest requete = preuve.appliquerA(
                        HttpRequest.newBuilder()
                                .uri(URI.create(urlBase + RACINE + "/" + idEnvoi + "/justificatifs"))
                                .timeout(DELAI_REPONSE)
                                .header("Content-Type", "application/json"))
                .POST(HttpRequest.BodyPublishers.ofString(MAPPER.writeValueAsString(ids), StandardCharsets.UTF_8))
                .build();
        executer(requete, "la déclaration des justificatifs");
    }

    /** Lit un justificatif tel que déposé. */
    public byte[] lireJustificatif(PreuveLicence preuve, String idBlob) throws IOException {
        HttpRequest requete = preuve.appliquerA(
                        HttpRequest.newBuilder()
                                .uri(URI.create(urlBase + "/api/blobs/" + idBlob))
                                .timeout(DELAI_TRANCHE))
                .GET()
                .build();
        try {
            // Sent directly rather than through executer because the body is read as bytes, not
            // text. Only 200 is accepted here.
            HttpResponse<byte[]> reponse = http.send(requete, HttpResponse.BodyHandlers.ofByteArray());
            if (reponse.statusCode() != 200) {
                throw new IOException("La plateforme a refusé la lecture du justificatif " + idBlob
                        + " (code " + reponse.statusCode() + ").");
            }
            return reponse.body();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new IOException("Lecture d'un justificatif interrompue.", e);
        }
    }

    //  VÉRIFICATION
    /**
     * Rapporte à la plateforme le bilan d'une vérification.
     *
     * @param verdict verdict de la vérification
     * @param message description accompagnant le verdict
     */
    public void rapporterVerification(PreuveLicence preuve, String verdict, String message)
            throws IOException {
        String corps = MAPPER.writeValueAsString(new RapportVerification(verdict, message));

        HttpRequest requete = preuve.appliquerA(
                        HttpRequest.newBuilder()
                                .uri(URI.create(urlBase + RACINE + "/verification"))
                                .timeout(DELAI_REPONSE)
                                .header("Content-Type", "application/json"))
                .POST(HttpRequest.BodyPublishers.ofString(corps, StandardCharsets.UTF_8))
                .build();

        try {
            // Sent directly because executer accepts only 200 or 201, while this call also accepts
            // 204, the reply with no content.
            HttpResponse<String> reponse = http.send(requete,
                    HttpResponse.BodyHandlers.ofString(StandardCharsets.UTF_8));

            if (reponse.statusCode() != 204 && reponse.statusCode() != 200) {
                throw new IOException("La plateforme a refusé le rapport de vérification (code "
                        + reponse.statusCode() + ").");
            }
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new IOException("Rapport de vérification interrompu.", e);
        }
    }

    /** Corps de la requête de rapport. */
    private record RapportVerification(String verdict, String message) {
    }

    //  TRANSPORT
    /** Corps de la requête d'ouverture. */
    private record DemandeOuverture(String nom, long tailleOctets, String sha256, String dateArchive) {
    }

    /** Exécute la requête et lit l'état d'envoi de la réponse. */
    private EtatEnvoi envoyer(HttpRequest requete, String operation) throws IOException {
        // The reply body must hold an EtatEnvoi JSON object that includes an id.
        return lire(executer(requete, operation).body());
    }

    /** Exécute la requête ; tout code autre que 200 ou 201 est une erreur. */
    private HttpResponse<String> executer(HttpRequest requete, String operation) throws IOException {
        HttpResponse<String> reponse;
        try {
            reponse = http.send(requete, HttpResponse.BodyHandlers.ofString(StandardCharsets.UTF_8));
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new IOException("Envoi de sauvegarde interrompu pendant " + operation + ".", e);
        }

        int code = reponse.statusCode();
        if (code != 200 && code != 201) {
            // When the platform's reply body is not blank, it is stripped and appended to the
            // message, so its explanation reaches the caller.
            throw new IOException("La plateforme a refusé " + operation + " (code " + code + ")"
                    + (reponse.body() != null && !reponse.body().isBlank()
                            ? " : " + reponse.body().strip() : "."));
        }
        return reponse;
    }

    /**
     * Lit l'état d'envoi d'une réponse JSON. L'identifiant est obligatoire ; les autres champs
     * absents prennent une valeur par défaut.
     */
    private static EtatEnvoi lire(String corps) throws IOException {
        JsonNode racine = MAPPER.readTree(corps);
        // hasNonNull refuses both a missing id and an explicit null. Without this check, asLong
        // would turn either one into 0.
        if (!racine.hasNonNull("id")) {
            throw new IOException("Réponse de la plateforme inexploitable : aucun identifiant d'envoi.");
        }
        return new EtatEnvoi(
                racine.path("id").asLong(),
                racine.path("nom").asText(""),
                racine.path("tailleAnnoncee").asLong(),
                racine.path("octetsRecus").asLong(),
                racine.path("etat").asText(""),
                racine.path("dateArchive").asText(""));
    }
}
