package com.telbeVo.services.avis;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.telbeVo.exceptions.ServiceException;
import com.telbeVo.langues.Messages;
import com.telbeVo.services.licence.PreuveLicence;

import java.io.IOException;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.time.Duration;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Conduit l'avis jusqu'à l'API d'édition, en JSON, avec la preuve de licence
 * de ce poste.
 */
public class ClientAvisEnLigne {

    private static final Logger logger = LoggerFactory.getLogger(ClientAvisEnLigne.class);

    /** Le chemin sur l'API qui accueille un avis du bureau. */
    static final String CHEMIN = "/api/avis/bureau";

    private static final ObjectMapper MAPPER = new ObjectMapper();

    /** Avant qu'on renonce à se connecter. */
    private static final Duration DELAI_CONNEXION = Duration.ofSeconds(15);

    /** Avant qu'on renonce à attendre la réponse. */
    private static final Duration DELAI_ENVOI = Duration.ofSeconds(30);

    private final String adresse;
    private final HttpClient http;

    public ClientAvisEnLigne(String adresse) {
        this(adresse, HttpClient.newBuilder()
                .connectTimeout(DELAI_CONNEXION)
                // Aucune redirection suivie : la requête ne part que vers
                // cette adresse.
                .followRedirects(HttpClient.Redirect.NEVER)
                .build());
    }

    public ClientAvisEnLigne(String adresse, HttpClient http) {
        this.adresse = adresse;
        this.http = http;
    }

    /**
     * Envoie l'avis à l'API, en joignant la preuve de cette licence.
     *
     * @throws ServiceException si le serveur n'a pas répondu, ou si l'envoi a
     *                          été refusé
     * @throws IOException      si l'avis ne peut pas être mis en JSON
     */
    public void envoyer(PreuveLicence preuve, AvisDuBureau avis) throws IOException {
        // The address is joined to CHEMIN as given, so a trailing slash would put a double slash
        // in the path. URI.create rejects a malformed result with IllegalArgumentException.
        HttpRequest requete = preuve.appliquerA(HttpRequest.newBuilder(URI.create(adresse + CHEMIN)))
                .timeout(DELAI_ENVOI)
                .header("Content-Type", "application/json")
                .header("Accept", "application/json")
                .header("Accept-Language", Messages.langueActuelle().code())
                .POST(HttpRequest.BodyPublishers.ofString(
                        MAPPER.writeValueAsString(avis), StandardCharsets.UTF_8))
                .build();

        HttpResponse<String> reponse;
        try {
            // Going past DELAI_ENVOI throws HttpTimeoutException, which is an IOException, so it
            // ends as unreachable below.
            reponse = this.http.send(requete, HttpResponse.BodyHandlers.ofString(StandardCharsets.UTF_8));
        } catch (InterruptedException interrompu) {
            // The interrupt flag is set again so the caller's thread still sees the interruption.
            Thread.currentThread().interrupt();
            throw new ServiceException(Messages.texte("service.avis.injoignable"), interrompu);
        } catch (IOException injoignable) {
            // Only the exception's text is logged, not its stack trace.
            logger.warn("L'édition en ligne n'a pas répondu à {} : {}", requete.uri(), injoignable.toString());
            throw new ServiceException(Messages.texte("service.avis.injoignable"), injoignable);
        }

        // Only 2xx counts as accepted. Redirects are never followed, so a 3xx also ends here as a
        // refusal.
        if (reponse.statusCode() / 100 != 2) {
            throw refus(reponse);
        }
    }

    /**
     * Le refus raconté dans le champ « detail » de la réponse d'erreur, s'il y
     * est ; sinon un message générique de serveur indisponible.
     */
    static ServiceException refus(HttpResponse<String> reponse) {
        try {
            // path() gives a missing node rather than null, and asText("") turns it into empty
            // text. A body without "detail" therefore falls through to the generic message.
            JsonNode probleme = MAPPER.readTree(reponse.body());
            String detail = probleme == null ? "" : probleme.path("detail").asText("");
            if (!detail.isBlank()) {
                return new ServiceException(detail);
            }
        } catch (IOException | RuntimeException e) {
            // Une réponse qui n'est pas du JSON : rien à en tirer.
        }
        // Reached for a non-JSON body, an empty detail or an absent detail field.
        logger.warn("Avis refusé sans explication de l'api : HTTP {}.", reponse.statusCode());
        return new ServiceException(Messages.texte("service.avis.serveurIndisponible"));
    }
}
