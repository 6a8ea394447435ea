package com.telbeVo.services.dto;

/**
 * Un cours tel qu'il apparaît dans la grille : la matière, le professeur, la
 * salle, et les coordonnées jour + plage horaire qui le placent dans le
 * tableau.
 */
public class CreneauEmploiDuTemps {

    private final int idCours;
    private final String jour;
    private final PlageHoraire plage;
    private final String matiere;
    private final String professeur;
    private final String salle;
    private final int coefficient;

    public CreneauEmploiDuTemps(int idCours, String jour, PlageHoraire plage,
                                String matiere, String professeur, String salle,
                                int coefficient) {
        this.idCours = idCours;
        this.jour = jour;
        this.plage = plage;
        this.matiere = matiere;
        this.professeur = professeur;
        this.salle = salle;
        this.coefficient = coefficient;
    }

    public int getIdCours() { return idCours; }
    public String getJour() { return jour; }
    public PlageHoraire getPlage() { return plage; }
    public String getMatiere() { return matiere; }
    public String getProfesseur() { return professeur; }
    public String getSalle() { return salle; }
    public int getCoefficient() { return coefficient; }

    /**
     * Contenu d'une cellule : matière, professeur, salle. Une matière vide → un
     * tiret ; un professeur ou une salle vide est omis.
     */
    public String getContenu() {
        // The subject always comes first. Each non-blank professor or room adds one line, so a
        // cell holds one to three lines. For example, "Maths", a blank professor and "B12" give
        // "Maths\nB12".
        StringBuilder contenu = new StringBuilder(valeurOuTiret(matiere));
        if (professeur != null && !professeur.isBlank()) {
            contenu.append('\n').append(professeur);
        }
        if (salle != null && !salle.isBlank()) {
            contenu.append('\n').append(salle);
        }
        return contenu.toString();
    }

    private static String valeurOuTiret(String valeur) {
        // A blank value counts as empty: "  " shows "-", the same as null.
        return (valeur == null || valeur.isBlank()) ? "-" : valeur;
    }
}
