package com.telbeVo.controllers;

import com.telbeVo.exceptions.DataAccessException;
import com.telbeVo.exceptions.ServiceException;
import com.telbeVo.models.ConseilClasse;
import com.telbeVo.services.ConseilClasseService;

import java.util.concurrent.Callable;

/**
 * Contrôleur de haut niveau pour le conseil de classe.
 * Il délègue au service et convertit toute exception technique en ServiceException ;
 * les ServiceException et DataAccessException sont relancées telles quelles.
 */
public class ConseilClasseController {

    private final ConseilClasseService conseilClasseService;

    public ConseilClasseController() {
        this(new ConseilClasseService());
    }

    // Constructeur d'injection du service.
    public ConseilClasseController(ConseilClasseService conseilClasseService) {
        this.conseilClasseService = conseilClasseService;
    }

    public ConseilClasse enregistrer(ConseilClasse conseil) {
        // Nothing is cached, so a saved council is seen by the next consultation.
        return executer(() -> conseilClasseService.enregistrer(conseil));
    }

    public ConseilClasse consulter(int idEleve, int idSemestre) {
        return executer(() -> conseilClasseService.consulter(idEleve, idSemestre));
    }

    /**
     * ServiceException and DataAccessException pass through unchanged. Every other exception is
     * wrapped with the fixed prefix and its message, and the cause is kept.
     */
    private <T> T executer(Callable<T> operation) {
        try {
            return operation.call();
        } catch (ServiceException e) {
            throw e;
        } catch (DataAccessException e) {
            // Une panne d'accès aux données est relancée telle quelle, sans préfixe technique.
            throw e;
        } catch (Exception e) {
            throw new ServiceException("Une erreur technique est survenue : " + e.getMessage(), e);
        }
    }
}
