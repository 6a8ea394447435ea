package com.telbeVo.langues;

import com.telbeVo.services.planification.modele.Jour;
import com.telbeVo.services.planification.modele.TypeSalle;
import com.telbeVo.services.planification.resultat.BlocNonPlace;
import com.telbeVo.services.planification.resultat.MessageDiagnostic;
import com.telbeVo.services.planification.resultat.ProblemeFaisabilite;
import com.telbeVo.services.planification.resultat.RessourcePartagee;

/**
 * Transforme un diagnostic de planification en texte dans la langue courante.
 *
 * <p>Le service de planification ne produit que des codes
 * {@link com.telbeVo.services.planification.resultat.MessageDiagnostic} et des valeurs
 * typées ; la traduction se fait ici.</p>
 *
 * <p>Les valeurs d'une famille connue (jour, type de salle, nature de ressource) sont
 * traduites par leur propre clé ; les autres passent telles quelles.</p>
 */
public final class DiagnosticTraduit {

    private DiagnosticTraduit() {
    }

    // -------------------------------------------------------------------------------------
    // Entrées publiques

    /** Le problème de faisabilité une fois traduit. */
    public static String texte(ProblemeFaisabilite probleme) {
        return phrase(probleme.message(), probleme.valeurs());
    }

    /** Idem pour un cours resté sans place. */
    public static String texte(BlocNonPlace bloc) {
        return phrase(bloc.motif(), bloc.valeurs());
    }

    // -------------------------------------------------------------------------------------
    // Le passage en mots

    private static String phrase(MessageDiagnostic message, Object[] valeurs) {
        // The key is built from the enum constant's name. Renaming a MessageDiagnostic constant
        // means renaming its key in every translation table.
        String cle = "planification.diagnostic." + message.name();

        // With no values, the text skips MessageFormat, so its apostrophes and braces are shown
        // literally rather than interpreted.
        if (valeurs.length == 0) {
            return Messages.texte(cle);
        }

        // A new array is filled, so the diagnostic's own values are left untouched.
        Object[] enMots = new Object[valeurs.length];
        for (int i = 0; i < valeurs.length; i++) {
            enMots[i] = valeurTraduite(valeurs[i]);
        }
        // Messages.texte porte déjà MessageFormat : les {0}, {1} y gardent leur sens
        return Messages.texte(cle, enMots);
    }

    /**
     * Une valeur passe en mots seulement si c'est une <i>famille</i> connue. Un nombre, un
     * libellé ou un identifiant passe tel quel.
     */
    private static Object valeurTraduite(Object valeur) {
        if (valeur instanceof Jour jour) {
            return Messages.texte("planification.jour." + jour.name());
        }
        if (valeur instanceof TypeSalle type) {
            return Messages.texte("planification.typeSalle." + type.name());
        }
        // The key of the resource's nature receives the resource id as its {0}.
        if (valeur instanceof RessourcePartagee ressource) {
            // l'identifiant de la ressource est passé en argument du message
            return Messages.texte("planification.ressource." + ressource.nature().name(), ressource.id());
        }
        // Numbers and other values pass unchanged, and MessageFormat then formats numbers in the
        // current locale.
        return valeur;
    }
}
