/*
 * Declares storage operations for expense categories: writes, lookup by id, a full listing, and
 * two lookups by name, one of which also returns deleted categories.
 */
package com.telbeVo.dao;

import com.telbeVo.models.CategorieDepense;

import java.util.List;

public interface CategorieDepenseDAO {
    boolean saveCategorie(CategorieDepense categorie);
    boolean updateCategorie(CategorieDepense categorie);
    boolean deleteCategorie(int id);
    CategorieDepense getCategorieById(int id);
    List<CategorieDepense> getAllCategories();
    CategorieDepense getCategorieByNom(String nom);

    /**
     * Inclut les catégories supprimées.
     */
    CategorieDepense getCategorieByNomMemeSupprimee(String nom);
}
