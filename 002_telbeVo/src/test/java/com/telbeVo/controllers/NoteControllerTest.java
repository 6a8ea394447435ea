/*
 * Exercises evaluations and grades end to end through the two controllers, on a school fixture
 * rebuilt before each test. Evaluations are created first, because every grade entry names an
 * evaluation id and a pupil id taken from the fixture. Grades are then entered, corrected, refused
 * or deleted, and the rows left are read back. The second test checks the rules on evaluations:
 * one composition per teaching and semester, a semester frozen once grades exist, and grades
 * removed along with their evaluation.
 */
package com.telbeVo.controllers;

import com.telbeVo.JeuScolaire;
import com.telbeVo.dao.daoImpl.NoteDAOImpl;
import com.telbeVo.exceptions.ServiceException;
import com.telbeVo.models.Eleve;
import com.telbeVo.models.Enseignement;
import com.telbeVo.models.Evaluation;
import com.telbeVo.models.Note;
import com.telbeVo.models.Semestre;
import com.telbeVo.models.TypeEvaluation;
import com.telbeVo.services.NoteService;

import java.time.LocalDate;
import java.util.List;
import java.util.Set;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** Notes par évaluation : nouvelle évaluation, saisie, correction, suppression. */
class NoteControllerTest {

    /**
     * Both controllers use their no-argument constructors, unlike the secretariat controller
     * below, which is given a service with a fixed role set.
     */
    private final EvaluationController evaluations = new EvaluationController();
    private final NoteController notes = new NoteController();
    private JeuScolaire jeu;

    @BeforeEach
    void preparer() throws Exception {
        // A fresh fixture for every test, so the ids and counts asserted below do not depend on
        // what another test wrote.
        jeu = JeuScolaire.creer();
    }

    /**
     * Builds an unsaved evaluation; creerEvaluation returns the stored copy, whose id the grade
     * calls use.
     */
    private Evaluation evaluation(String titre, TypeEvaluation type, Enseignement enseignement, Semestre semestre) {
        Evaluation evaluation = new Evaluation();
        evaluation.setIdEnseignement(enseignement.getId());
        evaluation.setIdSemestre(semestre.getId());
        evaluation.setTitre(titre);
        evaluation.setType(type);
        evaluation.setDateEval(LocalDate.of(2026, 11, 15));
        return evaluation;
    }

    @Test
    void saisirCorrigerSupprimerLesNotesDUneEvaluation() {
        Evaluation devoir = evaluations.creerEvaluation(
                evaluation("Devoir 1", TypeEvaluation.DEVOIR, jeu.mathsA, jeu.semestre1));
        assertEquals(List.of(devoir.getId()), evaluations.listerParEnseignementEtSemestre(
                jeu.mathsA.getId(), jeu.semestre1.getId()).stream().map(Evaluation::getId).toList());

        Eleve awa = jeu.elevesA.get(0);
        Eleve ibrahima = jeu.elevesA.get(1);
        Note premiere = notes.saisirNote(devoir.getId(), awa.getId(), 14.5, "Bien");
        Note seconde = notes.saisirNote(devoir.getId(), ibrahima.getId(), 12, "");
        // A second entry for the same evaluation and pupil rewrites the first row: the same id,
        // with value 15 instead of 14.5 and the new remark.
        Note corrigee = notes.saisirNote(devoir.getId(), awa.getId(), 15, "Bien, en progrès");
        assertEquals(premiere.getId(), corrigee.getId(), "la correction réécrit la même note");
        // Values above 20 and below 0 are refused, and the pupil's stored 12 stays as it was.
        assertThrows(ServiceException.class, () -> notes.saisirNote(devoir.getId(), ibrahima.getId(), 20.5, ""));
        assertThrows(ServiceException.class, () -> notes.saisirNote(devoir.getId(), ibrahima.getId(), -1, ""));
        // Le secrétariat ressaisit une note telle quelle, mais n'en change pas l'appréciation.
        NoteController secretariat = new NoteController(new NoteService(new NoteDAOImpl(), () -> Set.of("SECRETAIRE")));
        // With a null remark the unchanged value is accepted, whereas the same value with a new
        // remark, just below, is refused.
        secretariat.saisirNote(devoir.getId(), ibrahima.getId(), 12, null);
        assertThrows(ServiceException.class, () -> secretariat.saisirNote(devoir.getId(), ibrahima.getId(), 12, "Passable"));

        // Only the second pupil's row goes, so the listing must return the corrected first row
        // alone.
        notes.supprimerNote(seconde.getId());

        List<Note> restantes = notes.listerNotesParEvaluation(devoir.getId());
        assertEquals(1, restantes.size());
        assertEquals(awa.getId(), restantes.get(0).getIdEleve());
        assertEquals(15.0, restantes.get(0).getValeur());
        assertEquals("Bien, en progrès", restantes.get(0).getAppreciation());
    }

    @Test
    void uneCompositionParSemestreEtUnSemestreFigeParLesNotes() {
        evaluations.creerEvaluation(evaluation("Composition 1", TypeEvaluation.COMPOSITION, jeu.mathsA, jeu.semestre1));
        // Same teaching and semester as the composition just created, so this is a duplicate; the
        // message must name the existing one.
        ServiceException doublon = assertThrows(ServiceException.class, () -> evaluations.creerEvaluation(
                evaluation("Composition bis", TypeEvaluation.COMPOSITION, jeu.mathsA, jeu.semestre1)));
        assertTrue(doublon.getMessage().contains("Composition 1"), doublon.getMessage());
        // A different semester, or a different teaching on the next line, is a separate slot and
        // is accepted.
        evaluations.creerEvaluation(evaluation("Composition 2", TypeEvaluation.COMPOSITION, jeu.mathsA, jeu.semestre2));
        evaluations.creerEvaluation(evaluation("Composition", TypeEvaluation.COMPOSITION, jeu.francaisA, jeu.semestre1));
        // A title made only of a space is refused.
        assertThrows(ServiceException.class, () -> evaluations.creerEvaluation(
                evaluation(" ", TypeEvaluation.DEVOIR, jeu.mathsA, jeu.semestre1)));

        Evaluation devoir = evaluations.creerEvaluation(
                evaluation("Devoir 1", TypeEvaluation.DEVOIR, jeu.mathsA, jeu.semestre1));
        notes.saisirNote(devoir.getId(), jeu.elevesA.get(0).getId(), 11, "");
        // Only the local object changes; modifierEvaluation must refuse it because the evaluation
        // already has a grade, and the message must name it.
        devoir.setIdSemestre(jeu.semestre2.getId());
        ServiceException fige = assertThrows(ServiceException.class, () -> evaluations.modifierEvaluation(devoir));
        assertTrue(fige.getMessage().contains("Devoir 1"), fige.getMessage());

        // Deleting the evaluation takes its grades with it, which the next check reads back.
        evaluations.supprimerEvaluation(devoir.getId());
        assertTrue(notes.listerNotesParEvaluation(devoir.getId()).isEmpty(), "les notes partent avec l'évaluation");
        // Three remain: the two maths compositions and the French one. The refused creations and
        // the deleted homework add nothing.
        assertEquals(3, evaluations.listerParEnseignement(jeu.mathsA.getId()).size()
                + evaluations.listerParEnseignement(jeu.francaisA.getId()).size());
    }
}
