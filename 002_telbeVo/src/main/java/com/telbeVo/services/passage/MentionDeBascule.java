/*
 * Maps the single row with id 1 of passage_en_ligne to a record: lire fetches it as an Optional,
 * ecrire inserts or overwrites it, and the constructor refuses any null field.
 */
package com.telbeVo.services.passage;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.time.LocalDateTime;
import java.util.Objects;
import java.util.Optional;

/**
 * La mention écrite dans {@code passage_en_ligne} — une seule ligne (id 1) par
 * base.
 */
public record MentionDeBascule(String ecole, String nomEcole, String adresse, LocalDateTime basculeLe) {

    /**
     * Every field is required, so a stored row with a null column makes lire fail with a
     * NullPointerException instead of yielding a partial mention.
     */
    public MentionDeBascule {
        Objects.requireNonNull(ecole, "ecole");
        Objects.requireNonNull(nomEcole, "nomEcole");
        Objects.requireNonNull(adresse, "adresse");
        Objects.requireNonNull(basculeLe, "basculeLe");
    }

    public static Optional<MentionDeBascule> lire(Connection base) throws SQLException {
        try (PreparedStatement requete = base.prepareStatement(
                "SELECT ecole, nom_ecole, adresse, bascule_le FROM passage_en_ligne WHERE id = 1");
             ResultSet resultat = requete.executeQuery()) {
            // No row means this base holds no mention, which is reported as empty.
            if (!resultat.next()) {
                return Optional.empty();
            }
            return Optional.of(new MentionDeBascule(
                    resultat.getString(1),
                    resultat.getString(2),
                    resultat.getString(3),
                    resultat.getTimestamp(4).toLocalDateTime()));
        }
    }

    public void ecrire(Connection base) throws SQLException {
        try (PreparedStatement requete = base.prepareStatement(
                "REPLACE INTO passage_en_ligne (id, ecole, nom_ecole, adresse, bascule_le) VALUES (1, ?, ?, ?, ?)")) {
            requete.setString(1, ecole);
            requete.setString(2, nomEcole);
            requete.setString(3, adresse);
            // Timestamp.valueOf stores the local date-time without a time zone.
            requete.setTimestamp(4, Timestamp.valueOf(basculeLe));
            requete.executeUpdate();
        }
    }
}
