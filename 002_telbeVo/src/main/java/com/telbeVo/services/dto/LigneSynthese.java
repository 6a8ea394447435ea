package com.telbeVo.services.dto;

/**
 * Une ligne de synthèse : moyenne, rang et moyenne de classe d'un libellé donné
 * (premier semestre, second semestre, moyenne générale).
 */
public record LigneSynthese(String libelle, String moyenne, String rang, String moyenneClasse) {

    /**
     * Row labels for the three kinds of summary line. Use these constants instead of retyping the
     * text.
     */
    public static final String PREMIER_SEMESTRE = "Premier semestre";
    public static final String SECOND_SEMESTRE = "Second semestre";
    public static final String MOYENNE_GENERALE = "Moyenne générale";

    /** Ligne « inconnue » : tirets à la place de la moyenne, du rang et de la moyenne de classe. */
    public static LigneSynthese inconnue(String libelle) {
        // Only the label is kept. The other three fields get an em dash so the row still shows.
        return new LigneSynthese(libelle, "—", "—", "—");
    }
}
