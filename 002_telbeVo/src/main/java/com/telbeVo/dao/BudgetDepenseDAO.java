/*
 * Declares saving, updating and reading expense budgets, each keyed by a category id and a year,
 * or listed for one year.
 */
package com.telbeVo.dao;

import com.telbeVo.models.BudgetDepense;

import java.util.List;

public interface BudgetDepenseDAO {
    boolean saveBudget(BudgetDepense budget);
    boolean updateBudget(BudgetDepense budget);
    BudgetDepense getBudgetByCategorieEtAnnee(int categorieId, int annee);
    List<BudgetDepense> getBudgetsByAnnee(int annee);
}
