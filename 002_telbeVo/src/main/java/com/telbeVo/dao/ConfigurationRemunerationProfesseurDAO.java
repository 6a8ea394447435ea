/*
 * Declares saving a teacher's pay configuration and reading it by teacher id, either alone or over
 * a caller-supplied Connection.
 */
package com.telbeVo.dao;

import com.telbeVo.models.ConfigurationRemunerationProfesseur;

import java.sql.Connection;

public interface ConfigurationRemunerationProfesseurDAO {
    boolean sauvegarder(ConfigurationRemunerationProfesseur configuration);

    ConfigurationRemunerationProfesseur getByProfesseur(int professeurId);
    ConfigurationRemunerationProfesseur getByProfesseur(Connection connexion, int professeurId);
}
