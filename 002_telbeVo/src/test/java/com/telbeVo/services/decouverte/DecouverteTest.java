/*
 * Tests network discovery of the main station over UDP on the loopback address. The main station
 * builds its announcement from the configuration and starts a listener, and the search sends its
 * question there and collects the replies. Port 0 lets the system pick a free port, which is read
 * back with port(). Other tests check that a secondary station builds no announcement, that a
 * different question gets no reply, and that a port already in use makes the listener give up.
 */
package com.telbeVo.services.decouverte;

import org.junit.jupiter.api.Test;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketTimeoutException;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Properties;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** Annonce du poste principal et recherche, sur 127.0.0.1 et un port libre seulement. */
class DecouverteTest {

    /**
     * Only the loopback address is used, so no packet leaves the machine.
     */
    private static final InetAddress BOUCLE = InetAddress.getLoopbackAddress();

    private final Properties configuration = new Properties();

    {
        // This is the port the announcement carries, and the test finds it again as "3306".
        configuration.setProperty("db.port", "3306");
    }

    /** Le poste qui garde la base s'annonce ; la recherche le retrouve avec son nom, son port et son école. */
    @Test
    void lePostePrincipalAnnonceEstRetrouve() {
        // With true as the second argument the Optional holds an announcement, and orElseThrow
        // fails the test if it is empty.
        AnnonceDuPostePrincipal.Annonce annonce = AnnonceDeCePoste
                .annonceDe(configuration, true, "SECRETARIAT", "École Les Palmiers").orElseThrow();
        // try-with-resources closes the listener and frees its port at the end of the test.
        try (AnnonceDuPostePrincipal ecoute = AnnonceDuPostePrincipal.demarrerSiPossible(() -> annonce, 0)) {
            List<PostePrincipalTrouve> trouves = DecouverteDuPostePrincipal.chercher(ecoute.port(), List.of(BOUCLE), List.of());

            assertEquals(List.of(new PostePrincipalTrouve("127.0.0.1", "SECRETARIAT", "3306", "École Les Palmiers")), trouves);
        }
    }

    /** Un poste secondaire ne s'annonce pas ; une autre question reste sans réponse ; un port pris fait renoncer. */
    @Test
    void seulLePostePrincipalRepondEtSeulementALaQuestion() throws Exception {
        // With false the station builds no announcement.
        assertTrue(AnnonceDeCePoste.annonceDe(configuration, false, "POSTE-2", "École").isEmpty());

        AnnonceDuPostePrincipal.Annonce annonce = new AnnonceDuPostePrincipal.Annonce("SECRETARIAT", "3306", "");
        try (AnnonceDuPostePrincipal ecoute = AnnonceDuPostePrincipal.demarrerSiPossible(() -> annonce, 0);
             DatagramSocket curieux = new DatagramSocket(0, BOUCLE)) {
            // The text differs from the question the search sends, so the listener must stay
            // silent.
            byte[] autreQuestion = "GESTIONECOLE/2 QUI-GARDE-LES-DOSSIERS".getBytes(StandardCharsets.UTF_8);
            curieux.send(new DatagramPacket(autreQuestion, autreQuestion.length, BOUCLE, ecoute.port()));
            curieux.setSoTimeout(500);
            // After 500 ms with no reply, receive throws SocketTimeoutException.
            assertThrows(SocketTimeoutException.class, () -> curieux.receive(new DatagramPacket(new byte[2048], 2048)));

            // The port is still held by `ecoute`, so this call returns null instead of throwing.
            assertNull(AnnonceDuPostePrincipal.demarrerSiPossible(() -> annonce, ecoute.port()));
        }
    }
}
