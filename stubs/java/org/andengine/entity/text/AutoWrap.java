// Stand-in for AndEngine (org.andengine): text wrapping modes, written for this program's calls.
package org.andengine.entity.text;

public enum AutoWrap {
    NONE, WORDS, LETTERS
}
