package com.telbeVo.services.licence;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * La version majeure de l'application en cours d'exécution, lue dans le manifeste du
 * jar.
 *
 * <p>Son absence signifie que l'application tourne sans jar assemblé — depuis un IDE,
 * ou en exécutant les classes directement.</p>
 */
public final class VersionApplication {

    private static final Logger logger = LoggerFactory.getLogger(VersionApplication.class);

    /** Version absente ou ininterprétable. */
    public static final int VERSION_INCONNUE = -1;

    private VersionApplication() {
    }

    /**
     * Version majeure de cette installation, ou {@value #VERSION_INCONNUE}.
     *
     * @return le {@code X} de la version {@code X.Y.Z}, ou {@value #VERSION_INCONNUE}
     *         si le jar n'en annonce aucune lisible
     */
    public static int majeureCourante() {
        String version = courante();
        if (version == null) {
            return VERSION_INCONNUE;
        }
        return extraireMajeure(version);
    }

    /**
     * La chaîne de version exacte lue dans le manifeste.
     *
     * @return la version, ou {@code null} si le jar n'en annonce aucune
     */
    public static String courante() {
        // getPackage can be null, and the manifest's Implementation-Version is absent when running
        // outside a packaged jar. Both cases give null.
        String version = VersionApplication.class.getPackage() != null
                ? VersionApplication.class.getPackage().getImplementationVersion()
                : null;
        // A blank version is treated as absent, so callers only ever see null or a non-blank
        // string.
        if (version == null || version.isBlank()) {
            logger.debug("Aucune version dans le manifeste : exécution hors jar assemblé.");
            return null;
        }
        return version;
    }

    /**
     * Extrait le {@code X} d'une version {@code X.Y.Z}.
     *
     * <p>Seule la tête numérique compte : {@code 1.4.2}, {@code 1.0.0-rc.1} et
     * {@code 1_brouillon} livrent tous le niveau {@code 1}.</p>
     *
     * @param version chaîne de version interprétée de l'artefact
     * @return le niveau majeur, ou {@value #VERSION_INCONNUE} si la version ne
     *         commence pas par un nombre
     */
    static int extraireMajeure(String version) {
        if (version == null || version.isBlank()) {
            return VERSION_INCONNUE;
        }
        int fin = 0;
        // Only the leading digits are read. "12.3.0" stops at the dot with fin at 2, giving 12.
        // "v1.2" gives fin 0.
        while (fin < version.length() && Character.isDigit(version.charAt(fin))) {
            fin++;
        }
        if (fin == 0) {
            logger.warn("Version applicative illisible dans le manifeste : « {} ».", version);
            return VERSION_INCONNUE;
        }
        try {
            // Leading zeros are accepted, so "007" gives 7. A numeric head too long for an int,
            // such as "99999999999.1", throws here and yields VERSION_INCONNUE.
            return Integer.parseInt(version.substring(0, fin));
        } catch (NumberFormatException e) {
            logger.warn("Version applicative hors bornes dans le manifeste : « {} ».", version);
            return VERSION_INCONNUE;
        }
    }
}
