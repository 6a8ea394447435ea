/*
 * Manages evaluations. Each write checks the BULLETINS screen permission, validates the required
 * fields, then calls EvaluationDAO. For a given teaching and semester only one COMPOSITION is
 * allowed. Once notes exist for an evaluation, its semester can no longer change. Deleting an
 * evaluation first deletes its notes through NoteDAO. The read methods go straight to the DAO
 * without a permission check.
 */
package com.telbeVo.services;

import com.telbeVo.dao.EvaluationDAO;
import com.telbeVo.dao.NoteDAO;
import com.telbeVo.dao.daoImpl.EvaluationDAOImpl;
import com.telbeVo.dao.daoImpl.NoteDAOImpl;
import com.telbeVo.exceptions.ServiceException;
import com.telbeVo.langues.Messages;
import com.telbeVo.models.Evaluation;
import com.telbeVo.models.Note;
import com.telbeVo.models.TypeEvaluation;

import java.util.List;
import java.util.Set;
import java.util.function.Supplier;

/// Garantit l'unicité d'une composition dans la combinaison enseignement-semestre.  
/// Le semestre d'une évaluation déjà notée ne peut plus être modifié.
public class EvaluationService {

    /**
     * Used when creating, so every other composition of the same teaching and semester counts as a
     * conflict.
     */
    private static final int AUCUN_ID_A_IGNORER = -1;

    private final EvaluationDAO evaluationDAO;
    private final NoteDAO noteDAO;
    /**
     * Read at each write call. When the constructor gets null, it falls back to a lambda over
     * AuthService.
     */
    private final Supplier<Set<String>> fournisseurRoles;

    /// Utilise les DAO concrets et l'utilisateur connecté comme fournisseur des rôles.
    public EvaluationService() {
        this(new EvaluationDAOImpl(), new NoteDAOImpl());
    }

    /// Utilise les rôles de l'utilisateur connecté.
    public EvaluationService(EvaluationDAO evaluationDAO, NoteDAO noteDAO) {
        // A null supplier makes the roles come from AuthService at each call.
        this(evaluationDAO, noteDAO, null);
    }

    /// Permet de fournir les rôles ; à défaut, ceux de l'utilisateur connecté sont utilisés.
    public EvaluationService(
            EvaluationDAO evaluationDAO,
            NoteDAO noteDAO,
            Supplier<Set<String>> fournisseurRoles
    ) {
        this.evaluationDAO = evaluationDAO;
        this.noteDAO = noteDAO;
        // AuthService is only reached when get() runs, not at construction.
        this.fournisseurRoles = fournisseurRoles != null
                ? fournisseurRoles
                : () -> AuthService.getInstance().getRolesConnectes();
    }

    /// Crée une évaluation complète et la renvoie une fois enregistrée.
    public Evaluation creerEvaluation(Evaluation evaluation) {
        // Create checks only the screen, while modify and delete also pass MODIFIER and SUPPRIMER
        // actions.
        PermissionService.exigerAutorisation(
                fournisseurRoles.get(),
                PermissionService.Ecran.BULLETINS
        );
        // Validation runs first, so getType() is non-null when the composition check reads it.
        validerEvaluation(evaluation);
        verifierUniciteDeLaComposition(evaluation, AUCUN_ID_A_IGNORER);
        if (!evaluationDAO.saveEvaluation(evaluation)) {
            throw new ServiceException(Messages.texte("service.evaluation.echecCreation"));
        }
        return evaluation;
    }

    /// Met à jour une évaluation existante après validation du contrat et de l'unicité.
    public void modifierEvaluation(Evaluation evaluation) {
        PermissionService.exigerAutorisation(
                fournisseurRoles.get(),
                PermissionService.Ecran.BULLETINS,
                PermissionService.Action.MODIFIER
        );
        validerEvaluation(evaluation);
        // The semester rule compares against the stored record, not just the incoming object.
        Evaluation existante = evaluationDAO.getEvaluationById(evaluation.getId());
        if (existante == null) {
            throw new ServiceException(
                    Messages.texte("service.evaluation.introuvable", evaluation.getId())
            );
        }
        // The semester freeze is checked before the composition uniqueness, so it is reported
        // first when both apply.
        verifierSemestreInchangeSiDesNotesExistent(existante, evaluation);
        // The evaluation's own id is ignored, so re-saving an existing composition unchanged does
        // not conflict with itself.
        verifierUniciteDeLaComposition(evaluation, evaluation.getId());
        if (!evaluationDAO.updateEvaluation(evaluation)) {
            throw new ServiceException(Messages.texte("service.evaluation.echecMiseAJour"));
        }
    }

    /// Refuse de changer le semestre d'une évaluation qui a déjà des notes.
    private void verifierSemestreInchangeSiDesNotesExistent(
            Evaluation existante,
            Evaluation modifiee
    ) {
        // When the semester is unchanged, no notes are fetched at all.
        if (existante.getIdSemestre() == modifiee.getIdSemestre()) {
            return;
        }

        List<Note> notes = noteDAO.getNotesByEvaluationId(modifiee.getId());
        // A semester change is allowed only when the evaluation has no notes. Example: moving from
        // semester 1 to 2 with 3 notes throws a message carrying the count 3.
        if (notes.isEmpty()) {
            return;
        }

        // The stored title is used, trimmed, when it has text. Otherwise the key without a title
        // is used.
        throw new ServiceException(
                estRenseigne(existante.getTitre())
                        ? Messages.texte("service.evaluation.semestreFigeParLesNotes", notes.size(), existante.getTitre().trim())
                        : Messages.texte("service.evaluation.semestreFigeParLesNotesSansTitre", notes.size())
        );
    }

    /// Supprime une évaluation après suppression explicite de ses notes.
    public void supprimerEvaluation(int id) {

        PermissionService.exigerAutorisation(
                fournisseurRoles.get(),
                PermissionService.Ecran.BULLETINS,
                PermissionService.Action.SUPPRIMER
        );

        // An unknown id throws before any note is touched.
        if (evaluationDAO.getEvaluationById(id) == null) {
            throw new ServiceException(
                    Messages.texte("service.evaluation.introuvable", id)
            );
        }

        // Each linked note is deleted by its id before the evaluation, and the boolean from
        // deleteNote is not checked.
        List<Note> notesLiees = noteDAO.getNotesByEvaluationId(id);
        for (Note note : notesLiees) {
            noteDAO.deleteNote(note.getId());
        }

        // Only the evaluation delete itself is checked for failure.
        if (!evaluationDAO.deleteEvaluation(id)) {
            throw new ServiceException(
                    Messages.texte("service.evaluation.echecSuppression")
            );
        }
    }

    /**
     * The reads below return the DAO results with no permission check.
     */
    public Evaluation getEvaluationById(int id) {
        return evaluationDAO.getEvaluationById(id);
    }

    public List<Evaluation> listerEvaluations() {
        return evaluationDAO.getAllEvaluations();
    }

    public List<Evaluation> listerParEnseignement(int idEnseignement) {
        return evaluationDAO.getEvaluationByEnseignement(idEnseignement);
    }

    public List<Evaluation> listerParClasse(int idClasse) {
        return evaluationDAO.getEvaluationByClasse(idClasse);
    }

    public List<Evaluation> listerParMatiere(int idMatiere) {
        return evaluationDAO.getEvaluationByMatiere(idMatiere);
    }

    public List<Evaluation> listerParProfesseur(int idProf) {
        return evaluationDAO.getEvaluationByProf(idProf);
    }

    public List<Evaluation> listerParSemestre(int idSemestre) {
        return evaluationDAO.getEvaluationBySemestre(idSemestre);
    }

    /**
     * Loads all evaluations of the teaching and filters by semester in memory. Stream.toList()
     * returns an unmodifiable list, so callers cannot add to it.
     */
    public List<Evaluation> listerParEnseignementEtSemestre(int idEnseignement, int idSemestre) {
        return evaluationDAO.getEvaluationByEnseignement(idEnseignement).stream()
                .filter(evaluation -> evaluation.getIdSemestre() == idSemestre)
                .toList();
    }

    /**
     * The checks run in order and the first failure throws. A missing teaching id (zero or
     * negative) is reported with the matiereObligatoire key.
     */
    private void validerEvaluation(Evaluation evaluation) {
        if (evaluation == null) {
            throw new ServiceException(
                    Messages.texte("service.evaluation.aucuneAEnregistrer")
            );
        }

        if (evaluation.getTitre() == null || evaluation.getTitre().isBlank()) {
            throw new ServiceException(
                    Messages.texte("service.evaluation.titreObligatoire")
            );
        }

        if (evaluation.getDateEval() == null) {
            throw new ServiceException(
                    Messages.texte("service.evaluation.dateObligatoire")
            );
        }

        if (evaluation.getType() == null) {
            throw new ServiceException(
                    Messages.texte("service.evaluation.typeObligatoire")
            );
        }

        if (evaluation.getIdEnseignement() <= 0) {
            throw new ServiceException(
                    Messages.texte("service.evaluation.matiereObligatoire")
            );
        }

        if (evaluation.getIdSemestre() <= 0) {
            throw new ServiceException(
                    Messages.texte("service.evaluation.semestreObligatoire")
            );
        }
    }

    private void verifierUniciteDeLaComposition(Evaluation evaluation, int idAIgnorer) {
        // Only compositions are limited; other evaluation types can repeat freely.
        if (evaluation.getType() != TypeEvaluation.COMPOSITION) {
            return;
        }
        for (Evaluation autre : evaluationDAO.getEvaluationByEnseignement(evaluation.getIdEnseignement())) {
            // Example: composition id 7 exists in semester 1. A new composition in semester 1
            // throws, one in semester 2 passes, and modifying id 7 itself passes.
            if (autre.getId() != idAIgnorer
                    && autre.getType() == TypeEvaluation.COMPOSITION
                    && autre.getIdSemestre() == evaluation.getIdSemestre()) {
                throw new ServiceException(messageSelonLeTitre(
                        autre.getTitre(),
                        "service.evaluation.compositionDejaExistante",
                        "service.evaluation.compositionDejaExistanteSansTitre"
                ));
            }
        }
    }

    /**
     * Chooses the key with a title when the title has text, and passes the title trimmed.
     */
    private static String messageSelonLeTitre(String titre, String cleAvecTitre, String cleSansTitre) {
        return estRenseigne(titre)
                ? Messages.texte(cleAvecTitre, titre.trim())
                : Messages.texte(cleSansTitre);
    }

    /**
     * False for null, empty or whitespace-only text.
     */
    private static boolean estRenseigne(String titre) {
        return titre != null && !titre.isBlank();
    }
}
