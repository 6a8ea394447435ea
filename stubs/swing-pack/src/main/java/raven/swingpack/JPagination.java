/*
 * Remplaçant de la JPagination de io.github.dj-raven:swing-pack (bibliothèque non servie par le
 * dépôt Maven), écrit d'après son appelant (com.telbeVo.uikit.table.EntityScreenPanel) : seuls
 * les membres que celui-ci utilise existent.
 */
package raven.swingpack;

import java.awt.FlowLayout;

import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JToggleButton;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 * Barre de pagination : bouton « page précédente », boutons des pages (la première, la
 * dernière et celles qui entourent la page choisie, les trous marqués « … »), bouton
 * « page suivante ». Tout changement de page choisie notifie les {@link ChangeListener}.
 */
public class JPagination extends JPanel {

    private int premiere = 1;
    private int derniere = 1;
    private int pageChoisie = 1;

    public JPagination() {
        super(new FlowLayout(FlowLayout.CENTER, 4, 0));
        setOpaque(false);
        reconstruire();
    }

    /**
     * Fixe les pages proposées ; la page choisie est ramenée dans l'intervalle si besoin.
     *
     * @param debut numéro de la première page
     * @param fin   numéro de la dernière page
     */
    public void setPageRange(int debut, int fin) {
        premiere = debut;
        derniere = Math.max(debut, fin);
        int ramenee = borner(pageChoisie);
        if (ramenee != pageChoisie) {
            pageChoisie = ramenee;
            notifier();
        }
        reconstruire();
    }

    /**
     * Choisit une page (ramenée dans l'intervalle des pages) et notifie si elle change.
     *
     * @param page numéro de la page
     */
    public void setSelectedPage(int page) {
        int nouvelle = borner(page);
        if (nouvelle == pageChoisie) {
            return;
        }
        pageChoisie = nouvelle;
        reconstruire();
        notifier();
    }

    /** @return le numéro de la page choisie */
    public int getSelectedPage() {
        return pageChoisie;
    }

    /** @param ecouteur prévenu à chaque changement de page choisie */
    public void addChangeListener(ChangeListener ecouteur) {
        listenerList.add(ChangeListener.class, ecouteur);
    }

    private int borner(int page) {
        return Math.max(premiere, Math.min(page, derniere));
    }

    private void notifier() {
        ChangeEvent evenement = new ChangeEvent(this);
        for (ChangeListener ecouteur : listenerList.getListeners(ChangeListener.class)) {
            ecouteur.stateChanged(evenement);
        }
    }

    private void reconstruire() {
        removeAll();
        JButton precedente = new JButton("‹");
        precedente.setEnabled(pageChoisie > premiere);
        precedente.addActionListener(e -> setSelectedPage(pageChoisie - 1));
        add(precedente);

        boolean trou = false;
        for (int page = premiere; page <= derniere; page++) {
            if (page != premiere && page != derniere && Math.abs(page - pageChoisie) > 1) {
                if (!trou) {
                    add(new JLabel("…"));
                    trou = true;
                }
                continue;
            }
            trou = false;
            final int cible = page;
            JToggleButton bouton = new JToggleButton(String.valueOf(page), page == pageChoisie);
            bouton.addActionListener(e -> {
                bouton.setSelected(cible == pageChoisie);
                setSelectedPage(cible);
            });
            add(bouton);
        }

        JButton suivante = new JButton("›");
        suivante.setEnabled(pageChoisie < derniere);
        suivante.addActionListener(e -> setSelectedPage(pageChoisie + 1));
        add(suivante);
        revalidate();
        repaint();
    }
}
