package com.telbeVo.services.avis;

import com.telbeVo.exceptions.ServiceException;
import com.telbeVo.langues.Messages;

/**
 * Les règles du formulaire, vérifiées hors du réseau avant l'envoi : la note de
 * 1 à 5, le message qui ne peut être vide, et les tailles maximales du message
 * et du contact.
 */
public final class RegleDesAvis {

    public static final int NOTE_MIN = 1;
    public static final int NOTE_MAX = 5;

    /** La longueur maximale d'un message. */
    public static final int MESSAGE_MAX = 4000;

    /** La longueur maximale du contact. */
    public static final int CONTACT_MAX = 200;

    private RegleDesAvis() {
    }

    /**
     * Contrôle la saisie avant l'envoi.
     *
     * @param note    une note de 1 à 5, ou {@code null}
     * @param message le commentaire, qui ne peut être vide
     * @param contact pour la réponse, optionnel
     * @throws ServiceException si vide, trop long ou hors de l'échelle de notes
     */
    public static void exiger(Integer note, String message, String contact) {
        // Rules are checked in this order, and only the first broken one is reported.
        if (message == null || message.isBlank()) {
            throw new ServiceException(Messages.texte("service.avis.messageVide"));
        }
        // Length is measured after strip, so surrounding spaces don't count. It counts UTF-16
        // units, so a character outside the BMP counts as two.
        if (message.strip().length() > MESSAGE_MAX) {
            throw new ServiceException(Messages.texte("service.avis.messageTropLong", MESSAGE_MAX));
        }
        // A null note is allowed and skips the range check.
        if (note != null && (note < NOTE_MIN || note > NOTE_MAX)) {
            throw new ServiceException(Messages.texte("service.avis.noteHorsBornes", NOTE_MIN, NOTE_MAX));
        }
        // A null or blank contact always passes.
        if (contact != null && contact.strip().length() > CONTACT_MAX) {
            throw new ServiceException(Messages.texte("service.avis.contactTropLong", CONTACT_MAX));
        }
    }
}
