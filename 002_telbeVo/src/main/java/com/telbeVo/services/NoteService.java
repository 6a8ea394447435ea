/*
 * Records and edits pupils' marks on evaluations. Before touching NoteDAO it checks the 0 to 20
 * range and the current user's rights on the report-card screen. Roles come from a supplier called
 * at each check, by default the session held by AuthService, so they reflect whoever is logged in
 * at call time. Entering a mark updates any existing one for the same evaluation and pupil, and
 * only a real change needs the modify right.
 */
package com.telbeVo.services;

import com.telbeVo.dao.NoteDAO;
import com.telbeVo.dao.daoImpl.NoteDAOImpl;
import com.telbeVo.exceptions.ServiceException;
import com.telbeVo.langues.Messages;
import com.telbeVo.models.Note;

import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.function.Supplier;

public class NoteService {

    private static final double NOTE_MIN = 0.0;
    private static final double NOTE_MAX = 20.0;

    private final NoteDAO noteDAO;
    private final Supplier<Set<String>> fournisseurRoles;

    public NoteService() {
        this(new NoteDAOImpl());
    }

    public NoteService(NoteDAO noteDAO) {
        this(noteDAO, null);
    }

    /**
     * @param fournisseurRoles les rôles de la personne connectée ; {@code null} pour
     *                         reprendre la session courante.
     */
    public NoteService(NoteDAO noteDAO, Supplier<Set<String>> fournisseurRoles) {
        this.noteDAO = noteDAO;
        this.fournisseurRoles = fournisseurRoles != null ? fournisseurRoles
                : () -> AuthService.getInstance().getRolesConnectes();
    }

    /// Enregistre la note d'un élève sur une évaluation, ou la met à jour si elle
    /// existe déjà.
    public Note saisirNote(int idEval, int idEleve, double valeur, String appreciation) {
        // Access to the screen is enough to add a first mark; the modify right is checked below
        // only when an existing mark actually changes.
        PermissionService.exigerAutorisation(fournisseurRoles.get(), PermissionService.Ecran.BULLETINS);
        validerValeur(valeur);

        Note existante = noteDAO.getNoteByEvaluationAndEleve(idEval, idEleve);
        // Example: an existing 12.5 with a null appreciation, re-entered as 12.5 with an empty
        // string, counts as unchanged, while changing 12.5 to 13 requires MODIFIER.
        if (existante != null) {
            // Une ressaisie qui ne change ni la valeur ni l'appréciation ne compte pas comme une modification.
            if (Math.abs(existante.getValeur() - valeur) > ECART_NEGLIGEABLE
                    || !Objects.toString(existante.getAppreciation(), "").equals(Objects.toString(appreciation, ""))) {
                PermissionService.exigerAutorisation(fournisseurRoles.get(), PermissionService.Ecran.BULLETINS,
                        PermissionService.Action.MODIFIER);
            }
            // Even an unchanged re-entry is written back through updateNote, and a failure there
            // still throws.
            existante.setValeur(valeur);
            existante.setAppreciation(appreciation);
            if (!noteDAO.updateNote(existante)) {
                throw new ServiceException(Messages.texte("service.note.echecMiseAJour"));
            }
            return existante;
        }

        Note note = new Note();
        note.setIdEval(idEval);
        note.setIdEleve(idEleve);
        note.setValeur(valeur);
        note.setAppreciation(appreciation);
        if (!noteDAO.saveNote(note)) {
            throw new ServiceException(Messages.texte("service.note.echecEnregistrement"));
        }
        return note;
    }

    /**
     * The permission check runs before the lookup, so it applies even to an unknown id; the range
     * is validated only after the mark is found.
     */
    public void modifierNote(Note note) {
        PermissionService.exigerAutorisation(fournisseurRoles.get(), PermissionService.Ecran.BULLETINS,
                PermissionService.Action.MODIFIER);
        if (noteDAO.getNoteById(note.getId()) == null) {
            throw new ServiceException(Messages.texte("service.note.introuvable", note.getId()));
        }
        validerValeur(note.getValeur());
        if (!noteDAO.updateNote(note)) {
            throw new ServiceException(Messages.texte("service.note.echecMiseAJour"));
        }
    }

    /**
     * Same order as modifierNote, but the delete right is required.
     */
    public void supprimerNote(int id) {
        PermissionService.exigerAutorisation(fournisseurRoles.get(), PermissionService.Ecran.BULLETINS,
                PermissionService.Action.SUPPRIMER);
        if (noteDAO.getNoteById(id) == null) {
            throw new ServiceException(Messages.texte("service.note.introuvable", id));
        }
        if (!noteDAO.deleteNote(id)) {
            throw new ServiceException(Messages.texte("service.note.echecSuppression"));
        }
    }

    public Note getNoteById(int id) {
        return noteDAO.getNoteById(id);
    }

    public List<Note> listerNotes() {
        return noteDAO.getAllNotes();
    }

    public List<Note> listerNotesParEvaluation(int idEval) {
        return noteDAO.getNotesByEvaluationId(idEval);
    }

    public List<Note> listerNotesParEleve(int idEleve) {
        return noteDAO.getNotesByEleveId(idEleve);
    }

    public List<Note> listerNotesParEleveEtMatiere(int idEleve, int idMatiere) {
        return noteDAO.getNotesByEleveIdAndMatiereId(idEleve, idMatiere);
    }

    /**
     * Tolerance under which two values count as equal, so floating-point noise in a re-entered
     * mark is not treated as an edit.
     */
    private static final double ECART_NEGLIGEABLE = 1e-9;

    /**
     * Both bounds are inclusive: 0 and 20 pass, while -1 or 20.5 is refused.
     */
    private void validerValeur(double valeur) {
        if (valeur < NOTE_MIN || valeur > NOTE_MAX) {
            throw new ServiceException(Messages.texte("service.note.valeurHorsBornes", NOTE_MIN, NOTE_MAX));
        }
    }
}
