package com.telbeVo.services.avis;

/**
 * Un avis de satisfaction envoyé depuis le logiciel.
 * <p>
 * La preuve de licence ne fait pas partie du JSON : le client la joint
 * lui-même à la requête (voir {@link ClientAvisEnLigne#envoyer}).
 *
 * @param note     un chiffre de 1 à 5, ou {@code null} pour un message seul
 * @param message  le commentaire sur le comportement du logiciel
 * @param contact  pour recevoir la réponse (facultatif)
 * @param auteur   le compte connecté au logiciel, ou {@code null}
 * @param version  la version du logiciel
 */
public record AvisDuBureau(Integer note, String message, String contact,
                           String auteur, String version) {
}
