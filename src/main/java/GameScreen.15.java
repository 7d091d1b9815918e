import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameScreen extends BaseCanvas implements ProbabilityTable, Updatable, SpriteData, OffsetTable, ThresholdTable, Updatable2 {






























































    /**
     * Draws one frame for the current mode. Some modes also advance state here (timers, intro
     * scroll, mode changes), so this must be called exactly once per frame. Anchors follow MIDP
     * Graphics: 17 is HCENTER|TOP, 20 is TOP|LEFT and 3 is HCENTER|VCENTER.
     */
    private void renderCurrentState() {
        switch (mode) {
            case -4:
                // animTimer3 counts frames in this mode. From 1 to 40 it draws the loading bar,
                // from 41 to 119 the splash, and at 120 it hands over to mode 0.
                animTimer3++;
                if (animTimer3 <= 40) {
                    if (image == null) {
                        // Loaded lazily on the first frame and kept until the swap at frame 40.
                        image = ResourceLoader.loadImage(1035);
                    }
                    graphics.drawImage(image, 64, 14, 17);
                    graphics.setColor(16777215);
                    // The bar sits 10px below the logo. The outline is 40px wide, so the fill
                    // width animTimer3 (1..40) never passes the frame.
                    graphics.drawRect(44, 14 + image.getHeight() + 10, 40, 8);
                    graphics.setColor(16711680);
                    graphics.fillRect(45, 14 + image.getHeight() + 11, animTimer3, 7);
                    // Loads one resource per frame, so the bar advances with the loading work.
                    loadStep = animTimer3;
                    loadStepResources();
                } else {
                    setFont(fonts);
                    graphics.drawImage(image, 64, 58, 3);
                    drawString(graphics, readString(638), 64, 10, 17);
                }
                if (animTimer3 == 40) {
                    // Swapped on the last loading frame, so frames 41+ draw the splash image
                    // instead of the logo.
                    image = ResourceLoader.loadImage(1032);
                }
                if (animTimer3 == 120) {
                    introPending = false;
                    // Centres the background horizontally on the 128px screen. For example, a
                    // width of 100 gives 64 - 50 = 14. backgroundImage must already be loaded at
                    // this point.
                    panelX = 64 - (backgroundImage.getWidth() >> 1);
                    panelY = 0;
                    // Starting x for the intro text, which case 0 decreases by 5 every frame so
                    // the lines scroll leftwards.
                    animTimer3 = 275;
                    mode = 0;
                    return;
                }
                return;
            case -3:
            case 127:
                drawItemList(graphics);
                return;
            case -2:
            case 5:
            case 6:
            case 7:
            case 8:
            case 9:
            case 10:
            case 57:
            case 59:
            case 70:
            case 80:
            case 85:
            case 86:
            case 93:
            case 100:
            case 112:
            case 114:
            case 116:
            case 118:
            case 119:
            case 123:
                // Reset every frame, so any colour set elsewhere only lasts for that frame.
                hintColor = 7;
                // A headerTextId of -1 means no header is drawn.
                if (headerTextId != -1) {
                    setFont(fonts);
                    // For these language and screen combinations the header is too wide for one
                    // row. It is split at a fixed character index (15 or 19) and the rest goes on
                    // a second row 10px lower. The loaded text must be at least that long, or
                    // substring throws.
                    if (globalOffset != 3 || mode != 119 || headerTextId != 9) {
                        if (globalOffset != 4 || mode != 119 || headerTextId != 9) {
                            drawString(graphics, readString(headerTextId), 64, 5, 17);
                        } else {
                            drawString(graphics, readString(headerTextId).substring(0, 19), 64, 5, 17);
                            drawString(graphics, readString(headerTextId).substring(19), 64, 15, 17);
                        }
                    } else {
                        drawString(graphics, readString(headerTextId).substring(0, 15), 64, 5, 17);
                        drawString(graphics, readString(headerTextId).substring(15), 64, 15, 17);
                    }
                }
                // Every branch uses y = 96 except globalOffset 1 on mode -2, which uses 103.
                if (globalOffset != 1 || mode != 100) {
                    if (globalOffset != 4 || mode != 112) {
                        if (globalOffset != 1 || mode != -2) {
                            drawWrappedText(graphics, firstKey, 96, hintColor, hintX, -1);
                            return;
                        } else {
                            drawWrappedText(graphics, firstKey, 103, hintColor, hintX, -1);
                            return;
                        }
                    } else {
                        drawWrappedText(graphics, firstKey, 96, hintColor, hintX, -1);
                        return;
                    }
                } else {
                    drawWrappedText(graphics, firstKey, 96, hintColor, hintX, -1);
                    return;
                }
            case -1:
                graphics.drawImage(backgroundImage, panelX, panelY, 20);
                setFont(fonts);
                drawString(graphics, readString(50), 64, 73, 17);
                return;
            case 0:
                // Lazily loaded here if the intro in case -4 has not loaded it already.
                if (backgroundImage == null) {
                    backgroundImage = ResourceLoader.loadImage(1036);
                }
                graphics.drawImage(backgroundImage, panelX, panelY, 20);
                if (introPending) {
                    graphics.setColor(16777164);
                    setFont(fonts);
                    // intro lines scroll in from the right until they reach the centre
                    for (short row = firstItem; row <= rightKey; row++) {
                        drawString(graphics, readString(row), animTimer3, hintX + ((row - firstItem) * 10), 17);
                    }
                    // Moves the text 5px left per frame. The intro only ends when animTimer3
                    // equals exactly 64.
                    animTimer3 -= 5;
                    if (animTimer3 == 64) {
                        introPending = false;
                        return;
                    }
                    return;
                }
                drawItemList(graphics);
                return;
            case 3:
            case 54:
                setFont(fonts);
                drawString(graphics, readString(headerTextId), 64, 5, 17);
                drawSaveList(graphics);
                return;
            case 4:
            case 51:
            case 55:
            case 107:
                if (headerTextId != -1) {
                    setFont(fonts);
                    drawString(graphics, readString(headerTextId), 64, 5, 17);
                }
                drawItemList(graphics);
                return;
            case 49:
                setFont(fonts);
                graphics.setColor(9317398);
                // Fills the play area (128 x 116) so the message box hides the scene behind it.
                graphics.fillRect(0, 0, 128, 116);
                // With globalOffset 3, all three lines move 20px higher, and the wrapped text also
                // uses a different colour and an x 20px further left.
                if (globalOffset != 3) {
                    drawString(graphics, readString(88), 64, 43, 17);
                } else {
                    drawString(graphics, readString(88), 64, 23, 17);
                }
                if (globalOffset != 3) {
                    drawString(graphics, readString(headerTextId), 64, 58, 17);
                } else {
                    drawString(graphics, readString(headerTextId), 64, 38, 17);
                }
                if (globalOffset != 3) {
                    drawWrappedText(graphics, firstKey, 88, 4, hintX, -1);
                    return;
                } else {
                    drawWrappedText(graphics, firstKey, 88, 7, hintX - 20, -1);
                    return;
                }
            case 53:
                setFont(fonts);
                drawString(graphics, readString(headerTextId), 64, 5, 17);
                drawSaveList(graphics);
                return;
            case 62:
                // Options 0..2 are spaced 20px apart, and only those whose flag is set are drawn.
                // The sprite frame index equals the option number.
                for (byte option = 0; option <= 2; option = (byte) (option + 1)) {
                    if (flags[option]) {
                        drawFrame(graphics, frames[15], 10240, 0 + (option - 0), 10, 20 + ((option - 0) * 20), 0);
                        // currentAnim holds the highlighted option here, not an animation id.
                        if (option == currentAnim) {
                            graphics.setColor(14069323);
                            graphics.drawRect(30, 22 + ((option - 0) * 20), 60, 15);
                        }
                        drawString(graphics, readString(425 + (option - 0)), 35, 25 + ((option - 0) * 20), 20);
                    }
                }
                return;
            case 63:
                // Options 3..7 are spaced 29px apart. Their descriptions are text ids 323 to 327,
                // wrapped across the full 128px width.
                for (byte option = 3; option <= 7; option = (byte) (option + 1)) {
                    if (flags[option]) {
                        drawFrame(graphics, frames[15], 10240, 3 + (option - 3), 58, 20 + ((option - 3) * 29) - 10 - 10, 0);
                        if (option == currentAnim) {
                            graphics.setColor(14069323);
                            graphics.drawRect(1, 22 + ((option - 3) * 29) - 10 + 2, 125, 13);
                        }
                        drawWrappedText(graphics, 323 + (option - 3), 128, 2, 25 + ((option - 3) * 29) - 10, -1);
                    }
                }
                return;
            case 73:
                // A lastItem of -1 means the list is empty, so text 0 is shown as a placeholder.
                if (rightKey == -1) {
                    drawString(graphics, readString(0), 64, 100, 17);
                }
                drawTextList(165);
                graphics.setColor(16777164);
                setFont(fonts);
                drawString(graphics, readString(headerTextId), 64, 5, 17);
                drawString(graphics, readString(351) + coins, 25, 50, 20);
                // dialogTimer counts down one per frame while the message overlay is shown on top
                // of the list. When it reaches 0 the overlay disappears.
                if (dialogTimer > 0) {
                    dialogTimer--;
                    graphics.setColor(0);
                    graphics.fillRect(0, 38, 128, 40);
                    drawString(graphics, readString(dialogId2), 64, 58, 17);
                    graphics.setColor(0, 255, 0);
                    graphics.drawRect(0, 38, 127, 40);
                    return;
                }
                return;
            case 74:
                drawTextList(1);
                setFont(fonts);
                drawString(graphics, readString(headerTextId), 64, 5, 17);
                drawString(graphics, readString(352) + gold, 90, 20, 20);
                if (dialogTimer > 0) {
                    dialogTimer--;
                    graphics.setColor(0);
                    graphics.fillRect(0, 38, 128, 40);
                    drawString(graphics, readString(dialogId2), 64, 58, 17);
                    graphics.setColor(0, 255, 0);
                    graphics.drawRect(0, 38, 127, 40);
                    return;
                }
                return;
            case 77:
                drawNameEntry(graphics);
                return;
            case 88:
                setFont(fonts);
                drawInfoScreen();
                drawWrappedText(graphics, 351, 98, hintColor, 65, 75);
                drawString(graphics, new StringBuffer().append((int) coins).toString(), 64, 65, 20);
                drawWrappedText(graphics, 354, 98, 1, hintX, 75);
                drawString(graphics, new StringBuffer().append((int) cash).toString(), 170, hintX, 20);
                if (dialogTimer > 0) {
                    dialogTimer--;
                    graphics.setColor(0);
                    graphics.fillRect(0, 38, 128, 40);
                    drawString(graphics, readString(dialogId2), 64, 58, 17);
                    graphics.setColor(0, 255, 0);
                    graphics.drawRect(0, 38, 127, 40);
                    return;
                }
                return;
            case 89:
                setFont(fonts);
                drawInfoScreen();
                // headerTextId is 1-based, so statIndex 0 shows attackCount, 1 shows charges and 3
                // shows badges.
                int statIndex = headerTextId - 1;
                switch (statIndex) {
                    case 0:
                        drawString(graphics, new StringBuffer().append((int) attackCount).append("/9").toString(), 90, 11, 20);
                        break;
                    case 1:
                        drawString(graphics, new StringBuffer().append((int) charges).append("/9").toString(), 90, 11, 20);
                        break;
                    case 3:
                        drawString(graphics, new StringBuffer().append((int) badges).append("/5").toString(), 90, 11, 20);
                        break;
                    case 7:
                    case 8:
                    case 9:
                    case 10:
                    case 11:
                    case 12:
                    case 13:
                    case 14:
                    case 15:
                    case 16:
                        // Stat indices 7..16 map to skillLevels[4..13] and to levelCosts rows
                        // 0..9. For example, statIndex 9 reads skillLevels[6] and
                        // levelCosts[2][1].
                        int slotOffset = slot - 7;
                        byte bonus = 0;
                        // The equipped skill adds the current ammo count to the level shown.
                        if (activeSkill == 4 + slotOffset) {
                            bonus = ammo;
                        }
                        // A level of -1 means the skill is not owned. It is shown as 0 of the cap,
                        // without any bonus.
                        if (skillLevels[4 + (statIndex - 7)] != -1) {
                            drawString(graphics, new StringBuffer().append(skillLevels[4 + (statIndex - 7)] + bonus).append("/").append(Updatable2.ammoLimits[statIndex - 7][1]).toString(), 90, 11, 20);
                            break;
                        } else {
                            drawString(graphics, new StringBuffer("0/").append(Updatable2.ammoLimits[statIndex - 7][1]).toString(), 90, 11, 20);
                            break;
                        }
                    default:
                        break;
                }
                drawString(graphics, readString(352), 5, 11, 20);
                drawString(graphics, new StringBuffer().append((int) gold).toString(), 35, 11, 20);
                drawString(graphics, readString(353), 5, 20, 20);
                drawString(graphics, new StringBuffer().append((int) cash).toString(), 45, 20, 20);
                if (dialogTimer > 0) {
                    dialogTimer--;
                    graphics.setColor(0);
                    graphics.fillRect(0, 38, 128, 40);
                    drawCurrentText(graphics, dialogId2, 98, 3, 43, 17, true);
                    graphics.setColor(0, 255, 0);
                    graphics.drawRect(0, 38, 127, 40);
                    return;
                }
                return;
            case 92:
                // Moves the sprite up 1px every frame.
                bounceY--;
                drawFrame(graphics, frames[0], 3072, 18, 54, bounceY - 5, 0);
                getFrameMetrics(frames[0], 3072, animFrame2, animFrame, bounds);
                drawMessage(4, 8);
                // While paused the sprite keeps rising. Once unpaused, the stage is built and play
                // resumes in mode 50 on the same frame.
                if (paused) {
                    return;
                }
                facing = (byte) 1;
                // Initialisation runs before the reset. The speed is then taken from the home
                // position, and the camera is clamped last so that it uses that position.
                applyPose();
                resetState();
                curSpeedX = homeX;
                curSpeedY = homeY;
                clampCamera();
                stopSound();
                mode = (byte) 50;
                return;
            case 94:
                return;
            case 97:
                drawInfoScreen();
                return;
            case 102:
                return;
            case 104:
                return;
            case 110:
                return;
            case 117:
                graphics.setColor(16777164);
                drawString(graphics, readString(headerTextId), 64, 5, 17);
                // With globalOffset 3 the HP label is split at character 15 onto the row above.
                // With globalOffset 1 or 4 the MP label is split at 21 or 17 onto the row below.
                // The texts must be at least that long.
                if (globalOffset != 3) {
                    drawString(graphics, new StringBuffer(String.valueOf(readString(608))).append(" : ").append((int) actionsCount).append("/").append((int) maxHp).toString(), 66, 48, 17);
                } else {
                    drawString(graphics, readString(608).substring(0, 15), 66, 38, 17);
                    drawString(graphics, new StringBuffer(String.valueOf(readString(608).substring(15))).append(" : ").append((int) actionsCount).append("/").append((int) maxHp).toString(), 66, 48, 17);
                }
                if (globalOffset != 1) {
                    if (globalOffset != 4) {
                        drawString(graphics, new StringBuffer(String.valueOf(readString(609))).append(" : ").append((int) currentMp).append("/").append(baseMp + bonusMp).toString(), 66, 68, 17);
                        return;
                    } else {
                        drawString(graphics, readString(609).substring(0, 17), 66, 68, 17);
                        drawString(graphics, new StringBuffer(String.valueOf(readString(609).substring(17))).append(" : ").append((int) currentMp).append("/").append(baseMp + bonusMp).toString(), 66, 78, 17);
                        return;
                    }
                } else {
                    drawString(graphics, readString(609).substring(0, 21), 66, 68, 17);
                    drawString(graphics, new StringBuffer(String.valueOf(readString(609).substring(21))).append(" : ").append((int) currentMp).append("/").append(baseMp + bonusMp).toString(), 66, 78, 17);
                    return;
                }
            case 126:
                setFont(fonts);
                drawString(graphics, readString(headerTextId), 64, 20, 17);
                // A hintText of -1 means only the header is shown.
                if (firstKey != -1) {
                    setFont(fonts);
                    drawWrappedText(graphics, firstKey, 100, 4, 58, -1);
                    return;
                }
                return;
            default:
                return;
        }
    }

    /**
     * Draws rows firstItem..lastItem at 10px spacing from hintX, with a highlight box on the row
     * equal to cursor.
     */
    private void drawItemList(Graphics graphics) {
        setFont(fonts);
        for (short row = firstItem; row <= rightKey; row++) {
            // Unless skipHidden is set, rows 628 and 54 are never drawn. The rows just after them
            // are shifted up 10px so the list has no gap.
            if (!skipHidden && (row == 628 || row == 54)) {
                row++;
            }
            if (!skipHidden && ((row >= 628 && row <= 632) || (row >= 54 && row <= 58))) {
                rowOffset = -10;
            } else {
                rowOffset = 0;
            }
            // In modes -3 and 127 the rows come from menuTexts[choiceA] and start at 669, so row
            // 669 maps to index 0.
            String text = (mode == -3 || mode == 127) ? languageNames[globalOffset][row - 669] : readString(row);
            if (row == menuItem) {
                graphics.setColor(14069323);
                graphics.drawRect(1, hintX + rowOffset + ((row - firstItem) * 10) - 1, 125, 10);
            }
            if (row == 60) {
                // Row 60 shows quantity as a stepper. Both arrows appear for values 2..99, only
                // "<" at 100 and only ">" at 1. Other values show no number.
                if (volume > 1 && volume < 100) {
                    text = new StringBuffer(String.valueOf(text)).append(" < ").append(volume).append(" >").toString();
                } else if (volume == 100) {
                    text = new StringBuffer(String.valueOf(text)).append(" < ").append(volume).toString();
                } else if (volume == 1) {
                    text = new StringBuffer(String.valueOf(text)).append(" ").append(volume).append(" >").toString();
                }
            }
            // These rows append a difficulty name, text 77 plus the index. They are drawn without
            // rowOffset.
            if (row == 61 || row == 675) {
                drawString(graphics, new StringBuffer(String.valueOf(readString(row))).append(" ").append(readString(77 + soundOff)).toString(), 64, hintX + ((row - firstItem) * 10), 17);
            } else if (row == 62 || row == 676) {
                drawString(graphics, new StringBuffer(String.valueOf(readString(row))).append(readString(77 + difficulty3)).toString(), 64, hintX + ((row - firstItem) * 10), 17);
            } else {
                drawString(graphics, text, 64, hintX + rowOffset + ((row - firstItem) * 10), 17);
            }
        }
    }

    /**
     * Draws visibleCount + 1 rows, because the bound is inclusive. indexMap must cover firstItem +
     * visibleCount, and each entry is added to base to give a text id.
     */
    private void drawTextList(int base) {
        setFont(fonts);
        if (globalOffset != 4) {
            for (short row = firstItem; row <= firstItem + visibleCount; row++) {
                String text = readString(base + indexMap[row]);
                if (row == menuItem) {
                    graphics.setColor(14069323);
                    graphics.drawRect(1, hintX + 10 + ((row - firstItem) * 10) - 1, 125, 10);
                }
                drawString(graphics, text, 3, hintX + 10 + ((row - firstItem) * 10), 20);
            }
        } else {
            readString(10).length();
            // In this language the rows are 16px apart, so one entry can take two lines.
            for (short row = firstItem; row <= firstItem + visibleCount; row++) {
                String text = readString(base + indexMap[row]);
                // this entry is too long for one row, so it takes two lines
                if (row == menuItem) {
                    if (text.equals("Munici\u00f3n antipersonal de pistola")) {
                        graphics.setColor(14069323);
                        graphics.drawRect(1, hintX + 10 + ((row - firstItem) * 16) - 1, 125, 15);
                    } else {
                        graphics.setColor(14069323);
                        graphics.drawRect(1, hintX + 10 + ((row - firstItem) * 16) - 1, 125, 10);
                    }
                }
                if (text.equals("Munici\u00f3n antipersonal de pistola")) {
                    drawString(graphics, "Munici\u00f3n antipersonal de", 3, hintX + 10 + ((row - firstItem) * 16) - 2, 20);
                    drawString(graphics, "pistola", 55, hintX + 10 + 5 + ((row - firstItem) * 16), 20);
                } else {
                    drawString(graphics, text, 3, hintX + 10 + ((row - firstItem) * 16), 20);
                }
            }
        }
        // Draws a down arrow while more rows follow the cursor, and an up arrow once the cursor
        // has left row 0.
        if (menuItem < rightKey) {
            drawArrow(graphics, 2, 57, 109);
        }
        if (menuItem > 0) {
            drawArrow(graphics, 0, 57, hintX);
        }
    }
}
