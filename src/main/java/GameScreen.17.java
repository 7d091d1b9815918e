import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import javax.microedition.lcdui.Image;

public final class GameScreen extends BaseCanvas implements ProbabilityTable, Updatable, SpriteData, OffsetTable, ThresholdTable, Updatable2 {


  private void updateState3() {

    boolean shouldDraw = true;

    boolean selectKey = this.isKeyPressed((byte) 27);
    boolean backKey = this.isKeyPressed((byte) 29);

    this.needsRepaint = true;

    switch (this.mode) {

      case -3: {
        this.moveCursor2();
        if (selectKey || this.isBackPressed()) {
          this.loadStringBank(2048 + globalOffset);
          this.saveGameData((byte) 1);
          this.mode = -2;
        }
      } break;

      case -2: {
        if (backKey) {

          this.soundOff = 1;
          this.introPending = false;
          this.panelX = 64 - (this.backgroundImage.getWidth() >> 1);
          this.panelY = 0;
          this.animTimer3 = 275;
          this.soundEnabledFirst = true;
          this.saveGameData((byte) 1);
          this.mode = -1;
        } else if (selectKey) {

          this.introPending = false;
          this.panelX = 64 - (this.backgroundImage.getWidth() >> 1);
          this.panelY = 0;
          this.animTimer3 = 275;
          this.soundEnabledFirst = true;
          this.saveGameData((byte) 1);
          this.mode = -1;
        }
      } break;

      case -1: {
        if (this.isKeyPressed((byte) 21)) {

          this.introPending = false;
          this.panelX = 64 - (this.backgroundImage.getWidth() >> 1);
          this.panelY = 0;
          this.animTimer3 = 275;
          this.mode = -4;
          this.stopSound();
          this.soundPlayer.play(0);
        }
      } break;

      case 0: {
        if (!this.introPending) {
          this.moveCursor2();

          if (!selectKey && !this.isBackPressed()) {
            break;
          }

          this.backgroundImage = null;

          switch (this.menuItem) {
            case 51: case 624: {
              this.transferRecord((byte) 0, 3);
              this.gameStarted = false;
              this.currentSlot = 3;
              this.mode = 49;
              this.pending = true;
            } break;
            case 52: case 626: {
              if (this.flagA) {
                this.mode = 93;
              } else {
                this.pending = false;
                this.mode = 49;
                this.stage = 1;
                this.gameStarted = false;
              }
            } break;
            case 53: case 627: this.mode = 3; break;
            case 54: case 628: {
              this.mode = 0;
              this.openLink(this.supportUrl);
            } break;
            case 55: case 629: this.mode = 4; break;
            case 56: case 630: this.mode = 5; break;
            case 57: case 631: this.mode = 6; break;
            case 58: case 632: this.mode = 7; break;
            case 625: this.mode = 123; break;
          }
        }
      } break;

      case 3: {
        this.updateLoadMenu();
        if (backKey) {
          this.mode = 0;
        }
      } break;

      case 4: {
        this.moveCursor2();

        if (backKey) {
          this.mode = 0;
        } else if (selectKey || this.isBackPressed()) {
          switch (this.menuItem) {
            case 675: {
              this.soundOff = (byte) (this.soundOff == 0 ? 1 : 0);
              this.saveGameData((byte) 1);
              if (this.soundOff == 0) {
                this.playSound(1);
              } else this.stopSound();
            } break;

            case 676: this.difficulty3 = (byte) (this.difficulty3 == 0 ? 1 : 0); break;

            case 677: this.mode = 8; break;

            case 678: this.mode = 9; break;

            case 679: this.mode = 10; break;

            case 680: this.mode = 127; break;
          }
        }

        if (this.menuItem == 60) {

          this.hintText = -1;

          if (this.soundOff == 0) {
            if (isRightPressed()) {
              if (this.volume < 100) {
                this.volume++;
              }
              shouldDraw = false;
            }
            if (isLeftPressed()) {
              if (this.volume > 1) {
                this.volume--;
              }
              shouldDraw = false;
            }
          }
        } else {
          this.hintText = 39;
        }
      } break;

      case 5: case 6: {
        shouldDraw = false;
        this.stepNavigation();

        if (backKey) {
          this.mode = 0;
        }
      } break;

      case 7: {
        if (backKey) {

          if (this.fromPause == 1) {
            this.mode = 51;
            this.fromPause = 0;
          } else {
            this.mode = 0;
          }
        } else if (selectKey) {
          this.saveGameData((byte) 1);
          this.setState(3);
        }
      } break;

      case 8: {
        this.moveCursor2();
        shouldDraw = false;

        if (backKey) {
          this.mode = 4;
          shouldDraw = true;
        }
      } break;

      case 9: {
        if (selectKey) {

          for (int i = 0; i < 3; i++) {
            this.clearSlot(i);
          }

          this.labels = null;

          this.labels = new String[]{" ", " ", " "};
          this.message = new String(" ");

          this.saveGameData((byte) 1);
          this.mode = 3;
        } else if (backKey) {
          this.mode = 4;
        }
      } break;

      case 10: {
        this.moveCursor2();
        shouldDraw = false;

        if (backKey) {
          this.mode = 4;
        }
      } break;

      case 45: {
        this.moveCursor2();

        if (selectKey || this.isBackPressed()) {
          this.mode = 49;
        } else if (backKey) {
          this.mode = 0;
        }
      } break;

      case 51: {
        this.moveCursor2();

        if (selectKey || this.isBackPressed()) {
          if (this.menuItem == 69) {
            this.mode = 50;
          } else {
            this.mode = (byte) (53 + ((this.menuItem - this.firstItem) - 1));
          }

          this.returnState = this.mode;

          if (this.mode == 56) {
            this.mode = 57;
          }
        }
      } break;

      case 53: {
        this.moveCursor2();

        if (selectKey || this.isBackPressed()) {
          this.currentSlot = this.menuItem;

          if (this.labels[this.menuItem].equals(new String(" "))) {
            this.mode = 77;
          } else {
            this.mode = 85;
          }
        } else if (backKey) {
          this.transferGame((byte) 1, 3);
          this.saveGameData((byte) 1);
          this.mode = 51;
        }
      } break;

      case 54: {
        this.updateLoadMenu();
        if (backKey) {
          this.mode = 51;
        }
      } break;

      case 55: {
        this.moveCursor2();
        if (backKey) {
          this.mode = 51;
        } else if (selectKey || this.isBackPressed()) {
          switch (this.menuItem) {
            case 61: {
              this.soundOff = this.soundOff == 0 ? (byte) 1 : (byte) 0;
              this.saveGameData((byte) 1);
              if (this.soundOff == 0) {
                this.playSound(1);
              } else this.stopSound();
            } break;
            case 62: this.difficulty3 = (byte) (this.difficulty3 == 0 ? 1 : 0); break;
            case 63: this.mode = 86; break;
            case 64: this.mode = 59; break;
            case 65: this.mode = 80; break;
            case 68: this.mode = 79; break;
          }
        }

        if (this.menuItem == 60) {

          this.hintText = -1;

          if (this.soundOff == 0) {
            if (isRightPressed()) {
              if (this.volume < 100) {
                this.volume++;
              }
              shouldDraw = false;
            }
            if (isLeftPressed()) {
              if (this.volume > 1) {
                this.volume--;
              }
              shouldDraw = false;
            }
          }
        } else {
          this.hintText = 39;
        }
      } break;

      case 57: {
        if (backKey) {

          this.clearEvents();
          this.transferGame((byte) 1, 3);
          this.saveGameData((byte) 1);

          if (this.returnState == 56) {
            this.mode = 0;
          } else {
            this.mode = 7;
            this.fromPause = 1;
          }

          this.returnState = -1;
        } else if (selectKey) {

          this.mode = 53;

          this.clearEvents();
          this.transferGame((byte) 1, 3);
          this.saveGameData((byte) 1);
        }
      } break;

      case 59: {
        if (selectKey) {
          for (int i = 0; i < 3; i++) {
            this.clearSlot(i);
          }
          this.labels = null;

          this.labels = new String[]{" ", " ", " "};
          this.message = new String(" ");

          this.saveGameData((byte) 1);
          this.mode = 54;
        } else if (backKey) {
          this.mode = 55;
        }
      } break;

      case 70: {
        if (selectKey) {

          if (this.startLevel < 0) {
            if (this.stage == 1) {
              this.startLevel = 0;
            } else {
              this.startLevel = 5;
            }
          }

          streak = 0;
          markX = -1;
          markY = -1;

          for (int i = 0; i < this.entityCount; i++) {
            this.level.entities[i][37] = 0;
          }

          this.respawnAtCheckpoint();
          this.mode = 50;
        } else if (backKey) {

          if (this.health <= 0) {
            this.health = 100;
          }

          this.clearEvents();
          this.transferGame((byte) 1, 3);
          this.saveGameData((byte) 1);
          this.mode = 0;
        }
      } break;

      case 77: {
        int keys = this.getKeyStates();

        if (this.blinkTimer++ > 30) {
          this.blinkTimer = 0;
        }

        if (this.isSelectPressed()) {

          if (this.nameBuffer.charAt(this.cursor) == '-' && this.cursor > 0) {
            this.cursor--;
          }

          this.nameBuffer = this.nameBuffer.deleteCharAt(this.cursor);
          this.nameBuffer.append("-");
        } else if (this.isLeftPressed()) {
          if (this.cursor > 0) {
            this.cursor--;
          } else {
            this.cursor = this.nameBuffer.length() - 1;
          }
          this.flushFrame();
        } else if (this.isRightPressed()) {
          if (this.cursor < this.nameBuffer.length() - 1) {
            this.cursor++;
          } else {
            this.cursor = 0;
          }
          this.flushFrame();
        } else if (keys >= 262144 && keys <= 33554432) {

          // multi-tap text entry on the number keys
          int digit = this.highestBit(keys / 65536);
          byte shift = 0;

          if (digit != this.lastKeyType) {
            if (this.keyRepeat < 20 && this.keyRepeat > 0 && this.cursor < this.nameBuffer.length() - 1) {
              this.cursor++;
            }

            this.letterIndex = 0;
            this.keyRepeat = 0;
          } else if (this.keyRepeat >= 20 && this.cursor != this.nameBuffer.length() - 1) {
          } else {

            this.keyRepeat = 0;
            this.letterIndex = (byte) (this.letterIndex + 1);

            if (digit != 7 && digit != 9) {

              if (this.letterIndex > 2) {
                this.letterIndex = 0;
              }
            } else if (this.letterIndex > 3) {
              this.letterIndex = 0;
            }
          }

          if (digit > 7) {
            shift = 1;
          }

          this.lastKeyType = (byte) digit;
          int charIndex = this.letterIndex + ((digit - 2) * 3) + shift + 1;

          this.nameBuffer.setCharAt(this.cursor, this.alphabet.charAt(charIndex));

          this.flushFrame();
        } else if (this.keyRepeat < 20) {
          this.keyRepeat++;
          if (this.keyRepeat == 20) {

            if (this.cursor < this.nameBuffer.length() - 1) {
              this.cursor++;
            }

            this.lastKeyType = 0;
            this.letterIndex = 0;
          }
        }

        if (!(selectKey || this.isBackPressed())) {
          break;
        }

        int blanks = 0;

        for (int i = 0; i < this.nameBuffer.length(); i++) {
          if (this.nameBuffer.charAt(i) == '-') {

            blanks++;

            this.nameBuffer.setCharAt(i, ' ');
          }
        }

        if (blanks < this.nameBuffer.length()) {

          this.labels[this.currentSlot] = this.nameBuffer.toString();

          this.clearEvents();
          this.transferGame((byte) 1, this.currentSlot);
          this.transferGame((byte) 1, 3);
          this.saveGameData((byte) 1);

          if (this.returnState == 56) {
            this.transferGame((byte) 1, 3);
            this.saveGameData((byte) 1);
            this.mode = 0;
          } else if (this.returnState == 57) {
            this.mode = 7;
            this.fromPause = 1;
          } else {
            this.mode = 51;
          }

          this.returnState = -1;
        } else {
          this.errorCode = 10;
          this.nameBuffer = null;
          this.nameBuffer = new StringBuffer("-------");
        }

        this.flushFrame();
      } break;

      case 80: {
        this.moveCursor2();
        shouldDraw = false;

        if (backKey) {
          this.mode = 55;
        }
      } break;

      case 85: {
        if (selectKey) {
          this.mode = 77;
        } else if (backKey) {
          this.mode = 53;
        }
      } break;

      case 86: {
        this.stepNavigation();
        shouldDraw = false;

        if (backKey) {
          this.mode = 55;
          shouldDraw = true;
        }
      } break;

      case 93: {
        if (selectKey) {

          this.gameStarted = false;
          this.pending = false;
          this.progress = 0;
          this.stage = 1;
          this.mode = 49;
          this.statusText = "";
          this.clearSlot(3);

          this.flagA = false;
        } else if (backKey) {
          this.mode = 0;
        }
      } break;

      case 94: {
        if (backKey) {

          this.startTime = System.currentTimeMillis();

          this.hintId = 93;

          this.timer = 0;
          this.playerX = this.startX << 8;
          this.playerY = this.startY << 8;
          this.facing = 0;
          this.state = 11;

          this.resetState();
          this.resetLevel();

          this.mode = 50;

          this.scrollPos = 0;
          this.bonus = 0;
          this.ended = false;
          this.lives = 2;
          this.pauseCounter = 0;
        }
      } break;

      case 97: {
        if (selectKey || this.isKeyPressed((byte) 8)) {
          this.mode = 50;
        }
      } break;

      case 100: {
        if (selectKey || this.isBackPressed()) {

          this.flagA = false;
          this.saveGameData((byte) 1);

          this.mode = 0;
        }
      } break;

      case 102: {
        if (backKey) {

          this.mode = 50;
          this.scrollPos = 0;
          this.bonus = 0;
          this.ended = false;
          this.lives = 2;
          this.pauseCounter = 0;
        }
      } break;

      case 104: {
        if (backKey) {
          this.mode = 50;
          this.scrollPos = 0;
          this.bonus = 0;
          this.ended = false;
          this.lives = 2;
          this.pauseCounter = 0;
        }
      } break;

      case 107: {
        this.moveCursor2();

        if (backKey) {
          this.mode = 0;
        } else if (selectKey) {

          this.challengeMode = true;
          this.pending = false;
          this.mode = 49;
          this.stage = 1 + (this.menuItem - 120);
          this.gameStarted = false;
        }
      } break;

      case 110: {
        if (this.cooldown == 0) {

        }
      } break;

      case 112: {
        this.moveCursor2();
        if (selectKey || this.isBackPressed()) {
          switch (this.levelOffset) {
            case 0: this.mode = 94; break;
            case 2: this.mode = 74; break;
          }
        }
      } break;

      // restores the default key mapping
      case 116: {
        if (selectKey) {

          byte[] keys = new byte[16];

          keys[0] = 1;
          keys[1] = 6;
          keys[2] = 2;
          keys[3] = 5;
          keys[4] = 18;
          keys[5] = 24;
          keys[6] = 20;
          keys[7] = 22;
          keys[8] = 21;
          keys[9] = 23;
          keys[10] = 25;
          keys[11] = 17;
          keys[12] = 10;
          keys[13] = 3;
          keys[14] = 16;
          keys[15] = 19;

          this.keyCodes = keys;
          byte[] defaultKeys = {1, 6, 2, 5, 18, 24, 20, 22, 21, 23, 25, 17, 10, 3, 16, 19};

          this.saveGameData((byte) 1);
          this.mode = 106;
        } else if (backKey) {
          this.mode = 9;
        }
      } break;

      case 117: {
        if (selectKey || this.isBackPressed()) {
          this.mode = 49;
          if (this.stage == 3) {
            this.mode = 100;
          }
        }
      } break;

      case 118: {
        if (selectKey) {
          this.mode = 50;
        }
      } break;

      case 119: {
        this.stepNavigation();
        if (selectKey || this.isBackPressed()) {
          this.mode = 50;
        }
      } break;

      case 123: {
        if (backKey) {
          this.mode = 0;
        }
      } break;

      case 126: {
        if (backKey) {
          this.mode = 0;
        } else if (selectKey) {
          this.mode = 0;

          try {
            this.openLink(this.updateLink);
            this.setState(3);
          } catch (Exception e) {
          }
        }
      } break;

      case 127: this.moveCursor2();
        if (selectKey || this.isBackPressed()) {
          this.loadStringBank(2048 + globalOffset);
          this.saveGameData((byte) 1);
          this.mode = 4;
        } break;
    }

    if (shouldDraw) {
      this.flushFrame();
    }
  }

  private void moveCursor2() {
    boolean fire = this.isKeyPressed((byte) 1);
    boolean down = this.isKeyPressed((byte) 6);

    if (down) {

      if (!this.skipHidden && (this.menuItem == 627 || this.menuItem == 53)) {
        this.menuItem++;
        this.scrollPos++;
      }

      this.menuItem = (short) (this.menuItem < this.rightKey ? this.menuItem + 1 : this.firstItem);
      this.scrollPos++;
    } else if (fire) {

      if (!this.skipHidden && (this.menuItem == 629 || this.menuItem == 55)) {
        this.menuItem--;
        this.scrollPos--;
      }

      this.menuItem = (short) (this.menuItem > this.firstItem ? this.menuItem - 1 : this.rightKey);
      this.scrollPos--;
    }

    if (this.mode == -3 || this.mode == 127) {
      if (this.menuItem == 669) {
        globalOffset = 0;
      } else if (this.menuItem == 670) {
        globalOffset = 1;
      } else if (this.menuItem == 671) {
        globalOffset = 2;
      } else if (this.menuItem == 672) {
        globalOffset = 3;
      } else if (this.menuItem == 673) {
        globalOffset = 4;
      }
    }
  }

  // An erased slot has no record left to load.
  private void clearSlot(int slot) {
    BaseCanvas.saveRecord(slot, null);
  }

  private void stepNavigation() {
    boolean up = this.isKeyPressed((byte) 1);
    boolean down = this.isKeyPressed((byte) 6);

    if (up) {
      this.scrollPos--;
    } else if (down) {
      this.scrollPos++;
    }
  }

  private boolean slotAvailable() {
    int limit = 0;
    int value = 0;
    int idx = this.headerTextId - 1;

    switch (idx) {
      case 0: {
        value = this.attackCount;
        limit = 9;
      } break;
      case 1: {
        value = this.charges;
        limit = 9;
      } break;
      case 3: {
        value = this.badges;
        limit = 5;
      } break;
      case 7: case 8: case 9: case 10: case 11: case 12: case 13: case 14: case 15: case 16: {
        int skillIdx = this.slot - 7;
        byte pending = 0;

        if (this.activeSkill == 4 + skillIdx) {
          pending = this.ammo;
        }

        if (this.skillLevels[4 + (idx - 7)] != -1) {
          value = this.skillLevels[4 + (idx - 7)] + pending;
        } else {
          value = 0;
        }

        limit = Updatable2.ammoLimits[idx - 7][1];
      } break;
      default: {
        value = 1;
        limit = 5;
      } break;
    }

    return value < limit;
  }

  private boolean hasDuplicateSlots() {
    boolean duplicate = false;

    for (byte i = 0; i < this.keyCodes.length; i++) {
      for (byte j = 0; j < this.keyCodes.length; j++) {
        if (i != j && this.keyCodes[i] == this.keyCodes[j]) {
          duplicate = true;
          break;
        }
      }
    }

    return duplicate;
  }

  private void loadStringBank(int idx) {
    this.stringData = null;
    this.stringOffsets = null;

    if (idx == -1) {
      return;
    }

    try {
      DataInputStream dis = this.openStringStream(idx);

      this.stringOffsets = new char[dis.readShort() + 1];
      this.stringData = new byte[blockSizes[idx & 1023] - (this.stringOffsets.length << 1)];

      char bytesRead = '\u0000';
      int i;

      for (i = 0; i < this.stringOffsets.length - 1; i++) {
        this.stringOffsets[i] = bytesRead;

        short strLen;
        if ((strLen = dis.readShort()) > 0) {
          dis.readFully(this.stringData, bytesRead, strLen);
        }

        bytesRead = (char) (bytesRead + strLen);
      }

      this.stringOffsets[i] = bytesRead;
      dis.close();
    } catch (Exception e) {
      // silently ignore
    }

    blockSizes = null;
    blockBytes = null;
    loadedBank = -1;
    blockChecks = null;
  }

  static DataInputStream openStringStream(int idx) {
    selectBank(idx);
    int blockIndex = idx & 1023;
    return openBlockStream(blockBytes, sumBlockSizes(blockIndex), blockSizes[blockIndex]);
  }

  static void selectBank(int idx) {
    int bank;
    if ((bank = idx >> 10) != 0 && bank != loadedBank) {
      readBankHeader((DataInputStream) null);

      if (bank > 0) {
        try {
          StringBuffer sb;
          (sb = new StringBuffer(8)).setLength(0);
          sb.append('/');
          sb.append("RP");
          sb.append(bank);
          sb.append(".rp");
          String path = sb.toString();
          DataInputStream dis;
          readBankHeader(
              dis = new DataInputStream(GameScreen.class.getResourceAsStream(path)));
          dis.close();
        } catch (Exception ignored) {
        }
      }

      loadedBank = bank;
    }
  }

  private static DataInputStream openBlockStream(byte[] buf, int offset,
                                                 int length) {
    return new DataInputStream(new ByteArrayInputStream(buf, offset, length));
  }

  private static int sumBlockSizes(int blockIndex) {
    int sum = 0;

    while (--blockIndex >= 0) {
      sum += blockSizes[blockIndex];
    }

    return sum;
  }

  static boolean readBankHeader(DataInputStream dis) {
    blockSizes = null;
    blockChecks = null;
    blockBytes = null;

    if (dis == null) {
      loadedBank = -1;
      return false;
    } else {
      loadedBank = 0;

      try {
        // each block size is stored big-endian in 2 or 4 bytes
        int sizeBytes = (1 + (dis.read() & 1)) << 1;
        char count = dis.readChar();

        byte[] sizeTable = new byte[sizeBytes * count];

        dis.readFully(sizeTable);

        blockSizes = new int[count];
        int i = 0;

        int bi;
        for (bi = 0; i < count; i++) {
          for (int nb = sizeBytes - 1; nb >= 0; nb--) {
            blockSizes[i] |=
                (255 & sizeTable[bi++]) << (nb << 3);
          }
        }

        blockChecks = new byte[count];

        dis.readFully(blockChecks);

        blockBytes = new byte[dis.readInt()];

        dis.readFully(blockBytes);
        return true;
      } catch (Exception e) {
        return false;
      }
    }
  }

  private String readString(int idx) {
    char start = this.stringOffsets[idx];
    idx = this.stringOffsets[idx + 1] - start;
    if (this.stringOffsets[0] != 0) {
      idx -= 2;
    }

    return decodeModifiedUtf8(this.stringData, start,
        idx);
  }

  private static String decodeModifiedUtf8(byte[] src, int off, int len) {
    char[] buf = new char[len];
    int pos = 0;
    int out = 0;

    int c;
    while (pos < len && (c = src[off + pos] & 255) <= 127) {
      ++pos;
      buf[out++] = (char) c;
    }

    while (pos < len) {
      switch ((c = src[off + pos] & 255) >> 4) {
        case 0: case 1: case 2: case 3: case 4: case 5: case 6: case 7: {
          ++pos;
          buf[out++] = (char) c;
        } break;

        case 12: case 13: {
          pos += 2;
          byte second = src[off + pos - 1];
          buf[out++] = (char) ((c & 31) << 6
              | second & 63);
        } break;

        case 14: {
          pos += 3;
          byte second = src[off + pos - 2];
          byte third = src[off + pos - 1];
          buf[out++] = (char) ((c & 15) << 12
              | (second & 63) << 6 | ((third & 63) << 0));
        } break;
      }
    }

    return new String(buf, 0, out);
  }


}
