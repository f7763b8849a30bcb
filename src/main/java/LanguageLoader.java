import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

/**
 * Reads the texts of a language from the jar's /lang.txt, one a line in the order of
 * MenuScreen.str.
 */
public class LanguageLoader {

  /** Returns the first count lines, or null when the file is missing or shorter. */
  public String[] ReadLangFile(int count) {
    InputStream in = getClass().getResourceAsStream("/lang.txt");
    if (in == null) return null;
    String[] lines = new String[count];
    int n = 0;
    StringBuffer line = new StringBuffer();
    try {
      InputStreamReader reader = new InputStreamReader(in, "UTF-8");
      int c;
      while (n < count && (c = reader.read()) != -1) {
        if (c == '\n') {
          int end = line.length();
          if (end > 0 && line.charAt(end - 1) == '\r') line.setLength(end - 1);
          lines[n++] = line.toString();
          line.setLength(0);
        } else {
          line.append((char) c);
        }
      }
      reader.close();
    } catch (IOException e) {
      return null;
    }
    // A last line with no line end still counts.
    if (n < count && line.length() > 0) lines[n++] = line.toString();
    return n < count ? null : lines;
  }
}
