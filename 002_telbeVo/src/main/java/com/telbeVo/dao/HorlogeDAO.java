package com.telbeVo.dao;

import java.time.LocalDateTime;

public interface HorlogeDAO {

    /**
     * Latest timestamp seen so far, as stored by avancerCliquet.
     */
    LocalDateTime dernierHorodatageConstate();

    /** Fait avancer le cliquet jusqu'à l'horodatage donné. */
    void avancerCliquet(LocalDateTime horodatage);
}
