/*
 * Declares storage operations for evaluations and listings by teaching assignment, class, subject,
 * teacher or semester. Saving also has an overload that runs on a caller-supplied Connection.
 */
package com.telbeVo.dao;

import com.telbeVo.models.Evaluation;

import java.sql.Connection;
import java.util.List;

public interface EvaluationDAO {
    boolean saveEvaluation(Evaluation evaluation);
    boolean saveEvaluation(Connection connexion, Evaluation evaluation);
    boolean updateEvaluation(Evaluation evaluation);
    boolean deleteEvaluation(int evaluationId);
    Evaluation getEvaluationById(int evaluationId);
    List<Evaluation> getAllEvaluations();
    List<Evaluation> getEvaluationByEnseignement(int enseignementId);
    List<Evaluation> getEvaluationByClasse(int classeId);
    List<Evaluation> getEvaluationByMatiere(int matiereId);
    List<Evaluation> getEvaluationByProf(int profId);
    List<Evaluation> getEvaluationBySemestre(int semestreId);
}
