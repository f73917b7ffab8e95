/*
 * Renders and measures text in which '|' marks a line break, for a font chosen by index. Glyph
 * metrics and a glyph image come from a resource only for font 8. Other fonts are drawn and
 * measured through ClassVerifier tables, which drawLines, wrapText, measureLines, measureLine,
 * measureWidth, totalHeight and indexInFont use. drawClipped, measureAdvance, contentHeight and
 * indexInCharMap work on the loaded charMap and glyph arrays instead, so they need the resource to
 * have loaded. wrapText prepares a string for drawing by turning spaces into '|' wherever a width
 * limit would otherwise be passed.
 */
import java.io.DataInputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class BitmapFont {
    public Image fontImage;
    /**
     * The glyph arrays run parallel to charMap: entry i describes the glyph for charMap.charAt(i).
     */
    public int[] glyphWidths;
    /**
     * Position of each glyph inside fontImage; drawClipped shifts the image by these values so the
     * glyph lands at the cursor.
     */
    public int[] glyphOffsetX;

    public int[] glyphOffsetY;
    public int[] glyphHeights;
    /**
     * Distance from the line top to the glyph's top. lineHeight is the largest top plus height
     * over all glyphs.
     */
    public int[] glyphTops;

    public int maxWidth;

    /**
     * letterSpacing is the gap added between glyphs in drawClipped and measureAdvance. spaceWidth
     * is half the widest glyph, e.g. 4 when maxWidth is 9.
     */
    public int letterSpacing;

    public int spaceWidth;
    public int baseline;

    public String charMap;

    /**
     * Index passed to ClassVerifier; it becomes 0 when it is above fontCount - 1.
     */
    public int fontIndex;

    public int lineHeight;

    /**
     * The clamp changes only the field, while the test below uses the argument, so only an
     * argument of 8 loads the resource. For any other font the constructor returns early, leaving
     * charMap null and letterSpacing 0.
     */
    public BitmapFont(int fontIndex, int letterSpacing) {
        this.fontIndex = fontIndex;
        if (this.fontIndex > ClassVerifier.fontCount - 1) {
            this.fontIndex = 0;
        }

        // only font 8 is loaded from its own resource file
        if (fontIndex != 8)
            return;
        // Resource layout: a UTF character map, a baseline byte, five unsigned bytes per character
        // (image x, image y, width, height, top), then image bytes up to the end of the stream.
        final InputStream resourceStream = getClass().getResourceAsStream(new StringBuffer().append("/").append(fontIndex).append(".bin").toString());
        final DataInputStream dataInputStream = new DataInputStream(resourceStream);
        try {
            this.charMap = dataInputStream.readUTF();
            this.baseline = dataInputStream.readUnsignedByte();
            final int length = this.charMap.length();
            this.glyphOffsetX = new int[length];
            this.glyphOffsetY = new int[length];
            this.glyphWidths = new int[length];
            this.glyphHeights = new int[length];
            this.glyphTops = new int[length];
            this.maxWidth = 0;
            for (int glyph = 0; glyph < length; ++glyph) {
                this.glyphOffsetX[glyph] = dataInputStream.readUnsignedByte();
                this.glyphOffsetY[glyph] = dataInputStream.readUnsignedByte();
                this.glyphWidths[glyph] = dataInputStream.readUnsignedByte();
                this.glyphHeights[glyph] = dataInputStream.readUnsignedByte();
                this.glyphTops[glyph] = dataInputStream.readUnsignedByte();
                if (this.glyphTops[glyph] + this.glyphHeights[glyph] > this.lineHeight) {
                    this.lineHeight = this.glyphTops[glyph] + this.glyphHeights[glyph];
                }
                if (this.glyphWidths[glyph] > this.maxWidth) {
                    this.maxWidth = this.glyphWidths[glyph];
                }
            }
            // the rest of the file is the glyph image
            int size = 0;
            // The buffer doubles when full (1024, then 2048 and so on), and only the first size
            // bytes go to createImage.
            byte[] imageData = new byte[1024];
            int read;
            while ((read = dataInputStream.read()) != -1) {
                if (size == imageData.length) {
                    final byte[] grown = new byte[imageData.length * 2];
                    System.arraycopy(imageData, 0, grown, 0, imageData.length);
                    imageData = grown;
                }
                imageData[size++] = (byte)read;
            }
            dataInputStream.close();
            this.fontImage = Image.createImage(imageData, 0, size);
            this.spaceWidth = this.maxWidth >> 1;
        } catch (Exception ex) {
        }
        // Runs even when loading failed, since the catch swallows the error; fields read before
        // the failure keep their values.
        this.letterSpacing = letterSpacing;
    }

    // draws text whose lines are separated by '|'
    public final void drawLines(final Graphics graphics, final String s, final int x, final int y, int anchor) {
        // Vertical anchoring is done here from totalHeight, one ClassVerifier font height per
        // line. BASELINE moves the text up by every line but the first, so three lines rise two
        // line heights.
        final int length = s.length();
        int lineX = x;
        int top = y;
        final char[] charArray = s.toCharArray();
        if ((anchor & Graphics.VCENTER) != 0) {
            top -= this.totalHeight(charArray) >> 1;
        } else if ((anchor & Graphics.BOTTOM) != 0) {
            top -= this.totalHeight(charArray);
        } else if ((anchor & Graphics.BASELINE) != 0) {
            top = top - this.totalHeight(charArray) + ClassVerifier.fontHeight(this.fontIndex);
        }
        int lineStart = 0;
        int line = 0;
        // Each line goes at baseY plus line times the font height. VCENTER and BOTTOM are cleared
        // and TOP is set, so ClassVerifier places each line by its top while the horizontal anchor
        // bits pass through.
        final int baseY = top + 4;
        anchor &= ~Graphics.VCENTER;
        final int lineAnchor = (anchor &= ~Graphics.BOTTOM) | Graphics.TOP;
        // drawTarget is set before any drawText call so that the lines go to this Graphics.
        ClassVerifier.drawTarget = graphics;
        for (int j = 0; j < length; ++j) {
            if (charArray[j] == '|') {
                ClassVerifier.drawText(this.fontIndex, s.substring(lineStart, j), lineX, baseY + line * ClassVerifier.fontHeight(this.fontIndex), lineAnchor);
                lineStart = j + 1;
                ++line;
            }
        }
        // Text after the last '|' is drawn after the loop. That is the whole string when there is
        // no '|', and an empty line when the string ends in '|'.
        ClassVerifier.drawText(this.fontIndex, s.substring(lineStart, length), lineX, baseY + line * ClassVerifier.fontHeight(this.fontIndex), lineAnchor);
    }

    /**
     * Draws glyph by glyph from this object's own glyphs and image, drawing only what can fall
     * inside the current clip. Lines are lineHeight + 1 apart, matching contentHeight.
     */
    public final void drawClipped(final Graphics graphics, final String s, final int x, final int y, final int anchor) {
        final int length = s.length();
        int cursorX = x;
        int cursorY = y;
        int advance = 0;
        // The caller's clip is saved because each glyph narrows it. It is reset before every glyph
        // and restored at the end.
        final int clipX = graphics.getClipX();
        final int clipY = graphics.getClipY();
        final int clipWidth = graphics.getClipWidth();
        final int clipHeight = graphics.getClipHeight();
        final int clipRight = clipX + clipWidth;
        final int clipBottom = clipY + clipHeight;
        final char[] charArray = s.toCharArray();
        if ((anchor & Graphics.VCENTER) != 0) {
            cursorY -= this.contentHeight(charArray) >> 1;
        } else if ((anchor & Graphics.BOTTOM) != 0) {
            cursorY -= this.contentHeight(charArray);
        } else if ((anchor & Graphics.BASELINE) != 0) {
            // BASELINE moves the start up by the whole content height and back down by lineHeight
            // - baseline.
            cursorY = cursorY - this.contentHeight(charArray) + (this.lineHeight - this.baseline);
        }
        // skip the lines that lie above the clip area
        int start = 0;
        // Each pass moves start past the next '|' and cursorY down one pitch. With lineHeight 12,
        // y 0 and clipY 30, the lines at 0 and 13 end above 30 and are skipped, and drawing starts
        // with the third line at 26.
        while (cursorY + this.lineHeight < clipY) {
            while (true) {
                if (++start < length && charArray[start] != '|') {
                    continue;
                }
                ++start;
                cursorY += this.lineHeight + 1;
                // A '|' right after the one just passed is an empty line; it is consumed with its
                // own pitch.
                if (start < length && charArray[start] == '|') {
                    ++start;
                    cursorY += this.lineHeight + 1;
                }
                if (start >= length || charArray[start] != '|') {
                    break;
                }
            }
        }
        // Horizontal anchoring is measured per line with measureAdvance, starting from the line's
        // first character.
        if ((anchor & Graphics.HCENTER) != 0) {
            cursorX -= this.measureAdvance(charArray, start) >> 1;
        } else if ((anchor & Graphics.RIGHT) != 0) {
            cursorX -= this.measureAdvance(charArray, start);
        }
        for (int i = start; i < length; ++i) {
            final char ch;
            if ((ch = charArray[i]) == '|') {
                cursorX = x;
                // Drawing stops once a new line would start below the clip's bottom edge.
                if ((cursorY += this.lineHeight + 1) > clipBottom) {
                    break;
                }
                if ((anchor & Graphics.HCENTER) != 0) {
                    cursorX -= this.measureAdvance(charArray, i + 1) >> 1;
                } else if ((anchor & Graphics.RIGHT) != 0) {
                    cursorX -= this.measureAdvance(charArray, i + 1);
                }
            } else {
                if (ch == ' ') {
                    advance = this.spaceWidth;
                } else if (cursorX < clipRight) {
                    final int glyph;
                    if ((glyph = this.indexInCharMap(ch)) >= 0) {
                        advance = this.glyphWidths[glyph];
                        // The glyph is drawn only when its box is not wholly left of x 0 or of the
                        // clip's left edge.
                        if (cursorX > -advance && cursorX + advance > clipX) {
                            final int glyphTop = this.glyphTops[glyph];
                            // setClip first drops the previous glyph's box, then clipRect narrows
                            // the saved clip to this glyph's box at its top offset. The image is
                            // shifted so that the glyph's source rectangle fills that box.
                            graphics.setClip(clipX, clipY, clipWidth, clipHeight);
                            graphics.clipRect(cursorX, cursorY + glyphTop, advance, this.glyphHeights[glyph]);
                            graphics.drawImage(this.fontImage, cursorX - this.glyphOffsetX[glyph], cursorY + glyphTop - this.glyphOffsetY[glyph], Graphics.TOP | Graphics.LEFT);
                        }
                    }
                } else {
                    // past the right edge: skip the rest of the line
                    while (i + 1 < length && charArray[i + 1] != '|') {
                        ++i;
                    }
                }
                // advance holds the width of the last space or glyph looked up, and the cursor
                // moves by it plus letterSpacing.
                cursorX += advance + this.letterSpacing;
            }
        }
        graphics.setClip(clipX, clipY, clipWidth, clipHeight);
    }

    // replaces spaces with '|' where the following word would not fit
    public final char[] wrapText(final String s, final int limit) {
        // Widths come from ClassVerifier tables for fontIndex, not from the loaded glyphs. At each
        // space the next word is measured with letterSpacing per character, stopping early once
        // the line is already over limit. With limit 50, lineWidth 31, a word of three 4-wide
        // characters at spacing 1 (15) and a space of 4, 31 + 15 + 4 + 1 = 51 > 50, so the space
        // becomes '|'.
        final int length = s.length();
        int lineWidth = 0;
        final char[] charArray = s.toCharArray();
        for (int i = 0; i < length; ++i) {
            if (charArray[i] == ' ') {
                int next = i + 1;
                int wordWidth = 0;
                if (next < length) {
                    do {
                        if (charArray[next] == ' ' || charArray[next] == '|' || lineWidth + wordWidth > limit) {
                            break;
                        }
                        wordWidth += ClassVerifier.charWidth(this.fontIndex, charArray[next]) + ClassVerifier.letterSpacing[this.fontIndex];
                    } while (++next < length);
                }
                if (lineWidth + wordWidth + ClassVerifier.spaceWidth[this.fontIndex] + ClassVerifier.letterSpacing[this.fontIndex] > limit) {
                    charArray[i] = '|';
                } else {
                    lineWidth += ClassVerifier.spaceWidth[this.fontIndex] + ClassVerifier.spaceWidth[this.fontIndex];
                }
            }
            if (charArray[i] != '|' && charArray[i] != ' ') {
                lineWidth += ClassVerifier.charWidth(this.fontIndex, charArray[i]) + ClassVerifier.letterSpacing[this.fontIndex];
            } else if (charArray[i] == '|') {
                lineWidth = 0;
            }
        }
        // toCharArray returns a new array, so s itself is left unchanged.
        return charArray;
    }

    /**
     * Returns the widest '|'-separated line from pos on, using ClassVerifier widths. letterSpacing
     * follows every character except the array's last, so a line ended by '|' includes one
     * trailing spacing.
     */
    public final int measureLines(final char[] array, int pos) {
        int lineWidth = 0;
        int widest = 0;
        while (pos < array.length) {
            final char c;
            final int advance;
            if ((c = array[pos++]) == ' ') {
                advance = ClassVerifier.spaceWidth[this.fontIndex];
            } else {
                if (c == '|') {
                    widest = Math.max(widest, lineWidth);
                    lineWidth = 0;
                    continue;
                }
                this.indexInFont(c);
                advance = ClassVerifier.charWidth(this.fontIndex, c);
            }
            if (pos >= array.length) {
                lineWidth += advance;
                continue;
            }
            lineWidth += advance + ClassVerifier.letterSpacing[this.fontIndex];
        }
        return Math.max(widest, lineWidth);
    }

    /**
     * Width of the single line from pos up to the next '|' or the end, summing ClassVerifier
     * advances with no spacing added between characters.
     */
    public final int measureLine(final char[] array, int pos) {
        int width = 0;
        while (pos < array.length) {
            final char c;
            final int advance;
            if ((c = array[pos++]) == ' ') {
                advance = ClassVerifier.letterSpacing[this.fontIndex];
            } else {
                if (c == '|') {
                    return width;
                }
                advance = ClassVerifier.charWidth(this.fontIndex, c);
            }
            if (pos >= array.length) {
                width += advance;
                continue;
            }
            width += advance;
        }
        return width;
    }

    /**
     * Walks the line the same way as measureLine but uses this object's glyph widths, spaceWidth
     * and letterSpacing. A character missing from charMap is measured as glyph 0. For example,
     * "ab" with widths 5 and 6 and spacing 1 gives 12.
     */
    public final int measureAdvance(final char[] array, int pos) {
        int width = 0;
        while (pos < array.length) {
            final char c;
            final int advance;
            if ((c = array[pos++]) == ' ') {
                advance = this.spaceWidth;
            } else {
                if (c == '|') {
                    return width;
                }
                int glyph;
                if ((glyph = this.indexInCharMap(c)) < 0) {
                    glyph = 0;
                }
                advance = this.glyphWidths[glyph];
            }
            if (pos >= array.length) {
                width += advance;
                continue;
            }
            width += advance + this.letterSpacing;
        }
        return width;
    }

    /**
     * Only the text before the first '|' is measured.
     */
    public final int measureWidth(final String s) {
        return this.measureLine(s.toCharArray(), 0);
    }

    /**
     * Returns the ClassVerifier font height times the number of lines, which is the '|' count + 1.
     * An empty array still counts as one line.
     */
    public final int totalHeight(final char[] array) {
        int height = ClassVerifier.fontHeight(this.fontIndex);
        for (int i = 0; i < array.length; ++i) {
            if (array[i] == '|') {
                height += ClassVerifier.fontHeight(this.fontIndex);
            }
        }
        return height;
    }

    /**
     * Adds lineHeight per line plus a 1-pixel gap between lines: two '|' with lineHeight 10 give
     * 10 + 2 × 11 = 32.
     */
    public final int contentHeight(final char[] array) {
        int height = this.lineHeight;
        for (int i = 0; i < array.length; ++i) {
            if (array[i] == '|') {
                height += 1 + this.lineHeight;
            }
        }
        return height;
    }

    /**
     * Searches ClassVerifier.charSet for c, then for c in the other case, and returns -1 when
     * neither is present. measureLines calls it and discards the result.
     */
    public final int indexInFont(final char c) {
        final String s = new String(ClassVerifier.charSet);
        int index;
        if ((index = s.indexOf(c)) >= 0) {
            return index;
        }
        if (Character.isLowerCase(c)) {
            return s.indexOf(Character.toUpperCase(c));
        }
        if (Character.isUpperCase(c)) {
            return s.indexOf(Character.toLowerCase(c));
        }
        return index;
    }

    /**
     * Does the same lookup on charMap, so it needs the font-8 resource to have loaded.
     */
    public final int indexInCharMap(final char c) {
        int index;
        if ((index = charMap.indexOf(c)) >= 0) {
            return index;
        }
        if (Character.isLowerCase(c)) {
            return charMap.indexOf(Character.toUpperCase(c));
        }
        if (Character.isUpperCase(c)) {
            return charMap.indexOf(Character.toLowerCase(c));
        }
        return index;
    }
}
