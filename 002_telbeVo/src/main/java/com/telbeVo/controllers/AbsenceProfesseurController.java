/*
 * Exposes teacher absences by forwarding each call to one service held for the controller's life:
 * record, update, delete, fetch by id, and list per teacher with an optional date range. Every
 * call runs through executer, so callers see only ServiceException or DataAccessException; Errors
 * are not Exceptions and pass through unchanged.
 */
package com.telbeVo.controllers;

import com.telbeVo.exceptions.DataAccessException;
import com.telbeVo.exceptions.ServiceException;
import com.telbeVo.models.AbsenceProfesseur;
import com.telbeVo.services.AbsenceProfesseurService;

import java.time.LocalDate;
import java.util.List;
import java.util.concurrent.Callable;

/**
 * Contrôleur de haut niveau pour les absences des professeurs.
 * Il délègue au service et convertit toute exception technique en ServiceException ;
 * les ServiceException et DataAccessException sont relancées telles quelles.
 */
public class AbsenceProfesseurController {

    /**
     * Set once at construction and shared by every call. Nothing else is stored, so the controller
     * keeps no state of its own.
     */
    private final AbsenceProfesseurService absenceProfesseurService;

    public AbsenceProfesseurController() {
        this(new AbsenceProfesseurService());
    }

    // Constructeur d'injection du service.
    public AbsenceProfesseurController(AbsenceProfesseurService absenceProfesseurService) {
        this.absenceProfesseurService = absenceProfesseurService;
    }

    public AbsenceProfesseur enregistrerAbsence(AbsenceProfesseur absence) {
        return executer(() -> absenceProfesseurService.enregistrerAbsence(absence));
    }

    public void modifierAbsence(AbsenceProfesseur absence) {
        // A void service call is wrapped in a lambda that returns null to fit Callable, and that
        // null result is discarded.
        executer(() -> { absenceProfesseurService.modifierAbsence(absence); return null; });
    }

    public void supprimerAbsence(int id) {
        executer(() -> { absenceProfesseurService.supprimerAbsence(id); return null; });
    }

    public AbsenceProfesseur getAbsenceById(int id) {
        return executer(() -> absenceProfesseurService.getAbsenceById(id));
    }

    public List<AbsenceProfesseur> listerAbsencesParProfesseur(int idProfesseur) {
        return executer(() -> absenceProfesseurService.listerAbsencesParProfesseur(idProfesseur));
    }

    public List<AbsenceProfesseur> listerAbsencesParProfesseurEtPeriode(int idProfesseur, LocalDate debut, LocalDate fin) {
        return executer(() -> absenceProfesseurService.listerAbsencesParProfesseurEtPeriode(idProfesseur, debut, fin));
    }

    /**
     * Any checked or unchecked exception other than the two rethrown types is wrapped. For
     * example, an exception whose message is "timeout" becomes a ServiceException reading "Une
     * erreur technique est survenue : timeout", with the original kept as its cause.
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
