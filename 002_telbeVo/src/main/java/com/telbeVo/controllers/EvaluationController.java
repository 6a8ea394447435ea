/*
 * Exposes evaluation operations to the user interface by forwarding each call to one
 * EvaluationService held for the controller's lifetime. Every public method passes its call as a
 * lambda or method reference to executer, which runs it and decides how failures surface. Void
 * operations return null from their lambda so they fit Callable. No state besides the service is
 * kept, so calls need no particular order.
 */
package com.telbeVo.controllers;

import com.telbeVo.exceptions.DataAccessException;
import com.telbeVo.exceptions.ServiceException;
import com.telbeVo.models.Evaluation;
import com.telbeVo.services.EvaluationService;

import java.util.List;
import java.util.concurrent.Callable;

/**
 * Controleur Evaluation : couche mince entre l'interface graphique et le
 * {@link EvaluationService} (aucune regle metier, aucun SQL).
 *
 * <p>Gestion d'erreurs commune : les erreurs metier
 * ({@link ServiceException}) et d'acces aux donnees ({@link DataAccessException})
 * sont propagees ; toute autre erreur technique (non prevue par la couche
 * inferieure) est convertie en {@link ServiceException}.</p>
 */
public class EvaluationController {

    /**
     * Fixed at construction: the no-argument constructor builds its own service, while the other
     * accepts one from the caller, such as a test double.
     */
    private final EvaluationService evaluationService;

    public EvaluationController() {
        this(new EvaluationService());
    }

    public EvaluationController(EvaluationService evaluationService) {
        this.evaluationService = evaluationService;
    }

    public Evaluation creerEvaluation(Evaluation evaluation) {
        return executer(() -> evaluationService.creerEvaluation(evaluation));
    }

    public void modifierEvaluation(Evaluation evaluation) {
        // Callable must yield a value, so the lambda returns null and executer's result is
        // discarded.
        executer(() -> {
            evaluationService.modifierEvaluation(evaluation);
            return null;
        });
    }

    public void supprimerEvaluation(int id) {
        executer(() -> {
            evaluationService.supprimerEvaluation(id);
            return null;
        });
    }

    public Evaluation getEvaluationById(int id) {
        return executer(() -> evaluationService.getEvaluationById(id));
    }

    public List<Evaluation> listerEvaluations() {
        // A method reference fits here because listerEvaluations takes no arguments.
        return executer(evaluationService::listerEvaluations);
    }

    public List<Evaluation> listerParEnseignement(int idEnseignement) {
        return executer(() -> evaluationService.listerParEnseignement(idEnseignement));
    }

    public List<Evaluation> listerParClasse(int idClasse) {
        return executer(() -> evaluationService.listerParClasse(idClasse));
    }

    /** Evaluations d'une matiere. */
    public List<Evaluation> listerParMatiere(int idMatiere) {
        return executer(() -> evaluationService.listerParMatiere(idMatiere));
    }

    public List<Evaluation> listerParProfesseur(int idProf) {
        return executer(() -> evaluationService.listerParProfesseur(idProf));
    }

    public List<Evaluation> listerParSemestre(int idSemestre) {
        return executer(() -> evaluationService.listerParSemestre(idSemestre));
    }

    public List<Evaluation> listerParEnseignementEtSemestre(int idEnseignement, int idSemestre) {
        return executer(() -> evaluationService.listerParEnseignementEtSemestre(idEnseignement, idSemestre));
    }

    // ======================================================================
    //  Gestion d'erreurs commune
    // ======================================================================

    private <T> T executer(Callable<T> operation) {
        // ServiceException and DataAccessException are rethrown unchanged so their messages reach
        // the user; they are caught before the generic Exception clause, which would otherwise
        // wrap them.
        try {
            return operation.call();
        } catch (ServiceException e) {
            throw e;
        } catch (DataAccessException e) {
            throw e;
        } catch (Exception e) {
            // Any other exception, including checked ones from Callable.call, is wrapped with its
            // message appended to a fixed prefix and kept as the cause; a null message appears as
            // the text "null".
            throw new ServiceException("Une erreur technique est survenue : " + e.getMessage(), e);
        }
    }
}
