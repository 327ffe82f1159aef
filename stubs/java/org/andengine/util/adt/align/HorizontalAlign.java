// Stand-in for AndEngine (org.andengine): horizontal text alignment, written for this program's calls.
package org.andengine.util.adt.align;

public enum HorizontalAlign {
    LEFT, CENTER, RIGHT
}
