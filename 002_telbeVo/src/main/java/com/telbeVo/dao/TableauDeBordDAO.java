/*
 * Declares the aggregate reads behind the dashboard: per-class headcounts, finance indicators,
 * monthly receipts, grade follow-up per class, and the count of active accounts.
 */
package com.telbeVo.dao;

import com.telbeVo.services.dto.EffectifClasse;
import com.telbeVo.services.dto.EncaissementMois;
import com.telbeVo.services.dto.IndicateursFinance;
import com.telbeVo.services.dto.SuiviNotesClasse;

import java.time.LocalDateTime;
import java.util.List;

/**
 * Lectures agrégées du tableau de bord.
 */
public interface TableauDeBordDAO {

    List<EffectifClasse> effectifsParClasse(int anneeScolaireId, LocalDateTime debut, LocalDateTime finExclue);

    /**
     * The three month starts bound two consecutive one-month windows, the previous month and the
     * current one.
     */
    IndicateursFinance chargerFinance(int anneeScolaireId, LocalDateTime debutMoisPrecedent, LocalDateTime debutMois, LocalDateTime debutMoisSuivant);

    /** Encaissements répartis par mois. */
    List<EncaissementMois> encaissementsParMois(int anneeScolaireId, LocalDateTime debut, LocalDateTime finExclue);

    List<SuiviNotesClasse> suiviNotesParClasse(int anneeScolaireId);

    /** Nombre de comptes actifs. */
    int compterComptesActifs();
}
