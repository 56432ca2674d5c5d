package application;

/**
 * The texts of the game in its three languages. A text is fetched by its number, in the
 * language set by setLang; the numbers are the same in every language.
 */
public class Texts {
	/**
	 * This is the first index of texts. setLang does no check, so a value outside 0-2 fails at the
	 * next get.
	 */
	int lang = 0;		// 0=English,1=French,2=Swedish

	/**
	 * Every row must hold the same 23 texts in the same order, because callers fetch by number.
	 * Text 18 is followed by the score and text 21 is appended after that. A row with fewer texts
	 * fails only when its language is chosen.
	 */
	String texts[][] = {
		{	"Aces Up", "New Game", "Game", "Score", "Time", "Last score", "High score",
			"Press New Game to play.",
			"Wins", "Losses", "Win streak", "Loss streak",
			"Undo all", "Undo", "Redo", "Redo all", "Set mark", "Back to mark",
			"You won! Score: ", "No moves left. You lost.", "Restoring the saved game...",
			" New high score!",
			"That card cannot go there." },
		{	"As en haut", "Nouvelle partie", "Partie", "Score", "Temps", "Dernier score", "Meilleur score",
			"Cliquez sur Nouvelle partie pour jouer.",
			"Victoires", "Défaites", "Victoires de suite", "Défaites de suite",
			"Tout annuler", "Annuler", "Refaire", "Tout refaire", "Marquer", "Retour à la marque",
			"Gagné ! Score : ", "Plus aucun coup. Perdu.", "Reprise de la partie sauvegardée...",
			" Nouveau meilleur score !",
			"Cette carte ne peut pas aller là." },
		{	"Ess upp", "Nytt spel", "Spel", "Poäng", "Tid", "Senaste poäng", "Högsta poäng",
			"Tryck på Nytt spel för att spela.",
			"Vinster", "Förluster", "Vinster i rad", "Förluster i rad",
			"Ångra allt", "Ångra", "Gör om", "Gör om allt", "Sätt märke", "Tillbaka till märket",
			"Du vann! Poäng: ", "Inga drag kvar. Du förlorade.", "Återställer det sparade spelet...",
			" Nytt rekord!",
			"Det kortet kan inte läggas där." }
	};

	// set the language of the texts
	public void setLang(int lang) {
		this.lang = lang;
	}

	// get a text by its number
	public String get(int nr) {
		return texts[lang][nr];
	}
}
