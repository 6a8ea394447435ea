package com.telbeVo.langues;

import com.telbeVo.contexte.Contexte;

import java.text.MessageFormat;
import java.util.Locale;
import java.util.MissingResourceException;
import java.util.ResourceBundle;
import java.util.SortedMap;
import java.util.TreeMap;
import java.util.prefs.Preferences;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Diffuse les textes d'interface dans la langue choisie.
 *
 * <p>Quand une clé manque dans la langue choisie, le texte français est affiché ; quand
 * elle manque partout, la clé elle-même est affichée.</p>
 *
 * <p>Les tables sont chargées avec un contrôle sans repli : {@code ResourceBundle} ne se
 * rabat pas sur la locale de la machine, le repli sur le français est géré ici.</p>
 *
 * <p>Quand une portée de {@link Contexte} est active, c'est sa langue qui s'applique.</p>
 */
public final class Messages {

    private static final Logger logger = LoggerFactory.getLogger(Messages.class);

    /** Les préférences de l'utilisateur, dans le nœud du paquet. */
    private static final Preferences PREFERENCES = Preferences.userNodeForPackage(Messages.class);

    /** Clé sous laquelle la langue choisie est mémorisée. */
    private static final String CLE_LANGUE = "langue";

    /** Nom de base des fichiers de traduction : {@value}. */
    static final String BASE_DES_TRADUCTIONS = "langues.messages";

    /** Nom de base utilisé pour la langue courante ; modifiable par les tests. */
    private static String baseCourante = BASE_DES_TRADUCTIONS;

    /** Langue du processus, lue dans les préférences au démarrage. */
    private static Langue langueActuelle = chargerLanguePreferee();

    /** Table de la langue du processus. */
    private static ResourceBundle traductions = charger(langueActuelle);

    /** Table française, utilisée en repli. */
    private static ResourceBundle traductionsDeReference = charger(Langue.FRANCAIS);

    private Messages() {
    }

    // -------------------------------------------------------------------------------------
    // Lecture des textes

    /**
     * Le texte de {@code cle} dans la langue courante, ou en français s'il y manque, ou
     * la clé elle-même s'il manque partout.
     */
    public static String texte(String cle) {
        try {
            // A key missing from the chosen language's table throws here and is then looked up in
            // French.
            return traductionsCourantes().getString(cle);
        } catch (MissingResourceException absenteDeLaLangueChoisie) {
            return replierSurLeFrancais(cle);
        }
    }

    /**
     * Comme {@link #texte(String)}, avec mise en forme des arguments par
     * {@link MessageFormat} dans la locale courante.
     */
    public static String texte(String cle, Object... arguments) {
        String modele = texte(cle);
        // A pattern goes through MessageFormat only when arguments are given. A single quote is
        // literal without arguments but acts as an escape character with them.
        if (arguments == null || arguments.length == 0) {
            return modele;
        }
        // The locale comes from langueActuelle(), so a scope's language also governs number and
        // date formatting.
        return new MessageFormat(modele, langueActuelle().locale()).format(arguments);
    }

    /** Vrai si la clé existe dans la langue courante ou en français. */
    public static boolean connait(String cle) {
        // This is also true when only French has the key, since texte would then show the French
        // text.
        return traductionsCourantes().containsKey(cle) || traductionsDeReference.containsKey(cle);
    }

    /**
     * Tous les textes dont la clé commence par {@code prefixe}, dans la langue demandée,
     * avec repli sur le français pour les clés qui y manquent.
     */
    public static SortedMap<String, String> textesCommencantPar(String prefixe, Langue langue) {
        SortedMap<String, String> textes = new TreeMap<>();
        // The reference always reads the default base, even after tests change baseCourante. Keys
        // present only in the requested language are never listed.
        ResourceBundle reference = charger(Langue.FRANCAIS, BASE_DES_TRADUCTIONS);
        ResourceBundle demandee = charger(langue);
        for (String cle : reference.keySet()) {
            if (cle.startsWith(prefixe)) {
                textes.put(cle, demandee.containsKey(cle) ? demandee.getString(cle) : reference.getString(cle));
            }
        }
        return textes;
    }

    // -------------------------------------------------------------------------------------
    // Choix de la langue

    /** La langue de la portée courante si elle existe, sinon celle du processus. */
    public static Langue langueActuelle() {
        Contexte.Portee portee = Contexte.porteeCourante();
        // A scope's language overrides the process language, so a process-wide change does not
        // reach an active scope.
        return portee != null ? portee.langue() : langueActuelle;
    }

    public static Locale locale() {
        return langueActuelle().locale();
    }

    /**
     * Applique la langue et l'enregistre dans les préférences.
     *
     * @throws IllegalArgumentException si la langue n'est pas disponible
     */
    public static void changerLangue(Langue nouvelleLangue) {
        // The language is applied first: if it is refused, nothing is stored in the preferences.
        appliquerSansEnregistrer(nouvelleLangue);
        PREFERENCES.put(CLE_LANGUE, nouvelleLangue.code());
    }

    /**
     * Applique la langue au processus sans l'enregistrer.
     *
     * @throws IllegalStateException    si une portée est exigée
     * @throws IllegalArgumentException si la langue n'est pas disponible
     */
    public static void appliquerSansEnregistrer(Langue nouvelleLangue) {
        // These checks come before any change, so a refused call leaves the language and its table
        // as they were.
        if (Contexte.porteeEstExigee()) {
            throw new IllegalStateException("La langue du processus ne se change que dans la version installée.");
        }
        if (!nouvelleLangue.estDisponible()) {
            throw new IllegalArgumentException("Langue non disponible : " + nouvelleLangue.code());
        }
        // These two fields must change together: texte reads the table, while langueActuelle() and
        // MessageFormat read the language.
        langueActuelle = nouvelleLangue;
        traductions = charger(nouvelleLangue);
        logger.info("Langue de l'interface : {}.", nouvelleLangue.nomDansSaPropreLangue());
    }

    // -------------------------------------------------------------------------------------
    // Repli et chargement

    private static String replierSurLeFrancais(String cle) {
        try {
            String enFrancais = traductionsDeReference.getString(cle);
            // The warning is logged on every such lookup, since nothing records that the key was
            // already missing.
            logger.warn("Traduction manquante en {} pour « {} » : le français est affiché.",
                    langueActuelle().code(), cle);
            return enFrancais;
        } catch (MissingResourceException absenteDePartout) {
            logger.error("Clé de traduction « {} » absente de toutes les langues, y compris du français. "
                    + "La clé s'affiche à l'écran.", cle);
            return cle;
        }
    }

    /** La table de la portée courante si elle existe, sinon celle du processus. */
    private static ResourceBundle traductionsCourantes() {
        Contexte.Portee portee = Contexte.porteeCourante();
        // Inside a scope the table is fetched on every lookup. ResourceBundle's own cache keeps
        // this from rereading the file each time.
        return portee != null ? charger(portee.langue()) : traductions;
    }

    private static ResourceBundle charger(Langue langue) {
        return charger(langue, baseCourante);
    }

    private static ResourceBundle charger(Langue langue, String base) {
        // With the no-fallback control, a missing language file fails instead of using the
        // machine's locale. Falling back to French is left to this class.
        return ResourceBundle.getBundle(base, langue.locale(),
                ResourceBundle.Control.getNoFallbackControl(ResourceBundle.Control.FORMAT_PROPERTIES));
    }

    private static Langue chargerLanguePreferee() {
        // A missing preference reads as French, an unknown code becomes FRANCAIS through parCode,
        // and an unavailable language falls back to French too.
        Langue enregistree = Langue.parCode(PREFERENCES.get(CLE_LANGUE, Langue.FRANCAIS.code()));
        return enregistree.estDisponible() ? enregistree : Langue.FRANCAIS;
    }

    static void reinitialiserPourTests(Langue langue) {
        reinitialiserPourTests(langue, BASE_DES_TRADUCTIONS);
    }

    /** Remplace la langue et la base des traductions courantes ; le repli reste la base française. */
    static void reinitialiserPourTests(Langue langue, String baseDesTraductions) {
        baseCourante = baseDesTraductions;
        langueActuelle = langue;
        traductions = charger(langue, baseDesTraductions);
        // The French reference always reads the default base, so tests with another base still
        // fall back to the real French texts.
        traductionsDeReference = charger(Langue.FRANCAIS, BASE_DES_TRADUCTIONS);
    }
}
