/*
 * Produces PDF documents through a RapportService: report cards, several kinds of payment receipt,
 * payment-status and class lists, the audit log and timetables. It also opens a generated file.
 * Callers must already have loaded every model or DTO a document needs, because each method only
 * forwards what it is given and returns the service's File or receipt object. All calls go through
 * executer, so failures surface as ServiceException or DataAccessException.
 */
package com.telbeVo.controllers;

import com.telbeVo.exceptions.DataAccessException;
import com.telbeVo.exceptions.ServiceException;
import com.telbeVo.models.AnneeScolaire;
import com.telbeVo.models.ClasseScolaire;
import com.telbeVo.models.Eleve;
import com.telbeVo.models.EvenementAudit;
import com.telbeVo.models.Inscription;
import com.telbeVo.models.Paiement;
import com.telbeVo.models.RecuPaiement;
import com.telbeVo.models.Semestre;
import com.telbeVo.services.RapportService;
import com.telbeVo.services.dto.BulletinComplet;
import com.telbeVo.services.dto.EmploiDuTemps;
import com.telbeVo.services.dto.LigneSituationPaiement;
import com.telbeVo.services.dto.ResultatPaiementMensualites;

import java.io.File;
import java.util.List;
import java.util.concurrent.Callable;

/**
 * Contrôleur d'orchestration pour les rapports.
 */
public class RapportController {
    private final RapportService rapportService;

    public RapportController() {
        this(new RapportService());
    }

    public RapportController(RapportService rapportService) {
        this.rapportService = rapportService;
    }

    /**
     * The report-card data, class, semester and year are all supplied by the caller. No lookup
     * happens here.
     */
    public File genererBulletinPdf(BulletinComplet complet, ClasseScolaire classe, Semestre semestre, AnneeScolaire annee) {
        return executer(() -> rapportService.genererBulletinPdf(complet, classe, semestre, annee));
    }

    public File genererRecuInscriptionPdf(Paiement paiement, Eleve eleve, Inscription inscription,
                                          ClasseScolaire classe, AnneeScolaire annee) {
        return executer(() -> rapportService.genererRecuInscriptionPdf(paiement, eleve, inscription, classe, annee));
    }

    /** Reçu PDF d'un paiement. */
    public File genererRecuPaiementPdf(Paiement paiement, Eleve eleve, ClasseScolaire classe) {
        return executer(() -> rapportService.genererRecuPaiementPdf(paiement, eleve, classe));
    }

    /** Reçu PDF d'un paiement par tranches (mensualités). */
    public File genererRecuMensualitesPdf(ResultatPaiementMensualites resultat, Eleve eleve, ClasseScolaire classe) {
        return executer(() -> rapportService.genererRecuMensualitesPdf(resultat, eleve, classe));
    }

    /**
     * This takes a single payment and hands it to the annual-receipt generator. It takes no year
     * or enrolment, unlike the enrolment receipt.
     */
    public File genererRecuAnnuelPdf(Paiement versement, Eleve eleve, ClasseScolaire classe) {
        return executer(() -> rapportService.genererRecuAnnuelPdf(versement, eleve, classe));
    }

    /** Reçu PDF multi-lignes d'un versement. */
    public File genererRecuVersementPdf(List<Paiement> lignes, Eleve eleve, ClasseScolaire classe) {
        return executer(() -> rapportService.genererRecuVersementPdf(lignes, eleve, classe));
    }

    /**
     * The service receives both the chosen line and the whole list it belongs to, plus the year,
     * to build that line's receipt.
     */
    public File genererRecuDeLaLignePdf(Paiement ligne, List<Paiement> versement,
                                        Eleve eleve, ClasseScolaire classe, AnneeScolaire annee) {
        return executer(() -> rapportService.genererRecuDeLaLignePdf(ligne, versement, eleve, classe, annee));
    }

    /**
     * This returns the receipt as an object instead of a file, using the same three inputs as
     * genererRecuPaiementPdf.
     */
    public RecuPaiement getRecuPaiement(Paiement paiement, Eleve eleve, ClasseScolaire classe) {
        return executer(() -> rapportService.getRecuPaiement(paiement, eleve, classe));
    }

    /**
     * The labels are preformatted strings and totalDu is a precomputed total. This layer neither
     * formats nor sums anything.
     */
    public File genererSituationPaiementPdf(List<LigneSituationPaiement> lignes,
                                            String libelleClasse, String libelleMois, String libelleAnnee, double totalDu) {
        return executer(() -> rapportService.genererSituationPaiementPdf(lignes, libelleClasse, libelleMois, libelleAnnee, totalDu));
    }

    public File genererListeClassePdf(List<Eleve> eleves, String libelleClasse, String libelleAnnee) {
        return executer(() -> rapportService.genererListeClassePdf(eleves, libelleClasse, libelleAnnee));
    }

    /**
     * The period is a free-form string passed through unchanged.
     */
    public File genererJournalAuditPdf(List<EvenementAudit> evenements, String periode) {
        return executer(() -> rapportService.genererJournalAuditPdf(evenements, periode));
    }

    public File genererEmploiDuTempsPdf(EmploiDuTemps emploiDuTemps) {
        return executer(() -> rapportService.genererEmploiDuTempsPdf(emploiDuTemps));
    }

    /**
     * The service's void call is adapted to Callable by returning null.
     */
    public void ouvrirPdf(File fichier) { executer(() -> { rapportService.ouvrirPdf(fichier); return null; }); }

    /**
     * Typed exceptions are rethrown unchanged. Any other exception, checked or not, is wrapped in
     * a ServiceException carrying the original as its cause.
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
