/*
 * Runs one board of a colour-matching game on a MIDP canvas. setup builds the board cells.
 * startStage, or load followed by resume, fills the pieces array. After that, tick, update and
 * paint run once per frame: tick advances a numeric state machine, update moves pieces and sweeps,
 * and paint draws the frame and the timer bar. Pieces sit on cells of playBoard, and also of
 * secondBoard for layout 6. resolveAll slides pieces along continuations, findMatches gathers
 * same-coloured groups into groupPieces and groupSizes, and scoreMatches clears those groups, adds
 * points and refills time. mode picks the rules: score targets (0), cleared-piece thresholds (1
 * and 3), an elapsed-time board (2) or scripted tutorial steps (4). save and load write and read
 * the same field order.
 */
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class BoardScreen {
  /**
   * Number of effect slots in use, counted up to the highest live entry. Entries below it may be
   * expired (type 0) and are reused first by addEffect.
   */
  private static int effectCount;
  /**
   * Time each effect started. Types 1 and 2 expire in update once 1000 ms have passed, and paint
   * uses this time to lift the text upward.
   */
  private static long[] effectStartTimes;
  private static String[] effectTexts;
  /**
   * Effect kind per slot: 0 is free, 1 is a group's points text placed at the group centre, 2 is a
   * bonus text drawn at the board origin.
   */
  private static int[] effectTypes = new int[6];
  private static int[] effectX = new int[6];
  private static int[] effectY = new int[6];
  private static int[] effectParam = new int[6];
  /**
   * Copied from game.frameTime at the start of every tick. It is static so the static addEffect
   * can stamp start times with it.
   */
  public static long currentTime;
  /**
   * Set by collectColor when a piece starts its clear animation for the first time. findMatches
   * clears it before each pass and reads it to decide whether to play a sound.
   */
  public static boolean scoredFlag;
  /**
   * Stays -1 until the first paint calls initBarSizes. It then becomes two pixels less than the
   * screen width, and barMaxWidth two less again.
   */
  public static int bufferWidth;
  public static int barMaxWidth;
  private boolean animActive;
  private int savedMode;
  /**
   * Counts turns in the current tutorial step, made either by the player or by the demo. In step 5
   * it also limits how many scored demo passes tick allows.
   */
  private int tryCount;
  private int blinkPhase;
  private int animStep;
  private int animX;
  private int animY;
  /**
   * Step counters for the sequences that tick runs in state 34 (outroStep) and state 33
   * (introStep).
   */
  private int outroStep;
  private int introStep;
  private int subStep;
  /**
   * totalSlots is the size of pieces after allocatePieces. nextSlot is the index of the next piece
   * that dealPieces places.
   */
  private int totalSlots;
  private int nextSlot;
  /**
   * messageType is the text that showMessage chose. messageStep is the banner phase from 0 to 6,
   * advanced by advanceMessage and read by drawMessageBanner.
   */
  private int messageType;
  private int messageStep;
  private String message;
  private Image backImage;
  private Image barImage;
  private long lastBlinkTime;
  private long bonusFlashTime;
  private boolean layoutUnlocked;
  private boolean resetClocks;
  /**
   * Reference time for the one-second drain in timed modes and for elapsedTime in mode 2. Moving
   * it forward with the clock pauses the drain.
   */
  private long lastTickTime;
  /**
   * Time of the last turn or settling step. After 4000 ms without a change, update starts the
   * automatic diagonal drop.
   */
  private long lastInputTime;
  /**
   * True while the last scoreMatches cleared something. findMatches then keeps matchCount instead
   * of zeroing it, so chained groups multiply their points.
   */
  private boolean chainActive;
  private boolean cascadePending;
  private long tutorialBlinkTime;
  private boolean hasActiveTiles;
  private long tutorialStepTime;
  /**
   * Set by rotatePieces. Until resolveAll next reports settled, it skips pieces flagged
   * needsRedraw and then returns false once more.
   */
  private boolean resolveAgain;
  private long stepTime;
  private boolean bonusMode;
  private long messageStepTime;
  private boolean scoreBlinking;
  private boolean canLevelUp;
  private boolean pendingAutoDrop;
  /**
   * Board centre used for drawing and banners. shiftOrigin moves it, and both boards with it, for
   * the shake in update.
   */
  private int originX;
  private int[] tutorialColorsA;
  private boolean cellSweepActive;
  private int originY;
  private int[] tutorialCellsA;
  private int blinkIndex;
  private int[] tutorialColorsB;
  private boolean hintShown;
  private int[] tutorialCellsB;
  /**
   * Largest group size found by the previous findMatches pass. The current pass compares against
   * it before playing a match sound.
   */
  private int maxRun;
  private boolean pendingHint;
  private int[] tutorialColorsC;
  private boolean stepScored;
  /**
   * Remaining time on a 0 to 1000 scale, where 1000 is a full bar.
   */
  private int timeLeft;
  private int[] tutorialCellsC;
  private boolean showHelp;
  /**
   * Time just added by scoring. paint draws it as a flashing segment after the normal fill until
   * bonusPhase reaches 2, then zeroes it.
   */
  private int bonusTime;
  private int[] fadeSizes;
  private boolean demoActive;
  private int bonusPhase;
  private int[] fadeColors;
  private int barFlashPhase;
  /**
   * Last x+y diagonal reached by the automatic drop (dropDiagonal) and by the cell sweep
   * (sweepDiagonal). update advances each to the next larger diagonal.
   */
  private int dropDiagonal;
  private int sweepDiagonal;
  /**
   * Sizes of up to six groups built this pass. groupCount is the index of the group being filled,
   * and groupPieces holds the members.
   */
  public int[] groupSizes = new int[6];
  public int[][][] stageSpecialIntervals;
  public Unit playBoard;
  public long stateTime;
  public int state;
  public boolean inputConsumed;
  public Unit[] pieces;
  public Unit[][] groupPieces;
  public GameScreen game;
  public int[][] thresholdsByLevel;
  public int[] groupTypes = new int[6];
  public int[][] stagePieceTotals;
  public long selectionTime = -1;
  public int mode;
  public boolean redrawNeeded;
  public Unit secondBoard;
  public int[][][] specialIntervals;
  public int[] pieceCounts;
  public int[][] stageColorTotals;
  public boolean needsRebuild;
  /**
   * -1, or the time since which the countdown is held. tick keeps lastTickTime moving with the
   * clock while it is set, and update clears it once nothing animates.
   */
  public long pendingSince = -1;
  public int layout;
  public int[][] timeDrainByStage;
  public long elapsedTime;
  public boolean dirty;
  public int levelIndex;
  public int[] groupsPerLevel;
  public int[][] scoreTargets;
  public int subLevel;
  public boolean unlocked;
  public int[] thresholdsB;
  public int[][] pieceTotals;
  public int countdown;
  public int[] levelLayouts;
  public int[][] colorTotals;
  public int[] timeDrain;
  public int score;
  public int[] timeoutPenalty;
  public int piecesCleared;
  public int[][] specialMasks;
  public int[] clearLimits;
  public int bestStreak;
  public int[][] requiredHints;
  /**
   * Index in pieces of the live special for each slot, -1 when none. Slots 0 to 3 hold pieces of
   * kind 1, 2, 4 and 8.
   */
  public int[] activeSlots = new int[4];
  public int matchCount;
  /**
   * Value of piecesCleared when each slot's special was last cleared, -1 if it never was.
   * canSpawnSpecial measures its intervals from this.
   */
  public int[] slotLastUsed;
  public int groupCount;
  /**
   * Cursor used by nextPiece while game.loadLevel restores saved pieces. Pieces from this index on
   * are still free after the restore.
   */
  public int nextIndex;
  public int subMode;

  static {
    // Six entries each, matching the length of effectTypes. A bar size of -1 tells paint the sizes
    // are not computed yet.
    effectStartTimes = new long[6];
    effectTexts = new String[6];
    bufferWidth = -1;
    barMaxWidth = -1;
  }

  public BoardScreen(GameScreen game) {
    specialIntervals = null;
    slotLastUsed = new int[4];
    showHelp = true;
    // Each tutorial board pairs its cell list with its colour list by index, so tutorialCellsA[i]
    // holds a piece of tutorialColorsA[i]. Step 1 places its pieces directly.
    tutorialColorsA = new int[] {0, 0, 0, 1, 1};
    tutorialCellsA = new int[] {11, 8, 6, 10, 7};
    tutorialColorsB = new int[] {0, 0, 1, 0, 1, 1, 0, 1};
    tutorialCellsB = new int[] {1, 3, 2, 12, 10, 11, 6, 7};
    tutorialColorsC = new int[] {1, 1, 1, 1};
    tutorialCellsC = new int[] {3, 10, 12, 6};
    // Percentages of half the screen height for the four frames of the level-complete fade, each
    // frame paired with the colour at the same index.
    fadeSizes = new int[] {1, 5, 31, 100};
    fadeColors = new int[] {5433087, 65535, 13434879, 16777215};
    message = "";
    this.game = game;
  }

  /**
   * Builds a fresh stage: resets board steps and links, sizes pieces from the level tables and
   * picks the first state for the mode. Only mode 2 places pieces here, by lane. The other modes
   * leave every piece free (direction 2) for fillInitial or the tutorial to place.
   */
  public final void startStage() {
    setLayoutFrames(layout);
    playBoard.resetSteps();
    if (secondBoard != null) {
      secondBoard.resetSteps();
    }
    needsRebuild = true;
    hintShown = false;
    hasActiveTiles = false;
    piecesCleared = 0;
    bestStreak = 0;
    animActive = false;
    playBoard.clearLinks();
    if (secondBoard != null) {
      secondBoard.clearLinks();
    }
    // Mode 2 takes its count per level. The others take it per subLevel through pieceTotal, which
    // also handles the different stage indexing of modes 1 and 3.
    int count;
    if (mode == 2) {
      count = pieceCounts[levelIndex];
    } else {
      count = pieceTotal(subLevel);
    }
    pieces = new Unit[count];
    // Each of the six group rows can hold twice the piece count. addToGroup relies on this bound.
    groupPieces = new Unit[6][count * 2];
    groupCount = 0;
    matchCount = 0;
    for (int i = 0; i < 4; i++) {
      activeSlots[i] = -1;
      slotLastUsed[i] = -1;
    }
    for (int i = 0; i < count; i++) {
      pieces[i] = new Unit(this);
      if (mode == 2) {
        // Splits the pieces evenly over the lanes. With 12 pieces and 3 groups, pieces 0 to 3 go
        // to lane 0, 4 to 7 to lane 1 and 8 to 11 to lane 2.
        int lane = i / (count / groupsPerLevel[levelIndex]);
        Unit cell = playBoard.pickByLane(lane);
        if (cell != null) {
          pieces[i].attach(cell, 0, lane);
          pieces[i].startAnimation(3, -1);
          hasActiveTiles = true;
          cell.placePiece(pieces[i]);
        }
      } else {
        pieces[i].direction = 2;
      }
    }
    // Mode 0 shows the story intro once and saves that it was seen. Later starts go straight to
    // the stage banner (state 31 with message 0).
    if (mode == 0) {
      if (!game.storyIntroSeen) {
        state = 37;
        game.postEvent(121, 0, null);
        game.storyIntroSeen = true;
        game.saveToStore(GameRecordStore.getSave());
      } else {
        bonusMode = false;
        scoreBlinking = false;
        canLevelUp = false;
        timeLeft = 1000;
        state = 31;
        showMessage(0);
      }
      resetClocks = true;
    } else if (mode == 4) {
      resetClocks = true;
      redrawNeeded = true;
      cascadePending = false;
      stepScored = false;
      hasActiveTiles = false;
      pendingAutoDrop = false;
      cellSweepActive = false;
      sweepDiagonal = 0;
      lastInputTime = game.frameTime;
      state = 40;
      showHelp = true;
      demoActive = false;
      setTutorialStep(0);
    } else if (mode == 2) {
      // Settles every slide instantly, so the board is at rest before the first frame.
      while (!resolveAll(true, false)) {}
      state = 18;
      playBoard.startRoute(-1);
      stateTime = game.frameTime;
      elapsedTime = 0L;
      resetClocks = true;
    } else {
      // Modes 1 and 3 fill the board now and start in state 2. When their intro was never seen,
      // state 42 waits for the event to come back through continuePlay.
      fillInitial();
      timeLeft = 1000;
      stateTime = game.frameTime;
      state = 2;
      resetClocks = true;
      if (mode == 1 && !game.timedIntroSeen) {
        state = 42;
        game.timedIntroSeen = true;
        game.saveToStore(GameRecordStore.getSave());
        game.postEvent(130, 0, null);
      }
      if (mode == 3 && !game.endlessIntroSeen) {
        state = 42;
        game.endlessIntroSeen = true;
        game.saveToStore(GameRecordStore.getSave());
        game.postEvent(131, 0, null);
      }
    }
    // These resets apply to every mode, so no auto drop, sweep or held countdown carries over from
    // the previous stage.
    redrawNeeded = true;
    cascadePending = false;
    pendingSince = -1;
    pendingAutoDrop = false;
    cellSweepActive = false;
    sweepDiagonal = 0;
    lastInputTime = game.frameTime;
  }

  /**
   * Rebuilds runtime state after load. load created every piece free, game.loadLevel puts the
   * saved ones back through nextPiece, and any pieces left over are placed again unless the saved
   * state is an intro or message state.
   */
  public final void resume() {
    setLayoutFrames(layout);
    needsRebuild = true;
    for (int i = 0; i < 4; i++) {
      activeSlots[i] = -1;
      slotLastUsed[i] = -1;
    }
    nextIndex = 0;
    // restoring the boards takes pieces through nextPiece()
    game.loadLevel();
    // In states 28 to 31 and 37 the board is filled later by the intro sequence, so the pieces
    // left over are not placed here.
    if (mode != 4 && state != 37 && state != 31 && state != 28 && state != 29 && state != 30
        && nextIndex < pieces.length) {
      for (int i = nextIndex; i < pieces.length; i++) {
        pieces[i].direction = 2;
      }
      if (bonusMode) {
        refillForBonus();
      } else {
        refillPieces();
      }
    }
    // When no piece was restored in mode 0 bonus play, the board was empty at save time and the
    // stage is finished at once.
    if (mode == 0 && bonusMode && nextIndex == 0) {
      completeStage();
    }
    stateTime = -1;
    resetClocks = true;
    lastTickTime = game.frameTime;
    groupCount = 0;
    redrawNeeded = true;
    chainActive = false;
    cascadePending = false;
    pendingAutoDrop = false;
    cellSweepActive = false;
    sweepDiagonal = 0;
    lastInputTime = game.frameTime;
    if (mode == 4) {
      setTutorialStep(subMode);
    }
    // Re-enters the sequence, dialog or event that belonged to the saved state, since those are
    // not stored.
    if (state == 33) {
      startLevelComplete();
    }
    if (state == 35) {
      game.postEvent(117, 0, null);
    }
    if (state == 36) {
      game.postEvent(119, requiredHints[levelIndex][subLevel], null);
    }
    // State 37 was waiting on the intro event. On resume it is replaced by the stage banner (state
    // 31).
    if (state == 37 || state == 31) {
      showMessage(0);
      state = 31;
    }
    if (state == 41) {
      showMessage(5);
    }
    if (state == 17) {
      startShuffle();
    }
    if (state == 42) {
      continuePlay();
    }
  }

  /**
   * Advances one frame of game logic. It syncs the clock, drains time in timed modes, then steps
   * the intro, outro, puzzle and message states, and finally runs the play states 1 to 4 once no
   * piece animates. Exceptions are printed and end the tick early.
   */
  public final void tick() {
    currentTime = game.frameTime;
    if (resetClocks) {
      stateTime = currentTime;
      lastTickTime = currentTime;
      selectionTime = -1;
      playBoard.elapsed = currentTime;
      resetClocks = false;
    }
    // In mode 2 elapsed time stops in states 18, 19, 22 and 23, which are the pre-play wait, the
    // shuffle and the solved sequence.
    if (mode == 2) {
      if (state != 18 && state != 19 && state != 22 && state != 23) {
        elapsedTime += currentTime - lastTickTime;
      }
      lastTickTime = currentTime;
    }
    if (isTimedMode() && isActiveState()) {
      // Moving lastTickTime forward by the same span as the clock keeps their difference fixed, so
      // no second is drained while pieces clear.
      if (pendingSince != -1) {
        lastTickTime += currentTime - pendingSince;
        pendingSince = currentTime;
      }
      // Drains once per whole second and keeps the remainder. If a tick arrives 2300 ms late, it
      // drains now and again on the next tick, since 1300 ms are still over the limit.
      if (currentTime - lastTickTime > 1000) {
        dirty = true;
        lastTickTime += 1000;
        if (mode == 1) {
          // Mode 1 stages start at 1, so its table is indexed by subLevel - 1. Mode 0 drains per
          // level only, and not at all in bonus play.
          timeLeft -= timeDrainByStage[levelIndex][subLevel - 1];
        } else if (mode == 0 && !bonusMode) {
          timeLeft -= timeDrain[levelIndex];
        }
        if (timeLeft <= 0) {
          timeLeft = 0;
          // The timeout only acts while selectionTime is -1.
          if (selectionTime == -1) {
            if (mode != 0) {
              GameScreen.playSound(144);
            }
            if (mode != 0) {
              // Outside mode 0, running out of time ends the game. The board is settled instantly,
              // every piece state is reset, and cellSweepActive starts the diagonal cell sweep in
              // update().
              game.clearSave();
              state = 24;
              showMessage(2);
              while (!resolveAll(true, false)) {}
              pendingAutoDrop = false;
              for (int i = 0; i < pieces.length; i++) {
                pieces[i].resetState();
              }
              cellSweepActive = true;
            } else {
              // Mode 0 does not end the game. It takes the level penalty from the score, never
              // going below zero, and shows banner 5, which refills timeLeft and resumes input
              // when done.
              score -= timeoutPenalty[levelIndex];
              if (score < 0) {
                score = 0;
              }
              state = 41;
              GameScreen.playSound(143);
              showMessage(5);
            }
          }
        }
      }
    }
    try {
      // Stage intro chain: 28 waits 1 s, 30 raises countdown by 2 per tick until it reaches 8
      // (four ticks), 29 waits 1 s, then 32 fills the board and enters state 2.
      if (state == 28) {
        if (currentTime - stateTime > 1000) {
          countdown = 0;
          state = 30;
        }
      } else if (state == 30) {
        countdown += 2;
        if (countdown >= 8) {
          state = 29;
          stateTime = currentTime;
          if (layout == 3 && subLevel == 1) {
            game.loadGroup(20, true);
          }
        }
      } else if (state == 29) {
        if (currentTime - stateTime > 1000) {
          countdown = 0;
          state = 32;
        }
      } else {
        // Banner states only advance their banner each tick. advanceMessage itself moves to the
        // next state when the banner ends.
        if (state == 31 || state == 41) {
          advanceMessage();
          return;
        }
        if (state == 32) {
          fillInitial();
          resetClocks = true;
          redrawNeeded = true;
          state = 2;
          return;
        }
        // Level-complete sequence, one step per tick. It fades in over four frames, flashes,
        // allocates a piece for every free cell and deals them, flashes again, fades out, waits 1
        // s and then shows banner 3.
        if (state == 33) {
          switch (introStep) {
            case 0:
              // stepTime is a frame index here. paint reads fadeSizes[stepTime] in step 0 and
              // fadeSizes[3 - stepTime] in step 5.
              stepTime += 1L;
              if (stepTime >= 4) {
                introStep++;
              }
              break;
            case 1:
              introStep++;
              redrawNeeded = true;
              break;
            case 2:
              introStep++;
              subStep = 0;
              allocatePieces();
              stepTime = 0L;
              GameScreen.playSound(-1);
              game.vibrate();
              break;
            case 3: {
              stepTime += 1L;
              // stepTime alternates between 1 and 0, so dealPieces runs only on every second tick.
              if (stepTime > 1L) {
                stepTime = 0L;
              }
              boolean dealt = false;
              if (stepTime == 0L) {
                dealt = dealPieces(100);
              }
              // Moves on only after the last deal has happened and every dealt piece has finished
              // its spawn animation.
              if (dealt && !hasActiveTiles) {
                introStep++;
                break;
              }
              subStep++;
              break;
            }
            case 4:
              redrawNeeded = true;
              introStep++;
              stepTime = 0L;
              break;
            case 5:
              redrawNeeded = true;
              stepTime += 1L;
              if (stepTime >= 4) {
                stepTime = currentTime;
                introStep++;
              }
              break;
            case 6:
              redrawNeeded = true;
              if (currentTime - stepTime > 1000) {
                introStep++;
                showMessage(3);
                GameScreen.playSound(145);
              }
              break;
            case 7:
              if (advanceMessage()) {
                introStep++;
                stepTime = currentTime;
              }
              break;
            // introStep ends at 9. handleKey acts on FIRE only once that value is reached.
            case 8:
              introStep++;
              break;
            default:
              break;
          }
        }
        // Final outro: the same dealing as state 33, then an automatic drop wave. Event 108 is
        // posted once update has cleared pendingAutoDrop.
        if (state == 34) {
          switch (outroStep) {
            case 0:
              stepTime += 1L;
              if (stepTime >= 4) {
                outroStep++;
              }
              break;
            case 1:
              outroStep++;
              redrawNeeded = true;
              break;
            case 2:
              allocatePieces();
              stepTime = 0L;
              GameScreen.playSound(-1);
              outroStep++;
              break;
            case 3: {
              stepTime += 1L;
              if (stepTime > 1L) {
                stepTime = 0L;
              }
              boolean dealt = false;
              if (stepTime == 0L) {
                dealt = dealPieces(100);
              }
              if (dealt && !hasActiveTiles) {
                outroStep++;
                pendingAutoDrop = true;
                dropDiagonal = 0;
                break;
              }
              subStep++;
              break;
            }
            case 4:
              if (!pendingAutoDrop) {
                outroStep++;
                game.postEvent(108, 0, null);
              }
              break;
            default:
              break;
          }
        }
        if (!isActiveState()) {
          // State 18 waits 1 s. The first time after an unlock it shows the one-time intro (event
          // 125, or 126 on level 6) and waits in 17. Otherwise play starts in state 19.
          if (state == 18) {
            if (currentTime - stateTime > 1000) {
              if (!game.puzzleIntroSeen && unlocked) {
                game.puzzleIntroSeen = true;
                game.saveToStore(GameRecordStore.getSave());
                game.postEvent(125, 0, null);
                state = 17;
              } else if (levelIndex == 6 && !game.secondRingIntroSeen && unlocked) {
                game.secondRingIntroSeen = true;
                game.saveToStore(GameRecordStore.getSave());
                game.postEvent(126, 0, null);
                state = 17;
              } else {
                stateTime = -2;
                state = 19;
              }
            }
          } else {
            // Solved board: after 1 s show banner 6 and switch to state 23, whose banner runs
            // below.
            if (state == 22) {
              if (currentTime - stateTime > 1000) {
                showMessage(6);
                state = 23;
                return;
              }
              return;
            }
            if (state == 20 || state == 23) {
              advanceMessage();
            }
          }
        } else {
          // stateTime holds either a timestamp or one of two markers. -1 means the settle
          // delay is over and matches may be scored. -2 means a cascade is being waited for. The
          // delay is 500 ms, or 800 ms in tutorial step 5.
          int delay = 500;
          if (mode == 4 && subMode == 5) {
            delay = 800;
          }
          if (!cascadePending) {
            if (stateTime != -2 && currentTime - stateTime > delay) {
              stateTime = -1;
            }
          } else {
            stateTime = -2;
          }
        }
        if (state == 24) {
          advanceMessage();
          return;
        }
        // The play states wait while any piece or the special animation is still moving. update
        // keeps hasActiveTiles current.
        if (!hasActiveTiles) {
          // A hint chosen in placeFreePieces is shown only once the board is still, and it
          // interrupts play (state 36).
          if (pendingHint) {
            pendingHint = false;
            state = 36;
            game.postEvent(119, requiredHints[levelIndex][subLevel], null);
            return;
          }
          // In the tutorial, updateTutorial runs first unless the step has already scored. The
          // play switch runs only when it returns false.
          if (mode != 4 || stepScored || !updateTutorial()) {
            switch (state) {
              case 1:
                updateBoardTimers();
                return;
              // State 2 settles sliding pieces. Once resolveAll reports every piece at rest, state
              // 4 checks progress and scores.
              case 2:
                lastInputTime = currentTime;
                pendingAutoDrop = false;
                if (resolveAll(false, false)) {
                  // A scored tutorial step, or a step 5 demo with fewer than five passes, hands
                  // control back to updateTutorial instead of going on to scoring.
                  if (mode == 4 && stepScored) {
                    updateTutorial();
                    return;
                  }
                  if (mode == 4 && subMode == 5 && demoActive && tryCount < 5) {
                    tryCount++;
                    updateTutorial();
                    return;
                  }
                  state = 4;
                  if (cascadePending) {
                    stateTime = -2;
                    return;
                  }
                }
                break;
              case 3:
                lastInputTime = currentTime;
                pendingAutoDrop = false;
                resolveAll(false, false);
                updateBoardTimers();
                inputConsumed = false;
                return;
              // Progress check and scoring. Outside mode 2 it first tests whether the stage is
              // done, then continues a cascade (stateTime -2) or scores once the settle delay has
              // passed (stateTime -1).
              case 4: {
                lastInputTime = currentTime;
                pendingAutoDrop = false;
                if (mode != 2) {
                  if (mode == 0) {
                    boolean stageDone;
                    // From the second stage on, reaching the score target switches to bonus play
                    // and starts the score blink. The stage ends only when refillForBonus has also
                    // set canLevelUp.
                    if (subLevel != 1) {
                      if (score >= scoreTargets[levelIndex][subLevel]) {
                        if (!bonusMode) {
                          blinkIndex = 0;
                          lastBlinkTime = currentTime;
                          scoreBlinking = true;
                        }
                        redrawNeeded = true;
                        bonusMode = true;
                      }
                      stageDone = bonusMode && canLevelUp;
                    } else {
                      stageDone = piecesCleared >= clearLimits[levelIndex];
                    }
                    if (stageDone) {
                      completeStage();
                      return;
                    }
                  }
                  if (mode == 1) {
                    boolean stageDone;
                    // Mode 1 from subLevel 8 on, and mode 3 from subLevel 20 on, never complete a
                    // stage here.
                    if (subLevel < 8) {
                      stageDone = piecesCleared >= thresholdsByLevel[levelIndex][subLevel - 1];
                    } else {
                      stageDone = false;
                    }
                    if (stageDone) {
                      completeStage();
                      return;
                    }
                  }
                  if (mode == 3) {
                    boolean stageDone;
                    if (subLevel < 20) {
                      stageDone = piecesCleared >= thresholdsB[subLevel - 1];
                    } else {
                      stageDone = false;
                    }
                    if (stageDone) {
                      completeStage();
                      return;
                    }
                  }
                  // After a clear, new matches keep the chain going. When nothing is left, the
                  // board is refilled (the bonus variant in mode 0 bonus play) and settled again
                  // in state 2.
                  if (stateTime == -2) {
                    boolean found = findMatches(true);
                    if (chainActive && !found || cascadePending) {
                      if (!found) {
                        if (mode == 0 && bonusMode) {
                          refillForBonus();
                          cascadePending = false;
                        } else {
                          refillPieces();
                          cascadePending = false;
                        }
                      } else {
                        chainActive = scoreMatches();
                        if (!chainActive) {
                          cascadePending = false;
                        }
                      }
                      state = 2;
                      return;
                    }
                    stateTime = currentTime;
                    cascadePending = false;
                    state = 2;
                    return;
                  }
                  // A turn made while the board settled cancels scoring, and the board returns to
                  // input (state 1).
                  if (!inputConsumed) {
                    if (stateTime == -1) {
                      stateTime = -2;
                      chainActive = scoreMatches();
                      if (chainActive) {
                        // In the tutorial a score ends the step, except in step 4 before four
                        // pieces are cleared, where the demo (step 10) is shown instead.
                        if (mode == 4) {
                          if (subMode == 4 && piecesCleared < 4) {
                            setTutorialStep(10);
                          } else {
                            stepScored = true;
                          }
                        } else {
                          cascadePending = true;
                        }
                        state = 2;
                        return;
                      }
                      // A tutorial step 1, 2 or 4 that was played without a match shows the demo.
                      if (mode == 4) {
                        if (subMode != 1 && subMode != 4 && subMode != 2) {
                          break;
                        }
                        setTutorialStep(10);
                        return;
                      }
                      cascadePending = false;
                      if (selectionTime != -1) {
                        selectionTime = -1;
                      }
                      state = 1;
                      return;
                    }
                    break;
                  }
                  if (selectionTime != -1) {
                    selectionTime = -1;
                  }
                  state = 1;
                  lastInputTime = currentTime;
                  stateTime = -2;
                  inputConsumed = false;
                  break;
                }
                // Mode 2 win check. The labelled block sets solved to false on the first piece
                // that breaks the rule. Otherwise it records the time and starts the solved
                // sequence.
                boolean solved;
                check: {
                  if (layout != 7) {
                    // Without layout 7, each column (the piece's lane shifted by its owner's lane
                    // and wrapped once) must hold a single colour. Cells are indexed by row plus
                    // column times rowsPerPhase.
                    int cellCount = playBoard.phaseCount * playBoard.rowsPerPhase;
                    int[] cellColors = new int[cellCount];
                    for (int i = 0; i < cellCount; i++) {
                      cellColors[i] = -1;
                    }
                    for (int i = 0; i < pieces.length; i++) {
                      int color = pieces[i].stepCount;
                      int lane = pieces[i].contTarget.laneIndex;
                      Unit cell = pieces[i].contTarget;
                      int column = lane + cell.owner.laneIndex;
                      if (column >= cell.owner.phaseCount) {
                        column -= cell.owner.phaseCount;
                      }
                      int index = cell.owner.row + column * cell.owner.rowsPerPhase;
                      // While the owner's unit at the cell's state index has needsRedraw set, the
                      // board is not treated as solved.
                      if (cell.owner.units[cell.state].needsRedraw) {
                        solved = false;
                        break check;
                      }
                      if (cellColors[index] == -1) {
                        cellColors[index] = color;
                      } else if (cellColors[index] != color) {
                        solved = false;
                        break check;
                      }
                    }
                  } else {
                    // every colour has to form one group of at least four
                    for (int color = 0; color < 3; color++) {
                      for (int i = 0; i < pieces.length; i++) {
                        pieces[i].moved = false;
                      }
                      for (int i = 0; i < playBoard.units.length; i++) {
                        playBoard.units[i].marked = false;
                      }
                      // Only the first piece of each colour is tested. Clearing moved and marked
                      // before that lets markThreat count the colour from scratch.
                      int i = 0;
                      while (i < pieces.length) {
                        if (pieces[i].stepCount != color) {
                          i++;
                          continue;
                        }
                        if (pieces[i].contTarget.markThreat(color, false) < 4) {
                          solved = false;
                          break check;
                        }
                        break;
                      }
                    }
                  }
                  // Level 7 records into timer slot 5 and level 6 into slot 1. A time is kept when
                  // the slot is unset (0 or less) or the new time is lower.
                  int timerIndex = levelIndex;
                  if (timerIndex == 7) {
                    timerIndex = 5;
                  }
                  if (timerIndex == 6) {
                    timerIndex = 1;
                  }
                  if (game.timers[timerIndex] <= 0L || game.timers[timerIndex] > elapsedTime) {
                    game.timers[timerIndex] = elapsedTime;
                  }
                  game.clearSave();
                  GameScreen.playSound(145);
                  for (int i = 0; i < pieces.length; i++) {
                    pieces[i].startAnimation(5, 0);
                    pieces[i].direction = 1;
                  }
                  stateTime = currentTime;
                  solved = true;
                  state = 22;
                }
                if (!solved) {
                  state = 1;
                  return;
                }
                break;
              }
              // Shuffle state: each still tick swaps the colours of two random pieces, possibly
              // the same piece twice, until the delay ends.
              case 19: {
                lastInputTime = currentTime;
                updateBoardTimers();
                int count = pieceCounts[levelIndex];
                int first = GameScreen.randomInt(count);
                int second = GameScreen.randomInt(count);
                int color = pieces[first].stepCount;
                pieces[first].stepCount = pieces[second].stepCount;
                pieces[second].stepCount = color;
                return;
              }
              default:
                break;
            }
          }
        }
      }
      return;
    } catch (Exception e) {
      e.printStackTrace();
      return;
    }
  }

  /**
   * Rebuilds this pass's groups. It saves the previous largest group in maxRun, clears visit
   * flags, steps the kind 4 and kind 1 specials, checks the slot 3 special, then groups each
   * unvisited piece of kind 0 or 2. Returns whether any group was found.
   */
  private boolean findMatches(boolean checkSpecials) {
    scoredFlag = false;
    boolean found = false;
    if (!chainActive) {
      matchCount = 0;
    }
    groupCount = 0;
    maxRun = 0;
    for (int i = 0; i < 6; i++) {
      if (groupSizes[i] > maxRun) {
        maxRun = groupSizes[i];
      }
      groupSizes[i] = 0;
    }
    for (int i = 0; i < pieces.length; i++) {
      pieces[i].moved = false;
    }
    for (int i = 0; i < playBoard.units.length; i++) {
      playBoard.units[i].marked = false;
    }
    for (int i = 0; i < pieces.length; i++) {
      if (pieces[i].direction != 2) {
        // With checkSpecials set, a live kind 4 special whose cell has a rival loses one phase and
        // starts animation 7. The countdown is held from then.
        if (checkSpecials && pieces[i].kind == 4 && pieces[i].active && pieces[i].state != 7
            && pieces[i].contTarget.hasRival()) {
          pieces[i].phaseCount--;
          pieces[i].startAnimation(7, -1);
          if (pendingSince == -1) {
            pendingSince = currentTime;
          }
        }
        if (pieces[i].kind == 1 && pieces[i].direction == 1) {
          pieces[i].direction = 3;
        }
      }
    }
    // The slot 3 special forms a group of its own whenever its cell counts at least one mover.
    // Otherwise a special that was clearing (direction 1) is turned back to direction 0.
    int special = activeSlots[3];
    if (special != -1 && pieces[special].active) {
      int movers = pieces[special].contTarget.countMovers();
      if (movers > 0) {
        addToGroup(pieces[special]);
        groupCount++;
        matchCount++;
        found = true;
        if (scoredFlag) {
          if (movers == 0) {
            GameScreen.playSound(-1);
          } else if (movers == 1) {
            GameScreen.playSound(-1);
          } else if (movers >= 2) {
            GameScreen.playSound(-1);
          }
        }
        if (pieces[special].direction != 1) {
          pieces[special].startAnimation(5, 0);
          pieces[special].direction = 1;
        }
      } else if (pieces[special].direction == 1) {
        pieces[special].startAnimation(6, 0);
        pieces[special].direction = 0;
      }
    }
    scoredFlag = false;
    // markThreat with true fills the current group, since its size is read from
    // groupSizes[groupCount] afterwards. A result of 3 or more keeps the group, and the next group
    // starts at the next index.
    for (int i = 0; i < pieces.length; i++) {
      if (!pieces[i].moved && pieces[i].direction != 2 && (pieces[i].kind == 0 || pieces[i].kind == 2)
          && pieces[i].contTarget.markThreat(pieces[i].stepCount, true) >= 3) {
        matchCount++;
        int size = groupSizes[groupCount];
        groupTypes[groupCount] = 0;
        groupCount++;
        found = true;
        // The sound plays only when new pieces started clearing or the group beats the largest one
        // of the last pass. A group of 4 after a pass whose best was 3 plays even when nothing new
        // was flagged.
        if (scoredFlag || size > maxRun) {
          if (size == 3) {
            GameScreen.playSound(-1);
          } else if (size == 4) {
            GameScreen.playSound(-1);
          } else if (size >= 5) {
            GameScreen.playSound(-1);
          }
        }
      }
    }
    // A slot 0 special still at direction 3 after grouping was not taken into a group, so it
    // returns to direction 0 with animation 6.
    int kind1Index = activeSlots[0];
    if (kind1Index != -1 && pieces[kind1Index].direction == 3) {
      pieces[kind1Index].direction = 0;
      pieces[kind1Index].startAnimation(6, 0);
    }
    return found;
  }

  /**
   * Per-frame movement: idle auto drop, effect expiry, the diagonal drop and sweep waves, stepping
   * every piece, the slot 2 link and the nine-step slot 1 special animation. Last, it updates
   * hasActiveTiles and advances every cell.
   */
  public final void update() {
    // After 4000 ms without input the drop wave starts, but only in the play states. Elsewhere the
    // idle clock just restarts.
    if (!pendingAutoDrop && currentTime - lastInputTime > 4000) {
      if (isActiveState()) {
        pendingAutoDrop = true;
        dropDiagonal = 0;
      } else {
        lastInputTime = currentTime;
        pendingAutoDrop = false;
      }
    }

    for (int i = 0; i < effectCount; i++) {
      switch (effectTypes[i]) {
      case 1:
      case 2:
        if (currentTime - effectStartTimes[i] > 1000) {
          effectTypes[i] = 0;
          // effectCount shrinks only when the top entry expires, down to the highest entry still
          // live. Expired entries below it stay until addEffect reuses them.
          if (i >= effectCount - 1) {
            boolean live = false;
            for (int j = effectCount - 1; j >= 0; j--) {
              if (effectTypes[j] != 0) {
                live = true;
                effectCount = j + 1;
                break;
              }
            }
            if (!live) {
              effectCount = 0;
            }
          }
        }
        break;
      default:
        break;
      }
    }

    // Each frame picks the smallest x+y diagonal beyond the last one and animates the pieces of
    // kind 0 or 101 on it. Diagonals 10, 20 and 30 take three frames, and the fourth finds none
    // (10000) and ends the wave.
    if (pendingAutoDrop) {
      int nextDiagonal = 10000;
      for (int idx = 0; idx < pieces.length; idx++) {
        if (pieces[idx].direction != 2) {
          int diagonal = pieces[idx].getTargetX() + pieces[idx].getTargetY();
          if (diagonal > dropDiagonal && diagonal < nextDiagonal) {
            nextDiagonal = diagonal;
          }
        }
      }
      dropDiagonal = nextDiagonal;

      if (dropDiagonal != 10000) {
        for (int idx = 0; idx < pieces.length; idx++) {
          if (pieces[idx].direction != 2 && pieces[idx].getTargetX() + pieces[idx].getTargetY() == dropDiagonal) {
            if (pieces[idx].kind == 0 || pieces[idx].kind == 101) {
              pieces[idx].startAnimation(1, 0);
            }
          }
        }
      } else {
        pendingAutoDrop = false;
        dropDiagonal = 0;
        lastInputTime = currentTime;
      }
    }

    // Same diagonal wave over the cells of both boards. It skips kinds -1 and -2 and cells not in
    // play, and puts each cell it reaches into phase 1.
    if (cellSweepActive) {
      int nextDiagonal = 10000;
      Unit cells[] = playBoard.units;

      for (int j = 0; j < cells.length; j++) {
        if (cells[j].kind == -1 || cells[j].kind == -2)
          continue;

        if (playBoard.isCellInPlay(cells[j])) {
          int diagonal = cells[j].getX(false) + cells[j].getY(false);
          if (diagonal > sweepDiagonal && diagonal < nextDiagonal) {
            nextDiagonal = diagonal;
          }
        }
      }

      if (secondBoard != null) {
        cells = secondBoard.units;
        for (int j = 0; j < cells.length; j++) {
          if (cells[j].kind == -1 || cells[j].kind == -2)
            continue;
          if (secondBoard.isCellInPlay(cells[j])) {
            int diagonal = cells[j].getX(false) + cells[j].getY(false);
            if (diagonal > sweepDiagonal && diagonal < nextDiagonal) {
              nextDiagonal = diagonal;
            }
          }
        }
      }
      sweepDiagonal = nextDiagonal;

      if (sweepDiagonal != 10000) {
        cells = playBoard.units;
        for (int j = 0; j < cells.length; j++) {
          if (cells[j].kind == -1 || cells[j].kind == -2) {
            continue;
          }
          if (playBoard.isCellInPlay(cells[j]) && cells[j].getX(false) + cells[j].getY(false) == sweepDiagonal) {
            cells[j].setPhase(1);
          }
        }

        if (secondBoard != null) {
          cells = secondBoard.units;
          for (int j = 0; j < cells.length; j++) {
            if (cells[j].kind == -1 || cells[j].kind == -2) continue;
            if (secondBoard.isCellInPlay(cells[j]) && cells[j].getX(false) + cells[j].getY(false) == sweepDiagonal) {
              cells[j].setPhase(1);
            }
          }
        }
      } else {
        cellSweepActive = false;
        sweepDiagonal = 0;
      }
    }

    boolean moving = false;
    // Every piece is stepped even after one reports motion, so the loop never stops early.
    for (int i = 0; i < pieces.length; i++)
      if (pieces[i].stepState(false))
        moving = true;

    if (activeSlots[2] != -1) {
      int idx = activeSlots[2];
      // The slot 2 special links its cell when animation 7 reaches frame 3.
      if (pieces[idx].state == 7 && pieces[idx].frame == 3) {
        pieces[idx].contTarget.markLinked();
      }
    }

    // Slot 1 special, one step per frame. At step 6 everything reachable from its cell is scored
    // as a type 2 group and the special leaves the board. Steps 6 to 8 shift the board by -2, +4
    // and -2, so it ends where it started.
    if (animActive) {
      switch (animStep) {
      case 0:
      case 1:
        animStep++;
        break;

      case 2:
        pieces[activeSlots[1]].direction = 2;
        animStep++;
        break;

      case 3:
      case 4:
      case 5:
        animStep++;
        break;

      case 6:
        pieces[activeSlots[1]].direction = 2;
        groupCount = 0;
        for (int j = 0; j < 6; j++) {
          groupSizes[j] = 0;
        }

        pieces[activeSlots[1]].contTarget.collectReachable();
        matchCount++;
        groupTypes[groupCount] = 2;
        groupCount++;
        scoreMatches();
        pieces[activeSlots[1]].contTarget.removePiece(pieces[activeSlots[1]]);
        activeSlots[1] = -1;
        // The special's interval restarts from piecesCleared after this clear. scoreMatches leaves
        // slot 1 alone for this reason.
        slotLastUsed[1] = piecesCleared;
        shiftOrigin(0, -2);
        animStep++;
        break;

      case 7:
        shiftOrigin(0, 4);
        animStep++;
        break;

      case 8:
        shiftOrigin(0, -2);
        redrawNeeded = true;
        animActive = false;
        break;

      default:
        break;
      }
    }

    // The flag counts the special animation as activity, so tick waits until it is done.
    hasActiveTiles = moving || animActive;
    if (!hasActiveTiles && pendingSince != -1) {
      pendingSince = -1;
    }

    Unit cells[] = playBoard.units;
    for (int j = 0; j < cells.length; j++) {
      cells[j].incrementLevel();
    }

    if (secondBoard != null) {
      cells = secondBoard.units;
      for (int j = 0; j < cells.length; j++) {
        cells[j].incrementLevel();
      }
    }
  }

  /**
   * Refill for mode 0 bonus play. It tops up each colour that has one or two pieces to three, and
   * adds pieces for a missing partner colour or for live slot 0 and 3 specials. Pieces not needed
   * stay free with state -1. canLevelUp is set only when nothing is missing and every piece is
   * free.
   */
  private void refillForBonus() {
    chainActive = false;
    matchCount = 0;
    int[] counts = new int[colorCount(subLevel)];
    for (int i = 0; i < counts.length; i++) {
      counts[i] = 0;
    }
    int freeCount = 0;
    for (int i = 0; i < pieces.length; i++) {
      if (pieces[i].direction != 2) {
        if (pieces[i].stepCount >= 0) {
          counts[pieces[i].stepCount]++;
        }
      } else {
        freeCount++;
      }
    }
    // Colours with no pieces need nothing, so counts {0, 2, 1} give missing = 1 + 2 = 3.
    int missing = 0;
    for (int i = 0; i < counts.length; i++) {
      if (counts[i] != 0 && counts[i] < 3) {
        missing += 3 - counts[i];
      }
    }
    // With a slot 2 special live, only the first colour other than the special's own is checked.
    // If that colour has no pieces, it is given two and one extra piece is counted.
    if (activeSlots[2] != -1) {
      int hostSlot = activeSlots[2];
      int hostColor = pieces[hostSlot].stepCount;
      int i = 0;
      while (i < counts.length) {
        if (i == hostColor) {
          i++;
          continue;
        }
        if (counts[i] == 0) {
          missing++;
          counts[i] = 2;
        }
        break;
      }
    }
    // When nothing is missing, a live slot 0 or slot 3 special makes a random colour (not the
    // last) get pieces, so the special still has something to act on.
    if (missing == 0) {
      if (activeSlots[0] != -1) {
        counts[GameScreen.randomInt(counts.length - 1)] = 1;
        missing = 2;
      }
      if (activeSlots[3] != -1) {
        missing = 2;
        counts[GameScreen.randomInt(counts.length - 1)] = 2;
      }
    }
    if (missing != 0 || freeCount != pieceTotal(subLevel)) {
      int i = 0;
      while (i < pieces.length) {
        if (missing > 0) {
          if (pieces[i].direction == 2) {
            int tries = 0;
            boolean force = false;
            // Each free piece gets up to ten tries at a random free cell. The tenth is forced
            // through tryPlace even if it forms a match. The colour is the first one with 1 or 2
            // pieces, or colour 0 when none is left.
            place: while (!force) {
              if (++tries >= 10) {
                force = true;
              }
              Unit cell = playBoard.pickRandomFree();
              int color = 0;
              while (true) {
                if (color < counts.length) {
                  if (counts[color] == 0 || counts[color] >= 3) {
                    color++;
                    continue;
                  }
                } else {
                  color = 0;
                }
                if (tryPlace(cell, pieces[i], color, 0, force)) {
                  missing--;
                  counts[color]++;
                  break place;
                }
                break;
              }
            }
          }
          i++;
          continue;
        }
        for (; i < pieces.length; i++) {
          if (pieces[i].direction == 2) {
            pieces[i].state = -1;
          }
        }
        return;
      }
      return;
    }
    canLevelUp = true;
  }

  /**
   * Places new pieces on every free slot. It counts the colours on the board, starting each count
   * at 1, and turns the counts into cumulative weights that favour scarce colours before calling
   * placeFreePieces.
   */
  private void refillPieces() {
    int i = 0;
    chainActive = false;
    matchCount = 0;
    int[] counts = new int[colorCount(subLevel)];
    for (; i < counts.length; i++) {
      counts[i] = 1;
    }
    int maxCount = 1;
    for (int j = 0; j < pieces.length; j++) {
      if (pieces[j].direction != 2 && pieces[j].stepCount >= 0) {
        counts[pieces[j].stepCount]++;
        if (counts[pieces[j].stepCount] > maxCount) {
          maxCount = counts[pieces[j].stepCount];
        }
      }
    }
    // With 2, 0 and 1 pieces the counts are 3, 1 and 2, with a maximum of 3. The weights become 1,
    // 3 and 2, and the cumulative values 1, 4 and 6.
    for (int j = 0; j < counts.length; j++) {
      counts[j] = maxCount - counts[j] + 1;
      if (j > 0) {
        counts[j] += counts[j - 1];
      }
    }
    placeFreePieces(counts);
  }

  /**
   * Initial fill with equal cumulative shares: 12 pieces over 3 colours give 4, 8 and 12.
   */
  private void fillInitial() {
    int[] counts = new int[colorCount(subLevel)];
    for (int i = 0; i < counts.length; i++) {
      counts[i] = pieceTotal(subLevel) / colorCount(subLevel);
      if (i > 0) {
        counts[i] += counts[i - 1];
      }
    }
    placeFreePieces(counts);
    matchCount = 0;
  }

  /**
   * Modes 0 and 4 index the table by level directly, and mode 1 by level - 1. Other modes clamp
   * past stage 8, so level 12 reads stage 7.
   */
  private int pieceTotal(int level) {
    int x;
    if (mode == 0 || mode == 4) {
      x = pieceTotals[levelIndex][level];
    } else if (mode == 1) {
      x = stagePieceTotals[levelIndex][level - 1];
    } else {
      int stage = level - 1;
      if (stage >= 8) {
        stage = 7;
      }

      x = stagePieceTotals[levelIndex][stage];
    }
    return x;
  }

  private int colorCount(int level) {
    int x;
    if (mode == 0 || mode == 4) {
      x = colorTotals[levelIndex][level];
    } else if (mode == 1) {
      x = stageColorTotals[levelIndex][level - 1];
    } else {
      int stage = level - 1;
      if (stage >= 8) {
        stage = 7;
      }
      x = stageColorTotals[levelIndex][stage];
    }

    return x;
  }

  /**
   * Layouts 6 and 7 use frames 4 and 5 of the frame sprites, since the frame index is shifted down
   * by 2 above 5.
   */
  private void setLayoutFrames(int layoutId) {
    if (layoutId > 5) {
      layoutId -= 2;
    }

    getSprite(99).setFrame(layoutId);
    getSprite(102).setFrame(layoutId);
    getSprite(100).setFrame(layoutId);
  }

  private boolean isTimedMode() {
    return mode == 0 || mode == 1;
  }

  private boolean isActiveState() {
    if (state != 1 && state != 2 && state != 3 && state != 4) {
      return false;
    }

    return true;
  }

  /**
   * Row index into specialMasks: subLevel capped at 2, and always 0 in mode 2.
   */
  public final int stageIndex() {
    if (mode != 2) {
      if (subLevel <= 2) {
        return subLevel;
      }
      return 2;
    }
    return 0;
  }

  private void shiftOrigin(int dx, int dy) {
    originX += dx;
    originY += dy;
    playBoard.setPosition(originX, originY);
    if (secondBoard != null) {
      secondBoard.setPosition(originX, originY);
    }
  }

  private void drawMessage(Graphics g) {
    GameMedia font = game.getFont(1);
    font.selectFontFrame(3);
    font.drawString(g, message, originX, originY, Graphics.VCENTER | Graphics.HCENTER);
  }

  public final void loadBoard(InputStream inputStream) {
    playBoard.loadFromStream(inputStream);
  }

  public final void loadSecondBoard(InputStream inputStream) {
    secondBoard.loadFromStream(inputStream);
  }

  private GameMedia getSprite(int id) {
    return game.getSprite(id);
  }

  private String getText(int id) {
    return game.getStringTable(GameScreen.getBaseSlot()).getString(id);
  }

  public final void newGame() {
    score = 0;
    subLevel = 1;
    startStage();
  }

  private void resumeTutorial() {
    demoActive = false;
    redrawNeeded = true;
    setTutorialStep(subMode);
  }

  public final void continuePlay() {
    stateTime = game.frameTime;
    state = 2;
    resetClocks = true;
    redrawNeeded = true;
  }

  /**
   * Starts the mode 2 shuffle in state 19. Elapsed time restarts and the clocks are reset on the
   * next tick.
   */
  public final void startShuffle() {
    state = 19;
    playBoard.startRoute(-1);
    elapsedTime = 0L;
    resetClocks = true;
    stateTime = -2;
    redrawNeeded = true;
  }

  /**
   * Returns to input with the countdown restarted from now, so no time passed during the banner is
   * drained.
   */
  public final void resumeInput() {
    state = 1;
    stateTime = -2;
    lastTickTime = currentTime;
    selectionTime = -1;

    playBoard.elapsed = currentTime;
  }

  private void startLevelComplete() {
    playBoard.resetSteps();
    introStep = 0;
    stepTime = 0L;
    state = 33;
  }

  private void startGameComplete() {
    outroStep = 0;
    stepTime = 0L;
    state = 34;
  }

  /**
   * Keeps every existing piece and appends free ones when the new subLevel needs a different
   * total. The new pieces are placed at the next refill.
   */
  private void growPieces() {
    if (pieceTotal(subLevel - 1) != pieceTotal(subLevel)) {
      Unit grown[] = new Unit[pieceTotal(subLevel)];
      for (int i = 0; i < pieces.length; i++) {
        grown[i] = pieces[i];
      }
      for (int i = pieces.length; i < grown.length; i++) {
        grown[i] = new Unit(this);
        grown[i].direction = 2;
      }

      pieces = grown;
    }
  }

  /**
   * One free piece per available cell on both boards. dealPieces then places them in order from
   * index 0.
   */
  private void allocatePieces() {
    int count = playBoard.countAvailable();
    if (secondBoard != null) {
      count += secondBoard.countAvailable();
    }
    pieces = new Unit[count];

    totalSlots = count;
    nextSlot = 0;
    for (int i = 0; i < pieces.length; i++) {
      pieces[i] = new Unit(this);
      pieces[i].direction = 2;
    }
  }

  /**
   * Reads fields in exactly the order save writes them. Every piece is created free, and board
   * contents are restored later by resume through nextPiece. A failed read stops silently and
   * keeps the fields read so far.
   */
  public final void load(DataInputStream dataInputStream) {
    try {
      mode = dataInputStream.readByte();
      layout = dataInputStream.readByte();
      levelIndex = dataInputStream.readByte();
      subLevel = dataInputStream.readByte();
      score = dataInputStream.readInt();
      bonusMode = dataInputStream.readBoolean();
      piecesCleared = dataInputStream.readInt();
      bestStreak = dataInputStream.readInt();
      state = dataInputStream.readByte();
      timeLeft = dataInputStream.readInt();

      byte max = dataInputStream.readByte();
      pieces = new Unit[max];
      groupPieces = new Unit[6][max * 2];
      for (int j = 0; j < max; j++) {
        pieces[j] = new Unit(this);
        pieces[j].direction = 2;
      }
      // The tutorial stores its step fields instead of board data. Its timers restart from the
      // current frame.
      if (mode == 4) {
        subMode = dataInputStream.readByte();
        savedMode = dataInputStream.readByte();
        tryCount = dataInputStream.readByte();
        blinkPhase = dataInputStream.readByte();
        tutorialBlinkTime = game.frameTime;

        stepScored = dataInputStream.readBoolean();
        showHelp = dataInputStream.readBoolean();
        demoActive = dataInputStream.readBoolean();
        tutorialStepTime = game.frameTime;
      } else {
        boolean hasSecondBoard = dataInputStream.readBoolean();

        playBoard.load(dataInputStream);
        if (hasSecondBoard) {
          secondBoard.load(dataInputStream);
          return;
        }
      }
      return;
    } catch (Exception e) {
      return;
    }
  }

  /**
   * Writes a resumable game. The tutorial and the ended states (22, 23, 24, 34) write nothing. The
   * board is settled first so the saved positions are final.
   */
  public final void save(DataOutputStream dataOutputStream) {
    if (mode != 4 && state != 22 && state != 23 && state != 24 && state != 34) {
      // The start code uses the same form that setup decodes: level 3 stage 2 becomes 302.
      game.startLevel = levelIndex * 100 + subLevel;
      game.startMode = mode;
      if (state != 18 && state != 19 && state != 37) {
        // State 2 finishes all slides instantly. State 4 finishes a pending chain step. Any
        // remaining animation is run to the end by calling update, and play resumes in state 2.
        if (state == 2) {
          while (!resolveAll(true, false)) {}
        } else if (state == 4) {
          boolean found = findMatches(true);
          if (chainActive) {
            if (found) {
              chainActive = scoreMatches();
            } else if (!hasActiveTiles) {
              refillPieces();
            }
            state = 2;
          }
        }
        if (hasActiveTiles) {
          while (hasActiveTiles) {
            update();
          }
          state = 2;
        }
      }

      try {
        dataOutputStream.writeByte(mode);
        dataOutputStream.writeByte(layout);
        dataOutputStream.writeByte(levelIndex);
        dataOutputStream.writeByte(subLevel);
        dataOutputStream.writeInt(score);
        dataOutputStream.writeBoolean(bonusMode);
        dataOutputStream.writeInt(piecesCleared);
        dataOutputStream.writeInt(bestStreak);
        dataOutputStream.writeByte(state);
        dataOutputStream.writeInt(timeLeft);
        dataOutputStream.writeByte(pieces.length);

        if (mode != 4) {
          boolean hasSecondBoard = secondBoard != null;
          dataOutputStream.writeBoolean(hasSecondBoard);

          playBoard.save(dataOutputStream);
          if (hasSecondBoard) {
            secondBoard.save(dataOutputStream);
            return;
          }
        } else {
          dataOutputStream.writeByte(subMode);
          dataOutputStream.writeByte(savedMode);
          dataOutputStream.writeByte(tryCount);
          dataOutputStream.writeByte(blinkPhase);

          dataOutputStream.writeBoolean(stepScored);
          dataOutputStream.writeBoolean(showHelp);
          dataOutputStream.writeBoolean(demoActive);
        }
        return;
      } catch (Exception exception) {
      }
    }
  }

  public final void invalidate() {
    resetClocks = true;
    redrawNeeded = true;
  }

  private static void initBarSizes() {
    bufferWidth = BaseCanvas.SCREEN_WIDTH - 2;
    barMaxWidth = bufferWidth - 2;
  }

  /**
   * A piece already in the current group is not added twice. groupCount must stay below 6, and the
   * group must fit in a groupPieces row of twice the piece count.
   */
  public final void addToGroup(Unit piece) {
    // Group membership is checked by identity, with a linear scan of the current row.
    for (int j = 0; j < groupSizes[groupCount]; j++) {
      if (groupPieces[groupCount][j] == piece) {
        return;
      }
    }

    groupPieces[groupCount][groupSizes[groupCount]] = piece;
    groupSizes[groupCount]++;
  }

  /**
   * Tentatively places piece on cell with the given colour and kind, after clearing visit flags so
   * markThreat counts afresh. A result of 3 or more undoes the placement unless force is set. On
   * success the piece starts inactive with its spawn animation.
   */
  private boolean tryPlace(Unit cell, Unit piece, int color, int kind, boolean force) {
    for (int i = 0; i < pieces.length; i++) {
      pieces[i].moved = false;
    }
    for (int i = 0; i < playBoard.units.length; i++) {
      playBoard.units[i].marked = false;
    }
    piece.stepCount = color;
    piece.kind = kind;
    cell.placePiece(piece);
    int run = cell.markThreat(color, false);
    // a placement that would already form a match is undone unless forced
    if (!force && run >= 3) {
      cell.removePiece(piece);
      return false;
    }
    piece.contTarget = cell;
    piece.direction = 0;
    piece.active = false;
    piece.startAnimation(3, -1);
    hasActiveTiles = true;
    return true;
  }

  /**
   * Deals one piece per call. When at most one slot is left, it deals the rest and returns true.
   * With totalSlots 5 and nextSlot 4 the last piece is dealt and true is returned. Cells come from
   * playBoard first, then secondBoard.
   */
  private boolean dealPieces(int kind) {
    int count = 1;
    boolean lastDeal = false;
    if (1 >= totalSlots - nextSlot) {
      count = totalSlots - nextSlot;
      lastDeal = true;
    }

    for (int j = 0; j < count; j++) {
      Unit cell = playBoard.takeFreeCell();
      if (cell == null && secondBoard != null) {
        cell = secondBoard.takeFreeCell();
      }
      if (cell != null) {
        cell.placePiece(pieces[nextSlot]);
        pieces[nextSlot].attach(cell, kind, -2);
        pieces[nextSlot].startAnimation(3, -1);
        pieces[nextSlot].direction = 0;
        nextSlot++;
      }
    }
    return lastDeal;
  }

  /**
   * In mode 0, -1 in the table disables the slot. A slot never used may spawn at once; afterwards
   * it needs the listed difference in piecesCleared since its last use. In mode 3 past stage 8 the
   * interval grows by 3 per stage, so subLevel 10 (stage 9) uses the stage 7 value plus 6. Other
   * modes never spawn specials.
   */
  private boolean canSpawnSpecial(int slot) {
    if (mode == 0) {
      if (specialIntervals[levelIndex][subLevel][slot] == -1) {
        return false;
      }
      if (slotLastUsed[slot] != -1) {
        if (piecesCleared - slotLastUsed[slot] >= specialIntervals[levelIndex][subLevel][slot]) {
          return true;
        }
        return false;
      }
    } else if (mode == 1) {
      // Mode 1 stages start at 1, so subLevel - 1 selects the table row. A slot never used passes
      // at once.
      if (slotLastUsed[slot] != -1 && piecesCleared - slotLastUsed[slot] < stageSpecialIntervals[levelIndex][subLevel - 1][slot]) {
        return false;
      }
    } else if (mode == 3) {
      int stage = subLevel - 1;
      int interval;
      if (stage < 8) {
        interval = stageSpecialIntervals[levelIndex][stage][slot];
      } else {
        interval = stageSpecialIntervals[levelIndex][7][slot] + 3 * (stage - 8 + 1);
      }
      if (slotLastUsed[slot] != -1 && piecesCleared - slotLastUsed[slot] < interval) {
        return false;
      }
    } else {
      return false;
    }
    return true;
  }

  /**
   * Reuses the first expired slot, or appends a new one. The arrays hold six entries: while all
   * six are live, the new effect is not shown.
   */
  private static void addEffect(int type, int x, int y, int param, String text) {
    boolean found = false;
    int free = 0;
    for (int i = 0; i < effectCount; i++) {
      if (effectTypes[i] == 0) {
        free = i;
        found = true;
        break;
      }
    }
    if (!found) {
      if (effectCount == effectTypes.length) {
        return;
      }
      free = effectCount;
      effectCount++;
    }

    // Type 1 keeps param (the group colour from scoreMatches). Type 2 stores 0.
    effectTypes[free] = type;
    effectX[free] = x;
    effectY[free] = y;
    switch (type) {
    case 1:
      effectTexts[free] = text;
      effectParam[free] = param;
      effectStartTimes[free] = currentTime;
      break;
    case 2:
      effectTexts[free] = text;
      effectParam[free] = 0;
      effectStartTimes[free] = currentTime;
      return;
    default:
      break;
    }
  }

  /**
   * Unloads the image group that setup loaded for the same layout.
   */
  private void releaseLayoutImages() {
    if (layout == 0) {
      game.unloadGroup(15);
    } else if (layout == 1) {
      game.unloadGroup(17);
    } else if (layout == 2) {
      game.unloadGroup(16);
    } else if (layout == 4) {
      game.unloadGroup(21);
    } else if (layout == 3) {
      game.unloadGroup(18);
    } else if (layout == 5) {
      game.unloadGroup(22);
    } else if (layout == 6) {
      game.unloadGroup(23);
    } else if (layout == 7) {
      game.unloadGroup(-1);
    }
  }

  private void updateBoardTimers() {
    if (playBoard != null) {
      playBoard.updateTimer(true);
    }
    if (secondBoard != null) {
      secondBoard.updateTimer(true);
    }
  }

  public final void resumePlay() {
    resetClocks = true;
    redrawNeeded = true;
    state = 2;
  }

  /**
   * Info steps 11, 12 and 13 lead to the playable steps 1, 2 and 5.
   */
  public final void nextTutorialStep() {
    switch (subMode) {
    case 11:
      setTutorialStep(1);
      break;
    case 12:
      setTutorialStep(2);
      break;
    case 13:
      setTutorialStep(5);
      break;
    default:
      break;
    }
    redrawNeeded = true;
  }

  /**
   * Mode 0 at stage 2 goes back to stage 1. Boards are fully reset before the stage is rebuilt.
   */
  public final void restart() {
    score = 0;
    unlocked = false;
    if (mode == 0 && subLevel == 2) {
      subLevel = 1;
    }
    playBoard.resetAll();
    if (secondBoard != null) {
      secondBoard.resetAll();
    }
    startStage();
  }

  /**
   * Modes 1 and 3 restart from stage 1, and mode 0 from stage 0. Layout 3 loads group 19, the
   * image setup picks for stages up to 0.
   */
  public final void retry() {
    if (mode == 1 || mode == 3) {
      subLevel = 1;
    }
    if (mode == 0) {
      if (layout == 3 && subLevel >= 1) {
        game.loadGroup(19, true);
      }
      subLevel = 0;
    }
    restart();
    invalidate();
  }

  /**
   * Level 14 is the last one. It clears the story progress and moves to state 25. Other levels
   * release this layout's images and set up the next level at stage 0.
   */
  public final void nextLevel() {
    if (levelIndex == 14) {
      game.storyLevel = 0;
      game.saveToStore(GameRecordStore.getSave());
      state = 25;
      game.mode = 1;
      return;
    }
    levelIndex++;
    releaseLayoutImages();
    game.setMode(6, 1, null);
    setup(levelIndex * 100, 0, false);
  }

  /**
   * Fills a band 2 * halfHeight tall around originY with a white edge and then a black edge on
   * each side. Types 0, 3, 4 and 6 use one colour and the rest another.
   */
  private void drawBanner(Graphics g, int halfHeight) {
    int color = 25791;
    if (messageType != 0 && messageType != 3 && messageType != 4 && messageType != 6) {
      color = 12648448;
    }

    g.setColor(color);
    g.fillRect(0, originY - halfHeight, BaseCanvas.SCREEN_WIDTH, halfHeight * 2);

    g.setColor(0xffffff);
    g.drawLine(0, originY - halfHeight - 1, BaseCanvas.SCREEN_WIDTH, originY - halfHeight - 1);
    g.drawLine(0, originY + halfHeight, BaseCanvas.SCREEN_WIDTH, originY + halfHeight);

    g.setColor(0x000000);
    g.drawLine(0, originY - halfHeight - 2, BaseCanvas.SCREEN_WIDTH, originY - halfHeight - 2);
    g.drawLine(0, originY + halfHeight + 1, BaseCanvas.SCREEN_WIDTH, originY + halfHeight + 1);
  }

  /**
   * Draws the banner for the current messageStep. Steps 0 and 6 show a thin line, step 1 opens to
   * half height 6 over 500 ms, steps 2 to 4 show the full band with text, and step 5 closes it
   * again but never below 1.
   */
  private void drawMessageBanner(Graphics g) {
    int halfHeight;
    switch (messageStep) {
    case 0:
    case 6:
      if (messageType != 0 && messageType != 3 && messageType != 4 && messageType != 6) {
        g.setColor(12648448);
      } else {
        g.setColor(25791);
      }
      g.drawLine(0, originY, BaseCanvas.SCREEN_WIDTH, originY);

      g.setColor(0xffffff);
      g.drawLine(0, originY - 1, BaseCanvas.SCREEN_WIDTH, originY - 1);
      g.drawLine(0, originY + 1, BaseCanvas.SCREEN_WIDTH, originY + 1);

      g.setColor(0x000000);
      g.drawLine(0, originY - 2, BaseCanvas.SCREEN_WIDTH, originY - 2);
      g.drawLine(0, originY + 2, BaseCanvas.SCREEN_WIDTH, originY + 2);
      return;
    case 1: {
      int elapsed = (int) (currentTime - messageStepTime);
      if (elapsed > 500)
        elapsed = 500;
      // 250 ms into the opening gives a half height of 250 * 6 / 500 = 3.
      halfHeight = elapsed * 6 / 500;
      break;
    }
    case 2:
    case 3:
    case 4:
      drawBanner(g, 6);
      drawMessage(g);
      return;
    case 5: {
      int elapsed = (int) (currentTime - messageStepTime);
      if (elapsed > 500)
        elapsed = 500;
      halfHeight = 6 - elapsed * 6 / 500;
      if (halfHeight < 1) {
        halfHeight = 1;
      }
      break;
    }
    default:
      return;
    }
    drawBanner(g, halfHeight);
  }

  /**
   * Steps the banner once per call. Returns true only at step 4 for message types 1 and 3, which
   * then stay open; tick's state 33 waits for this. The other types close, and step 6 runs their
   * follow-up.
   */
  private boolean advanceMessage() {
    switch (messageStep) {
    case 0:
      messageStep++;
      messageStepTime = currentTime;
      return false;
    case 1:
      if (currentTime - messageStepTime > 500) {
        messageStep++;
        return false;
      }
      break;
    case 2:
      messageStep++;
      messageStepTime = currentTime;
      if (messageType == 0) {
        GameScreen.playSound(148);
        return false;
      }
      break;
    case 3:
      if (currentTime - messageStepTime > 1000) {
        messageStep++;
        messageStepTime = currentTime;
        return false;
      }
      break;
    case 4:
      if (messageType != 0 && messageType != 2 && messageType != 4 && messageType != 5 && messageType != 6) {
        return true;
      }
      messageStep++;
      return false;
    case 5:
      if (currentTime - messageStepTime > 500) {
        messageStep++;
      }
      redrawNeeded = true;
      return false;
    case 6:
      redrawNeeded = true;
      // Follow-ups of step 6: type 0 starts the stage intro (state 28 on stage 1) or goes straight
      // to filling (32); type 2 records the score; type 4 shows info step 11; type 5 refills time
      // and resumes; type 6 posts event 129.
      if (messageType == 0) {
        if (subLevel == 1) {
          stateTime = currentTime;
          state = 28;
          return false;
        }
        state = 32;
        return false;
      }
      if (messageType == 2) {
        game.recordScore(levelIndex, score);
        game.postEvent(115, 0, null);
        return false;
      }
      if (messageType == 4) {
        setTutorialStep(11);
        return false;
      }
      if (messageType == 5) {
        timeLeft = 1000;
        dirty = true;
        resumeInput();
        return false;
      }
      if (messageType == 6) {
        game.postEvent(129, 0, null);
      }
      break;
    default:
      break;
    }
    return false;
  }

  /**
   * Mode 0 at stage 2 completes the level; from stage 1 the same board grows into stage 2; from
   * stage 0 levels 6 and above complete while lower levels start stage 1 fresh. Modes 1 and 3 move
   * to the next stage on the same board.
   */
  private void completeStage() {
    if (mode == 0) {
      if (subLevel == 2) {
        game.storyLevel = levelIndex + 1;
        // game.unlockedLevel keeps the highest layout completed. layoutUnlocked brings up the extra
        // dialog after the level intro.
        if (game.unlockedLevel < layout) {
          game.unlockedLevel = layout;
          layoutUnlocked = true;
        } else {
          layoutUnlocked = false;
        }
        game.clearSave();
        if (levelIndex < 14) {
          startLevelComplete();
          return;
        }
        startGameComplete();
        return;
      }
      if (subLevel == 1) {
        subLevel++;
        growPieces();
        return;
      }
      if (levelIndex >= 6) {
        if (levelIndex >= 14) {
          game.resetState(false);
          startGameComplete();
        } else {
          game.storyLevel = levelIndex + 1;
          startLevelComplete();
        }
        game.clearSave();
        return;
      }
      piecesCleared = 0;
      subLevel++;
      startStage();
    } else if (mode == 1 || mode == 3) {
      // Mode 3 sets piecesCleared to exactly the threshold just reached, so the next stage counts
      // from there.
      if (mode == 3 && subLevel < 20) {
        piecesCleared = thresholdsB[subLevel - 1];
      }
      scoreBlinking = true;
      subLevel++;
      growPieces();
    }
  }

  /**
   * Chooses the banner text and restarts the banner at step 0. Types 1, 2 and 5 also vibrate.
   */
  private void showMessage(int type) {
    messageType = type;
    messageStep = 0;
    switch (messageType) {
    case 0:
      // Levels 0 to 5 show string 103 with level and stage counted from 1, levels 6 to 9 string
      // 104 counted from 6, levels 10 to 13 string 105 counted from 10, and level 14 string 106
      // alone. Level 7 shows string 104 followed by 2.
      if (levelIndex < 6) {
        message = getText(103) + " " + (levelIndex + 1) + "-" + (subLevel + 1);
        break;
      }
      if (levelIndex >= 10) {
        if (levelIndex >= 14) {
          message = getText(106);
          return;
        }
        message = getText(105) + " " + (levelIndex + 1 - 10);
        return;
      }
      message = getText(104) + " " + (levelIndex + 1 - 6);
      return;
    case 1:
      game.vibrate();
      message = getText(55);
      return;
    case 2:
      game.vibrate();
      message = getText(54);
      return;
    case 3:
      message = getText(56);
      return;
    case 4:
      message = getText(84);
      return;
    case 5:
      game.vibrate();
      // A penalty of 50 reads "-50 " followed by string 61.
      message = "-" + timeoutPenalty[levelIndex] + " " + getText(61);
      return;
    case 6:
      message = getText(118);
      return;
    default:
      break;
    }
  }

  /**
   * Leaves the board. It switches the game to mode 4, releases the layout images, optionally
   * saves, drops both boards and all pieces, stops sound and reloads the groups 0, 14 and the
   * language group.
   */
  public final void exit(boolean save, Object obj) {
    game.replayRequested = false;
    game.setMode(4, 0, obj);
    game.startLoading(15);
    game.resetView();
    releaseLayoutImages();
    if (save) {
      game.saveLevel();
    }
    if (playBoard != null) {
      playBoard.release();
    }
    playBoard = null;

    if (secondBoard != null) {
      secondBoard.release();
    }
    secondBoard = null;

    if (pieces != null) {
      for (int i = 0; i < pieces.length; i++) {
        pieces[i] = null;
      }
    }
    pieces = null;
    groupPieces = null;

    System.gc();

    GameScreen.stopSound();

    game.unloadGroup(24);
    game.unloadGroup(25);
    game.unloadGroup(0);
    game.loadGroup(0, false);
    game.loadGroup(14, false);
    game.loadGroup(9 + GameScreen.gameData.languageIndex, false);
  }

  /**
   * Decodes levelCode as level * 100 + stage, so 302 gives level 3 and stage 2. It loads the
   * images for the layout and creates the boards at the screen centre. Mode 0 looks the layout up
   * per level, and other modes use the level index as the layout.
   */
  public final void setup(int levelCode, int mode, boolean reload) {
    this.mode = mode;
    levelIndex = levelCode / 100;
    subLevel = levelCode % 100;
    score = 0;
    unlocked = true;
    if (mode == 0) {
      layout = levelLayouts[levelIndex];
    } else {
      layout = levelIndex;
    }
    int offset = 0;
    // A reload shifts the loading id by 54 and also loads groups 24, 25 and 0.
    if (reload) {
      offset = 54;
    }
    if (layout == 0) {
      game.startLoading(7 + offset);
      game.loadGroup(15, false);
    } else if (layout == 1) {
      game.startLoading(7 + offset);
      game.loadGroup(17, false);
    } else if (layout == 2) {
      game.startLoading(7 + offset);
      game.loadGroup(16, false);
    } else if (layout == 4) {
      game.startLoading(7 + offset);
      game.loadGroup(21, false);
    } else if (layout == 3) {
      // Both branches add one, so the theme is always 11 plus the offset. Only the image differs:
      // 19 for stages up to 0 except on level 10, otherwise 20.
      int theme = 10 + offset;
      int image;
      if (subLevel <= 0 && levelIndex != 10) {
        theme++;
        image = 19;
      } else {
        image = 20;
        theme++;
      }
      game.startLoading(theme);
      game.loadGroup(18, false);
      game.loadGroup(image, false);
    } else if (layout == 5) {
      game.startLoading(7 + offset);
      game.loadGroup(22, false);
    } else if (layout == 6) {
      game.startLoading(13 + offset);
      game.loadGroup(23, false);
    } else if (layout == 7) {
      game.startLoading(offset);
      game.loadGroup(-1, false);
    }
    if (reload) {
      game.loadGroup(24, false);
      game.loadGroup(25, false);
      game.loadGroup(0, false);
    }
    playBoard = new Unit(this, layout);
    originX = BaseCanvas.SCREEN_WIDTH >> 1;
    originY = BaseCanvas.SCREEN_HEIGHT >> 1;
    playBoard.setPosition(originX, originY);
    // Layout 6 adds a second board of kind 8. Each board's owner points at the other.
    if (layout == 6) {
      secondBoard = new Unit(this, 8);
      secondBoard.setPosition(originX, originY);
      playBoard.owner = secondBoard;
      secondBoard.owner = playBoard;
      return;
    }
    secondBoard = null;
  }

  /**
   * Handles key presses (type 0). The menu key posts event 110 in addition to the state handling.
   * In play states a turn sets inputConsumed and restarts the idle clock, so tick's state 4
   * returns to input instead of scoring.
   */
  public final void handleKey(int type, int key) {
    switch (type) {
    case 0: {
      int command = game.getGameAction(key);
      if (key == BaseCanvas.KEY_MENU) {
        game.postEvent(110, 0, null);
      }
      boolean rotated = false;
      switch (state) {
      case 1:
      case 2:
      case 4:
        // While a tutorial demo runs, the keys are ignored.
        if (mode == 4 && demoActive) {
          break;
        }
        // The '2' and '8' keys turn only the second board.
        if (key == BaseCanvas.KEY_LEFT || key == Canvas.KEY_NUM4 || key == Canvas.KEY_NUM1 || key == Canvas.KEY_NUM7) {
          rotated = true;
          if (mode == 4) {
            if (subMode == 1)
              showHelp = false;
            if (subMode == 2)
              showHelp = false;
            if (subMode == 4 && tryCount <= 2)
              tryCount++;
          }
          playBoard.decrementStep();
          break;
        }
        if (key == BaseCanvas.KEY_RIGHT || key == Canvas.KEY_NUM6 || key == Canvas.KEY_NUM3 || key == Canvas.KEY_NUM9) {
          rotated = true;
          if (mode == 4) {
            if (subMode == 1)
              showHelp = false;
            if (subMode == 2 && tryCount <= 1)
              tryCount++;
            if (subMode == 4)
              showHelp = false;
          }
          playBoard.incrementStep();
          break;
        }
        if (key == BaseCanvas.KEY_UP || key == Canvas.KEY_NUM2) {
          if (secondBoard != null) {
            rotated = true;
            secondBoard.decrementStep();
          }
          break;
        }
        if ((key == BaseCanvas.KEY_DOWN || key == Canvas.KEY_NUM8) && secondBoard != null) {
          rotated = true;
          secondBoard.incrementStep();
        }
        break;
      // State 20 resumes play from any key and waits for the next cascade check.
      case 20:
        resetClocks = true;
        state = 2;
        stateTime = -2;
        break;
      case 24:
        // After a game over, FIRE restarts only in mode 0.
        if (command == Canvas.FIRE) {
          if (mode != 0) {
            break;
          }
          restart();
        }
        break;
      case 25:
        if (command == Canvas.FIRE) {
          game.postEvent(113, 0, null);
        }
        break;
      case 33:
        // FIRE is taken only after the sequence has ended. A level below 6 that unlocked a layout
        // shows the unlock dialog (state 35; event 124 on level 0) before nextLevel.
        if (command == Canvas.FIRE && introStep == 9) {
          redrawNeeded = true;
          if (levelIndex < 6 && layoutUnlocked) {
            state = 35;
            if (levelIndex == 0) {
              game.postEvent(124, 0, null);
              break;
            }
            game.postEvent(117, 0, null);
            break;
          }
          nextLevel();
        }
        break;
      default:
        break;
      }
      if (rotated) {
        inputConsumed = true;
        pendingAutoDrop = false;
        lastInputTime = currentTime;
      }
      break;
    }
    default:
      break;
    }
  }

  /**
   * Returns true when the tutorial step took over this tick. In steps 1, 2 and 4 the board is
   * turned automatically while demoActive is set, one turn per 500 ms (1000 ms for the first turn).
   * Once the demo has scored (stepScored), the step resumes or moves on.
   */
  private boolean updateTutorial() {
    // changed is set only when a scored step moves on, so the play switch in tick is skipped for
    // that frame.
    boolean changed = false;
    switch (subMode) {
    case 0:
      advanceMessage();
      return true;

    // Step 1 demo: one automatic back turn after 1000 ms, then wait for the score. The arrow
    // toggles between two blink phases every 200 ms.
    case 1:
      if (demoActive) {
        if (tryCount == 0) {
          if (currentTime - tutorialStepTime > 1000) {
            playBoard.decrementStep();
            showHelp = false;
            tryCount = 1;
            tutorialStepTime = currentTime;
          }
        } else if (stepScored) {
          resumeTutorial();
        }
      } else if (stepScored) {
        setTutorialStep(12);
        changed = true;
      }
      if (currentTime - tutorialBlinkTime > 200) {
        blinkPhase ^= 1;
        tutorialBlinkTime = currentTime;
      }
      return changed;

    case 2:
      if (demoActive) {
        int maxTime = 500;
        if (tryCount == 0) {
          maxTime = 1000;
        }
        // Two forward turns, the first after 1000 ms and the second after 500 ms.
        if (tryCount <= 1) {
          if (currentTime - tutorialStepTime > maxTime) {
            playBoard.incrementStep();
            tryCount++;
            tutorialStepTime = currentTime;
          }
        } else if (stepScored) {
          resumeTutorial();
        }
      } else if (stepScored) {
        setTutorialStep(4);
        changed = true;
      }
      // Phases 0 to 3 give each of the two arrows a pressed frame. After a wrap the cycle restarts
      // at tryCount * 2, so with tryCount 1 it starts at 2 and the first arrow no longer blinks.
      if (currentTime - tutorialBlinkTime > 200) {
        blinkPhase++;
        if (blinkPhase >= 4) {
          blinkPhase = tryCount << 1;
        }
        tutorialBlinkTime = currentTime;
        return changed;
      }
      return changed;

    case 4:
      if (demoActive) {
        int maxTime = 500;
        if (tryCount == 0) {
          maxTime = 1000;
        }
        // Step 4 runs three back turns and cycles through six phases, one pair per arrow.
        if (tryCount <= 2) {
          if (currentTime - tutorialStepTime > maxTime) {
            playBoard.decrementStep();
            tryCount++;
            tutorialStepTime = currentTime;
          }
        } else if (stepScored) {
          resumeTutorial();
        }
      } else if (stepScored) {
        setTutorialStep(13);
        changed = true;
      }
      if (currentTime - tutorialBlinkTime > 200) {
        blinkPhase++;
        if (blinkPhase >= 6) {
          blinkPhase = tryCount << 1;
        }
        tutorialBlinkTime = currentTime;
        return changed;
      }
      return changed;

    case 5:
      if (demoActive) {
        if (!stepScored) {
          // The demo turns once per even tryCount after 1000 ms. tick raises tryCount after each
          // scored pass, up to five.
          if (tryCount % 2 == 0 && currentTime - tutorialStepTime > 1000) {
            playBoard.decrementStep();
            state = 1;
            tryCount++;
          }
          break;
        }
        demoActive = false;
        redrawNeeded = true;
        game.postEvent(113, 0, new Integer(2));
        subMode = 6;
        return true;
      }
      // Played step 5: clearing exactly four pieces finishes the tutorial and marks the story
      // intro as seen. Any other result shows the demo again.
      if (stepScored) {
        if (piecesCleared == 4) {
          game.storyIntroSeen = true;
          game.postEvent(121, 0, null);
          return true;
        }
        setTutorialStep(10);
        return true;
      }
      break;

    case 10:
      if (currentTime - tutorialBlinkTime > 500) {
        demoActive = true;
        setTutorialStep(savedMode);
        tutorialStepTime = currentTime;
        return true;
      }
      // Blinks every 200 ms. After 500 ms it returns to the saved step with demoActive set.
      blinkPhase = (int) ((currentTime - tutorialBlinkTime) / 200 % 2);
      return true;

    default:
      break;
    }
    return false;
  }

  /**
   * Sets up a tutorial step: builds its fixed board in state 1, or shows its banner or event. The
   * new step number is stored last.
   */
  private void setTutorialStep(int subMode) {
    inputConsumed = false;
    tryCount = 0;
    switch (subMode) {
    case 0:
      showMessage(4);
      break;
    case 1: {
      showHelp = true;
      playBoard.resetAll();
      playBoard.resetSteps();
      playBoard.clearLinks();
      blinkPhase = 0;
      tutorialBlinkTime = currentTime;
      pieces = new Unit[3];
      pieces[0] = new Unit(this);
      Unit cell = playBoard.getCell(3);
      pieces[0].attach(cell, 0, 0);
      pieces[0].startAnimation(3, -1);
      cell.placePiece(pieces[0]);
      pieces[1] = new Unit(this);
      Unit cell2 = playBoard.getCell(10);
      pieces[1].attach(cell2, 0, 0);
      pieces[1].startAnimation(3, -1);
      cell2.placePiece(pieces[1]);
      pieces[2] = new Unit(this);
      Unit cell3 = playBoard.getCell(12);
      pieces[2].attach(cell3, 0, 0);
      pieces[2].startAnimation(3, -1);
      cell3.placePiece(pieces[2]);
      state = 1;
      stepScored = false;
      stateTime = -2;
      chainActive = false;
      break;
    }
    case 2:
      showHelp = true;
      playBoard.resetForNewPhase();
      playBoard.resetSteps();
      playBoard.clearLinks();
      blinkPhase = 0;
      tutorialBlinkTime = currentTime;
      pieces = new Unit[5];
      for (int i = 0; i < 5; i++) {
        pieces[i] = new Unit(this);
        Unit cell = playBoard.getCell(tutorialCellsA[i]);
        pieces[i].attach(cell, 0, tutorialColorsA[i]);
        pieces[i].startAnimation(3, -1);
        cell.placePiece(pieces[i]);
      }
      state = 1;
      stepScored = false;
      chainActive = false;
      break;
    case 4:
      showHelp = true;
      playBoard.resetAll();
      playBoard.resetSteps();
      playBoard.clearLinks();
      pieces = new Unit[8];
      for (int i = 0; i < 8; i++) {
        pieces[i] = new Unit(this);
        Unit cell = playBoard.getCell(tutorialCellsB[i]);
        pieces[i].attach(cell, 0, tutorialColorsB[i]);
        pieces[i].startAnimation(3, -1);
        cell.placePiece(pieces[i]);
      }
      piecesCleared = 0;
      state = 1;
      stepScored = false;
      chainActive = false;
      break;
    case 5:
      playBoard.resetAll();
      playBoard.resetSteps();
      playBoard.clearLinks();
      piecesCleared = 0;
      pieces = new Unit[4];
      for (int i = 0; i < 4; i++) {
        pieces[i] = new Unit(this);
        Unit cell = playBoard.getCell(tutorialCellsC[i]);
        pieces[i].attach(cell, 0, tutorialColorsC[i]);
        pieces[i].startAnimation(3, -1);
        cell.placePiece(pieces[i]);
      }
      state = 1;
      stepScored = false;
      chainActive = false;
      tutorialStepTime = currentTime;
      break;
    case 10:
      demoActive = true;
      // this.subMode still holds the step being left, since the assignment comes at the end. Step
      // 10 returns to it after the demo blink.
      savedMode = this.subMode;
      tutorialBlinkTime = currentTime;
      blinkPhase = 0;
      break;
    case 11:
      game.postEvent(122, 0, null);
      break;
    case 12:
      game.postEvent(122, 1, null);
      break;
    case 13:
      game.postEvent(122, 2, null);
      break;
    default:
      break;
    }
    this.subMode = subMode;
  }

  /**
   * Adds every unvisited, on-board kind 0 piece of the colour to the current group and marks it
   * visited. A piece that is not already clearing starts its clear animation and sets scoredFlag.
   */
  public final void collectColor(int color) {
    for (int i = 0; i < pieces.length; i++) {
      if (pieces[i].moved
          || !(pieces[i].kind == 0 && pieces[i].stepCount == color)
          || pieces[i].direction == 2) {
        continue;
      }

      addToGroup(pieces[i]);
      if (pieces[i].direction != 1) {
        scoredFlag = true;
        pieces[i].startAnimation(5, 0);
        pieces[i].direction = 1;
      }

      pieces[i].moved = true;
    }
  }

  /**
   * Has no bound check. Each call during game.loadLevel takes the next piece.
   */
  public final Unit nextPiece() {
    return pieces[nextIndex++];
  }

  /**
   * Places every free piece on a random free cell. Plain pieces use a few distinct colours chosen
   * up front, and at most one special is placed per call. The counts argument is not read here.
   */
  private void placeFreePieces(int counts[]) {
    int freeCount = 0;
    boolean specialPlaced = false;
    for (int i = 0; i < pieces.length; i++) {
      if (pieces[i].direction == 2) {
        freeCount++;
      }
    }
    // pickCount is 1 by default and 2 with two colours or fewer. Between 4 and 6 free pieces it is
    // 2, and from 7 it is 3. With 5 colours and 8 free pieces, three distinct colours are drawn.
    int colors = colorCount(subLevel);
    int pickCount = 1;
    if (colors <= 2) {
      pickCount = 2;
    }
    if (freeCount >= 4 && freeCount <= 6) {
      pickCount = 2;
    } else if (freeCount >= 7) {
      pickCount = 3;
    }
    // choose distinct colours for the pieces to be added
    int picked = 0;
    int[] chosen = new int[pickCount];
    while (picked < pickCount) {
      while (true) {
        int j = 0;
        chosen[picked] = GameScreen.randomInt(colors);
        boolean duplicate = false;
        for (; j < picked; j++) {
          if (chosen[picked] == chosen[j]) {
            duplicate = true;
            break;
          }
        }
        if (!duplicate) {
          picked++;
          break;
        }
      }
    }
    for (int i = 0; i < pieces.length; i++) {
      if (pieces[i].direction == 2) {
        int tries = 0;
        boolean force = false;
        int kind;
        Unit cell;
        int color;
        do {
          if (++tries >= 10) {
            force = true;
          }
          kind = 0;
          cell = playBoard.pickRandomFree();
          color = 0;
          // Mode 0 reads the allowed special kinds from its table per level and stage index. Other
          // modes allow all four bits.
          int mask;
          if (mode == 0) {
            mask = specialMasks[levelIndex][stageIndex()];
          } else {
            mask = 15;
          }
          int[] options = new int[4];
          int optionCount = 0;
          if (mask != 0 && !specialPlaced) {
            // A special is offered only while no slot holds a live one. Each allowed bit must also
            // pass canSpawnSpecial.
            boolean noneActive = true;
            for (int j = 0; j < 4; j++) {
              if (activeSlots[j] != -1) {
                noneActive = false;
                break;
              }
            }
            if (noneActive) {
              if ((mask & 1) != 0 && canSpawnSpecial(0)) {
                optionCount = 0 + 1;
                options[0] = 1;
              }
              if ((mask & 2) != 0 && canSpawnSpecial(1)) {
                options[optionCount] = 2;
                optionCount++;
              }
              if ((mask & 4) != 0 && canSpawnSpecial(2)) {
                options[optionCount] = 4;
                optionCount++;
              }
              if ((mask & 8) != 0 && canSpawnSpecial(3)) {
                options[optionCount] = 8;
                optionCount++;
              }
            }
          }
          if (optionCount != 0 && GameScreen.randomInt(100) < 100) {
            int special = options[GameScreen.randomInt(optionCount)];
            // Kind 1 has no colour (-1) and kind 8 uses -2. Kinds 2 and 4 take a colour like plain
            // pieces: from the chosen set, or any colour once the placement is forced.
            if (special == 1) {
              kind = 1;
              color = -1;
            } else if (special == 2) {
              if (!force) {
                color = chosen[GameScreen.randomInt(chosen.length)];
              } else {
                color = GameScreen.randomInt(colors);
              }
              kind = 2;
            } else if (special == 8) {
              color = -2;
              kind = 8;
            } else if (special == 4) {
              if (!force) {
                color = chosen[GameScreen.randomInt(chosen.length)];
              } else {
                color = GameScreen.randomInt(colors);
              }
              kind = 4;
            }
          } else {
            if (!force) {
              color = chosen[GameScreen.randomInt(chosen.length)];
            } else {
              color = GameScreen.randomInt(colors);
            }
            kind = 0;
          }
        } while (!tryPlace(cell, pieces[i], color, kind, force));
        if (kind != 0) {
          specialPlaced = true;
          // The first placed special whose kind equals 1 shifted by the level's required-hint
          // index queues the hint shown by tick.
          if (mode == 0 && requiredHints[levelIndex][subLevel] > -1 && !hintShown
              && kind == 1 << requiredHints[levelIndex][subLevel]) {
            hintShown = true;
            pendingHint = true;
          }
          // Registers the special in its slot. Kinds 2, 4 and 8 start inactive, and kind 4 gets
          // three phases.
          if (kind == 2) {
            activeSlots[1] = i;
            pieces[i].active = false;
          } else if (kind == 4) {
            activeSlots[2] = i;
            pieces[i].phaseCount = 3;
            pieces[i].active = false;
          } else if (kind == 1) {
            activeSlots[0] = i;
          } else if (kind == 8) {
            activeSlots[3] = i;
            pieces[i].active = false;
          }
        }
      }
    }
  }

  /**
   * Row 0 moves pieces at lane 1 after the lane offset, but only when a piece touches a kind 4
   * cell at lane 1 or any kind 5 cell. Other rows set or clear flag on pieces at lane 2. Lanes
   * wrap by a single subtraction, so lane must be below phaseCount.
   */
  public final void rotatePieces(int col, int lane, int row, int direction) {
    if (row == 0) {
      boolean attached = false;
      for (int i = 0; i < pieces.length; i++) {
        int pieceLane = pieces[i].contTarget.laneIndex;
        int cellKind = pieces[i].contTarget.kind;
        if (cellKind == 4) {
          pieceLane += lane;
          if (pieceLane >= playBoard.phaseCount) {
            pieceLane -= playBoard.phaseCount;
          }
          if (pieceLane == 1) {
            pieces[i].busy = true;
            resolveAgain = true;
            attached = true;
            break;
          }
        } else if (cellKind == 5) {
          attached = true;
          pieces[i].busy = true;
          resolveAgain = true;
          break;
        }
      }

      if (attached) {
        for (int i = 0; i < pieces.length; i++) {
          int pieceLane = pieces[i].contTarget.laneIndex;
          pieceLane += lane;
          int cellKind = pieces[i].contTarget.kind;

          if (pieceLane >= playBoard.phaseCount) {
            pieceLane -= playBoard.phaseCount;
          }
          if (pieceLane == 1) {
            // The turn direction and the cell kind choose between moveToAt and moveTo for each
            // piece at lane 1.
            if (direction == 2 && cellKind == 2 || direction == 1 && cellKind == 1) {
              pieces[i].contTarget.moveToAt(col, lane, row);
            }
            if (direction == 2 && cellKind == 1 || direction == 1 && cellKind == 2) {
              pieces[i].contTarget.moveTo(col, lane, row);
            }
          }
        }
      }
      return;
    }
    for (int i = 0; i < pieces.length; i++) {
      int pieceLane = pieces[i].contTarget.laneIndex;
      pieceLane += lane;
      int cellKind = pieces[i].contTarget.kind;

      if (pieceLane >= playBoard.phaseCount) {
        pieceLane -= playBoard.phaseCount;
      }
      if (pieceLane == 2) {
        if (direction == 2 && cellKind == 2 || direction == 1 && cellKind == 1) {
          pieces[i].flag = true;
        } else {
          pieces[i].flag = false;
        }
      }
    }
  }

  /**
   * Advances every piece one slide step and returns true once all are at rest. With instant set,
   * callers loop until true to settle at once. With planOnly set, it only marks where pieces would
   * go and then clears those marks, moving nothing.
   */
  public final boolean resolveAll(boolean instant, boolean planOnly) {
    boolean settled = true;
    int[] order = new int[pieces.length];
    for (int i = 0; i < pieces.length; i++) {
      order[i] = i;
    }
    // lower pieces move first
    for (int i = 0; i < order.length - 1; i++) {
      // Bubble sort on y only swaps pairs of pieces that are both on the board.
      for (int j = 0; j < order.length - 1 - i; j++) {
        if (pieces[order[j]].direction != 2 && pieces[order[j + 1]].direction != 2
            && pieces[order[j]].contTarget.getY(true) < pieces[order[j + 1]].contTarget.getY(true)) {
          int temp = order[j];
          order[j] = order[j + 1];
          order[j + 1] = temp;
        }
      }
    }
    for (int i = 0; i < pieces.length; i++) {
      int index = order[i];
      if (pieces[index].needsRedraw) {
        if (resolveAgain) {
          continue;
        }
        pieces[index].needsRedraw = false;
      }
      Unit piece = pieces[index];
      if (piece.direction != 2 && piece.moveMode == 0) {
        // owner is reused to hold the cell the piece will move to. moveMode 2 means a move was
        // found for this pass.
        if ((piece.owner = piece.contTarget.findContinuation()) != null) {
          if (planOnly) {
            if (piece.owner.position != 2) {
              if (piece.owner.position == 3) {
                piece.marked = false;
              }
            } else {
              piece.marked = true;
            }
            piece.moveMode = 2;
          } else {
            piece.marked = false;
            piece.moveMode = 2;
          }
        } else {
          piece.marked = false;
          if (planOnly) {
            piece.moveMode = 0;
          }
        }
      }
      // moveMode 1 is a slide in progress. When slideState returns 0 the slide has ended: a kind 2
      // special becomes active, and i-- examines the same piece again so it can continue in this
      // pass.
      if (!planOnly && piece.moveMode == 1) {
        if (piece.slideState(instant) == 0) {
          if (piece.kind == 2) {
            piece.active = true;
          }
          i--;
        } else {
          settled = false;
        }
      }
    }
    // Plan pass: removes the markers set on target cells (position 2 to -1, 3 to 0) and on the
    // current cell, and resets moveMode.
    if (planOnly) {
      for (int i = 0; i < pieces.length; i++) {
        Unit piece = pieces[order[i]];
        if (piece.direction != 2 && piece.moveMode == 2) {
          if (piece.owner != null) {
            if (piece.owner.position != 2) {
              if (piece.owner.position == 3) {
                piece.owner.position = 0;
              }
            } else {
              piece.owner.position = -1;
            }
          }
          piece.contTarget.position = 0;
          piece.moveMode = 0;
        }
      }
    } else {
      boolean moved = false;
      for (int i = 0; i < pieces.length; i++) {
        Unit piece = pieces[order[i]];
        // Found moves are applied here: the piece leaves its cell, is placed on the target and
        // starts sliding.
        if (piece.moveMode == 2) {
          settled = false;
          piece.contTarget.removePiece(piece);
          piece.owner.placePiece(piece);
          piece.beginSlide(piece.owner);
          piece.moveMode = 1;
          moved = true;
        } else if (piece.moveMode == 0 && piece.busy) {
          piece.busy = false;
        }
      }
      // Outside mode 2 matches are refreshed after each move, so groups show while pieces are
      // still sliding.
      if (moved && mode != 2) {
        findMatches(false);
      }
      // A turn of the board forces one extra unsettled result, so tick's state 2 runs resolveAll
      // again before scoring.
      if (settled && resolveAgain) {
        resolveAgain = false;
        return false;
      }
    }
    return settled;
  }

  /**
   * Coloured top and bottom strips with string 101 at the top. Step 5 centres string 93 followed
   * by four 10-pixel icons, so the width is the text, a 3-pixel gap and 40. Other steps show
   * string 102.
   */
  private void drawTutorialBars(Graphics g) {
    g.setColor(25791);
    g.fillRect(0, 0, BaseCanvas.SCREEN_WIDTH, 17);
    g.fillRect(0, BaseCanvas.SCREEN_HEIGHT - 17, BaseCanvas.SCREEN_WIDTH, 17);

    GameMedia f = game.getFont(1);

    f.selectFontFrame(3);
    f.drawString(g, getText(101), BaseCanvas.SCREEN_WIDTH >> 1, 8, Graphics.VCENTER | Graphics.HCENTER);
    if (subMode == 5) {
      int y = BaseCanvas.SCREEN_HEIGHT - 8;
      String text = getText(93);
      GameMedia m = getSprite(120);
      m.setFrame(1);

      int width = f.measureWidth(text) + 3 + 40;
      int x = BaseCanvas.SCREEN_WIDTH - width >> 1;
      f.drawString(g, text, x, y, Graphics.VCENTER | Graphics.LEFT);

      x += f.measureWidth(text) + 3;
      for (int z = 0; z < 4; z++) {
        m.drawRegionAnchored(g, x, y, 40, 0, 10, 10, Graphics.VCENTER | Graphics.LEFT);
        x += 10;
      }
    } else {
      f.drawString(g, getText(102), BaseCanvas.SCREEN_WIDTH >> 1, BaseCanvas.SCREEN_HEIGHT - 8, Graphics.VCENTER | Graphics.HCENTER);
    }
  }

  /**
   * Bottom hint strip: a formatted line, an arrow icon and a second string, centred as one row.
   * Step 2 flips the arrow.
   */
  private void drawTutorialHint(Graphics g) {
    int y = BaseCanvas.SCREEN_HEIGHT - 12;
    g.setColor(2766151);
    g.fillRect(0, y, BaseCanvas.SCREEN_WIDTH, 12);

    GameMedia f = game.getFont(1);

    f.selectFontFrame(3);
    String text;
    String text2;

    if (subMode == 1 || subMode == 12) {
      text = game.getStringTable(GameScreen.getBaseSlot())
          .format(57, new String[] { "" });
      text2 = getText(90);
      GameMedia m = getSprite(141);

      int width = f.measureWidth(text) + 3 + m.frameWidth + 3 + f.measureWidth(text2);
      int x = BaseCanvas.SCREEN_WIDTH - width >> 1;
      f.drawString(g, text, x, y + 2, Graphics.TOP | Graphics.LEFT);
      x += f.measureWidth(text) + 3;
      m.drawAligned(g, x, y, Graphics.TOP | Graphics.LEFT);
      f.drawString(g, text2, x + (m.frameWidth + 3), y + 2, Graphics.TOP | Graphics.LEFT);
    } else if (subMode == 2) {
      text = game.getStringTable(GameScreen.getBaseSlot()).format(
          57, new String[] { " " + getText(92) });
      text2 = getText(91);
      GameMedia m = getSprite(141);
      m.setFlipState(1);

      int width = f.measureWidth(text) + 3 + m.frameWidth + 3 + f.measureWidth(text2);
      int x = BaseCanvas.SCREEN_WIDTH - width >> 1;
      f.drawString(g, text, x, y + 2, Graphics.TOP | Graphics.LEFT);
      x += f.measureWidth(text) + 3;
      m.drawAligned(g, x, y, Graphics.TOP | Graphics.LEFT);
      f.drawString(g, text2, x + (m.frameWidth + 3), y + 2, Graphics.TOP | Graphics.LEFT);
    } else if (subMode == 4 || subMode == 13) {
      text = game
          .getStringTable(GameScreen.getBaseSlot()).format(
              57, new String[] { " " + getText(94) });
      text2 = getText(90);
      GameMedia m = getSprite(141);

      int width = f.measureWidth(text) + 3 + m.frameWidth + 3 + f.measureWidth(text2);
      int x = BaseCanvas.SCREEN_WIDTH - width >> 1;
      f.drawString(g, text, x, y + 2, Graphics.TOP | Graphics.LEFT);
      x += f.measureWidth(text) + 3;
      m.drawAligned(g, x, y, Graphics.TOP | Graphics.LEFT);
      f.drawString(g, text2, x + (m.frameWidth + 3), y + 2, Graphics.TOP | Graphics.LEFT);
    }
  }

  /**
   * Draws a frame. The static frame is drawn only when redrawNeeded is set. Boards, pieces, cell
   * effects, the special animation, floating texts, banners, the state 33 fades and tutorial
   * overlays are drawn every frame, followed by the timer bar and the bottom score or time line.
   */
  public final void paint(Graphics g) {
    Graphics backGraphics = null;
    Graphics barGraphics = null;
    boolean rebuild = false;
    if (bufferWidth == -1) {
      initBarSizes();
    }
    if (redrawNeeded) {
      dirty = true;
      // On rebuild the frame parts are also drawn into two offscreen images. backImage is the
      // 90x14 strip at the screen bottom, and barImage is the timer bar background. Offsets such
      // as -(SCREEN_HEIGHT - 14) map screen rows to image rows.
      if (needsRebuild) {
        needsRebuild = false;
        if (backImage == null) {
          backImage = Image.createImage(90, 14);
        }
        if (barImage == null) {
          barImage = Image.createImage(bufferWidth, getSprite(134).frameHeight);
        }
        rebuild = true;
        backGraphics = backImage.getGraphics();
        barGraphics = barImage.getGraphics();
      }
      int barX = BaseCanvas.SCREEN_WIDTH - bufferWidth >> 1;
      GameMedia background = getSprite(13);
      background.drawTiled(g, 0, originY - (background.frameHeight >> 1), BaseCanvas.SCREEN_WIDTH, background.frameHeight);
      if (rebuild) {
        background.drawTiled(backGraphics, 0, originY - (background.frameHeight >> 1) - (BaseCanvas.SCREEN_HEIGHT - 14), 90,
            background.frameHeight);
        background.drawTiled(barGraphics, -barX, originY - (background.frameHeight >> 1) - 2, 90, background.frameHeight);
      }
      // The decorative frame is 160 by 180 pixels, centred on the screen.
      int left = BaseCanvas.SCREEN_WIDTH - 160 >> 1;
      int top = BaseCanvas.SCREEN_HEIGHT - 180 >> 1;
      GameMedia topFrame = getSprite(99);
      topFrame.drawImage(g, left, top);
      if (rebuild) {
        topFrame.drawImage(barGraphics, left - barX, top - 2);
      }
      int y = top + topFrame.frameHeight;
      getSprite(101).drawImage(g, left, y);
      GameMedia rightFrame = getSprite(102);
      rightFrame.drawAligned(g, left + 160, y, Graphics.TOP | Graphics.RIGHT);
      int bottomY = y + rightFrame.frameHeight;
      GameMedia bottomFrame = getSprite(100);
      bottomFrame.drawImage(g, left, bottomY);
      if (rebuild) {
        bottomFrame.drawImage(backGraphics, left, bottomY - (BaseCanvas.SCREEN_HEIGHT - 14));
      }
      redrawNeeded = false;
    }
    GameMedia hub = getSprite(98);
    hub.setFlipState(0);
    hub.drawAligned(g, originX, originY, Graphics.VCENTER | Graphics.RIGHT);
    if (rebuild) {
      hub.drawAligned(backGraphics, originX, originY - (BaseCanvas.SCREEN_HEIGHT - 14), Graphics.VCENTER | Graphics.RIGHT);
    }
    hub.setFlipState(1);
    hub.drawAligned(g, originX, originY, Graphics.VCENTER | Graphics.LEFT);
    if (rebuild) {
      hub.drawAligned(backGraphics, originX, originY - (BaseCanvas.SCREEN_HEIGHT - 14), Graphics.VCENTER | Graphics.LEFT);
    }
    if (state != 33) {
      g.drawImage(backImage, 0, BaseCanvas.SCREEN_HEIGHT - backImage.getHeight(), Graphics.TOP | Graphics.LEFT);
    }
    // The board state 2 on either board makes pieces draw with false.
    boolean boardsBusy = playBoard.state == 2;
    if (playBoard != null) {
      playBoard.paint(g);
    }
    if (secondBoard != null) {
      boardsBusy |= secondBoard.state == 2;
      secondBoard.paint(g);
    }
    if (state != 30 && state != 31 && state != 32 && pieces != null) {
      for (int i = 0; i < pieces.length; i++) {
        pieces[i].paintWithMode(g, !boardsBusy);
      }
    }
    Unit[] cells = playBoard.units;
    for (int i = 0; i < cells.length; i++) {
      cells[i].drawEffects(g);
    }
    if (secondBoard != null) {
      Unit[] cells2 = secondBoard.units;
      for (int i = 0; i < cells2.length; i++) {
        cells2[i].drawEffects(g);
      }
    }
    if (animActive) {
      switch (animStep) {
      case 1:
        getSprite(127).drawRegionAnchored(g, animX, animY, 0, 0, 20, 20, Graphics.VCENTER | Graphics.HCENTER);
        break;
      case 2:
        getSprite(127).drawRegionAnchored(g, animX, animY, 20, 0, 20, 20, Graphics.VCENTER | Graphics.HCENTER);
        break;
      case 3:
        g.setColor(16777215);
        g.fillRect(0, animY - 2, BaseCanvas.SCREEN_WIDTH, 5);
        g.setColor(16776960);
        g.drawLine(0, animY - 2 - 1, BaseCanvas.SCREEN_WIDTH, animY - 2 - 1);
        g.drawLine(0, animY + 2 + 1, BaseCanvas.SCREEN_WIDTH, animY + 2 + 1);
        redrawNeeded = true;
        break;
      case 4:
        g.setColor(16777215);
        g.drawLine(0, animY, BaseCanvas.SCREEN_WIDTH, animY);
        g.setColor(16776960);
        g.drawLine(0, animY - 1, BaseCanvas.SCREEN_WIDTH, animY - 1);
        g.drawLine(0, animY + 1, BaseCanvas.SCREEN_WIDTH, animY + 1);
        break;
      case 5:
        g.setColor(16777215);
        g.fillRect(0, 0, BaseCanvas.SCREEN_WIDTH, BaseCanvas.SCREEN_HEIGHT);
        redrawNeeded = true;
        break;
      case 6:
        getSprite(127).drawRegionAnchored(g, animX, animY, 40, 0, 20, 20, Graphics.VCENTER | Graphics.HCENTER);
        break;
      case 7:
        getSprite(127).drawRegionAnchored(g, animX, animY, 20, 0, 20, 20, Graphics.VCENTER | Graphics.HCENTER);
        break;
      case 8:
        getSprite(127).drawRegionAnchored(g, animX, animY, 0, 0, 20, 20, Graphics.VCENTER | Graphics.HCENTER);
        break;
      default:
        break;
      }
    }
    for (int i = 0; i < effectCount; i++) {
      switch (effectTypes[i]) {
      case 1: {
        int x = effectX[i];
        // The cast gives a negative time, so the text rises: 500 ms after the start a type 1 text
        // is 20 * -500 / 1000 = 10 pixels up. Type 2 rises twice as fast.
        int y = effectY[i] + 20 * (int) (effectStartTimes[i] - currentTime) / 1000;
        String text = effectTexts[i];
        game.getFont(130).drawString(g, text, x, y, Graphics.VCENTER | Graphics.HCENTER);
        break;
      }
      case 2: {
        int x = effectX[i];
        int y = effectY[i] + 40 * (int) (effectStartTimes[i] - currentTime) / 1000;
        GameMedia font = game.getFont(1);
        font.selectFontFrame(3);
        font.drawString(g, effectTexts[i], x, y, Graphics.VCENTER | Graphics.HCENTER);
        break;
      }
      default:
        break;
      }
    }
    if (state == 20 || state == 23) {
      drawMessageBanner(g);
    }
    if (state == 31 || state == 24 || state == 41) {
      drawMessageBanner(g);
    }
    if (state == 33) {
      switch (introStep) {
      case 0: {
        int height = (BaseCanvas.SCREEN_HEIGHT >> 1) * fadeSizes[(int) stepTime] / 100;
        g.setColor(fadeColors[(int) stepTime]);
        g.fillRect(0, (BaseCanvas.SCREEN_HEIGHT >> 1) - height, BaseCanvas.SCREEN_WIDTH, height * 2);
        break;
      }
      case 1:
      case 4:
        g.setColor(16777215);
        g.fillRect(0, 0, BaseCanvas.SCREEN_WIDTH, BaseCanvas.SCREEN_HEIGHT);
        break;
      case 5: {
        int height = (BaseCanvas.SCREEN_HEIGHT >> 1) * fadeSizes[4 - (int) stepTime - 1] / 100;
        g.setColor(fadeColors[4 - (int) stepTime - 1]);
        g.fillRect(0, (BaseCanvas.SCREEN_HEIGHT >> 1) - height, BaseCanvas.SCREEN_WIDTH, height * 2);
        break;
      }
      case 7:
      case 8:
        drawMessageBanner(g);
        break;
      case 9: {
        drawMessageBanner(g);
        int barY = BaseCanvas.SCREEN_HEIGHT - 12;
        g.setColor(2766151);
        g.fillRect(0, barY, BaseCanvas.SCREEN_WIDTH, 12);
        String text = game.getStringTable(GameScreen.getBaseSlot()).format(57, new String[] { "" });
        String text2 = getText(58);
        GameMedia icon = getSprite(140);
        GameMedia font = game.getFont(1);
        font.selectFontFrame(3);
        int width = font.measureWidth(text) + 3 + icon.frameWidth + 3 + font.measureWidth(text2);
        int x = BaseCanvas.SCREEN_WIDTH - width >> 1;
        font.drawString(g, text, x, barY + 2, Graphics.TOP | Graphics.LEFT);
        int iconX = x + (font.measureWidth(text) + 3);
        icon.drawAligned(g, iconX, barY, Graphics.TOP | Graphics.LEFT);
        font.drawString(g, text2, iconX + (icon.frameWidth + 3), barY + 2, Graphics.TOP | Graphics.LEFT);
        break;
      }
      default:
        break;
      }
    }
    if (mode == 4) {
      switch (subMode) {
      case 0:
        drawMessageBanner(g);
        break;
      case 1:
        if (showHelp) {
          GameMedia arrow = getSprite(141);
          arrow.setFlipState(0);
          GameMedia shadow = getSprite(142);
          if (blinkPhase != 0) {
            arrow.drawImage(g, originX - 44, originY + 14);
            shadow.drawImage(g, originX - 44, originY + 14 + arrow.frameHeight - 1);
          } else {
            arrow.drawImage(g, originX - 44, originY + 14 + 2);
          }
        }
        if (demoActive) {
          drawTutorialBars(g);
          break;
        }
        drawTutorialHint(g);
        break;
      case 2:
        if (showHelp) {
          GameMedia arrow = getSprite(141);
          arrow.setFlipState(1);
          GameMedia shadow = getSprite(142);
          if (tryCount <= 0) {
            if (blinkPhase != 1) {
              arrow.drawImage(g, originX + 19, originY - 29);
              shadow.drawImage(g, originX + 19, originY - 29 + arrow.frameHeight - 1);
            } else {
              arrow.drawImage(g, originX + 19, originY - 29 + 2);
            }
          }
          if (tryCount <= 1) {
            if (blinkPhase != 3) {
              arrow.drawImage(g, originX + 34, originY - 29);
              shadow.drawImage(g, originX + 34, originY - 29 + arrow.frameHeight - 1);
            } else {
              arrow.drawImage(g, originX + 34, originY - 29 + 2);
            }
          }
        }
        if (demoActive) {
          drawTutorialBars(g);
          break;
        }
        drawTutorialHint(g);
        break;
      case 4:
        if (showHelp) {
          GameMedia arrow = getSprite(141);
          arrow.setFlipState(0);
          GameMedia shadow = getSprite(142);
          if (tryCount <= 0) {
            if (blinkPhase != 1) {
              arrow.drawImage(g, originX - 23, originY - 49);
              shadow.drawImage(g, originX - 23, originY - 49 + arrow.frameHeight - 1);
            } else {
              arrow.drawImage(g, originX - 23, originY - 49 + 2);
            }
          }
          if (tryCount <= 1) {
            if (blinkPhase != 3) {
              arrow.drawImage(g, originX - 8, originY - 49);
              shadow.drawImage(g, originX - 8, originY - 49 + arrow.frameHeight - 1);
            } else {
              arrow.drawImage(g, originX - 8, originY - 49 + 2);
            }
          }
          if (tryCount <= 2) {
            if (blinkPhase != 5) {
              arrow.drawImage(g, originX + 7, originY - 49);
              shadow.drawImage(g, originX + 7, originY - 49 + arrow.frameHeight - 1);
            } else {
              arrow.drawImage(g, originX + 7, originY - 49 + 2);
            }
          }
        }
        if (demoActive) {
          drawTutorialBars(g);
          break;
        }
        drawTutorialHint(g);
        break;
      case 5:
        drawTutorialBars(g);
        break;
      case 10: {
        g.setColor(12648448);
        g.fillRect(0, BaseCanvas.SCREEN_HEIGHT - 12, BaseCanvas.SCREEN_WIDTH, 12);
        if (subMode == 10 && blinkPhase % 2 != 0) {
          break;
        }
        GameMedia font = game.getFont(1);
        font.selectFontFrame(3);
        font.drawString(g, getText(89), BaseCanvas.SCREEN_WIDTH >> 1, BaseCanvas.SCREEN_HEIGHT - 6, Graphics.VCENTER | Graphics.HCENTER);
        break;
      }
      case 11:
      case 12:
      case 13:
        drawTutorialHint(g);
        break;
      default:
        break;
      }
    }
    if (bufferWidth == -1) {
      initBarSizes();
    }
    boolean forceBar = false;
    // On screen 25 the bar blinks: in frames 10 to 19 of every 20 the rest of the frame is
    // skipped, and otherwise a full bar is forced.
    if (game.mode == 0 && GameScreen.gameData.currentScreen == 25) {
      if (game.frameCount % 20 >= 10) {
        redrawNeeded = true;
        return;
      }
      forceBar = true;
      timeLeft = 1000;
      redrawNeeded = true;
    }
    if (game.mode == 0 && (GameScreen.gameData.currentScreen == 26 || GameScreen.gameData.currentScreen == 28)) {
      timeLeft = 1000;
      forceBar = true;
    }
    if (isTimedMode() || forceBar) {
      if (dirty || bonusTime > 0 || forceBar) {
        dirty = false;
        int fillY = 0;
        GameMedia frame = getSprite(134);
        Graphics barG = barImage.getGraphics();
        int warnFrame = 0;
        boolean warning = false;
        int rest = 0;
        int fill = bufferWidth - 3 - 3;
        // the frame flashes while little time is left
        if (timeLeft < 200 && state != 41 && state != 24
            && (game.mode != 0 || GameScreen.gameData.currentScreen != 20 && GameScreen.gameData.currentScreen != 21)) {
          fill = timeLeft * bufferWidth / 1000 - 3;
          if (fill < 3) {
            fill = 3;
          }
          rest = bufferWidth - fill - 3;
          if (barFlashPhase == 0) {
            warnFrame = 0;
          } else if (barFlashPhase == 1 || barFlashPhase == 5) {
            warnFrame = 1;
          } else if (barFlashPhase == 2 || barFlashPhase == 4) {
            warnFrame = 2;
          } else if (barFlashPhase == 3) {
            warnFrame = 3;
          }
          barFlashPhase++;
          if (barFlashPhase >= 6) {
            barFlashPhase = 0;
          }
          dirty = true;
          warning = true;
        } else {
          barFlashPhase = 0;
        }
        // Once the fill is at its minimum, the bar end also uses the warning frame.
        if (fill <= 3) {
          frame.setFrame(warnFrame);
        } else {
          frame.setFrame(0);
        }
        frame.drawRegion(barG, 0, 0, 0, 0, 3, frame.frameHeight);
        frame.drawTiledRegion(barG, 3, 0, fill, frame.frameHeight, 3, 0, 8, frame.frameHeight);
        if (warning) {
          frame.setFrame(warnFrame);
          frame.drawTiledRegion(barG, 3 + fill, 0, rest, frame.frameHeight, 3, 0, 8, frame.frameHeight);
        }
        frame.drawRegion(barG, 3 + (bufferWidth - 3 - 3), 0, 11, 0, 3, frame.frameHeight);
        // The time fill leaves out the fresh bonus, which is drawn after it. With barMaxWidth 236,
        // timeLeft 600 and bonusTime 100, the fill is 500 * 236 / 1000 = 118 pixels.
        int shownTime = timeLeft;
        if (bonusTime >= 0) {
          shownTime -= bonusTime;
        }
        int filled = shownTime * barMaxWidth / 1000;
        int endX = 1;
        if (filled >= 1) {
          GameMedia fillSprite = getSprite(135);
          fillSprite.setFrame(0);
          fillSprite.drawRegion(barG, 1, 1, 0, 0, 2, fillSprite.frameHeight);
          endX = 1;
          fillY = 1;
          if (filled > 1) {
            endX = 3 + (filled - 2 - 2);
            fillSprite.drawTiledRegion(barG, 3, 1, filled - 2 - 2, fillSprite.frameHeight, 2, 0, 8, fillSprite.frameHeight);
            if (bonusTime == 0) {
              if (timeLeft != 1000) {
                fillSprite.drawRegion(barG, endX, 1, 12, 0, 2, fillSprite.frameHeight);
              } else {
                fillSprite.drawRegion(barG, endX, 1, 10, 0, 2, fillSprite.frameHeight);
              }
            }
          }
        }
        // The bonus segment flashes frame 1 for about 100 ms and then frame 2 for about 100 ms.
        // After that bonusTime is cleared and the bar is marked dirty to redraw it plain.
        if (bonusTime > 0) {
          GameMedia fillSprite = getSprite(135);
          if (bonusPhase != 0) {
            if (bonusPhase == 1) {
              fillSprite.setFrame(2);
              if (currentTime - bonusFlashTime > 100) {
                bonusPhase++;
              }
            }
          } else {
            fillSprite.setFrame(1);
            if (currentTime - bonusFlashTime > 100) {
              bonusPhase++;
              bonusFlashTime = currentTime;
            }
          }
          int bonusWidth = bonusTime * barMaxWidth / 1000;
          int bonusEnd = endX + bonusWidth;
          fillSprite.drawTiledRegion(barG, endX, fillY, bonusWidth, fillSprite.frameHeight, 2, 0, 8, fillSprite.frameHeight);
          if (timeLeft == 1000) {
            fillSprite.drawRegion(barG, bonusEnd, fillY, 10, 0, 2, fillSprite.frameHeight);
          } else {
            fillSprite.drawRegion(barG, bonusEnd, fillY, 12, 0, 2, fillSprite.frameHeight);
          }
          if (bonusPhase == 2) {
            bonusTime = 0;
            dirty = true;
          }
        }
      }
      // Mode 0 hides the bar during bonus play and during the stage intro states.
      if (barImage != null && (mode != 0 || !bonusMode && state != 31 && state != 28 && state != 29 && state != 30)) {
        g.drawImage(barImage, BaseCanvas.SCREEN_WIDTH - bufferWidth >> 1, 1, 0);
      }
    }
    getSprite(139).drawAligned(g, BaseCanvas.SCREEN_WIDTH - 1, BaseCanvas.SCREEN_HEIGHT - 1, Graphics.BOTTOM | Graphics.RIGHT);
    if (!isTimedMode() && mode != 3) {
      if (mode == 2) {
        GameMedia icon = getSprite(137);
        icon.drawAligned(g, 1, BaseCanvas.SCREEN_HEIGHT - 1, Graphics.BOTTOM | Graphics.LEFT);
        int x = 1 + (icon.frameWidth + 2);
        GameMedia font = game.getFont(1);
        font.selectFontFrame(3);
        font.drawString(g, GameScreen.formatTime((int) elapsedTime), x, BaseCanvas.SCREEN_HEIGHT - 1, Graphics.BOTTOM | Graphics.LEFT);
        return;
      }
    } else if (state != 33) {
      GameMedia icon = getSprite(136);
      icon.drawAligned(g, 1, BaseCanvas.SCREEN_HEIGHT - 1, Graphics.BOTTOM | Graphics.LEFT);
      int x = 1 + (icon.frameWidth + 2);
      GameMedia font = game.getFont(1);
      font.selectFontFrame(3);
      // While blinking in play, the score line is skipped on even blinkIndex values. Five 200 ms
      // steps end the blink.
      if (scoreBlinking && isActiveState()) {
        if (currentTime - lastBlinkTime > 200) {
          lastBlinkTime = currentTime;
          blinkIndex++;
        }
        if (blinkIndex >= 5) {
          blinkIndex = 0;
          scoreBlinking = false;
        }
        if (blinkIndex % 2 == 0) {
          return;
        }
      }
      if (mode == 1) {
        font.drawString(g, "" + score + " | " + getText(83) + " " + subLevel, x, BaseCanvas.SCREEN_HEIGHT - 1, Graphics.BOTTOM | Graphics.LEFT);
      }
      // Mode 0 shows the score, a separator icon, and the stage's score target in a second font.
      if (mode == 0) {
        font.drawString(g, "" + score, x, BaseCanvas.SCREEN_HEIGHT - 1, Graphics.BOTTOM | Graphics.LEFT);
        int separatorX = x + font.measureWidth("" + score) + 1;
        GameMedia separator = getSprite(138);
        separator.drawAligned(g, separatorX, BaseCanvas.SCREEN_HEIGHT - 1 + 1, Graphics.BOTTOM | Graphics.LEFT);
        x = separatorX + separator.frameWidth + 1;
        font = game.getFont(130);
        font.drawString(g, "" + scoreTargets[levelIndex][subLevel], x, BaseCanvas.SCREEN_HEIGHT + 1 - 3, Graphics.BOTTOM | Graphics.LEFT);
      }
      if (mode == 3) {
        String prefix = "- | ";
        // Mode 3 shows bestStreak up to stage 19, and "-" from stage 20 on.
        if (subLevel < 20) {
          int best = bestStreak;
          if (best < 0) {
            best = 0;
          }
          prefix = "" + best + " | ";
        }
        font.drawString(g, prefix + getText(83) + " " + subLevel, x, BaseCanvas.SCREEN_HEIGHT - 1, Graphics.BOTTOM | Graphics.LEFT);
        return;
      }
    }
  }

  /**
   * Clears every group built this pass and returns whether anything was cleared. It adds points
   * and floating texts (timed modes and mode 3), whole-clear or multi-group bonuses (all modes but
   * the tutorial), time refill (timed modes) and piecesCleared. It also frees the slot of a
   * cleared special.
   */
  private boolean scoreMatches() {
    int clearedCount = 0;
    int points = 0;
    boolean cleared = false;
    int slot = -1;
    int levelPoints = 0;

    for (int j = 0; j < groupCount; j++) {
      int size = groupSizes[j];

      clearedCount += groupSizes[j];

      // Plain groups score 10 * size * triangular(size), and special groups 50 * size. Modes 1 and
      // 3 also multiply by subLevel.
      if (groupTypes[j] == 0) {
        if (mode != 1 && mode != 3) {
          points = 10 * groupSizes[j] * GameScreen.triangular(groupSizes[j]);
        } else {
          points = 10 * subLevel * groupSizes[j] * GameScreen.triangular(groupSizes[j]);
        }
      } else if (groupTypes[j] == 2 || groupTypes[j] == 1) {
        if (mode != 1 && mode != 3) {
          points = 50 * groupSizes[j];
        } else {
          points = 50 * subLevel * groupSizes[j];
        }
      }

      // Sorts each group left to right, so the index-based value passed to startAnimation follows
      // the pieces in that order.
      for (int i2 = 0; i2 < size; i2++) {
        for (int i = 0; i < size - 1 - i2; i++) {
          if (groupPieces[j][i].getTargetX() > groupPieces[j][i + 1]
              .getTargetX()) {
            Unit temp = groupPieces[j][i];
            groupPieces[j][i] = groupPieces[j][i + 1];
            groupPieces[j][i + 1] = temp;
          }
        }
      }

      if (isTimedMode() || mode == 3) {
        int maxX = -1000;
        int minX = 1000;
        int minY = 1000;
        int maxY = -1000;
        int groupColor = -1;
        for (int k = 0; k < groupSizes[j]; k++) {
          int x = groupPieces[j][k].getTargetX();
          int y = groupPieces[j][k].getTargetY();
          if (groupPieces[j][k].stepCount != -1 && groupPieces[j][k].stepCount != -2) {
            groupColor = groupPieces[j][k].stepCount;
          }
          if (x < minX) minX = x;
          if (x > maxX) maxX = x;

          if (y < minY) minY = y;
          if (y > maxY) maxY = y;
        }
        // The score grows by points times matchCount, the chain count. 120 points at matchCount 2
        // add 240 and show "120x2".
        if (matchCount != 1)
          addEffect(1, minX + (maxX - minX >> 1), minY + (maxY - minY >> 1), groupColor, "" + points + "x" + matchCount);
        else
          addEffect(1, minX + (maxX - minX >> 1), minY + (maxY - minY >> 1), groupColor, "" + points);

        score += points * matchCount;
        levelPoints += points * matchCount;
      }

      for (int i2 = 0; i2 < size; i2++) {
        // A kind 2 special stays on the board and starts the shake sequence that update runs.
        // Every other piece leaves with an animation delay by position, -1, -2 and so on, from
        // left to right.
        if (groupPieces[j][i2].kind != 0) {
          switch (groupPieces[j][i2].kind) {
          case 1:
            slot = 0;
            break;
          case 2: {
            slot = 1;
            int x = pieces[activeSlots[1]].getTargetX();
            int y = pieces[activeSlots[1]].getTargetY();
            animActive = true;
            animX = x;
            animY = y;

            animStep = 0;

            game.vibrate();
            GameScreen.playSound(147);
            break;
          }
          case 4:
            slot = 2;
            break;
          case 8:
            slot = 3;
            break;
          default:
            break;
          }
        }
        if (groupPieces[j][i2].kind != 2) {
          groupPieces[j][i2].direction = 2;
          groupPieces[j][i2].startAnimation(4, -1 - i2);
          groupPieces[j][i2].contTarget.removePiece(groupPieces[j][i2]);
        }
        cleared = true;
        hasActiveTiles = true;
      }

      GameScreen.playSound(146);
    }

    // Three or more groups earn 2000. Fewer groups that clear every piece earn 500 under 9 pieces
    // and 1500 from 9. Otherwise a single group of 6 or more earns 1000. The countdown is then
    // held while pieces clear.
    if (clearedCount > 0 && mode != 4) {
      if (groupCount < 3) {
        if (clearedCount != pieceTotal(subLevel)) {
          if (groupCount == 1 && clearedCount >= 6) {
            addEffect(2, originX, originY, 0, getText(107) + " +" + 1000);
            score += 1000;
          }
        } else if (clearedCount < 9) {
          addEffect(2, originX, originY, 0, getText(109) + " +" + 500);
          score += 500;
        } else {
          addEffect(2, originX, originY, 0, getText(109) + " +" + 1500);
          score += 1500;
        }
      } else {
        addEffect(2, originX, originY, 0, getText(108) + " +" + 2000);
        score += 2000;
      }

      if (pendingSince == -1) {
        pendingSince = currentTime;
      }
    }

    piecesCleared += clearedCount;
    // Slot 1 is left alone here. update frees it when its sequence clears the special.
    if (slot != -1 && slot != 1) {
      activeSlots[slot] = -1;
      slotLastUsed[slot] = piecesCleared;
    }

    // Refills 40 time units per cleared piece, capped at a full bar. With timeLeft 900 and 5
    // pieces, the 200 is cut to 100.
    if (isTimedMode() && clearedCount > 0) {
      dirty = true;
      bonusTime = 4 * clearedCount * 10;
      if (timeLeft + bonusTime > 1000) {
        bonusTime = 1000 - timeLeft;
      }
      bonusPhase = 0;
      bonusFlashTime = currentTime;
      timeLeft += bonusTime;
    }
    // Mode 3 keeps the largest points gained in one call, both for this game (bestStreak) and for
    // this level in game.bestMoves.
    if (mode == 3 && levelPoints > 0) {
      if (bestStreak < levelPoints) {
        bestStreak = levelPoints;
      }
      if (game.bestMoves[levelIndex] < levelPoints) {
        game.bestMoves[levelIndex] = levelPoints;
      }
    }
    return cleared;
  }
}
