/*
 * Describes one existing backup file by its path, its size in bytes and its creation time, and
 * turns the size into readable text through localized messages.
 */
package com.telbeVo.services.dto;

import com.telbeVo.langues.Messages;

import java.nio.file.Path;
import java.time.LocalDateTime;

/**
 * Informations sur une sauvegarde existante
 */
public class InfoSauvegarde {
    private final Path chemin;
    private final long tailleOctets;
    private final LocalDateTime dateCreation;

    public InfoSauvegarde(Path chemin, long tailleOctets, LocalDateTime dateCreation) {
        this.chemin = chemin;
        this.tailleOctets = tailleOctets;
        this.dateCreation = dateCreation;
    }

    public Path getChemin() { return chemin; }

    public String getNomFichier() { return chemin.getFileName().toString(); }

    public long getTailleOctets() { return tailleOctets; }

    public String getTailleLisible() { return tailleLisible(tailleOctets); }

    /**
     * Taille lisible : en Ko sous 0,1 Mo, en Mo au-delà.
     */
    public static String tailleLisible(long octets) {
        // Bytes are divided by 1024 × 1024: 51,200 bytes give about 0.049 Mo, under 0.1, so the Ko
        // message receives 50.0; 2,097,152 bytes give 2.0 and use the Mo message.
        double mo = octets / (1024.0 * 1024.0);
        return mo < 0.1 ? Messages.texte("commun.taille.ko", Double.valueOf(octets / 1024.0))
                : Messages.texte("commun.taille.mo", Double.valueOf(mo));
    }

    public LocalDateTime getDateCreation() { return dateCreation; }
}
