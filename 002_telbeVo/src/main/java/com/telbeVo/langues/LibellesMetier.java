/*
 * Turns stored business values into display labels by building a translation key, a prefix plus a
 * suffix, and asking Messages for its text. For most families the raw value is the suffix. Payment
 * modes, specialities and cycles are first mapped to fixed suffixes, and a value absent from its
 * map is returned unchanged with no lookup. When the key is unknown, each method returns a
 * fallback: the raw value, or an empty string for decisions. estUneValeurConnue tests the same
 * keys without translating anything.
 */
package com.telbeVo.langues;

import com.telbeVo.models.ModuleFonctionnel;
import com.telbeVo.models.TypeEvaluation;

import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.StringJoiner;

/**
 * Traduction du vocabulaire <b>métier</b> : types et modes de paiement, spécialités,
 * cycles, types de vie scolaire, etc.
 *
 * <p>Une valeur sans traduction connue est rendue telle quelle.</p>
 */
public final class LibellesMetier {

    /** Valeurs enregistrées → suffixe de la clé de traduction. */
    private static final Map<String, String> CLES_MODE_PAIEMENT = Map.of(
            "Espèces", "especes",
            "Orange Money", "orangeMoney",
            "Wave", "wave",
            "Chèque", "cheque",
            "Virement", "virement",
            "Mobile Money", "mobileMoney");

    /**
     * Specialities not listed here, for example a free-text subject, are never looked up and are
     * shown exactly as stored.
     */
    private static final Map<String, String> CLES_SPECIALITE = Map.ofEntries(
            Map.entry("Mathématiques", "mathematiques"),
            Map.entry("Français", "francais"),
            Map.entry("Anglais", "anglais"),
            Map.entry("Sciences Physiques", "sciencesPhysiques"),
            Map.entry("SVT", "svt"),
            Map.entry("Histoire-Géographie", "histoireGeographie"),
            Map.entry("Philosophie", "philosophie"),
            Map.entry("EPS", "eps"),
            Map.entry("Informatique", "informatique"),
            Map.entry("Autre", "autre"));

    private static final Map<String, String> CLES_CYCLE = Map.of(
            "Préscolaire", "prescolaire",
            "Primaire", "primaire",
            "Collège", "college",
            "Lycée", "lycee");

    private LibellesMetier() {
    }

    /**
     * A null value stays null, unlike typeEvaluation, decisionPassage and the later methods, which
     * return an empty string for null.
     */
    public static String typePaiement(String valeur) {
        return valeur == null ? null : traduire("metier.typePaiement.", valeur, valeur);
    }

    public static String modePaiement(String valeur) {
        if (valeur == null) {
            return null;
        }
        String cle = CLES_MODE_PAIEMENT.get(valeur);
        // The lookup uses the mapped suffix, not the raw value: "Orange Money" becomes
        // metier.modePaiement.orangeMoney, while an unmapped mode skips Messages entirely.
        return cle == null ? valeur : traduire("metier.modePaiement.", cle, valeur);
    }

    public static String typeEvaluation(TypeEvaluation type) {
        // The constant name serves as both key suffix and fallback, so a missing translation shows
        // the enum name itself.
        return type == null ? "" : traduire("metier.typeEvaluation.", type.name(), type.name());
    }

    /** Une décision sans traduction connue donne une chaîne vide. */
    public static String decisionPassage(String valeur) {
        // The fallback is an empty string rather than the raw value, so an untranslated decision
        // code shows blank instead of leaking the stored code.
        return valeur == null ? "" : traduire("metier.decisionPassage.", valeur, "");
    }

    public static String statutInscription(String code) {
        return code == null ? null : traduire("metier.statutInscription.", code, code);
    }

    public static String modeRemuneration(String valeur) {
        return valeur == null ? null : traduire("metier.modeRemuneration.", valeur, valeur);
    }

    public static String cycle(String valeur) {
        if (valeur == null) {
            return null;
        }
        String cle = CLES_CYCLE.get(valeur);
        return cle == null ? valeur : traduire("metier.cycle.", cle, valeur);
    }

    public static String specialite(String valeur) {
        if (valeur == null) {
            return null;
        }
        String cle = CLES_SPECIALITE.get(valeur);
        return cle == null ? valeur : traduire("metier.specialite.", cle, valeur);
    }

    /** Les spécialités traduites, séparées par des virgules ; vide si aucune. */
    public static String specialites(List<String> valeurs) {
        if (valeurs == null || valeurs.isEmpty()) {
            return "";
        }
        StringJoiner libelles = new StringJoiner(", ");
        for (String valeur : valeurs) {
            libelles.add(specialite(valeur));
        }
        return libelles.toString();
    }

    public static String typeVieScolaire(String valeur) {
        return valeur == null ? "" : traduire("metier.typeVieScolaire.", valeur, valeur);
    }

    public static String actionAudit(String code) {
        return code == null ? "" : traduire("metier.actionAudit.", code, code);
    }

    /** Le jour de la semaine, avec une majuscule initiale. */
    public static String jourSemaine(String valeur) {
        // Only the key suffix is lowercased: "Lundi" looks up commun.jourCapitale.lundi, but if
        // that key is unknown the original "Lundi" is returned with its casing intact.
        return valeur == null ? "" : traduire("commun.jourCapitale.", valeur.toLowerCase(Locale.FRENCH), valeur);
    }

    public static String module(ModuleFonctionnel module) {
        return module == null ? "" : traduire("metier.module.", module.name(), module.name());
    }

    /**
     * Vrai si {@code valeur} est une valeur métier pour laquelle une traduction existe
     * (type ou mode de paiement, type de vie scolaire, spécialité, cycle, statut
     * d'inscription ou mode de rémunération).
     */
    public static boolean estUneValeurConnue(String valeur) {
        if (valeur == null) {
            return false;
        }
        // The mapped families only count when the value is in their map. typeEvaluation,
        // decisionPassage, actionAudit, jourSemaine and module families are not checked here, so
        // their values report false.
        String cleMode = CLES_MODE_PAIEMENT.get(valeur);
        String cleCycle = CLES_CYCLE.get(valeur);
        String cleSpecialite = CLES_SPECIALITE.get(valeur);
        return Messages.connait("metier.typePaiement." + valeur)
                || Messages.connait("metier.typeVieScolaire." + valeur)
                || (cleSpecialite != null && Messages.connait("metier.specialite." + cleSpecialite))
                || (cleCycle != null && Messages.connait("metier.cycle." + cleCycle))
                || Messages.connait("metier.statutInscription." + valeur)
                || Messages.connait("metier.modeRemuneration." + valeur)
                || (cleMode != null && Messages.connait("metier.modePaiement." + cleMode));
    }

    /**
     * Le texte de la clé {@code prefixe + cle} s'il est connu, sinon {@code valeurBrute}.
     */
    private static String traduire(String prefixe, String cle, String valeurBrute) {
        // A blank suffix returns the raw value without consulting Messages; typePaiement(" ")
        // therefore returns " ".
        if (cle == null || cle.isBlank()) {
            return valeurBrute;
        }
        String nomDeLaCle = prefixe + cle;
        // Checking connait first keeps Messages.texte from falling back to the key name and
        // logging an error. connait accepts a key present in the current language or in French,
        // and texte then supplies the French text when the current language lacks it.
        return Messages.connait(nomDeLaCle) ? Messages.texte(nomDeLaCle) : valeurBrute;
    }
}
