package com.telbeVo.services.enrolement;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

/**
 * Le protocole filaire de l'enrôlement, et ses constantes partagées entre le
 * demandeur et le récepteur.
 *
 * <p>Le transport est un flux d'octets (TCP) de longueur préfixée : le flux
 * ne garantit pas que deux écritures arrivent séparément, la longueur en tête
 * permet donc de relire exactement un message.
 */
public final class ProtocoleEnrolement {

    /** Le port d'accueil d'enrôlement. */
    public static final int PORT = 3308;

    /** Délai d'attente d'une réponse, en millisecondes. */
    public static final int DELAI_ATTENTE_MS = 8_000;

    /** Plus gros message acceptable. */
    static final int TAILLE_MAX_MESSAGE = 64 * 1024;

    /** Préfixe du message clair qui porte le code saisi sur le nouveau poste. */
    static final String PREFIXE_CODE = "CODE:";

    /** Première ligne du message clair quand le code est bon. */
    static final String REPONSE_ACCEPTE = "ACCEPTE";

    /** Première ligne du message clair quand le poste est refusé. */
    static final String REPONSE_REFUS = "REFUS";

    private ProtocoleEnrolement() {}

    static void ecrire(OutputStream sortie, byte[] message) throws IOException {
        DataOutputStream flux = new DataOutputStream(sortie);
        flux.writeInt(message.length);
        flux.write(message);
        flux.flush();
    }

    static byte[] lire(InputStream entree) throws IOException {
        DataInputStream flux = new DataInputStream(entree);
        int taille = flux.readInt();
        if (taille < 0 || taille > TAILLE_MAX_MESSAGE) {
            throw new EnrolementException("""
                    Le poste d'en face n'a pas répondu comme GestionEcole \
                    le fait. Vérifiez que l'adresse saisie est bien celle \
                    du poste principal de l'école.""");
        }
        byte[] message = new byte[taille];
        flux.readFully(message);
        return message;
    }

    static byte[] enOctets(String texte) {
        return texte.getBytes(StandardCharsets.UTF_8);
    }

    static String enTexte(byte[] octets) {
        return new String(octets, StandardCharsets.UTF_8);
    }
}
