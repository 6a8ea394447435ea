package com.telbeVo.dao;

import com.telbeVo.dao.dto.EnseignementDetaille;
import com.telbeVo.models.Enseignement;

import java.util.List;

public interface EnseignementDAO {
    boolean save(Enseignement e); // Assigne un prof à une matière pour une classe
    boolean update(Enseignement e);
    boolean delete(int id);
    Enseignement getById(int id);
    List<Enseignement> getByClasse(int classeId); // Pour afficher les profs d'une classe
    List<Enseignement> getByProfesseur(int professeurId); // Pour voir les classes d'un prof
    /**
     * Returns a single assignment for a class and subject pair, where getByClasse returns all of
     * the class's assignments.
     */
    Enseignement getByClasseEtMatiere(int classeId, int matiereId);
    List<EnseignementDetaille> getCurriculumDeClasse(int classeId);
}
