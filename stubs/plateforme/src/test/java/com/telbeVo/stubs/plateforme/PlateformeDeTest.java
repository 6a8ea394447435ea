package com.telbeVo.stubs.plateforme;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Path;

/** La plateforme de remplacement, démarrée par le test comme le dit le README, sur un port libre. */
public final class PlateformeDeTest {

    private PlateformeDeTest() {
    }

    /** Démarre la plateforme sur {@code dossier} et rend son adresse. */
    public static String demarrer(Path dossier) throws Exception {
        int port;
        try (ServerSocket libre = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            port = libre.getLocalPort();
        }
        ServeurPlateforme.main(new String[] {String.valueOf(port), dossier.toString(),
                "--db-utilisateur=gestion", "--db-mot-de-passe=gestion"});
        return "http://127.0.0.1:" + port;
    }

    /** Un code de transfert neuf, demandé à la plateforme. */
    public static String codeDeTransfert(String adresse) throws Exception {
        HttpResponse<String> reponse = HttpClient.newHttpClient().send(
                HttpRequest.newBuilder(URI.create(adresse + "/api/passage/codes"))
                        .POST(HttpRequest.BodyPublishers.noBody()).build(),
                HttpResponse.BodyHandlers.ofString());
        return new ObjectMapper().readTree(reponse.body()).get("code").asText();
    }
}
