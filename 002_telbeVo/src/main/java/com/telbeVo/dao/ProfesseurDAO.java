/*
 * Declares storage operations for teachers, with lookups by id, matricule, name or speciality, and
 * a count of teachers returned as an int.
 */
package com.telbeVo.dao;

import com.telbeVo.models.Professeur;

import java.util.List;

public interface ProfesseurDAO {
    boolean saveProfesseur(Professeur professeur);
    boolean updateProfesseur(Professeur professeur);
    boolean deleteProfesseur(int id);
    Professeur getProfesseurById(int id);
    List<Professeur> getAllProfesseurs();
    Professeur getProfesseurByMatricule(String matricule);
    List<Professeur> findByNomOrPrenom(String nom, String prenom);
    List<Professeur> getProfesseursBySpecialite(String specialite);
    int getNombreDeProf();
}
