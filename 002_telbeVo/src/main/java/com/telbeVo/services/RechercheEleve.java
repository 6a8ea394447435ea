package com.telbeVo.services;

import com.telbeVo.models.Eleve;

import java.text.Normalizer;
import java.util.List;
import java.util.Locale;

/**
 * Règle de recherche d'élèves :
 * tous les critères doivent correspondre (ET) ; ordre des mots indifférent ;
 * recherche insensible à la casse et aux accents ; couvre matricule, nom et
 * prénom.
 *
 * <p>Exemple : "0925" trouve le matricule 2024-0925.
 */
public final class RechercheEleve {

    private RechercheEleve() { }

    /**
     * Découpe une saisie en critères normalisés (minuscules, sans accents).
     * Liste vide si la saisie est vide ou ne contient que des espaces.
     */
    public static List<String> mots(String recherche) {
        String normalisee = normaliser(recherche);
        if (normalisee.isEmpty()) {
            return List.of();
        }
        // The text is trimmed before splitting, so there is never an empty leading word. "  Jean
        // Dupont " gives [jean, dupont].
        return List.of(normalisee.split("\\s+"));
    }

    /**
     * Sous-ensemble des élèves correspondant à TOUS les mots saisis.
     * Une recherche vide garde tous les élèves.
     */
    public static List<Eleve> filtrer(List<Eleve> eleves, String recherche) {
        return eleves.stream()
                .filter(eleve -> correspond(eleve, recherche))
                .toList();
    }

    /** L'élève correspond-il à tous les mots saisis (dans l'ordre indifférent) ? */
    public static boolean correspond(Eleve eleve, String recherche) {
        // Null fields become "". Words never contain spaces, so one word cannot match across two
        // fields. contains lets "0925" match inside a matricule.
        String fiche = normaliser(eleve.getMatricule()) + " "
                + normaliser(eleve.getNom()) + " "
                + normaliser(eleve.getPrenom());
        // With an empty search the loop does not run and every pupil matches.
        for (String mot : mots(recherche)) {
            if (!fiche.contains(mot)) {
                return false;
            }
        }
        return true;
    }

    /** Minuscules + suppression des accents ("Élève" → "eleve"), sans espaces de bord. */
    private static String normaliser(String texte) {
        if (texte == null) {
            return "";
        }
        // NFD splits accented letters into a base letter and marks, and \p{M} removes the marks.
        // Locale.ROOT avoids lowercasing that depends on the locale.
        return Normalizer.normalize(texte, Normalizer.Form.NFD)
                .replaceAll("\\p{M}", "")
                .toLowerCase(Locale.ROOT)
                .trim();
    }
}
