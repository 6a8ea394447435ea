package com.telbeVo.langues;

import java.awt.ComponentOrientation;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

/**
 * Les langues dont {@link Messages} sait charger la table.
 */
public enum Langue {

    FRANCAIS("fr", "fr", "Français", true),

    ANGLAIS("en", "en", "English", true),

    /**
     * L'arabe. L'étiquette de locale porte l'extension {@code nu-latn} : les chiffres
     * restent {@code 0}-{@code 9}. L'orientation est de droite à gauche.
     */
    ARABE("ar", "ar-u-nu-latn", "العربية", true);

    /** Sa clé, stockée dans les préférences. */
    private final String code;

    private final Locale locale;

    /** Le nom de la langue écrit dans cette langue. */
    private final String nomDansSaPropreLangue;

    private final boolean disponible;

    /**
     * The stored code and the locale tag are separate arguments. Only ARABE gives them different
     * values.
     */
    Langue(String code, String etiquetteLocale, String nomDansSaPropreLangue, boolean disponible) {
        this.code = code;
        // forLanguageTag keeps the Unicode extension, so ARABE's locale carries nu-latn and
        // numbers formatted with it use the digits 0-9.
        this.locale = Locale.forLanguageTag(etiquetteLocale);
        this.nomDansSaPropreLangue = nomDansSaPropreLangue;
        this.disponible = disponible;
    }

    /** La clé stockée dans les préférences (« fr », « ar »…). */
    public String code() {
        return code;
    }

    /** Le nom de la langue écrit dans cette langue. */
    public String nomDansSaPropreLangue() {
        return nomDansSaPropreLangue;
    }

    public boolean estDisponible() {
        return disponible;
    }

    public Locale locale() {
        return locale;
    }

    /** De droite à gauche pour l'arabe, de gauche à droite sinon. */
    public ComponentOrientation orientation() {
        // Only ARABE is right to left. Another right-to-left language would have to be added to
        // this test.
        return (this == ARABE)
                ? ComponentOrientation.RIGHT_TO_LEFT
                : ComponentOrientation.LEFT_TO_RIGHT;
    }

    /** Les langues disponibles, dans l'ordre de déclaration. */
    public static List<Langue> disponibles() {
        // Declaration order is kept, so FRANCAIS comes first in any list built from this.
        return Arrays.stream(values()).filter(Langue::estDisponible).toList();
    }

    /**
     * La langue du <i>code</i> donné — la valeur de {@link #code()}, pas le nom de la
     * constante ; la casse est ignorée. Sans code, ou pour un code inconnu, le français.
     */
    public static Langue parCode(String code) {
        if (code == null) {
            return FRANCAIS;
        }
        // Matching is on the code, not the constant name: « ar » gives ARABE, but « ARABE » gives
        // FRANCAIS. An unknown code never fails.
        return Arrays.stream(values())
                .filter(langue -> langue.code.equalsIgnoreCase(code))
                .findFirst()
                .orElse(FRANCAIS);
    }
}
