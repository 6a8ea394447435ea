/*
 * Lists the school classes of one chosen year, optionally narrowed to one cycle, in the inherited
 * table, and lets the user create, view, edit and delete them through modal forms. The two filter
 * combos drive actualiserTable. It loads the classes and the per-class enrolment counts through
 * the controller inside TacheAsync, then replaces both classesAffichees and the table model in its
 * result callback. The shared flag filtresEnCoursDeChargement silences the filter listeners while
 * their items are rebuilt, so code that rebuilds them reloads the table explicitly afterwards. The
 * nested ChampsModalite pairs a payment-modality combo with annual-amount fields and greys either
 * the monthly or the annual fields according to the choice. Creation and edition both build their
 * form around it and copy its values into the entity before saving.
 */
package com.telbeVo.views.classeViews;

import com.telbeVo.controllers.AnneeScolaireController;
import com.telbeVo.controllers.ClasseScolaireController;
import com.telbeVo.langues.LibellesMetier;
import com.telbeVo.langues.Messages;
import com.telbeVo.models.AnneeScolaire;
import com.telbeVo.models.ClasseScolaire;
import com.telbeVo.models.ModalitePaiement;
import com.telbeVo.models.ValeursClasse;
import com.telbeVo.uikit.components.BoutonActionPrincipale;
import com.telbeVo.uikit.dialogs.FormulaireEntiteDialog;
import com.telbeVo.uikit.notify.ToastNotifier;
import com.telbeVo.utils.CalendrierScolaire;
import com.telbeVo.utils.FormatMonnaie;
import com.telbeVo.views.reusables.AppTheme;
import com.telbeVo.views.reusables.ComboItem;
import com.telbeVo.views.reusables.EcranEntiteTelbeVo;
import com.telbeVo.views.reusables.EtatConnexionUI;
import com.telbeVo.views.reusables.IconeFactory;
import com.telbeVo.views.reusables.TacheAsync;

import java.awt.Color;
import java.awt.Component;
import java.awt.Font;
import java.awt.GridLayout;
import java.awt.event.KeyEvent;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.swing.DefaultListCellRenderer;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JSpinner;
import javax.swing.JTextField;
import javax.swing.SpinnerNumberModel;

/**
 * Wires the filter bar, the main add button and the inherited show, edit and delete callbacks to
 * the handlers below; selection-based actions resolve the chosen row through classesAffichees.
 */
public class ClasseScolairePane extends EcranEntiteTelbeVo {

	private final ClasseScolaireController classeScolaireController = new ClasseScolaireController();

	private final AnneeScolaireController anneeScolaireController = new AnneeScolaireController();

	private final JTextField champNom = new JTextField();

	private final JTextField champNiveau = new JTextField();

	private final JComboBox<String> champCycle = listeCycles();

	private final JTextField champSerie = new JTextField();

	/**
	 * Maximum headcount starts at 40 and accepts 1 to 200 in steps of 1; ouvrirCreation puts it
	 * back to 40 on each opening.
	 */
	private final JSpinner champEffectifMax = new JSpinner(new SpinnerNumberModel(40, 1, 200, 1));

	private final JTextField champMontantMensualite = new JTextField();

	private final JTextField champMontantInscription = new JTextField();

	/**
	 * Year choice inside the creation form, refilled on every opening; separate from filtreAnnee,
	 * which decides what the table shows.
	 */
	private final JComboBox<ComboItem<AnneeScolaire>> champAnnee = new JComboBox<>();

	private final JComboBox<ComboItem<AnneeScolaire>> filtreAnnee = new JComboBox<>();

	private final JComboBox<ComboItem<String>> filtreCycle = new JComboBox<>();

	/**
	 * First filter entry, whose null value is what cycleFiltre returns to mean no cycle
	 * restriction; kept as a field so setSelectedItem can find this exact instance again.
	 */
	private final ComboItem<String> tousLesCycles =
			new ComboItem<>(null, Messages.texte("classe.filtre.tousLesCycles"));

	/**
	 * True while a filter combo is being refilled: removeAllItems, addItem and setSelectedItem
	 * fire action events, and filtreChange ignores them during that window so the table is not
	 * reloaded once per intermediate item.
	 */
	private boolean filtresEnCoursDeChargement;

	/**
	 * Classes behind the current table rows, in model order; classeSelectionnee maps a model row
	 * index into this list, so it is only replaced together with the table model.
	 */
	private final List<ClasseScolaire> classesAffichees = new ArrayList<>();

	/** La liste des cycles, affichés traduits, valant le code stocké. */
	private static JComboBox<String> listeCycles() {
		// Items stay the stored cycle codes and the renderer only changes the displayed text, so
		// getSelectedItem returns the code that is written into ClasseScolaire.
		JComboBox<String> liste = new JComboBox<>(ValeursClasse.CYCLES);
		liste.setRenderer(new DefaultListCellRenderer() {
			@Override
			public Component getListCellRendererComponent(JList<?> la, Object valeur,
					int index, boolean selectionne, boolean leFocus) {
				Component rendu = super.getListCellRendererComponent(
						la, valeur, index, selectionne, leFocus);
				if (valeur instanceof String code) {
					setText(LibellesMetier.cycle(code));
				}
				return rendu;
			}
		});
		return liste;
	}

	/**
	 * Disabled while a creation is running and registered with EtatConnexionUI as a write button.
	 */
	private final JButton boutonAjouter = new BoutonActionPrincipale(Messages.texte("classe.action.ajouter"),
			IconeFactory.get("plus", 16, Color.WHITE));

	public ClasseScolairePane() {
		super(Messages.texte("fenetre.menu.scolarite"), Messages.texte("classe.titre"));

		// Filled before the listeners below are attached, so this first fill cannot trigger a
		// reload.
		remplirFiltreCycle();
		ajouterChampFiltre(Messages.texte("commun.champ.anneeScolaire"), filtreAnnee);
		ajouterChampFiltre(Messages.texte("commun.champ.cycle"), filtreCycle);
		// Either filter change reloads the table through filtreChange, which drops the events
		// raised while the combos are being refilled.
		filtreAnnee.addActionListener(e -> filtreChange());
		filtreCycle.addActionListener(e -> filtreChange());

		boutonAjouter.addActionListener(e -> ouvrirCreation());
		EtatConnexionUI.enregistrerBoutonEcriture(boutonAjouter);
		boutonAjouter.setMnemonic(KeyEvent.VK_J);
		setBoutonPrincipal(boutonAjouter);
		setOnAfficher(this::afficherDetails);
		setOnModifier(this::ouvrirModification);
		setOnSupprimer(this::supprimer);

		// chargerFiltreAnnee suppresses its own selection events, so the explicit actualiserTable
		// call is what produces the first load.
		chargerFiltreAnnee();
		actualiserTable();
	}

	/** Remplit la liste des années de l'écran de création. */
	private void chargerAnnees() {
		remplirAnnees(champAnnee);
	}

	/** Recharge les années du filtre en gardant celle qui était regardée. */
	private void chargerFiltreAnnee() {
		// Read before refilling, because remplirAnnees clears the list and then selects the active
		// year. Example: the user views year 3 while year 5 is active; after the refill year 5 is
		// selected, then year 3 is selected again if it is still listed, otherwise year 5 stays.
		AnneeScolaire regardee = anneeFiltree();
		// The finally block resets the flag even when loading the years throws, otherwise both
		// filters would stop reacting for the rest of the session.
		filtresEnCoursDeChargement = true;
		try {
			remplirAnnees(filtreAnnee);
			if (regardee != null) {
				selectionnerAnnee(filtreAnnee, regardee.getId());
			}
		} finally {
			filtresEnCoursDeChargement = false;
		}
	}

	private void remplirAnnees(JComboBox<ComboItem<AnneeScolaire>> liste) {
		// Rebuilt from the controller on each call. When an active year exists and is listed it
		// becomes the selection; otherwise the combo keeps the first item added, which Swing
		// selects on insertion into an empty combo.
		liste.removeAllItems();
		for (AnneeScolaire annee : anneeScolaireController.listerAnneesScolaires()) {
			liste.addItem(new ComboItem<>(annee, annee.getLibelle()));
		}
		AnneeScolaire active = anneeScolaireController.getAnneeActive();
		if (active != null) {
			selectionnerAnnee(liste, active.getId());
		}
	}

	private static void selectionnerAnnee(JComboBox<ComboItem<AnneeScolaire>> liste, int idAnnee) {
		// Linear search by id; when no item matches, the current selection is left unchanged.
		// Every item here carries a non-null year, since both year combos are filled only by
		// remplirAnnees.
		for (int i = 0; i < liste.getItemCount(); i++) {
			if (liste.getItemAt(i).getValeur().getId() == idAnnee) {
				liste.setSelectedIndex(i);
				return;
			}
		}
	}

	/** "Tous les cycles" d'abord, pour ne rien choisir et lister l'année entière. */
	private void remplirFiltreCycle() {
		filtresEnCoursDeChargement = true;
		try {
			filtreCycle.removeAllItems();
			filtreCycle.addItem(tousLesCycles);
			for (String cycle : ValeursClasse.CYCLES) {
				filtreCycle.addItem(new ComboItem<>(cycle, LibellesMetier.cycle(cycle)));
			}
			// Puts the neutral entry back after a refill, so the table starts with the whole year.
			filtreCycle.setSelectedItem(tousLesCycles);
		} finally {
			filtresEnCoursDeChargement = false;
		}
	}

	private void filtreChange() {
		if (!filtresEnCoursDeChargement) {
			actualiserTable();
		}
	}

	/** L'année de travail, ou null quand il n'y en a pas encore. */
	private AnneeScolaire anneeFiltree() {
		// Unchecked cast, which holds because filtreAnnee only receives ComboItem<AnneeScolaire>;
		// the selection is null when the list is empty.
		ComboItem<AnneeScolaire> choisie = (ComboItem<AnneeScolaire>) filtreAnnee.getSelectedItem();
		return choisie == null ? null : choisie.getValeur();
	}

	/** Null pour "Tous les cycles". */
	private String cycleFiltre() {
		// The value is null both for the neutral entry and for an empty combo, and both cases mean
		// no cycle filtering in actualiserTable.
		ComboItem<String> choisi = (ComboItem<String>) filtreCycle.getSelectedItem();
		return choisi == null ? null : choisi.getValeur();
	}

	private void ouvrirCreation() {
		// The form fields are shared instance fields, so every opening first clears the previous
		// entry.
		champNom.setText("");
		champNiveau.setText("");
		champCycle.setSelectedIndex(0);
		champSerie.setText("");
		champEffectifMax.setValue(40);
		champMontantMensualite.setText("");
		champMontantInscription.setText("");
		// This selects the active year first; the block below then overrides it with the year
		// currently filtered, so by default a class is created in the year being viewed.
		chargerAnnees();

		AnneeScolaire anneeRegardee = anneeFiltree();
		if (anneeRegardee != null) {
			selectionnerAnnee(champAnnee, anneeRegardee.getId());
		}

		// Le choix de modalité passe avant les deux montants qu'il grise ou non.
		ChampsModalite modalite = new ChampsModalite(null, champMontantMensualite, champMontantInscription);
		// Two columns, label then control; the empty labels fill the left cell so each note sits
		// under its amount field.
		JPanel formulaire = new JPanel(new GridLayout(0, 2, 6, 6));
		formulaire.add(new JLabel(Messages.texte("classe.formulaire.nom")));
		formulaire.add(champNom);
		formulaire.add(new JLabel(Messages.texte("classe.formulaire.niveau")));
		formulaire.add(champNiveau);
		formulaire.add(new JLabel(Messages.texte("classe.formulaire.cycle")));
		formulaire.add(champCycle);
		formulaire.add(new JLabel(Messages.texte("classe.formulaire.serie")));
		formulaire.add(champSerie);
		formulaire.add(new JLabel(Messages.texte("classe.formulaire.effectifMax")));
		formulaire.add(champEffectifMax);
		modalite.ajouterEnTete(formulaire);
		formulaire.add(new JLabel(Messages.texte("classe.formulaire.mensualite")));
		formulaire.add(champMontantMensualite);
		formulaire.add(new JLabel(""));
		formulaire.add(noteMensualite());
		formulaire.add(new JLabel(Messages.texte("classe.formulaire.montantInscription")));
		formulaire.add(champMontantInscription);
		formulaire.add(new JLabel(""));
		formulaire.add(noteMontantInscription());
		modalite.ajouterMontantsAnnuels(formulaire);
		formulaire.add(new JLabel(Messages.texte("classe.formulaire.anneeScolaire")));
		formulaire.add(champAnnee);

		// Any result other than OK, including closing the dialog, discards the input.
		int resultat = FormulaireEntiteDialog.afficher(this, Messages.texte("classe.dialogue.ajout"), formulaire,
				Messages.texte("commun.action.enregistrer"));
		if (resultat != javax.swing.JOptionPane.OK_OPTION) {
			return;
		}
		ajouterClasse(modalite);
	}

	private static JLabel noteMontantInscription() {
		JLabel note = new JLabel(Messages.texte("classe.note.montantInscription"));
		note.setFont(note.getFont().deriveFont(Font.PLAIN, 11.5f));
		note.setForeground(AppTheme.TEXT_MUTED);
		return note;
	}

	/**
	 * Modalité de paiement et montants annuels ; en annuel, la mensualité et
	 * les frais d'inscription sont grisés.
	 */
	private static final class ChampsModalite {

		private final JComboBox<ModalitePaiement> modalite = new JComboBox<>(ModalitePaiement.values());

		private final JTextField montantAnnuel = new JTextField(8);

		private final JTextField premierVersement = new JTextField(8);

		private final JTextField mensualite;

		private final JTextField inscription;

		/**
		 * With a class, the combo and both annual fields are pre-filled, and amounts of 0 or less
		 * show as an empty field; with null, the combo keeps its first modality.
		 */
		ChampsModalite(ClasseScolaire classe, JTextField mensualite, JTextField inscription) {
			this.mensualite = mensualite;
			this.inscription = inscription;
			modalite.setRenderer(new javax.swing.DefaultListCellRenderer() {
				@Override
				public Component getListCellRendererComponent(JList<?> liste, Object valeur,
						int index, boolean selectionne, boolean focus) {
					super.getListCellRendererComponent(liste, valeur, index, selectionne, focus);
					if (valeur instanceof ModalitePaiement m) {
						setText(Messages.texte("classe.modalite." + m.name()));
					}
					return this;
				}
			});
			if (classe != null) {
				// Set before the listener is attached, so the explicit griserCeQuiNeSertPas call
				// below is what applies the initial enabled states.
				modalite.setSelectedItem(classe.getModalitePaiement());
				montantAnnuel.setText(classe.getMontantAnnuel() > 0
						? FormatMonnaie.formaterSansDevise(classe.getMontantAnnuel()) : "");
				premierVersement.setText(classe.getMontantPremierVersement() > 0
						? FormatMonnaie.formaterSansDevise(classe.getMontantPremierVersement()) : "");
			}
			modalite.addActionListener(e -> griserCeQuiNeSertPas());
			griserCeQuiNeSertPas();
		}

		private void griserCeQuiNeSertPas() {
			// ANNUEL enables only the annual amount and the first payment; any other modality
			// enables only the monthly and registration fields.
			boolean annuelle = modalite.getSelectedItem() == ModalitePaiement.ANNUEL;
			mensualite.setEnabled(!annuelle);
			inscription.setEnabled(!annuelle);
			montantAnnuel.setEnabled(annuelle);
			premierVersement.setEnabled(annuelle);
		}

		void ajouterEnTete(JPanel formulaire) {
			formulaire.add(new JLabel(Messages.texte("classe.formulaire.modalite")));
			formulaire.add(modalite);
		}

		void ajouterMontantsAnnuels(JPanel formulaire) {
			formulaire.add(new JLabel(Messages.texte("classe.formulaire.montantAnnuel")));
			formulaire.add(montantAnnuel);
			formulaire.add(new JLabel(Messages.texte("classe.formulaire.premierVersement")));
			formulaire.add(premierVersement);
			JLabel note = new JLabel("<html>" + Messages.texte("classe.note.premierVersement") + "</html>");
			note.setFont(note.getFont().deriveFont(Font.PLAIN, 11.5f));
			note.setForeground(AppTheme.TEXT_MUTED);
			formulaire.add(new JLabel(""));
			formulaire.add(note);
		}

		/** Les montants saisis au format local, validés et rangés dans la classe. */
		void appliquerA(ClasseScolaire classe) {
			// A blank field becomes 0, and any other text goes through lireMontant, whose
			// IllegalArgumentException propagates to the caller, which shows it and stops before
			// saving.
			ModalitePaiement choisie = (ModalitePaiement) modalite.getSelectedItem();
			classe.setModalitePaiement(choisie);
			classe.setMontantAnnuel(montantAnnuel.getText().isBlank() ? 0
					: com.telbeVo.utils.FormatMonnaie.lireMontant(montantAnnuel.getText()));
			classe.setMontantPremierVersement(premierVersement.getText().isBlank() ? 0
					: com.telbeVo.utils.FormatMonnaie.lireMontant(premierVersement.getText()));
		}
	}

	/** Note sur le nombre de mensualités, avec un exemple chiffré pour juillet. */
	private static JLabel noteMensualite() {
		int mensualites = CalendrierScolaire.NOMBRE_MOIS_PAYABLES;
		double exemple = 20000;
		// The July example adds one extra instalment, rounded up, to the example amount: with 9
		// payable months, for instance, ceil(20000 / 9) = 2223 and the note shows 22223.
		double avecJuillet = exemple + Math.ceil(exemple / mensualites);
		JLabel note = new JLabel("<html>"
				+ Messages.texte("classe.note.mensualites", mensualites) + "<br>"
				+ Messages.texte("classe.note.juillet", mensualites,
						FormatMonnaie.formaterSansDevise(exemple),
						FormatMonnaie.formaterSansDevise(avecJuillet))
				+ "</html>");
		note.setFont(note.getFont().deriveFont(Font.PLAIN, 11.5f));
		note.setForeground(AppTheme.TEXT_MUTED);
		return note;
	}

	/** Le montant saisi : d'abord lu, validé, enregistré seulement ensuite. */
	private void ajouterClasse(ChampsModalite modalite) {
		// Checks run in order: the year, then each amount, then the modality fields. Any failure
		// shows an error and returns before the controller is called.
		ComboItem<AnneeScolaire> anneeItem = (ComboItem<AnneeScolaire>) champAnnee.getSelectedItem();
		if (anneeItem == null) {
			afficherErreur(Messages.texte("classe.erreur.anneeRequise"));
			return;
		}
		double montantMensualite;
		try {
			// A blank field means 0; lireMontant reads the locale-formatted text and signals bad
			// input with IllegalArgumentException, whose message is shown unchanged.
			montantMensualite = champMontantMensualite.getText().isBlank() ? 0
					: FormatMonnaie.lireMontant(champMontantMensualite.getText());
		} catch (IllegalArgumentException ex) {
			afficherErreur(ex.getMessage());
			return;
		}
		double montantInscription;
		try {
			montantInscription = champMontantInscription.getText().isBlank() ? 0
					: FormatMonnaie.lireMontant(champMontantInscription.getText());
		} catch (IllegalArgumentException ex) {
			afficherErreur(ex.getMessage());
			return;
		}

		ClasseScolaire classe = new ClasseScolaire();
		classe.setNom(champNom.getText().trim());
		classe.setNiveau(champNiveau.getText().trim());
		classe.setCycle((String) champCycle.getSelectedItem());
		classe.setSerie(champSerie.getText().trim());
		classe.setEffectifMax((Integer) champEffectifMax.getValue());
		classe.setMontantMensualite(montantMensualite);
		classe.setMontantInscription(montantInscription);
		classe.setIdAnnee(anneeItem.getValeur().getId());
		try {
			modalite.appliquerA(classe);
		} catch (IllegalArgumentException ex) {
			afficherErreur(ex.getMessage());
			return;
		}

		// Disabled to block a second submission while the creation runs; the last callback
		// re-enables it, and the success callback shows a toast and reloads the table.
		boutonAjouter.setEnabled(false);
		TacheAsync.executerAction(this, () -> classeScolaireController.creerClasse(classe), () -> {
			ToastNotifier.succes(Messages.texte("classe.succes.ajout.titre"),
					Messages.texte("classe.succes.ajout.corps", classe.getNom()));
			actualiserTable();
		}, () -> boutonAjouter.setEnabled(true));
	}

	/** Classes et lignes de la table, calculées ensemble hors du fil graphique. */
	private record ResultatClasses(List<ClasseScolaire> classes, Object[][] lignes) {
	}

	/** Recharge les classes de l'année de travail, hors du fil graphique. */
	public void actualiserTable() {
		setRowCountLabel(Messages.texte("commun.statut.chargement"));
		// The filter values are read here and captured for the background task, so the task never
		// touches the combos.
		AnneeScolaire annee = anneeFiltree();
		String cycle = cycleFiltre();
		// Without a year there is nothing to load: the table is emptied immediately, keeping the
		// same columns, with a count of 0.
		if (annee == null) {
			classesAffichees.clear();
			setTableModel(colonnes(), new Object[0][]);
			setRowCountLabel(Messages.texte("classe.compte", 0));
			return;
		}
		int idAnnee = annee.getId();
		TacheAsync.executer(this, () -> {
			// Copied into a new ArrayList so removeIf never runs on the list the controller
			// returned.
			List<ClasseScolaire> classes = new ArrayList<>(classeScolaireController.listerClassesParAnnee(idAnnee));
			if (cycle != null) {
				classes.removeIf(c -> !cycle.equals(c.getCycle()));
			}
			// Enrolment counts keyed by class id; a class with no entry shows 0.
			Map<Integer, Integer> effectifs = classeScolaireController.compterInscritsParClasse(idAnnee);
			Object[][] lignes = new Object[classes.size()][];
			for (int i = 0; i < classes.size(); i++) {
				ClasseScolaire classe = classes.get(i);
				// Cell order must match colonnes(): name, level, translated cycle, series,
				// headcount, modality, monthly fee, registration fee.
				lignes[i] = new Object[] { classe.getNom(), classe.getNiveau(),
						LibellesMetier.cycle(classe.getCycle()), classe.getSerie(),
						effectifs.getOrDefault(classe.getId(), 0),
						modaliteAffichee(classe),
						// En annuel, la mensualité et l'inscription ne s'appliquent pas.
						classe.estAnnuelle() ? "—" : classe.getMontantMensualite(),
						classe.estAnnuelle() ? "—" : classe.getMontantInscription() };
			}
			return new ResultatClasses(classes, lignes);
		}, resultat -> {
			// List and model are replaced in the same callback, so a model row index always points
			// at the matching class.
			classesAffichees.clear();
			classesAffichees.addAll(resultat.classes());
			setTableModel(colonnes(), resultat.lignes());
			setRowCountLabel(Messages.texte("classe.compte", resultat.classes().size()));
		});
	}

	private static String[] colonnes() {
		return new String[] { Messages.texte("commun.champ.nom"), Messages.texte("commun.champ.niveau"),
				Messages.texte("commun.champ.cycle"), Messages.texte("commun.champ.serie"),
				Messages.texte("classe.colonne.effectif"), Messages.texte("classe.colonne.modalite"),
				Messages.texte("classe.colonne.mensualite"),
				Messages.texte("classe.colonne.montantInscription") };
	}

	private static String modaliteAffichee(ClasseScolaire classe) {
		// Annual classes show their formatted yearly amount inside the label; any other class
		// shows the monthly label.
		return classe.estAnnuelle()
				? Messages.texte("classe.modalite.annuelleAvecMontant",
						FormatMonnaie.formater(classe.getMontantAnnuel()))
				: Messages.texte("classe.modalite.MENSUEL");
	}

	private ClasseScolaire classeSelectionnee() {
		// No selected row gives null, which every caller treats as nothing to do.
		int ligne = getTable().getSelectedRow();
		if (ligne < 0) {
			return null;
		}
		// Converts the view row to the model row because the view order may differ; the size check
		// returns null instead of throwing when the table and the list briefly disagree.
		int index = getTable().convertRowIndexToModel(ligne);
		return index < classesAffichees.size() ? classesAffichees.get(index) : null;
	}

	private void afficherDetails() {
		ClasseScolaire classe = classeSelectionnee();
		if (classe == null) {
			return;
		}
		// The year is looked up by id only for its label; when none is found, a dash is shown in
		// its place.
		AnneeScolaire annee = anneeScolaireController.getAnneeScolaireById(classe.getIdAnnee());
		String details = Messages.texte("classe.details.corps",
				classe.getNom(), classe.getNiveau(), LibellesMetier.cycle(classe.getCycle()),
				classe.getSerie(), classe.getEffectifMax(), FormatMonnaie.formater(classe.getMontantMensualite()),
				FormatMonnaie.formater(classe.getMontantInscription()),
				annee != null ? annee.getLibelle() : "-");
		// Annual classes get an extra line with the yearly amount and the first payment.
		if (classe.estAnnuelle()) {
			details += "\n" + Messages.texte("classe.details.annuel",
					FormatMonnaie.formater(classe.getMontantAnnuel()),
					FormatMonnaie.formater(classe.getMontantPremierVersement()));
		}
		javax.swing.JOptionPane.showMessageDialog(this, details,
				Messages.texte("classe.details.titre"), javax.swing.JOptionPane.INFORMATION_MESSAGE);
	}

	private void ouvrirModification() {
		ClasseScolaire classe = classeSelectionnee();
		if (classe == null) {
			return;
		}
		// Edition builds fresh local fields pre-filled from the selected class instead of reusing
		// the creation fields.
		JTextField champNomMod = new JTextField(classe.getNom(), 10);
		JTextField champNiveauMod = new JTextField(classe.getNiveau(), 8);
		JComboBox<String> champCycleMod = listeCycles();
		champCycleMod.setSelectedItem(classe.getCycle());
		JTextField champSerieMod = new JTextField(classe.getSerie(), 4);
		// Math.max raises a stored value below 1 to 1, since SpinnerNumberModel rejects an initial
		// value below its minimum.
		JSpinner champEffectifMaxMod = new JSpinner(
				new SpinnerNumberModel(Math.max(classe.getEffectifMax(), 1), 1, 200, 1));
		JTextField champMontantMod = new JTextField(
				FormatMonnaie.formaterSansDevise(classe.getMontantMensualite()), 8);
		JTextField champMontantInscriptionMod = new JTextField(
				FormatMonnaie.formaterSansDevise(classe.getMontantInscription()), 8);

		// Pre-filled from the class, so the greyed fields match its current modality when the form
		// opens.
		ChampsModalite modalite = new ChampsModalite(classe, champMontantMod, champMontantInscriptionMod);
		JPanel formulaire = new JPanel(new GridLayout(0, 2, 6, 6));
		formulaire.add(new JLabel(Messages.texte("eleve.formulaire.nom")));
		formulaire.add(champNomMod);
		formulaire.add(new JLabel(Messages.texte("classe.formulaire.niveau")));
		formulaire.add(champNiveauMod);
		formulaire.add(new JLabel(Messages.texte("classe.formulaire.cycle")));
		formulaire.add(champCycleMod);
		formulaire.add(new JLabel(Messages.texte("classe.formulaire.serie")));
		formulaire.add(champSerieMod);
		formulaire.add(new JLabel(Messages.texte("classe.formulaire.effectifMax")));
		formulaire.add(champEffectifMaxMod);
		modalite.ajouterEnTete(formulaire);
		formulaire.add(new JLabel(Messages.texte("classe.formulaire.mensualite")));
		formulaire.add(champMontantMod);
		formulaire.add(new JLabel(""));
		formulaire.add(noteMensualite());
		formulaire.add(new JLabel(Messages.texte("classe.formulaire.montantInscription")));
		formulaire.add(champMontantInscriptionMod);
		formulaire.add(new JLabel(""));
		formulaire.add(noteMontantInscription());
		modalite.ajouterMontantsAnnuels(formulaire);

		int resultat = FormulaireEntiteDialog.afficher(this,
				Messages.texte("classe.dialogue.modification", classe.getNom()), formulaire,
				Messages.texte("commun.action.enregistrer"));
		if (resultat != javax.swing.JOptionPane.OK_OPTION) {
			return;
		}

		double montantMensualite;
		try {
			// There is no blank check here, unlike creation: the text, pre-filled with the
			// formatted current amount, goes straight to lireMontant, and a parse error is shown
			// before any field of the class changes.
			montantMensualite = FormatMonnaie.lireMontant(champMontantMod.getText());
		} catch (IllegalArgumentException ex) {
			afficherErreur(ex.getMessage());
			return;
		}
		double montantInscription;
		try {
			montantInscription = FormatMonnaie.lireMontant(champMontantInscriptionMod.getText());
		} catch (IllegalArgumentException ex) {
			afficherErreur(ex.getMessage());
			return;
		}

		// The setters write into the selected instance itself, the object held in
		// classesAffichees; the table is reloaded after a successful save.
		classe.setNom(champNomMod.getText().trim());
		classe.setNiveau(champNiveauMod.getText().trim());
		classe.setCycle((String) champCycleMod.getSelectedItem());
		classe.setSerie(champSerieMod.getText().trim());
		classe.setEffectifMax((Integer) champEffectifMaxMod.getValue());
		classe.setMontantMensualite(montantMensualite);
		classe.setMontantInscription(montantInscription);
		try {
			modalite.appliquerA(classe);
		} catch (IllegalArgumentException ex) {
			afficherErreur(ex.getMessage());
			return;
		}

		// No button is disabled here; success shows a toast and reloads the table.
		TacheAsync.executerAction(this, () -> classeScolaireController.modifierClasse(classe), () -> {
			ToastNotifier.succes(Messages.texte("classe.succes.modification.titre"),
					Messages.texte("classe.succes.modification.corps"));
			actualiserTable();
		});
	}

	private void supprimer() {
		ClasseScolaire classe = classeSelectionnee();
		if (classe == null) {
			return;
		}
		// Only an explicit Yes continues; No or closing the dialog leaves the class in place.
		int confirmation = javax.swing.JOptionPane.showConfirmDialog(this,
				Messages.texte("classe.question.supprimer", classe.getNom()),
				Messages.texte("commun.titre.confirmerSuppression"),
				javax.swing.JOptionPane.YES_NO_OPTION, javax.swing.JOptionPane.WARNING_MESSAGE);
		if (confirmation != javax.swing.JOptionPane.YES_OPTION) {
			return;
		}
		// Deletion goes by id, and the table is reloaded once it completes.
		TacheAsync.executerAction(this, () -> classeScolaireController.supprimerClasse(classe.getId()),
				this::actualiserTable);
	}

	/** Recharge les années du filtre, puis la table. */
	public void rafraichir() {
		// Reloading the years silences the filter listener, so the table reload has to be called
		// explicitly.
		chargerFiltreAnnee();
		actualiserTable();
	}

	private void afficherErreur(String message) {
		// Modal error box used for every validation and parse failure on this screen.
		javax.swing.JOptionPane.showMessageDialog(this, message, Messages.texte("commun.erreur.titre"),
				javax.swing.JOptionPane.ERROR_MESSAGE);
	}

}
