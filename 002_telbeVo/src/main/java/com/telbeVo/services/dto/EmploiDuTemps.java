package com.telbeVo.services.dto;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;

/**
 * L'emploi du temps d'une classe : une ligne par plage horaire, une colonne par
 * jour.
 */
public class EmploiDuTemps {

    /**
     * These day names must match CreneauEmploiDuTemps.getJour exactly. The accessors in
     * LigneEmploiDuTemps read the same keys.
     */
    public static final List<String> JOURS =
            List.of("Lundi", "Mardi", "Mercredi", "Jeudi", "Vendredi", "Samedi");

    private final String libelleClasse;
    private final String niveauClasse;
    private final String libelleSemestre;
    private final String libelleAnnee;
    private final List<CreneauEmploiDuTemps> creneaux;
    private final List<LigneEmploiDuTemps> lignes;
    private final List<CreneauEmploiDuTemps> creneauxSuperposes;

    public EmploiDuTemps(String libelleClasse, String niveauClasse,
                         String libelleSemestre, String libelleAnnee,
                         List<CreneauEmploiDuTemps> creneaux) {
        this.libelleClasse = libelleClasse;
        this.niveauClasse = niveauClasse;
        this.libelleSemestre = libelleSemestre;
        this.libelleAnnee = libelleAnnee;
        // The copy is taken first, so the lines and the overlap list are both derived from the
        // same snapshot.
        this.creneaux = List.copyOf(creneaux);
        List<CreneauEmploiDuTemps> superposes = new ArrayList<>();
        // construireLignes fills superposes as it goes. The next line then freezes it.
        this.lignes = construireLignes(this.creneaux, superposes);
        this.creneauxSuperposes = List.copyOf(superposes);
    }

    /**
     * Construit les lignes à partir des créneaux.
     *  - une ligne par plage horaire présente, dans l'ordre naturel des plages ;
     *  - une cellule déjà occupée n'est pas écrasée : le cours surnuméraire est
     *    ajouté à {@code superposes}.
     */
    private static List<LigneEmploiDuTemps> construireLignes(List<CreneauEmploiDuTemps> creneaux,
                                                             List<CreneauEmploiDuTemps> superposes) {
        // The TreeSet removes duplicate plages and sorts them in PlageHoraire's natural order.
        // Adding a null plage throws NullPointerException.
        TreeSet<PlageHoraire> plages = new TreeSet<>();
        for (CreneauEmploiDuTemps creneau : creneaux) {
            plages.add(creneau.getPlage());
        }
        // The LinkedHashMap keeps the TreeSet's sorted order for values(). The lookup below needs
        // PlageHoraire's equals and hashCode to agree with its compareTo.
        Map<PlageHoraire, LigneEmploiDuTemps> lignesParPlage = new LinkedHashMap<>();
        for (PlageHoraire plage : plages) {
            lignesParPlage.put(plage, new LigneEmploiDuTemps(plage));
        }
        for (CreneauEmploiDuTemps creneau : creneaux) {
            LigneEmploiDuTemps ligne = lignesParPlage.get(creneau.getPlage());
            // The first course in list order keeps the cell. A later course with the same day and
            // plage goes to superposes; for example, a second Lundi course in the same plage is
            // reported as overlapping.
            if (ligne.getCreneau(creneau.getJour()) != null) {
                superposes.add(creneau);
            } else {
                // The day string is used as the key verbatim. Only "Lundi" to "Samedi" are
                // reachable through the named accessors.
                ligne.placer(creneau.getJour(), creneau);
            }
        }
        return List.copyOf(lignesParPlage.values());
    }

    public String getLibelleClasse() { return libelleClasse; }
    public String getNiveauClasse() { return niveauClasse; }
    public String getLibelleSemestre() { return libelleSemestre; }
    public String getLibelleAnnee() { return libelleAnnee; }
    public List<LigneEmploiDuTemps> getLignes() { return lignes; }

    /** Tous les créneaux de l'emploi du temps. */
    public List<CreneauEmploiDuTemps> getCreneaux() { return creneaux; }

    /**
     * Les cours qui n'ont pas trouvé de place sur la grille : leur cellule
     * (jour × plage) était déjà occupée par un autre cours.
     */
    public List<CreneauEmploiDuTemps> getCreneauxSuperposes() { return creneauxSuperposes; }

    public boolean estVide() { return creneaux.isEmpty(); }

    /**
     * This counts overlapping courses too, because creneaux is the full list and not only what was
     * placed on the grid.
     */
    public int getNombreDeCours() { return creneaux.size(); }
}
