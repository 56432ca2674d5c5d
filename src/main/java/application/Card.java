package application;

import java.awt.Point;

import javafx.animation.Animation;
import javafx.scene.image.ImageView;
import javafx.scene.input.MouseButton;

/**
 * One card on the board. Its mouse handlers are the player's hands: only a moveable card reacts,
 * and only while a game is in play.
 */
public class Card extends ImageView {
	Game G;				// the game this card belongs to
	int nr;				// the index in origdeck and in the fronts: suitIndex*13 + value-1
	char suit;			// the suit letter of Game.cardsuit
	int value;			// 1-13, ace = 1
	int col;			// the column it is in, or dealt to
	char heap;			// 'B' bank, 'C' column, 'D' dump
	boolean moveable;	// may the player move it?
	Point pcc;			// the current position
	Point pcs = new Point();	// where a drag started
	Point pto = new Point();	// the target of a move
	double dragX, dragY;		// the mouse offset from the card's position in a drag
	boolean dragged;			// has the card been dragged since the press?

	public Card(Game g, int nr) {
		G = g;
		this.nr = nr;
		// Card 19 has suit index 19/13 = 1 and value 19%13+1 = 7.
		suit = G.cardsuit[nr/13];
		value = nr%13 + 1;

		// start face down at the bank
		pcc = new Point(G.B.bankX, G.B.cardY);
		relocate(pcc.x, pcc.y);
		turn(false, false);

		// the secondary button shows the next four bank cards; a press starts a drag
		setOnMousePressed(e -> {
			if (! active()) {
				return;
			}
			// A secondary press shows the bank only while it holds at least four cards. With fewer
			// cards it does nothing.
			if (heap == 'B' && e.getButton() == MouseButton.SECONDARY && G.bank.size() >= 4) {
				G.showBank(true);
			} else if (heap == 'C' && e.getButton() == MouseButton.PRIMARY) {
				pcs.setLocation(pcc);
				// The grab offset is kept so the card does not jump its top-left corner to the
				// cursor.
				dragX = e.getSceneX() - pcc.x;
				dragY = e.getSceneY() - pcc.y;
				dragged = false;
				toFront();
			}
		});

		// a column card follows the mouse
		setOnMouseDragged(e -> {
			if (active() && heap == 'C' && e.isPrimaryButtonDown()) {
				dragged = true;
				pcc.setLocation((int)(e.getSceneX() - dragX), (int)(e.getSceneY() - dragY));
				relocate(pcc.x, pcc.y);
			}
		});

		// releasing hides the bank again, or drops a dragged card
		setOnMouseReleased(e -> {
			// This is checked before active(), so a peek at the bank always ends on release,
			// whatever the card's state.
			if (G.showingBank) {
				G.showBank(false);
			} else if (active() && heap == 'C' && dragged) {
				dragged = false;
				G.dropCard(this);
				G.M.navPanel.setButtons();
			}
		});

		// a click on the bank deals four cards, a double-click dumps a column card
		setOnMouseClicked(e -> {
			if (! active() || e.getButton() != MouseButton.PRIMARY) {
				return;
			}
			// nothing starts while a deal is still moving
			boolean idle = G.mTimer.getStatus() != Animation.Status.RUNNING;
			if (heap == 'B' && idle) {
				G.playSound(Game.S_DEAL, false);
				G.deal4Cards();
			} else if (heap == 'C' && e.getClickCount() == 2 && e.isStillSincePress()) {
				// With config3 0 the card drops at once. Any other value slides it, but only when
				// no move is running and the column allows it.
				if (G.config3 == 0) {
					G.dropInDump(this);
					G.checkAllColumns();
				} else if (idle && G.checkColumn(col)) {
					// slide the card to the dump
					G.cardFromColumn(this);
					heap = 'D';
					pto.setLocation(G.B.dumpX, G.B.cardY);
					G.cardsToMove.add(this);
					G.mCard = null;
					G.mTimer.play();
				}
			}
			// This runs after every primary click on an active card, even when the click changed
			// nothing.
			G.M.navPanel.setButtons();
		});
	}

	// does the card react to the mouse?
	boolean active() {
		return moveable && G.game_state == Game.PLAYING;
	}

	// show the front or the back (every caller passes false as the second argument)
	public void turn(boolean up, boolean slow) {
		if (up) {
			setImage(G.fronts.get(nr));
		} else {
			setImage(G.backside);
		}
	}
}
