package com.telbeVo.services;

import com.telbeVo.exceptions.ServiceException;
import com.telbeVo.langues.Messages;
import com.telbeVo.services.sauvegardeenligne.CodeImprimable;

import java.security.SecureRandom;

/**
 * Code de récupération imprimable : {@link #OCTETS} octets aléatoires encodés par
 * {@link CodeImprimable}.
 */
public final class CodeDeRecuperation {

    /**
     * tirer and canonique share this length, so a code is always decoded with the same byte count
     * it was drawn with.
     */
    static final int OCTETS = 10;

    private CodeDeRecuperation() { }

    static String tirer(SecureRandom hasard) {
        byte[] octets = new byte[OCTETS];
        hasard.nextBytes(octets);
        return CodeImprimable.encoder(octets);
    }

    /**
     * Décode-puis-réencode la saisie pour en obtenir la forme canonique ; une saisie illisible
     * lève une {@link ServiceException}.
     */
    static String canonique(String saisi) {
        try {
            // A decoding failure surfaces as a ServiceException, and the decoding exception is
            // kept as its cause.
            return CodeImprimable.encoder(CodeImprimable.decoder(saisi, OCTETS));
        } catch (IllegalArgumentException e) {
            throw new ServiceException(Messages.texte("service.codeRecuperation.malRecopie"), e);
        }
    }
}
