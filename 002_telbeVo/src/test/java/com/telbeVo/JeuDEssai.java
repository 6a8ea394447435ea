package com.telbeVo;

import java.io.File;
import java.nio.charset.StandardCharsets;

/**
 * Lecture du texte d'un PDF produit, par {@code pdftotext} (poppler-utils), pour les tests
 * des documents ; leurs données viennent de {@link EcoleDeTest}.
 */
public final class JeuDEssai {

    private JeuDEssai() {
    }

    /** Le texte d'un PDF, mise en page conservée. */
    public static String texteDuPdf(File pdf) throws Exception {
        // -layout keeps the column positions, and "-" sends the text to standard output.
        Process lecture = new ProcessBuilder("pdftotext", "-layout", pdf.getAbsolutePath(), "-")
                .redirectErrorStream(true).start();
        // The output is read completely before waitFor; otherwise the process can block on a full
        // pipe and never exit.
        String texte = new String(lecture.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        // A non-zero exit fails the test with pdftotext's own message.
        if (lecture.waitFor() != 0) {
            throw new IllegalStateException("pdftotext a échoué sur " + pdf + " : " + texte);
        }
        return texte;
    }
}
