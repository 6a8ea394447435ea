package com.telbeVo.models;

import java.time.LocalDateTime;
import java.util.Set;

/**
 * Compte d'accès à l'application : identifiant, mot de passe haché, rôles
 * (voir {@code PermissionService}) et suivi des échecs de connexion.
 */
public class Utilisateur {
    private int id;
    private String username;
    private String password;
    /**
     * Starts as an empty immutable set, so aLeRole and getRolesLibelle work before setRoles is
     * called.
     */
    private Set<String> roles = Set.of();
    private String nomComplet;
    /**
     * False by default, so a new account is inactive until set otherwise.
     */
    private boolean actif;
    /**
     * Starts at 0; this class never increments or resets it itself.
     */
    private int nbEchecsConnexion;
    private LocalDateTime dateDernierEchecConnexion;
    private String langue;
    private String hashCodeRecuperation;

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getUsername() {
        return username;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    /** Mot de passe haché (jamais le mot de passe en clair). */
    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    /** Rôles du compte (codes de {@code PermissionService}) ; vide par défaut. */
    public Set<String> getRoles() {
        return roles;
    }

    public void setRoles(Set<String> roles) {
        // Stored as given. A null set makes aLeRole and getRolesLibelle throw
        // NullPointerException.
        this.roles = roles;
    }

    /** {@code true} si le compte porte le rôle donné. */
    public boolean aLeRole(String role) {
        // With a set built by Set.of, a null role throws NullPointerException instead of returning
        // false.
        return roles.contains(role);
    }

    /** Les rôles du compte séparés par des virgules, pour l'affichage et le journal. */
    public String getRolesLibelle() {
        // Order follows the set's iteration order, which Set.of does not fix, so the label may
        // list roles in any order. An empty set gives "".
        return String.join(", ", roles);
    }

    public String getNomComplet() {
        return nomComplet;
    }

    public void setNomComplet(String nomComplet) {
        this.nomComplet = nomComplet;
    }

    public boolean isActif() {
        return actif;
    }

    public void setActif(boolean actif) {
        this.actif = actif;
    }

    public int getNbEchecsConnexion() {
        return nbEchecsConnexion;
    }

    public void setNbEchecsConnexion(int nbEchecsConnexion) {
        this.nbEchecsConnexion = nbEchecsConnexion;
    }

    /** Date du dernier échec de connexion ; {@code null} si aucun. */
    public LocalDateTime getDateDernierEchecConnexion() {
        return dateDernierEchecConnexion;
    }

    public void setDateDernierEchecConnexion(LocalDateTime dateDernierEchecConnexion) {
        this.dateDernierEchecConnexion = dateDernierEchecConnexion;
    }

    /** Code de la langue choisie par l'utilisateur ; {@code null} si aucune. */
    public String getLangue() {
        return langue;
    }

    public void setLangue(String langue) {
        this.langue = langue;
    }

    /** Empreinte du code de récupération du compte. */
    public String getHashCodeRecuperation() {
        return hashCodeRecuperation;
    }

    public void setHashCodeRecuperation(String hashCodeRecuperation) {
        this.hashCodeRecuperation = hashCodeRecuperation;
    }
}
