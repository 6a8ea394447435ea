/*
 * Creates, edits, lists and deletes teachers through the controller, on a test base reset with an
 * administrator before each test. Each teacher carries an ordered list of specialities, which is
 * stored, read back in order and searched. A blank matricule is expected to be replaced by one
 * built from the current year and a four-digit counter. The last test checks that an incomplete
 * identity, a duplicate matricule and an unknown id are refused without adding rows.
 */
package com.telbeVo.controllers;

import com.telbeVo.BaseDeTest;
import com.telbeVo.exceptions.ServiceException;
import com.telbeVo.models.Professeur;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import java.time.LocalDate;
import java.time.Year;
import java.util.List;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** Professeurs et leurs spécialités, du contrôleur à la base de test. */
class ProfesseurControllerTest {

    private final ProfesseurController controleur = new ProfesseurController();

    @BeforeEach
    void preparer() throws Exception {
        BaseDeTest.preparerAvecAdministrateur();
    }

    /**
     * Builds an unsaved teacher. The email comes from the lower-cased last name, and the varargs
     * become the speciality list in the order given.
     */
    private static Professeur professeur(String matricule, String nom, String prenom, String... specialites) {
        Professeur p = new Professeur();
        p.setMatricule(matricule);
        p.setNom(nom);
        p.setPrenom(prenom);
        p.setEmail(nom.toLowerCase() + "@ecole.sn");
        p.setTelephone("770000000");
        p.setSpecialites(List.of(specialites));
        p.setDateEmbauche(LocalDate.of(2024, 9, 1));
        return p;
    }

    @Test
    void creerModifierSupprimerDeuxProfesseurs() {
        // The empty matricule is generated; the given "P-002" is kept as it is.
        Professeur diallo = controleur.creerProfesseur(professeur("", "Diallo", "Ibrahima", "Mathématiques", "Informatique"));
        Professeur ndiaye = controleur.creerProfesseur(professeur("P-002", "Ndiaye", "Fatou", "Français"));

        // The first generated number of the year on a fresh base.
        assertEquals("PROF-" + Year.now().getValue() + "-0001", diallo.getMatricule());
        assertEquals(2, controleur.listerProfesseurs().size());

        diallo.setTelephone("781234567");
        diallo.setSpecialites(List.of("Informatique", "Sciences Physiques"));
        // The update replaces the whole speciality list rather than adding to it.
        controleur.modifierProfesseur(diallo);
        Professeur relu = controleur.getProfesseurByMatricule(diallo.getMatricule());
        assertEquals("781234567", relu.getTelephone());
        assertEquals(List.of("Informatique", "Sciences Physiques"), relu.getSpecialites());
        // getSpecialite gives the first entry of the stored list.
        assertEquals("Informatique", relu.getSpecialite());

        controleur.supprimerProfesseur(ndiaye.getId());
        assertEquals(List.of("Diallo"), controleur.listerProfesseurs().stream().map(Professeur::getNom).toList());
        // The count matches the one teacher left in the listing.
        assertEquals(1, controleur.getNombreDeProf());
    }

    @Test
    void matriculesGeneresSuccessifsEtRechercheParSpecialite() {
        // A null and a whitespace-only matricule both count as missing, so both are generated,
        // numbered in creation order.
        Professeur premier = controleur.creerProfesseur(professeur(null, "Sow", "Moussa", "EPS"));
        Professeur second = controleur.creerProfesseur(professeur("  ", "Fall", "Awa", "Français", "Anglais"));
        String prefixe = "PROF-" + Year.now().getValue() + "-";
        assertEquals(prefixe + "0001", premier.getMatricule());
        assertEquals(prefixe + "0002", second.getMatricule());

        // Une spécialité rangée en deuxième position suffit à retrouver le professeur.
        assertEquals(List.of("Fall"), controleur.listerParSpecialite("Anglais").stream().map(Professeur::getNom).toList());
        // Une spécialité retirée à la modification ne le retrouve plus.
        second.setSpecialites(List.of("Français"));
        controleur.modifierProfesseur(second);
        // The update rewrote the specialities, so the removed one no longer matches.
        assertTrue(controleur.listerParSpecialite("Anglais").isEmpty());
    }

    @Test
    void refusIdentiteIncompleteMatriculeEnDoubleEtProfesseurInconnu() {
        controleur.creerProfesseur(professeur("P-002", "Ndiaye", "Fatou"));

        // A last name made only of a space is refused.
        assertThrows(ServiceException.class, () -> controleur.creerProfesseur(professeur("", " ", "Ibrahima")));
        // Same matricule as the teacher already stored.
        assertThrows(ServiceException.class, () -> controleur.creerProfesseur(professeur("P-002", "Sow", "Moussa")));
        Professeur inconnu = professeur("P-404", "Inconnu", "X");
        // No stored teacher has this id, so both the update and the delete fail.
        inconnu.setId(9999);
        assertThrows(ServiceException.class, () -> controleur.modifierProfesseur(inconnu));
        assertThrows(ServiceException.class, () -> controleur.supprimerProfesseur(9999));
        // Only the first teacher was ever stored.
        assertEquals(1, controleur.listerProfesseurs().size());
    }
}
