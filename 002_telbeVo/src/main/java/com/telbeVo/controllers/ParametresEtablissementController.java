/*
 * Loads and saves the establishment settings through a ParametresEtablissementService fixed at
 * construction, wrapping both calls in executer. The birth-date rule is read through a static
 * service call instead.
 */
package com.telbeVo.controllers;

import com.telbeVo.exceptions.DataAccessException;
import com.telbeVo.exceptions.ServiceException;
import com.telbeVo.models.ParametresEtablissement;
import com.telbeVo.services.ParametresEtablissementService;

import java.util.concurrent.Callable;

public class ParametresEtablissementController {
    private final ParametresEtablissementService parametresService;

    public ParametresEtablissementController() {
        this(new ParametresEtablissementService());
    }

    public ParametresEtablissementController(ParametresEtablissementService parametresService) {
        this.parametresService = parametresService;
    }

    public ParametresEtablissement charger() { return executer(parametresService::charger); }

    public void enregistrer(ParametresEtablissement parametres) { executer(() -> { parametresService.enregistrer(parametres); return null; }); }

    /**
     * This calls a static service method directly, bypassing both the injected parametresService
     * and executer. Any exception it throws therefore reaches the caller unwrapped.
     */
    public boolean dateNaissanceObligatoire() {
        return ParametresEtablissementService.dateNaissanceObligatoireSelonLEcole();
    }

    /**
     * Typed exceptions are rethrown as they are. Others become a ServiceException with the
     * original as its cause.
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
