/*
 * Declares storage operations for enrolments, with reads by class and school year, by student or
 * by year. Several overloads take a caller-supplied Connection, so saves, class changes and reads
 * can share one connection.
 */
package com.telbeVo.dao;

import com.telbeVo.models.Inscription;
import com.telbeVo.services.dto.LigneInscriptionRecente;

import java.sql.Connection;
import java.util.Collection;
import java.util.List;

public interface InscriptionDAO {
    boolean saveInscription(Inscription inscription);
    boolean saveInscription(Connection connexion, Inscription inscription);
    boolean updateInscription(Inscription inscription);
    boolean changerDeClasse(Connection connexion, int inscriptionId, int nouvelleClasseId);
    boolean deleteInscription(int id);
    Inscription getInscriptionById(int id);
    List<Inscription> getAllInscriptions();

    /** Inscriptions de plusieurs élèves, sans charger toute la table. */
    List<Inscription> getInscriptionsDesEleves(Collection<Integer> eleveIds);
    List<Inscription> getInscriptionsByClasse(int classeId, int anneeScolaireId);
    List<Inscription> getInscriptionsByClasse(Connection connexion, int classeId, int anneeScolaireId);
    List<Inscription> getInscriptionsByEleve(int eleveId);
    List<Inscription> getInscriptionsByEleve(Connection connexion, int eleveId);
    List<Inscription> getInscriptionsByAnnee(int anneeScolaireId);
    /**
     * getDernieresInscriptions and getDernieresInscriptionsAvecDetails both take a limite; the
     * second returns LigneInscriptionRecente rows rather than Inscription models.
     */
    List<Inscription> getDernieresInscriptions(int limite);
    List<LigneInscriptionRecente> getDernieresInscriptionsAvecDetails(int limite);
    /**
     * Returns a boolean rather than the Inscription and takes the caller's Connection, so it runs
     * inside whatever transaction that connection holds.
     */
    boolean verrouillerPourMiseAJour(Connection connexion, int inscriptionId);
}
