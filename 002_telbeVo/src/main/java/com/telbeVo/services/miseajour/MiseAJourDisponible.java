package com.telbeVo.services.miseajour;

/**
 * Une version que la plateforme d'éditeur propose à ce poste.
 */
public record MiseAJourDisponible(String version,
                                  String notes,
                                  String sha256,
                                  long tailleOctets,
                                  String nomFichier,
                                  String urlInstalleur) {

    /** Taille affichable à l'utilisateur, en mégaoctets entiers. */
    public long tailleMegaoctets() {
        // Integer division truncates: 1,572,864 bytes gives 1, and anything under 1,048,576 bytes
        // gives 0.
        return tailleOctets / (1024 * 1024);
    }
}
