package com.telbeVo.services.licence;

import com.telbeVo.contexte.Contexte;
import com.telbeVo.models.Licence;
import com.telbeVo.models.ModuleFonctionnel;
import com.telbeVo.services.passage.BasculeEnLigne;
import com.telbeVo.services.passage.MentionDeBascule;

import java.util.Optional;
import java.util.Set;

/**
 * Licence chargée et son état d'échéance, en mémoire de l'école ouverte.
 *
 * <p>{@link #titulaire()} ne se rabat sur aucune chaîne par défaut, et lève
 * si personne n'a chargé de licence.</p>
 *
 * <p>Ses données vivent dans la {@linkplain Contexte#ecole() mémoire de
 * l'école ouverte} : une licence et un état par école ouverte.</p>
 */
public final class ContexteLicence {

    /** États de la licence et de l'échéancier, d'une école ouverte. */
    private static final class Memoire {
        /**
         * Both fields are volatile so writes are visible across threads. They are still set
         * separately, so a reader may see a new licence paired with the previous state.
         */
        private volatile Licence licence;
        private volatile EtatLicence etat;
    }

    /** Mémoire de l'école ouverte. */
    private static Memoire memoire() {
        // The Memoire is looked up in the open school's context on every call. Nothing is cached
        // in this class.
        return Contexte.ecole().etat(Memoire.class, Memoire::new);
    }

    private ContexteLicence() {
    }

    /** Charge la licence vérifiée pour l'école ouverte. */
    public static void definir(Licence licenceVerifiee) {
        memoire().licence = licenceVerifiee;
    }

    /** @return la licence chargée, ou {@code null} si aucune n'a été vérifiée */
    public static Licence licence() {
        return memoire().licence;
    }

    /**
     * Nom du titulaire pour un document imprimé.
     *
     * @throws IllegalStateException si aucune licence n'a été chargée : la
     *                               vérification de licence doit précéder tout
     *                               document, d'où une erreur plutôt qu'un nom
     *                               inventé
     */
    public static String titulaire() {
        // The field is read once into a local, so a concurrent reinitialiser cannot null it
        // between the check and the use.
        Licence courante = memoire().licence;
        if (courante == null) {
            throw new IllegalStateException(
                    "Aucune licence n'est chargée : le nom de l'établissement ne peut pas "
                    + "être déterminé. La vérification de licence doit précéder toute "
                    + "génération de document.");
        }
        return courante.titulaire();
    }

    /**
     * Modules ouverts par la licence chargée.
     *
     * @return l'ensemble des modules ouverts ; vide si aucune licence n'est chargée
     */
    public static Set<ModuleFonctionnel> modulesOuverts() {
        Licence courante = memoire().licence;
        // With no licence, every module is closed, so ouvre returns false for all of them.
        return courante == null ? Set.of() : courante.modules();
    }

    /** Enregistre l'état d'échéance évalué. */
    public static void definirEtat(EtatLicence etatEvalue) {
        memoire().etat = etatEvalue;
    }

    /**
     * Échéancier en cours.
     *
     * <p>Si une bascule en ligne est mentionnée, l'état « passée en ligne »
     * l'emporte ; sans état enregistré, la licence est tenue pour perpétuelle.</p>
     */
    public static EtatLicence etat() {
        // An online switch takes precedence over any stored state, even EXPIREE.
        Optional<MentionDeBascule> bascule = BasculeEnLigne.mention();
        if (bascule.isPresent()) {
            return EtatLicence.passeeEnLigne(bascule.get().adresse());
        }
        EtatLicence courant = memoire().etat;
        // No stored state means PERPETUELLE, which allows both writing and start-up.
        return courant == null
                ? new EtatLicence(EtatLicence.Phase.PERPETUELLE, null, 0)
                : courant;
    }

    /** Vrai si le module est ouvert par la licence chargée. */
    public static boolean ouvre(ModuleFonctionnel module) {
        return module != null && modulesOuverts().contains(module);
    }

    /** Réinitialise le contexte de l'école ouverte. */
    public static void reinitialiser() {
        // Both fields are cleared on the same Memoire instance.
        Memoire memoire = memoire();
        memoire.licence = null;
        memoire.etat = null;
    }
}
