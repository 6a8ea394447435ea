package com.telbeVo.services.planification.resultat;

import java.util.List;
import java.util.Objects;

/**
 * Cause vérifiable d'une infaisabilité avant la recherche exhaustive.
 *
 * @param code classe technique du problème (F1-F7)
 * @param message code stable du message détaillé ; le message final est formaté et résolu
 *                par l'interface
 * @param arguments valeurs structurées injectées dans le message détaillé
 */
public record ProblemeFaisabilite(
    CodeFaisabilite code,
    MessageDiagnostic message,
    List<Object> arguments
) {

    /**
     * List.copyOf rejects null elements and detaches the record from the caller's list. Nothing
     * checks that message matches code.
     */
    public ProblemeFaisabilite {
        Objects.requireNonNull(code, "code");
        Objects.requireNonNull(message, "message");
        Objects.requireNonNull(arguments, "arguments");
        arguments = List.copyOf(arguments);
    }

    public ProblemeFaisabilite(CodeFaisabilite code, MessageDiagnostic message) {
        this(code, message, List.of());
    }

    /**
     * A new array on every call; writes to it never reach arguments.
     */
    public Object[] valeurs() {
        return arguments.toArray();
    }
}
