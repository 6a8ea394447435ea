package com.telbeVo.dao;

import java.time.LocalDateTime;

/**
 * Stocke la charge utile de licence signée et sa signature.
 */
public interface LicenceDAO {

    LigneLicence lire();

    boolean enregistrer(String chargeBase64, String signatureBase64);

    /**
     * enregistrer takes no date, so dateActivation is assigned when the licence is stored.
     */
    record LigneLicence(String chargeBase64, String signatureBase64, LocalDateTime dateActivation) {}
}
