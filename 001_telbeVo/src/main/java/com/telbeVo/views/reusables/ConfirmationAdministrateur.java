package com.telbeVo.views.reusables;

import com.telbeVo.langues.Messages;
import com.telbeVo.uikit.dialogs.FormulaireEntiteDialog;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.GridLayout;
import java.util.Arrays;

import javax.swing.BorderFactory;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.UIManager;
import javax.swing.event.AncestorEvent;
import javax.swing.event.AncestorListener;

/**
 * Confirmation par mot de passe administrateur pour les actions sensibles.
 */
public final class ConfirmationAdministrateur {

    private ConfirmationAdministrateur() {
    }

    /**
     * Demande à l'administrateur, via un dialogue modal, de confirmer son mot de
     * passe.
     * <p>
     * Le champ reçoit le focus à l'ouverture du dialogue.
     *
     * @param parent         composant rattaché au dialogue
     * @param titre          titre du dialogue
     * @param avertissement  description de l'opération critique
     * @param libelleValider libellé du bouton de validation
     * @return le mot de passe saisi, ou {@code null} si l'administrateur
     *         abandonne
     */
    public static String demanderMotDePasse(Component parent, String titre, String avertissement,
            String libelleValider) {

        // Escaping comes before the newline replacement, so the inserted <br> tags survive. The
        // 420 px div forces wrapping. A null avertissement throws in echapperHtml.
        JLabel texte = new JLabel("<html><div style='width:420px'>"
                + echapperHtml(avertissement).replace("\n", "<br>") + "</div></html>");
        texte.setIcon(UIManager.getIcon("OptionPane.warningIcon"));
        texte.setIconTextGap(12);

        JPasswordField champ = new JPasswordField(20);
        // Donne le focus au champ dès que le dialogue l'affiche.
        champ.addAncestorListener(new AncestorListener() {
            @Override
            public void ancestorAdded(AncestorEvent evenement) {
                champ.requestFocusInWindow();
            }

            @Override
            public void ancestorRemoved(AncestorEvent evenement) {
            }

            @Override
            public void ancestorMoved(AncestorEvent evenement) {
            }
        });

        JPanel saisie = new JPanel(new GridLayout(0, 1, 4, 4));
        saisie.add(new JLabel(Messages.texte("confirmationAdmin.champ.motDePasse")));
        saisie.add(champ);

        JPanel panneau = new JPanel(new BorderLayout(0, 14));
        panneau.setBorder(BorderFactory.createEmptyBorder(4, 4, 4, 4));
        panneau.add(texte, BorderLayout.CENTER);
        panneau.add(saisie, BorderLayout.SOUTH);

        // Only OK_OPTION returns the password; any other result, including closing the dialog,
        // gives null.
        int resultat = FormulaireEntiteDialog.afficher(parent, titre, panneau, libelleValider);

        // The array is wiped in finally once the String is built; the returned String itself
        // cannot be wiped. An empty field confirmed with OK returns "", not null.
        char[] saisi = champ.getPassword();
        try {
            return resultat == JOptionPane.OK_OPTION ? new String(saisi) : null;
        } finally {
            Arrays.fill(saisi, '\0');
        }
    }

    /** Échappe le HTML du texte saisi pour l'afficher tel quel dans le libellé. */
    static String echapperHtml(String texte) {
        // "&" must be replaced first, otherwise the "&" of "&lt;" would be escaped again into
        // "&amp;lt;". Quotes are left as is; the text only lands in element content.
        return texte.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }
}
