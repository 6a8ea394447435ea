/*
 * Declares storage operations for subjects, with lookups by id, code, name, teaching assignment,
 * class, and class together with semester.
 */
package com.telbeVo.dao;

import com.telbeVo.models.Matiere;

import java.util.List;

public interface MatiereDAO {
    boolean saveMatiere(Matiere  matiere);
    boolean updateMatiere(Matiere  matiere);
    boolean deleteMatiere(int id);
    Matiere getMatiereById(int id);
    List<Matiere> getAllMatieres();
    Matiere getMatiereByEnseignement(int enseignementId);
    Matiere getMatiereByCode(String code);
    List<Matiere> findByNom(String nom);
    List<Matiere> getMatieresByClasse(int classeId);

    List<Matiere> getMatieresByClasseAndSemestre(int classeId, int semestreId);
}
