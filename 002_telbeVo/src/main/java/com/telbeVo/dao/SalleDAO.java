/*
 * Declares storage operations for rooms, lookups by name, building or minimum capacity, and a
 * check of whether a room is in use.
 */
package com.telbeVo.dao;

import com.telbeVo.models.Salle;

import java.util.List;

public interface SalleDAO {
    boolean saveSalle(Salle salle);
    boolean updateSalle(Salle salle);
    boolean deleteSalle(int id);
    Salle getSalleById(int id);
    List<Salle> getAllSalles();
    Salle getSalleByNom(String nom);
    List<Salle> getSallesByBatiment(String batiment);
    List<Salle> getSallesByCapaciteMin(int capaciteMin);
    boolean estUtilisee(int salleId);
}
