package com.telbeVo.services.dto;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Une ligne de la grille : une plage horaire, et un créneau (ou rien) par jour.
 * C'est l'unité d'affichage de l'emploi du temps.
 */
public class LigneEmploiDuTemps {

    private final PlageHoraire plageHoraire;
    /**
     * The map holds at most one course per day. put replaces an entry, so EmploiDuTemps checks
     * occupancy before calling placer.
     */
    private final Map<String, CreneauEmploiDuTemps> creneauxParJour = new LinkedHashMap<>();

    public LigneEmploiDuTemps(PlageHoraire plageHoraire) {
        this.plageHoraire = plageHoraire;
    }

    /** Appelé par {@link EmploiDuTemps} lors de la construction des lignes. */
    void placer(String jour, CreneauEmploiDuTemps creneau) {
        // This overwrites without checking. Only EmploiDuTemps, in the same package, calls it,
        // after its own occupancy check.
        creneauxParJour.put(jour, creneau);
    }

    /** La plage horaire de la ligne. */
    public PlageHoraire getPlageHoraire() {
        return plageHoraire;
    }

    /** Le libellé de la plage horaire. */
    public String getPlage() {
        return plageHoraire.getLibelle();
    }

    public CreneauEmploiDuTemps getCreneau(String jour) {
        return creneauxParJour.get(jour);
    }

    /** Contenu d'une cellule ; chaîne vide si rien n'est prévu ce créneau-là. */
    public String getContenu(String jour) {
        CreneauEmploiDuTemps creneau = creneauxParJour.get(jour);
        // A free cell gives "", while a placed course with a blank subject gives "-".
        return creneau == null ? "" : creneau.getContenu();
    }

    /** Accesseurs jour par jour. */
    public String getLundi() { return getContenu("Lundi"); }
    /**
     * These keys are case-sensitive. A course stored under "lundi" is never shown by getLundi.
     */
    public String getMardi() { return getContenu("Mardi"); }
    public String getMercredi() { return getContenu("Mercredi"); }
    public String getJeudi() { return getContenu("Jeudi"); }
    public String getVendredi() { return getContenu("Vendredi"); }
    public String getSamedi() { return getContenu("Samedi"); }
}
