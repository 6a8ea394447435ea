/*
 * Covers room management: create, update, delete, lookup by id, and listing all rooms or filtering
 * by building or minimum capacity. Each call is delegated to a SalleService held from construction
 * and wrapped by executer. That wrapper normalises errors to ServiceException or
 * DataAccessException.
 */
package com.telbeVo.controllers;

import com.telbeVo.exceptions.DataAccessException;
import com.telbeVo.exceptions.ServiceException;
import com.telbeVo.models.Salle;
import com.telbeVo.services.SalleService;

import java.util.List;
import java.util.concurrent.Callable;

/**
 * Contrôleur d'orchestration pour la salle.
 */
public class SalleController {
    private final SalleService salleService;

    public SalleController() {
        this(new SalleService());
    }

    public SalleController(SalleService salleService) {
        this.salleService = salleService;
    }

    public Salle creerSalle(Salle salle) { return executer(() -> salleService.creerSalle(salle)); }
    public void modifierSalle(Salle salle) { executer(() -> { salleService.modifierSalle(salle); return null; }); }
    public void supprimerSalle(int id) { executer(() -> { salleService.supprimerSalle(id); return null; }); }

    public Salle getSalleById(int id) { return executer(() -> salleService.getSalleById(id)); }
    public List<Salle> listerSalles() { return executer(salleService::listerSalles); }
    public List<Salle> listerParBatiment(String batiment) { return executer(() -> salleService.listerParBatiment(batiment)); }
    /**
     * The minimum capacity is forwarded without a range check here.
     */
    public List<Salle> trouverSallesParCapacite(int capaciteMin) { return executer(() -> salleService.trouverSallesParCapacite(capaciteMin)); }

    /**
     * Typed exceptions are rethrown as they are. Others become a ServiceException that keeps the
     * original exception as its cause.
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
