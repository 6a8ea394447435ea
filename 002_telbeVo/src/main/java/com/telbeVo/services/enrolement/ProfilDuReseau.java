package com.telbeVo.services.enrolement;

import com.telbeVo.utils.ExecuteurProcessus;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Les réseaux de ce poste que Windows classe « publics ».
 *
 * @see ServiceEnrolement
 */
public final class ProfilDuReseau {

    private static final Logger logger =
            LoggerFactory.getLogger(ProfilDuReseau.class);

    private static final long DELAI_SECONDES = 8L;

    /**
     * La question posée à Windows. La sortie est forcée en UTF-8 pour que
     * les noms accentués soient relus correctement.
     */
    static final String COMMANDE =
            "[Console]::OutputEncoding = [Text.Encoding]::UTF8; "
            + "Get-NetConnectionProfile -ErrorAction SilentlyContinue "
            + "| Where-Object { $_.NetworkCategory -eq 'Public' } "
            + "| ForEach-Object { $_.Name }";

    private final ExecuteurProcessus executeur;

    /** Interroge le vrai {@code powershell} de ce poste. */
    public ProfilDuReseau() {
        this(ProcessBuilder::start);
    }

    /**
     * Variante où le lancement du processus est confié à l'exécuteur donné.
     */
    public ProfilDuReseau(ExecuteurProcessus executeur) {
        this.executeur = executeur;
    }

    /**
     * Les réseaux classés publics, dans l'ordre où Windows les donne. Vide
     * hors Windows, en cas d'échec de la commande, et sans réponse dans le
     * délai.
     */
    public List<String> reseauxPublics() {
        if (!System.getProperty("os.name", "").toLowerCase().contains("windows")) {
            return List.of();
        }
        ProcessBuilder constructeur = new ProcessBuilder(
                "powershell.exe", "-NoProfile", "-NonInteractive",
                "-Command", COMMANDE);
        // La sortie d'erreur reste séparée de la liste des noms.
        constructeur.redirectErrorStream(false);
        return interroger(constructeur);
    }

    List<String> interroger(ProcessBuilder constructeur) {
        Process processus = null;
        try {
            processus = executeur.demarrer(constructeur);
            // Rien à transmettre au processus : son entrée est refermée.
            processus.getOutputStream().close();

            if (!processus.waitFor(DELAI_SECONDES, TimeUnit.SECONDS)) {
                logger.warn("Profil réseau : pas de réponse en {} s, aucun "
                        + "avertissement affiché.", DELAI_SECONDES);
                return List.of();
            }
            if (processus.exitValue() != 0) {
                logger.warn("Profil réseau : la commande a rendu le code {}.",
                        processus.exitValue());
                return List.of();
            }
            try (InputStream sortie = processus.getInputStream()) {
                String texte = new String(sortie.readAllBytes(), StandardCharsets.UTF_8);
                return nomsDepuisSortie(texte);
            }
        } catch (IOException e) {
            logger.warn("Profil réseau : question impossible à poser ({}).",
                    e.getMessage());
            return List.of();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            return List.of();
        } finally {
            if (processus != null && processus.isAlive()) {
                processus.destroyForcibly();
            }
        }
    }

    /**
     * Une ligne, un nom. La marque d'ordre des octets et les lignes vides
     * sont ignorées.
     */
    static List<String> nomsDepuisSortie(String sortie) {
        List<String> noms = new ArrayList<>();
        for (String ligne : sortie.replace("\uFEFF", "").split("\r?\n")) {
            String nom = ligne.strip();
            if (!nom.isEmpty()) {
                noms.add(nom);
            }
        }
        return noms;
    }
}
