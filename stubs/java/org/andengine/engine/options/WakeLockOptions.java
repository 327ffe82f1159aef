// Stand-in for AndEngine (org.andengine): whether the screen stays on while the game shows, written for this program's calls.
package org.andengine.engine.options;

public enum WakeLockOptions {
    SCREEN_ON
}
