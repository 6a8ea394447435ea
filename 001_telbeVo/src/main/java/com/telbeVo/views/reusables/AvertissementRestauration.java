package com.telbeVo.views.reusables;

import com.telbeVo.langues.Messages;

/**
 * Compléments d'avertissement partagés entre les écrans de restauration.
 */
public final class AvertissementRestauration {

    private AvertissementRestauration() {
    }

    /**
     * Ajoute à une question de confirmation la ligne avertissant que les comptes
     * sont remplacés par ceux de la sauvegarde.
     *
     * @param question question de confirmation de la restauration
     * @return la question suivie de l'avertissement sur les comptes
     */
    public static String completer(String question) {
        // A blank line separates the question from the warning. A null question becomes the text
        // "null" through string concatenation.
        return question + "\n\n" + Messages.texte("sauvegarde.avertissement.comptesRemplaces");
    }
}
