/*
 * Declares storage operations for school years: writes that return a boolean, lookups by id or
 * libelle, and a listing of all years.
 */
package com.telbeVo.dao;

import com.telbeVo.models.AnneeScolaire;

import java.util.List;

public interface AnneeScolaireDAO {
    boolean save(AnneeScolaire anneeScolaire);
    boolean update(AnneeScolaire anneeScolaire);
    boolean delete(int id);
    AnneeScolaire findById(int id);
    List<AnneeScolaire> findAll();
    AnneeScolaire findByLibelle(String libelle);
}
