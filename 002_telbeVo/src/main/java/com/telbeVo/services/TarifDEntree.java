package com.telbeVo.services;

import com.telbeVo.langues.Messages;
import com.telbeVo.models.ClasseScolaire;
import com.telbeVo.utils.FormatMonnaie;

/**
 * Textes qui annoncent le <b>tarif d'entrée d'une classe</b>, selon sa formule
 * (annuelle ou non). Les libellés viennent des clés {@code inscription.tarif…}.
 */
public final class TarifDEntree {

    private TarifDEntree() {
    }

    /**
     * Annonce du tarif d'entrée : premier versement et montant annuel pour une formule
     * annuelle, tarif d'entrée sinon ; {@code null} sans classe ou si le tarif est nul.
     */
    public static String annonce(ClasseScolaire classe) {
        if (classe == null) {
            return null;
        }
        // An annual class always gets an announcement, even with zero amounts. The zero check
        // below applies only to other classes.
        if (classe.estAnnuelle()) {
            return Messages.texte("inscription.tarifClasseAnnuelle",
                    FormatMonnaie.formater(classe.getMontantPremierVersement()),
                    FormatMonnaie.formater(classe.getMontantAnnuel()));
        }
        double tarif = classe.tarifDEntree();
        // A zero or negative tariff gives null, so nothing is announced.
        return tarif <= 0 ? null : Messages.texte("inscription.tarifClasse",
                FormatMonnaie.formater(tarif));
    }
}
