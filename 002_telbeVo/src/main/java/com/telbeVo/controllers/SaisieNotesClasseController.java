package com.telbeVo.controllers;

import com.telbeVo.exceptions.DataAccessException;
import com.telbeVo.exceptions.ServiceException;
import com.telbeVo.langues.Messages;
import com.telbeVo.models.Semestre;
import com.telbeVo.services.SaisieNotesClasseService;
import com.telbeVo.services.dto.GrilleNotes;

import java.util.List;
import java.util.concurrent.Callable;

/**
 * Contrôleur d'orchestration pour la saisie des notes de toute une classe.
 *
 * <p>Couche contrôleur : il ne contient aucune logique métier, et traduit toute
 * exception inattendue en {@link ServiceException} afin que la vue n'ait à
 * gérer que les erreurs déjà typées par la couche service.</p>
 */
public class SaisieNotesClasseController {
    private final SaisieNotesClasseService service;

    public SaisieNotesClasseController() {
        this(new SaisieNotesClasseService());
    }

    public SaisieNotesClasseController(SaisieNotesClasseService service) {
        this.service = service;
    }

    /**
     * The four ids are forwarded without validation.
     */
    public GrilleNotes chargerGrille(int idClasse, int idAnnee, int idSemestre,
                                     int idEnseignement) {
        return executer(() -> service.chargerGrille(
                idClasse, idAnnee, idSemestre, idEnseignement));
    }

    /**
     * The columns and entries lists are passed by reference. They are not copied or validated
     * here.
     */
    public GrilleNotes.Bilan enregistrer(int idEnseignement, Semestre semestre,
                                         List<GrilleNotes.Colonne> colonnes,
                                         List<GrilleNotes.Saisie> saisies) {
        return executer(() -> service.enregistrer(
                idEnseignement, semestre, colonnes, saisies));
    }

    /**
     * The multi-catch compiles only if the two exception types are unrelated by inheritance. Other
     * exceptions get a translated message from Messages instead of the cause's text, and the cause
     * stays attached.
     */
    private <T> T executer(Callable<T> operation) {
        try {
            return operation.call();
        } catch (ServiceException | DataAccessException e) {
            throw e;
        } catch (Exception e) {
            throw new ServiceException(
                    Messages.texte("service.grilleNotes.erreurImprevue"), e);
        }
    }
}
