package com.telbeVo.views.reusables;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Insets;
import java.awt.LayoutManager;

import javax.swing.SwingUtilities;

/**
 * Gestionnaire de mise en page « grille responsive » pour des cartes de hauteur identique.
 *
 * <p>Contrairement à {@link java.awt.GridLayout} qui impose un nombre de colonnes fixe, celui-ci
 * calcule le nombre de colonnes à partir de la <b>largeur disponible</b> : autant de colonnes que
 * le permet la largeur préférée la plus grande des cartes, puis réparties pour équilibrer les
 * rangées. Tant que la largeur est inconnue, toutes les cartes sont posées sur une seule ligne.</p>
 *
 * <p>Toutes les cartes prennent la hauteur préférée la plus grande parmi elles ; les rangées
 * suivantes s'empilent verticalement.</p>
 */
public class GrilleCartes implements LayoutManager {

    private final int ecartHorizontal;
    private final int ecartVertical;
    /** Dernière hauteur voulue demandée au conteneur, pour ne pas se revalider en boucle. */
    private int derniereHauteurReclamee = -1;

    public GrilleCartes(int ecartHorizontal, int ecartVertical) {
        this.ecartHorizontal = ecartHorizontal;
        this.ecartVertical = ecartVertical;
    }

    @Override
    public void addLayoutComponent(String nom, Component composant) {
    }

    @Override
    public void removeLayoutComponent(Component composant) {
    }

    @Override
    public Dimension preferredLayoutSize(Container parent) {
        // All reads of the component list happen under the AWT tree lock, so the set of cards
        // cannot change between counting them and measuring them.
        synchronized (parent.getTreeLock()) {
            final int nbCartes = parent.getComponentCount();
            if (nbCartes == 0) {
                return new Dimension(0, 0);
            }
            final Insets marges = parent.getInsets();
            final int largeurOfferte = largeurDisponible(parent);
            final int colonnes = colonnes(parent, largeurOfferte);
            // Ceiling division: 5 cards over 3 columns gives 2 rows, and 6 cards also give 2 rows.
            final int rangees = (nbCartes + colonnes - 1) / colonnes;
            // Largeur connue : reprise telle quelle ; sinon, largeur naturelle d'une ligne de cartes.
            final int largeur = largeurOfferte > 0
                    ? largeurOfferte
                    : colonnes * largeurCarte(parent) + (colonnes - 1) * ecartHorizontal;
            // Each row adds one card height, and the gaps fall only between rows. For example, 2
            // rows of 100 px with a 12 px gap give 212 px, plus the vertical insets.
            return new Dimension(largeur + marges.left + marges.right,
                    rangees * hauteurCarte(parent) + (rangees - 1) * ecartVertical
                            + marges.top + marges.bottom);
        }
    }

    @Override
    public Dimension minimumLayoutSize(Container parent) {
        synchronized (parent.getTreeLock()) {
            final int nbCartes = parent.getComponentCount();
            if (nbCartes == 0) {
                return new Dimension(0, 0);
            }
            final Insets marges = parent.getInsets();
            // The minimum is a single column: the widest card, with every card stacked one above
            // the other.
            return new Dimension(largeurCarte(parent) + marges.left + marges.right,
                    nbCartes * hauteurCarte(parent) + (nbCartes - 1) * ecartVertical
                            + marges.top + marges.bottom);
        }
    }

    @Override
    public void layoutContainer(Container parent) {
        synchronized (parent.getTreeLock()) {
            final int nbCartes = parent.getComponentCount();
            if (nbCartes == 0) {
                return;
            }
            final Insets marges = parent.getInsets();
            final int largeurDisponible = largeurDisponible(parent);
            final int colonnes = colonnes(parent, largeurDisponible);
            final int hauteur = hauteurCarte(parent);
            // When the width is still unknown (0), the column count equals the card count and the
            // numerator goes negative. The floor of 1 keeps every card with a positive width.
            final int largeurCellule = Math.max(1,
                    (largeurDisponible - (colonnes - 1) * ecartHorizontal) / colonnes);
            // The extra height is requested before placing the cards, so a cut-off last row
            // triggers a new layout pass.
            reclamerHauteurSiRognee(parent, (nbCartes + colonnes - 1) / colonnes, hauteur, marges);
            for (int i = 0; i < nbCartes; i++) {
                final int colonne = i % colonnes;
                final int rangee = i / colonnes;
                // La dernière colonne absorbe les quelques pixels laissés par la division entière,
                // pour que la rangée remplisse exactement la largeur disponible.
                final int largeur = colonne == colonnes - 1
                        ? largeurDisponible - colonne * (largeurCellule + ecartHorizontal)
                        : largeurCellule;
                parent.getComponent(i).setBounds(
                        marges.left + colonne * (largeurCellule + ecartHorizontal),
                        marges.top + rangee * (hauteur + ecartVertical),
                        Math.max(1, largeur),
                        hauteur);
            }
        }
    }

    private void reclamerHauteurSiRognee(Container parent, int rangees, int hauteurCarte,
                                         Insets marges) {
        final int hauteurVoulue = rangees * hauteurCarte + (rangees - 1) * ecartVertical
                + marges.top + marges.bottom;
        // Once the container is tall enough, the memo is reset so that a later shrink can request
        // height again.
        if (parent.getHeight() >= hauteurVoulue) {
            derniereHauteurReclamee = -1;
            return;
        }
        // The same height was already requested; asking again would revalidate in a loop.
        if (hauteurVoulue == derniereHauteurReclamee) {
            return;
        }
        derniereHauteurReclamee = hauteurVoulue;
        // The revalidate is deferred to after the current layout pass instead of nesting inside
        // it.
        SwingUtilities.invokeLater(parent::revalidate);
    }

    /**
     * Largeur laissée à la grille : celle du premier conteneur (lui-même ou un parent) dont la
     * largeur est connue, moins les marges cumulées jusqu'à lui ; 0 si aucune n'est connue.
     */
    private int largeurDisponible(Container parent) {
        int bordures = 0;
        // Insets are summed up to and including the first container with a known width. For
        // example, if the parent has 5 px insets per side and its 400 px wide ancestor has 10 px
        // per side, the result is 400 - 30 = 370.
        for (Container courant = parent; courant != null; courant = courant.getParent()) {
            final Insets marges = courant.getInsets();
            bordures += marges.left + marges.right;
            if (courant.getWidth() > 0) {
                return Math.max(0, courant.getWidth() - bordures);
            }
        }
        return 0;
    }

    /**
     * Nombre de colonnes : autant de cartes (à leur largeur naturelle + écart) que la largeur
     * disponible en contient, borné entre une colonne et le nombre total de cartes, puis réduit
     * au plus petit nombre qui garde le même nombre de rangées.
     */
    private int colonnes(Container parent, int largeurDisponible) {
        final int nbCartes = parent.getComponentCount();
        if (largeurDisponible <= 0) {
            return nbCartes; // largeur encore inconnue : tout sur une ligne ; la mise en page suivante corrige
        }
        final int largeurCarte = largeurCarte(parent);
        // One gap is added to the numerator because n cards need only n - 1 gaps. For example,
        // width 500, card 160 and gap 10 give 510 / 170 = 3 columns.
        final int tenantEnLargeur = (largeurDisponible + ecartHorizontal)
                / (largeurCarte + ecartHorizontal);
        final int colonnes = Math.max(1, Math.min(tenantEnLargeur, nbCartes));
        // Garder le nombre minimal de rangées, puis équilibrer les rangées
        // (ex. 5 cartes, 4 colonnes possibles => 3 + 2).
        final int rangees = (nbCartes + colonnes - 1) / colonnes;
        // Example: 5 cards with 4 columns possible means 2 rows, so (5 + 1) / 2 = 3 columns.
        return (nbCartes + rangees - 1) / rangees;
    }

    private int largeurCarte(Container parent) {
        // Starting at 1 keeps the divisor in colonnes() non-zero even when every card has zero
        // width and the gap is 0.
        int largeur = 1;
        for (Component carte : parent.getComponents()) {
            largeur = Math.max(largeur, carte.getPreferredSize().width);
        }
        return largeur;
    }

    private int hauteurCarte(Container parent) {
        // The result is 0 when every card reports a zero preferred height.
        int hauteur = 0;
        for (Component carte : parent.getComponents()) {
            hauteur = Math.max(hauteur, carte.getPreferredSize().height);
        }
        return hauteur;
    }
}
