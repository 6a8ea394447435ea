package com.telbeVo.services.planification.resultat;

/**
 * Code stable d'un message de diagnostic du solveur.
 *
 * <p>
 * Le moteur ne manipule ni texte affichable ni locale ; l'interface résout le code vers
 * un message lisible.
 */
public enum MessageDiagnostic {
    /**
     * The interface maps these codes to text, so renaming or removing a value needs that mapping
     * to follow.
     */
    CHARGE_CLASSE,
    CHARGE_PROFESSEUR,
    ETALEMENT,
    SALLES_INSUFFISANTES,
    CAPACITE_SALLE,
    CONFLIT_HORAIRES_COMMUNS,
    VERROUS_CHEVAUCHANTS,
    AUCUN_CRENEAU_SALLE,
    AUCUN_CRENEAU_DISPONIBILITE,
    DOMAINE_VIDE,
    AUCUNE_COMBINAISON,
    SALLE_INDISPONIBLE,
    PROFESSEUR_OCCUPE,
    CLASSE_OCCUPEE,
    JOURNEE_DEJA_SERVIE,
    MAXIMUM_HEURES_ATTEINT
}
