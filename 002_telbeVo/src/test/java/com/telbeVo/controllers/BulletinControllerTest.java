/*
 * Tests report cards against the data set that JeuScolaire.creer builds: class A with three
 * pupils, maths (coefficient 4) and French (coefficient 2) teachings, two semesters, and a pupil
 * named eleveB. Before each test, semester 1 gets homework and composition marks, some left blank.
 * The tests then check subject and general averages, tied ranks shown as "ex", the class average,
 * the mention, attendance, the class council decision and the PDF. Further cases check that the
 * final rank follows the general average, that a missing composition blocks the card, and that the
 * second-semester card adds a yearly summary built from both semesters.
 */
package com.telbeVo.controllers;

import com.telbeVo.JeuScolaire;
import com.telbeVo.exceptions.ServiceException;
import com.telbeVo.models.Absence;
import com.telbeVo.models.ConseilClasse;
import com.telbeVo.models.Eleve;
import com.telbeVo.models.Enseignement;
import com.telbeVo.models.Evaluation;
import com.telbeVo.models.Semestre;
import com.telbeVo.models.TypeEvaluation;
import com.telbeVo.services.dto.Bulletin;
import com.telbeVo.services.dto.BulletinComplet;
import com.telbeVo.services.dto.LigneBulletin;
import com.telbeVo.services.dto.LigneSynthese;
import com.telbeVo.services.dto.ResultatCompletude;

import java.io.File;
import java.time.LocalDate;
import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** Bulletins : moyennes et rangs, complétude, conseil de classe, synthèse de l'année. */
class BulletinControllerTest {

    private final BulletinController bulletins = new BulletinController();
    private final ConseilClasseController conseils = new ConseilClasseController();
    /**
     * Rebuilt before each test, so each test starts from the same pupils, teachings and semester 1
     * marks.
     */
    private JeuScolaire jeu;
    private Eleve awa;
    private Eleve ibrahima;
    private Eleve khady;

    @BeforeEach
    void preparer() throws Exception {
        jeu = JeuScolaire.creer();
        awa = jeu.elevesA.get(0);
        ibrahima = jeu.elevesA.get(1);
        khady = jeu.elevesA.get(2);
        // Semestre 1 — Awa : 14 et 13 ; Ibrahima : 10 et 13 ; Khady : 14 et 9 (maths coef. 4, français coef. 2).
        noter(jeu.mathsA, jeu.semestre1, TypeEvaluation.DEVOIR, awa, 12.0, ibrahima, null, khady, 14.0);
        // With coefficients 4 and 2, the totals are 82, 66 and 74 points over 6 coefficients,
        // giving general averages of 13.67, 11.00 and 12.33 and a class average of (13.67 + 11.00
        // + 12.33) / 3 = 12.33.
        noter(jeu.mathsA, jeu.semestre1, TypeEvaluation.COMPOSITION, awa, 16.0, ibrahima, 10.0, khady, 14.0);
        noter(jeu.francaisA, jeu.semestre1, TypeEvaluation.DEVOIR, awa, null, ibrahima, 15.0, khady, null);
        noter(jeu.francaisA, jeu.semestre1, TypeEvaluation.COMPOSITION, awa, 13.0, ibrahima, 11.0, khady, 9.0);
    }

    /** Une évaluation et ses notes, élève par élève ({@code null} : pas de note). */
    private void noter(Enseignement enseignement, Semestre semestre, TypeEvaluation type, Object... elevesEtNotes) {
        Evaluation evaluation = new Evaluation();
        evaluation.setIdEnseignement(enseignement.getId());
        evaluation.setIdSemestre(semestre.getId());
        evaluation.setTitre(type.name() + " " + semestre.getNumero());
        evaluation.setType(type);
        // Each evaluation is dated 30 days after its semester starts, so it falls inside the
        // semester.
        evaluation.setDateEval(semestre.getDateDebut().plusDays(30));
        new EvaluationController().creerEvaluation(evaluation);
        // The varargs are read in pairs (pupil, mark). A null mark saves no note, so that pupil
        // has no mark at all rather than a zero; a misordered pair fails on the casts.
        for (int i = 0; i < elevesEtNotes.length; i += 2) {
            if (elevesEtNotes[i + 1] != null) {
                new NoteController().saisirNote(evaluation.getId(), ((Eleve) elevesEtNotes[i]).getId(),
                        (Double) elevesEtNotes[i + 1], "");
            }
        }
    }

    private static LigneBulletin ligne(Bulletin bulletin, String matiere) {
        // orElseThrow fails the test if the card has no line for that subject.
        return bulletin.lignes().stream().filter(l -> l.nomMatiere().equals(matiere)).findFirst().orElseThrow();
    }

    @Test
    void apercuMoyennesRangsVieScolaireConseilEtPdf() {
        Absence absence = new Absence();
        absence.setIdEleve(awa.getId());
        absence.setIdClasse(jeu.classeA.getId());
        absence.setIdSemestre(jeu.semestre1.getId());
        absence.setDateFait(LocalDate.now());
        absence.setType("RETARD");
        // 75 minutes late; the card shows this as 1 hour 15 minutes.
        absence.setDureeMinutes(75);
        new VieScolaireController().enregistrer(absence);
        // The proposed series is a single space, and the card later shows it as empty.
        conseils.enregistrer(new ConseilClasse(awa.getId(), jeu.semestre1.getId(), "PASSE", " ", "Très bon semestre"));

        // Every pupil has a composition in both subjects for semester 1, so the class is complete
        // and the card can be assembled.
        assertTrue(bulletins.verifierCompletude(jeu.classeA.getId(), jeu.semestre1.getId()).estComplet());
        BulletinComplet complet = bulletins.assemblerBulletinComplet(
                awa.getId(), jeu.classeA.getId(), jeu.semestre1.getId());

        Bulletin bulletin = complet.bulletin();
        LigneBulletin maths = ligne(bulletin, "Mathématiques");
        assertEquals(14.0, maths.moyenneMatiere());
        // 56 points is the maths average of 14 times coefficient 4.
        assertEquals(56.0, maths.points());
        assertEquals("1ex", maths.rangMatiereAffiche(), "Awa et Khady ont 14 en mathématiques");
        assertEquals("1ex", ligne(bulletin, "Français").rangMatiereAffiche(), "Awa et Ibrahima ont 13 en français");
        // 56 maths points plus 26 French points (13 × 2) make 82 over 6 coefficients, shown as
        // "13,67" with a decimal comma.
        assertEquals(82.0, bulletin.totalPoints());
        assertEquals(6, bulletin.totalCoefficients());
        assertEquals("13,67", bulletin.moyenneGeneraleAffichee());
        // 13.67 ranks ahead of 12.33 and 11.00, out of the three pupils.
        assertEquals("1er / 3", bulletin.rangFinalAffiche());
        assertEquals("12,33", complet.moyenneClasse());
        assertEquals("Tableau d'honneur", complet.mention());
        assertFalse(complet.secondSemestre());
        assertEquals("1 heure(s) 15 minute(s)", complet.vieScolaire().retards());
        assertEquals("0 absence(s)", complet.vieScolaire().absences());
        assertEquals("PASSE", complet.decisionPassage());
        assertEquals("", complet.serieProposee(), "une série blanche n'est pas enregistrée");

        List<BulletinComplet> classe = bulletins.assemblerBulletinsCompletsDeClasse(
                jeu.classeA.getId(), jeu.semestre1.getId());
        // The other two pupils come second (12.33) and third (11.00).
        assertEquals(List.of("2e / 3", "3e / 3"), classe.stream()
                .filter(b -> b.bulletin().eleve().getId() != awa.getId())
                .map(b -> b.bulletin().rangFinalAffiche()).sorted().toList());

        // The PDF is built from the assembled card plus the class, semester and year.
        File pdf = new RapportController().genererBulletinPdf(complet, jeu.classeA, jeu.semestre1, jeu.annee);
        assertTrue(pdf.isFile() && pdf.length() > 0, pdf::toString);
    }

    @Test
    void leRangFinalSuitLaMoyenneGeneraleEtNonLeTotalDesPoints() {
        // Semestre 2 — Awa : 10 en maths et en français (60 points, moyenne 10) ; Ibrahima : 12 en maths seulement (48 points, moyenne 12).
        noter(jeu.mathsA, jeu.semestre2, TypeEvaluation.COMPOSITION, awa, 10.0, ibrahima, 12.0, khady, null);
        // The third pupil has no semester 2 mark but still counts in "/ 3". The first pupil has 60
        // points over 6 coefficients (average 10), and the second has 48 points over the maths
        // coefficient 4 alone (average 12), so the average decides the rank even though 60 is the
        // larger total.
        noter(jeu.francaisA, jeu.semestre2, TypeEvaluation.COMPOSITION, awa, 10.0, ibrahima, null, khady, null);
        List<Bulletin> classe = bulletins.genererBulletinsDeClasse(jeu.classeA.getId(), jeu.semestre2.getId());
        assertEquals(List.of("Fall Ibrahima 1er / 3", "Ndiaye Awa 2e / 3"), classe.stream()
                .filter(b -> b.eleve().getId() != khady.getId())
                .map(b -> b.eleve().getNom() + " " + b.eleve().getPrenom() + " " + b.rangFinalAffiche()).sorted().toList());
    }

    @Test
    void compositionManquanteConseilEtSyntheseDuSecondSemestre() {
        // Only a maths homework mark is entered for semester 2, and no composition.
        noter(jeu.mathsA, jeu.semestre2, TypeEvaluation.DEVOIR, awa, 10.0, ibrahima, null, khady, null);
        ResultatCompletude completude = bulletins.verifierCompletude(jeu.classeA.getId(), jeu.semestre2.getId());
        // The test expects exactly one missing entry: the pupil with a maths mark but no maths
        // composition.
        assertEquals(1, completude.manquants().size());
        assertEquals("Ndiaye Awa — Mathématiques", completude.manquants().get(0).toString());
        // Assembling a card for an incomplete semester is refused, and the message names the pupil
        // concerned.
        ServiceException refus = assertThrows(ServiceException.class, () -> bulletins.assemblerBulletinComplet(
                awa.getId(), jeu.classeA.getId(), jeu.semestre2.getId()));
        assertTrue(refus.getMessage().contains("Ndiaye Awa"), refus.getMessage());
        // Assembling eleveB's card within class A is refused.
        assertThrows(ServiceException.class, () -> bulletins.assemblerBulletinComplet(
                jeu.eleveB.getId(), jeu.classeA.getId(), jeu.semestre1.getId()));

        // Semestre 2 — Awa : 11 et 14 ; Ibrahima : 15 et 6 (72 points chacun) ; Khady : 8 et 10.
        noter(jeu.mathsA, jeu.semestre2, TypeEvaluation.COMPOSITION, awa, 12.0, ibrahima, 15.0, khady, 8.0);
        // Maths averages are 11, 15 and 8 and French marks 14, 6 and 10, giving 72, 72 and 52
        // points over 6: averages 12, 12 and 8.67, with a class average of 32.67 / 3 = 10.89. The
        // two 12s share first place as "1ex".
        noter(jeu.francaisA, jeu.semestre2, TypeEvaluation.COMPOSITION, awa, 14.0, ibrahima, 6.0, khady, 10.0);
        BulletinComplet complet = bulletins.assemblerBulletinComplet(
                awa.getId(), jeu.classeA.getId(), jeu.semestre2.getId());

        assertTrue(complet.secondSemestre());
        assertEquals("1ex", complet.bulletin().rangFinalCourt());
        // Each yearly figure is the mean of the two semesters: (13.67 + 12.00) / 2 = 12.83. The
        // class figure of 11.61 is the mean of the three yearly averages, 12.83, 11.50 and 10.50.
        assertEquals(List.of(
                new LigneSynthese(LigneSynthese.PREMIER_SEMESTRE, "13,67", "1", "12,33"),
                new LigneSynthese(LigneSynthese.SECOND_SEMESTRE, "12,00", "1ex", "10,89"),
                new LigneSynthese(LigneSynthese.MOYENNE_GENERALE, "12,83", "1ex", "11,61")), complet.synthese());
        assertEquals("Tableau d'honneur", complet.mention(), "au second semestre, la mention juge l'année");

        // "ADMIS" is refused as a decision, while "REDOUBLE" and "PASSE" are accepted.
        assertThrows(ServiceException.class, () -> conseils.enregistrer(
                new ConseilClasse(awa.getId(), jeu.semestre2.getId(), "ADMIS", null, null)));
        conseils.enregistrer(new ConseilClasse(awa.getId(), jeu.semestre2.getId(), "REDOUBLE", null, "Premier avis"));
        // Saving again for the same pupil and semester replaces the earlier decision, series and
        // observations.
        conseils.enregistrer(new ConseilClasse(awa.getId(), jeu.semestre2.getId(), "PASSE", "S2", ""));
        ConseilClasse decision = conseils.consulter(awa.getId(), jeu.semestre2.getId());
        assertEquals("PASSE", decision.getDecisionPassage());
        assertEquals("S2", decision.getSerieProposee());
        // The empty observations string is read back as null.
        assertEquals(null, decision.getObservations());
        // The card reads the council's latest decision.
        assertEquals("PASSE", bulletins.assemblerBulletinComplet(
                awa.getId(), jeu.classeA.getId(), jeu.semestre2.getId()).decisionPassage());
    }
}
