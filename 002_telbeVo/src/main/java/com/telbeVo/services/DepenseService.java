/*
 * Records, updates, deletes and lists the establishment's expenses, with every write going through
 * the expense-screen permission check before any validation or DAO call. A new expense is
 * validated (label, positive amount, existing category), gets today's date and a generated
 * reference when those are missing, is saved, and is then logged to the audit trail. An update is
 * logged with the old and new amount. The reference generator and the role source are suppliers
 * that the constructors replace with defaults when given null.
 */
package com.telbeVo.services;

import com.telbeVo.dao.CategorieDepenseDAO;
import com.telbeVo.dao.DepenseDAO;
import com.telbeVo.dao.daoImpl.CategorieDepenseDAOImpl;
import com.telbeVo.dao.daoImpl.DepenseDAOImpl;
import com.telbeVo.exceptions.ServiceException;
import com.telbeVo.langues.Messages;
import com.telbeVo.models.Depense;
import com.telbeVo.utils.GenerateurNumeroUnique;

import java.time.LocalDate;
import java.time.Year;
import java.util.List;
import java.util.Set;
import java.util.function.Supplier;

/**
 * Saisie des dépenses de l'établissement.
 */
public class DepenseService {

    private final DepenseDAO depenseDAO;
    private final CategorieDepenseDAO categorieDepenseDAO;
    /**
     * Called only when a new expense has no reference; when null is passed in, the constructor
     * substitutes genererReferenceParDefaut.
     */
    private final Supplier<String> generateurReference;
    /**
     * Supplies the roles that PermissionService checks at the start of each write method.
     */
    private final Supplier<Set<String>> fournisseurRoles;

    public DepenseService() {
        this(new DepenseDAOImpl(), new CategorieDepenseDAOImpl());
    }

    public DepenseService(DepenseDAO depenseDAO, CategorieDepenseDAO categorieDepenseDAO) {
        this(depenseDAO, categorieDepenseDAO, null, null);
    }

    public DepenseService(DepenseDAO depenseDAO, CategorieDepenseDAO categorieDepenseDAO,
                          Supplier<String> generateurReference) {
        this(depenseDAO, categorieDepenseDAO, generateurReference, null);
    }

    /**
     * Every shorter constructor ends here; a null generator or role supplier is replaced by its
     * default, so neither field is ever null.
     */
    public DepenseService(DepenseDAO depenseDAO, CategorieDepenseDAO categorieDepenseDAO,
                          Supplier<String> generateurReference,
                          Supplier<Set<String>> fournisseurRoles) {
        this.depenseDAO = depenseDAO;
        this.categorieDepenseDAO = categorieDepenseDAO;
        this.generateurReference = generateurReference != null
                ? generateurReference : this::genererReferenceParDefaut;
        // The lambda calls AuthService on each use, so roles are read when a method runs, not once
        // at construction.
        this.fournisseurRoles = fournisseurRoles != null
                ? fournisseurRoles
                : () -> AuthService.getInstance().getRolesConnectes();
    }

    /**
     * Enregistre une dépense. La date est fixée au jour courant si elle
     * n'est pas renseignée, et la référence générée si elle est absente.
     */
    public Depense enregistrerDepense(Depense depense) {
        PermissionService.exigerAutorisation(
                fournisseurRoles.get(), PermissionService.Ecran.DEPENSES);
        if (depense.getLibelle() == null || depense.getLibelle().isBlank()) {
            throw new ServiceException(Messages.texte("service.depense.libelleObligatoire"));
        }
        // A zero amount is rejected as well as a negative one.
        if (depense.getMontant() <= 0) {
            throw new ServiceException(Messages.texte("service.depense.montantInvalide"));
        }
        // The category id must resolve to a stored category; an unknown id stops the save before
        // the date or reference is touched.
        if (categorieDepenseDAO.getCategorieById(depense.getIdCategorie()) == null) {
            throw new ServiceException(Messages.texte("service.categorieDepense.introuvable", depense.getIdCategorie()));
        }
        if (depense.getDate() == null) {
            depense.setDate(LocalDate.now());
        }
        // The reference is drawn only after every check has passed, so rejected input never calls
        // the generator.
        if (depense.getReference() == null || depense.getReference().isBlank()) {
            depense.setReference(generateurReference.get());
        }
        if (!depenseDAO.saveDepense(depense)) {
            throw new ServiceException(Messages.texte("service.depense.echecEnregistrement"));
        }
        // The audit message is built after saveDepense, using the amount, label and reference the
        // object holds at that point.
        AuditService.journaliser("DEPENSE_CREEE", "depense", depense.getId(),
                "Dépense de " + AuditService.formaterMontant(depense.getMontant())
                        + " — « " + depense.getLibelle()
                        + " » (réf. " + depense.getReference() + ").");
        return depense;
    }

    public void modifierDepense(Depense depense) {
        PermissionService.exigerAutorisation(
                fournisseurRoles.get(), PermissionService.Ecran.DEPENSES);
        // The stored expense is loaded first, so an unknown id is reported before any field error,
        // and its old label and amount feed the audit message below.
        Depense existante = depenseDAO.getDepenseById(depense.getId());
        if (existante == null) {
            throw new ServiceException(Messages.texte("service.depense.introuvable", depense.getId()));
        }
        if (depense.getLibelle() == null || depense.getLibelle().isBlank()) {
            throw new ServiceException(Messages.texte("service.depense.libelleObligatoire"));
        }
        if (depense.getMontant() <= 0) {
            throw new ServiceException(Messages.texte("service.depense.montantInvalide"));
        }
        if (categorieDepenseDAO.getCategorieById(depense.getIdCategorie()) == null) {
            throw new ServiceException(Messages.texte("service.categorieDepense.introuvable", depense.getIdCategorie()));
        }
        // Unlike creation, an update neither fills a missing date nor generates a reference.
        if (!depenseDAO.updateDepense(depense)) {
            throw new ServiceException(Messages.texte("service.depense.echecMiseAJour"));
        }
        AuditService.journaliser("DEPENSE_MODIFIEE", "depense", depense.getId(),
                "Modification de la dépense « " + existante.getLibelle()
                        + " » — montant "
                        + AuditService.formaterMontant(existante.getMontant())
                        + " -> " + AuditService.formaterMontant(depense.getMontant()) + ".");
    }

    public void supprimerDepense(int id) {
        PermissionService.exigerAutorisation(
                fournisseurRoles.get(), PermissionService.Ecran.DEPENSES);
        if (depenseDAO.getDepenseById(id) == null) {
            throw new ServiceException(Messages.texte("service.depense.introuvable", id));
        }
        if (!depenseDAO.deleteDepense(id)) {
            throw new ServiceException(Messages.texte("service.depense.echecSuppression"));
        }
    }

    /**
     * The read methods make no permission check and return whatever the DAO returns.
     */
    public Depense getDepenseById(int id) {
        return depenseDAO.getDepenseById(id);
    }

    public List<Depense> listerDepenses() {
        return depenseDAO.getAllDepenses();
    }

    public List<Depense> listerParCategorieEtAnnee(int idCategorie, int idAnnee) {
        return depenseDAO.getDepensesByCategorieEtAnnee(idCategorie, idAnnee);
    }

    public List<Depense> listerParAnnee(int idAnnee) {
        return depenseDAO.getDepensesByAnnee(idAnnee);
    }

    /** Référence par défaut : {@code DEP-<année>-<numéro>}. */
    private String genererReferenceParDefaut() {
        int annee = Year.now().getValue();
        int numero = GenerateurNumeroUnique.prochainNumero("DEPENSE");
        // With counter value 42 this gives "DEP-" plus the current four-digit year plus "-00042";
        // %05d sets a minimum width, so numbers above 99999 come out longer.
        return "DEP-" + annee + "-" + String.format("%05d", numero);
    }
}
