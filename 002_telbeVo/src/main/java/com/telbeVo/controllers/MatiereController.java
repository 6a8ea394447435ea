/*
 * Forwards each subject operation to a MatiereService and routes every call through executer, so
 * callers only ever receive ServiceException or DataAccessException. The service is fixed at
 * construction and never replaced. The no-argument constructor builds its own instance, while the
 * other takes one supplied by the caller.
 */
package com.telbeVo.controllers;

import com.telbeVo.exceptions.DataAccessException;
import com.telbeVo.exceptions.ServiceException;
import com.telbeVo.models.Matiere;
import com.telbeVo.services.MatiereService;

import java.util.List;
import java.util.concurrent.Callable;

/**
 * Contrôleur d'orchestration pour la matière.
 */
public class MatiereController {
    private final MatiereService matiereService;

    public MatiereController() {
        this(new MatiereService());
    }

    public MatiereController(MatiereService matiereService) {
        this.matiereService = matiereService;
    }

    public Matiere creerMatiere(Matiere matiere) { return executer(() -> matiereService.creerMatiere(matiere)); }
    /**
     * Callable must return a value, so void service calls are wrapped in a lambda that returns
     * null, and that null is discarded.
     */
    public void modifierMatiere(Matiere matiere) { executer(() -> { matiereService.modifierMatiere(matiere); return null; }); }
    public void supprimerMatiere(int id) { executer(() -> { matiereService.supprimerMatiere(id); return null; }); }
    public Matiere getMatiereById(int id) { return executer(() -> matiereService.getMatiereById(id)); }
    public Matiere getMatiereByCode(String code) { return executer(() -> matiereService.getMatiereByCode(code)); }
    public List<Matiere> listerMatieres() { return executer(matiereService::listerMatieres); }
    public List<Matiere> rechercherParNom(String nom) { return executer(() -> matiereService.rechercherParNom(nom)); }

    /**
     * Both typed exceptions are rethrown unchanged. Any other exception becomes a ServiceException
     * that keeps the original as its cause and appends its message, which reads "null" when the
     * original had none.
     */
    private <T> T executer(Callable<T> operation) {
        try {
            return operation.call();
        } catch (ServiceException e) {
            throw e;
        } catch (DataAccessException e) {
            throw e;
        } catch (Exception e) {
            throw new ServiceException("Une erreur technique est survenue : " + e.getMessage(), e);
        }
    }
}
