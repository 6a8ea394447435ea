package com.telbeVo.views.eleveViews;

import com.telbeVo.models.AnneeScolaire;
import com.telbeVo.models.ClasseScolaire;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Libellé de la classe actuelle de chaque élève (colonne « Classe actuelle » de la liste des
 * élèves) : le nom de la classe de sa dernière inscription, suivi de l'année scolaire.
 */
final class ClasseActuelle {

    private ClasseActuelle() {
    }

    /**
     * @param classeParEleve id de la classe de la dernière inscription, par id d'élève
     * @param classes        classes connues
     * @param annees         années scolaires connues
     * @return le libellé par id d'élève ; un élève dont la classe est introuvable est absent
     */
    static Map<Integer, String> libellesParEleve(Map<Integer, Integer> classeParEleve,
            List<ClasseScolaire> classes, List<AnneeScolaire> annees) {
        Map<Integer, ClasseScolaire> classesParId = new HashMap<>();
        // If an id appears twice, the last class in the list wins. The same applies to years
        // below.
        classes.forEach(classe -> classesParId.put(classe.getId(), classe));
        Map<Integer, String> anneesParId = new HashMap<>();
        annees.forEach(annee -> anneesParId.put(annee.getId(), annee.getLibelle()));

        Map<Integer, String> libelles = new HashMap<>();
        classeParEleve.forEach((idEleve, idClasse) -> {
            ClasseScolaire classe = classesParId.get(idClasse);
            // A student whose class id is unknown gets no entry, so the column stays empty for
            // them.
            if (classe != null) {
                String annee = anneesParId.get(classe.getIdAnnee());
                // If the year is unknown, only the class name is shown, for example "6e A" instead
                // of "6e A (label)".
                libelles.put(idEleve, annee == null ? classe.getNom() : classe.getNom() + " (" + annee + ")");
            }
        });
        return libelles;
    }
}
