/*
 * Declares storage operations for expenses, listings by year or by category and year, and the
 * total amount for one category and year, returned as a double.
 */
package com.telbeVo.dao;

import com.telbeVo.models.Depense;

import java.util.List;

public interface DepenseDAO {
    boolean saveDepense(Depense depense);
    boolean updateDepense(Depense depense);
    boolean deleteDepense(int id);
    Depense getDepenseById(int id);
    List<Depense> getAllDepenses();
    List<Depense> getDepensesByCategorieEtAnnee(int categorieId, int annee);
    List<Depense> getDepensesByAnnee(int annee);

    double getMontantTotalByCategorieEtAnnee(int categorieId, int annee);
}
