/*
 * Declares storage and reporting for student payments: writes, permanent deletion of a batch of
 * ids, and lookups by student, enrolment, month, type, payment batch or receipt number. It also
 * covers a paged, filtered history with totals, and tuition amounts already paid per student,
 * month and school year. Overloads that take a Connection let amount checks and saves run on the
 * same connection the caller controls.
 */
package com.telbeVo.dao;

import com.telbeVo.dao.dto.FiltrePaiements;
import com.telbeVo.dao.dto.PaiementDeLHistorique;
import com.telbeVo.dao.dto.TotalDesPaiements;
import com.telbeVo.models.Paiement;

import java.sql.Connection;
import java.util.List;
import java.util.Map;

public interface PaiementDAO {
    boolean savePaiement(Paiement paiement);
    boolean savePaiement(Connection connexion, Paiement paiement);
    boolean updatePaiement(Paiement paiement);
    int supprimerDefinitivement(List<Integer> ids);
    Paiement getPaiementById(int id);
    List<Paiement> getAllPaiements();
    List<Paiement> getPaiementsByEleveId(int eleveId);
    List<Paiement> getPaiementsByInscriptionId(int inscriptionId);
    List<Paiement> getPaiementsByEleveIdAndMois(int eleveId, int mois);
    List<Paiement> getPaiementsByMois(int mois);
    List<Paiement> getPaiementsByType(String typePaiement);
    List<Paiement> getPaiementsDuVersement(String versementId);
    List<Paiement> getPaiementsParNumeroDeRecu(String numeroRecu);
    /**
     * historique pages its results with debut and nombre. totalHistorique takes the same fields
     * and filter without paging. totauxHistorique splits totals by the chosen Regroupement, up to
     * limite groups.
     */
    List<PaiementDeLHistorique> historique(List<String> champsRecherche, FiltrePaiements filtre, int debut, int nombre);
    TotalDesPaiements totalHistorique(List<String> champsRecherche, FiltrePaiements filtre);
    List<TotalDesPaiements> totauxHistorique(List<String> champsRecherche, FiltrePaiements filtre,
                                             TotalDesPaiements.Regroupement regroupement, int limite);
    double getMontantScolariteAnnuellePaye(Connection connexion, int eleveId, int anneeScolaireId);
    List<Paiement> getVersementsAnnuels(int eleveId, int anneeScolaireId);
    Map<Integer, Double> getMontantsScolariteAnnuellePayesParEleve(int anneeScolaireId);
    int compterPaiementsDeLaClasse(int classeId, String typePaiement);

    double getMontantTotalByEleve(int eleveId);
    double getMontantTotalByAnnee(int annee);
    double getMontantPayeParEleveMoisEtAnnee(int eleveId, int mois, int annee);
    double getMontantPayeParEleveMoisEtAnnee(Connection connexion, int eleveId, int mois, int annee);
    int compterElevesNonEnRegleMois(int mois, int annee);
    Map<Integer, Map<Integer, Double>> getMontantsScolaritePayesParEleveEtMois(int anneeScolaireId);
}
