/*
 * Covers the two ends of joining a workstation, with a real TCP listener on loopback: the
 * enrolment code's verdicts and the client/service exchange. It also checks which parameters the
 * main post agrees to hand over, how the client rejects a peer that is silent or speaks another
 * protocol, and how public network names are parsed from a process's output. Service callbacks are
 * recorded in order in a shared list, and the first test checks their position. Only the first
 * test prepares the test database, because it compares the handed-over parameters with the loaded
 * configuration.
 */
package com.telbeVo.services.enrolement;

import com.telbeVo.BaseDeTest;
import com.telbeVo.utils.ConfigManager;

import org.junit.jupiter.api.Test;

import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.time.Clock;
import java.time.Duration;
import java.time.Instant;
import java.time.ZoneOffset;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.CopyOnWriteArrayList;

import static com.telbeVo.services.enrolement.CodeEnrolement.Verdict.ACCEPTE;
import static com.telbeVo.services.enrolement.CodeEnrolement.Verdict.EPUISE;
import static com.telbeVo.services.enrolement.CodeEnrolement.Verdict.EXPIRE;
import static com.telbeVo.services.enrolement.CodeEnrolement.Verdict.REFUSE;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** Raccordement d'un poste par TCP, sur 127.0.0.1 et un port libre. */
class EnrolementTest {

    /**
     * A copy-on-write list, so the observer handed to the service can append while the test thread
     * later reads the list without extra locking.
     */
    private final List<String> evenements = new CopyOnWriteArrayList<>();

    /**
     * Each callback appends one string in call order: the words shown, the literal "raccordé", or
     * the refusal reason. The first test relies on that order by index.
     */
    private final ServiceEnrolement.Observateur observateur = new ServiceEnrolement.Observateur() {
        @Override public void postePresente(String mots) { evenements.add(mots); }
        @Override public void posteRaccorde() { evenements.add("raccordé"); }
        @Override public void demandeRefusee(String motif) { evenements.add(motif); }
    };

    /** Après un code erroné, le bon code fait remettre les informations de la base du poste principal. */
    @Test
    void unPosteSeRaccordeAvecLeCodeAffiche() throws Exception {
        BaseDeTest.preparer();
        Clock horloge = Clock.systemUTC();
        CodeEnrolement code = CodeEnrolement.tirer(horloge);
        String mots;
        ParametresEnrolement remis;
        // Port 0 lets the service choose a free port, which is then read back with port() for both
        // client connections.
        try (ServiceEnrolement service = ServiceEnrolement.demarrer(code, ParametresDuPostePrincipal::lire,
                horloge, observateur, 0)) {
            // The first connection sends a wrong code. The refusal must report two remaining
            // tries, since one of the three is now used up.
            try (ClientEnrolement client = ClientEnrolement.seConnecter("127.0.0.1", service.port())) {
                EnrolementException refus = assertThrows(EnrolementException.class,
                        () -> client.demander(autreQue(code.chiffres())));
                assertTrue(refus.getMessage().contains("Il reste 2 essais"), refus.getMessage());
            }
            // A separate connection with the right code still succeeds after the earlier wrong
            // try. The verification words are read before the request, so they can be checked
            // against the observer's events.
            try (ClientEnrolement client = ClientEnrolement.seConnecter("127.0.0.1", service.port())) {
                mots = client.motDeVerification();
                remis = client.demander(code.chiffres());
            }
        }
        // The four values handed over must match this machine's own configuration field by field,
        // in the order port, name, user and password.
        Properties config = ConfigManager.charger();
        assertEquals(List.of(ConfigManager.getPort(config), ConfigManager.getNomBase(config),
                        ConfigManager.getUtilisateur(config), ConfigManager.getMotDePasse(config)),
                List.of(remis.port(), remis.nomBase(), remis.utilisateur(), remis.motDePasse()));
        // Entries 0 and 1 come from the refused connection. The accepted connection must add the
        // same words the client received, followed by "raccordé".
        assertEquals(List.of(mots, "raccordé"), evenements.subList(2, 4));
    }

    /** « Nouveau code » sur un écran resté ouvert : l'écoute refermée se rouvre aussitôt sur le même port. */
    @Test
    void unNouveauCodeRouvreLEcouteSurLeMemePort() throws Exception {
        // No client ever connects here, so the parameter supplier can simply return null.
        Clock horloge = Clock.systemUTC();
        ServiceEnrolement service = ServiceEnrolement.demarrer(CodeEnrolement.tirer(horloge),
                () -> null, horloge, observateur, 0);
        int port = service.port();
        // The listener is closed and restarted five times on the same fixed port. A port still
        // bound after close() would make demarrer fail on a later pass.
        for (int i = 0; i < 5; i++) {
            Thread.sleep(50); // l'écoute attend un poste
            service.close();
            service = ServiceEnrolement.demarrer(CodeEnrolement.tirer(horloge), () -> null, horloge, observateur, port);
        }
        service.close();
    }

    /** Le code ne vaut qu'une fois, pour trois essais et dix minutes. */
    @Test
    void codeUtiliseEpuiseOuExpireEstRefuse() {
        // A fixed clock makes every verdict independent of real time. The offset clock below moves
        // it just past the lifetime.
        Clock maintenant = Clock.fixed(Instant.parse("2026-01-05T08:00:00Z"), ZoneOffset.UTC);
        CodeEnrolement utilise = CodeEnrolement.tirer(maintenant);
        // One correct entry consumes the code, so the identical second entry gets EPUISE rather
        // than ACCEPTE.
        assertEquals(ACCEPTE, utilise.verifier(utilise.chiffres(), maintenant));
        assertEquals(EPUISE, utilise.verifier(utilise.chiffres(), maintenant));

        CodeEnrolement essais = CodeEnrolement.tirer(maintenant);
        String faux = autreQue(essais.chiffres());
        // Trace with three tries: wrong gives REFUSE, wrong gives REFUSE, the third wrong gives
        // EPUISE, and then even the correct digits give EPUISE.
        assertEquals(List.of(REFUSE, REFUSE, EPUISE, EPUISE), List.of(essais.verifier(faux, maintenant),
                essais.verifier(faux, maintenant), essais.verifier(faux, maintenant),
                essais.verifier(essais.chiffres(), maintenant)));

        CodeEnrolement perime = CodeEnrolement.tirer(maintenant);
        // Lifetime plus one second is the smallest step past expiry used here, so a correct and
        // unused code must still be EXPIRE.
        Clock apres = Clock.offset(maintenant, CodeEnrolement.DUREE_DE_VIE.plus(Duration.ofSeconds(1)));
        assertEquals(EXPIRE, perime.verifier(perime.chiffres(), apres));
    }

    /** Seul le poste qui garde la base, avec une configuration complète, remet ses informations. */
    @Test
    void informationsRefuseesHorsPostePrincipalOuIncompletes() {
        Properties config = new Properties();
        config.setProperty("db.name", "gestion_ecole");
        config.setProperty("db.user", "gestion");
        config.setProperty("db.password", "secret");
        // With the boolean false, the call is refused even though name, user and password are all
        // set.
        assertThrows(EnrolementException.class, () -> ParametresDuPostePrincipal.depuis(config, false, "SECRETARIAT"));
        // Blanking only the password makes the same call fail even with true, so every one of
        // these fields must be filled.
        config.setProperty("db.password", "");
        assertThrows(EnrolementException.class, () -> ParametresDuPostePrincipal.depuis(config, true, "SECRETARIAT"));
    }

    /** Un poste qui ne parle pas le protocole, ou qui n'écoute plus, arrête le raccordement avec son motif. */
    @Test
    void posteQuiNeRepondPasCommeGestionEcole() throws Exception {
        int port;
        try (ServerSocket autre = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            port = autre.getLocalPort();
            Thread web = new Thread(() -> {
                try (Socket demandeur = autre.accept(); OutputStream sortie = demandeur.getOutputStream()) {
                    // The reply is an HTTP status line instead of the expected protocol greeting,
                    // which the client must reject with its own message.
                    sortie.write("HTTP/1.1 400 Bad Request\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
                    // Reading until end of stream keeps the socket open until the client hangs up,
                    // so the client sees the bytes instead of a reset.
                    demandeur.getInputStream().readAllBytes();
                } catch (Exception ignore) {
                    // la liaison est coupée par le client
                }
            });
            web.start();
            EnrolementException etranger = assertThrows(EnrolementException.class,
                    () -> ClientEnrolement.seConnecter("127.0.0.1", port));
            assertTrue(etranger.getMessage().contains("comme GestionEcole"), etranger.getMessage());
        }
        // The listening socket is already closed, so this attempt is refused at connection time
        // and must produce the "no reply" message instead.
        EnrolementException muet = assertThrows(EnrolementException.class,
                () -> ClientEnrolement.seConnecter("127.0.0.1", port));
        assertTrue(muet.getMessage().startsWith("Le poste principal ne répond pas"), muet.getMessage());
    }

    /** L'avertissement « réseau public » lit un nom par ligne (marque d'ordre et lignes vides ôtées) ; un échec n'avertit pas. */
    @Test
    void reseauxPublicsLusDeLaSortieDePowershell() {
        // Processes are started with ProcessBuilder::start, so interroger runs whatever command it
        // is given. Here plain sh commands are used in place of PowerShell.
        ProfilDuReseau profil = new ProfilDuReseau(ProcessBuilder::start);
        assertEquals(List.of("Réseau public", "Wi-Fi invité"), profil.interroger(new ProcessBuilder("sh", "-c",
                "printf '\\357\\273\\277R\\303\\251seau public\\r\\n\\r\\nWi-Fi invit\\303\\251\\r\\n'")));
        // The command prints a name but exits with status 1, so its output is discarded and the
        // result is an empty list.
        assertEquals(List.of(), profil.interroger(new ProcessBuilder("sh", "-c", "echo Public; exit 1")));
    }

    /**
     * Returns six digits that surely differ from the code: "111111" when the code is "000000",
     * otherwise "000000".
     */
    private static String autreQue(String chiffres) {
        return chiffres.equals("000000") ? "111111" : "000000";
    }
}
