package com.telbeVo.dao;

import com.telbeVo.models.ConseilClasse;

import java.util.List;

public interface ConseilClasseDAO {
    boolean enregistrer(ConseilClasse conseil);
    /**
     * Returns a single council decision for a pupil and semester, not a list.
     */
    ConseilClasse findByEleveEtSemestre(int eleveId, int semestreId);

    /** Avis du conseil de classe pour tous les élèves sur un semestre donné. */
    List<ConseilClasse> findBySemestre(int semestreId);
}
