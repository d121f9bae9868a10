package ru.quatanex.commonlib.pdfjet;

import com.pdfjet.Font;

/**
 * com.pdfjet.TextLine that keeps its location in public x and y, which Title reads.
 */
public class TextLine extends com.pdfjet.TextLine {
    public float x;
    public float y;

    public TextLine(Font font) {
        super(font);
    }

    public TextLine(Font font, String text) {
        super(font, text);
    }

    /**
     * setPosition also ends here.
     */
    @Override
    public TextLine setLocation(float x, float y) {
        this.x = x;
        this.y = y;
        super.setLocation(x, y);
        return this;
    }
}
