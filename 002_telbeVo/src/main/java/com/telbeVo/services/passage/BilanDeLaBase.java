package com.telbeVo.services.passage;

import com.telbeVo.dao.daoImpl.UtilisateurDAOImpl;

import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Les chiffres de la base du poste : ses comptes, pour s'assurer que
 * l'édition en ligne repart avec les mêmes chiffres, et ses garde-fous
 * (compteur de reçus) pour refuser un passage qui produirait un reçu en double.
 *
 * @param versionSchema           version du schéma du poste ({@code MAX(version)} de
 *                                {@code schema_version})
 * @param eleves                  élèves actifs
 * @param inscriptions            inscriptions actives
 * @param paiements               paiements actifs
 * @param encaisseParAnnee        somme des paiements par année scolaire,
 *                                dans l'ordre chronologique des années
 * @param comptesActifs           comptes encore en service (tous rôles confondus)
 * @param administrateursActifs   comptes actifs ayant le rôle administrateur
 * @param compteurDesRecus        position du compteur des reçus
 * @param plusGrandRecuEmis       plus haut numéro déjà sorti sur un reçu
 */
public record BilanDeLaBase(
        int versionSchema,
        long eleves,
        long inscriptions,
        long paiements,
        List<EncaisseParAnnee> encaisseParAnnee,
        long comptesActifs,
        long administrateursActifs,
        long compteurDesRecus,
        long plusGrandRecuEmis) {

    /**
     * La somme encaissée au titre d'une année scolaire. {@link #memeSomme}
     * compare les montants par valeur, sans tenir compte de leur échelle.
     */
    public record EncaisseParAnnee(String annee, BigDecimal montant) {

        /**
         * compareTo ignores scale, so 100.0 and 100.00 match here although BigDecimal.equals would
         * tell them apart. Two null amounts match; a single null does not.
         */
        boolean memeSomme(EncaisseParAnnee autre) {
            return Objects.equals(annee, autre.annee)
                    && (montant == null
                    ? autre.montant == null
                    : autre.montant != null && montant.compareTo(autre.montant) == 0);
        }
    }

    // forme de référence d'un reçu : PAY-<année>-<séquence>
    private static final Pattern REFERENCE_DE_RECU = Pattern.compile("^PAY-\\d{4}-(\\d+)$");

    public BilanDeLaBase {
        // Makes the list unmodifiable. A null list or a null entry fails here with
        // NullPointerException.
        encaisseParAnnee = List.copyOf(encaisseParAnnee);
    }

    /** Relève le bilan depuis une connexion du poste. */
    public static BilanDeLaBase lire(Connection base) throws SQLException {
        // Arguments must follow the order of the record components. COALESCE turns an empty table
        // or a missing counter into 0.
        return new BilanDeLaBase(
                (int) nombre(base, "SELECT COALESCE(MAX(version), 0) FROM schema_version"),
                nombre(base, "SELECT COUNT(*) FROM eleve WHERE supprime = FALSE"),
                nombre(base, "SELECT COUNT(*) FROM inscription WHERE supprime = FALSE"),
                nombre(base, "SELECT COUNT(*) FROM paiement WHERE supprime = FALSE"),
                encaisseParAnnee(base),
                comptes(base, false),
                comptes(base, true),
                nombre(base, "SELECT COALESCE(MAX(valeur), 0) FROM compteurs WHERE nom_compteur = 'PAIEMENT'"),
                plusGrandRecuEmis(base));
    }

    /**
     * Pourquoi ce poste ne peut pas passer en ligne en l'état — la liste
     * est vide quand il le peut. Seul cas : un compteur de reçus en retard
     * sur le plus grand reçu déjà émis.
     */
    public List<String> empechements() {
        List<String> empechements = new ArrayList<>();
        // Example: a counter at 41 with PAY-2024-42 already issued blocks the passage; a counter
        // at 42 passes.
        if (compteurDesRecus < plusGrandRecuEmis) {
            empechements.add("Le compteur des reçus (" + compteurDesRecus
                    + ") est en retard sur le plus grand reçu déjà émis ("
                    + plusGrandRecuEmis + ") : le prochain reçu en doublerait un.");
        }
        return List.copyOf(empechements);
    }

    /** Vrai quand les deux bilans portent les mêmes chiffres, version du schéma mise à part. */
    public boolean memesChiffresQue(BilanDeLaBase autre) {
        // versionSchema is left out, so bases on different schema versions can still match. A null
        // bilan never matches.
        if (autre == null
                || eleves != autre.eleves
                || inscriptions != autre.inscriptions
                || paiements != autre.paiements
                || comptesActifs != autre.comptesActifs
                || administrateursActifs != autre.administrateursActifs
                || compteurDesRecus != autre.compteurDesRecus
                || plusGrandRecuEmis != autre.plusGrandRecuEmis
                || encaisseParAnnee.size() != autre.encaisseParAnnee.size()) {
            return false;
        }
        // les deux listes sont triées par année : elles se comparent rang par rang.
        for (int i = 0; i < encaisseParAnnee.size(); i++) {
            // The same years in a different order count as different.
            if (!encaisseParAnnee.get(i).memeSomme(autre.encaisseParAnnee.get(i))) {
                return false;
            }
        }
        return true;
    }

    /** Les écueils qui ne s'opposent pas au passage mais méritent une pause. */
    public List<String> avertissements() {
        List<String> avertissements = new ArrayList<>();
        if (administrateursActifs == 0) {
            avertissements.add("Aucun compte administrateur actif : personne ne pourra régler l'école en ligne.");
        }
        if (eleves == 0) {
            avertissements.add("Aucun élève : est-ce bien la sauvegarde de cette école ?");
        }
        return List.copyOf(avertissements);
    }

    private static List<EncaisseParAnnee> encaisseParAnnee(Connection base) throws SQLException {
        List<EncaisseParAnnee> annees = new ArrayList<>();
        // Grouping by a.id keeps two years that share a libelle apart. a.id also breaks ties
        // between equal start dates, so the order stays stable.
        try (PreparedStatement requete = base.prepareStatement(
                "SELECT a.libelle, SUM(p.montant) FROM paiement p "
                        + "JOIN inscription i ON p.idInscription = i.id "
                        + "JOIN anneescolaire a ON a.id = i.idAnnee "
                        + "GROUP BY a.id, a.libelle, a.dateDebut ORDER BY a.dateDebut, a.id");
             ResultSet resultat = requete.executeQuery()) {
            while (resultat.next()) {
                annees.add(new EncaisseParAnnee(resultat.getString(1), resultat.getBigDecimal(2)));
            }
        }
        return annees;
    }

    private static long comptes(Connection base, boolean administrateursSeulement) throws SQLException {
        long nombre = 0;
        try (PreparedStatement requete =
                     base.prepareStatement("SELECT role FROM utilisateur WHERE actif = TRUE");
             ResultSet resultat = requete.executeQuery()) {
            while (resultat.next()) {
                // Roles are decoded by desserialiserRoles, so the filtering happens here rather
                // than in SQL. With false, every active account counts.
                if (!administrateursSeulement
                        || UtilisateurDAOImpl.desserialiserRoles(resultat.getString(1)).contains("ADMIN")) {
                    nombre++;
                }
            }
        }
        return nombre;
    }

    private static long plusGrandRecuEmis(Connection base) throws SQLException {
        long plusGrand = 0;
        // LIKE only narrows the rows; numeroDuRecu still checks the full form. Payments are not
        // filtered on supprime. With no valid reference the result is 0.
        try (PreparedStatement requete = base.prepareStatement(
                "SELECT reference FROM paiement WHERE reference LIKE 'PAY-%'");
             ResultSet resultat = requete.executeQuery()) {
            while (resultat.next()) {
                plusGrand = Math.max(plusGrand, numeroDuRecu(resultat.getString(1)));
            }
        }
        return plusGrand;
    }

    /** Le numéro séquentiel d'une référence de reçu, {@code 0} si elle n'en est pas une. */
    static long numeroDuRecu(String reference) {
        if (reference == null) {
            return 0;
        }
        // Example: " PAY-2024-0042 " gives 42, while "PAY-24-7" and "PAY-2024-" give 0.
        Matcher forme = REFERENCE_DE_RECU.matcher(reference.strip());
        if (!forme.matches()) {
            return 0;
        }
        try {
            // A sequence with more digits than a long holds gives 0 rather than an error.
            return Long.parseLong(forme.group(1));
        } catch (NumberFormatException tropLong) {
            return 0;
        }
    }

    private static long nombre(Connection base, String sql) throws SQLException {
        try (PreparedStatement requete = base.prepareStatement(sql);
             ResultSet resultat = requete.executeQuery()) {
            // No row gives 0.
            return resultat.next() ? resultat.getLong(1) : 0;
        }
    }
}
