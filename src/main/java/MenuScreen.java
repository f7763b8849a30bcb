/*
 * Runs the game's main menu. jbInit loads the localized text table, then builds the game screen,
 * the commands and the About, High Scores, Settings, name-entry and Instructions forms.
 * commandAction routes every command from the canvas and the forms to the show* and game methods,
 * and each of them switches the screen through GameMidlet.instance.setDisplayable. The canvas only
 * draws the splash image, and its menu commands appear only after showMenu runs. When the name
 * form's OK fires, gameScreen.points is stored in hs under the typed name, and then the score list
 * is shown.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextField;

public class MenuScreen extends Canvas implements CommandListener {

    /**
     * Default English text, read by fixed index everywhere below. It has 29 entries, matching the
     * count passed to ReadLangFile, and a loaded table replaces it as a whole.
     */
    public String [] str = {"New Game", "OK", "Continue", "High Scores",
                                "Instructions", "Settings", "Quit", "Difficulty",
                                "Balls", "Beginner", "Intermediate", "Game addict",
                                "Guru", "God", "You got a high score", 
                                "Catch the balls by moving your hands left and right. ",
                                "Press 4 to move left, 6 to move right.",
                                "Press 0 to pause.", "Game Over", "Paused",
                                "Your name", "Back", "About", "Buy this game", "On",
                                "Off", "Lights", "Vibra", "Sounds"};

    public static final byte MODE_MENU = 1;

    private byte mode;

    private Command quitComm;
    private Command backComm;
    private Command okComm;
    private Command continueGameComm;
    private Command newGameComm;
    private Command instructionsComm;
    private Command highScoresComm;
    private Command settingsComm;
    private Command aboutComm;
    private Command buyComm;

    private Form highScoresForm;
    private Form instructionsForm;
    private Form settingsForm;
    private Form aboutForm;
    public Form nameForm;
    private TextField nameField;

    public ChoiceGroup balls;
    public ChoiceGroup difficulty;
    public ChoiceGroup lights;
    public ChoiceGroup vibra;
    public ChoiceGroup sounds;

    public HighScores hs;
    private String [] ballStrings = {"2", "3"};
    /**
     * Field initialisers run before jbInit, so this array and onoffStrings first hold the default
     * text and are refilled after the language load.
     */
    private String [] difficultyStrings = {str[9], 
                                           str[10], 
                                           str[11], 
                                           str[12], 
                                           str[13]};
    private String [] onoffStrings = {str[24], str[25]};

    public GameScreen gameScreen;

    private Image splashScreen;

    public MenuScreen() {

        // The listener is registered before jbInit, so it is in place even if setup fails partway.
        setCommandListener(this);
        try {
            jbInit();
        }
        catch (Exception e) {
            // A failure is only printed, and any field not yet built by then stays null.
            e.printStackTrace();
        }
    }

    private void jbInit() throws Exception
    {
   String [] tmp = new LanguageLoader().ReadLangFile(29);
   // A null result keeps the built-in table.
   if (tmp != null)
   str = tmp;
   // The arrays were filled from the default table at construction, so they are copied again here
   // to pick up loaded text.
   difficultyStrings[0] = str[9];
   difficultyStrings[1] = str[10];
   difficultyStrings[2] = str[11];
   difficultyStrings[3] = str[12];
   difficultyStrings[4] = str[13];
   onoffStrings[0] = str[24];
   onoffStrings[1] = str[25];

   gameScreen = new GameScreen(this);

        splashScreen = GameMidlet.getImage("splash2.png");

        // Quit is the only command of type STOP, and commandAction checks for it by type rather
        // than identity. The third argument is a priority, and a lower number ranks a command
        // higher when the device lays out the menu.
        quitComm = new Command(str[6], 
                               Command.STOP, 
                               10);
        backComm = new Command(str[21],
                               Command.BACK,
                               1);
        okComm = new Command(str[1],
                             Command.OK,
                             1);
        continueGameComm = new Command(str[2], 
                                Command.SCREEN, 
                                2);
        newGameComm = new Command(str[0],
                                  Command.SCREEN,
                                  3);
        settingsComm = new Command(str[5],
                                   Command.SCREEN,
                                   4);
        instructionsComm = new Command(str[4], 
                                       Command.SCREEN,
                                       5);
        highScoresComm = new Command(str[3],
                                     Command.SCREEN,
                                     6);
        aboutComm = new Command(str[22],
                                Command.SCREEN,
                                7);

        aboutForm = new Form(str[22]);
        aboutForm.append("Version: 1.11.13\nCopyright: Examplesoft");
        aboutForm.addCommand(backComm);
        aboutForm.setCommandListener(this);

        highScoresForm = new Form(str[3]);
        highScoresForm.addCommand(backComm);
        highScoresForm.setCommandListener(this);

        // High scores must be loaded before the name form's OK can write to them.
        hs = HighScores.loadHighScores();

        settingsForm = new Form(str[5]);
        balls = new ChoiceGroup(str[8],
                                ChoiceGroup.EXCLUSIVE,
                                ballStrings,
                                null);
        difficulty = new ChoiceGroup(str[7],
                                     ChoiceGroup.EXCLUSIVE,
                                     difficultyStrings,
                                     null);
        settingsForm.append(balls);
        settingsForm.append(difficulty);
        settingsForm.addCommand(backComm);
        settingsForm.setCommandListener(this);

        nameForm = new Form(str[14]);
        // Names are limited to 12 characters of any kind.
        nameField = new TextField(str[20],
                                  "",
                                  12,
                                  TextField.ANY);
        nameForm.append(nameField);
        nameForm.addCommand(okComm);
        nameForm.setCommandListener(this);

        instructionsForm = new Form(str[4]);
        instructionsForm.append(str[15]);
        instructionsForm.append(str[16] + str[17]);
        instructionsForm.addCommand(backComm);
        instructionsForm.setCommandListener(this);
    }

    public void commandAction(Command c, Displayable d) {

        // Each command is checked in order, and the first match wins.
        if (c.getCommandType() == Command.STOP) {
            GameMidlet.quitApp();
        } else if (c == continueGameComm) {
            continueGame();
        } else if (c == newGameComm) {
            newGame();
        } else if (c == instructionsComm) {
            showInstructions();
        } else if (c == aboutComm) {
            showAbout();
        } else if (c == settingsComm) {
            showSettings();
        } else if (c == highScoresComm) {
            showHighScores();
        } else if (c == backComm) {
            // Back from any other displayable is ignored.
            if (d == highScoresForm || d == instructionsForm ||
                d == settingsForm || d == aboutForm) {
                showMenu();
            }
        } else if (c == okComm && d == nameForm) {
            // The score from the finished game is saved with the entered name before the updated
            // list is shown.
            hs.setHighScore(gameScreen.points, nameField.getString());
            showHighScores();
        }
    }

    public void showMenu() {
        // OK and Back are removed first in case they sit on the canvas. Removing a command that is
        // not present does nothing under MIDP.
        removeCommand(okComm);
        removeCommand(backComm);
        addCommand(aboutComm);
        addCommand(quitComm);
        // Continue is offered only while GameMidlet reports a game running.
        if (GameMidlet.gameRunning)
            addCommand(continueGameComm);
        else
            removeCommand(continueGameComm);
        addCommand(newGameComm);
        addCommand(settingsComm);
        addCommand(instructionsComm);
        addCommand(highScoresComm);
        mode = MODE_MENU;
        GameMidlet.instance.setDisplayable(this);
    }

    public void showAbout() {
        GameMidlet.instance.setDisplayable(aboutForm);
    }

    public void showInstructions() {
        GameMidlet.instance.setDisplayable(instructionsForm);
    }

    public void showSettings() {
        GameMidlet.instance.setDisplayable(settingsForm);
    }

    public void showHighScores() {
        // Deleting item 0 once per item empties the form, so repeated visits do not stack old
        // lists.
        for (int i = highScoresForm.size(); i > 0; i--)
            highScoresForm.delete(0);
        // hs must answer for indices 0 to 9. A row reads, for example, "3. 120 name" followed by a
        // line break.
        for (int i = 0; i < 10; i++) {
            highScoresForm.append((i+1) + ". " + hs.getScore(i) + " " + hs.getName(i) + "\r\n");
        }
        GameMidlet.instance.setDisplayable(highScoresForm);
    }

    public void newGame() {
        // Clearing the flag and deleting the GameData record makes the next showMenu drop Continue
        // until the flag is set again.
        GameMidlet.gameRunning = false;
        SingleItemDB.delete("GameData");
        GameMidlet.instance.setDisplayable(gameScreen);
    }

    public void continueGame() {
        // The same gameScreen instance is shown again without any reset.
        GameMidlet.instance.setDisplayable(gameScreen);
    }

    public void update(Graphics g) {
        // Calls paint directly with the given Graphics.
        paint(g);
    }

    protected void paint(Graphics g) {
            renderMenuMode(g);
    }

    private void renderMenuMode(Graphics g) {

        int width = getWidth();
        int height = getHeight();
        
        // draw background
        g.setColor(255, 255, 255);
        // Filling with white clears whatever was drawn before.
        g.fillRect(0, 0, width, height);
        // Because of the centre anchor, the image's middle lands on the screen's middle. On a 176
        // by 208 canvas that point is (88, 104).
        g.drawImage(splashScreen, width/2, height/2, Graphics.VCENTER | Graphics.HCENTER);
    }

    public void cleanUp() {
        // Only the game screen has cleanup work, so the call is passed on to it.
        gameScreen.cleanUp();
    }
}
