package com.telbeVo.dao;

import com.telbeVo.models.HeureProfesseur;

import java.sql.Connection;
import java.time.LocalDate;
import java.util.List;

/**
 * The two Connection methods work as a pair in one payroll transaction: read the unpaid hours,
 * then mark those ids with the new payment id.
 */
public interface HeureProfesseurDAO {
    boolean saveHeure(HeureProfesseur h);
    boolean updateHeure(HeureProfesseur h);
    boolean deleteHeure(int id);
    HeureProfesseur getHeureById(int id);
    List<HeureProfesseur> getHeuresByProfesseur(int professeurId);
    List<HeureProfesseur> getHeuresByProfesseurEtPeriode(int professeurId, LocalDate dateDebut, LocalDate dateFin);

    /** Heures non encore payées sur la période, lues pour mise à jour dans la transaction donnée. */
    List<HeureProfesseur> getHeuresNonPayeesPourMiseAJour(Connection connexion, int professeurId, LocalDate dateDebut, LocalDate dateFin);

    /** Marque des lignes comme payées par le paiement donné. */
    boolean marquerCommePayees(Connection connexion, List<Integer> ids, int paiementId);
}
