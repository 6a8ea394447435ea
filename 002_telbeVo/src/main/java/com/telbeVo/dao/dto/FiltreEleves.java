package com.telbeVo.dao.dto;

/**
 * Les critères d'une recherche d'élèves. Tous optionnels : {@link #AUCUN} n'en pose
 * aucun.
 *
 * <p>Un objet plutôt que trois paramètres, par souci de clarté au site d'appel.</p>
 */
public record FiltreEleves(
        Integer idAnnee,
        Integer idClasse,
        Integer idDerniereClasse
) {

    /** Aucun critère. */
    public static final FiltreEleves AUCUN = new FiltreEleves(null, null, null);

    /** Seul critère : la dernière classe de l'élève. */
    public static FiltreEleves parDerniereClasse(Integer idDerniereClasse) {
        // Year and class stay null, so only the last-class criterion applies. A null argument
        // gives a filter equal to AUCUN.
        return new FiltreEleves(null, null, idDerniereClasse);
    }
}
