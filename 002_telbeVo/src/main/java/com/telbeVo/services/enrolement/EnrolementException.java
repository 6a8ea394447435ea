package com.telbeVo.services.enrolement;

import com.telbeVo.exceptions.ServiceException;

/**
 * Raccordement d'un poste impossible, avec un message prévu pour l'écran.
 */
public class EnrolementException extends ServiceException {

    /**
     * The message is shown to the user as it is, so it must stay readable.
     */
    public EnrolementException(String message) {
        super(message);
    }

    public EnrolementException(String message, Throwable cause) {
        super(message, cause);
    }
}
