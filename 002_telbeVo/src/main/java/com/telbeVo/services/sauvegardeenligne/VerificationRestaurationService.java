package com.telbeVo.services.sauvegardeenligne;

import com.telbeVo.services.SauvegardeService;
import com.telbeVo.utils.DBConnexion;
import com.telbeVo.utils.MigrationRunner;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Prouve qu'une sauvegarde est <b>restaurable</b>, en la restaurant vraiment.
 *
 * <p>La sauvegarde en ligne la plus récente est téléchargée et déchiffrée, son dump rechargé dans
 * une base jetable, puis les migrations y sont rejouées par le même {@link MigrationRunner} que
 * celui du démarrage. La base vivante n'est pas touchée.
 *
 * <p>Le verdict est <b>remonté à l'éditeur</b> après chaque vérification (absorbé et journalisé si
 * le réseau fait défaut), et le rapport porte le <b>volume restauré par table</b> — pour attraper
 * une archive qui revient vide.
 */
public class VerificationRestaurationService {

    private static final Logger logger =
            LoggerFactory.getLogger(VerificationRestaurationService.class);

    /** Nom du dump dans l'archive. */
    private static final String NOM_DUMP = "dump.sql";

    /** Tables à ne pas comparer : la première décrit le schéma lui-même, la seconde le temps qui passe. */
    private static final List<String> TABLES_HORS_METIER = List.of("schema_version", "journal_audit");

    private final RestaurationEnLigneService restauration;
    private final SauvegardeService sauvegardeService;

    public VerificationRestaurationService(String urlPlateforme) {
        this(new RestaurationEnLigneService(urlPlateforme), new SauvegardeService());
    }

    /** Constructeur de test : deux coutures, pas davantage. */
    VerificationRestaurationService(RestaurationEnLigneService restauration,
                                    SauvegardeService sauvegardeService) {
        this.restauration = restauration;
        this.sauvegardeService = sauvegardeService;
    }

    /**
     * La profondeur de la vérification.
     *
     * <p>Les deux vont <b>au bout de la restauration</b> — dump rechargé, migrations rejouées,
     * volumes comparés table par table. Elles ne diffèrent que par les justificatifs.
     */
    public enum Profondeur {

        /** Archive seulement téléchargée et déchiffrée : les justificatifs ne sont pas contrôlés. */
        LEGERE,

        /** Archive entièrement reconstituée, chaque justificatif récupéré et vérifié. */
        COMPLETE
    }

    public enum Verdict {
        /** Déchiffrée, dump rechargé, les migrations passent. */
        SUCCES,
        /** Une étape de la restauration a échoué : la sauvegarde ne mérite pas confiance. */
        ECHEC,
        /** Rien à conclure : poste non serveur, aucune sauvegarde, ou vérification interrompue. */
        IMPOSSIBLE
    }

    /**
     * Comparaison table par table entre la base vivante et la base restaurée.
     *
     * <p>Le résultat attendu est « presque égal ». C'est ainsi que la vérification attrape une
     * archive qui revient <em>vide</em> ou tronquée : les tables existent, les migrations sont
     * vertes, et aucune ligne n'y est.
     *
     * @param vivante  lignes dans la base de l'école au moment de la vérification
     * @param restauree lignes trouvées après avoir rejoué l'archive
     */
    public record Volume(String table, long vivante, long restauree) {

        /**
         * Vrai quand la restauration paraît nettement plus pauvre que la réalité. À signaler, pas à
         * condamner : une sauvegarde peut légitimement dater de quelques jours.
         */
        public boolean meriteUnRegard() {
            // Integer test for restauree / vivante below 0.9, with no division. With vivante 100,
            // restauree 89 gives 890 < 900 and is flagged; restauree 90 gives 900 < 900 and is
            // not. An empty live table is never flagged.
            return vivante > 0 && restauree * 10 < vivante * 9;
        }
    }

    /** Le constat d'un passage, journalisé et remonté à l'éditeur. */
    public record Rapport(Instant date, Verdict verdict, String message, List<Volume> volumes) {

        public Rapport {
            // This defensive copy makes the list unmodifiable; a null list or a null element
            // throws NullPointerException.
            volumes = List.copyOf(volumes);
        }

        static Rapport de(Verdict verdict, String message) {
            return new Rapport(Instant.now(), verdict, message, List.of());
        }
    }

    /** Vérifie la sauvegarde la plus récente, entièrement restaurée, et remonte le constat à l'éditeur. */
    public Rapport verifier(Path dossierDeTravail) {
        return verifier(dossierDeTravail, Profondeur.COMPLETE);
    }

    /**
     * Vérifie la sauvegarde la plus récente à la profondeur donnée, et remonte le constat à
     * l'éditeur.
     */
    public Rapport verifier(Path dossierDeTravail, Profondeur profondeur) {
        Rapport rapport;
        try {
            // Any exception, whether from listing, download, decryption or a refused justificatif,
            // ends as IMPOSSIBLE; ECHEC only comes from the reports built by executer.
            rapport = executer(dossierDeTravail, profondeur);
        } catch (Exception e) {
            logger.error("Vérification par restauration réelle interrompue.", e);
            rapport = Rapport.de(Verdict.IMPOSSIBLE,
                    e.getMessage() == null ? e.getClass().getSimpleName() : e.getMessage());
        }
        // The verdict is logged locally before it is reported, so it is recorded even when the
        // platform cannot be reached.
        journaliser(rapport);
        remonterALEditeur(rapport);
        return rapport;
    }

    /**
     * Pousse le verdict jusqu'à la plateforme. Une panne réseau est seulement journalisée : la
     * vérification ne s'arrête pas pour autant.
     */
    private void remonterALEditeur(Rapport rapport) {
        try {
            restauration.rapporterVerification(rapport.verdict().name(), rapport.message());
        } catch (Exception e) {
            logger.warn("Vérification non remontée à l'éditeur : elle le sera au prochain passage. "
                    + "Le verdict local reste {}.", rapport.verdict(), e);
        }
    }

    private static void journaliser(Rapport rapport) {
        // A switch statement on an enum need not cover every value, so a new Verdict would log
        // nothing until a case is added here.
        switch (rapport.verdict()) {
            case SUCCES -> logger.info("Vérification par restauration réelle : {}", rapport.message());
            case ECHEC ->
                logger.error("SAUVEGARDE NON RESTAURABLE. {}", rapport.message());
            case IMPOSSIBLE -> logger.warn("Vérification impossible : {}", rapport.message());
        }
    }

    // ─── Détail ──────────────────────────────────────────────────────────────

    private Rapport executer(Path dossierDeTravail, Profondeur profondeur) throws IOException {
        // La vérification recharge un dump : elle ne se lance que depuis le poste qui porte la base.
        if (!sauvegardeService.estPosteServeur()) {
            return Rapport.de(Verdict.IMPOSSIBLE,
                    "La vérification se fait depuis le poste serveur, celui qui porte la base.");
        }
        // This is only reached on the server workstation, so other workstations never call the
        // platform.
        List<RestaurationEnLigneService.ArchiveEnLigne> archives = restauration.lister();
        if (archives.isEmpty()) {
            return Rapport.de(Verdict.IMPOSSIBLE, "Aucune sauvegarde en ligne à vérifier.");
        }
        RestaurationEnLigneService.ArchiveEnLigne plusRecente = archives.stream()
                .max(Comparator.comparing(RestaurationEnLigneService.ArchiveEnLigne::date))
                .orElseThrow();
        Files.createDirectories(dossierDeTravail);

        // LÉGÈRE s'arrête au déchiffrage ; COMPLÈTE reconstitue tout, justificatifs compris.
        Path archive = profondeur == Profondeur.COMPLETE
                ? restauration.reconstituer(plusRecente, dossierDeTravail)
                : restauration.telechargerEtDechiffrer(plusRecente, dossierDeTravail);
        // The clear archive is deleted whatever the outcome, once the dump has been extracted from
        // it.
        try {
            return restaurerEtComparer(archive, dossierDeTravail, plusRecente, profondeur);
        } finally {
            // Une archive ne doit jamais rester en clair derrière l'application.
            Files.deleteIfExists(archive);
        }
    }

    /** Recharge le dump dans une base jetable, rejoue les migrations et compare les volumes. */
    private Rapport restaurerEtComparer(Path archive,
                                        Path dossierDeTravail,
                                        RestaurationEnLigneService.ArchiveEnLigne origine,
                                        Profondeur profondeur)
            throws IOException {
        // The dump is copied under a fixed name, replacing any leftover from an earlier run in the
        // same folder.
        Path dump = extraireLeDump(archive, dossierDeTravail);
        if (dump == null) {
            return Rapport.de(Verdict.ECHEC,
                    "L'archive du " + origine.date() + " ne contient pas de dump.sql.");
        }
        // The disposable base is closed before the finally below removes the dump.
        try (BaseJetable base = BaseJetable.creer()) {
            try {
                // Any reload failure counts against the backup itself, hence ECHEC rather than
                // IMPOSSIBLE.
                sauvegardeService.appliquerDumpDansUneBase(dump, base.nom());
            } catch (RuntimeException | IOException e) {
                return Rapport.de(Verdict.ECHEC, "Le dump de l'archive du " + origine.date()
                        + " ne se recharge pas : " + e.getMessage());
            }

            try (Connection essai = base.connecter()) {
                // Les migrations doivent se rejouer sur la base restaurée, avec le runner du démarrage.
                try {
                    MigrationRunner.executer(essai);
                } catch (RuntimeException e) {
                    return Rapport.de(Verdict.ECHEC, "Les migrations ne se rejouent pas sur l'archive du "
                            + origine.date() + " : " + e.getMessage());
                }
                List<Volume> volumes = comparerLesVolumes(essai);
                return conclure(origine, volumes, profondeur);
            } catch (SQLException e) {
                // Connection or counting failures on the trial base become an IOException, which
                // verifier turns into IMPOSSIBLE.
                throw new IOException("Base d'essai injoignable après restauration.", e);
            }
        } finally {
            Files.deleteIfExists(dump);
        }
    }

    /**
     * Décide du constat à partir des volumes mesurés.
     *
     * <p>Un dump peut se recharger parfaitement et ne rien contenir. Si la vivante contient des
     * lignes et que l'essai en est privé, la vérification échoue.
     */
    static Rapport conclure(RestaurationEnLigneService.ArchiveEnLigne origine,
                            List<Volume> volumes,
                            Profondeur profondeur) {
        // With no live counts (live base unreachable), every vivante is 0, so this check cannot
        // give ECHEC; an empty volume list also ends in SUCCES.
        boolean baseVivanteHabitee = volumes.stream().anyMatch(v -> v.vivante() > 0);
        boolean archiveHabitee = volumes.stream().anyMatch(v -> v.restauree() > 0);
        if (baseVivanteHabitee && !archiveHabitee) {
            return new Rapport(Instant.now(), Verdict.ECHEC,
                    "L'archive du " + origine.date()
                            + " se restaure, mais ne contient aucune donnée alors que la base de l'école en contient.",
                    volumes);
        }
        // Flagged tables only change the message; the verdict stays SUCCES.
        long aRegarder = volumes.stream().filter(Volume::meriteUnRegard).count();
        String message = "Archive du " + origine.date() + (profondeur == Profondeur.COMPLETE
                ? " restaurée entière, justificatifs compris." : " restaurée (dump et migrations ; justificatifs non contrôlés).")
                + (aRegarder > 0 ? " " + aRegarder
                        + " table(s) nettement moins fournie(s) qu'aujourd'hui — normal si la sauvegarde date." : "");
        return new Rapport(Instant.now(), Verdict.SUCCES, message, volumes);
    }

    /** Nombre de lignes par table, de l'essai puis de la vivante. */
    private static List<Volume> comparerLesVolumes(Connection essai) throws SQLException {
        // Tables are listed from the restored base, and live counts are taken only for those
        // names, so a table present only in the live base does not appear.
        Map<String, Long> restaurees = compter(essai, tables(essai));
        Map<String, Long> vivantes = new LinkedHashMap<>();
        try (Connection vivante = DBConnexion.getConnection()) {
            vivantes.putAll(compter(vivante, restaurees.keySet().stream().toList()));
        } catch (SQLException e) {
            // Sans la base vivante on perd la comparaison, pas le verdict : l'essai a rejoué.
            logger.warn("Base vivante injoignable : comparaison des volumes partielle.", e);
        }
        List<Volume> volumes = new ArrayList<>();
        // A table missing from the live counts is shown with 0 live rows.
        restaurees.forEach((table, nombre) -> volumes.add(
                new Volume(table, vivantes.getOrDefault(table, 0L), nombre)));
        return volumes;
    }

    private static List<String> tables(Connection connexion) throws SQLException {
        List<String> tables = new ArrayList<>();
        // Only plain tables of the connection's catalog are listed; views are ignored.
        try (ResultSet resultat = connexion.getMetaData()
                .getTables(connexion.getCatalog(), null, "%", new String[] {"TABLE"})) {
            while (resultat.next()) {
                String nom = resultat.getString("TABLE_NAME");
                // The comparison is in lower case, so excluded names match whatever case the
                // metadata returns.
                if (!TABLES_HORS_METIER.contains(nom.toLowerCase())) {
                    tables.add(nom);
                }
            }
        }
        return tables;
    }

    /** Compte les lignes de chaque table ; une table qu'on ne peut pas compter vaut zéro. */
    private static Map<String, Long> compter(Connection connexion, List<String> tables)
            throws SQLException {
        Map<String, Long> comptes = new LinkedHashMap<>();
        for (String table : tables) {
            // Le nom vient des métadonnées, mais on ne concatène rien qu'on n'ait contrôlé.
            if (!table.matches("[A-Za-z0-9_]+")) {
                logger.warn("Table « {} » ignorée : nom hors convention.", table);
                continue;
            }
            try (Statement statement = connexion.createStatement();
                    ResultSet resultat = statement.executeQuery(
                            "SELECT COUNT(*) FROM `" + table + "`")) {
                // COUNT(*) returns one row; the 0 fallback only covers an empty result.
                comptes.put(table, resultat.next() ? resultat.getLong(1) : 0L);
            } catch (SQLException e) {
                logger.debug("Table {} non comptée.", table, e);
                // A count failure is recorded as 0, which on the restored side reads like an empty
                // table.
                comptes.put(table, 0L);
            }
        }
        return comptes;
    }

    private static Path extraireLeDump(Path archive, Path dossier) throws IOException {
        try (ZipFile zip = new ZipFile(archive.toFile())) {
            ZipEntry entree = zip.getEntry(NOM_DUMP);
            // Null tells the caller the archive has no dump, which it reports as ECHEC.
            if (entree == null) return null;
            Path dump = dossier.resolve("verification-dump.sql");
            try (InputStream contenu = zip.getInputStream(entree)) {
                Files.copy(contenu, dump, StandardCopyOption.REPLACE_EXISTING);
            }
            return dump;
        }
    }

}
