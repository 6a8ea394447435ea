/*
 * Exposes expense categories and their yearly budgets: create, update, delete and read categories,
 * set a planned amount for a category and year, and read the planned, spent and remaining amounts.
 * Each call is forwarded to the single service held by the controller and run through executer.
 * Failures therefore reach callers only as ServiceException or DataAccessException.
 */
package com.telbeVo.controllers;

import com.telbeVo.exceptions.DataAccessException;
import com.telbeVo.exceptions.ServiceException;
import com.telbeVo.models.CategorieDepense;
import com.telbeVo.services.CategorieDepenseService;

import java.util.List;
import java.util.concurrent.Callable;

/**
 * Contrôleur de haut niveau pour les catégories de dépense. Il délègue au service et convertit
 * toute exception technique en ServiceException ; les ServiceException et DataAccessException
 * sont relancées telles quelles.
 */
public class CategorieDepenseController {

    private final CategorieDepenseService categorieDepenseService;

    public CategorieDepenseController() {
        this(new CategorieDepenseService());
    }

    // Constructeur d'injection du service.
    public CategorieDepenseController(CategorieDepenseService categorieDepenseService) {
        this.categorieDepenseService = categorieDepenseService;
    }

    // ----- Catégories -----

    public CategorieDepense creerCategorie(CategorieDepense categorie) {
        return executer(() -> categorieDepenseService.creerCategorie(categorie));
    }

    public void modifierCategorie(CategorieDepense categorie) {
        executer(() -> { categorieDepenseService.modifierCategorie(categorie); return null; });
    }

    public void supprimerCategorie(int id) {
        executer(() -> { categorieDepenseService.supprimerCategorie(id); return null; });
    }

    public CategorieDepense getCategorieById(int id) {
        return executer(() -> categorieDepenseService.getCategorieById(id));
    }

    public List<CategorieDepense> listerCategories() {
        // A method reference fits Callable directly because listerCategories takes no arguments.
        return executer(categorieDepenseService::listerCategories);
    }

    // ----- Budgets et montants engagés -----

    public void definirBudget(int idCategorie, int idAnnee, double montantPrevu) {
        // The amount is passed on unchanged; the controller does no check of its own on its range
        // or sign.
        executer(() -> { categorieDepenseService.definirBudget(idCategorie, idAnnee, montantPrevu); return null; });
    }

    public double getBudgetPrevu(int idCategorie, int idAnnee) {
        // The double result travels through the generic executer as a boxed Double and is unboxed
        // on return.
        return executer(() -> categorieDepenseService.getBudgetPrevu(idCategorie, idAnnee));
    }

    public double getMontantDepense(int idCategorie, int idAnnee) {
        return executer(() -> categorieDepenseService.getMontantDepense(idCategorie, idAnnee));
    }

    public double getResteDisponible(int idCategorie, int idAnnee) {
        // The call is only forwarded; the controller does not itself compute the remainder from
        // the planned and spent amounts.
        return executer(() -> categorieDepenseService.getResteDisponible(idCategorie, idAnnee));
    }

    private <T> T executer(Callable<T> operation) {
        try {
            return operation.call();
        } catch (ServiceException e) {
            throw e;
        } catch (DataAccessException e) {
            // Une panne d'accès aux données est relancée telle quelle, sans préfixe technique.
            throw e;
        } catch (Exception e) {
            // The message keeps the original text after a fixed prefix, and the original exception
            // becomes the cause. Because of string concatenation, an exception with a null message
            // yields a text ending in "null".
            throw new ServiceException("Une erreur technique est survenue : " + e.getMessage(), e);
        }
    }
}
