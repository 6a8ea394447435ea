package com.telbeVo.dao.dto;

/**
 * Notes agrégées <b>pour un élève</b> dans un enseignement : moyenne de ses devoirs et note
 * de composition, avec le nombre de notes de chaque sorte.
 */
public record NotesAgregees(
        int idEnseignement,
        int idEleve,

        /** {@code null} si l'élève n'a aucun devoir noté dans cette matière. */
        Double moyenneDevoirs,
        int nombreDevoirs,

        /** {@code null} si l'élève n'a aucune note de composition. */
        Double noteComposition,
        int nombreCompositions) {
}
