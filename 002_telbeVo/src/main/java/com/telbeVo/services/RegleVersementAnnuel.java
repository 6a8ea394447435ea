package com.telbeVo.services;

import com.telbeVo.exceptions.ServiceException;
import com.telbeVo.langues.Messages;
import com.telbeVo.models.ClasseScolaire;
import com.telbeVo.utils.FormatMonnaie;

/**
 * Règle métier du versement annuel : le montant doit être positif, ne pas
 * dépasser le reste à payer et, au premier versement de l'année, atteindre
 * le minimum exigible (sauf si ce minimum n'est pas imposé).
 */
public final class RegleVersementAnnuel {

    private RegleVersementAnnuel() { }

    /**
     * Contrôle le montant saisi d'un versement annuel, minimum compris.
     *
     * @param classe      la classe concernée (montant annuel)
     * @param dejaVerse   total des versements DEJA enregistrés sur l'année
     * @param montant     le montant saisi
     * @throws ServiceException si le montant est nul/négatif, si l'année
     *         est déjà soldée, si le montant dépasse le reste à payer ou
     *         s'il est sous le minimum du premier versement.
     */
    public static void verifier(ClasseScolaire classe, double dejaVerse,
                                double montant) {
        verifier(classe, dejaVerse, montant, true);
    }

    /**
     * Variante qui sait ignorer le minimum du premier versement
     * ({@code minimumImpose} à faux).
     */
    public static void verifier(ClasseScolaire classe, double dejaVerse,
                                double montant, boolean minimumImpose) {
        // Zero is rejected as well as negative amounts.
        if (montant <= 0) {
            throw new ServiceException(Messages.texte("service.paiement.montantInvalide"));
        }
        // Example: annual 100 000, already paid 40 000, so 60 000 remains. Paying 70 000 is then
        // rejected.
        double reste = classe.getMontantAnnuel() - dejaVerse;
        // An overpayment gives a negative remainder, which is also treated as already settled.
        if (reste <= 0) {
            throw new ServiceException(Messages.texte(
                    "service.paiement.annuel.dejaSolde"));
        }
        // The remainder checks come before the minimum, so an amount that is too large is reported
        // as such even on a first payment.
        if (montant > reste) {
            throw new ServiceException(Messages.texte(
                    "service.paiement.annuel.depasseReste",
                    formater(montant), formater(reste)));
        }
        if (minimumImpose && sousLeMinimum(classe, dejaVerse, montant)) {
            throw new ServiceException(Messages.texte(
                    "service.paiement.annuel.sousLeMinimum",
                    formater(minimumExigible(classe)), formater(montant)));
        }
    }

    /**
     * Vrai si ce versement est le premier de l'année ET s'établit sous
     * le minimum exigible.
     */
    public static boolean sousLeMinimum(ClasseScolaire classe, double dejaVerse,
                                        double montant) {
        // dejaVerse <= 0 marks the first payment. Example: with a minimum of 30 000, a first
        // payment of 20 000 is refused, but later payments of any amount are accepted.
        return dejaVerse <= 0
                && montant < minimumExigible(classe);
    }

    /**
     * Minimum exigible au premier versement : le montant du premier
     * versement, ou le montant annuel s'il est plus petit.
     */
    public static double minimumExigible(ClasseScolaire classe) {
        // The minimum is capped at the annual amount. Example: annual 20 000 and first instalment
        // 30 000 gives 20 000. The first payment must then equal the full annual amount.
        return Math.min(classe.getMontantPremierVersement(), classe.getMontantAnnuel());
    }

    private static String formater(double montant) {
        return FormatMonnaie.formater(montant, ' ');
    }
}
