package com.telbeVo.utils;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;

import javax.swing.filechooser.FileSystemView;

/**
 * Chemins locaux de l'application.
 * Un document généré appartient d'abord à l'utilisateur : il se trouve donc
 * dans son dossier Documents. Les justificatifs et sauvegardes restent dans
 * le profil applicatif.
 */
public final class CheminDocumentsProfil {

    private static final String NOM_DOSSIER_WINDOWS = "GestionEcole";

    private static final String NOM_DOSSIER_AUTRE = ".gestionEcole";

    private static final String SOUS_DOSSIER_DOCUMENTS_GENERES = "documents_generes";

    private static final String SOUS_DOSSIER_JUSTIFICATIFS = "justificatifs";

    private static final String SOUS_DOSSIER_SAUVEGARDES = "sauvegardes";

    private CheminDocumentsProfil() {
    }

    /**
     * Dossier reserve aux documents generes par l'application.
     *
     * @return le sous-dossier GestionEcole du dossier Documents de l'utilisateur
     */
    public static Path getDossierDocumentsGeneres() {
        // The folder name has no leading dot on every platform, unlike the profile folder, so it
        // stays visible in Documents.
        return dossierDocumentsDeLUtilisateur().resolve(NOM_DOSSIER_WINDOWS);
    }

    /**
     * Ancien emplacement des documents générés, conservé uniquement pour retrouver
     * les fichiers d'une version antérieure.
     *
     * @return l'ancien dossier des documents générés
     */
    public static Path getAncienDossierDocumentsGeneres() {
        // This points under the profile folder, the same base as justificatifs and sauvegardes.
        return getDossierProfil().resolve(SOUS_DOSSIER_DOCUMENTS_GENERES);
    }

    /**
     * Dossier des documents de l'utilisateur : celui que déclare le système,
     * sinon ~/Documents s'il existe, sinon le dossier personnel.
     */
    static Path dossierDocumentsDeLUtilisateur() {
        try {
            // isDirectory rejects a declared folder that does not exist. Any runtime failure of
            // the file system view falls through to the home-based choice.
            File declare = FileSystemView.getFileSystemView().getDefaultDirectory();
            if (declare != null && declare.isDirectory()) {
                return declare.toPath().toAbsolutePath();
            }
        } catch (RuntimeException ignore) {
            // Une vue disque indisponible : on retombe sur le dossier personnel
        }
        Path accueil = Path.of(System.getProperty("user.home"));
        Path suppose = accueil.resolve("Documents");
        // Nothing is created here. If ~/Documents is absent, generated documents go straight under
        // the home folder.
        return Files.isDirectory(suppose) ? suppose : accueil;
    }

    /**
     * Dossier profil utilisé pour l'archivage des justificatifs.
     *
     * @return le chemin complet du dossier profil réservé aux justificatifs
     */
    public static Path getDossierJustificatifs() {
        return getDossierProfil().resolve(SOUS_DOSSIER_JUSTIFICATIFS);
    }

    /**
     * Dossier local des copies de sauvegarde.
     *
     * @return le dossier des sauvegardes sous le profil ({@code %APPDATA%\GestionEcole} ou
     * {@code ~/.gestionEcole} ailleurs)
     */
    public static Path getDossierSauvegardes() {
        return getDossierProfil().resolve(SOUS_DOSSIER_SAUVEGARDES);
    }

    private static Path getDossierProfil() {
        String appData = System.getenv("APPDATA");
        // A blank APPDATA counts as unset. None of these paths is created here.
        if (appData != null && !appData.isBlank()) {
            return Path.of(appData, NOM_DOSSIER_WINDOWS);
        }
        return Path.of(System.getProperty("user.home"), NOM_DOSSIER_AUTRE);
    }
}
