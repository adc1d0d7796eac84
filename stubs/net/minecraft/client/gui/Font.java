/* Stand-in for the game / Fabric host API: only the members the mod calls. */
package net.minecraft.client.gui;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.FormattedText;
import net.minecraft.network.chat.Style;
import net.minecraft.util.FormattedCharSequence;

/** A fixed-pitch font: every character is 6 pixels wide and a line is 9 high. */
public class Font {
    public final int lineHeight = 9;

    public int width(String s) { return s.codePointCount(0, s.length()) * 6; }
    public int width(FormattedText t) { return width(t.getString()); }
    public int width(FormattedCharSequence s) { return width(s.text()); }

    public List<FormattedCharSequence> split(Component c, int maxWidth) {
        return getSplitter().splitLines(c.getString(), maxWidth, Style.EMPTY).stream()
                .map(t -> new FormattedCharSequence(t.getString())).toList();
    }

    public Splitter getSplitter() { return new Splitter(); }

    /** Breaks text into lines at spaces so that each fits maxWidth when it can. */
    public class Splitter {
        public List<FormattedText> splitLines(String text, int maxWidth, Style style) {
            List<FormattedText> lines = new ArrayList<>();
            for (String para : text.split("\n", -1)) {
                StringBuilder line = new StringBuilder();
                for (String word : para.split(" ")) {
                    if (line.length() > 0 && width(line + " " + word) > maxWidth) {
                        lines.add(line::toString);
                        line = new StringBuilder();
                    }
                    if (line.length() > 0) line.append(' ');
                    line.append(word);
                }
                String done = line.toString();
                lines.add(() -> done);
            }
            return lines;
        }
    }
}
