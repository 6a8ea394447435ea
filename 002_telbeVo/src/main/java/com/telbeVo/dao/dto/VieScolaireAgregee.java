package com.telbeVo.dao.dto;

/**
 * Les faits de vie scolaire agrégés <b>pour un élève</b> : absences et retards, avec le
 * nombre de ceux qui sont justifiés et le total des minutes de retard.
 */
public record VieScolaireAgregee(
        int idEleve,

        int nombreAbsences,
        int nombreAbsencesJustifiees,
        int nombreRetards,
        int nombreRetardsJustifies,
        int minutesRetard
) {

    /** Un élève sans aucun fait : tous les compteurs à zéro. */
    public static VieScolaireAgregee vide(int idEleve) {
        // The pupil id is kept so an empty summary still says whom it belongs to. Every count and
        // the minutes are zero.
        return new VieScolaireAgregee(idEleve, 0, 0, 0, 0, 0);
    }
}
