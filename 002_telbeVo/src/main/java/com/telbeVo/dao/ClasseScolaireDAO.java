package com.telbeVo.dao;

import com.telbeVo.models.ClasseScolaire;

import java.sql.Connection;
import java.util.List;
import java.util.Map;

public interface ClasseScolaireDAO {
    boolean save(ClasseScolaire c);
    boolean update(ClasseScolaire c);
    boolean delete(int id);
    /**
     * Reads outside any caller transaction; when the class is about to change, use
     * verrouillerPourMiseAJour on the transaction's connection.
     */
    ClasseScolaire findById(int id);

    /**
     * Lit la classe en la verrouillant pour mise à jour dans la transaction donnée.
     */
    ClasseScolaire verrouillerPourMiseAJour(Connection connexion, int id);
    List<ClasseScolaire> findAll();
    List<ClasseScolaire> findByAnneeScolaire(int anneeScolaireId);

    /** Nombre d'élèves inscrits, indexé par identifiant de classe. */
    Map<Integer, Integer> compterInscritsParClasse(int anneeScolaireId);
}
