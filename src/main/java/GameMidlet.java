import java.io.IOException;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

/**
 * Main MIDlet
 */
public class GameMidlet extends MIDlet {
  /**
   * Set in the constructor so quitApp and the game tasks can reach the running MIDlet.
   */
  public static GameMidlet instance;
  public MenuScreen menuScreen = new MenuScreen();
  public static boolean gameRunning = false;
  public static byte[] saveGameData;
  public static byte[] gameSettings;
  boolean started;

  public GameMidlet() {
    instance = this;
  }

  public void startApp() {
    // On a resume after pauseApp the game, the settings and the screen in memory stay as they are.
    if (started) return;
    started=true;
    // A stored game stays until the engine task resumes and deletes it, so a crash during play
    // cannot resume it again; gameRunning tells the next engine task to resume rather than start
    // fresh.
    saveGameData=SingleItemDB.load("GameData");
    gameSettings=SingleItemDB.load("Settings");
    if (saveGameData != null) {
	  gameRunning=true;
	} else {
	  gameRunning=false;
	}
	if (gameSettings != null) {
	  // Byte 0 holds the balls choice index and byte 1 the difficulty index, the same layout
	  // destroyApp writes.
	  menuScreen.balls.setSelectedIndex(gameSettings[0],true);
	  menuScreen.difficulty.setSelectedIndex(gameSettings[1],true);
	} else {
	  // With no stored settings, the defaults are the first balls entry and difficulty index 1.
	  menuScreen.balls.setSelectedIndex(0,true);
      menuScreen.difficulty.setSelectedIndex(1,true);
	}
    setDisplayable(menuScreen);
    menuScreen.showMenu();
  }
  public void pauseApp() {}
  public void destroyApp(boolean unconditional) {
    // Only bytes 0 and 1 are written; the other four stay zero.
    gameSettings=new byte[6];
    gameSettings[0]=(byte)menuScreen.balls.getSelectedIndex();
    gameSettings[1]=(byte)menuScreen.difficulty.getSelectedIndex();
    SingleItemDB.save("Settings",gameSettings);
    menuScreen.cleanUp();
  }

  public void setDisplayable(Displayable d) {
    Display.getDisplay(this).setCurrent(d);
  }

  public static void quitApp()
  {
    // destroyApp runs first so settings are stored before the platform is told the MIDlet is
    // finished.
    instance.destroyApp(true);    
    instance.notifyDestroyed();
    instance = null;
  }
   static public Image getImage(String name) {
    try {
      // Images come from the jar's /Images/ folder; a missing file yields null instead of an
      // exception.
      return Image.createImage("/Images/" + name);
    }
    catch (IOException e) {
      return null;
    }
  }
}
