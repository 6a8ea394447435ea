package com.telbeVo.services.decouverte;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.SocketException;
import java.util.function.Supplier;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * L'écoute, tenue pendant que ce poste garde les dossiers.
 * <p>
 * Elle attend la question de découverte et y répond chaque fois qu'elle
 * arrive. Les demandes sont traitées une à une, dans l'ordre d'arrivée, sur
 * un thread démon qui s'arrête avec le poste.
 * <p>
 * Si le port ne peut pas s'ouvrir, l'écoute n'est pas créée.
 */
public final class AnnonceDuPostePrincipal implements AutoCloseable {

    private static final Logger logger = LoggerFactory.getLogger(AnnonceDuPostePrincipal.class);

    /** Ce que ce poste dit de lui-même, lu à l'instant où on le demande. */
    public record Annonce(String nomDuPoste, String portBase, String nomEcole) {
    }

    private final DatagramSocket socket;
    private final Supplier<Annonce> annonce;
    private final Thread fil;
    /**
     * Volatile, so the listening thread sees the flag that close() sets from another thread.
     */
    private volatile boolean ferme;

    private AnnonceDuPostePrincipal(DatagramSocket socket, Supplier<Annonce> annonce) {
        this.socket = socket;
        this.annonce = annonce;
        // The thread is created here but started only by demarrerSiPossible, once the object is
        // fully built.
        this.fil = new Thread(this::boucle, "annonce-poste-principal");
        // Daemon, so the JVM can exit without this listener being closed.
        this.fil.setDaemon(true);
    }

    /**
     * Ouvre l'écoute sur le port de découverte, ou y renonce.
     *
     * @param annonce ce que répondre, lu à chaque question
     * @return l'écoute en marche, ou {@code null} si le port n'a pas pu s'ouvrir
     */
    public static AnnonceDuPostePrincipal demarrerSiPossible(Supplier<Annonce> annonce) {
        return demarrerSiPossible(annonce, ProtocoleDecouverte.PORT);
    }

    /**
     * @param port le port UDP écouté
     */
    public static AnnonceDuPostePrincipal demarrerSiPossible(Supplier<Annonce> annonce, int port) {
        DatagramSocket socket;
        try {
            // Binds on every local address. With port 0 a free port is picked, and port() reports
            // it.
            socket = new DatagramSocket(port);
        } catch (SocketException occupe) {
            logger.warn("Ce poste ne peut pas s'annoncer sur le réseau (port {} occupé) : "
                    + "les nouveaux postes devront saisir son nom à la main.", port, occupe);
            return null;
        }
        AnnonceDuPostePrincipal ouverte = new AnnonceDuPostePrincipal(socket, annonce);
        ouverte.fil.start();
        logger.info("Ce poste s'annonce désormais sur le réseau de l'école, port {}.", ouverte.port());
        return ouverte;
    }

    /** Le port local sur lequel l'écoute répond. */
    public int port() {
        return this.socket.getLocalPort();
    }

    private void boucle() {
        // The buffer is reused across datagrams. Only getLength() bytes count, so leftovers from a
        // longer earlier datagram are ignored. Anything over TAILLE_MAX is cut.
        byte[] tampon = new byte[ProtocoleDecouverte.TAILLE_MAX];
        while (!this.ferme) {
            try {
                DatagramPacket recu = new DatagramPacket(tampon, tampon.length);
                // receive blocks with no timeout. Only close() unblocks it, by making it throw.
                this.socket.receive(recu);
                // Each datagram is answered before the next receive, so a slow answer delays the
                // next question.
                repondreSiCEstLaQuestion(recu);
            } catch (IOException attrape) {
                // Attendu à la fermeture, quand close() a fermé le socket ;
                // sinon un datagramme raté n'arrête pas l'écoute.
                if (!this.ferme) {
                    logger.debug("Un datagramme de découverte n'a pas pu être traité.", attrape);
                }
            } catch (RuntimeException autre) {
                // Une annonce qui échoue ne doit pas arrêter l'écoute.
                logger.warn("Une demande de découverte a échoué.", autre);
            }
        }
    }

    private void repondreSiCEstLaQuestion(DatagramPacket recu) throws IOException {
        // Anything but the exact question is dropped without reply.
        if (!ProtocoleDecouverte.estLaQuestion(recu.getData(), recu.getLength())) {
            return;
        }
        // The supplier is read at each question. A RuntimeException from it or from serialising is
        // caught by the loop.
        Annonce aDire = this.annonce.get();
        byte[] reponse = ProtocoleDecouverte.serialiser(
                aDire.nomDuPoste(), aDire.portBase(), aDire.nomEcole());
        // La réponse va à celui qui a posé la question, pas à la diffusion.
        this.socket.send(new DatagramPacket(reponse, reponse.length, recu.getAddress(), recu.getPort()));
        logger.debug("Ce poste s'est annoncé à {}.", recu.getAddress());
    }

    /** Arrête l'écoute et ferme son socket. */
    @Override
    public void close() {
        // The flag is set before the socket closes, so the exception this causes in receive is not
        // logged as a failure.
        this.ferme = true;
        this.socket.close();
    }
}
