/*
 * Checks timetable editing on the shared JeuScolaire fixture through EmploiDuTempsController and
 * CoursController. The operations covered are adding, moving, substituting, locking and removing
 * courses, and refusals for overlaps by class, teacher or room and for invalid times or days. A
 * joint session spans classes 6e A and 6e B: it is created as linked, locked courses, moved as a
 * block and removed one class at a time. The cours helper builds an unsaved course in semester 1
 * from times written as HH:mm.
 */
package com.telbeVo.controllers;

import com.telbeVo.JeuScolaire;
import com.telbeVo.exceptions.ServiceException;
import com.telbeVo.models.Cours;
import com.telbeVo.models.Enseignement;
import com.telbeVo.services.CoursService;
import com.telbeVo.services.dto.CreneauEmploiDuTemps;
import com.telbeVo.services.dto.EmploiDuTemps;

import java.sql.Time;
import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** Emploi du temps : les cours d'une classe posés, déplacés, remplacés, verrouillés, retirés. */
class EmploiDuTempsControllerTest {

    private final EmploiDuTempsController emploiDuTemps = new EmploiDuTempsController();
    private final CoursController coursController = new CoursController();
    private JeuScolaire jeu;

    @BeforeEach
    void preparer() throws Exception {
        jeu = JeuScolaire.creer();
    }

    /**
     * Time.valueOf needs hh:mm:ss, hence the appended ":00".
     */
    private Cours cours(Enseignement enseignement, int idSalle, String jour, String debut, String fin) {
        Cours cours = new Cours();
        cours.setIdEnseignement(enseignement.getId());
        cours.setIdSemestre(jeu.semestre1.getId());
        cours.setIdSalle(idSalle);
        cours.setJourSemaine(jour);
        cours.setHeureDebut(Time.valueOf(debut + ":00"));
        cours.setHeureFin(Time.valueOf(fin + ":00"));
        return cours;
    }

    @Test
    void ajouterModifierRemplacerVerrouillerRetirer() {
        // After the first 2-hour maths course the result carries a warning mentioning the 2 h
        // placed. A second 2-hour course brings maths to its planned weekly volume and the warning
        // disappears.
        CoursService.ResultatCours premier = emploiDuTemps.ajouterCours(
                cours(jeu.mathsA, jeu.salle1.getId(), "Lundi", "08:00", "10:00"));
        assertTrue(premier.avertissementVolumeHoraire().contains("2 h"), premier.avertissementVolumeHoraire());
        CoursService.ResultatCours second = emploiDuTemps.ajouterCours(
                cours(jeu.mathsA, jeu.salle1.getId(), "Mardi", "08:00", "10:00"));
        assertNull(second.avertissementVolumeHoraire(), "4 h placées sur 4 h prévues");

        // Monday and Tuesday share the 08:00–10:00 range, so the grid has one row with a slot
        // looked up by day name.
        EmploiDuTemps grille = emploiDuTemps.consulter(jeu.classeA.getId(), jeu.semestre1.getId());
        assertEquals(2, grille.getNombreDeCours());
        assertEquals(1, grille.getLignes().size(), "une seule plage 08:00-10:00");
        assertEquals("Mathématiques", grille.getLignes().get(0).getCreneau("Lundi").getMatiere());

        // Moving changes the day and both times and also sets the lock. The reread shows that all
        // of these are stored.
        Cours deplace = emploiDuTemps.getCours(premier.cours().getId());
        deplace.setJourSemaine("Mercredi");
        deplace.setHeureDebut(Time.valueOf("10:00:00"));
        deplace.setHeureFin(Time.valueOf("12:00:00"));
        deplace.setVerrouille(true);
        emploiDuTemps.modifierCours(deplace);
        Cours relu = emploiDuTemps.getCours(deplace.getId());
        assertEquals("Mercredi", relu.getJourSemaine());
        assertEquals(Time.valueOf("10:00:00"), relu.getHeureDebut());
        assertTrue(relu.isVerrouille());

        // Substitution swaps the teaching and the room on the locked course. Unlocking is then a
        // separate call through CoursController.
        emploiDuTemps.remplacerCours(relu.getId(), jeu.francaisA.getId(), jeu.salle2.getId());
        coursController.definirVerrouillage(relu.getId(), false);
        relu = emploiDuTemps.getCours(relu.getId());
        assertEquals(jeu.francaisA.getId(), relu.getIdEnseignement());
        assertEquals(jeu.salle2.getId(), relu.getIdSalle());
        assertEquals("Mercredi", relu.getJourSemaine(), "le remplacement garde le créneau");
        assertFalse(relu.isVerrouille());

        // Removing the Tuesday course leaves only the substituted French course. getCours returns
        // null for the removed id.
        emploiDuTemps.supprimerCours(second.cours().getId());
        List<CreneauEmploiDuTemps> restants =
                emploiDuTemps.consulter(jeu.classeA.getId(), jeu.semestre1.getId()).getCreneaux();
        assertEquals(1, restants.size());
        assertEquals("Français", restants.get(0).getMatiere());
        assertNull(emploiDuTemps.getCours(second.cours().getId()));
    }

    @Test
    void unConflitNommeLAutreCours() {
        // Reference course: 6e A maths in room 1 on Monday from 08:00 to 10:00.
        emploiDuTemps.ajouterCours(cours(jeu.mathsA, jeu.salle1.getId(), "Lundi", "08:00", "10:00"));

        // Même classe, autre salle, autre professeur.
        ServiceException classe = assertThrows(ServiceException.class, () -> emploiDuTemps.ajouterCours(
                cours(jeu.francaisA, jeu.salle2.getId(), "Lundi", "09:00", "11:00")));
        // The message names both the class and the subject of the course it collides with.
        assertTrue(classe.getMessage().contains("6e A") && classe.getMessage().contains("Mathématiques"),
                classe.getMessage());
        // Même professeur dans l'autre classe.
        ServiceException professeur = assertThrows(ServiceException.class, () -> emploiDuTemps.ajouterCours(
                cours(jeu.mathsB, jeu.salle2.getId(), "Lundi", "08:00", "09:00")));
        // maths B shares the maths teacher, so a 08:00–09:00 course in another class and room is
        // refused and the teacher is named.
        assertTrue(professeur.getMessage().contains("Diallo"), professeur.getMessage());
        // Même salle seulement : cours contigu accepté, chevauchant refusé.
        emploiDuTemps.ajouterCours(cours(jeu.francaisA, jeu.salle1.getId(), "Lundi", "10:00", "11:00"));
        Cours chevauche = cours(jeu.mathsB, jeu.salle1.getId(), "Lundi", "10:30", "11:30");
        ServiceException salle = assertThrows(ServiceException.class, () -> emploiDuTemps.ajouterCours(chevauche));
        assertTrue(salle.getMessage().contains("Salle 1"), salle.getMessage());

        // An end before the start is refused, and so is a Sunday.
        assertThrows(ServiceException.class, () -> emploiDuTemps.ajouterCours(
                cours(jeu.mathsA, jeu.salle1.getId(), "Jeudi", "10:00", "09:00")));
        assertThrows(ServiceException.class, () -> emploiDuTemps.ajouterCours(
                cours(jeu.mathsA, jeu.salle1.getId(), "Dimanche", "08:00", "09:00")));
        // Only the two accepted courses remain: Monday maths 08:00–10:00 and French 10:00–11:00.
        assertEquals(2, coursController.listerCoursDeLaClasse(jeu.classeA.getId(), jeu.semestre1.getId()).size());
    }

    @Test
    void seanceCommuneCreeeEnsembleDeplaceeEnBlocRetireeUneParUne() {
        // For 6e A, the partners offered for the maths teaching are exactly the maths teaching of
        // 6e B.
        assertEquals(List.of(jeu.mathsB.getId()), coursController.classesPartenairesParEnseignement(
                jeu.classeA.getId()).get(jeu.mathsA.getId()).stream()
                .map(CoursService.ClassePartenaire::idEnseignement).toList());
        // A joint session needs at least one partner, and French is not a valid partner for maths.
        assertThrows(ServiceException.class, () -> coursController.creerSeanceCommune(
                cours(jeu.mathsA, jeu.salle1.getId(), "Jeudi", "08:00", "10:00"), List.of()));
        assertThrows(ServiceException.class, () -> coursController.creerSeanceCommune(
                cours(jeu.mathsA, jeu.salle1.getId(), "Jeudi", "08:00", "10:00"), List.of(jeu.francaisA.getId())));

        Cours seance = cours(jeu.mathsA, jeu.salle1.getId(), "Jeudi", "08:00", "10:00");
        // Creation writes the session id, the lock and the id back into the passed object, which
        // is why seance is read directly below.
        coursController.creerSeanceCommune(seance, List.of(jeu.mathsB.getId()));
        List<Cours> dansB = coursController.listerCoursDeLaClasse(jeu.classeB.getId(), jeu.semestre1.getId());
        assertEquals(1, dansB.size());
        assertEquals(seance.getIdSeanceCommune(), dansB.get(0).getIdSeanceCommune());
        assertTrue(dansB.get(0).isVerrouille() && seance.isVerrouille(), "une séance commune naît verrouillée");
        // Listed from 6e A's course, the session's other classes are 6e B only.
        assertEquals(List.of("6e B"), coursController.classesDeLaSeanceCommune(seance.getId()));

        Cours deplacee = coursController.getCours(seance.getId());
        deplacee.setJourSemaine("Vendredi");
        coursController.modifierCours(deplacee);
        // Moving 6e A's copy to Friday also moves 6e B's.
        assertEquals("Vendredi", coursController.getCours(dansB.get(0).getId()).getJourSemaine());

        // Removing 6e A's copy keeps 6e B's and returns a warning naming 6e B.
        CoursService.ResultatCours retrait = coursController.supprimerCours(seance.getId());
        assertTrue(retrait.avertissementVolumeHoraire().contains("6e B"), retrait.avertissementVolumeHoraire());
        assertNotNull(coursController.getCours(dansB.get(0).getId()));
    }
}
