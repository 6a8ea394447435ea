package com.telbeVo.views.reusables;

import com.telbeVo.langues.Langue;
import com.telbeVo.langues.Messages;

import java.util.function.Consumer;

import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JMenu;
import javax.swing.JPopupMenu;
import javax.swing.JRadioButtonMenuItem;

/**
 * Sélecteur de langue, sous forme de menu déroulant ou de bouton à liste.
 *
 * <p>Il liste les langues de {@link Langue#disponibles()}, nommées dans leur propre langue, et
 * signale à l'appelant le choix d'une langue différente de la langue active.</p>
 */
public final class MenuLangue {

    private MenuLangue() {
    }

    /**
     * Construit un menu déroulant « Langue », un item radio par langue disponible.
     *
     * @param surLangueChoisie appelé quand l'utilisateur choisit une <b>autre</b> langue
     */
    public static JMenu construire(Consumer<Langue> surLangueChoisie) {
        final JMenu menu = new JMenu(Messages.texte("langue.menu.titre"));
        ajouterLesLangues(menu, surLangueChoisie);
        return menu;
    }

    /**
     * Construit le bouton déclencheur du sélecteur de langue : un clic déroule la liste des
     * langues juste en dessous. L'info-bulle est traduite.
     *
     * @param surLangueChoisie appelé quand l'utilisateur choisit une <b>autre</b> langue
     */
    public static JButton bouton(Consumer<Langue> surLangueChoisie) {
        // Without a color argument, the icon takes the muted theme color.
        final JButton bouton = new JButton(IconeFactory.get(IconeFactory.LANGUAGES, 16));
        bouton.setFocusable(false);
        bouton.setToolTipText(Messages.texte("connexion.langue.infobulle"));
        // Lecteurs d'écran : une icône seule n'a pas de nom accessible par défaut. Le nom repris
        // est l'info-bulle traduite.
        bouton.getAccessibleContext().setAccessibleName(
                Messages.texte("connexion.langue.infobulle"));
        // A new list is built on every click, so its selection always matches the language active
        // at that moment.
        bouton.addActionListener(e -> deroulerSous(bouton, surLangueChoisie));
        return bouton;
    }

    /**
     * Construit la liste des langues dans un {@link JPopupMenu} et l'affiche ancrée au bord
     * bas-gauche du bouton, seulement si le bouton est lui-même affiché.
     *
     * @return le popup construit
     */
    static JPopupMenu deroulerSous(JComponent bouton, Consumer<Langue> surLangueChoisie) {
        final JPopupMenu liste = new JPopupMenu();
        ajouterLesLangues(liste, surLangueChoisie);
        // A popup can only be positioned relative to a component that is on screen. Without this
        // check, show() cannot compute the screen location.
        if (bouton.isShowing()) {
            // Ancré au bord bas du bouton.
            liste.show(bouton, 0, bouton.getHeight());
        }
        return liste;
    }

    /**
     * Les items radio des langues disponibles : la sélection suit la langue active, et choisir
     * la langue déjà active ne relance rien.
     */
    private static void ajouterLesLangues(JComponent conteneur, Consumer<Langue> surLangueChoisie) {
        // The group keeps only one language selected in the list.
        final ButtonGroup groupe = new ButtonGroup();
        for (Langue langue : Langue.disponibles()) {
            final JRadioButtonMenuItem item =
                    new JRadioButtonMenuItem(langue.nomDansSaPropreLangue());
            // The initial selection is fixed when the list is built. A menu from construire()
            // keeps it until a click changes it through the group.
            item.setSelected(langue == Messages.langueActuelle());
            item.addActionListener(e -> {
                // The active language is read at click time, not at build time, so a menu built
                // earlier still compares correctly.
                if (langue == Messages.langueActuelle()) {
                    return; // item radio : le clic sur l'active n'est pas un changement
                }
                surLangueChoisie.accept(langue);
            });
            groupe.add(item);
            conteneur.add(item);
        }
    }
}
