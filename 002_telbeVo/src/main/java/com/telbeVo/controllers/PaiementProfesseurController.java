/*
 * Lets the view pay teachers, either for hours over a date range or as a fixed monthly salary, and
 * read past payments. Each method hands its arguments unchanged to a PaiementProfesseurService
 * kept from construction. The calls go through executer so that failures reach the caller only as
 * ServiceException or DataAccessException.
 */
package com.telbeVo.controllers;

import com.telbeVo.exceptions.DataAccessException;
import com.telbeVo.exceptions.ServiceException;
import com.telbeVo.models.PaiementProfesseur;
import com.telbeVo.services.PaiementProfesseurService;

import java.time.LocalDate;
import java.util.List;
import java.util.concurrent.Callable;

/**
 * Contrôleur d'orchestration pour les paiements aux professeurs.
 */
public class PaiementProfesseurController {
    private final PaiementProfesseurService paiementProfesseurService;

    public PaiementProfesseurController() {
        this(new PaiementProfesseurService());
    }

    public PaiementProfesseurController(PaiementProfesseurService paiementProfesseurService) {
        this.paiementProfesseurService = paiementProfesseurService;
    }

    /**
     * The period bounds are passed as given. This layer does not check that periodeDebut comes
     * before periodeFin.
     */
    public PaiementProfesseur payerHeures(int idProfesseur, LocalDate periodeDebut, LocalDate periodeFin,
                                          LocalDate datePaiement, String modePaiement) {
        return executer(() -> paiementProfesseurService.payerHeures(idProfesseur, periodeDebut, periodeFin, datePaiement, modePaiement));
    }

    /**
     * Month and year are plain ints forwarded without range checks.
     */
    public PaiementProfesseur payerSalaireFixe(int idProfesseur, int mois, int annee,
                                               LocalDate datePaiement, String modePaiement) {
        return executer(() -> paiementProfesseurService.payerSalaireFixe(idProfesseur, mois, annee, datePaiement, modePaiement));
    }

    public PaiementProfesseur getPaiementById(int id) { return executer(() -> paiementProfesseurService.getPaiementById(id)); }
    public List<PaiementProfesseur> listerPaiements() { return executer(paiementProfesseurService::listerPaiements); }
    public List<PaiementProfesseur> listerPaiementsParProfesseur(int idProfesseur) {
        return executer(() -> paiementProfesseurService.listerPaiementsParProfesseur(idProfesseur));
    }

    /**
     * ServiceException and DataAccessException pass through unchanged. Any other exception is
     * wrapped in a ServiceException that keeps it as the cause.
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
