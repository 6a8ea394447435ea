package com.telbeVo.services.miseajour;

import com.telbeVo.dao.LicenceDAO;
import com.telbeVo.dao.daoImpl.LicenceDAOImpl;
import com.telbeVo.exceptions.ServiceException;
import com.telbeVo.langues.Messages;
import com.telbeVo.models.Licence;
import com.telbeVo.services.SauvegardeService;
import com.telbeVo.services.licence.LicenceService;
import com.telbeVo.services.licence.VersionApplication;

import java.io.IOException;
import java.nio.file.Path;
import java.util.Optional;
import java.util.function.Supplier;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * La recherche et la préparation d'une mise à jour sur le poste serveur.
 *
 * <h2>Ce que cette classe ne fait pas</h2>
 * Elle ne lance rien : elle télécharge et vérifie l'installeur.
 *
 * <h2>Une sauvegarde ou pas d'installeur</h2>
 * Une sauvegarde est faite avant tout téléchargement. Si elle échoue, la mise à
 * jour est refusée.
 */
public class MiseAJourService {

    private static final Logger logger = LoggerFactory.getLogger(MiseAJourService.class);

    private final ClientPlateforme plateforme;
    private final LicenceDAO licenceDAO;
    private final LicenceService licenceService;
    private final SauvegardeService sauvegardeService;

    /** Version applicative, lue à chaque recherche. */
    private final Supplier<String> versionCourante;

    /** @param urlPlateforme adresse de la plateforme d'éditeur */
    public MiseAJourService(String urlPlateforme) {
        // The version supplier is a method reference, so the manifest is read again at every
        // search instead of being fixed at construction.
        this(new ClientPlateforme(urlPlateforme),
                new LicenceDAOImpl(),
                new LicenceService(),
                new SauvegardeService(),
                VersionApplication::courante);
    }

    MiseAJourService(ClientPlateforme plateforme,
                     LicenceDAO licenceDAO,
                     LicenceService licenceService,
                     SauvegardeService sauvegardeService,
                     Supplier<String> versionCourante) {
        this.plateforme = plateforme;
        this.licenceDAO = licenceDAO;
        this.licenceService = licenceService;
        this.sauvegardeService = sauvegardeService;
        this.versionCourante = versionCourante;
    }

    /**
     * Cherche s'il y a une mise à jour disponible.
     *
     * <p>Silencieux : aucune exception ne sort de cette méthode, les échecs ne
     * vont qu'au journal.</p>
     *
     * @return l'annonce de mise à jour, ou vide s'il n'y en a pas ou si la
     *         recherche a échoué
     */
    public Optional<MiseAJourDisponible> chercher() {
        try {
            // Without a stored licence there is no proof to send, so the platform is not
            // contacted.
            LicenceDAO.LigneLicence ligne = licenceDAO.lire();
            if (ligne == null) {
                return Optional.empty();
            }
            String version = versionCourante.get();
            // Outside a packaged jar the version is null, and no request is made.
            if (version == null) {
                logger.debug("Version applicative indéterminée : aucune vérification de mise à jour.");
                return Optional.empty();
            }
            // The kid comes from the active licence, not from the stored row. Any failure while
            // loading it is absorbed by the catch, like the rest.
            String kid = licenceService.chargerLicenceActive().kid();
            return plateforme.verifier(ligne.chargeBase64(), ligne.signatureBase64(), kid, version);
        } catch (Exception e) {
            logger.debug("Vérification de mise à jour abandonnée sans conséquence.", e);
            return Optional.empty();
        }
    }

    /**
     * Sauvegarde, puis télécharge et vérifie l'installeur.
     *
     * <h3>Prérequis</h3>
     * <ul>
     *   <li>être sur le poste serveur ;</li>
     *   <li>une sauvegarde préalable réussie ;</li>
     *   <li>une licence enregistrée.</li>
     * </ul>
     *
     * @param miseAJour             version à télécharger
     * @param dossierTelechargement dossier où placer l'installeur
     * @return le fichier téléchargé et vérifié
     */
    public Path preparer(MiseAJourDisponible miseAJour, Path dossierTelechargement) {
        // This is checked first, so a client workstation never triggers a backup.
        exigerLePosteServeur();

        // The backup runs before the licence is read, so it is made even when preparation then
        // stops for lack of a licence. A failed backup stops everything before any download.
        Path archive = sauvegarderOuRefuser(miseAJour);
        logger.info("Sauvegarde préalable à la mise à jour {} : {}", miseAJour.version(), archive);

        LicenceDAO.LigneLicence ligne = licenceDAO.lire();
        if (ligne == null) {
            throw new ServiceException(Messages.texte("service.miseAJour.aucuneLicence"));
        }

        Licence licence = licenceService.chargerLicenceActive();

        // The announced file name goes through nomDeFichierSur before being resolved against the
        // download folder.
        Path destination = dossierTelechargement.resolve(nomDeFichierSur(miseAJour));

        try {
            return plateforme.telecharger(miseAJour,
                    ligne.chargeBase64(),
                    ligne.signatureBase64(),
                    licence.kid(),
                    destination);
        } catch (IOException e) {
            // The IOException message is kept as the user-facing text, including the explanation
            // for a hash mismatch.
            throw new ServiceException(e.getMessage(), e);
        }
    }

    /**
     * Nom de fichier sûr pour l'installeur.
     *
     * <p>Le nom annoncé vient du réseau : seul son dernier segment est gardé, pour
     * qu'il ne puisse pas provoquer une écriture hors de {@code dossierTelechargement}.
     * S'il est vide, {@code .} ou {@code ..}, le nom devient
     * {@code GestionEcole-<version>.msi}.</p>
     */
    private static String nomDeFichierSur(MiseAJourDisponible miseAJour) {
        String annonce = miseAJour.nomFichier() == null ? "" : miseAJour.nomFichier().strip();
        // Backslashes are turned into slashes first so that Windows separators also split.
        // "..\x.msi" and "a/b/x.msi" both give "x.msi".
        String dernierSegment = annonce.replace('\\', '/');
        int barre = dernierSegment.lastIndexOf('/');
        if (barre >= 0) {
            dernierSegment = dernierSegment.substring(barre + 1);
        }
        // "dir/" leaves an empty last segment, so, like "." and "..", it falls back to the
        // generated name. For version 2.1.0 that name is "GestionEcole-2.1.0.msi".
        if (dernierSegment.isBlank() || dernierSegment.equals(".") || dernierSegment.equals("..")) {
            return "GestionEcole-" + miseAJour.version() + ".msi";
        }
        return dernierSegment;
    }

    private void exigerLePosteServeur() {
        if (!sauvegardeService.estPosteServeur()) {
            throw new ServiceException(Messages.texte("service.miseAJour.horsPosteServeur"));
        }
    }

    private Path sauvegarderOuRefuser(MiseAJourDisponible miseAJour) {
        try {
            return sauvegardeService.sauvegarder();
        } catch (IOException | RuntimeException e) {
            logger.error("Sauvegarde préalable impossible : mise à jour {} refusée.",
                    miseAJour.version(), e);
            throw new ServiceException(Messages.texte("service.miseAJour.sauvegardePrealableEchouee",
                    e.getMessage()), e);
        }
    }
}
