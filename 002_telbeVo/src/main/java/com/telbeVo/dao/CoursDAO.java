package com.telbeVo.dao;

import com.telbeVo.models.Cours;

import java.sql.Time;
import java.util.Collection;
import java.util.List;

public interface CoursDAO {
    boolean save(Cours cours);
    boolean update(Cours cours);
    boolean delete(int id);
    Cours getById(int id);
    List<Cours> getByEnseignementEtSemestre(int enseignementId, int semestreId);
    List<Cours> getByClasseEtSemestre(int classeId, int semestreId);
    List<Cours> getByProfesseurEtSemestre(int professeurId, int semestreId);

    boolean saveSeanceCommune(List<Cours> lignes);
    boolean updateSeanceCommune(List<Cours> lignes);
    List<Cours> getBySeanceCommune(int seanceId);

    /** Masque les cours {@code idsARemplacer} et enregistre {@code nouveaux}, en une seule transaction. */
    boolean remplacer(Collection<Integer> idsARemplacer, List<Cours> nouveaux);

    /**
     * Cours existants qui chevauchent le créneau donné et utilisent le même enseignant, la même
     * classe ou la même salle.
     */
    List<Cours> trouverConflits(int semestreId, String jourSemaine, Time heureDebut, Time heureFin,
                                int classeId, int professeurId, int salleId, int coursIgnoreId);
}
