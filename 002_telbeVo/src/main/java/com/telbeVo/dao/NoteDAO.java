/*
 * Declares storage operations for grades, lookups by evaluation, student and subject, and
 * aggregated grades per class and semester. Save, update and delete each have an overload that
 * takes a caller-supplied Connection.
 */
package com.telbeVo.dao;

import com.telbeVo.dao.dto.NotesAgregees;
import com.telbeVo.models.Note;

import java.sql.Connection;
import java.util.List;

public interface NoteDAO {
    boolean saveNote(Note note);
    boolean updateNote(Note note);
    boolean deleteNote(int id);
    Note getNoteById(int id);
    List<Note> getAllNotes();
    List<Note> getNotesByEvaluationId(int evaluationId);
    List<Note> getNotesByEleveId(int eleveId);
    /**
     * Returns a single Note for one evaluation and student pair, not a list.
     */
    Note getNoteByEvaluationAndEleve(int evaluationId, int eleveId);
    List<Note> getNotesByEleveIdAndMatiereId(int eleveId, int matiereId);
    boolean saveNote(Connection connexion, Note note);
    boolean updateNote(Connection connexion, Note note);
    boolean deleteNote(Connection connexion, int id);

    /** Agrégats des notes d'une classe pour un semestre. */
    List<NotesAgregees> getAgregatsParClasseEtSemestre(int classeId, int semestreId);
}
