package com.telbeVo.controllers;

import com.telbeVo.exceptions.DataAccessException;
import com.telbeVo.exceptions.ServiceException;
import com.telbeVo.models.Cours;
import com.telbeVo.services.CoursService;
import com.telbeVo.services.EmploiDuTempsService;
import com.telbeVo.services.dto.EmploiDuTemps;

import java.util.concurrent.Callable;

/**
 * Controleur de l'emploi du temps : couche mince entre l'interface graphique et
 * le {@link EmploiDuTempsService}. Aucune regle metier, aucun SQL ; les erreurs
 * metier remontent telles quelles et ne sont pas masquees.
 */
public class EmploiDuTempsController {

    /**
     * Set once. Every public method goes through executer.
     */
    private final EmploiDuTempsService emploiDuTempsService;

    public EmploiDuTempsController() {
        this(new EmploiDuTempsService());
    }

    public EmploiDuTempsController(EmploiDuTempsService emploiDuTempsService) {
        this.emploiDuTempsService = emploiDuTempsService;
    }

    public EmploiDuTemps consulter(int idClasse, int idSemestre) {
        return executer(() -> emploiDuTempsService.consulter(idClasse, idSemestre));
    }

    public CoursService.ResultatCours ajouterCours(Cours cours) {
        return executer(() -> emploiDuTempsService.ajouterCours(cours));
    }

    public CoursService.ResultatCours modifierCours(Cours cours) {
        return executer(() -> emploiDuTempsService.modifierCours(cours));
    }

    /** Action « Remplacer » : enseignement remplacant et salle de la seance. */
    public CoursService.ResultatCours remplacerCours(int idCours, int idEnseignementRemplacant,
            int idSalle) {
        // All three ids are int, so swapped arguments still compile. The order must match the
        // service signature exactly.
        return executer(() -> emploiDuTempsService.remplacerCours(idCours, idEnseignementRemplacant, idSalle));
    }

    public CoursService.ResultatCours supprimerCours(int idCours) {
        return executer(() -> emploiDuTempsService.supprimerCours(idCours));
    }

    public Cours getCours(int idCours) {
        return executer(() -> emploiDuTempsService.getCours(idCours));
    }

    /** Gestion d'erreurs commune : erreurs metier propagees, techniques converties. */
    private <T> T executer(Callable<T> operation) {
        try {
            return operation.call();
        } catch (ServiceException e) {
            throw e;
        } catch (DataAccessException e) {
            throw e;
        } catch (Exception e) {
            // The cause is kept. If it has no message, the text ends with "null".
            throw new ServiceException("Une erreur technique est survenue : " + e.getMessage(), e);
        }
    }
}
