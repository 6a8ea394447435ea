package com.telbeVo.services;

import com.telbeVo.exceptions.ServiceException;
import com.telbeVo.langues.Langue;
import com.telbeVo.langues.LibellesMetier;
import com.telbeVo.langues.Messages;
import com.telbeVo.models.AnneeScolaire;
import com.telbeVo.models.ClasseScolaire;
import com.telbeVo.models.Eleve;
import com.telbeVo.models.EvenementAudit;
import com.telbeVo.models.Inscription;
import com.telbeVo.models.ModuleFonctionnel;
import com.telbeVo.models.Paiement;
import com.telbeVo.models.ParametresEtablissement;
import com.telbeVo.models.RecuPaiement;
import com.telbeVo.models.Semestre;
import com.telbeVo.models.Utilisateur;
import com.telbeVo.services.dto.Bulletin;
import com.telbeVo.services.dto.BulletinComplet;
import com.telbeVo.services.dto.EmploiDuTemps;
import com.telbeVo.services.dto.LigneBulletin;
import com.telbeVo.services.dto.LigneSituationMensuelle;
import com.telbeVo.services.dto.LigneSituationPaiement;
import com.telbeVo.services.dto.LigneSynthese;
import com.telbeVo.services.dto.ResultatPaiementMensualites;
import com.telbeVo.services.dto.SituationScolariteAnnuelle;
import com.telbeVo.services.dto.VieScolaireSemestre;
import com.telbeVo.services.licence.ContexteLicence;
import com.telbeVo.utils.CalendrierScolaire;
import com.telbeVo.utils.CheminDocumentsProfil;
import com.telbeVo.utils.FormatDateDocument;
import com.telbeVo.utils.FormatMonnaie;

import java.awt.Desktop;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.SecureRandom;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Supplier;

import net.sf.jasperreports.engine.JRDataSource;
import net.sf.jasperreports.engine.JREmptyDataSource;
import net.sf.jasperreports.engine.JRException;
import net.sf.jasperreports.engine.JRParameter;
import net.sf.jasperreports.engine.JasperCompileManager;
import net.sf.jasperreports.engine.JasperExportManager;
import net.sf.jasperreports.engine.JasperFillManager;
import net.sf.jasperreports.engine.JasperPrint;
import net.sf.jasperreports.engine.JasperReport;
import net.sf.jasperreports.engine.data.JRBeanCollectionDataSource;
import net.sf.jasperreports.engine.data.JRMapCollectionDataSource;
import net.sf.jasperreports.engine.export.JRPdfExporter;
import net.sf.jasperreports.export.SimpleExporterInput;
import net.sf.jasperreports.export.SimpleOutputStreamExporterOutput;
import net.sf.jasperreports.renderers.Renderable;
import net.sf.jasperreports.renderers.SimpleDataRenderer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RapportService {

    private static final Logger logger = LoggerFactory.getLogger(RapportService.class);

    /** Racine de rangement des documents imprimés, quel que soit le document. */
    private static final Path DOSSIER_SORTIE = CheminDocumentsProfil.getDossierDocumentsGeneres();

    /**
     * Séparateur de milliers dans les montants des rapports PDF.
     * <p>
     * Un PDF ne doit pas dépendre de la machine sur laquelle on l'ouvre :
     * on utilise donc un séparateur fixe, quelle que soit la langue choisie
     * à l'écran.
     */
    private static final char SEPARATEUR_MILLIERS_PDF = ' ';

    /** Gabarit du reçu simple (inscription ou paiement d'un seul mois). */
    static final String GABARIT_RECU_SIMPLE = "/reports/jasperTemplates/recu_scolarite_inscription.jrxml";

    /** Gabarit du reçu d'un versement couvrant plusieurs lignes. */
    static final String GABARIT_RECU_MULTIMOIS = "/reports/jasperTemplates/recu_scolarite_multimois.jrxml";

    /** Gabarit du reçu d'un versement de scolarité annuelle. */
    static final String GABARIT_RECU_ANNUEL = "/reports/jasperTemplates/recu_scolarite_annuelle.jrxml";

    /**
     * Formate un montant pour l'imprimé : chiffres seuls, avec le séparateur
     * de milliers fixe, sans la devise.
     */
    private static String montantImprime(double montant) {
        return FormatMonnaie.formaterSansDevise(montant, SEPARATEUR_MILLIERS_PDF);
    }

    /**
     * Ce que le reçu imprime au lieu d'un reste à payer nul ou négatif.
     */
    static String mentionSolde() {
        return Messages.texte("service.rapport.mentionSolde");
    }

    /** Ce qu'il reste à payer pour le mois du reçu. */
    static String libelleResteMois() {
        return Messages.texte("service.rapport.resteAPayerMois");
    }

    /** Ce qu'il reste à payer sur l'année scolaire. */
    static String libelleResteAnnee() {
        return Messages.texte("service.rapport.resteAPayerAnnee");
    }

    /**
     * Format des dates de versement imprimées sur la grille du reçu annuel.
     */
    private static final DateTimeFormatter FORMAT_DATE_VERSEMENT =
            DateTimeFormatter.ofPattern("dd/MM/yyyy");

    /**
     * Nombre de cases dans la grille d'un reçu de scolarité
     * : une par mois de l'année scolaire.
     */
    private static final int NB_CASES_MOIS = 12;

    /** Valeur de remplissage quand un champ du document est absent. */
    static final String MENTION_NEANT = "NEANT";

    /** Cochette marquant, sur le bulletin, les cases qui s'appliquent au cas décrit. */
    static final String COCHE = "\u00d7";

    /**
     * Formateur des dates de naissance imprimées sur le bulletin.
     */
    private static final DateTimeFormatter FORMAT_DATE_NAISSANCE =
            DateTimeFormatter.ofPattern("dd/MM/yyyy");

    /**
     * Fabrique la mention « né(e) le … à … » à partir des deux champs que
     * saisit le secrétariat : la date seule quand aucun lieu n'a été saisi,
     * le lieu seul quand la date manque, et une chaîne vide quand les
     * deux manquent.
     */
    static String dateEtLieuNaissance(Eleve eleve) {
        String date = eleve.getDateNaissance() != null
                ? eleve.getDateNaissance().format(FORMAT_DATE_NAISSANCE) : "";
        String lieu = valeurOuVide(eleve.getLieuNaissance()).trim();
        if (lieu.isEmpty()) {
            return date;
        }
        return date.isEmpty() ? lieu
                : Messages.texte("service.rapport.naissanceDateEtLieu", date, lieu);
    }

    /**
     * Libellé d'un mois numéroté de 1 à 12, traduit dans la langue active.
     * Hors de cet intervalle, renvoie une chaîne vide.
     */
    static String nomDuMois(int mois) {
        return (mois >= 1 && mois <= 12)
                ? Messages.texte("commun.mois." + mois) : "";
    }

    /**
     * Source d'aléa servant à fabriquer les identifiants d'incident.
     */
    private static final SecureRandom TIRAGE_INCIDENT = new SecureRandom();

    /** Caractères tirés pour chaque place du suffixe hexadécimal. */
    private static final String CARACTERES_HEXA = "0123456789ABCDEF";

    /** Longueur du suffixe hexadécimal : assez court pour être recopié. */
    private static final int LONGUEUR_IDENTIFIANT_INCIDENT = 6;

    /**
     * Gabarits « Jasper » des différents documents produits, compilés au premier
     * usage puis réemployés. Compiler un gabarit coûte à chaque impression ;
     * le retenir transforme les suivantes en simple remplissage.
     */
    private static final Map<String, JasperReport> CACHE_GABARITS = new ConcurrentHashMap<>();

    private final ParametresEtablissementService parametresEtablissementService;
    private final SituationPaiementService situationPaiementService;
    private final AnneeScolaireService anneeScolaireService;

    private final Supplier<Utilisateur> fournisseurUtilisateurConnecte;

    /**
     * D'où vient le nom de l'établissement : par défaut, le titulaire de la
     * licence.
     */
    private final Supplier<String> fournisseurTitulaire;

    /**
     * Préfixe des paramètres « libellé » des gabarits.
     * <p>Un texte marqué « Lbl » sur un gabarit n'est pas écrit dans le
     * gabarit : le rapport le remplit depuis {@link Messages}, dans la langue
     * active.</p>
     */
    static final String PREFIXE_LIBELLE = "Lbl";

    /**
     * Drapeau qui dit au gabarit s'il doit imprimer en arabe, d'après la
     * langue active.
     */
    static final String PARAMETRE_POLICE_ARABE = "PoliceArabe";

    /** Type de paiement des frais d'inscription. */
    private static final String TYPE_INSCRIPTION = "INSCRIPTION";

    public RapportService() {
        this(new ParametresEtablissementService(),
                new SituationPaiementService(),
                new AnneeScolaireService(), null, null);
    }

    public RapportService(ParametresEtablissementService parametresEtablissementService,
                          SituationPaiementService situationPaiementService,
                          AnneeScolaireService anneeScolaireService,
                          Supplier<Utilisateur> fournisseurUtilisateurConnecte) {
        this(parametresEtablissementService, situationPaiementService, anneeScolaireService,
                fournisseurUtilisateurConnecte, null);
    }

    public RapportService(ParametresEtablissementService parametresEtablissementService,
                          SituationPaiementService situationPaiementService,
                          AnneeScolaireService anneeScolaireService,
                          Supplier<Utilisateur> fournisseurUtilisateurConnecte,
                          Supplier<String> fournisseurTitulaire) {
        this.fournisseurTitulaire = fournisseurTitulaire != null
                ? fournisseurTitulaire : ContexteLicence::titulaire;
        this.parametresEtablissementService = parametresEtablissementService;
        this.situationPaiementService = situationPaiementService;
        this.anneeScolaireService = anneeScolaireService;
        this.fournisseurUtilisateurConnecte = fournisseurUtilisateurConnecte != null
                ? fournisseurUtilisateurConnecte
                : () -> AuthService.getInstance().estConnecte()
                ? AuthService.getInstance().getUtilisateurConnecte() : null;
    }

    /**
     * Charge les paramètres de l'établissement et les dépose dans les
     * paramètres du rapport, où les champs du document les cherchent sous les
     * noms {@code NomEcole}, {@code SousTitreEcole}, {@code AdresseEcole},
     * {@code TelephoneEcole}, {@code EmailEcole}, {@code SiteWebEcole} et
     * {@code LogoEcole}.
     */
    void remplirParametresEtablissement(Map<String, Object> params) {
        ParametresEtablissement etablissement = parametresEtablissementService.charger();

        // Le nom n'a qu'une source : le titulaire. Les paramètres fournissent
        // le sous-titre et les coordonnées.
        params.put("NomEcole", valeurOuVide(fournisseurTitulaire.get()));
        params.put("SousTitreEcole", valeurOuVide(etablissement.getSousTitre()));
        params.put("AdresseEcole", valeurOuVide(etablissement.getAdresse()));
        params.put("TelephoneEcole", valeurOuVide(etablissement.getTelephone()));
        params.put("EmailEcole", valeurOuVide(etablissement.getEmail()));
        params.put("SiteWebEcole", valeurOuVide(etablissement.getSiteWeb()));

        // Le logo reste null quand rien n'est saisi : le champ est alors masqué
        // plutôt que d'afficher une icône cassée.
        params.put("LogoEcole", chargerLogo(etablissement));
    }

    /**
     * Dépose l'identité de l'utilisateur connecté comme signataire du reçu ;
     * champs vides si personne n'est connecté.
     */
    void remplirEmetteur(Map<String, Object> params) {
        Utilisateur emetteur = fournisseurUtilisateurConnecte.get();

        params.put("RecuParNom", emetteur != null ? valeurOuVide(emetteur.getNomComplet()) : "");
        params.put("RecuParFonction", emetteur != null ? valeurOuVide(emetteur.getRolesLibelle()) : "");
    }

    /**
     * Valeur neutre d'un champ absent : chaîne vide plutôt que {@code null}.
     */
    private static String valeurOuVide(String valeur) {
        return valeur != null ? valeur : "";
    }

    /**
     * Ce qu'il reste à payer, tel que le reçu l'écrit : le montant quand
     * il en reste, sinon la mention de solde.
     */
    static String formaterReste(double reste) {
        if (reste <= 0) {
            return mentionSolde();
        }
        return FormatMonnaie.formater(reste, SEPARATEUR_MILLIERS_PDF);
    }

    /**
     * Construit l'exception que l'on fait monter quand un document n'a pas pu être produit.
     * <p>
     * Un identifiant d'incident est écrit dans le journal avec la cause, et
     * repris dans le message affiché pour retrouver la trace correspondante.
     * </p>
     *
     * @param cleDuMessage clé du message à l'écran
     * @param contexe      ce qui a été tenté (« du reçu », « de l'élève 17 »)
     * @param cause        l'exception d'origine, conservée pour le diagnostic
     * @return l'exception prête à être levée
     */
    private ServiceException incidentDeGeneration(String cleDuMessage, String contexe, Throwable cause) {
        String identifiantIncident = genererIdentifiantIncident();

        logger.error("[{}] Échec de la génération [{}] {}", identifiantIncident, cleDuMessage, contexe, cause);

        return new ServiceException(Messages.texte(cleDuMessage, identifiantIncident), cause);
    }

    /**
     * Un identifiant tiré au hasard, assez court pour tenir dans un message
     * que quelqu'un recopie à la main.
     */
    private static String genererIdentifiantIncident() {
        StringBuilder suffixe = new StringBuilder(LONGUEUR_IDENTIFIANT_INCIDENT);
        for (int i = 0; i < LONGUEUR_IDENTIFIANT_INCIDENT; i++) {
            suffixe.append(CARACTERES_HEXA.charAt(TIRAGE_INCIDENT.nextInt(CARACTERES_HEXA.length())));
        }
        return "INC-" + suffixe;
    }

    /**
     * Charge puis compile un gabarit jrxml, ou le reprend dans le cache s'il
     * l'a déjà été.
     */
    JasperReport chargerGabarit(String cheminClasspath) throws JRException {
        JasperReport dejaCompile = CACHE_GABARITS.get(cheminClasspath);
        if (dejaCompile != null) {
            return dejaCompile;
        }
        try (InputStream inputStream = getClass().getResourceAsStream(cheminClasspath)) {
            if (inputStream == null) {
                throw new JRException("Gabarit introuvable sur le classpath : " + cheminClasspath
                        + " (vérifie que le fichier existe bien sous src/main/resources et que le projet a été recompilé).");
            }

            JasperReport compile = JasperCompileManager.compileReport(inputStream);
            CACHE_GABARITS.put(cheminClasspath, compile);

            return compile;
        } catch (IOException e) {
            throw new JRException("Erreur de lecture du gabarit : " + cheminClasspath, e);
        }
    }

    /**
     * Remplit un gabarit puis imprime son résultat en appliquant les libellés
     * « Lbl » dans la langue active et le drapeau de police.
     * <p>Le remplissage de libellés vivant ici, tous les documents en
     * bénéficient sans que chacun ait à y penser : il suffit de passer par
     * cette ligne plutôt que par {@link JasperFillManager} directement.</p>
     */
    private JasperPrint remplirEtImprimer(JasperReport rapport, Map<String, Object> params,
                                          JRDataSource source) throws JRException {
        remplirLibelles(rapport, params);
        remplirPolice(params);
        return JasperFillManager.fillReport(rapport, params, source);
    }

    /**
     * Indique au gabarit si la langue active est l'arabe.
     */
    void remplirPolice(Map<String, Object> params) {
        params.put(PARAMETRE_POLICE_ARABE, Messages.langueActuelle() == Langue.ARABE);
    }

    /**
     * Remplit, sur un rapport qui vient d'être compilé, les paramètres marqués
     * « Lbl » avec leur texte dans la langue active.
     *
     * <p>Un paramètre déjà renseigné n'est pas écrasé : une valeur passée à
     * la main gagne toujours sur le libellé.</p>
     */
    void remplirLibelles(JasperReport rapport, Map<String, Object> params) {
        for (JRParameter parametre : rapport.getParameters()) {
            if (parametre.isSystemDefined()) {
                continue;
            }
            String nom = parametre.getName();
            if (nom.startsWith(PREFIXE_LIBELLE)) {
                params.putIfAbsent(nom, Messages.texte(cleDuLibelle(nom)));
            }
        }
    }

    /**
     * Retrouve la clé de libellé d'un paramètre « Lbl ».
     * <p>{@code LblCompositions} sur le gabarit correspond au message
     * {@code rapport.libelle.compositions}.</p>
     */
    static String cleDuLibelle(String nomDeParametre) {
        String reste = nomDeParametre.substring(PREFIXE_LIBELLE.length());
        return "rapport.libelle." + Character.toLowerCase(reste.charAt(0)) + reste.substring(1);
    }

    /**
     * Détermine le fichier PDF de sortie et prépare son dossier.
     * <p>
     * Rangement : {@code <dossier des documents générés>/<année>/<type>/<fichier>}.
     * </p>
     *
     * @param libelleAnnee libellé de l'année scolaire (ex. « 2025-2026 »), utilisé comme nom de dossier niveau 1 ;
     *                     « Annee-inconnue » s'il est absent
     * @param typeDocument nom du sous‑dossier niveau 2 : « Recus-paiement », « Bulletins »,
     *                     « Etats-redevances », « Listes-de-classe », etc.
     * @param nomBase      nom du fichier sans extension (sera nettoyé)
     * @return le {@link File} correspondant à l'emplacement souhaité (le dossier est créé au besoin)
     */
    File resoudreFichierSortie(String libelleAnnee, String typeDocument, String nomBase) throws JRException {
        String nomDossierAnnee = (libelleAnnee != null && !libelleAnnee.isBlank())
                ? nettoyerPourChemin(libelleAnnee)
                : "Annee-inconnue";

        String nomFichier = nettoyerPourChemin(nomBase) + ".pdf";
        Path dossier = DOSSIER_SORTIE.resolve(nomDossierAnnee).resolve(typeDocument);

        try {
            Files.createDirectories(dossier);
            return dossier.resolve(nomFichier).toFile();
        } catch (IOException e) {
            throw new JRException(Messages.texte("service.rapport.dossierSortieImpossible", dossier), e);
        }
    }

    /**
     * Nettoie une chaîne pour qu'elle soit utilisable comme nom de fichier
     * ou de dossier. Supprime les séparateurs, espaces et caractères spéciaux
     * en les remplaçant par « _ ».
     */
    String nettoyerPourChemin(String nom) {
        return nom.replaceAll("[^a-zA-Z0-9_\\-]", "_");
    }

    /**
     * Charge le logo configuré. Si aucun logo n'est défini, on retourne
     * {@code null} pour masquer le champ du PDF.
     */
    private Renderable chargerLogo(ParametresEtablissement etablissement) {
        byte[] logoConfigure = etablissement != null ? etablissement.getLogo() : null;

        if (logoConfigure != null && logoConfigure.length > 0) {
            return SimpleDataRenderer.getInstance(logoConfigure);
        }

        return null;
    }

    /**
     * Génère un bulletin PDF pour un élève / semestre.
     *
     * @param bulletinComplet bulletin (lignes, totaux, synthèse, vie scolaire, conseil)
     * @param classe          classe correspondante (pour les libellés nom et niveau)
     * @param semestre        semestre du bulletin (pour le nom du fichier)
     * @param annee           année scolaire
     */
    public File genererBulletinPdf(BulletinComplet bulletinComplet, ClasseScolaire classe, Semestre semestre, AnneeScolaire annee) {
        Bulletin bulletin = bulletinComplet.bulletin();
        Eleve eleve = bulletin.eleve();

        try {
            JasperPrint print = imprimerBulletin(bulletinComplet, classe, annee);

            File fichierSortie = resoudreFichierSortie(annee.getLibelle(), "Bulletins",
                    "Bulletin_" + eleve.getPrenom() + "_" + eleve.getNom() + "_S" + semestre.getNumero());

            JasperExportManager.exportReportToPdfFile(print, fichierSortie.getAbsolutePath());

            return fichierSortie;
        } catch (JRException e) {
            throw incidentDeGeneration("service.rapport.echecGeneration.bulletin",
                    "de l'élève " + eleve.getMatricule(), e);
        }
    }

    /**
     * Produit en un seul PDF les bulletins de tous les élèves d'une classe,
     * dans l'ordre de la liste.
     *
     * @param bulletinsComplets les bulletins complets des élèves
     * @param classe classe des élèves
     * @param annee année scolaire
     * @return le pdf regroupé, en octets
     */
    public byte[] bulletinsEnPdf(List<BulletinComplet> bulletinsComplets, ClasseScolaire classe,
                                 AnneeScolaire annee) {
        List<JasperPrint> impressions = new ArrayList<>();

        for (BulletinComplet bulletinComplet : bulletinsComplets) {
            try {
                impressions.add(imprimerBulletin(bulletinComplet, classe, annee));
            } catch (JRException e) {
                throw incidentDeGeneration("service.rapport.echecGeneration.bulletin",
                        "de l'élève " + bulletinComplet.bulletin().eleve().getMatricule(), e);
            }
        }

        // Les bulletins sont exportés ensemble, dans le même ordre.
        try (ByteArrayOutputStream sortie = new ByteArrayOutputStream()) {
            JRPdfExporter exportateur = new JRPdfExporter();
            exportateur.setExporterInput(SimpleExporterInput.getInstance(impressions));
            exportateur.setExporterOutput(new SimpleOutputStreamExporterOutput(sortie));
            exportateur.exportReport();

            return sortie.toByteArray();
        } catch (JRException | IOException e) {
            throw incidentDeGeneration("service.rapport.echecGeneration.bulletin",
                    "de la classe " + classe.getNom(), e);
        }
    }

    /**
     * Prépare le document du bulletin (en mémoire, sans rien écrire sur
     * disque), prêt à être imprimé en un exemplaire comme en regroupé.
     */
    private JasperPrint imprimerBulletin(BulletinComplet bulletinComplet,
                                         ClasseScolaire classe, AnneeScolaire annee) throws JRException {
        Bulletin bulletin = bulletinComplet.bulletin();

        Map<String, Object> params = new HashMap<>();
        remplirParametresEtablissement(params);

        params.put("AnneeScolaire", annee.getLibelle());

        remplirIdentiteEleve(params, bulletinComplet, classe);

        remplirTableauDisciplines(params, bulletin);

        remplirSynthese(params, bulletinComplet);

        remplirVieScolaire(params, bulletinComplet);

        remplirConseil(params, bulletinComplet);

        JasperReport report = chargerGabarit("/reports/jasperTemplates/bulletin.jrxml");
        return remplirEtImprimer(report, params, new JRMapCollectionDataSource(lignesImprimables(bulletin)));

    }

    /**
     * Remplit l'en-tête du bulletin : cartouche nominatif, identité de
     * l'élève et de sa classe, effectif et moyenne de la classe.
     */
    void remplirIdentiteEleve(Map<String, Object> params, BulletinComplet bulletinComplet,
                              ClasseScolaire classe) {
        Bulletin bulletin = bulletinComplet.bulletin();
        Eleve eleve = bulletin.eleve();

        params.put("Titre", bulletinComplet.titre());

        // La rubrique de vie scolaire suit le semestre du bulletin.
        params.put("TitreVieScolaire", "Absences & Retards "
                + (bulletinComplet.secondSemestre() ? "second semestre" : "premier semestre"));

        // --- Cartouche nominatif ---
        params.put("Nom", valeurOuVide(eleve.getNom()));
        params.put("Prenom", valeurOuVide(eleve.getPrenom()));
        params.put("Ien", valeurOuVide(eleve.getIen()));
        params.put("Sexe", valeurOuVide(eleve.getSexe()));
        params.put("DateEtLieuNaissance", dateEtLieuNaissance(eleve));
        params.put("TelephoneEleve", valeurOuVide(eleve.getTelephone()));
        params.put("EmailEleve", valeurOuVide(eleve.getEmail()));

        // --- Identité de la classe ---
        params.put("Classe", classe != null ? valeurOuVide(classe.getNom()) : "");
        params.put("Niveau", classe != null ? valeurOuVide(classe.getNiveau()) : "");
        params.put("Serie", classe != null ? valeurOuVide(classe.getSerie()) : "");
        // Pas de statut « doublant » dans la fiche élève : on n'imprime pas un faux.
        params.put("ClasseDoublee", MENTION_NEANT);
        params.put("Effectif", String.valueOf(bulletin.effectifClasse()));
        params.put("MoyenneClasse", bulletinComplet.moyenneClasse());
    }

    /**
     * Remplit la moyenne générale, le rang et les totaux pondérés du tableau
     * des disciplines.
     */
    void remplirTableauDisciplines(Map<String, Object> params, Bulletin bulletin) {
        params.put("MoyenneEleve", bulletin.moyenneGeneraleAffichee());
        params.put("RangEleve", bulletin.rangFinalCourt());
        params.put("TotalCoefficients", bulletin.totalCoefficientsAffiche());
        params.put("TotalPoints", bulletin.totalPointsAffiche());
    }

    /**
     * Remplit le tableau « Synthèse des moyennes » du bulletin.
     *
     * <p>Le tableau n'est affiché que pour un bulletin de second semestre
     * ({@code AfficherSynthese}).</p>
     */
    void remplirSynthese(Map<String, Object> params, BulletinComplet bulletinComplet) {
        params.put("AfficherSynthese", bulletinComplet.secondSemestre());

        // Noms de paramètres du gabarit : S1, S2, puis l'annuelle (9 cellules).
        String[][] cellules = {
                {"MoyenneS1", "RangS1", "MoyClasseS1"},
                {"MoyenneS2", "RangS2", "MoyClasseS2"},
                {"MoyenneGenerale", "RangGeneral", "MoyClasseGenerale"}
        };

        for (int ligne = 0; ligne < cellules.length; ligne++) {
            LigneSynthese valeurs = ligne < bulletinComplet.synthese().size()
                    ? bulletinComplet.synthese().get(ligne) : null;

            // Les lignes absentes gardent leur cellule vide.
            params.put(cellules[ligne][0], valeurs != null ? valeurs.moyenne() : "");
            params.put(cellules[ligne][1], valeurs != null ? valeurs.rang() : "");
            params.put(cellules[ligne][2], valeurs != null ? valeurs.moyenneClasse() : "");
        }
    }

    /**
     * Remplit le cartouche d'absences/retards du bulletin avec la vie
     * scolaire du semestre.
     * <p>
     * Module complémentaire « Vie scolaire » : sans licence, la rubrique
     * est masquée.
     * </p>
     */
    void remplirVieScolaire(Map<String, Object> params, BulletinComplet bulletinComplet) {
        params.put("AfficherVieScolaire", ContexteLicence.ouvre(ModuleFonctionnel.VIE_SCOLAIRE));

        VieScolaireSemestre vieScolaire = bulletinComplet.vieScolaire();

        params.put("Retards", vieScolaire.retards());
        params.put("RetardsJustifies", vieScolaire.retardsJustifies());
        params.put("Absences", vieScolaire.absences());
        params.put("AbsencesJustifiees", vieScolaire.absencesJustifiees());
    }

    /**
     * Remplit le bloc « Conseil de Classe » : les cases des cinq mentions,
     * la décision de passage, la série proposée et les observations.
     * <p>
     * Module complémentaire « Conseil de classe » : sans licence le bloc est
     * masqué.
     * </p>
     */
    void remplirConseil(Map<String, Object> params, BulletinComplet bulletinComplet) {
        boolean conseilOuvert = ContexteLicence.ouvre(ModuleFonctionnel.CONSEIL_DE_CLASSE);
        params.put("AfficherConseil", conseilOuvert);

        String mention = bulletinComplet.mention();
        params.put("CocheFelicitations", coche(mention, "Félicitations"));
        params.put("CocheEncouragements", coche(mention, "Encouragements"));
        params.put("CocheTableauHonneur", coche(mention, "Tableau d'honneur"));
        params.put("CochePassable", coche(mention, "Passable"));
        params.put("CocheInsuffisant", coche(mention, "Insuffisant"));

        // Décision de passage : affichée seulement au second semestre, module ouvert.
        String decision = bulletinComplet.decisionPassage();
        params.put("AfficherDecisions",
                bulletinComplet.secondSemestre() && conseilOuvert);
        params.put("CochePasse", coche(decision, "PASSE"));
        params.put("CocheRedouble", coche(decision, "REDOUBLE"));
        params.put("CocheExclu", coche(decision, "EXCLU"));
        params.put("SerieProposee", bulletinComplet.serieProposee());

        params.put("Observations", bulletinComplet.observations());
    }

    /**
     * « × » si la valeur de la case coïncide exactement (casse comprise) avec
     * celle du document, chaîne vide sinon.
     */
    static String coche(String valeur, String valeurDeLaCase) {
        return valeurDeLaCase.equals(valeur) ? "\u00d7" : "";
    }

    /**
     * Remplit les lignes de notes du tableau central, matière par matière,
     * avec les notes mises en forme par {@link LigneBulletin#formater}.
     */
    List<Map<String, ?>> lignesImprimables(Bulletin bulletin) {
        List<Map<String, ?>> lignes = new ArrayList<>();
        for (LigneBulletin ligne : bulletin.lignes()) {
            Map<String, Object> imprimable = new HashMap<>();
            imprimable.put("matiere", valeurOuVide(ligne.nomMatiere()));
            imprimable.put("devoirs", LigneBulletin.formater(ligne.moyenneDevoirs()));
            imprimable.put("compos", LigneBulletin.formater(ligne.noteComposition()));
            imprimable.put("moyenne", LigneBulletin.formater(ligne.moyenneMatiere()));
            imprimable.put("coefficient", String.valueOf(ligne.coefficient()));
            imprimable.put("moyCoef", LigneBulletin.formater(ligne.points()));
            imprimable.put("rang", ligne.rangMatiereAffiche());
            imprimable.put("appreciation", ligne.appreciationAffichee());
            lignes.add(imprimable);
        }
        return lignes;
    }

    /**
     * Génère le reçu PDF d'un paiement d'inscription.
     */
    public File genererRecuInscriptionPdf(Paiement paiement, Eleve eleve, Inscription inscription,
                                          ClasseScolaire classe, AnneeScolaire annee) {
        return ecrire(preparerRecuInscription(paiement, eleve, classe, annee));
    }

    /** Prépare le reçu d'inscription, avec le reste à payer de l'année. */
    private DocumentPrepare preparerRecuInscription(Paiement paiement, Eleve eleve,
                                                    ClasseScolaire classe, AnneeScolaire annee) {
        Map<String, Object> params = new HashMap<>();

        remplirRecuCommun(params, eleve, classe, paiement, annee != null ? annee.getLibelle() : null);
        params.put("P_PAYMENT_TYPE", libelleLigneRecu(paiement));
        params.put("P_AMOUNT_PAID", montantImprime(paiement.getMontant()));
        params.put("P_AMOUNT_REMAINING", resteAnnuel(eleve, classe));
        params.put("P_REMAINING_LABEL", libelleResteAnnee());

        return new DocumentPrepare(GABARIT_RECU_SIMPLE, params, null,
                annee != null ? annee.getLibelle() : null, "Recus-inscription",
                "Recu_Inscription_" + eleve.getPrenom() + "_" + eleve.getNom(),
                "service.rapport.echecGeneration.recuInscription",
                "de l'élève " + eleve.getMatricule());
    }

    /**
     * Génère le reçu PDF d'un paiement seul. Le reste affiché est celui du
     * mois payé quand il est connu, sinon celui de l'année.
     */
    public File genererRecuPaiementPdf(Paiement paiement, Eleve eleve, ClasseScolaire classe) {
        return ecrire(preparerRecuPaiement(paiement, eleve, classe));
    }

    /** Prépare le reçu d'un paiement seul. */
    private DocumentPrepare preparerRecuPaiement(Paiement paiement, Eleve eleve, ClasseScolaire classe) {
        RecuPaiement recuPaiement = getRecuPaiement(paiement, eleve, classe);
        remplirResteAPayer(recuPaiement, eleve, classe, paiement.getMois());

        Map<String, Object> params = new HashMap<>();

        remplirRecuCommun(params, eleve, classe, paiement, recuPaiement.getAnneeScolaire());
        params.put("P_PAYMENT_TYPE", libelleLigneRecu(paiement));
        params.put("P_AMOUNT_PAID", montantImprime(paiement.getMontant()));

        // Le reste du mois quand il est connu, à défaut le reste de l'année.
        String resteMois = recuPaiement.getResteDuMois();
        boolean resteMensuelDisponible = resteMois != null && !resteMois.isBlank();
        params.put("P_AMOUNT_REMAINING", resteMensuelDisponible
                ? resteMois : valeurOuVide(recuPaiement.getResteDuAnnee()));
        params.put("P_REMAINING_LABEL", resteMensuelDisponible
                ? libelleResteMois() : libelleResteAnnee());

        return recuDePaiement(GABARIT_RECU_SIMPLE, params, recuPaiement.getAnneeScolaire(),
                "Recu_" + recuPaiement.getNomComplet() + "_"
                        + (!valeurOuVide(recuPaiement.getMois()).isEmpty() ? recuPaiement.getMois() : recuPaiement.getTypePaiement()));
    }

    /**
     * Génère le reçu PDF d'un enregistrement de paiement pour plusieurs mois.
     *
     * @param resultat résultat du paiement (contient la liste des paiements
     *                 enregistrés)
     */
    public File genererRecuMensualitesPdf(ResultatPaiementMensualites resultat, Eleve eleve,
                                          ClasseScolaire classe) {
        return genererRecuVersementPdf(resultat.getPaiementsEnregistres(), eleve, classe);
    }

    /**
     * Reçu d'un versement : un paiement seul donne un reçu simple, plusieurs
     * un reçu multimois. {@code null} s'il n'y avait aucun paiement.
     */
    public File genererRecuVersementPdf(List<Paiement> versement, Eleve eleve, ClasseScolaire classe) {
        if (versement == null || versement.isEmpty()) {
            return null;
        }

        return ecrire(preparerRecuVersement(versement, eleve, classe));
    }

    /**
     * Prépare le reçu d'un versement : un paiement seul donne un reçu de
     * paiement simple, plusieurs un reçu multimois avec une case par ligne
     * et le total encaissé.
     */
    private DocumentPrepare preparerRecuVersement(List<Paiement> versement, Eleve eleve,
                                                  ClasseScolaire classe) {
        double montantTotal = versement.stream().mapToDouble(Paiement::getMontant).sum();
        Paiement premier = versement.get(0);

        List<Paiement> mois = versement.stream().filter(p -> p.getMois() > 0).toList();
        boolean avecFraisDInscription = mois.size() < versement.size();

        if (versement.size() == 1) {
            return preparerRecuPaiement(premier, eleve, classe);
        }

        RecuPaiement recuPaiement = getRecuPaiement(premier, eleve, classe);
        recuPaiement.setMontantTotal(montantTotal);
        // Le reste est calculé par rapport au dernier mois couvert par le versement.
        int dernierMoisCouvert = mois.isEmpty() ? 0 : mois.get(mois.size() - 1).getMois();
        remplirResteAPayer(recuPaiement, eleve, classe, dernierMoisCouvert);

        Map<String, Object> params = new HashMap<>();

        remplirRecuCommun(params, eleve, classe, premier, recuPaiement.getAnneeScolaire());
        params.put("P_MONTHS_COUNT", String.valueOf(mois.size()));
        // Versement qui couvre à la fois l'inscription et des mois de
        // scolarité : le titre le précise.
        if (avecFraisDInscription) {
            params.put(PREFIXE_LIBELLE + "MoisDeScolariteRegles",
                    Messages.texte("service.rapport.inscriptionEtMoisRegles"));
        }
        params.put("P_TOTAL_AMOUNT", montantImprime(montantTotal));
        params.put("P_AMOUNT_REMAINING", valeurOuVide(recuPaiement.getResteDuAnnee()));

        // Une case par ligne du versement.
        remplirMoisRegles(params, versement);

        return recuDePaiement(GABARIT_RECU_MULTIMOIS, params, recuPaiement.getAnneeScolaire(),
                "Recu_Mensualites_" + recuPaiement.getNomComplet());
    }

    /**
     * Génère le reçu PDF d'un versement de scolarité annuelle.
     * <p>
     * Le montant imprimé est celui du versement ; le résumé donne le nombre
     * de versements et le total encaissé jusqu'à ce versement inclus, et le
     * reste est celui de l'année après ce versement.
     * </p>
     */
    public File genererRecuAnnuelPdf(Paiement versement, Eleve eleve, ClasseScolaire classe) {
        return ecrire(preparerRecuAnnuel(versement, eleve, classe));
    }

    /**
     * Prépare le reçu annuel (voir {@link #genererRecuAnnuelPdf} pour le détail
     * des montants).
     */
    private DocumentPrepare preparerRecuAnnuel(Paiement versement, Eleve eleve, ClasseScolaire classe) {
        SituationScolariteAnnuelle situation =
                situationPaiementService.situationScolariteAnnuelle(eleve.getId(), classe.getId());

        List<Paiement> jusquACeVersement = versementsJusquA(situation.versements(), versement);
        double totalJusquIci = jusquACeVersement.stream().mapToDouble(Paiement::getMontant).sum();
        double resteApres = Math.max(0, situation.montantAnnuel() - totalJusquIci);

        RecuPaiement recu = getRecuPaiement(versement, eleve, classe);

        Map<String, Object> params = new HashMap<>();

        remplirRecuCommun(params, eleve, classe, versement, recu.getAnneeScolaire());
        params.put("P_TOTAL_AMOUNT", montantImprime(versement.getMontant()));
        params.put("P_AMOUNT_REMAINING", formaterReste(resteApres));

        // Résumé : nombre de versements, total encaissé jusqu'ici et montant
        // annuel, sans obliger à recompter la grille qui suit.
        params.put("P_RESUME_VERSEMENTS", Messages.texte("service.rapport.annuel.resume",
                jusquACeVersement.size(),
                FormatMonnaie.formater(totalJusquIci, SEPARATEUR_MILLIERS_PDF),
                FormatMonnaie.formater(situation.montantAnnuel(), SEPARATEUR_MILLIERS_PDF)));

        remplirCasesVersements(params, jusquACeVersement);

        return recuDePaiement(GABARIT_RECU_ANNUEL, params, recu.getAnneeScolaire(),
                "Recu_Scolarite_Annuelle_" + recu.getNomComplet() + "_"
                        + valeurOuVide(versement.getReference()));
    }

    /**
     * Les versements jusqu'à ce versement-ci inclus — et non tous ceux de l'année.
     * <p>
     * La grille compte un versement par case : montrer ceux qui ont suivi
     * numéroterait celui-ci à rebours.
     * </p><p>
     * Un versement absent de la liste apparaît quand même, en dernière case.
     * </p>
     */
    static List<Paiement> versementsJusquA(List<Paiement> versements, Paiement versement) {
        List<Paiement> retenus = new ArrayList<>();
        for (Paiement candidat : versements) {
            retenus.add(candidat);
            if (candidat.getId() == versement.getId()) {
                return retenus;
            }
        }
        retenus.add(versement);
        return retenus;
    }

    /**
     * Remplit la grille du reçu annuel : une case par versement (date et
     * montant), cases restantes vides. Au-delà de douze versements, les plus
     * anciens se regroupent dans la première case (« Versements antérieurs
     * (N) ») et les onze plus récents suivent : même montant total, moins de
     * détail.
     */
    static void remplirCasesVersements(Map<String, Object> params, List<Paiement> versements) {
        List<String[]> cases = new ArrayList<>();
        int anterieurs = Math.max(0, versements.size() - (NB_CASES_MOIS - 1));

        if (versements.size() > NB_CASES_MOIS) {
            double somme = versements.subList(0, anterieurs).stream()
                    .mapToDouble(Paiement::getMontant).sum();
            cases.add(new String[]{
                    Messages.texte("service.rapport.annuel.anterieurs", anterieurs),
                    montantImprime(somme)});
        } else {
            anterieurs = 0;
        }

        for (Paiement versement : versements.subList(anterieurs, versements.size())) {
            String date = versement.getDatePaiement() != null
                    ? versement.getDatePaiement().toLocalDate().format(FORMAT_DATE_VERSEMENT)
                    : "";
            cases.add(new String[]{date, montantImprime(versement.getMontant())});
        }

        for (int numero = 1; numero <= NB_CASES_MOIS; numero++) {
            boolean remplie = numero <= cases.size();
            params.put("P_MONTH_" + numero + "_LABEL", remplie ? cases.get(numero - 1)[0] : "");
            params.put("P_MONTH_" + numero + "_AMOUNT", remplie ? cases.get(numero - 1)[1] : "");
        }
    }

    /**
     * Remplit les cases de la grille du reçu multimois, une par ligne du
     * versement (avec son montant), dans l'ordre du versement.
     * <p>
     * Une ligne de mois porte le nom du mois, une ligne sans mois (frais
     * d'inscription) porte le libellé de la case d'inscription.
     * Les cases au-delà des lignes du versement restent vides.
     * </p>
     *
     * @param params          paramètres JasperReports du reçu
     * @param versements      lignes du versement
     */
    private void remplirMoisRegles(Map<String, Object> params, List<Paiement> versements) {
        for (int caseMois = 1; caseMois <= NB_CASES_MOIS; caseMois++) {
            String libelle = "";
            String montant = "";
            if (caseMois <= versements.size()) {
                Paiement paiement = versements.get(caseMois - 1);
                libelle = paiement.getMois() > 0
                        ? CalendrierScolaire.nomDuMois(paiement.getMois())
                        : Messages.texte("service.rapport.caseInscription");
                montant = montantImprime(paiement.getMontant());
            }

            params.put("P_MONTH_" + caseMois + "_LABEL", libelle);
            params.put("P_MONTH_" + caseMois + "_AMOUNT", montant);
        }
    }

    /**
     * Remplit les paramètres partagés par les reçus :
     * établissement, reçu par, numéro, élève, classe, dates, mode, année.
     */
    private void remplirRecuCommun(Map<String, Object> params, Eleve eleve, ClasseScolaire classe,
                                   Paiement paiement, String anneeScolaire) {
        // Les coordonnées viennent, comme pour tous les documents, de
        // remplirParametresEtablissement plutôt que de dupliquer sa lecture.
        Map<String, Object> etablissement = new HashMap<>();
        remplirParametresEtablissement(etablissement);

        params.put("LogoEcole", etablissement.get("LogoEcole"));
        params.put("P_SCHOOL_NAME", etablissement.get("NomEcole"));
        params.put("P_SCHOOL_ADDRESS", etablissement.get("AdresseEcole"));
        params.put("P_SCHOOL_CONTACT",
                contactEtablissement((String) etablissement.get("TelephoneEcole"),
                        (String) etablissement.get("EmailEcole")));

        Map<String, Object> emetteur = new HashMap<>();
        remplirEmetteur(emetteur);

        params.put("P_RECEIVED_BY", emetteur.get("RecuParNom"));
        params.put("P_RECEIVED_BY_ROLE", emetteur.get("RecuParFonction"));
        params.put("P_RECEIPT_NUMBER", valeurOuVide(paiement.getReference()));
        params.put("P_STUDENT_NAME", eleve.getPrenom() + " " + eleve.getNom());
        params.put("P_MATRICULE", valeurOuVide(eleve.getMatricule()));
        params.put("P_CLASS", classe != null ? classe.getNom() : "");
        params.put("P_BIRTHDATE", FormatDateDocument.formaterJour(eleve.getDateNaissance()));
        // Téléphone du payeur : celui du responsable si la fiche le renseigne,
        // celui de l'élève à défaut.
        params.put("P_PAYER_PHONE", telephonePayeur(eleve));
        params.put("P_PAYMENT_DATETIME", FormatDateDocument.formater(paiement.getDatePaiement()));
        params.put("P_ISSUED_AT", FormatDateDocument.formater(LocalDateTime.now()));
        params.put("P_SCHOOL_YEAR", valeurOuVide(anneeScolaire));
        params.put("P_PAYMENT_MODE", valeurOuVide(LibellesMetier.modePaiement(paiement.getModePaiement())));
    }

    /**
     * « Tél : … • Email : … », réduit à ce qui est effectivement saisi.
     */
    static String contactEtablissement(String telephone, String email) {
        List<String> morceaux = new ArrayList<>();

        if (telephone != null && !telephone.isBlank()) {
            morceaux.add(Messages.texte("service.rapport.telephone", telephone));
        }

        if (email != null && !email.isBlank()) {
            morceaux.add("Email : " + email);
        }

        return String.join("   •   ", morceaux);
    }

    /**
     * Le numéro de celui ou celle qui paie : le téléphone du responsable
     * quand il est saisi, celui de l'élève à défaut.
     */
    static String telephonePayeur(Eleve eleve) {
        String tuteur = eleve.getTelephoneTuteur();
        if (tuteur != null && !tuteur.isBlank()) {
            return tuteur;
        }
        return valeurOuVide(eleve.getTelephone());
    }

    /** Reste à payer pour l'année entière. */
    private String resteAnnuel(Eleve eleve, ClasseScolaire classe) {
        RecuPaiement porteur = new RecuPaiement();
        remplirResteAPayer(porteur, eleve, classe, 0);
        return valeurOuVide(porteur.getResteDuAnnee());
    }

    /**
     * Reçu d'une ligne d'historique, du bon modèle : reçu de versement
     * groupé quand le versement compte plusieurs lignes, reçu
     * d'inscription pour des frais d'inscription, reçu annuel pour une
     * ligne « Scolarité Annuelle », reçu de paiement sinon.
     */
    public File genererRecuDeLaLignePdf(Paiement ligne, List<Paiement> versement,
                                        Eleve eleve, ClasseScolaire classe, AnneeScolaire annee) {
        return ecrire(preparerRecuDeLaLigne(ligne, versement, eleve, classe, annee));
    }

    /**
     * Version mémoire de {@link #genererRecuDeLaLignePdf} : même décision de
     * modèle, mais le PDF est rendu en octets au lieu d'être écrit dans le
     * dossier des reçus.
     */
    public byte[] recuDeLaLigneEnPdf(Paiement ligne, List<Paiement> versement,
                                     Eleve eleve, ClasseScolaire classe, AnneeScolaire annee) {
        return enOctets(preparerRecuDeLaLigne(ligne, versement, eleve, classe, annee));
    }

    /** Décide, d'après la ligne d'historique, du modèle de reçu à préparer. */
    DocumentPrepare preparerRecuDeLaLigne(Paiement ligne, List<Paiement> versement,
                                          Eleve eleve, ClasseScolaire classe, AnneeScolaire annee) {
        if (versement != null && versement.size() > 1) {
            return preparerRecuVersement(versement, eleve, classe);
        }
        if (TYPE_INSCRIPTION.equals(ligne.getTypePaiement())) {
            return preparerRecuInscription(ligne, eleve, classe, annee);
        }
        if ("SCOLARITE_ANNUELLE".equals(ligne.getTypePaiement())) {
            return preparerRecuAnnuel(ligne, eleve, classe);
        }
        return preparerRecuPaiement(ligne, eleve, classe);
    }

    /**
     * Un document prêt à être rempli puis exporté.
     *
     * @param gabarit      chemin du gabarit sur le classpath
     * @param params       paramètres du rapport
     * @param lignes       lignes du rapport, ou {@code null} pour une source vide
     * @param libelleAnnee libellé de l'année, racine du rangement documentaire
     * @param dossier      sous-dossier de rangement (« Recus-paiement », …)
     * @param nomFichierBase nom de l'archive sur disque, sans extension
     * @param cleEchec     clé du message en cas de panne de rendu
     * @param contexte     le contexte de la panne (« de l'élève 17 », « (Classe / Mois) »)
     */
    record DocumentPrepare(String gabarit, Map<String, Object> params,
                           List<?> lignes, String libelleAnnee, String dossier,
                           String nomFichierBase, String cleEchec, String contexte) {
    }

    /**
     * Document préparé d'un reçu de paiement, rangé dans « Recus-paiement ».
     */
    private static DocumentPrepare recuDePaiement(String gabarit, Map<String, Object> params,
                                                  String libelleAnnee, String nomFichierBase) {
        return new DocumentPrepare(gabarit, params, null, libelleAnnee,
                "Recus-paiement", nomFichierBase,
                "service.rapport.echecGeneration.recuPaiement", "(" + nomFichierBase + ")");
    }

    /** Remplit le document préparé ; source vide quand il n'a pas de lignes. */
    private JasperPrint remplir(DocumentPrepare document) throws JRException {
        JasperReport report = chargerGabarit(document.gabarit());
        JRDataSource source = document.lignes() == null
                ? new JREmptyDataSource()
                : new JRBeanCollectionDataSource(document.lignes());

        return remplirEtImprimer(report, document.params(), source);
    }

    /** Écrit un document préparé sur son emplacement d'archivage, et donne ce fichier. */
    private File ecrire(DocumentPrepare document) {
        try {
            JasperPrint print = remplir(document);
            File fichierSortie = resoudreFichierSortie(document.libelleAnnee(),
                    document.dossier(), document.nomFichierBase());

            JasperExportManager.exportReportToPdfFile(print, fichierSortie.getAbsolutePath());

            return fichierSortie;
        } catch (JRException e) {
            throw incidentDeGeneration(document.cleEchec(), document.contexte(), e);
        }
    }

    /** Rend un document préparé en octets, sans écriture sur disque. */
    private byte[] enOctets(DocumentPrepare document) {
        try {
            return JasperExportManager.exportReportToPdf(remplir(document));
        } catch (JRException e) {
            throw incidentDeGeneration(document.cleEchec(), document.contexte(), e);
        }
    }

    /** Libellé du paiement tel qu'il s'imprime : mensualité avec le nom du mois
     * pour une scolarité d'un mois donné, libellé du type sinon. */
    private String libelleLigneRecu(Paiement paiement) {
        if ("SCOLARITE".equals(paiement.getTypePaiement())
                && paiement.getMois() != 0) {
            return Messages.texte("service.rapport.libelleMensualite", nomDuMois(paiement.getMois()));
        }
        String type = paiement.getTypePaiement();
        // Une scolarité sans mois s'imprime avec le libellé « AUTRE ».
        return LibellesMetier.typePaiement("SCOLARITE".equals(type)
                ? "AUTRE" : type);
    }

    // ─────────────────────────────────────────────────────────────────────────
    // ENRICHISSEMENT DU RECU
    // ─────────────────────────────────────────────────────────────────────────

    /**
     * Construit le DTO reçu à partir d'un {@link Paiement} et d'un {@link Eleve}.
     * Sépare clairement la "préparation des données" de leur "impression" pour
     * faciliter les tests et le réemploi.
     */
    public RecuPaiement getRecuPaiement(Paiement paiement, Eleve eleve, ClasseScolaire classe) {
        RecuPaiement recuPaiement = new RecuPaiement();

        // L'année du reçu est celle de la classe du paiement, non l'année active : un reçu réédité garde la sienne.
        AnneeScolaire anneeDuPaiement = anneeScolaireService.getAnneeScolaireById(classe.getIdAnnee());
        recuPaiement.setAnneeScolaire(anneeDuPaiement != null ? anneeDuPaiement.getLibelle() : "");
        recuPaiement.setNumeroRecu(paiement.getReference());
        recuPaiement.setDatePaiement(FormatDateDocument.formater(paiement.getDatePaiement()));
        recuPaiement.setNomComplet(eleve.getPrenom() + " " + eleve.getNom());
        recuPaiement.setMatricule(eleve.getMatricule());
        recuPaiement.setClasse(classe.getNom());
        recuPaiement.setNiveau(classe.getNiveau());

        // Le montant du reçu est le montant du versement (ce qui a été
        // encaissé), pas la scolarité due.
        recuPaiement.setMontant(paiement.getMontant());
        recuPaiement.setMontantTotal(paiement.getMontant());

        recuPaiement.setModePaiement(paiement.getModePaiement());
        recuPaiement.setReferencePaiement(paiement.getReference());
        recuPaiement.setTypePaiement(paiement.getTypePaiement());
        recuPaiement.setMois(nomDuMois(paiement.getMois()));

        return recuPaiement;

    }

    /**
     * Renseigne les champs « reste à payer » du reçu : reste annuel + reste du
     * mois précis pour les paiements mensuels.
     */
    void remplirResteAPayer(RecuPaiement recuPaiement, Eleve eleve, ClasseScolaire classe, int mois) {
        AnneeScolaire anneeDeLaClasse = classe != null
                ? anneeScolaireService.getAnneeScolaireById(classe.getIdAnnee()) : null;

        if (anneeDeLaClasse == null) {
            return;
        }

        // Classe à scolarité annuelle : le reste vient de la situation
        // annuelle ; la ventilation par mois ne s'applique pas.
        if (classe.estAnnuelle()) {
            recuPaiement.setResteDuAnnee(formaterReste(
                    situationPaiementService.situationScolariteAnnuelle(eleve.getId(), classe.getId()).reste()));
            return;
        }

        List<LigneSituationMensuelle> situation =
                situationPaiementService.calculerSituationAnnuelleEleve(eleve.getId(), classe.getId(), anneeDeLaClasse.getId());

        double resteAnnee = 0;
        Double resteMois = null;

        for (LigneSituationMensuelle ligne : situation) {
            resteAnnee += ligne.getMontantDu();
            if (ligne.getMois() == mois) {
                resteMois = ligne.getMontantDu();
            }
        }

        recuPaiement.setResteDuAnnee(formaterReste(resteAnnee));
        if (resteMois != null) {
            recuPaiement.setLibelleResteMois(Messages.texte("service.rapport.resteDuPourMois", nomDuMois(mois)));
            recuPaiement.setResteDuMois(formaterReste(resteMois));
        }
    }

    /**
     * Génère l'état récapitulatif des redevances non réglées.
     *
     * @param lignes       lignes élève/mois déjà agrégées depuis la situation
     * @param libelleClasse libellé de la classe (ex. « {@code 3BAC-SM} »)
     * @param libelleMois   libellé du mois (ex. « Octobre »)
     * @param libelleAnnee  libellé de l'année scolaire (ex. « 2026-2027 »)
     * @param totalDu       total dû imprimé en bas de l'état
     * @return le fichier PDF généré
     */
    public File genererSituationPaiementPdf(List<LigneSituationPaiement> lignes,
                                            String libelleClasse, String libelleMois,
                                            String libelleAnnee, double totalDu) {
        return ecrire(preparerSituationPaiement(lignes, libelleClasse, libelleMois, libelleAnnee, totalDu));
    }

    /**
     * Version mémoire de l'état des redevances, sur une période : rendu en
     * octets au lieu d'un fichier d'archive (voir
     * {@link #preparerEtatSurUnePeriode}).
     */
    public byte[] situationPaiementEnPdf(List<LigneSituationPaiement> lignes,
                                         String libelleClasse, String libelleMois,
                                         String libelleAnnee, double totalDu) {
        return enOctets(preparerEtatSurUnePeriode(lignes, libelleClasse, libelleMois, libelleAnnee, totalDu));
    }

    /**
     * L'état borné à une période choisie : même gabarit et même rangement
     * que l'état mensuel, mais libellés « Période » plutôt que « Mois ».
     */
    DocumentPrepare preparerEtatSurUnePeriode(List<LigneSituationPaiement> lignes,
                                              String libelleClasse, String libelleMois,
                                              String libelleAnnee, double totalDu) {
        DocumentPrepare etat = preparerSituationPaiement(lignes, libelleClasse, libelleMois, libelleAnnee, totalDu);
        etat.params().put("LblChampMois", Messages.texte("rapport.libelle.champPeriode"));
        etat.params().put("LblTotalDu", Messages.texte("rapport.libelle.totalDuPeriode"));
        return etat;
    }

    /** Remplit le document de l'état (lignes et filtres) et choisit son dossier d'archivage. */
    DocumentPrepare preparerSituationPaiement(List<LigneSituationPaiement> lignes,
                                              String libelleClasse, String libelleMois,
                                              String libelleAnnee, double totalDu) {
        Map<String, Object> params = new HashMap<>();

        remplirParametresEtablissement(params);
        params.put("Classe", libelleClasse);
        params.put("Mois", libelleMois);
        params.put("AnneeScolaire", libelleAnnee);
        params.put("DateGeneration", FormatDateDocument.formater(LocalDateTime.now()));
        params.put("TotalDu", totalDu);

        return new DocumentPrepare("/reports/jasperTemplates/situation_paiement.jrxml", params, lignes,
                libelleAnnee, "Etats-redevances", "Etat_Redevances_" + libelleClasse + "_" + libelleMois,
                "service.rapport.echecGeneration.etatPaiements",
                "(" + libelleClasse + " / " + libelleMois + ")");
    }

    /**
     * Génère la liste des élèves d'une classe.
     *
     * @param eleves       élèves de la classe déjà triés (nom/prénom)
     * @param libelleClasse libellé de la classe (ex. « {@code 3BAC-SM} »)
     * @param libelleAnnee  libellé de l'année scolaire (ex. « 2026-2027 »)
     * @return le fichier PDF généré
     */
    public File genererListeClassePdf(List<Eleve> eleves, String libelleClasse, String libelleAnnee) {
        return ecrire(preparerListeClasse(eleves, libelleClasse, libelleAnnee));
    }

    /**
     * Version mémoire de {@link #genererListeClassePdf} : mêmes lignes,
     * rendues en octets au lieu d'un fichier d'archive.
     */
    public byte[] listeClasseEnPdf(List<Eleve> eleves, String libelleClasse, String libelleAnnee) {
        return enOctets(preparerListeClasse(eleves, libelleClasse, libelleAnnee));
    }

    /** Remplit le document de la liste de classe (paramètres et lignes) et choisit son dossier. */
    private DocumentPrepare preparerListeClasse(List<Eleve> eleves, String libelleClasse, String libelleAnnee) {
        List<Eleve> lignes = eleves == null ? List.of() : eleves;

        Map<String, Object> params = new HashMap<>();

        remplirParametresEtablissement(params);
        params.put("Classe", valeurOuVide(libelleClasse));
        params.put("AnneeScolaire", valeurOuVide(libelleAnnee));
        params.put("DateGeneration", FormatDateDocument.formater(LocalDateTime.now()));
        // L'effectif : le nombre d'élèves de la liste.
        params.put("Effectif", lignes.size());

        return new DocumentPrepare("/reports/jasperTemplates/liste_classe.jrxml", params, lignes,
                libelleAnnee, "Listes-de-classe", "Liste_" + libelleClasse,
                "service.rapport.echecGeneration.listeClasse", "(" + libelleClasse + ")");
    }

    /**
     * Génère le journal des événements d'audit sur la période choisie.
     * Rangé sous « Administration ».
     *
     * @param evenements événements déjà lus pour la période
     * @param periode    p. ex. {@code "01/10/2025 → 25/06/2026"} ou {@code "depuis le début"}
     * @return le fichier PDF généré
     */
    public File genererJournalAuditPdf(List<EvenementAudit> evenements, String periode) {
        try {
            JasperPrint print = imprimerJournalAudit(evenements, periode);

            File fichierSortie = resoudreFichierSortie("Administration", "Journal-audit",
                    "Journal_Audit_" + LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyyMMdd_HHmmss")));

            JasperExportManager.exportReportToPdfFile(print, fichierSortie.getAbsolutePath());

            return fichierSortie;
        } catch (JRException e) {
            throw incidentDeGeneration("service.rapport.echecGeneration.journalAudit",
                    "(" + periode + ")", e);
        }
    }

    /**
     * Version mémoire de {@link #genererJournalAuditPdf} : mêmes événements,
     * mêmes libellés d'actions, rendus en octets au lieu d'un fichier d'archive.
     */
    public byte[] journalAuditEnPdf(List<EvenementAudit> evenements, String periode) {
        try {
            return JasperExportManager.exportReportToPdf(imprimerJournalAudit(evenements, periode));
        } catch (JRException e) {
            throw incidentDeGeneration("service.rapport.echecGeneration.journalAudit",
                    "(" + periode + ")", e);
        }
    }

    /** Remplit le document du journal d'audit (actions traduites, en-tête de période). */
    private JasperPrint imprimerJournalAudit(List<EvenementAudit> evenements, String periode) throws JRException {
        Map<String, Object> params = new HashMap<>();

        remplirParametresEtablissement(params);
        params.put("Periode", valeurOuVide(periode));
        params.put("DateGeneration", FormatDateDocument.formater(LocalDateTime.now()));
        params.put("NombreEvenements", evenements == null ? 0 : evenements.size());

        // Les actions au format base sont imprimées avec leur libellé lisible.
        // Ce sont des copies : l'objet lu en base n'est pas modifié.
        List<EvenementAudit> lisibles = new ArrayList<>();
        for (EvenementAudit evenement : (evenements == null ? List.<EvenementAudit>of() : evenements)) {
            EvenementAudit copie = new EvenementAudit();
            copie.setId(evenement.getId());
            copie.setDateHeure(evenement.getDateHeure());
            copie.setIdUtilisateur(evenement.getIdUtilisateur());
            copie.setNomUtilisateur(evenement.getNomUtilisateur());
            copie.setRole(evenement.getRole());
            copie.setAction(LibellesMetier.actionAudit(evenement.getAction()));
            copie.setEntite(evenement.getEntite());
            copie.setIdEntite(evenement.getIdEntite());
            copie.setDetails(evenement.getDetails());
            lisibles.add(copie);
        }

        JasperReport report = chargerGabarit("/reports/jasperTemplates/journal_audit.jrxml");
        return remplirEtImprimer(report, params, new JRBeanCollectionDataSource(lisibles));
    }

    /**
     * Imprime l'emploi du temps d'une classe sur un semestre. Rangé dans
     * « {@code Emplois-du-temps} » de l'année, en distinguant classe et
     * semestre.
     *
     * @param emploiDuTemps grille à imprimer
     * @return le fichier PDF généré
     */
    public File genererEmploiDuTempsPdf(EmploiDuTemps emploiDuTemps) {
        try {
            JasperPrint print = imprimerEmploiDuTemps(emploiDuTemps);

            File fichierSortie = resoudreFichierSortie(emploiDuTemps.getLibelleAnnee(),
                    "Emplois-du-temps",
                    "Emploi_du_temps_" + emploiDuTemps.getLibelleClasse()
                            + "_" + emploiDuTemps.getLibelleSemestre());

            JasperExportManager.exportReportToPdfFile(print, fichierSortie.getAbsolutePath());

            return fichierSortie;
        } catch (JRException e) {
            throw incidentDeGeneration("service.rapport.echecGeneration.emploiDuTemps",
                    "(" + emploiDuTemps.getLibelleClasse() + " / " + emploiDuTemps.getLibelleSemestre() + ")", e);
        }
    }

    /**
     * Version mémoire de {@link #genererEmploiDuTempsPdf} : même grille,
     * mêmes en-têtes (établissement, classe, semestre), rendue en octets.
     */
    public byte[] emploiDuTempsEnPdf(EmploiDuTemps emploiDuTemps) {
        try {
            return JasperExportManager.exportReportToPdf(imprimerEmploiDuTemps(emploiDuTemps));
        } catch (JRException e) {
            throw incidentDeGeneration("service.rapport.echecGeneration.emploiDuTemps",
                    "(" + emploiDuTemps.getLibelleClasse() + " / " + emploiDuTemps.getLibelleSemestre() + ")", e);
        }
    }

    /** Remplit le document de l'emploi du temps (en-têtes, puis ses lignes). */
    private JasperPrint imprimerEmploiDuTemps(EmploiDuTemps emploiDuTemps) throws JRException {
        if (emploiDuTemps == null) {
            throw new ServiceException(Messages.texte("service.emploiDuTemps.aucunAImprimer"));
        }

        Map<String, Object> params = new HashMap<>();

        remplirParametresEtablissement(params);
        params.put("Classe", valeurOuVide(emploiDuTemps.getLibelleClasse()));
        params.put("Niveau", valeurOuVide(emploiDuTemps.getNiveauClasse()));
        params.put("Semestre", valeurOuVide(emploiDuTemps.getLibelleSemestre()));
        params.put("AnneeScolaire", valeurOuVide(emploiDuTemps.getLibelleAnnee()));
        params.put("DateGeneration", FormatDateDocument.formater(LocalDateTime.now()));
        // Le nombre de cours, imprimé en bas de la feuille.
        params.put("NombreCours", emploiDuTemps.getNombreDeCours());

        JasperReport report = chargerGabarit("/reports/jasperTemplates/emploi_du_temps.jrxml");
        return remplirEtImprimer(report, params, new JRBeanCollectionDataSource(emploiDuTemps.getLignes()));
    }

    /**
     * Ouvre un fichier PDF dans l'application d'affichage par défaut de l'OS.
     */
    public void ouvrirPdf(File fichier) {
        if (fichier == null || !fichier.exists()) {
            return;
        }

        try {
            if (Desktop.isDesktopSupported()) {
                Desktop.getDesktop().open(fichier);
            }
        } catch (Exception ex) {
            // Le document existe ; seule son ouverture a échoué. On indique où
            // le trouver, avec l'identifiant d'incident.
            String identifiantIncident = genererIdentifiantIncident();

            logger.error("[{}] Échec de l'ouverture du fichier PDF {}",
                    identifiantIncident, fichier.getAbsolutePath(), ex);

            throw new ServiceException(
                    "Le document a bien été produit, mais n'a pas pu être ouvert automatiquement.\n\n"
                    + "Vous le trouverez ici :\n" + fichier.getAbsolutePath()
                    + "\n\nCode incident : " + identifiantIncident, ex);
        }
    }

}
