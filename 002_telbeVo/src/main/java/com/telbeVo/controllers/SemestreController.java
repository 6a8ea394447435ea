/*
 * Manages semesters through SemestreService: single create, update and delete, lookups by id or
 * year, bulk creation of a year's semesters, and copying one year's semesters into another with
 * new dates. Every call except nombreSemestresParAnnee goes through executer, so only
 * ServiceException or DataAccessException leave the controller. nombreSemestresParAnnee answers a
 * fixed count without touching the service.
 */
package com.telbeVo.controllers;

import com.telbeVo.exceptions.DataAccessException;
import com.telbeVo.exceptions.ServiceException;
import com.telbeVo.models.Semestre;
import com.telbeVo.services.SemestreService;

import java.time.LocalDate;
import java.util.List;
import java.util.concurrent.Callable;

/**
 * Contrôleur de la gestion des semestres.
 *
 * <p>Délègue toute la logique au {@link SemestreService}, traduit
 * d'éventuels problèmes techniques inattendus en {@link ServiceException}.</p>
 */
public class SemestreController {

    private final SemestreService semestreService;

    public SemestreController() {
        // Builds a private SemestreService, so semester controllers created this way share no
        // service instance.
        this(new SemestreService());
    }

    /** Constructeur injectable. */
    public SemestreController(SemestreService semestreService) {
        this.semestreService = semestreService;
    }

    public Semestre creerSemestre(Semestre s) {
        return executer(() -> semestreService.creerSemestre(s));
    }

    public void modifierSemestre(Semestre s) {
        // modifierSemestre has no result, so the lambda returns null to satisfy Callable, and the
        // value is dropped.
        executer(() -> { semestreService.modifierSemestre(s); return null; });
    }

    public void supprimerSemestre(int id) {
        executer(() -> { semestreService.supprimerSemestre(id); return null; });
    }

    public Semestre getSemestreById(int id) {
        return executer(() -> semestreService.getSemestreById(id));
    }

    public List<Semestre> listerSemestres() {
        return executer(semestreService::listerSemestres);
    }

    public List<Semestre> listerSemestresParAnnee(int idAnnee) {
        return executer(() -> semestreService.listerSemestresParAnnee(idAnnee));
    }

    public Semestre getSemestreParAnneeEtNumero(int idAnnee, int numero) {
        // The year id and the semester number are forwarded as they are; the controller checks
        // neither value.
        return executer(() -> semestreService.getSemestreParAnneeEtNumero(idAnnee, numero));
    }

    public int nombreSemestresParAnnee() {
        // A constant that is not computed from stored semesters. Because it does not call the
        // service, it cannot throw and does not pass through executer.
        return 2;
    }

    // ====================================================================
    //  Actions groupées
    // ====================================================================

    /** @see SemestreService#creerSemestresDeLAnnee(int, LocalDate, LocalDate) */
    public int creerSemestresDeLAnnee(int idAnnee, LocalDate dateDebut, LocalDate dateFin) {
        // Returns the service's int unchanged. The controller does not compare dateDebut with
        // dateFin.
        return executer(() -> semestreService.creerSemestresDeLAnnee(idAnnee, dateDebut, dateFin));
    }

    /** @see SemestreService#dupliquerSemestresDepuis(int, int, LocalDate, LocalDate) */
    public int dupliquerSemestresDepuis(int idAnneeSource, int idAnneeCible,
                                        LocalDate dateDebutCible, LocalDate dateFinCible) {
        // The source year, target year and target dates are captured by the lambda and passed in
        // this order. Swapping idAnneeSource and idAnneeCible would still compile but would copy
        // in the opposite direction.
        return executer(() -> semestreService.dupliquerSemestresDepuis(
                idAnneeSource, idAnneeCible, dateDebutCible, dateFinCible
        ));
    }

    /** Traduit les exceptions vérifiées inattendues en runtime. */
    private <T> T executer(Callable<T> operation) {
        // The two domain exceptions are caught before the generic Exception clause, because that
        // clause would otherwise wrap them too. Every other Exception becomes a ServiceException
        // that keeps the cause, and Errors escape uncaught.
        try {
            return operation.call();
        } catch (ServiceException e) {
            throw e;
        } catch (DataAccessException e) {
            throw e;
        } catch (Exception e) {
            // For example, a cause whose message is "x" produces "Une erreur technique est
            // survenue : x"; a cause with a null message produces "... : null".
            throw new ServiceException("Une erreur technique est survenue : " + e.getMessage(), e);
        }
    }
}
