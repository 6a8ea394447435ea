package com.telbeVo.dao;

import com.telbeVo.models.AbsenceProfesseur;

import java.sql.Connection;
import java.time.LocalDate;
import java.util.List;

/**
 * The two methods taking a Connection share one transaction: read the deductions still pending on
 * the period, then mark those ids with the payment id.
 */
public interface AbsenceProfesseurDAO {
    boolean saveAbsence(AbsenceProfesseur absence);
    boolean updateAbsence(AbsenceProfesseur absence);
    boolean deleteAbsence(int id);
    AbsenceProfesseur getAbsenceById(int id);
    List<AbsenceProfesseur> getAbsencesByProfesseur(int professeurId);
    List<AbsenceProfesseur> getAbsencesByProfesseurEtPeriode(int professeurId, LocalDate dateDebut, LocalDate dateFin);

    /** Retenues non encore déduites sur la période, lues pour mise à jour dans la transaction donnée. */
    List<AbsenceProfesseur> getRetenuesNonDeduitesPourMiseAJour(Connection connexion, int professeurId, LocalDate dateDebut, LocalDate dateFin);

    /** Marque des lignes comme déduites par la déduction donnée. */
    boolean marquerCommeDeduites(Connection connexion, List<Integer> ids, int idPaiement);
}
