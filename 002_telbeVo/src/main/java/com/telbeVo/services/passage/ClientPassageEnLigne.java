package com.telbeVo.services.passage;

import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.telbeVo.exceptions.ServiceException;
import com.telbeVo.langues.Messages;

import java.io.IOException;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.time.Duration;
import java.time.LocalDate;
import java.time.format.DateTimeParseException;
import java.util.Optional;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Les deux appels que le poste adresse à une édition en ligne : « reçois une
 * copie » puis « bascule ». Chacun porte le code du passage et la langue dans
 * ses en-têtes ; un refus dont le corps JSON contient un {@code detail} est
 * montré tel quel à l'utilisateur (cf. {@link #refus}).
 */
public class ClientPassageEnLigne {

    private static final Logger logger = LoggerFactory.getLogger(ClientPassageEnLigne.class);

    /** L'en-tête qui porte le code du passage sur l'API de l'édition. */
    static final String EN_TETE_CODE = "X-Code-Transfert";

    /**
     * Fields sent by the edition that these records lack are ignored instead of failing the read.
     */
    private static final ObjectMapper MAPPER = new ObjectMapper()
            .configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);

    /**
     * This bounds only the connection. The per-request delays bound the wait for each response.
     */
    private static final Duration DELAI_CONNEXION = Duration.ofSeconds(15);
    // la copie part en une seule requête : large marge.
    private static final Duration DELAI_COPIE = Duration.ofMinutes(45);
    private static final Duration DELAI_BASCULE = Duration.ofMinutes(2);

    /** Ce que l'édition rapporte de la copie reçue — ses chiffres d'abord. */
    public record CopieRecue(String ecole, String nomEcole, BilanDeLaBase bilan,
                             int documentsLaisses, int justificatifsLaisses, String effaceeLe) {

        /** La date d'effacement annoncée, si elle est présente et lisible. */
        public Optional<LocalDate> dateDEffacement() {
            try {
                // Only ISO yyyy-MM-dd text parses. Anything else gives empty instead of an error.
                return effaceeLe == null ? Optional.empty() : Optional.of(LocalDate.parse(effaceeLe));
            } catch (DateTimeParseException illisible) {
                return Optional.empty();
            }
        }
    }

    /** Ce que l'édition rend une fois la bascule faite. */
    public record BasculeFaite(String ecole, String nomEcole, String adresse) {
    }

    /**
     * Une requête refusée par l'édition : le message est celui de l'api quand
     * elle en donne un, {@code code} la cause quand elle la nomme.
     */
    public static final class Refus extends ServiceException {

        private final String code;

        Refus(String code, String message) {
            super(message);
            this.code = code;
        }

        /**
         * Null when the edition names no cause.
         */
        public String code() {
            return code;
        }
    }

    private final String adresse;
    private final HttpClient http;

    /** Pour l'édition réelle : jamais de redirection silencieuse. */
    public ClientPassageEnLigne(String adresse) {
        // With NEVER, a 3xx answer comes back as is and ends up in refus(). The code header is
        // never resent to another address.
        this(adresse, HttpClient.newBuilder()
                .connectTimeout(DELAI_CONNEXION)
                .followRedirects(HttpClient.Redirect.NEVER)
                .build());
    }

    /** Avec un client HTTP fourni. */
    public ClientPassageEnLigne(String adresse, HttpClient http) {
        // Timeouts and the redirect policy then come from the supplied client.
        this.adresse = adresse;
        this.http = http;
    }

    public String adresse() {
        return adresse;
    }

    /**
     * Téléverse la copie du poste, lue depuis le disque. Un refus de
     * l'édition lève {@link Refus} ; un ennui de transport, une
     * {@link ServiceException} « injoignable ».
     */
    public CopieRecue envoyerUneCopie(String code, Path archive) throws IOException {
        // BodyPublishers.ofFile throws FileNotFoundException for a missing archive before anything
        // is sent. That IOException is not turned into a ServiceException.
        HttpRequest requete = requete("/api/passage/copie", code, DELAI_COPIE)
                .header("Content-Type", "application/octet-stream")
                .POST(HttpRequest.BodyPublishers.ofFile(archive))
                .build();
        return lireOuRefuser(envoyer(requete), CopieRecue.class);
    }

    /**
     * Demande la bascule de l'école, en envoyant le bilan du poste.
     */
    public BasculeFaite basculer(String code, BilanDeLaBase duPoste) throws IOException {
        HttpRequest requete = requete("/api/passage/bascule", code, DELAI_BASCULE)
                .header("Content-Type", "application/json")
                .POST(HttpRequest.BodyPublishers.ofString(MAPPER.writeValueAsString(duPoste),
                        StandardCharsets.UTF_8))
                .build();
        return lireOuRefuser(envoyer(requete), BasculeFaite.class);
    }

    private HttpRequest.Builder requete(String chemin, String code, Duration delai) {
        // After AdresseEnLigne, adresse has no trailing slash, so chemin keeps its single leading
        // slash. Accept-Language asks for detail in the user's language.
        return HttpRequest.newBuilder(URI.create(adresse + chemin))
                .timeout(delai)
                .header(EN_TETE_CODE, code)
                .header("Accept", "application/json")
                .header("Accept-Language", Messages.langueActuelle().code());
    }

    private HttpResponse<String> envoyer(HttpRequest requete) throws IOException {
        try {
            return http.send(requete, HttpResponse.BodyHandlers.ofString(StandardCharsets.UTF_8));
        } catch (InterruptedException interrompu) {
            // The interrupt flag is restored before the interruption becomes a ServiceException.
            Thread.currentThread().interrupt();
            throw new ServiceException(Messages.texte("service.passage.injoignable"), interrompu);
        } catch (IOException injoignable) {
            // Timeouts (HttpTimeoutException) land here too.
            logger.warn("L'édition en ligne n'a pas répondu à {} : {}", requete.uri(), injoignable.toString());
            throw new ServiceException(Messages.texte("service.passage.injoignable"), injoignable);
        }
    }

    private static <T> T lireOuRefuser(HttpResponse<String> reponse, Class<T> attendu) throws IOException {
        // Only 200 counts as success; any other status, including other 2xx, becomes a Refus. If a
        // 200 body does not map to the record, Jackson's IOException propagates unwrapped.
        if (reponse.statusCode() == 200) {
            return MAPPER.readValue(reponse.body(), attendu);
        }
        throw refus(reponse);
    }

    /**
     * Le {@code detail} de la réponse quand elle en porte un ; sinon un
     * message local selon le statut HTTP.
     */
    static Refus refus(HttpResponse<String> reponse) {
        try {
            JsonNode probleme = MAPPER.readTree(reponse.body());
            // A missing or null detail yields "", which falls through to the local message.
            String detail = probleme.path("detail").asText("");
            if (!detail.isBlank()) {
                String code = probleme.hasNonNull("code") ? probleme.get("code").asText() : null;
                return new Refus(code, detail);
            }
        } catch (IOException | RuntimeException illisible) {
            // corps illisible : on retombe sur le repli ci-dessous.
        }
        logger.warn("Refus du passage sans explication de l'api : HTTP {}.", reponse.statusCode());
        // Every status other than 413 gets the generic unavailable message.
        return new Refus(null, reponse.statusCode() == 413
                ? Messages.texte("service.passage.copieTropGrosse")
                : Messages.texte("service.passage.serveurIndisponible"));
    }
}
