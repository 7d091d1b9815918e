import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import javax.microedition.lcdui.Image;

public final class GameScreen extends BaseCanvas implements ProbabilityTable, Updatable, SpriteData, OffsetTable, ThresholdTable, Updatable2 {


  private void updateState3() {

    boolean shouldDraw = true;

    boolean selectKey = this.isActionPressed((byte) 27);
    boolean backKey = this.isActionPressed((byte) 29);

    this.needsRepaint = true;

    switch (this.state) {

      case -3 -> {
        this.moveCursor2();
      }

      case -2 -> {
        if (backKey) {

          this.soundOff = 1;
          this.loading = false;
          this.imageX = 64 - (this.backgroundImage.getWidth() >> 1);
          this.imageY = 0;
          this.introCounter = 275;
          this.soundAsked = true;
          this.saveGameData((byte) 1);
          this.state = -1;
        } else if (selectKey) {

          this.loading = false;
          this.imageX = 64 - (this.backgroundImage.getWidth() >> 1);
          this.imageY = 0;
          this.introCounter = 275;
          this.soundAsked = true;
          this.saveGameData((byte) 1);
          this.state = -1;
        }
      }

      case -1 -> {
        if (this.isActionPressed((byte) 21)) {

          this.loading = false;
          this.imageX = 64 - (this.backgroundImage.getWidth() >> 1);
          this.imageY = 0;
          this.introCounter = 275;
          this.state = -4;
          this.hideMenu();
          this.menu.open(0);
        }
      }

      case 0 -> {
        if (!this.loading) {
          this.moveCursor2();

          if (!selectKey && !this.isBackPressed()) {
            break;
          }

          this.backgroundImage = null;

          switch (this.menuItem) {
            case 51, 624 -> {
              this.transferState((byte) 0, 3);
              this.gameStarted = false;
              this.currentSlot = 3;
              this.state = 49;
              this.resumeGame = true;
            }
            case 52, 626 -> {
              if (this.hasSavedGame) {
                this.state = 93;
              } else {
                this.resumeGame = false;
                this.state = 49;
                this.mode = 1;
                this.gameStarted = false;
              }
            }
            case 53, 627 -> this.state = 3;
            case 54, 628 -> {
              this.state = 0;
              this.openLink(this.homeLink);
            }
            case 55, 629 -> this.state = 4;
            case 56, 630 -> this.state = 5;
            case 57, 631 -> this.state = 6;
            case 58, 632 -> this.state = 7;
            case 625 -> this.state = 123;
          }
        }
      }

      case 3 -> {
        this.confirmSelection();
        if (backKey) {
          this.state = 0;
        }
      }

      case 4 -> {
        this.moveCursor2();

        if (backKey) {
          this.state = 0;
        } else if (selectKey || this.isBackPressed()) {
          switch (this.menuItem) {
            case 675 -> {
              this.soundOff = (byte) (this.soundOff == 0 ? 1 : 0);
              this.saveGameData((byte) 1);
              if (this.soundOff == 0) {
                this.showMenu(1);
              }
            }

            case 676 -> this.vibrationOff = (byte) (this.vibrationOff == 0 ? 1 : 0);

            case 677 -> this.state = 8;

            case 678 -> this.state = 9;

            case 679 -> this.state = 10;

            case 680 -> this.state = 127;
          }
        }

        if (this.menuItem == 60) {

          this.hintId = -1;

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
          this.hintId = 39;
        }
      }

      case 5, 6 -> {
        shouldDraw = false;
        this.stepNavigation();

        if (backKey) {
          this.state = 0;
        }
      }

      case 7 -> {
        if (backKey) {

          if (this.fromPause == 1) {
            this.state = 51;
            this.fromPause = 0;
          } else {
            this.state = 0;
          }
        } else if (selectKey) {
          this.saveGameData((byte) 1);
          this.requestExit(3);
        }
      }

      case 8 -> {
        this.moveCursor2();
        shouldDraw = false;

        if (backKey) {
          this.state = 4;
          shouldDraw = true;
        }
      }

      case 9 -> {
        if (selectKey) {

          for (int i = 0; i < 3; i++) {
            this.clearSlot(i);
          }

          this.slotNames = null;

          this.slotNames = new String[]{" ", " ", " "};
          this.playerName = new String(" ");

          this.saveGameData((byte) 1);
          this.state = 3;
        } else if (backKey) {
          this.state = 4;
        }
      }

      case 10 -> {
        this.moveCursor2();
        shouldDraw = false;

        if (backKey) {
          this.state = 4;
        }
      }

      case 45 -> {
        this.moveCursor2();

        if (selectKey || this.isBackPressed()) {
          this.state = 49;
        } else if (backKey) {
          this.state = 0;
        }
      }

      case 51 -> {
        this.moveCursor2();

        if (selectKey || this.isBackPressed()) {
          if (this.menuItem == 69) {
            this.state = 50;
          } else {
            this.state = (byte) (53 + ((this.menuItem - this.firstItem) - 1));
          }

          this.returnState = this.state;

          if (this.state == 56) {
            this.state = 57;
          }
        }
      }

      case 53 -> {
        this.moveCursor2();

        if (selectKey || this.isBackPressed()) {
          this.currentSlot = this.menuItem;

          if (this.slotNames[this.menuItem].equals(new String(" "))) {
            this.state = 77;
          } else {
            this.state = 85;
          }
        } else if (backKey) {
          this.storeRecord((byte) 1, 3);
          this.saveGameData((byte) 1);
          this.state = 51;
        }
      }

      case 54 -> {
        this.confirmSelection();
        if (backKey) {
          this.state = 51;
        }
      }

      case 55 -> {
        this.moveCursor2();
        if (backKey) {
          this.state = 51;
        } else if (selectKey || this.isBackPressed()) {
          switch (this.menuItem) {
            case 61 -> {
              this.soundOff = this.soundOff == 0 ? (byte) 1 : (byte) 0;
              this.saveGameData((byte) 1);
              if (this.soundOff == 0) {
                this.showMenu(1);
              }
            }
            case 62 -> this.vibrationOff = (byte) (this.vibrationOff == 0 ? 1 : 0);
            case 63 -> this.state = 86;
            case 64 -> this.state = 59;
            case 65 -> this.state = 80;
            case 68 -> this.state = 79;
          }
        }

        if (this.menuItem == 60) {

          this.hintId = -1;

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
          this.hintId = 39;
        }
      }

      case 57 -> {
        if (backKey) {

          this.clearEvents();
          this.storeRecord((byte) 1, 3);
          this.saveGameData((byte) 1);

          if (this.returnState == 56) {
            this.state = 0;
          } else {
            this.state = 7;
            this.fromPause = 1;
          }

          this.returnState = -1;
        } else if (selectKey) {

          this.state = 53;

          this.clearEvents();
          this.storeRecord((byte) 1, 3);
          this.saveGameData((byte) 1);
        }
      }

      case 59 -> {
        if (selectKey) {
          for (int i = 0; i < 3; i++) {
            this.clearSlot(i);
          }
          this.slotNames = null;

          this.slotNames = new String[]{" ", " ", " "};
          this.playerName = new String(" ");

          this.saveGameData((byte) 1);
          this.state = 54;
        } else if (backKey) {
          this.state = 55;
        }
      }

      case 70 -> {
        if (selectKey) {

          if (this.startLevel < 0) {
            if (this.mode == 1) {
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

          this.beginPlay();
          this.state = 50;
        } else if (backKey) {

          if (this.health <= 0) {
            this.health = 100;
          }

          this.clearEvents();
          this.storeRecord((byte) 1, 3);
          this.saveGameData((byte) 1);
          this.state = 0;
        }
      }

      case 77 -> {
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

          if (digit != this.lastKey) {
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

          this.lastKey = (byte) digit;
          int charIndex = this.letterIndex + ((digit - 2) * 3) + shift + 1;

          this.nameBuffer.setCharAt(this.cursor, this.alphabet.charAt(charIndex));

          this.flushFrame();
        } else if (this.keyRepeat < 20) {
          this.keyRepeat++;
          if (this.keyRepeat == 20) {

            if (this.cursor < this.nameBuffer.length() - 1) {
              this.cursor++;
            }

            this.lastKey = 0;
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

          this.slotNames[this.currentSlot] = this.nameBuffer.toString();

          this.clearEvents();
          this.storeRecord((byte) 1, this.currentSlot);
          this.storeRecord((byte) 1, 3);
          this.saveGameData((byte) 1);

          if (this.returnState == 56) {
            this.storeRecord((byte) 1, 3);
            this.saveGameData((byte) 1);
            this.state = 0;
          } else if (this.returnState == 57) {
            this.state = 7;
            this.fromPause = 1;
          } else {
            this.state = 51;
          }

          this.returnState = -1;
        } else {
          this.errorTimer = 10;
          this.nameBuffer = null;
          this.nameBuffer = new StringBuffer("-------");
        }

        this.flushFrame();
      }

      case 80 -> {
        this.moveCursor2();
        shouldDraw = false;

        if (backKey) {
          this.state = 55;
        }
      }

      case 85 -> {
        if (selectKey) {
          this.state = 77;
        } else if (backKey) {
          this.state = 53;
        }
      }

      case 86 -> {
        this.stepNavigation();
        shouldDraw = false;

        if (backKey) {
          this.state = 55;
          shouldDraw = true;
        }
      }

      case 93 -> {
        if (selectKey) {

          this.gameStarted = false;
          this.resumeGame = false;
          this.progress = 0;
          this.mode = 1;
          this.state = 49;
          this.statusText = "";
          this.clearSlot(3);

          this.hasSavedGame = false;
        } else if (backKey) {
          this.state = 0;
        }
      }

      case 94 -> {
        if (backKey) {

          this.startTime = System.currentTimeMillis();

          this.nextState = 93;

          this.timer = 0;
          this.posX = this.startX << 8;
          this.posY = this.startY << 8;
          this.facing = 0;
          this.action = 11;

          this.resetState();
          this.resetLevel();

          this.state = 50;

          this.scroll = 0;
          this.bonus = 0;
          this.ended = false;
          this.lives = 2;
          this.pauseCounter = 0;
        }
      }

      case 97 -> {
        if (selectKey || this.isActionPressed((byte) 8)) {
          this.state = 50;
        }
      }

      case 100 -> {
        if (selectKey || this.isBackPressed()) {

          this.hasSavedGame = false;
          this.saveGameData((byte) 1);

          this.state = 0;
        }
      }

      case 102 -> {
        if (backKey) {

          this.state = 50;
          this.scroll = 0;
          this.bonus = 0;
          this.ended = false;
          this.lives = 2;
          this.pauseCounter = 0;
        }
      }

      case 104 -> {
        if (backKey) {
          this.state = 50;
          this.scroll = 0;
          this.bonus = 0;
          this.ended = false;
          this.lives = 2;
          this.pauseCounter = 0;
        }
      }

      case 107 -> {
        this.moveCursor2();

        if (backKey) {
          this.state = 0;
        } else if (selectKey) {

          this.challengeMode = true;
          this.resumeGame = false;
          this.state = 49;
          this.mode = 1 + (this.menuItem - 120);
          this.gameStarted = false;
        }
      }

      case 110 -> {
        if (this.cooldown == 0 && this.canAttack()) {

        }
      }

      case 112 -> {
        this.moveCursor2();
        if (selectKey || this.isBackPressed()) {
          switch (this.choice) {
            case 0 -> this.state = 94;
            case 2 -> this.state = 74;
          }
        }
      }

      // restores the default key mapping
      case 116 -> {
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
          this.state = 106;
        } else if (backKey) {
          this.state = 9;
        }
      }

      case 117 -> {
        if (selectKey || this.isBackPressed()) {
          this.state = 49;
          if (this.mode == 3) {
            this.state = 100;
          }
        }
      }

      case 118 -> {
        if (selectKey) {
          this.state = 50;
        }
      }

      case 119 -> {
        this.stepNavigation();
        if (selectKey || this.isBackPressed()) {
          this.state = 50;
        }
      }

      case 123 -> {
        if (backKey) {
          this.state = 0;
        }
      }

      case 126 -> {
        if (backKey) {
          this.state = 0;
        } else if (selectKey) {
          this.state = 0;

          try {
            this.openLink(this.updateLink);
            this.requestExit(3);
          } catch (Exception e) {
          }
        }
      }

      case 127 -> this.moveCursor2();
    }

    if (shouldDraw) {
      this.flushFrame();
    }
  }

  private void moveCursor2() {
    boolean fire = this.isActionPressed((byte) 1);
    boolean down = this.isActionPressed((byte) 6);

    if (down) {

      if (!this.skipHidden && (this.menuItem == 627 || this.menuItem == 53)) {
        this.menuItem++;
        this.scroll++;
      }

      this.menuItem = (short) (this.menuItem < this.lastItem ? this.menuItem + 1 : this.firstItem);
      this.scroll++;
    } else if (fire) {

      if (!this.skipHidden && (this.menuItem == 629 || this.menuItem == 55)) {
        this.menuItem--;
        this.scroll--;
      }

      this.menuItem = (short) (this.menuItem > this.firstItem ? this.menuItem - 1 : this.lastItem);
      this.scroll--;
    }

    if (this.state == -3 || this.state == 127) {
      if (this.menuItem == 669) {
        this.detailLevel = 0;
        this.effectsLevel = 0;
        this.backgroundLevel = 0;
      } else if (this.menuItem == 670) {
        this.detailLevel = 1;
        this.effectsLevel = 1;
        this.backgroundLevel = 1;
      } else if (this.menuItem == 671) {
        this.detailLevel = 2;
        this.effectsLevel = 2;
        this.backgroundLevel = 2;
      } else if (this.menuItem == 672) {
        this.detailLevel = 3;
        this.effectsLevel = 3;
        this.backgroundLevel = 3;
      } else if (this.menuItem == 673) {
        this.detailLevel = 4;
        this.effectsLevel = 4;
        this.backgroundLevel = 4;
      }
    }
  }

  private void stepNavigation() {
    boolean up = this.isActionPressed((byte) 1);
    boolean down = this.isActionPressed((byte) 6);

    if (up) {
      this.scroll--;
    } else if (down) {
      this.scroll++;
    }
  }

  private boolean slotAvailable() {
    int limit = 0;
    int value = 0;
    int idx = this.headerTextId - 1;

    switch (idx) {
      case 0 -> {
        value = this.attackLevel;
        limit = 9;
      }
      case 1 -> {
        value = this.defenseLevel;
        limit = 9;
      }
      case 3 -> {
        value = this.speedLevel;
        limit = 5;
      }
      case 7, 8, 9, 10, 11, 12, 13, 14, 15, 16 -> {
        int skillIdx = this.slot - 7;
        byte pending = 0;

        if (this.pendingSkill == 4 + skillIdx) {
          pending = this.pendingLevel;
        }

        if (this.skillLevels[4 + (idx - 7)] != -1) {
          value = this.skillLevels[4 + (idx - 7)] + pending;
        } else {
          value = 0;
        }

        limit = Updatable2.SKILL_LIMITS[idx - 7][1];
      }
      default -> {
        value = 1;
        limit = 5;
      }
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

  private DataInputStream openStringStream(int idx) {
    selectBank(idx);
    int blockIndex = idx & 1023;
    return openBlockStream(blockBytes, sumBlockSizes(blockIndex), blockSizes[blockIndex]);
  }

  private void selectBank(int idx) {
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
              dis = new DataInputStream(this.getClass().getResourceAsStream(path)));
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

  private static boolean readBankHeader(DataInputStream dis) {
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
        case 0, 1, 2, 3, 4, 5, 6, 7 -> {
          ++pos;
          buf[out++] = (char) c;
        }

        case 12, 13 -> {
          pos += 2;
          byte second = src[off + pos - 1];
          buf[out++] = (char) ((c & 31) << 6
              | second & 63);
        }

        case 14 -> {
          pos += 3;
          byte second = src[off + pos - 2];
          byte third = src[off + pos - 1];
          buf[out++] = (char) ((c & 15) << 12
              | (second & 63) << 6 | ((third & 63) << 0));
        }
      }
    }

    return new String(buf, 0, out);
  }


}
