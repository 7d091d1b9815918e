import javax.microedition.lcdui.Graphics;

public final class GameScreen extends BaseCanvas implements TextConstants, ObjectConstants, KeyConstants, SoundConstants, MapConstants, MenuConstants {

    // Picks the next event from the type of the current object (column 7) and the event stage.
    private void updateEventState() {
        int unused = 0;
        switch (stage) {
            case 1:
                {
                    // Column 7 of the current object's row holds its type; currentObjectIndex must
                    // be a valid row, as it starts at -1.
                    short objectType = objects[currentObjectIndex][7];
                    // In chapter 1 the type picks the event, but eventActive follows only from
                    // whether eventStage is above 0.
                    if (action != -1 && objectType == 1) {
                        action = 0;
                    } else if (command == 1 && objectType == 5) {
                        action = 8;
                    } else if (command == 2 && objectType == 4) {
                        action = 5;
                    } else if (command == 4 && objectType == 2) {
                        action = 1;
                    } else if (objectType == 3) {
                        action = 3;
                    }
                    if (command > 0) {
                        active = true;
                        return;
                    }
                    active = false;
                    return;
                }
            case 2:
                {
                    short objectType;
                    // In chapter 2 type 1 maps stages 2-3 to event 1, 8 and 10 to event 5 and 9 to
                    // event 8; stage 1 clears the event, and other stages leave eventId set to 1.
                    if ((objectType = objects[currentObjectIndex][7]) == 1) {
                        action = objectType;
                        if (command == 1) {
                            action = -1;
                            active = false;
                            return;
                        }
                        if (command != 2 && command != 3) {
                            if (command != 8 && command != 10) {
                                if (command == 9) {
                                    action = 8;
                                    active = true;
                                    return;
                                }
                                break;
                            }
                            action = 5;
                            active = true;
                            return;
                        }
                        action = 1;
                        active = true;
                        return;
                    }
                    if (objectType != 2 && objectType != 3) {
                        // Type 4 only matters while event 4 runs; stages 15 and 16 both settle on
                        // stage 15 with event 16.
                        if (action == 4 && objectType == 4) {
                            if (command != 3 && command != 5 && command != 7) {
                                if (command != 4 && command != 6) {
                                    if (command != 15 && command != 16) {
                                        break;
                                    }
                                    action = 16;
                                    command = 15;
                                    active = true;
                                    break;
                                }
                                action = -1;
                                active = false;
                                return;
                            }
                            action = 7;
                            active = true;
                            return;
                        }
                        break;
                    }
                    // Types 2 and 3 step through stages 3 to 9: odd stages 3 and 5 start events 2
                    // and 3, even stages 4 and 6 clear the event, and stages 7 to 9 start event 4.
                    if (command == 3) {
                        action = 2;
                        active = true;
                        return;
                    }
                    if (command == 4) {
                        action = -1;
                        active = false;
                        return;
                    }
                    if (command == 5) {
                        action = 3;
                        active = true;
                        return;
                    }
                    if (command == 6) {
                        action = -1;
                        active = false;
                        return;
                    }
                    if (command != 7 && command != 8 && command != 9) {
                        break;
                    }
                    action = 4;
                    active = true;
                    return;
                }
            default:
                break;
        }
    }

    // Adds an id to the list, which ends at the first -1 entry.
    public final void addItem(int item) {
        int unused = 0;
        int i;
        // The scan stops at the first free slot or an existing copy, so adding an id already in
        // the list writes it over itself and leaves no duplicate.
        for (i = 0; i < 10 && (itemList[i] != -1 && itemList[i] != item); i++) {}
        // This writes to itemList[10] when none of the first ten slots is free or matching, so the
        // array needs at least 11 entries.
        itemList[i] = item;
    }

    // Removes an id from the list by shifting the following entries down.
    public final void removeItem(int item) {
        int unused = 0;
        int i;
        // If the id is absent, i ends at 10 and the shift loop does nothing.
        for (i = 0; i < 10 && itemList[i] != item; i++) {}
        // Each entry is pulled down one place until the -1 end marker has moved; entry 9 is never
        // cleared here.
        for (; i < 9; i++) {
            itemList[i] = itemList[i + 1];
            if (itemList[i] == -1) {
                return;
            }
        }
    }

    // Shows the current message for ten frames, then moves on to the follow-up message or event.
    private void updateMessage() {
        // The box is drawn while messageTimer is 0 to 9; on the eleventh call the follow-up logic
        // runs and the timer resets.
        if (messageTimer < 10) {
            graphics.setColor(0, 0, 0);
            graphics.fillRect(10, 10, 108, 46);
            graphics.setColor(255, 255, 255);
            graphics.drawRect(10, 10, 108, 46);
            if (globalOffset == 3) {
                drawCurrentText(graphics, messageId, 98, 5, 13, 21, true);
            } else {
                drawCurrentText(graphics, messageId, 98, 5, 11, 21, true);
            }
            messageTimer++;
            return;
        }
        if (stage == 1) {
            // Chapter 1 chains message 438 into 227 at stage 2, and at stage 3 resets state and
            // moves to chapter 2.
            if (command == 2 && messageId == 438) {
                messageId = 227;
                active = true;
            } else if (command == 3) {
                resetState();
                chapterStarted = true;
                stage++;
                mode = 117;
            } else {
                messageId = -1;
            }
        } else if (stage == 2) {
            // Chapter 2 chains 230 to 231 (only while progressFlags[2] is false), 232 to 233 and
            // 235 to 236, recording each follow-up id in the item list.
            if (messageId == 230 && !progressFlags[2]) {
                messageId = 231;
                addItem(231);
            } else if (messageId == 232) {
                messageId = 233;
                addItem(233);
            } else if (messageId == 235) {
                messageId = 236;
                addItem(236);
                // Message 236 also drops 228 from the list and starts event 4.
                removeItem(228);
                active = true;
                action = 4;
            } else {
                messageId = -1;
            }
        } else {
            messageId = -1;
        }
        messageTimer = 0;
    }

    // Reads a 36 character password into the game state; returns 1 if it is invalid, else 0.
    private int parsePassword(String code) {
        int invalid = 0;
        int unused = 0;
        // Spaces are removed first so a grouped code such as "ABCD 1234" still counts as 36
        // characters; i steps back to recheck the shifted character.
        for (int i = 0; i < code.length(); i++) {
            if (code.charAt(i) == ' ') {
                code = new StringBuffer(String.valueOf(code.substring(0, i))).append(code.substring(i + 1, code.length()))
                        .toString();
                i--;
            }
        }
        for (int i = 0; i < code.length(); i++) {
            if ((code.charAt(i) < '0' || code.charAt(i) > '9') && (code.charAt(i) < 'A' || code.charAt(i) > 'Z')
                    && (code.charAt(i) < 'a' || code.charAt(i) > 'z')) {
                invalid = 1;
                break;
            }
        }
        if (invalid == 1) {
            return 1;
        }
        // The length is checked only after spaces are stripped and the characters are limited to
        // letters and digits.
        if (code.length() != 36) {
            return 1;
        }
        String hexPart = code.substring(0, 8);
        for (int i = 0; i < hexPart.length(); i++) {
            if ((hexPart.charAt(i) < '0' || hexPart.charAt(i) > '9') && (hexPart.charAt(i) < 'A' || hexPart.charAt(i) > 'F')
                    && (hexPart.charAt(i) < 'a' || hexPart.charAt(i) > 'f')) {
                invalid = 1;
                break;
            }
        }
        if (invalid == 1) {
            return 1;
        }
        long parseLong;
        // The first 8 characters are read as hex and expanded to a binary string; Long.toString
        // drops leading zeros, so 8 hex digits give up to 32 bits and the check below accepts
        // exactly 30.
        String bits = Long.toString(parseLong = Long.parseLong(hexPart, 16), 2);
        // Only a code starting with '0' gets its bits padded back to 30; any other code must
        // already expand to exactly 30 bits, so a leading hex digit of 1 to 3 is required.
        if (code.charAt(0) == '0') {
            for (; bits.length() < 30; bits = new StringBuffer("0").append(bits).toString()) {}
        }
        if (bits.length() != 30) {
            invalid = 1;
        }
        for (int i = 0; i < bits.length(); i++) {
            if (bits.charAt(i) < '0' || bits.charAt(i) > '1') {
                invalid = 1;
                break;
            }
        }
        if (invalid == 1) {
            return 1;
        }
        // Bit layout: bits 0-3 are flags for progressFlags 4-7, bits 4-20 are the 17 upgrades, and
        // bit 29 picks the start mode; bits 21-28 are never read.
        String flagBits = bits.substring(0, 4);
        String upgradeBits = bits.substring(4, 21);
        String modeBit = bits.substring(29, 30);
        for (int i = 4; i < 8; i++) {
            if (flagBits.substring(i - 4, i - 4 + 1).equals("1")) {
                progressFlags[i] = true;
            } else {
                if (!flagBits.substring(i - 4, i - 4 + 1).equals("0")) {
                    invalid = 1;
                    break;
                }
                progressFlags[i] = false;
            }
        }
        if (invalid == 1) {
            return 1;
        }
        // upgradeBits has 17 characters, matching upgrades.length, so the index never runs past
        // the substring.
        for (int i = 0; i < eventFlags.length; i++) {
            if (upgradeBits.substring(i, i + 1).equals("1")) {
                eventFlags[i] = true;
            } else {
                if (!upgradeBits.substring(i, i + 1).equals("0")) {
                    invalid = 1;
                    break;
                }
                eventFlags[i] = false;
            }
        }
        // These maxima are raised before the remaining checks, so a code rejected later still
        // leaves them changed.
        if (eventFlags[0]) {
            maxHealth = 150;
        }
        if (eventFlags[1]) {
            maxEnergy = 150;
        }
        if (invalid == 1) {
            return 1;
        }
        if (invalid == 1) {
            return 1;
        }
        if (modeBit.equals("1")) {
            startMode = 4;
        } else if (modeBit.equals("0")) {
            startMode = 0;
        } else {
            invalid = 1;
        }
        if (invalid == 1) {
            return 1;
        }
        // Characters 8 to 17 fill itemLimits[4] to itemLimits[13], one digit each; for example
        // character 8 sets index 4.
        for (int i = 4; i < 14; i++) {
            String digit;
            if ((digit = code.substring(8 + (i - 4), 8 + (i - 4) + 1)).charAt(0) < '0' || digit.charAt(0) > '9') {
                invalid = 1;
                break;
            }
            // Indexes 7 to 9 use their own table: digits 1 to 5 map to -1, 100, 180, 300, 360, and
            // any other digit rejects the code at once.
            if (i > 6 && i < 10) {
                if (digit.charAt(0) < '1' || digit.charAt(0) > '5') {
                    return 1;
                }
                if (digit.equals("1")) {
                    skillLevels[i] = -1;
                } else if (digit.equals("2")) {
                    skillLevels[i] = 100;
                } else if (digit.equals("3")) {
                    skillLevels[i] = 180;
                } else if (digit.equals("4")) {
                    skillLevels[i] = 300;
                } else if (digit.equals("5")) {
                    skillLevels[i] = 360;
                } else {
                    invalid = 1;
                }
            } else if (digit.equals("9")) {
                skillLevels[i] = -1;
            } else if (digit.equals("0")) {
                skillLevels[i] = 9;
            } else if (digit.equals("1")) {
                skillLevels[i] = 12;
            } else if (digit.equals("2")) {
                skillLevels[i] = 24;
            } else if (digit.equals("3")) {
                skillLevels[i] = 35;
            } else if (digit.equals("4")) {
                skillLevels[i] = 48;
            } else {
                invalid = 1;
            }
        }
        if (invalid == 1) {
            return 1;
        }
        // Characters 18 and 19 are single digits giving rankLevel and skillLevel directly, so both
        // range 0 to 9.
        String rankDigit = code.substring(18, 19);
        for (int i = 0; i < rankDigit.length(); i++) {
            if (rankDigit.charAt(i) < '0' || rankDigit.charAt(i) > '9') {
                invalid = 1;
                break;
            }
        }
        if (invalid == 1) {
            return 1;
        }
        if (rankDigit.equals("0")) {
            rankLevel = 0;
        } else if (rankDigit.equals("1")) {
            rankLevel = 1;
        } else if (rankDigit.equals("2")) {
            rankLevel = 2;
        } else if (rankDigit.equals("3")) {
            rankLevel = 3;
        } else if (rankDigit.equals("4")) {
            rankLevel = 4;
        } else if (rankDigit.equals("5")) {
            rankLevel = 5;
        } else if (rankDigit.equals("6")) {
            rankLevel = 6;
        } else if (rankDigit.equals("7")) {
            rankLevel = 7;
        } else if (rankDigit.equals("8")) {
            rankLevel = 8;
        } else if (rankDigit.equals("9")) {
            rankLevel = 9;
        } else {
            invalid = 1;
        }
        if (invalid == 1) {
            return 1;
        }
        String skillDigit = code.substring(19, 20);
        for (int i = 0; i < skillDigit.length(); i++) {
            if (skillDigit.charAt(i) < '0' || skillDigit.charAt(i) > '9') {
                invalid = 1;
                break;
            }
        }
        if (invalid == 1) {
            return 1;
        }
        if (skillDigit.equals("0")) {
            skillLevel = 0;
        } else if (skillDigit.equals("1")) {
            skillLevel = 1;
        } else if (skillDigit.equals("2")) {
            skillLevel = 2;
        } else if (skillDigit.equals("3")) {
            skillLevel = 3;
        } else if (skillDigit.equals("4")) {
            skillLevel = 4;
        } else if (skillDigit.equals("5")) {
            skillLevel = 5;
        } else if (skillDigit.equals("6")) {
            skillLevel = 6;
        } else if (skillDigit.equals("7")) {
            skillLevel = 7;
        } else if (skillDigit.equals("8")) {
            skillLevel = 8;
        } else if (skillDigit.equals("9")) {
            skillLevel = 9;
        } else {
            invalid = 1;
        }
        if (invalid == 1) {
            return 1;
        }
        // Characters 20-22, 23-25, 26-28 and 29-31 are three-digit decimal fields for posX, posY,
        // power and health.
        String posXText;
        if ((posXText = code.substring(20, 23)).length() == 0) {
            invalid = 1;
        }
        if (invalid == 1) {
            return 1;
        }
        for (int i = 0; i < posXText.length(); i++) {
            if (posXText.charAt(i) < '0' || posXText.charAt(i) > '9') {
                invalid = 1;
                break;
            }
        }
        if (invalid == 1) {
            return 1;
        }
        // Leading zeros are stripped, and "000" becomes empty, which is read as 0 instead of being
        // passed to parseInt.
        for (; posXText.startsWith("0"); posXText = posXText.substring(1, posXText.length())) {}
        if (invalid == 1) {
            return 1;
        }
        if (posXText.length() == 0) {
            playerX = 0;
        } else {
            playerX = (short) Integer.parseInt(posXText);
        }
        String posYText;
        if ((posYText = code.substring(23, 26)).length() == 0) {
            invalid = 1;
        }
        if (invalid == 1) {
            return 1;
        }
        for (int i = 0; i < posYText.length(); i++) {
            if (posYText.charAt(i) < '0' || posYText.charAt(i) > '9') {
                invalid = 1;
                break;
            }
        }
        if (invalid == 1) {
            return 1;
        }
        for (; posYText.startsWith("0"); posYText = posYText.substring(1, posYText.length())) {}
        if (invalid == 1) {
            return 1;
        }
        if (posYText.length() == 0) {
            playerY = 0;
        } else {
            playerY = (short) Integer.parseInt(posYText);
        }
        String powerText = code.substring(26, 29);
        for (int i = 0; i < powerText.length(); i++) {
            if (powerText.charAt(i) < '0' || powerText.charAt(i) > '9') {
                invalid = 1;
                break;
            }
        }
        if (invalid == 1) {
            return 1;
        }
        for (; powerText.startsWith("0"); powerText = powerText.substring(1, powerText.length())) {}
        if (invalid == 1) {
            return 1;
        }
        if (powerText.length() == 0) {
            energy = 0;
        } else {
            energy = (short) Integer.parseInt(powerText);
        }
        String healthText = code.substring(29, 32);
        for (int i = 0; i < healthText.length(); i++) {
            if (healthText.charAt(i) < '0' || healthText.charAt(i) > '9') {
                invalid = 1;
                break;
            }
        }
        if (invalid == 1) {
            return 1;
        }
        for (; healthText.startsWith("0"); healthText = healthText.substring(1, healthText.length())) {}
        if (invalid == 1) {
            return 1;
        }
        if (healthText.length() == 0) {
            health = 0;
        } else {
            health = (short) Integer.parseInt(healthText);
        }
        // Characters 32 to 35 must be letters; each becomes its offset from 'A'.
        String letter1;
        if (((letter1 = code.substring(32, 33)).charAt(0) < 'A' || letter1.charAt(0) > 'Z')
                && (letter1.charAt(0) < 'a' || letter1.charAt(0) > 'z')) {
            invalid = 1;
        }
        if (invalid == 1) {
            return 1;
        }
        // A lowercase letter gives an offset of 32 or more, so it always fails the range check
        // below; only 'A' to 'D' pass.
        int letterValue1 = letter1.charAt(0) - "A".charAt(0);
        String letter2;
        if (((letter2 = code.substring(33, 34)).charAt(0) < 'A' || letter2.charAt(0) > 'Z')
                && (letter2.charAt(0) < 'a' || letter2.charAt(0) > 'z')) {
            invalid = 1;
        }
        if (invalid == 1) {
            return 1;
        }
        int letterValue2 = letter2.charAt(0) - "A".charAt(0);
        String letter3;
        if (((letter3 = code.substring(34, 35)).charAt(0) < 'A' || letter3.charAt(0) > 'Z')
                && (letter3.charAt(0) < 'a' || letter3.charAt(0) > 'z')) {
            invalid = 1;
        }
        if (invalid == 1) {
            return 1;
        }
        int letterValue3 = letter3.charAt(0) - "A".charAt(0);
        String letter4;
        if (((letter4 = code.substring(35, 36)).charAt(0) < 'A' || letter4.charAt(0) > 'Z')
                && (letter4.charAt(0) < 'a' || letter4.charAt(0) > 'z')) {
            invalid = 1;
        }
        if (invalid == 1) {
            return 1;
        }
        int letterValue4 = letter4.charAt(0) - "A".charAt(0);
        if (invalid == 1) {
            return 1;
        }
        // Range failures only set invalid here, so all parsed fields stay applied and the flags
        // below are still set before returning 1.
        if (health > 150 || energy > 150 || playerY > 500 || playerX > 640 || letterValue1 > 3 || letterValue2 > 3 || letterValue3 > 3 || letterValue4 > 3) {
            invalid = 1;
        }
        // Any password that reaches this point marks progressFlags 0 to 3 as done, on top of flags
        // 4 to 7 read from the code.
        progressFlags[3] = true;
        for (int i = 0; i < 3; i++) {
            progressFlags[i] = true;
        }
        return invalid;
    }
}
