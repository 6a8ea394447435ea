/*
 * Declares storage operations for students: saving, reading, updating, permanent erasure, and
 * searches by class, school year, matricule or name. Several methods have a Connection overload,
 * so they can run on a connection the caller controls alongside other DAO calls. bilanEffacement
 * takes no Connection, while supprimerDefinitivement does, so the summary can be read before the
 * erasure runs on the caller's connection.
 */
package com.telbeVo.dao;

import com.telbeVo.dao.dto.BilanEffacementEleve;
import com.telbeVo.dao.dto.FiltreEleves;
import com.telbeVo.models.Eleve;

import java.sql.Connection;
import java.util.List;

public interface EleveDAO {
    boolean saveEleve(Eleve eleve);
    boolean saveEleve(Connection connexion, Eleve eleve);
    Eleve getEleveById(int id);
    Eleve getEleveById(Connection connexion, int id);
    boolean updateEleve(Eleve eleve);
    BilanEffacementEleve bilanEffacement(int eleveId);
    boolean supprimerDefinitivement(Connection connexion, int eleveId);
    List<Eleve> findAll();
    List<Eleve> findByClasseId(int classeId);
    Eleve findByMatricule(String matricule);
    Eleve findByMatricule(Connection connexion, String matricule);
    List<Eleve> findByNomOrPrenom(String nom, String prenom);
    List<Eleve> findByNomOrPrenomAndClasseId(String nom, String prenom, int classeId);
    List<Eleve> findByAnneeScolaireId(int anneeScolaireId);
    List<Eleve> findByClasseIdAndAnneeScolaireId(int classeId, int anneeScolaireId);

    /**
     * compter accepts the same search fields and filter as rechercher, without the debut and
     * nombre paging arguments.
     */
    List<Eleve> rechercher(List<String> champsRecherche, FiltreEleves filtre, int debut, int nombre);
    long compter(List<String> champsRecherche, FiltreEleves filtre);
}
