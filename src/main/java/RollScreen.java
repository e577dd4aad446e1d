/*
 * Runs the game's menus and in-game dialogs as a retained scene. Every button, text, image and
 * container is an element id that indexes the parallel arrays below. setCurrentScreen discards all
 * elements, and handleEvent type 30 then adds the ones for the new screen. handleInput passes keys
 * to the selected element and turns unhandled fire and back presses into events 31 and 32, which
 * the menu and dialog handlers map to screen pushes or gameModel.postEvent calls. Each change
 * marks elements dirty and adds a clip rectangle, and paint redraws only those before clearing
 * them. Options round-trip through the record "opt_roll", and splash screens 8 and 9 are timed by
 * updateSplash and drawn outside the element scene.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

/**
 * Element ids are positions in the per-element arrays and stay valid only until the next
 * setCurrentScreen, which calls resetElements. Any id held in a field (row ids, blink ids,
 * contentId) must therefore come from the current build.
 */
public final class RollScreen
{
    /**
     * Mode index 0 to 3, set on screen 10 or as the level screen number minus 11 (12 gives 1, 13
     * gives 2, 14 gives 3); it is sent as the Integer payload of event 102. It is -1 until a mode
     * is picked.
     */
    private int gameMode;
    /**
     * Level picked on screens 12 to 14, computed as the item tag minus 45, so tag 47 gives level
     * 2.
     */
    private int chosenLevel;
    /**
     * String id of the body of the next message dialog. showMessage sets it just before the push,
     * because the build reads it.
     */
    private int messageId;
    /**
     * Dialog to reopen after the pause menu. Back on a message dialog stores it, request 7 clears
     * it to -1, and item 3 in pause either reopens it or posts 111 when it is -1.
     */
    private int pendingScreen;
    /**
     * Milliseconds counted in splash phase 0, with each tick adding at most 200. Phase 0 ends when
     * it reaches 3000, and paint turns it into a 0 to 100 progress value.
     */
    private int splashElapsed;
    /**
     * Splash phase: -1 before any splash, 0 for the first image with the scanline fade, and 1 for
     * the wipe sequence driven by splashStep.
     */
    private int splashPhase;
    /**
     * Sub-step within splash phase 1: step 9 is the wipe and step 10 is the still logo. Each lasts
     * a little over 2000 ms, measured from splashStartMs.
     */
    private int splashStep;
    /**
     * Cycles 0, 1, 2 on every paint of splash step 9 and picks the column of sprite 17 drawn at
     * the wipe edge.
     */
    private int spinFrame;
    /**
     * Element ids of the three record rows on screens 12 to 14, rebuilt on every build. They stay
     * -1 until the first such screen is built.
     */
    private int lockedRowId;
    private int totalRowId;
    private int recordRowId;
    private int hintRowId;
    /**
     * Element ids of the three counter parts on dialog 26. The tick handler toggles their
     * visibility together.
     */
    private int blinkIconId;
    private int blinkLabelId;
    private int blinkValueId;
    /**
     * Index of the running sequence in the table chosen by sequenceType. After the last sequence
     * it wraps back to 0.
     */
    private int sequenceIndex;
    /**
     * Index of the current step within the running sequence. Each step is a list of actions that
     * run together.
     */
    private int stepIndex;
    /**
     * Per-element payload whose type depends on the kind: an int[] of child ids for a container,
     * an Integer colour for a rectangle, an Object[] for images, texts, labels, scroll bars and
     * text boxes, a String[] for the credits, and an Integer scene type for the animation.
     */
    private Object[] slots;
    private String messageTitle;
    private long lastTickMs;
    private long splashStartMs;
    /**
     * Kind per element: 1 menu label, 3 scrollable text box, 4 filled rectangle, 5 image, 6 text,
     * 7 scroll bar, 8 container, 13 band, 16 scrolling credits, 17 tutorial animation. Kind 8 is
     * never painted itself.
     */
    private int[] elementKind = new int[10];
    /**
     * Frame time at which the current step began or an op 6 last ran. A step holding op 6 waits
     * until frameTime is more than 250 past it.
     */
    private long timeMark;
    /**
     * Animator counts for each sequence of scene types 0 to 3. loadSequence indexes them with
     * sequenceIndex, so each array must have one entry per sequence in the matching sequences
     * table.
     */
    private int[] unitCountsA;
    private int[] unitCountsB;
    private int[] unitCountsC;
    private int[] unitCountsD;
    /**
     * widths and heights are the full box size in pixels. Together with the anchors they turn the
     * stored position into a drawn corner through getDrawX and getDrawY.
     */
    private int[] widths;
    private int[] yPositions;
    /**
     * Dirty rectangles pending for the next paint. clipCount of the ten slots are in use, and
     * addDirtyRect merges overlapping rectangles or collapses all of them into one when the slots
     * run out.
     */
    private int[] clipX;
    private int[] clipY;
    private int[] xPositions;
    private int[] clipHeights;
    /**
     * Back stack of screens and of the element focused on each, 16 entries deep. backDepth counts
     * the used entries, and pushScreen skips dialogs.
     */
    private int[] stackScreens;
    private int[] stackElements;
    /**
     * Anchor per element as a fraction of its size in 1/256 steps: 0 is the leading edge, 128 the
     * centre, 256 the far edge.
     */
    private int[] hAnchor;
    private int[] vAnchor;
    /**
     * Option or string id carried by an element, -1 when none. Menu events pass it as data, and
     * findElementByTag finds the first element that has it.
     */
    private int[] tags;
    private int[] clipWidths;
    private int[] heights;
    /**
     * Bits per element: 1 visible, 2 enabled, 4 focusable, 8 dirty. An element can take focus only
     * when bits 1, 2 and 4 are all set (value 7). The flag values 11 and 15 given to addElement
     * are visible, enabled and dirty, without and with the focusable bit.
     */
    private int[] flags;
    /**
     * Number of elements in use. The arrays can be longer after growing, so loops stop here rather
     * than at the array length.
     */
    private int elementCount;
    /**
     * Number of used back-stack entries. Several requests set it to 0 to start a fresh history.
     */
    private int backDepth;
    /**
     * Indices into labelStyles created by the constructor. The first three serve ordinary menus,
     * and the pause* three serve the pause and result dialogs.
     */
    private int focusStyle;
    private int normalStyle;
    private int lockedStyle;
    private int pauseFocusStyle;
    private int pauseNormalStyle;
    private int pauseLockedStyle;
    /**
     * Copied from BaseCanvas on every goToScreen. softkeyHeight is the frame height of sprite 8,
     * the left softkey icon, and screens 7 and 1 take it off their content height.
     */
    private int screenWidth;
    private int screenHeight;
    private int softkeyHeight;
    /**
     * Title string id and body index for text screen 3, set by showTextScreen. Body index 2 shows
     * the scrolling credits, and any other index shows a scrollable page from table 20 +
     * languageIndex.
     */
    private int textTitleId;
    private int textBodyIndex;
    /**
     * Number of styles in labelStyles. The array grows by one slot whenever it is full.
     */
    private int labelStyleCount;
    private int clipCount;

    /**
     * Positions of the seven animation targets for screen 24, one pair per entry of
     * animationStates.
     */
    public int[] spotX;
    public GameScreen gameModel;
    /**
     * Picks the sequence table (0 to 3 for A to D) and offsets title string 73 and body string 77
     * of screen 24. It is -1 until set from outside.
     */
    public int sequenceType;
    public boolean vibrationOn;
    /**
     * Indexed [sequence][step][action][field]. Field 0 of each action is its op code, and the
     * layouts per op are listed on updateSequence.
     */
    public int[][][][] sequencesA;
    /**
     * Units animated in the running sequence, created fresh by loadSequence. Actions refer to them
     * by index, so every unit index in a sequence must be below its count.
     */
    public Unit[] animators;
    /**
     * Each style is an int[10]: sprite (-1 for none), frame, font (-1 for none), palette, left-cap
     * width, tiled-centre width, right-cap width, alignment bits, x margin and y margin.
     */
    public int[][] labelStyles;
    public BaseCanvas canvas;
    public int[] spotY;
    /**
     * Seven Units placed at spotX/spotY when screen 24 is built. Attach and slide actions use them
     * as targets through their state index.
     */
    public Unit[] animationStates;
    /**
     * Last focused element, updated by type 38 events and by paint. When focus moves on, it feeds
     * previousFocus.
     */
    public int focusedIndex;
    public boolean soundOn;
    public int[][][][] sequencesB;
    /**
     * When true, the next start through request 2 opens the language list again instead of loading
     * the saved language.
     */
    public boolean askLanguage;
    /**
     * Two-stage trail of the item that just lost focus, -1 when unused. paint moves previousFocus
     * into fadingFocus and then clears it, drawing frames 1 and 2 on the way.
     */
    public int previousFocus;
    public int[][][][] sequencesC;
    public boolean firstRun;
    public int fadingFocus;
    public int[][][][] sequencesD;
    /**
     * Language row: selects resource groups 2 + row and 9 + row, string table 20 + row, and the
     * prompt at getLanguagePromptBase() + row.
     */
    public int languageIndex;
    /**
     * True when the tutorial was started from Help. Back in pause, the end of dialog 26 and later
     * menus then leave the game instead of continuing the tutorial flow.
     */
    public boolean tutorialFromHelp;
    public int languagePromptId;
    /**
     * Set while a key other than fire or back is held on the credits element. paint then raises
     * the scroll speed.
     */
    public boolean buttonDown;
    /**
     * Container holding the body of the current menu screen, created in the type 30 build.
     * updateRecordRows aligns rows against it.
     */
    public int contentId;
    /**
     * Zero-based tutorial step shown by request 12: the title gets step + 1 and the body is string
     * 95 + step.
     */
    public int tutorialStep;
    /**
     * Parent container of each element, -1 for the root. The align methods compare reference ids
     * with it to decide whether an edge means inside the parent or beside a sibling.
     */
    public int[] parentIds = new int[10];
    /**
     * State of the credits scroll, reset by addAboutText and advanced by paint: pixel offset of
     * the first visible line, index of that line, and pixels moved per paint.
     */
    public int scrollOffsetY;
    public int scrollIndex;
    public int scrollSpeed;
    /**
     * Screen number, -1 before the first build. Numbers 0 to 17 are menus, 20 to 35 are dialogs,
     * and 8 and 9 are the splash.
     */
    public int currentScreen;
    /**
     * Focused element, or -1. Only elements with flag bits 1, 2 and 4 set can be selected.
     */
    public int selectedElement;
    /**
     * Container covering the whole canvas. resetElements creates it first, so it always gets id 0.
     */
    public int rootElement;

    /**
     * Rewrites the label tagged 27 as string 27 followed by string 31 or 32 depending on soundOn.
     * Callers invoke it only on screens 6 and 20, whose builds create that label.
     */
    private void updateSoundLabel()
    {
        int elementId = findElementByTag(27);
        String state;
        if (!soundOn)
        {
            state = getText(32);
        }
        else
        {
            state = getText(31);
        }
        setElementText(elementId, getText(27) + state);
    }

    /**
     * Same as updateSoundLabel for the label tagged 28 and vibrationOn. It uses the same two state
     * strings.
     */
    private void updateVibrationLabel()
    {
        int elementId = findElementByTag(28);
        String state;
        if (!vibrationOn)
        {
            state = getText(32);
        }
        else
        {
            state = getText(31);
        }
        setElementText(elementId, getText(28) + state);
    }

    /**
     * Entry point for screen changes requested from outside. request picks fixed targets. exitCode
     * is only checked when request matches none of them.
     */
    public final void goToScreen(int request, int exitCode)
    {
        // Screen size and softkey height are refreshed here, before any build, because the type 30
        // layouts read them.
        this.screenWidth = BaseCanvas.SCREEN_WIDTH;
        this.screenHeight = BaseCanvas.SCREEN_HEIGHT;
        this.softkeyHeight = getSprite(8).frameHeight;

        // Title music starts for every request except those listed.
        if (request != 3 && request != 2 && request != 7 && request != 8 && request != 16 && request != 10 && request != 9
                && request != 13 && request != 11 && request != 12 && request != 14 && request != 15 && request != 17
                && request != 18 && request != 19)
        {
            GameScreen.playTitleMusic();
        }

        if ((request == 3 || request == 2) && firstRun)
        {
            // Options are read only on the first entry through request 3 or 2. The record holds
            // soundOn, vibrationOn, languageIndex as one byte and askLanguage, in the order
            // saveOptions writes them. If the record is missing or short, the fields not yet read
            // keep their defaults.
            try
            {
                // load the saved options
                byte[] data = BaseCanvas.loadRecord("opt_roll");

                // Without a record the constructor defaults remain: sound and vibration on,
                // language 0 and askLanguage true, so a first start through request 2 opens the
                // language list.
                if (data != null)
                {
                    ByteArrayInputStream bais = new ByteArrayInputStream(data);
                    DataInputStream dis = new DataInputStream(bais);

                    this.soundOn = dis.readBoolean();
                    this.vibrationOn = dis.readBoolean();

                    this.languageIndex = dis.readByte();
                    this.askLanguage = dis.readBoolean();

                    dis.close();
                }
            }
            catch (Exception e)
            {}

            // firstRun is cleared even when reading throws, so a broken record is not read again
            // during this run.
            firstRun = false;
        }

        // Clearing backDepth before the push drops older history, so at most the screen current at
        // the call sits under the sound prompt.
        if (request == 3)
        {
            backDepth = 0;
            pushScreen(7);
        }
        else if (request == 2)
        {
            // Unless the language list is to be asked again, the saved language's resources are
            // loaded and the flow re-enters as request 3. firstRun is already false, so the options
            // are not read again.
            if (!askLanguage)
            {
                // This loads the same two resource groups as a language pick on screen 1 and
                // rebuilds the banner from string 34 before re-entering as request 3.
                this.gameModel.loadGroup(2 + languageIndex, true);
                this.gameModel.loadGroup(9 + languageIndex, true);
                this.gameModel.makeBanner(getText(34));
                goToScreen(3, 0);
            }
            else
            {
                this.backDepth = 0;
                // Opens the language list with the saved language focused. Its tag is
                // getLanguageNameBase() + languageIndex, matching the menu built for screen 1.
                this.pushScreenAndFocus(1, GameScreen.getLanguageNameBase() + this.languageIndex);
            }
        }
        else if (request == 7)
        {
            // With pendingScreen -1, item 3 in the pause menu posts event 111 instead of returning
            // to a dialog.
            pendingScreen = -1;
            pushScreen(20);
        }
        else if (request == 8)
        {
            pushScreen(21);
        }
        else if (request == 16)
        {
            pushScreen(35);
        }
        else if (request == 9)
        {
            pushScreen(23);
        }
        else if (request == 13)
        {
            // Requests 13, 11, 14, 15, 17, 18 and 19 each open a message dialog with a fixed title
            // string and body string. The dialog screen number decides what its confirm key does
            // in handleDialogEvent.
            showMessage(22, getText(71), 72);
        }
        else if (request == 11)
        {
            showMessage(25, getText(85), 86);
        }
        else if (request == 12)
        {
            // Example: tutorialStep 0 gives title string 98 followed by " 1" and body string 95;
            // step 2 gives " 3" and body 97.
            showMessage(27, getText(98) + " " + (tutorialStep + 1), 95 + tutorialStep);
        }
        else if (request == 10)
        {
            pushScreen(24);
        }
        else if (request == 14)
        {
            showMessage(29, getText(110), 111);
        }
        else if (request == 15)
        {
            showMessage(32, getText(16), 117);
        }
        else if (request == 17)
        {
            showMessage(31, getText(115), 116);
        }
        else if (request == 18)
        {
            showMessage(33, getText(15), 113);
        }
        else if (request == 19)
        {
            showMessage(34, getText(17), 114);
        }
        else if (request == 4)
        {
            // Request 4 opens the about screen, whose credits scroll until fire or back returns to
            // the main menu.
            pushScreen(17);
        }
        else if (exitCode == 5)
        {
            pushScreen(11);
        }
        else if (exitCode == 1)
        {
            // Rebuilding the same screen in place relies on the build adding elements in the same
            // order, so the old id points at the same item. selectElement ignores the id if it is
            // no longer focusable.
            if (currentScreen != 16)
            {
                // rebuild the current screen and keep the focus
                int previous = this.selectedElement;
                setCurrentScreen(currentScreen);
                selectElement(previous);
            }
            else
            {
                pushScreen(10);
            }
        }
        else if (exitCode == 2)
        {
            // After a tutorial, exit code 2 goes back to Help when it was started there and to the
            // mode menu otherwise.
            if (tutorialFromHelp)
            {
                pushScreen(4);
            }
            else
            {
                pushScreen(10);
            }
        }
        else if (exitCode == 3)
        {
            pushScreen(13);
        }
        else if (exitCode == 4)
        {
            pushScreen(12);
        }
        else
        {
            pushScreen(0);
        }
    }

    /**
     * Reacts to events on menu screens 0 to 17. type 20 is a fire on a focused label with its tag
     * as data, types 21 and 22 are left and right on a label, 38 is a focus move, and 31 and 32
     * are fire and back that nothing else handled.
     */
    private void handleMenuEvent(int screen, int type, int data)
    {
        // Focus tracking feeds the fade trail in paint: the item that had focus before this move
        // becomes previousFocus. A -1 focusedIndex leaves the previous trail alone.
        if (type == 38)
        {
            if (focusedIndex != -1)
            {
                previousFocus = focusedIndex;
            }
            focusedIndex = selectedElement;
        }

        switch (screen)
        {
            // Main menu: item 3 posts 104, item 4 starts the tutorial once or opens the mode menu,
            // item 8 opens Help, item 9 opens the exit prompt and item 5 opens Options.
            case 0:
                if (type == 20)
                {
                    if (data == 3)
                    {
                        gameModel.postEvent(104, 0, null);
                    }
                    else if (data == 4)
                    {
                        // The tutorial runs on the first pick only. tutorialPlayed is set and
                        // stored under getSaveKey() as the tutorial event is posted, so later
                        // picks go straight to screen 10.
                        if (!gameModel.tutorialPlayed)
                        {
                            tutorialFromHelp = false;
                            gameModel.postEvent(109, -1, null);
                            gameModel.tutorialPlayed = true;
                            gameModel.saveToStore(getSaveKey());
                        }
                        else
                        {
                            pushScreen(10);
                        }
                    }
                    else if (data == 8)
                    {
                        pushScreen(4);
                    }
                    else if (data == 9)
                    {
                        pushScreen(5);
                    }
                    else if (data == 5)
                    {
                        pushScreen(6);
                    }
                }
                break;

            // Screen 1 is the first-start language list. Its item tags are getLanguageNameBase()
            // plus the language row, so the row is recovered by subtraction.
            case 1:
                if (type == 38)
                {
                    // The language is the focused tag minus getLanguageNameBase(), and the prompt
                    // in that language is shown. The whole canvas is repainted because the new text
                    // can change height without a relayout.
                    setText(languagePromptId, gameModel.getStringTable(2).getString(
                            GameScreen.getLanguagePromptBase() + (getTag(selectedElement) - GameScreen.getLanguageNameBase())));
                    markAllDirty();
                }
                else if (type == 20)
                {
                    backDepth = 0;
                    // The chosen language selects the resource pair 2 + row and 9 + row. It is
                    // saved with askLanguage false, so the next start through request 2 loads it
                    // fresh.
                    languageIndex = data - GameScreen.getLanguageNameBase();
                    askLanguage = false;
                    saveOptions();
                    gameModel.loadGroup(2 + languageIndex, true);
                    gameModel.loadGroup(9 + languageIndex, true);
                    gameModel.makeBanner(getText(34));
                    goToScreen(3, 0);
                }
                break;

            case 2:
                if (type == 38)
                {
                    setText(languagePromptId, gameModel.getStringTable(2).getString(
                            GameScreen.getLanguagePromptBase() + (getTag(selectedElement) - GameScreen.getLanguageNameBase())));
                    markAllDirty();
                }
                else if (type == 20)
                {
                    int row = data - GameScreen.getLanguageNameBase();
                    // Switching languages releases the old pair before loading the new one, so only
                    // one language's resources are held. With askLanguage true the next start goes
                    // straight to screen 1.
                    if (row != languageIndex)
                    {
                        gameModel.unloadGroup(2 + languageIndex);
                        gameModel.unloadGroup(9 + languageIndex);
                        languageIndex = row;
                        gameModel.loadGroup(2 + languageIndex, true);
                        gameModel.loadGroup(9 + languageIndex, true);
                        gameModel.makeBanner(getText(34));
                        askLanguage = true;
                        saveOptions();
                    }
                    goBack();
                }
                break;

            // Help menu: 84 starts the tutorial with tutorialFromHelp set, while 119 and 120 open
            // text screen 3 with body index 1 and 0.
            case 4:
                if (type == 20)
                {
                    if (data == 84)
                    {
                        tutorialFromHelp = true;
                        gameModel.postEvent(109, -1, null);
                    }
                    else if (data == 119)
                    {
                        showTextScreen(119, 1);
                    }
                    else if (data == 120)
                    {
                        showTextScreen(120, 0);
                    }
                }
                break;

            // Exit prompt built with items 1 and 2, with 2 focused by default. Only item 1 exits
            // the game.
            case 5:
                if (type == 20)
                {
                    if (data != 1)
                    {
                        goBack();
                    }
                    else
                    {
                        gameModel.exitGame();
                    }
                }
                break;

            case 6:
                // Left, right and fire all toggle the option, so either arrow on the focused row
                // flips it. The label is rewritten at once, and the setters save the record.
                if (type == 20 || type == 21 || type == 22)
                {
                    if (data == 27)
                    {
                        setSound(!soundOn);
                        updateSoundLabel();
                    }
                    if (data == 28)
                    {
                        setVibration(!vibrationOn);
                        updateVibrationLabel();
                    }
                }
                if (type == 20)
                {
                    if (data == 33)
                    {
                        // The language list reached from Options is screen 2, which keeps the back
                        // stack and returns with goBack after a pick.
                        pushScreenAndFocus(2, GameScreen.getLanguageNameBase() + languageIndex);
                    }
                    if (data == 30)
                    {
                        // Body index 2 makes text screen 3 show the scrolling credits instead of a
                        // page of table 20 + languageIndex.
                        showTextScreen(30, 2);
                    }
                }
                break;

            case 7:
                if (type == 20)
                {
                    // Tag 1 turns the sound on. The splash phase 0 is timed from this moment.
                    setSound(data == 1);
                    backDepth = 0;
                    splashPhase = 0;
                    lastTickMs = System.currentTimeMillis();
                    setCurrentScreen(9);
                    splashElapsed = 0;
                }
                break;

            // Mode menu with items 14 to 17. A focus move rewrites the hint row, and a pick sets
            // gameMode and opens that mode's screen.
            case 10:
                if (type == 38)
                {
                    refreshHint();
                }
                if (type == 20)
                {
                    // With no story progress, item 14 posts 107 directly and returns, so the
                    // pushScreen(11) below is skipped.
                    if (data == 14 && gameModel.storyLevel <= 0)
                    {
                        gameMode = 0;
                        tutorialFromHelp = false;
                        gameModel.postEvent(107, -1, null);
                        return;
                    }
                    if (data == 14)
                    {
                        gameMode = 0;
                        pushScreen(11);
                    }
                    if (data == 16)
                    {
                        gameMode = 2;
                        pushScreen(13);
                    }
                    // Items 15 and 17 react only once unlockedLevel is at least 0. The same rule
                    // draws them locked in paint and switches the hint to string 23 in
                    // refreshHint.
                    if (data == 15 && gameModel.unlockedLevel >= 0)
                    {
                        gameMode = 1;
                        pushScreen(12);
                    }
                    if (data == 17 && gameModel.unlockedLevel >= 0)
                    {
                        gameMode = 3;
                        pushScreen(14);
                    }
                }
                break;

            // Screen 11 has two items: 24 posts event 102 with storyLevel * 100, and 25 asks for
            // confirmation on screen 16 when progress exists or posts 107 when it does not.
            case 11:
                if (type == 20)
                {
                    if (data == 24)
                    {
                        gameModel.postEvent(102, gameModel.storyLevel * 100, new Integer(gameMode));
                    }
                    else if (data == 25)
                    {
                        if (gameModel.storyLevel > 0)
                        {
                            pushScreen(16);
                        }
                        else
                        {
                            tutorialFromHelp = false;
                            gameModel.postEvent(107, -1, null);
                        }
                    }
                }
                break;

            case 12:
                if (type == 38)
                {
                    updateRecordRows(0);
                }
                if (type == 20)
                {
                    // Level n is tag 45 + n. Only levels up to unlockedLevel can start.
                    chosenLevel = data - 45;
                    if (chosenLevel <= gameModel.unlockedLevel)
                    {
                        // The event data is level * 100 + 1. Example: tag 47 gives level 2 and
                        // data 201 when unlockedLevel is at least 2.
                        gameModel.postEvent(102, chosenLevel * 100 + 1, new Integer(gameMode));
                    }
                }
                break;

            // Screen 13 has levels 0 to 4. Level 0 is always allowed, and the rest need level <=
            // unlockedLevel, as in the lock check in paint.
            case 13:
                if (type == 38)
                {
                    updateRecordRows(0);
                }
                if (type == 20)
                {
                    chosenLevel = data - 45;
                    if (chosenLevel > 0 && chosenLevel > gameModel.unlockedLevel)
                    {
                        break;
                    }
                    // Levels 1 and 5 are sent as 600 and 700 instead of level * 100, and no +1 is
                    // added on this screen. Dialog 35 maps levelIndex 6 and 7 back to 1 and 5 when
                    // it reads timers.
                    if (chosenLevel == 1)
                    {
                        gameModel.postEvent(102, 600, new Integer(gameMode));
                    }
                    else if (chosenLevel == 5)
                    {
                        gameModel.postEvent(102, 700, new Integer(gameMode));
                    }
                    else
                    {
                        gameModel.postEvent(102, chosenLevel * 100, new Integer(gameMode));
                    }
                }
                break;

            case 14:
                if (type == 38)
                {
                    updateRecordRows(0);
                }
                if (type == 20)
                {
                    chosenLevel = data - 45;
                    if (chosenLevel <= gameModel.unlockedLevel)
                    {
                        gameModel.postEvent(102, chosenLevel * 100 + 1, new Integer(gameMode));
                    }
                }
                break;

            // Confirmation for item 25 on screen 11, with item 2 focused by default. Item 1 posts
            // 107, and anything else returns to the previous screen.
            case 16:
                if (type == 20)
                {
                    if (data != 1)
                    {
                        goBack();
                    }
                    else
                    {
                        tutorialFromHelp = false;
                        gameModel.postEvent(107, -1, null);
                    }
                }
                break;

            // The about screen leaves on fire (31) or back (32), both going to the main menu,
            // which also clears the back stack.
            case 17:
                if (type == 31 || type == 32)
                {
                    pushScreen(0);
                }
                break;

            default:
                break;
        }
    }

    /**
     * Reacts to events on dialog screens 20 to 35. Menu dialogs 20, 21 and 35 act on label picks
     * (type 20), while message dialogs act on an unhandled fire (type 31) and usually post a game
     * event or chain to the next message.
     */
    private void handleDialogEvent(int screen, int type, int data)
    {
        switch (screen)
        {
            // Pause dialog: the sound and vibration rows toggle like those on screen 6, and its
            // other items resume, post events 112 or 113, or leave the level.
            case 20:
                if (type == 20 || type == 21 || type == 22)
                {
                    if (data == 27)
                    {
                        setSound(!soundOn);
                        updateSoundLabel();
                    }
                    if (data == 28)
                    {
                        setVibration(!vibrationOn);
                        updateVibrationLabel();
                    }
                }
                if (type == 20)
                {
                    if (data == 42)
                    {
                        gameModel.level.mode = 0;
                        gameModel.postEvent(103, 0, null);
                    }
                    else if (data == 3)
                    {
                        // Returning to a stored dialog sets redrawNeeded on the level before the
                        // push, as every switch between dialogs here does.
                        if (pendingScreen != -1)
                        {
                            gameModel.level.redrawNeeded = true;
                            pushScreen(pendingScreen);
                        }
                        else
                        {
                            gameModel.postEvent(111, 0, null);
                        }
                    }
                    else if (data == 40)
                    {
                        gameModel.postEvent(112, 0, null);
                    }
                    else if (data == 41)
                    {
                        gameModel.postEvent(113, 0, null);
                    }
                    else if (data == 38)
                    {
                        // Item 38 exists only when level.mode is 4. The same exit call with
                        // Integer 2 ends the tutorial started from Help in dialog 26 and on back
                        // in pause.
                        gameModel.level.exit(false, new Integer(2));
                    }
                }
                break;

            // Result dialog 21 offers items 60 and 9: 60 posts 116, and 9 posts 113 with data 1
            // and payload 4.
            case 21:
                if (type == 20)
                {
                    if (data == 60)
                    {
                        gameModel.postEvent(116, 0, null);
                    }
                    else if (data == 9)
                    {
                        gameModel.postEvent(113, 1, new Integer(4));
                    }
                }
                break;

            // Messages 22 to 30 form chains: 22 leads to 23, 25 to 26 and then 28, and 29 to 30.
            // Each confirm either opens the next message or posts one game event.
            case 22:
                if (type == 31)
                {
                    gameModel.level.redrawNeeded = true;
                    pushScreen(23);
                }
                break;

            case 23:
                if (type == 31)
                {
                    gameModel.postEvent(118, 0, null);
                }
                break;

            case 24:
                if (type == 31)
                {
                    gameModel.postEvent(120, 0, null);
                }
                break;

            case 25:
                if (type == 31)
                {
                    gameModel.level.redrawNeeded = true;
                    pushScreen(26);
                }
                break;

            case 26:
                if (type == 3)
                {
                    // blink the counter
                    boolean visible = gameModel.frameCount % 20 < 10;
                    // Visible for frameCount 0 to 9 and hidden for 10 to 19 of every 20 ticks. All
                    // three parts are marked dirty each tick so the change is repainted.
                    setVisible(blinkLabelId, visible);
                    markDirty(blinkLabelId);
                    setVisible(blinkIconId, visible);
                    markDirty(blinkIconId);
                    setVisible(blinkValueId, visible);
                    markDirty(blinkValueId);
                }
                if (type == 31)
                {
                    // With the tutorial started from Help the game ends. Otherwise message 28
                    // follows.
                    if (tutorialFromHelp)
                    {
                        gameModel.level.exit(false, new Integer(2));
                    }
                    else
                    {
                        gameModel.level.redrawNeeded = true;
                        showMessage(28, getText(99), 100);
                    }
                }
                break;

            case 27:
                if (type == 31)
                {
                    gameModel.postEvent(123, 0, null);
                }
                break;

            case 28:
                if (type == 31)
                {
                    gameModel.level.mode = 0;
                    gameModel.postEvent(103, 0, null);
                }
                break;

            case 29:
                if (type == 31)
                {
                    gameModel.level.redrawNeeded = true;
                    showMessage(30, getText(110), 112);
                }
                break;

            case 30:
                if (type == 31)
                {
                    // The state is reset and the save cleared before the level exits, and
                    // replayRequested is set last.
                    gameModel.resetState(false);
                    gameModel.clearSave();
                    gameModel.level.exit(false, null);
                    gameModel.replayRequested = true;
                }
                break;

            case 31:
                if (type == 31)
                {
                    gameModel.postEvent(127, 0, null);
                }
                break;

            case 32:
                if (type == 31)
                {
                    // At level 6 this marks the level-6 help as shown (the flag BoardScreen
                    // checks), saves that and chains to message 31.
                    if (gameModel.level.levelIndex != 6)
                    {
                        gameModel.postEvent(127, 0, null);
                    }
                    else
                    {
                        gameModel.secondRingIntroSeen = true;
                        gameModel.saveToStore(getSaveKey());
                        showMessage(31, getText(115), 116);
                    }
                }
                break;

            // Messages 33 and 34 both post event 132 on confirm.
            case 33:
            case 34:
                if (type == 31)
                {
                    gameModel.postEvent(132, 0, null);
                }
                break;

            // Result dialog 35 offers items 60 and 9: 60 posts 128, and 9 posts 113 with data 0
            // and payload 3.
            case 35:
                if (type == 20)
                {
                    if (data == 60)
                    {
                        gameModel.postEvent(128, 0, null);
                    }
                    else if (data == 9)
                    {
                        gameModel.postEvent(113, 0, new Integer(3));
                    }
                }
                break;

            default:
                break;
        }
    }

    /**
     * Central event switch. Type 3 ticks reach only dialog 26, type 30 builds the screen given in
     * data, 31 and 32 are unhandled fire and back, and everything else goes to the handler of the
     * current screen.
     */
    public final void handleEvent(int type, int data)
    {
        switch (type)
        {
            // Per-frame ticks are needed only for the blinking counter on dialog 26, so they
            // return before the generic dispatch.
            case 3:
                if (this.currentScreen == 26)
                {
                    handleDialogEvent(this.currentScreen, type, data);
                }
                return;

            case 30:
            {

                // Menu screens share one frame and one content container. Which of them gets the
                // panel, frame and logo depends on data.
                if (isMenuScreen(data))
                {
                    previousFocus = -1;
                    fadingFocus = -1;

                    // Screens 7 and 1 get a plain full-screen rectangle. All other menus get the
                    // tiled background image, a panel, a frame of corner and edge sprites, and on
                    // screen 0 the logo.
                    if (data != 7 && data != 1)
                    {
                        boolean withLogo = data == 0;

                        alignHorizontally(addImageElement(rootElement, 13, screenWidth, screenHeight), rootElement,
                                rootElement, 0, 0, 0, 128);

                        // background panel
                        GameMedia panelSprite = getSprite(28);
                        // Without the logo the panel spans from 14 to screenHeight - 13. With it
                        // the panel starts at 35 to leave room for the logo at the top.
                        int panelHeight = screenHeight - 13;
                        int panelTop = 14;
                        if (!withLogo)
                        {
                            panelHeight -= 14;
                        }
                        else
                        {
                            panelTop = 35;
                            panelHeight -= 35;
                        }
                        // The panel shows the bottom panelHeight rows of sprite 28. Example:
                        // screenHeight 320 with the logo gives panelHeight 320 - 13 - 35 = 272, so
                        // a 300-row frame is read from row 28 down.
                        int panelSrcY = panelSprite.frameHeight - panelHeight;
                        int panelId = addElement(5, rootElement, screenWidth - 14, panelHeight, 11,
                                new Object[]{new Integer(28), new Integer(0), new Boolean(true), new Integer(0),
                                new Integer(0), new Integer(panelSrcY), new Integer(panelSprite.frameWidth),
                                new Integer(panelHeight)});
                        alignVertically(panelId, rootElement, -1, 0, panelTop, 0, -1);
                        alignHorizontally(panelId, rootElement, rootElement, 0, 0, 0, 128);

                        // frame corners and borders
                        int frameTop;
                        // The frame starts 2 px above the panel top in both cases: 12 for 14, and
                        // 33 for 35.
                        if (!withLogo)
                        {
                            frameTop = 12;
                        }
                        else
                        {
                            frameTop = 33;
                        }
                        // The corners are one sprite drawn plain on the left and mirrored on the
                        // right through setFlip. Each is placed with mapFactor 0 against the root,
                        // so it sits at the given padding from the top.
                        int topLeftId = addSpriteElement(rootElement, 32);
                        alignVertically(topLeftId, rootElement, rootElement, 0, frameTop, 0, 0);
                        alignHorizontally(topLeftId, rootElement, -1, 0, 0, 0, -1);
                        setFlip(topLeftId, 0);
                        int topRightId = addSpriteElement(rootElement, 32);
                        alignVertically(topRightId, rootElement, rootElement, 0, frameTop, 0, 0);
                        alignHorizontally(topRightId, -1, rootElement, 0, 0, 0, -1);
                        setFlip(topRightId, 1);
                        GameMedia topCorner = getSprite(32);
                        GameMedia topEdge = getSprite(29);
                        // The top bar spans the gap between the two corners and is centred, so its
                        // ends meet the corners.
                        int topBarId = addImageElement(rootElement, 29, screenWidth - topCorner.frameWidth * 2,
                                topEdge.frameHeight);
                        alignVertically(topBarId, rootElement, rootElement, 0, frameTop, 0, 0);
                        alignHorizontally(topBarId, rootElement, rootElement, 0, 0, 0, 128);
                        int bottomLeftId = addSpriteElement(rootElement, 33);
                        // The bottom corners and bar sit with their lower edge 6 px above the
                        // screen bottom and 2 px in from each side.
                        alignVertically(bottomLeftId, -1, rootElement, 0, 0, 6, -1);
                        alignHorizontally(bottomLeftId, rootElement, -1, 0, 2, 0, -1);
                        setFlip(bottomLeftId, 0);
                        int bottomRightId = addSpriteElement(rootElement, 33);
                        alignVertically(bottomRightId, -1, rootElement, 0, 0, 6, -1);
                        alignHorizontally(bottomRightId, -1, rootElement, 0, 0, 2, -1);
                        setFlip(bottomRightId, 1);
                        GameMedia bottomCorner = getSprite(33);
                        GameMedia bottomEdge = getSprite(31);
                        int bottomBarId = addImageElement(rootElement, 31,
                                screenWidth - bottomCorner.frameWidth * 2 - 4, bottomEdge.frameHeight);
                        alignVertically(bottomBarId, -1, rootElement, 0, 0, 6, -1);
                        alignHorizontally(bottomBarId, rootElement, rootElement, 0, 0, 0, 128);
                        GameMedia sideEdge = getSprite(30);
                        // The side edges fill the space between the top and bottom corners.
                        // Example: height 320, frameTop 12, corners 10 px each: 320 - 12 - 10 - 10
                        // - 6 = 282 px.
                        int sideTop = frameTop + topCorner.frameHeight;
                        int sideHeight = screenHeight - frameTop - topCorner.frameHeight - bottomCorner.frameHeight - 6;
                        int leftSideId = addImageElement(rootElement, 30, sideEdge.frameWidth, sideHeight);
                        alignVertically(leftSideId, rootElement, -1, 0, sideTop, 0, -1);
                        alignHorizontally(leftSideId, rootElement, -1, 0, 2, 0, -1);
                        setFlip(leftSideId, 0);
                        int rightSideId = addImageElement(rootElement, 30, sideEdge.frameWidth, sideHeight);
                        alignVertically(rightSideId, rootElement, -1, 0, sideTop, 0, -1);
                        alignHorizontally(rightSideId, -1, rootElement, 0, 0, 2, -1);
                        setFlip(rightSideId, 1);

                        // The logo and its text are placed half the screen width minus 49 and 48
                        // from the left, at y 33 and y 1. mapFactor 0 pins them to the left and
                        // top edges plus that padding.
                        if (withLogo)
                        {
                            int logoId = addSpriteElement(rootElement, 34);
                            alignVertically(logoId, rootElement, rootElement, 0, 33, 0, 0);
                            alignHorizontally(logoId, rootElement, rootElement, 0, (screenWidth >> 1) - 49, 0, 0);
                            int logoTextId = addSpriteElement(rootElement, 36);
                            alignVertically(logoTextId, rootElement, rootElement, 0, 1, 0, 0);
                            alignHorizontally(logoTextId, rootElement, rootElement, 0, (screenWidth >> 1) - 48, 0, 0);
                        }
                    }
                    else
                    {
                        addRect(rootElement, screenWidth, screenHeight, 8818842);
                    }

                    // The content container is 7 px in from each side and starts below the frame
                    // top (43 on screen 0, 14 elsewhere). On screens 7 and 1 it covers the full
                    // width above the softkey row.
                    if (data != 0)
                    {
                        if (data != 7 && data != 1)
                        {
                            this.contentId = addContainer(rootElement, screenWidth - 14, screenHeight - 14 - 13);
                            moveCornerTo(this.contentId, 7, 14);
                        }
                        else
                        {
                            this.contentId = addContainer(rootElement, screenWidth, screenHeight - softkeyHeight);
                        }
                    }
                    else
                    {
                        this.contentId = addContainer(rootElement, screenWidth - 14, screenHeight - 43 - 13);
                        moveCornerTo(this.contentId, 7, 43);
                    }

                    switch (data)
                    {
                        case 0:
                        {
                            int count = 0;
                            int[] items = new int[7];
                            // Item 3 is listed first only when a save exists. The -1 after the
                            // last item stops addMenuItems, so the unused slots of the seven-slot
                            // array are never read.
                            if (gameModel.hasSave())
                            {
                                items[0] = 3;
                                count = 1;
                            }
                            items[count] = 4;
                            items[count + 1] = 5;
                            items[count + 2] = 8;
                            items[count + 3] = 9;
                            items[count + 4] = -1;
                            alignCenter(addMenu(this.contentId, items, false), this.contentId);
                            break;
                        }
                        case 1:
                        {
                            // Screens 1 and 2 list items 3 to 7 from string table 2 and a prompt
                            // in the focused language. spreadChildren(-1, -1) spaces prompt and
                            // menu evenly down the content.
                            int menuId = addMenu(this.contentId, new int[]{3, 4, 5, 6, 7}, false);
                            languagePromptId = addSplitText(this.contentId, gameModel.getStringTable(2)
                                    .getString(GameScreen.getLanguagePromptBase() + languageIndex), 26, 0, screenWidth - 14);
                            setAnchor(languagePromptId, 128, 128);
                            alignHorizontally(languagePromptId, this.contentId, this.contentId, 0, 0, 0, 128);
                            alignHorizontally(menuId, this.contentId, this.contentId, 0, 0, 0, 128);
                            spreadChildren(this.contentId, -1, -1, false);
                            break;
                        }
                        case 2:
                        {
                            addHeader(33);
                            int menuId = addMenu(this.contentId, new int[]{3, 4, 5, 6, 7}, false);
                            languagePromptId = addSplitText(this.contentId, gameModel.getStringTable(2)
                                    .getString(GameScreen.getLanguagePromptBase() + languageIndex), 26, 0, screenWidth - 14);
                            setAnchor(languagePromptId, 128, 128);
                            alignHorizontally(languagePromptId, this.contentId, this.contentId, 0, 0, 0, 128);
                            alignHorizontally(menuId, this.contentId, this.contentId, 0, 0, 0, 128);
                            spreadChildren(this.contentId, -1, -1, false);
                            break;
                        }
                        // Text screen: the header shows textTitleId, and the body is either a
                        // wrapped page with its own scroll bar or the credits.
                        case 3:
                        {
                            addHeader(textTitleId);
                            int bodyId;
                            if (this.textBodyIndex != 2)
                            {
                                // The body is string textBodyIndex of table 20 + languageIndex.
                                // textBodyIndex 2 shows the scrolling about text instead.
                                int tableId = 20 + languageIndex;
                                String text = gameModel.getStringTable(tableId).getString(this.textBodyIndex);
                                int parentId = this.contentId;
                                // Lines are wrapped 20 px narrower than the screen, which leaves
                                // room for the 3 px bar and the margins of the 16 px narrower
                                // view.
                                String[] lines = getMainFont().wrapText(text, screenWidth - 20);
                                int viewHeight = screenHeight - 14 - 13 - 4;
                                int viewWidth = screenWidth - 16;
                                int lineHeight = getMainFont().activeSound;
                                bodyId = addContainer(parentId, viewWidth, viewHeight);
                                // Scroll bar payload: [value, max, sprite, top cap height, centre
                                // height, bottom cap height, page size]. The bar is 3 px wide and
                                // sits flush with the right edge of the view.
                                int scrollBarId = addElement(7, bodyId, 3, viewHeight, 11,
                                        new Object[]{new Integer(0), new Integer(0), new Integer(27),
                                        new Integer(2), new Integer(5), new Integer(2), new Integer(0)});
                                this.tags[scrollBarId] = -1;
                                alignHorizontally(scrollBarId, -1, bodyId, 0, 0, 0, -1);
                                // Example: viewHeight 289 and a 16 px line give 18 visible lines;
                                // 30 wrapped lines give maxScroll 12, and 10 lines give 0.
                                int visibleLines = viewHeight / lineHeight;
                                int maxScroll = lines.length - visibleLines;
                                if (maxScroll < 0)
                                {
                                    maxScroll = 0;
                                }
                                ((Object[]) slots[scrollBarId])[1] = new Integer(maxScroll);
                                ((Object[]) slots[scrollBarId])[6] = new Integer(visibleLines);
                                Object[] textData = new Object[6];
                                textData[0] = lines;
                                textData[1] = new Integer(scrollBarId);
                                textData[2] = new Integer(26);
                                textData[3] = new Integer(0);
                                textData[4] = new Integer(lineHeight);
                                textData[5] = new Integer(36);
                                // Only a scrollable page gives up 3 px to the bar. With maxScroll
                                // 0 paint draws no bar, so the text keeps the full width.
                                if (maxScroll != 0)
                                {
                                    viewWidth -= 3;
                                }
                                addElement(3, bodyId, viewWidth, viewHeight, 15, textData);
                            }
                            else
                            {
                                // Text body index 2 swaps in the scrolling credits. Both kinds of
                                // body element are focusable, so keys reach them.
                                bodyId = addAboutText(this.contentId);
                            }
                            alignCenter(bodyId, this.contentId);
                            break;
                        }
                        // Help menu with the three items handled in handleMenuEvent case 4.
                        case 4:
                            addHeader(8);
                            alignCenter(addMenu(this.contentId, new int[]{84, 119, 120}, false), this.contentId);
                            break;
                        case 5:
                        {
                            addHeader(9);
                            // The exit prompt stacks a wrapped question and a two-item menu and
                            // focuses item 2 so that a plain fire does not exit.
                            int textId = addSplitText(this.contentId, getText(10), 26, 0, screenWidth - 14);
                            setAnchor(textId, 128, 128);
                            int menuId = addMenu(this.contentId, new int[]{1, 2}, false);
                            selectElement(findElementByTag(2));
                            alignHorizontally(textId, this.contentId, this.contentId, 0, 0, 0, 128);
                            alignHorizontally(menuId, this.contentId, this.contentId, 0, 0, 0, 128);
                            spreadChildren(this.contentId, -1, -1, false);
                            break;
                        }
                        case 6:
                        {
                            addHeader(5);
                            // The boolean array must have at least as many entries as the options,
                            // since addMenuItems reads enabled[i] for each option. Here every item
                            // is enabled.
                            int menuId = addMenuItems(this.contentId, new int[]{27, 28, 33, 30},
                                    new boolean[]{true, true, true, true, true}, false);
                            updateSoundLabel();
                            updateVibrationLabel();
                            alignCenter(menuId, this.contentId);
                            break;
                        }
                        case 7:
                        {
                            // The sound prompt has a title in font 1 inside its own container,
                            // fitted to the text and centred. The focus starts on item 1 when
                            // sound is on and on item 2 when it is off.
                            int titleId = addContainer(this.contentId, 0, 0);
                            addSplitText(titleId, getText(0), 1, 0, -1);
                            fitToChildren(titleId, 0, 0, 0, 0);
                            alignHorizontally(titleId, this.contentId, this.contentId, 0, 0, 0, 128);
                            int menuId = addMenu(this.contentId, new int[]{1, 2}, false);
                            int tag;
                            if (soundOn)
                            {
                                tag = 1;
                            }
                            else
                            {
                                tag = 2;
                            }
                            selectElement(findElementByTag(tag));
                            alignHorizontally(menuId, this.contentId, this.contentId, 0, 0, 0, 128);
                            spreadChildren(this.contentId, -1, -1, false);
                            break;
                        }
                        case 10:
                        {
                            // Default in case strings 18 to 21 all measure 0 wide.
                            int longestId = 18;
                            addHeader(13);
                            alignHorizontally(addMenu(this.contentId, new int[]{14, 16, 15, 17}, false), this.contentId,
                                    this.contentId, 0, 0, 0, 128);
                            // size the hint row for the longest hint
                            int maxWidth = 0;
                            for (int i = 0; i < 4; i++)
                            {
                                int width = getMainFont().measureWidth(getText(18 + i));
                                if (width > maxWidth)
                                {
                                    maxWidth = width;
                                    longestId = 18 + i;
                                }
                            }
                            // The hint row is laid out with the longest of hint strings 18 to 21,
                            // so spreadChildren reserves its space before refreshHint swaps in the
                            // hint for the focused item.
                            hintRowId = addSplitText(this.contentId, getText(longestId), 26, 0, screenWidth - 14 - 4);
                            setAnchor(hintRowId, 128, 0);
                            alignHorizontally(hintRowId, this.contentId, this.contentId, 0, 0, 0, 128);
                            spreadChildren(this.contentId, -1, -1, false);
                            // A negative lastMode is stored back as 0, so mode 0 (item 14) is
                            // focused when no mode has been played.
                            if (gameModel.lastMode < 0)
                            {
                                gameModel.lastMode = 0;
                            }
                            int mode = gameModel.lastMode;
                            int tag = 14;
                            if (mode == 1)
                            {
                                tag = 15;
                            }
                            else if (mode == 2)
                            {
                                tag = 16;
                            }
                            else if (mode == 3)
                            {
                                tag = 17;
                            }
                            selectElement(findElementByTag(tag));
                            refreshHint();
                            break;
                        }
                        case 11:
                            addHeader(14);
                            alignCenter(addMenu(this.contentId, new int[]{24, 25}, false), this.contentId);
                            break;
                        // Screens 12, 13 and 14 share this layout. Headers are strings 15, 16 and
                        // 17, and screen 13 has one level fewer.
                        case 12:
                        case 13:
                        case 14:
                        {
                            addHeader(15 + data - 12);
                            int menuId;
                            if (data != 13)
                            {
                                menuId = addMenu(this.contentId, new int[]{45, 46, 47, 48, 49, 50}, false);
                            }
                            else
                            {
                                menuId = addMenu(this.contentId, new int[]{45, 46, 47, 48, 49}, false);
                            }
                            alignHorizontally(menuId, this.contentId, this.contentId, 0, 0, 0, 128);
                            // Screen 12 matches lastMode 1, 13 matches 2 and 14 matches 3. Only
                            // when the screen matches the last mode played is the last level
                            // focused.
                            if (data - 11 == gameModel.lastMode)
                            {
                                selectElement(findElementByTag(45 + gameModel.lastLevel));
                            }
                            lockedRowId = addSplitText(this.contentId, getText(82), 26, 0, screenWidth - 14);
                            setAnchor(lockedRowId, 128, 0);
                            alignHorizontally(lockedRowId, this.contentId, this.contentId, 0, 0, 0, 128);
                            spreadChildren(this.contentId, -1, -1, false);
                            // The label row is moved onto the locked-message row so both share one
                            // place, and updateRecordRows shows one or the other. The value row
                            // sits one body font row lower.
                            recordRowId = addSplitText(this.contentId, getText(63) + " " + gameModel.scores[0], 1, 0, -1);
                            alignHorizontally(recordRowId, this.contentId, this.contentId, 0, 0, 0, 128);
                            moveTo(recordRowId, getX(recordRowId), getY(lockedRowId));
                            totalRowId = addSplitText(this.contentId, getText(64) + " " + gameModel.getTotalScore(), 1,
                                    0, -1);
                            alignHorizontally(totalRowId, this.contentId, this.contentId, 0, 0, 0, 128);
                            moveTo(totalRowId, getX(totalRowId), getY(lockedRowId) + getBodyFont().activeSound);
                            // gameMode is derived from the screen number, so a level picked here
                            // is sent with mode 1, 2 or 3.
                            gameMode = data - 11;
                            updateRecordRows(-1);
                            break;
                        }
                        case 16:
                        {
                            addHeader(25);
                            int textId = addSplitText(this.contentId, getText(26), 26, 0, screenWidth - 14);
                            setAnchor(textId, 128, 128);
                            int menuId = addMenu(this.contentId, new int[]{1, 2}, false);
                            selectElement(findElementByTag(2));
                            alignHorizontally(textId, this.contentId, this.contentId, 0, 0, 0, 128);
                            alignHorizontally(menuId, this.contentId, this.contentId, 0, 0, 0, 128);
                            spreadChildren(this.contentId, -1, -1, false);
                            break;
                        }
                        case 17:
                            alignCenter(addAboutText(this.contentId), this.contentId);
                            break;
                        default:
                            break;
                    }

                    // Text screen 3 gets no left softkey label or icon, while every other menu
                    // gets both softkeys.
                    setupSoftkeys(this.rootElement, data != 3, true);
                    break;
                }

                // Dialogs keep the game screen drawn underneath, so no background is added. Each
                // dialog builds a centred panel with a band behind it.
                if (isDialogScreen(data))
                {
                    int root = this.rootElement;

                    switch (data)
                    {
                        // The pause panel centres its menu with 3 px padding top and bottom. The
                        // band is moved and sized only after the panel is centred, because it
                        // copies the panel's final drawn top and height.
                        case 20:
                        {
                            alignBottomCenter(addRect(root, screenWidth, 12, 2766151), root);
                            int panelId = addContainer(root, screenWidth, 0);
                            int frameId = addBand(panelId, 1);
                            int[] items;
                            // In level mode 4 the last item is 38 instead of 41. handleDialogEvent
                            // case 20 handles both.
                            if (gameModel.level.mode == 4)
                            {
                                items = new int[]{3, 40, 27, 28, 38};
                            }
                            else
                            {
                                items = new int[]{3, 40, 27, 28, 41};
                            }
                            alignCenter(addMenu(panelId, items, true), panelId);
                            updateSoundLabel();
                            updateVibrationLabel();
                            fitToChildren(panelId, 0, 3, 0, 3);
                            alignCenter(panelId, root);
                            moveCornerTo(frameId, 0, getDrawY(panelId));
                            setSize(frameId, screenWidth, getHeight(panelId));
                            break;
                        }
                        case 21:
                        case 35:
                        {
                            alignBottomCenter(addRect(root, screenWidth, 12, 2766151), root);
                            int panelId = addContainer(root, screenWidth, 0);
                            int frameId = addBand(panelId, 1);
                            int infoId = addContainer(panelId, screenWidth, 0);
                            int firstLineId;
                            int secondLineId;
                            // Dialog 35 shows elapsed time and the stored timer. levelIndex 7 and
                            // 6 read timers 5 and 1, the slots that screen 13 sends as 700 and
                            // 600. Dialog 21 shows score and best score.
                            if (data != 21)
                            {
                                int levelId = gameModel.level.levelIndex;
                                if (levelId == 7)
                                {
                                    levelId = 5;
                                }
                                if (levelId == 6)
                                {
                                    levelId = 1;
                                }
                                firstLineId = addSplitText(infoId, getText(66) + " "
                                        + GameScreen.formatTime((int) gameModel.level.elapsedTime), 1, 3, -1);
                                secondLineId = addSplitText(infoId, getText(67) + " "
                                        + GameScreen.formatTime((int) gameModel.timers[levelId]), 1, 3, -1);
                            }
                            else
                            {
                                firstLineId = addSplitText(infoId, getText(62) + " " + gameModel.level.score, 1, 3, -1);
                                secondLineId = addSplitText(infoId,
                                        getText(63) + " " + gameModel.scores[gameModel.level.levelIndex], 1, 3, -1);
                            }
                            // The two info lines stack with a 2 px gap. The info block and the
                            // menu then stack with 7 px, and the panel gets 2 px top and bottom
                            // padding.
                            spreadChildren(infoId, 2, 2, false);
                            fitToChildren(infoId, 0, 0, 0, 0);
                            alignHorizontally(firstLineId, infoId, infoId, 0, 0, 0, 128);
                            alignHorizontally(secondLineId, infoId, infoId, 0, 0, 0, 128);
                            alignHorizontally(infoId, panelId, panelId, 0, 0, 0, 128);
                            alignCenter(addMenu(panelId, new int[]{60, 9}, true), panelId);
                            spreadChildren(panelId, 7, 7, false);
                            fitToChildren(panelId, 0, 2, 0, 2);
                            alignCenter(panelId, root);
                            moveCornerTo(frameId, 0, getDrawY(panelId));
                            setSize(frameId, screenWidth, getHeight(panelId));
                            break;
                        }
                        case 22:
                        case 25:
                        case 27:
                        case 28:
                        case 29:
                        case 30:
                        case 31:
                        case 32:
                        case 33:
                        case 34:
                        {
                            // Every message dialog takes its title from messageTitle and its
                            // body from messageId; showMessage sets both before the push. Screen
                            // 28 shows footer label 59, the others 58.
                            if (data == 28)
                            {
                                buildFooter(root, 59);
                            }
                            else
                            {
                                buildFooter(root, 58);
                            }
                            // Message layout: a 12 px title bar, then a body whose fill rectangle
                            // is resized after layout to cover the body. The band starts 2 px
                            // above the panel and is 4 px taller, so the lines paint draws one
                            // pixel inside the band fall just outside the panel.
                            int panelId = addContainer(root, screenWidth, 0);
                            int frameId = addBand(panelId, 0);
                            int titleBarId = addContainer(panelId, screenWidth, 0);
                            addRect(titleBarId, screenWidth, 12, 42231);
                            fitToChildren(titleBarId, 0, 0, 0, 0);
                            alignCenter(addSplitText(titleBarId, messageTitle, 1, 3, -1), titleBarId);
                            int bodyId = addContainer(panelId, screenWidth, 0);
                            int bodyBackId = addContainer(bodyId, screenWidth, 0);
                            int fillId = addRect(bodyBackId, screenWidth, 1, 25791);
                            int contentBoxId = addContainer(bodyId, screenWidth, 0);
                            int textId = addSplitText(contentBoxId, getText(messageId), 1, 3, screenWidth - 10);
                            spreadChildren(contentBoxId, 3, 3, false);
                            fitToChildren(contentBoxId, 0, 0, 0, 0);
                            setAnchor(textId, 128, 0);
                            alignHorizontally(textId, contentBoxId, contentBoxId, 0, 0, 0, 128);
                            // The body gets 10 px of padding below its content before the content
                            // box is centred in it. The back container gets the same padding so
                            // the fill rectangle matches.
                            fitToChildren(bodyId, 0, 0, 0, 10);
                            alignCenter(contentBoxId, bodyId);
                            fitToChildren(bodyBackId, 0, 0, 0, 10);
                            spreadChildren(panelId, 0, 0, false);
                            fitToChildren(panelId, 0, 0, 0, 0);
                            alignHorizontally(bodyId, panelId, panelId, 0, 0, 0, 128);
                            moveCornerTo(fillId, 0, getDrawY(bodyId));
                            setSize(fillId, screenWidth, getHeight(bodyId));
                            moveCornerTo(frameId, 0, getDrawY(panelId) - 2);
                            setSize(frameId, screenWidth, getHeight(panelId) + 4);
                            fitToChildren(panelId, 0, 0, 0, 0);
                            alignCenter(panelId, root);
                            break;
                        }
                        // Message 23 uses the same layout with fixed strings 69 and 70 instead of
                        // messageTitle and messageId.
                        case 23:
                        {
                            buildFooter(root, 58);
                            int panelId = addContainer(root, screenWidth, 0);
                            int frameId = addBand(panelId, 0);
                            int titleBarId = addContainer(panelId, screenWidth, 0);
                            addRect(titleBarId, screenWidth, 12, 42231);
                            fitToChildren(titleBarId, 0, 0, 0, 0);
                            alignCenter(addSplitText(titleBarId, getText(69), 1, 3, -1), titleBarId);
                            int bodyId = addContainer(panelId, screenWidth, 0);
                            int bodyBackId = addContainer(bodyId, screenWidth, 0);
                            int fillId = addRect(bodyBackId, screenWidth, 1, 25791);
                            int contentBoxId = addContainer(bodyId, screenWidth, 0);
                            int textId = addSplitText(contentBoxId, getText(70), 1, 3, screenWidth - 10);
                            spreadChildren(contentBoxId, 3, 3, false);
                            fitToChildren(contentBoxId, 0, 0, 0, 0);
                            setAnchor(textId, 128, 0);
                            alignHorizontally(textId, contentBoxId, contentBoxId, 0, 0, 0, 128);
                            fitToChildren(bodyId, 0, 0, 0, 10);
                            alignCenter(contentBoxId, bodyId);
                            fitToChildren(bodyBackId, 0, 0, 0, 10);
                            spreadChildren(panelId, 0, 0, false);
                            fitToChildren(panelId, 0, 0, 0, 0);
                            alignHorizontally(bodyId, panelId, panelId, 0, 0, 0, 128);
                            moveCornerTo(fillId, 0, getDrawY(bodyId));
                            setSize(fillId, screenWidth, getHeight(bodyId));
                            moveCornerTo(frameId, 0, getDrawY(panelId) - 2);
                            setSize(frameId, screenWidth, getHeight(panelId) + 4);
                            fitToChildren(panelId, 0, 0, 0, 0);
                            alignCenter(panelId, root);
                            break;
                        }
                        case 24:
                        {
                            int stateIndex = 0;
                            buildFooter(root, 58);
                            int panelId = addContainer(root, screenWidth, 0);
                            int frameId = addBand(panelId, 0);
                            int titleBarId = addContainer(panelId, screenWidth, 0);
                            addRect(titleBarId, screenWidth, 12, 42231);
                            fitToChildren(titleBarId, 0, 0, 0, 0);
                            alignCenter(addSplitText(titleBarId, getText(73 + this.sequenceType), 1, 3, -1), titleBarId);
                            int bodyId = addContainer(panelId, screenWidth, 0);
                            int bodyBackId = addContainer(bodyId, screenWidth, 0);
                            int fillId = addRect(bodyBackId, screenWidth, 1, 25791);
                            int contentBoxId = addContainer(bodyId, screenWidth, 0);
                            int sceneType = this.sequenceType;
                            // spotX and spotY must hold at least 7 entries, and
                            // sequenceType must be 0 to 3, before this screen is built. The title
                            // is string 73 and the body string 77, each plus the type.
                            animationStates = new Unit[7];
                            for (; stateIndex < 7; stateIndex++)
                            {
                                animationStates[stateIndex] = new Unit(spotX[stateIndex], spotY[stateIndex]);
                            }
                            sequenceIndex = 0;
                            loadSequence();
                            GameMedia stage = getSprite(14);
                            // The animation element is sized to sprite 14, which paint draws
                            // centred behind the units. Its payload is the scene type.
                            int sequenceId = addElement(17, contentBoxId, stage.frameWidth, stage.frameHeight, 11,
                                    new Integer(sceneType));
                            int textId = addSplitText(contentBoxId, getText(77 + this.sequenceType), 1, 3,
                                    screenWidth - 10);
                            spreadChildren(contentBoxId, 3, 3, false);
                            fitToChildren(contentBoxId, 0, 0, 0, 0);
                            alignHorizontally(sequenceId, contentBoxId, contentBoxId, 0, 0, 0, 128);
                            setAnchor(textId, 128, 0);
                            alignHorizontally(textId, contentBoxId, contentBoxId, 0, 0, 0, 128);
                            fitToChildren(bodyId, 0, 0, 0, 10);
                            alignCenter(contentBoxId, bodyId);
                            fitToChildren(bodyBackId, 0, 0, 0, 10);
                            spreadChildren(panelId, 0, 0, false);
                            fitToChildren(panelId, 0, 0, 0, 0);
                            alignHorizontally(bodyId, panelId, panelId, 0, 0, 0, 128);
                            moveCornerTo(fillId, 0, getDrawY(bodyId));
                            setSize(fillId, screenWidth, getHeight(bodyId));
                            moveCornerTo(frameId, 0, getDrawY(panelId) - 2);
                            setSize(frameId, screenWidth, getHeight(panelId) + 4);
                            fitToChildren(panelId, 0, 0, 0, 0);
                            alignCenter(panelId, root);
                            break;
                        }
                        // Message 26 adds a row of icon 136 and two texts above its body. The tick
                        // handler blinks that row through blinkIconId, blinkLabelId and
                        // blinkValueId.
                        case 26:
                        {
                            buildFooter(root, 58);
                            int panelId = addContainer(root, screenWidth, 0);
                            int frameId = addBand(panelId, 0);
                            int titleBarId = addContainer(panelId, screenWidth, 0);
                            addRect(titleBarId, screenWidth, 12, 42231);
                            fitToChildren(titleBarId, 0, 0, 0, 0);
                            alignCenter(addSplitText(titleBarId, getText(87), 1, 3, -1), titleBarId);
                            int bodyId = addContainer(panelId, screenWidth, 0);
                            int bodyBackId = addContainer(bodyId, screenWidth, 0);
                            int fillId = addRect(bodyBackId, screenWidth, 1, 25791);
                            int contentBoxId = addContainer(bodyId, screenWidth, 0);
                            int counterId = addContainer(contentBoxId, 0, 0);
                            blinkIconId = addSpriteElement(counterId, 136);
                            blinkLabelId = addSplitText(counterId, "1500/", 1, 3, -1);
                            blinkValueId = addSplitText(counterId, "1500", 130, 0, -1);
                            // The counter container is 0 by 0, so with gap limits of 0 the three
                            // parts sit edge to edge. fitToChildren then grows the container
                            // around them.
                            spreadChildren(counterId, 0, 0, true);
                            fitToChildren(counterId, 0, 0, 0, 0);
                            alignVertically(blinkIconId, -1, counterId, 0, 0, 1, -1);
                            alignVertically(blinkLabelId, -1, counterId, 0, 0, 0, -1);
                            alignVertically(blinkValueId, -1, counterId, 0, 0, 1, -1);
                            int textId = addSplitText(contentBoxId, getText(88), 1, 3, screenWidth - 10);
                            spreadChildren(contentBoxId, 3, 3, false);
                            fitToChildren(contentBoxId, 0, 0, 0, 0);
                            alignHorizontally(counterId, contentBoxId, contentBoxId, 0, 0, 0, 128);
                            setAnchor(textId, 128, 0);
                            alignHorizontally(textId, contentBoxId, contentBoxId, 0, 0, 0, 128);
                            fitToChildren(bodyId, 0, 0, 0, 10);
                            alignCenter(contentBoxId, bodyId);
                            fitToChildren(bodyBackId, 0, 0, 0, 10);
                            spreadChildren(panelId, 0, 0, false);
                            fitToChildren(panelId, 0, 0, 0, 0);
                            alignHorizontally(bodyId, panelId, panelId, 0, 0, 0, 128);
                            moveCornerTo(fillId, 0, getDrawY(bodyId));
                            setSize(fillId, screenWidth, getHeight(bodyId));
                            moveCornerTo(frameId, 0, getDrawY(panelId) - 2);
                            setSize(frameId, screenWidth, getHeight(panelId) + 4);
                            fitToChildren(panelId, 0, 0, 0, 0);
                            alignCenter(panelId, root);
                            break;
                        }
                        default:
                            break;
                    }

                    // Dialogs always get both softkeys. setupSoftkeys picks the icons and labels
                    // by dialog type.
                    setupSoftkeys(this.rootElement, true, true);
                }
                break;
            }

            // Unhandled fire confirms message dialogs. Menu dialogs 20, 21 and 35 are not listed,
            // since their labels handle fire themselves.
            case 31:
                if (this.currentScreen == 23 || this.currentScreen == 22 || this.currentScreen == 24
                        || this.currentScreen == 25 || this.currentScreen == 26 || this.currentScreen == 27
                        || this.currentScreen == 28 || this.currentScreen == 29 || this.currentScreen == 30
                        || this.currentScreen == 31 || this.currentScreen == 33 || this.currentScreen == 34
                        || this.currentScreen == 32)
                {
                    handleDialogEvent(this.currentScreen, type, data);
                    return;
                }
                if (this.currentScreen == 17)
                {
                    handleMenuEvent(this.currentScreen, type, data);
                    return;
                }
                break;

            // Back on screens reached from the main menu is listed explicitly because pushScreen
            // resets the back stack for 0, 10 to 14 and 17, so goBack could not return from them.
            case 32:
                // back key
                if (this.currentScreen == 0)
                {
                    pushScreen(5);
                }
                else if (this.currentScreen == 17)
                {
                    handleMenuEvent(this.currentScreen, type, data);
                }
                else if (this.currentScreen == 7)
                {
                    gameModel.exitGame();
                }
                else if (this.currentScreen == 1)
                {
                    gameModel.exitGame();
                }
                else if (this.currentScreen == 20)
                {
                    // In pause during the tutorial started from Help, back ends the game instead of
                    // resuming.
                    if (gameModel.level.mode == 4 && tutorialFromHelp)
                    {
                        gameModel.level.exit(false, new Integer(2));
                    }
                    else
                    {
                        gameModel.postEvent(113, 0, null);
                    }
                }
                else if (this.currentScreen == 21)
                {
                    gameModel.postEvent(113, 1, null);
                }
                else if (this.currentScreen == 35)
                {
                    gameModel.postEvent(113, 0, null);
                }
                else if (this.currentScreen == 10)
                {
                    // Back from a mode or level screen returns to its parent with the item that
                    // led there focused. Example: back from screen 13 opens 10 with tag 16
                    // focused.
                    pushScreenAndFocus(0, 4);
                }
                else if (this.currentScreen == 11)
                {
                    pushScreenAndFocus(10, 14);
                }
                else if (this.currentScreen == 13)
                {
                    pushScreenAndFocus(10, 16);
                }
                else if (this.currentScreen == 12)
                {
                    pushScreenAndFocus(10, 15);
                }
                else if (this.currentScreen == 14)
                {
                    pushScreenAndFocus(10, 17);
                }
                else if (!isDialogScreen(this.currentScreen))
                {
                    if (!isDialogScreen(this.currentScreen))
                    {
                        goBack();
                    }
                }
                else
                {
                    // Back on a message dialog opens the pause menu and remembers the dialog, so
                    // item 3 there reopens it.
                    pendingScreen = this.currentScreen;
                    gameModel.level.redrawNeeded = true;
                    pushScreen(20);
                }
                break;

            default:
                break;
        }

        // Events not returned above, including types 30 and 32 after their own handling, also
        // reach the handler of the screen current now. The handlers ignore the types they do not
        // test.
        int screen = this.currentScreen;

        if (isMenuScreen(screen))
        {
            handleMenuEvent(screen, type, data);
            return;
        }

        if (isDialogScreen(screen))
        {
            handleDialogEvent(screen, type, data);
        }
    }

    /**
     * Shows the record rows for the focused level or, for a locked level, the locked-message row
     * in the same place. Screen 13 shows the best time, 14 the fewest moves, and 12 the score plus
     * the total row.
     */
    private void updateRecordRows(int goalId)
    {
        // Example: focus on tag 48 gives level 3. On screen 12 with unlockedLevel 2 it counts as
        // locked and only the locked row shows.
        int level = getTag(this.selectedElement) - 45;

        // Level 0 on screen 13 always counts as unlocked. Everywhere else level must be at most
        // unlockedLevel, matching the checks in handleMenuEvent.
        boolean unlocked = !(level > this.gameModel.unlockedLevel && (this.currentScreen != 13 || level != 0));

        if (unlocked)
        {
            setVisible(this.lockedRowId, false);

            if (this.currentScreen == 13)
            {
                // A timer of 0 shows string 68 instead of a formatted time.
                if (this.gameModel.timers[level] != 0L)
                {
                    setText(this.recordRowId, getText(67) + " " + GameScreen.formatTime((int) this.gameModel.timers[level]));
                }
                else
                {
                    setText(this.recordRowId, getText(67) + " " + getText(68));
                }

                setVisible(this.totalRowId, false);
            }
            else if (this.currentScreen != 14)
            {
                // Only on screen 12 is the total row shown and re-centred. setText changes its
                // width, and alignHorizontally centres it again.
                setText(this.recordRowId, getText(63) + " " + this.gameModel.scores[level]);

                setVisible(this.totalRowId, true);

                alignHorizontally(this.totalRowId, contentId, contentId, 0, 0, 0, 128);
            }
            else
            {
                setText(this.recordRowId, getText(65) + " " + this.gameModel.bestMoves[level]);
                setVisible(this.totalRowId, false);
            }

            // The record row is re-centred after every setText because its width follows the new
            // text.
            setVisible(this.recordRowId, true);

            alignHorizontally(this.recordRowId, contentId, contentId, 0, 0, 0, 128);
        }
        else
        {
            setVisible(this.lockedRowId, true);
            setVisible(this.recordRowId, false);
            setVisible(this.totalRowId, false);
        }
    }

    /**
     * The title and body index must be set before the push, because the build of screen 3 reads
     * them.
     */
    private void showTextScreen(int titleId, int bodyIndex)
    {
        this.textTitleId = titleId;
        this.textBodyIndex = bodyIndex;

        this.pushScreen(3);
    }

    /**
     * The title and body id are stored before the push, because the dialog build reads them.
     */
    private void showMessage(int dialogScreen, String title, int bodyId)
    {
        this.messageTitle = title;

        this.messageId = bodyId;

        this.pushScreen(dialogScreen);
    }

    /**
     * Resource group 8 is released before the main menu is built. Both ends of the splash come
     * through here.
     */
    private void returnToMenu()
    {
        this.gameModel.unloadGroup(8);

        this.pushScreen(0);
    }

    /**
     * Strings come from the table in the slot given by GameScreen.getBaseSlot(); screens 1 and 2
     * read table 2 directly instead.
     */
    private String getText(int stringId)
    {
        return this.gameModel.getStringTable(GameScreen.getBaseSlot()).getString(stringId);
    }

    private GameMedia getSprite(int spriteId)
    {
        return this.gameModel.getSprite(spriteId);
    }

    /**
     * Font 1 is used for dialog text and record rows, and font 26 for menu hints and scrolling
     * text. Their activeSound field serves as the line height throughout.
     */
    private GameMedia getBodyFont()
    {
        return this.gameModel.getFont(1);
    }

    private GameMedia getMainFont()
    {
        return this.gameModel.getFont(26);
    }

    /**
     * The option is saved at once. Callers rewrite the label themselves through
     * updateVibrationLabel.
     */
    private void setVibration(boolean value)
    {
        this.vibrationOn = value;

        saveOptions();
    }

    /**
     * Saves at once. Music plays only while the sound is on and the current screen is 7 or 6.
     * Otherwise sound is stopped.
     */
    private void setSound(boolean value)
    {
        this.soundOn = value;

        saveOptions();

        // Music plays only while sound is on and the current screen is 7 or 6; any other change
        // stops sound.
        int screen = this.currentScreen;

        if (this.soundOn && (screen == 7 || screen == 6))
        {
            GameScreen.playTitleMusic();
            return;
        }

        GameScreen.stopSound();
    }

    /**
     * Ignores -1 and any element without flag bits 1, 2 and 4, leaving the old selection. Callers
     * can therefore pass findElementByTag results without checking.
     */
    public final void selectElement(int elementId)
    {
        if (elementId >= 0 && (flags[elementId] & 7) == 7)
        {
            this.selectedElement = elementId;
        }
    }

    /**
     * Does nothing at depth 0. Otherwise it rebuilds the stored screen and refocuses the element
     * id saved with it, which works only if the rebuild adds elements in the same order.
     */
    public final void goBack()
    {
        if (this.backDepth > 0)
        {
            this.backDepth--;

            this.setCurrentScreen(this.stackScreens[this.backDepth]);

            this.selectElement(this.stackElements[this.backDepth]);
        }
    }

    public final void setSize(int elementId, int width, int height)
    {
        // Marking before and after the change repaints both the old and the new area. setAnchor,
        // moveTo, moveCornerTo and setText follow the same pattern.
        markDirty(elementId);

        this.widths[elementId] = width;
        this.heights[elementId] = height;

        markDirty(elementId);
    }

    /**
     * hAnchor and vAnchor are in 1/256 of the size: 128, 128 centres the box on its stored
     * position.
     */
    public final void setAnchor(int elementId, int hAnchor, int vAnchor)
    {
        markDirty(elementId);

        this.hAnchor[elementId] = hAnchor;
        this.vAnchor[elementId] = vAnchor;

        markDirty(elementId);
    }

    /**
     * Centres the element on both axes within the parent, with no padding.
     */
    private void alignCenter(int elementId, int parentId)
    {
        alignHorizontally(elementId, parentId, parentId, 0, 0, 0, 128);
        alignVertically(elementId, parentId, parentId, 0, 0, 0, 128);
    }

    /**
     * The lower edge sits on the parent's bottom, and mapFactor -1 keeps that instead of
     * spreading. The element is centred across the width.
     */
    private void alignBottomCenter(int elementId, int parentId)
    {
        alignVertically(elementId, -1, parentId, 0, 0, 0, -1);
        alignHorizontally(elementId, parentId, parentId, 0, 0, 0, 128);
    }

    /**
     * Headers go on the root, not the content container: 3 px below the top, centred, in font 1.
     */
    private void addHeader(int stringId)
    {
        int headerId = this.addSplitText(this.rootElement, getText(stringId), 1, 2, -1);

        alignVertically(headerId, this.rootElement, -1, 0, 3, 0, -1);

        alignHorizontally(headerId, this.rootElement, this.rootElement, 0, 0, 0, 128);
    }

    /**
     * Every element id held from the old screen becomes invalid here. currentScreen is set before
     * the build because the layout code branches on it.
     */
    public final void setCurrentScreen(int screen)
    {
        resetElements();

        this.currentScreen = screen;

        handleEvent(30, screen);
    }

    /**
     * All per-element arrays start with 10 slots and grow by 5 in addElement. The back stack is
     * fixed at 16.
     */
    public RollScreen(BaseCanvas canvas)
    {
        xPositions = new int[10];
        yPositions = new int[10];
        widths = new int[10];
        heights = new int[10];
        hAnchor = new int[10];
        vAnchor = new int[10];
        flags = new int[10];
        tags = new int[10];
        slots = new Object[10];
        clipX = new int[10];
        clipY = new int[10];
        clipWidths = new int[10];
        clipHeights = new int[10];
        stackScreens = new int[16];
        stackElements = new int[16];
        // currentScreen -1 keeps pushScreen from storing a screen on the first push.
        currentScreen = -1;
        labelStyles = new int[10][];

        this.canvas = canvas;

        // Creates the root as element 0 so the canvas size is known before any build.
        this.resetElements();
    }

    /**
     * Draws a one-row selection frame: the edge column of sprite 12 at each end and an 11 px
     * column of sprite 11 tiled between. frame 0 is focused, 1 the item that just lost focus, and
     * 2 the item fading out.
     */
    private void drawFrame(Graphics g, int x, int y, int width, int frame)
    {
        GameMedia middle = getSprite(11);
        GameMedia edge = getSprite(12);

        edge.drawRegionAnchored(g, x, y, frame, 0, 1, edge.frameHeight, Graphics.TOP | Graphics.LEFT);
        x++;
        // Column frame * 11 of sprite 11 is tiled over width - 2 pixels. Example: frame 2 tiles
        // source columns 22 to 32.
        middle.drawTiledRegion(g, x, y, width - 2, middle.frameHeight, frame * 11, 0, 11, middle.frameHeight);
        edge.drawRegionAnchored(g, x + (width - 2), y, frame, 0, 1, edge.frameHeight, Graphics.TOP | Graphics.LEFT);
    }

    /**
     * size must be at least oldArray.length, since the whole old array is copied into the new one.
     */
    private static int[] resizeArray(int size, int[] oldArray)
    {
        int[] newValues = new int[size];

        System.arraycopy(oldArray, 0, newValues, 0, oldArray.length);

        return newValues;
    }

    /**
     * Save key for game progress, passed to gameModel.saveToStore after tutorial and level-6 flags
     * change.
     */
    public static String getSaveKey()
    {
        return "roll_sav";
    }

    /**
     * Dialogs draw over the game, are never stored on the back stack, and get the dialog softkeys
     * and message layout.
     */
    public static boolean isDialogScreen(int state)
    {
        if (state != 20 && state != 21 && state != 35 && state != 23 && state != 22 && state != 24 && state != 25
                && state != 26 && state != 27 && state != 28 && state != 29 && state != 30 && state != 31
                && state != 33 && state != 34 && state != 32)
        {
            return false;
        }

        return true;
    }

    /**
     * Screens 0 to 7 and 10 to 17 use the framed menu layout. Screens 8 and 9 belong to neither
     * set, so events on them reach no handler.
     */
    private static boolean isMenuScreen(int state)
    {
        if (state != 0 && state != 1 && state != 2 && state != 3 && state != 4 && state != 5 && state != 6
                && state != 7 && state != 10 && state != 11 && state != 13 && state != 12 && state != 14
                && state != 15 && state != 16 && state != 17)
        {
            return false;
        }

        return true;
    }

    /**
     * With a null enabled array, the items keep the flags 15 set by addLabelElement, so all are
     * enabled and focusable.
     */
    private int addMenu(int containerId, int[] options, boolean pauseStyle)
    {
        return addMenuItems(containerId, options, null, pauseStyle);
    }

    /**
     * Image elements are tiled over the given size, so the image repeats to fill width by height.
     */
    public final int addImageElement(int layerId, int imageId, int width, int height)
    {
        return this.addElement(5, layerId, width, height, 11,
                new Object[]{new Integer(imageId), new Integer(0), new Boolean(true), new Integer(0)});
    }

    /**
     * Sprite elements take the size of one frame and draw it once. The payload slot 3 holds the
     * flip state that setFlip changes.
     */
    public final int addSpriteElement(int layerId, int spriteResourceId)
    {
        Object[] stuff = new Object[]{new Integer(spriteResourceId), new Integer(0), new Boolean(false), new Integer(0)};

        GameMedia image = this.canvas.getSprite(spriteResourceId);

        return this.addElement(5, layerId, image.frameWidth, image.frameHeight, 11, stuff);
    }

    /**
     * Slot entry 3 is passed to setFlipState when the element is painted.
     */
    public final void setFlip(int elementId, int flip)
    {
        ((Object[]) this.slots[elementId])[3] = new Integer(flip);
    }

    /**
     * Only the text is replaced, and the element keeps its size. It suits labels, while wrapped
     * texts need setText.
     */
    public final void setElementText(int elementId, String content)
    {
        ((Object[]) this.slots[elementId])[0] = content;

        markDirty(elementId);
    }

    /**
     * Scroll bar payload slots 0, 1 and 6 hold the current value, its maximum and the page size
     * used by left and right.
     */
    public final int getValue(int slotId)
    {
        return ((Integer) ((Object[]) this.slots[slotId])[0]).intValue();
    }

    public final int getMax(int slotId)
    {
        return ((Integer) ((Object[]) this.slots[slotId])[1]).intValue();
    }

    public final int getStep(int slotId)
    {
        return ((Integer) ((Object[]) this.slots[slotId])[6]).intValue();
    }

    public final Object getSlotData(int elementId)
    {
        return this.slots[elementId];
    }

    public final int getTag(int elementId)
    {
        return this.tags[elementId];
    }

    public final int getWidth(int elementId)
    {
        return this.widths[elementId];
    }

    public final int getHeight(int elementId)
    {
        return this.heights[elementId];
    }

    public final int getY(int elementId)
    {
        return this.yPositions[elementId];
    }

    public final int getKind(int elementId)
    {
        return this.elementKind[elementId];
    }

    public final int getParentId(int elementId)
    {
        return this.parentIds[elementId];
    }

    public final int getX(int elementId)
    {
        return this.xPositions[elementId];
    }

    /**
     * hAnchor is the anchor as a fraction of the width in 1/256 steps. With width 100 and hAnchor
     * 128 the box is drawn from x - 50, so the stored position marks the centre. A scale of 0
     * draws from the position itself.
     */
    public final int getDrawX(int elementId)
    {
        if (this.hAnchor[elementId] != 0)
        {
            return this.xPositions[elementId] - this.widths[elementId] * this.hAnchor[elementId] / 256;
        }

        return this.xPositions[elementId];
    }

    /**
     * The vertical counterpart of getDrawX, using vAnchor and heights.
     */
    public final int getDrawY(int elementId)
    {
        if (this.vAnchor[elementId] != 0)
        {
            return this.yPositions[elementId] - this.heights[elementId] * this.vAnchor[elementId] / 256;
        }

        return this.yPositions[elementId];
    }

    /**
     * Hints are strings 18 to 22 keyed by the focused mode item. Locked modes 15 and 17 show
     * string 23 while unlockedLevel is below 0.
     */
    private void refreshHint()
    {
        if (gameModel.unlockedLevel < 0 && (getTag(selectedElement) == 15 || getTag(selectedElement) == 17))
        {
            setText(hintRowId, getText(23));
        }
        else
        {
            // Example: tag 14 gives 18, 16 gives 20 and 17 gives 21; tag 15 would give 19 and is
            // mapped to 22.
            int strId = 18 + getTag(selectedElement) - 14;

            if (strId == 19)
            {
                strId = 22;
            }

            setText(hintRowId, getText(strId));
        }

        // The whole canvas is repainted because the hint row changes height and may overlap the
        // old text.
        markAllDirty();
    }

    /**
     * Returns the table for sequenceType 0 to 3, or null for any other type.
     */
    private int[][][][] getSequences()
    {
        switch (this.sequenceType)
        {
            case 0:
                return this.sequencesA;
            case 1:
                return this.sequencesB;
            case 2:
                return this.sequencesC;
            case 3:
                return this.sequencesD;
            default:
                return null;
        }
    }

    private int addTextElement(int parentId, int tag, String text)
    {
        int width = this.screenWidth;
        int margin;

        // Items span screenWidth - 12 on framed screens and screenWidth + 2 on screens 7 and 1.
        // Example: 240 gives 228 and 242.
        if (this.currentScreen != 7 && this.currentScreen != 1)
        {
            margin = 14;
        }
        else
        {
            margin = 0;
        }

        return this.addLabelElement(parentId, tag, width - margin + 2, text, focusStyle, normalStyle, lockedStyle);
    }

    /**
     * Creates a focusable label whose payload is [text, focus style, normal style, disabled
     * style]. drawLabel picks one style from those three.
     */
    public final int addLabelElement(int parentId, int tag, int width, String text, int focusStyleId,
            int normalStyleId, int lockedStyleId)
    {
        int spriteId = this.labelStyles[focusStyleId][0];
        int fontId = this.labelStyles[focusStyleId][2];
        int height;

        // The height is the background sprite's frame height, or the font's line height when the
        // style has no sprite.
        if (spriteId != -1)
        {
            height = this.canvas.getSprite(spriteId).frameHeight;
        }
        else
        {
            height = this.canvas.getFont(fontId).activeSound;
        }

        int elementId = this.addElement(1, parentId, width, height, 15,
                new Object[]{text, new Integer(focusStyleId), new Integer(normalStyleId), new Integer(lockedStyleId)});

        this.tags[elementId] = tag;

        return elementId;
    }

    public final int addSplitText(int parentId, String content, int fontId, int palette, int wrapWidth)
    {
        GameMedia font = this.canvas.getFont(fontId);

        int width = wrapWidth;
        int height;

        Object[] data;

        // With a wrap width the text is split into lines and the box is that width by lines * line
        // height. Example: 3 lines of 12 px give 36. With -1 it is one line as wide as the text.
        if (wrapWidth != -1)
        {
            String[] lines = font.wrapText(content, wrapWidth);

            height = lines.length * font.activeSound;

            data = new Object[5];

            data[0] = lines;
            data[1] = new Integer(fontId);
            data[2] = new Integer(palette);
            data[3] = new Integer(font.activeSound);
            data[4] = new Integer(wrapWidth);
        }
        else
        {
            width = font.measureWidth(content);

            data = new Object[5];

            height = font.activeSound;

            data[0] = content;
            data[1] = new Integer(fontId);
            data[2] = new Integer(palette);
            data[3] = new Integer(font.activeSound);
            data[4] = new Integer(wrapWidth);
        }

        // The wrap width stays in payload slot 4 so setText can re-wrap new text the same way.
        return this.addElement(6, parentId, width, height, 11, data);
    }

    /**
     * Works only on text elements made by addSplitText. It re-wraps or re-measures the content and
     * resizes the box, marking the old and the new area.
     */
    public final void setText(int elementId, String content)
    {
        markDirty(elementId);

        Object[] data = (Object[]) this.slots[elementId];

        GameMedia font = this.canvas.getFont(((Integer) data[1]).intValue());

        int width = ((Integer) data[4]).intValue();
        int height;

        if (width != -1)
        {
            String[] lines = font.wrapText(content, width);

            height = lines.length * font.activeSound;

            data[0] = lines;
        }
        else
        {
            width = font.measureWidth(content);
            height = font.activeSound;

            data[0] = content;
        }

        setSize(elementId, width, height);

        markDirty(elementId);
    }

    /**
     * Changes a scroll bar's value on press (type 0) or type 2. Up and down move by 1, left and
     * right by the page size, and the result is clamped to 0..max. Example: value 10, page 12, max
     * 18: right gives 18.
     */
    public final boolean adjustValue(int slotId, int type, int data, Object userData)
    {
        if (type == 0 || type == 2)
        {
            int max = getMax(slotId);
            // next stays -1 when nothing moves, such as up at 0 or down at max. The key then
            // counts as unhandled, and handleInput uses it to move the focus.
            int next = -1;
            int old = getValue(slotId);
            int step = getStep(slotId);

            switch (this.canvas.getGameAction(data))
            {
                case Canvas.UP:
                    if (old > 0)
                    {
                        next = old - 1;
                    }
                    break;

                case Canvas.LEFT:
                    next = old - step;

                    if (next < 0)
                    {
                        next = 0;
                    }
                    break;

                case Canvas.RIGHT:
                    next = old + step;

                    if (next > max)
                    {
                        next = max;
                    }
                    break;

                case Canvas.DOWN:
                    if (old < max)
                    {
                        next = old + 1;
                    }
                    break;

                default:
                    break;
            }

            if (next != -1)
            {
                int limit = getMax(slotId);

                if (next > limit)
                {
                    next = limit;
                }
                if (next < 0)
                {
                    next = 0;
                }

                ((Object[]) this.slots[slotId])[0] = new Integer(next);

                markDirty(slotId);

                // Event 23 carries the bar's tag. Bars made here keep tag -1.
                handleEvent(23, tags[slotId]);

                return true;
            }
        }

        return false;
    }

    /**
     * Returns true when the element used the key, so handleInput should not treat it as navigation
     * or fire. The credits element consumes held keys, the animation consumes nothing, labels turn
     * arrows and fire into events, and text boxes pass keys to their scroll bar.
     */
    public final boolean dispatchKeyToElement(int elementId, int type, int data, Object userData)
    {
        switch (getKind(elementId))
        {
            case 16:
            {
                if (type == 0)
                {
                    // Fire and back are left unhandled so they still reach events 31 and 32. Every
                    // other key held down speeds up the credits in paint.
                    if (this.gameModel.getGameAction(data) != Canvas.FIRE && data != BaseCanvas.softkeyBack)
                    {
                        buttonDown = true;

                        return true;
                    }

                    return false;
                }

                if (type == 1)
                {
                    if (this.gameModel.getGameAction(data) != Canvas.FIRE && data != BaseCanvas.softkeyBack)
                    {
                        buttonDown = false;

                        return true;
                    }

                    return false;
                }

                // Ticks mark the credits dirty every frame. paint moves them only when they are
                // redrawn.
                if (type == 3)
                {
                    markDirty(elementId);

                    return true;
                }

                return false;
            }

            // Ticks mark the animation dirty so the next paint advances it. It returns false so
            // keys fall through.
            case 17:
            {
                if (type == 3)
                {
                    markDirty(elementId);
                }

                return false;
            }

            default:
            {
                boolean handled;

                switch (elementKind[elementId])
                {
                    case 1:
                    {
                        handled = false;

                        // Only a press on the focused label turns into an event: left is 21, right
                        // 22 and fire 20, all carrying the label's tag.
                        if (type == 0 && elementId == selectedElement)
                        {
                            switch (this.canvas.getGameAction(data))
                            {
                                case Canvas.LEFT:
                                    handled = true;
                                    handleEvent(21, tags[elementId]);
                                    break;

                                case Canvas.RIGHT:
                                    handleEvent(22, tags[elementId]);
                                    handled = true;
                                    break;

                                case Canvas.FIRE:
                                    handled = true;
                                    handleEvent(20, tags[elementId]);
                                    break;

                                default:
                                    break;
                            }
                        }
                        break;
                    }

                    case 3:
                    {
                        // text box forwards the keys to its scroll bar
                        int meterId = ((Integer) ((Object[]) this.slots[elementId])[1]).intValue();

                        handled = adjustValue(meterId, type, data, userData);

                        // The text box is repainted only when the bar changed, since adjustValue
                        // marks the bar dirty and sets bit 8.
                        if ((flags[meterId] & 8) != 0)
                        {
                            markDirty(elementId);
                        }
                        break;
                    }

                    case 7:
                        handled = adjustValue(elementId, type, data, userData);
                        break;

                    default:
                        handled = false;
                        break;
                }

                return handled;
            }
        }
    }

    /**
     * Band elements have no payload. paint fills them across the full screen width from their
     * stored y and ignores their own width.
     */
    private int addBand(int parentId, int height)
    {
        return addElement(13, parentId, this.screenWidth, height, 11, null);
    }

    /**
     * A container starts with an empty child list. addElement replaces the list with a longer copy
     * as children are added.
     */
    public final int addContainer(int parentId, int width, int height)
    {
        return this.addElement(8, parentId, width, height, 11, new int[0]);
    }

    public final int addRect(int parentId, int width, int height, int color)
    {
        return this.addElement(4, parentId, width, height, 11, new Integer(color));
    }

    /**
     * Formats string 2 of table 20 + languageIndex with the two application properties read here.
     * The scroll starts with the first line just below the box, at speed 2.
     */
    private int addAboutText(int parentId)
    {
        // The credits box is 16 px narrower than the screen and 27 px shorter, and the lines are
        // wrapped 20 px narrower than the screen.
        int height = screenHeight - 14 - 13;
        int width = screenWidth - 16;

        String version = RollIt.midlet.getAppProperty("MIDlet-Version");
        String build = RollIt.midlet.getAppProperty("Reaxion-Build");

        int tableId = 20 + languageIndex;

        String text = gameModel.getStringTable(tableId).format(2, new String[]{version, build});
        String[] lines = getMainFont().wrapText(text, screenWidth - 20);

        this.scrollOffsetY = height;
        this.scrollIndex = 0;
        this.scrollSpeed = 2;
        this.buttonDown = false;

        // Added with flags 15 so it can take focus; the key and tick handling in
        // dispatchKeyToElement then reaches it.
        return addElement(16, parentId, width, height, 15, lines);
    }

    /**
     * Builds a 12 px bar at the bottom of the parent: string 57 formatted with an empty argument,
     * icon 140 and the label string, in a centred row with 3 px gaps.
     */
    private void buildFooter(int parentId, int labelKey)
    {
        int footerId = addContainer(parentId, screenWidth, 12);

        addRect(footerId, screenWidth, 12, 2766151);

        fitToChildren(footerId, 0, 0, 0, 0);

        int groupId = addContainer(footerId, screenWidth, 12);

        int keyTxtId = addSplitText(groupId, gameModel.getStringTable(GameScreen.getBaseSlot())
                .format(57, new String[]{""}), 1, 3, -1);
        int keyIconId = addSpriteElement(groupId, 140);
        int keyTxt2Id = addSplitText(groupId, getText(labelKey), 1, 3, -1);

        // The three parts lie in a row 3 px apart. The texts sit 2 px lower than the icon, and the
        // row is then fitted and centred in the footer.
        spreadChildren(groupId, 3, 3, true);

        alignVertically(keyTxtId, groupId, -1, 0, 2, 0, -1);
        alignVertically(keyIconId, groupId, -1, 0, 0, 0, -1);
        alignVertically(keyTxt2Id, groupId, -1, 0, 2, 0, -1);

        fitToChildren(groupId, 0, 0, 0, 0);

        alignCenter(groupId, footerId);

        alignBottomCenter(footerId, parentId);
    }

    /**
     * Writes the four option fields in the order goToScreen reads them. languageIndex is stored as
     * one byte, so only -128 to 127 survives a round trip. Failures are ignored.
     */
    private void saveOptions()
    {
        try
        {
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            DataOutputStream dos = new DataOutputStream(baos);

            dos.writeBoolean(soundOn);
            dos.writeBoolean(vibrationOn);
            dos.writeByte(languageIndex);
            dos.writeBoolean(askLanguage);

            BaseCanvas.saveRecord("opt_roll", baos.toByteArray());

            dos.close();
        }
        catch (Exception e)
        {}
    }

    /**
     * The first call ends phase 0 and starts phase 1 at step 9, with fresh timers and an empty
     * screen 9. A second call leaves the splash for the main menu.
     */
    private void advanceSplash()
    {
        if (splashPhase == 0)
        {
            splashPhase = 1;
            splashStep = 9;
            splashStartMs = System.currentTimeMillis();
            lastTickMs = System.currentTimeMillis();
            setCurrentScreen(9);
            // Elapsed is set to the phase 0 limit so the phase 0 check in updateSplash stays
            // false.
            splashElapsed = 3000;
            return;
        }

        returnToMenu();
    }

    /**
     * Advances the splash from wall-clock time, and only while screen 8 or 9 is current. Phase 1
     * needs just over 2000 ms per step, so the whole phase 1 lasts a little over 4 seconds.
     */
    public final void updateSplash()
    {
        if (currentScreen == 9 || currentScreen == 8)
        {
            long now = System.currentTimeMillis();

            // A gap longer than 200 ms, as after a stall, counts as 200, so phase 0 cannot jump
            // straight to its end.
            int delta = (int) (now - lastTickMs);

            if (delta > 200)
            {
                delta = 200;
            }

            lastTickMs = now;
            splashElapsed += delta;

            if (splashPhase == 1)
            {
                switch (splashStep)
                {
                    case 9:
                        if (now - splashStartMs > 2000)
                        {
                            splashStep++;
                            splashStartMs = now;
                        }
                        break;

                    case 10:
                        if (now - splashStartMs > 2000)
                        {
                            returnToMenu();
                        }
                        break;

                    default:
                        break;
                }
            }

            if (splashPhase == 0 && splashElapsed >= 3000)
            {
                advanceSplash();
            }
        }
    }

    /**
     * Input entry point: type 0 is a key press, 1 a release, 2 a repeat, 3 a tick, 30 a build
     * request, and 145 to 148 go straight to handleEvent. Other non-key types go to every visible
     * and enabled element.
     */
    public final void handleInput(int type, int data, Object userData)
    {
        // On the splash, back exits the game and any other key skips ahead: from phase 1 to the
        // menu, from phase 0 to phase 1.
        if (type == 0 && (currentScreen == 9 || currentScreen == 8))
        {
            if (data == BaseCanvas.softkeyBack)
            {
                gameModel.exitGame();
                return;
            }

            if (splashPhase == 1)
            {
                returnToMenu();
                return;
            }

            if (splashPhase == 0)
            {
                advanceSplash();
            }
            return;
        }

        // Ticks on dialog 26 drive its blinking counter and are not sent to the elements.
        if (type == 3 && currentScreen == 26)
        {
            handleEvent(type, data);
            return;
        }

        if (type == 145 || type == 146 || type == 147 || type == 148)
        {
            handleEvent(type, data);
            return;
        }

        if (type == 30)
        {
            setCurrentScreen(data);
        }
        else if (type != 0 && type != 2 && type != 1)
        {
            for (int i = 0; i < elementCount; i++)
            {
                if ((flags[i] & 3) == 3)
                {
                    dispatchKeyToElement(i, type, data, userData);
                }
            }
        }
        else
        {
            int gameAction = this.canvas.getGameAction(data);

            if (selectedElement != -1)
            {
                // Releases never move focus or fire. Presses and repeats that the focused element
                // ignores move the focus with up and down or raise 31 for fire.
                if (!dispatchKeyToElement(selectedElement, type, data, userData) && type != 1)
                {
                    if (gameAction == Canvas.UP)
                    {
                        moveSelection(false);
                    }
                    else if (gameAction == Canvas.DOWN)
                    {
                        moveSelection(true);
                    }
                    else if (gameAction == Canvas.FIRE && type == 0)
                    {
                        handleEvent(31, currentScreen);
                    }

                    // Back on a press always raises event 32 after the focused element declines
                    // it, even when it was also an arrow.
                    if (data == BaseCanvas.softkeyBack && type == 0)
                    {
                        handleEvent(32, currentScreen);
                    }
                }
            }
            else if (type == 0)
            {
                if (gameAction == Canvas.FIRE)
                {
                    handleEvent(31, currentScreen);
                    return;
                }

                if (data == BaseCanvas.softkeyBack)
                {
                    handleEvent(32, currentScreen);
                }
            }
        }
    }

    /**
     * The left softkey icon appears on menus and on the menu dialogs 20, 21 and 35. Its label is
     * string 35, or string 2 of table 2 on screen 1, and it is cleared when showSelect is false.
     */
    private void setupSoftkeys(int parentId, boolean showSelect, boolean showBack)
    {
        if (showSelect)
        {
            if (!isDialogScreen(currentScreen) || currentScreen == 20 || currentScreen == 21 || currentScreen == 35)
            {
                int iconId = addSpriteElement(parentId, 8);
                alignVertically(iconId, -1, parentId, 0, 0, 1, -1);
                alignHorizontally(iconId, parentId, -1, 0, 1, 0, -1);
            }

            if (currentScreen == 1)
            {
                gameModel.setLeftLabel(gameModel.getStringTable(2).getString(2));
            }
            else
            {
                gameModel.setLeftLabel(getText(35));
            }
        }
        else
        {
            gameModel.setLeftLabel(null);
        }

        if (!showBack)
        {
            gameModel.setRightLabel(null);
            return;
        }

        // Message dialogs use icon 139 at the bottom right, 2 px from each edge. Everywhere else
        // icon 9 sits 1 px in.
        if (isDialogScreen(currentScreen) && currentScreen != 20 && currentScreen != 21 && currentScreen != 35)
        {
            int iconId = addSpriteElement(parentId, 139);
            alignVertically(iconId, -1, parentId, 0, 0, 2, -1);
            alignHorizontally(iconId, -1, parentId, 0, 0, 2, -1);
        }
        else
        {
            int iconId = addSpriteElement(parentId, 9);
            alignVertically(iconId, -1, parentId, 0, 0, 1, -1);
            alignHorizontally(iconId, -1, parentId, 0, 0, 1, -1);
        }

        int labelId;

        // The right label is 9 on the main menu, the sound prompt and the splash, 0 from table 2 on
        // screen 1, 38 on dialogs, and 36 elsewhere.
        switch (currentScreen)
        {
            case 0:
            case 7:
            case 8:
            case 9:
                labelId = 9;
                break;

            case 1:
                labelId = 0;
                break;

            case 20:
                labelId = 38;
                break;

            default:
                if (isDialogScreen(currentScreen))
                {
                    labelId = 38;
                    break;
                }
                labelId = 36;
                break;
        }

        if (currentScreen == 1)
        {
            gameModel.setRightLabel(gameModel.getStringTable(2).getString(labelId));
            return;
        }

        gameModel.setRightLabel(getText(labelId));
    }

    /**
     * The screen and focus being left are saved only when neither it nor the target is a dialog
     * and a screen exists.
     */
    private void pushScreen(int screen)
    {
        // dialogs are not kept on the back stack
        if (!isDialogScreen(this.currentScreen) && !isDialogScreen(screen) && this.currentScreen != -1)
        {
            this.stackScreens[this.backDepth] = this.currentScreen;
            this.stackElements[this.backDepth] = this.selectedElement;

            this.backDepth++;
        }

        // These screens start a fresh history even after the current screen was stored. Their back
        // targets are fixed in handleEvent type 32.
        if (screen == 0 || screen == 17 || screen == 10 || screen == 11 || screen == 12 || screen == 14 || screen == 13)
        {
            this.backDepth = 0;
        }

        this.setCurrentScreen(screen);
    }

    /**
     * Resets the step and the delay mark, creates this sequence's Units from unitCounts with
     * direction 2, and applies step 0. It is called on build and whenever a sequence ends.
     */
    private void loadSequence()
    {
        this.stepIndex = 0;
        this.timeMark = this.gameModel.frameTime;

        int count;

        switch (this.sequenceType)
        {
            case 0:
                count = unitCountsA[sequenceIndex];
                break;
            case 1:
                count = unitCountsB[sequenceIndex];
                break;
            case 2:
                count = unitCountsC[sequenceIndex];
                break;
            case 3:
                count = unitCountsD[sequenceIndex];
                break;
            default:
                count = 0;
                break;
        }

        this.animators = new Unit[count];

        for (int i = 0; i < count; i++)
        {
            this.animators[i] = new Unit(this.gameModel.level);
            this.animators[i].direction = 2;
        }

        // Step 0's actions run at once, so the first paint already has started animators.
        updateSequence();
    }

    /**
     * Linear search in creation order, returning the first match or -1.
     */
    public final int findElementByTag(int tag)
    {
        for (int i = 0; i < this.elementCount; i++)
        {
            if (this.tags[i] == tag)
            {
                return i;
            }
        }

        return -1;
    }

    /**
     * The focus is set after the build, which replaces the default focus chosen there. Screen 10
     * then redraws its hint, since the build computed it for the default item.
     */
    private void pushScreenAndFocus(int screen, int tag)
    {
        pushScreen(screen);

        int elementId = findElementByTag(tag);

        if (elementId != -1)
        {
            selectElement(elementId);
        }

        if (screen == 10)
        {
            refreshHint();
        }
    }

    /**
     * Moves the focus to the next or previous focusable element and wraps at the ends. The loop
     * always ends, at worst on the starting element if it is still focusable.
     */
    public final void moveSelection(boolean forward)
    {
        if (this.selectedElement != -1)
        {
            int previous = this.selectedElement;

            if (forward)
            {
                do
                {
                    this.selectedElement++;

                    if (this.selectedElement >= this.elementCount)
                    {
                        this.selectedElement = 0;
                    }
                }
                while ((flags[this.selectedElement] & 7) != 7);
            }
            else
            {
                do
                {
                    this.selectedElement--;

                    if (this.selectedElement < 0)
                    {
                        this.selectedElement = this.elementCount - 1;
                    }
                }
                while ((flags[this.selectedElement] & 7) != 7);
            }

            // Only a real change repaints both items and raises a type 38 focus event.
            if (previous != this.selectedElement)
            {
                markDirty(previous);
                markDirty(this.selectedElement);
                handleEvent(38, 0);
            }
        }
    }

    /**
     * Clears or sets the visible bit, then lets updateSelection move the focus off a hidden
     * element or onto a newly shown one.
     */
    public final void setVisible(int elementId, boolean visible)
    {
        if (!visible)
        {
            flags[elementId] &= ~1;
        }
        else
        {
            flags[elementId] |= 1;
        }

        updateSelection(elementId);
        markDirty(elementId);
    }

    /**
     * Sets the anchor position, whereas moveCornerTo sets the drawn corner. The children of a
     * container are shifted by the same delta, recursively.
     */
    public final void moveTo(int elementId, int x, int y)
    {
        markDirty(elementId);

        int dX = x - getX(elementId);
        int dY = y - getY(elementId);

        this.xPositions[elementId] = x;
        this.yPositions[elementId] = y;

        if (getKind(elementId) == 8)
        {
            int[] children = (int[]) this.slots[elementId];

            for (int i = 0; i < children.length; i++)
            {
                int child = children[i];

                this.moveTo(child, this.getX(child) + dX, this.getY(child) + dY);
            }
        }

        markDirty(elementId);
    }

    /**
     * Places the element so that its drawn top-left corner lands at (x, y); the
     * arguments are a target, not a distance. A container (kind 8) passes the same shift to each
     * child recursively, so a subtree keeps its shape.
     */
    public final void moveCornerTo(int elementId, int x, int y)
    {
        markDirty(elementId);

        int dX = x - getDrawX(elementId);
        int dY = y - getDrawY(elementId);

        // The stored position keeps its anchor offset. Example: width 100 and hAnchor 128 draw
        // from x - 50, so moving the corner to 0 stores x 50.
        this.xPositions[elementId] = x + this.xPositions[elementId] - getDrawX(elementId);
        this.yPositions[elementId] = y + this.yPositions[elementId] - getDrawY(elementId);

        if (getKind(elementId) == 8)
        {
            int[] children = (int[]) this.slots[elementId];

            for (int i = 0; i < children.length; i++)
            {
                int child = children[i];

                this.moveCornerTo(child, getDrawX(child) + dX, getDrawY(child) + dY);
            }
        }

        markDirty(elementId);
    }

    /**
     * Drops every element and dirty rectangle and starts a new root as element 0. Only slots are
     * cleared, because addElement overwrites every other field of an id it reuses.
     */
    public final void resetElements()
    {
        for (int i = 0; i < this.slots.length; i++)
        {
            slots[i] = null;
        }

        System.gc();

        this.clipCount = 0;

        this.selectedElement = -1;
        this.elementCount = 0;

        // The root's addElement marks the whole canvas dirty, so the next paint redraws
        // everything.
        this.rootElement = addContainer(-1, this.canvas.getWidth(), this.canvas.getHeight());
    }

    /**
     * One full-canvas rectangle replaces all pending ones, and every element is flagged for
     * redraw.
     */
    public final void markAllDirty()
    {
        this.clipCount = 0;

        addDirtyRect(0, 0, this.canvas.getWidth(), this.canvas.getHeight());

        for (int i = 0; i < this.elementCount; i++)
        {
            flags[i] |= 8;
        }
    }

    /**
     * Elements already flagged are skipped. Any unflagged element whose box touches any pending
     * rectangle is flagged too, so paint redraws everything the rectangle covers.
     */
    public final void markDirty(int elementId)
    {
        addDirtyRect(getDrawX(elementId), getDrawY(elementId), widths[elementId], heights[elementId]);

        flags[elementId] |= 8;

        for (int i = 0; i < this.elementCount; i++)
        {
            if ((flags[i] & 8) == 0)
            {
                for (int j = 0; j < this.clipCount; j++)
                {
                    if (getDrawX(i) + widths[i] >= this.clipX[j] && getDrawX(i) <= this.clipX[j] + this.clipWidths[j]
                            && getDrawY(i) + heights[i] >= this.clipY[j]
                            && getDrawY(i) <= this.clipY[j] + this.clipHeights[j])
                    {
                        flags[i] |= 8;
                    }
                }
            }
        }
    }

    /**
     * When nothing is focused and this element qualifies, it becomes the focus. When the focused
     * element stops qualifying, the focus goes to the first focusable element after it, or else to
     * the last one before it, or -1.
     */
    private void updateSelection(int elementId)
    {
        if (selectedElement == -1 && (flags[elementId] & 7) == 7)
        {
            selectedElement = elementId;
        }
        else if (selectedElement == elementId && (flags[elementId] & 7) != 7)
        {
            selectedElement = -1;

            for (int i = 0; i < elementCount; i++)
            {
                if ((flags[i] & 7) == 7)
                {
                    selectedElement = i;

                    if (i > elementId)
                    {
                        return;
                    }
                }
            }
        }
    }

    /**
     * Applies the start actions of the current step. Entry layouts are: op 0 [op, unit, kind,
     * color, state]; op 1 [op, unit, state]; ops 2 to 4 [op, unit]; op 5 [op, unit, position]; op
     * 6 [op], which restarts the delay timer. State indices refer to animationStates 0 to 6.
     */
    private void updateSequence()
    {
        int[][] procedure = this.getSequences()[this.sequenceIndex][this.stepIndex];

        for (int i = 0; i < procedure.length; i++)
        {
            switch (procedure[i][0])
            {
                case 0: // attach
                {
                    int unit = procedure[i][1];
                    int kind = procedure[i][2];
                    int color = procedure[i][3];
                    int stateIndex = procedure[i][4];

                    // Op 0 attaches the unit to a target state with kind and colour and starts
                    // animation 3. stepState then drives it in paint until it reports done.
                    this.animators[unit].attachAlt(this.animationStates[stateIndex], kind, color);
                    this.animators[unit].direction = 0;
                    this.animators[unit].startAnimation(3, -1);

                    // A unit attached with kind 4 starts with phaseCount 3, which op 4 counts down.
                    if (kind == 4)
                    {
                        this.animators[unit].phaseCount = 3;
                    }
                    break;
                }

                case 1: // blend
                {
                    int unit = procedure[i][1];
                    int stateIndex = procedure[i][2];

                    // Op 1 starts a slide toward the target state from the current frame time.
                    // updateSlide then drives it in paint.
                    this.animators[unit].beginSlideAt(this.animationStates[stateIndex],
                            this.gameModel.frameTime);
                    break;
                }

                // Ops 2, 3 and 5 start animations 5, 4 and 8. Op 2 sets direction 1 and op 3 sets
                // direction 2, and op 5 first sets the unit's position from field 2.
                case 2:
                {
                    int unit = procedure[i][1];

                    this.animators[unit].startAnimation(5, 0);
                    this.animators[unit].direction = 1;
                    break;
                }

                case 3:
                {
                    int unit = procedure[i][1];

                    this.animators[unit].startAnimation(4, -1);
                    this.animators[unit].direction = 2;
                    break;
                }

                case 4:
                {
                    // Each op 4 uses up one of the three phases given to a kind-4 unit and starts
                    // animation 7.
                    int unit = procedure[i][1];

                    this.animators[unit].phaseCount--;
                    this.animators[unit].startAnimation(7, 0);
                    break;
                }

                case 5:
                {
                    int unit = procedure[i][1];

                    this.animators[unit].position = procedure[i][2];
                    this.animators[unit].startAnimation(8, 0);
                    break;
                }

                case 6: // delay
                    this.timeMark = this.gameModel.frameTime;
                    break;

                default:
                    break;
            }
        }
    }

    /**
     * Adds the options as labels in a new container the size of containerId. Screens 1 and 2 take
     * item text from table 2, pause-style menus use the pause styles at full screen width, and a
     * -1 entry ends the list early.
     */
    private int addMenuItems(int containerId, int[] options, boolean[] enabled, boolean pauseStyle)
    {
        int layerId = addContainer(containerId, getWidth(containerId), getHeight(containerId));

        for (int i = 0; i < options.length && options[i] != -1; i++)
        {
            int optionId;

            if (!pauseStyle)
            {
                if (currentScreen != 1 && currentScreen != 2)
                {
                    optionId = addTextElement(layerId, options[i], getText(options[i]));
                }
                else
                {
                    optionId = addTextElement(layerId, options[i],
                            gameModel.getStringTable(2).getString(options[i]));
                }
            }
            else
            {
                int tag = options[i];
                String text = getText(options[i]);

                optionId = addLabelElement(layerId, tag, screenWidth, text, pauseFocusStyle, pauseNormalStyle,
                        pauseLockedStyle);
            }

            // if an array of states is given..
            if (enabled != null)
            {
                // enabled[i] sets or clears bit 2 (enabled), so enabled must be at least as long as
                // the option list.
                if (!enabled[i])
                {
                    flags[optionId] &= ~2;
                }
                else
                {
                    flags[optionId] |= 2;
                }

                updateSelection(optionId);

                markDirty(optionId);
            }
        }

        // Equal gap limits of -2 stack the items from the top with exactly -2 px between them, so
        // neighbouring items overlap by 2 px. fitToChildren then shrinks the container to the
        // stack.
        spreadChildren(layerId, -2, -2, false);

        fitToChildren(layerId, 0, 0, 0, 0);

        return layerId;
    }

    /**
     * Records a rectangle to redraw, clipped to the canvas. It is dropped when strictly inside a
     * pending one, merged into the union of the first one it overlaps, and otherwise added,
     * collapsing all ten into one bounding box when the slots are full.
     */
    private void addDirtyRect(int x, int y, int width, int height)
    {
        if (x < 0)
        {
            x = 0;
        }

        if (y < 0)
        {
            y = 0;
        }

        if (width + x > this.canvas.getWidth())
        {
            width = this.canvas.getWidth() - x;
        }

        if (height + y > this.canvas.getHeight())
        {
            height = this.canvas.getHeight() - y;
        }

        int right = x + width;
        int bottom = y + height;

        for (int i = 0; i < this.clipCount; i++)
        {
            int clipLeft = this.clipX[i];
            int clipTop = this.clipY[i];
            int clipRight = clipLeft + this.clipWidths[i];
            int clipBottom = clipTop + this.clipHeights[i];

            // already covered
            if (x > clipLeft && y > clipTop && right < clipRight && bottom < clipBottom)
            {
                return;
            }

            // overlapping: merge both and add the union again
            if (right > clipLeft && x < clipRight && bottom > clipTop && y < clipBottom)
            {
                // Example: pending (0,0,100,50) and new (50,40,100,20) overlap, so the union
                // (0,0,150,60) is added again.
                int left;

                if (x < clipLeft)
                {
                    left = x;
                }
                else
                {
                    left = clipLeft;
                }

                if (y >= clipTop)
                {
                    y = clipTop;
                }

                int newRight;

                if (right > clipRight)
                {
                    newRight = right;
                }
                else
                {
                    newRight = clipRight;
                }

                int newBottom;

                if (bottom <= clipBottom)
                {
                    newBottom = clipBottom;
                }
                else
                {
                    newBottom = bottom;
                }

                // The merged slot is freed by moving the last pending rectangle into it. The union
                // is then re-added so it can merge with further rectangles.
                this.clipCount--;

                if (this.clipCount > 0)
                {
                    this.clipX[i] = this.clipX[this.clipCount];
                    this.clipY[i] = this.clipY[this.clipCount];
                    this.clipWidths[i] = this.clipWidths[this.clipCount];
                    this.clipHeights[i] = this.clipHeights[this.clipCount];
                }

                addDirtyRect(left, y, newRight - left, newBottom - y);

                return;
            }
        }

        // With all ten slots in use, the new rectangle and every pending one become a single
        // bounding box, which then takes slot 0.
        if (this.clipCount == 10)
        {
            // out of slots: collapse everything into one rectangle
            for (int i = 0; i < this.clipCount; i++)
            {
                if (this.clipX[i] < x)
                {
                    x = this.clipX[i];
                }

                if (this.clipY[i] < y)
                {
                    y = this.clipY[i];
                }

                if (this.clipX[i] + this.clipWidths[i] > right)
                {
                    right = this.clipX[i] + this.clipWidths[i];
                }

                if (this.clipY[i] + this.clipHeights[i] > bottom)
                {
                    bottom = this.clipY[i] + this.clipHeights[i];
                }
            }

            height = bottom - y;

            this.clipCount = 0;

            width = right - x;
        }

        this.clipX[this.clipCount] = x;
        this.clipY[this.clipCount] = y;

        this.clipWidths[this.clipCount] = width;
        this.clipHeights[this.clipCount] = height;

        this.clipCount++;
    }

    /**
     * Lays out a container's children top to bottom, or left to right when byRow is true, with the
     * same gap between them. The gap comes from the free space and is clamped to minGap and
     * maxGap, and every child counts toward the size, visible or not.
     */
    public final void spreadChildren(int parentId, int minGap, int maxGap, boolean byRow)
    {
        int[] elementList = (int[]) this.getSlotData(parentId);
        int childCount = 0;
        int size = 0;

        // size is the sum of the children's heights, or of their widths in a row.
        for (int i = 0; i < elementList.length; i++)
        {
            int elementId = elementList[i];

            int dim;

            if (byRow)
            {
                dim = this.getWidth(elementId);
            }
            else
            {
                dim = this.getHeight(elementId);
            }

            childCount++;
            size += dim;
        }

        if (childCount == 0)
        {
            return;
        }

        int parentSize;

        if (byRow)
        {
            parentSize = this.getWidth(parentId);
        }
        else
        {
            parentSize = this.getHeight(parentId);
        }

        // A single child is always centred. minGap -1 switches the divisor to childCount + 1, which
        // also avoids dividing by childCount - 1 = 0. With a parent size of 0 the gap goes
        // negative: a 20 px child gets -10 px and ends up centred on the parent's leading edge.
        if (childCount == 1)
        {
            if (parentSize > 0)
            {
                minGap = -1;
                maxGap = -1;
            }
            else
            {
                maxGap = 0;
                minGap = -1;
            }
        }

        // gap in 1/256 pixels
        int gap;

        // minGap -1 spreads the free space into childCount + 1 equal gaps, including before the
        // first and after the last child. Example: parent 100, two children of 20 give gaps of 20,
        // so the children start at 20 and 60. Any other minGap puts gaps only between children,
        // starting flush at the edge.
        if (minGap == -1)
        {
            gap = (parentSize - size) * 256 / (childCount + 1);
        }
        else
        {
            gap = (parentSize - size) * 256 / (childCount - 1);
        }

        if (maxGap != -1 && gap > maxGap * 256)
        {
            gap = maxGap * 256;
        }

        if (minGap != -1 && gap < minGap * 256)
        {
            gap = minGap * 256;
        }

        int pos;

        if (minGap == -1)
        {
            pos = gap;
        }
        else
        {
            pos = 0;
        }

        // Positions are kept in 1/256 px from the parent's drawn edge. Rounding is therefore
        // spread over the gaps instead of piling up at the end.
        if (!byRow)
        {
            pos += this.getDrawY(parentId) * 256;
        }
        else
        {
            pos += this.getDrawX(parentId) * 256;
        }

        // Only the main coordinate is set, and the other stays as it was. Callers align the cross
        // axis separately.
        for (int i = 0; i < elementList.length; i++)
        {
            int elementId = elementList[i];

            if (!byRow)
            {
                this.moveCornerTo(elementId, this.getDrawX(elementId), pos / 256);

                pos += this.getHeight(elementId) * 256;
            }
            else
            {
                this.moveCornerTo(elementId, pos / 256, this.getDrawY(elementId));

                pos += this.getWidth(elementId) * 256;
            }

            pos += gap;
        }
    }

    /**
     * Shrinks or grows a container to the bounding box of its non-empty children plus padding, by
     * moving its drawn corner and resizing it. Example: children spanning x 10 to 60 and y 5 to 25
     * with pads 0, 3, 0, 3 give corner (10, 2) and size 50 by 26.
     */
    public final void fitToChildren(int parentId, int leftPad, int topPad, int rightPad, int bottomPad)
    {
        int[] slotList = (int[]) this.getSlotData(parentId);

        int minX = 0;
        int minY = 0;
        int width = 0;
        int height = 0;

        // bounding box of all visible children
        for (int i = 0; i < slotList.length; i++)
        {
            int elementId = slotList[i];

            int x = this.getDrawX(elementId);
            int y = this.getDrawY(elementId);
            int width2 = this.getWidth(elementId);
            int height2 = this.getHeight(elementId);

            // Children with zero width or height are skipped. The first counted child starts the
            // box, and later ones widen it.
            if (height2 > 0 && width2 > 0)
            {
                if (width != 0)
                {
                    int maxX = Math.max(minX + width, x + width2);
                    int maxY = Math.max(minY + height, y + height2);

                    x = Math.min(minX, x);
                    y = Math.min(minY, y);

                    height2 = maxY - y;
                    width2 = maxX - x;
                }

                minX = x;
                minY = y;
                width = width2;
                height = height2;
            }
        }

        minX -= leftPad;
        width = width + leftPad + rightPad;

        minY -= topPad;
        height = height + topPad + bottomPad;

        // A box at exactly (0,0) leaves the position untouched. Otherwise the anchor position is
        // shifted so the drawn corner lands on the box corner, without moving the children.
        if (minX != 0 || minY != 0)
        {
            this.xPositions[parentId] = minX + this.xPositions[parentId] - this.getDrawX(parentId);
            this.yPositions[parentId] = minY + this.yPositions[parentId] - this.getDrawY(parentId);
        }

        this.setSize(parentId, width, height);
    }

    /**
     * Appends a style and returns its index. Negative frame, palette and cap widths become 0,
     * while sprite and font keep -1 to mean none.
     */
    public final int addLabelStyle(int spriteId, int frame, int fontId, int fontPalette, int leftWidth,
            int centerWidth, int rightWidth)
    {
        if (this.labelStyleCount >= this.labelStyles.length)
        {
            int[][] resized = new int[this.labelStyles.length + 1][];

            System.arraycopy(this.labelStyles, 0, resized, 0, this.labelStyles.length);

            this.labelStyles = resized;
        }

        this.labelStyles[this.labelStyleCount] = new int[10];

        this.labelStyles[this.labelStyleCount][0] = spriteId;
        this.labelStyles[this.labelStyleCount][1] = frame <= 0 ? 0 : frame;
        this.labelStyles[this.labelStyleCount][2] = fontId;
        this.labelStyles[this.labelStyleCount][3] = fontPalette <= 0 ? 0 : fontPalette;
        this.labelStyles[this.labelStyleCount][4] = leftWidth <= 0 ? 0 : leftWidth;
        this.labelStyles[this.labelStyleCount][5] = centerWidth <= 0 ? 0 : centerWidth;
        this.labelStyles[this.labelStyleCount][6] = rightWidth <= 0 ? 0 : rightWidth;

        // text alignment and margins
        this.labelStyles[this.labelStyleCount][7] = 36;
        this.labelStyles[this.labelStyleCount][8] = 0;
        this.labelStyles[this.labelStyleCount][9] = 0;

        this.labelStyleCount++;

        // Labels store this index, so styles are never removed or reordered.
        return this.labelStyleCount - 1;
    }

    /**
     * Appends an element to the parallel arrays and returns its index. When they are full, all
     * per-element arrays grow by 5 together, so any new per-element array must be grown here as
     * well. parentIds holds the parent id. A container's slot is an int[] of child ids, replaced
     * by a copy one entry longer on every add.
     */
    public final int addElement(int kind, int containerId, int width, int height, int elementFlags, Object data)
    {
        if (this.elementCount >= this.elementKind.length)
        {
            int newSize = this.elementCount + 5;

            if (newSize > this.elementKind.length)
            {
                elementKind = resizeArray(newSize, this.elementKind);

                xPositions = resizeArray(newSize, xPositions);
                yPositions = resizeArray(newSize, yPositions);

                widths = resizeArray(newSize, this.widths);
                heights = resizeArray(newSize, this.heights);

                this.flags = resizeArray(newSize, this.flags);
                this.tags = resizeArray(newSize, this.tags);
                hAnchor = resizeArray(newSize, this.hAnchor);
                vAnchor = resizeArray(newSize, this.vAnchor);

                this.parentIds = resizeArray(newSize, this.parentIds);

                Object[] newValues = new Object[newSize];

                System.arraycopy(this.slots, 0, newValues, 0, this.slots.length);

                this.slots = newValues;

                System.gc();
            }
        }

        // New elements start at (0,0) in screen coordinates with no anchor. Builds place a group
        // at the origin and then move its container, which carries the whole subtree along.
        this.elementKind[this.elementCount] = kind;

        this.xPositions[this.elementCount] = 0;
        this.yPositions[this.elementCount] = 0;

        this.widths[this.elementCount] = width;
        this.heights[this.elementCount] = height;

        this.flags[this.elementCount] = elementFlags;

        this.slots[this.elementCount] = data;
        this.parentIds[this.elementCount] = containerId;
        this.tags[this.elementCount] = -1;
        this.hAnchor[this.elementCount] = 0;
        this.vAnchor[this.elementCount] = 0;

        // The first focusable element added to an empty screen becomes the focus, which makes the
        // first menu item the default.
        if (this.selectedElement == -1 && (elementFlags & 7) == 7)
        {
            this.selectedElement = this.elementCount;
        }

        // Marks the new box dirty at its starting place. Every later move marks the old and the
        // new area too.
        markDirty(this.elementCount);

        // The parent must be a container: its payload is read as the child list and replaced by a
        // copy one entry longer.
        if (containerId != -1)
        {
            // bind this element to its parent
            int[] oldChildren = (int[]) this.slots[containerId];

            int[] children = new int[oldChildren.length + 1];

            System.arraycopy(oldChildren, 0, children, 0, oldChildren.length);

            children[oldChildren.length] = this.elementCount;

            this.parentIds[this.elementCount] = containerId;

            this.slots[containerId] = children;
        }

        this.elementCount++;

        return this.elementCount - 1;
    }

    /**
     * Redraws the dirty elements inside each pending clip rectangle and then clears all dirty
     * state. On screens 8 and 9 it draws the splash instead, and both paths end with the
     * focus-trail update.
     */
    public final void paint(Graphics g)
    {
        paintBody:
        {
            if (this.currentScreen != 9 && this.currentScreen != 8)
            {
                // dirty rect clipping
                for (int clip = 0; clip < this.clipCount; clip++)
                {
                    g.setClip(this.clipX[clip], this.clipY[clip], this.clipWidths[clip], this.clipHeights[clip]);

                    // Within each rectangle, dirty and visible elements are drawn in creation
                    // order, so containers and backgrounds come before what was added on top of
                    // them. An element touching two rectangles is drawn once in each, clipped.
                    for (int i = 0; i < this.elementCount; i++)
                    {
                        if ((flags[i] & 8) != 0 && (flags[i] & 1) != 0
                                && getDrawX(i) + widths[i] >= this.clipX[clip]
                                && getDrawX(i) <= this.clipX[clip] + this.clipWidths[clip]
                                && getDrawY(i) + heights[i] >= this.clipY[clip]
                                && getDrawY(i) <= this.clipY[clip] + this.clipHeights[clip])
                        {
                            switch (getKind(i))
                            {
                                // Bands use their stored y and span the whole screen width. The
                                // two lines sit one pixel inside the top and bottom.
                                case 13:
                                {
                                    int bandY = getY(i);
                                    int bandHeight = getHeight(i);

                                    g.setColor(2766151);
                                    g.fillRect(0, bandY, this.screenWidth, bandHeight);

                                    g.setColor(0xFFFFFF);
                                    g.drawLine(0, bandY + 1, this.screenWidth, bandY + 1);
                                    g.drawLine(0, bandY + bandHeight - 2, this.screenWidth, bandY + bandHeight - 2);
                                    break;
                                }

                                case 16:
                                {
                                    // scrolling text
                                    String[] lines = (String[]) this.getSlotData(i);

                                    int lineHeight = this.getMainFont().activeSound;

                                    // Credits scroll: scrollOffsetY is the pixel offset of the
                                    // first visible line from the top of the box. The speed rises
                                    // by 2 per paint while a key is held, up to 10, and falls back
                                    // to 2. The scroll speed therefore follows the paint rate.
                                    if (buttonDown && this.scrollSpeed < 10)
                                    {
                                        this.scrollSpeed += 2;
                                    }
                                    else if (!buttonDown && this.scrollSpeed > 2)
                                    {
                                        this.scrollSpeed -= 2;
                                    }

                                    if (this.scrollSpeed < 2)
                                    {
                                        this.scrollSpeed = 2;
                                    }

                                    // Example: with 12 px lines, the offset moves up 2 per paint,
                                    // and at -12 it returns to 0 while the first drawn line
                                    // advances by one.
                                    this.scrollOffsetY -= this.scrollSpeed;

                                    // After the last line scrolls out, the list restarts from the
                                    // first line placed back at the bottom of the box.
                                    if (this.scrollOffsetY <= -lineHeight)
                                    {
                                        this.scrollOffsetY += lineHeight;

                                        this.scrollIndex++;

                                        if (this.scrollIndex >= lines.length)
                                        {
                                            this.scrollIndex = 0;
                                            this.scrollOffsetY = this.getHeight(i);
                                        }
                                    }

                                    // Lines are drawn from the current offset down to the box
                                    // bottom, centred on the box, and stop early once the list
                                    // runs out.
                                    int lineY = this.scrollOffsetY + getY(i);
                                    int bottom = getY(i) + getHeight(i);
                                    int lineIndex = this.scrollIndex;
                                    int center = this.getX(i) + this.getWidth(i) / 2;

                                    int clipLeft = g.getClipX();
                                    int clipTop = g.getClipY();
                                    int clipWidth = g.getClipWidth();
                                    int clipHeight = g.getClipHeight();

                                    g.clipRect(getDrawX(i), getDrawY(i), getWidth(i), getHeight(i));

                                    for (; lineY < bottom; lineY += lineHeight)
                                    {
                                        this.getMainFont().drawString(g, lines[lineIndex], center, lineY, Graphics.TOP | Graphics.HCENTER);

                                        lineIndex++;

                                        if (lineIndex >= lines.length)
                                        {
                                            break;
                                        }
                                    }

                                    g.setClip(clipLeft, clipTop, clipWidth, clipHeight);
                                    break;
                                }

                                case 17:
                                {
                                    // Each paint asks every action of the current step whether it
                                    // is still running. Op 6 assigns the flag instead of or-ing
                                    // it, so it overrides any units listed before it in the step.
                                    int[][] steps = getSequences()[this.sequenceIndex][this.stepIndex];

                                    boolean stepBusy = false;

                                    for (int j = 0; j < steps.length; j++)
                                    {
                                        switch (steps[j][0])
                                        {
                                            case 0:
                                            {
                                                int unit = steps[j][1];
                                                stepBusy |= this.animators[unit].stepState(true);
                                                break;
                                            }

                                            case 1:
                                            {
                                                int unit = steps[j][1];
                                                stepBusy |= this.animators[unit].updateSlide();
                                                break;
                                            }

                                            case 2:
                                            {
                                                int unit = steps[j][1];
                                                stepBusy |= this.animators[unit].stepState(true);
                                                break;
                                            }

                                            case 3:
                                            {
                                                int unit = steps[j][1];
                                                stepBusy |= this.animators[unit].stepState(true);
                                                break;
                                            }

                                            case 4:
                                            {
                                                int unit = steps[j][1];
                                                stepBusy |= this.animators[unit].stepState(true);
                                                break;
                                            }

                                            case 5:
                                            {
                                                int unit = steps[j][1];
                                                stepBusy |= this.animators[unit].stepState(true);
                                                break;
                                            }

                                            case 6:
                                                // milliseconds
                                                if (this.gameModel.frameTime - this.timeMark > 250)
                                                {
                                                    stepBusy = false;
                                                }
                                                else
                                                {
                                                    stepBusy = true;
                                                }
                                                break;

                                            default:
                                                break;
                                        }
                                    }

                                    // When the step is done, the next step starts. After the last
                                    // step the next sequence starts (wrapping to 0), and
                                    // loadSequence replaces all animators.
                                    if (!stepBusy)
                                    {
                                        if (stepIndex >= this.getSequences()[this.sequenceIndex].length - 1)
                                        {
                                            if (this.sequenceIndex >= this.getSequences().length - 1)
                                            {
                                                this.sequenceIndex = 0;
                                            }
                                            else
                                            {
                                                this.sequenceIndex++;
                                            }

                                            this.loadSequence();
                                        }
                                        else
                                        {
                                            this.stepIndex++;

                                            this.updateSequence();
                                        }
                                    }

                                    // The backdrop, sprite 14, is centred on the element, and each
                                    // animator paints relative to that same centre.
                                    GameMedia img = this.getSprite(14);

                                    int hOff = getX(i) + (getWidth(i) >> 1);
                                    int vOff = getY(i) + (getHeight(i) >> 1);

                                    img.drawAligned(g, hOff, vOff, Graphics.VCENTER | Graphics.HCENTER);

                                    for (int j = 0; j < this.animators.length; j++)
                                    {
                                        this.animators[j].paintAt(g, hOff, vOff);
                                    }
                                    break;
                                }

                                default:
                                {
                                    switch (this.elementKind[i])
                                    {
                                        case 1:
                                        {
                                            // menu item
                                            if (!isDialogScreen(this.currentScreen))
                                            {
                                                int x = getDrawX(i);
                                                int y = getDrawY(i);
                                                int width = getWidth(i);

                                                // Menu screens draw a selection frame behind the
                                                // label: frame 0 for the focus, 1 for previousFocus
                                                // and 2 for fadingFocus. Dialog labels take their
                                                // look from the style sprite alone.
                                                if (i != this.selectedElement)
                                                {
                                                    if (this.previousFocus != i)
                                                    {
                                                        if (this.fadingFocus == i)
                                                        {
                                                            drawFrame(g, x, y, width, 2);
                                                        }
                                                    }
                                                    else
                                                    {
                                                        drawFrame(g, x, y, width, 1);
                                                    }
                                                }
                                                else
                                                {
                                                    // Painting the focused item keeps focusedIndex
                                                    // current, so the next focus event can hand it to
                                                    // the fade trail.
                                                    this.focusedIndex = i;
                                                    drawFrame(g, x, y, width, 0);
                                                }

                                                // These lock rules must agree with
                                                // updateRecordRows, refreshHint and the checks in
                                                // handleMenuEvent. Modes 15 and 17 are locked while
                                                // unlockedLevel < 0. On screens 12 and 14, levels
                                                // above unlockedLevel are locked. On screen 13 the
                                                // same holds except for level 0.
                                                if ((this.currentScreen == 10 && gameModel.unlockedLevel < 0
                                                        && (getTag(i) == 15 || getTag(i) == 17))
                                                        || (this.currentScreen == 13 && getTag(i) - 45 > 0
                                                        && getTag(i) - 45 > gameModel.unlockedLevel)
                                                        || ((this.currentScreen == 12 || this.currentScreen == 14)
                                                        && getTag(i) - 45 > gameModel.unlockedLevel))
                                                {
                                                    // locked entries are drawn with the locked style
                                                    int styleSlot;

                                                    if (i == this.selectedElement)
                                                    {
                                                        styleSlot = 1;
                                                    }
                                                    else
                                                    {
                                                        styleSlot = 2;
                                                    }

                                                    Object[] data = (Object[]) getSlotData(i);
                                                    data[styleSlot] = new Integer(lockedStyle);
                                                    drawLabel(g, i);
                                                    data[styleSlot] = new Integer(focusStyle);
                                                    break;
                                                }

                                                drawLabel(g, i);
                                                break;
                                            }

                                            drawLabel(g, i);
                                            break;
                                        }

                                        case 3:
                                        {
                                            // scrollable text box
                                            int clipLeft = g.getClipX();
                                            int clipTop = g.getClipY();
                                            int clipWidth = g.getClipWidth();
                                            int clipHeight = g.getClipHeight();

                                            g.clipRect(getDrawX(i), getDrawY(i), getWidth(i), getHeight(i));

                                            Object[] data = (Object[]) this.slots[i];
                                            String[] lines = (String[]) data[0];
                                            int meterId = ((Integer) data[1]).intValue();
                                            int fontId = ((Integer) data[2]).intValue();
                                            int palette = ((Integer) data[3]).intValue();
                                            int lineHeight = ((Integer) data[4]).intValue();
                                            int align = ((Integer) data[5]).intValue();

                                            GameMedia font = this.canvas.getFont(fontId);
                                            font.selectFontFrame(palette);

                                            // The first line drawn is the scroll bar's value. At
                                            // most the number of whole lines that fit the box are
                                            // shown.
                                            int first = getValue(meterId);
                                            int visible = heights[i] / lineHeight;

                                            if (visible > lines.length)
                                            {
                                                visible = lines.length;
                                            }

                                            int y = getDrawY(i);

                                            // Vertical placement uses the same bits as drawLabel:
                                            // 0x20 centres the block of lines and 0x10 puts it at
                                            // the bottom.
                                            if ((align & 0x20) == 0)
                                            {
                                                if ((align & 0x10) != 0)
                                                {
                                                    y += heights[i] - lineHeight * visible;
                                                }
                                            }
                                            else
                                            {
                                                y += (heights[i] - lineHeight * visible) >> 1;
                                            }

                                            int x = getDrawX(i);
                                            int anchor;

                                            // Bit 4 centres each line, bit 2 right-aligns it to
                                            // the box edge, and otherwise lines start at the left
                                            // edge.
                                            if ((align & 4) == 0)
                                            {
                                                if ((align & 2) != 0)
                                                {
                                                    x += widths[i];
                                                    anchor = Graphics.RIGHT;
                                                }
                                                else
                                                {
                                                    anchor = Graphics.LEFT;
                                                }
                                            }
                                            else
                                            {
                                                anchor = Graphics.HCENTER;
                                                x += widths[i] >> 1;
                                            }

                                            int line = 0;
                                            int anchorFlags = anchor | Graphics.TOP;

                                            while (line < visible && line + first < lines.length)
                                            {
                                                font.drawString(g, lines[line + first], x, y, anchorFlags);
                                                line++;
                                                y += lineHeight;
                                            }

                                            g.setClip(clipLeft, clipTop, clipWidth, clipHeight);
                                            break;
                                        }

                                        case 4:
                                        {
                                            g.setColor(((Integer) this.slots[i]).intValue());
                                            g.fillRect(getDrawX(i), getDrawY(i), this.widths[i], this.heights[i]);
                                            break;
                                        }

                                        case 5:
                                        {
                                            // Payload [sprite, frame, tiled, flip] draws the frame
                                            // once, or tiles it over the box when tiled is true.
                                            // Four more entries [x, y, w, h] restrict drawing to
                                            // that source region, tiled or once.
                                            Object[] props = (Object[]) this.slots[i];

                                            int spriteId = ((Integer) props[0]).intValue();
                                            int frame = ((Integer) props[1]).intValue();

                                            boolean tiled = ((Boolean) props[2]).booleanValue();

                                            int flip = ((Integer) props[3]).intValue();

                                            GameMedia gm = this.canvas.getSprite(spriteId);

                                            gm.setFrame(frame);
                                            gm.setFlipState(flip);

                                            if (props.length > 4)
                                            {
                                                int x = ((Integer) props[4]).intValue();
                                                int y = ((Integer) props[5]).intValue();
                                                int w = ((Integer) props[6]).intValue();
                                                int h = ((Integer) props[7]).intValue();

                                                if (tiled)
                                                {
                                                    gm.drawTiledRegion(g, getDrawX(i), getDrawY(i), this.widths[i],
                                                            this.heights[i], x, y, w, h);
                                                }
                                                else
                                                {
                                                    gm.drawRegion(g, getDrawX(i), getDrawY(i), x, y, w, h);
                                                }
                                            }
                                            else if (tiled)
                                            {
                                                gm.drawTiled(g, getDrawX(i), getDrawY(i), this.widths[i], this.heights[i]);
                                            }
                                            else
                                            {
                                                gm.drawImage(g, getDrawX(i), getDrawY(i));
                                            }
                                            break;
                                        }

                                        case 6:
                                        {
                                            Object[] data = (Object[]) this.slots[i];

                                            GameMedia font = this.canvas.getFont(((Integer) data[1]).intValue());
                                            font.selectFontFrame(((Integer) data[2]).intValue());

                                            // A String is one line drawn at the drawn corner. A
                                            // String[] comes from wrapping; each line is offset by
                                            // hAnchor/256 of its spare width, so setAnchor(id, 128,
                                            // ...) centres each line in the box.
                                            if (!(data[0] instanceof String))
                                            {
                                                String[] lines = (String[]) data[0];
                                                int lineHeight = ((Integer) data[3]).intValue();
                                                int y = getDrawY(i);
                                                int x = getDrawX(i);
                                                int width = getWidth(i);
                                                int align = hAnchor[i];

                                                for (int line = 0; line < lines.length; line++)
                                                {
                                                    font.drawString(g, lines[line],
                                                            x + (width - font.measureWidth(lines[line])) * align / 256, y, 0);
                                                    y += lineHeight;
                                                }
                                                break;
                                            }

                                            font.drawString(g, (String) data[0], getDrawX(i), getDrawY(i));
                                            break;
                                        }

                                        case 7:
                                        {
                                            // scroll bar
                                            Object[] props = (Object[]) this.slots[i];

                                            // Nothing is drawn when max is 0, which is the case
                                            // for a page that fits without scrolling.
                                            int value = ((Integer) props[0]).intValue();
                                            int max = ((Integer) props[1]).intValue();

                                            if (max > 0)
                                            {
                                                int spriteId = ((Integer) props[2]).intValue();
                                                int capTop = ((Integer) props[3]).intValue();
                                                int capBottom = ((Integer) props[5]).intValue();
                                                int center = ((Integer) props[4]).intValue();

                                                int page = this.getStep(i);

                                                GameMedia gm = this.canvas.getSprite(spriteId);

                                                // The sprite holds the thumb column at x 0 and the
                                                // track column at x equal to the bar width. The
                                                // track is drawn only when the frame is at least
                                                // twice the bar width.
                                                int trackWidth = gm.frameWidth - this.widths[i];

                                                int x = this.getDrawX(i);
                                                int y = this.getDrawY(i);

                                                if (trackWidth >= this.widths[i])
                                                {
                                                    int w = this.widths[i];

                                                    gm.drawTiledRegion(g, x, y + capTop, w,
                                                            this.heights[i] - capTop - capBottom, w, capTop, w, center);
                                                    gm.drawRegion(g, x, y, w, 0, w, capTop);
                                                    gm.drawRegion(g, x, y + this.heights[i] - capBottom, w,
                                                            capTop + center, w, capBottom);
                                                }

                                                // The thumb takes the page's share of the inner
                                                // track, at least the sprite's frame height.
                                                // Example: height 200, caps 2 + 2, page 12 and max
                                                // 18 give 196 * 12 / 31 = 75 px.
                                                int thumb = (this.heights[i] - capTop - capBottom) * page / (max + page + 1);

                                                if (thumb < gm.frameHeight)
                                                {
                                                    thumb = gm.frameHeight;
                                                }

                                                // Continuing the example, value 9 places the thumb
                                                // (200 - 75) * 9 / 18 = 62 px from the top, clamped
                                                // to stay inside the bar.
                                                int offset = (this.heights[i] - thumb) * value / max;

                                                if (offset >= this.heights[i] - thumb)
                                                {
                                                    offset = this.heights[i] - thumb;
                                                }

                                                if (offset < 0)
                                                {
                                                    offset = 0;
                                                }

                                                gm.drawTiledRegion(g, x, y + capTop + offset, this.widths[i],
                                                        thumb - capTop - capBottom, 0, capTop, this.widths[i], center);
                                                gm.drawRegion(g, x, y + offset, 0, 0, this.widths[i], capTop);
                                                gm.drawRegion(g, x, y + offset + thumb - capBottom, 0, capTop + center,
                                                        this.widths[i], capBottom);
                                            }
                                            break;
                                        }

                                        default:
                                            break;
                                    }
                                    break;
                                }
                            }
                        }
                    }
                }

                // Dirty flags and rectangles are cleared only after every rectangle was drawn, so
                // an element drawn in one rectangle is still dirty for the next.
                for (int i = 0; i < this.elementCount; i++)
                {
                    flags[i] &= ~8;
                }

                this.clipCount = 0;
            }
            else
            {
                // The splash repaints the whole screen each time instead of using dirty
                // rectangles.
                g.setColor(0);
                g.fillRect(0, 0, this.screenWidth, this.screenHeight);

                if (this.splashPhase != 0)
                {
                    if (this.splashPhase == 1)
                    {
                        switch (this.splashStep)
                        {
                            case 9:
                            {
                                int hOff = this.screenWidth >> 1;
                                int vOff = this.screenHeight >> 1;

                                g.setColor(0);
                                g.fillRect(0, 0, this.screenWidth, this.screenHeight);

                                GameMedia sp = getSprite(17);

                                // Sprite 17 holds three columns of equal width, and spinFrame
                                // picks one of them per paint.
                                int columnWidth = sp.frameWidth / 3;

                                // wipe edge moving across the screen
                                int right = (int) (System.currentTimeMillis() - this.splashStartMs)
                                        * (this.screenWidth + 40) / 2000;

                                // The wipe edge moves from 0 to screenWidth + 40 over 2000 ms.
                                // Example: width 240 at 1000 ms gives 140.
                                g.setClip(0, 0, right, this.screenHeight);

                                getSprite(18).drawAligned(g, hOff, vOff, Graphics.VCENTER | Graphics.HCENTER);

                                GameMedia spr = getSprite(36);

                                spr.setFrame(0);
                                // Frame 0 of sprite 36 is shown fully behind the edge, and frames
                                // 1 and 2 in the two 20 px strips just before it.
                                g.setClip(0, 0, right - 40, this.screenHeight);
                                spr.drawAligned(g, hOff, vOff, Graphics.VCENTER | Graphics.HCENTER);

                                spr.setFrame(1);
                                g.setClip(right - 40, 0, 20, this.screenHeight);
                                spr.drawAligned(g, hOff, vOff, Graphics.VCENTER | Graphics.HCENTER);

                                spr.setFrame(2);
                                g.setClip(right - 20, 0, 20, this.screenHeight);
                                spr.drawAligned(g, hOff, vOff, Graphics.VCENTER | Graphics.HCENTER);

                                g.setClip(0, 0, this.screenWidth, this.screenHeight);

                                g.setColor(64764);

                                g.drawLine(right - 1, 0, right - 1, this.screenHeight);
                                g.drawLine(right + 1, 0, right + 1, this.screenHeight);

                                g.setColor(0xFFFFFF);

                                g.drawLine(right, 0, right, this.screenHeight);

                                // The same column is drawn above the edge and, flipped with state
                                // 2, below it, both centred on the edge at mid-height.
                                sp.setFlipState(0);
                                sp.drawRegionAnchored(g, right, vOff, this.spinFrame * columnWidth, 0, columnWidth, sp.frameHeight, Graphics.BOTTOM | Graphics.HCENTER);

                                sp.setFlipState(2);
                                sp.drawRegionAnchored(g, right, vOff, this.spinFrame * columnWidth, 0, columnWidth, sp.frameHeight, Graphics.TOP | Graphics.HCENTER);

                                this.spinFrame++;

                                if (this.spinFrame >= 3)
                                {
                                    this.spinFrame = 0;
                                }
                                break;
                            }

                            // Step 10 holds the image of sprite 18 and frame 0 of sprite 36, both
                            // centred, until updateSplash leaves.
                            case 10:
                            {
                                int hOff = this.screenWidth >> 1;
                                int vOff = this.screenHeight >> 1;

                                g.setColor(0);
                                g.fillRect(0, 0, this.screenWidth, this.screenHeight);

                                getSprite(18).drawAligned(g, hOff, vOff, Graphics.VCENTER | Graphics.HCENTER);

                                GameMedia spr = getSprite(36);

                                spr.setFrame(0);
                                spr.drawAligned(g, hOff, vOff, Graphics.VCENTER | Graphics.HCENTER);
                                break;
                            }

                            default:
                                break;
                        }
                    }
                }
                else
                {
                    int barHeight = 0;

                    // Progress is phase 0 elapsed time in percent of 3000 ms. Example: 1500 ms
                    // gives 50.
                    int progress = this.splashElapsed * 100 / 3000;

                    GameMedia im = this.getSprite(19);

                    int hOff = (this.screenWidth - im.frameWidth) >> 1;
                    int vOff = (this.screenHeight - im.frameHeight) >> 1;

                    int height = im.frameHeight;
                    int width = im.frameWidth;

                    im.drawImage(g, hOff, vOff);

                    // scanline fade in and out
                    if (progress >= 25)
                    {
                        if (progress < 75)
                        {
                            break paintBody;
                        }

                        if (progress < 100)
                        {
                            barHeight = (progress - 60) / 5;
                        }
                    }
                    else
                    {
                        barHeight = 8 - progress / 5;
                    }

                    // An even height loses one pixel so every bar is odd and centres on its row.
                    // Example: progress 10 gives 6 and then 5; progress 80 gives 4 and then 3.
                    int bar = barHeight + (barHeight % 2 - 1);

                    g.setColor(0);

                    // Black bars of that height are drawn every 6 px down the screen, across the
                    // width of the image only.
                    for (int i = 0; i < vOff + height + 6; i += 6)
                    {
                        g.fillRect(hOff, i - (bar >> 1), width, bar);
                    }
                }
            }
        }

        // Fading trail for the item that lost focus. The first paint after the change draws it
        // with frame 1 (previousFocus), the next with frame 2 (fadingFocus), and after that
        // plainly. Each hand-over marks the item dirty so the following paint reaches it.
        if (!isDialogScreen(this.currentScreen))
        {
            if (this.fadingFocus != -1)
            {
                markDirty(this.fadingFocus);

                this.fadingFocus = -1;
            }

            if (this.previousFocus != -1)
            {
                markDirty(this.previousFocus);

                this.fadingFocus = this.previousFocus;

                this.previousFocus = -1;
            }
        }
    }

    /**
     * Draws a menu label. The style index comes from slot 1 when focused and slot 2 when enabled
     * but not focused. Slot 3 is used when flag bit 2 is clear.
     */
    public void drawLabel(Graphics g, int elementId)
    {
        // Draws a label's background and text from one style. The background is a left cap, a
        // tiled centre and a right cap from the style sprite, and the text sits by the style's
        // alignment bits.
        Object[] data = (Object[]) this.slots[elementId];

        boolean enabled = (flags[elementId] & 2) != 0;

        int style;

        if (enabled)
        {
            if (selectedElement == elementId)
            {
                style = ((Integer) data[1]).intValue();
            }
            else
            {
                style = ((Integer) data[2]).intValue();
            }
        }
        else
        {
            style = ((Integer) data[3]).intValue(); // disabled
        }

        int x = this.getDrawX(elementId);
        int y = getDrawY(elementId);

        int width = this.widths[elementId];

        // Example: the pause styles have caps 0 and centre 5, so one 5 px column of the sprite is
        // tiled across the whole label.
        int[] desc = this.labelStyles[style];

        // background: left cap, tiled center, right cap
        if (desc[0] != -1)
        {
            GameMedia img = this.getSprite(desc[0]);

            img.setFrame(desc[1]);

            int begin = desc[4];
            int center = desc[5];
            int end = desc[6];

            int imgHeight = img.frameHeight;

            if (begin > 0)
            {
                img.drawRegion(g, x, y, 0, 0, begin, imgHeight);
            }

            if (center > 0)
            {
                img.drawTiledRegion(g, x + begin, y, width - begin - end, imgHeight, begin, 0, center, imgHeight);
            }

            if (end > 0)
            {
                img.drawRegion(g, x + width - end, y, begin + center, 0, end, imgHeight);
            }
        }

        String text = (String) data[0];

        int height = this.heights[elementId];

        // A style with font -1 draws the background only.
        if (desc[2] != -1)
        {
            GameMedia font = this.canvas.getFont(desc[2]);

            font.selectFontFrame(desc[3]);

            int align = desc[7];
            int marginX = desc[8];

            int textWidth = font.measureWidth(text);
            int textX;

            // desc[7] bits: 4 centres horizontally, 2 right-aligns inside marginX, otherwise the
            // text is left-aligned at marginX. Vertically, 0x20 centres and 0x10 bottom-aligns.
            // The 36 set by addLabelStyle has bits 4 and 0x20, so labels are centred both ways.
            if ((align & 4) == 0)
            {
                if ((align & 2) != 0)
                {
                    textX = x + (width - textWidth - marginX);
                }
                else
                {
                    textX = x + marginX;
                }
            }
            else
            {
                textX = x + ((width - textWidth) >> 1);
            }

            int marginY = desc[9];

            int lineHeight = font.activeSound;
            int textY;

            if ((align & 0x20) == 0)
            {
                if ((align & 0x10) != 0)
                {
                    textY = y + (height - lineHeight - marginY);
                }
                else
                {
                    textY = y + marginY;
                }
            }
            else
            {
                textY = y + ((height - lineHeight) >> 1);
            }

            font.drawString(g, text, textX, textY);
        }
    }

    /**
     * Vertical counterpart of alignHorizontally. topRefId gives the upper edge: the parent's top if
     * it is the parent, otherwise the bottom of that element, or its anchor y with elementAlign
     * bit 2. bottomRefId gives the lower edge: the parent's bottom, otherwise that element's drawn
     * top, or its anchor y with bit 4. Bit 1 moves the anchor instead of the drawn corner.
     */
    public final void alignVertically(int elementId, int topRefId, int bottomRefId, int elementAlign, int topPadding,
            int bottomPadding, int mapFactor)
    {
        // Computes the element's top (or anchor y with bit 1) from up to two reference edges. With
        // both edges, mapFactor / 256 of the free space is added (0 top, 128 centre, 256 bottom);
        // with only the lower edge the element sits on it; with mapFactor -1 it stays at the upper
        // edge.
        int offset = 0;

        int parentId = getParentId(elementId);

        // The parent's top is read from its stored y, which equals its drawn top only while its
        // vAnchor is 0, as for all containers here.
        if (topRefId != -1)
        {
            int edge;

            if (topRefId != parentId)
            {
                if ((elementAlign & 2) == 0)
                {
                    edge = this.getDrawY(topRefId) + this.getHeight(topRefId);
                }
                else
                {
                    edge = this.getY(topRefId);
                }
            }
            else
            {
                edge = this.getY(parentId);
            }

            offset = edge + topPadding;
        }

        int bottomEdge = 0;

        if (bottomRefId != -1)
        {
            int edge;

            if (bottomRefId == parentId)
            {
                edge = this.getDrawY(parentId) + this.getHeight(parentId);
            }
            else if ((elementAlign & 4) == 0)
            {
                edge = this.getDrawY(bottomRefId);
            }
            else
            {
                edge = this.getY(bottomRefId);
            }

            bottomEdge = edge - bottomPadding;
        }

        boolean anchored = (elementAlign & 1) != 0;

        // Example: parent 0 to 100, element 20 high, mapFactor 128: the free space is 80, so the
        // top lands at 40.
        if (bottomRefId != -1 && topRefId != -1)
        {
            if (mapFactor != -1)
            {
                int space = bottomEdge - offset;

                if (!anchored)
                {
                    space -= this.getHeight(elementId);
                }

                offset += space * mapFactor / 256;
            }
        }
        else if (bottomRefId != -1)
        {
            if (!anchored)
            {
                offset = bottomEdge - this.getHeight(elementId);
            }
            else
            {
                offset = bottomEdge;
            }
        }

        // Only the y coordinate changes; the drawn x or anchor x is kept.
        if (!anchored)
        {
            this.moveCornerTo(elementId, getDrawX(elementId), offset);
            return;
        }

        this.moveTo(elementId, getX(elementId), offset);
    }

    /**
     * Horizontal placement between a left and a right edge, by the same rules as alignVertically.
     * Example: parent at x 0 with width 240, element width 100, mapFactor 128. The free space is
     * 140, so the element's drawn left edge lands at 70.
     */
    public final void alignHorizontally(int elementId, int leftRefId, int rightRefId, int elementAlign, int leftPadding,
            int rightPadding, int mapFactor)
    {
        // Same rules as alignVertically for x. Callers mostly pass the parent as both references
        // with mapFactor 128 to centre an element across it.
        int offset = 0;

        int parentId = getParentId(elementId);

        if (leftRefId != -1)
        {
            int edge;

            if (leftRefId != parentId)
            {
                if ((elementAlign & 2) == 0)
                {
                    edge = this.getDrawX(leftRefId) + this.getWidth(leftRefId);
                }
                else
                {
                    edge = getX(leftRefId);
                }
            }
            else
            {
                edge = getX(parentId);
            }

            offset = edge + leftPadding;
        }

        int rightEdge = 0;

        if (rightRefId != -1)
        {
            int edge;

            // The right edge of the parent is its drawn left plus its width, while the left edge
            // uses its stored x.
            if (rightRefId == parentId)
            {
                edge = this.getDrawX(parentId) + this.getWidth(parentId);
            }
            else if ((elementAlign & 4) == 0)
            {
                edge = this.getDrawX(rightRefId);
            }
            else
            {
                edge = getX(rightRefId);
            }

            rightEdge = edge - rightPadding;
        }

        boolean anchored = (elementAlign & 1) != 0;

        // With both references and mapFactor -1, the element stays at the left edge plus padding.
        if (rightRefId != -1 && leftRefId != -1)
        {
            if (mapFactor != -1)
            {
                int space = rightEdge - offset;

                if (!anchored)
                {
                    space -= this.getWidth(elementId);
                }

                offset += space * mapFactor / 256;
            }
        }
        else if (rightRefId != -1)
        {
            if (!anchored)
            {
                offset = rightEdge - this.getWidth(elementId);
            }
            else
            {
                offset = rightEdge;
            }
        }

        if (anchored)
        {
            this.moveTo(elementId, offset, getY(elementId));
            return;
        }

        this.moveCornerTo(elementId, offset, getDrawY(elementId));
    }

    /**
     * The six label styles are created in this order, and the indices returned are what labels
     * store.
     */
    public RollScreen(GameScreen gameModel)
    {
        // gameModel doubles as the canvas, so the element arrays and root are set up before the
        // option and animation defaults below.
        this((BaseCanvas) gameModel);

        // Sound, vibration and askLanguage default to true and language to 0, the values kept when
        // no options record exists.
        sequenceType = -1;
        focusedIndex = -1;
        previousFocus = -1;
        fadingFocus = -1;
        gameMode = -1;
        chosenLevel = -1;
        vibrationOn = true;
        soundOn = true;
        askLanguage = true;
        languageIndex = 0;
        firstRun = true;
        messageId = 0;
        lastTickMs = 0L;
        splashPhase = -1;
        splashStep = 0;
        spinFrame = 0;
        lockedRowId = -1;
        totalRowId = -1;
        recordRowId = -1;
        hintRowId = -1;
        languagePromptId = -1;
        blinkIconId = 0;
        blinkLabelId = 0;
        blinkValueId = 0;
        tutorialStep = 0;
        tutorialFromHelp = false;
        spotX = null;
        spotY = null;
        sequenceIndex = 0;
        stepIndex = 0;
        timeMark = 0L;

        // number of units in each sequence of a scene
        unitCountsA = new int[]{3, 5, 5};
        unitCountsB = new int[]{5, 5};
        unitCountsC = new int[]{6};
        unitCountsD = new int[]{4, 5, 5};

        this.gameModel = gameModel;

        // The styles differ only in sprite and palette: normal and locked have no background,
        // focus uses sprite 11, and the pause trio uses palette 3 with a 5 px tiled centre, sprite
        // 133 behind the focused item.
        normalStyle = addLabelStyle(-1, 0, 1, 0, -1, -1, -1);
        focusStyle = addLabelStyle(11, 0, 1, 2, -1, -1, -1);
        lockedStyle = addLabelStyle(-1, 0, 1, 1, -1, -1, -1);
        pauseNormalStyle = addLabelStyle(-1, 0, 1, 3, 0, 5, 0);
        pauseFocusStyle = addLabelStyle(133, 0, 1, 3, 0, 5, 0);
        pauseLockedStyle = addLabelStyle(-1, 0, 1, 3, 0, 5, 0);
    }
}
