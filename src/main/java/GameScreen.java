/*
 * Runs the juggling game on a full-screen canvas. A repaint task draws a 96 by 65 scene centred on
 * the screen at 20 frames per second, while an engine task moves the balls one table step per
 * tick, checks catches and drops and keeps the score. Showing the canvas schedules both tasks,
 * with a fresh engine task that either sets up a new game from the menu choices or restores the
 * stored GameData record. Hiding it cancels both. The key handler, paint and both tasks share the
 * game fields without locking.
 */
import com.nokia.mid.sound.Sound;
import com.nokia.mid.ui.DeviceControl;
import com.nokia.mid.ui.FullCanvas;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Random;
import java.util.Timer;
import java.util.TimerTask;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Canvas
 */
public class GameScreen extends FullCanvas {
  private MenuScreen menuScreen;
  private Timer frameUpdateTimer; // used for the repaint()
  /**
   * Runs the engine task with the gameSpeed period; it is replaced whenever the speed changes.
   */
  private Timer engineTimer;
  private int frameRate = 20;
  private FrameUpdateTask frameUpdateTask;
  private Sound catchSound;
  private Sound dropSound;
  /**
   * Set while startFrameUpdate runs, so a second call made meanwhile does nothing.
   */
  private boolean startingFrameUpdate = false;
  Image ball; 
  Image crashLeft;
  Image crashRight;
  Image[] juggler = new Image[3];
  Image crashIcon;
  /**
   * Parallel X and Y tables give each ball's arc, with lower Y higher on screen. Index -1 marks a
   * drop at the left hand, and an index equal to the table length (12, 10 or 8) marks a drop at
   * the right hand.
   */
  byte[]ball1PositionsX={20,23,27,32,37,44,51,58,64,68,71,73};
  byte[]ball1PositionsY={36,25,17,10,4,1,1,3,9,17,25,36};
  byte[]ball2PositionsX={27,30,34,38,44,49,56,60,64,67};
  byte[]ball2PositionsY={36,26,18,11,8,8,11,18,26,36};
  byte[]ball3PositionsX={33,36,39,44,49,54,57,60};
  byte[]ball3PositionsY={36,28,21,17,17,21,28,36};
  private boolean isrunning=false;
  private boolean gameOver=false;
  /**
   * Time of the last key press made while the hand stood at that position. Up to gameSpeed ms
   * later, a ball reaching that position still counts as caught.
   */
  private long pos0Time;
  private long pos1Time;
  private long pos2Time;
  private byte ballCount=3;
  /**
   * Each ball's index into its table; ball 3 holds -2 when only two balls play, so it never moves,
   * draws or drops.
   */
  private byte ball1Pos;
  private byte ball2Pos;
  private byte ball3Pos;

  /**
   * Step per tick: 1 moves along the table, -1 moves back after a catch at the high end.
   */
  private byte ball1Dir;
  private byte ball2Dir;
  private byte ball3Dir;

  private byte handPos;
  /**
   * Engine tick period in ms; it also sets the catch window and the score per catch.
   */
  private int gameSpeed;
  private byte crashes;
  public int points;
  private boolean crashDetected;
  private boolean gameStarting;
  private boolean gameReStarting;
  
  /**
   * Total balls caught. oldBallsPlayed holds the count before the latest catch, so the engine can
   * spot a crossing of a multiple of 20.
   */
  private int ballsPlayed;
  private int oldBallsPlayed;

  HiScoreTask hiscoreTask;
  private EngineTask engineTask;
  public GameScreen(MenuScreen ms) {
    menuScreen = ms;
    try {
      jbInit();
    }
    catch (Exception e) {
      e.printStackTrace();
    }
  }
  private void startFrameUpdate() {
	if (!startingFrameUpdate) {
      startingFrameUpdate = true;
	  if (frameUpdateTimer==null) frameUpdateTimer = new Timer();
	  if (engineTimer==null) engineTimer = new Timer();
	  
	  // A cancelled or already scheduled TimerTask cannot be scheduled again, so new tasks are
	  // built each time and the old ones are stopped.
	  try {
	    if (frameUpdateTask!=null)
	      frameUpdateTask.cancel();
	  } catch (Exception e) {}
      try {
	    if (engineTask!=null)
	      engineTask.cancel();
	  } catch (Exception e) {}
      // The constructor sets gameSpeed, which must happen before it is used as the period below,
      // since a period of 0 is rejected by Timer.
      engineTask = new EngineTask(this);
	
	  isrunning=true;
	  gameOver=false;
	
	  engineTimer.schedule(engineTask, 0, gameSpeed); 

	  frameUpdateTask = new FrameUpdateTask(this);
      // 1000 / 20 gives a repaint every 50 ms.
      frameUpdateTimer.schedule(frameUpdateTask, 0, 1000 / frameRate);
      startingFrameUpdate = false;
	}
  }


  private void stopFrameUpdate() {
    // Repainting and the engine stop while hidden; the next showNotify starts both again.
    frameUpdateTask.cancel();
    engineTask.cancel();
  }

  private void jbInit() throws Exception {
  	wheel1 = GameMidlet.getImage("wheel1.png");
  	wheel2 = GameMidlet.getImage("wheel2.png");
  	wheel3 = GameMidlet.getImage("wheel3.png");
  	ball = GameMidlet.getImage("ball.png");
  	crashLeft = GameMidlet.getImage("crashleft.png");
  	crashRight = GameMidlet.getImage("crashright.png");
  	juggler[0] = GameMidlet.getImage("player1.png");
  	juggler[1] = GameMidlet.getImage("player2.png");
  	juggler[2] = GameMidlet.getImage("player3.png");
  	crashIcon = GameMidlet.getImage("crashicon.png");
	// A short 880 Hz tone plays for a catch and a longer 440 Hz tone for a drop.
	catchSound=new Sound(880,100);
	dropSound=new Sound(440,600);
  }
  public void showNotify() {
    System.out.println("showNotify");
    startFrameUpdate();
  }

  public void hideNotify() {
    System.out.println("hideNotify");
    stopFrameUpdate();
  }
  
  public void keyPressed(int keyCode) {
    int gameAction = getGameAction(keyCode);
    
    // The time is stamped for the position the hand is leaving, which gives the engine its grace
    // window at that spot.
    switch (handPos) {
      case 0:
       pos0Time=System.currentTimeMillis();
       break;
      case 1:
       pos1Time=System.currentTimeMillis();
       break;
      case 2:
       pos2Time=System.currentTimeMillis();
       break;
    }

    switch (gameAction) {
      case LEFT:
        if (handPos>0) handPos--;
        break;
      case RIGHT:
        if (handPos<2) handPos++;
        break;
      // Any key other than left or right, fire included, leaves the game. A finished game is not
      // stored.
      default:
      	isrunning=false;
    	if (!gameOver) saveGame();
        menuScreen.showMenu();
        break;
    }

  }

  public void keyReleased(int keyCode) {
  }
  public void update(Graphics g) {
    paint(g);
  }
  private int wheelpos=0;
  public Image wheel1;
  public Image wheel2;
  public Image wheel3;
  protected void paint(Graphics g) {
	int drawWidth=96;
	int drawHeight=65;
    // The translation is reset to the origin before the scene is centred, so offsets do not build
    // up across paints.
    g.translate(-g.getTranslateX(), -g.getTranslateY());
    g.translate((getWidth()-drawWidth)/2,(getHeight()-drawHeight)/2);


    g.setColor(250,250,250);
    g.fillRect(0,0,drawWidth,drawHeight);
    g.setColor(0,0,0);
    // wheelpos runs 0 to 11, so each of the three wheel images stays for four paints.
    wheelpos++;
    wheelpos%=12;

    if (wheelpos<4) {
      g.drawImage(wheel1,0,0,Graphics.LEFT | Graphics.TOP);
    } else if (wheelpos<8) {
      g.drawImage(wheel2,0,0,Graphics.LEFT | Graphics.TOP);
    } else {
      g.drawImage(wheel3,0,0,Graphics.LEFT | Graphics.TOP);
    }

    
    g.drawImage(juggler[handPos],19,29,Graphics.LEFT | Graphics.TOP);
    
    // One crash icon is drawn for each drop so far, up to three, at x 0, 8 and 17.
    if (crashes>0)
      g.drawImage(crashIcon, 0, 0, Graphics.LEFT | Graphics.TOP);
    if (crashes>1)
      g.drawImage(crashIcon, 8, 0, Graphics.LEFT | Graphics.TOP);
    if (crashes>2)
      g.drawImage(crashIcon, 17, 0, Graphics.LEFT | Graphics.TOP);

    g.drawString(String.valueOf(points), drawWidth, 0, Graphics.RIGHT | Graphics.TOP);

    
    // The engine thread moves the balls meanwhile, so each position is read once.
    byte pos1=ball1Pos;
    byte pos2=ball2Pos;
    byte pos3=ball3Pos;
    // -1 and the table length draw the crash picture at the left or right hand instead of a ball.
    if (pos1==-1) {
      g.drawImage(crashLeft, 16, 52, Graphics.LEFT | Graphics.TOP);
    } else if (pos1==12) {
      g.drawImage(crashRight, 56, 51, Graphics.LEFT | Graphics.TOP);
    } else {
      g.drawImage(ball, ball1PositionsX[pos1], ball1PositionsY[pos1], Graphics.LEFT | Graphics.TOP);
    }
    if (pos2==-1) {
      g.drawImage(crashLeft, 16, 52, Graphics.LEFT | Graphics.TOP);
    } else if (pos2==10) {
      g.drawImage(crashRight, 56, 51, Graphics.LEFT | Graphics.TOP);
    } else {
      g.drawImage(ball, ball2PositionsX[pos2], ball2PositionsY[pos2], Graphics.LEFT | Graphics.TOP);
    }
    if (pos3==-1) {
      g.drawImage(crashLeft, 16, 52, Graphics.LEFT | Graphics.TOP);
    } else if (pos3==8) {
      g.drawImage(crashRight, 56, 51, Graphics.LEFT | Graphics.TOP);
    } else if (pos3>=0) {
      g.drawImage(ball, ball3PositionsX[pos3], ball3PositionsY[pos3], Graphics.LEFT | Graphics.TOP);
    }
    
    // The last frame, with the message, stays on screen because the repaint task stops here.
    if (gameOver) {
      g.drawString(menuScreen.str[18], drawWidth/ 2, drawHeight/ 2, Graphics.BASELINE | Graphics.HCENTER);
      frameUpdateTask.cancel();
      return;
    }


  }

  /**
   * Each instance serves one run of the engine timer. Its constructor prepares the game state, and
   * run advances it by one tick.
   */
  static class EngineTask extends TimerTask {
	private Random random;
	long timenow;
	int caught;
	int oldpoints;
	/**
	 * Counts idle ticks, both for the pause before play starts and for the pause after a drop.
	 */
	int sleeptimer;
	private final GameScreen gameScreen;
    EngineTask(GameScreen gameScreen) {
	  this.gameScreen = gameScreen;
      random=new Random();
      timenow=0;
      caught=0;
      oldpoints=0;
      sleeptimer=0;
      gameScreen.gameStarting=true;
      if (!GameMidlet.gameRunning ) {
        // Ball choice 0 gives two balls and 1 gives three. The period is a per-difficulty step
        // times the ball count, for example difficulty 1 with three balls gives 80 * 3 = 240 ms.
        gameScreen.ballCount=(byte)(gameScreen.menuScreen.balls.getSelectedIndex()+2);  
        switch (gameScreen.menuScreen.difficulty.getSelectedIndex()) {
          case 0:
            gameScreen.gameSpeed=120*gameScreen.ballCount;
            break;
          case 1:
            gameScreen.gameSpeed=80*gameScreen.ballCount;
            break;
          case 2:
            gameScreen.gameSpeed=50*gameScreen.ballCount;
            break;
          case 3:
            gameScreen.gameSpeed=40*gameScreen.ballCount;
            break;
          case 4:
            gameScreen.gameSpeed=30*gameScreen.ballCount;
            break;
        }
        // Balls 1 and 2 start together and ball 3 starts one step behind, so their arcs are
        // staggered.
        gameScreen.ball1Pos=2;
        gameScreen.ball2Pos=2;
        
        if (gameScreen.ballCount==2) {
          gameScreen.ball3Pos=-2;
        } else {
          gameScreen.ball3Pos=1;
        }
        gameScreen.ball1Dir=1;
        gameScreen.ball2Dir=1;
        gameScreen.ball3Dir=1;
        gameScreen.handPos=1;
        gameScreen.crashes=0;
        gameScreen.points=0;
        gameScreen.crashDetected=false;
        gameScreen.pos0Time=0;
        // Only the centre hand gets a fresh time stamp, matching handPos 1.
        gameScreen.pos1Time=System.currentTimeMillis();
        gameScreen.pos2Time=0;
        gameScreen.ballsPlayed=0;
        gameScreen.oldBallsPlayed=0;
      } else {
        // The record is read in the same field order that saveGame writes it. A read failure keeps
        // whatever values are already in the fields.
        GameMidlet.saveGameData=SingleItemDB.load("GameData");
        
        if ( GameMidlet.saveGameData != null) {
          try {
            ByteArrayInputStream bin = new ByteArrayInputStream(GameMidlet.saveGameData);
            DataInputStream din = new DataInputStream(bin);

            gameScreen.ballCount = din.readByte();
            gameScreen.ball1Pos = din.readByte();
            gameScreen.ball2Pos = din.readByte();
            gameScreen.ball3Pos = din.readByte();

            gameScreen.ball1Dir = din.readByte();
            gameScreen.ball2Dir = din.readByte();
            gameScreen.ball3Dir = din.readByte();

            gameScreen.handPos = din.readByte();
            gameScreen.gameSpeed = din.readInt();
            gameScreen.crashes = din.readByte();
            gameScreen.points = din.readInt();
            gameScreen.crashDetected = din.readBoolean();
            
            gameScreen.ballsPlayed = din.readInt();
          
            // With the baseline equal to the restored count, the first catch after a resume is
            // judged against it.
            gameScreen.oldBallsPlayed = gameScreen.ballsPlayed;
            
          } catch (IOException e) {
          }
        } 
      }
   	  // From here on the game counts as running, and deleting the stored copy means a crash during
   	  // play cannot offer it again.
   	  GameMidlet.gameRunning=true;
   	  SingleItemDB.delete("GameData");
    }

    public void run() {
      // Swallowing exceptions keeps one bad tick from ending the timer thread and the task with
      // it.
      try {
      if (gameScreen.isrunning && !gameScreen.gameOver) {
        // The first four ticks after a start only count. On the fifth, sleeptimer is 4, the flags
        // clear and the balls move.
        if ((gameScreen.gameStarting || gameScreen.gameReStarting)&& (sleeptimer<4)) {
        
          sleeptimer++;
          gameScreen.gameReStarting=true;
          return;
        } else {
          if (gameScreen.gameStarting) {
            gameScreen.gameStarting=false;
            sleeptimer=0;
            gameScreen.gameReStarting=false;
          }
        }
        // After a drop, four ticks pass idle; the fifth puts the balls back at their start
        // positions and moves nothing.
        if (gameScreen.crashDetected ) {
          sleeptimer++;
          if (sleeptimer<5) return;
          gameScreen.ball1Pos=2;
          gameScreen.ball2Pos=2;
          if (gameScreen.ballCount==3) {
            gameScreen.ball3Pos=1;
          }

          gameScreen.ball1Dir=1;
          gameScreen.ball2Dir=1;
          gameScreen.ball3Dir=1;
          gameScreen.crashDetected=false;
          sleeptimer=0;
          return;
        }
        
        // Ball 3 moves only in a three-ball game, so -2 stays put.
        gameScreen.ball1Pos+=gameScreen.ball1Dir;
        gameScreen.ball2Pos+=gameScreen.ball2Dir;
        if (gameScreen.ballCount==3) {
          gameScreen.ball3Pos+=gameScreen.ball3Dir;
        }

        timenow = System.currentTimeMillis();
        // A ball at an end of its arc is caught if the hand is at the matching position, or left
        // it less than gameSpeed ms ago. The ball is then sent back one step in from the end.
        if (gameScreen.ball1Pos==12 && (gameScreen.handPos==2 || (timenow-gameScreen.pos2Time<gameScreen.gameSpeed))) {
          gameScreen.ball1Pos=10;
          gameScreen.ball1Dir=-1;
          caught++;
        }
        if (gameScreen.ball1Pos==-1 && (gameScreen.handPos==0 ||(timenow-gameScreen.pos0Time<gameScreen.gameSpeed))) {
          gameScreen.ball1Pos=1;
          gameScreen.ball1Dir=1;
          caught++;
        }
        if (gameScreen.ball2Pos==10 && (gameScreen.handPos==1 ||(timenow-gameScreen.pos1Time<gameScreen.gameSpeed))) {
          gameScreen.ball2Pos=8;
          gameScreen.ball2Dir=-1;
          caught++;
        }
        if (gameScreen.ball2Pos==-1 && (gameScreen.handPos==1 ||(timenow-gameScreen.pos1Time<gameScreen.gameSpeed))) {
          gameScreen.ball2Pos=1;
          gameScreen.ball2Dir=1;
          caught++;
        }
        if (gameScreen.ball3Pos==8 && (gameScreen.handPos==0 ||(timenow-gameScreen.pos0Time<gameScreen.gameSpeed))) {
          gameScreen.ball3Pos=6;
          gameScreen.ball3Dir=-1;
          caught++;
        }
        if (gameScreen.ball3Pos==-1 && (gameScreen.handPos==2 ||(timenow-gameScreen.pos2Time<gameScreen.gameSpeed))) {
          gameScreen.ball3Pos=1;
          gameScreen.ball3Dir=1;
          caught++;
        }
        if (caught>0) {
          gameScreen.catchSound.play(1);
          
          gameScreen.oldBallsPlayed=gameScreen.ballsPlayed;
          
          // For example, at 240 ms with difficulty 1 and one catch: 300 / 240 = 1, 1 * 1 * 2 / 2 =
          // 1, plus 1 gives 2 points. Any period above 300 ms gives 1 point per tick with catches.
          gameScreen.points+=(caught*(300 / gameScreen.gameSpeed)*(gameScreen.menuScreen.difficulty.getSelectedIndex() + 1)) / 2 + 1;
          
          gameScreen.ballsPlayed+=caught;
          
          caught=0;
          
          // Each time ballsPlayed crosses a multiple of 20, the period shrinks by 5% (240 becomes
          // 228) and the engine task goes on at the new period, with no start pause.
          if ((gameScreen.ballsPlayed/20)!=(gameScreen.oldBallsPlayed/20)) {
            gameScreen.gameSpeed=gameScreen.gameSpeed*19/20;
            cancel();
            gameScreen.engineTask=new EngineTask(gameScreen);
            gameScreen.gameStarting=false;
            gameScreen.engineTimer.schedule(gameScreen.engineTask, gameScreen.gameSpeed, gameScreen.gameSpeed);
          }
        }
        // A ball still at an end value after the catch checks has dropped.
        if (gameScreen.ball1Pos==-1 || gameScreen.ball2Pos==-1 || gameScreen.ball3Pos==-1 || gameScreen.ball1Pos==12 || gameScreen.ball2Pos==10 || gameScreen.ball3Pos==8) {
          
          gameScreen.dropSound.play(1);
          try {
            DeviceControl.startVibra(50, 500);
          } catch (Exception e) {}
          
          gameScreen.crashDetected=true;          
          gameScreen.crashes+=1;
          
          // After the third drop, the game record is removed and the high-score check runs two
          // seconds later on the repaint timer.
          if (gameScreen.crashes>=3) {
            gameScreen.gameOver=true;
    		GameMidlet.gameRunning=false;
   			SingleItemDB.delete("GameData");
          	gameScreen.hiscoreTask = new HiScoreTask(gameScreen);
       		gameScreen.frameUpdateTimer.schedule(gameScreen.hiscoreTask, 2000);
          }
        }
      }
     } catch (Exception e) {}
    }
  }

  /**
   * Writes 22 bytes: seven position and direction bytes, handPos, gameSpeed, crashes, points,
   * crashDetected and ballsPlayed, in the order EngineTask reads them back. On an IOException,
   * nothing is stored.
   */
  private void saveGame() {
  	try {
  	  ByteArrayOutputStream bout=new ByteArrayOutputStream();
  	  DataOutputStream dout=new DataOutputStream(bout);
  	  
  	  dout.writeByte(ballCount);
  	  dout.writeByte(ball1Pos);
  	  dout.writeByte(ball2Pos);
  	  dout.writeByte(ball3Pos);
  	  dout.writeByte(ball1Dir);
  	  dout.writeByte(ball2Dir);
  	  dout.writeByte(ball3Dir);
  	  dout.writeByte(handPos);
  	  dout.writeInt(gameSpeed);
  	  dout.writeByte(crashes);
  	  dout.writeInt(points);
  	  dout.writeBoolean(crashDetected);
  	  dout.writeInt(ballsPlayed);
  	  
  	  GameMidlet.saveGameData=bout.toByteArray();
  	  SingleItemDB.save("GameData",GameMidlet.saveGameData);
  	  
  	} catch (IOException e) {
  	}
  }

  /**
   * Ends both timer threads, together with every task scheduled on them.
   */
  public void cleanUp() {
  	if (frameUpdateTimer!=null)  	{
      frameUpdateTimer.cancel();
    }
    if (engineTimer!=null) engineTimer.cancel();
  }
  /**
   * Asks for a repaint on each run; the drawing happens in paint.
   */
  private static class FrameUpdateTask extends TimerTask {
	private final GameScreen gameScreen;
	private FrameUpdateTask(GameScreen gameScreen) {
	  this.gameScreen = gameScreen;
    }

    public void run() {
      gameScreen.repaint();
    }
  }


  private static class HiScoreTask extends TimerTask {
    private final GameScreen gameScreen;
    private HiScoreTask(GameScreen gameScreen) {
	  this.gameScreen = gameScreen;
    }

    public void run() {

      // A score that does not qualify leaves the game-over frame on screen.
      if (gameScreen.menuScreen.hs.isHighScore(gameScreen.points)) {
        GameMidlet.instance.setDisplayable(gameScreen.menuScreen.nameForm);
      }
    }
  }
}
