/*
 * Tests expenses for a school year through the controller: recording, correcting, deleting and
 * listing, with a fresh administrator setup, a year from EcoleDeTest and two categories before
 * each test. Saving an expense gives it a yearly numbered reference. A blank label, a zero amount
 * and an unknown category are refused. An update is read back from storage. Listings and
 * per-category totals for a year leave out deleted expenses and expenses from other years.
 */
package com.telbeVo.controllers;

import com.telbeVo.BaseDeTest;
import com.telbeVo.EcoleDeTest;
import com.telbeVo.exceptions.ServiceException;
import com.telbeVo.models.AnneeScolaire;
import com.telbeVo.models.CategorieDepense;
import com.telbeVo.models.Depense;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import java.time.LocalDate;
import java.time.Year;
import java.util.List;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

/** Dépenses de l'année : saisie, correction, retrait et liste, du contrôleur à la base. */
class DepenseControllerTest {

    private final DepenseController depenses = new DepenseController();
    private final CategorieDepenseController categories = new CategorieDepenseController();

    private AnneeScolaire annee;
    private CategorieDepense fournitures;
    private CategorieDepense electricite;

    @BeforeEach
    void preparer() throws Exception {
        BaseDeTest.preparerAvecAdministrateur();
        annee = EcoleDeTest.annee(2025, true);
        fournitures = categories.creerCategorie(categorie("Fournitures"));
        electricite = categories.creerCategorie(categorie("Électricité"));
    }

    private static CategorieDepense categorie(String nom) {
        // Only the name is set, which is enough for the controller to create the category.
        CategorieDepense categorie = new CategorieDepense();
        categorie.setNom(nom);
        return categorie;
    }

    /** La dépense telle que le formulaire la construit, rattachée à une année. */
    private static Depense depense(CategorieDepense categorie, AnneeScolaire annee, String libelle, double montant) {
        Depense depense = new Depense();
        depense.setIdCategorie(categorie.getId());
        depense.setIdAnnee(annee.getId());
        depense.setLibelle(libelle);
        depense.setMontant(montant);
        // Each expense is dated today, so the year in its reference is the current year.
        depense.setDate(LocalDate.now());
        depense.setModePaiement("Espèces");
        return depense;
    }

    @Test
    void enregistrerCorrigerRetirerEtListerParAnnee() {
        Depense cahiers = depenses.enregistrerDepense(depense(fournitures, annee, "Cahiers", 15_000));
        Depense facture = depenses.enregistrerDepense(depense(electricite, annee, "Facture SENELEC", 85_000));
        // The second expense of the test gets "DEP-", the current year and a five-digit counter,
        // here 00002.
        assertEquals("DEP-" + Year.now().getValue() + "-00002", facture.getReference());

        // Libellé vide, montant nul, catégorie inconnue : refusés.
        assertThrows(ServiceException.class, () -> depenses.enregistrerDepense(depense(fournitures, annee, " ", 1_000)));
        // A zero amount is refused, as well as a blank label.
        assertThrows(ServiceException.class, () -> depenses.enregistrerDepense(depense(fournitures, annee, "Craie", 0)));
        CategorieDepense inconnue = categorie("Inconnue");
        // A category object with an id that matches no category created here.
        inconnue.setId(999);
        assertThrows(ServiceException.class, () -> depenses.enregistrerDepense(depense(inconnue, annee, "Craie", 500)));

        facture.setLibelle("Facture SENELEC novembre");
        facture.setMontant(80_000);
        depenses.modifierDepense(facture);
        // The corrected amount is read back through getDepenseById, so the update was saved.
        assertEquals(80_000, depenses.getDepenseById(facture.getId()).getMontant());

        // Une dépense d'une autre année n'est pas listée ; une dépense retirée non plus.
        depenses.enregistrerDepense(depense(fournitures, EcoleDeTest.annee(2024, false), "Ancienne", 1_000));
        // The first expense is deleted, and the expense just recorded belongs to another year.
        depenses.supprimerDepense(cahiers.getId());
        assertEquals(List.of("Facture SENELEC novembre"),
                depenses.listerParAnnee(annee.getId()).stream().map(Depense::getLibelle).toList());
        // For the supplies category in this year, the only expense was deleted and the other one
        // belongs to another year, so the list is empty and the total is 0.
        assertEquals(List.of(), depenses.listerParCategorieEtAnnee(fournitures.getId(), annee.getId()));
        assertEquals(0, categories.getMontantDepense(fournitures.getId(), annee.getId()));
    }
}
