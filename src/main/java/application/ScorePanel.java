package application;

import javafx.geometry.Insets;
import javafx.scene.control.Label;
import javafx.scene.layout.FlowPane;

/**
 * The panel above the board: the running game's number, score and time, and the statistics.
 */
public class ScorePanel extends FlowPane {
	Game G;
	Label gamenr, score, etime;			// the running game
	Label lastScore, highScore, wins, losses, winStreak, lossStreak;	// the statistics

	public ScorePanel(Game g) {
		G = g;
		setHgap(6);
		setPadding(new Insets(6));
		// Text 7 is the start message, not a caption, so the numbers skip it.
		gamenr = field(2);
		score = field(3);
		etime = field(4);
		lastScore = field(5);
		highScore = field(6);
		wins = field(8);
		losses = field(9);
		winStreak = field(10);
		lossStreak = field(11);
	}

	// add a caption by its text number and the value label after it
	Label field(int textNr) {
		Label value = new Label();
		// The minimum width keeps the captions from shifting as a value grows from one digit to
		// four.
		value.setMinWidth(40);
		getChildren().addAll(new Label(G.T.get(textNr) + ":"), value);
		return value;
	}

	// show the current score
	public void setScore() {
		score.setText(Integer.toString(G.score));
	}

	// show the elapsed time
	public void setTime() {
		// The time is filled by the game's timer update, not by this panel.
		G.updateTimer();
	}

	// fill the whole panel
	public void setAll() {
		gamenr.setText(Integer.toString(G.gamenr));
		setScore();
		setTime();
		lastScore.setText(Integer.toString(G.lastScore));
		highScore.setText(Integer.toString(G.highScore));
		wins.setText(Integer.toString(G.wins));
		losses.setText(Integer.toString(G.losses));
		winStreak.setText(Integer.toString(G.winStreak));
		lossStreak.setText(Integer.toString(G.lossStreak));
	}

	// blank the finished game's fields
	public void clearAll() {
		gamenr.setText("");
		score.setText("");
		etime.setText("");
	}
}
