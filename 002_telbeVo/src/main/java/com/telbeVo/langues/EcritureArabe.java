package com.telbeVo.langues;

/**
 * Détecte du texte écrit en arabe, en s'appuyant sur {@code Character.UnicodeScript}.
 */
public final class EcritureArabe {

    private EcritureArabe() {
    }

    /**
     * Indique si la représentation textuelle de {@code valeur} contient au moins un
     * caractère de l'écriture arabe.
     *
     * <p>Le texte est parcouru par point de code, et non par {@code char}.</p>
     *
     * @param valeur n'importe quel objet ; {@code null} donne {@code false}
     * @return vrai si le texte contient un caractère de l'écriture arabe
     */
    public static boolean presenteDans(Object valeur) {
        if (valeur == null) {
            return false;
        }

        String texte = valeur.toString();

        int caractere = 0;
        // The step is the size of the code point just read, one or two chars. A surrogate pair is
        // therefore examined as one character and never split.
        for (int i = 0; i < texte.length(); i += Character.charCount(caractere)) {
            caractere = texte.codePointAt(i);
            if (Character.UnicodeScript.of(caractere) == Character.UnicodeScript.ARABIC) {
                return true;
            }
        }
        return false;
    }
}
