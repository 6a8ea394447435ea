package com.telbeVo.services;

import com.telbeVo.contexte.Contexte;
import com.telbeVo.dao.ParametresEtablissementDAO;
import com.telbeVo.dao.daoImpl.ParametresEtablissementDAOImpl;
import com.telbeVo.exceptions.ServiceException;
import com.telbeVo.langues.Messages;
import com.telbeVo.models.ParametresEtablissement;

import java.time.LocalDateTime;
import java.util.Set;
import java.util.function.Supplier;

/**
 * Service des coordonnées de l'établissement : normalise, valide et
 * enregistre les données, et sert une lecture mise en cache.
 *
 * <p>L'écriture est réservée aux rôles autorisés sur
 * {@link PermissionService.Ecran#ETABLISSEMENT}.
 *
 * <p>Le logo n'est accepté que s'il s'agit d'une image reconnue
 * (en‑têtes binaires).
 *
 * <p>Le cache mémoire expire au bout de {@code DUREE_CACHE_MS} et est
 * oublié dès qu'on enregistre les paramètres.
 */
public class ParametresEtablissementService {

    /** Taille maximale acceptée pour le logo : 2 Mio. */
    static final int TAILLE_MAX_LOGO_OCTETS = 2 * 1024 * 1024;

    /** Durée pendant laquelle la lecture est servie depuis la mémoire. */
    private static final long DUREE_CACHE_MS = 60_000L;

    /**
     * Contenu mémoire tenu dans `Contexte.ecole()` (par école). `cache`
     * passe à null dès que le cache est invalidé explicitement.
     */
    private static final class Memoire {
        /**
         * Volatile so the unlocked fast path in charger can read both fields without taking the
         * lock.
         */
        private volatile ParametresEtablissement cache;
        private volatile long horodatage;
    }

    /**
     * charger and invaliderCache both lock this instance, so they must both obtain it through this
     * method.
     */
    private static Memoire memoire() {
        return Contexte.ecole().etat(Memoire.class, Memoire::new);
    }

    private final ParametresEtablissementDAO parametresDAO;
    private final Supplier<Set<String>> fournisseurRoles;

    /** Production : DAO réel et rôles de la session. */
    public ParametresEtablissementService() {
        this(new ParametresEtablissementDAOImpl(), null);
    }

    /** Seul le DAO varie ; rôles de la session. */
    public ParametresEtablissementService(ParametresEtablissementDAO parametresDAO) {
        this(parametresDAO, null);
    }

    /** DAO et rôles injectés ; rôles de la session si aucun fournisseur. */
    public ParametresEtablissementService(ParametresEtablissementDAO parametresDAO,
                                          Supplier<Set<String>> fournisseurRoles) {
        this.parametresDAO = parametresDAO;
        // The lambda reads the session roles on every call, so a role change in the session
        // applies to the next enregistrer.
        this.fournisseurRoles = fournisseurRoles != null
                ? fournisseurRoles
                : () -> AuthService.getInstance().getRolesConnectes();
    }

    /**
     * Renvoie les coordonnées ; si rien n'a encore été saisi, des paramètres
     * vides. Chaque appel renvoie une copie indépendante du cache.
     */
    public ParametresEtablissement charger() {
        Memoire memoire = memoire();
        ParametresEtablissement enCache = memoire.cache;
        // Fast path without the lock. Example: if data was loaded at t=0, a call at 59 999 ms is
        // served from memory, and one at 60 000 ms reloads.
        if (enCache != null
                && System.currentTimeMillis() - memoire.horodatage < DUREE_CACHE_MS) {
            return new ParametresEtablissement(enCache);
        }
        // The test is repeated under the lock so that concurrent cache misses cause a single DAO
        // read.
        synchronized (memoire) {
            if (memoire.cache != null
                    && System.currentTimeMillis() - memoire.horodatage < DUREE_CACHE_MS) {
                return new ParametresEtablissement(memoire.cache);
            }
            ParametresEtablissement frais = parametresDAO.charger();
            // When nothing has been entered yet, the DAO returns null. Empty parameters are cached
            // instead, so the DAO is not queried again for 60 s.
            if (frais == null) {
                frais = new ParametresEtablissement();
            }
            memoire.cache = frais;
            memoire.horodatage = System.currentTimeMillis();
            // Always a copy, so callers cannot modify the cached instance.
            return new ParametresEtablissement(frais);
        }
    }

    /**
     * Enregistre (crée ou actualise) les coordonnées.
     *
     * <p>Le NOM de l'établissement n'est pas celui du formulaire : on reprend
     * celui déjà en base.
     *
     * @param parametres données saisies ; logo `null` ou vide = suppression
     *                   du logo, autre contenu = image obligatoirement reconnue
     * @throws ServiceException droits insuffisants, logo invalide ou trop
     *                          gros, échec d'enregistrement
     */
    public void enregistrer(ParametresEtablissement parametres) {
        // Rights are checked before any validation, so a caller without rights gets the permission
        // error even if the data is invalid.
        PermissionService.exigerAutorisation(
                fournisseurRoles.get(), PermissionService.Ecran.ETABLISSEMENT);

        if (parametres == null) {
            throw new ServiceException(Messages.texte("service.etablissement.aucuneInformation"));
        }

        byte[] logo = parametres.getLogo();
        if (logo != null && logo.length > 0) {
            // Size is checked before the header. Example: a 3 Mio logo (3 145 728 bytes) is
            // reported as 3072 Kio against 2048.
            if (logo.length > TAILLE_MAX_LOGO_OCTETS) {
                throw new ServiceException(Messages.texte(
                        "service.etablissement.logoTropVolumineux", logo.length / 1024,
                        TAILLE_MAX_LOGO_OCTETS / 1024));
            }
            if (!estImageReconnue(logo)) {
                throw new ServiceException(Messages.texte("service.etablissement.logoNonReconnu"));
            }
        }

        // Works on a copy, so the caller's object is not changed by the normalisation below.
        ParametresEtablissement aEcrire = new ParametresEtablissement(parametres);
        // Le nom n'est jamais pris du formulaire : on relit celui déjà en base.
        ParametresEtablissement enBase = parametresDAO.charger();
        // On the first save there is nothing in the database yet, so the name is written as null.
        aEcrire.setNom(enBase != null ? enBase.getNom() : null);
        aEcrire.setSousTitre(normaliser(parametres.getSousTitre()));
        aEcrire.setAdresse(normaliser(parametres.getAdresse()));
        aEcrire.setTelephone(normaliser(parametres.getTelephone()));
        aEcrire.setEmail(normaliser(parametres.getEmail()));
        aEcrire.setSiteWeb(normaliser(parametres.getSiteWeb()));
        // An empty array and null both mean "no logo", and both are stored as null.
        aEcrire.setLogo(logo != null && logo.length == 0 ? null : logo);
        aEcrire.setDateModification(LocalDateTime.now());

        if (!parametresDAO.enregistrer(aEcrire)) {
            throw new ServiceException(Messages.texte("service.etablissement.echecEnregistrement"));
        }
        // Runs only after a successful save, so a failed save keeps the previous cache.
        invaliderCache();
        AuditService.journaliser("ETABLISSEMENT_MODIFIE", "parametres_etablissement", 1,
                "Modification des coordonnées de l'établissement"
                        + (logo != null && logo.length > 0 ? " (logo présent)" : " (sans logo)")
                        + " ; date de naissance "
                        + (aEcrire.isDateNaissanceObligatoire() ? "obligatoire" : "facultative")
                        + " à l'inscription.");
    }

    /**
     * Indique si la date de naissance est obligatoire à l'inscription selon
     * les paramètres de l'école.
     *
     * <p>Repli à « obligatoire » si la lecture des paramètres échoue.
     */
    public static boolean dateNaissanceObligatoireSelonLEcole() {
        try {
            return new ParametresEtablissementService()
                    .charger().isDateNaissanceObligatoire();
        } catch (RuntimeException e) {
            // Any runtime failure while reading falls back to the stricter rule: the date of birth
            // is required.
            return true;
        }
    }

    /**
     * Reconnaît une image par ses octets d'en‑tête : PNG, JPEG, GIF, BMP.
     */
    static boolean estImageReconnue(byte[] donnees) {
        // Fewer than 4 bytes is rejected outright, even though the JPEG and BMP tests use only 3
        // and 2 bytes.
        if (donnees == null || donnees.length < 4) {
            return false;
        }
        // & 0xFF turns the signed byte into 0–255. Without it, 0x89 and 0xFF would read as
        // negative and never match.
        int b0 = donnees[0] & 0xFF;
        int b1 = donnees[1] & 0xFF;
        int b2 = donnees[2] & 0xFF;
        int b3 = donnees[3] & 0xFF;
        if (b0 == 0x89 && b1 == 'P' && b2 == 'N' && b3 == 'G') {
            return true; // PNG
        }
        if (b0 == 0xFF && b1 == 0xD8 && b2 == 0xFF) {
            return true; // JPEG
        }
        if (b0 == 'G' && b1 == 'I' && b2 == 'F' && b3 == '8') {
            return true; // GIF
        }
        return b0 == 'B' && b1 == 'M'; // BMP
    }

    /**
     * Retire les espaces de bord ; une chaîne vide ou faite d'espaces
     * devient `null`.
     */
    private static String normaliser(String valeur) {
        // A blank string becomes null, so "   " and "" are stored the same way as a missing value.
        if (valeur == null || valeur.isBlank()) {
            return null;
        }
        return valeur.trim();
    }

    /** Oublie le cache. */
    static void invaliderCache() {
        Memoire memoire = memoire();
        synchronized (memoire) {
            // horodatage is left as is. A null cache alone forces the next charger to reload.
            memoire.cache = null;
        }
    }
}
