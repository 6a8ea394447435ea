/*
 * Tests expense categories and their budgets through the controller, from an administrator and a
 * year supplied by EcoleDeTest. Category names must be non-blank and unique, and a deleted
 * category keeps its name reserved with its own refusal message. A budget set twice for the same
 * category and year keeps the last amount. That amount less recorded expenses gives the remaining
 * budget, and the year's budgets and expenses appear in the dashboard's finance figures.
 */
package com.telbeVo.controllers;

import com.telbeVo.BaseDeTest;
import com.telbeVo.EcoleDeTest;
import com.telbeVo.exceptions.ServiceException;
import com.telbeVo.models.AnneeScolaire;
import com.telbeVo.models.CategorieDepense;
import com.telbeVo.models.Depense;
import com.telbeVo.services.dto.IndicateursFinance;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import java.time.LocalDate;
import java.time.YearMonth;
import java.util.List;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

/** Catégories de dépense et budgets, jusqu'aux chiffres du tableau de bord. */
class CategorieDepenseControllerTest {

    private final CategorieDepenseController categories = new CategorieDepenseController();

    private AnneeScolaire annee;

    @BeforeEach
    void preparer() throws Exception {
        BaseDeTest.preparerAvecAdministrateur();
        annee = EcoleDeTest.annee(2025, true);
    }

    private CategorieDepense creer(String nom) {
        CategorieDepense categorie = new CategorieDepense();
        categorie.setNom(nom);
        // Every category here shares accounting code "606", so only the name separates them and
        // only duplicate names are refused.
        categorie.setCodeComptable("606");
        return categories.creerCategorie(categorie);
    }

    private List<String> noms() {
        return categories.listerCategories().stream().map(CategorieDepense::getNom).toList();
    }

    @Test
    void creerModifierSupprimer_sansDeuxFoisLeMemeNom() {
        creer("Fournitures");
        CategorieDepense electricite = creer("Électricité");
        CategorieDepense entretien = creer("Entretien");
        assertThrows(ServiceException.class, () -> creer(" "));
        assertThrows(ServiceException.class, () -> creer("Fournitures"));

        electricite.setNom("Électricité et eau");
        // A rename to a new, unused name is accepted.
        categories.modifierCategorie(electricite);
        // Renaming to a name another category already uses is refused on update.
        electricite.setNom("Fournitures");
        assertThrows(ServiceException.class, () -> categories.modifierCategorie(electricite));

        categories.supprimerCategorie(entretien.getId());
        // The deleted category no longer appears, and the renamed one keeps its place after
        // "Fournitures".
        assertEquals(List.of("Fournitures", "Électricité et eau"), noms());
        // Le nom d'une catégorie supprimée reste pris, avec un message qui le dit.
        ServiceException reprise = assertThrows(ServiceException.class, () -> creer("Entretien"));
        ServiceException doublon = assertThrows(ServiceException.class, () -> creer("Fournitures"));
        // The two refusals carry different messages, so a reused deleted name can be told apart
        // from a live duplicate.
        assertNotEquals(doublon.getMessage(), reprise.getMessage());
    }

    @Test
    void budget_definiPuisReviseEtSuiviParLeTableauDeBord() {
        CategorieDepense fournitures = creer("Fournitures");
        CategorieDepense electricite = creer("Électricité");
        categories.definirBudget(fournitures.getId(), annee.getId(), 500_000);
        // The second amount replaces the first: the budget is 450 000, not 950 000.
        categories.definirBudget(fournitures.getId(), annee.getId(), 450_000);
        categories.definirBudget(electricite.getId(), annee.getId(), 200_000);
        // A negative budget is refused.
        assertThrows(ServiceException.class, () -> categories.definirBudget(electricite.getId(), annee.getId(), -1));

        Depense cahiers = new Depense();
        cahiers.setIdCategorie(fournitures.getId());
        cahiers.setIdAnnee(annee.getId());
        cahiers.setLibelle("Cahiers");
        cahiers.setMontant(15_000);
        cahiers.setDate(LocalDate.now());
        new DepenseController().enregistrerDepense(cahiers);

        assertEquals(450_000, categories.getBudgetPrevu(fournitures.getId(), annee.getId()));
        // 450 000 budget less the 15 000 spent on notebooks leaves 435 000.
        assertEquals(435_000, categories.getResteDisponible(fournitures.getId(), annee.getId()));
        IndicateursFinance tableau = new TableauDeBordController().chargerFinance(annee, YearMonth.now());
        // Both budgets for the year add up: 450 000 + 200 000 = 650 000.
        assertEquals(650_000, tableau.budgetAnnee());
        assertEquals(15_000, tableau.depensesAnnee());
    }
}
