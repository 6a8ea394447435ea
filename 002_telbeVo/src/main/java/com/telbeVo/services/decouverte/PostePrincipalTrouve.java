package com.telbeVo.services.decouverte;

/**
 * Un poste qui a répondu : son adresse, son nom, le port de sa base et le nom
 * de l'école qu'il sert.
 */
public record PostePrincipalTrouve(String adresse, String nomDuPoste, String portBase, String nomEcole) {

    /**
     * Le libellé affiché pour ce poste, par exemple
     * {@code Secretariat (192.168.1.12) — École Exemple}. L'adresse y reste
     * même quand le poste a un nom.
     */
    public String libelle() {
        StringBuilder ligne = new StringBuilder();
        // Relies on non-null fields, which lire always provides. With no name only the address
        // shows, and with no school the dash is left out.
        if (!nomDuPoste.isBlank()) {
            ligne.append(nomDuPoste).append(" (").append(adresse).append(')');
        } else {
            ligne.append(adresse);
        }
        if (!nomEcole.isBlank()) {
            ligne.append(" — ").append(nomEcole);
        }
        return ligne.toString();
    }
}
