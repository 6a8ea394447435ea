package com.telbeVo.services.sauvegardeenligne;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;

/**
 * Chiffrement d'un blob de justificatif.
 *
 * <p>
 * AES-GCM apporte confidentialité et intégrité dans une seule primitive ; l'identifiant
 * du blob est lié comme donnée associée, ce qui interdit de présenter un blob sous
 * l'adresse d'un autre sans échec de déchiffrement.
 */
public final class BlobChiffre {

    private static final String TRANSFORMATION = "AES/GCM/NoPadding";
    /**
     * The 16-byte tag is appended: a 1000-byte justificatif gives a 1016-byte blob.
     */
    private static final int TAILLE_ETIQUETTE_BITS = 128;
    private static final int TAILLE_TAMPON = 64 * 1024;

    private BlobChiffre() {
    }

    /**
     * Chiffre un flux.
     *
     * @param clair octets en clair, lus jusqu'à leur fin
     * @return blob chiffré (octets chiffrés suivis de l'étiquette d'authenticité)
     */
    public static byte[] chiffrer(InputStream clair, AdressageParContenu.AdresseBlob adresse)
            throws IOException {
        // The whole blob is held in memory before being returned, and the input stream is not
        // closed.
        ByteArrayOutputStream chiffre = new ByteArrayOutputStream();
        try {
            Cipher chiffreur = Cipher.getInstance(TRANSFORMATION);
            chiffreur.init(Cipher.ENCRYPT_MODE, adresse.cle(),
                    new GCMParameterSpec(TAILLE_ETIQUETTE_BITS, adresse.nonce()));
            // AAD must be given before any data. Decryption must supply the same identifier bytes,
            // or doFinal fails.
            chiffreur.updateAAD(adresse.idBlob().getBytes(StandardCharsets.UTF_8));
            transferer(clair, chiffre, chiffreur);
        } catch (GeneralSecurityException e) {
            throw new IOException("Chiffrement d'un justificatif impossible.", e);
        }
        return chiffre.toByteArray();
    }

    /**
     * Déchiffre un blob vers le flux clair.
     *
     * @throws IOException si le blob a été modifié ou n'appartient pas à cette adresse
     */
    public static void dechiffrer(InputStream chiffre, OutputStream clair,
            AdressageParContenu.AdresseBlob adresse) throws IOException {
        try {
            Cipher dechiffreur = Cipher.getInstance(TRANSFORMATION);
            dechiffreur.init(Cipher.DECRYPT_MODE, adresse.cle(),
                    new GCMParameterSpec(TAILLE_ETIQUETTE_BITS, adresse.nonce()));
            dechiffreur.updateAAD(adresse.idBlob().getBytes(StandardCharsets.UTF_8));
            transferer(chiffre, clair, dechiffreur);
        } catch (GeneralSecurityException e) {
            // A tag or identifier mismatch arrives here as AEADBadTagException, a
            // GeneralSecurityException.
            throw new IOException("Ce justificatif n'a pas pu être déchiffré : il a été modifié "
                    + "depuis son envoi, ou ces octets ne sont pas les siens.", e);
        }
    }

    private static void transferer(InputStream entree, OutputStream sortie, Cipher cipher)
            throws IOException, GeneralSecurityException {
        byte[] tampon = new byte[TAILLE_TAMPON];
        int lus;
        while ((lus = entree.read(tampon)) != -1) {
            byte[] morceau = cipher.update(tampon, 0, lus);
            // update may return null, notably in decryption, where GCM can withhold output until
            // the tag is checked.
            if (morceau != null) {
                sortie.write(morceau);
            }
        }
        // doFinal livre l'étiquette en chiffrement et valide l'authenticité en déchiffrement
        byte[] dernier = cipher.doFinal();
        if (dernier != null) {
            sortie.write(dernier);
        }
    }
}
