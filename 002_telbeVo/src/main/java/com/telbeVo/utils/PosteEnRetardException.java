package com.telbeVo.utils;

import java.util.List;

/**
 * Signale que le poste est en retard sur la base et liste les versions en avance.
 */
public class PosteEnRetardException extends MigrationException {

    /**
     * Transient: this list is not serialized and is null after deserialization.
     */
    private final transient List<Integer> versionsEnAvance;

    public PosteEnRetardException(String message, List<Integer> versionsEnAvance) {
        super(message);
        // Immutable copy; a null list or null element throws NullPointerException.
        this.versionsEnAvance = List.copyOf(versionsEnAvance);
    }

    public List<Integer> versionsEnAvance() {
        return versionsEnAvance;
    }
}
