package com.telbeVo.utils;

import java.nio.file.Path;

/**
 * Emplacement du dossier des journaux de l'application : dans le dossier
 * applicatif du profil ({@code %APPDATA%}) quand il est défini, sinon dans
 * {@code $HOME/.gestionEcole/logs}.
 */
public final class CheminJournaux {

    private static final String NOM_DOSSIER_WINDOWS = "GestionEcole";

    private static final String NOM_DOSSIER_AUTRE = ".gestionEcole";

    private static final String SOUS_DOSSIER_LOGS = "logs";

    private CheminJournaux() {
    }

    /**
     * Dossier des journaux.
     *
     * @return le chemin complet du dossier des journaux ({@code %APPDATA%\GestionEcole\logs}
     * sous Windows, {@code ~/.gestionEcole/logs} ailleurs), jamais {@code null}
     */
    public static Path getDossierJournaux() {
        // This mirrors the profile-folder rule in CheminDocumentsProfil, so logs sit under the
        // same folder. Change both together. The directory is not created here.
        String appData = System.getenv("APPDATA");
        if (appData != null && !appData.isBlank()) {
            return Path.of(appData, NOM_DOSSIER_WINDOWS, SOUS_DOSSIER_LOGS);
        }
        return Path.of(System.getProperty("user.home"), NOM_DOSSIER_AUTRE, SOUS_DOSSIER_LOGS);
    }
}
