package application;

import java.awt.Point;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Objects;
import java.util.Random;

import javafx.animation.KeyFrame;
import javafx.animation.Timeline;
import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.scene.image.Image;
import javafx.util.Duration;

/**
 * Owns one Aces Up session: the shuffled deck, the bank, four columns and the dump, the move list
 * used for undo, redo and restore, the timers that animate cards, and the persisted statistics and
 * settings.
 */
public class Game {
  	MainPane M;			// A reference to the stage that created this instance
  	BoardPane B;		// A reference to the BoardPane in the stage
  	Texts T;			// A reference to the Texts object in the stage
  	
  	// App version numbers
	final static String VERSION = "1.3.2";
	final static String DATE    = "Feb 2024";

	// game stat
	final static int NOT_STARTED = 0;
	final static int PLAYING = 1;
	final static int LOSS = 2;
	final static int WIN = 3;
	final static int QUIT = 4;
	final static int GAMEOVER = 9;
	// card suits
	final static char NOSUIT  = 0;
	final static char HEARTS   = 1;
	final static char SPADES   = 2;
	final static char CLUBS    = 3;
	final static char DIAMONDS = 4;
	/**
	 * Takes one of the state constants above. Animation handlers test it to decide whether dealing
	 * should start play and whether a finished spread should end the game.
	 */
	int game_state = NOT_STARTED;	// the game state

	static final String cfgFileName = "AcesUpFX.cfg";
  	static final String gameFileName = "AcesUpFX.game";
  	
	// card image building material
  	char cardsuit[] = { 'H', 'S', 'C', 'D' };
  	String cardvalue[] = { "01","02","03","04","05","06","07","08","09","10","11","12","13" };
  	String deckName = "deck_01";
  	String backName = "B12";

  	// the Deck images
  	ArrayList<Image> fronts = new ArrayList<Image>();
  	Image backside;

  	// the actual Deck (52 cards)
  	ArrayList<Card> origdeck = new ArrayList<Card>();	// the original deck

  	// game game data
	ArrayList<Card> deck = new ArrayList<Card>();	// the randomized deck
	ArrayList<Card> bank = new ArrayList<Card>();	// the bank
	ArrayList<ArrayList<Card>> cols = new ArrayList<ArrayList<Card>>();	// the 4 columns
	ArrayList<Card> dump = new ArrayList<Card>();	// the dump card heap

	// the timers
  	Timeline homeTimer;
  	Timeline restartTimer;
  	Timeline eTimer;
  	Timeline goTimer;
  	Timeline moveTimer;
  	Timeline mTimer;
  	
  	Random rn = new Random();		// the random number generator
  	
  	Boolean javaShuffle = false;	// do a Java-type shuffle?
  	int gamenr;						// Aces Up game nr. 0-99999998
  	File gameFile;					// the game file
	boolean restart = false;		// we are restarting an old, interrupted game
	
	
	int cardnr;			// a temporary card index
	int dealcount;		// the number of cards dealt
	int dealcol;		// the column to deal to
  	
	// configurable items
	// M.config1
	int bgnr = -1;			// the current bgnr
	int newbgnr = 27;		// the configured bgnr
	int lang = 0;			//0=English,1=French,2=Swedish
	boolean mark1Sw = true;	// visible color markers (default)
	float volume = -15.0f;	// sound volume
	boolean soundSw = true;	// sound playing switch (default)
	boolean confSw1 = false;// config switch 1 (default)
	
	// M.config2
	int config2 = 3;		// sound options: 	1=sounds for moving cards
							// 			      	2=sounds for GUI buttons
							// 				  	3=sounds for both (default)
	
  	// M.config3
	int config3 = 0;		// mouse options:   0=classic double click & drag (default)
							//				    1=slide to move:
							//					  	dbl-click moves one card
  
	// data for empty columns: the current bottom card in a column
	char lastcs[] = new char[8];	// each column will have a char that states what it was before
	/**
	 * Only indexes 0-3 are used, one per column. These hold the suit and value of the column's top
	 * card. A value of 0 means the column is empty, so column checks can work from these arrays
	 * alone. Every column change must keep them in step.
	 */
	int lastcv[] = new int[8];		// each column will have a value that states what it was before
  
	// mouse dragging parameters
	int dragCol;			// the column that a card is from
	int dropCol;			// the column being dropped in on the screen
	
	Card aCard;				// a current Card object
	int cardsLeft;				// number of cards left in play
	int lastScore = 0;			// the last score gained
	int highScore = 0;			// the highest score gained
	int wins = 0;				// the number of wins
	int losses = 0;				// the number of losses
	int winStreak = 0;			// the largest number of wins in a row
	int lossStreak = 0;			// the largest number of losses in a row
	int currStreak = 0;			// the current win/loss streak (pos. or neg.)
	String wlTrend = "";		// the latest trend in wins and losses
	int startScore = 1000;		// the starting score
	int score;					// the current score
	int elapsedTime;			// the elapsed time
	boolean newHigh;			// a new high score?
	int mCount;					// a temporary counter for use in moves
	Card mCard;					// the card being moved
	Point mP;					// a temporary position
	ArrayList<Card> cardsToMove = new ArrayList<Card>();	// a list of cards to move
	/**
	 * While this is set, the end of a collective move counts as the game-over spread and not as a
	 * game finish.
	 */
	boolean spreadSw = false;	// cards are being spread out and then neatly back in place at game over
	boolean showingBank = false;// the bank is being shown
	
	// Sounds
	SoundPlayer sound;
	Thread sthread;
	final static int S_TEST = 0;			// testing sound system
	final static int S_SHUFFLE = 1;			// shuffling deck start & end
	final static int S_DEAL = 2;			// dealing 4 cards from the bank
	final static int S_CARD = 3;			// dealing/dumping a card
	final static int S_DUMP = 4;			// no moves left after dealing a card
	final static int S_ATTENTION = 5;		// attention
	final static int S_WIN = 6;				// won game
	final static int S_LOSS = 7;			// locked in and no moves left in bank empty
	final static int S_LOSSMORE = 8;		// locked in and more cards in bank
	final static int S_LOAD = 9;			// load a save game
	final String sTypes[] = { "T","S","D","C","dump","A","W","L0","LM","load"
								        };

	// move list data
	ArrayList<Move> moveList = new ArrayList<Move>();	// the move list
	/**
	 * Points at the last applied move in moveList; -1 means no move is applied. Moves above this
	 * index are redo moves. A new move drops them.
	 */
	int moveNr;						// a pointer to the move list
	Move lastMove;					// the last move
	int markNr;						// a return mark
	
	// testing data
	Boolean testsw = false;			// testing switch
	
	// class constructor
  	public Game(MainPane m) {
  		this.M = m;
  		T = M.T;
  		B = M.B;

  		// enable the software shutdown hook
  		Runtime.getRuntime().addShutdownHook(new Thread() {
  		    public void run() {
  		    	endCleanup();
  		    }
  		});

 		// set up the timers
  		homeTimer = new Timeline(new KeyFrame(Duration.millis(80), homeTiming));
  		homeTimer.setCycleCount(Timeline.INDEFINITE);
  		restartTimer = new Timeline(new KeyFrame(Duration.millis(150), restartTiming));
  		restartTimer.setCycleCount(Timeline.INDEFINITE);
  		eTimer = new Timeline(new KeyFrame(Duration.millis(1000), elapsedTiming));
  		eTimer.setCycleCount(Timeline.INDEFINITE);
  		goTimer = new Timeline(new KeyFrame(Duration.millis(300), gameoverTiming));
  		// mTimer runs the one-card-at-a-time deal and moveTimer moves all of cardsToMove together.
  		// Both share the mCard and mCount fields, so they must not run at the same time.
  		mTimer = new Timeline(new KeyFrame(Duration.millis(60), moveTiming));
  		mTimer.setCycleCount(Timeline.INDEFINITE);
  		moveTimer = new Timeline(new KeyFrame(Duration.millis(60), moveCollTiming));
  		moveTimer.setCycleCount(Timeline.INDEFINITE);
  		
  		// initialize the board cards etc.
		for (int col=0; col<4; col++) {
			ArrayList<Card> al = new ArrayList<Card>();
			cols.add(al);
			lastcs[col] = 0;
			lastcv[col] = 0;
		}

		// read the ini config file
		readConfig();
		
		// Must come after readConfig so the stored language is applied before any text is fetched.
		T.setLang(lang);
	  	
		// load the card images from the deckName chosen
		loadCardImages();
		
		// load the card back image from the backName chosen
		loadBackImage();

		sound = new SoundPlayer("res/sounds/", sTypes);
  	}
  	
    // The following methods are key methods in this current Aces Up game

	// load the image cards from the PNG files
    public void loadCardImages() {
    	fronts.clear();
    	
		for (int i=0; i<4; i++) {
			for (int j=0; j<13; j++) {
				// Images are added suit by suit, 13 per suit, so a card's image index is
				// suitIndex*13 + (value-1). For example, the diamonds 10 is 3*13+9 = 48.
				String filename = "file:res/" + deckName + "/" + cardsuit[i] + cardvalue[j] + ".png";
				Image icon = new Image(filename);
				fronts.add(icon);
			}
		}
    }
    
	// load the card back image
    public void loadBackImage() {
		String filename = "file:res/backs/" + backName + ".png";
		backside = new Image(filename);
    }
  	
  	// code for reading a config file
	public void readConfig() {
		BufferedReader in; 

		try {
			in = new BufferedReader(new FileReader(cfgFileName));
		} catch (FileNotFoundException ex1) {
			return;
		}
		
		try (in) {
			// read the game language
			lang = Integer.parseInt(in.readLine());
			
			// read the game statistics
			String line = in.readLine();
			String[] larr = line.split(";");
			// The statistics line is applied only when it has exactly seven fields. Otherwise the
			// stored defaults stay.
			if (larr.length == 7) {
				lastScore = Integer.parseInt(larr[0]);
				highScore = Integer.parseInt(larr[1]);
				wins = Integer.parseInt(larr[2]);
				losses = Integer.parseInt(larr[3]);
				winStreak = Integer.parseInt(larr[4]);
				lossStreak = Integer.parseInt(larr[5]);
				currStreak = Integer.parseInt(larr[6]);
			}

			// read the lastly set sound switch
			if (Integer.parseInt(in.readLine()) == 0) {
				soundSw = false;
			}
			// read the lastly set sound volume
			volume = Float.parseFloat(in.readLine());

			// read the configured bg color
			newbgnr = Integer.parseInt(in.readLine());
			
			// read config3
			config3 = Integer.parseInt(in.readLine());

			// read colored markers switch
			if (Integer.parseInt(in.readLine()) == 0) {
				mark1Sw = false;
			}
			// read playing sounds options
			config2 = Integer.parseInt(in.readLine());
			
			// read config switch 1
			if (Integer.parseInt(in.readLine()) == 1) {
				confSw1 = true;
			}

			// read the lastly used deck name
			deckName = Objects.requireNonNullElse(in.readLine(), deckName);
			
			// read the lastly used back name
			backName = Objects.requireNonNullElse(in.readLine(), backName);
			
			// read the main window position
			line = in.readLine();
			larr = line.split(",");
			// A window position without exactly two comma-separated parts is ignored.
			if (larr.length == 2) {
				M.wPos.x = Integer.parseInt(larr[0]);
				M.wPos.y = Integer.parseInt(larr[1]);
			}

			// read the win/loss trend
			wlTrend = Objects.requireNonNullElse(in.readLine(), wlTrend);
		} catch (IOException | RuntimeException e) {
			// a missing or malformed line leaves it and the lines after it at their defaults
		}
	}

	// write the configuration file
	public void writeConfig() {
		// PrintWriter creates or truncates this file, so a failed run can leave it partly written.
		File sf = new File(cfgFileName);	// try to open or create the file
		
		// get up-to-date main window location
		M.wPos.x = (int)M.stage.getX();
		M.wPos.y = (int)M.stage.getY();
		
		try {
			PrintWriter out = new PrintWriter(sf);
			
			// write language
			out.println(Integer.toString(lang));

			// write game statistics
			String line = String.format("%d;%d;%d;%d;%d;%d;%d",
					lastScore,highScore,wins,losses,winStreak,lossStreak,currStreak);
			out.println(line);

			// write sound on/off switch
			if (soundSw) {
				out.println("1");
			} else {
				out.println("0");
			}

			// write sound volume
			out.println(Float.toString(volume));
			
			// write current bg color nr set
			out.println(Integer.toString(bgnr));

			// write config3
			out.println(Integer.toString(config3));
			
			// write the marker switch
			if (mark1Sw) {
				out.println("1");
			} else {
				out.println("0");
			}

			// write sound options
			out.println(Integer.toString(config2));

			// write config switch 1
			if (confSw1) {
				out.println("1");
			} else {
				out.println("0");
			}
			
			// write the deckName
			out.println(deckName);
			
			// write the backName
			out.println(backName);

			// write the main window position
			out.println(M.wPos.x + "," + M.wPos.y);
			
			// write the win/loss trend
			out.println(wlTrend);
			
			out.close();
		} catch (IOException e) {
			
		}
	}
	
  	// check for a saved unfinished Aces Up game
	public void checkSaved() {
  		gameFile = new File(gameFileName);
  		
		if (gameFile.exists()) {
			restart = true;
		}
	}

  	// restore a saved Aces Up game, if possible
	public void  loadGame() {
		int delCnt;
		int fromCol,toCol,cnr,status;
		char fromHeap,toHeap;
		
		gameFile = new File(gameFileName);
		
		M.showMessage(T.get(20));

		try (BufferedReader in = new BufferedReader( new FileReader(gameFile) )) {
			
			// restore the game data
	  		gamenr = Integer.parseInt(in.readLine());
			score = Integer.parseInt(in.readLine());
			elapsedTime = Integer.parseInt(in.readLine());
			// read the number of moves
			delCnt = Integer.parseInt(in.readLine());

			// read move records and place them in the moveList
			while (delCnt > 0) {
				String line = in.readLine();
				String[] sa = line.split(";");
				fromHeap = sa[0].charAt(0);
				toHeap = sa[1].charAt(0);
				fromCol = Integer.parseInt(sa[2]);
				toCol = Integer.parseInt(sa[3]);
				cnr = Integer.parseInt(sa[4]);
				status = Integer.parseInt(sa[5]);
				// lastMove has to be updated on every record. A Move built with status 2 marks the
				// previous move's next flag to chain them.
				lastMove = addMove(fromHeap,toHeap,fromCol,toCol,cnr,status);
				delCnt--;
			}
			
			// initialize the move list
			moveNr = -1;
			lastMove = null;
			
			in.close();
			
			// delete the now used game file
			if (! gameFile.delete()) {
				System.out.println("Delete failed");
			}

		} catch (IOException | RuntimeException ex) {
			// replay the moves read before the fault
			moveNr = -1;
    		M.showMessage("Cannot read saved game file!");
		}
	}

	// write a game save file
	public void saveGame() {
		try {
			File gameFile = new File(gameFileName);	// try to open or create the file
			PrintWriter out = new PrintWriter(gameFile);

			// save the game data
			out.println(gamenr);
			out.println(score);
			out.println(elapsedTime);

			// save the move records present in moveList
			out.println(moveList.size());
			while (moveList.size() > 0) {
				Move m = moveList.remove(0);
				int n;
				if (m.prev) {
					n = 2;
				} else {
					n = 1;
				}
				String line = String.format("%c;%c;%d;%d;%d;%d",
						m.fromHeap,m.toHeap,m.fromCol,m.toCol,m.cnr,n);
				out.println(line);
			}

			out.close();
		} catch (IOException ex) {
    		M.showMessage("Cannot write saved game file!");
		}
	}
  	
	// initialize this game
  	public void initGame() {
  		cardsLeft = 52;
  		elapsedTime = 0;
  		score = startScore;
  		this.moveNr = -1;
  		lastMove = null;

  		boardInit();
  		
		if (restart) {
			// Must come before shuffleDeck. It sets gamenr, and with restart still true
			// shuffleDeck reuses that number as the seed.
			loadGame();
		}

  		shuffleDeck();

		game_state = NOT_STARTED;
  		// mCount is the number of steps left in the opening animation.
  		mCount = 10;
  		homeTimer.play();

  	}
  	
	// initialize the Aces Up layout
	public void boardInit() {
		for (int col=0; col<4; col++) {
			ArrayList<Card> al = cols.get(col);
			al.clear();
			lastcs[col] = 0;
			lastcv[col] = 0;
		}
		updateScore();
		
		bank.clear();
		dump.clear();
	}
	
  	// shuffle and setup a new Aces Up deck
  	public void shuffleDeck() {
  		deck.clear();
  		dump.clear();

  		// get a new random seed and game number
  		if (! restart) {
  			moveList.clear();
	  		rn.setSeed(System.currentTimeMillis());
  		    // The game number is the seed, so the same number always gives the same deck order.
  		    // nextInt(99999999) gives 0 to 99999998.
  		    gamenr = rn.nextInt(99999999);	// get a new game number
  		}
  		// The seed is set again from gamenr even for a new game. That way the deal depends on the
  		// game number alone and can be rebuilt from a save.
  		rn.setSeed(gamenr);	// renew the random sequence for a possible redeal
  		
  		// create a new shuffled deck
  		if (javaShuffle) {
	  		// use Java to shuffle the array
	  		cardnr = 0;
	  		while (cardnr < 52) {
	  			deck.add(origdeck.get(cardnr));
	  			cardnr++;
	  		}
	  		Collections.shuffle(deck,rn);
  		} else {
  			// use my own super-mega randomizer
  			ArrayList<Card> myDeck = new ArrayList<Card>();	// a temporary deck
  			cardnr = 0;
  			while (cardnr < 52) {
  				myDeck.add(origdeck.get(cardnr));
  				cardnr++;
  			}
	  		// Picks uniformly from the cards left in the temporary deck until it is empty. The
	  		// result depends only on the seeded sequence.
	  		while (myDeck.size() > 0) {
	  			int n = rn.nextInt(myDeck.size());
	  			deck.add(myDeck.remove(n));
	  		}
  		}
  		
		M.scorePanel.gamenr.setText(Integer.toString(gamenr));
  	}

	// place a card in the bank
	public void cardToBank(Card c) {
		bank.add(c);
		c.heap = 'B';
		c.turn(false, false);
		c.moveable = true;
		c.setCursor(M.hand);
		
		c.pcc.x = B.bankX;
		c.pcc.y = B.cardY;
		c.relocate(c.pcc.x,c.pcc.y);

		c.toFront();
	}

	// place a card in a column
	public void cardToColumn(Card c) {
		ArrayList<Card> al = cols.get(c.col);

		al.add(c);
		c.turn(true, false);
		c.heap = 'C';
		
		c.pcc.x = c.col * B.dX + B.colX;
		// Stacks down by dY for each card already in the column. With 3 cards, the new card sits
		// at cardY + 2*dY.
		c.pcc.y = (al.size()-1) * B.dY + B.cardY;
		c.relocate(c.pcc.x,c.pcc.y);

		c.toFront();
		
  		// Only the top card of a column may be dragged.
  		if (al.size() > 1) {
  			// set moveable off for the card below it
  			Card cp = al.get(al.size()-2);
  			cp.moveable = false;
			cp.setCursor(M.nohand);
  		}
  		
		// remember previous card
		lastcs[c.col] = c.suit;
		lastcv[c.col] = c.value;
	}

	// pick up a card from a column
	public void cardFromColumn(Card c) {
		ArrayList<Card> al = cols.get(c.col);
		al.remove(c);
		
		c.toFront();
		
  		// Takes the suit and value of the new top card, or 0 for an empty column. checkColumn and
  		// dropInColumn rely on these.
  		if (al.size() > 0) {
  			Card cp = al.get(al.size()-1);
  			// remember for the "empty" column check
  			lastcs[c.col] = cp.suit;
  			lastcv[c.col] = cp.value;
  		} else {
  			// remember for the "empty" column check
			lastcs[c.col] = 0;
			lastcv[c.col] = 0;
  		}
	}

	// place a card in the dump
	public void cardToDump(Card c) {
		dump.add(c);
		c.heap = 'D';
		c.moveable = false;
		c.setCursor(M.nohand);
		c.pcc.x = B.dumpX;
		c.pcc.y = B.cardY;
		c.relocate(c.pcc.x,c.pcc.y);
		c.toFront();
		// Every card entering the dump lowers cardsLeft, and the score rises by 10 for each one.
		cardsLeft -= 1;
		updateScore();
	}

	// start a frame-by-frame movement of a number of cards
	// in the cardsToMove ArrayList
	public void moveCards(int x, int y, int cnt, int tint) {
		for (int i=0; i<cardsToMove.size(); i++) {
			Card card = cardsToMove.get(i);
			card.pto.x = x;
			card.pto.y = y;
		}
  		mCard = null;
  		mCount = cnt;
  		moveTimer.play();
	}
	
	// spread all cards out face down in a fan
	public void spreadCards() {
		// set up all the game_over cards from the origin position
		for (int i=0; i<52; i++) {
			Card card = origdeck.get(i);
			card.turn(false, false);
			// Fans the cards 10 px apart. The y offset rises by 3 per card for the first 26 and
			// then falls back. For example, i=0 gives spreadPos.y, i=25 gives -75, i=26 gives -78
			// and i=51 gives -3.
			int x = B.spreadPos.x + i*10;
			int y;
			if (i < 26) {
				y = B.spreadPos.y - i*3;
			} else {
				y = (B.spreadPos.y - 52*3) + i*3;
			}
			card.pto.x = x;
			card.pto.y = y;
			card.toFront();
			cardsToMove.add(card);
 		}
		
		// start the moving
		spreadSw = true;
  		mCard = null;
  		mCount = 20;
  		moveTimer.play();
  		
		// play sound
		playSound(S_SHUFFLE,false);
	}

	// deal four cards from the bank
	public void deal4Cards() {
		for (int i=0; i<4; i++) {
			int size = cols.get(i).size();
			// Takes cards from the end of the bank. Each one aims at the slot under the current
			// column top. The size is read before the move starts.
			Card card = bank.remove(bank.size()-1);	// get a card from the bank
			card.heap = 'C';
			card.col = i;
			card.pto.x = B.dX*i + B.colX;
			card.pto.y = size*B.dY + B.cardY;

			cardsToMove.add(card);	// setup a move from the bank to a column
			// The status is i+1, so the first card stands alone and the next three chain to it.
			// Undo and redo then treat the whole deal as one step.
			lastMove = addMove('B','C',0,i,card.nr,i+1);	// move B to C
		}
  		mCard = null;
  		mTimer.play();
	}

	// check if any column is movable, and if so, mark it
	public Boolean checkAllColumns() {
		Boolean hasMove = false;
		Boolean emptyCol = false;
		
		// check to see if there is an empty column
		for (int col=0; col<4; col++) {
			ArrayList<Card> al = cols.get(col);
			if (al.size() == 0) {
				emptyCol = true;
				break;
			}
		}
		
		// When a column is empty, the top of any column with two or more cards may be moved into
		// it.
		if (emptyCol) {
			// if so, check which columns have more than one card, make those movable and show any markers
			for (int col=0; col<4; col++) {
				ArrayList<Card> al = cols.get(col);
				if (al.size() > 1) {
					if (mark1Sw) {
						B.markers[col].setVisible(true);
					}
					Card card = al.get(al.size()-1);
					card.moveable = true;
					card.setCursor(M.hand);
					hasMove = true;
				}
			}
		}

		// look at all columns to see if any card in the columns match a card in another column,
		// and if so, make it movable and show it has a marker.
		for (int col=0; col<4; col++) {
			ArrayList<Card> al = cols.get(col);
			if (al.size() == 0) {
				// this column is empty, ignore it
				if (mark1Sw) {
					B.markers[col].setVisible(false);
				}
				continue;
			}
			
			Card card = al.get(al.size()-1);
			
			// check for matches to bottom card
			if (checkColumn(col)) {
				if (mark1Sw) {
					B.markers[col].setVisible(true);
				}
				card.moveable = true;
				card.setCursor(M.hand);
				hasMove = true;
			} else if (! emptyCol) {
				if (mark1Sw) {
					B.markers[col].setVisible(false);
				}
				card.moveable = false;
				card.setCursor(M.nohand);
			}
		}

		if (! hasMove && dump.size() == 48) {
			// after a successful dump of 48 cards, the player wins!
			game_state = WIN;
			goTimer.play();
		} else if (! hasMove && bank.size() == 0) {
			// the game is over, but the player loses
			game_state = LOSS;
			goTimer.play();
		}
		
		return hasMove;
	}
	
	// check if the selected column has a card that matches another column,
	// and if so return true.
	public Boolean checkColumn(int tcol) {
		char tSuit = lastcs[tcol];
		int tValue = lastcv[tcol];
		
		// An ace has no higher card of its suit, so it can never be dumped.
		if (tValue == 1) {
			// an "A" card is never moveable!
			return(false);
		}
		
		for (int col=0; col<4; col++) {
			// skip the column being checked
			if (col != tcol) {
				if (lastcv[col] != 0 &&
						lastcs[col] == tSuit &&
						(lastcv[col] > tValue || lastcv[col] == 1)
					) {
					return(true);
				}
			}
		}
    	return(false);
	}
	
	// drop a card into its new location
	public void dropCard(Card card) {
		Point p = card.pcc;

		Boolean success = false;	// a successful drop
		
		if (p.y >  0) {
			// check dropping onto the dump
	    	if (p.y < 160 && p.x > 980) {
	    		// move card to the dump
	    		success = dropInDump(card);
	    	}
	    	// check dropping onto a column
	    	for (dropCol=0; dropCol<4; dropCol++) {
	    		// A column accepts a drop only within 35 px either side of its x position. When
	    		// the loop finds no column it ends with dropCol at 4.
	    		if (p.x > (dropCol*B.dX+B.colX-35) &&
	    			p.x < (dropCol*B.dX+B.colX+35)) {
	    			break;
	    		}
	    	}
	    	if (dropCol < 4) {
	    		success = dropInColumn(card);
	    	}
		}
		
		// if no success, put the card back to where it was before
		if (! success) {
			card.pcc.x = card.pcs.x;
			card.pcc.y = card.pcs.y;
			card.relocate(card.pcc.x,card.pcc.y);
			M.showMessage(T.get(22));
		}
		
		// check if any card is now movable, remove left-over markers etc.
		checkAllColumns();
	}

	// drop a card in the dump
	public Boolean dropInDump(Card card) {
		Boolean rc = checkColumn(card.col);
		
		if (rc) {
			lastMove = addMove('C','D',card.col,0,card.nr,1);
			cardFromColumn(card);
			cardToDump(card);
			playSound(S_CARD, false);
			updateScore();
		}

		return(rc);
	}

	// try to drop a card in a column
	public Boolean dropInColumn(Card card) {
		Boolean rc = false;
		
		// Only an empty column takes a card by drag.
		if (lastcv[dropCol] == 0) {
			// drop it to the new spot
			lastMove = addMove('C','C',card.col,dropCol,card.nr,1);
			cardFromColumn(card);
			card.col = dropCol;
			cardToColumn(card);
			playSound(S_CARD, false);
			updateScore();
			rc = true;
		}

		return(rc);
	}
	
	// update the current score
	public void updateScore() {
		// For example, 10 cards dumped (cardsLeft 42) after 100 s gives 1000 + 100 - 20 = 1080.
		score = startScore + (52 - cardsLeft)*10 - elapsedTime/5;
		M.scorePanel.setScore();
	}
	
	// update the elapsed timer
	public void updateTimer() {
		int secs = elapsedTime;
		int mins = secs/60;
		secs %= 60;
		M.scorePanel.etime.setText(String.format("%d:%02d", mins,secs));
	}
	
	// record the latest game state
    public void recordState() {
    	if (game_state == WIN) {
    		wins++;
    		wlTrend += "1";
    		newHigh = false;
    		if (score > highScore) {
    			// No new high is announced on the very first win, while highScore is still 0.
    			if (highScore > 0) {
    				newHigh = true;
    			}
    			highScore = score;
    		}
    		if (currStreak >= 0) {
    			currStreak++;
    		} else {
    			currStreak = 1;
    		}
    		if (currStreak > winStreak) {
    			winStreak = currStreak;
    		}
    	} else {
    		// the game has been lost
    		losses++;
    		score = 0;
    		wlTrend += "0";
    		if (currStreak <= 0) {
    			currStreak -= 1;
    		} else {
    			currStreak = -1;
    		}
    		if (0-currStreak > lossStreak) {
    			lossStreak = 0-currStreak;
    		}
    	}
    	
    	// keep the wlTrend to a maximum length
    	if (wlTrend.length() > 100) {
    		// Drops the oldest result so only the latest 100 are kept.
    		wlTrend = wlTrend.substring(1);
    	}
    	
    	lastScore = score;
	}

	// show or hide the bank
    public void showBank(boolean show) {
    	if (show) {
    		// Show the bank
    	    int i;
    	    Card card;
    		for (i=0; i<4; i++) {
    			// Needs at least 4 cards in the bank. It fans the top four out without changing
    			// pcc, so hiding can put them back at pcc.
    			card = bank.get(bank.size()-1-i);
    			card.turn(true, false);
    			Point npos = new Point(card.pcc);
    			npos.x += i*25;
    			npos.y += i*25+120;
    			card.relocate(npos.x,npos.y);
    			card.toFront();
    		}
    	} else {
    		// Hide the bank
    	    int i;
    	    Card card;
    		for (i=1; i<5; i++) {
    			card = bank.get(bank.size()-i);
    			card.turn(false, false);
    			card.relocate(card.pcc.x,card.pcc.y);
    		}
    	}
 	
		showingBank = show;
	}
    
    /*
     *  End of application methods
     */
 
  	// software exit cleanup
    public void endCleanup() {
    	writeConfig();		// write the configuration file during end cleanup
    }
    
    // play a sound
    public void playSound(int type, boolean wait) {
		if (soundSw) {
			sthread = sound.play(type,wait,volume);
		}
    }
	
  	// animated game start in the middle of the screen
    EventHandler<ActionEvent> homeTiming = new EventHandler<ActionEvent>() {
        @Override
        public void handle(ActionEvent e) {
        	// compute position for every card
        	homeTimer.pause();
    		for (int i=0; i<52; i++) {
    			mCard = deck.get(i);
    		    // Moves each card 1/mCount of its remaining distance. It arrives exactly when
    		    // mCount reaches 1.
    		    mCard.pcc.x -= (mCard.pcc.x - B.bankX) / mCount;
    		    mCard.pcc.y -= (mCard.pcc.y - B.cardY) / mCount;
    			mCard.relocate(mCard.pcc.x,mCard.pcc.y);
    		}
    		mCount--;
    		if (mCount == 0) {
    			homeTimer.stop();
    	  		// start placing the cards on the bank
    			for (int i=0; i<52; i++) {
      				mCard = deck.get(i);
    				cardToBank(mCard);
    			}
    			if (restart) {
    				mCount = 20;
    				restartTimer.play();
    			} else {
    				deal4Cards();
    			}
    		} else {
    			homeTimer.play();
    		}
        }
    };
    
	// play moves for a restarting game
	EventHandler<ActionEvent> restartTiming =
		new EventHandler<ActionEvent>() {
    	@Override
        public void handle(ActionEvent e) {
    		restartTimer.stop();
    		playSound(S_CARD,false);
    		M.navPanel.goForward();
    		// Replays one saved move per tick until moveNr reaches the last record, then starts
    		// play.
    		if (moveNr < moveList.size()-1) {
    			restartTimer.play();
    		} else {
	    		restart = false;
				game_state = PLAYING;
				M.navPanel.setButtons();
	    		M.navPanel.setVisible(true);
				M.scorePanel.setAll();
				eTimer.play();
	    		checkAllColumns();
    		}
    	}
	};

	// move cards in the cardsToMove array
    EventHandler<ActionEvent> moveCollTiming = new EventHandler<ActionEvent>() {
        @Override
        public void handle(ActionEvent e) {
        	// compute position for every card
        	moveTimer.pause();
        	// 20 is the step count spreadCards uses, so the sound plays only on the first step of
        	// a spread.
        	if (mCount == 20) {
        		playSound(S_SHUFFLE,false);
        	}
        	int i=0;
        	while (i < cardsToMove.size()) {
        		mCard = cardsToMove.get(i);
        		mCard.pcc.x -= (mCard.pcc.x - mCard.pto.x) / mCount;
        		mCard.pcc.y -= (mCard.pcc.y - mCard.pto.y) / mCount;
        		mCard.relocate(mCard.pcc.x,mCard.pcc.y);
        		i++;
        	}
    		mCount--;
    		if (mCount == 0) {
    			moveTimer.stop();
    			cardsToMove.clear();
    			if (spreadSw) {
    				spreadSw = false;
    				if (restart) {
    					M.newGame();
    				} else {
    					// enable the disabled new game button
    					M.newBtn.setVisible(true);
    					M.showMessage(T.get(7));
    				}
    			} else if (game_state == WIN) {
        			M.gameOver();
    			}
    		} else {
    			moveTimer.setDelay(Duration.millis(80));
    			moveTimer.play();
    		}
    	}
    };
	
	// card movement from the bank to the columns
	EventHandler<ActionEvent> moveTiming =
		new EventHandler<ActionEvent>() {
        @Override
        public void handle(ActionEvent e) {
        	if (mCard == null) {
        		// get next card and setup the movement
        		mCard = cardsToMove.remove(0);
    			mCard.turn(true, false);
    			mCard.toFront();
        		mCount = 5;
        		mP = mCard.pto;
        	}
        	// position the mCard one step
		    mCard.pcc.x -= (mCard.pcc.x - mP.x) / mCount;
		    mCard.pcc.y -= (mCard.pcc.y - mP.y) / mCount;
			mCard.relocate(mCard.pcc.x,mCard.pcc.y);
    		mCount--;
    		if (mCount == 0) {
    			// card has now moved to its destination - place it in its heap
    			switch (mCard.heap) {
    			case 'B': cardToBank(mCard);
		        		  playSound(S_CARD,false);
    					  break;
    			case 'C': cardToColumn(mCard);
		        		  playSound(S_CARD,false);
    					  break;
    			case 'D': cardToDump(mCard);
		        		  playSound(S_CARD,false);
    					  // A card sent straight to the dump by this timer is recorded as a
    					  // separate move.
    					  lastMove = addMove('C','D',mCard.col,0,mCard.nr,1);
    					  break;
    			}
    			mCard = null;
    			if (cardsToMove.size() == 0) {
    				// all cards moved to columns, check for possible moves
    				mTimer.stop();
        			if (game_state == NOT_STARTED) {
        				game_state = PLAYING;
        				M.navPanel.setButtons();
	    	    		M.navPanel.setVisible(true);
        				M.scorePanel.setAll();
            			eTimer.play();
        			}
    				checkAllColumns();
    			}
    		}
        }
	};

	// elapsed time update ticker
	EventHandler<ActionEvent> elapsedTiming =
		new EventHandler<ActionEvent>() {
        @Override
        public void handle(ActionEvent e) {
        	elapsedTime++;
     		M.scorePanel.setTime();
        }
	};

	// gameover timer
	EventHandler<ActionEvent> gameoverTiming =
		new EventHandler<ActionEvent>() {
        @Override
        public void handle(ActionEvent e) {
        	goTimer.stop();
        	eTimer.stop();
        	switch (game_state) {
        	case PLAYING: 	playSound(S_ATTENTION,false);
        					break;
        	case LOSS:      M.gameOver();
        					break;
       	    case WIN:     	M.gameOver();
       	    				break;
        	}
    		M.scorePanel.clearAll();
        }
    };

	// Move record
	public class Move {
		int nr;				// the move's number (index)
		int cnr;			// the number of the card moved
		char fromHeap;		// the heap moved from
		char toHeap;		// the heap moved to
		int fromCol;		// the column moved from
		int toCol;			// the column moved to
		/**
		 * The flags link the parts of one grouped action. prev is set on a later part and next on
		 * the part before it.
		 */
		boolean next,prev;	// this move has sub-moves to be done together

		public Move(char fh, char th, int fc, int tc, int cnr, int n) {
			// Takes moveNr, so addMove must advance moveNr before it builds the Move.
			nr = moveNr;
			this.cnr = cnr;
			fromHeap = fh;
			toHeap = th;
			fromCol = fc;
			toCol = tc;
			if (n > 1) {
				prev = true;
				// Needs lastMove to be the move before this one. With n > 1 and no earlier move,
				// this line fails.
				lastMove.next = true;
			} else {
				prev = false;
			}
			next = false;
		}
	}

	// method for adding a move to the moveList
	public Move addMove(char fh, char th, int fc, int tc, int cnr, int n) {
		moveNr++;

		// remove all moves after the current moveNr - as a new move is made,
		// there can not be any redo moves anymore.
		while (moveList.size() > moveNr) {
			moveList.remove(moveList.size()-1);
		}
		
		// create a new move record
		Move move = new Move(fh,th,fc,tc,cnr,n);
		moveList.add(move);
		
		if (moveList.size() == 1) {
			M.navPanel.setButtons();
		}
		return(move);
	}
	
	// undo all moves until the game start
	public void undoAllMoves() {
		while (moveNr >= 0) {
			undoMove();
		}
		lastMove = null;
		checkAllColumns();
	}
	
	// undo the last move
	public void undoMove() {
		Move m;
		ArrayList<Move> undoList = new ArrayList<Move>();	// a list of moves to undo
		
		if (moveNr < 0) {
			return;
		}
		
		// get the next move to undo
		do {
			m = moveList.get(moveNr);
			undoList.add(m);
			moveNr--;
		} while (m.prev);

		// do all the undo moves
		while (undoList.size() > 0) {
			m = undoList.remove(0);
			Card card = origdeck.get(m.cnr);
			// unlink the card from the toHeap
			switch (m.toHeap) {
			case 'C': cardFromColumn(card);
 					  break;
			// Cards moving back from the dump count as in play again.
			case 'D': dump.remove(card);
					  cardsLeft += 1;
 					  break;
			}
			// link the card into the fromHeap
			switch (m.fromHeap) {
			case 'B': cardToBank(card);
					  break;
			case 'C': card.col = m.fromCol;
					  cardToColumn(card);
					  break;
			}
		}
		
		updateScore();
		checkAllColumns();
	}
	
	// redo all moves back up to the last move made
	public void redoAllMoves() {
		while (moveNr < moveList.size()-1) {
			redoMove();
		}
	}
	
	// redo the next move in the list
	public void redoMove() {
		Move m;
		ArrayList<Move> redoList = new ArrayList<Move>();	// a list of moves to redo
		
		if (moveNr == moveList.size()-1) {
			return;
		}

		// get the next move to redo
		do {
			moveNr++;
			m = moveList.get(moveNr);
			redoList.add(m);
		} while (m.next);
		
		// do all the redo moves
		while (redoList.size() > 0) {
			// Applies the gathered moves from the last one to the first.
			m = redoList.remove(redoList.size()-1);
			Card card;
			if (m.cnr < 0) {
				card = null;
			} else {
				card = origdeck.get(m.cnr);
			}

			// unlink the card from the FromHeap
			switch (m.fromHeap) {
			case 'B': bank.remove(card);
					  break;
			case 'C': cardFromColumn(card);
					  break;
			}
			// link the card into the ToHeap
			switch (m.toHeap) {
			case 'C': card.col = m.toCol;
					  cardToColumn(card);
					  break;
			case 'D': cardToDump(card);
					  break;
			}
		}
		
		updateScore();
		checkAllColumns();
	}
	
	// return back to the Mark state
	public void returnMark() {
		// Does nothing when the mark is outside the list, including a negative mark.
		if (markNr < 0 || markNr >= moveList.size()) {
			return;
		}
		
		// undo back to the mark?
		if (markNr < moveNr) {
			while (markNr < moveNr) {
				undoMove();
			}
			checkAllColumns();
			return;
		}
		
		// redo up to the mark
		while (moveNr < markNr) {
			redoMove();
		}
	}

	// list all moves in moveList for testing/debugging
	public void listMoves() {
		Move m;
		Card c;
		System.out.println(String.format("move nr=%d moves=%d",moveNr,moveList.size()));
		for (int i=0; i<moveList.size(); i++) {
			m = moveList.get(i);
			String s;
			if (m.cnr >= 0) {
				c = origdeck.get(m.cnr);
				s = String.format(" %c%d",c.suit,c.value);
			} else {
				s = "";
			}
			System.out.println(String.format("move nr %d: %c %c %2d %d %d %b %b %s",i,m.fromHeap,m.toHeap,m.fromCol,m.toCol,m.cnr,m.prev,m.next,s));
		}
	}
	
}
