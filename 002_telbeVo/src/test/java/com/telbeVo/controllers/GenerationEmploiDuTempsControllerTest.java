/*
 * Tests the timetable generator against the database: proposer builds a ResultatPlanification for
 * one class and term on a week grid, and appliquer writes its seances in place of that class's
 * stored courses. Each test starts from JeuScolaire.creer() plus three courses: a Monday morning
 * maths course in 6e B, a locked Tuesday French course and an unlocked Friday maths course in 6e
 * A. The first test checks the proposal and what the write keeps and replaces. The second checks
 * the refusals: too much load for the grid, a locked course outside the grid, a database fault
 * during the write, a proposal made stale by the base, and a teaching without a teacher.
 */
package com.telbeVo.controllers;

import com.telbeVo.JeuScolaire;
import com.telbeVo.exceptions.ServiceException;
import com.telbeVo.langues.DiagnosticTraduit;
import com.telbeVo.models.Cours;
import com.telbeVo.models.Enseignement;
import com.telbeVo.services.planification.ParametresGrille;
import com.telbeVo.services.planification.ParametresRecherche;
import com.telbeVo.services.planification.modele.Jour;
import com.telbeVo.services.planification.resultat.CodeFaisabilite;
import com.telbeVo.services.planification.resultat.ResultatPlanification;
import com.telbeVo.services.planification.resultat.SeanceProposee;
import com.telbeVo.services.planification.resultat.StatutPlanification;
import com.telbeVo.utils.DBConnexion;

import java.sql.Connection;
import java.sql.Statement;
import java.sql.Time;
import java.time.LocalTime;
import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** Génération de l'emploi du temps : proposition, application et diagnostics, sur la base. */
class GenerationEmploiDuTempsControllerTest {

    /**
     * The five school days used as grid days in every test.
     */
    private static final List<Jour> SEMAINE = List.of(Jour.LUNDI, Jour.MARDI, Jour.MERCREDI, Jour.JEUDI, Jour.VENDREDI);

    private final GenerationEmploiDuTempsController generation = new GenerationEmploiDuTempsController();
    private final EmploiDuTempsController emploiDuTemps = new EmploiDuTempsController();
    private final CoursController coursController = new CoursController();
    private JeuScolaire jeu;
    private Cours francaisVerrouille;
    private Cours mathsLibre;

    @BeforeEach
    void preparer() throws Exception {
        // The three courses are added through EmploiDuTempsController, whose ajouterCours result
        // exposes the saved Cours with its id.
        jeu = JeuScolaire.creer();
        // Le professeur de mathématiques a déjà cours en 6e B le lundi matin.
        emploiDuTemps.ajouterCours(cours(jeu.mathsB, "Lundi", "08:00", "12:00", false));
        // Two-hour locked course, Tuesday 08:00–10:00. On the one-hour grid this is position 0
        // with duration 2, which the first test looks for.
        francaisVerrouille = emploiDuTemps.ajouterCours(cours(jeu.francaisA, "Mardi", "08:00", "10:00", true)).cours();
        // The only unlocked course of 6e A, which appliquer is expected to remove.
        mathsLibre = emploiDuTemps.ajouterCours(cours(jeu.mathsA, "Vendredi", "13:00", "14:00", false)).cours();
    }

    /**
     * Builds an unsaved Cours in term 1. mathsB courses go to salle2 and all others to salle1, so
     * the 6e B course and the 6e A courses do not meet in the same room.
     */
    private Cours cours(Enseignement enseignement, String jour, String debut, String fin, boolean verrouille) {
        Cours cours = new Cours();
        cours.setIdEnseignement(enseignement.getId());
        cours.setIdSemestre(jeu.semestre1.getId());
        cours.setIdSalle(enseignement == jeu.mathsB ? jeu.salle2.getId() : jeu.salle1.getId());
        cours.setJourSemaine(jour);
        // Time.valueOf needs hh:mm:ss, hence the appended seconds.
        cours.setHeureDebut(Time.valueOf(debut + ":00"));
        cours.setHeureFin(Time.valueOf(fin + ":00"));
        cours.setVerrouille(verrouille);
        return cours;
    }

    /**
     * Grid starting at 08:00 with the given number of slots of the given length on each of the
     * five days. For example, grille(60, 6) gives six one-hour slots from 08:00 to 14:00.
     */
    private static ParametresGrille grille(int minutes, int creneaux) {
        return new ParametresGrille(LocalTime.of(8, 0), minutes, creneaux, SEMAINE);
    }

    /**
     * Proposes for 6e A in term 1 with the default search settings and budgets of 5 000 and 200.
     */
    private ResultatPlanification proposer(ParametresGrille grille) {
        return generation.proposer(jeu.classeA.getId(), jeu.semestre1.getId(), grille,
                ParametresRecherche.parDefaut().avecBudgets(5_000, 200));
    }

    @Test
    void proposerPuisAppliquerGardeLeVerrouEtEviteLeProfesseurOccupe() {
        ParametresGrille grille = grille(60, 6);
        ResultatPlanification resultat = proposer(grille);

        assertEquals(StatutPlanification.SUCCES, resultat.statut());
        // Adds up proposed hours per subject. Every seance that is not mathsA is counted as
        // French.
        int heuresMaths = 0;
        int heuresFrancais = 0;
        for (SeanceProposee seance : resultat.seances()) {
            if (seance.idEnseignement() == jeu.mathsA.getId()) {
                heuresMaths += seance.duree();
                // Positions 0 to 3 of the one-hour grid cover 08:00–12:00, the hours the maths
                // teacher already spends in 6e B on Monday.
                assertFalse(seance.jour() == Jour.LUNDI && seance.positionDebut() < 4,
                        "le professeur de mathématiques est pris en 6e B le lundi de 8 h à 12 h");
            } else {
                heuresFrancais += seance.duree();
            }
        }
        // 4 maths hours plus 3 French hours, the locked two included, make the 7 weekly hours
        // named in the diagnostic test.
        assertEquals(4, heuresMaths);
        assertEquals(3, heuresFrancais);
        // The locked course must come back unchanged: Tuesday, position 0 (08:00), two slots.
        assertTrue(resultat.seances().stream().anyMatch(s -> s.verrouille() && s.jour() == Jour.MARDI
                && s.positionDebut() == 0 && s.duree() == 2));

        // appliquer returns how many courses it wrote.
        int ecrites = generation.appliquer(jeu.classeA.getId(), jeu.semestre1.getId(), resultat.seances(), grille);

        List<Cours> apres = coursController.listerCoursDeLaClasse(jeu.classeA.getId(), jeu.semestre1.getId());
        // One fewer course is written than proposed, because the locked seance already exists.
        // After the write, every proposed seance exists as a course.
        assertEquals(resultat.seances().size() - 1, ecrites);
        assertEquals(resultat.seances().size(), apres.size());
        assertNotNull(coursController.getCours(francaisVerrouille.getId()), "le cours verrouillé reste en place");
        assertNull(coursController.getCours(mathsLibre.getId()), "le cours non verrouillé est remplacé");
        // Once the seances are written, the maths volume check is expected to return null for
        // mathsA.
        assertNull(coursController.verifierVolumeHoraire(jeu.mathsA.getId(), jeu.semestre1.getId()));
        // The 6e B course, outside the class being generated, is left alone.
        assertEquals(1, coursController.listerCoursDeLaClasse(jeu.classeB.getId(), jeu.semestre1.getId()).size());
    }

    @Test
    void diagnosticsEtRefus() throws Exception {
        // Créneaux de deux heures, un par jour : 7 heures de cours pour 5 créneaux.
        ResultatPlanification infaisable = proposer(grille(120, 1));
        // An infeasible grid returns no seances and puts the class-load diagnostic first. Its
        // translated text must name the class and both numbers.
        assertEquals(StatutPlanification.INFAISABLE, infaisable.statut());
        assertTrue(infaisable.seances().isEmpty());
        assertEquals(CodeFaisabilite.F1_CHARGE_CLASSE, infaisable.diagnostics().get(0).code());
        String diagnostic = DiagnosticTraduit.texte(infaisable.diagnostics().get(0));
        assertTrue(diagnostic.contains("6e A") && diagnostic.contains("7") && diagnostic.contains("5"), diagnostic);

        // Un seul créneau d'une heure : le cours verrouillé de deux heures sort de la grille.
        ServiceException horsGrille = assertThrows(ServiceException.class, () -> proposer(grille(60, 1)));
        // The refusal message names the subject of the locked course that no longer fits the
        // one-slot grid.
        assertTrue(horsGrille.getMessage().contains("Français"), horsGrille.getMessage());

        // Une panne de la base en pleine écriture laisse l'emploi du temps tel qu'il était.
        ParametresGrille grille = grille(60, 6);
        ResultatPlanification resultat = proposer(grille);
        // A BEFORE INSERT trigger that signals SQLSTATE 45000 makes every insert into cours fail,
        // so appliquer fails in the middle of writing.
        try (Connection connexion = DBConnexion.getConnection(); Statement instruction = connexion.createStatement()) {
            instruction.execute("CREATE TRIGGER panne_cours BEFORE INSERT ON cours FOR EACH ROW "
                    + "SIGNAL SQLSTATE '45000' SET MESSAGE_TEXT = 'panne'");
            try {
                assertThrows(RuntimeException.class, () -> generation.appliquer(
                        jeu.classeA.getId(), jeu.semestre1.getId(), resultat.seances(), grille));
            } finally {
                // Dropped in finally so that a failed assertion cannot leave the trigger in place
                // to break later inserts.
                instruction.execute("DROP TRIGGER panne_cours");
            }
        }
        // The unlocked Friday course must still exist, so the failed write left none of its
        // replacements behind.
        assertNotNull(coursController.getCours(mathsLibre.getId()), "rien n'a été remplacé");

        // Une proposition que la base a dépassée n'écrase rien.
        SeanceProposee maths = resultat.seances().stream()
                .filter(s -> s.idEnseignement() == jeu.mathsA.getId() && s.jour() != Jour.VENDREDI)
                .findFirst().orElseThrow();
        // Takes a proposed maths seance that is not on Friday and books the same teacher, through
        // mathsB, into that hour in 6e B. The proposal is now out of date with the base.
        LocalTime debut = grille.debutDuCreneau(maths.positionDebut());
        Cours concurrent = cours(jeu.mathsB, jourEnBase(maths.jour()), debut.toString(),
                debut.plusHours(1).toString(), false);
        emploiDuTemps.ajouterCours(concurrent);
        // appliquer must notice the clash with what is stored and refuse with a ServiceException
        // instead of writing.
        assertThrows(ServiceException.class, () -> generation.appliquer(
                jeu.classeA.getId(), jeu.semestre1.getId(), resultat.seances(), grille));
        assertNotNull(coursController.getCours(mathsLibre.getId()), "rien n'a été remplacé");

        // Un enseignement sans professeur refuse la génération en le nommant.
        Enseignement sansProfesseur = new Enseignement();
        // A French teaching for 6e B with no teacher set. proposer for 6e B must refuse and name
        // the subject.
        sansProfesseur.setIdClasse(jeu.classeB.getId());
        sansProfesseur.setIdMatiere(jeu.francaisA.getIdMatiere());
        sansProfesseur.setCoefficient(2);
        sansProfesseur.setVolumeHoraireHebdo(2);
        new EnseignementController().creerEnseignement(sansProfesseur);
        ServiceException aDesigner = assertThrows(ServiceException.class, () -> generation.proposer(
                jeu.classeB.getId(), jeu.semestre1.getId(), grille, ParametresRecherche.parDefaut()));
        assertTrue(aDesigner.getMessage().contains("Français"), aDesigner.getMessage());
    }

    /**
     * Turns an enum name such as MERCREDI into Mercredi, the form the jour text of a Cours takes
     * in this test.
     */
    private static String jourEnBase(Jour jour) {
        String nom = jour.name().toLowerCase();
        return Character.toUpperCase(nom.charAt(0)) + nom.substring(1);
    }
}
