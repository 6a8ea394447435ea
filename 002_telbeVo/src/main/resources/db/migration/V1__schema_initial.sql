-- Schéma initial de GestionEcole (MariaDB 10.11, InnoDB, utf8mb4).
--
-- Lu par MigrationRunner : une instruction par point-virgule, commentaires en « -- »
-- ou en bloc. La table schema_version est créée par MigrationRunner lui-même.
--
-- Les montants sont en DOUBLE, comme le code les écrit (setDouble) et les relit
-- (getDouble). Les drapeaux « supprime » valent FALSE par défaut : les requêtes
-- filtrent sur « supprime = FALSE » sans jamais les poser à l'insertion.

-- ---------------------------------------------------------------------------
-- Années, semestres, classes
-- ---------------------------------------------------------------------------

CREATE TABLE anneescolaire (
    id        INT          NOT NULL AUTO_INCREMENT,
    libelle   VARCHAR(50)  NOT NULL,
    dateDebut DATE         NOT NULL,
    dateFin   DATE         NOT NULL,
    active    BOOLEAN      NOT NULL DEFAULT FALSE,
    supprime  BOOLEAN      NOT NULL DEFAULT FALSE,
    PRIMARY KEY (id)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4 COLLATE=utf8mb4_unicode_ci;

CREATE TABLE semestre (
    id        INT  NOT NULL AUTO_INCREMENT,
    idAnnee   INT  NOT NULL,
    numero    INT  NOT NULL,
    dateDebut DATE NOT NULL,
    dateFin   DATE NOT NULL,
    PRIMARY KEY (id)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4 COLLATE=utf8mb4_unicode_ci;

-- modalitePaiement reçoit ModalitePaiement.name().
CREATE TABLE classescolaire (
    id                      INT                      NOT NULL AUTO_INCREMENT,
    nom                     VARCHAR(100)             NOT NULL,
    niveau                  VARCHAR(100),
    cycle                   VARCHAR(100),
    serie                   VARCHAR(100),
    effectifMax             INT                      NOT NULL DEFAULT 0,
    idAnnee                 INT                      NOT NULL,
    montantMensualite       DOUBLE                   NOT NULL DEFAULT 0,
    montantInscription      DOUBLE                   NOT NULL DEFAULT 0,
    modalitePaiement        ENUM('MENSUEL','ANNUEL') NOT NULL DEFAULT 'MENSUEL',
    montantAnnuel           DOUBLE                   NOT NULL DEFAULT 0,
    montantPremierVersement DOUBLE                   NOT NULL DEFAULT 0,
    supprime                BOOLEAN                  NOT NULL DEFAULT FALSE,
    PRIMARY KEY (id)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4 COLLATE=utf8mb4_unicode_ci;

-- ---------------------------------------------------------------------------
-- Élèves, inscriptions, paiements
-- ---------------------------------------------------------------------------

CREATE TABLE eleve (
    id              INT          NOT NULL AUTO_INCREMENT,
    matricule       VARCHAR(50),
    nom             VARCHAR(100) NOT NULL,
    prenom          VARCHAR(150) NOT NULL,
    email           VARCHAR(255),
    sexe            VARCHAR(20),
    telephone       VARCHAR(50),
    dateNaissance   DATE,
    adresse         VARCHAR(255),
    nomTuteur       VARCHAR(255),
    telephoneTuteur VARCHAR(50),
    lieuNaissance   VARCHAR(255),
    ien             VARCHAR(50),
    supprime        BOOLEAN      NOT NULL DEFAULT FALSE,
    PRIMARY KEY (id)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4 COLLATE=utf8mb4_unicode_ci;

-- Une seule photo par élève : photoeleve.idEleve porte le ON DUPLICATE KEY UPDATE
-- de PhotoEleveDAOImpl.enregistrerPhoto.
CREATE TABLE photoeleve (
    idEleve  INT        NOT NULL,
    photo    MEDIUMBLOB NOT NULL,
    dateAjout DATE,
    PRIMARY KEY (idEleve)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4 COLLATE=utf8mb4_unicode_ci;

-- status : COMPLETED, CANCELLED, PENDING.
CREATE TABLE inscription (
    id              INT         NOT NULL AUTO_INCREMENT,
    idAnnee         INT         NOT NULL,
    idClasse        INT         NOT NULL,
    idEleve         INT         NOT NULL,
    dateInscription DATETIME,
    status          VARCHAR(20) NOT NULL,
    supprime        BOOLEAN     NOT NULL DEFAULT FALSE,
    PRIMARY KEY (id)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4 COLLATE=utf8mb4_unicode_ci;

-- typePaiement : SCOLARITE, SCOLARITE_ANNUELLE, INSCRIPTION ; mois vaut 0 hors mensualité.
CREATE TABLE paiement (
    id                 INT          NOT NULL AUTO_INCREMENT,
    idEleve            INT          NOT NULL,
    idInscription      INT          NOT NULL,
    typePaiement       VARCHAR(30)  NOT NULL,
    mois               INT          NOT NULL DEFAULT 0,
    montant            DOUBLE       NOT NULL,
    datePaiement       DATETIME,
    modePaiement       VARCHAR(50),
    reference          VARCHAR(100),
    referenceVersement VARCHAR(100),
    supprime           BOOLEAN      NOT NULL DEFAULT FALSE,
    PRIMARY KEY (id)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4 COLLATE=utf8mb4_unicode_ci;

-- Compteurs des numéros uniques (PAIEMENT, ELEVE, PROFESSEUR…) : chaque ligne est
-- créée à la demande par l'INSERT IGNORE de GenerateurNumeroUnique, d'où la clé
-- primaire sur nom_compteur.
CREATE TABLE compteurs (
    nom_compteur VARCHAR(50) NOT NULL,
    valeur       INT         NOT NULL DEFAULT 0,
    PRIMARY KEY (nom_compteur)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4 COLLATE=utf8mb4_unicode_ci;

-- ---------------------------------------------------------------------------
-- Professeurs, matières, enseignements, salles, emploi du temps
-- ---------------------------------------------------------------------------

CREATE TABLE professeur (
    id           INT          NOT NULL AUTO_INCREMENT,
    matricule    VARCHAR(50),
    nom          VARCHAR(100) NOT NULL,
    prenom       VARCHAR(150) NOT NULL,
    email        VARCHAR(255),
    telephone    VARCHAR(50),
    specialite   VARCHAR(255),
    dateEmbauche DATE,
    supprime     BOOLEAN      NOT NULL DEFAULT FALSE,
    PRIMARY KEY (id)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4 COLLATE=utf8mb4_unicode_ci;

-- Liste ordonnée des spécialités d'un professeur (rang 0, 1, 2…), réécrite en bloc.
CREATE TABLE professeur_specialite (
    idProfesseur INT          NOT NULL,
    rang         INT          NOT NULL,
    specialite   VARCHAR(255) NOT NULL,
    PRIMARY KEY (idProfesseur, rang)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4 COLLATE=utf8mb4_unicode_ci;

CREATE TABLE matiere (
    id       INT          NOT NULL AUTO_INCREMENT,
    nom      VARCHAR(150) NOT NULL,
    code     VARCHAR(50),
    supprime BOOLEAN      NOT NULL DEFAULT FALSE,
    PRIMARY KEY (id)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4 COLLATE=utf8mb4_unicode_ci;

-- idProf reste NULL tant qu'aucun professeur n'est affecté.
CREATE TABLE enseignement (
    id                 INT     NOT NULL AUTO_INCREMENT,
    idClasse           INT     NOT NULL,
    idProf             INT,
    idMatiere          INT     NOT NULL,
    coefficient        INT     NOT NULL DEFAULT 1,
    volumeHoraireHebdo INT     NOT NULL DEFAULT 0,
    supprime           BOOLEAN NOT NULL DEFAULT FALSE,
    PRIMARY KEY (id)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4 COLLATE=utf8mb4_unicode_ci;

CREATE TABLE salle (
    id       INT          NOT NULL AUTO_INCREMENT,
    nom      VARCHAR(100) NOT NULL,
    capacite INT          NOT NULL DEFAULT 0,
    batiment VARCHAR(100),
    PRIMARY KEY (id)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4 COLLATE=utf8mb4_unicode_ci;

-- idSeanceCommune : identifiant de la première ligne d'une séance partagée, sinon NULL.
CREATE TABLE cours (
    id              INT         NOT NULL AUTO_INCREMENT,
    idEnseignement  INT         NOT NULL,
    idSemestre      INT         NOT NULL,
    idSalle         INT         NOT NULL,
    jourSemaine     VARCHAR(20) NOT NULL,
    heureDebut      TIME        NOT NULL,
    heureFin        TIME        NOT NULL,
    verrouille      BOOLEAN     NOT NULL DEFAULT FALSE,
    supprime        BOOLEAN     NOT NULL DEFAULT FALSE,
    idSeanceCommune INT,
    PRIMARY KEY (id)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4 COLLATE=utf8mb4_unicode_ci;

-- ---------------------------------------------------------------------------
-- Évaluations, notes, vie scolaire, conseils de classe
-- ---------------------------------------------------------------------------

-- type reçoit TypeEvaluation.name().
CREATE TABLE evaluation (
    id             INT                          NOT NULL AUTO_INCREMENT,
    idEnseignement INT                          NOT NULL,
    idSemestre     INT                          NOT NULL,
    titre          VARCHAR(255)                 NOT NULL,
    type           ENUM('DEVOIR','COMPOSITION') NOT NULL,
    dateEval       DATE,
    PRIMARY KEY (id)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4 COLLATE=utf8mb4_unicode_ci;

CREATE TABLE note (
    id           INT          NOT NULL AUTO_INCREMENT,
    idEval       INT          NOT NULL,
    idEleve      INT          NOT NULL,
    valeur       DOUBLE       NOT NULL,
    appreciation VARCHAR(255),
    PRIMARY KEY (id)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4 COLLATE=utf8mb4_unicode_ci;

-- type : ABSENCE ou RETARD.
CREATE TABLE absence (
    id           INT          NOT NULL AUTO_INCREMENT,
    idEleve      INT          NOT NULL,
    idClasse     INT          NOT NULL,
    idSemestre   INT          NOT NULL,
    dateFait     DATE         NOT NULL,
    type         VARCHAR(20)  NOT NULL,
    dureeMinutes INT          NOT NULL DEFAULT 0,
    justifie     BOOLEAN      NOT NULL DEFAULT FALSE,
    motif        VARCHAR(255),
    supprime     BOOLEAN      NOT NULL DEFAULT FALSE,
    PRIMARY KEY (id)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4 COLLATE=utf8mb4_unicode_ci;

-- Une décision par élève et par semestre : la clé unique porte le
-- ON DUPLICATE KEY UPDATE de ConseilClasseDAOImpl.enregistrer.
CREATE TABLE conseil_classe (
    id              INT          NOT NULL AUTO_INCREMENT,
    idEleve         INT          NOT NULL,
    idSemestre      INT          NOT NULL,
    decisionPassage VARCHAR(50),
    serieProposee   VARCHAR(100),
    observations    TEXT,
    PRIMARY KEY (id),
    UNIQUE KEY uk_conseil_classe_eleve_semestre (idEleve, idSemestre)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4 COLLATE=utf8mb4_unicode_ci;

-- ---------------------------------------------------------------------------
-- Rémunération des professeurs
-- ---------------------------------------------------------------------------

-- Les lectures « … FOR UPDATE » par professeur (heures non payées, retenues non
-- déduites) passent par l'index idProfesseur, pour ne verrouiller que ses lignes.
CREATE TABLE heure_professeur (
    id           INT     NOT NULL AUTO_INCREMENT,
    idProfesseur INT     NOT NULL,
    date         DATE    NOT NULL,
    heureDebut   TIME    NOT NULL,
    heureFin     TIME    NOT NULL,
    idPaiement   INT,
    supprime     BOOLEAN NOT NULL DEFAULT FALSE,
    PRIMARY KEY (id),
    KEY idx_heure_professeur_professeur (idProfesseur)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4 COLLATE=utf8mb4_unicode_ci;

-- heureDebut et heureFin restent NULL pour une absence d'une journée entière.
CREATE TABLE absence_professeur (
    id             INT          NOT NULL AUTO_INCREMENT,
    idProfesseur   INT          NOT NULL,
    date           DATE         NOT NULL,
    heureDebut     TIME,
    heureFin       TIME,
    justifie       BOOLEAN      NOT NULL DEFAULT FALSE,
    motif          VARCHAR(255),
    montantRetenue DOUBLE       NOT NULL DEFAULT 0,
    idPaiement     INT,
    supprime       BOOLEAN      NOT NULL DEFAULT FALSE,
    PRIMARY KEY (id),
    KEY idx_absence_professeur_professeur (idProfesseur)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4 COLLATE=utf8mb4_unicode_ci;

-- modeRemuneration : HORAIRE ou SALAIRE_FIXE.
CREATE TABLE paiement_professeur (
    id               INT          NOT NULL AUTO_INCREMENT,
    idProfesseur     INT          NOT NULL,
    modeRemuneration VARCHAR(30)  NOT NULL,
    periodeDebut     DATE         NOT NULL,
    periodeFin       DATE         NOT NULL,
    montant          DOUBLE       NOT NULL,
    datePaiement     DATETIME     NOT NULL,
    modePaiement     VARCHAR(50),
    reference        VARCHAR(100),
    supprime         BOOLEAN      NOT NULL DEFAULT FALSE,
    PRIMARY KEY (id)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4 COLLATE=utf8mb4_unicode_ci;

CREATE TABLE taux_horaire_professeur (
    id              INT    NOT NULL AUTO_INCREMENT,
    idProfesseur    INT    NOT NULL,
    montantParHeure DOUBLE NOT NULL,
    dateEffet       DATE   NOT NULL,
    PRIMARY KEY (id)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4 COLLATE=utf8mb4_unicode_ci;

-- Une configuration par professeur : la clé unique porte le
-- ON DUPLICATE KEY UPDATE de ConfigurationRemunerationProfesseurDAOImpl.sauvegarder.
CREATE TABLE configuration_remuneration_professeur (
    id                 INT         NOT NULL AUTO_INCREMENT,
    idProfesseur       INT         NOT NULL,
    modeRemuneration   VARCHAR(30) NOT NULL,
    montantSalaireFixe DOUBLE,
    PRIMARY KEY (id),
    UNIQUE KEY uk_configuration_remuneration_professeur (idProfesseur)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4 COLLATE=utf8mb4_unicode_ci;

-- ---------------------------------------------------------------------------
-- Dépenses et budgets
-- ---------------------------------------------------------------------------

CREATE TABLE categoriedepense (
    id            INT          NOT NULL AUTO_INCREMENT,
    nom           VARCHAR(150) NOT NULL,
    codeComptable VARCHAR(50),
    supprime      BOOLEAN      NOT NULL DEFAULT FALSE,
    PRIMARY KEY (id)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4 COLLATE=utf8mb4_unicode_ci;

CREATE TABLE budgetdepense (
    id           INT    NOT NULL AUTO_INCREMENT,
    idCategorie  INT    NOT NULL,
    idAnnee      INT    NOT NULL,
    montantPrevu DOUBLE NOT NULL DEFAULT 0,
    PRIMARY KEY (id)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4 COLLATE=utf8mb4_unicode_ci;

CREATE TABLE depense (
    id                 INT          NOT NULL AUTO_INCREMENT,
    idCategorie        INT          NOT NULL,
    idAnnee            INT          NOT NULL,
    libelle            VARCHAR(255) NOT NULL,
    montant            DOUBLE       NOT NULL,
    date               DATE         NOT NULL,
    modePaiement       VARCHAR(50),
    reference          VARCHAR(100),
    cheminJustificatif VARCHAR(1024),
    supprime           BOOLEAN      NOT NULL DEFAULT FALSE,
    PRIMARY KEY (id)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4 COLLATE=utf8mb4_unicode_ci;

-- ---------------------------------------------------------------------------
-- Comptes et journal d'audit
-- ---------------------------------------------------------------------------

-- role : liste de rôles séparés par des virgules (lue par FIND_IN_SET), NULL sans rôle.
CREATE TABLE utilisateur (
    id                           INT          NOT NULL AUTO_INCREMENT,
    username                     VARCHAR(100) NOT NULL,
    password                     VARCHAR(255) NOT NULL,
    role                         VARCHAR(255),
    nomComplet                   VARCHAR(255),
    actif                        BOOLEAN      NOT NULL DEFAULT TRUE,
    nb_echecs_connexion          INT          NOT NULL DEFAULT 0,
    date_dernier_echec_connexion DATETIME,
    langue                       VARCHAR(10),
    hash_code_recuperation       VARCHAR(255),
    PRIMARY KEY (id)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4 COLLATE=utf8mb4_unicode_ci;

-- Le journal garde le nom et le rôle de l'auteur : il survit à la suppression du compte.
CREATE TABLE journal_audit (
    id              INT          NOT NULL AUTO_INCREMENT,
    date_heure      DATETIME     NOT NULL,
    id_utilisateur  INT,
    nom_utilisateur VARCHAR(100),
    role            VARCHAR(255),
    action          VARCHAR(100) NOT NULL,
    entite          VARCHAR(100),
    id_entite       INT,
    details         TEXT,
    PRIMARY KEY (id)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4 COLLATE=utf8mb4_unicode_ci;

-- ---------------------------------------------------------------------------
-- Tables à ligne unique (id = 1), créée ou remplacée par le code lui-même
-- (INSERT … ON DUPLICATE KEY UPDATE ou REPLACE) : aucune ligne à semer ici.
-- ---------------------------------------------------------------------------

CREATE TABLE parametres_etablissement (
    id                         INT          NOT NULL,
    nom                        VARCHAR(255),
    sous_titre                 VARCHAR(255),
    adresse                    VARCHAR(255),
    telephone                  VARCHAR(100),
    email                      VARCHAR(255),
    site_web                   VARCHAR(255),
    logo                       MEDIUMBLOB,
    date_modification          DATETIME,
    date_naissance_obligatoire BOOLEAN      NOT NULL DEFAULT FALSE,
    PRIMARY KEY (id)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4 COLLATE=utf8mb4_unicode_ci;

CREATE TABLE licence (
    id               INT      NOT NULL,
    charge_base64    TEXT     NOT NULL,
    signature_base64 TEXT     NOT NULL,
    date_activation  DATETIME,
    PRIMARY KEY (id)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4 COLLATE=utf8mb4_unicode_ci;

CREATE TABLE cliquet_temporel (
    id             INT      NOT NULL,
    date_reference DATETIME NOT NULL,
    PRIMARY KEY (id)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4 COLLATE=utf8mb4_unicode_ci;

CREATE TABLE passage_en_ligne (
    id         INT          NOT NULL,
    ecole      VARCHAR(255) NOT NULL,
    nom_ecole  VARCHAR(255) NOT NULL,
    adresse    VARCHAR(255) NOT NULL,
    bascule_le DATETIME     NOT NULL,
    PRIMARY KEY (id)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4 COLLATE=utf8mb4_unicode_ci;
