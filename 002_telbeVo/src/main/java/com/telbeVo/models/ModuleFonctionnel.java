package com.telbeVo.models;

import java.util.EnumSet;
import java.util.LinkedHashSet;
import java.util.Set;

/**
 * Modules fonctionnels activables par licence.
 */
public enum ModuleFonctionnel {

    PEDAGOGIE,

    /** Prérequis : PEDAGOGIE. */
    VIE_SCOLAIRE,

    /** Prérequis : PEDAGOGIE. */
    CONSEIL_DE_CLASSE,

    /** Prérequis : PEDAGOGIE. */
    EMPLOI_DU_TEMPS,

    COMPTABILITE,

    /** Prérequis : PEDAGOGIE. */
    PAIE_PROFESSEURS,

    AUDIT;

    /** Modules qui doivent être ouverts avant celui-ci pour être cohérents. */
    public Set<ModuleFonctionnel> prerequis() {
        // With no default branch, adding a constant without a case fails to compile, so every new
        // module needs a decision on its prerequisites.
        return switch (this) {
            case PEDAGOGIE, COMPTABILITE, AUDIT -> Set.of();
            case VIE_SCOLAIRE, CONSEIL_DE_CLASSE, EMPLOI_DU_TEMPS,
                 PAIE_PROFESSEURS -> Set.of(PEDAGOGIE);
        };
    }

    /**
     * Prérequis manquants dans un ensemble de modules sélectionnés.
     *
     * @return l'ensemble vide si l'ensemble est cohérent, sinon les modules
     *         sans lesquels l'un des modules choisis ne fonctionne pas.
     */
    public static Set<ModuleFonctionnel> prerequisManquants(
            Set<ModuleFonctionnel> modules) {
        // Keeps discovery order and drops duplicates. {VIE_SCOLAIRE, EMPLOI_DU_TEMPS} yields
        // {PEDAGOGIE} once. A null input yields an empty set, so estCoherent(null) is true.
        Set<ModuleFonctionnel> manquants = new LinkedHashSet<>();
        if (modules == null) {
            return manquants;
        }
        for (ModuleFonctionnel module : modules) {
            // Only direct prerequisites are checked. This is enough while no prerequisite has
            // prerequisites of its own.
            for (ModuleFonctionnel requis : module.prerequis()) {
                if (!modules.contains(requis)) {
                    manquants.add(requis);
                }
            }
        }
        return manquants;
    }

    /** {@code true} si l'ensemble de modules est cohérent (aucun prérequis manquant). */
    public static boolean estCoherent(Set<ModuleFonctionnel> modules) {
        return prerequisManquants(modules).isEmpty();
    }

    /** Ensemble de tous les modules. */
    public static Set<ModuleFonctionnel> tous() {
        // An immutable copy. Its iteration order is unspecified, unlike EnumSet.
        return Set.copyOf(EnumSet.allOf(ModuleFonctionnel.class));
    }

    /**
     * Correspondance insensible à la casse avec un nom de module.
     *
     * @return le module correspondant, ou {@code null} si aucun ne correspond.
     */
    public static ModuleFonctionnel depuisNom(String nom) {
        if (nom == null || nom.isBlank()) {
            return null;
        }
        try {
            // Trimmed and upper-cased, so " audit " gives AUDIT.
            return ModuleFonctionnel.valueOf(nom.trim().toUpperCase());
        } catch (IllegalArgumentException e) {
            // An unknown name returns null instead of propagating the exception.
            return null;
        }
    }
}
