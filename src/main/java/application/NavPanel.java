package application;

import javafx.scene.control.Button;
import javafx.scene.layout.HBox;

/**
 * The move buttons: undo all, undo, redo, redo all, set mark and back to mark.
 */
public class NavPanel extends HBox {
	Game G;
	Button undoAllBtn, undoBtn, redoBtn, redoAllBtn, markBtn, backBtn;

	public NavPanel(Game g) {
		G = g;
		setSpacing(6);
		undoAllBtn = button(12, () -> G.undoAllMoves());
		undoBtn = button(13, () -> G.undoMove());
		redoBtn = button(14, () -> goForward());
		redoAllBtn = button(15, () -> G.redoAllMoves());
		// A mark set before any move is -1, which leaves Back to mark disabled.
		markBtn = button(16, () -> G.markNr = G.moveNr);
		backBtn = button(17, () -> G.returnMark());
	}

	// add a button by its text number; after its action the buttons are set anew
	Button button(int textNr, Runnable action) {
		Button b = new Button(G.T.get(textNr));
		b.setOnAction(e -> {
			action.run();
			// Every button resets all six after its action, so their states follow moveNr and
			// markNr.
			setButtons();
			if (G.testsw) {
				G.listMoves();
			}
		});
		getChildren().add(b);
		return b;
	}

	// redo one move
	public void goForward() {
		G.redoMove();
	}

	// enable each button only when it can act
	public void setButtons() {
		// moveNr is the index of the last move made, and -1 means none. With 3 moves in the list
		// and moveNr 2, nothing is left to redo.
		boolean noUndo = G.moveNr < 0;
		boolean noRedo = G.moveNr >= G.moveList.size()-1;
		undoAllBtn.setDisable(noUndo);
		undoBtn.setDisable(noUndo);
		redoBtn.setDisable(noRedo);
		redoAllBtn.setDisable(noRedo);
		// The mark must point into the move list.
		backBtn.setDisable(G.markNr < 0 || G.markNr >= G.moveList.size());
	}
}
