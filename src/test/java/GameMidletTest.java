/*
 * Drives GameMidlet end to end inside MicroEmulator's headless phone, which startPhone boots once
 * for the whole class. Each test acts as a user would: command finds a soft-key command by its
 * label and passes it to menu.commandAction on the event thread, press sends key codes, and
 * waitFor polls until the expected screen or game state appears. Game internals are read by
 * reflection through get and field. All tests share one MIDlet, one menu and the record stores
 * Settings, GameData and HighScores, so each test first clears or sets whatever state it depends
 * on.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.app.Headless;

/**
 * Runs GameMidlet in MicroEmulator's headless phone in this JVM (memory record store), one job a
 * test. Quit runs last, since it ends the MIDlet.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class GameMidletTest {
  /**
   * Set once in startPhone and shared by every test; restart reuses these same objects instead of
   * building a new MIDlet.
   */
  static GameMidlet midlet;
  static MenuScreen menu;

  @BeforeClass
  public static void startPhone() {
    // The MIDlet comes up on the emulator's own threads, so the following lines poll for
    // GameMidlet.instance and the menu rather than assuming they exist once main returns.
    Headless.main(new String[] {"--appclassloader", "system", "GameMidlet"});
    waitFor("the MIDlet", () -> GameMidlet.instance != null);
    midlet = GameMidlet.instance;
    menu = midlet.menuScreen;
    waitFor("the menu", () -> current() == menu);
  }

  @Test
  public void job01StartShowsTheMenuWithDefaultSettings() {
    // With both stores gone, restart falls back to default settings and has no saved game, so the
    // continue command str(2) must be absent.
    SingleItemDB.delete("Settings");
    SingleItemDB.delete("GameData");
    restart();
    List<String> labels = labels(menu);
    for (int i : new int[] {22, 6, 0, 5, 4, 3}) assertTrue(str(i), labels.contains(str(i)));
    assertFalse(labels.contains(str(2)));
    assertEquals(0, menu.balls.getSelectedIndex());
    assertEquals(1, menu.difficulty.getSelectedIndex());
    // Painting into an off-screen image of the menu's size only checks that paint runs without
    // throwing.
    menu.paint(Image.createImage(menu.getWidth(), menu.getHeight()).getGraphics());
  }

  @Test
  public void job02NewGameCatchesScoresDropsAndEnds() {
    // With an empty table, row 9 holds 0, so any catch is a high score and game over leads to the
    // name form.
    clearHighScores();
    GameScreen g = newGame(0, 1);
    // Ball index 0 gives 2 balls and difficulty index 1 gives 160 ms a step; job08 shows that
    // indexes 1 and 4 give 3 balls and 90 ms.
    assertEquals(2, field(g, "ballCount"));
    assertEquals(160, field(g, "gameSpeed"));
    // The hand stays in the middle: the middle ball is caught, the outer one dropped.
    waitFor("a catch", () -> g.points > 0);
    waitFor("a drop", () -> field(g, "crashes") == 1);
    g.paint(Image.createImage(g.getWidth(), g.getHeight()).getGraphics());
    // The game ends on the third drop, which the next assertion confirms.
    waitFor("game over", () -> field(g, "gameOver") == 1);
    assertEquals(3, field(g, "crashes"));
    assertFalse(GameMidlet.gameRunning);
    g.paint(Image.createImage(g.getWidth(), g.getHeight()).getGraphics());
    waitFor("the name form", () -> current() == menu.nameForm);
  }

  @Test
  public void job02SpeedsUpEvery20Catches() throws Exception {
    // A stored game one catch short of 20: two balls, hand in the middle, 200 ms a step.
    ByteArrayOutputStream bout = new ByteArrayOutputStream();
    DataOutputStream dout = new DataOutputStream(bout);
    // Written in the order the game reads a stored game back: 8 bytes, an int, a byte, an int, a
    // boolean, an int, which is 22 bytes, the length job04 checks.
    dout.write(new byte[] {2, 2, 2, -2, 1, 1, 1, 1});
    dout.writeInt(200);
    dout.writeByte(0);
    dout.writeInt(0);
    dout.writeBoolean(false);
    dout.writeInt(19);
    // Saving under GameData directly makes the restarted menu offer continue, which the command
    // below then picks.
    SingleItemDB.save("GameData", bout.toByteArray());
    restart();
    command(menu, str(2));
    GameScreen g = menu.gameScreen;
    waitFor("the 20th catch", () -> field(g, "ballsPlayed") == 20);
    // The 20th catch takes 10 ms off the step: 200 becomes 190.
    assertEquals(190, field(g, "gameSpeed"));
    // The engine now steps every 190 ms: the shortest of five steps is under 200.
    long shortest = Long.MAX_VALUE;
    // Each round waits for the engine task's last scheduled time to change and measures the gap; a
    // late run only lengthens a gap, so the minimum over five rounds reflects the new period.
    for (int i = 0; i < 5; i++) {
      // Read again each round because the game may replace the task when it changes speed.
      TimerTask engine = (TimerTask) get(g, "engineTask");
      long last = engine.scheduledExecutionTime();
      waitFor("an engine step", () -> engine.scheduledExecutionTime() != last);
      shortest = Math.min(shortest, engine.scheduledExecutionTime() - last);
    }
    assertTrue(shortest + " ms", shortest < 200);
    pause(g);
  }

  @Test
  public void job03HandMovesBetweenThreePlaces() {
    GameScreen g = newGame(0, 1);
    press(g, g.getKeyCode(Canvas.LEFT));
    press(g, g.getKeyCode(Canvas.LEFT));
    assertEquals(0, field(g, "handPos"));
    // Three presses right from 0 end at 2, showing the hand stops at the last place.
    for (int i = 0; i < 3; i++) press(g, g.getKeyCode(Canvas.RIGHT));
    assertEquals(2, field(g, "handPos"));
    assertSame(g, current());
    pause(g);
  }

  @Test
  public void job04PauseStoresTheGame() throws Exception {
    GameScreen g = newGame(0, 1);
    waitFor("a catch", () -> g.points > 0);
    pause(g);
    byte[] data = SingleItemDB.load("GameData");
    // In the 22-byte layout, skipping 8 + 4 + 1 = 13 bytes lands on the int that the next line
    // compares with the points.
    assertEquals(22, data.length);
    DataInputStream din = new DataInputStream(new ByteArrayInputStream(data));
    din.skipBytes(13);
    assertEquals(g.points, din.readInt());
    assertTrue(labels(menu).contains(str(2)));
  }

  @Test
  public void job05ContinueGoesOnInTheSameRunAndAfterARestart() throws Exception {
    String[] kept = {"points", "crashes", "gameSpeed", "ballsPlayed", "ball1Pos", "handPos"};
    GameScreen g = newGame(0, 1);
    waitFor("a drop", () -> field(g, "crashes") == 1);
    // A call: the phone hides the game and pauses the MIDlet; nothing moves until it resumes.
    onEventThread(() -> { g.hideNotify(); midlet.pauseApp(); });
    int[] hidden = fields(g, kept);
    Thread.sleep(1500);
    // After 1.5 s every kept field must be unchanged, so nothing may step while hidden.
    assertArrayEquals(hidden, fields(g, kept));
    onEventThread(() -> { midlet.startApp(); g.showNotify(); });
    waitFor("the game after the call", () -> g.points > hidden[0]);
    assertSame(g, current());
    pause(g);
    int points = g.points;
    command(menu, str(2));
    waitFor("the game again", () -> g.points > points);
    pause(g);

    int[] before = fields(g, kept);
    // restart puts in a fresh GameScreen, so any values the resumed game has come only from
    // GameData.
    restart();
    assertTrue(labels(menu).contains(str(2)));
    command(menu, str(2));
    GameScreen resumed = menu.gameScreen;
    waitFor("the resumed game", () -> field(resumed, "isrunning") == 1);
    assertArrayEquals(before, fields(resumed, kept));
    // Continuing uses up the stored game: nothing remains under GameData after it is loaded.
    assertNull(SingleItemDB.load("GameData"));
    // A moving ball shows the engine was started again, not only the state restored.
    waitFor("the balls to move", () -> field(resumed, "ball1Pos") != before[4]);
    pause(resumed);
  }

  @Test
  public void job06HighScoreEntryStoresTheNameInRank() {
    clearHighScores();
    // With a 100000 row on top, the new game's score ranks second, so it appears in list row "2."
    // and stored index 1.
    menu.hs.setHighScore(100000, "Best");
    GameScreen g = newGame(0, 4);
    waitFor("the name form", () -> current() == menu.nameForm);
    int points = g.points;
    assertTrue(points > 0);
    ((TextField) menu.nameForm.get(0)).setString("Ann");
    // After the name is confirmed, the high score list titled str(3) opens with the new row.
    command(menu.nameForm, str(1));
    Form list = form(str(3));
    assertEquals("2. " + points + " Ann\r\n", ((StringItem) list.get(1)).getText());
    HighScores stored = HighScores.loadHighScores();
    assertEquals(points, stored.getScore(1));
    assertEquals("Ann", stored.getName(1));
    command(list, str(21));
    waitFor("the menu", () -> current() == menu);
  }

  @Test
  public void job06NoPointsOpensNoNameForm() throws Exception {
    clearHighScores();
    GameScreen g = newGame(0, 4);
    // The hand leaves the middle before any catch, so the game ends with 0 points, as the
    // assertion checks.
    press(g, g.getKeyCode(Canvas.LEFT));
    waitFor("game over", () -> field(g, "gameOver") == 1);
    assertEquals(0, g.points);
    // The name form would come 2 s after game over.
    Thread.sleep(3000);
    assertSame(g, current());
    press(g, Canvas.KEY_NUM0);
    waitFor("the menu", () -> current() == menu);
    // A game that ended leaves nothing to continue.
    assertFalse(labels(menu).contains(str(2)));
  }

  @Test
  public void job06HighScoreRanksTiesBelowAndDropsTheLast() {
    clearHighScores();
    HighScores hs = menu.hs;
    // Rows fill as p10 with 100 down to p1 with 10; row 9 holds 10, so 10 is not greater and fails
    // while 11 passes.
    for (int i = 10; i > 0; i--) hs.setHighScore(i * 10, "p" + i);
    assertFalse(hs.isHighScore(10));
    assertTrue(hs.isHighScore(11));
    // setHighScore skips rows that are equal or higher, so the tie lands below p5 at index 6; p1
    // falls off and p2 becomes last.
    hs.setHighScore(50, "tie");
    assertEquals("p5", hs.getName(5));
    assertEquals("tie", hs.getName(6));
    assertEquals("p2", hs.getName(9));
  }

  @Test
  public void job07HighScoresListsTenRowsKeptAcrossRestarts() {
    clearHighScores();
    menu.hs.setHighScore(70, "Bo");
    // Reloading from the store checks that the row survives a save and load, as it would across a
    // restart.
    menu.hs = HighScores.loadHighScores();
    command(menu, str(3));
    Form form = form(str(3));
    assertEquals(10, form.size());
    assertEquals("1. 70 Bo\r\n", ((StringItem) form.get(0)).getText());
    // Empty rows print 0 and an empty name.
    assertEquals("10. 0 \r\n", ((StringItem) form.get(9)).getText());
    command(form, str(21));
    waitFor("the menu", () -> current() == menu);
  }

  @Test
  public void job08SettingsAreStoredOnQuitAndSetTheNextGame() {
    command(menu, str(5));
    Form form = form(str(5));
    menu.balls.setSelectedIndex(1, true);
    menu.difficulty.setSelectedIndex(4, true);
    command(form, str(21));
    waitFor("the menu", () -> current() == menu);
    // destroyApp stores the settings; the selections are then reset, so only the stored values can
    // bring back 1 and 4 after restart.
    midlet.destroyApp(true);
    menu.balls.setSelectedIndex(0, true);
    menu.difficulty.setSelectedIndex(0, true);
    restart();
    assertEquals(1, menu.balls.getSelectedIndex());
    assertEquals(4, menu.difficulty.getSelectedIndex());
    command(menu, str(0));
    GameScreen g = menu.gameScreen;
    waitFor("the game", () -> field(g, "isrunning") == 1);
    assertEquals(3, field(g, "ballCount"));
    assertEquals(90, field(g, "gameSpeed"));
    pause(g);
  }

  @Test
  public void job09InstructionsAndAboutReturnToTheMenu() {
    // Both labels open a form titled with the same text, and each form closes through str(21).
    for (int i : new int[] {4, 22}) {
      command(menu, str(i));
      command(form(str(i)), str(21));
      waitFor("the menu", () -> current() == menu);
    }
  }

  @Test
  public void job11LanguageFileReplacesTheTexts() {
    // The lang.txt on the test classpath supplies German texts, so str() returns them in place of
    // the built-in ones.
    assertEquals("Neues Spiel", str(0));
    assertEquals("Töne", str(28));
    assertTrue(labels(menu).contains("Beenden"));
    assertEquals("Gott", menu.difficulty.getString(4));
    assertEquals("Spiel vorbei", str(18));
    // A file shorter than asked for leaves the built-in English.
    assertNull(new LanguageLoader().ReadLangFile(30));
  }

  @Test
  public void job12QuitStoresSettingsAndStopsTheRepaintTimer() {
    GameScreen g = newGame(1, 2);
    pause(g);
    command(menu, str(6));
    assertNull(GameMidlet.instance);
    // The first two bytes of Settings are the ball and difficulty indexes chosen in newGame(1, 2).
    assertArrayEquals(new byte[] {1, 2}, java.util.Arrays.copyOf(SingleItemDB.load("Settings"), 2));
    Timer timer = (Timer) get(g, "frameUpdateTimer");
    try {
      // Timer.schedule throws IllegalStateException once the timer has been cancelled, so reaching
      // fail means it was not.
      timer.schedule(new TimerTask() { public void run() {} }, 0);
      fail("the repaint timer still runs");
    } catch (IllegalStateException expected) {
    }
  }

  static String str(int i) {
    return menu.str[i];
  }

  static Displayable current() {
    return Display.getDisplay(midlet).getCurrent();
  }

  /** What a restart leaves: a fresh game canvas and a MIDlet not yet started, then startApp. */
  static void restart() {
    // A fresh GameScreen drops the in-memory game, and started set to false makes startApp take
    // its first-start path again.
    menu.gameScreen = new GameScreen(menu);
    midlet.started = false;
    onEventThread(midlet::startApp);
    waitFor("the menu", () -> current() == menu);
  }

  /** Waits for the form of that title to be shown. */
  static Form form(String title) {
    waitFor(title, () -> current() instanceof Form && current().getTitle().equals(title));
    return (Form) current();
  }

  static void clearHighScores() {
    SingleItemDB.delete("HighScores");
    // Reloads so the menu's in-memory table matches the now empty store; otherwise it would keep
    // rows from earlier tests.
    menu.hs = HighScores.loadHighScores();
  }

  static GameScreen newGame(int balls, int difficulty) {
    menu.balls.setSelectedIndex(balls, true);
    menu.difficulty.setSelectedIndex(difficulty, true);
    command(menu, str(0));
    GameScreen g = menu.gameScreen;
    // Requiring running and not over keeps a previous game's leftover state from satisfying the
    // wait.
    waitFor("the game", () -> current() == g && field(g, "isrunning") == 1 && field(g, "gameOver") == 0);
    return g;
  }

  static void pause(GameScreen g) {
    press(g, Canvas.KEY_NUM0);
    waitFor("the menu", () -> current() == menu);
  }

  /** A key press, handed to the canvas on the emulator's event thread as the phone does. */
  static void press(GameScreen g, int keyCode) {
    onEventThread(() -> g.keyPressed(keyCode));
  }

  static void onEventThread(Runnable r) {
    CountDownLatch done = new CountDownLatch(1);
    AtomicReference<Throwable> thrown = new AtomicReference<>();
    // callSerially runs r on the emulator's event thread; a throwable there is stored and rethrown
    // here, so a failure inside r fails the test instead of being lost on that thread.
    Display.getDisplay(midlet).callSerially(() -> {
      try {
        r.run();
      } catch (Throwable t) {
        thrown.set(t);
      }
      done.countDown();
    });
    try {
      // Waits at most 30 s for r to finish before failing.
      assertTrue("the event thread", done.await(30, TimeUnit.SECONDS));
    } catch (InterruptedException e) {
      throw new AssertionError(e);
    }
    if (thrown.get() != null) throw new AssertionError(thrown.get());
  }

  /** The labels of the commands a screen offers on its soft keys. */
  static List<String> labels(Displayable d) {
    List<String> labels = new ArrayList<>();
    for (Command c : commands(d)) labels.add(c.getLabel());
    return labels;
  }

  /** Picks a command by its label and hands it to the screen's listener, as a soft key does. */
  static void command(Displayable d, String label) {
    for (Command c : commands(d)) {
      if (c.getLabel().equals(label)) {
        // Commands from every screen, forms included, go to menu.commandAction, so the menu acts
        // as the listener here.
        onEventThread(() -> menu.commandAction(c, d));
        return;
      }
    }
    fail("no command " + label + " on " + d);
  }

  @SuppressWarnings("unchecked")
  static List<Command> commands(Displayable d) {
    try {
      // getCommands is not public MIDP API, so it is called by reflection; the result is copied
      // into a new list.
      Method m = Displayable.class.getDeclaredMethod("getCommands");
      m.setAccessible(true);
      return new ArrayList<>((List<Command>) m.invoke(d));
    } catch (ReflectiveOperationException e) {
      throw new AssertionError(e);
    }
  }

  static Object get(Object o, String name) {
    try {
      // getDeclaredField looks only at the runtime class, so the field must be declared on that
      // class itself and not inherited.
      Field f = o.getClass().getDeclaredField(name);
      f.setAccessible(true);
      return f.get(o);
    } catch (ReflectiveOperationException e) {
      throw new AssertionError(e);
    }
  }

  /** A number field of the game, or 1 and 0 for a boolean one. */
  static int field(Object o, String name) {
    Object v = get(o, name);
    return v instanceof Boolean ? ((Boolean) v ? 1 : 0) : ((Number) v).intValue();
  }

  static int[] fields(Object o, String[] names) {
    int[] values = new int[names.length];
    for (int i = 0; i < names.length; i++) values[i] = field(o, names[i]);
    return values;
  }

  static void waitFor(String what, BooleanSupplier done) {
    // Polls every 20 ms and fails with the given description after 30 s.
    long end = System.currentTimeMillis() + 30000;
    while (!done.getAsBoolean()) {
      if (System.currentTimeMillis() > end) fail("timed out waiting for " + what);
      try {
        Thread.sleep(20);
      } catch (InterruptedException e) {
        throw new AssertionError(e);
      }
    }
  }
}
