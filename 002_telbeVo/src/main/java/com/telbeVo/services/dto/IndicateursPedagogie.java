package com.telbeVo.services.dto;

import java.util.List;

/**
 * Les indicateurs pédagogie du tableau de bord : la progression des notes,
 * classe par classe.
 *
 * @param classes une ligne par classe suivie.
 */
public record IndicateursPedagogie(List<SuiviNotesClasse> classes) {

    public IndicateursPedagogie {
        // The list is copied and unmodifiable. An empty list makes every total and count 0.
        classes = List.copyOf(classes);
    }

    /** Le nombre total d'évaluations, toutes classes confondues. */
    public int totalEvaluations() {
        return classes.stream().mapToInt(SuiviNotesClasse::nombreEvaluations).sum();
    }

    /** Le nombre total de notes attendues. */
    public int totalNotesAttendues() {
        return classes.stream().mapToInt(SuiviNotesClasse::notesAttendues).sum();
    }

    /** Le nombre total de notes saisies. */
    public int totalNotesSaisies() {
        return classes.stream().mapToInt(SuiviNotesClasse::notesSaisies).sum();
    }

    /** Le nombre de classes prêtes. */
    public int nombreClassesPretes() {
        // Readiness is decided per class by SuiviNotesClasse.prete. The long count is narrowed to
        // int.
        return (int) classes.stream().filter(SuiviNotesClasse::prete).count();
    }

    /** Le nombre de classes suivies. */
    public int nombreClasses() {
        return classes.size();
    }
}
