// Stand-in for AndEngine (org.andengine): an entity showing a string in a font; it keeps its text and estimates its size from the font size and the characters; written for this program's calls.
package org.andengine.entity.text;

import java.util.ArrayList;
import java.util.List;

import org.andengine.entity.shape.Shape;
import org.andengine.opengl.font.Font;
import org.andengine.opengl.vbo.VertexBufferObjectManager;

public class Text extends Shape {
    /** Average advance of a glyph as a share of the font size (nothing is rendered, so this is an estimate). */
    private static final float LETTER_WIDTH = 0.55f;

    private final Font mFont;
    private final TextOptions mTextOptions;
    private final int mCharactersMaximum;
    private CharSequence mText;
    private List<String> mLines = new ArrayList<>();

    public Text(float pX, float pY, Font pFont, CharSequence pText, VertexBufferObjectManager pVertexBufferObjectManager) {
        this(pX, pY, pFont, pText, pText.length(), new TextOptions(), pVertexBufferObjectManager);
    }

    public Text(float pX, float pY, Font pFont, CharSequence pText, TextOptions pTextOptions, VertexBufferObjectManager pVertexBufferObjectManager) {
        this(pX, pY, pFont, pText, pText.length(), pTextOptions, pVertexBufferObjectManager);
    }

    public Text(float pX, float pY, Font pFont, CharSequence pText, int pCharactersMaximum, VertexBufferObjectManager pVertexBufferObjectManager) {
        this(pX, pY, pFont, pText, pCharactersMaximum, new TextOptions(), pVertexBufferObjectManager);
    }

    public Text(float pX, float pY, Font pFont, CharSequence pText, int pCharactersMaximum, TextOptions pTextOptions, VertexBufferObjectManager pVertexBufferObjectManager) {
        super(pX, pY, 0, 0, pVertexBufferObjectManager);
        mFont = pFont;
        mTextOptions = pTextOptions;
        mCharactersMaximum = pCharactersMaximum;
        setText(pText);
    }

    public CharSequence getText() {
        return mText;
    }

    /**
     * Replaces the text; like the engine's buffer, a text holds at most the number of characters
     * it was made for (line breaks not counted) and a longer one fails.
     */
    public void setText(CharSequence pText) {
        if (pText == null) {
            throw new IllegalArgumentException("pText must not be null");
        }
        int characters = 0;
        for (int i = 0; i < pText.length(); i++) {
            if (pText.charAt(i) != '\n') {
                characters++;
            }
        }
        // AndEngine throws OutOfCharactersException here, not IllegalStateException.
        if (characters > mCharactersMaximum) {
            throw new IllegalStateException("Text '" + pText + "' needs " + characters
                    + " characters but this Text holds at most " + mCharactersMaximum);
        }
        mText = pText;
        layOut();
    }

    public Font getFont() {
        return mFont;
    }

    /** The lines as laid out with the text options' wrapping. */
    public List<String> getLines() {
        return mLines;
    }

    private void layOut() {
        float letterWidth = mFont.getSize() * LETTER_WIDTH;
        AutoWrap wrap = mTextOptions.getAutoWrap();
        float wrapWidth = mTextOptions.getAutoWrapWidth();
        // Lines are cut by an estimated letter width, not AndEngine's measured glyphs: size 20 and
        // wrap width 115 give 10 letters a line.
        int perLine = wrap == AutoWrap.NONE || wrapWidth <= 0 ? Integer.MAX_VALUE : Math.max(1, (int) (wrapWidth / letterWidth));
        List<String> lines = new ArrayList<>();
        for (String paragraph : mText.toString().split("\n", -1)) {
            if (wrap == AutoWrap.LETTERS) {
                while (paragraph.length() > perLine) {
                    lines.add(paragraph.substring(0, perLine));
                    paragraph = paragraph.substring(perLine);
                }
                lines.add(paragraph);
            } else {
                StringBuilder line = new StringBuilder();
                for (String word : paragraph.split(" ", -1)) {
                    if (line.length() > 0 && line.length() + 1 + word.length() > perLine) {
                        lines.add(line.toString());
                        line.setLength(0);
                    } else if (line.length() > 0) {
                        line.append(' ');
                    }
                    line.append(word);
                }
                lines.add(line.toString());
            }
        }
        int longest = 0;
        for (String line : lines) {
            longest = Math.max(longest, line.length());
        }
        mLines = lines;
        mWidth = longest * letterWidth;
        mHeight = lines.size() * mFont.getLineHeight() + (lines.size() - 1) * mTextOptions.getLeading();
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "[" + mText + "]";
    }
}
