/*
 * Configures how teachers are paid: it sets the pay mode and optional fixed salary, records hourly
 * rates with an effective date, and reads the rate history or the rate in force on a date. Each
 * method forwards its arguments unchanged to a RemunerationProfesseurService chosen at
 * construction. executer wraps every call so that only ServiceException or DataAccessException
 * reach the caller.
 */
package com.telbeVo.controllers;

import com.telbeVo.exceptions.DataAccessException;
import com.telbeVo.exceptions.ServiceException;
import com.telbeVo.models.ConfigurationRemunerationProfesseur;
import com.telbeVo.models.TauxHoraireProfesseur;
import com.telbeVo.services.RemunerationProfesseurService;

import java.time.LocalDate;
import java.util.List;
import java.util.concurrent.Callable;

/**
 * Contrôleur d'orchestration pour la rémunération des professeurs.
 */
public class RemunerationProfesseurController {
    private final RemunerationProfesseurService remunerationProfesseurService;

    public RemunerationProfesseurController() {
        this(new RemunerationProfesseurService());
    }

    public RemunerationProfesseurController(RemunerationProfesseurService remunerationProfesseurService) {
        this.remunerationProfesseurService = remunerationProfesseurService;
    }

    /**
     * The fixed salary is a boxed Double, so the caller may pass null. It is forwarded as is, and
     * the service decides what a null means for the chosen mode.
     */
    public ConfigurationRemunerationProfesseur definirModeRemuneration(int idProfesseur, String modeRemuneration, Double montantSalaireFixe) {
        return executer(() -> remunerationProfesseurService.definirModeRemuneration(idProfesseur, modeRemuneration, montantSalaireFixe));
    }

    public ConfigurationRemunerationProfesseur getConfiguration(int idProfesseur) {
        return executer(() -> remunerationProfesseurService.getConfiguration(idProfesseur));
    }

    /**
     * The rate and effective date are passed without checks. The service returns the rate record
     * it stores.
     */
    public TauxHoraireProfesseur definirTauxHoraire(int idProfesseur, double montantParHeure, LocalDate dateEffet) {
        return executer(() -> remunerationProfesseurService.definirTauxHoraire(idProfesseur, montantParHeure, dateEffet));
    }

    public List<TauxHoraireProfesseur> listerHistoriqueTaux(int idProfesseur) {
        return executer(() -> remunerationProfesseurService.listerHistoriqueTaux(idProfesseur));
    }

    /**
     * This forwards the lookup date as given. Which recorded rate applies to it is decided by the
     * service.
     */
    public TauxHoraireProfesseur getTauxApplicable(int idProfesseur, LocalDate date) {
        return executer(() -> remunerationProfesseurService.getTauxApplicable(idProfesseur, date));
    }

    /**
     * The two typed exceptions pass through unchanged. Anything else becomes a ServiceException
     * with the original as its cause and its message appended.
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
