/*
 * Mutable bean for one audit log line: time, acting user id, name and role, the action, the entity
 * name and id, and free-text details. Only the two ids are boxed Integer, so they alone can be
 * null, with the meaning their field comments give. The id stays 0 and the other object fields
 * stay null until they are set.
 */
package com.telbeVo.models;

import java.time.LocalDateTime;

/**
 * Ligne du journal d'audit : qui a fait quelle action, sur quelle entité, et quand.
 */
public class EvenementAudit {
    private int id;
    /**
     * A LocalDateTime with no time zone or offset attached.
     */
    private LocalDateTime dateHeure;
    private Integer idUtilisateur; // null = aucun acteur
    /**
     * Name and role are stored as text next to idUtilisateur; nothing here keeps them consistent
     * with that id.
     */
    private String nomUtilisateur;
    private String role;
    private String action;
    private String entite;
    private Integer idEntite;      // null = aucune entité précise
    /**
     * Free text with no length or format check.
     */
    private String details;

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public LocalDateTime getDateHeure() {
        return dateHeure;
    }

    public void setDateHeure(LocalDateTime dateHeure) {
        this.dateHeure = dateHeure;
    }

    public Integer getIdUtilisateur() {
        return idUtilisateur;
    }

    public void setIdUtilisateur(Integer idUtilisateur) {
        this.idUtilisateur = idUtilisateur;
    }

    public String getNomUtilisateur() {
        return nomUtilisateur;
    }

    public void setNomUtilisateur(String nomUtilisateur) {
        this.nomUtilisateur = nomUtilisateur;
    }

    public String getRole() {
        return role;
    }

    public void setRole(String role) {
        this.role = role;
    }

    public String getAction() {
        return action;
    }

    public void setAction(String action) {
        this.action = action;
    }

    public String getEntite() {
        return entite;
    }

    public void setEntite(String entite) {
        this.entite = entite;
    }

    public Integer getIdEntite() {
        return idEntite;
    }

    public void setIdEntite(Integer idEntite) {
        this.idEntite = idEntite;
    }

    public String getDetails() {
        return details;
    }

    public void setDetails(String details) {
        this.details = details;
    }
}
