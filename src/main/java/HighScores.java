import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * Ten rows of score and name, best first, stored through SingleItemDB under "HighScores".
 */
public class HighScores {
  private int[] scores = new int[10];
  private String[] names = {"", "", "", "", "", "", "", "", "", ""};

  /** Reads the stored table, or gives the empty one when nothing is stored. */
  public static HighScores loadHighScores() {
    HighScores hs = new HighScores();
    byte[] data = SingleItemDB.load("HighScores");
    if (data != null) {
      try {
        DataInputStream din = new DataInputStream(new ByteArrayInputStream(data));
        for (int i = 0; i < 10; i++) {
          hs.scores[i] = din.readInt();
          hs.names[i] = din.readUTF();
        }
      } catch (IOException e) {
        return new HighScores();
      }
    }
    return hs;
  }

  public int getScore(int i) {
    return scores[i];
  }

  public String getName(int i) {
    return names[i];
  }

  public boolean isHighScore(int points) {
    return points > scores[9];
  }

  /** Puts the score below the rows as high or higher, drops the last row and stores the table. */
  public void setHighScore(int points, String name) {
    int rank = 0;
    while (rank < 10 && scores[rank] >= points) rank++;
    if (rank == 10) return;
    for (int i = 9; i > rank; i--) {
      scores[i] = scores[i - 1];
      names[i] = names[i - 1];
    }
    scores[rank] = points;
    names[rank] = name;
    try {
      ByteArrayOutputStream bout = new ByteArrayOutputStream();
      DataOutputStream dout = new DataOutputStream(bout);
      for (int i = 0; i < 10; i++) {
        dout.writeInt(scores[i]);
        dout.writeUTF(names[i]);
      }
      SingleItemDB.save("HighScores", bout.toByteArray());
    } catch (IOException e) {
    }
  }
}
