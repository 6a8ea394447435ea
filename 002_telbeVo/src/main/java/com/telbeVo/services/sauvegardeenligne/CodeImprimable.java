package com.telbeVo.services.sauvegardeenligne;

import com.telbeVo.langues.Messages;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;
import java.util.Locale;

/**
 * Code de récupération tenant sur une feuille de papier.
 *
 * <p>La clé est encodée pour la lecture humaine :
 * <ul>
 *   <li>un alphabet en base 32 sans <tt>I</tt>, <tt>L</tt>, <tt>O</tt> ni <tt>U</tt> ;</li>
 *   <li>des groupes de quatre séparés par des tirets ;</li>
 *   <li>quatre symboles de contrôle, pour refuser un code mal recopié plutôt que de produire
 *       des octets faux en silence.</li>
 * </ul>
 *
 * @see CleSauvegardeEcole
 */
public final class CodeImprimable {

    /** Sans I, L, O, U, que la lecture confond. */
    private static final char[] ALPHABET = "0123456789ABCDEFGHJKMNPQRSTVWXYZ".toCharArray();

    /** 32 symboles : chacun porte exactement 5 bits. */
    private static final int BITS_PAR_SYMBOLE = 5;

    private static final int TAILLE_GROUPE = 4;

    /** Symboles de contrôle ajoutés après la clé, tirés de son condensat SHA-256. */
    private static final int SYMBOLES_DE_CONTROLE = 4;

    private CodeImprimable() {
    }

    /**
     * Encode une clé en code à imprimer.
     *
     * @param cle la clé brute
     * @return code groupé par blocs de quatre, contrôles inclus
     */
    public static String encoder(byte[] cle) {
        // For a 32-byte key, 256 bits give 52 key symbols. The 4-byte checksum gives 7 symbols, of
        // which only the first 4 are kept: 56 symbols in all.
        StringBuilder symboles = new StringBuilder(enBase32(cle));
        symboles.append(enBase32(sommeDeControle(cle)), 0, SYMBOLES_DE_CONTROLE);

        StringBuilder sortie = new StringBuilder();
        for (int i = 0; i < symboles.length(); i++) {
            // A dash goes before every fourth symbol except the first, so 56 symbols print as 14
            // groups with 13 dashes, 69 characters.
            if (i > 0 && i % TAILLE_GROUPE == 0) {
                sortie.append('-');
            }
            sortie.append(symboles.charAt(i));
        }
        return sortie.toString();
    }

    /**
     * Décode un code imprimé en clé.
     *
     * @param code           code tel que recopié, espaces et tirets tolérés, casse indifférente
     * @param tailleAttendue longueur du secret en octets
     * @return la clé
     * @throws IllegalArgumentException code absent, de mauvaise longueur, contenant un symbole hors
     *                                   alphabet ou dont la somme de contrôle ne correspond pas
     */
    public static byte[] decoder(String code, int tailleAttendue) {
        String nettoye = nettoyer(code);

        // The length is checked before decoding, so depuisBase32 always receives exactly
        // symbolesPour(tailleAttendue) symbols; 32 bytes expect 56.
        int symbolesAttendus = symbolesPour(tailleAttendue) + SYMBOLES_DE_CONTROLE;
        if (nettoye.length() != symbolesAttendus) {
            throw new IllegalArgumentException(Messages.texte("service.codeSauvegarde.longueurInvalide",
                    nettoye.length(), symbolesAttendus));
        }

        // 52 symbols carry 260 bits. The 4 bits past 256 are dropped, so codes that differ only in
        // those bits of the 52nd symbol decode to the same key.
        byte[] cle = depuisBase32(nettoye.substring(0, symbolesPour(tailleAttendue)), tailleAttendue);

        // The checksum is recomputed from the decoded key. Its 4 symbols hold 20 bits, so a random
        // miscopy passes about once in 1,048,576 tries.
        String controleAttendu = enBase32(sommeDeControle(cle))
                .substring(0, SYMBOLES_DE_CONTROLE);
        String controleFourni = nettoye.substring(nettoye.length() - SYMBOLES_DE_CONTROLE);
        if (!controleAttendu.equals(controleFourni)) {
            throw new IllegalArgumentException(Messages.texte("service.codeSauvegarde.sommeDeControle"));
        }
        return cle;
    }

    /**
     * Normalise le code recopié.
     *
     * <p>Majuscules d'abord, puis les lettres confondables : <tt>I</tt> et <tt>L</tt> se lisent
     * <tt>1</tt>, <tt>O</tt> se lit <tt>0</tt>. Les séparateurs sont retirés.
     */
    private static String nettoyer(String code) {
        if (code == null) {
            throw new IllegalArgumentException(Messages.texte("service.codeSauvegarde.absent"));
        }
        StringBuilder sortie = new StringBuilder();
        // Locale.ROOT keeps upper-casing independent of the default locale, so a typed "i" always
        // becomes "I".
        for (char brut : code.toUpperCase(Locale.ROOT).toCharArray()) {
            char c = switch (brut) {
                // This runs after upper-casing, so "i", "l" and "o" are accepted too. U has no
                // mapping and is refused as a foreign character. Example: "ab-cd" becomes "ABCD".
                case 'I', 'L' -> '1';
                case 'O' -> '0';
                default -> brut;
            };
            if (valeurDe(c) >= 0) {
                sortie.append(c);
            } else if (!estSeparateur(c)) {
                // Tout caractère ni de l'alphabet ni séparateur est une faute à signaler.
                throw new IllegalArgumentException(Messages.texte("service.codeSauvegarde.caractereEtranger", brut));
            }
        }
        return sortie.toString();
    }

    private static boolean estSeparateur(char c) {
        return c == '-' || c == ' ' || c == '\t' || c == '\n' || c == '\r';
    }

    private static int valeurDe(char c) {
        // The index in ALPHABET is the symbol's 5-bit value; -1 marks a character outside the
        // alphabet.
        for (int i = 0; i < ALPHABET.length; i++) {
            if (ALPHABET[i] == c) {
                return i;
            }
        }
        return -1;
    }

    /** Nombre de symboles nécessaires pour porter {@code octets} octets, complément compris. */
    private static int symbolesPour(int octets) {
        // Arrondi vers le haut : les bits de complément sont portés par le dernier symbole et ne
        // sont pas récupérés au décodage.
        return (octets * 8 + BITS_PAR_SYMBOLE - 1) / BITS_PAR_SYMBOLE;
    }

    /** Encodage en base 32 sur l'alphabet ci-dessus. */
    private static String enBase32(byte[] donnees) {
        StringBuilder sortie = new StringBuilder();
        int accumulateur = 0;
        int bitsDisponibles = 0;
        for (byte octet : donnees) {
            // Only the low bits of the accumulator are read, so older bits shifted out of the int
            // do no harm; at most 12 bits are pending at once.
            accumulateur = (accumulateur << 8) | (octet & 0xFF);
            bitsDisponibles += 8;
            while (bitsDisponibles >= BITS_PAR_SYMBOLE) {
                bitsDisponibles -= BITS_PAR_SYMBOLE;
                sortie.append(ALPHABET[(accumulateur >>> bitsDisponibles) & 0b11111]);
            }
        }
        if (bitsDisponibles > 0) {
            // Leftover bits are padded with zeros on the right. One byte gives two symbols, the
            // second holding 3 data bits and 2 zero bits.
            sortie.append(ALPHABET[(accumulateur << (BITS_PAR_SYMBOLE - bitsDisponibles)) & 0b11111]);
        }
        return sortie.toString();
    }

    private static byte[] depuisBase32(String symboles, int tailleAttendue) {
        byte[] sortie = new byte[tailleAttendue];
        int accumulateur = 0;
        int bitsDisponibles = 0;
        int ecrits = 0;
        for (char c : symboles.toCharArray()) {
            // This runs only after nettoyer, so valeurDe never returns -1 here.
            accumulateur = (accumulateur << BITS_PAR_SYMBOLE) | valeurDe(c);
            bitsDisponibles += BITS_PAR_SYMBOLE;
            if (bitsDisponibles >= 8) {
                bitsDisponibles -= 8;
                // The guard drops any bits that would form a byte beyond tailleAttendue.
                if (ecrits < sortie.length) {
                    sortie[ecrits++] = (byte) ((accumulateur >>> bitsDisponibles) & 0xFF);
                }
            }
        }
        return sortie;
    }

    /**
     * Somme de contrôle tronquée : les quatre premiers octets du SHA-256 de la clé.
     *
     * <p>Elle ne protège pas contre un adversaire ; elle sert à refuser un code recopié de travers.
     */
    private static byte[] sommeDeControle(byte[] cle) {
        try {
            byte[] condensat = MessageDigest.getInstance("SHA-256").digest(cle);
            // Four of the 32 digest bytes are kept. Both encoder and decoder then cut the 7
            // symbols these give down to 4.
            return Arrays.copyOf(condensat, 4);
        } catch (NoSuchAlgorithmException e) {
            // SHA-256 fait partie des algorithmes que toute JVM doit fournir.
            throw new IllegalStateException("SHA-256 indisponible sur cette JVM.", e);
        }
    }

    /** Alphabet des codes, pour vérification. */
    static String alphabet() {
        return new String(ALPHABET).intern();
    }

    /** Consigne portée sur la feuille, avec le code. */
    public static String consigneDeConservation() {
        // A text block ends its lines with "\n"; these are turned into the platform's line
        // separator for the printed sheet.
        return """
                CLE DE SAUVEGARDE — A CONSERVER HORS DE L'ORDINATEUR

                Ce code permet de restaurer vos sauvegardes en ligne. Il n'est
                stocké nulle part ailleurs que sur le poste serveur de votre
                établissement : si ce poste est volé, détruit ou chiffré par un
                rançongiciel, ce papier est le seul moyen de retrouver vos
                données par vous-même.

                Rangez-le hors de l'établissement, ou dans un coffre.
                Ne le photographiez pas, ne l'envoyez pas par messagerie.
                """.replace("\n", System.lineSeparator());
    }

    /** Document prêt à imprimer : consigne d'abord, code ensuite, en UTF-8. */
    public static byte[] documentAImprimer(String code) {
        String texte = consigneDeConservation()
                + System.lineSeparator()
                + code
                + System.lineSeparator();
        // UTF-8 is needed because the notice holds a dash and accented letters outside ASCII.
        return texte.getBytes(StandardCharsets.UTF_8);
    }
}
