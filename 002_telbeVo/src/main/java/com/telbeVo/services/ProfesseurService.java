package com.telbeVo.services;

import com.telbeVo.dao.ProfesseurDAO;
import com.telbeVo.dao.daoImpl.ProfesseurDAOImpl;
import com.telbeVo.exceptions.ServiceException;
import com.telbeVo.langues.Messages;
import com.telbeVo.models.Professeur;
import com.telbeVo.utils.GenerateurNumeroUnique;

import java.time.Year;
import java.util.List;
import java.util.function.Supplier;

/**
 * Service métier des professeurs : validation et règle d'unicité du
 * matricule. Toute persistance passe par {@link ProfesseurDAO}.
 */
public class ProfesseurService {

    private final ProfesseurDAO professeurDAO;
    /** Source du matricule généré ; surchargeable en test. */
    private final Supplier<String> generateurMatricule;

    /** Constructeur par défaut : crée son propre DAO concret. */
    public ProfesseurService() {
        this(new ProfesseurDAOImpl());
    }

    /** Matricule généré par le format par défaut. */
    public ProfesseurService(ProfesseurDAO professeurDAO) {
        this.professeurDAO = professeurDAO;
        // Generates a PROF-AAAA-NNNN matricule when none is entered.
        this.generateurMatricule = ProfesseurService::genererMatriculeParDefaut;
    }

    /**
     * Constructeur d'injection : DAO et générateur de matricule fournis.
     */
    public ProfesseurService(ProfesseurDAO professeurDAO,
                             Supplier<String> generateurMatricule) {
        this.professeurDAO = professeurDAO;
        // The generator is called only when the matricule is left blank.
        this.generateurMatricule = generateurMatricule;
    }

    /**
     * Crée un nouveau professeur après validation métier.
     *
     * <p>Étapes :
     * <ol>
     *   <li>Contrôle des champs minimaux (nom/prénom).</li>
     *   <li>Si un matricule est fourni, contrôle de son unicité ; sinon,
     *       génération automatique.</li>
     *   <li>Persistance via le DAO.</li>
     * </ol>
     *
     * @throws ServiceException en cas de matricule déjà existant, de données
     *         incomplètes ou d'échec d'enregistrement
     */
    public Professeur creerProfesseur(Professeur professeur) {
        // Identity is validated before any DAO access, so invalid data never reaches the database.
        if (professeur.getNom() == null || professeur.getNom().isBlank()
                || professeur.getPrenom() == null || professeur.getPrenom().isBlank()) {
            throw new ServiceException(Messages.texte("service.professeur.identiteObligatoire"));
        }
        // A blank matricule ("  ") counts as missing and is replaced. A matricule that is entered
        // is stored without trimming.
        if (professeur.getMatricule() != null && !professeur.getMatricule().isBlank()) {
            // Contrôle d'unicité d'un matricule saisi.
            if (professeurDAO.getProfesseurByMatricule(professeur.getMatricule()) != null) {
                throw new ServiceException(Messages.texte(
                        "service.professeur.matriculeExistant", professeur.getMatricule()));
            }
        } else {
            // Génération automatique du matricule si l'utilisateur ne l'a pas saisi.
            professeur.setMatricule(generateurMatricule.get());
        }
        boolean ok = professeurDAO.saveProfesseur(professeur);
        if (!ok) {
            throw new ServiceException(Messages.texte("service.professeur.echecCreation"));
        }
        return professeur;
    }

    /**
     * Génère le matricule au format {@code PROF-AAAA-NNNN} à partir de la
     * séquence unique « PROFESSEUR ».
     */
    private static String genererMatriculeParDefaut() {
        // The year comes from the clock at generation time. %04d pads to at least four digits: 7
        // gives 0007, while 12345 stays 12345.
        int annee = Year.now().getValue();
        int numero = GenerateurNumeroUnique
                .prochainNumero("PROFESSEUR");
        return "PROF-" + annee + "-" + String.format("%04d", numero);
    }

    /**
     * Modifie un professeur existant.
     *
     * @throws ServiceException si le professeur n'existe pas, si l'identité est incomplète
     */
    public void modifierProfesseur(Professeur professeur) {
        // Existence is checked first, so an unknown id is reported even if the name is blank.
        if (professeurDAO.getProfesseurById(professeur.getId()) == null) {
            throw new ServiceException(Messages.texte(
                    "service.professeur.introuvable", professeur.getId()));
        }
        if (professeur.getNom() == null || professeur.getNom().isBlank()
                || professeur.getPrenom() == null || professeur.getPrenom().isBlank()) {
            throw new ServiceException(Messages.texte("service.professeur.identiteObligatoire"));
        }
        boolean ok = professeurDAO.updateProfesseur(professeur);
        if (!ok) {
            throw new ServiceException(Messages.texte("service.professeur.echecMiseAJour"));
        }
    }

    /**
     * Supprime un professeur par son identifiant.
     *
     * @throws ServiceException si le professeur n'existe pas
     */
    public void supprimerProfesseur(int id) {
        // The prior check separates "not found" from a deletion that the DAO reports as failed.
        if (professeurDAO.getProfesseurById(id) == null) {
            throw new ServiceException(Messages.texte("service.professeur.introuvable", id));
        }
        boolean ok = professeurDAO.deleteProfesseur(id);
        if (!ok) {
            throw new ServiceException(Messages.texte("service.professeur.echecSuppression"));
        }
    }

    /** Recherche un professeur par identifiant. */
    public Professeur getProfesseurById(int id) {
        return professeurDAO.getProfesseurById(id);
    }

    /** Recherche un professeur par matricule. */
    public Professeur getProfesseurByMatricule(String matricule) {
        return professeurDAO.getProfesseurByMatricule(matricule);
    }

    /** Liste tous les professeurs. */
    public List<Professeur> listerProfesseurs() {
        return professeurDAO.getAllProfesseurs();
    }

    /**
     * Recherche par nom ou prénom.
     */
    public List<Professeur> rechercherParNomOuPrenom(String nom, String prenom) {
        // Passed straight to the DAO; no normalisation is done here.
        return professeurDAO.findByNomOrPrenom(nom, prenom);
    }

    /** Liste les professeurs d'une spécialité donnée. */
    public List<Professeur> listerParSpecialite(String specialite) {
        return professeurDAO.getProfesseursBySpecialite(specialite);
    }

    /** Nombre total de professeurs. */
    public int getNombreDeProf() {
        return professeurDAO.getNombreDeProf();
    }
}
