package com.telbeVo.utils;

import java.io.IOException;
import java.io.InputStream;
import java.io.StringWriter;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Optional;
import java.util.Properties;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * L'amorce : ce que le poste sait sur la base avant que l'assistant de première
 * configuration n'ait été lancé sous une session. Elle reprend ce que l'assistant
 * demande : hôte, port, nom de la base, utilisateur, mot de passe, et le dossier des
 * outils de sauvegarde.
 *
 * <p>Le fichier est commun au poste ({@code ProgramData} sous Windows, {@code /etc}
 * ailleurs), et non rangé dans le profil d'un utilisateur.
 *
 * <p>Il contient un mot de passe.
 */
public final class AmorceInstallation {

    private static final Logger logger = LoggerFactory.getLogger(AmorceInstallation.class);

    private static final String NOM_DOSSIER = "GestionEcole";

    private static final String NOM_FICHIER = "amorce.properties";

    private static final String CLE_HOTE = "db.host";

    private static final String CLE_PORT = "db.port";

    private static final String CLE_NOM_BASE = "db.name";

    private static final String CLE_UTILISATEUR = "db.user";

    private static final String CLE_MOT_DE_PASSE = "db.password";

    private static final String CLE_CHEMIN_OUTILS = "mysqldump.chemin";

    /**
     * Propriété système permettant de déplacer le fichier, par exemple pour ne pas
     * écrire sous un {@code /etc} réel.
     */
    public static final String PROPRIETE_CHEMIN = "gestionEcole.amorce";

    private AmorceInstallation() {
        // Classe utilitaire
    }

    /**
     * Ce que l'amorce sait.
     *
     * @param cheminOutils le dossier des outils MySQL, ou vide s'il n'est pas connu
     */
    public record Amorce(String hote, String port, String nomBase, String utilisateur, String motDePasse,
        String cheminOutils) {

        /**
         * Constructeur court, sans dossier des outils : celui-ci vaut alors la chaîne vide.
         */
        public Amorce(String hote, String port, String nomBase, String utilisateur, String motDePasse) {
            // Using "" rather than null keeps cheminOutils non-null for the blank checks when
            // writing.
            this(hote, port, nomBase, utilisateur, motDePasse, "");
        }
    }

    /**
     * Ce qui écrit l'amorce après le raccordement. Passé en paramètre pour pouvoir
     * remplacer l'écriture réelle.
     */
    @FunctionalInterface
    public interface Ecrivain {
        /**
         * No checked exception is declared, so an implementation must wrap its I/O failures.
         */
        void ecrire(Path chemin, String contenu);
    }

    /**
     * L'emplacement du fichier pour ce système.
     *
     * @return la surcharge par {@link #PROPRIETE_CHEMIN} si elle est faite, sinon
     *         {@code ProgramData\GestionEcole\amorce.properties} quand {@code ProgramData}
     *         est défini, sinon {@code /etc/GestionEcole/amorce.properties}
     */
    public static Path getCheminFichier() {
        // The system property overrides both the environment and the platform default. A blank
        // value counts as unset, so setting it to spaces falls back to the normal location.
        String surcharge = System.getProperty(PROPRIETE_CHEMIN);
        if (surcharge != null && !surcharge.isBlank()) {
            return Path.of(surcharge);
        }
        // Whether ProgramData is set decides the layout, not the OS name. A non-Windows host that
        // sets it gets the ProgramData path.
        String programData = System.getenv("ProgramData");
        if (programData != null && !programData.isBlank()) {
            return Path.of(programData, NOM_DOSSIER, NOM_FICHIER);
        }
        return Path.of("/etc", NOM_DOSSIER, NOM_FICHIER);
    }

    /**
     * L'amorce telle qu'elle a été déposée, ou rien.
     *
     * <p>Un fichier absent ou illisible n'est pas fatal : l'assistant utilise alors ses
     * valeurs par défaut, et le journal le signale.
     */
    public static Optional<Amorce> lire() {
        return lire(getCheminFichier());
    }

    /**
     * Une amorce qui ne nomme ni base ni utilisateur est ignorée.
     */
    static Optional<Amorce> lire(Path fichier) {
        // A directory or a missing path gives the same outcome. This is logged at info, not warn,
        // because a fresh secondary post has no file yet.
        if (!Files.isRegularFile(fichier)) {
            logger.info("Aucune amorce d'installation en {} : l'assistant utilisera ses "
                + "valeurs par défaut. Sur un poste principal, c'est le signe que "
                + "l'installation de la base n'a rien déposé.", fichier);
            return Optional.empty();
        }
        Properties proprietes = new Properties();
        try (InputStream flux = Files.newInputStream(fichier)) {
            proprietes.load(flux);
        } catch (IOException | IllegalArgumentException e) {
            logger.warn("Amorce d'installation illisible ({}) : l'assistant utilisera ses "
                + "valeurs par défaut.", fichier, e);
            return Optional.empty();
        }
        Amorce amorce = new Amorce(
            valeur(proprietes, CLE_HOTE),
            valeur(proprietes, CLE_PORT),
            valeur(proprietes, CLE_NOM_BASE),
            valeur(proprietes, CLE_UTILISATEUR),
            valeur(proprietes, CLE_MOT_DE_PASSE),
            valeur(proprietes, CLE_CHEMIN_OUTILS));
        // The file is dropped only when both the base name and the user are empty. Either one
        // alone keeps it, even with an empty host, port or password.
        if (amorce.nomBase().isEmpty() && amorce.utilisateur().isEmpty()) {
            logger.warn("Amorce d'installation sans base ni utilisateur ({}) : ignorée.", fichier);
            return Optional.empty();
        }
        // The password is deliberately absent from this log line and from the one written after
        // enrolment.
        logger.info("Amorce d'installation lue ({}) : base « {} » sur {}:{}, "
            + "utilisateur « {} »." , fichier,
            amorce.nomBase(), amorce.hote(), amorce.port(), amorce.utilisateur());
        return Optional.of(amorce);
    }

    /**
     * A missing key becomes "" and every value is trimmed, the password included. Fields of an
     * Amorce read from a file are therefore never null.
     */
    private static String valeur(Properties proprietes, String cle) {
        String brute = proprietes.getProperty(cle);
        return brute == null ? "" : brute.trim();
    }

    /**
     * Dépose l'amorce après un raccordement qui a réussi. L'écriture passe par
     * {@link EcritureElevee}.
     *
     * @param cheminOutils le dossier des outils MySQL, ou {@code null} ou vide s'il n'est
     *                     pas connu : c'est alors celui de l'amorce qui est repris
     */
    public static void ecrireApresEnrolement(Amorce amorce, String cheminOutils) {
        ecrireApresEnrolement(amorce, cheminOutils, EcritureElevee::ecrire);
    }

    /**
     * The destination is resolved at write time, so the PROPRIETE_CHEMIN override also redirects
     * writes. Any failure surfaces from the Ecrivain as an unchecked exception.
     */
    static void ecrireApresEnrolement(Amorce amorce, String cheminOutils, Ecrivain ecrivain) {
        Path destination = getCheminFichier();
        ecrivain.ecrire(destination, construireContenu(amorce, cheminOutils));
        logger.info("Amorce écrite après raccordement ({}) : base « {} » sur {}:{}, "
            + "utilisateur « {} »." , destination,
            amorce.nomBase(), amorce.hote(), amorce.port(), amorce.utilisateur());
    }

    /**
     * Le contenu du fichier, prêt à être posé.
     *
     * <p>Le dossier des outils passé en paramètre l'emporte ; à défaut, celui de
     * {@link Amorce#cheminOutils()} est repris. Si aucun n'est connu, la clé est absente
     * du fichier.
     */
    static String construireContenu(Amorce amorce, String cheminOutils) {
        Properties proprietes = new Properties();
        // Properties.setProperty rejects null values with a NullPointerException, so these five
        // record fields must be non-null here.
        proprietes.setProperty(CLE_HOTE, amorce.hote());
        proprietes.setProperty(CLE_PORT, amorce.port());
        proprietes.setProperty(CLE_NOM_BASE, amorce.nomBase());
        proprietes.setProperty(CLE_UTILISATEUR, amorce.utilisateur());
        proprietes.setProperty(CLE_MOT_DE_PASSE, amorce.motDePasse());
        // The argument wins only when it is non-blank. If both it and the record's value are
        // blank, the key is left out and a later read yields "".
        String dossier = cheminOutils != null && !cheminOutils.isBlank()
            ? cheminOutils
            : amorce.cheminOutils();
        if (dossier != null && !dossier.isBlank()) {
            proprietes.setProperty(CLE_CHEMIN_OUTILS, dossier);
        }
        StringWriter corps = new StringWriter();
        try {
            // With a null comment, store still writes its own timestamp line. The fixed header
            // below is placed ahead of it, and load skips all lines starting with #.
            proprietes.store(corps, null);
        } catch (IOException e) {
            // Jamais levée en pratique : c'est une écriture en mémoire
            throw new IllegalStateException("Écriture en mémoire impossible.", e);
        }
        return "# Depose par le raccordement de ce poste au poste principal.\n"
            + "# Lu une fois par l'assistant de premiere configuration, sous chaque compte\n"
            + "# Windows du poste. Ne pas supprimer : les sessions pas encore configurees en\n"
            + "# ont besoin. Ne pas modifier a la main.\n"
            + corps;
    }

    /**
     * Le dossier {@code outils-base} à côté du binaire du lanceur jpackage.
     *
     * @return ce dossier, ou {@code null} hors paquet jpackage
     */
    public static String dossierDesOutilsDeSauvegarde() {
        // This property is set only by a jpackage launcher, so it is absent when running from an
        // IDE or a plain java command.
        String lanceur = System.getProperty("jpackage.app-path");
        if (lanceur == null || lanceur.isBlank()) {
            logger.debug("Dossier d'installation inconnu (hors paquet jpackage) : l'amorce "
                + "n'indiquera pas ou trouver mysqldump.");
            return null;
        }
        Path dossier = Path.of(lanceur).getParent();
        // getParent is null when the launcher path is a bare file name. No tools folder is
        // reported in that case.
        return dossier == null ? null : dossier.resolve("outils-base").toString();
    }
}
