package com.telbeVo.views.reusables;

import com.telbeVo.utils.FormatMonnaie;

import java.util.Optional;

/**
 * Décision pure de repli pour les barèmes par classe.
 *
 * <p>Un montant automatique ne doit remplacer le champ que si l'utilisateur n'a pas saisi sa propre
 * valeur depuis le dernier remplissage automatique. Cette règle reste ainsi testable indépendamment
 * de Swing.</p>
 */
public final class MontantPropose {

    /**
     * @param saisieActuelle saisie affichée au moment où la classe change
     * @param dernierPropose dernier montant placé automatiquement par l'interface
     * @param montantDeLaClasse barème de la classe
     * @return nouvelle valeur du champ, ou vide si la saisie doit être préservée
     */
    public static Optional<String> pourClasse(String saisieActuelle,
                                              String dernierPropose,
                                              double montantDeLaClasse) {
        // A null entry is treated as an empty field.
        final String saisie = saisieActuelle == null ? "" : saisieActuelle.trim();
        // An empty field, or one showing exactly the last automatic proposal, does not count as
        // user input. With a null last proposal, any non-empty entry is preserved.
        final boolean deLaMainDeLUtilisateur = !saisie.isEmpty() && !saisie.equals(dernierPropose);
        if (deLaMainDeLUtilisateur) {
            return Optional.empty();
        }
        // Optional.of("") clears the field; this is different from Optional.empty(), which leaves
        // the field as it is.
        if (montantDeLaClasse <= 0.0) {
            return Optional.of("");
        }
        return Optional.of(FormatMonnaie.formaterSansDevise(montantDeLaClasse));
    }

    private MontantPropose() {
    }
}
