package application;

import java.awt.Point;

import javafx.scene.Node;
import javafx.scene.layout.Background;
import javafx.scene.layout.BackgroundFill;
import javafx.scene.layout.Pane;
import javafx.scene.paint.Color;
import javafx.scene.shape.Rectangle;

/**
 * The card table: the bank on the left, the four columns, the dump on the right. The numbers
 * are those that Game places the cards by, and that its dropCard() hits the dump and columns by.
 */
public class BoardPane extends Pane {
	/**
	 * Read by Game when it places cards and hits the bank, dump and columns on a drop; moving a
	 * heap means changing only these values.
	 */
	int bankX = 40;		// the bank's x position
	int cardY = 50;		// the y position of the bank, the dump and the columns' first cards
	int colX = 260;		// the first column's x position
	int dX = 160;		// the distance between two columns
	int dY = 30;		// the distance between two cards in a column
	int dumpX = 1000;	// the dump's x position
	Point spreadPos = new Point(300, 520);	// where the spread of the cards starts
	Node markers[] = new Node[4];			// a marker above each column

	public BoardPane() {
		setPrefSize(1120, 700);

		// the markers, hidden until a column has a move
		for (int col=0; col<4; col++) {
			// Each marker sits 20 above the first card of its column. Column 2, for example, gets
			// x = 2*160+260 = 580 and y = 50-20 = 30.
			Rectangle r = new Rectangle(col*dX+colX, cardY-20, 90, 10);
			r.setFill(Color.YELLOW);
			r.setVisible(false);
			markers[col] = r;
			getChildren().add(r);
		}
	}

	// colour the board by a background number
	public void setBg(int bgnr) {
		// The hue repeats every 72 numbers. Number 27 gives hue 135, and number 72 gives hue 0
		// again.
		setBackground(new Background(new BackgroundFill(Color.hsb(bgnr*5 % 360, 0.7, 0.45), null, null)));
	}
}
