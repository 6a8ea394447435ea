/*
 * Runs the joining-station side of enrolment over a TCP socket. seConnecter opens the socket,
 * sends this station's public key, reads the remote key and completes the CanalEnrolement key
 * exchange, which yields the verification words. demander then sends the encrypted code on the
 * same socket and channel, reads the encrypted reply, and turns it into ParametresEnrolement or a
 * refusal. Network failures become EnrolementException with a message meant for the screen, and
 * close releases the socket.
 */
package com.telbeVo.services.enrolement;

import java.io.IOException;
import java.net.ConnectException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.nio.charset.StandardCharsets;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Le nouveau poste, de l'autre côté de la liaison : il ouvre le canal, montre
 * les mots de vérification, puis demande les paramètres contre le code saisi.
 */
public final class ClientEnrolement implements AutoCloseable {

    private static final Logger logger = LoggerFactory.getLogger(ClientEnrolement.class);

    private final Socket liaison;
    private final CanalEnrolement canal;

    private ClientEnrolement(Socket liaison, CanalEnrolement canal) {
        this.liaison = liaison;
        this.canal = canal;
    }

    /**
     * Se raccorde au poste principal, désigné par son nom ou son adresse, sur le port par défaut.
     */
    public static ClientEnrolement seConnecter(String postePrincipal) {
        // The port defaults to 3308.
        return seConnecter(postePrincipal, 3308);
    }

    public static ClientEnrolement seConnecter(String postePrincipal, int port) {
        // The socket is created before the try block so that each catch branch can close it when
        // connecting or the handshake fails.
        Socket liaison = new Socket();
        try {
            // Connecting waits at most 8000 ms. The same limit then applies to every read, so a
            // silent main station raises SocketTimeoutException instead of blocking.
            liaison.connect(new InetSocketAddress(postePrincipal, port), 8000);
            liaison.setSoTimeout(8000);

            CanalEnrolement canal = CanalEnrolement.ouvrir();
            // This station's key is written before the remote key is read. The channel can only
            // encrypt after etablir has run.
            ProtocoleEnrolement.ecrire(liaison.getOutputStream(), canal.clePubliqueEncodee());
            canal.etablir(ProtocoleEnrolement.lire(liaison.getInputStream()));
            return new ClientEnrolement(liaison, canal);

        } catch (UnknownHostException e) {
            fermerSansBruit(liaison);
            throw new EnrolementException("Aucun poste de ce nom sur le réseau de l'école.\n\n"
                    + "Vérifiez l'orthographe du nom du poste principal, ou saisissez son adresse.", e);
        } catch (ConnectException | SocketTimeoutException e) {
            fermerSansBruit(liaison);
            throw new EnrolementException("Le poste principal ne répond pas.\n\n"
                    + "Il doit être allumé, et l'écran « Ajouter un poste » doit y être ouvert, "
                    + "pour raccorder un nouveau poste.", e);
        } catch (IOException e) {
            fermerSansBruit(liaison);
            throw new EnrolementException("Le raccordement s'est interrompu. "
                    + "Reprenez-le depuis le début.", e);
        }
    }

    /** Les mots que cet écran doit afficher, à comparer avec ceux du poste principal. */
    public String motDeVerification() {
        return canal.motDeVerification();
    }

    /**
     * Envoie le code saisi et, s'il est accepté, reçoit les paramètres du réseau.
     * Un refus remonte avec le motif que le poste principal a fixé.
     */
    public ParametresEnrolement demander(String code) {
        try {
            // The code travels as the text "CODE:" followed by the entered digits, encrypted with
            // the session key.
            byte[] trame = canal.chiffrer(ProtocoleEnrolement.enOctets("CODE:" + code));
            ProtocoleEnrolement.ecrire(liaison.getOutputStream(), trame);

            byte[] reponse = canal.dechiffrer(ProtocoleEnrolement.lire(liaison.getInputStream()));
            String texte = ProtocoleEnrolement.enTexte(reponse);

            // The first line of the reply is the verdict, and the rest is either a refusal reason
            // or the serialized parameters. "ACCEPTE\nX" gives the verdict "ACCEPTE" and the rest
            // "X". A reply with no newline leaves the rest empty, so a refusal then shows the
            // generic message.
            int finDeLaPremiereLigne = texte.indexOf('\n');
            String verdict = finDeLaPremiereLigne < 0 ? texte : texte.substring(0, finDeLaPremiereLigne);
            String suite = finDeLaPremiereLigne < 0 ? "" : texte.substring(finDeLaPremiereLigne + 1);

            if (!"ACCEPTE".equals(verdict)) {
                throw new EnrolementException(suite.isBlank()
                        ? "Le poste principal a refusé ce raccordement." : suite);
            }
            ParametresEnrolement parametres = ParametresEnrolement.deserialiser(
                    suite.getBytes(StandardCharsets.UTF_8));
            logger.info("Raccordement accepté par le poste principal : {}", parametres);
            return parametres;

        } catch (SocketTimeoutException e) {
            throw new EnrolementException("Le poste principal n'a pas répondu à temps. "
                    + "Reprenez le raccordement depuis le début.", e);
        } catch (IOException e) {
            throw new EnrolementException("Le raccordement s'est interrompu. "
                    + "Reprenez-le depuis le début.", e);
        }
    }

    @Override
    public void close() {
        fermerSansBruit(liaison);
    }

    /**
     * Failures on close are logged at debug level and swallowed, so cleanup never replaces the
     * exception being thrown.
     */
    private static void fermerSansBruit(Socket liaison) {
        try {
            liaison.close();
        } catch (IOException e) {
            logger.debug("La liaison d'enrôlement était déjà fermée.", e);
        }
    }
}
