package com.telbeVo.stubs.plateforme;

import static com.telbeVo.stubs.plateforme.ServeurPlateforme.JSON;
import static com.telbeVo.stubs.plateforme.ServeurPlateforme.repondre;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.sun.net.httpserver.HttpExchange;
import com.telbeVo.services.SauvegardeService;
import com.telbeVo.services.passage.BilanDeLaBase;
import com.telbeVo.stubs.plateforme.ServeurPlateforme.Refus;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.security.SecureRandom;
import java.sql.SQLException;
import java.text.Normalizer;
import java.time.Instant;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.regex.Pattern;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipException;
import java.util.zip.ZipFile;

/**
 * <b>Remplaçant</b> de l'édition en ligne pour le passage de l'école en ligne, tel que
 * {@code ClientPassageEnLigne} l'appelle, avec l'en-tête {@code X-Code-Transfert}.
 *
 * <p>Chaque code émis est un dossier {@code passage/<CODE>/} : la dernière copie reçue
 * ({@code copie.zip}), ce qu'on en a lu ({@code copie.json}), puis la bascule
 * ({@code bascule.json}), après quoi le code ne sert plus. Les chiffres d'une copie sont ceux
 * que {@link BilanDeLaBase#lire} relève sur son {@code dump.sql} rechargé
 * ({@link BaseDeTravail}). Les documents et justificatifs de la copie ne sont pas repris :
 * ils sont comptés comme laissés sur le poste.</p>
 */
final class PassageEnLigne {

    /** En-tête du code, celui de {@code ClientPassageEnLigne}. */
    static final String EN_TETE_CODE = "X-Code-Transfert";

    /** Ce que l'édition garde d'une copie qui n'a pas été suivie d'une bascule. */
    static final int JOURS_DE_CONSERVATION = 30;

    private static final String ALPHABET = "ABCDEFGHJKLMNPQRSTUVWXYZ23456789";
    private static final Pattern FORME_CODE = Pattern.compile("[A-Z0-9-]{4,40}");

    private final Path dossier;
    private final String adresse;
    private final BaseDeTravail base;
    private final SecureRandom hasard = new SecureRandom();

    PassageEnLigne(Path dossier, String adresse, BaseDeTravail base) {
        this.dossier = dossier;
        this.adresse = adresse;
        this.base = base;
    }

    void traiter(HttpExchange echange, String methode, String chemin) throws IOException, SQLException {
        switch (methode + " " + chemin) {
            case "POST /api/passage/codes" ->
                    repondre(echange, 201, JSON.createObjectNode().put("code", emettreUnCode()));
            case "POST /api/passage/copie" -> repondre(echange, 200, recevoirUneCopie(echange));
            case "POST /api/passage/bascule" -> repondre(echange, 200, basculer(echange));
            default -> {
                if (methode.equals("GET") && chemin.startsWith("/ecoles/")) {
                    pageDeLEcole(echange, chemin.substring("/ecoles/".length()));
                } else {
                    throw new Refus(404, "Rien à cette adresse : " + methode + " " + chemin);
                }
            }
        }
    }

    /** Un code neuf, de la forme {@code ABCD-EFGH-JKLM}. */
    synchronized String emettreUnCode() throws IOException {
        StringBuilder code;
        do {
            code = new StringBuilder();
            for (int i = 0; i < 12; i++) {
                code.append(i > 0 && i % 4 == 0 ? "-" : "").append(ALPHABET.charAt(hasard.nextInt(ALPHABET.length())));
            }
        } while (Files.exists(dossier.resolve(code.toString())));
        Files.createDirectories(dossier.resolve(code.toString()));
        return code.toString();
    }

    /** Reçoit l'archive de {@code SauvegardeService}, et rend les chiffres de son dump. */
    private synchronized ObjectNode recevoirUneCopie(HttpExchange echange) throws IOException, SQLException {
        Path dossierDuCode = dossierDuCode(echange);
        Path recue = Files.createTempFile(dossierDuCode, "copie_", ".tmp");
        Path dump = Files.createTempFile(dossierDuCode, "dump_", ".sql");
        try {
            try (InputStream corps = echange.getRequestBody()) {
                Files.copy(corps, recue, StandardCopyOption.REPLACE_EXISTING);
            }
            boolean avecDump = false;
            int documents = 0;
            int justificatifs = 0;
            try (ZipFile archive = new ZipFile(recue.toFile())) {
                for (Enumeration<? extends ZipEntry> entrees = archive.entries(); entrees.hasMoreElements(); ) {
                    ZipEntry entree = entrees.nextElement();
                    if (entree.isDirectory()) {
                        continue;
                    }
                    if (entree.getName().equals("dump.sql")) {
                        try (InputStream contenu = archive.getInputStream(entree)) {
                            Files.copy(contenu, dump, StandardCopyOption.REPLACE_EXISTING);
                        }
                        avecDump = true;
                    } else if (entree.getName().startsWith(SauvegardeService.NOM_DOSSIER_DOCUMENTS_DANS_ARCHIVE + "/")) {
                        documents++;
                    } else if (entree.getName().startsWith(SauvegardeService.NOM_DOSSIER_JUSTIFICATIFS_DANS_ARCHIVE + "/")) {
                        justificatifs++;
                    }
                }
            } catch (ZipException illisible) {
                throw new Refus(400, "COPIE_ILLISIBLE", "La copie reçue n'est pas une archive ZIP.");
            }
            if (!avecDump) {
                throw new Refus(400, "COPIE_ILLISIBLE", "La copie reçue ne contient pas de dump.sql.");
            }

            BaseDeTravail.Lecture lecture = base.lire(dump);
            String code = dossierDuCode.getFileName().toString();
            ObjectNode copie = JSON.createObjectNode()
                    .put("ecole", identifiant(lecture.nomEcole(), code))
                    .put("nomEcole", lecture.nomEcole());
            copie.set("bilan", JSON.valueToTree(lecture.bilan()));
            copie.put("documentsLaisses", documents)
                    .put("justificatifsLaisses", justificatifs)
                    .put("effaceeLe", LocalDate.now().plusDays(JOURS_DE_CONSERVATION).toString());

            Files.move(recue, dossierDuCode.resolve("copie.zip"), StandardCopyOption.REPLACE_EXISTING);
            JSON.writerWithDefaultPrettyPrinter().writeValue(dossierDuCode.resolve("copie.json").toFile(), copie);
            return copie;
        } finally {
            Files.deleteIfExists(recue);
            Files.deleteIfExists(dump);
        }
    }

    /** Bascule l'école si les chiffres du poste sont ceux de la copie reçue ; sinon 409. */
    private synchronized ObjectNode basculer(HttpExchange echange) throws IOException {
        Path dossierDuCode = dossierDuCode(echange);
        BilanDeLaBase duPoste;
        try {
            duPoste = JSON.treeToValue(ServeurPlateforme.lireJson(echange), BilanDeLaBase.class);
        } catch (IOException | IllegalArgumentException illisible) {
            throw new Refus(400, "Bilan du poste illisible.");
        }
        Path fichierCopie = dossierDuCode.resolve("copie.json");
        if (!Files.isRegularFile(fichierCopie)) {
            throw new Refus(409, "AUCUNE_COPIE", "Aucune copie reçue sous ce code : envoyez d'abord une copie.");
        }
        JsonNode copie = JSON.readTree(fichierCopie.toFile());
        BilanDeLaBase deLaCopie = JSON.treeToValue(copie.get("bilan"), BilanDeLaBase.class);
        if (!duPoste.memesChiffresQue(deLaCopie)) {
            throw new Refus(409, "BILANS_DIFFERENTS", "Les chiffres du poste ne sont pas ceux de la copie "
                    + "reçue (" + ecarts(duPoste, deLaCopie) + ") : envoyez une nouvelle copie avant de basculer.");
        }

        String ecole = copie.path("ecole").asText();
        ObjectNode faite = JSON.createObjectNode()
                .put("ecole", ecole)
                .put("nomEcole", copie.path("nomEcole").asText())
                .put("adresse", adresse + "/ecoles/" + ecole);
        JSON.writerWithDefaultPrettyPrinter().writeValue(dossierDuCode.resolve("bascule.json").toFile(),
                faite.deepCopy().put("basculeLe", Instant.now().toString()));
        return faite;
    }

    /** Les chiffres qui diffèrent, « poste / copie ». */
    private static String ecarts(BilanDeLaBase poste, BilanDeLaBase copie) {
        List<String> ecarts = new ArrayList<>();
        long[][] chiffres = {
                {poste.eleves(), copie.eleves()}, {poste.inscriptions(), copie.inscriptions()},
                {poste.paiements(), copie.paiements()}, {poste.comptesActifs(), copie.comptesActifs()},
                {poste.administrateursActifs(), copie.administrateursActifs()},
                {poste.compteurDesRecus(), copie.compteurDesRecus()},
                {poste.plusGrandRecuEmis(), copie.plusGrandRecuEmis()}};
        String[] noms = {"élèves", "inscriptions", "paiements", "comptes actifs", "administrateurs actifs",
                "compteur des reçus", "plus grand reçu émis"};
        for (int i = 0; i < noms.length; i++) {
            if (chiffres[i][0] != chiffres[i][1]) {
                ecarts.add(noms[i] + " " + chiffres[i][0] + " / " + chiffres[i][1]);
            }
        }
        // Les sommes encaissées se comparent comme le logiciel les compare.
        if (!new BilanDeLaBase(0, 0, 0, 0, poste.encaisseParAnnee(), 0, 0, 0, 0).memesChiffresQue(
                new BilanDeLaBase(0, 0, 0, 0, copie.encaisseParAnnee(), 0, 0, 0, 0))) {
            ecarts.add("sommes encaissées par année");
        }
        return String.join(", ", ecarts);
    }

    /** Le dossier du code présenté : connu et pas encore basculé. */
    private Path dossierDuCode(HttpExchange echange) {
        String code = echange.getRequestHeaders().getFirst(EN_TETE_CODE);
        code = code == null ? "" : code.strip().toUpperCase();
        Path dossierDuCode = dossier.resolve(FORME_CODE.matcher(code).matches() ? code : "_");
        if (!FORME_CODE.matcher(code).matches() || !Files.isDirectory(dossierDuCode)) {
            throw new Refus(403, "CODE_INCONNU", "Code de transfert inconnu de l'édition en ligne.");
        }
        if (Files.exists(dossierDuCode.resolve("bascule.json"))) {
            throw new Refus(409, "DEJA_BASCULEE", "Ce code a déjà servi : l'école est déjà passée en ligne.");
        }
        return dossierDuCode;
    }

    /** L'identifiant de l'école en ligne : son nom sans accents ni espaces, puis le début du code. */
    private static String identifiant(String nomEcole, String code) {
        String nom = Normalizer.normalize(nomEcole, Normalizer.Form.NFD).replaceAll("\\p{M}", "")
                .toLowerCase().replaceAll("[^a-z0-9]+", "-").replaceAll("^-|-$", "");
        nom = nom.isEmpty() ? "ecole" : nom.substring(0, Math.min(40, nom.length()));
        return nom + "-" + code.substring(0, 4).toLowerCase();
    }

    /** La page de l'école basculée, à l'adresse rendue par la bascule. */
    private void pageDeLEcole(HttpExchange echange, String ecole) throws IOException {
        try (Stream<Path> codes = Files.isDirectory(dossier) ? Files.list(dossier) : Stream.empty()) {
            for (Path dossierDuCode : codes.toList()) {
                Path bascule = dossierDuCode.resolve("bascule.json");
                if (Files.isRegularFile(bascule) && JSON.readTree(bascule.toFile()).path("ecole").asText().equals(ecole)) {
                    JsonNode copie = JSON.readTree(dossierDuCode.resolve("copie.json").toFile());
                    ServeurPlateforme.repondreTexte(echange, 200, "text/html; charset=utf-8",
                            "<!DOCTYPE html><html lang=\"fr\"><head><meta charset=\"utf-8\"><title>"
                            + ServeurPlateforme.html(copie.path("nomEcole").asText()) + "</title></head><body>"
                            + "<h1>" + ServeurPlateforme.html(copie.path("nomEcole").asText()) + "</h1>"
                            + "<p>École passée en ligne sur la plateforme de remplacement (locale) : "
                            + copie.path("bilan").path("eleves").asLong() + " élève(s), "
                            + copie.path("bilan").path("paiements").asLong() + " paiement(s).</p>"
                            + "</body></html>");
                    return;
                }
            }
        }
        throw new Refus(404, "Aucune école « " + ecole + " » en ligne ici.");
    }
}
