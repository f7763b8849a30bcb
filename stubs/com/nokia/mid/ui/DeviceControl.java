// Stand-in for the Nokia UI API's DeviceControl, which no registry serves: the phone's vibrator
// is a device that is not rebuilt here, so startVibra does nothing.
package com.nokia.mid.ui;

public class DeviceControl {
  public static void startVibra(int freq, long duration) {
  }
}
