package com.telbeVo.dao.dto;

/**
 * Un enseignement tel que les écrans l'affichent : accompagné du <b>libellé</b> de sa
 * matière et du <b>nom</b> de celui qui le donne.
 *
 * <p>Ce n'est pas un objet du domaine mais une projection d'affichage de
 * {@link com.telbeVo.models.Enseignement}.</p>
 */
public record EnseignementDetaille(
        int idEnseignement,
        int idClasse,
        int idMatiere,
        String nomMatiere,

        /** 0 (ou moins) si le cours n'a pas encore d'enseignant. */
        int idProfesseur,
        String nomProfesseur,
        String prenomProfesseur,

        int coefficient,
        int volumeHoraireHebdo
) {

    /**
     * Any id of zero or below counts as no teacher, so a missing teacher may be stored as 0 or as
     * a negative id.
     */
    public boolean aUnProfesseur() {
        return idProfesseur > 0;
    }

    /**
     * « Nom Prénom » de l'enseignant — ou, s'il n'a pas encore été désigné, {@code
     * siADesigner}.
     *
     * @param siADesigner libellé à afficher à la place
     */
    public String nomCompletProfesseur(String siADesigner) {
        // Surname first, then given name, joined by one space. The fallback label is returned
        // unchanged, even when it is null.
        return aUnProfesseur() ? nomProfesseur + " " + prenomProfesseur : siADesigner;
    }
}
