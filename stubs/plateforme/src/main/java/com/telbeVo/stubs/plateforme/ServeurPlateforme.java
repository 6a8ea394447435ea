package com.telbeVo.stubs.plateforme;

import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.telbeVo.services.avis.RegleDesAvis;
import com.telbeVo.services.licence.PreuveLicence;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.DigestInputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.time.Instant;
import java.util.Arrays;
import java.util.Base64;
import java.util.HexFormat;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;

/**
 * <b>Remplaçant local</b> des deux serveurs de l'éditeur, pour essayer le logiciel sans eux :
 * la plateforme d'éditeur (clé {@code plateforme.url} : recherche de mise à jour, sauvegardes
 * en ligne, page d'achat) et l'édition en ligne (clé {@code enligne.url} : avis du bureau,
 * passage de l'école en ligne). Ce n'est pas le service de l'éditeur.
 *
 * <p>Un seul serveur HTTP du JDK, sur 127.0.0.1 : {@code ServeurPlateforme <port> <dossier>
 * [--db-hote=…] [--db-port=…] [--db-utilisateur=…] [--db-mot-de-passe=…]}. Il répond de ce
 * qu'on lui envoie et de ce que contient son dossier ; rien n'y est écrit d'avance.</p>
 *
 * <p>Les appels à la plateforme et à l'avis portent la preuve de licence
 * ({@link PreuveLicence}) : sans elle, refus 401. Ce qui est reçu est rangé sous
 * l'{@code idLicence} de la charge décodée. Aucune licence n'est délivrée et aucune
 * signature n'est vérifiée : il n'existe pas de clé privée.</p>
 */
public final class ServeurPlateforme {

    /** Jackson tolérant : les champs inconnus d'un client plus récent sont ignorés. */
    static final ObjectMapper JSON = new ObjectMapper()
            .configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);

    /** Ce qui peut servir de nom de fichier ou de dossier reçu du réseau. */
    static final Pattern NOM_SUR = Pattern.compile("[A-Za-z0-9._-]{1,128}");

    private static final Pattern TELECHARGEMENT = Pattern.compile("/api/releases/([^/]+)/([^/]+)");
    private static final String NOTES = "notes.txt";

    private final Path dossier;
    private final SauvegardesEnLigne sauvegardes;
    private final PassageEnLigne passage;

    ServeurPlateforme(Path dossier, String adresse, BaseDeTravail base) {
        this.dossier = dossier;
        this.sauvegardes = new SauvegardesEnLigne();
        this.passage = new PassageEnLigne(dossier.resolve("passage"), adresse, base);
    }

    public static void main(String[] args) throws IOException {
        if (args.length < 2) {
            System.err.println("Usage : ServeurPlateforme <port> <dossier> [--db-hote=127.0.0.1] "
                    + "[--db-port=3306] [--db-utilisateur=…] [--db-mot-de-passe=…]");
            System.exit(2);
        }
        int port = Integer.parseInt(args[0]);
        Path dossier = Path.of(args[1]).toAbsolutePath();
        List<String> options = Arrays.asList(args).subList(2, args.length);
        BaseDeTravail base = new BaseDeTravail(
                option(options, "db-hote", "plateforme.db.hote", "127.0.0.1"),
                option(options, "db-port", "plateforme.db.port", "3306"),
                option(options, "db-utilisateur", "plateforme.db.utilisateur", null),
                option(options, "db-mot-de-passe", "plateforme.db.motDePasse", null));

        Files.createDirectories(dossier.resolve("releases"));
        String adresse = "http://127.0.0.1:" + port;
        ServeurPlateforme plateforme = new ServeurPlateforme(dossier, adresse, base);
        HttpServer serveur = HttpServer.create(
                new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        serveur.createContext("/", plateforme::traiter);
        serveur.setExecutor(Executors.newFixedThreadPool(4));
        serveur.start();

        System.out.println("Plateforme de remplacement à l'écoute sur " + adresse + " — dossier " + dossier);
        System.out.println("Code de transfert émis : " + plateforme.passage.emettreUnCode());
    }

    /** {@code --nom=valeur} sur la ligne de commande, sinon la propriété système, sinon le défaut. */
    private static String option(List<String> options, String nom, String propriete, String defaut) {
        for (String option : options) {
            if (option.startsWith("--" + nom + "=")) {
                return option.substring(nom.length() + 3);
            }
        }
        return System.getProperty(propriete, defaut);
    }

    // ─── L'aiguillage ───────────────────────────────────────────────────

    private void traiter(HttpExchange echange) {
        String methode = echange.getRequestMethod();
        String chemin = echange.getRequestURI().getPath();
        try (echange) {
            try {
                if (chemin.equals("/api/releases/verification") && methode.equals("GET")) {
                    verifierMiseAJour(echange);
                } else if (chemin.startsWith("/api/releases/") && methode.equals("GET")) {
                    telechargerInstalleur(echange, chemin);
                } else if (chemin.equals("/api/avis/bureau") && methode.equals("POST")) {
                    recevoirAvis(echange);
                } else if (chemin.startsWith("/api/sauvegardes") || chemin.startsWith("/api/blobs/")) {
                    sauvegardes.traiter(echange, methode, chemin, dossierDeLicence(charge(echange)));
                } else if (chemin.startsWith("/api/passage/") || chemin.startsWith("/ecoles/")) {
                    passage.traiter(echange, methode, chemin);
                } else if (chemin.equals("/acheter") && methode.equals("GET")) {
                    pageDAchat(echange);
                } else {
                    throw new Refus(404, "Rien à cette adresse : " + methode + " " + chemin);
                }
            } catch (Refus refus) {
                ObjectNode probleme = JSON.createObjectNode().put("detail", refus.getMessage());
                if (refus.code != null) {
                    probleme.put("code", refus.code);
                }
                repondre(echange, refus.statut, probleme);
            } catch (Exception imprevu) {
                imprevu.printStackTrace();
                repondre(echange, 500, JSON.createObjectNode().put("detail",
                        "Erreur de la plateforme de remplacement : " + imprevu));
            }
            System.out.println(Instant.now() + " " + methode + " " + chemin + " → "
                    + echange.getResponseCode());
        } catch (IOException coupe) {
            System.out.println(Instant.now() + " " + methode + " " + chemin + " : " + coupe);
        }
    }

    // ─── Recherche de mise à jour ───────────────────────────────────────

    /**
     * La plus récente des versions rangées dans {@code releases/<version>/}, si elle dépasse
     * celle du poste et ne sort pas du {@code versionMax} de la licence ; sinon 204.
     */
    private void verifierMiseAJour(HttpExchange echange) throws IOException {
        JsonNode charge = charge(echange);
        String courante = parametre(echange, "version");
        if (courante == null || courante.isBlank()) {
            throw new Refus(400, "Paramètre « version » absent.");
        }
        long versionMax = charge.path("versionMax").asLong(Long.MAX_VALUE);

        Path retenue = null;
        try (Stream<Path> versions = Files.list(dossier.resolve("releases"))) {
            for (Path version : versions.filter(Files::isDirectory).toList()) {
                String nom = version.getFileName().toString();
                if (!NOM_SUR.matcher(nom).matches() || installeur(version) == null
                        || comparerVersions(nom, courante) <= 0 || chiffres(nom)[0] > versionMax) {
                    continue;
                }
                if (retenue == null || comparerVersions(nom, retenue.getFileName().toString()) > 0) {
                    retenue = version;
                }
            }
        }
        if (retenue == null) {
            repondre(echange, 204, null);
            return;
        }
        Path fichier = installeur(retenue);
        String version = retenue.getFileName().toString();
        Path notes = retenue.resolve(NOTES);
        repondre(echange, 200, JSON.createObjectNode()
                .put("version", version)
                .put("notes", Files.isRegularFile(notes) ? Files.readString(notes) : "")
                .put("sha256", empreinte(fichier))
                .put("tailleOctets", Files.size(fichier))
                .put("nomFichier", fichier.getFileName().toString())
                .put("urlInstalleur", "/api/releases/" + version + "/" + fichier.getFileName()));
    }

    private void telechargerInstalleur(HttpExchange echange, String chemin) throws IOException {
        charge(echange);
        Matcher forme = TELECHARGEMENT.matcher(chemin);
        if (!forme.matches() || !NOM_SUR.matcher(forme.group(1)).matches()
                || !NOM_SUR.matcher(forme.group(2)).matches() || forme.group(2).equals(NOTES)) {
            throw new Refus(404, "Aucun installeur à cette adresse.");
        }
        Path fichier = dossier.resolve("releases").resolve(forme.group(1)).resolve(forme.group(2));
        if (!Files.isRegularFile(fichier)) {
            throw new Refus(404, "Aucun installeur à cette adresse.");
        }
        envoyerFichier(echange, 200, fichier, 0);
    }

    /** L'installeur d'une version : son seul fichier autre que les notes (le premier par nom). */
    private static Path installeur(Path version) throws IOException {
        try (Stream<Path> fichiers = Files.list(version)) {
            return fichiers.filter(Files::isRegularFile)
                    .filter(f -> !f.getFileName().toString().equals(NOTES))
                    .filter(f -> NOM_SUR.matcher(f.getFileName().toString()).matches())
                    .sorted()
                    .findFirst().orElse(null);
        }
    }

    /** Compare deux versions {@code X.Y.Z} par leur tête numérique, segment par segment. */
    static int comparerVersions(String a, String b) {
        long[] x = chiffres(a);
        long[] y = chiffres(b);
        for (int i = 0; i < Math.max(x.length, y.length); i++) {
            int ordre = Long.compare(i < x.length ? x[i] : 0, i < y.length ? y[i] : 0);
            if (ordre != 0) {
                return ordre;
            }
        }
        return 0;
    }

    /** {@code 1.4.2-rc.1} → {@code [1, 4, 2]} ; une version sans chiffre de tête → {@code [0]}. */
    private static long[] chiffres(String version) {
        long[] chiffres = Arrays.stream(version.strip().split("[^0-9.]", 2)[0].split("\\."))
                .filter(s -> !s.isEmpty() && s.length() < 18)
                .mapToLong(Long::parseLong).toArray();
        return chiffres.length == 0 ? new long[] {0} : chiffres;
    }

    // ─── Avis du bureau ─────────────────────────────────────────────────

    /** Contrôle l'avis selon les bornes du formulaire, puis le range sous la licence. */
    private void recevoirAvis(HttpExchange echange) throws IOException {
        Path licence = dossierDeLicence(charge(echange));
        JsonNode avis = lireJson(echange);
        if (!avis.isObject()) {
            throw new Refus(400, "Avis attendu : un objet JSON.");
        }
        String message = avis.path("message").asText("").strip();
        if (message.isEmpty()) {
            throw new Refus(400, "Le message de l'avis est vide.");
        }
        if (message.length() > RegleDesAvis.MESSAGE_MAX) {
            throw new Refus(400, "Le message dépasse " + RegleDesAvis.MESSAGE_MAX + " caractères.");
        }
        JsonNode note = avis.path("note");
        if (!note.isMissingNode() && !note.isNull() && (!note.isInt()
                || note.asInt() < RegleDesAvis.NOTE_MIN || note.asInt() > RegleDesAvis.NOTE_MAX)) {
            throw new Refus(400, "La note doit aller de " + RegleDesAvis.NOTE_MIN
                    + " à " + RegleDesAvis.NOTE_MAX + ".");
        }
        if (avis.path("contact").asText("").strip().length() > RegleDesAvis.CONTACT_MAX) {
            throw new Refus(400, "Le contact dépasse " + RegleDesAvis.CONTACT_MAX + " caractères.");
        }

        ObjectNode range = ((ObjectNode) avis).deepCopy().put("recuLe", Instant.now().toString());
        String nom = System.currentTimeMillis() + "-" + UUID.randomUUID().toString().substring(0, 8) + ".json";
        Path fichier = Files.createDirectories(licence.resolve("avis")).resolve(nom);
        JSON.writerWithDefaultPrettyPrinter().writeValue(fichier.toFile(), range);
        repondre(echange, 201, JSON.createObjectNode().put("id", nom).put("recuLe", range.get("recuLe").asText()));
    }

    // ─── Page d'achat ───────────────────────────────────────────────────

    private void pageDAchat(HttpExchange echange) throws IOException {
        String ref = parametre(echange, "ref");
        String page = "<!DOCTYPE html><html lang=\"fr\"><head><meta charset=\"utf-8\">"
                + "<title>GestionEcole — achat</title></head><body>"
                + "<h1>Aucun achat possible ici</h1>"
                + "<p>Ceci est une plateforme de remplacement, locale : elle ne vend rien et "
                + "ne délivre aucune licence.</p>"
                + (ref == null || ref.isBlank() ? "" : "<p>Licence de référence : " + html(ref) + "</p>")
                + "</body></html>";
        repondreTexte(echange, 200, "text/html; charset=utf-8", page);
    }

    // ─── La preuve de licence ───────────────────────────────────────────

    /**
     * La charge décodée de la preuve de licence, telle que le client l'encode : Base64 de
     * la charge JSON signée. Sans en-têtes, ou sans {@code idLicence} lisible : refus 401.
     * La signature n'est pas vérifiée.
     */
    static JsonNode charge(HttpExchange echange) {
        String charge = echange.getRequestHeaders().getFirst(PreuveLicence.EN_TETE_CHARGE);
        String signature = echange.getRequestHeaders().getFirst(PreuveLicence.EN_TETE_SIGNATURE);
        if (charge == null || charge.isBlank() || signature == null || signature.isBlank()) {
            throw new Refus(401, "Preuve de licence absente : en-têtes "
                    + PreuveLicence.EN_TETE_CHARGE + " et " + PreuveLicence.EN_TETE_SIGNATURE + " exigés.");
        }
        try {
            JsonNode racine = JSON.readTree(Base64.getDecoder().decode(charge.strip()));
            if (racine != null && !racine.path("idLicence").asText("").isBlank()) {
                return racine;
            }
        } catch (IOException | IllegalArgumentException illisible) {
            // refus ci-dessous
        }
        throw new Refus(401, "Charge de licence illisible : aucun idLicence.");
    }

    /** Le dossier où ranger ce que présente cette licence. */
    private Path dossierDeLicence(JsonNode charge) throws IOException {
        String id = charge.path("idLicence").asText().strip().replaceAll("[^A-Za-z0-9._-]", "_");
        return Files.createDirectories(dossier.resolve("licences").resolve(id.startsWith(".") ? "_" + id : id));
    }

    // ─── Outils partagés ────────────────────────────────────────────────

    /** Une requête refusée : statut HTTP, {@code detail} et, au besoin, {@code code}. */
    static final class Refus extends RuntimeException {
        final int statut;
        final String code;

        Refus(int statut, String detail) {
            this(statut, null, detail);
        }

        Refus(int statut, String code, String detail) {
            super(detail);
            this.statut = statut;
            this.code = code;
        }
    }

    static String parametre(HttpExchange echange, String nom) {
        String requete = echange.getRequestURI().getRawQuery();
        if (requete == null) {
            return null;
        }
        for (String paire : requete.split("&")) {
            int egal = paire.indexOf('=');
            if (egal > 0 && paire.substring(0, egal).equals(nom)) {
                return URLDecoder.decode(paire.substring(egal + 1), StandardCharsets.UTF_8);
            }
        }
        return null;
    }

    /** Le corps JSON de la requête ; 400 s'il n'en est pas un. */
    static JsonNode lireJson(HttpExchange echange) {
        try (InputStream corps = echange.getRequestBody()) {
            JsonNode racine = JSON.readTree(corps);
            if (racine != null && !racine.isMissingNode()) {
                return racine;
            }
        } catch (IOException illisible) {
            // refus ci-dessous
        }
        throw new Refus(400, "Corps JSON attendu.");
    }

    /** Répond du JSON, ou rien quand {@code corps} est nul. */
    static void repondre(HttpExchange echange, int statut, Object corps) throws IOException {
        if (corps == null) {
            echange.sendResponseHeaders(statut, -1);
            return;
        }
        echange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        byte[] octets = JSON.writeValueAsBytes(corps);
        echange.sendResponseHeaders(statut, octets.length);
        try (OutputStream sortie = echange.getResponseBody()) {
            sortie.write(octets);
        }
    }

    static void repondreTexte(HttpExchange echange, int statut, String type, String texte) throws IOException {
        byte[] octets = texte.getBytes(StandardCharsets.UTF_8);
        echange.getResponseHeaders().set("Content-Type", type);
        echange.sendResponseHeaders(statut, octets.length);
        try (OutputStream sortie = echange.getResponseBody()) {
            sortie.write(octets);
        }
    }

    /** Envoie un fichier à partir de l'octet {@code debut}. */
    static void envoyerFichier(HttpExchange echange, int statut, Path fichier, long debut) throws IOException {
        echange.getResponseHeaders().set("Content-Type", "application/octet-stream");
        echange.sendResponseHeaders(statut, Files.size(fichier) - debut);
        try (InputStream entree = Files.newInputStream(fichier);
             OutputStream sortie = echange.getResponseBody()) {
            entree.skipNBytes(debut);
            entree.transferTo(sortie);
        }
    }

    static String empreinte(Path fichier) throws IOException {
        try (InputStream entree = new DigestInputStream(Files.newInputStream(fichier), sha256())) {
            entree.transferTo(OutputStream.nullOutputStream());
            return HexFormat.of().formatHex(((DigestInputStream) entree).getMessageDigest().digest());
        }
    }

    static MessageDigest sha256() {
        try {
            return MessageDigest.getInstance("SHA-256");
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException("SHA-256 indisponible sur cette JVM.", e);
        }
    }

    static String html(String texte) {
        return texte.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }
}
