// Stand-in for the Nokia UI API's Sound, which no registry serves: a tone of a frequency in Hz
// and a duration in ms, played through MIDP's Manager.playTone.
package com.nokia.mid.sound;

import javax.microedition.media.Manager;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.Line;
import javax.sound.sampled.SourceDataLine;

public class Sound {
  private static final boolean HAS_SOUND_DEVICE =
      AudioSystem.isLineSupported(new Line.Info(SourceDataLine.class));
  private final int note;
  private final int duration;

  public Sound(int freq, long duration) {
    // MIDP's note 69 is 440 Hz, 12 notes an octave.
    this.note = 69 + (int) Math.round(12 * Math.log(freq / 440.0) / Math.log(2));
    this.duration = (int) duration;
  }

  /** Plays the tone; never throws, and a machine with no sound device plays nothing. */
  public void play(int loops) {
    if (!HAS_SOUND_DEVICE) return;
    try {
      for (int i = 0; i < loops; i++) {
        Manager.playTone(note, duration, 100);
      }
    } catch (Throwable e) {
    }
  }
}
