import javax.microedition.lcdui.Graphics;

public final class GameScreen extends BaseCanvas implements ProbabilityTable, Updatable, SpriteData, OffsetTable, ThresholdTable, Updatable2 {

    private void addEntry(int x, int y, byte flagA, byte flagB, byte flagC, byte flagD,
                          byte flagE, byte flagF, short weight, int w, int h, int extra, byte flagG) {
        objects[entryCount][0] = (short) x;
        objects[entryCount][1] = (short) y;
        objects[entryCount][2] = 0;
        objects[entryCount][3] = flagA;
        objects[entryCount][4] = flagB;
        objects[entryCount][5] = flagC;
        objects[entryCount][6] = flagD;
        objects[entryCount][7] = flagE;
        objects[entryCount][8] = flagF;
        objects[entryCount][9] = weight;
        objects[entryCount][10] = (short) w;
        objects[entryCount][11] = (short) h;
        objects[entryCount][12] = (short) extra;
        objects[entryCount][13] = flagG;
        entryCount++;
    }

    /**
     * Appends a duplicate of row index at the end of the table. A row whose field 0 is -1 counts
     * as empty and is not copied, though activeIndex still rises to index. If the copied row is
     * headIndex, headIndex moves to the new copy.
     */
    private void copyEntry(int index) {
        if (activeIndex < index) {
            activeIndex = (short) index;
        }
        if (objects[index][0] != -1) {
            if (index == headIndex) {
                headIndex = entryCount;
            }
            addEntry(objects[index][0], objects[index][1], (byte) objects[index][3], (byte) objects[index][4],
                    (byte) objects[index][5], (byte) objects[index][6], (byte) objects[index][7],
                    (byte) objects[index][8], objects[index][9], objects[index][10],
                    objects[index][11], objects[index][12], (byte) objects[index][13]);
        }
    }

    /**
     * Breaks the text into lines no wider than maxWidth pixels and draws the visible window
     * starting at scrollPos. The lineCount it records is the last line index, not a count.
     */
    private void drawWrappedText(Graphics graphics, int textId, int maxWidth, int maxLines, int y, int color) {
        String text;
        if (mode == 50) {
            text = readString(textId);
        } else {
            text = readString(textId);
        }

        setFont(fonts);
        // maxLines becomes the last visible offset, and the inclusive loop below draws maxLines
        // lines.
        maxLines--;
        int m = 20;
        int nWords = -1;
        char[] chars = text.toCharArray();
        int length;
        // This sets a rough upper bound on the number of lines. For example, 140 chars at maxWidth
        // 100 gives 140*7/100+50 = 59 starts.
        int[] wordStarts = new int[(length = text.length()) * 7 / maxWidth + 50];
        int[] wordWidths = new int[wordStarts.length - 1];
        // Each entry is the index of the separator before a line. The -1 makes line 0 begin at
        // character 0 after the +1 in substring.
        wordStarts[0] = -1;
        int totalWidth = 0;

        if (color == -1) {
            // 20 and 17 are TOP|LEFT and TOP|HCENTER anchors, so a color of -1 means centred text
            // in color 64.
            m = 17;
            color = 64;
        }

        int wordWidth = 0;
        int charWidth;
        for (int i = 0; i < length; i++) {
            charWidth = getCharWidth(chars[i]);

            if (chars[i] != ' ' && chars[i] != '^') {
                wordWidth += charWidth;
            }

            // A space, a '^' line break or the end of the text closes a word
            if (i == length - 1 || chars[i] == ' ' || chars[i] == '^') {
                // Joining a word to the current line also costs the separator's width. If that
                // overflows, or this is the first word, a new line starts instead.
                if (nWords == -1 || wordWidths[nWords] + wordWidth + charWidth > maxWidth) {
                    nWords++;
                } else {
                    wordWidths[nWords] += charWidth;
                }

                wordWidths[nWords] += wordWidth;
                // At the last character the end is i+1 so that character is kept. Otherwise the
                // separator itself ends the line.
                wordStarts[nWords + 1] = (i == length - 1) ? i + 1 : i;
                wordWidth = 0;

                // A '^' closes the line and forces the next word onto a fresh one. It is then
                // blanked so the caller's string is unaffected.
                if (chars[i] == '^') {
                    chars[i] = ' ';
                    nWords++;
                }
            }
        }

        lineCount = nWords;
        StringBuffer strbuf = new StringBuffer(0);
        if (scrollPos < 0) {
            scrollPos = 0;
        }

        // Scroll is clamped to 0..nWords-maxLines, and to 0 when everything fits.
        if (nWords > maxLines) {
            if (scrollPos >= nWords - maxLines) {
                scrollPos = nWords - maxLines;
            }
        } else {
            scrollPos = 0;
        }


        for (int word = scrollPos; word <= scrollPos + maxLines; word++) {
            if (word < nWords + 1 && word > -1) {
                strbuf.setLength(0);
                strbuf.insert(0, text.substring(wordStarts[word] + 1, wordStarts[word + 1]));

                if (strbuf.length() > 0) {
                    // A single leading '~' and then a single leading '`' are stripped before
                    // drawing.
                    if (strbuf.charAt(0) == '~') {
                        strbuf = strbuf.deleteCharAt(0);
                    }
                    if (strbuf.charAt(0) == '`') {
                        strbuf = strbuf.deleteCharAt(0);
                    }

                    // In mode 5 the marker character is replaced by the application version
                    int versionIndex;
                    if (mode == 5 && (versionIndex = strbuf.toString().indexOf('µ')) > -1) {
                        strbuf = strbuf.deleteCharAt(versionIndex);
                        strbuf.append(midlet.getAppProperty("MIDlet-Version"));
                    }
                    // When globalOffset is 3, lines are spaced 2 pixels further apart.
                    if (globalOffset == 3) {
                        drawText(graphics, strbuf.toString(), color, y + (word - scrollPos) * (lineHeight + 2), m);
                    } else {
                        drawText(graphics, strbuf.toString(), color, y + (word - scrollPos) * lineHeight, m);
                    }
                }
            }
        }

        if (interactive) {
            if ((!paused && !dirty) || mode != 50) {
                // Arrows appear only when more lines exist below or above the window. In mode 50
                // they are hidden while paused or dirty.
                if (scrollPos < nWords - maxLines) {
                    drawArrow(graphics, 2, 64, 105);
                }

                if (scrollPos > 0) {
                    drawArrow(graphics, 0, 54, 105);
                }
            }
        }
    }

    /**
     * Same wrapping as drawWrappedText but without markers or arrows. With refresh false it reuses
     * currentText, which must already be set.
     */
    private void drawCurrentText(Graphics graphics, int textId, int textAreaX, int textAreaY, int y, int color, boolean refresh) {
        if (refresh) {
            currentText = readString(textId);
            if (textId == 601) {
                // Text 601 is followed by a second string chosen by delayTimer, starting at id
                // 355.
                currentText = readString(textId) + readString(355 + delayTimer);
            }
        }

        int m = 20;
        int nWords = -1;
        char[] text;
        int[] lineStarts;
        int[] lineWidths = new int[(lineStarts = new int[(text = currentText.toCharArray()).length * 7 / textAreaX + 50]).length - 1];
        lineStarts[0] = -1;
        int currentLineWidth = 0;
        textAreaY--;

        setFont(fonts);

        if (color == -1) {
            m = 17;
            color = 64;
        }

        int maxLineWidth = 0;
        int charWidth;
        for (int i = 0; i < text.length; i++) {
            charWidth = getCharWidth(text[i]);

            if (text[i] != ' ' && text[i] != '^') {
                maxLineWidth += charWidth;
            }

            if (i == text.length - 1 || text[i] == ' ' || text[i] == '^') {
                if (nWords == -1 || lineWidths[nWords] + maxLineWidth + charWidth > textAreaX) {
                    nWords++;
                } else {
                    lineWidths[nWords] += charWidth;
                }

                lineWidths[nWords] += maxLineWidth;
                lineStarts[nWords + 1] = (i == text.length - 1) ? i + 1 : i;
                maxLineWidth = 0;

                if (text[i] == '^') {
                    text[i] = ' ';
                    nWords++;
                }
            }
        }

        lineCount = nWords;

        StringBuffer currentLine = new StringBuffer(0);
        if (textScrollPos < 0) {
            textScrollPos = 0;
        }

        if (nWords > textAreaY) {
            if (textScrollPos >= nWords - textAreaY) {
                textScrollPos = nWords - textAreaY;
            }
        } else {
            textScrollPos = 0;
        }


        for (int word = textScrollPos; word <= textScrollPos + textAreaY; word++) {
            if (word < nWords + 1 && word > -1) {
                currentLine.setLength(0);
                currentLine.insert(0, currentText.substring(lineStarts[word] + 1, lineStarts[word + 1]));

                int remaining = currentLine.length();

                drawText(graphics, currentLine.toString(), color, y + (word - textScrollPos) * lineHeight, m);
            }
        }
    }

    // Sixteen slots, handed out and returned through a ring of free indices
    private void initSlots() {
        itemTable = null;
        freeList = null;
        int count = 16;
        itemTable = new int[count][15];
        freeList = new int[count];
        allocHead = 0;
        allocTail = 0;
        for (int i = 0; i < count; i++) {
            freeList[i] = i;
        }
        for (byte b = 0; b < count; b++) {
            itemTable[b][0] = 0;
        }
    }

    /**
     * Takes a free slot index from the ring. allocHead < allocTail+16 means at least one index is
     * waiting. The mask works only because the capacity is a power of two. When all 16 are taken,
     * the request is dropped silently.
     */
    private void fillSlot(int kind, int arg2, int arg3, int arg4, int arg5, int arg6, int arg7, int arg8, int arg9, int arg10, int arg11, int arg12, int arg13, int arg14, int arg15) {
        int cap = 16;
        if (allocHead < allocTail + cap) {
            int slot = freeList[allocHead & (cap - 1)];
            allocHead++;
            int[] slotData = itemTable[slot];
            slotData[0] = kind;
            slotData[1] = arg2;
            slotData[2] = arg3;
            slotData[3] = arg4;
            slotData[4] = arg5;
            slotData[5] = arg6;
            slotData[6] = arg7;
            slotData[7] = 0;
            slotData[10] = arg8;
            slotData[11] = arg9;
            slotData[8] = arg10;
            slotData[9] = arg11;
            slotData[7] = arg12;
            slotData[12] = arg13;
            slotData[13] = arg14;
            slotData[14] = arg15;
            // Kind 1 moves arg3 and arg4 into fields 1 and 6 and tags the slot with shakeX. Each
            // such slot bumps shakeX, so effect ids run 25, 26, and so on until resetSlots.
            if (kind == 1) {
                slotData[1] = arg3;
                slotData[6] = arg4;
                slotData[7] = shakeX;
                setAnimation(25 + shakeX++, 9217, 27 + SpriteData.frameBounds[facing][2]);
                return;
            }
            if (kind == 2) {
                // Kind 2 numbers its slots with dropCount the same way, with effect ids from 50.
                slotData[7] = dropCount;
                setAnimation(50 + dropCount++, 9217, 23 + SpriteData.frameBounds[facing][2]);
                return;
            }
            if (kind == 22) {
                pushQueue((byte) slot);
                // Positions are fixed point with 8 fraction bits; for example, 2560 >> 8 = 10. The
                // first qualifying kind 22 slot becomes the target only while currentAnim is 2 and
                // state is 0.
                if (!hasTarget2 && currentAnim == 2 && state == 0 && isAreaClear(arg3 >> 8, arg4 >> 8, 10, 10)) {
                    hasTarget2 = true;
                    currentTargetId = (byte) slot;
                    targetX = arg3 >> 8;
                    targetY = arg4 >> 8;
                    carrying = true;
                }
            }
        }
    }

    /**
     * Uses the same ring allocation as fillSlot. Fields not set here keep their values from the
     * slot's previous use.
     */
    public final void setSlotFields(int kind, int arg2, int arg3, int arg4, int arg5, int arg6) {
        int cap = 16;
        if (allocHead < allocTail + cap) {
            int slot = freeList[allocHead & (cap - 1)];
            allocHead++;
            int[] slotData = itemTable[slot];
            slotData[0] = kind;
            slotData[2] = arg2;
            slotData[3] = arg3;
            slotData[1] = arg4;
            slotData[9] = arg5;
            slotData[5] = arg6;
        }
    }

    private void setSlotPosition(int f0, int f1, int f2, int f3) {
        int cap = 16;
        if (allocHead < allocTail + cap) {
            int slot = freeList[allocHead & (cap - 1)];
            int[] slotData = itemTable[slot];
            allocHead++;
            slotData[0] = f0;
            slotData[2] = f1;
            slotData[3] = f2;
            slotData[1] = f3;
        }
    }


    /**
     * Marks the slot empty and queues its index for reuse at the tail of the ring.
     */
    private void releaseSlot(int slot) {
        itemTable[slot][0] = 0;
        freeList[allocTail++ & 15] = slot;
    }

    /**
     * Makes all 16 indices free again in order and restarts the effect counters. Any slot still in
     * use is discarded.
     */
    private void resetSlots() {
        allocHead = 0;
        allocTail = 0;
        int count = 16;
        for (int i = 0; i < count; i++) {
            freeList[i] = i;
            itemTable[i][0] = 0;
        }
        shakeX = 0;
        dropCount = 0;
    }

    private void pushQueue(byte slot) {
        queue[queueCount++] = slot;
    }
}
