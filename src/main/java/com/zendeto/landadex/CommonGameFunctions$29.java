package com.zendeto.landadex;

class CommonGameFunctions$29 implements Runnable {
  @Override
  public void run() {
    try {
      // The one-second pause runs on whatever thread executes this Runnable. An interrupt is
      // swallowed and the screen is still shown.
      Thread.sleep(1000L);
    } catch (Exception e) {
    }

    CommonGameFunctions.showSettingsScreen();
  }
}
