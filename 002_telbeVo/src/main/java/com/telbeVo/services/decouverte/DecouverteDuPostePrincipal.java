package com.telbeVo.services.decouverte;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.InterfaceAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Cherche un poste qui tient la base dans le réseau où se trouve ce poste.
 * <p>
 * Première volée : la question part d'un port éphémère vers l'adresse de
 * diffusion générale et vers les adresses de diffusion des réseaux du poste,
 * puis les réponses sont attendues un temps.
 * <p>
 * Deuxième volée, poste par poste : si la diffusion reste sans réponse, la
 * question repart vers chaque adresse du réseau local, depuis un seul socket.
 * <p>
 * Rien ne lève d'exception ici : faute de réseau, d'interface ou de réponse,
 * la liste est vide et le nom doit être saisi à la main.
 */
public final class DecouverteDuPostePrincipal {

    private static final Logger logger = LoggerFactory.getLogger(DecouverteDuPostePrincipal.class);

    /** Le temps laissé aux réponses de la diffusion. */
    static final Duration ATTENTE_DIFFUSION = Duration.ofMillis(1200);

    /** Le temps laissé aux réponses de l'essai poste par poste, plus long. */
    static final Duration ATTENTE_VOISINAGE = Duration.ofMillis(2500);

    /** En deçà de ce préfixe, le réseau local compte trop d'adresses pour être balayé. */
    static final int PREFIXE_MINIMAL = 24;

    private DecouverteDuPostePrincipal() {
    }

    /** Le poste qui tient la base ici, interrogé sur le port de découverte. */
    public static List<PostePrincipalTrouve> chercher() {
        return chercher(ProtocoleDecouverte.PORT);
    }

    /**
     * @param port le port UDP où les postes principaux écoutent la question
     */
    public static List<PostePrincipalTrouve> chercher(int port) {
        // Both address lists are computed up front, even when the broadcast round gets an answer.
        return chercher(port, adressesDeDiffusion(), voisinsDuReseauLocal());
    }

    /**
     * La recherche, avec les adresses de diffusion et de voisinage données.
     */
    static List<PostePrincipalTrouve> chercher(int port,
                                               List<InetAddress> diffusion,
                                               List<InetAddress> voisins) {
        // The second round runs only if this one returned nothing. A single answer ends the
        // search.
        List<PostePrincipalTrouve> parDiffusion = interroger(diffusion, port, ATTENTE_DIFFUSION);
        if (!parDiffusion.isEmpty()) {
            return parDiffusion;
        }
        // Sans réponse à la diffusion, on interroge chaque adresse du réseau
        // local une à une.
        logger.info("Aucune réponse à la diffusion : second essai, poste par poste.");
        return interroger(voisins, port, ATTENTE_VOISINAGE);
    }

    /**
     * Interroge ces adresses, une question chacune, et liste qui répond.
     *
     * @param cibles les adresses à qui parler : celles de diffusion, ou les
     *               voisines du réseau local
     * @return les réponses reconnues, une par adresse, jamais nulle
     */
    static List<PostePrincipalTrouve> interroger(List<InetAddress> cibles, int port, Duration attente) {
        // With no targets, no socket is opened.
        if (cibles.isEmpty()) {
            return List.of();
        }
        // Keyed by the sender's address, in order of first reply. A post reached by both the
        // general and a subnet broadcast answers twice but is listed once.
        Map<String, PostePrincipalTrouve> parAdresse = new LinkedHashMap<>();
        // Un socket sur un port éphémère, fermé à la fin de la recherche.
        try (DatagramSocket socket = new DatagramSocket()) {
            // Required to send to broadcast addresses such as 255.255.255.255.
            socket.setBroadcast(true);
            byte[] question = ProtocoleDecouverte.question();
            for (InetAddress cible : cibles) {
                try {
                    // All questions leave before listening starts, so early replies wait in the
                    // socket buffer.
                    socket.send(new DatagramPacket(question, question.length, cible, port));
                } catch (IOException refuse) {
                    // Une cible injoignable n'empêche pas d'interroger les
                    // autres.
                    logger.trace("Question de découverte non remise à {}.", cible, refuse);
                }
            }
            // Listening happens once, after all sends, for the whole attente, whatever the number
            // of targets.
            ecouter(socket, attente, parAdresse);
        } catch (SocketException inaccessible) {
            logger.warn("La recherche du poste principal n'a pas pu s'ouvrir : son nom devra être saisi.",
                    inaccessible);
        }
        logger.info("Recherche du poste principal : {} réponse(s).", parAdresse.size());
        // An immutable copy, which is empty when the socket could not be opened.
        return List.copyOf(parAdresse.values());
    }

    /** Écoute les réponses jusqu'à ce que le temps passe, une par adresse. */
    private static void ecouter(DatagramSocket socket,
                                Duration attente,
                                Map<String, PostePrincipalTrouve> parAdresse) {
        // The deadline is fixed once and the remaining time recomputed each turn, so the total
        // wait never exceeds attente however many replies arrive.
        long finDeLEcoute = System.currentTimeMillis() + attente.toMillis();
        byte[] tampon = new byte[ProtocoleDecouverte.TAILLE_MAX];
        while (true) {
            long restant = finDeLEcoute - System.currentTimeMillis();
            // The loop must stop at zero, because setSoTimeout(0) would mean waiting forever.
            if (restant <= 0) {
                return;
            }
            try {
                // restant is positive and at most attente in milliseconds, so the int cast cannot
                // overflow.
                socket.setSoTimeout((int) restant);
                DatagramPacket recu = new DatagramPacket(tampon, tampon.length);
                socket.receive(recu);
                // lire drops replies without a port. For an address already seen, the first reply
                // is kept.
                ProtocoleDecouverte
                        .lire(recu.getData(), recu.getLength(), recu.getAddress().getHostAddress())
                        .ifPresent(trouve -> parAdresse.putIfAbsent(trouve.adresse(), trouve));
            } catch (SocketTimeoutException no) {
                return;
            } catch (IOException interrompu) {
                // Une réponse illisible n'arrête pas l'écoute.
                logger.debug("Une réponse de découverte n'a pas pu être lue.", interrompu);
            }
        }
    }

    /**
     * Les adresses de diffusion : la diffusion générale, puis celle de chaque
     * réseau local du poste.
     */
    static List<InetAddress> adressesDeDiffusion() {
        List<InetAddress> adresses = new ArrayList<>();
        try {
            // The general broadcast comes first, so it is still tried when interfaces cannot be
            // listed.
            adresses.add(InetAddress.getByName("255.255.255.255"));
        } catch (IOException improbable) {
            // Une adresse littérale ne demande aucune résolution.
            logger.debug("Adresse de diffusion générale indisponible.", improbable);
        }
        for (InterfaceAddress adresse : adressesLocales()) {
            // getBroadcast is null for IPv6 addresses and for interfaces without broadcast, and
            // those are skipped.
            InetAddress diffusion = adresse.getBroadcast();
            if (diffusion != null) {
                adresses.add(diffusion);
            }
        }
        return adresses;
    }

    /**
     * Les adresses des réseaux locaux IPv4 du poste à interroger une à une,
     * pour les réseaux de /24 à /30 seulement.
     */
    static List<InetAddress> voisinsDuReseauLocal() {
        List<InetAddress> voisins = new ArrayList<>();
        for (InterfaceAddress adresse : adressesLocales()) {
            voisins.addAll(voisinsDe(adresse));
        }
        return voisins;
    }

    private static List<InetAddress> voisinsDe(InterfaceAddress adresse) {
        if (adresse.getAddress() instanceof Inet4Address locale) {
            return voisinsDe(locale, adresse.getNetworkPrefixLength());
        }
        return List.of();
    }

    /**
     * Les adresses d'hôte du réseau de ce poste, sauf la sienne ; les adresses
     * du réseau et de diffusion sont écartées.
     */
    static List<InetAddress> voisinsDe(Inet4Address locale, int prefixe) {
        // /31 and /32 leave no host once the network and broadcast addresses are removed. For
        // example, /24 has 256 addresses, hosts 1 to 254, so 253 neighbours. /30 has 4 addresses,
        // hosts 1 and 2, so one neighbour.
        if (prefixe < PREFIXE_MINIMAL || prefixe > 30) {
            return List.of();
        }
        int nombreDAdresses = 1 << (32 - prefixe);
        int moi = entier(locale.getAddress());
        // Un décalage de 32 ne donnerait pas un masque nul en Java, d'où le
        // cas /0 à part.
        int masque = prefixe == 0 ? 0 : -1 << (32 - prefixe);
        int reseau = moi & masque;

        List<InetAddress> voisins = new ArrayList<>();
        // The bounds exclude host 0 (network) and the last one (broadcast).
        for (int hote = 1; hote < nombreDAdresses - 1; hote++) {
            // A plain OR is enough, since hote stays within the host bits that the mask zeroed.
            int candidat = reseau | hote;
            if (candidat == moi) {
                continue;
            }
            try {
                voisins.add(InetAddress.getByAddress(octets(candidat)));
            } catch (IOException improbable) {
                // Quatre octets forment toujours une adresse valide.
                logger.trace("Adresse voisine illisible.", improbable);
            }
        }
        return voisins;
    }

    private static List<InterfaceAddress> adressesLocales() {
        List<InterfaceAddress> locales = new ArrayList<>();
        try {
            for (NetworkInterface interfaceReseau : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                // Loopback and down interfaces are skipped. The addresses kept include IPv6 ones,
                // which are filtered out later.
                if (interfaceReseau.isLoopback() || !interfaceReseau.isUp()) {
                    continue;
                }
                locales.addAll(interfaceReseau.getInterfaceAddresses());
            }
        } catch (SocketException illisibles) {
            logger.warn("Les interfaces réseau de ce poste n'ont pas pu être énumérées : "
                    + "la recherche se limitera à la diffusion générale.", illisibles);
        }
        return locales;
    }

    private static int entier(byte[] octets) {
        // Each byte is masked with 0xff because Java bytes are signed. 192 is stored as -64 and
        // would otherwise set every high bit.
        return ((octets[0] & 0xff) << 24)
                | ((octets[1] & 0xff) << 16)
                | ((octets[2] & 0xff) << 8)
                | (octets[3] & 0xff);
    }

    private static byte[] octets(int valeur) {
        // Each cast keeps only the low 8 bits of its shift, which reverses entier.
        return new byte[]{
                (byte) (valeur >>> 24), (byte) (valeur >>> 16),
                (byte) (valeur >>> 8), (byte) valeur};
    }
}
