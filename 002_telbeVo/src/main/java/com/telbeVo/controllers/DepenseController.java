package com.telbeVo.controllers;

import com.telbeVo.exceptions.DataAccessException;
import com.telbeVo.exceptions.ServiceException;
import com.telbeVo.models.Depense;
import com.telbeVo.services.DepenseService;

import java.util.List;
import java.util.concurrent.Callable;

/**
 * Controleur Depense : couche mince entre l'interface graphique et le
 * {@link DepenseService} (aucune regle metier, aucun SQL).
 *
 * <p>Gestion d'erreurs commune : les erreurs metier
 * ({@link ServiceException}) et d'acces aux donnees ({@link DataAccessException})
 * sont propagees ; toute autre erreur technique (non prevue par la couche
 * inferieure) est convertie en {@link ServiceException}.</p>
 */
public class DepenseController {

    /**
     * Fixed at construction. The no-argument constructor creates a fresh DepenseService for each
     * controller.
     */
    private final DepenseService depenseService;

    public DepenseController() {
        this(new DepenseService());
    }

    public DepenseController(DepenseService depenseService) {
        this.depenseService = depenseService;
    }

    public Depense enregistrerDepense(Depense depense) {
        return executer(() -> depenseService.enregistrerDepense(depense));
    }

    public void modifierDepense(Depense depense) {
        // Callable must return a value, so void service calls return null and the result of
        // executer is ignored.
        executer(() -> {
            depenseService.modifierDepense(depense);
            return null;
        });
    }

    public void supprimerDepense(int id) {
        executer(() -> {
            depenseService.supprimerDepense(id);
            return null;
        });
    }

    public Depense getDepenseById(int id) {
        return executer(() -> depenseService.getDepenseById(id));
    }

    public List<Depense> listerDepenses() {
        // A method reference evaluates depenseService when it is created, before executer runs. A
        // null service would therefore throw NullPointerException here, unwrapped.
        return executer(depenseService::listerDepenses);
    }

    public List<Depense> listerParCategorieEtAnnee(int idCategorie, int idAnnee) {
        return executer(() -> depenseService.listerParCategorieEtAnnee(idCategorie, idAnnee));
    }

    public List<Depense> listerParAnnee(int idAnnee) {
        return executer(() -> depenseService.listerParAnnee(idAnnee));
    }

    // ======================================================================
    //  Gestion d'erreurs commune
    // ======================================================================

    private <T> T executer(Callable<T> operation) {
        try {
            return operation.call();
        } catch (ServiceException e) {
            throw e;
        } catch (DataAccessException e) {
            throw e;
        } catch (Exception e) {
            // When getMessage() is null, the text reads "...: null".
            throw new ServiceException("Une erreur technique est survenue : " + e.getMessage(), e);
        }
    }
}
