/*
 * Finds a MySQL or MariaDB command-line tool by trying sources in a fixed order: folders next to
 * the packaged launcher, the PATH, a list of common Windows install folders, and last a configured
 * folder or file. The first hit wins, so the configured path is used only when no earlier source
 * has the tool. Process launching goes through ExecuteurProcessus and the folder list can be
 * replaced, so the lookup can run without starting real processes or checking real install
 * folders.
 */
package com.telbeVo.utils;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.InvalidPathException;
import java.nio.file.Path;
import java.util.List;
import java.util.Optional;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class LocalisateurExecutableMysql {

    private static final Logger logger = LoggerFactory.getLogger(LocalisateurExecutableMysql.class);

    /**
     * Checked in this order, and the first folder that contains the tool is used.
     */
    private static final String[] DOSSIERS_BIN_WINDOWS_USUELS = {
            "C:\\Program Files\\MariaDB 11.4\\bin",
            "C:\\Program Files\\MariaDB 10.11\\bin",
            "C:\\Program Files\\MariaDB 10.6\\bin",
            "C:\\Program Files\\MySQL\\MySQL Server 8.4\\bin",
            "C:\\Program Files\\MySQL\\MySQL Server 8.0\\bin",
            "C:\\Program Files\\MySQL\\MySQL Server 5.7\\bin",
            "C:\\Program Files (x86)\\MySQL\\MySQL Server 8.0\\bin",
            "C:\\xampp\\mysql\\bin",
            "C:\\wamp64\\bin\\mysql\\mysql8.0.31\\bin"
    };

    private final ExecuteurProcessus executeurProcessus;

    /**
     * Copied in the constructor, so later changes to the caller's array have no effect.
     */
    private final String[] dossiersUsuels;

    /**
     * System property that jpackage launchers set to the launcher's path; when it is absent, the
     * package folders are skipped.
     */
    static final String PROPRIETE_LANCEUR = "jpackage.app-path";

    /**
     * Returns a copy, so callers cannot change the shared default list.
     */
    static String[] dossiersUsuelsParDefaut() {
        return DOSSIERS_BIN_WINDOWS_USUELS.clone();
    }

    public LocalisateurExecutableMysql() {
        this(ProcessBuilder::start, DOSSIERS_BIN_WINDOWS_USUELS);
    }

    public LocalisateurExecutableMysql(ExecuteurProcessus executeurProcessus) {
        this(executeurProcessus, DOSSIERS_BIN_WINDOWS_USUELS);
    }

    public LocalisateurExecutableMysql(ExecuteurProcessus executeurProcessus, String[] dossiersUsuels) {
        this.executeurProcessus = executeurProcessus;
        this.dossiersUsuels = dossiersUsuels.clone();
    }

    /**
     * Variant with an empty folder list, so the usual install folders are skipped.
     */
    static LocalisateurExecutableMysql sansDossiersUsuels(ExecuteurProcessus executeurProcessus) {
        return new LocalisateurExecutableMysql(executeurProcessus, new String[0]);
    }

    static List<Path> dossiersDuPaquet(String cheminLanceur) {
        if (cheminLanceur == null || cheminLanceur.isBlank()) {
            return List.of();
        }
        Path dossier;
        try {
            // getParent of a bare file name is null; that case is handled below.
            dossier = Path.of(cheminLanceur).getParent();
        } catch (InvalidPathException e) {
            logger.warn("Chemin de lanceur illisible ({}) : les outils du paquet ne seront pas cherchés.",
                    cheminLanceur, e);
            return List.of();
        }
        if (dossier == null) {
            return List.of();
        }
        // Example: a launcher at C:\App\app.exe gives C:\App\mariadb\bin and then
        // C:\App\outils-base.
        return List.of(
                dossier.resolve("mariadb").resolve("bin"),
                dossier.resolve("outils-base"));
    }

    public Optional<Path> localiser(String nomExecutable, String cheminConfigureExplicite) {
        for (Path candidat : dossiersDuPaquet(System.getProperty(PROPRIETE_LANCEUR))) {
            // ".exe" is always added, so this step and the usual-folder step only find Windows
            // executables.
            Path outil = candidat.resolve(nomExecutable + ".exe");
            if (Files.isRegularFile(outil)) {
                return Optional.of(outil);
            }
        }

        // A hit on the PATH returns the bare name, not an absolute path, and leaves the operating
        // system to resolve it at launch.
        Optional<Path> surLePath = rechercherSurLePath(nomExecutable);
        if (surLePath.isPresent()) {
            return surLePath;
        }

        for (String dossier : dossiersUsuels) {
            Path candidat = Path.of(dossier, nomExecutable + ".exe");
            if (Files.isRegularFile(candidat)) {
                return Optional.of(candidat);
            }
        }

        // The configured path is consulted last, even when it is set.
        if (cheminConfigureExplicite != null && !cheminConfigureExplicite.isBlank()) {
            Path cheminConfigure;
            try {
                cheminConfigure = Path.of(cheminConfigureExplicite);
            } catch (InvalidPathException e) {
                logger.warn("Chemin mysqldump/mysql configuré illisible : {}", cheminConfigureExplicite, e);
                return Optional.empty();
            }
            return resoudreCheminConfigure(nomExecutable, cheminConfigure);
        }

        return Optional.empty();
    }

    private Optional<Path> resoudreCheminConfigure(String nomExecutable, Path cheminConfigure) {
        // A configured folder must contain the exact tool name followed by .exe.
        if (Files.isDirectory(cheminConfigure)) {
            Path candidat = cheminConfigure.resolve(nomExecutable + ".exe");
            if (Files.isRegularFile(candidat)) {
                return Optional.of(candidat);
            }
            logger.warn("Dossier d'outils configuré ({}) : '{}' ne s'y trouve pas.",
                    cheminConfigure, nomExecutable);
            return Optional.empty();
        }

        if (Files.isRegularFile(cheminConfigure)) {
            // A configured file that is the other known tool is refused: asking for mysql with
            // mysqldump.exe configured gives empty, while an unlisted name such as client.exe is
            // accepted.
            if (designeUnAutreOutilConnu(nomExecutable, cheminConfigure)) {
                logger.warn("Chemin configuré ({}) : c'est un autre outil que '{}'. "
                                + "Ignoré, sous peine de lancer le mauvais programme.",
                        cheminConfigure, nomExecutable);
                return Optional.empty();
            }
            return Optional.of(cheminConfigure);
        }

        logger.warn("Chemin mysqldump/mysql explicitement configuré introuvable : {}", cheminConfigure);
        return Optional.empty();
    }

    private static boolean designeUnAutreOutilConnu(String nomExecutable, Path fichier) {
        // Only the last extension is removed, so mariadb-dump.exe compares as mariadb-dump; a name
        // whose only dot is the first character is kept whole.
        String nomFichier = fichier.getFileName().toString().toLowerCase();
        int point = nomFichier.lastIndexOf('.');
        String base = point > 0 ? nomFichier.substring(0, point) : nomFichier;

        // Each row pairs a MySQL name with its MariaDB equivalent; either name in a row stands for
        // the same tool.
        String[][] outilsConnus = {
                {"mysqldump", "mariadb-dump"},
                {"mysql", "mariadb"}
        };
        for (String[] alias : outilsConnus) {
            boolean fichierEstCetOutil = alias[0].equals(base) || alias[1].equals(base);
            boolean demandeEstCetOutil = alias[0].equals(nomExecutable) || alias[1].equals(nomExecutable);
            // Example: base "mysql" with request "mysqldump" matches the second row for the file
            // but not for the request, so it returns true.
            if (fichierEstCetOutil && !demandeEstCetOutil) {
                return true;
            }
        }
        return false;
    }

    private Optional<Path> rechercherSurLePath(String nomExecutable) {
        try {
            // Probes with "tool --version"; stderr is merged into stdout, so one stream read
            // drains all output.
            ProcessBuilder builder = new ProcessBuilder(nomExecutable, "--version").redirectErrorStream(true);
            Process processus = executeurProcessus.demarrer(builder);
            // Output is read to the end before waiting, so the child cannot block on a full pipe.
            processus.getInputStream().readAllBytes();
            // The waitFor result and the exit code are ignored: a successful start is enough to
            // report the tool as found.
            processus.waitFor(5, TimeUnit.SECONDS);
            return Optional.of(Path.of(nomExecutable));
        } catch (IOException e) {
            // Le lancement a échoué : l'outil n'est pas sur le PATH
            return Optional.empty();
        } catch (InterruptedException e) {
            // Sets the interrupt flag again so callers can see the interruption, and reports the
            // tool as not found.
            Thread.currentThread().interrupt();
            return Optional.empty();
        }
    }

    /**
     * User-facing text for when localiser returns empty; it does not depend on any instance state.
     */
    public String messageAideIntrouvable(String nomExecutable) {
        return "Impossible de trouver l'outil '" + nomExecutable + "' de MySQL/MariaDB sur ce poste. "
                + "Vérifiez qu'un serveur ou client MySQL/MariaDB est bien installé ici, "
                + "ou contactez votre support technique pour renseigner son emplacement.";
    }
}
