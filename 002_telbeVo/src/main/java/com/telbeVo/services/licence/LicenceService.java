package com.telbeVo.services.licence;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.telbeVo.dao.LicenceDAO;
import com.telbeVo.dao.daoImpl.LicenceDAOImpl;
import com.telbeVo.exceptions.LicenceInvalideException;
import com.telbeVo.langues.Messages;
import com.telbeVo.models.Licence;
import com.telbeVo.models.ModuleFonctionnel;

import java.nio.file.Path;
import java.time.LocalDate;
import java.time.format.DateTimeParseException;
import java.util.Base64;
import java.util.LinkedHashSet;
import java.util.Optional;
import java.util.Set;
import java.util.function.IntSupplier;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Cycle de vie d'une licence signée : lecture de la charge détachée, activation,
 * contrôle de compatibilité avec le contrat de maintenance (la version majeure
 * maximale portée par la charge) et restitution d'un objet immuable.
 */
public class LicenceService {

    private static final Logger logger = LoggerFactory.getLogger(LicenceService.class);

    /**
     * Dernier {@code formatLicence} que ce lecteur comprend. Au-delà, la
     * charge pourrait porter des champs qu'il ne sait pas lire : il la refuse.
     */
    static final int FORMAT_CHARGE_MAX_CONNU = 3;

    /** À partir duquel la charge porte son {@code kid}, et où il est exigé. */
    private static final int FORMAT_AVEC_KID = 3;

    /** Édition retenue pour les charges de format 1. */
    private static final String EDITION_FORMAT_1 = "PREMIUM";

    private static String messageSignatureRefusee() {
        return Messages.texte("service.licence.signatureRefusee");
    }

    private static String messageFormatFutur() {
        return Messages.texte("service.licence.formatFutur");
    }

    private static String messageEnregistreeIllisible() {
        return Messages.texte("service.licence.enregistreeIllisible");
    }

    private final LicenceDAO licenceDAO;
    private final IntSupplier versionMajeureCourante;
    private final VerificateurDeCharge verificateur;

    public LicenceService() {
        // The production setup uses the real DAO and the version read from the application.
        this(new LicenceDAOImpl(), VersionApplication::majeureCourante);
    }

    /** Constructeur injectable. */
    public LicenceService(LicenceDAO licenceDAO, IntSupplier versionMajeureCourante) {
        this(licenceDAO, versionMajeureCourante, VerificateurSignature::verifierEtIdentifier);
    }

    /** Constructeur injectable à fond : la vérification elle-même se substitue. */
    LicenceService(LicenceDAO licenceDAO, IntSupplier versionMajeureCourante,
                   VerificateurDeCharge verificateur) {
        this.licenceDAO = licenceDAO;
        this.versionMajeureCourante = versionMajeureCourante;
        this.verificateur = verificateur;
    }

    /**
     * Indique si une licence valide est enregistrée (active et vérifiable).
     */
    public boolean estActivee() {
        LicenceDAO.LigneLicence ligne = licenceDAO.lire();
        if (ligne == null) {
            return false;
        }
        // Any verification failure is reduced to false here, whereas chargerLicenceActive throws
        // for the same cases.
        return verifier(ligne) != null;
    }

    /**
     * Charge et vérifie la licence enregistrée.
     *
     * @return la licence active
     * @throws LicenceInvalideException si aucune licence n'est enregistrée ou
     *                                  si elle ne peut pas être vérifiée
     */
    public Licence chargerLicenceActive() {
        LicenceDAO.LigneLicence ligne = licenceDAO.lire();
        if (ligne == null) {
            throw new LicenceInvalideException(messageEnregistreeIllisible());
        }
        Licence licence = verifier(ligne);
        if (licence == null) {
            throw new LicenceInvalideException(messageEnregistreeIllisible());
        }
        return licence;
    }

    /**
     * Vérifie un fichier {@code .licence} et l'enregistre pour la machine
     * courante.
     *
     * @throws LicenceInvalideException si le fichier est mal formé, si la
     *                                  signature est invalide, si la version
     *                                  sort du contrat ou si l'écriture ne peut
     *                                  pas aboutir
     */
    public Licence activer(Path fichier) {
        AnalyseurFichierLicence.ContenuLicence contenu = AnalyseurFichierLicence.analyser(fichier);
        // Le vérificateur renvoie le kid de la clé qui a validé la signature.
        String kidUtilise = verificateur.verifier(contenu.octetsCharge(), contenu.octetsSignature(), contenu.kid());
        if (kidUtilise == null) {
            throw new LicenceInvalideException(messageSignatureRefusee());
        }
        // The JSON is parsed only after the signature is accepted, so unsigned bytes never reach
        // the parser.
        Licence licence = analyserCharge(contenu.octetsCharge(), kidUtilise);
        // The version is checked before saving, so a licence outside its contract is never stored.
        verifierCompatibiliteVersion(licence);

        // On persiste EXACTEMENT les octets signés et leur signature : la relecture
        // repasse par la même opération de vérification que le fichier d'origine.
        String chargeBase64 = Base64.getEncoder().encodeToString(contenu.octetsCharge());
        String signatureBase64 = Base64.getEncoder().encodeToString(contenu.octetsSignature());
        // A false return from enregistrer means nothing was written. This path fails with its own
        // message.
        if (!licenceDAO.enregistrer(chargeBase64, signatureBase64)) {
            throw new LicenceInvalideException(Messages.texte("service.licence.echecEnregistrement"));
        }
        logger.info("Licence {} activée pour « {} » (versions {}.x).",
                licence.idLicence(), licence.titulaire(), licence.versionMax());
        return licence;
    }

    /**
     * Contrôle la compatibilité entre la version applicative courante et le
     * contrat de maintenance porté par la licence : refus si la version courante
     * dépasse la version maximale de la licence.
     *
     * @throws LicenceInvalideException si la version courante sort du contrat
     */
    public void verifierCompatibiliteVersion(Licence licence) {
        int versionCourante = versionMajeureCourante.getAsInt();
        // -1 is the value treated as "undetermined". Any other value is compared.
        if (versionCourante == -1) {
            // Version indéterminée : le contrôle est sauté plutôt que de bloquer.
            logger.warn("Version applicative indéterminée : le contrôle du contrat de maintenance "
                    + "est sauté pour cette exécution.");
            return;
        }
        // Equality passes. With versionMax 3, version 3 runs and version 4 is refused.
        if (versionCourante > licence.versionMax()) {
            throw new LicenceInvalideException(Messages.texte("service.licence.versionHorsContrat",
                    licence.versionMax(), versionCourante));
        }
    }

    /**
     * Vérifie une preuve de licence (charge, signature et kid en Base64),
     * sans rien enregistrer.
     *
     * @return la licence décrite par la preuve, ou vide si elle est mal formée
     *         ou si sa signature est refusée
     */
    public Optional<Licence> verifierUnePreuve(PreuveLicence preuve) {
        try {
            byte[] charge = Base64.getDecoder().decode(preuve.chargeBase64());
            byte[] signature = Base64.getDecoder().decode(preuve.signatureBase64());
            String kidUtilise = verificateur.verifier(charge, signature, preuve.kid());
            if (kidUtilise == null) {
                return Optional.empty();
            }
            return Optional.of(analyserCharge(charge, kidUtilise));
        } catch (IllegalArgumentException | LicenceInvalideException refusee) {
            // Mauvais Base64, charge illisible ou signature refusée : aucune
            // preuve ; le détail ne va qu'au journal.
            logger.debug("Preuve de licence refusée.", refusee);
            return Optional.empty();
        }
    }

    /** Vérifie la licence enregistrée ; {@code null} si elle ne l'est pas. */
    private Licence verifier(LicenceDAO.LigneLicence ligne) {
        try {
            byte[] charge = Base64.getDecoder().decode(ligne.chargeBase64());
            byte[] signature = Base64.getDecoder().decode(ligne.signatureBase64());
            // The stored row keeps no kid, so verification runs with none declared. From format 3,
            // the kid inside the charge is still checked in analyserCharge.
            String kidUtilise = verificateur.verifier(charge, signature, null);
            if (kidUtilise == null) {
                return null; // licence enregistrée mais signature devenue invalide
            }
            return analyserCharge(charge, kidUtilise);
        } catch (IllegalArgumentException | LicenceInvalideException e) {
            logger.debug("Licence enregistrée illisible.", e);
            return null;
        }
    }

    /**
     * Transforme les octets SIGNÉS en objet {@link Licence} — et RIEN d'autre.
     *
     * <p>Cette méthode ne vérifie pas la signature : elle reçoit, elle
     * traduit.</p>
     */
    private Licence analyserCharge(byte[] octetsCharge, String kidUtilise) {
        try {
            JsonNode racine = new ObjectMapper().readTree(octetsCharge);
            // isInt requires a JSON integer that fits in an int, so "3" as a string or 3.0 is
            // refused.
            int formatLicence = exigerEntier(racine, "formatLicence");
            // The format is checked before any other field is read, so a future charge is refused
            // as a whole.
            if (formatLicence > FORMAT_CHARGE_MAX_CONNU) {
                // Signature valide mais champs futurs : refus plutôt que lecture partielle.
                throw new LicenceInvalideException(messageFormatFutur());
            }

            exigerKidConcordant(racine, formatLicence, kidUtilise);

            // Format 1 always gets PREMIUM, every module and no expiry, whatever else the charge
            // contains.
            boolean formatDecoupe = formatLicence >= 2;
            // Édition obligatoire à partir du format 2, PREMIUM auparavant.
            String edition = formatDecoupe ? exigerTexte(racine, "edition") : EDITION_FORMAT_1;
            // Modules lus à partir du format 2, tous ouverts auparavant.
            Set<ModuleFonctionnel> modules = formatDecoupe
                    ? exigerModules(racine)
                    : ModuleFonctionnel.tous();
            // L'échéance n'existe qu'à partir du format 2 ; les licences
            // antérieures sont perpétuelles.
            LocalDate dateExpiration = formatDecoupe ? lireDateExpiration(racine) : null;

            return new Licence(
                    formatLicence,
                    exigerTexte(racine, "idLicence"),
                    exigerTexte(racine, "titulaire"),
                    exigerTexte(racine, "dateEmission"),
                    exigerEntier(racine, "versionMax"),
                    edition,
                    modules,
                    dateExpiration,
                    kidUtilise);
        } catch (LicenceInvalideException e) {
            // Rethrown as is, so the specific message is not replaced by the generic catch below.
            throw e;
        } catch (Exception e) {
            // Signature valide mais charge illisible : défaut d'émission. La
            // cause va au journal, l'utilisateur reçoit le message de refus.
            logger.error("Charge de licence signée mais illisible : défaut d'émission probable.", e);
            // Any other failure, such as invalid JSON, ends with the same refusal the user sees
            // for a bad signature.
            throw new LicenceInvalideException(messageSignatureRefusee(), e);
        }
    }

    /**
     * À partir du format 3, le {@code kid} lu dans la charge doit être celui de
     * la clé qui a signé ; sinon la charge est refusée.
     */
    private static void exigerKidConcordant(JsonNode racine, int formatLicence, String kidUtilise) {
        if (formatLicence < FORMAT_AVEC_KID) {
            return;
        }
        String kidDeclare = exigerTexte(racine, "kid");
        // The comparison ignores case, and surrounding spaces in the charge's kid are stripped.
        if (!kidDeclare.strip().equalsIgnoreCase(kidUtilise)) {
            logger.error("Charge de licence signée mais incohérente : elle annonce la clé « {} » "
                    + "alors que « {} » l'a validée. Défaut d'émission.", kidDeclare, kidUtilise);
            throw new LicenceInvalideException(messageSignatureRefusee());
        }
    }

    private static String exigerTexte(JsonNode racine, String champ) {
        JsonNode noeud = racine.get(champ);
        if (noeud == null || !noeud.isTextual() || noeud.asText().isBlank()) {
            // Champ absent = même traitement qu'une signature invalide : une
            // charge incohérente n'a pas à être partiellement acceptée.
            throw new LicenceInvalideException(messageSignatureRefusee());
        }
        // The value is returned unstripped. Only a blank value is refused.
        return noeud.asText();
    }

    private static int exigerEntier(JsonNode racine, String champ) {
        JsonNode noeud = racine.get(champ);
        if (noeud == null || !noeud.isInt()) {
            throw new LicenceInvalideException(messageSignatureRefusee());
        }
        return noeud.asInt();
    }

    /**
     * Lit les modules ouverts par la charge.
     *
     * <p>Les noms inconnus de cette version sont ignorés, pas refusés. En
     * revanche un champ absent ou illisible, ou un prérequis manquant, rend la
     * charge incohérente.</p>
     */
    private static Set<ModuleFonctionnel> exigerModules(JsonNode racine) {
        JsonNode noeud = racine.get("modules");
        if (noeud == null || !noeud.isArray()) {
            throw new LicenceInvalideException(messageSignatureRefusee());
        }
        // The LinkedHashSet drops duplicate names and keeps their first-seen order. An empty array
        // is accepted as long as no prerequisite is missing.
        Set<ModuleFonctionnel> modules = new LinkedHashSet<>();
        for (JsonNode element : noeud) {
            if (!element.isTextual()) {
                throw new LicenceInvalideException(messageSignatureRefusee());
            }
            ModuleFonctionnel module = ModuleFonctionnel.depuisNom(element.asText());
            // null from depuisNom is treated as an unknown name.
            if (module != null) {
                modules.add(module);
            } else {
                logger.info("Module « {} » inconnu de cette version : ignoré.", element.asText());
            }
        }
        // Un prérequis manquant n'est pas un module qui se désactive : c'est
        // une charge incohérente.
        Set<ModuleFonctionnel> manquants = ModuleFonctionnel.prerequisManquants(modules);
        if (!manquants.isEmpty()) {
            logger.error("Charge de licence signée mais incohérente : modules {} exigent {}, "
                    + "absents de la charge. Défaut d'émission.", modules, manquants);
            throw new LicenceInvalideException(messageSignatureRefusee());
        }
        return modules;
    }

    /**
     * Lit l'échéance de la charge, si elle en porte une.
     *
     * <p>Elle est signée : elle ne se modifie pas en éditant le fichier.</p>
     */
    private static LocalDate lireDateExpiration(JsonNode racine) {
        JsonNode noeud = racine.get("dateExpiration");
        // An explicit JSON null is treated like a missing field: no expiry date.
        if (noeud == null || noeud.isNull()) {
            return null;
        }
        if (!noeud.isTextual()) {
            throw new LicenceInvalideException(messageSignatureRefusee());
        }
        try {
            // LocalDate.parse expects ISO yyyy-MM-dd. Surrounding spaces are trimmed first.
            return LocalDate.parse(noeud.asText().trim());
        } catch (DateTimeParseException e) {
            logger.error("Date d'expiration illisible dans une charge signée : « {} ».",
                    noeud.asText(), e);
            throw new LicenceInvalideException(messageSignatureRefusee(), e);
        }
    }

    /**
     * Vérification d'une charge signée.
     *
     * <p>La production est {@link VerificateurSignature#verifierEtIdentifier}.</p>
     *
     * @return le {@code kid} qui a signé, ou {@code null}
     */
    @FunctionalInterface
    interface VerificateurDeCharge {

        /**
         * Returns the kid of the key that validated the signature, or null if none did.
         */
        String verifier(byte[] octetsCharge, byte[] octetsSignature, String kidDeclare);
    }

}
