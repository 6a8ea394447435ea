package com.telbeVo.views.paiementViews;

import com.telbeVo.langues.Messages;
import com.telbeVo.models.ClasseScolaire;
import com.telbeVo.models.Eleve;
import com.telbeVo.models.Paiement;
import com.telbeVo.services.dto.LigneSituationMensuelle;
import com.telbeVo.services.dto.SituationScolariteAnnuelle;
import com.telbeVo.utils.CalendrierScolaire;
import com.telbeVo.utils.FormatMonnaie;
import com.telbeVo.views.reusables.AppTheme;
import com.telbeVo.views.reusables.FormatHorodatage;
import com.telbeVo.views.reusables.StatusBadge;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FlowLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.Toolkit;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.SwingConstants;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.DefaultTableModel;
import javax.swing.table.TableColumn;

/**
 * Fenêtre qui présente la situation de scolarité d'un élève — un tableau unique, une colonne par mois
 * de l'année scolaire puis le total de l'année, une ligne par information (montant payé, reste à payer,
 * situation). Logique de présentation uniquement.
 */
public final class SituationEleveDialog {

    /** Colonne libellé (placée en premier). */
    private static final int COLONNE_LIBELLE = 0;
    /** Ligne « Reste à payer » (mois repérés en rouge s'il reste dû). */
    private static final int LIGNE_RESTE = 1;
    /** Ligne « Situation » (rendue en pastille). */
    private static final int LIGNE_STATUT = 2;

    private static final int LARGEUR_COLONNE_LIBELLE = 175;
    private static final int LARGEUR_COLONNE_TOTAL = 130;
    private static final int LARGEUR_COLONNE_MOIS = 95;
    /**
     * Also used to compute the scroll pane height, so it must stay equal to the table's row
     * height.
     */
    private static final int HAUTEUR_LIGNE = 40;
    /** Marge qui tient compte de la bordure du défilement. */
    private static final int BORDURE_DEFILEMENT = 6;
    /** Laisse une marge sur les côtés quand la fenêtre est plus large que l'écran. */
    private static final int MARGE_ECRAN = 160;

    private SituationEleveDialog() {
        // classe utilitaire : pas d'instanciation
    }

    /** Affiche la situation mensuelle d'un élève dans une boîte de dialogue. */
    public static void afficher(Component parent, Eleve eleve, ClasseScolaire classe,
                                List<LigneSituationMensuelle> lignes) {
        // Same as the variant with a year, passing null so no year is shown in the title.
        afficher(parent, eleve, classe, null, lignes);
    }

    /**
     * Affiche la situation mensuelle d'un élève pour une année scolaire donnée — incluse dans le titre.
     *
     * @param libelleAnnee libellé de l'année, ou null pour ne pas l'afficher
     */
    public static void afficher(Component parent, Eleve eleve, ClasseScolaire classe,
                                String libelleAnnee, List<LigneSituationMensuelle> lignes) {
        JOptionPane.showMessageDialog(parent, construireVue(eleve, classe, libelleAnnee, lignes),
                Messages.texte("situation.titre"), JOptionPane.PLAIN_MESSAGE);
    }

    /** Construit (sans l'afficher) la vue — en-tête + tableau — pour cette fenêtre. */
    public static JComponent construireVue(Eleve eleve, ClasseScolaire classe, List<LigneSituationMensuelle> lignes) {
        // Passes null for the year, which leaves the title without it.
        return construireVue(eleve, classe, null, lignes);
    }

    /** Variante avec l'année scolaire, affichée dans le titre. */
    public static JComponent construireVue(Eleve eleve, ClasseScolaire classe, String libelleAnnee,
                                           List<LigneSituationMensuelle> lignes) {
        JPanel panneau = new JPanel(new BorderLayout(0, 10));
        panneau.add(construireEnTete(eleve, classe, libelleAnnee), BorderLayout.NORTH);
        panneau.add(construireTableau(lignes), BorderLayout.CENTER);
        return panneau;
    }

    private static JPanel construireEnTete(Eleve eleve, ClasseScolaire classe, String libelleAnnee) {
        // One column with as many rows as labels added.
        JPanel enTete = new JPanel(new GridLayout(0, 1, 0, 3));
        enTete.setOpaque(false);

        // A null or blank year label leaves the title without the year suffix.
        JLabel titre = new JLabel(eleve.getNom() + " " + eleve.getPrenom()
                + " — " + classe.getNom()
                + (libelleAnnee == null || libelleAnnee.isBlank() ? "" : "   —   " + libelleAnnee));
        titre.setFont(titre.getFont().deriveFont(Font.BOLD, 15f));
        enTete.add(titre);

        // The monthly amount and the number of payable months appear only when the class has a
        // monthly fee above 0. Otherwise a "no monthly fee" message is shown.
        JLabel sousTitre = new JLabel(classe.getMontantMensualite() > 0
                ? Messages.texte("situation.mensualite",
                FormatMonnaie.formater(classe.getMontantMensualite()),
                CalendrierScolaire.NOMBRE_MOIS_PAYABLES)
                : Messages.texte("situation.aucuneMensualite"));
        sousTitre.setFont(sousTitre.getFont().deriveFont(Font.PLAIN, 12.5f));
        sousTitre.setForeground(AppTheme.TEXT_MUTED);
        enTete.add(sousTitre);
        return enTete;
    }

    /** Tableau lecture seule : une colonne par mois puis le total de l'année, une ligne par information (lignes/colonnes remplies dans l'ordre). */
    private static JScrollPane construireTableau(List<LigneSituationMensuelle> lignes) {
        // An empty list still gives two columns, the label and a total of 0, and that total counts
        // as up to date.
        int nbColonnes = lignes.size() + 2;       // libellé + un mois chacun + total de l'année
        int colonneTotal = nbColonnes - 1;

        String[] colonnes = new String[nbColonnes];  // en-têtes : libellé vide, mois, total
        colonnes[COLONNE_LIBELLE] = "";
        colonnes[colonneTotal] = Messages.texte("situation.colonne.totalAnnee");

        Object[] lignePaye = new Object[nbColonnes];
        Object[] ligneReste = new Object[nbColonnes];
        Object[] ligneStatut = new Object[nbColonnes];
        lignePaye[COLONNE_LIBELLE] = Messages.texte("situation.ligne.montantPaye");
        ligneReste[COLONNE_LIBELLE] = Messages.texte("situation.ligne.resteAPayer");
        ligneStatut[COLONNE_LIBELLE] = Messages.texte("situation.ligne.situation");

        double totalPaye = 0;
        double totalReste = 0;
        for (int i = 0; i < lignes.size(); i++) {
            LigneSituationMensuelle ligne = lignes.get(i);
            int colonne = i + 1;                   // les colonnes-mois vont de 1 à colonneTotal-1
            colonnes[colonne] = CalendrierScolaire.nomCourtDuMois(ligne.getMois());
            lignePaye[colonne] = Double.valueOf(ligne.getMontantPaye());
            ligneReste[colonne] = Double.valueOf(ligne.getMontantDu());
            ligneStatut[colonne] = Boolean.valueOf(ligne.isEnRegle());
            totalPaye += ligne.getMontantPaye();
            totalReste += ligne.getMontantDu();
        }
        lignePaye[colonneTotal] = Double.valueOf(totalPaye);
        ligneReste[colonneTotal] = Double.valueOf(totalReste);
        // The year is up to date only when the sum of the amounts due is ≤ 0. Each month's own
        // flag comes from its line, not from its amount.
        ligneStatut[colonneTotal] = Boolean.valueOf(totalReste <= 0);

        DefaultTableModel modele = new DefaultTableModel(new Object[][]{lignePaye, ligneReste, ligneStatut}, colonnes) {
            @Override
            public boolean isCellEditable(int ligne, int colonne) {
                // All cells are read-only, including the header row values.
                return false;
            }
        };

        JTable table = new JTable(modele);
        table.setRowHeight(HAUTEUR_LIGNE);
        // Selection and focus are turned off so the table reads as a static summary.
        table.setRowSelectionAllowed(false);
        table.setCellSelectionEnabled(false);
        table.setFocusable(false);
        table.getTableHeader().setReorderingAllowed(false);
        table.getTableHeader().setResizingAllowed(false);
        // Pas d'ajustement automatique : les mois gardent toute leur place, le défilement prend le relais.
        table.setAutoResizeMode(JTable.AUTO_RESIZE_OFF);
        // Les titres centrés au-dessus de chaque colonne.
        if (table.getTableHeader().getDefaultRenderer() instanceof DefaultTableCellRenderer enTete) {
            enTete.setHorizontalAlignment(SwingConstants.CENTER);
        }

        // Un seul rendu pour toutes les colonnes : cellule en montant, pastille en situation (et une seule instance).
        DefaultTableCellRenderer rendu = new RenduSituation(colonneTotal);
        int largeurTableau = 0;
        for (int colonne = 0; colonne < nbColonnes; colonne++) {
            int largeur = largeurColonne(colonne, colonneTotal);
            TableColumn colonneTable = table.getColumnModel().getColumn(colonne);
            colonneTable.setCellRenderer(rendu);
            colonneTable.setPreferredWidth(largeur);
            largeurTableau += largeur;
        }

        JScrollPane defilement = new JScrollPane(table);
        // Le tableau fait toujours sa pleine largeur ; s'il ne tient pas, la barre de défilement
        // horizontale apparaît seule, en bas (les en-têtes suivent).
        defilement.setVerticalScrollBarPolicy(JScrollPane.VERTICAL_SCROLLBAR_NEVER);
        // Uses the size of the default screen, which may not be the screen the dialog opens on.
        int largeurEcran = Toolkit.getDefaultToolkit().getScreenSize().width;
        int largeurSouhaitee = largeurTableau + BORDURE_DEFILEMENT;
        // Caps the width at the screen width minus MARGE_ECRAN. With 10 months the table wants 175
        // + 130 + 10 × 95 = 1255, plus 6 for the border, so 1261. On a 1366-pixel screen the cap
        // is 1366 − 160 = 1206, and the table scrolls sideways.
        int largeurRetenue = Math.min(largeurSouhaitee, largeurEcran - MARGE_ECRAN);
        // The horizontal bar's height is added only when the width was capped. The vertical bar is
        // never shown, so without this extra height the bar would cover the last row.
        int hauteurBarre = (largeurRetenue < largeurSouhaitee)
                ? defilement.getHorizontalScrollBar().getPreferredSize().height : 0;
        // The height shows exactly the three rows: 40 × 3 + header height + border + any
        // horizontal bar.
        defilement.setPreferredSize(new Dimension(largeurRetenue,
                HAUTEUR_LIGNE * modele.getRowCount()
                        + table.getTableHeader().getPreferredSize().height + BORDURE_DEFILEMENT
                        + hauteurBarre));
        return defilement;
    }

    /** Largeur souhaitée pour une colonne : la plus large pour le libellé, moyenne pour le total, et fixe pour les mois (qui défilent). */
    private static int largeurColonne(int colonne, int colonneTotal) {
        if (colonne == COLONNE_LIBELLE) {
            return LARGEUR_COLONNE_LIBELLE;
        }
        return colonne == colonneTotal ? LARGEUR_COLONNE_TOTAL : LARGEUR_COLONNE_MOIS;
    }

    /** Rendu unique du tableau : libellé à gauche ; pour la ligne situation, une pastille ; sinon un montant aligné à droite (rouge si un reste est dû). */
    private static class RenduSituation extends DefaultTableCellRenderer {

        private final int colonneTotal;

        /**
         * The total column index is kept so that its amounts are drawn in bold.
         */
        RenduSituation(int colonneTotal) {
            this.colonneTotal = colonneTotal;
        }

        @Override
        public Component getTableCellRendererComponent(JTable table, Object valeur, boolean selectionne,
                                                       boolean focus, int ligne, int colonne) {
            // Status cells get a fresh panel on each call instead of the shared label. Only the
            // label column of that row goes through the label path.
            if (ligne == LIGNE_STATUT && colonne != COLONNE_LIBELLE) {
                // A null or non-Boolean value counts as not up to date.
                boolean enRegle = Boolean.TRUE.equals(valeur);
                JPanel enveloppe = new JPanel(new FlowLayout(FlowLayout.CENTER, 0, 0));
                enveloppe.setOpaque(false);
                enveloppe.add(new StatusBadge(Messages.texte(enRegle ? "situation.enRegle" : "commun.reponse.non"),
                        enRegle ? StatusBadge.Tone.SUCCESS : StatusBadge.Tone.DANGER));
                return enveloppe;
            }

            // Selection and focus are passed as false, so no cell is ever drawn highlighted.
            JLabel cellule = (JLabel) super.getTableCellRendererComponent(table, valeur, false, false, ligne, colonne);
            cellule.setBorder(BorderFactory.createEmptyBorder(0, 10, 0, 10));

            if (colonne == COLONNE_LIBELLE) {                 // libellé de la ligne, à gauche
                cellule.setHorizontalAlignment(SwingConstants.LEFT);
                cellule.setFont(cellule.getFont().deriveFont(Font.BOLD));
                cellule.setForeground(AppTheme.TEXT);
                return cellule;
            }

            // A value that is not a Double, such as null, is shown as 0.
            double montant = (valeur instanceof Double valeurMontant) ? valeurMontant : 0.0;
            cellule.setText(FormatMonnaie.formaterSansDevise(montant));   // tableau dense : les libellés portent l'unité
            cellule.setHorizontalAlignment(SwingConstants.RIGHT);
            // Only positive amounts in the "remaining" row count as owed. A zero or negative
            // amount due stays in normal colour.
            boolean resteAPayer = ligne == LIGNE_RESTE && montant > 0;
            cellule.setFont(cellule.getFont().deriveFont((resteAPayer || colonne == colonneTotal)
                    ? Font.BOLD : Font.PLAIN));
            if (resteAPayer) {
                cellule.setForeground(AppTheme.DANGER_FG);             // montant dû en rouge
            } else {
                // Zero and negative amounts are dimmed, while positive amounts paid use the normal
                // text colour.
                cellule.setForeground(montant > 0 ? AppTheme.TEXT : AppTheme.TEXT_FAINT);
            }
            return cellule;
        }
    }

    /**
     * Affiche la situation annuelle d'un élève : montant de l'année, total versé, reste dû, situation
     * et historique des versements.
     */
    public static void afficherAnnuelle(Component parent, Eleve eleve, ClasseScolaire classe,
                                        String libelleAnnee, SituationScolariteAnnuelle situation) {
        JOptionPane.showMessageDialog(parent,
                construireVueAnnuelle(eleve, classe, libelleAnnee, situation),
                Messages.texte("situation.titre"), JOptionPane.PLAIN_MESSAGE);
    }

    /** Construit la vue de la situation annuelle (en-tête + chiffres + historique des versements). */
    public static JComponent construireVueAnnuelle(Eleve eleve, ClasseScolaire classe, String libelleAnnee,
                                                   SituationScolariteAnnuelle situation) {
        JPanel panneau = new JPanel(new BorderLayout(0, 12));

        JPanel enTete = new JPanel(new GridLayout(0, 1, 0, 3));
        enTete.setOpaque(false);
        JLabel titre = new JLabel(eleve.getNom() + " " + eleve.getPrenom()
                + " — " + classe.getNom()
                + (libelleAnnee == null || libelleAnnee.isBlank() ? "" : "   —   " + libelleAnnee));
        titre.setFont(titre.getFont().deriveFont(Font.BOLD, 15f));
        enTete.add(titre);
        JLabel sousTitre = new JLabel(Messages.texte("situation.annuelle.modalite"));
        sousTitre.setFont(sousTitre.getFont().deriveFont(Font.PLAIN, 12.5f));
        sousTitre.setForeground(AppTheme.TEXT_MUTED);
        enTete.add(sousTitre);
        panneau.add(enTete, BorderLayout.NORTH);

        // Up to date only when the remaining amount is ≤ 0. This decides both the colour of the
        // remaining amount and the badge.
        boolean enRegle = situation.reste() <= 0;
        JPanel chiffres = new JPanel(new GridBagLayout());
        GridBagConstraints c = new GridBagConstraints();
        c.anchor = GridBagConstraints.WEST;
        c.insets = new Insets(3, 0, 3, 24);
        int y = 0;
        y = ajouterChiffre(chiffres, c, y, Messages.texte("situation.annuelle.montantAnnee"),
                new JLabel(FormatMonnaie.formater(situation.montantAnnuel())));
        // The label receives the number of payments as a parameter.
        y = ajouterChiffre(chiffres, c, y,
                Messages.texte("situation.annuelle.dejaVerse", situation.versements().size()),
                new JLabel(FormatMonnaie.formater(situation.totalVerse())));
        JLabel reste = new JLabel(FormatMonnaie.formater(situation.reste()));
        reste.setFont(reste.getFont().deriveFont(Font.BOLD));
        reste.setForeground(enRegle ? AppTheme.TEXT : AppTheme.DANGER_FG);
        y = ajouterChiffre(chiffres, c, y, Messages.texte("situation.annuelle.reste"), reste);
        // The returned row index is not needed because this is the last row.
        ajouterChiffre(chiffres, c, y, Messages.texte("situation.ligne.situation"),
                new StatusBadge(Messages.texte(enRegle ? "situation.enRegle" : "situation.annuelle.nonEnRegle"),
                        enRegle ? StatusBadge.Tone.SUCCESS : StatusBadge.Tone.DANGER));
        panneau.add(chiffres, BorderLayout.CENTER);

        panneau.add(construireVersements(situation), BorderLayout.SOUTH);
        return panneau;
    }

    /**
     * Places one label/value pair on row y and returns y + 1 for the next pair. The shared
     * constraints are changed in place, so gridx and gridy must be set on every call.
     */
    private static int ajouterChiffre(JPanel panneau, GridBagConstraints c, int y, String libelle, JComponent valeur) {
        JLabel etiquette = new JLabel(libelle);
        etiquette.setForeground(AppTheme.TEXT_MUTED);
        c.gridx = 0;
        c.gridy = y;
        panneau.add(etiquette, c);
        c.gridx = 1;
        panneau.add(valeur, c);
        return y + 1;
    }

    /** Tableau lecture seule de l'historique des versements de l'élève pour la classe. */
    private static JComponent construireVersements(SituationScolariteAnnuelle situation) {
        // With no payments, a message replaces the table.
        if (situation.versements().isEmpty()) {
            JLabel aucun = new JLabel(Messages.texte("paiement.annuel.situation.aucun"));
            aucun.setForeground(AppTheme.TEXT_MUTED);
            return aucun;
        }
        String[] colonnes = {
                Messages.texte("situation.annuelle.colonne.date"),
                Messages.texte("situation.annuelle.colonne.montant"),
                Messages.texte("situation.annuelle.colonne.reference")};
        // Rows keep the order of the payments list.
        Object[][] lignes = new Object[situation.versements().size()][];
        for (int i = 0; i < lignes.length; i++) {
            Paiement versement = situation.versements().get(i);
            lignes[i] = new Object[]{
                    FormatHorodatage.formater(versement.getDatePaiement()),
                    FormatMonnaie.formater(versement.getMontant()),
                    versement.getReference()};
        }
        JTable table = new JTable(new DefaultTableModel(lignes, colonnes) {
            @Override
            public boolean isCellEditable(int ligne, int colonne) {
                return false;
            }
        });
        table.setRowSelectionAllowed(false);
        table.setFocusable(false);
        table.getTableHeader().setReorderingAllowed(false);
        JScrollPane defilement = new JScrollPane(table);
        // Hauteur limitée à 8 lignes visibles.
        defilement.setPreferredSize(new Dimension(460,
                table.getTableHeader().getPreferredSize().height
                        + table.getRowHeight() * Math.min(lignes.length, 8) + BORDURE_DEFILEMENT));
        return defilement;
    }
}
