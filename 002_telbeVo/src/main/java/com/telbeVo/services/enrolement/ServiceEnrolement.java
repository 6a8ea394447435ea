package com.telbeVo.services.enrolement;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.time.Clock;
import java.util.function.Supplier;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Reçoit une demande de raccordement et, si le code saisi sur le nouveau poste
 * est le bon, lui confie les informations de connexion à la base.
 *
 * <p>Un fil démon attend les connexions sur le port d'accueil et les sert
 * l'une après l'autre. Chaque demandeur reçoit son propre canal chiffré.
 *
 * <p>Chaque tentative est journalisée côté récepteur.
 */
public final class ServiceEnrolement implements AutoCloseable {

    private static final Logger logger =
            LoggerFactory.getLogger(ServiceEnrolement.class);

    /** Délai laissé pour saisir le code, en millisecondes. */
    static final int DELAI_SAISIE_MS = 120_000;

    private final CodeEnrolement code;
    private final Supplier<ParametresEnrolement> parametres;
    private final Clock horloge;
    private final Observateur observateur;
    private final ServerSocket ecoute;
    private final Thread fil;
    private volatile boolean ferme;

    private ServiceEnrolement(
            CodeEnrolement code, Supplier<ParametresEnrolement> parametres,
            Clock horloge, Observateur observateur, ServerSocket ecoute) {
        this.code = code;
        this.parametres = parametres;
        this.horloge = horloge;
        this.observateur = observateur;
        this.ecoute = ecoute;
        this.fil = new Thread(this::boucleDAcceptation, "enrolement-ecoute");
        this.fil.setDaemon(true);
    }

    /** Démarre l'écoute sur le port d'accueil du protocole. */
    public static ServiceEnrolement demarrer(
            CodeEnrolement code, Supplier<ParametresEnrolement> parametres,
            Clock horloge, Observateur observateur) {
        return demarrer(code, parametres, horloge, observateur, ProtocoleEnrolement.PORT);
    }

    /**
     * Variante au port choisi.
     *
     * @throws EnrolementException si ce poste ne peut pas se mettre en
     *     attente sur ce port
     */
    public static ServiceEnrolement demarrer(
            CodeEnrolement code, Supplier<ParametresEnrolement> parametres,
            Clock horloge, Observateur observateur, int port) {
        ServerSocket ecoute;
        try {
            ecoute = new ServerSocket(port);
        } catch (IOException e) {
            throw new EnrolementException("""
                    Ce poste ne peut pas se mettre en attente d'un nouveau \
                    poste pour l'instant. Fermez la fenêtre « Ajouter un \
                    poste » si elle est déjà ouverte, puis réessayez.""", e);
        }
        ServiceEnrolement service =
                new ServiceEnrolement(code, parametres, horloge, observateur, ecoute);
        service.fil.start();
        return service;
    }

    /** Le port effectivement écouté. */
    public int port() {
        return ecoute.getLocalPort();
    }

    private void boucleDAcceptation() {
        while (!ferme) {
            try (Socket demandeur = ecoute.accept()) {
                servir(demandeur);
            } catch (IOException e) {
                if (!ferme) {
                    logger.warn("Une demande de raccordement s'est interrompue.", e);
                }
            } catch (RuntimeException e) {
                // Une demande qui échoue n'arrête pas l'écoute.
                logger.warn("Une demande de raccordement a échoué.", e);
            }
        }
    }

    // L'échange suit les étapes d'un protocole à dérouler dans l'ordre.
    @SuppressWarnings("squid:S3776")
    void servir(Socket demandeur) throws IOException {
        demandeur.setSoTimeout(ProtocoleEnrolement.DELAI_ATTENTE_MS);
        InputStream entree = demandeur.getInputStream();
        OutputStream sortie = demandeur.getOutputStream();

        CanalEnrolement canal = CanalEnrolement.ouvrir();
        canal.etablir(ProtocoleEnrolement.lire(entree));
        ProtocoleEnrolement.ecrire(sortie, canal.clePubliqueEncodee());

        observateur.postePresente(canal.motDeVerification());

        demandeur.setSoTimeout(DELAI_SAISIE_MS);
        String demande = ProtocoleEnrolement.enTexte(
                canal.dechiffrer(ProtocoleEnrolement.lire(entree)));
        if (!demande.startsWith(ProtocoleEnrolement.PREFIXE_CODE)) {
            refuser(canal, sortie, "Ce poste n'a pas demandé de raccordement.");
            return;
        }
        String propose = demande.substring(ProtocoleEnrolement.PREFIXE_CODE.length())
                .strip();

        switch (code.verifier(propose, horloge)) {
            case ACCEPTE -> accepter(canal, sortie);
            case REFUSE -> refuser(canal, sortie, "Le code saisi n'est pas le bon. "
                    + "Il reste " + code.tentativesRestantes() + " essai"
                    + (code.tentativesRestantes() > 1 ? "s" : "") + ".");
            case EPUISE -> refuser(canal, sortie,
                    "Trop d'essais. Fermez cette fenêtre et demandez un nouveau code.");
            case EXPIRE -> refuser(canal, sortie,
                    "Ce code n'est plus valable. Demandez-en un nouveau.");
        }
    }

    private void accepter(CanalEnrolement canal, OutputStream sortie) throws IOException {
        ParametresEnrolement aRemettre = parametres.get();
        byte[] corps = ProtocoleEnrolement.enOctets(
                ProtocoleEnrolement.REPONSE_ACCEPTE + "\n");
        byte[] contenu = aRemettre.serialiser();
        byte[] message = new byte[corps.length + contenu.length];
        System.arraycopy(corps, 0, message, 0, corps.length);
        System.arraycopy(contenu, 0, message, corps.length, contenu.length);

        ProtocoleEnrolement.ecrire(sortie, canal.chiffrer(message));
        logger.info("Un poste a été raccordé : {}", aRemettre);
        observateur.posteRaccorde();
    }

    private void refuser(CanalEnrolement canal, OutputStream sortie, String motif)
            throws IOException {
        ProtocoleEnrolement.ecrire(sortie, canal.chiffrer(
                ProtocoleEnrolement.enOctets(ProtocoleEnrolement.REPONSE_REFUS + "\n" + motif)));
        logger.info("Demande de raccordement refusée : {}", motif);
        observateur.demandeRefusee(motif);
    }

    @Override
    public void close() {
        ferme = true;
        try {
            ecoute.close();
            // Bloqué dans accept(), le fil ne rend le port qu'en sortant : un nouveau code le reprend aussitôt.
            fil.join(2_000);
        } catch (IOException e) {
            logger.debug("L'écoute d'enrôlement était déjà fermée.", e);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    /**
     * Ce qui est signalé au fil des demandes de raccordement.
     */
    public interface Observateur {

        /** Un poste s'est présenté ; le mot de vérification du canal établi. */
        void postePresente(String motDeVerification);

        /** Un poste a été raccordé. */
        void posteRaccorde();

        /** Une demande a été refusée, avec son motif. */
        void demandeRefusee(String motif);
    }
}
