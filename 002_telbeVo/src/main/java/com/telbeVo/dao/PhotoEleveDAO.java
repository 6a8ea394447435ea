/*
 * Declares storing, reading and removing a student's photo as raw bytes, keyed by student id.
 */
package com.telbeVo.dao;

public interface PhotoEleveDAO {
    boolean enregistrerPhoto(int eleveId, byte[] photo);
    byte[] getPhoto(int eleveId);
    boolean supprimerPhoto(int eleveId);
}
