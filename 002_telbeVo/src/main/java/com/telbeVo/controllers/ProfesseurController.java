/*
 * Handles teacher records: create, update, delete, lookup by id or matricule, listing, search by
 * name or specialty, and counting. Each method delegates directly to a ProfesseurService given or
 * built at construction. Every call goes through executer, so the caller has only ServiceException
 * and DataAccessException to handle. The controller keeps no state beyond that service reference.
 */
package com.telbeVo.controllers;

import com.telbeVo.exceptions.DataAccessException;
import com.telbeVo.exceptions.ServiceException;
import com.telbeVo.models.Professeur;
import com.telbeVo.services.ProfesseurService;

import java.util.List;
import java.util.concurrent.Callable;

/**
 * Contrôleur d'orchestration pour le professeur.
 */
public class ProfesseurController {
    private final ProfesseurService professeurService;

    public ProfesseurController() {
        this(new ProfesseurService());
    }

    public ProfesseurController(ProfesseurService professeurService) {
        this.professeurService = professeurService;
    }

    /**
     * The teacher returned by the service is passed back as is. Any id it carries is whatever the
     * service set.
     */
    public Professeur creerProfesseur(Professeur professeur) { return executer(() -> professeurService.creerProfesseur(professeur)); }
    public void modifierProfesseur(Professeur professeur) { executer(() -> { professeurService.modifierProfesseur(professeur); return null; }); }
    public void supprimerProfesseur(int id) { executer(() -> { professeurService.supprimerProfesseur(id); return null; }); }
    public Professeur getProfesseurById(int id) { return executer(() -> professeurService.getProfesseurById(id)); }
    public Professeur getProfesseurByMatricule(String matricule) { return executer(() -> professeurService.getProfesseurByMatricule(matricule)); }
    public List<Professeur> listerProfesseurs() { return executer(professeurService::listerProfesseurs); }
    /**
     * Both criteria are forwarded together. How a null or empty value is treated is left entirely
     * to the service.
     */
    public List<Professeur> rechercherParNomOuPrenom(String nom, String prenom) {
        return executer(() -> professeurService.rechercherParNomOuPrenom(nom, prenom));
    }
    public List<Professeur> listerParSpecialite(String specialite) {
        return executer(() -> professeurService.listerParSpecialite(specialite));
    }
    /**
     * The int count is boxed through Callable and unboxed on return.
     */
    public int getNombreDeProf() { return executer(professeurService::getNombreDeProf); }

    /**
     * The two typed exceptions pass through. Any other exception is wrapped in a ServiceException
     * whose message is the fixed prefix followed by the original message.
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
