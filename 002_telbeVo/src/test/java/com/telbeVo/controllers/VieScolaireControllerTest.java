/*
 * Tests absences and lateness through VieScolaireController on the JeuScolaire data set. The fait
 * helper builds an unsaved Absence in class A for a given pupil, semester, type, duration and
 * date. The first test records, modifies and deletes entries, then lists them by class and
 * semester and by pupil and semester. The second test checks that invalid entries are refused on
 * creation and on modification, and that nothing is changed when a modification is refused.
 */
package com.telbeVo.controllers;

import com.telbeVo.JeuScolaire;
import com.telbeVo.exceptions.ServiceException;
import com.telbeVo.models.Absence;
import com.telbeVo.models.Eleve;
import com.telbeVo.models.Semestre;

import java.time.LocalDate;
import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** Vie scolaire : absences et retards d'une classe sur un semestre. */
class VieScolaireControllerTest {

    private final VieScolaireController vieScolaire = new VieScolaireController();
    private JeuScolaire jeu;

    @BeforeEach
    void preparer() throws Exception {
        jeu = JeuScolaire.creer();
    }

    /**
     * Leaves justification and reason at their defaults. Tests set them on the returned object
     * when needed.
     */
    private Absence fait(Eleve eleve, Semestre semestre, String type, int minutes, LocalDate date) {
        Absence absence = new Absence();
        absence.setIdEleve(eleve.getId());
        absence.setIdClasse(jeu.classeA.getId());
        absence.setIdSemestre(semestre.getId());
        absence.setDateFait(date);
        absence.setType(type);
        absence.setDureeMinutes(minutes);
        return absence;
    }

    @Test
    void saisirModifierRetirerParClasseEtSemestre() {
        // Yesterday keeps every date in the past. One entry goes into semester 2 to check the
        // filtering by semester.
        LocalDate hier = LocalDate.now().minusDays(1);
        Absence absence = vieScolaire.enregistrer(fait(jeu.elevesA.get(0), jeu.semestre1, "ABSENCE", 240, hier));
        Absence retard = vieScolaire.enregistrer(fait(jeu.elevesA.get(1), jeu.semestre1, "RETARD", 15, hier));
        vieScolaire.enregistrer(fait(jeu.elevesA.get(2), jeu.semestre2, "ABSENCE", 60, hier));

        retard.setDureeMinutes(20);
        retard.setJustifie(true);
        retard.setMotif("Transport");
        vieScolaire.modifier(retard);
        // The absence is deleted, so semester 1 of class A keeps only the modified lateness.
        vieScolaire.supprimer(absence.getId());

        List<Absence> semestre1 = vieScolaire.listerParClasseEtSemestre(jeu.classeA.getId(), jeu.semestre1.getId());
        assertEquals(1, semestre1.size());
        Absence relu = semestre1.get(0);
        assertEquals("RETARD", relu.getType());
        assertEquals(20, relu.getDureeMinutes());
        assertTrue(relu.isJustifie());
        assertEquals("Transport", relu.getMotif());
        assertEquals(1, vieScolaire.listerParClasseEtSemestre(jeu.classeA.getId(), jeu.semestre2.getId()).size());
        // The first pupil's only entry was deleted, so the per-pupil list is empty.
        assertTrue(vieScolaire.listerParEleveEtSemestre(jeu.elevesA.get(0).getId(), jeu.semestre1.getId()).isEmpty());
        // Deleting an id that no longer exists is refused.
        assertThrows(ServiceException.class, () -> vieScolaire.supprimer(absence.getId()));
    }

    @Test
    void saisiesRefusees() {
        Eleve eleve = jeu.elevesA.get(0);
        LocalDate aujourdhui = LocalDate.now();
        // In order: lateness of 0 minutes, a date tomorrow, 13×60 = 780 minutes, the unknown type
        // SANCTION, and a null date.
        assertThrows(ServiceException.class, () -> vieScolaire.enregistrer(
                fait(eleve, jeu.semestre1, "RETARD", 0, aujourdhui)));
        assertThrows(ServiceException.class, () -> vieScolaire.enregistrer(
                fait(eleve, jeu.semestre1, "ABSENCE", 0, aujourdhui.plusDays(1))));
        assertThrows(ServiceException.class, () -> vieScolaire.enregistrer(
                fait(eleve, jeu.semestre1, "ABSENCE", 13 * 60, aujourdhui)));
        assertThrows(ServiceException.class, () -> vieScolaire.enregistrer(
                fait(eleve, jeu.semestre1, "SANCTION", 0, aujourdhui)));
        assertThrows(ServiceException.class, () -> vieScolaire.enregistrer(
                fait(eleve, jeu.semestre1, "ABSENCE", 0, null)));
        // An absence with 0 minutes is accepted, unlike lateness.
        Absence absence = vieScolaire.enregistrer(fait(eleve, jeu.semestre1, "ABSENCE", 0, aujourdhui));
        absence.setType("RETARD");
        // Changing the type to lateness without a duration is refused on modification too. The
        // stored type stays ABSENCE.
        assertThrows(ServiceException.class, () -> vieScolaire.modifier(absence), "un retard sans durée");
        assertEquals("ABSENCE", vieScolaire.listerParClasseEtSemestre(
                jeu.classeA.getId(), jeu.semestre1.getId()).get(0).getType());
    }
}
