package com.telbeVo.services.licence;

import com.telbeVo.dao.HorlogeDAO;
import com.telbeVo.dao.daoImpl.HorlogeDAOImpl;

import java.time.LocalDate;
import java.time.LocalDateTime;
import java.util.function.Supplier;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Reference date that never falls below the last timestamp recorded in the data, even when the
 * system clock is set back.
 */
public class HorlogeApplicative {

    private static final Logger logger = LoggerFactory.getLogger(HorlogeApplicative.class);

    private final HorlogeDAO horlogeDAO;
    private final Supplier<LocalDateTime> horlogeSysteme;

    public HorlogeApplicative() {
        this(new HorlogeDAOImpl(), LocalDateTime::now);
    }

    /** Constructeur injectable : l'horloge se simule sans toucher au poste. */
    public HorlogeApplicative(HorlogeDAO horlogeDAO, Supplier<LocalDateTime> horlogeSysteme) {
        this.horlogeDAO = horlogeDAO;
        this.horlogeSysteme = horlogeSysteme;
    }

    /**
     * Date du jour tolérante aux horloges en panne.
     *
     * @return le maximum de l'horloge système et du dernier horodatage
     * constaté, puis fait avancer le cliquet vers cette valeur
     */
    public LocalDateTime dateReference() {
        LocalDateTime horloge = horlogeSysteme.get();
        // null means nothing has been recorded yet, and the system clock is then used as is.
        LocalDateTime constate = horlogeDAO.dernierHorodatageConstate();
        LocalDateTime reference = (constate == null || constate.isBefore(horloge))
                ? horloge
                : constate;
        if (constate != null && constate.isAfter(horloge)) {
            logger.warn("Horloge système ({}) antérieure au dernier horodatage constaté ({}). "
                    + "La date de référence retenue est celle des données. Vérifiez la date du poste "
                    + "— pile de carte mère, fuseau horaire.", horloge, constate);
        }
        // The reference is handed back to the DAO on every call, including when it came from the
        // DAO itself.
        horlogeDAO.avancerCliquet(reference);
        return reference;
    }

    /** @return la date du jour, au sens tolérant d'{@link #dateReference()} */
    public LocalDate dateDuJour() {
        return dateReference().toLocalDate();
    }
}
