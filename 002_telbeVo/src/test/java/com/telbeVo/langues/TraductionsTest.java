/*
 * Checks that the translation tables hold every message key the code reads. It collects keys by
 * scanning the Java sources of two sibling source trees with a regular expression, and keeps them
 * in a sorted set. It then compares that set with the fr, en and ar property files loaded from the
 * classpath. Finally it requires the en and ar files to contain every key of the French file.
 */
package com.telbeVo.langues;

import org.junit.jupiter.api.Test;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Properties;
import java.util.Set;
import java.util.TreeSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;

import static org.junit.jupiter.api.Assertions.assertEquals;

/**
 * Chaque clé que le code lit existe en français, en anglais et en arabe : les clés
 * littérales de {@code Messages.texte} et {@code Messages.connait} des deux parties, et,
 * pour les clés construites à l'exécution que porte le fichier français, les mêmes clés
 * dans les deux autres langues.
 */
class TraductionsTest {

    /**
     * Group 1 captures a quoted first argument followed by a comma or a closing parenthesis, for
     * example Messages.texte("a.b", n). An argument built by concatenation or passed through a
     * variable starts without a quote and is not matched.
     */
    private static final Pattern CLE_LITTERALE =
            Pattern.compile("Messages\\.(?:texte|connait)\\(\\s*\"([^\"]+)\"\\s*[,)]");

    private static Properties langue(String suffixe) throws IOException {
        Properties textes = new Properties();
        try (InputStream flux = TraductionsTest.class.getResourceAsStream("/langues/messages_" + suffixe + ".properties")) {
            // Properties.load(InputStream) would decode the file as ISO-8859-1, so accented and
            // Arabic texts go through a UTF-8 reader.
            textes.load(new InputStreamReader(flux, StandardCharsets.UTF_8));
        }
        return textes;
    }

    private static Set<String> clesLuesParLeCode() throws IOException {
        Set<String> cles = new TreeSet<>();
        // These paths are relative to the working directory. The test must run from a directory
        // whose parent holds both trees. If a tree is missing, Files.walk throws and the test
        // fails.
        for (String partie : new String[] {"../002_telbeVo/src/main/java", "../001_telbeVo/src/main/java"}) {
            try (Stream<Path> fichiers = Files.walk(Path.of(partie))) {
                for (Path fichier : fichiers.filter(f -> f.toString().endsWith(".java")).toList()) {
                    Matcher cle = CLE_LITTERALE.matcher(Files.readString(fichier));
                    // A key read in several places is kept once, because the TreeSet removes
                    // duplicates and keeps failure lists in alphabetical order.
                    while (cle.find()) {
                        cles.add(cle.group(1));
                    }
                }
            }
        }
        return cles;
    }

    @Test
    void aucuneCleLueNeManqueDansLesTroisLangues() throws IOException {
        Properties francais = langue("fr");
        Set<String> lues = clesLuesParLeCode();
        for (String suffixe : new String[] {"fr", "en", "ar"}) {
            // Each language starts from a fresh copy of all keys read by the code. After
            // removeAll, only the keys missing from that file are left, and the assertion prints
            // them.
            Set<String> absentes = new TreeSet<>(lues);
            absentes.removeAll(langue(suffixe).stringPropertyNames());
            assertEquals(Set.of(), absentes, "clés lues par le code absentes de messages_" + suffixe);
        }
        // French is the reference here, so keys built at runtime, which the scan cannot see, are
        // still required in English and Arabic.
        for (String suffixe : new String[] {"en", "ar"}) {
            Set<String> absentes = new TreeSet<>(francais.stringPropertyNames());
            absentes.removeAll(langue(suffixe).stringPropertyNames());
            assertEquals(Set.of(), absentes, "clés du français absentes de messages_" + suffixe);
        }
    }
}
