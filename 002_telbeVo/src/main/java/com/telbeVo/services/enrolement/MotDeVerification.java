package com.telbeVo.services.enrolement;

import java.util.List;

/**
 * Les trois mots qui permettent de détecter un intermédiaire pendant l'enrôlement.
 *
 * <p>Le chiffrement protège contre une écoute, pas contre un intermédiaire qui
 * négocie une clé différente avec chaque poste. Dans ce cas, chaque écran affiche
 * des mots différents, par exemple {@literal "abeille — gâteau — trompette"}
 * d'un côté et {@literal "pigeon — falaise — usine"} de l'autre.
 *
 * <p>Trois mots d'un vocabulaire de 64 donnent 2<sup>18</sup> combinaisons.
 */
public final class MotDeVerification {

    /**
     * Three bytes of the hash are used, one per word.
     */
    public static final int NOMBRE_DE_MOTS = 3;

    /** 64 mots courts et faciles à comparer. */
    public static final List<String> VOCABULAIRE = List.of(
            "abeille", "ananas", "balcon", "bougie", "brosse", "canard", "cerise", "colline",
            "dauphin", "disque", "échelle", "école", "falaise", "fusée", "gâteau", "girafe",
            "guitare", "harpe", "hibou", "iceberg", "igloo", "jardin", "jonquille", "kiwi",
            "koala", "lampe", "lanterne", "lucarne", "marteau", "miroir", "montagne", "navire",
            "noisette", "nuage", "olive", "ombrelle", "orange", "panier", "pigeon", "pyramide",
            "quartier", "quille", "radis", "rocher", "ruisseau", "sable", "singe", "sirène",
            "table", "tambour", "tigre", "trompette", "uniforme", "univers", "usine", "vague",
            "valise", "vélo", "vitrail", "wagon", "xylophone", "yaourt", "zèbre", "zéphyr");

    private MotDeVerification() {
    }

    public static String depuis(byte[] empreinte) {
        // Rejects a hash too short to give three words, with IllegalArgumentException.
        if (empreinte == null || empreinte.length < NOMBRE_DE_MOTS) {
            throw new IllegalArgumentException("Empreinte trop courte pour en tirer "
                    + NOMBRE_DE_MOTS + " mots.");
        }
        StringBuilder mots = new StringBuilder();
        for (int i = 0; i < NOMBRE_DE_MOTS; i++) {
            if (i > 0) {
                mots.append(" — ");
            }
            // Les six bits de poids faible de l'octet choisissent l'un des 64 mots.
            mots.append(VOCABULAIRE.get(empreinte[i] & 0x3F));
        }
        return mots.toString();
    }
}
