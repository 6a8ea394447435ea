package com.telbeVo.services.dto;

/**
 * Où en est une classe dans la saisie de ses notes.
 */
public record SuiviNotesClasse(
        int idClasse,
        String nomClasse,
        int effectif,
        int nombreEvaluations,
        int notesSaisies
) {

    /** Le nombre total de notes attendues pour que la classe soit complète. */
    public int notesAttendues() {
        // For example, 30 students and 4 evaluations give 120 marks expected.
        return effectif * nombreEvaluations;
    }

    /**
     * Vrai quand il existe au moins une évaluation et que toutes les notes
     * attendues sont saisies.
     */
    public boolean prete() {
        // Without the first test, a class with no evaluations would count as ready, since 0 >= 0.
        return nombreEvaluations > 0 && notesSaisies >= notesAttendues();
    }
}
