package com.telbeVo.models;

import java.time.LocalDate;
import java.util.Set;

/**
 * Licence vérifiée.
 *
 * @param formatLicence       format de la licence
 * @param idLicence           identifiant de la licence
 * @param titulaire           nom du titulaire
 * @param dateEmission        date d'émission
 * @param versionMax          version maximale supportée
 * @param edition             nom de l'édition
 * @param modules             modules fonctionnels ouverts
 * @param dateExpiration      {@code null} pour une licence perpétuelle
 * @param kid                 identifiant de clé ; {@code null} si non renseigné
 */
public record Licence(
        int formatLicence,
        String idLicence,
        String titulaire,
        String dateEmission,
        int versionMax,
        String edition,
        Set<ModuleFonctionnel> modules,
        LocalDate dateExpiration,
        String kid
) {
    public Licence {
        // Null modules become an empty set. Otherwise the set is copied, so later changes to the
        // caller's set do not reach the licence. A null element makes Set.copyOf throw.
        modules = (modules == null) ? Set.of() : Set.copyOf(modules);
    }

    /** Forme sans identifiant de clé ({@link #kid} à {@code null}). */
    public Licence(int formatLicence, String idLicence, String titulaire,
                   String dateEmission, int versionMax, String edition,
                   Set<ModuleFonctionnel> modules, LocalDate dateExpiration) {
        // Delegates with kid set to null.
        this(formatLicence, idLicence, titulaire, dateEmission, versionMax,
                edition, modules, dateExpiration, null);
    }

    /** {@code true} si la licence est perpétuelle (aucune échéance). */
    public boolean estPerpetuelle() {
        return dateExpiration == null;
    }

    /** {@code true} si le module fonctionnel est ouvert par cette licence. */
    public boolean ouvre(ModuleFonctionnel module) {
        // The null check matters: the immutable set rejects contains(null) with an exception
        // instead of returning false.
        return module != null && modules.contains(module);
    }
}
