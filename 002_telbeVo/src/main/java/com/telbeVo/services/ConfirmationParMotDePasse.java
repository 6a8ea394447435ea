package com.telbeVo.services;

/**
 * Le moyen par lequel l'utilisateur confirme, par son mot de passe, qu'il est bien derrière
 * l'écran.
 */
@FunctionalInterface
public interface ConfirmationParMotDePasse {

    /** Valide silencieusement, dit non par une exception. */
    void exiger(String motDePasseAdministrateur);

    /** Confirmation par le mot de passe de la session courante, via {@code AuthService}. */
    static ConfirmationParMotDePasse deLaSession() {
        // The AuthService instance is fetched on each call, not when the lambda is created.
        return motDePasse -> AuthService.getInstance().exigerMotDePasse(motDePasse);
    }
}
