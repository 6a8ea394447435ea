/*
 * Manages pupil records: creating and updating a pupil's record, looking pupils up and searching
 * them with pagination, storing a photograph, and permanently erasing a pupil. Every write first
 * checks the connected roles against the pupil-enrolment screen, using the action that fits
 * (create, modify or delete). Creation and update share one record check, in which whether a birth
 * date is required depends on a supplier. Erasure takes a password confirmation, measures what
 * will be erased, deletes inside a single transaction on a connection supplied for the purpose,
 * and writes an audit entry only after the commit. The constructors fill each null collaborator
 * with its default.
 */
package com.telbeVo.services;

import com.telbeVo.dao.EleveDAO;
import com.telbeVo.dao.PhotoEleveDAO;
import com.telbeVo.dao.daoImpl.EleveDAOImpl;
import com.telbeVo.dao.daoImpl.PhotoEleveDAOImpl;
import com.telbeVo.dao.dto.BilanEffacementEleve;
import com.telbeVo.dao.dto.FiltreEleves;
import com.telbeVo.exceptions.ServiceException;
import com.telbeVo.langues.Messages;
import com.telbeVo.models.Eleve;
import com.telbeVo.utils.DBConnexion;
import com.telbeVo.utils.GenerateurNumeroUnique;

import java.sql.Connection;
import java.sql.SQLException;
import java.time.Year;
import java.util.List;
import java.util.Set;
import java.util.function.Supplier;

/**
 * Gestion des élèves de l'établissement : création, modification et
 * recherche. L'écriture exige l'autorisation correspondante (CREER,
 * MODIFIER) sur l'inscription des élèves.
 */
public class EleveService {

    private final EleveDAO eleveDAO;
    private final PhotoEleveDAO photoEleveDAO;
    private final Supplier<String> generateurMatricule;
    private final Supplier<Set<String>> fournisseurRoles;
    /**
     * Read each time a record is validated, and only when the birth date is missing, so a change
     * to the setting applies without rebuilding the service.
     */
    private final Supplier<Boolean> dateNaissanceObligatoire;
    /**
     * Used only by supprimerEleve; the connection it returns is closed at the end of that method.
     */
    private final Supplier<Connection> connexionSupplier;
    /**
     * Checks the password given to supprimerEleve before anything is read or deleted.
     */
    private final ConfirmationParMotDePasse confirmation;

    public EleveService() {
        this(new EleveDAOImpl(), new PhotoEleveDAOImpl());
    }

    /**
     * This constructor and the no-argument one create a PhotoEleveDAOImpl, so they cannot be used
     * with a different photo store.
     */
    public EleveService(EleveDAO eleveDAO) {
        this(eleveDAO, new PhotoEleveDAOImpl());
    }

    public EleveService(EleveDAO eleveDAO, PhotoEleveDAO photoEleveDAO) {
        this(eleveDAO, null, photoEleveDAO, null);
    }

    public EleveService(EleveDAO eleveDAO, Supplier<String> generateurMatricule) {
        this(eleveDAO, generateurMatricule, new PhotoEleveDAOImpl());
    }

    public EleveService(EleveDAO eleveDAO,
                        Supplier<String> generateurMatricule,
                        PhotoEleveDAO photoEleveDAO) {
        this(eleveDAO, generateurMatricule, photoEleveDAO, null);
    }

    public EleveService(EleveDAO eleveDAO,
                        Supplier<String> generateurMatricule,
                        PhotoEleveDAO photoEleveDAO,
                        Supplier<Set<String>> fournisseurRoles) {
        this(eleveDAO, generateurMatricule, photoEleveDAO, fournisseurRoles, null);
    }

    /**
     * @param dateNaissanceObligatoire indique si la date de naissance est
     *                                 obligatoire ; par défaut lue depuis
     *                                 {@link ParametresEtablissementService}
     */
    public EleveService(EleveDAO eleveDAO,
                        Supplier<String> generateurMatricule,
                        PhotoEleveDAO photoEleveDAO,
                        Supplier<Set<String>> fournisseurRoles,
                        Supplier<Boolean> dateNaissanceObligatoire) {
        this(eleveDAO, generateurMatricule, photoEleveDAO, fournisseurRoles,
                dateNaissanceObligatoire, null, null);
    }

    /**
     * @param connexionSupplier ouvre la connexion de la suppression
     *                          définitive
     * @param confirmation valide le mot de passe avant une suppression
     *                     définitive
     */
    public EleveService(EleveDAO eleveDAO,
                        Supplier<String> generateurMatricule,
                        PhotoEleveDAO photoEleveDAO,
                        Supplier<Set<String>> fournisseurRoles,
                        Supplier<Boolean> dateNaissanceObligatoire,
                        Supplier<Connection> connexionSupplier,
                        ConfirmationParMotDePasse confirmation) {
        // All other constructors end here; each null supplier or confirmation is replaced with its
        // default, while the DAOs are stored as given.
        this.connexionSupplier = connexionSupplier != null
                ? connexionSupplier : DBConnexion::getConnection;
        this.confirmation = confirmation != null
                ? confirmation : ConfirmationParMotDePasse.deLaSession();
        this.dateNaissanceObligatoire = dateNaissanceObligatoire
                != null ? dateNaissanceObligatoire
                : ParametresEtablissementService::dateNaissanceObligatoireSelonLEcole;
        this.eleveDAO = eleveDAO;
        this.photoEleveDAO = photoEleveDAO;
        this.generateurMatricule = generateurMatricule != null
                ? generateurMatricule : this::genererMatriculeParDefaut;
        this.fournisseurRoles = fournisseurRoles != null
                ? fournisseurRoles
                : () -> AuthService.getInstance().getRolesConnectes();
    }

    /** Crée l'élève et lui attribue un matricule généré si absent. */
    public Eleve creerEleve(Eleve eleve) {
        // The CREER permission is checked before the record is validated, so an unauthorised
        // caller gets the permission error even for an invalid record.
        PermissionService.exigerAutorisation(fournisseurRoles.get(),
                PermissionService.Ecran.INSCRIPTION_ELEVE,
                PermissionService.Action.CREER);
        exigerFicheValide(eleve);
        // A blank or missing matricule is generated; only a matricule supplied by the caller is
        // looked up for an existing pupil.
        if (eleve.getMatricule() == null || eleve.getMatricule().isBlank()) {
            eleve.setMatricule(generateurMatricule.get());
        } else if (eleveDAO.findByMatricule(eleve.getMatricule()) != null) {
            throw new ServiceException(Messages.texte("service.eleve.matriculeExistant", eleve.getMatricule()));
        }
        if (!eleveDAO.saveEleve(eleve)) {
            throw new ServiceException(Messages.texte("service.eleve.echecCreation"));
        }
        return eleve;
    }

    public void modifierEleve(Eleve eleve) {
        PermissionService.exigerAutorisation(
                fournisseurRoles.get(),
                PermissionService.Ecran.INSCRIPTION_ELEVE,
                PermissionService.Action.MODIFIER);
        // Here validation runs before the existence lookup, so an invalid record for an unknown id
        // reports the field error first.
        exigerFicheValide(eleve);
        if (eleveDAO.getEleveById(eleve.getId()) == null) {
            throw new ServiceException(Messages.texte("service.eleve.introuvable", eleve.getId()));
        }
        if (!eleveDAO.updateEleve(eleve)) {
            throw new ServiceException(Messages.texte("service.eleve.echecMiseAJour"));
        }
    }

    /** Les sexes enregistrés : aucun autre code n'entre en base. */
    public static final java.util.Set<String> SEXES = java.util.Set.of("M", "F");

    /**
     * Vérifie l'identité, la date de naissance (selon le réglage de
     * l'établissement) et le sexe de la fiche.
     */
    private void exigerFicheValide(Eleve eleve) {
        // Both first name and last name must be non-blank; either one missing gives the same
        // identity error.
        if (eleve.getNom() == null || eleve.getNom().isBlank()
                || eleve.getPrenom() == null || eleve.getPrenom().isBlank()) {
            throw new ServiceException(Messages.texte("service.eleve.identiteObligatoire"));
        }
        // Because of the order of the condition, the setting supplier is consulted only when the
        // date is null.
        if (eleve.getDateNaissance() == null && dateNaissanceObligatoire.get()) {
            throw new ServiceException(Messages.texte("service.eleve.dateNaissanceObligatoire"));
        }
        // A null sex is accepted; otherwise only exactly "M" or "F" passes, with case counting, so
        // "m" is rejected.
        if (eleve.getSexe() != null && !SEXES.contains(eleve.getSexe())) {
            throw new ServiceException(Messages.texte("service.eleve.sexeInvalide"));
        }
    }

    /**
     * L'emprise d'une suppression demandée, à montrer avant de la
     * confirmer.
     */
    public BilanEffacementEleve bilanEffacement(int id) {
        // Needs the SUPPRIMER permission, as the erasure itself does, so the preview is available
        // only to those allowed to erase.
        PermissionService.exigerAutorisation(fournisseurRoles.get(),
                PermissionService.Ecran.INSCRIPTION_ELEVE,
                PermissionService.Action.SUPPRIMER);
        return eleveDAO.bilanEffacement(id);
    }

    /**
     * L'effacement irréversible d'un dossier, dans une seule transaction,
     * après confirmation du mot de passe.
     */
    public void supprimerEleve(int id, String motDePasse) {
        PermissionService.exigerAutorisation(fournisseurRoles.get(),
                PermissionService.Ecran.INSCRIPTION_ELEVE,
                PermissionService.Action.SUPPRIMER);
        // The password check comes after the permission check and before any lookup, so a wrong
        // password reveals nothing about whether the id exists.
        confirmation.exiger(motDePasse);
        // The pupil is read before erasure because its matricule and names are needed for the
        // audit message after the row is gone.
        Eleve eleve = eleveDAO.getEleveById(id);
        if (eleve == null) {
            throw new ServiceException(Messages.texte("service.eleve.introuvable", id));
        }
        // Mesuré avant l'effacement, pour l'audit.
        BilanEffacementEleve bilan = eleveDAO.bilanEffacement(id);
        // try-with-resources closes the connection after the finally block below has restored
        // auto-commit.
        try (Connection connexion = connexionSupplier.get()) {
            try {
                // Turning auto-commit off makes the DAO's deletions one transaction that commit
                // applies or rollback discards as a whole.
                connexion.setAutoCommit(false);
                if (!eleveDAO.supprimerDefinitivement(connexion, id)) {
                    // Thrown inside the try, so it also goes through the catch below: the
                    // transaction is rolled back and this same exception is rethrown.
                    throw new ServiceException(
                            Messages.texte("service.eleve.echecSuppression"));
                }
                connexion.commit();
            } catch (RuntimeException | SQLException e) {
                try {
                    connexion.rollback();
                } catch (SQLException erreurRollback) {
                    // A rollback failure is attached to the original error rather than replacing
                    // it, so the cause of the failure is kept.
                    e.addSuppressed(erreurRollback);
                }
                // A ServiceException is passed on unchanged to keep its message; any other
                // RuntimeException or SQLException is wrapped with the generic deletion-failure
                // message.
                if (e instanceof ServiceException se) {
                    throw se;
                }
                throw new ServiceException(
                        Messages.texte("service.eleve.echecSuppression"), e);
            } finally {
                try {
                    // Auto-commit is restored whether the commit succeeded or not; a failure here
                    // is ignored.
                    connexion.setAutoCommit(true);
                } catch (SQLException ignore) {
                    // ignorée : la connexion est fermée juste après
                }
            }
        } catch (SQLException e) {
            // Catches a SQLException raised outside the inner try, such as when the connection is
            // closed.
            throw new ServiceException(
                    Messages.texte("service.eleve.echecSuppression"), e);
        }
        // Reached only when the commit succeeded; the counts come from the preview measured before
        // deletion.
        AuditService.journaliser("ELEVE_SUPPRIME", "eleve", id,
                "Élève " + eleve.getMatricule() + " (" + eleve.getNom()
                        + " " + eleve.getPrenom() + ") effacé définitivement"
                        + " de la base, avec " + bilan.inscriptions()
                        + " inscription(s), " + bilan.paiements()
                        + " paiement(s) pour "
                        + PaiementService.formaterMontant(bilan.montantPaiements())
                        + ", " + bilan.notes() + " note(s), " + bilan.absences()
                        + " absence(s) et " + bilan.decisionsConseil()
                        + " décision(s) de conseil.");
    }

    public Eleve getEleveById(int id) {
        return eleveDAO.getEleveById(id);
    }

    public Eleve getEleveByMatricule(String matricule) {
        return eleveDAO.findByMatricule(matricule);
    }

    public List<Eleve> listerEleves() {
        return eleveDAO.findAll();
    }

    public List<Eleve> listerElevesParClasse(int idClasse) {
        return eleveDAO.findByClasseId(idClasse);
    }

    public List<Eleve> rechercherParNomOuPrenom(String nom, String prenom) {
        return eleveDAO.findByNomOrPrenom(nom, prenom);
    }

    public List<Eleve> rechercherParNomOuPrenomEtClasse(String nom, String prenom, int idClasse) {
        return eleveDAO.findByNomOrPrenomAndClasseId(nom, prenom, idClasse);
    }

    public List<Eleve> listerElevesParAnnee(int idAnneeScolaire) {
        return eleveDAO.findByAnneeScolaireId(idAnneeScolaire);
    }

    /**
     * Recherche paginée de la liste des élèves : le texte est éclaté en
     * mots par {@link RechercheEleve#mots}, et le résultat tient dans la
     * fenêtre {@code [debut, debut + nombre[}.
     */
    public List<Eleve> rechercher(String recherche, FiltreEleves filtre,
                                  int debut, int nombre) {
        // The text is split into words once, and compter uses the same split, so the total matches
        // the pages; for example debut 20 and nombre 10 ask for results 20 to 29.
        return eleveDAO.rechercher(RechercheEleve.mots(recherche),
                filtre, debut, nombre);
    }

    /**
     * Le nombre d'élèves correspondant à la recherche et au filtre.
     */
    public long compter(String recherche, FiltreEleves filtre) {
        return eleveDAO.compter(RechercheEleve.mots(recherche), filtre);
    }

    /**
     * La liste des élèves d'une classe pour une année scolaire.
     */
    public List<Eleve> listerElevesParClasseEtAnnee(int idClasse, int idAnneeScolaire) {
        return eleveDAO.findByClasseIdAndAnneeScolaireId(idClasse, idAnneeScolaire);
    }

    // --- Photographie ---

    /**
     * Enregistre la photographie de l'élève telle que fournie. L'élève
     * doit exister.
     */
    public void enregistrerPhoto(int idEleve, byte[] donneesPhoto) {
        PermissionService.exigerAutorisation(fournisseurRoles.get(),
                PermissionService.Ecran.INSCRIPTION_ELEVE,
                PermissionService.Action.MODIFIER);
        // Existence is checked before the photo bytes, so an unknown pupil is reported even when
        // no data is given.
        if (eleveDAO.getEleveById(idEleve) == null) {
            throw new ServiceException(Messages.texte("service.eleve.introuvable", idEleve));
        }
        // A null or zero-length array is rejected; the bytes are stored as given, with no format
        // check here.
        if (donneesPhoto == null || donneesPhoto.length == 0) {
            throw new ServiceException(Messages.texte("service.eleve.photoIllisible"));
        }
        if (!photoEleveDAO.enregistrerPhoto(idEleve, donneesPhoto)) {
            throw new ServiceException(Messages.texte("service.eleve.echecEnregistrementPhoto"));
        }
    }

    /** La photographie de l'élève. */
    public byte[] getPhoto(int idEleve) {
        // Reading a photo requires no permission, like the other lookups in this class.
        return photoEleveDAO.getPhoto(idEleve);
    }

    /** Retire la photographie de l'élève. */
    public void supprimerPhoto(int idEleve) {
        PermissionService.exigerAutorisation(fournisseurRoles.get(),
                PermissionService.Ecran.INSCRIPTION_ELEVE,
                PermissionService.Action.MODIFIER);
        // No existence check is made here, unlike enregistrerPhoto.
        photoEleveDAO.supprimerPhoto(idEleve);
    }

    /** Matricule par défaut : {@code ELV-<AA>-<numéro>} (numéro unique). */
    private String genererMatriculeParDefaut() {
        // Keeps the last two digits of the year, which %02d pads; for a year ending in 07 and
        // counter value 7 the result is "ELV-07-00007".
        int anneeSurDeuxChiffres = Year.now().getValue() % 100;
        int numero = GenerateurNumeroUnique.prochainNumero("ELEVE");
        return "ELV-" + String.format("%02d", anneeSurDeuxChiffres)
                + "-" + String.format("%05d", numero);
    }
}
