package com.telbeVo.dao;

import com.telbeVo.dao.dto.VieScolaireAgregee;
import com.telbeVo.models.Absence;

import java.util.List;

/**
 * Pupil absences, looked up by class or by pupil and always within a single semester.
 */
public interface AbsenceDAO {
    boolean save(Absence a);
    boolean update(Absence a);
    boolean delete(int id);
    Absence findById(int id);
    List<Absence> findByClasseEtSemestre(int classeId, int semestreId);
    List<Absence> findByEleveEtSemestre(int eleveId, int semestreId);

    /** Une vue agrégée de la vie scolaire pour une classe donnée et un semestre donné. */
    List<VieScolaireAgregee> getAgregatsParClasseEtSemestre(int classeId, int semestreId);
}
