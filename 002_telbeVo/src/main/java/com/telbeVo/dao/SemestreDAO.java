/*
 * Declares storage operations for semesters, lookups by school year and by year plus semester
 * number, and a check of whether a semester is in use.
 */
package com.telbeVo.dao;

import com.telbeVo.models.Semestre;

import java.util.List;

public interface SemestreDAO {
    boolean saveSemestre(Semestre semestre);
    boolean updateSemestre(Semestre semestre);
    boolean deleteSemestre(int id);
    Semestre getSemestreById(int id);
    List<Semestre> getAllSemestres();
    List<Semestre> getSemestresByAnneeId(int anneeId);
    Semestre getSemestreByAnneeIdAndNumero(int anneeId, int numeroSemestre);
    boolean estUtilise(int id);
}
