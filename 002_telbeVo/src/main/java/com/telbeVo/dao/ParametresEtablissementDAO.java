/*
 * Declares loading and saving the one set of school settings, which charger reads without
 * arguments.
 */
package com.telbeVo.dao;

import com.telbeVo.models.ParametresEtablissement;

public interface ParametresEtablissementDAO {

    ParametresEtablissement charger();

    boolean enregistrer(ParametresEtablissement parametres);
}
