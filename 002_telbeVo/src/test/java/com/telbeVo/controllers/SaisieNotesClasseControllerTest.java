/*
 * Tests the class grade grid of SaisieNotesClasseController against a fresh school data set built
 * by JeuScolaire. Each test loads the grid for class A, semester 1 and the maths teaching. It
 * saves entries that pair a pupil id with a column index and a value, then reloads the grid to
 * check what was stored. The grille and enregistrer helpers fix the class, year, semester and
 * teaching, so a test varies only the entries. Because enregistrer sends the columns of whichever
 * grid it is given, a test can submit an out-of-date grid on purpose.
 */
package com.telbeVo.controllers;

import com.telbeVo.JeuScolaire;
import com.telbeVo.dao.daoImpl.EleveDAOImpl;
import com.telbeVo.dao.daoImpl.EvaluationDAOImpl;
import com.telbeVo.dao.daoImpl.NoteDAOImpl;
import com.telbeVo.exceptions.ServiceException;
import com.telbeVo.models.Evaluation;
import com.telbeVo.models.Note;
import com.telbeVo.models.TypeEvaluation;
import com.telbeVo.services.SaisieNotesClasseService;
import com.telbeVo.services.dto.GrilleNotes;
import com.telbeVo.services.dto.GrilleNotes.Saisie;
import com.telbeVo.utils.DBConnexion;

import java.time.LocalDate;
import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** Grille des notes d'une classe : élèves × devoirs et composition d'une matière. */
class SaisieNotesClasseControllerTest {

    private final SaisieNotesClasseController saisie = new SaisieNotesClasseController();
    private final EvaluationController evaluations = new EvaluationController();
    private JeuScolaire jeu;
    /**
     * Ids of the first three pupils of class A. They are reread before each test because the data
     * set is rebuilt.
     */
    private int awa;
    private int ibrahima;
    private int khady;

    @BeforeEach
    void preparer() throws Exception {
        jeu = JeuScolaire.creer();
        awa = jeu.elevesA.get(0).getId();
        ibrahima = jeu.elevesA.get(1).getId();
        khady = jeu.elevesA.get(2).getId();
    }

    private GrilleNotes grille() {
        // Loads the grid in its current database state. Call it again after any save to see the
        // stored result.
        return saisie.chargerGrille(jeu.classeA.getId(), jeu.annee.getId(), jeu.semestre1.getId(), jeu.mathsA.getId());
    }

    private GrilleNotes.Bilan enregistrer(GrilleNotes grille, Saisie... saisies) {
        // Passes the columns of the grid given, not of a freshly loaded one. The service therefore
        // resolves each column index against the layout the caller saw.
        return saisie.enregistrer(jeu.mathsA.getId(), jeu.semestre1, grille.colonnes(), List.of(saisies));
    }

    @Test
    void saisirPuisCorrigerEtEffacerDansLaGrille() {
        GrilleNotes vide = grille();
        assertEquals(3, vide.eleves().size());
        assertEquals(4, vide.colonnes().size(), "trois devoirs et la composition, même sans évaluation");
        // The composition column comes last, at index 3, after the three homework columns.
        assertEquals(TypeEvaluation.COMPOSITION, vide.colonnes().get(3).type());

        // Devoir 1 et devoir 3 notés, devoir 2 vide entre les deux : il garde sa colonne.
        GrilleNotes.Bilan bilan = enregistrer(vide,
                new Saisie(awa, 0, 12.0), new Saisie(awa, 2, 14.0),
                new Saisie(ibrahima, 3, 10.0), new Saisie(khady, 0, 8.0));
        // Four notes are entered in columns 0, 2 and 3. The summary counts those four notes and
        // the four columns that each received an evaluation, including the empty column 1.
        assertEquals(new GrilleNotes.Bilan(4, 0, 0, 4), bilan);

        GrilleNotes relue = grille();
        for (GrilleNotes.Colonne colonne : relue.colonnes()) {
            // Every column now has an evaluation id, even Devoir 2, which received no note.
            assertNotNull(colonne.idEvaluation());
        }
        assertEquals(List.of("Devoir 1", "Devoir 2", "Devoir 3"), relue.colonnes().subList(0, 3).stream()
                .map(c -> c.evaluation().getTitre()).toList());
        // Each pupil's notes are a list indexed by column. A column without a note holds null, as
        // in Awa's column 1.
        assertEquals(14.0, relue.notes().get(awa).get(2).getValeur());
        assertNull(relue.notes().get(awa).get(1));

        // The second save starts from the reread grid. Awa 12.0→13.0 is a correction, Khady null
        // is a deletion, and Awa's unchanged 14.0 is counted nowhere.
        assertEquals(new GrilleNotes.Bilan(0, 1, 1, 0),
                enregistrer(relue, new Saisie(awa, 0, 13.0), new Saisie(khady, 0, null), new Saisie(awa, 2, 14.0)));
        GrilleNotes finale = grille();
        assertEquals(13.0, finale.notes().get(awa).get(0).getValeur());
        // Khady's only note is deleted, so she has no entry at all in the notes map.
        assertNull(finale.notes().get(khady));
        List<Note> composition = new NoteController().listerNotesParEvaluation(finale.colonnes().get(3).idEvaluation());
        // Only Ibrahima's 10.0 remains in the composition.
        assertEquals(1, composition.size());
    }

    @Test
    void unDevoirCreeSeRangeApresUnDevoirDatePlusTard() {
        // Homework created before any entry and dated on the last day of the semester.
        Evaluation tardif = new Evaluation();
        tardif.setIdEnseignement(jeu.mathsA.getId());
        tardif.setIdSemestre(jeu.semestre1.getId());
        tardif.setTitre("Devoir de fin");
        tardif.setType(TypeEvaluation.DEVOIR);
        tardif.setDateEval(jeu.semestre1.getDateFin());
        evaluations.creerEvaluation(tardif);
        // Saisie au premier jour du semestre : la colonne vide reçoit un devoir créé ce jour-là.
        SaisieNotesClasseController auPremierJour = new SaisieNotesClasseController(new SaisieNotesClasseService(
                new NoteDAOImpl(), new EvaluationDAOImpl(), new EleveDAOImpl(), null,
                DBConnexion::getConnection, jeu.semestre1::getDateDebut));
        // Column 0 is Devoir de fin at this point. Column 1 is empty, so the 15.0 makes the
        // service create a new homework on the semester's first day.
        auPremierJour.enregistrer(jeu.mathsA.getId(), jeu.semestre1, grille().colonnes(),
                List.of(new Saisie(awa, 0, 12.0), new Saisie(awa, 1, 15.0)));

        GrilleNotes relue = grille();
        // Despite its earlier date, the new homework is expected after Devoir de fin, so the
        // existing columns keep their positions.
        assertEquals("Devoir de fin", relue.colonnes().get(0).evaluation().getTitre());
        assertEquals(12.0, relue.notes().get(awa).get(0).getValeur());
        assertEquals(15.0, relue.notes().get(awa).get(1).getValeur());
    }

    @Test
    void uneGrilleRefuseeNEcritRien() {
        GrilleNotes vide = grille();
        // The 21.0 value makes the whole submission fail. Awa's valid 12.0 is not written either.
        assertThrows(ServiceException.class, () -> enregistrer(vide,
                new Saisie(awa, 0, 12.0), new Saisie(ibrahima, 0, 21.0)));
        // No evaluation was created by the rejected grid.
        assertTrue(evaluations.listerParEnseignement(jeu.mathsA.getId()).isEmpty());

        enregistrer(vide, new Saisie(awa, 0, 12.0));
        // Grid displayed once column 0 exists. It is kept for the stale submission below.
        GrilleNotes affichee = grille();
        // Un devoir plus ancien créé entre-temps décale les colonnes : la grille affichée est périmée.
        Evaluation ancien = new Evaluation();
        ancien.setIdEnseignement(jeu.mathsA.getId());
        ancien.setIdSemestre(jeu.semestre1.getId());
        ancien.setTitre("Interrogation");
        ancien.setType(TypeEvaluation.DEVOIR);
        ancien.setDateEval(LocalDate.of(2026, 9, 15));
        evaluations.creerEvaluation(ancien);
        // The displayed grid's column 0 no longer matches the stored order, so the save is refused
        // with a "plus à jour" message.
        ServiceException perimee = assertThrows(ServiceException.class,
                () -> enregistrer(affichee, new Saisie(ibrahima, 0, 15.0)));
        assertTrue(perimee.getMessage().contains("plus à jour"), perimee.getMessage());
        // Ibrahima still has no note after the refused save.
        assertNull(grille().notes().get(ibrahima));
    }
}
