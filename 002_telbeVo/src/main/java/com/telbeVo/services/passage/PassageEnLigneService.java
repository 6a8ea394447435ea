package com.telbeVo.services.passage;

import com.telbeVo.exceptions.ServiceException;
import com.telbeVo.langues.Messages;
import com.telbeVo.services.AuditService;
import com.telbeVo.services.SauvegardeService;
import com.telbeVo.utils.DBConnexion;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.SQLException;
import java.time.Clock;
import java.time.LocalDateTime;
import java.util.Comparator;
import java.util.stream.Stream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * L'orchestration du passage :
 * <ol>
 *   <li>relever le bilan de la base du poste et refuser s'il y a un empêchement ;</li>
 *   <li>envoyer une copie à l'édition, qui rend ses propres chiffres ;</li>
 *   <li>exiger que les deux bilans portent les mêmes chiffres ;</li>
 *   <li>demander la bascule à l'édition ;</li>
 *   <li>écrire la mention dans la base du poste et journaliser.</li>
 * </ol>
 *
 * <p>Les collaborateurs réels ({@link SauvegardeService}, {@link DBConnexion})
 * ne sont branchés que par le constructeur sans argument ; l'orchestration les
 * reçoit par {@link Copieur} et {@link BaseDuPoste}.
 */
public class PassageEnLigneService {

    private static final Logger logger = LoggerFactory.getLogger(PassageEnLigneService.class);

    /** Écrit la copie de l'école dans un dossier et rend le chemin de l'archive. */
    @FunctionalInterface
    public interface Copieur {
        Path copier(Path dossier) throws IOException;
    }

    /** Ce que l'orchestration lit et écrit sur la base du poste. */
    public interface BaseDuPoste {
        BilanDeLaBase bilan() throws SQLException;

        void ecrire(MentionDeBascule mention) throws SQLException;
    }

    /** Le bilan du poste et ce que l'édition a reçu. */
    public record ResultatCopie(BilanDeLaBase duPoste, ClientPassageEnLigne.CopieRecue recue) {

        /** Vrai quand la copie reçue porte les mêmes chiffres que le poste. */
        public boolean memesChiffres() {
            return duPoste.memesChiffresQue(recue.bilan());
        }
    }

    static final BaseDuPoste BASE_DU_POSTE = new BaseDuPoste() {
        @Override
        public BilanDeLaBase bilan() throws SQLException {
            try (Connection connexion = DBConnexion.getConnection()) {
                return BilanDeLaBase.lire(connexion);
            }
        }

        @Override
        public void ecrire(MentionDeBascule mention) throws SQLException {
            try (Connection connexion = DBConnexion.getConnection()) {
                mention.ecrire(connexion);
            }
        }
    };

    private final Copieur copieur;
    private final ClientPassageEnLigne client;
    private final BaseDuPoste base;
    private final Clock horloge;

    public PassageEnLigneService() {
        // The address is read once, when the service is built. A later configuration change needs
        // a new service.
        this(new SauvegardeService()::sauvegarder,
                new ClientPassageEnLigne(AdresseEnLigne.lire()),
                BASE_DU_POSTE,
                Clock.systemDefaultZone());
    }

    public PassageEnLigneService(Copieur copieur, ClientPassageEnLigne client, BaseDuPoste base, Clock horloge) {
        this.copieur = copieur;
        this.client = client;
        this.base = base;
        this.horloge = horloge;
    }

    public String adresse() {
        return client.adresse();
    }

    /**
     * Envoie une copie sans basculer. Les deux bilans sont rendus pour que la
     * vue puisse les comparer.
     */
    public ResultatCopie envoyerUneCopie(String code) throws IOException {
        // Cheap local checks come first, so a blank code or a school already online never triggers
        // a copy or an upload.
        String codeLu = exigerUnCode(code);
        exigerPasEncoreEnLigne();
        BilanDeLaBase duPoste = bilanDuPoste();
        // No comparison here: the caller judges memesChiffres().
        return new ResultatCopie(duPoste, envoyer(codeLu));
    }

    /**
     * Envoie une copie, vérifie les chiffres, bascule l'école et inscrit la
     * mention localement. Rend la mention.
     */
    public MentionDeBascule basculer(String code) throws IOException {
        String codeLu = exigerUnCode(code);
        exigerPasEncoreEnLigne();

        BilanDeLaBase duPoste = bilanDuPoste();
        ClientPassageEnLigne.CopieRecue recue = envoyer(codeLu);
        // The check runs before the switch request, so a copy with different figures never leads
        // to a switch.
        if (!duPoste.memesChiffresQue(recue.bilan())) {
            throw new ServiceException(Messages.texte("enligne.passage.bilansDifferents"));
        }

        ClientPassageEnLigne.BasculeFaite faite = client.basculer(codeLu, duPoste);

        MentionDeBascule mention =
                new MentionDeBascule(faite.ecole(), faite.nomEcole(), faite.adresse(), LocalDateTime.now(horloge));
        // Retained before the write so that, even if the write fails, mention() reports the switch
        // until its next re-read of the base.
        BasculeEnLigne.retenir(mention);
        ecrireLaMention(mention);

        // Reached only if the mention was written, since ecrireLaMention throws otherwise.
        AuditService.journaliser("ECOLE_PASSEE_EN_LIGNE", null, null,
                "L'école est passée en ligne, à l'adresse " + mention.adresse() + " : saisie fermée sur ce poste.");
        logger.info("École basculée en ligne sous « {} » ({}).", mention.ecole(), mention.adresse());
        return mention;
    }

    private static String exigerUnCode(String code) {
        if (code == null || code.isBlank()) {
            throw new ServiceException(Messages.texte("service.passage.codeVide"));
        }
        return code.strip();
    }

    private static void exigerPasEncoreEnLigne() {
        // Relies on BasculeEnLigne. With no surveillance branched, mention() is empty and this
        // check passes.
        BasculeEnLigne.mention().ifPresent(mention -> {
            throw new ServiceException(Messages.texte("service.passage.dejaEnLigne", mention.adresse()));
        });
    }

    private BilanDeLaBase bilanDuPoste() {
        BilanDeLaBase bilan;
        try {
            bilan = base.bilan();
        } catch (SQLException illisible) {
            throw new ServiceException(Messages.texte("service.passage.bilanIllisible"), illisible);
        }
        // Any empechement gives the counter message, since it is the only one BilanDeLaBase
        // raises. The details go to the log.
        if (!bilan.empechements().isEmpty()) {
            logger.warn("Passage en ligne refusé sur le poste : {}", bilan.empechements());
            throw new ServiceException(Messages.texte("service.passage.compteurEnRetard"));
        }
        return bilan;
    }

    /** Copie dans un dossier temporaire, téléversement, effacement du dossier. */
    private ClientPassageEnLigne.CopieRecue envoyer(String code) throws IOException {
        Path dossier = Files.createTempDirectory("gestionEcole_passage_");
        try {
            // The folder is removed whether copying or uploading succeeds or fails.
            return client.envoyerUneCopie(code, copieur.copier(dossier));
        } finally {
            effacer(dossier);
        }
    }

    private void ecrireLaMention(MentionDeBascule mention) {
        try {
            base.ecrire(mention);
        } catch (SQLException | RuntimeException refusee) {
            // l'école est déjà en ligne mais la base du poste l'ignore : le signaler.
            logger.error("Bascule faite en ligne, mention non écrite dans la base du poste.", refusee);
            throw new ServiceException(Messages.texte("service.passage.mentionNonEcrite", mention.adresse()), refusee);
        }
    }

    private static void effacer(Path dossier) {
        try (Stream<Path> contenu = Files.walk(dossier)) {
            // Reverse order puts files before their folders, since a non-empty folder cannot be
            // deleted.
            contenu.sorted(Comparator.reverseOrder()).forEach(chemin -> {
                try {
                    Files.deleteIfExists(chemin);
                } catch (IOException resiste) {
                    logger.warn("Copie temporaire non effacée : {}", chemin, resiste);
                }
            });
        } catch (IOException illisible) {
            logger.warn("Dossier de copie temporaire non parcouru : {}", dossier, illisible);
        }
    }
}
