package com.telbeVo.dao;

import com.telbeVo.models.PaiementProfesseur;

import java.sql.Connection;
import java.util.List;

public interface PaiementProfesseurDAO {
    boolean savePaiement(PaiementProfesseur paiement);
    boolean savePaiement(Connection connexion, PaiementProfesseur paiement);
    PaiementProfesseur getPaiementById(int id);
    List<PaiementProfesseur> getAllPaiements();
    List<PaiementProfesseur> getPaiementsByProfesseur(int professeurId);

    /**
     * Indique si le salaire fixe du professeur a déjà été payé pour ce mois ; les lignes lues
     * restent verrouillées jusqu'à la fin de la transaction de l'appelant.
     */
    boolean existePaiementSalaireFixePourMois(Connection connexion, int professeurId, int mois, int annee);
}
