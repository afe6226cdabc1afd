/*
 * Runs a roundabout traffic game on a MIDP GameCanvas, stepped and drawn by one thread that
 * showNotify starts and that loops in run until stop clears running. Each frame merges held keys
 * with the last game action from keyPressed, spawns cars on a random delay, steps and
 * collision-tests them in updateCars, then draws either the board or, outside play, the screen
 * chosen by the integer state. The fields state, inMenu, pausedState, keyDelay and fadeCounter are
 * shared by the input handlers, gameOver and the drawing code, and together they decide which
 * screen reads input and what is drawn. A round ends in gameOver, which passes through a sliding
 * snapshot to the menu, or to name entry, the submit prompt and an online score request.
 * hideNotify and the fire key pause through state 8, and difficulty and best scores come from two
 * stores read in showNotify.
 */
import java.io.IOException;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.lcdui.game.Sprite;

public final class RoundaboutCanvas extends GameCanvas implements Runnable {
   /**
    * Supplies the spawn delay and the start lane, exit lane and car type of each spawned car.
    */
   private Random random = new Random();
   /**
    * Indexed by difficulty 0 to 2; one name replaces the second menu item, and one heads each
    * highscore row.
    */
   private String[] speedNames;
   /**
    * Screen that state 8 returns to when dismissed; 0 means none, so dismissing goes back to the
    * menu.
    */
   private int pausedState;
   private RequestSender requestSender;
   /**
    * Text centred on the state 8 screen, such as the pause notice or the result of an online
    * submission.
    */
   private String message;
   /**
    * Name being entered after a new best score, edited one character at a time at cursor;
    * underscores stand for blanks.
    */
   private StringBuffer playerName;
   private String submittedName;
   private int cursor;
   /**
    * The cursor can only move right while it is below this, so the name grows to at most seven
    * characters, with the cursor at index 6.
    */
   private int maxNameLength;
   /**
    * Frame timing in milliseconds: frameStart is taken after the first short sleep, frameEnd after
    * the flush, and frameTime is their difference.
    */
   private long frameEnd;
   private long frameTime;
   private long frameStart;
   private static BitmapFont smallFont;
   private static BitmapFont mediumFont;
   private static BitmapFont largeFont;
   /**
    * Alphabet shared by the large and medium fonts and by the name editor; its order sets which
    * character UP and DOWN step to, and it wraps at both ends.
    */
   private static final char[] CHARS;
   private final Image font14Image;
   private final Image font16Image;
   private final Image font18Image;
   /**
    * Frames to wait before menu, pause or name input is read again; it drops by one each frame
    * after input is handled, so a value of 5 skips four frames.
    */
   private int keyDelay;
   private final Image logoImage;
   private Graphics graphics;
   /**
    * Screen selector: 0 menu, 2 playing, 4 highscores, 5 name entry, 6 submit prompt, 7 info, 8
    * message or pause, 9 splash; any other value draws the menu.
    */
   public int state;
   private HighScoreStore highScores;
   private SettingsStore settings;
   /**
    * Best score per difficulty, loaded from the score store and raised in memory by gameOver.
    */
   private int[] bestScores;
   /**
    * Car sprite drawn beside the score in the top-left corner; it is not in cars, so updateCars
    * never steps or tests it.
    */
   private Car centerCar;
   /**
    * Value 0, 1 or 2; selects the frame delay, the wait limit, the spawn spacing, the highscore
    * slot and the online sub-game id.
    */
   public int difficulty;
   /**
    * Key bits for the current frame: getKeyStates plus the last game action from keyPressed.
    */
   private int keys;
   /**
    * Last game action seen by keyPressed, or -1; it is merged and cleared once per frame, so a
    * press shorter than a frame still registers.
    */
   private int gameAction;
   private Roundabout midlet;
   /**
    * Y of the first menu row, recomputed whenever the layout changes.
    */
   private static int menuTop;
   private static String[] menuItems;
   /**
    * Largest tick a car may reach before the round ends; starting a round sets it to 40 * (4 -
    * difficulty), which gives 160, 120 or 80.
    */
   public static long maxWaitTime;
   /**
    * Highlighted menu row, from 0 to menuItems.length - 1.
    */
   private static int menuIndex;
   public boolean running;
   /**
    * Target frame length in ms: 70 in menus, and 40 - 12 * difficulty (40, 28 or 16) during a
    * round.
    */
   public long frameDelay;
   /**
    * Raised at every eighth spawned car up to 29, which narrows the spawn delay range; the cap
    * keeps the modulus 30 - speedLevel at 1 or more.
    */
   public int speedLevel;
   /**
    * spawnTimer adds frameDelay every frame; once it exceeds spawnDelay, a spawn is tried and a
    * new random delay is drawn.
    */
   private long spawnDelay;
   private long spawnTimer;
   /**
    * Frames since the round ended, capped at 100: up to 40 the final board stays on screen, from
    * 41 to 69 its snapshot slides away, and 100 means no transition.
    */
   public static int fadeCounter;
   public int score;
   /**
    * Number of cars in cars, kept in step with every add and remove on the vector.
    */
   public int carCount;
   /**
    * Frames of the pause shown after every 30th car once the board is empty.
    */
   private int breakLength;
   private int breakCounter;
   private int width;
   private int height;
   private int boardX;
   private int boardY;
   /**
    * Offset of the game-over snapshot; slideY grows 10 pixels per frame while the snapshot slides
    * down.
    */
   private int slideX;
   private int slideY;
   /**
    * True outside a running round; menu screens read input only while it is set.
    */
   public boolean inMenu;
   private final Image boardImage;
   private Image titleImage;
   /**
    * Image of the last game frame, built once per game over and cleared again by gameOver.
    */
   private Image fadeImage;
   public Vector cars;
   private Thread thread;
   private boolean stopRequested;
   /**
    * Score as text, updated only when the score changes, so play frames don't build a new string.
    */
   public String scoreText;
   /**
    * One image per car type, loaded in the constructor before the first Car is created.
    */
   public static final Image[] CAR_IMAGES;

   /**
    * Centres the 140-pixel board and the menu block, then shows the splash (state 9) again, unless
    * a round is running or a pause remembers a screen to resume.
    */
   private void resetLayout() {
      try {
         this.graphics = this.getGraphics();
         // On a 240 by 320 screen, the board corner lands at (50, 90).
         this.boardX = this.width / 2 - 70;
         this.boardY = this.height / 2 - 70;
         // Block height is six rows of the large font plus 6 pixels for each of four gaps; with
         // 20-pixel rows that is 144, so menuTop becomes (320 - 144) / 2 = 88 on a 320-pixel
         // screen.
         menuTop = largeFont.getHeight() * menuItems.length + (menuItems.length - 2) * 6;
         menuTop = (this.height - menuTop) / 2;
         // A pause that remembers a screen is kept, so dismissing it resumes that screen instead
         // of the splash.
         if (this.inMenu && (this.state != 8 || this.pausedState == 0)) {
            this.state = 9;
         }
      } catch (Exception e) {
      }
   }

   protected final void hideNotify() {
      // The guard keeps pausedState from being overwritten with 8 when a paused canvas is hidden
      // again, so resuming still returns to the screen before the first pause; run also calls this
      // on fire during play.
      if (this.state != 8) {
         this.pausedState = this.state;
         this.message = "PAUSE";
         this.state = 8;
      }
   }

   protected final void showNotify() {
      try {
         // Each store is opened and, if a record store came back, closed again before its values
         // are read; a failure is rethrown to the outer catch, which skips the difficulty and
         // score reads below but still starts the loop.
         try {
            this.highScores.open();
            if (this.highScores.getRecordStore() != null) {
               this.highScores.close();
            }
         } catch (Exception e) {
            throw new Exception("Error loading Scores" + e);
         }

         try {
            this.settings.open();
            if (this.settings.getRecordStore() != null) {
               this.settings.close();
            }
         } catch (Exception e) {
            throw new Exception("Error loading Scores" + e);
         }

         // Slot 0 of the settings holds the difficulty saved by the menu; a value that isn't a
         // number leaves the current difficulty.
         String savedDifficulty = this.settings.getValues()[0];

         try {
            this.difficulty = Integer.parseInt(savedDifficulty);
         } catch (NumberFormatException e) {
         }

         this.bestScores = this.highScores.getScores();
      } catch (Exception e) {
      }

      this.running = true;
      // Only one game thread is started; stop clears thread, so a later showNotify starts a new
      // one.
      if (this.thread == null) {
         this.thread = new Thread(this);
         this.thread.start();
      }

      // Called last, so the splash reappears on a return to the menu.
      this.resetLayout();
   }

   /**
    * Returns the character after current in CHARS, wrapping from '_' to '1'; a character not in
    * CHARS gives '_'.
    */
   private static char nextChar(char current) {
      for(int index = 0; index < CHARS.length; ++index) {
         if (CHARS[index] == current) {
            if (index < CHARS.length - 1) {
               return CHARS[index + 1];
            }

            return CHARS[0];
         }
      }

      return '_';
   }

   /**
    * Mirror of nextChar: steps back, wraps from '1' to '_', and also returns '_' for an unknown
    * character.
    */
   private static char previousChar(char current) {
      for(int index = 0; index < CHARS.length; ++index) {
         if (CHARS[index] == current) {
            if (index > 0) {
               return CHARS[index - 1];
            }

            return CHARS[CHARS.length - 1];
         }
      }

      return '_';
   }

   /**
    * Every pressed direction is applied in the same frame, in the order left, right, up, down,
    * then fire; left and right move the cursor and set a delay of five frames, while up and down
    * change the character under it and set three.
    */
   private final void handleNameInput() {
      if ((this.keys & LEFT_PRESSED) != 0) {
         this.keyDelay = 5;
         if (this.cursor > 0) {
            --this.cursor;
         }
      }

      if ((this.keys & RIGHT_PRESSED) != 0) {
         this.keyDelay = 5;
         if (this.cursor < this.playerName.length() - 1) {
            ++this.cursor;
         } else if (this.cursor < this.maxNameLength) {
            this.playerName.append("_");
            ++this.cursor;
         }
      }

      if ((this.keys & UP_PRESSED) != 0) {
         this.keyDelay = 3;
         char next = nextChar(this.playerName.charAt(this.cursor));
         this.playerName.setCharAt(this.cursor, next);
      }

      if ((this.keys & DOWN_PRESSED) != 0) {
         this.keyDelay = 3;
         char previous = previousChar(this.playerName.charAt(this.cursor));
         this.playerName.setCharAt(this.cursor, previous);
      }

      if ((this.keys & FIRE_PRESSED) != 0) {
         this.keyDelay = 5;

         try {
            String name = this.playerName.toString();
            // Placeholder underscores become spaces in the name that is stored and submitted.
            name = name.replace('_', ' ');
            this.submittedName = name;

            try {
               // The trimmed name goes to the score store and the untrimmed one to settings slot
               // 1; failures are ignored, so the prompt still follows.
               this.highScores.setScore(this.score, this.difficulty, name.trim());
               this.settings.updateValue(1, this.submittedName);
            } catch (Exception e) {
            }

            // Moves on to the submit prompt whether or not storing succeeded.
            this.state = 6;
         } catch (Exception e) {
            this.state = 6;
            e.printStackTrace();
         }
      }
   }

   /**
    * Runs on the game thread and blocks it, so no frames are drawn or input read until the request
    * ends; every path leaves the result on the state 8 screen.
    */
   private final void submitOnline() {
      try {
         // An earlier sender is reset and stopped before a fresh one is configured.
         if (this.requestSender != null) {
            RequestSender.reset();
            RequestSender.stop();
         }

         this.requestSender = new RequestSender();
         RequestSender.setTimeout(15);
         RequestSender.setAccount("acmegames");
         RequestSender.setGameId(61);
         // The sub-game id is difficulty + 1, so 1 to 3.
         RequestSender.setSubGameId(this.difficulty + 1);
         new ScoreReporter(this.requestSender);
         // When no name was entered in this session, the first stored highscore name is sent.
         if (this.submittedName.equals("")) {
            this.submittedName = this.highScores.names[0];
         }

         String scoreString = this.score + "";
         ScoreReporter.submitScore(this.submittedName, this.score, scoreString);

         // Polls every 5 ms until the sender reaches state 1 or 3 or reports a nonzero status;
         // only a positive status counts as a failure below.
         while(RequestSender.state != 1 && RequestSender.state != 3 && RequestSender.status == 0) {
            try {
               Thread.sleep(5L);
            } catch (InterruptedException e) {
               this.message = "SENDING FAILED!";
               this.state = 8;
            }
         }

         if (RequestSender.status > 0) {
            this.message = "SENDING FAILED!";
            this.state = 8;
         } else {
            this.message = "SCORE ONLINE";
            this.state = 8;
         }

         RequestSender.reset();
         RequestSender.stop();
      } catch (SecurityException e) {
         this.message = "SENDING FAILED!";
         this.state = 8;
      } catch (Exception e) {
         this.message = "SENDING FAILED!";
         this.state = 8;
      }

   }

   /**
    * Up and down move the highlight without wrapping, and fire acts on the highlighted item; only
    * one of these is handled per call.
    */
   private void handleMenuInput() {
      this.frameDelay = 70L;
      if ((this.keys & UP_PRESSED) != 0 && menuIndex - 1 >= 0) {
         this.keyDelay = 3;
         --menuIndex;
      } else if ((this.keys & DOWN_PRESSED) != 0 && menuIndex + 1 < menuItems.length) {
         this.keyDelay = 3;
         ++menuIndex;
      } else {
         if ((this.keys & FIRE_PRESSED) != 0) {
            this.keyDelay = 3;
            switch(menuIndex) {
            case 0:
               this.keyDelay = 5;
               // Starting a round resets score and speed on the owner's game canvas and sets the
               // round's frame delay and wait limit from the difficulty; difficulty 1, for
               // example, gives 28 ms frames and a limit of 120.
               this.midlet.gameCanvas.score = 0;
               this.midlet.gameCanvas.scoreText = "0";
               this.midlet.gameCanvas.speedLevel = 0;
               this.midlet.gameCanvas.frameDelay = 40 - 12 * this.midlet.gameCanvas.difficulty;
               maxWaitTime = 40 * (4 - this.midlet.gameCanvas.difficulty);
               this.midlet.gameCanvas.inMenu = false;
               this.midlet.gameCanvas.cars = new Vector();
               this.midlet.gameCanvas.carCount = 0;
               this.midlet.gameCanvas.state = 2;
               fadeCounter = 100;
               break;
            case 1:
               // Difficulty cycles 0, 1, 2, 0 and is saved to settings slot 0, which showNotify
               // reads back.
               ++this.difficulty;
               if (this.difficulty >= 3) {
                  this.difficulty = 0;
               }

               try {
                  this.settings.updateValue(0, this.difficulty + "");
               } catch (Exception e) {
               }
               break;
            case 2:
               this.state = 4;
               break;
            case 3:
               this.midlet.showHelp();
               break;
            case 4:
               this.state = 7;
               break;
            case 5:
               this.midlet.shutdown();
            }
         }

      }
   }

   /**
    * Fills the screen dark green and draws the logo near the centre; if drawing the logo throws,
    * only the green fill remains.
    */
   private final void drawSplash() {
      this.graphics.setColor(5, 96, 5);
      this.graphics.fillRect(0, 0, this.width, this.height);

      try {
         this.graphics.drawImage(this.logoImage, (this.width >> 1) - 62, (this.height >> 1) - 20, 0);
      } catch (Exception e) {
      }

   }

   /**
    * Draws the title image centred, a "BY" line just above mid-height and the logo below it; if
    * the logo can't be drawn, the maker's name is written in the large font instead.
    */
   private final void drawInfo() {
      try {
         this.graphics.drawImage(this.titleImage, (this.width - this.titleImage.getWidth()) / 2, (this.height - this.titleImage.getHeight()) / 2, Graphics.TOP | Graphics.LEFT);
      } catch (Exception e) {
         e.printStackTrace();
      }

      String byLine = "BY";
      largeFont.drawString(this.graphics, byLine, (this.width >> 1) - (largeFont.stringWidth(byLine) >> 1), (this.height >> 1) - 18, largeFont.stringWidth(byLine), largeFont.getHeight(), 8);

      try {
         this.graphics.drawImage(this.logoImage, (this.width >> 1) - 62, this.height >> 1, 0);
      } catch (Exception e) {
         String maker = "ACME GAMES";
         // The shift binds after the subtraction, so x is (width - textWidth) / 2, the same
         // centring as the other form.
         largeFont.drawString(this.graphics, maker, this.width - largeFont.stringWidth(maker) >> 1, this.height >> 1, largeFont.stringWidth(maker), largeFont.getHeight(), 8);
      }

   }

   /**
    * Shows the score and the name; the character under the cursor is drawn large with small
    * neighbours fanned around it, and the others are drawn in the medium font at 14-pixel spacing.
    */
   private void drawNameEntry() {
      this.centerCar.render(this.graphics);
      mediumFont.drawString(this.graphics, this.scoreText, 18, 0, mediumFont.stringWidth(this.scoreText), mediumFont.getHeight(), 8);
      String title = "ENTER NAME";
      largeFont.drawString(this.graphics, title, this.width - largeFont.stringWidth(title) >> 1, 40, largeFont.stringWidth(title), largeFont.getHeight(), 8);
      String nameText = this.playerName + "";
      char[] letters = nameText.toCharArray();

      for(int index = 0; index < letters.length; ++index) {
         String letter = String.valueOf(letters[index]);
         if (letter.equals("_")) {
            letter = " ";
         }

         if (index == this.cursor) {
            largeFont.drawString(this.graphics, letter, 20 + index * 15, this.height >> 1, largeFont.stringWidth(letter), largeFont.getHeight(), 8);
            // start four characters before the selected one so the three preceding ones are shown
            char shown = previousChar(previousChar(previousChar(previousChar(letters[index]))));

            // These three draw the characters from three back to one back, 10 pixels apart to the
            // left of the selected one, each further one 3 pixels higher.
            for(int step = 0; step < 3; ++step) {
               shown = nextChar(shown);
               String neighbour = String.valueOf(shown);
               if (neighbour.equals("_")) {
                  neighbour = " ";
               }

               smallFont.drawString(this.graphics, neighbour, -9 + index * 15 + step * 10, (this.height >> 1) - smallFont.getHeight() - (3 - step * 3), smallFont.stringWidth(neighbour), smallFont.getHeight(), 8);
            }

            // following starts at the selected character, so the loop below draws the three after
            // it to the right, each further one 3 pixels higher, mirroring the left side.
            char following = nextChar(shown);

            for(int step = 1; step < 4; ++step) {
               following = nextChar(following);
               String neighbour = String.valueOf(following);
               if (neighbour.equals("_")) {
                  neighbour = " ";
               }

               smallFont.drawString(this.graphics, neighbour, 20 + index * 15 + step * 10, (this.height >> 1) - smallFont.getHeight() - (step - 2) * 3, smallFont.stringWidth(neighbour), smallFont.getHeight(), 8);
            }
         } else {
            mediumFont.drawString(this.graphics, letter, 20 + index * 14, this.height >> 1, largeFont.stringWidth(letter), mediumFont.getHeight(), 8);
         }
      }

   }

   private final void drawHighscores() {
      try {
         this.graphics.drawImage(this.titleImage, (this.width - this.titleImage.getWidth()) / 2, (this.height - this.titleImage.getHeight()) / 2, Graphics.TOP | Graphics.LEFT);
      } catch (Exception e) {
         e.printStackTrace();
      }

      String title = "HIGHSCORES";
      largeFont.drawString(this.graphics, title, this.width - largeFont.stringWidth(title) >> 1, 0, largeFont.stringWidth(title), largeFont.getHeight(), 8);
      String[] names = this.highScores.names;
      // Each of the three rows takes two large-font lines, with speed name and score on the first
      // and player name on the second; with 3 names and 20-pixel lines the height is 120 + 4 * 6 =
      // 144, and top adds 15 below the centred position.
      int tableHeight = (largeFont.getHeight() * names.length << 1) + ((names.length << 1) - 2) * 6;
      int top = (this.getHeight() - tableHeight) / 2 + 15;

      for(int row = 0; row < 3; ++row) {
         largeFont.drawString(this.graphics, this.speedNames[row], 2, top + (row * largeFont.getHeight() << 1), largeFont.stringWidth(this.speedNames[row]), largeFont.getHeight(), 8);
         String value = this.bestScores[row] + "";
         smallFont.drawString(this.graphics, value, this.width - largeFont.stringWidth(value), top + (row * largeFont.getHeight() << 1), largeFont.stringWidth(value), smallFont.getHeight(), 8);
         mediumFont.drawString(this.graphics, names[row], 20, top + (row * largeFont.getHeight() << 1) + largeFont.getHeight(), largeFont.stringWidth(names[row]), mediumFont.getHeight(), 8);
      }

   }

   private final void drawMenu() {
      this.graphics.setColor(0, 0, 0);
      this.graphics.fillRect(0, 0, this.width, this.height);

      try {
         this.graphics.drawImage(this.titleImage, (this.width - this.titleImage.getWidth()) / 2, (this.height - this.titleImage.getHeight()) / 2, Graphics.TOP | Graphics.LEFT);
      } catch (Exception e) {
         e.printStackTrace();
      }

      // The second item always shows the current speed name rather than a fixed label.
      menuItems[1] = this.speedNames[this.difficulty];

      for(int index = 0; index < menuItems.length; ++index) {
         if (index == menuIndex) {
            this.graphics.setColor(0xdddddd);
            // The highlight bar is sized to the third label plus two spaces, so it keeps one width
            // whatever row is selected.
            this.graphics.fillRoundRect(this.width - largeFont.stringWidth(menuItems[2] + "  ") >> 1, menuTop + index * largeFont.getHeight() + 6, largeFont.stringWidth(menuItems[2] + "  "), largeFont.getHeight() + 1, 0, 0);
            largeFont.drawString(this.graphics, menuItems[index], this.width - largeFont.stringWidth(menuItems[index]) >> 1, menuTop + index * largeFont.getHeight() + 6, largeFont.stringWidth(menuItems[index]), largeFont.getHeight(), 8);
         } else {
            mediumFont.drawString(this.graphics, menuItems[index], this.width - mediumFont.stringWidth(menuItems[index]) >> 1, menuTop + index * largeFont.getHeight() + 6, mediumFont.stringWidth(menuItems[index]), mediumFont.getHeight(), 8);
         }
      }

   }

   /**
    * Switches to menu mode with the crashing car as the only car left, starts the fade from 0 and
    * clears the snapshot so a new one is taken; a score above the best for this difficulty raises
    * it in memory and opens name entry instead of the menu.
    */
   private void gameOver(Car crashedCar) {
      this.inMenu = true;
      // State 6 cars keep being updated in updateCars even outside play, while the board is still
      // shown.
      crashedCar.state = 6;
      this.state = 0;
      crashedCar.update();
      this.cars.removeAllElements();
      this.cars.addElement(crashedCar);
      this.carCount = 1;
      this.frameDelay = 70L;
      fadeCounter = 0;
      this.slideX = 0;
      this.slideY = 0;
      this.fadeImage = null;
      // Strictly greater, so tying the best doesn't open name entry, though the snapshot still
      // shows NEW HIGH because it tests with >=.
      if (this.score > this.bestScores[this.difficulty]) {
         this.bestScores[this.difficulty] = this.score;
         this.state = 5;
      }

   }

   /**
    * Steps each car once: state 7 cars are removed, state 6 cars are always updated, and other
    * cars only during play (state 2), after a test against every other car that stops at the first
    * overlap and leaves that car in other.
    */
   private final void updateCars() {
      for(int index = 0; index < this.carCount; ++index) {
         Car car = (Car)this.cars.elementAt(index);
         Car other = null;
         if (car.state == 7) {
            this.cars.removeElementAt(index);
            --this.carCount;
         } else if (car.state == 6) {
            car.update();
         } else if (this.state == 2) {
            boolean colliding = false;

            for(int otherIndex = 0; otherIndex < this.carCount; ++otherIndex) {
               if (index == otherIndex) {
                  continue;
               }

               other = (Car)this.cars.elementAt(otherIndex);
               try {
                  colliding = car.collidesWith(other, true);
               } catch (IllegalArgumentException e) {
                  // The phone's pixel test fails on a sprite showing a frame other than the
                  // first; the frames' rectangles decide then, or every frame would stop here.
                  colliding = car.collidesWith(other, false);
               }
               if (colliding) {
                  break;
               }
            }

            // A car whose tick passes maxWaitTime ends the round even without a collision; at
            // difficulty 2 that happens at tick 81.
            if (car.tick > maxWaitTime) {
               this.gameOver(car);
               return;
            }

            if (colliding) {
               // On overlap, a state 2 car ends the round only against a state 4 car, a state 1
               // car counts a hit unless the other is in state 2 and is still updated, a state 4
               // car always ends the round, and a state 0 car is still updated.
               if (car.state == 2) {
                  if (other.state == 4) {
                     this.gameOver(car);
                     return;
                  }
               } else if (car.state == 1) {
                  if (other.state != 2) {
                     ++car.hits;
                  }
               } else {
                  if (car.state == 4) {
                     this.gameOver(car);
                     return;
                  }

                  // cars in any other state stay where they are while blocked
                  if (car.state != 0) {
                     continue;
                  }
               }
            }

            car.update();
         }
      }

   }

   /**
    * Draws the cars in vector order onto the given target, which is either the screen or the
    * game-over snapshot.
    */
   private final void drawCars(Graphics target) {
      for(int index = 0; index < this.carCount; ++index) {
         Car car = (Car)this.cars.elementAt(index);
         car.render(target);
      }

   }

   /**
    * Each pass makes one frame: read keys, maybe spawn a car, step cars, apply car keys, handle
    * screen input, draw, flush, then sleep out the rest of frameDelay; an exception abandons only
    * the rest of that frame.
    */
   public final void run() {
      this.graphics = this.getGraphics();
      this.width = this.getWidth();
      this.height = this.getHeight();

      while(this.running) {
         // While the canvas isn't shown, nothing is stepped or drawn, so the round stands still.
         if (this.isShown()) {
            try {
               Thread.sleep(1L);
               this.frameStart = System.currentTimeMillis();
               this.keys = this.getKeyStates();
               // merge the last game action into the key state bits
               switch(this.gameAction) {
               case UP:
                  this.keys |= UP_PRESSED;
                  break;
               case LEFT:
                  this.keys |= LEFT_PRESSED;
                  break;
               case RIGHT:
                  this.keys |= RIGHT_PRESSED;
                  break;
               case DOWN:
                  this.keys |= DOWN_PRESSED;
                  break;
               case FIRE:
                  this.keys |= FIRE_PRESSED;
                  break;
               default:
                  break;
               }

               this.gameAction = -1;
               this.spawnTimer += this.frameDelay;
               // No spawns happen while the score sits on a nonzero multiple of 30; cars are held
               // back until the break below adds one to the score.
               if (this.spawnTimer > this.spawnDelay && !this.inMenu && this.state == 2 && (this.score == 0 || this.score % 30 != 0)) {
                  this.spawnTimer = 0L;
                  // The delay is 240 ms plus (70 - 20 * difficulty) times a random value from 0 to
                  // 29 - speedLevel; at difficulty 0 and level 0 it spans 240 to 2270, while at
                  // level 29 the modulus is 1 and every delay is 240.
                  this.spawnDelay = (70 - 20 * this.difficulty) * Math.abs(this.random.nextInt() % (30 - this.speedLevel)) + 240;

                  try {
                     int startLane = this.random.nextInt() % 4;
                     int exitLane = this.random.nextInt() % 4;
                     int carType = this.random.nextInt() % 4;
                     Car newCar = new Car(this.width >> 1, this.height >> 1, startLane, exitLane, carType);
                     newCar.state = 1;
                     // One update sets screenX and screenY, which position the sprite for the
                     // overlap test; an overlapping new car is dropped and this spawn is skipped.
                     newCar.update();
                     newCar.setPosition(newCar.screenX, newCar.screenY);
                     boolean free = true;

                     for(int index = 0; index < this.carCount; ++index) {
                        if (newCar.collidesWith((Car)this.cars.elementAt(index), true)) {
                           free = false;
                           break;
                        }
                     }

                     if (free) {
                        // The score counts cars that entered; every eighth one raises speedLevel,
                        // so scores 8 and 16 give levels 1 and 2 from a round start at 0.
                        ++this.score;
                        ++this.carCount;
                        this.scoreText = this.score + "";
                        if (this.score % 8 == 0 && this.speedLevel < 29) {
                           ++this.speedLevel;
                        }

                        this.cars.addElement(newCar);
                     }
                  } catch (Exception e) {
                  }
               }

               this.updateCars();
               // Each arrow releases at most one waiting car in state 0, the first in the vector
               // with that key's direction: 2 for left, 0 for right and 3 for up; down instead
               // sets released on a direction 1 car.
               if ((this.keys & LEFT_PRESSED) != 0) {
                  for(int index = 0; index < this.carCount; ++index) {
                     Car car = (Car)this.cars.elementAt(index);
                     if (car.state == 0 && car.direction == 2) {
                        car.state = 2;
                        break;
                     }
                  }
               }

               if ((this.keys & RIGHT_PRESSED) != 0) {
                  for(int index = 0; index < this.carCount; ++index) {
                     Car car = (Car)this.cars.elementAt(index);
                     if (car.state == 0 && car.direction == 0) {
                        car.state = 2;
                        break;
                     }
                  }
               }

               if ((this.keys & UP_PRESSED) != 0) {
                  for(int index = 0; index < this.carCount; ++index) {
                     Car car = (Car)this.cars.elementAt(index);
                     if (car.state == 0 && car.direction == 3) {
                        car.state = 2;
                        break;
                     }
                  }
               }

               if ((this.keys & DOWN_PRESSED) != 0) {
                  for(int index = 0; index < this.carCount; ++index) {
                     Car car = (Car)this.cars.elementAt(index);
                     if (car.state == 0 && car.direction == 1) {
                        car.released = true;
                        break;
                     }
                  }
               }

               // Fire during play pauses through hideNotify, which stores state 2; because inMenu
               // stays false, the next fire lands here again and resumes play.
               if (!this.inMenu && this.keyDelay == 0 && (this.keys & FIRE_PRESSED) != 0) {
                  this.keyDelay = 5;
                  if (this.state == 2) {
                     this.hideNotify();
                  } else {
                     this.state = 2;
                     this.pausedState = 0;
                  }
               }

               // Menu screens read input only once keyDelay has run down to 0, with one handler
               // per screen.
               if (this.inMenu && this.keyDelay == 0) {
                  switch(this.state) {
                  case 0:
                     this.handleMenuInput();
                     break;
                  case 4:
                  case 7:
                     if ((this.keys & FIRE_PRESSED) != 0) {
                        this.keyDelay = 3;
                        this.state = 0;
                     }
                     break;
                  case 5:
                     this.handleNameInput();
                     break;
                  // Left declines and returns to the menu; right submits and blocks until the
                  // result screen is set.
                  case 6:
                     if ((this.keys & LEFT_PRESSED) != 0) {
                        this.keyDelay = 4;
                        this.state = 0;
                     }

                     if ((this.keys & RIGHT_PRESSED) != 0) {
                        this.keyDelay = 4;
                        this.submitOnline();
                     }
                     break;
                  case 8:
                     if ((this.keys & LEFT_PRESSED) != 0 || (this.keys & FIRE_PRESSED) != 0) {
                        this.keyDelay = 5;
                        // Resumes the remembered screen, or goes to the menu when nothing was
                        // remembered.
                        if (this.pausedState > 0) {
                           this.state = this.pausedState;
                        } else {
                           this.state = 0;
                        }

                        this.pausedState = 0;
                     }
                     break;
                  default:
                     break;
                  }
               }

               this.graphics.setColor(0, 0, 0);
               this.graphics.fillRect(0, 0, this.width, this.height);
               // Counted down after input is handled, so a delay set this frame already loses one
               // step.
               if (this.keyDelay > 0) {
                  --this.keyDelay;
               }

               if (!this.inMenu && this.state == 2) {
                  try {
                     this.graphics.drawImage(this.boardImage, this.boardX, this.boardY, 0);
                  } catch (Exception e) {
                     e.printStackTrace();
                  }

                  this.centerCar.render(this.graphics);
                  mediumFont.drawString(this.graphics, this.scoreText, 18, 0, mediumFont.stringWidth(this.scoreText), mediumFont.getHeight(), 8);
                  this.drawCars(this.graphics);
                  // With an empty board on a nonzero multiple of 30, the break runs breakLength
                  // frames (100) before the score steps on and spawns resume; at 30, for example,
                  // the score becomes 31.
                  if (this.carCount == 0 && this.score % 30 == 0 && this.score > 0) {
                     --this.breakCounter;
                     if (this.breakCounter <= 0) {
                        ++this.score;
                        this.breakCounter = this.breakLength;
                     } else {
                        mediumFont.drawString(this.graphics, "SMALL BREAK", (this.width >> 1) - (mediumFont.stringWidth("SMALL BREAK") >> 1), this.height >> 1, mediumFont.stringWidth("SMALL BREAK"), mediumFont.getHeight(), 8);
                     }
                  }
               } else {
                  // Outside play, fadeCounter climbs by one per frame up to 100.
                  if (++fadeCounter > 100) {
                     fadeCounter = 100;
                  }

                  if (fadeCounter > 40) {
                     switch(this.state) {
                     case 0:
                        this.drawMenu();
                        break;
                     case 4:
                        this.drawHighscores();
                        break;
                     case 5:
                        this.drawNameEntry();
                        break;
                     case 6:
                        this.centerCar.render(this.graphics);
                        mediumFont.drawString(this.graphics, this.scoreText, 18, 0, mediumFont.stringWidth(this.scoreText), mediumFont.getHeight(), 8);
                        String question = "SUBMIT?";
                        largeFont.drawString(this.graphics, question, (this.width >> 1) - (largeFont.stringWidth(question) >> 1), this.height >> 1, largeFont.stringWidth(question), largeFont.getHeight(), 8);
                        String choices = "<NO  YES>";
                        smallFont.drawString(this.graphics, choices, (this.width >> 1) - (smallFont.stringWidth(choices) >> 1), this.height - smallFont.getHeight() - 2, smallFont.stringWidth(choices), smallFont.getHeight(), 8);
                        break;
                     case 7:
                        this.drawInfo();
                        break;
                     case 8:
                        this.graphics.drawImage(this.titleImage, (this.width - this.titleImage.getWidth()) / 2, (this.height - this.titleImage.getHeight()) / 2, Graphics.TOP | Graphics.LEFT);
                        if (this.message != null) {
                           largeFont.drawString(this.graphics, this.message, (this.width >> 1) - (largeFont.stringWidth(this.message) >> 1), this.height >> 1, largeFont.stringWidth(this.message), largeFont.getHeight(), 8);
                        }
                        break;
                     // The splash is flushed and held for two seconds on this thread, then the
                     // menu follows.
                     case 9:
                        this.drawSplash();
                        this.flushGraphics();

                        try {
                           Thread.sleep(2000L);
                        } catch (InterruptedException e) {
                           this.state = 0;
                        }

                        this.state = 0;
                        System.gc();
                        break;
                     default:
                        this.drawMenu();
                        break;
                     }

                     // From frame 41 to 69 the new screen is drawn first and the snapshot of the
                     // final board on top of it, lowered 10 pixels each frame, so it slides down
                     // over 29 frames to 290 pixels.
                     if (fadeCounter < 70) {
                        // snapshot of the last game screen that slides out below the menu
                        if (this.fadeImage == null) {
                           this.fadeImage = Image.createImage(this.width, this.height);
                           Graphics snapshot = this.fadeImage.getGraphics();
                           snapshot.setColor(0, 0, 0);
                           snapshot.fillRect(0, 0, this.width, this.height);

                           try {
                              snapshot.drawImage(this.boardImage, this.boardX, this.boardY, 0);
                           } catch (Exception e) {
                              e.printStackTrace();
                           }

                           this.centerCar.render(snapshot);
                           mediumFont.drawString(snapshot, this.score + "", 18, 0, mediumFont.stringWidth(this.score + ""), mediumFont.getHeight(), 8);
                           this.drawCars(snapshot);
                           // gameOver has already raised bestScores on a new best, so >= still
                           // marks it here.
                           if (this.score >= this.bestScores[this.difficulty]) {
                              largeFont.drawString(snapshot, "NEW HIGH", (this.width >> 1) - (largeFont.stringWidth("NEW HIGH") >> 1), this.height >> 1, largeFont.stringWidth("NEW HIGH"), largeFont.getHeight(), 8);
                           }
                        }

                        try {
                           this.slideY += 10;
                           this.graphics.drawImage(this.fadeImage, 0, this.slideY, 0);
                        } catch (Exception e) {
                           e.printStackTrace();
                        }
                     }
                  } else {
                     // Until fadeCounter passes 40, the final board is redrawn live, so the
                     // crashed car, still updated in updateCars, stays visible with the score.
                     try {
                        this.graphics.drawImage(this.boardImage, this.boardX, this.boardY, 0);
                     } catch (Exception e) {
                        e.printStackTrace();
                     }

                     this.centerCar.render(this.graphics);
                     mediumFont.drawString(this.graphics, this.score + "", 18, 0, mediumFont.stringWidth(this.score + ""), mediumFont.getHeight(), 8);
                     this.drawCars(this.graphics);
                     if (this.score >= this.bestScores[this.difficulty]) {
                        largeFont.drawString(this.graphics, "NEW HIGH", (this.width >> 1) - (largeFont.stringWidth("NEW HIGH") >> 1), this.height >> 1, largeFont.stringWidth("NEW HIGH"), largeFont.getHeight(), 8);
                     }
                  }
               }

               this.flushGraphics();
               Thread.sleep(1L);
               this.frameEnd = System.currentTimeMillis();
               this.frameTime = this.frameEnd - this.frameStart;
               synchronized(this) {
                  // Sleeps the rest of frameDelay; a 12 ms frame at a 40 ms delay sleeps 28 ms,
                  // and an overrun still sleeps 5 ms.
                  if (this.frameTime < this.frameDelay) {
                     Thread.sleep(this.frameDelay - this.frameTime);
                  } else {
                     Thread.sleep(5L);
                  }
               }
            } catch (Exception e) {
            }
         }
      }

   }

   /**
    * Records the key's game action for the next frame; getGameAction throws
    * IllegalArgumentException for a code that isn't a valid key, which leaves -1.
    */
   protected final void keyPressed(int keyCode) {
      this.gameAction = -1;

      try {
         this.gameAction = this.getGameAction(keyCode);
      } catch (Exception e) {
      }
   }

   /**
    * Stores the new size and lays out again, which also returns a menu screen to the splash.
    */
   public final void sizeChanged(int newWidth, int newHeight) {
      this.width = newWidth;
      this.height = newHeight;
      this.resetLayout();
   }

   /**
    * The loop ends after its current pass, and clearing thread lets showNotify start a new one.
    */
   public final void stop() {
      this.running = false;
      this.thread = null;
   }

   /**
    * Loads every image and builds the three fonts, and any IOException from image loading leaves
    * the constructor; the stores are read later in showNotify.
    */
   public RoundaboutCanvas(Roundabout owner) throws IOException {
      super(false);
      this.speedNames = new String[]{"SLOW", "FAST", "VERY FAST"};
      this.pausedState = 0;
      this.requestSender = new RequestSender();
      this.message = "";
      // Name entry starts from three characters.
      this.playerName = new StringBuffer("AAA");
      this.submittedName = "";
      this.cursor = 0;
      this.maxNameLength = 6;
      this.font14Image = Image.createImage("/font14.png");
      this.font16Image = Image.createImage("/font16.png");
      this.font18Image = Image.createImage("/font18.png");
      this.keyDelay = 0;
      this.logoImage = Image.createImage("/logo.png");
      this.graphics = null;
      this.state = 0;
      this.highScores = new HighScoreStore("Roundabout");
      this.settings = new SettingsStore("Settings");
      this.difficulty = 0;
      this.keys = -1;
      this.gameAction = -1;
      this.midlet = null;
      this.running = false;
      this.speedLevel = 1;
      this.spawnDelay = 1000L;
      this.spawnTimer = 0L;
      this.score = 0;
      this.carCount = 0;
      this.breakLength = 100;
      this.breakCounter = this.breakLength;
      this.inMenu = true;
      this.boardImage = Image.createImage("/kreisverkehr.png");
      this.titleImage = Image.createImage("/roundabout.png");
      this.fadeImage = null;
      this.cars = new Vector();
      this.thread = null;
      this.stopRequested = false;
      this.scoreText = "0";
      this.midlet = owner;
      // CAR_IMAGES is static and is filled before the first Car below is created.
      CAR_IMAGES[0] = Image.createImage("/cars_0.png");
      CAR_IMAGES[1] = Image.createImage("/cars_1.png");
      CAR_IMAGES[2] = Image.createImage("/cars_2.png");
      CAR_IMAGES[3] = Image.createImage("/cars_3.png");
      this.centerCar = new Car(0, 0, 0, 0, 0);
      this.centerCar.setPosition(0, 0);
      this.centerCar.state = 6;
      // Rotated a quarter turn and parked at the top-left corner, with the score drawn 18 pixels
      // to its right.
      this.centerCar.setTransform(Sprite.TRANS_ROT90);
      this.width = this.getWidth();
      this.height = this.getHeight();
      this.boardX = this.width / 2 - 70;
      this.boardY = this.height / 2 - 70;
      // Initial frame delay; menus and rounds replace it with 70 ms or the round's value.
      this.frameDelay = 20L;
      // One width per entry of CHARS, 40 each, for the medium and large fonts.
      int[] widths16 = new int[]{8, 8, 8, 8, 8, 8, 8, 8, 8, 8, 9, 9, 8, 10, 7, 7, 11, 10, 5, 6, 9, 7, 12, 11, 11, 8, 11, 8, 8, 7, 10, 9, 13, 9, 8, 9, 4, 8, 11, 6};
      int[] widths18 = new int[]{9, 9, 9, 9, 9, 9, 9, 9, 9, 9, 10, 10, 9, 11, 8, 8, 12, 11, 5, 7, 10, 7, 13, 12, 12, 9, 12, 9, 8, 8, 11, 10, 14, 10, 8, 9, 5, 8, 12, 6};
      largeFont = new BitmapFont(this.font18Image, CHARS, widths18, 3);
      int[] widths14 = new int[]{8, 8, 8, 8, 8, 8, 8, 8, 8, 8, 9, 9, 8, 10, 7, 7, 11, 10, 5, 6, 9, 7, 12, 11, 11, 8, 11, 8, 8, 7, 10, 9, 13, 9, 8, 9, 4, 8, 11, 7, 11, 11, 7};
      mediumFont = new BitmapFont(this.font16Image, CHARS, widths16, 3);
      // The small font has three extra glyphs, '>', '<' and '*', so it can draw the "<NO  YES>"
      // prompt; its 43 widths match these 43 characters.
      char[] smallChars = new char[]{'1', '2', '3', '4', '5', '6', '7', '8', '9', '0', 'A', 'B', 'C', 'D', 'E', 'F', 'G', 'H', 'I', 'J', 'K', 'L', 'M', 'N', 'O', 'P', 'Q', 'R', 'S', 'T', 'U', 'V', 'W', 'X', 'Y', 'Z', '!', '?', '+', '_', '>', '<', '*'};
      smallFont = new BitmapFont(this.font14Image, smallChars, widths14, 3);
      menuTop = largeFont.getHeight() * menuItems.length + (menuItems.length - 2) * 6;
      menuTop = (this.height - menuTop) / 2;
      menuIndex = 0;
   }

   static {
      // Digits 1 to 0, then A to Z, then '!', '?', '+' and '_', 40 characters in all.
      CHARS = new char[]{'1', '2', '3', '4', '5', '6', '7', '8', '9', '0', 'A', 'B', 'C', 'D', 'E', 'F', 'G', 'H', 'I', 'J', 'K', 'L', 'M', 'N', 'O', 'P', 'Q', 'R', 'S', 'T', 'U', 'V', 'W', 'X', 'Y', 'Z', '!', '?', '+', '_'};
      smallFont = null;
      mediumFont = null;
      largeFont = null;
      // Six items whose indices match the handleMenuInput cases 0 to 5; item 1 is replaced by the
      // speed name when drawn.
      menuItems = new String[]{"START", "SETTINGS", "HIGHSCORE", "HELP", "INFO", "EXIT"};
      // Default wait limit until the first round sets it from the difficulty.
      maxWaitTime = 150L;
      // Starting at 100 means no slide is shown before the first game over.
      fadeCounter = 100;
      CAR_IMAGES = new Image[4];
   }
}
