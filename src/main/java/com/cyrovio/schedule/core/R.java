package com.cyrovio.schedule.core;

public final class R {
  private R() {}

  public static final class drawable {
    public static int ic_reminder = 2131165308;

    private drawable() {}
  }
}
