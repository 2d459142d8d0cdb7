package com.garvanex.recording;

/** Resource ids for the recording notification. */
public final class R {

  /** Drawable resources. */
  public static final class drawable {

    private drawable() {}

    /** Icon for the recording notification. */
    public static int rec_notification = 2131165325;
  }

  /** String resources. */
  public static final class string {

    private string() {}

    /** Notification channel name. */
    public static int rec_channel = 2131624040;

    public static int rec_paused = 2131624041;

    public static int rec_recording = 2131624042;

    public static int rec_stop = 2131624043;
  }

  private R() {}
}
