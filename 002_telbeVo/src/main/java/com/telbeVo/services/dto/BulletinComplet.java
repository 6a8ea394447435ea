package com.telbeVo.services.dto;

import com.telbeVo.models.ConseilClasse;

import java.util.List;

/**
 * Tout ce qu'il faut pour imprimer le bulletin semestriel d'un élève :
 * le {@link Bulletin}, la synthèse, la vie scolaire et le conseil.
 *
 * @param bulletin           le bulletin de l'élève ;
 * @param secondSemestre     false = premier semestre, true = second ;
 * @param moyenneClasse      la moyenne générale de la classe sur ce semestre,
 *                           pré-formatée ;
 * @param synthese           la synthèse par matière ;
 * @param vieScolaire        la vie scolaire du semestre ;
 * @param conseil            le conseil de classe (peut être null) ;
 * @param mention            la mention ;
 */
public record BulletinComplet(
        Bulletin bulletin,
        boolean secondSemestre,
        String moyenneClasse,
        List<LigneSynthese> synthese,
        VieScolaireSemestre vieScolaire,
        ConseilClasse conseil,
        String mention
) {
    public BulletinComplet {
        // The copy freezes the summary. A null list or a null entry throws NullPointerException.
        synthese = List.copyOf(synthese);
    }

    /** Titre imprimé : « BULLETIN DU PREMIER / SECOND SEMESTRE ». */
    public String titre() {
        return secondSemestre ? "BULLETIN DU SECOND SEMESTRE" : "BULLETIN DU PREMIER SEMESTRE";
    }

    /** La décision de passage (null si aucun conseil n'est saisi). */
    public String decisionPassage() {
        // Unlike the two methods below, this has no "" fallback. It returns null when there is no
        // council or no decision, so callers must handle null.
        return conseil != null ? conseil.getDecisionPassage() : null;
    }

    /** La série proposée — chaîne vide si non saisie. */
    public String serieProposee() {
        // A missing council and a missing series both give "", so the printed field is never null.
        return conseil != null && conseil.getSerieProposee() != null ? conseil.getSerieProposee() : "";
    }

    /** Les observations — chaîne vide si non saisies. */
    public String observations() {
        return conseil != null && conseil.getObservations() != null ? conseil.getObservations() : "";
    }
}
