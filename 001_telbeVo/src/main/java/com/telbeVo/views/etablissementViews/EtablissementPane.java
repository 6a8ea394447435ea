/*
 * Builds the Établissement tab as a header strip above a shared ParametresEtablissementForm. The
 * panel holds no data of its own: setApresEnregistrement passes the post-save action straight to
 * the form, and rafraichir asks the form to reload.
 */
package com.telbeVo.views.etablissementViews;

import com.telbeVo.langues.Messages;
import com.telbeVo.uikit.components.EnteteEcran;
import com.telbeVo.views.reusables.AppTheme;

import java.awt.BorderLayout;

import javax.swing.JPanel;
import javax.swing.border.EmptyBorder;

/**
 * Vue de l'onglet "Administration → Établissement". Délègue toute
 * l'interface (champs, logo, sauvegarde) à {@link ParametresEtablissementForm}.
 */
public class EtablissementPane extends JPanel {

    private final ParametresEtablissementForm formulaire;

    /**
     * The no-arg form builds its own form, which starts loading its data as soon as it is
     * constructed; the second constructor accepts a form built elsewhere.
     */
    public EtablissementPane() {
        this(new ParametresEtablissementForm());
    }

    public EtablissementPane(ParametresEtablissementForm formulaire) {
        this.formulaire = formulaire;
        setLayout(new BorderLayout());
        setBackground(AppTheme.BACKGROUND);
        setBorder(new EmptyBorder(24, 28, 20, 28));

        add(construireEntete(), BorderLayout.NORTH);
        add(formulaire, BorderLayout.CENTER);
    }

    private JPanel construireEntete() {
        return EnteteEcran.construire(
                Messages.texte("fenetre.menu.administration"),
                Messages.texte("etablissement.titre"),
                Messages.texte("etablissement.explication"));
    }

    public void setApresEnregistrement(Runnable apresEnregistrement) {
        formulaire.setApresEnregistrement(apresEnregistrement);
    }

    /**
     * Reloads through the form's asynchronous charger, which disables the save button first and
     * re-enables it in its final callback.
     */
    public void rafraichir() {
        formulaire.charger();
    }
}
