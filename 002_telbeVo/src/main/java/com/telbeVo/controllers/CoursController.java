package com.telbeVo.controllers;

import com.telbeVo.exceptions.DataAccessException;
import com.telbeVo.exceptions.ServiceException;
import com.telbeVo.models.Cours;
import com.telbeVo.services.CoursService;

import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

/**
 * Controleur de la seance type : couche mince entre l'interface graphique et le
 * {@link CoursService} (aucune regle metier, aucun SQL).
 */
public class CoursController {

    /**
     * Every public method goes through executer, so checked exceptions from CoursService reach
     * callers only as ServiceException.
     */
    private final CoursService coursService;

    /**
     * Builds its own CoursService, so each controller created this way has a separate service
     * instance.
     */
    public CoursController() {
        this(new CoursService());
    }

    /**
     * The service is stored without a null check; a null service fails on the first call, inside
     * the lambda, and executer then wraps the NullPointerException in ServiceException.
     */
    public CoursController(CoursService coursService) {
        this.coursService = coursService;
    }

    public CoursService.ResultatCours creerCours(Cours cours) {
        return executer(() -> coursService.creerCours(cours));
    }

    /**
     * Variante « seance commune » : cree la seance partagee entre plusieurs
     * enseignements.
     */
    public CoursService.ResultatCours creerSeanceCommune(Cours cours, List<Integer> idEnseignementsPartages) {
        return executer(() -> coursService.creerSeanceCommune(cours, idEnseignementsPartages));
    }

    /**
     * Classes partenaires pour une seance commune, indexees par identifiant
     * d'enseignement.
     */
    public Map<Integer, List<CoursService.ClassePartenaire>> classesPartenairesParEnseignement(int idClasse) {
        return executer(() -> coursService.classesPartenairesParEnseignement(idClasse));
    }

    /** Classes liees a une seance commune donnee. */
    public List<String> classesDeLaSeanceCommune(int idCours) {
        return executer(() -> coursService.classesDeLaSeanceCommune(idCours));
    }

    public CoursService.ResultatCours modifierCours(Cours cours) {
        return executer(() -> coursService.modifierCours(cours));
    }

    public CoursService.ResultatCours supprimerCours(int idCours) {
        return executer(() -> coursService.supprimerCours(idCours));
    }

    public CoursService.ResultatCours definirVerrouillage(int idCours, boolean verrouille) {
        return executer(() -> coursService.definirVerrouillage(idCours, verrouille));
    }

    public Cours getCours(int idCours) {
        return executer(() -> coursService.getCours(idCours));
    }

    public List<Cours> listerCoursDeLaClasse(int idClasse, int idSemestre) {
        return executer(() -> coursService.listerCoursDeLaClasse(idClasse, idSemestre));
    }

    public List<Cours> listerCoursDuProfesseur(int idProfesseur, int idSemestre) {
        return executer(() -> coursService.listerCoursDuProfesseur(idProfesseur, idSemestre));
    }

    /** Seances d'un enseignement pour un semestre. */
    public List<Cours> listerCoursDeLEnseignement(int idEnseignement, int idSemestre) {
        return executer(() -> coursService.listerCoursDeLEnseignement(idEnseignement, idSemestre));
    }

    /** Message d'avertissement sur le volume horaire de l'enseignement. */
    public String verifierVolumeHoraire(int idEnseignement, int idSemestre) {
        return executer(() -> coursService.verifierVolumeHoraire(idEnseignement, idSemestre));
    }

    // ======================================================================
    //  Gestion d'erreurs commune : erreurs metier propagees, erreurs techniques
    //  converties en ServiceException.
    // ======================================================================

    private <T> T executer(Callable<T> operation) {
        try {
            return operation.call();
        } catch (ServiceException e) {
            throw e;
        } catch (DataAccessException e) {
            throw e;
        } catch (Exception e) {
            // The original exception is kept as the cause. When it has no message, the text ends
            // with "null".
            throw new ServiceException("Une erreur technique est survenue : " + e.getMessage(), e);
        }
    }
}
