/*
 * Draws a title as a prefix line and a text line in one font, both placed at one point; the text
 * can be shifted right past the prefix.
 */
package ru.quatanex.commonlib.pdfjet;

import com.pdfjet.Font;
import com.pdfjet.Page;

public class Title {

    public TextLine prefix = null;
    public TextLine text = null;

    public Title(Font font, String text, float x, float y) {
        this.prefix = new TextLine(font);
        this.text = new TextLine(font, text);
        this.prefix.setLocation(x, y);
        this.text.setLocation(x, y);
    }

    public Title setPrefix(String prefix) {
        this.prefix.setText(prefix);
        return this;
    }

    public Title setOffset(float offs) {
        // Offsets add up: from x 10, offsets 20 then 5 leave the text at 35 while the prefix stays
        // at 10.
        this.text.setLocation(this.text.x+offs, this.text.y);
        return this;
    }

    public void drawOn(Page page) throws Exception {
        if (!"".equals(prefix.getText())) {
            this.prefix.drawOn(page);
        }
        this.text.drawOn(page);
    }
}
