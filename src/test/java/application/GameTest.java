package application;

import static org.junit.Assert.*;

import java.io.File;
import java.io.PrintWriter;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import javafx.animation.Animation;
import javafx.application.Platform;
import javafx.event.EventType;
import javafx.scene.input.MouseButton;
import javafx.scene.input.MouseEvent;
import javafx.stage.Stage;
import javafx.stage.WindowEvent;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * What a player does, run through MainPane, Game and the cards' mouse handlers as the program joins them.
 * Card numbers are suitIndex*13 + value-1: hearts 0-12, spades 13-25, clubs 26-38, diamonds 39-51.
 */
public class GameTest {
	/**
	 * Examples of the numbering: S7 = 13+6 = 19, and C10 = 26+9 = 35.
	 */
	static final int H5 = 4, H9 = 8, HA = 0, S2 = 14, S7 = 19, S9 = 21, C4 = 29, C10 = 35;
	MainPane M;
	Game G;

	@BeforeClass
	public static void startToolkit() {
		// The toolkit starts once per class. Without implicit exit turned off, hiding the last
		// window in close() would end it before the next test.
		Platform.startup(() -> {});
		Platform.setImplicitExit(false);
	}

	// build the window as Main.start does, with no config or saved game, and wait for the start spread
	@Before
	public void start() throws Exception {
		// Each test starts from the defaults, with no saved game to restore.
		new File(Game.cfgFileName).delete();
		new File(Game.gameFileName).delete();
		M = fx(() -> new MainPane(new Stage()));
		G = M.G;
		// New Game becomes visible only when the start spread has ended.
		waitFor(() -> M.newBtn.isVisible());
	}

	@After
	public void close() throws Exception {
		// The elapsed-time timer would otherwise keep running into the next test.
		fx(() -> { M.stage.hide(); G.eTimer.stop(); return null; });
	}

	// run on the JavaFX thread and wait for its result
	static <T> T fx(Callable<T> c) throws Exception {
		FutureTask<T> task = new FutureTask<T>(c);
		Platform.runLater(task);
		// A blocked JavaFX thread fails the test after 10 seconds instead of hanging it.
		return task.get(10, TimeUnit.SECONDS);
	}

	// wait until a condition holds on the JavaFX thread
	static void waitFor(Callable<Boolean> c) throws Exception {
		// The condition is polled up to 200 times, 50 ms apart, about 10 seconds in all. The final
		// assert fails if it still does not hold.
		for (int i=0; i<200 && ! fx(c); i++) {
			Thread.sleep(50);
		}
		assertTrue(fx(c));
	}

	// fire a mouse event at a card, at a scene position
	static void mouse(Card c, EventType<MouseEvent> type, MouseButton b, int clicks, double x, double y) {
		// The last boolean is stillSincePress. It is true, which Card needs to accept a
		// double-click.
		c.fireEvent(new MouseEvent(type, x, y, x, y, b, clicks, false, false, false, false,
				b == MouseButton.PRIMARY, false, b == MouseButton.SECONDARY, false, false, true, null));
	}

	// drag a card with the mouse so that its top-left ends at x,y
	void drag(int nr, int x, int y) throws Exception {
		Card c = G.origdeck.get(nr);
		fx(() -> {
			// The press lands on the card's own corner, so the grab offset is zero and the card's
			// top-left ends exactly at x,y.
			mouse(c, MouseEvent.MOUSE_PRESSED, MouseButton.PRIMARY, 1, c.pcc.x, c.pcc.y);
			mouse(c, MouseEvent.MOUSE_DRAGGED, MouseButton.PRIMARY, 1, x, y);
			mouse(c, MouseEvent.MOUSE_RELEASED, MouseButton.PRIMARY, 1, x, y);
			return null;
		});
	}

	// double-click a card
	void doubleClick(int nr) throws Exception {
		Card c = G.origdeck.get(nr);
		// Only the click is fired, with no press or drag, so the card's dragged flag stays false.
		fx(() -> { mouse(c, MouseEvent.MOUSE_CLICKED, MouseButton.PRIMARY, 2, c.pcc.x, c.pcc.y); return null; });
	}

	// lay out a game in play: the given cards on the columns, bottom first, all others in the bank in nr order
	void lay(int[]... columns) throws Exception {
		fx(() -> {
			G.cardsLeft = 52;
			G.elapsedTime = 0;
			G.boardInit();
			G.moveList.clear();
			G.moveNr = -1;
			for (Card c : G.origdeck) {
				G.cardToBank(c);
			}
			for (int col=0; col<4; col++) {
				for (int nr : columns[col]) {
					Card c = G.origdeck.get(nr);
					// The card leaves the bank before it joins a column, so it is never in two
					// heaps.
					G.bank.remove(c);
					c.col = col;
					G.cardToColumn(c);
				}
			}
			G.game_state = Game.PLAYING;
			// This sets the column markers for the laid-out cards.
			G.checkAllColumns();
			return null;
		});
	}

	// press New Game and wait for the first deal
	void newGame() throws Exception {
		fx(() -> { M.newBtn.fire(); return null; });
		waitFor(() -> G.game_state == Game.PLAYING);
	}

	// deal four cards by a click on the bank and wait for them to land
	void deal() throws Exception {
		// The click position is unused by the handler. Any bank card deals.
		fx(() -> { Card c = G.bank.get(G.bank.size()-1); mouse(c, MouseEvent.MOUSE_CLICKED, MouseButton.PRIMARY, 1, 0, 0); return null; });
		waitFor(() -> G.mTimer.getStatus() == Animation.Status.STOPPED);
	}

	// the card numbers of the columns, bank and dump, and the score
	String state() throws Exception {
		return fx(() -> {
			String s = "";
			for (ArrayList<Card> al : G.cols) {
				s += nrs(al) + "|";
			}
			// The format is four columns, then the bank, then the dump, each as card numbers, and
			// last the score.
			return s + nrs(G.bank) + "|" + nrs(G.dump) + "|" + G.score;
		});
	}

	static String nrs(ArrayList<Card> cards) {
		String s = "";
		for (Card c : cards) {
			s += c.nr + ",";
		}
		return s;
	}

	@Test
	public void startSpreadsTheCardsAndOffersNewGame() throws Exception {
		assertEquals(M.T.get(7), M.message.getText());
		assertEquals(52, G.origdeck.size());
		for (int i=0; i<52; i++) {
			Card c = G.origdeck.get(i);
			assertEquals(i, c.nr);
			// The spread steps 10 per card, so card 51 sits at 300 + 510 = 810.
			assertEquals(M.B.spreadPos.x + i*10, c.pcc.x);
			assertSame(G.backside, c.getImage());
			assertTrue(M.B.getChildren().contains(c));
		}
	}

	@Test
	public void newGameDealsFourFromItsGameNumber() throws Exception {
		newGame();
		assertFalse(M.newBtn.isVisible());
		assertTrue(M.navPanel.isVisible());
		assertEquals(Integer.toString(G.gamenr), M.scorePanel.gamenr.getText());
		// A new game starts at a score of 1000.
		assertEquals("1000", M.scorePanel.score.getText());
		assertEquals(48, G.bank.size());
		for (int col=0; col<4; col++) {
			// The first deal takes the last four cards of the deck, column 0 first.
			assertEquals(G.deck.get(51-col), G.cols.get(col).get(0));
		}
		// the same game number gives the same deck again
		ArrayList<Card> deck = new ArrayList<Card>(G.deck);
		fx(() -> { G.restart = true; G.shuffleDeck(); G.restart = false; return null; });
		assertEquals(deck, G.deck);
	}

	@Test
	public void bankClickDealsFourAsOneMove() throws Exception {
		lay(new int[] {H5}, new int[] {H9}, new int[] {S2}, new int[] {S7});
		// the second click comes while the deal is still moving
		fx(() -> { Card c = G.bank.get(47); mouse(c, MouseEvent.MOUSE_CLICKED, MouseButton.PRIMARY, 1, 0, 0); return null; });
		deal();
		assertEquals(44, G.bank.size());
		for (int col=0; col<4; col++) {
			assertEquals(2, G.cols.get(col).size());
			// Only the first of the four moves has prev false, which joins the deal into one move
			// for undo and redo.
			assertEquals(col > 0, G.moveList.get(col).prev);
		}
		// no deal out of play
		G.game_state = Game.GAMEOVER;
		deal();
		assertEquals(44, G.bank.size());
	}

	@Test
	public void checkColumnRules() throws Exception {
		lay(new int[] {H5}, new int[] {HA}, new int[] {S9}, new int[] {C10});
		// With the heart ace in column 1, the five of hearts in column 0 can go.
		assertTrue(G.checkColumn(0));		// ace high
		assertFalse(G.checkColumn(1));		// an ace never goes
		assertFalse(G.checkColumn(2));		// only other suits
		lay(new int[] {H5}, new int[] {H9}, new int[] {S9}, new int[] {C10});
		assertTrue(G.checkColumn(0));		// same suit higher
		assertFalse(G.checkColumn(1));		// same suit lower
	}

	@Test
	public void dumpByDoubleClickAndDragAndWrongDrop() throws Exception {
		lay(new int[] {H5}, new int[] {C4, H9}, new int[] {S2}, new int[] {S7});
		assertTrue(M.B.markers[0].isVisible());
		assertFalse(M.B.markers[1].isVisible());
		doubleClick(H5);
		assertEquals(1, G.dump.size());
		// Each card dumped adds 10 to the score: 1000 + 10 = 1010.
		assertEquals(1010, G.score);
		assertFalse(M.B.markers[0].isVisible());
		// 1000,50 is the dump's position.
		drag(S2, 1000, 50);
		assertEquals(2, G.dump.size());
		assertEquals(1020, G.score);
		// a column that is not empty takes no card
		drag(H9, 740, 80);
		assertEquals(M.T.get(22), M.message.getText());
		assertEquals(H9, G.cols.get(1).get(1).nr);
		assertEquals(G.origdeck.get(H9).pcs, G.origdeck.get(H9).pcc);
	}

	@Test
	public void slideToDump() throws Exception {
		// Any config3 other than 0 selects the slide to the dump.
		G.config3 = 1;
		lay(new int[] {H5}, new int[] {H9}, new int[] {S2}, new int[] {S7});
		doubleClick(H5);
		waitFor(() -> G.mTimer.getStatus() == Animation.Status.STOPPED);
		assertEquals(H5, G.dump.get(0).nr);
		assertEquals('D', G.moveList.get(0).toHeap);
		assertEquals(1010, G.score);
	}

	@Test
	public void dragOntoEmptyColumn() throws Exception {
		lay(new int[] {}, new int[] {C4, H9}, new int[] {S2}, new int[] {S7});
		// 260,50 is the first slot of column 0.
		drag(H9, 260, 50);
		assertEquals(H9, G.cols.get(0).get(0).nr);
		assertEquals(1, G.cols.get(1).size());
	}

	@Test
	public void undoAndRedo() throws Exception {
		lay(new int[] {H5}, new int[] {H9}, new int[] {S2}, new int[] {S7});
		String before = state();
		deal();
		// the deal put the diamonds 10 on the 7 of spades: the diamonds king above it lets it go
		doubleClick(39+9);
		String after = state();
		// Two undos take back the dump and then the whole deal.
		fx(() -> { M.navPanel.undoBtn.fire(); M.navPanel.undoBtn.fire(); return null; });
		assertEquals(before, state());
		assertTrue(M.navPanel.undoBtn.isDisabled());
		fx(() -> { M.navPanel.redoAllBtn.fire(); return null; });
		assertEquals(after, state());
		assertTrue(M.navPanel.redoBtn.isDisabled());
	}

	@Test
	public void backToMark() throws Exception {
		lay(new int[] {H5}, new int[] {H9}, new int[] {S2}, new int[] {S7});
		deal();
		String marked = state();
		fx(() -> { M.navPanel.markBtn.fire(); return null; });
		doubleClick(39+9);
		deal();
		fx(() -> { M.navPanel.backBtn.fire(); return null; });
		assertEquals(marked, state());
	}

	@Test
	public void peekAtTheBank() throws Exception {
		lay(new int[] {H5}, new int[] {H9}, new int[] {S2}, new int[] {S7});
		Card top = G.bank.get(47);
		fx(() -> { mouse(top, MouseEvent.MOUSE_PRESSED, MouseButton.SECONDARY, 1, 0, 0); return null; });
		for (int i=1; i<5; i++) {
			assertNotSame(G.backside, G.bank.get(48-i).getImage());
		}
		// The peek places bank card 44 at 40+75 = 115.
		assertEquals(M.B.bankX + 75, (int)G.bank.get(44).getLayoutX());
		fx(() -> { mouse(top, MouseEvent.MOUSE_RELEASED, MouseButton.SECONDARY, 1, 0, 0); return null; });
		for (int i=1; i<5; i++) {
			Card c = G.bank.get(48-i);
			assertSame(G.backside, c.getImage());
			assertEquals(M.B.bankX, (int)c.getLayoutX());
		}
	}

	@Test
	public void winThenNewGameThenLoss() throws Exception {
		newGame();
		// the four aces stay, all other cards are dumped
		lay(new int[] {0}, new int[] {13}, new int[] {26}, new int[] {39});
		fx(() -> {
			while (G.bank.size() > 0) {
				G.cardToDump(G.bank.remove(0));
			}
			G.checkAllColumns();
			return null;
		});
		waitFor(() -> G.game_state == Game.GAMEOVER);
		// 48 cards dumped at 10 each: 1000 + 480 = 1480.
		assertEquals(M.T.get(18) + 1480, M.message.getText());
		waitFor(() -> M.newBtn.isVisible());
		assertEquals(1, G.wins);
		assertEquals(1480, G.highScore);
		assertEquals("1", M.scorePanel.wins.getText());
		// After the game ends, the number, score and time fields are blanked.
		assertEquals("", M.scorePanel.gamenr.getText());
		// The win sound runs on its own thread, which should end within the wait.
		G.sthread.join(2000);
		assertFalse(G.sthread.isAlive());

		newGame();
		// no move left and the bank empty
		lay(new int[] {H5}, new int[] {S7}, new int[] {C4}, new int[] {39});
		fx(() -> { G.bank.clear(); G.checkAllColumns(); return null; });
		waitFor(() -> G.game_state == Game.GAMEOVER);
		assertEquals(M.T.get(19), M.message.getText());
		assertEquals(1, G.losses);
		// A loss leaves a last score of 0.
		assertEquals(0, G.lastScore);
		assertEquals("1", M.scorePanel.losses.getText());
	}

	@Test
	public void recordStateKeepsStreaksAndTrend() throws Exception {
		G.score = 1100;
		G.game_state = Game.WIN;
		G.recordState();
		G.recordState();
		assertEquals(2, G.currStreak);
		G.game_state = Game.LOSS;
		G.recordState();
		assertEquals(-1, G.currStreak);
		assertEquals(2, G.winStreak);
		assertEquals(1, G.lossStreak);
		// The trend writes a win as 1 and a loss as 0, oldest first.
		assertEquals("110", G.wlTrend);
		for (int i=0; i<100; i++) {
			G.recordState();
		}
		// The trend keeps at most 100 results. The loss streak still counts all 101 losses.
		assertEquals(100, G.wlTrend.length());
		assertEquals(101, G.lossStreak);
	}

	@Test
	public void saveOnCloseAndRestoreOnStart() throws Exception {
		newGame();
		fx(() -> { G.eTimer.stop(); return null; });
		// deal until a card can be dumped, then dump it
		int col = -1;
		while (col < 0) {
			deal();
			for (int i=0; i<4; i++) {
				if (G.checkColumn(i)) {
					col = i;
				}
			}
		}
		ArrayList<Card> al = G.cols.get(col);
		doubleClick(al.get(al.size()-1).nr);
		String saved = state();
		int gamenr = G.gamenr;
		// The close request runs the stage's handler, which saves the game in play.
		fx(() -> { M.stage.fireEvent(new WindowEvent(M.stage, WindowEvent.WINDOW_CLOSE_REQUEST)); return null; });
		assertTrue(new File(Game.gameFileName).exists());

		M = fx(() -> new MainPane(new Stage()));
		G = M.G;
		waitFor(() -> G.game_state == Game.PLAYING);
		assertEquals(gamenr, G.gamenr);
		assertEquals(saved, state());
		// A restore removes the save file.
		assertFalse(new File(Game.gameFileName).exists());
	}

	@Test
	public void cutSaveFileReplaysTheMovesItHolds() throws Exception {
		newGame();
		deal();
		fx(() -> { M.stage.fireEvent(new WindowEvent(M.stage, WindowEvent.WINDOW_CLOSE_REQUEST)); return null; });
		// keep the header and the first deal, and cut the second deal short
		Path p = Path.of(Game.gameFileName);
		// The last line is cut mid-move. The restore keeps the moves before it, 0 to 3, which are
		// the four cards of the first deal.
		Files.writeString(p, String.join("\n", Files.readAllLines(p).subList(0, 8)) + "\nB;C;0");
		M = fx(() -> new MainPane(new Stage()));
		G = M.G;
		waitFor(() -> G.game_state == Game.PLAYING);
		assertEquals(3, G.moveNr);
		assertEquals(4, 52 - G.bank.size());
	}

	@Test
	public void configRoundTrip() throws Exception {
		fx(() -> {
			G.lang = 1;
			G.wins = 7;
			G.highScore = 1300;
			G.currStreak = -2;
			G.soundSw = false;
			G.volume = -20.0f;
			G.bgnr = 5;
			G.config3 = 1;
			G.mark1Sw = false;
			G.config2 = 2;
			G.confSw1 = true;
			G.deckName = "deck_02";
			G.wlTrend = "1101";
			M.stage.setX(123);
			G.writeConfig();
			return null;
		});
		MainPane m = fx(() -> new MainPane(new Stage()));
		Game g = m.G;
		assertEquals(1, g.lang);
		// The restored language also sets the texts.
		assertEquals(M.T.texts[1][7], m.T.get(7));
		assertEquals(7, g.wins);
		assertEquals(1300, g.highScore);
		assertEquals(-2, g.currStreak);
		assertFalse(g.soundSw);
		assertEquals(-20.0f, g.volume, 0);
		assertEquals(5, g.bgnr);
		assertEquals(1, g.config3);
		assertFalse(g.mark1Sw);
		assertEquals(2, g.config2);
		assertTrue(g.confSw1);
		assertEquals("deck_02", g.deckName);
		// The back name was not set here, so it keeps its default.
		assertEquals("B12", g.backName);
		assertEquals(123, (int)m.stage.getX());
		assertEquals("1101", g.wlTrend);
		fx(() -> { m.stage.hide(); return null; });
	}

	@Test
	public void configWithBadOrMissingLinesKeepsDefaults() throws Exception {
		PrintWriter out = new PrintWriter(Game.cfgFileName);
		// The second line has 6 fields, one short of what is needed, so its statistics stay 0. The
		// later lines are still read, and that gives 27.
		out.print("0\n5;1200;3;4;2;1\n1\n-15.0\n27\n0\n1\n3\n0\ndeck_01\nB12\n40,40\n\n");
		out.close();
		// A new Game reads the config file when it is built.
		Game g = fx(() -> new Game(M));
		assertEquals(0, g.wins);
		assertEquals(0, g.highScore);
		assertEquals(27, g.newbgnr);

		// a file cut short keeps the lines read and the defaults after them
		out = new PrintWriter(Game.cfgFileName);
		// With 7 fields the statistics line is read. The file ends before the deck name, so the
		// names keep their defaults.
		out.print("0\n5;1200;3;4;2;1;1\n1\n-15.0\n27\n0\n1\n3\n0\n");
		out.close();
		g = fx(() -> new Game(M));
		assertEquals(1200, g.highScore);
		assertEquals("deck_01", g.deckName);
		assertEquals("B12", g.backName);
	}
}
