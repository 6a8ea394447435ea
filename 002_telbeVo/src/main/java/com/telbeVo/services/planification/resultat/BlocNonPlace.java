package com.telbeVo.services.planification.resultat;

import java.util.List;
import java.util.Objects;

/**
 * Point où le placement a buté, avec le motif lisible par l'administrateur.
 *
 * @param motif code stable du motif
 * @param arguments valeurs structurées injectées dans le message final
 */
public record BlocNonPlace(
    int idEnseignement,
    String nomMatiere,
    int idClasse,
    String nomClasse,
    MessageDiagnostic motif,
    List<Object> arguments
) {

    /**
     * Only the ids go unchecked. A null element makes List.copyOf throw, and the copy keeps later
     * changes to the caller's list out of the record.
     */
    public BlocNonPlace {
        Objects.requireNonNull(nomMatiere, "nomMatiere");
        Objects.requireNonNull(nomClasse, "nomClasse");
        Objects.requireNonNull(motif, "motif");
        Objects.requireNonNull(arguments, "arguments");
        arguments = List.copyOf(arguments);
    }

    public BlocNonPlace(int idEnseignement, String nomMatiere, int idClasse, String nomClasse,
            MessageDiagnostic motif) {
        this(idEnseignement, nomMatiere, idClasse, nomClasse, motif, List.of());
    }

    /**
     * Returns a fresh array on each call, suited to varargs formatting; changing it leaves the
     * record unchanged.
     */
    public Object[] valeurs() {
        return arguments.toArray();
    }
}
