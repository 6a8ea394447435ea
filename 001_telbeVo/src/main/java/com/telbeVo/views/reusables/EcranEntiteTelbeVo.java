package com.telbeVo.views.reusables;

import com.telbeVo.langues.Messages;
import com.telbeVo.uikit.table.EntityScreenPanel;

import java.awt.Component;
import java.awt.event.KeyEvent;

import javax.swing.AbstractButton;
import javax.swing.JButton;
import javax.swing.JComponent;

/**
 * {@link EntityScreenPanel} de l'application : icônes, mnémoniques et infobulles sur les boutons
 * Afficher, Modifier et Supprimer.
 *
 * <p>{@link #setBoutonPrincipal} branche aussi le raccourci {@code Ctrl+S}, et le premier champ de
 * filtre reçoit le raccourci {@code Ctrl+F}.
 *
 * <p>Modifier et Supprimer sont inscrits dans {@link EtatConnexionUI} et se grisent hors connexion ;
 * Afficher reste piloté par la seule sélection.
 */
public class EcranEntiteTelbeVo extends EntityScreenPanel {

    /** Premier champ déclaré via {@link #ajouterChampFiltre} : c'est lui que cible {@code Ctrl+F}. */
    private JComponent premierChampFiltre;

    /**
     * @param breadcrumb le fil d'ariane de l'écran.
     * @param titre      le titre de l'écran.
     */
    public EcranEntiteTelbeVo(String breadcrumb, String titre) {
        super(breadcrumb, titre);

        JButton btnAfficher = getBoutonAfficher();
        JButton btnModifier = getBoutonModifier();
        JButton btnSupprimer = getBoutonSupprimer();

        btnAfficher.setIcon(IconeFactory.get("eye", 16, AppTheme.TEXT));
        btnModifier.setIcon(IconeFactory.get("pencil", 16, AppTheme.TEXT));
        btnSupprimer.setIcon(IconeFactory.get("trash-2", 16, AppTheme.TEXT));

        // The mnemonic letters are H for Afficher, O for Modifier and P for Supprimer.
        btnAfficher.setMnemonic(KeyEvent.VK_H);
        btnModifier.setMnemonic(KeyEvent.VK_O);
        btnSupprimer.setMnemonic(KeyEvent.VK_P);
        btnAfficher.setToolTipText(Messages.texte("commun.infobulle.afficherLigne"));
        btnModifier.setToolTipText(Messages.texte("commun.infobulle.modifierLigne"));
        btnSupprimer.setToolTipText(Messages.texte("commun.infobulle.supprimerLigne"));

        // Modifier et Supprimer sont les boutons qui écrivent : verrouillés hors connexion.
        // Afficher reste toujours consultable.
        EtatConnexionUI.enregistrerBoutonEcriture(btnModifier);
        // Registration records each button's current enabled state as its business setting, and
        // greys the button at once when offline.
        EtatConnexionUI.enregistrerBoutonEcriture(btnSupprimer);
    }

    @Override
    protected void appliquerEtatSelection(boolean selection) {
        // Les boutons d'écriture passent par EtatConnexionUI pour rester grisés hors connexion ;
        // les autres actions contextuelles suivent directement la sélection.
        for (Component c : getPanneauActionsContextuelles().getComponents()) {
            // The buttons are matched by identity against the parent's getters. The cast holds
            // because both getters return JButton.
            if (c == getBoutonModifier() || c == getBoutonSupprimer()) {
                EtatConnexionUI.definirEtatMetier((AbstractButton) c, selection);
            } else {
                // The other contextual actions follow the selection only and ignore the connection
                // state.
                c.setEnabled(selection);
            }
        }
    }

    /** Recharge les données de l'écran ; chaque écran redéfinit ce qu'il recharge. */
    public void rafraichir() {
    }

    /**
     * Désigne l'action principale de l'écran et branche son raccourci {@code Ctrl+S} via
     * {@link RaccourcisClavier}.
     */
    public void setBoutonPrincipal(JButton bouton) {
        definirActionPrincipale(bouton);
        RaccourcisClavier.enregistrerAvecCtrlS(this, bouton);
    }

    @Override
    public JButton getBoutonAfficher()  { return super.getBoutonAfficher();  }
    @Override
    public JButton getBoutonModifier()  { return super.getBoutonModifier();  }
    @Override
    public JButton getBoutonSupprimer() { return super.getBoutonSupprimer(); }

    /**
     * Déclare un champ de filtre et, pour le premier, câble {@code Ctrl+F} pour en faire le point
     * d'entrée au clavier.
     */
    @Override
    public void ajouterChampFiltre(String label, JComponent champ) {
        super.ajouterChampFiltre(label, champ);
        // Only the first field receives Ctrl+F; later fields are added without a shortcut.
        if (premierChampFiltre == null) {
            premierChampFiltre = champ;
            RaccourcisClavier.rechercherAvecCtrlF(this, champ);
        }
    }
}
