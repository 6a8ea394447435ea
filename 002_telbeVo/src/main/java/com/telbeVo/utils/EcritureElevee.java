/*
 * Writes text to a file that needs administrator rights. The text goes first to a temp file, and
 * an elevated PowerShell then moves it into place. ecrire stages the text and calls
 * lancerSousElevation, which runs an unelevated launcher script that starts an elevated copy of
 * PowerShell through RunAs, waits for it, and returns its exit code. A refusal, a timeout, an I/O
 * error or an interruption becomes a RefusException carrying a message for the user. The temp file
 * is removed in the finally block, whatever the outcome.
 */
package com.telbeVo.utils;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Base64;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class EcritureElevee {

    private static final Logger logger = LoggerFactory.getLogger(EcritureElevee.class);

    /**
     * Time the user has to answer the Windows elevation prompt before the launcher process is
     * killed.
     */
    private static final int DELAI_ELEVATION_MINUTES = 3;

    private EcritureElevee() {}

    /**
     * Unchecked exception whose message is written to be shown to the user as it is.
     */
    public static class RefusException extends RuntimeException {

        public RefusException(String message) {
            super(message);
        }

        public RefusException(String message, Throwable cause) {
            super(message, cause);
        }
    }

    public static void ecrire(Path destination, String contenu) {
        Path temporaire = null;
        try {
            temporaire = Files.createTempFile("GestionEcole-amorce-", ".properties");
            // Written in ISO-8859-1, the encoding that Properties.load(InputStream) expects for a
            // .properties file.
            Files.writeString(temporaire, contenu, StandardCharsets.ISO_8859_1);
            int code = lancerSousElevation(temporaire, destination);
            // A non-zero code means the elevated script failed or the launcher could not start it,
            // for example when the prompt is declined.
            if (code != 0) {
                throw new RefusException(
                        "Windows n'a pas autorisé l'enregistrement sur ce poste.\n\n"
                        + "Relancez le raccordement et répondez « Oui » à la question de Windows.");
            }
            // Exit code 0 is not enough on its own: the destination must also exist as a regular
            // file afterwards.
            if (!Files.isRegularFile(destination)) {
                throw new RefusException(
                        "Les informations de connexion n'ont pas pu être enregistrées sur ce poste.\n\n"
                        + "Relancez le raccordement. Si cela se reproduit, ce poste est peut-être "
                        + "administré à distance et n'autorise pas ce genre de modification.");
            }
        } catch (IOException e) {
            throw new RefusException(
                    "Les informations de connexion n'ont pas pu être enregistrées sur ce poste.", e);
        } catch (InterruptedException e) {
            // Sets the interrupt flag again before the exception is turned into an unchecked one,
            // so callers can still see the interruption.
            Thread.currentThread().interrupt();
            throw new RefusException("L'enregistrement a été interrompu.", e);
        } finally {
            // After a successful move the temp path no longer exists, so the delete does nothing;
            // after a failure it removes the staged copy.
            effacer(temporaire);
        }
    }

    private static int lancerSousElevation(Path source, Path destination)
            throws IOException, InterruptedException {
        // Elevated script: stop on the first error, create the parent folder, move the staged file
        // over the destination, drop inherited permissions, then set explicit grants. The exit
        // code of each icacls call is checked because a failing native command does not trigger
        // ErrorActionPreference.
        String commandeElevee = String.join("; ",
                "$ErrorActionPreference = 'Stop'",
                "$destination = " + litteral(destination.toString()),
                "New-Item -ItemType Directory -Force -Path (Split-Path -Parent $destination) | Out-Null",
                "Move-Item -Force -LiteralPath " + litteral(source.toString()) + " -Destination $destination",
                "& icacls.exe $destination /inheritance:r | Out-Null",
                "if ($LASTEXITCODE -ne 0) { exit $LASTEXITCODE }",
                "& icacls.exe $destination /grant:r '*S-1-5-32-544:(F)' '*S-1-5-18:(F)' '*S-1-5-32-545:(R)' | Out-Null",
                "if ($LASTEXITCODE -ne 0) { exit $LASTEXITCODE }");

        // Unelevated outer script: Start-Process -Verb RunAs raises the elevation prompt, and
        // -Wait -PassThru lets it return the elevated process's exit code as its own.
        String lanceur = "$ErrorActionPreference = 'Stop'; "
                + "$p = Start-Process -FilePath 'powershell.exe' -Verb RunAs -WindowStyle Hidden -Wait -PassThru"
                + " -ArgumentList @('-NoProfile','-ExecutionPolicy','Bypass','-EncodedCommand','"
                + encoder(commandeElevee) + "'); exit $p.ExitCode";

        // Both levels use -EncodedCommand, so the paths and quotes inside the scripts need no
        // command-line escaping.
        List<String> commande = List.of(
                "powershell.exe", "-NoProfile", "-ExecutionPolicy", "Bypass",
                "-EncodedCommand", encoder(lanceur));

        Process processus = new ProcessBuilder(commande).redirectErrorStream(true).start();
        // waitFor returns false on timeout; the launcher is then killed and the user is told that
        // no answer came.
        if (!processus.waitFor(DELAI_ELEVATION_MINUTES, TimeUnit.MINUTES)) {
            processus.destroyForcibly();
            throw new RefusException(
                    "La question de Windows est restée sans réponse.\n\n"
                    + "Relancez le raccordement et répondez « Oui ».");
        }
        int code = processus.exitValue();
        logger.info("Écriture élevée terminée avec le code {}.", code);
        return code;
    }

    private static String encoder(String commande) {
        // -EncodedCommand expects Base64 of UTF-16LE text; any other charset would not be read
        // correctly by PowerShell.
        return Base64.getEncoder().encodeToString(commande.getBytes(StandardCharsets.UTF_16LE));
    }

    private static String litteral(String valeur) {
        // A single-quoted PowerShell string expands nothing and escapes a quote by doubling it, so
        // C:\l'ecole becomes 'C:\l''ecole'.
        return "'" + valeur.replace("'", "''") + "'";
    }

    /**
     * Null when createTempFile failed. A failed delete is only logged, so it cannot replace the
     * exception or result of ecrire.
     */
    private static void effacer(Path fichier) {
        if (fichier == null) {
            return;
        }
        try {
            Files.deleteIfExists(fichier);
        } catch (IOException e) {
            logger.warn("Le fichier temporaire d'enrôlement n'a pas pu être effacé : {}", fichier, e);
        }
    }
}
