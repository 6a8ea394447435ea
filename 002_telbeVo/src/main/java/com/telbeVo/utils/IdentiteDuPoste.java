/*
 * Decides whether a host string names the machine the code runs on, by comparing it with local
 * names and interface addresses collected once at construction. Checks go from cheap to costly:
 * loopback spellings, then names compared without case, then literal IP addresses parsed without
 * any DNS lookup. When names or interfaces cannot be read, the failure is logged and that set
 * stays empty, so detection relies on the other one.
 */
package com.telbeVo.utils;

import java.net.Inet6Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.Locale;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class IdentiteDuPoste {

    private static final Logger logger = LoggerFactory.getLogger(IdentiteDuPoste.class);

    /**
     * Stripped and lowercased with Locale.ROOT, with blank names dropped.
     */
    private final Set<String> noms;

    private final Set<InetAddress> adresses;

    /**
     * Both sets are copied and wrapped as unmodifiable, so later changes to the arguments have no
     * effect.
     */
    IdentiteDuPoste(Set<String> noms, Set<InetAddress> adresses) {
        Set<String> normalises = new LinkedHashSet<>();
        for (String nom : noms) {
            if (nom != null && !nom.isBlank()) {
                normalises.add(nom.strip().toLowerCase(Locale.ROOT));
            }
        }
        this.noms = Collections.unmodifiableSet(normalises);
        this.adresses = Collections.unmodifiableSet(new LinkedHashSet<>(adresses));
    }

    public static IdentiteDuPoste deCePoste() {
        return new IdentiteDuPoste(nomsDeCetteMachine(), adressesDeCetteMachine());
    }

    public boolean designeCePoste(String hote) {
        if (hote == null || hote.isBlank()) {
            return false;
        }
        String normalise = hote.strip();

        // Common loopback spellings are accepted without any lookup, including the bracketed IPv6
        // form.
        if (normalise.equalsIgnoreCase("localhost")
                || normalise.equals("127.0.0.1")
                || normalise.equals("::1")
                || normalise.equals("[::1]")) {
            return true;
        }

        // The host is lowercased with the same rule used for the stored names, so the comparison
        // ignores case.
        if (noms.contains(normalise.toLowerCase(Locale.ROOT))) {
            return true;
        }

        InetAddress adresse = adresseLitteraleOuNull(normalise);
        if (adresse == null) {
            return false;
        }
        return adresse.isLoopbackAddress()
                || adresse.isAnyLocalAddress()
                || adresses.contains(adresse);
    }

    private static InetAddress adresseLitteraleOuNull(String hote) {
        String candidat = hote;
        // Brackets are removed first, so "[::1]" is parsed as ::1.
        if (candidat.startsWith("[") && candidat.endsWith("]")) {
            candidat = candidat.substring(1, candidat.length() - 1);
        }
        // Évite une résolution DNS : seules les adresses littérales sont converties
        if (!ressembleAUneAdresse(candidat)) {
            return null;
        }
        try {
            return InetAddress.getByName(candidat);
        } catch (UnknownHostException e) {
            return null;
        }
    }

    private static boolean ressembleAUneAdresse(String candidat) {
        if (candidat.isEmpty()) {
            return false;
        }
        // Any colon makes the string an IPv6 candidate; if parsing then fails, the caller gets
        // null.
        if (candidat.indexOf(':') >= 0) {
            return true;
        }
        for (int i = 0; i < candidat.length(); i++) {
            char c = candidat.charAt(i);
            if ((c < '0' || c > '9') && c != '.') {
                return false;
            }
        }
        return true;
    }

    /**
     * Returns an empty string instead of null when the local name cannot be resolved.
     */
    public static String nomDeCePoste() {
        try {
            return InetAddress.getLocalHost().getHostName();
        } catch (UnknownHostException e) {
            logger.warn("Cette machine ne sait pas se nommer : l'écran d'enrôlement montrera "
                    + "son adresse plutôt que son nom.", e);
            return "";
        }
    }

    private static Set<String> nomsDeCetteMachine() {
        Set<String> noms = new LinkedHashSet<>();
        try {
            InetAddress locale = InetAddress.getLocalHost();
            // Both the plain and the canonical form are kept; the set drops the duplicate when
            // they are equal.
            noms.add(locale.getHostName());
            noms.add(locale.getCanonicalHostName());
        } catch (UnknownHostException e) {
            logger.warn("Cette machine ne sait pas se nommer : la détection du poste serveur "
                    + "ne pourra s'appuyer que sur ses adresses.", e);
        }
        return noms;
    }

    private static Set<InetAddress> adressesDeCetteMachine() {
        Set<InetAddress> adresses = new HashSet<>();
        try {
            for (NetworkInterface interfaceReseau
                    : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                for (InetAddress adresse
                        : Collections.list(interfaceReseau.getInetAddresses())) {
                    // IPv6 addresses that carry an interface scope are not kept, so they never
                    // match in designeCePoste.
                    if (adresse instanceof Inet6Address ipv6 && ipv6.getScopedInterface() != null) {
                        continue;
                    }
                    adresses.add(adresse);
                }
            }
        } catch (SocketException e) {
            logger.warn("Impossible d'énumérer les interfaces réseau de ce poste : la "
                    + "détection du poste serveur ne pourra s'appuyer que sur son nom.", e);
        }
        return adresses;
    }
}
