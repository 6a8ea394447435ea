package com.telbeVo.services.dto;

/**
 * Ligne du tableau des dettes annuelles : un élève et ce qu'il doit pour l'année.
 */
public class LigneDetteAnnuelle {

    private final int idEleve, idClasse;
    private final String nom;
    private final String prenom;
    private final String matricule;
    private final String classe;
    private final String telephoneTuteur;
    private final double totalDu;

    public LigneDetteAnnuelle(int idEleve, int idClasse, String nom, String prenom,
                              String matricule, String classe, String telephoneTuteur,
                              double totalDu) {
        this.idEleve = idEleve;
        this.idClasse = idClasse;
        this.nom = nom;
        this.prenom = prenom;
        this.matricule = matricule;
        this.classe = classe;
        this.telephoneTuteur = telephoneTuteur;
        this.totalDu = totalDu;
    }

    public int getIdEleve() { return idEleve; }
    public int getIdClasse() { return idClasse; }
    public String getNom() { return nom; }
    public String getPrenom() { return prenom; }

    /** Nom complet (nom + prénom), sans espace superflu si l'un des deux manque. */
    public String getNomComplet() {
        // Each part is trimmed, and null counts as empty. For example, "  X " with a null prenom
        // gives "X", and two empty parts give "".
        String n = nom == null ? "" : nom.trim();
        String p = prenom == null ? "" : prenom.trim();
        if (n.isEmpty()) {
            return p;
        }
        if (p.isEmpty()) {
            return n;
        }
        // When both parts are present they are joined by exactly one space.
        return n + " " + p;
    }
    public String getMatricule() { return matricule; }
    public String getClasse() { return classe; }
    public String getTelephoneTuteur() { return telephoneTuteur; }
    /**
     * A total of 0 or less, including an overpayment, makes estSolde true.
     */
    public double getTotalDu() { return totalDu; }

    /** true si l'élève ne doit plus rien. */
    public boolean estSolde() { return totalDu <= 0; }
}
