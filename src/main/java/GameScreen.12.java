import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import javax.microedition.lcdui.Graphics;
import javax.microedition.rms.RecordStore;

public final class GameScreen extends BaseCanvas implements ProbabilityTable, Updatable, SpriteData, OffsetTable, ThresholdTable, Updatable2 {
    
    // Keeps the 128x116 view inside the limits of the current scroll direction.
    private void clampCamera() {
        clipLeft = 0;
        clipTop = 0;
        // Positions are stored with 8 fractional bits, so shifting right by 8 gives whole pixels
        // before the speed offset is taken off.
        camX = (playerX >> 8) - curSpeedX;
        camY = (playerY >> 8) - curSpeedY;
        // Local copies let one case pull the right or bottom edge in for this frame only; the
        // fields keep their full map limits.
        int clipBottom = this.clipBottom;
        int clipRight = this.clipRight;
        switch (direction) {
            case 0:
                // The second test rectangle sits 150 pixels below the limit, so the left clamp
                // also applies when the view overlaps that lower band.
                if ((rectsOverlap(limitX, limitY, camX, camY, 128, 116)
                        || rectsOverlap(limitX, limitY + 150, camX, camY, 128, 116))
                        && camX < limitX) {
                    clipLeft = limitX;
                }
                break;
            case 1:
                if ((rectsOverlap(limitX, limitY, camX, camY, 128, 116)
                        || rectsOverlap(limitX + 150, limitY, camX, camY, 128, 116))
                        && camY < limitY) {
                    clipTop = limitY;
                }
                break;
            case 3:
                if ((rectsOverlap(limitX, limitY, camX, camY, 128, 116)
                        || rectsOverlap(limitX, limitY + 150, camX, camY, 128, 116)) && limitX > camX && limitX < camX + 128) {
                    clipRight = limitX;
                }
                break;
            case 4:
                if ((rectsOverlap(limitX, limitY, camX, camY, 128, 116)
                        || rectsOverlap(limitX + 150, limitY, camX, camY, 128, 116)) && limitY > camY && limitY < camY + 116) {
                    clipBottom = limitY;
                }
                break;
            case 6:
                if (rectsOverlap(limitX, limitY, camX, camY, 128, 116)) {
                    if (camX < limitX) {
                        clipLeft = limitX;
                    }
                    if (limitY > camY && limitY < camY + 116) {
                        clipBottom = limitY;
                    }
                }
                break;
            case 8:
                if (limitY > camY && limitY < camY + 116) {
                    clipBottom = limitY;
                }
                break;
            case 9:
                if (camX < limitX) {
                    clipLeft = limitX;
                }
                break;
            case 10:
                if (camY < limitY) {
                    clipTop = limitY;
                }
                break;
        }
        // Top wins over bottom: if clipBottom - clipTop is under 116, camY ends at clipTop and the
        // view runs past the bottom bound.
        if (camY < clipTop) {
            camY = clipTop;
        } else if (camY + 116 > clipBottom) {
            camY = clipBottom - 116;
        }
        // Left wins over right in the same way; with clipLeft 40 and clipRight 150 the view stays
        // at 40 and shows up to 168.
        if (camX < clipLeft) {
            camX = clipLeft;
        } else if (camX + 128 > clipRight) {
            camX = clipRight - 128;
        }
        cameraX = camX;
        cameraY = camY;
        dialog.setViewport(camX, camY);
    }
    
    private void drawSpriteLayer() {
        switch (stage){
            case 1:
                for (byte i = 0; i < boxCount; ++i) {
                    // The test box starts 60 pixels above the stored y and is 150 by 260, so tall
                    // sprites drawn from that y are kept while any part may be on screen.
                    if (isOnScreen(collisionBoxes[i][0], collisionBoxes[i][1] - 60, 150, 260)) {
                        drawFrame(graphics, spriteSheet, 8192, collisionBoxes[i][2], collisionBoxes[i][0] - cameraX, collisionBoxes[i][1] - cameraY, 0);
                    }
                }
                break;
        }
    }
    
    private void drawNameEntry(Graphics graphics) {
        if (errorCode > 0) {
            --errorCode;
            String text;
            int length;
            // Text longer than 15 characters is split over two lines at y 40 and 52; shorter text
            // is not drawn at all.
            if ((length = (text = readString(222)).length()) > 15) {
                drawString(graphics, text.substring(0, 15), 64, 40, Graphics.HCENTER | Graphics.TOP);
                drawString(graphics, text.substring(15, length), 64, 52, Graphics.HCENTER | Graphics.TOP);
            }
        }
        drawString(graphics, readString(221), 64, hintX - 55, Graphics.HCENTER | Graphics.TOP);
        drawString(graphics, readString(567), 54, 66, Graphics.HCENTER | Graphics.TOP);
        // Every character except the one under cursor2 is drawn each frame; the cursor character
        // is drawn only while bit 2 of blinkFlags is clear, which makes it blink.
        for (int i = 0; i < nameBuffer.length(); ++i) {
            if (i != cursor) {
                drawText(graphics, String.valueOf(nameBuffer.charAt(i)), 32 + i * 11, hintX, Graphics.HCENTER | Graphics.TOP);
            }
            if ((blinkFlags & 4) == 0) {
                // cursor2 must be a valid index into textBuffer or charAt throws.
                drawText(graphics, String.valueOf(nameBuffer.charAt(cursor)), 32 + cursor * 11, hintX, Graphics.HCENTER | Graphics.TOP);
            }
        }
        flushGraphics();
    }
    
    private void drawText(Graphics graphics, String text, int x, int y, int anchor) {
        setFont(fonts);
        drawString(graphics, text, x, y, anchor);
    }
    
    private void flushGraphics() {
        refreshDisplay();
    }
    
    private void flushFrame() {
        refreshDisplay();
    }
    
    private boolean isSelectPressed() {
        return isKeyPressed((byte) 10);
    }
    
    private boolean isUpPressed() {
        return (isKeyPressed((byte) 18) || isKeyPressed((byte) 1));
    }
    
    private boolean isDownPressed() {
        return (isKeyPressed((byte) 21) || isKeyPressed((byte) 8));
    }
    
    private boolean isLeftPressed() {
        return isKeyPressed((byte) 2);
    }
    
    private boolean isRightPressed() {
        return isKeyPressed((byte) 5);
    }
    
    private boolean isFirePressed() {
        return isKeyPressed((byte) 27);
    }
    
    private boolean isMenuPressed() {
        return isKeyPressed((byte) 29);
    }
    
    private boolean isBackPressed() {
        return isKeyPressed((byte) 8);
    }
    
    private void drawSaveList(Graphics graphics) {
        if (errorCode > 0) {
            --errorCode;
            // When globalOffset is 4 the message is split at character 15, so text 220 must then
            // be at least 15 characters long.
            if (globalOffset == 4) {
                drawString(graphics, new StringBuffer().append(readString(220).substring(0, 15)).toString(), 64, 78, Graphics.HCENTER | Graphics.TOP);
                drawString(graphics, new StringBuffer().append(readString(220).substring(15)).toString(), 64, 88, Graphics.HCENTER | Graphics.TOP);
            } else {
                drawString(graphics, new StringBuffer().append(readString(220)).toString(), 64, 78, Graphics.HCENTER | Graphics.TOP);
            }
            flushFrame();
        }
        // The last two entries of labels are not listed, though they are still saved and loaded.
        for (int i = 0; i < labels.length - 2; ++i) {
            if (i == menuItem) {
                graphics.setColor(14069323);
                // The highlight is placed relative to firstItem while rows are drawn from index 0,
                // so the two line up only when firstItem is 0.
                graphics.drawRect(5, hintX + (i - firstItem) * 10 - 1, 118, 10);
            }
            // Empty slots are stored as a single space, since writeUTF is given " " in place of
            // null, so both cases show the empty-slot text.
            if (labels[i] == null || labels[i].equals(new String(" "))) {
                drawString(graphics, readString(219), 64, hintX + i * 10, Graphics.HCENTER | Graphics.TOP);
            } else {
                drawString(graphics, new StringBuffer().append(labels[i]).toString(), 64, hintX + i * 10, Graphics.HCENTER | Graphics.TOP);
            }
        }
    }
    
    // Mode 0 loads the saved data (writing defaults when the record is empty), mode 1 stores it.
    private void saveGameData(byte b) {
        Object object = null;
        Object object2 = null;
        Object object3 = null;
        Object object4 = null;
        try {
            // The store is created on first use, so a fresh install reaches the load branch with
            // no records and keeps its fields unchanged.
            final RecordStore openRecordStore = RecordStore.openRecordStore("game", true);
            if (b == 0) {
                if (openRecordStore.getNumRecords() > 0) {
                    byte[] record;
                    // If record 1 exists but holds no data, defaults are written and saved
                    // straight away through mode 1.
                    if ((record = openRecordStore.getRecord(1)) != null) {
                        final ByteArrayInputStream byteArrayInputStream = new ByteArrayInputStream(record);
                        final DataInputStream dataInputStream = new DataInputStream(byteArrayInputStream);
                        if (labels == null) {
                            System.out.println("saveList NULL");
                        }
                        if (keyCodes == null) {
                            System.out.println("keyCodes NULL");
                        }
                        // The read order must match the write order in mode 1 exactly: labels,
                        // keyCodes, flagA, difficulty3, message, difficultyIndex, fadeIn.
                        for (byte b2 = 0; b2 < labels.length; ++b2) {
                            labels[b2] = dataInputStream.readUTF();
                        }
                        for (byte b3 = 0; b3 < keyCodes.length; ++b3) {
                            keyCodes[b3] = dataInputStream.readByte();
                        }
                        flagA = dataInputStream.readBoolean();
                        difficulty3 = dataInputStream.readByte();
                        message = dataInputStream.readUTF();
                        soundOff = dataInputStream.readByte();
                        soundEnabledFirst = dataInputStream.readBoolean();
                        globalOffset = dataInputStream.readByte();
                        languageChosen = true;
                        // A key table with repeated slots is replaced by the default sixteen-key
                        // layout.
                        if (hasDuplicateSlots()) {
                            keyCodes = new byte[]{1, 6, 2, 5, 18, 24, 20, 22, 21, 23, 25, 17, 10, 3, 16, 19};
                            final byte[] bonus = {1, 6, 2, 5, 18, 24, 20, 22, 21, 23, 25, 17, 10, 3, 16, 19};
                        }
                        dataInputStream.close();
                        byteArrayInputStream.close();
                    } else {
                        message = new String(" ");
                        labels = new String[]{" ", " ", " "};
                        keyCodes = new byte[]{1, 6, 2, 5, 18, 24, 20, 22, 21, 23, 25, 17, 10, 3, 16, 19};
                        final byte[] bonus = {1, 6, 2, 5, 18, 24, 20, 22, 21, 23, 25, 17, 10, 3, 16, 19};
                        saveGameData((byte) 1);
                    }
                }
            } else if (b == 1) {
                refreshDisplay();
                final ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
                final DataOutputStream dataOutputStream = new DataOutputStream(byteArrayOutputStream);
                // Null labels become " " both in the array and in the record, since writeUTF
                // cannot write null.
                for (byte b4 = 0; b4 < labels.length; ++b4) {
                    if (labels[b4] == null) {
                        labels[b4] = " ";
                    }
                    dataOutputStream.writeUTF(labels[b4]);
                }
                for (byte b5 = 0; b5 < keyCodes.length; ++b5) {
                    dataOutputStream.writeByte(keyCodes[b5]);
                }
                refreshDisplay();
                dataOutputStream.writeBoolean(flagA);
                dataOutputStream.writeByte(difficulty3);
                if (message == null) {
                    System.out.println("passWord null");
                }
                // message must not be null here; the check above only logs before the write.
                dataOutputStream.writeUTF(message);
                dataOutputStream.writeByte(soundOff);
                dataOutputStream.writeBoolean(soundEnabledFirst);
                dataOutputStream.writeByte(globalOffset);
                final byte[] byteArray = byteArrayOutputStream.toByteArray();
                dataOutputStream.close();
                byteArrayOutputStream.close();
                // The data always lives in record 1: the first save adds it, later saves overwrite
                // it.
                if (openRecordStore.getNumRecords() == 0) {
                    openRecordStore.addRecord(byteArray, 0, byteArray.length);
                } else {
                    openRecordStore.setRecord(1, byteArray, 0, byteArray.length);
                }
                refreshDisplay();
            }
            openRecordStore.closeRecordStore();
            System.gc();
        } catch (Exception ex) {
            System.out.println(new StringBuffer().append("exception in saveGameData...").append(ex).toString());
        }
    }
    
    // Mode 0 reads the stage from record 4 + n, any other mode writes it there.
    private void transferRecord(byte b, int n) {
        if (b == 0) {
            // Stage records start at id 4, so slot n is stored in record 4 + n.
            BaseCanvas.recordData = BaseCanvas.loadRecord(4 + n);
            BaseCanvas.readPos = 0;
            // A missing record leaves stage unchanged.
            if (BaseCanvas.recordData != null) {
                this.stage = BaseCanvas.readByte();
            }
        } else {
            // The record is exactly one byte, so stage must fit in a byte when saved.
            BaseCanvas.writeBuffer = new byte[1];
            BaseCanvas.writePos = 0;
            BaseCanvas.writeByte((byte) this.stage);
            BaseCanvas.saveRecord(4 + n, BaseCanvas.writeBuffer);
            // The buffer is released after saving so it is not held between calls.
            BaseCanvas.writeBuffer = null;
        }
    }
}
