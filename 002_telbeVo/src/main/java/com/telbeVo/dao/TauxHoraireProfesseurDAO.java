/*
 * Declares saving teacher hourly rates, reading a rate by id or a teacher's rate history, and
 * finding the rate that applies on a date, optionally over a caller-supplied Connection.
 */
package com.telbeVo.dao;

import com.telbeVo.models.TauxHoraireProfesseur;

import java.sql.Connection;
import java.time.LocalDate;
import java.util.List;

public interface TauxHoraireProfesseurDAO {
    boolean saveTaux(TauxHoraireProfesseur taux);
    TauxHoraireProfesseur getTauxById(int id);
    List<TauxHoraireProfesseur> getHistoriqueByProfesseur(int professeurId);

    /**
     * Le taux applicable à la date donnée.
     */
    TauxHoraireProfesseur getTauxApplicable(int professeurId, LocalDate date);
    TauxHoraireProfesseur getTauxApplicable(Connection connexion, int professeurId, LocalDate date);
}
