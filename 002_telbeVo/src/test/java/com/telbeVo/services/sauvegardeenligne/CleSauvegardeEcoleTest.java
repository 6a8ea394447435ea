package com.telbeVo.services.sauvegardeenligne;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Locale;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

/** La clé de sauvegarde de l'école : montrée en code, ressaisie sur un poste neuf. */
class CleSauvegardeEcoleTest {

    /** Le code montré recrée la même clé une fois ressaisi, même en minuscules et avec des espaces. */
    @Test
    void leCodeMontreRecreeLaCleSurUnPosteNeuf() throws Exception {
        // Uses the default key file; asking twice must give the same code, so the key is not
        // redrawn.
        String code = CleSauvegardeEcole.codeAImprimer();
        byte[] cle = CleSauvegardeEcole.obtenir().getEncoded();
        assertEquals(code, CleSauvegardeEcole.codeAImprimer());

        // Deleting the key file stands for a post that has never held it.
        Files.delete(CleSauvegardeEcole.chemin());
        // Lower case and spaces in place of dashes must still be accepted.
        CleSauvegardeEcole.restaurerDepuisCode(code.toLowerCase(Locale.ROOT).replace('-', ' '));

        assertArrayEquals(cle, CleSauvegardeEcole.obtenir().getEncoded());
    }

    /** Un code mal recopié ne remplace rien ; un fichier de clé abîmé n'est pas remplacé par une clé neuve. */
    @Test
    void codeMalRecopieOuFichierAbimeSontRefuses(@TempDir Path dossier) throws Exception {
        Path fichier = dossier.resolve("sauvegarde.key");
        String code = CleSauvegardeEcole.codeAImprimer(fichier);
        String avant = Files.readString(fichier);
        char dernier = code.charAt(code.length() - 1);
        // Only the last character differs, and that alone must be refused.
        String malRecopie = code.substring(0, code.length() - 1) + (dernier == 'A' ? 'B' : 'A');

        assertThrows(IllegalArgumentException.class, () -> CleSauvegardeEcole.restaurerDepuisCode(malRecopie, fichier));
        // A code missing its first five characters is refused as well, and the file is left
        // untouched.
        assertThrows(IllegalArgumentException.class, () -> CleSauvegardeEcole.restaurerDepuisCode(code.substring(5), fichier));
        assertEquals(avant, Files.readString(fichier));

        // A truncated key file must make obtenir throw and stay as it is, not be replaced by a new
        // key.
        Files.writeString(fichier, avant.substring(0, 20));
        assertThrows(IOException.class, () -> CleSauvegardeEcole.obtenir(fichier));
        assertEquals(avant.substring(0, 20), Files.readString(fichier));
    }
}
