package com.telbeVo.services;

import com.telbeVo.dao.ConseilClasseDAO;
import com.telbeVo.dao.daoImpl.ConseilClasseDAOImpl;
import com.telbeVo.exceptions.ServiceException;
import com.telbeVo.langues.Messages;
import com.telbeVo.models.ConseilClasse;
import com.telbeVo.models.DecisionPassage;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.function.Supplier;

/**
 * Conseil de classe : enregistrer et consulter l'avis et la décision de passage d'un élève pour
 * un semestre, et suggérer une mention d'après la moyenne.
 */
public class ConseilClasseService {

    private final ConseilClasseDAO conseilClasseDAO;

    /** Rôles de la session, contrôlés contre l'autorisation de l'écran des bulletins. */
    private final Supplier<Set<String>> fournisseurRoles;

    public ConseilClasseService() {
        this(new ConseilClasseDAOImpl(), null);
    }

    public ConseilClasseService(ConseilClasseDAO conseilClasseDAO) {
        this(conseilClasseDAO, null);
    }

    public ConseilClasseService(ConseilClasseDAO conseilClasseDAO,
                                Supplier<Set<String>> fournisseurRoles) {
        this.conseilClasseDAO = conseilClasseDAO;
        // A null supplier falls back to the session roles, which are read again on every call
        // rather than captured once.
        this.fournisseurRoles = fournisseurRoles != null
                ? fournisseurRoles
                : () -> AuthService.getInstance().getRolesConnectes();
    }

    // -------------------------------------------------------------------------
    // Enregistrement et consultation
    // -------------------------------------------------------------------------

    /**
     * Enregistre ce que le conseil a proposé pour un élève donné.
     *
     * <p>Rien n'est calculé ici : l'avis est écrit tel quel. Une décision qui n'est pas dans
     * {@link DecisionPassage#VALEURS} se refuse net.</p>
     */
    public ConseilClasse enregistrer(ConseilClasse conseil) {
        // The permission check comes first, so an unauthorized caller gets the permission error
        // even when the input is also invalid.
        PermissionService.exigerAutorisation(
                fournisseurRoles.get(), PermissionService.Ecran.BULLETINS);

        // Both ids must be strictly positive; 0 is treated as missing.
        if (conseil.getIdEleve() <= 0) {
            throw new ServiceException(Messages.texte("service.conseilClasse.eleveObligatoire"));
        }
        if (conseil.getIdSemestre() <= 0) {
            throw new ServiceException(Messages.texte("service.conseilClasse.semestreObligatoire"));
        }
        // A null decision is allowed. A non-null one must match an entry of VALEURS exactly, with
        // case counted.
        if (conseil.getDecisionPassage() != null
                && !estDecisionConnue(conseil.getDecisionPassage())) {
            throw new ServiceException(Messages.texte(
                    "service.conseilClasse.decisionInconnue", conseil.getDecisionPassage()));
        }

        // Le vide entre dans la base comme NULL, jamais comme une chaîne de blancs.
        conseil.setSerieProposee(normaliser(conseil.getSerieProposee()));
        conseil.setObservations(normaliser(conseil.getObservations()));

        if (!conseilClasseDAO.enregistrer(conseil)) {
            throw new ServiceException(Messages.texte("service.conseilClasse.echecEnregistrement"));
        }
        return conseil;
    }

    public ConseilClasse consulter(int idEleve, int idSemestre) {
        PermissionService.exigerAutorisation(
                fournisseurRoles.get(), PermissionService.Ecran.BULLETINS);
        return conseilClasseDAO.findByEleveEtSemestre(idEleve, idSemestre);
    }

    /** Les avis déjà enregistrés pour un semestre, indexés par élève. */
    public Map<Integer, ConseilClasse> consulterSemestre(int idSemestre) {
        PermissionService.exigerAutorisation(
                fournisseurRoles.get(), PermissionService.Ecran.BULLETINS);
        Map<Integer, ConseilClasse> parEleve = new HashMap<>();
        // If the DAO returns several records for the same pupil, the last one read wins.
        for (ConseilClasse conseil : conseilClasseDAO.findBySemestre(idSemestre)) {
            parEleve.put(conseil.getIdEleve(), conseil);
        }
        return parEleve;
    }

    // -------------------------------------------------------------------------
    // Mention suggérée
    // -------------------------------------------------------------------------

    /** Les mentions proposées, de la meilleure à la plus faible. */
    public static final String FELICITATIONS = "Félicitations";
    public static final String ENCOURAGEMENTS = "Encouragements";
    public static final String TABLEAU_HONNEUR = "Tableau d'honneur";
    public static final String PASSABLE = "Passable";
    public static final String INSUFFISANT = "Insuffisant";

    /**
     * The order matches the thresholds in mention(), from best to weakest.
     */
    public static final String[] MENTIONS = {
            FELICITATIONS, ENCOURAGEMENTS, TABLEAU_HONNEUR, PASSABLE, INSUFFISANT
    };

    /**
     * La mention que suggère la moyenne, ou {@code null} si l'élève n'a pas encore de moyenne.
     */
    public static String mention(Double moyenne) {
        if (moyenne == null) return null;
        // The thresholds are inclusive: 16 gives Félicitations, 15.99 gives Encouragements, 10
        // gives Passable and 9.99 gives Insuffisant.
        if (moyenne >= 16) return FELICITATIONS;
        if (moyenne >= 14) return ENCOURAGEMENTS;
        if (moyenne >= 12) return TABLEAU_HONNEUR;
        if (moyenne >= 10) return PASSABLE;
        return INSUFFISANT;
    }

    // -------------------------------------------------------------------------
    // Internes
    // -------------------------------------------------------------------------

    private static boolean estDecisionConnue(String decision) {
        for (String connue : DecisionPassage.VALEURS) {
            if (connue.equals(decision)) return true;
        }
        return false;
    }

    private static String normaliser(String valeur) {
        if (valeur == null) return null;
        // A string made only of spaces becomes null, not an empty string.
        String propre = valeur.trim();
        return propre.isEmpty() ? null : propre;
    }
}
