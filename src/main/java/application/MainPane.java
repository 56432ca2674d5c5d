package application;

import java.awt.Point;

import javafx.scene.Cursor;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.HBox;
import javafx.stage.Stage;

/**
 * The game's window: the score panel above the board, the New Game button, the move buttons and
 * the message line below it. It builds the Game and its 52 cards, and starts the spread.
 */
public class MainPane extends BorderPane {
	Stage stage;						// the window
	Texts T = new Texts();				// the texts, in the configured language
	Point wPos = new Point(40, 40);		// the window position, kept in the config file
	Cursor hand = Cursor.HAND;			// the cursor over a moveable card
	Cursor nohand = Cursor.DEFAULT;		// the cursor over any other card
	BoardPane B = new BoardPane();
	Game G;
	ScorePanel scorePanel;
	NavPanel navPanel;
	Button newBtn;
	Label message = new Label();		// the message line

	public MainPane(Stage stage) {
		this.stage = stage;
		G = new Game(this);

		// apply the configured background
		G.bgnr = G.newbgnr;
		B.setBg(G.bgnr);

		// the panels, in the configured language
		scorePanel = new ScorePanel(G);
		// setAll fills the statistics, and clearAll then blanks the game fields, because no game
		// is running yet.
		scorePanel.setAll();
		scorePanel.clearAll();
		navPanel = new NavPanel(G);
		navPanel.setVisible(false);
		newBtn = new Button(T.get(1));
		newBtn.setOnAction(e -> newGame());
		newBtn.setVisible(false);
		HBox bottom = new HBox(12, newBtn, navPanel, message);
		bottom.setStyle("-fx-padding: 6; -fx-alignment: center-left");
		setTop(scorePanel);
		setCenter(B);
		setBottom(bottom);

		// the 52 cards, face down at the bank
		for (int nr=0; nr<52; nr++) {
			Card card = new Card(G, nr);
			G.origdeck.add(card);
			B.getChildren().add(card);
		}

		// the window, at its stored position; closing it during play saves the game
		stage.setTitle(T.get(0) + " " + Game.VERSION + " - " + Game.DATE);
		stage.setScene(new Scene(this));
		stage.setX(wPos.x);
		stage.setY(wPos.y);
		stage.setOnCloseRequest(e -> {
			// Only a game in play is saved. Closing after a game ends saves nothing.
			if (G.game_state == Game.PLAYING) {
				G.saveGame();
			}
		});
		stage.show();

		// the start spread, which ends in the restore of a saved game if there is one
		G.checkSaved();
		G.spreadCards();
	}

	// show a line in the message line
	public void showMessage(String msg) {
		message.setText(msg);
	}

	// start a new game, or the restore of a saved one
	public void newGame() {
		newBtn.setVisible(false);
		navPanel.setVisible(false);
		showMessage("");
		// -1 disables Back to mark until a mark is set in the new game.
		G.markNr = -1;
		G.initGame();
	}

	// the game is won or lost: record it, tell it and spread the cards
	public void gameOver() {
		// recordState and the win check need game_state to still be WIN or LOSS. It becomes
		// GAMEOVER only after both have run.
		G.recordState();
		if (G.game_state == Game.WIN) {
			String msg = T.get(18) + G.score;
			if (G.newHigh) {
				msg += T.get(21);
			}
			showMessage(msg);
			G.playSound(Game.S_WIN, false);
		} else {
			showMessage(T.get(19));
			G.playSound(Game.S_LOSS, false);
		}
		// The panel is refilled after recordState, so it shows the new totals.
		scorePanel.setAll();
		G.game_state = Game.GAMEOVER;
		navPanel.setVisible(false);
		G.spreadCards();
	}
}
