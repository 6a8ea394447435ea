package com.telbeVo.services;

import com.telbeVo.dao.ClasseScolaireDAO;
import com.telbeVo.dao.InscriptionDAO;
import com.telbeVo.dao.PaiementDAO;
import com.telbeVo.dao.daoImpl.ClasseScolaireDAOImpl;
import com.telbeVo.dao.daoImpl.InscriptionDAOImpl;
import com.telbeVo.dao.daoImpl.PaiementDAOImpl;
import com.telbeVo.exceptions.ServiceException;
import com.telbeVo.langues.Messages;
import com.telbeVo.models.ClasseScolaire;

import java.util.List;
import java.util.Map;

/**
 * Règles et opérations autour des classes scolaires : le nom, l'effectif, les montants et la
 * modalité de scolarité sont les lignes que le service défend.
 * Le SQL vit dans {@link ClasseScolaireDAO} ; cette classe parle la langue du métier.
 */
public class ClasseScolaireService {

    /**
     * The service only holds these three DAOs. Every rule reads and writes through them, so tests
     * can pass stubs to the three-argument constructor.
     */
    private final ClasseScolaireDAO classeScolaireDAO;
    private final InscriptionDAO inscriptionDAO;
    private final PaiementDAO paiementDAO;

    public ClasseScolaireService() {
        this(new ClasseScolaireDAOImpl(), new InscriptionDAOImpl());
    }

    public ClasseScolaireService(ClasseScolaireDAO classeScolaireDAO, InscriptionDAO inscriptionDAO) {
        this(classeScolaireDAO, inscriptionDAO, new PaiementDAOImpl());
    }

    public ClasseScolaireService(ClasseScolaireDAO classeScolaireDAO, InscriptionDAO inscriptionDAO,
                                 PaiementDAO paiementDAO) {
        this.classeScolaireDAO = classeScolaireDAO;
        this.inscriptionDAO = inscriptionDAO;
        this.paiementDAO = paiementDAO;
    }

    /**
     * En mode ANNUEL, le montant annuel est obligatoire. Le premier versement peut valoir 0 mais
     * ne saurait dépasser l'annuel.
     */
    private void validerModalite(ClasseScolaire classe) {
        // Only the annual modality has rules here. Other modalities skip both amount checks.
        if (!classe.estAnnuelle()) return;
        if (classe.getMontantAnnuel() <= 0) {
            throw new ServiceException(Messages.texte("service.classe.montantAnnuelObligatoire"));
        }
        // For example, with an annual amount of 150000, a first instalment from 0 to 150000 is
        // accepted, and -1 or 150001 is refused.
        if (classe.getMontantPremierVersement() < 0 || classe.getMontantPremierVersement() > classe.getMontantAnnuel()) {
            throw new ServiceException(Messages.texte("service.classe.premierVersementHorsBornes"));
        }
    }

    /** Contrôles communs à la création et à la modification. */
    private void exigerValide(ClasseScolaire classe) {
        // This check must come before refuserUnNomDejaPris, which calls strip() on the name and
        // relies on it being non-null.
        if (classe.getNom() == null || classe.getNom().isBlank()) {
            throw new ServiceException(Messages.texte("service.classe.nomObligatoire"));
        }
        // A class needs room for at least one pupil. Fees, by contrast, may be zero and are
        // refused only when negative.
        if (classe.getEffectifMax() <= 0) {
            throw new ServiceException(Messages.texte("service.classe.effectifInvalide"));
        }
        if (classe.getMontantMensualite() < 0) {
            throw new ServiceException(Messages.texte("service.classe.mensualiteNegative"));
        }
        if (classe.getMontantInscription() < 0) {
            throw new ServiceException(Messages.texte("service.classe.montantInscriptionNegatif"));
        }
        validerModalite(classe);
    }

    /**
     * Deux classes d'une même année ne peuvent porter le même nom (comparaison sans les espaces
     * de bord, insensible à la casse).
     */
    private void refuserUnNomDejaPris(ClasseScolaire classe) {
        // A class with the same id is skipped, so a class being updated never collides with its
        // own saved name.
        boolean pris = classeScolaireDAO.findByAnneeScolaire(classe.getIdAnnee()).stream()
                .anyMatch(autre -> autre.getId() != classe.getId()
                        && memeNom(autre.getNom(), classe.getNom()));
        if (pris) {
            throw new ServiceException(Messages.texte("service.classe.nomExistant", classe.getNom().strip()));
        }
    }

    private static boolean memeNom(String un, String autre) {
        return un != null && autre != null
                && un.strip().equalsIgnoreCase(autre.strip());
    }

    /**
     * La modalité décide la ligne SCOLARITE ou SCOLARITE_ANNUELLE : elle ne peut plus changer
     * une fois que des versements de l'ancienne modalité ont été encaissés pour la classe.
     */
    private void refuserChangementApresEncaissement(ClasseScolaire avant, ClasseScolaire apres) {
        // When the modality is unchanged, the method returns here and no payment query runs.
        if (avant.getModalitePaiement() == apres.getModalitePaiement()) return;

        // The payment type counted is the one the old modality produced. For example, moving from
        // annual to monthly looks for SCOLARITE_ANNUELLE payments.
        String typeDejaEncaisse = avant.estAnnuelle() ? "SCOLARITE_ANNUELLE" : "SCOLARITE";
        if (paiementDAO.compterPaiementsDeLaClasse(avant.getId(), typeDejaEncaisse) > 0) {
            throw new ServiceException(Messages.texte("service.classe.modaliteDejaEncaissee", avant.getNom()));
        }
    }

    public ClasseScolaire creerClasse(ClasseScolaire classe) {
        // Validation runs before the name check, so the duplicate lookup never sees a blank or
        // null name.
        exigerValide(classe);
        refuserUnNomDejaPris(classe);
        if (!classeScolaireDAO.save(classe)) {
            throw new ServiceException(Messages.texte("service.classe.echecCreation"));
        }
        return classe;
    }

    public void modifierClasse(ClasseScolaire classe) {
        // A missing class is reported before any field validation.
        ClasseScolaire avant = classeScolaireDAO.findById(classe.getId());
        if (avant == null) {
            throw new ServiceException(Messages.texte("service.classe.introuvable", classe.getId()));
        }
        exigerValide(classe);
        // Le nom n'est revérifié que s'il change.
        if (!memeNom(avant.getNom(), classe.getNom())) {
            // If only the case or the edge spaces of the name change, memeNom treats it as the
            // same name, so no lookup is made.
            refuserUnNomDejaPris(classe);
        }
        refuserChangementApresEncaissement(avant, classe);
        if (!classeScolaireDAO.update(classe)) {
            throw new ServiceException(Messages.texte("service.classe.echecMiseAJour"));
        }
    }

    public void supprimerClasse(int id) {
        ClasseScolaire classe = classeScolaireDAO.findById(id);
        if (classe == null) {
            throw new ServiceException(Messages.texte("service.classe.introuvable", id));
        }
        // Every inscription of the class in its own year blocks deletion, whatever its status.
        // This differs from getPlacesDisponibles, which counts only COMPLETED ones.
        int inscriptions = inscriptionDAO.getInscriptionsByClasse(id, classe.getIdAnnee()).size();
        if (inscriptions > 0) {
            throw new ServiceException(
                    Messages.texte("service.classe.suppressionAvecInscriptions", classe.getNom(), inscriptions));
        }
        if (!classeScolaireDAO.delete(id)) {
            throw new ServiceException(Messages.texte("service.classe.echecSuppression"));
        }
    }

    public ClasseScolaire getClasseById(int id) {
        return classeScolaireDAO.findById(id);
    }

    public List<ClasseScolaire> listerClasses() {
        return classeScolaireDAO.findAll();
    }

    /** Les classes d'une année scolaire. */
    public List<ClasseScolaire> listerClassesParAnnee(int idAnneeScolaire) {
        return classeScolaireDAO.findByAnneeScolaire(idAnneeScolaire);
    }

    /** Nombre d'inscrits par classe pour une année. */
    public Map<Integer, Integer> compterInscritsParClasse(int idAnneeScolaire) {
        return classeScolaireDAO.compterInscritsParClasse(idAnneeScolaire);
    }

    /**
     * Reprend dans {@code idAnneeCible} les classes de {@code idAnneeSource}, tarifs compris ; les
     * classes déjà présentes dans la cible ne sont pas créées doublon (comparaison de nom,
     * insensible à la casse).
     *
     * @return le nombre de classes réellement créées
     */
    public int dupliquerClassesDepuis(int idAnneeSource, int idAnneeCible) {
        if (idAnneeSource == idAnneeCible) {
            throw new ServiceException(Messages.texte("service.classe.anneesIdentiques"));
        }
        List<ClasseScolaire> classesSource = classeScolaireDAO.findByAnneeScolaire(idAnneeSource);
        // An empty source year is an error rather than a result of 0.
        if (classesSource.isEmpty()) {
            throw new ServiceException(Messages.texte("service.classe.anneeSourceVide"));
        }
        // The target classes are read once, before the loop.
        List<ClasseScolaire> classesCibleExistantes = classeScolaireDAO.findByAnneeScolaire(idAnneeCible);

        int nombreCrees = 0;
        for (ClasseScolaire source : classesSource) {
            boolean existeDeja = classesCibleExistantes.stream()
                    .anyMatch(c -> c.getNom().equalsIgnoreCase(source.getNom()));
            if (existeDeja) continue;

            // The copy gets no id from the source, so save creates a new row in the target year.
            ClasseScolaire copie = new ClasseScolaire();
            copie.setIdAnnee(idAnneeCible);
            copie.setNom(source.getNom());
            copie.setNiveau(source.getNiveau());
            copie.setCycle(source.getCycle());
            copie.setSerie(source.getSerie());
            copie.setEffectifMax(source.getEffectifMax());
            copie.setMontantMensualite(source.getMontantMensualite());
            copie.setMontantInscription(source.getMontantInscription());
            copie.setModalitePaiement(source.getModalitePaiement());
            copie.setMontantAnnuel(source.getMontantAnnuel());
            copie.setMontantPremierVersement(source.getMontantPremierVersement());

            // A failed save is neither counted nor fatal. For example, with 5 source classes of
            // which 2 already exist in the target, the result is at most 3.
            if (classeScolaireDAO.save(copie)) nombreCrees++;
        }
        return nombreCrees;
    }

    public int getPlacesDisponibles(int idClasse, int idAnnee) {
        ClasseScolaire classe = classeScolaireDAO.findById(idClasse);
        if (classe == null) {
            throw new ServiceException(Messages.texte("service.classe.introuvable", idClasse));
        }
        long nbInscrits = inscriptionDAO.getInscriptionsByClasse(idClasse, idAnnee)
                .stream()
                .filter(i -> "COMPLETED".equals(i.getStatus()))
                .count();
        // Only COMPLETED inscriptions take a place. The result can be negative if the class
        // already holds more than effectifMax.
        return classe.getEffectifMax() - (int) nbInscrits;
    }

    public boolean aDeLaPlace(int idClasse, int idAnnee) {
        // Zero or a negative count both mean the class is full.
        return getPlacesDisponibles(idClasse, idAnnee) > 0;
    }
}
