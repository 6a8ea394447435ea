package com.telbeVo.stubs.plateforme;

import static com.telbeVo.stubs.plateforme.ServeurPlateforme.JSON;
import static com.telbeVo.stubs.plateforme.ServeurPlateforme.lireJson;
import static com.telbeVo.stubs.plateforme.ServeurPlateforme.repondre;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.sun.net.httpserver.HttpExchange;
import com.telbeVo.services.sauvegardeenligne.VerificationRestaurationService;
import com.telbeVo.stubs.plateforme.ServeurPlateforme.Refus;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.nio.file.StandardOpenOption;
import java.security.DigestInputStream;
import java.time.Instant;
import java.time.format.DateTimeParseException;
import java.util.ArrayList;
import java.util.HexFormat;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;

/**
 * <b>Remplaçant</b> des sauvegardes en ligne de la plateforme d'éditeur, tel que
 * {@code ClientSauvegardeEnLigne} les appelle : envois par tranches, archives, justificatifs
 * chiffrés (blobs) et rapports de vérification.
 *
 * <p>Tout est rangé dans le dossier de la licence qui appelle : {@code sauvegardes/<id>.json}
 * (ce qui a été annoncé, et l'état), {@code sauvegardes/<id>.contenu} (les octets reçus),
 * {@code blobs/<idBlob>}, {@code verifications.jsonl}. Les octets reçus se lisent sur le
 * disque, jamais dans une copie en mémoire.</p>
 */
final class SauvegardesEnLigne {

    static final String EN_COURS = "EN_COURS";
    static final String COMPLETE = "COMPLETE";
    /** Clos avec tous ses octets, mais pas ceux annoncés : l'empreinte diffère. */
    static final String REFUSEE = "REFUSEE";

    private static final Pattern ENVOI =
            Pattern.compile("/api/sauvegardes/(\\d{1,15})(/contenu|/finaliser|/justificatifs)?");
    private static final Pattern BLOB = Pattern.compile("[A-Za-z0-9_-]{1,128}");
    private static final Pattern SHA256 = Pattern.compile("[0-9a-fA-F]{64}");
    private static final Pattern FICHIER_ENVOI = Pattern.compile("(\\d+)\\.json");
    private static final Pattern INTERVALLE = Pattern.compile("bytes=(\\d{1,18})-");

    void traiter(HttpExchange echange, String methode, String chemin, Path licence) throws IOException {
        Path envois = Files.createDirectories(licence.resolve("sauvegardes"));
        Path blobs = Files.createDirectories(licence.resolve("blobs"));

        if (chemin.equals("/api/sauvegardes") && methode.equals("POST")) {
            repondre(echange, 201, ouvrir(envois, lireJson(echange)));
        } else if (chemin.equals("/api/sauvegardes") && methode.equals("GET")) {
            repondre(echange, 200, lister(envois));
        } else if (chemin.equals("/api/sauvegardes/verification") && methode.equals("POST")) {
            rapporter(licence, lireJson(echange));
            repondre(echange, 204, null);
        } else if (chemin.equals("/api/blobs/manquants") && methode.equals("POST")) {
            repondre(echange, 200, identifiants(lireJson(echange)).stream()
                    .filter(id -> !Files.isRegularFile(blobs.resolve(id))).toList());
        } else if (chemin.startsWith("/api/blobs/")) {
            String id = chemin.substring("/api/blobs/".length());
            if (!BLOB.matcher(id).matches()) {
                throw new Refus(404, "Identifiant de justificatif invalide.");
            }
            if (methode.equals("PUT")) {
                deposer(echange, blobs, id);
            } else if (methode.equals("GET") && Files.isRegularFile(blobs.resolve(id))) {
                ServeurPlateforme.envoyerFichier(echange, 200, blobs.resolve(id), 0);
            } else {
                throw new Refus(404, "Aucun justificatif " + id + " pour cette licence.");
            }
        } else {
            Matcher forme = ENVOI.matcher(chemin);
            if (!forme.matches()) {
                throw new Refus(404, "Rien à cette adresse : " + methode + " " + chemin);
            }
            long id = Long.parseLong(forme.group(1));
            String suite = forme.group(2) == null ? "" : forme.group(2);
            switch (methode + " " + suite) {
                case "GET " -> repondre(echange, 200, etat(envois, lire(envois, id)));
                case "PUT /contenu" -> repondre(echange, 200, ajouter(envois, id,
                        offset(echange), echange.getRequestBody().readAllBytes()));
                case "POST /finaliser" -> repondre(echange, 200, finaliser(envois, id));
                case "GET /contenu" -> telecharger(echange, envois, id);
                case "POST /justificatifs" -> repondre(echange, 200,
                        declarer(envois, blobs, id, identifiants(lireJson(echange))));
                default -> throw new Refus(405, "Méthode " + methode + " non prise en charge ici.");
            }
        }
    }

    // ─── Les envois ─────────────────────────────────────────────────────

    private synchronized ObjectNode ouvrir(Path envois, JsonNode demande) throws IOException {
        String nom = demande.path("nom").asText("").strip();
        long taille = demande.path("tailleOctets").asLong(-1);
        String sha256 = demande.path("sha256").asText("");
        String date = demande.path("dateArchive").asText("");
        if (nom.isEmpty() || taille < 0 || !SHA256.matcher(sha256).matches()) {
            throw new Refus(400, "Ouverture incomplète : nom, tailleOctets et sha256 (hexadécimal) exigés.");
        }
        try {
            Instant.parse(date);
        } catch (DateTimeParseException illisible) {
            throw new Refus(400, "dateArchive illisible (ISO-8601 attendu) : « " + date + " ».");
        }
        long id = 1;
        try (Stream<Path> fichiers = Files.list(envois)) {
            for (Path fichier : fichiers.toList()) {
                Matcher n = FICHIER_ENVOI.matcher(fichier.getFileName().toString());
                if (n.matches()) {
                    id = Math.max(id, Long.parseLong(n.group(1)) + 1);
                }
            }
        }
        ObjectNode envoi = JSON.createObjectNode()
                .put("id", id).put("nom", nom).put("tailleAnnoncee", taille)
                .put("sha256", sha256.toLowerCase()).put("etat", EN_COURS).put("dateArchive", date);
        Files.createFile(contenu(envois, id));
        ecrire(envois, envoi);
        return etat(envois, envoi);
    }

    private List<ObjectNode> lister(Path envois) throws IOException {
        List<ObjectNode> etats = new ArrayList<>();
        try (Stream<Path> fichiers = Files.list(envois)) {
            for (Path fichier : fichiers.filter(f -> f.toString().endsWith(".json")).toList()) {
                etats.add(etat(envois, (ObjectNode) JSON.readTree(fichier.toFile())));
            }
        }
        etats.sort((a, b) -> Long.compare(a.path("id").asLong(), b.path("id").asLong()));
        return etats;
    }

    /** Écrit la tranche à {@code offset} ; la suite éventuelle, d'un essai perdu, est effacée. */
    private synchronized ObjectNode ajouter(Path envois, long id, long offset, byte[] tranche) throws IOException {
        ObjectNode envoi = lire(envois, id);
        if (!EN_COURS.equals(envoi.path("etat").asText())) {
            throw new Refus(409, "L'envoi " + id + " est clos (" + envoi.path("etat").asText() + ").");
        }
        long recus = Files.size(contenu(envois, id));
        if (offset > recus) {
            throw new Refus(409, "Tranche hors de place : l'envoi " + id + " reprend à " + recus + " octets.");
        }
        if (offset + tranche.length > envoi.path("tailleAnnoncee").asLong()) {
            throw new Refus(413, "La tranche dépasse la taille annoncée ("
                    + envoi.path("tailleAnnoncee").asLong() + " octets).");
        }
        try (FileChannel canal = FileChannel.open(contenu(envois, id), StandardOpenOption.WRITE)) {
            canal.truncate(offset);
            canal.write(ByteBuffer.wrap(tranche), offset);
        }
        return etat(envois, envoi);
    }

    /** {@code COMPLETE} seulement si la taille et l'empreinte reçues sont celles annoncées. */
    private synchronized ObjectNode finaliser(Path envois, long id) throws IOException {
        ObjectNode envoi = lire(envois, id);
        if (EN_COURS.equals(envoi.path("etat").asText())) {
            long recus = Files.size(contenu(envois, id));
            if (recus != envoi.path("tailleAnnoncee").asLong()) {
                throw new Refus(409, "Envoi " + id + " incomplet : " + recus + " octets reçus sur "
                        + envoi.path("tailleAnnoncee").asLong() + " annoncés.");
            }
            String obtenue = ServeurPlateforme.empreinte(contenu(envois, id));
            envoi.put("etat", obtenue.equals(envoi.path("sha256").asText()) ? COMPLETE : REFUSEE);
            envoi.put("sha256Recu", obtenue);
            ecrire(envois, envoi);
        }
        return etat(envois, envoi);
    }

    /** L'archive complète, ou sa suite à partir de {@code Range: bytes=N-} (206). */
    private void telecharger(HttpExchange echange, Path envois, long id) throws IOException {
        ObjectNode envoi = lire(envois, id);
        if (!COMPLETE.equals(envoi.path("etat").asText())) {
            throw new Refus(409, "L'archive " + id + " n'est pas complète (" + envoi.path("etat").asText() + ").");
        }
        Path contenu = contenu(envois, id);
        long taille = Files.size(contenu);
        String intervalle = echange.getRequestHeaders().getFirst("Range");
        Matcher debut = intervalle == null ? null : INTERVALLE.matcher(intervalle.strip());
        if (debut == null || !debut.matches()) {
            ServeurPlateforme.envoyerFichier(echange, 200, contenu, 0);
            return;
        }
        long octet = Long.parseLong(debut.group(1));
        if (octet >= taille) {
            echange.getResponseHeaders().set("Content-Range", "bytes */" + taille);
            throw new Refus(416, "Intervalle hors de l'archive (" + taille + " octets).");
        }
        echange.getResponseHeaders().set("Content-Range", "bytes " + octet + "-" + (taille - 1) + "/" + taille);
        ServeurPlateforme.envoyerFichier(echange, 206, contenu, octet);
    }

    /** Rattache à l'envoi des justificatifs, tous déjà déposés ; sinon 409. */
    private synchronized ObjectNode declarer(Path envois, Path blobs, long id, List<String> ids) throws IOException {
        ObjectNode envoi = lire(envois, id);
        List<String> absents = ids.stream().filter(b -> !Files.isRegularFile(blobs.resolve(b))).toList();
        if (!absents.isEmpty()) {
            throw new Refus(409, absents.size() + " justificatif(s) déclaré(s) sans avoir été déposés : "
                    + String.join(", ", absents.subList(0, Math.min(5, absents.size()))));
        }
        Set<String> declares = new LinkedHashSet<>();
        envoi.path("justificatifs").forEach(b -> declares.add(b.asText()));
        declares.addAll(ids);
        envoi.set("justificatifs", JSON.valueToTree(declares));
        ecrire(envois, envoi);
        return etat(envois, envoi);
    }

    // ─── Les justificatifs et les vérifications ─────────────────────────

    /** Dépose un blob si son empreinte est celle annoncée par {@code ?sha256=}. */
    private void deposer(HttpExchange echange, Path blobs, String id) throws IOException {
        String annoncee = ServeurPlateforme.parametre(echange, "sha256");
        if (annoncee == null || !SHA256.matcher(annoncee).matches()) {
            throw new Refus(400, "Paramètre sha256 (hexadécimal) exigé.");
        }
        Path recu = Files.createTempFile(blobs, "depot_", ".tmp");
        try {
            String obtenue;
            try (DigestInputStream corps = new DigestInputStream(echange.getRequestBody(), ServeurPlateforme.sha256())) {
                Files.copy(corps, recu, StandardCopyOption.REPLACE_EXISTING);
                obtenue = HexFormat.of().formatHex(corps.getMessageDigest().digest());
            }
            if (!obtenue.equalsIgnoreCase(annoncee)) {
                throw new Refus(400, "Le justificatif reçu a l'empreinte " + obtenue
                        + ", pas celle annoncée (" + annoncee + ").");
            }
            Files.move(recu, blobs.resolve(id), StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
            repondre(echange, 201, JSON.createObjectNode().put("id", id).put("sha256", obtenue));
        } finally {
            Files.deleteIfExists(recu);
        }
    }

    /** Range le rapport de vérification ; son verdict doit être l'un de ceux du logiciel. */
    private synchronized void rapporter(Path licence, JsonNode rapport) throws IOException {
        String verdict = rapport.path("verdict").asText("");
        try {
            VerificationRestaurationService.Verdict.valueOf(verdict);
        } catch (IllegalArgumentException inconnu) {
            throw new Refus(400, "Verdict inconnu : « " + verdict + " ».");
        }
        ObjectNode ligne = JSON.createObjectNode().put("recuLe", Instant.now().toString())
                .put("verdict", verdict).put("message", rapport.path("message").asText(""));
        Files.writeString(licence.resolve("verifications.jsonl"), JSON.writeValueAsString(ligne) + "\n",
                StandardOpenOption.CREATE, StandardOpenOption.APPEND);
    }

    // ─── Outils ─────────────────────────────────────────────────────────

    /** L'état tel que le client le lit ; les octets reçus sont ceux du disque. */
    private static ObjectNode etat(Path envois, JsonNode envoi) throws IOException {
        long id = envoi.path("id").asLong();
        return JSON.createObjectNode()
                .put("id", id)
                .put("nom", envoi.path("nom").asText())
                .put("tailleAnnoncee", envoi.path("tailleAnnoncee").asLong())
                .put("octetsRecus", Files.size(contenu(envois, id)))
                .put("etat", envoi.path("etat").asText())
                .put("dateArchive", envoi.path("dateArchive").asText());
    }

    private static ObjectNode lire(Path envois, long id) throws IOException {
        Path fichier = envois.resolve(id + ".json");
        if (!Files.isRegularFile(fichier)) {
            throw new Refus(404, "Aucun envoi " + id + " pour cette licence.");
        }
        return (ObjectNode) JSON.readTree(fichier.toFile());
    }

    private static void ecrire(Path envois, ObjectNode envoi) throws IOException {
        JSON.writerWithDefaultPrettyPrinter()
                .writeValue(envois.resolve(envoi.path("id").asLong() + ".json").toFile(), envoi);
    }

    private static Path contenu(Path envois, long id) {
        return envois.resolve(id + ".contenu");
    }

    private static long offset(HttpExchange echange) {
        try {
            return Long.parseLong(ServeurPlateforme.parametre(echange, "offset"));
        } catch (NumberFormatException absent) {
            throw new Refus(400, "Paramètre offset exigé.");
        }
    }

    /** Une liste JSON d'identifiants de justificatifs ; 400 sinon. */
    private static List<String> identifiants(JsonNode liste) {
        List<String> ids = new ArrayList<>();
        if (liste.isArray()) {
            for (JsonNode id : liste) {
                if (!id.isTextual() || !BLOB.matcher(id.asText()).matches()) {
                    throw new Refus(400, "Identifiant de justificatif invalide : " + id);
                }
                ids.add(id.asText());
            }
            return ids;
        }
        throw new Refus(400, "Liste JSON d'identifiants attendue.");
    }
}
