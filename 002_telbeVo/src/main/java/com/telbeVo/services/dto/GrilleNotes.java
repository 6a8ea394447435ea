package com.telbeVo.services.dto;

import com.telbeVo.models.Eleve;
import com.telbeVo.models.Evaluation;
import com.telbeVo.models.Note;
import com.telbeVo.models.TypeEvaluation;

import java.util.List;
import java.util.Map;

/**
 * Tout ce dont la grille de notes d'une classe a besoin : les élèves, les
 * colonnes, les notes et le nombre de notes hors population.
 *
 * Une {@link Colonne} porte son type ET son numéro : DS2 et Composition 2
 * ne peuvent pas s'échanger.
 */
public record GrilleNotes(
        List<Eleve> eleves,
        List<GrilleNotes.Colonne> colonnes,
        Map<Integer, Map<Integer, Note>> notes,
        int notesHorsPopulation
) {

    /**
     * Une colonne de la grille : un type d'évaluation, son numéro et
     * l'évaluation correspondante (null si elle n'existe pas encore).
     */
    public record Colonne(TypeEvaluation type, int numero, Evaluation evaluation) {

        /** Identifiant de l'évaluation ; null si l'évaluation n'existe pas encore. */
        public Integer idEvaluation() {
            // This is null for a column whose evaluation does not exist yet. Check for null before
            // using it as a key.
            return evaluation == null ? null : evaluation.getId();
        }
    }

    /** Une cellule modifiée : élève, colonne et nouvelle valeur. */
    public record Saisie(int idEleve, int colonne, Double valeur) {}

    /** Bilan d'un enregistrement : ce qui a été touché en base. */
    public record Bilan(int notesCreees, int notesModifiees, int notesSupprimees,
                        int evaluationsCreees) {
        public int total() {
            // evaluationsCreees is excluded. For example, 2 created, 1 modified, 0 deleted and 1
            // evaluation give 3.
            return notesCreees + notesModifiees + notesSupprimees;
        }
    }
}
