package com.telbeVo.controllers;

import com.telbeVo.dao.dto.EnseignementDetaille;
import com.telbeVo.exceptions.DataAccessException;
import com.telbeVo.exceptions.ServiceException;
import com.telbeVo.models.Enseignement;
import com.telbeVo.services.EnseignementService;

import java.util.List;
import java.util.concurrent.Callable;

/**
 * Controleur Enseignement : couche mince entre l'interface graphique et le
 * {@link EnseignementService}. Ne contient aucune regle metier :
 * se contente de deleguer au service. Les erreurs metier ({@link ServiceException})
 * et d'acces donnees ({@link DataAccessException}) sont propagees ; toute autre
 * erreur technique non prevue est convertie en {@link ServiceException}.
 */
public class EnseignementController {

    /**
     * Set once in the constructor. Every call goes through executer.
     */
    private final EnseignementService enseignementService;

    public EnseignementController() {
        this(new EnseignementService());
    }

    public EnseignementController(EnseignementService enseignementService) {
        this.enseignementService = enseignementService;
    }

    public Enseignement creerEnseignement(Enseignement enseignement) {
        return executer(() -> enseignementService.creerEnseignement(enseignement));
    }

    public void modifierEnseignement(Enseignement enseignement) {
        // Void service calls return null to satisfy Callable, and the result is dropped.
        executer(() -> {
            enseignementService.modifierEnseignement(enseignement);
            return null;
        });
    }

    public void supprimerEnseignement(int id) {
        executer(() -> {
            enseignementService.supprimerEnseignement(id);
            return null;
        });
    }

    /** Reconduction des enseignements d'une annee vers une autre. */
    public EnseignementService.ReconductionEnseignements reconduireEnseignementsDepuis(
            int idAnneeSource, int idAnneeCible) {
        // Source and target are both int, so the compiler cannot catch them being swapped. They
        // are forwarded in the order given.
        return executer(() -> enseignementService.reconduireEnseignementsDepuis(idAnneeSource, idAnneeCible));
    }

    public Enseignement getEnseignementById(int id) {
        return executer(() -> enseignementService.getEnseignementById(id));
    }

    public List<Enseignement> listerParClasse(int idClasse) {
        return executer(() -> enseignementService.listerParClasse(idClasse));
    }

    public List<Enseignement> listerParProfesseur(int idProfesseur) {
        return executer(() -> enseignementService.listerParProfesseur(idProfesseur));
    }

    public Enseignement getEnseignementDeClasseEtMatiere(int idClasse, int idMatiere) {
        // Class id comes first, then subject id. Both are int, so the order is not checked by the
        // compiler.
        return executer(() -> enseignementService.getEnseignementDeClasseEtMatiere(idClasse, idMatiere));
    }

    /** Curriculum detaille d'une classe. */
    public List<EnseignementDetaille> getCurriculumDeClasse(int idClasse) {
        return executer(() -> enseignementService.getCurriculumDeClasse(idClasse));
    }

    /**
     * Execute l'operation fournie, en propageant les exceptions metier et
     * d'acces aux donnees et en convertissant les autres erreurs techniques
     * non prevues en {@link ServiceException}.
     */
    private <T> T executer(Callable<T> operation) {
        try {
            return operation.call();
        } catch (ServiceException e) {
            throw e;
        } catch (DataAccessException e) {
            throw e;
        } catch (Exception e) {
            // When the cause has no message, the text ends with "null". The cause itself stays
            // attached.
            throw new ServiceException("Une erreur technique est survenue : " + e.getMessage(), e);
        }
    }
}
