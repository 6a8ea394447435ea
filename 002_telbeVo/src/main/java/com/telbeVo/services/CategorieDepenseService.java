/*
 * Manages expense categories and their planned budget per school year, turning DAO failures into
 * ServiceException messages. Each create, update, delete or budget definition first checks the
 * CATEGORIES_DEPENSE screen permission with the roles from fournisseurRoles; the read methods and
 * budget figures do not. Before writing, names are checked to be non-blank and unique across all
 * categories, deleted ones included. Budget balances combine the planned amount from
 * BudgetDepenseDAO with the spent total from DepenseDAO.
 */
package com.telbeVo.services;

import com.telbeVo.dao.BudgetDepenseDAO;
import com.telbeVo.dao.CategorieDepenseDAO;
import com.telbeVo.dao.DepenseDAO;
import com.telbeVo.dao.daoImpl.BudgetDepenseDAOImpl;
import com.telbeVo.dao.daoImpl.CategorieDepenseDAOImpl;
import com.telbeVo.dao.daoImpl.DepenseDAOImpl;
import com.telbeVo.exceptions.ServiceException;
import com.telbeVo.langues.Messages;
import com.telbeVo.models.BudgetDepense;
import com.telbeVo.models.CategorieDepense;

import java.util.List;
import java.util.Set;
import java.util.function.Supplier;

public class CategorieDepenseService {

    private final CategorieDepenseDAO categorieDepenseDAO;
    private final BudgetDepenseDAO budgetDepenseDAO;
    private final DepenseDAO depenseDAO;
    /**
     * Supplies the roles at each permission check; it defaults to the connected session's roles
     * when null is passed.
     */
    private final Supplier<Set<String>> fournisseurRoles;

    public CategorieDepenseService() {
        this(new CategorieDepenseDAOImpl(), new BudgetDepenseDAOImpl(), new DepenseDAOImpl());
    }

    public CategorieDepenseService(CategorieDepenseDAO categorieDepenseDAO,
                                   BudgetDepenseDAO budgetDepenseDAO,
                                   DepenseDAO depenseDAO) {
        this(categorieDepenseDAO, budgetDepenseDAO, depenseDAO, null);
    }

    /** Constructeur injectable du garde-fou ; sans fournisseur, les rôles de la session connectée sont utilisés. */
    public CategorieDepenseService(CategorieDepenseDAO categorieDepenseDAO,
                                   BudgetDepenseDAO budgetDepenseDAO,
                                   DepenseDAO depenseDAO,
                                   Supplier<Set<String>> fournisseurRoles) {
        this.categorieDepenseDAO = categorieDepenseDAO;
        this.budgetDepenseDAO = budgetDepenseDAO;
        this.depenseDAO = depenseDAO;
        this.fournisseurRoles = fournisseurRoles != null
                ? fournisseurRoles
                : () -> AuthService.getInstance().getRolesConnectes();
    }

    /**
     * Checks permission, a non-blank name and name uniqueness before saving. A false result from
     * the DAO becomes echecCreation, and the same object that was passed in is returned.
     */
    public CategorieDepense creerCategorie(CategorieDepense categorie) {
        PermissionService.exigerAutorisation(fournisseurRoles.get(), PermissionService.Ecran.CATEGORIES_DEPENSE);
        if (categorie.getNom() == null || categorie.getNom().isBlank()) {
            throw new ServiceException(Messages.texte("service.categorieDepense.nomObligatoire"));
        }
        refuserUnNomDejaPris(categorie);
        if (!categorieDepenseDAO.saveCategorie(categorie)) {
            throw new ServiceException(Messages.texte("service.categorieDepense.echecCreation"));
        }
        return categorie;
    }

    /**
     * Existence is checked before the name, so an unknown id reports introuvable even when the
     * name is blank.
     */
    public void modifierCategorie(CategorieDepense categorie) {
        PermissionService.exigerAutorisation(fournisseurRoles.get(), PermissionService.Ecran.CATEGORIES_DEPENSE);
        if (categorieDepenseDAO.getCategorieById(categorie.getId()) == null) {
            throw new ServiceException(Messages.texte(
                    "service.categorieDepense.introuvable", categorie.getId()));
        }
        if (categorie.getNom() == null || categorie.getNom().isBlank()) {
            throw new ServiceException(Messages.texte("service.categorieDepense.nomObligatoire"));
        }
        refuserUnNomDejaPris(categorie);
        if (!categorieDepenseDAO.updateCategorie(categorie)) {
            throw new ServiceException(Messages.texte("service.categorieDepense.echecMiseAJour"));
        }
    }

    /**
     * Fails with introuvable if getCategorieById finds nothing, or with echecSuppression when the
     * DAO delete reports false.
     */
    public void supprimerCategorie(int id) {
        PermissionService.exigerAutorisation(fournisseurRoles.get(), PermissionService.Ecran.CATEGORIES_DEPENSE);
        if (categorieDepenseDAO.getCategorieById(id) == null) {
            throw new ServiceException(Messages.texte("service.categorieDepense.introuvable", id));
        }
        if (!categorieDepenseDAO.deleteCategorie(id)) {
            throw new ServiceException(Messages.texte("service.categorieDepense.echecSuppression"));
        }
    }

    /**
     * Refuse un nom déjà porté par une autre catégorie. Si ce nom appartient à une
     * catégorie supprimée, le message pointe vers cette cause réelle plutôt que vers
     * un homonyme que l'utilisateur ne verrait nulle part dans la liste.
     */
    private void refuserUnNomDejaPris(CategorieDepense categorie) {
        // The lookup includes deleted categories, so a deleted category's name still cannot be
        // reused.
        CategorieDepense homonyme =
                categorieDepenseDAO.getCategorieByNomMemeSupprimee(categorie.getNom());
        // A match on the category's own id is allowed, which lets an update keep its current name.
        if (homonyme != null && homonyme.getId() != categorie.getId()) {
            throw new ServiceException(homonyme.isSupprime()
                    ? Messages.texte("service.categorieDepense.nomDUneSupprimee", categorie.getNom())
                    : Messages.texte("service.categorieDepense.nomExistant", categorie.getNom()));
        }
    }

    /**
     * Unlike the mutating methods, these reads perform no permission check.
     */
    public CategorieDepense getCategorieById(int id) {
        return categorieDepenseDAO.getCategorieById(id);
    }

    public List<CategorieDepense> listerCategories() {
        return categorieDepenseDAO.getAllCategories();
    }

    /**
     * Définit (ou modifie) le budget prévu d'une catégorie pour une année scolaire.
     */
    public void definirBudget(int idCategorie, int idAnnee, double montantPrevu) {
        PermissionService.exigerAutorisation(fournisseurRoles.get(), PermissionService.Ecran.CATEGORIES_DEPENSE);
        if (categorieDepenseDAO.getCategorieById(idCategorie) == null) {
            throw new ServiceException(Messages.texte(
                    "service.categorieDepense.introuvable", idCategorie));
        }
        // Zero is accepted; only negative amounts are refused.
        if (montantPrevu < 0) {
            throw new ServiceException(Messages.texte("service.budget.montantNegatif"));
        }
        // Works as an upsert: an existing budget for the category and year has its amount
        // replaced, otherwise a new one is created. Each path has its own failure message.
        BudgetDepense existant = budgetDepenseDAO.getBudgetByCategorieEtAnnee(idCategorie, idAnnee);
        if (existant != null) {
            existant.setMontantPrevu(montantPrevu);
            if (!budgetDepenseDAO.updateBudget(existant)) {
                throw new ServiceException(Messages.texte("service.budget.echecMiseAJour"));
            }
        } else {
            BudgetDepense budget = new BudgetDepense();
            budget.setIdCategorie(idCategorie);
            budget.setIdAnnee(idAnnee);
            budget.setMontantPrevu(montantPrevu);
            if (!budgetDepenseDAO.saveBudget(budget)) {
                throw new ServiceException(Messages.texte("service.budget.echecCreation"));
            }
        }
    }

    /**
     * Returns 0 when no budget was defined for that category and year, so an undefined budget
     * reads the same as a zero budget.
     */
    public double getBudgetPrevu(int idCategorie, int idAnnee) {
        BudgetDepense budget = budgetDepenseDAO.getBudgetByCategorieEtAnnee(idCategorie, idAnnee);
        return budget != null ? budget.getMontantPrevu() : 0;
    }

    public double getMontantDepense(int idCategorie, int idAnnee) {
        return depenseDAO.getMontantTotalByCategorieEtAnnee(idCategorie, idAnnee);
    }

    /**
     * Budget restant = prévu − dépensé. Négatif en cas de dépassement budgétaire.
     */
    public double getResteDisponible(int idCategorie, int idAnnee) {
        // Reads both figures through two separate DAO calls; for example, 500 planned and 650
        // spent give -150.
        return getBudgetPrevu(idCategorie, idAnnee) - getMontantDepense(idCategorie, idAnnee);
    }
}
