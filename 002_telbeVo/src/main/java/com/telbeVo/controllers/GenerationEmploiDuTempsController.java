package com.telbeVo.controllers;

import com.telbeVo.exceptions.DataAccessException;
import com.telbeVo.exceptions.ServiceException;
import com.telbeVo.langues.Messages;
import com.telbeVo.services.planification.GenerationEmploiDuTempsService;
import com.telbeVo.services.planification.ParametresGrille;
import com.telbeVo.services.planification.ParametresRecherche;
import com.telbeVo.services.planification.resultat.ResultatPlanification;
import com.telbeVo.services.planification.resultat.SeanceProposee;

import java.util.List;
import java.util.concurrent.Callable;

/**
 * Controleur de la generation automatique d'emploi du temps : couche mince entre
 * l'interface graphique et le {@link GenerationEmploiDuTempsService}.
 *
 * <p>Ne contient aucune regle metier, aucun SQL et aucun appel Swing : il
 * expose deux operations (proposer puis appliquer) et convertit toute erreur
 * technique non prevue en {@link ServiceException}, tout en propageant les
 * erreurs metier et d'acces aux donnees deja typees.</p>
 */
public class GenerationEmploiDuTempsController {

    /**
     * Set once. Both operations go through executer.
     */
    private final GenerationEmploiDuTempsService service;

    /** Construit le controleur avec le service de production. */
    public GenerationEmploiDuTempsController() {
        this(new GenerationEmploiDuTempsService());
    }

    /**
     * Construit le controleur autour d'un service fourni.
     *
     * @param service service utilise pour chaque operation
     */
    public GenerationEmploiDuTempsController(GenerationEmploiDuTempsService service) {
        this.service = service;
    }

    /**
     * Genere une proposition d'emploi du temps sans l'appliquer.
     *
     * @param idClasse   classe ciblee
     * @param idSemestre semestre cible
     * @param grille     grille hebdomadaire
     * @param recherche  parametres de recherche
     * @return resultat de planification
     */
    public ResultatPlanification proposer(int idClasse, int idSemestre, ParametresGrille grille,
                                          ParametresRecherche recherche) {
        // grille and recherche are forwarded by reference, with no copy or null check in this
        // class.
        return executer(() -> service.proposer(idClasse, idSemestre, grille, recherche));
    }

    /**
     * Applique une proposition validee par l'utilisateur.
     *
     * @param idClasse   classe ciblee
     * @param idSemestre semestre cible
     * @param seances    seances validees
     * @param grille     grille avec laquelle la proposition a ete generee
     * @return valeur entiere renvoyee par le service
     */
    public int appliquer(int idClasse, int idSemestre, List<SeanceProposee> seances,
                         ParametresGrille grille) {
        // The int return unboxes the Integer from executer. A null result would throw
        // NullPointerException here, outside the try, and would not be wrapped.
        return executer(() -> service.appliquer(idClasse, idSemestre, seances, grille));
    }

    /**
     * Execute l'operation fournie en propageant les exceptions typees et en
     * convertissant les autres erreurs techniques en {@link ServiceException}.
     */
    private <T> T executer(Callable<T> operation) {
        // A multi-catch only compiles if neither type is a subclass of the other. Both must be
        // unchecked, since no throws clause is declared.
        try {
            return operation.call();
        } catch (ServiceException | DataAccessException connue) {
            throw connue;
        } catch (Exception imprevue) {
            // Unlike the other controllers, the text comes from the Messages bundle and leaves out
            // the cause's message. The cause stays attached.
            throw new ServiceException(
                    Messages.texte("controleur.generationEmploiDuTemps.echecImprevu"), imprevue);
        }
    }
}
