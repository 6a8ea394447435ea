package com.telbeVo.utils;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Comparator;
import java.util.List;
import java.util.stream.Stream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Déplace les documents générés de l'ancien dossier vers le nouveau, sans bloquer
 * l'ouverture de l'application. Le transfert s'arrête au premier échec ; les fichiers
 * restants demeurent dans l'ancien dossier.
 */
public final class DeplacementDocumentsGeneres {
    private static final Logger logger = LoggerFactory.getLogger(DeplacementDocumentsGeneres.class);

    private DeplacementDocumentsGeneres() {}

    /** Passe l'I/O hors du fil de l'interface graphique via un fil démon nommé. */
    public static void lancerEnArrierePlan() {
        Thread fil = new Thread(
            () -> deplacer(CheminDocumentsProfil.getAncienDossierDocumentsGeneres(),
                           CheminDocumentsProfil.getDossierDocumentsGeneres()),
            "deplacement-documents-generes");
        fil.setDaemon(true);
        fil.start();
    }

    /**
     * Déplace chaque fichier de l'ancien dossier vers sa destination en conservant la structure
     * interne. Ne remplace jamais une destination existante et ne supprime que des dossiers
     * vides. S'arrête au premier échec.
     *
     * @param ancien  ancien dossier
     * @param nouveau dossier de destination
     * @return nombre de fichiers déplacés
     */
    static int deplacer(Path ancien, Path nouveau) {
        // A missing old folder gives 0, with no log.
        if (!Files.isDirectory(ancien)) return 0;
        int deplaces = 0;
        try (Stream<Path> parcours = Files.walk(ancien)) {
            // The file list is built before any move, so the walk never sees files being moved.
            List<Path> fichiers = parcours.filter(Files::isRegularFile).toList();
            for (Path fichier : fichiers) {
                // Resolving the relative path as a string lets the two folders live on different
                // file system providers.
                Path cible = nouveau.resolve(ancien.relativize(fichier).toString());
                // A file whose target exists stays put. Its folder is then not empty and survives
                // the cleanup.
                if (Files.exists(cible)) continue;
                Files.createDirectories(cible.getParent());
                // Without options, a target created meanwhile makes the move fail and stops the
                // transfer.
                Files.move(fichier, cible);
                deplaces++;
            }
            // This runs only after every file was handled, and it removes the old root too if it
            // ends up empty.
            supprimerLesDossiersVides(ancien);
        } catch (IOException | UncheckedIOException | SecurityException e) {
            logger.warn("Déplacement des documents générés interrompu après {} fichier(s) ; le reste demeure dans {}.", deplaces, ancien, e);
            return deplaces;
        }
        if (deplaces > 0) {
            logger.info("{} document(s) déplacé(s) de {} vers {}.", deplaces, ancien, nouveau);
        }
        return deplaces;
    }

    /** Remonte dans l'ordre inverse afin de supprimer les sous-dossiers devenus vides. */
    private static void supprimerLesDossiersVides(Path racine) throws IOException {
        try (Stream<Path> parcours = Files.walk(racine)) {
            for (Path dossier : parcours.filter(Files::isDirectory)
                                        .sorted(Comparator.reverseOrder()).toList()) {
                try (Stream<Path> contenu = Files.list(dossier)) {
                    if (contenu.findAny().isEmpty()) Files.delete(dossier);
                }
            }
        }
    }
}
