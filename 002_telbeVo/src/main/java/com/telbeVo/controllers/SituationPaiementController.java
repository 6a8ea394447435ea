/*
 * Provides payment situations by year, class, month or pupil by forwarding each request to one
 * SituationPaiementService. Every method wraps its call in executer, so only ServiceException or
 * DataAccessException reach the caller. The controller holds no state besides the service.
 */
package com.telbeVo.controllers;

import com.telbeVo.exceptions.DataAccessException;
import com.telbeVo.exceptions.ServiceException;
import com.telbeVo.services.SituationPaiementService;
import com.telbeVo.services.dto.DettesAnnuelles;
import com.telbeVo.services.dto.LigneSituationMensuelle;
import com.telbeVo.services.dto.SituationPaiement;
import com.telbeVo.services.dto.SituationScolariteAnnuelle;

import java.util.List;
import java.util.concurrent.Callable;

/**
 * Contrôleur fin pour le calcul de la situation de paiement.
 *
 * <p>Délègue toute la logique au {@link SituationPaiementService}.</p>
 */
public class SituationPaiementController {

    private final SituationPaiementService situationPaiementService;

    public SituationPaiementController() {
        // Creates its own SituationPaiementService when none is injected.
        this(new SituationPaiementService());
    }

    /** Constructeur injectable. */
    public SituationPaiementController(SituationPaiementService situationPaiementService) {
        this.situationPaiementService = situationPaiementService;
    }

    public SituationPaiement calculerSituation(int idAnnee, Integer idClasse, int mois) {
        // idClasse is an Integer and may be null, unlike the int ids elsewhere. It is passed on
        // unchanged, so the meaning of null is decided by the service. mois is forwarded without a
        // range check.
        return executer(() -> situationPaiementService.calculerSituation(idAnnee, idClasse, mois));
    }

    public SituationPaiement listerImpayes(int idAnnee, Integer idClasse, int mois) {
        return executer(() -> situationPaiementService.listerImpayes(idAnnee, idClasse, mois));
    }

    /** @see SituationPaiementService#calculerDettesAnnuelles(int, Integer) */
    public DettesAnnuelles calculerDettesAnnuelles(int idAnnee, Integer idClasse) {
        // idClasse is nullable here as well and is forwarded exactly as received.
        return executer(() -> situationPaiementService.calculerDettesAnnuelles(idAnnee, idClasse));
    }

    /** @see SituationPaiementService#situationScolariteAnnuelle(int, int) */
    public SituationScolariteAnnuelle situationScolariteAnnuelle(int idEleve, int idClasse) {
        // Here both ids are primitives, so a null class cannot be given.
        return executer(() -> situationPaiementService.situationScolariteAnnuelle(idEleve, idClasse));
    }

    public int compterElevesNonEnRegle(int idAnnee, int mois) {
        return executer(() -> situationPaiementService.compterElevesNonEnRegle(idAnnee, mois));
    }

    /** @see SituationPaiementService#calculerSituationAnnuelleEleve(int, int, int) */
    public List<LigneSituationMensuelle> calculerSituationAnnuelleEleve(int idEleve, int idClasse, int idAnnee) {
        // The argument order differs from calculerSituation: pupil, then class, then year. The
        // lambda forwards them in that same order.
        return executer(() -> situationPaiementService.calculerSituationAnnuelleEleve(idEleve, idClasse, idAnnee));
    }

    /** Traduit les exceptions vérifiées inattendues en runtime. */
    private <T> T executer(Callable<T> operation) {
        // Rethrows the two domain exceptions as they are, wraps every other Exception in a
        // ServiceException with the cause kept, and does not catch Errors.
        try {
            return operation.call();
        } catch (ServiceException e) {
            throw e;
        } catch (DataAccessException e) {
            throw e;
        } catch (Exception e) {
            // A cause with message "x" yields "Une erreur technique est survenue : x", and a null
            // message yields "... : null".
            throw new ServiceException("Une erreur technique est survenue : " + e.getMessage(), e);
        }
    }
}
