import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameScreen extends BaseCanvas implements ProbabilityTable, Updatable, SpriteData, OffsetTable, ThresholdTable, Updatable2 {








    /**
     * Rebuilds every soft-key, header, list-range and scroll field for the screen in mode. The
     * defaults set first apply to any mode the switch does not name, so a case only overrides what
     * differs. The final updateLayout call sees the finished values.
     */
    private void resetLayout() {
        attackMode = 1;
        hintX = 0;
        firstKey = 0;
        headerTextId = -1;
        hintText = -1;
        lastKey = -1;
        hintColor = 7;
        visibleCount = 5;
        firstItem = 0;
        rightKey = 0;
        offset = 0;
        waitForKeyRelease = true;
        cash = 0;
        // j counts the entries written into indexMap by the list-building cases. It starts at 0
        // for every rebuild.
        byte j = 0;



        switch (mode) {
            case 127: {
                firstItem = 669;
                rightKey = 673;
                hintX = 20;
                hintText = 39;
                lastKey = 40;
                autoScroll = false;
                // For mode 127 the list starts at 669 shifted by the static globalOffset, so the
                // shift carries over between screens. autoScroll is false here, so this value
                // survives the leftKey reset at the end.
                menuItem = (short) (669 + globalOffset);
                offset = (short) (669 + globalOffset);
                break;
            }

            case -3: {
                firstItem = 669;
                rightKey = 673;
                hintX = 20;
                hintText = 39;
                break;
            }

            case -2: {
                hintText = 37;
                lastKey = 38;
                firstKey = 36;
                hintX = 58;
                break;
            }

            case -1: {
                // The menu is opened only when difficultyIndex is 0. The icon strip is centred on
                // x = 64, so an icon sheet 40 pixels wide gives oX = 44.
                if (soundOff == 0) {
                    playSound(0);
                }
                scrollY = 0;
                panelX = 64 - (backgroundImage.getWidth() >> 1);
                panelY = 29;
                attackMode = 3;
                break;
            }

            case 0: {
                if (flagA) {
                    firstItem = 51;
                } else {
                    firstItem = 52;
                }
                rightKey = 58;
                hintX = 26;
                hintText = 39;
                // scrollY is set to 178 only on the first entry while introPending is true. Later
                // entries keep the current scroll position.
                if (introPending) {
                    scrollY = 178;
                }
                attackMode = 0;
                break;
            }

            case 3:
            case 54: {
                pending = false;
                hintX = 30;
                hintText = 39;
                lastKey = 40;
                firstItem = 0;
                rightKey = 0;
                errorCode = 0;
                headerTextId = 53;
                break;
            }

            case 4: {
                firstItem = 675;
                rightKey = 680;
                hintX = 30;
                hintText = 39;
                lastKey = 41;
                headerTextId = 55;
                break;
            }

            case 5: {
                lastKey = 41;
                firstKey = 81;
                hintX = 30;
                hintColor = 6;
                headerTextId = 56;
                break;
            }

            case 6: {
                lastKey = 41;
                firstKey = 82;
                hintX = 30;
                hintColor = 6;
                headerTextId = 57;
                break;
            }

            case 7: {
                hintText = 37;
                lastKey = 38;
                hintX = 58;
                firstKey = 79;
                break;
            }

            case 8:
            case 86: {
                hintX = 30;
                hintText = -1;
                lastKey = 40;
                firstKey = 84;
                headerTextId = 63;
                hintColor = 6;
                break;
            }

            case 9:
            case 59: {
                hintText = 37;
                lastKey = 38;
                firstKey = 85;
                hintX = 58;
                break;
            }

            case 10:
            case 80: {
                hintX = 30;
                hintText = -1;
                lastKey = 40;
                firstKey = 83;
                offset = 0;
                headerTextId = 65;
                hintColor = 6;
                break;
            }

            case 45: {
                hintText = 39;
                firstItem = 120;
                rightKey = 120;
                hintX = 20;
                break;
            }

            case 49: {
                attackMode = 3;
                // currentLevelCode2 starts at 1, so level 1 maps to header 120 and level n to 120
                // + n - 1.
                headerTextId = (short) (120 + (stage - 1));
                // The body text is one of the ids from 513 upward. The exact count depends on
                // randomRange's bounds.
                firstKey = (short) (513 + randomRange(0, 3));
                hintX = 73;
                break;
            }

            case 50: {
                dialog.setViewport(0, 0);
                hintText = 42;
                attackMode = 3;
                counter1 = 0;
                offset = 0;
                counter2 = 0;
                break;
            }

            case 51: {
                clearEvents();
                firstItem = 69;
                rightKey = 74;
                hintX = 20;
                hintText = 39;
                attackMode = 4;
                break;
            }

            case 53: {
                hintX = 30;
                hintText = 39;
                lastKey = 40;
                firstItem = 0;
                rightKey = 0;
                headerTextId = 70;
                break;
            }

            case 55: {
                firstItem = 61;
                rightKey = 65;
                hintX = 30;
                hintText = 39;
                lastKey = 40;
                headerTextId = 72;
                break;
            }

            case 57: {
                hintText = 37;
                lastKey = 38;
                hintX = 58;
                firstKey = 80;
                break;
            }

            case 62:
            case 63: {
                hintText = -1;
                clearEvents();
                break;
            }

            case 70: {
                hintText = 37;
                lastKey = 38;
                hintX = 58;
                firstKey = 129;
                break;
            }

            // indexMap gets one byte per event flag, 17 in all. Only indices 0, 1 and 6 can be
            // listed, and then only while their flag is unset. j ends as the number listed, so
            // rightKey = j - 1 is the last valid row. It is -1 when nothing qualifies.
            case 73: {
                indexMap = null;
                indexMap = new byte[17];

                int skip[] = new int[3];
                skip[1] = 1;
                skip[2] = 6;

                final int[] copy = skip;
                
                // collect the unset flags among indices 0, 1 and 6
                for(byte i = 0; i < 17; i++) {
                    if(!eventFlags[i]) {
                        for(int z=0; z<copy.length; z++) {
                            if(copy[z]==i) {
                                indexMap[j++] = i;
                                break;
                            }
                        }
                    }
                }
                firstItem = 0;
                rightKey = (short) (j - 1);
                hintX = 40;
                lastKey = 40;
                visibleCount = 7;
                // The visible window is capped by rightKey, and a shrunk window also turns off
                // waitForKeyRelease. With 2 entries, rightKey is 1 and visibleCount becomes 1.
                if (visibleCount > rightKey) {
                    visibleCount = (byte) rightKey;
                    waitForKeyRelease = false;
                }
                // The select label appears only when at least one entry exists.
                if (rightKey != -1) {
                    hintText = 39;
                }
                attackMode = 2;
                headerTextId = 420;
                // When returning with a remembered slot, the cursor is restored. The window's
                // first row is moved so the cursor stays in view. With slot 9 and a window of 7,
                // leftKey becomes 2. autoScroll is cleared so the end of the method keeps this
                // position.
                if (slot != -1) {
                    menuItem = slot;
                    if (menuItem - visibleCount > 0) {
                        firstItem = (short) (menuItem - visibleCount);
                    }
                    autoScroll = false;
                }
                break;
            }

            case 74: {
                indexMap = null;
                jumpTimer = 0;
                // Column 6 of the current level's row holding -100 selects column 1 of
                // fntDataTable when prices are read in mode 89. Otherwise column 0 is used.
                // levelIndex must not be -1 here.
                if (objects[nearbyIndex][6] == -100) {
                    jumpTimer = 1;
                }
                indexMap = new byte[15];
                firstItem = 0;
                rightKey = 11;
                hintX = 20;
                hintText = 39;
                lastKey = 40;
                visibleCount = 3;
                // Item 3 is left out of the 15-entry list, so list positions above 2 are one less
                // than item numbers. The loop runs i up to 15 and writes indices 0..14.
                for(byte i = 0; i < 16; i++) {
                    if(i != 3) {
                        indexMap[j++] = i;
                    }
                }
                attackMode = 2;
                headerTextId = 422;
                if (slot != -1) {
                    // The stored slot is an item number, so it is converted back to a list
                    // position by undoing the skip of item 3.
                    if (slot > 2) {
                        slot--;
                    }
                    menuItem = slot;
                    if (menuItem - visibleCount > 0) {
                        firstItem = (short) (menuItem - visibleCount);
                    }
                    autoScroll = false;
                }
                break;
            }
            case 77:
            {
                hintX = 58;
                hintText = 44;
                cursor = 0;
                nameBuffer = null;
                // Seven placeholder characters mark the code-entry field. cursor indexes into it
                // and is reset with it.
                nameBuffer = new StringBuffer("-------");
                errorCode = 0;
                keyRepeat = 20;
                lastKeyType = -1;
                letterIndex = 0;
                cursor = 0;
                break;
            }
            case 85:
            case 93: {
                hintText = 37;
                lastKey = 38;
                hintX = 58;
                firstKey = 343;
                break;
            }
            case 88:
            {
                hintX = 15;
                hintText = 48;
                lastKey = 40;
                attackMode = 2;
                // Header, body and price all come from the event index behind the selected row,
                // not from the row position itself. The header is at 165 + index and the body at
                // 182 + index.
                headerTextId = (short) (indexMap[menuItem] + 165);
                firstKey = (short) (indexMap[menuItem] + 182);
                cash = (short) ThresholdTable.thresholds[indexMap[menuItem]];
                // slot keeps the list row, so mode 73 can restore the cursor afterwards.
                slot = menuItem;
                break;
            }
            case 89:
            {
                hintX = 15;
                hintText = 48;
                lastKey = 40;
                attackMode = 2;
                attackMode = 2;
                byte s2 = 0;
                // index 3 is skipped in the list
                if (menuItem > 2) {
                    s2 = 1;
                }
                headerTextId = (short) (menuItem + s2 + 1);
                firstKey = (short) (menuItem + s2 + 19);
                cash = (short) Updatable.priceTable[menuItem + s2][jumpTimer];
                // Unlike mode 88, slot here holds the item number, which mode 74 converts back.
                slot = (short) (menuItem + s2);
                break;
            }
            case 92:
                clearEvents();
                addItem((short) 8);
                stage = 1;
                running = false;
                paused = true;
                pausedTimer = 2;
                attackMode = 3;
                scrollTarget = 196;
                waitForKeyRelease = false;
                break;
            case 94:
                counter2 = 0;
                paused = true;
                pausedTimer = 2;
                attackMode = 3;
                waitForKeyRelease = false;
                state = (byte) 255;
                addItem((short) 3);
                lastKey = 45;
                break;
            case 97:
                // The purchase reads the row saved in slot. The header is at 165 + index and the
                // confirmation body at 199 + index.
                menuItem = slot;
                hintText = 47;
                headerTextId = (short) (indexMap[menuItem] + 165);
                firstKey = (short) (indexMap[menuItem] + 199);
                attackMode = 2;
                hintX = 15;
                // The flag is set and the cost subtracted before indexMap is rebuilt. After this,
                // indexMap[currentItem] no longer refers to the bought event.
                eventFlags[indexMap[menuItem]] = true;
                coins -= ThresholdTable.thresholds[indexMap[menuItem]];
                boostCap(indexMap[menuItem]);
                byte i = 0;
                j = 0;

                // indexMap is rebuilt over all 17 flags, keeping only the unset ones. Unlike mode
                // 73, this pass does not limit it to indices 0, 1 and 6. j ends as the count of
                // unset flags.
                for(i = 0; i < 17; i++) {
                    if(!eventFlags[i]) {
                        indexMap[j++] = i;
                    }
                }
                break;
            case 100:
                hintX = 8;
                firstKey = 428;
                hintText = 47;
                break;
            case 101:
                clearEvents();
                break;
            case 102:
                lastKey = 45;
                attackMode = 3;
                paused = true;
                pausedTimer = 2;
                waitForKeyRelease = false;
                counter2 = 0;
                counter1 = 0;
                break;
            case 104:
                lastKey = 45;
                clearEvents();
                attackMode = 3;
                paused = true;
                pausedTimer = 2;
                waitForKeyRelease = false;
                counter2 = 0;
                state = (byte) 255;
                dialogId = 5;
                scrollY = 0;
                break;
            case 107:
                firstItem = 120;
                rightKey = 123;
                hintX = 28;
                hintText = 39;
                lastKey = 40;
                break;
            case 112:
                // Header and body ids are both offset by levelOffset, at 420 + n and 603 + n.
                headerTextId = (short) (420 + levelOffset);
                firstKey = (short) (603 + levelOffset);
                hintX = 30;
                hintText = 47;
                hintColor = 10;
                break;

            case 114:
            case 116: {
                hintText = 37;
                lastKey = 38;
                firstKey = 86;
                hintX = 58;
                break;
            }
            case 117: {
                // The dialog is closed before the reference is dropped. Later code must not use
                // dialogDisplay until it is assigned again.
                if (dialog != null) {
                    dialog.configure(0, false);
                }
                dialog = null;
                hintX = 58;
                firstKey = 428;
                hintText = 47;
                headerTextId = 607;
                break;
            }
            case 118: {
                attackMode = 5;
                hintX = 38;
                firstKey = 612;
                hintText = 47;
                break;
            }
            case 119: {
                headerTextId = baseX;
                firstKey = (short) levelOffset;
                hintX = 30;
                hintText = 47;
                hintColor = 6;
                break;
            }
            case 123: {
                hintX = 70;
                lastKey = 41;
                headerTextId = 625;
                firstKey = 634;
                break;
            }
            case 126: {
                hintText = 37;
                lastKey = 38;
                hintX = 30;
                headerTextId = 54;
                firstKey = 681;
                break;

            }
        }

        // List screens that keep autoScroll start with the cursor on the first visible row.
        if (autoScroll) {
            menuItem = firstItem;
        }

        this.updateLayout();
    }

    // Cursor placement for the next screen starts fresh; text pages start at their top line.
    private void updateLayout() {
        autoScroll = true;
        scrollPos = 0;
    }

    /**
     * Draws the left (select) and right (back) soft-key labels at y = 106. The left label is
     * anchored at x = 5 and the right one at x = 123. A label id of -1 hides that key.
     */
    private void drawSoftKeys(Graphics g) {
        this.setFont(fonts);

        // screens -3 and 127 use the fixed localized labels instead of text ids
        if (mode == -3) {
            // Mode -3 draws only the select label and never a back label.
            if (hintText != -1) {
                this.drawText(g, selectTexts[globalOffset], 5, 106, 20);
                return;
            }
        } else if (mode == 127) {
            if (hintText != -1) {
                // choiceB and backIndex pick the language of the fixed labels. Each must stay
                // within 0..4, the size of the label arrays.
                this.drawText(g, selectTexts[globalOffset], 5, 106, 20);
            }
            if (lastKey != -1) {
                this.drawText(g, backTexts[globalOffset], 123, 106, 24);
            }
            return;
        } else {
            if (hintText != -1) {
                this.drawText(g, readString(hintText), 5, 106, 20);
            }
            if (lastKey != -1) {
                this.drawText(g, readString(lastKey), 123, 106, 24);
            }
        }
    }

}
