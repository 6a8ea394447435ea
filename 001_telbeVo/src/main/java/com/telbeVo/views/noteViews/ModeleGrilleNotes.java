package com.telbeVo.views.noteViews;

import com.telbeVo.langues.Messages;
import com.telbeVo.models.Eleve;
import com.telbeVo.models.Note;
import com.telbeVo.models.TypeEvaluation;
import com.telbeVo.services.SaisieNotesClasseService;
import com.telbeVo.services.dto.GrilleNotes;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import javax.swing.table.AbstractTableModel;

/**
 * Le mod&egrave;le de la table <strong>&eacute;l&egrave;ve &times; &eacute;valuation</strong> :
 * une ligne par &eacute;l&egrave;ve, une colonne par &eacute;valuation, puis la moyenne des
 * devoirs et la moyenne de la mati&egrave;re, laquelle d&eacute;l&egrave;gue sa r&egrave;gle &agrave;
 * {@link com.telbeVo.services.SaisieNotesClasseService#moyenneDeLaMatiere}.
 *
 * <p>Une note saisie doit &ecirc;tre entre 0 et 20 ({@link #lireNote(String)}).
 */
public class ModeleGrilleNotes extends AbstractTableModel {

    static final int COLONNE_NUMERO = 0;
    static final int COLONNE_ELEVE = 1;
    static final int PREMIERE_COLONNE_NOTE = 2;

    private static final double NOTE_MIN = 0.0;
    private static final double NOTE_MAX = 20.0;

    private final GrilleNotes grille;
    /** Les notes lues (<code>null</code> = jamais saisie). */
    private final Double[][] lues;
    /** Les notes affichées : ce qu'on remplit, ce qu'on enregistrera. */
    private final Double[][] affichees;
    /** Vrai quand les notes d&eacute;j&agrave; lues peuvent &ecirc;tre corrig&eacute;es. */
    private final boolean peutCorriger;

    public ModeleGrilleNotes(GrilleNotes grille, boolean peutCorriger) {
        this.grille = grille;
        this.peutCorriger = peutCorriger;
        int lignes = grille.eleves().size();
        int colonnes = grille.colonnes().size();
        // Only this constructor writes lues, and it keeps the loaded notes. affichees takes the
        // edits. Comparing the two is how estModifiee and saisies find what changed.
        this.lues = new Double[lignes][colonnes];
        this.affichees = new Double[lignes][colonnes];
        for (int ligne = 0; ligne < lignes; ligne++) {
            Map<Integer, Note> notesDeLEleve = grille.notes().get(grille.eleves().get(ligne).getId());
            // A pupil with no note leaves both rows filled with null.
            if (notesDeLEleve == null) {
                continue;
            }
            for (Map.Entry<Integer, Note> entree : notesDeLEleve.entrySet()) {
                // The map key is the rank of the evaluation in grille.colonnes() and is used
                // directly as the array index, so a key outside 0..colonnes-1 throws here. Both
                // arrays start equal, so no cell counts as modified until an edit.
                lues[ligne][entree.getKey()] = entree.getValue().getValeur();
                affichees[ligne][entree.getKey()] = entree.getValue().getValeur();
            }
        }
    }

    public GrilleNotes grille() {
        return grille;
    }

    /** Nombre de colonnes d'&eacute;valuation, c.-&agrave;-d. le nombre de notes par &eacute;l&egrave;ve. */
    private int nombreDeColonnesDeNote() {
        return grille.colonnes().size();
    }

    int colonneMoyenneDevoirs() {
        return PREMIERE_COLONNE_NOTE + nombreDeColonnesDeNote();
    }

    int colonneMoyenneMatiere() {
        return colonneMoyenneDevoirs() + 1;
    }

    /** Une colonne o&ugrave; l'utilisateur &eacute;crit une note &mdash; la seule &agrave; &ecirc;tre &eacute;ditable. */
    boolean estColonneDeNote(int colonne) {
        return colonne >= PREMIERE_COLONNE_NOTE && colonne < colonneMoyenneDevoirs();
    }

    /** Une colonne de moyenne, calcul&eacute;e &agrave; la vol&eacute;e. */
    boolean estColonneDeMoyenne(int colonne) {
        return colonne == colonneMoyenneDevoirs() || colonne == colonneMoyenneMatiere();
    }

    @Override
    public int getRowCount() {
        return grille.eleves().size();
    }

    @Override
    public int getColumnCount() {
        // Layout with 3 evaluations: 0 is N°, 1 is the pupil, 2..4 are notes, 5 is the homework
        // average and 6 is the subject average, so there are 7 columns.
        return colonneMoyenneMatiere() + 1;
    }

    @Override
    public String getColumnName(int colonne) {
        if (colonne == COLONNE_NUMERO) {
            return "N°";
        }
        if (colonne == COLONNE_ELEVE) {
            return Messages.texte("notesGrille.colonne.eleve");
        }
        if (colonne == colonneMoyenneDevoirs()) {
            return Messages.texte("notesGrille.colonne.moyenneDevoirs");
        }
        if (colonne == colonneMoyenneMatiere()) {
            return Messages.texte("notesGrille.colonne.moyenneMatiere");
        }
        return enTete(grille.colonnes().get(colonne - PREMIERE_COLONNE_NOTE));
    }

    /** Le titre d'une colonne de notes : <em>Devoir n</em> ou <em>Composition</em>. */
    static String enTete(GrilleNotes.Colonne colonne) {
        if (colonne.type() == TypeEvaluation.COMPOSITION) {
            return Messages.texte("notesGrille.titre.composition");
        }
        return Messages.texte("notesGrille.titre.devoir", colonne.numero());
    }

    @Override
    public Class<?> getColumnClass(int colonne) {
        if (colonne == COLONNE_NUMERO) {
            return Integer.class;
        }
        if (colonne == COLONNE_ELEVE) {
            return String.class;
        }
        return Double.class;
    }

    /**
     * Une colonne de notes n'est &eacute;ditable que tant que sa cellule lue est vide, ou
     * quand la correction est permise : on ne r&eacute;&eacute;crit pas une note par
     * m&eacute;garde.
     */
    @Override
    public boolean isCellEditable(int ligne, int colonne) {
        if (!estColonneDeNote(colonne)) {
            return false;
        }
        // The test reads lues, not affichees. A cell that was empty when loaded therefore stays
        // editable after a note is typed in it during this session.
        return peutCorriger || lues[ligne][colonne - PREMIERE_COLONNE_NOTE] == null;
    }

    @Override
    public Object getValueAt(int ligne, int colonne) {
        if (colonne == COLONNE_NUMERO) {
            return ligne + 1;
        }
        if (colonne == COLONNE_ELEVE) {
            Eleve eleve = grille.eleves().get(ligne);
            return eleve.getPrenom() + " " + eleve.getNom();
        }
        // Both averages are recomputed from affichees on every call, so they follow unsaved edits.
        if (colonne == colonneMoyenneDevoirs()) {
            return moyenneDesDevoirs(ligne);
        }
        if (colonne == colonneMoyenneMatiere()) {
            return SaisieNotesClasseService.moyenneDeLaMatiere(moyenneDesDevoirs(ligne), composition(ligne));
        }
        return affichees[ligne][colonne - PREMIERE_COLONNE_NOTE];
    }

    @Override
    public void setValueAt(Object valeur, int ligne, int colonne) {
        if (!estColonneDeNote(colonne)) {
            return;
        }
        // The value must be a Double or null. Anything else throws ClassCastException.
        affichees[ligne][colonne - PREMIERE_COLONNE_NOTE] = (Double) valeur;
        // Les moyennes de la ligne dépendent de cette note.
        fireTableRowsUpdated(ligne, ligne);
    }

    private Double moyenneDesDevoirs(int ligne) {
        java.util.List<Double> devoirs = new java.util.ArrayList<>();
        for (int i = 0; i < grille.colonnes().size(); i++) {
            if (grille.colonnes().get(i).type() == TypeEvaluation.DEVOIR) {
                devoirs.add(affichees[ligne][i]);
            }
        }
        return SaisieNotesClasseService.moyenneDesDevoirs(devoirs);
    }

    private Double composition(int ligne) {
        // Only the first COMPOSITION column counts. The result is null when the grid has none, and
        // also when that note is empty.
        for (int i = 0; i < grille.colonnes().size(); i++) {
            if (grille.colonnes().get(i).type() == TypeEvaluation.COMPOSITION) {
                return affichees[ligne][i];
            }
        }
        return null;
    }

    /**
     * Une cellule a été <strong>modifiée dans cette session</strong> — pas encore
     * enregistrée.
     */
    boolean estModifiee(int ligne, int colonne) {
        if (!estColonneDeNote(colonne)) {
            return false;
        }
        int rang = colonne - PREMIERE_COLONNE_NOTE;
        return !Objects.equals(lues[ligne][rang], affichees[ligne][rang]);
    }

    /**
     * Les notes &agrave; enregistrer : ce qui a &eacute;t&eacute; <strong>saisi</strong>
     * (une note qui n'existait pas) ou <strong>corrig&eacute;</strong> (une note qui
     * existait). {@code null} est une correction comme une autre.
     */
    public List<GrilleNotes.Saisie> saisies() {
        List<GrilleNotes.Saisie> saisies = new ArrayList<>();
        for (int ligne = 0; ligne < lues.length; ligne++) {
            for (int rang = 0; rang < lues[ligne].length; rang++) {
                // A note cleared after loading gives a Saisie with null. A note edited and then
                // set back to its loaded value gives none. Entries come row by row, then by rank.
                if (!Objects.equals(lues[ligne][rang], affichees[ligne][rang])) {
                    saisies.add(new GrilleNotes.Saisie(
                            grille.eleves().get(ligne).getId(), rang, affichees[ligne][rang]));
                }
            }
        }
        return saisies;
    }

    public boolean aDesModifications() {
        // Rebuilds the whole list on each call, which means one pass over every cell.
        return !saisies().isEmpty();
    }

    /** Le nombre de notes d&eacute;j&agrave; inscrites dans une colonne, &agrave; l'&eacute;cran. */
    int nombreDeNotes(int colonne) {
        int nombre = 0;
        for (Double[] ligne : affichees) {
            // colonne is a table column, not a rank. It must be a note column, or the index is
            // negative or past the end of the row. Unsaved entries are counted.
            if (ligne[colonne - PREMIERE_COLONNE_NOTE] != null) {
                nombre++;
            }
        }
        return nombre;
    }

    /**
     * Lit une note &eacute;crite &agrave; la main.
     *
     * @return la note, ou {@code null} si la cellule est vide
     * @throws IllegalArgumentException si la note n'est pas un nombre entre 0 et 20
     */
    static Double lireNote(String texte) {
        if (texte == null || texte.isBlank()) {
            return null;
        }
        double valeur;
        try {
            // A comma is taken as the decimal separator, so "12,5" and "12.5" both give 12.5.
            // Surrounding spaces are trimmed first.
            valeur = Double.parseDouble(texte.trim().replace(',', '.'));
        } catch (NumberFormatException e) {
            throw new IllegalArgumentException(texte, e);
        }
        // NaN needs its own test because every comparison with NaN is false, so the range test
        // alone would let it through. Both bounds are inclusive, so 0 and 20 are accepted.
        // "Infinity" parses but fails the upper bound.
        if (Double.isNaN(valeur) || valeur < NOTE_MIN || valeur > NOTE_MAX) {
            throw new IllegalArgumentException(texte);
        }
        return valeur;
    }

    /** Une note, comme on l'&eacute;crivait dans son cahier : <em>12</em>, pas <em>12.0</em>. */
    static String formater(Double note) {
        if (note == null) {
            return "";
        }
        // Keeps up to two decimals and drops trailing zeros: 12.0 gives "12" and 12.456 gives
        // "12.46". The decimal separator follows Messages.locale().
        return new DecimalFormat("0.##", DecimalFormatSymbols.getInstance(Messages.locale())).format(note);
    }
}
