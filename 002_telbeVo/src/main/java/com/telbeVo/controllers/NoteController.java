/*
 * Exposes grade operations by passing each call straight to a NoteService held from construction.
 * Every call goes through executer, which normalises failures to ServiceException or
 * DataAccessException. No state is kept apart from the service reference.
 */
package com.telbeVo.controllers;

import com.telbeVo.exceptions.DataAccessException;
import com.telbeVo.exceptions.ServiceException;
import com.telbeVo.models.Note;
import com.telbeVo.services.NoteService;

import java.util.List;
import java.util.concurrent.Callable;

/**
 * Contrôleur d'orchestration pour les notes.
 */
public class NoteController {
    private final NoteService noteService;

    public NoteController() {
        this(new NoteService());
    }

    public NoteController(NoteService noteService) {
        this.noteService = noteService;
    }

    /**
     * Nothing is validated here. The ids, the value and the comment reach the service exactly as
     * given, and the Note it returns is passed back unchanged.
     */
    public Note saisirNote(int idEval, int idEleve, double valeur, String appreciation) {
        return executer(() -> noteService.saisirNote(idEval, idEleve, valeur, appreciation));
    }

    /**
     * The lambda returns null only to satisfy Callable. The caller receives nothing.
     */
    public void modifierNote(Note note) { executer(() -> { noteService.modifierNote(note); return null; }); }
    public void supprimerNote(int id) { executer(() -> { noteService.supprimerNote(id); return null; }); }

    public Note getNoteById(int id) { return executer(() -> noteService.getNoteById(id)); }

    public List<Note> listerNotes() { return executer(noteService::listerNotes); }

    public List<Note> listerNotesParEvaluation(int idEval) {
        return executer(() -> noteService.listerNotesParEvaluation(idEval));
    }

    public List<Note> listerNotesParEleve(int idEleve) {
        return executer(() -> noteService.listerNotesParEleve(idEleve));
    }

    public List<Note> listerNotesParEleveEtMatiere(int idEleve, int idMatiere) {
        return executer(() -> noteService.listerNotesParEleveEtMatiere(idEleve, idMatiere));
    }

    /**
     * ServiceException and DataAccessException are rethrown as they are. Any other exception,
     * checked ones included, is wrapped in a ServiceException whose message is the fixed prefix
     * plus the original message.
     */
    private <T> T executer(Callable<T> operation) {
        try {
            return operation.call();
        } catch (ServiceException e) {
            throw e;
        } catch (DataAccessException e) {
            throw e;
        } catch (Exception e) {
            throw new ServiceException("Une erreur technique est survenue : " + e.getMessage(), e);
        }
    }
}
