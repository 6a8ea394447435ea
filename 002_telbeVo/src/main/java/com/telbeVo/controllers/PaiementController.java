/*
 * Gives the view one entry point for student payments: CRUD, lookups by student, enrolment,
 * receipt number, type or month, totals and monthly status, and recording instalment or yearly
 * payments. Each method only forwards its arguments to a PaiementService chosen at construction.
 * Every call is wrapped by executer, so unexpected exceptions arrive as ServiceException while
 * ServiceException and DataAccessException pass through untouched. This class holds no other
 * state, so call order here does not matter.
 */
package com.telbeVo.controllers;

import com.telbeVo.exceptions.DataAccessException;
import com.telbeVo.exceptions.ServiceException;
import com.telbeVo.models.Paiement;
import com.telbeVo.services.PaiementService;
import com.telbeVo.services.dto.ResultatPaiementMensualites;

import java.time.LocalDate;
import java.util.List;
import java.util.concurrent.Callable;

/**
 * Contrôleur d'orchestration pour les paiements.
 */
public class PaiementController {
    private final PaiementService paiementService;

    public PaiementController() {
        this(new PaiementService());
    }

    public PaiementController(PaiementService paiementService) {
        this.paiementService = paiementService;
    }

    public Paiement enregistrerPaiement(Paiement paiement) { return executer(() -> paiementService.enregistrerPaiement(paiement)); }
    public void modifierPaiement(Paiement paiement) { executer(() -> { paiementService.modifierPaiement(paiement); return null; }); }
    /**
     * The password is forwarded untouched. This layer never reads or checks it.
     */
    public void supprimerPaiement(int id, String motDePasse) { executer(() -> { paiementService.supprimerPaiement(id, motDePasse); return null; }); }

    public Paiement getPaiementById(int id) { return executer(() -> paiementService.getPaiementById(id)); }

    public List<Paiement> listerPaiements() { return executer(paiementService::listerPaiements); }

    public List<Paiement> listerPaiementsParEleve(int idEleve) {
        return executer(() -> paiementService.listerPaiementsParEleve(idEleve));
    }

    public List<Paiement> listerPaiementsDuVersement(Paiement paiement) {
        return executer(() -> paiementService.listerPaiementsDuVersement(paiement));
    }

    public List<Paiement> listerPaiementsDuRecu(String numero) {
        return executer(() -> paiementService.listerPaiementsDuRecu(numero));
    }

    public List<Paiement> listerPaiementsParInscription(int idInscription) {
        return executer(() -> paiementService.listerPaiementsParInscription(idInscription));
    }

    public List<Paiement> listerPaiementsParType(String typePaiement) {
        return executer(() -> paiementService.listerPaiementsParType(typePaiement));
    }

    public List<Paiement> listerPaiementsParMois(int mois) {
        return executer(() -> paiementService.listerPaiementsParMois(mois));
    }

    /**
     * The service's double comes back boxed through Callable and is unboxed on return. The boolean
     * and int methods below work the same way.
     */
    public double calculerMontantTotalPaye(int idEleve) {
        return executer(() -> paiementService.calculerMontantTotalPaye(idEleve));
    }

    public boolean estDejaPayePourMois(int idEleve, String typePaiement, int mois) {
        return executer(() -> paiementService.estDejaPayePourMois(idEleve, typePaiement, mois));
    }

    public double getMontantParAnnee(int idAnnee) {
        return executer(() -> paiementService.getMontantParAnnee(idAnnee));
    }

    // ── Paiement mensuel par tranches ────────────────────────────────────────

    public double getMontantPayeMois(int idEleve, int mois, int idAnnee) {
        return executer(() -> paiementService.getMontantPayeMois(idEleve, mois, idAnnee));
    }

    /**
     * The expected amount is supplied by the caller rather than looked up here. The amount due and
     * the in-good-standing check therefore depend on the value the view passes.
     */
    public double getMontantDuMois(double montantAttendu, int idEleve, int mois, int idAnnee) {
        return executer(() -> paiementService.getMontantDuMois(montantAttendu, idEleve, mois, idAnnee));
    }

    public boolean estEnRegleMois(double montantAttendu, int idEleve, int mois, int idAnnee) {
        return executer(() -> paiementService.estEnRegleMois(montantAttendu, idEleve, mois, idAnnee));
    }

    public int compterElevesNonEnRegleMois(int mois, int idAnnee) {
        return executer(() -> paiementService.compterElevesNonEnRegleMois(mois, idAnnee));
    }

    /**
     * All eight arguments go to the service in the same order. The same list reference of selected
     * months is handed on, and the result object comes back as the service built it.
     */
    public ResultatPaiementMensualites enregistrerPaiementMensualites(
            int idEleve, int idInscription, int idAnnee, double montantMensualite,
            List<Integer> moisSelectionnes, double montantVerse,
            LocalDate datePaiement, String modePaiement) {
        return executer(() -> paiementService.enregistrerPaiementMensualites(
                idEleve, idInscription, idAnnee, montantMensualite, moisSelectionnes, montantVerse, datePaiement, modePaiement));
    }

    /**
     * Unlike the instalment variant, no school-year id or per-month amount is taken. Only the
     * total amount, the date and the mode are forwarded.
     */
    public Paiement enregistrerVersementAnnuel(int idEleve, int idInscription, double montant,
                                               LocalDate datePaiement, String modePaiement) {
        return executer(() -> paiementService.enregistrerVersementAnnuel(
                idEleve, idInscription, montant, datePaiement, modePaiement));
    }

    /**
     * Typed exceptions are rethrown as they are. Anything else becomes a ServiceException carrying
     * the original as its cause, with its message appended after the prefix.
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
