package com.telbeVo.services.dto;

import com.telbeVo.dao.dto.VieScolaireAgregee;

/**
 * Retards et absences du semestre, mis en texte pour l'affichage.
 */
public record VieScolaireSemestre(
        String retards,
        String retardsJustifies,
        String absences,
        String absencesJustifiees) {

    public static final String NEANT = "NEANT";

    private static final int MINUTES_PAR_HEURE = 60;

    /**
     * Met en texte les données agrégées de la vie scolaire.
     */
    public static VieScolaireSemestre de(VieScolaireAgregee agregat) {
        // For example, 135 minutes gives 2 hour(s) 15 minute(s). A null aggregate throws
        // NullPointerException.
        int heures = agregat.minutesRetard() / MINUTES_PAR_HEURE;
        int minutes = agregat.minutesRetard() % MINUTES_PAR_HEURE;
        // Only the justified-late count becomes NEANT at zero. The other counts print 0 as it is.
        return new VieScolaireSemestre(
                heures + " heure(s) " + minutes + " minute(s)",
                agregat.nombreRetardsJustifies() == 0
                        ? NEANT
                        : agregat.nombreRetardsJustifies() + " justifié(s)",
                agregat.nombreAbsences() + " absence(s)",
                agregat.nombreAbsencesJustifiees() + " justifiée(s)");
    }
}
