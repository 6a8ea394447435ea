/*
 * Records, updates, deletes and lists absences by forwarding each call to one VieScolaireService.
 * Every method goes through executer, so only ServiceException or DataAccessException reach the
 * caller.
 */
package com.telbeVo.controllers;

import com.telbeVo.exceptions.DataAccessException;
import com.telbeVo.exceptions.ServiceException;
import com.telbeVo.models.Absence;
import com.telbeVo.services.VieScolaireService;

import java.util.List;
import java.util.concurrent.Callable;

/**
 * Contrôleur de la vie scolaire (absences).
 *
 * <p>Pure façade : aucune logique, délégation directe au
 * {@link VieScolaireService}, traduction des exceptions inattendues en
 * {@link ServiceException}.</p>
 */
public class VieScolaireController {

    private final VieScolaireService vieScolaireService;

    public VieScolaireController() {
        // Builds its own VieScolaireService, so separately created controllers do not share a
        // service.
        this(new VieScolaireService());
    }

    public VieScolaireController(VieScolaireService vieScolaireService) {
        this.vieScolaireService = vieScolaireService;
    }

    /** @see VieScolaireService#enregistrer(Absence) */
    public Absence enregistrer(Absence absence) {
        return executer(() -> vieScolaireService.enregistrer(absence));
    }

    /** @see VieScolaireService#modifier(Absence) */
    public void modifier(Absence absence) {
        // modifier has no result, so the lambda returns null to fit Callable.
        executer(() -> { vieScolaireService.modifier(absence); return null; });
    }

    /** @see VieScolaireService#supprimer(int) */
    public void supprimer(int idAbsence) {
        executer(() -> { vieScolaireService.supprimer(idAbsence); return null; });
    }

    /** @see VieScolaireService#listerParClasseEtSemestre(int, int) */
    public List<Absence> listerParClasseEtSemestre(int idClasse, int idSemestre) {
        // The ids go class first, then semester; listerParEleveEtSemestre below follows the same
        // order with a pupil id.
        return executer(() -> vieScolaireService.listerParClasseEtSemestre(idClasse, idSemestre));
    }

    /** @see VieScolaireService#listerParEleveEtSemestre(int, int) */
    public List<Absence> listerParEleveEtSemestre(int idEleve, int idSemestre) {
        return executer(() -> vieScolaireService.listerParEleveEtSemestre(idEleve, idSemestre));
    }

    /**
     * The domain exceptions are rethrown before the generic clause could wrap them. Any other
     * Exception becomes a ServiceException that keeps the cause, and Errors are not caught.
     */
    private <T> T executer(Callable<T> operation) {
        try {
            return operation.call();
        } catch (ServiceException e) {
            throw e;
        } catch (DataAccessException e) {
            throw e;
        } catch (Exception e) {
            // For example, a cause with message "x" yields "Une erreur technique est survenue :
            // x".
            throw new ServiceException("Une erreur technique est survenue : " + e.getMessage(), e);
        }
    }
}
