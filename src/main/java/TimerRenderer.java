/*
 * Draws the timer, the score and a framed result panel from digit sprite frames, and converts
 * scaled positions to screen coordinates. Its static state must be set before drawing. setScreen
 * supplies the cell size and the digit buffer, setCurrent supplies the scale factor and the
 * vertical flip, and setOffset supplies the two values that drive the bonus count in the result
 * panel. Digit frames are indexed as the digit minus 1, with 0 at frame 9. It also loads, saves
 * and resets SaveState records under names of the form QGD_a_b_c built from three integers.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Graphics;

public final class TimerRenderer {
    /**
     * Frame indices of the number being drawn by drawNumber, least significant digit first; ten
     * entries are enough for any positive int.
     */
    private static int[] digitBuffer;
    /**
     * Supplies cellWidth and cellHeight for layout and coordinate conversion; set by setScreen.
     */
    private static GameEngine screen;
    private static int currentIndex;
    /**
     * currentIndex converted through FixedMath.toFixed; setCurrent recomputes it each time
     * currentIndex changes.
     */
    private static int baseValue;
    private static boolean flipped;
    public static MenuWidget infoStyle;
    /**
     * offsetX caps the bonus count in drawResultPanel, and offsetY multiplies that count into
     * extraPlusPoint.
     */
    private static int offsetX;
    private static int offsetY;
    public static MenuWidget overlayStyle;

    public static void setOffset(int x, int y) {
        offsetX = x;
        offsetY = y;
    }

    public static void setScreen(GameEngine screen2) {
        // drawNumber writes into this buffer, so setScreen must run before any number is drawn.
        digitBuffer = new int[10];
        for (int i = 0; i < digitBuffer.length; i++) {
            digitBuffer[i] = -1;
        }
        screen = screen2;
    }

    public static void setCurrent(int current, boolean flipped2) {
        currentIndex = current;
        baseValue = FixedMath.toFixed(currentIndex);
        flipped = flipped2;
    }

    public static void drawTimer(Graphics g, int time) {
        Animator spr = GameEngine.getSprite(524293);
        // The timer digits start at the right edge of the label sprite's handle 0, shifted by
        // cellWidth like the sprite itself.
        spr.draw(screen.cellWidth, 0);
        drawDigits(g, time, screen.cellWidth + spr.getHandle(0).x + spr.getHandle(0).width, spr.getHandle(0).y, true, false, true, false);
    }

    // Draws right-aligned from x; with isCalculate it first measures, then draws shifted.
    private static void drawDigits(Graphics g, int time, int x, int y, boolean isLabels, boolean isCalculate, boolean showXX, boolean showX) {
        // Example: 65230 ms gives min 1, sec 5 and xx 23 hundredths, and seconds becomes 65.
        int min = time / 60000;
        int sec = (time - (min * 60000)) / 1000;
        int xx = ((time - (min * 60000)) - (sec * 1000)) / 10;
        if (isLabels && !isCalculate) {
            Animator spr = GameEngine.getSprite(524293);
            Object o = null;
            spr.draw(screen.cellWidth, 0);
        }
        Animator digits = GameEngine.getSprite(458881);
        int curX = x;
        int curY = y;
        int digit = 0;
        int last = 0;
        // Digit d uses frame d - 1 and digit 0 uses frame 9: the hundredths 3 and 2 become frames
        // 2 and 1.
        int digitXX = (xx % 10) - 1;
        int digitX = (xx / 10) - 1;
        if (digitXX == -1) {
            digitXX = 9;
        }
        if (digitX == -1) {
            digitX = 9;
        }
        int seconds = sec + (min * 60);
        // Glyphs are placed right to left, each centred half its width left of curX, so each glyph
        // ends where the previous one began. The order is the last hundredth, the first hundredth,
        // frame 10, then the seconds.
        if (showXX) {
            digits.restartAt(digitXX);
            if (!isCalculate) {
                digits.draw(curX - (digits.getHandle(0).width >> 1), curY + (digits.getHandle(0).height >> 1));
            }
            int curX2 = curX - digits.getHandle(0).width;
            digits.restartAt(digitX);
            if (!isCalculate) {
                digits.draw(curX2 - (digits.getHandle(0).width >> 1), curY + (digits.getHandle(0).height >> 1));
            }
            int curX3 = curX2 - digits.getHandle(0).width;
            digits.restartAt(10);
            if (!isCalculate) {
                digits.draw(curX3 - (digits.getHandle(0).width >> 1), curY + (digits.getHandle(0).height >> 1));
            }
            curX = curX3 - digits.getHandle(0).width;
        }
        // Seconds are emitted least significant digit first; zero seconds still draws a single
        // zero frame.
        if (seconds > 0) {
            int curX4 = curX;
            while (seconds > 0) {
                digit = seconds % 10;
                seconds /= 10;
                int digit2 = digit - 1;
                if (digit2 == -1) {
                    digit2 = 9;
                }
                digits.restartAt(digit2);
                if (!isCalculate) {
                    digits.draw(curX4 - (digits.getHandle(0).width >> 1), curY + (digits.getHandle(0).height >> 1));
                }
                curX4 -= digits.getHandle(0).width;
            }
            curX = curX4;
        } else {
            digits.restartAt(9);
            if (!isCalculate) {
                digits.draw(curX - (digits.getHandle(0).width >> 1), curY + (digits.getHandle(0).height >> 1));
            }
            curX -= digits.getHandle(0).width;
        }
        // With showX, frame 11 is placed left of the seconds.
        if (showX) {
            digits.restartAt(11);
            if (!isCalculate) {
                digits.draw(curX - (digits.getHandle(0).width >> 1), curY + (digits.getHandle(0).height >> 1));
            }
            curX -= digits.getHandle(0).width;
        }
        // The measuring pass moves curX without drawing. Re-running with x shifted right by the
        // measured width makes the drawn run start at x; for example, four 10-pixel glyphs measure
        // 40, so the drawn run ends at x + 40.
        if (isCalculate) {
            drawDigits(g, time, x + (x - curX), y, isLabels, false, showXX, showX);
        }
    }

    public static void drawNumber(Graphics g, int value, Animator digits, int x, int y, boolean isCalculate) {
        Animator spr = digits;
        int num = value;
        int mod = 0;
        // Counts the decimal digits: 407 gives mod 3.
        while (num > 0) {
            num /= 10;
            mod++;
        }
        int i = 0;
        // Values of 0 or below draw a single zero frame at x.
        if (value > 0) {
            int totWidth = 0;
            while (value > 0) {
                int digit = value % 10;
                value /= 10;
                int digit2 = digit - 1;
                if (digit2 == -1) {
                    digit2 = 9;
                }
                if (isCalculate) {
                    spr.restartAt(digit2);
                    totWidth += spr.getHandle(0).width;
                }
                // For 407 the buffer becomes frames 6, 9, 3; reading it backwards paints 4, 0, 7
                // from left to right.
                digitBuffer[i] = digit2;
                i++;
            }
            // totWidth is only summed when isCalculate is true, so the number is centred on x in
            // that case and otherwise starts at x.
            int curX = x - (totWidth >> 1);
            int j = mod - 1;
            while (j >= 0) {
                spr.restartAt(digitBuffer[j]);
                spr.paint(g, curX + (spr.getHandle(0).width >> 1), y + (spr.getHandle(0).height >> 1));
                curX += spr.getHandle(0).width;
                j--;
            }
            return;
        }
        spr.restartAt(9);
        spr.paint(g, x + (spr.getHandle(0).width >> 1), y + (spr.getHandle(0).height >> 1));
    }

    public static void drawScore(Graphics g, int score) {
        Animator spr = GameEngine.getSprite(458879);
        // The score frame follows GameEngine.bonus, and the number starts at that frame's handle
        // 0.
        spr.seekTo(GameEngine.bonus);
        spr.draw(0, 0);
        drawNumber(g, score, GameEngine.getSprite(458881), spr.getHandle(0).x, spr.getHandle(0).y, false);
    }

    public static final void drawLabelEx(Graphics g, TextStyle style, int time, int a, int picture, int extraPlusPoint, int elapsed, boolean hasFPoint, boolean showBonus) {
        // Passes rank -1, so no rank text is drawn.
        drawLabelFull(g, style, time, a, picture, extraPlusPoint, -1, elapsed, showBonus);
    }

    public static final void drawLabelFull(Graphics g, TextStyle style, int time, int a, int picture, int extraPlusPoint, int rank, int elapsed, boolean showBonus) {
        drawResultPanel(g, style, time, picture, rank, elapsed, showBonus);
    }

    public static final void drawLabelSimple(Graphics g, TextStyle style, int time, int picture, int extraPlusPoint, int rank, int elapsed, boolean showBonus) {
        MainCanvas.loadString(102);
        // A time of -1 makes the panel draw frame 11 in place of the time digits.
        drawResultPanel(g, style, -1, picture, rank, elapsed, showBonus);
    }

    public static final void drawLabelAt(Graphics g, TextStyle style, int time, int picture, int extraPlusPoint, int elapsed, boolean showBonus) {
        MainCanvas.loadString(102);
        // Both time and rank are -1: frame 11 replaces the time and no rank text is drawn.
        drawResultPanel(g, style, -1, picture, -1, elapsed, showBonus);
    }

    private static final void drawResultPanel(Graphics g, TextStyle style, int time, int picture, int rank, int elapsed, boolean showBonus) {
        int distTemp = 0;
        int extraPoint = 0;
        int extraPlusPoint = 0;
        if (showBonus) {
            // For example, offsetX 10 and elapsed 2000 give tempA = min(10, 10*1000/2000) = 5.
            // Below elapsed 1000 the result is negative.
            int tempA = Math.min(offsetX, (offsetX * (elapsed - 1000)) / 2000);
            extraPoint = tempA;
            extraPlusPoint = tempA * offsetY;
            // distTemp stays 0 before 4500 ms, then rises linearly to reach extraPlusPoint at 6500
            // ms. Example: offsetX 10, offsetY 100 and elapsed 5500 give extraPlusPoint 1000 and
            // distTemp 1000 * 1000 / 2000 = 500.
            if (elapsed >= 1000) {
                if (elapsed >= 3000 && elapsed >= 4500) {
                    if (elapsed < 6500) {
                        distTemp = Math.max(0, Math.min((extraPlusPoint * (((elapsed - 1000) - 2000) - 1500)) / 2000, extraPlusPoint));
                    } else {
                        distTemp = extraPlusPoint;
                    }
                }
            }
        }
        // The frame is centred horizontally and sits 9 pixels below the vertical centre.
        int titleX = screen.cellWidth / 2;
        int titleY = (screen.cellHeight / 2) + 9;
        // The inner width leaves 5 pixels on each side plus the widths of the two side edge
        // pieces. The inner height leaves 5 and 20 pixels plus the heights of the top and bottom
        // edge pieces.
        int realWidth = ((screen.cellWidth - 5) - 5) - ResourceCache.getInstance().getResource(589857).getBoundRight() - ResourceCache.getInstance().getResource(589856).getBoundRight();
        int realHeight = ((screen.cellHeight - 5) - 20) - ResourceCache.getInstance().getResource(524308).getBoundBottom() - ResourceCache.getInstance().getResource(524305).getBoundBottom();
        // The resources map to drawFrame's pieces in this order: top edge, top-right, right edge,
        // bottom-right, bottom edge, bottom-left, left edge, top-left.
        drawFrame(g, style, "", titleX, titleY, realWidth, realHeight, ResourceCache.getInstance().getResource(524308), ResourceCache.getInstance().getResource(524310), ResourceCache.getInstance().getResource(589856), ResourceCache.getInstance().getResource(524307), ResourceCache.getInstance().getResource(524305), ResourceCache.getInstance().getResource(524309), ResourceCache.getInstance().getResource(589857), ResourceCache.getInstance().getResource(524304), 16759296);
        ResourceCache.getInstance().getResource(524329);
        Animator badgeLeft = ResourceCache.getInstance().getResource(524328);
        Animator badgeRight = ResourceCache.getInstance().getResource(524331);
        Animator badgeFill = ResourceCache.getInstance().getResource(524333);
        // The badge row sits 10 pixels above titleY. It runs from x 20 to a right cap that ends 20
        // pixels from the right edge, with fill tiles between them.
        int badgeY = (titleY - badgeLeft.getBoundBottom()) - 10;
        int rightX = (screen.cellWidth - 20) - badgeRight.getBoundRight();
        int curX = 20;
        badgeLeft.paint(g, curX, badgeY);
        badgeRight.paint(g, rightX, badgeY);
        for (int x = curX + badgeLeft.getBoundRight(); x < rightX; x += badgeFill.getBoundRight()) {
            badgeFill.paint(g, x, badgeY);
        }
        style.drawText(g, MainCanvas.loadString(103), curX + badgeLeft.getHandle(0).x, badgeY + badgeLeft.getHandle(0).y, 20);
        if (time == -1) {
            Animator digits = ResourceCache.getInstance().getResource(458881);
            digits.restartAt(11);
            digits.paint(g, curX + badgeLeft.getHandle(1).x + (digits.getHandle(0).width >> 1), badgeY + badgeLeft.getHandle(1).y + (digits.getHandle(0).height >> 1));
        } else {
            // The digits are measured first so they start at the left badge's handle 1. The time
            // shown drops by distTemp while the bonus row's remaining count drops by the same
            // amount.
            drawDigits(g, time - distTemp, curX + badgeLeft.getHandle(1).x, badgeY + badgeLeft.getHandle(1).y, false, true, true, false);
        }
        Animator resultPic = null;
        // The picture must be 0 to 3; any other value leaves resultPic null at the paint below.
        switch (picture) {
            case 0:
                resultPic = ResourceCache.getInstance().getResource(458803);
                break;
            case 1:
                resultPic = ResourceCache.getInstance().getResource(458802);
                break;
            case 2:
                resultPic = ResourceCache.getInstance().getResource(458804);
                break;
            case 3:
                resultPic = ResourceCache.getInstance().getResource(458805);
                break;
        }
        resultPic.paint(g, rightX + badgeRight.getHandle(0).x, badgeY + badgeRight.getHandle(0).y);
        // Ranks 1 to 4 pick strings 84 to 87, drawn at the right badge's handle 1; any other rank
        // draws nothing there.
        if (rank != -1) {
            switch (rank) {
                case 1:
                    style.drawText(g, MainCanvas.loadString(84), rightX + badgeRight.getHandle(1).x, badgeY + badgeRight.getHandle(1).y, 65);
                    break;
                case 2:
                    style.drawText(g, MainCanvas.loadString(85), rightX + badgeRight.getHandle(1).x, badgeY + badgeRight.getHandle(1).y, 65);
                    break;
                case 3:
                    style.drawText(g, MainCanvas.loadString(86), rightX + badgeRight.getHandle(1).x, badgeY + badgeRight.getHandle(1).y, 65);
                    break;
                case 4:
                    style.drawText(g, MainCanvas.loadString(87), rightX + badgeRight.getHandle(1).x, badgeY + badgeRight.getHandle(1).y, 65);
                    break;
            }
        }
        // The bonus row shows extraPoint centred just right of a quarter of the width. While both
        // extraPoint and remaining are positive, it also shows remaining, right-aligned at 80
        // percent of the width with frame 11 in front.
        if (showBonus && offsetX > 0) {
            Animator labels = GameEngine.getSprite(458879);
            labels.seekTo(0);
            Animator digits2 = GameEngine.getSprite(458881);
            int pointerX = screen.cellWidth / 4;
            int pointerY = (screen.cellHeight * 24) / 100;
            int xx = (screen.cellWidth * 80) / 100;
            int remaining = extraPlusPoint - distTemp;
            int d5 = digits2.getBoundBottom();
            labels.draw(pointerX - ((d5 * 75) / 100), pointerY - ((d5 * 6) / 5));
            drawNumber(g, extraPoint, digits2, pointerX + ((digits2.getBoundRight() * 3) / 2), pointerY - digits2.getBoundBottom(), true);
            if (extraPoint > 0) {
                if (remaining > 0) {
                    drawDigits(g, remaining, xx, pointerY - digits2.getBoundBottom(), false, false, true, true);
                }
            }
        }
        // The title string is centred half a line above the frame's top edge and drawn after
        // everything else in the panel.
        style.drawText(g, MainCanvas.loadString(99), titleX, titleY - (realHeight >> 1) - (style.getLineHeight() >> 1), 65);
    }

    private static void drawFrame(Graphics g, TextStyle style, String str, int titleX, int titleY, int realWidth, int realHeight, Animator a1, Animator a2, Animator a3, Animator a4, Animator a5, Animator a6, Animator a7, Animator a8, int color) {
        Graphics graphics = g;
        Animator leftTop = a8;
        Animator rightTop = a2;
        Animator rightMid = a3;
        Animator rightBottom = a4;
        Animator topMid = a1;
        Animator bottomMid = a5;
        Animator leftBottom = a6;
        Animator midLeft = a7;
        // Each edge is tiled from the top-left and stops one tile short. The last tile is then
        // placed flush with the far end, overlapping its neighbour, so the edge reaches the end
        // whatever the size.
        int left = titleX - realWidth / 2;
        int right = titleX + realWidth / 2;
        int top = titleY - realHeight / 2;
        int y = titleY + realHeight / 2;
        graphics.setColor(color);
        graphics.fillRect(left, top, realWidth, realHeight);
        int x = right;
        int y2 = top;
        // Both side edges step by the right edge's height, and top and bottom both step by the
        // bottom edge's width, so each pair is laid out using one piece's size.
        while (y2 < y - rightMid.getBoundBottom()) {
            rightMid.paint(graphics, x, y2);
            midLeft.paint(graphics, left, y2);
            y2 += rightMid.getBoundBottom();
        }
        rightMid.paint(graphics, x, y - rightMid.getBoundBottom());
        midLeft.paint(graphics, left, y - midLeft.getBoundBottom());
        int x2 = right;
        int x3 = left;
        while (x3 < x2 - bottomMid.getBoundRight()) {
            topMid.paint(graphics, x3, top);
            bottomMid.paint(graphics, x3, y);
            x3 += bottomMid.getBoundRight();
        }
        topMid.paint(graphics, x2 - topMid.getBoundRight(), top);
        bottomMid.paint(graphics, x2 - bottomMid.getBoundRight(), y);
        // Corners are painted last so they cover the ends of the edge tiles.
        leftTop.paint(graphics, left, top);
        rightTop.paint(graphics, x, top);
        leftBottom.paint(graphics, left, y);
        rightBottom.paint(graphics, x, y);
        style.drawText(graphics, str, titleX, top, 33);
    }

    public static int toColumn(int cury) {
        return FixedMath.ratio(cury, currentIndex);
    }

    public static int scaledValue(int ypos) {
        // Scales a position by the factor set through setCurrent; computeX and computeY both build
        // on it.
        return FixedMath.toInt(FixedMath.multiply(ypos, baseValue));
    }

    public static int computeY(int ypos) {
        if (flipped) {
            // When flipped, the scaled value is subtracted from cellHeight instead of added, so y
            // runs the other way on screen.
            return (screen.cellHeight - scaledValue(ypos)) - EasedPosition.getY() - (screen.cellHeight >> 1);
        }
        return (scaledValue(ypos) - EasedPosition.getY()) + (screen.cellHeight >> 1);
    }

    public static int computeX(int xpos) {
        // A position whose scaled value equals EasedPosition's x lands at the horizontal centre of
        // the cell.
        return (scaledValue(xpos) - EasedPosition.getX()) + (screen.cellWidth >> 1);
    }

    public static SaveState loadRecord(int level, int part, int score) {
        // Example: level 2, part 1 and score 0 read the record named QGD_2_1_0.
        String tableName = new StringBuffer().append("QGD_").append(Integer.toString(level)).append("_").append(Integer.toString(part)).append("_").append(Integer.toString(score)).toString();
        SaveState record = new SaveState();
        byte[] data = MainCanvas.readRecord(tableName);
        if (data != null) {
            try {
                ByteArrayInputStream bais = new ByteArrayInputStream(data);
                DataInputStream dis = new DataInputStream(bais);
                record.readFrom(dis);
                dis.close();
                bais.close();
            } catch (Exception ex) {
                String str = ex.getMessage();
            }
        } else {
            // With nothing stored, the three key values go into score, lives and timer, the fields
            // saveRecord builds its name from, so a new record saves back under the same name.
            record.score = level;
            record.lives = part;
            record.timer = score;
        }
        return record;
    }

    public static void saveRecord(SaveState record) {
        try {
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            DataOutputStream dos = new DataOutputStream(baos);
            record.writeTo(dos);
            // The name comes from the record's own fields, so changing score, lives or timer saves
            // the record under a different name.
            MainCanvas.saveRecord(new StringBuffer().append("QGD_").append(Integer.toString(record.score)).append("_").append(Integer.toString(record.lives)).append("_").append(Integer.toString(record.timer)).toString(), baos.toByteArray());
            dos.close();
            baos.close();
        } catch (Exception ex) {
            String str = ex.getMessage();
        }
    }

    public static void resetRecords() {
        // Writes null data under all 30 names for i from 0 to 5 and j from 0 to 4. The third part
        // follows levelTier(j), for example QGD_3_2_1.
        for (int i = 0; i < 6; i++) {
            for (int j = 0; j < 5; j++) {
                int lvl = 0;
                if (j != 0) {
                    lvl = (j == 1 || j == 2) ? 1 : 2;
                }
                MainCanvas.saveRecord(new StringBuffer().append("QGD_").append(i).append("_").append(j).append("_").append(lvl).toString(), null);
            }
        }
    }

    public static void clearBest() {
        MainCanvas.saveRecord("BGD", null);
    }

    public static int encodeKey(int eventType, int evtindex, int evtidx) {
        // Example: encodeKey(2, 4, 1) is 30 + 5 + 4 = 39. Keys stay distinct while evtindex is 0
        // to 4 and evtidx is 0 to 2.
        return (eventType * 3 * 5) + (evtidx * 5) + evtindex;
    }

    public static int levelTier(int index) {
        switch (index) {
            case 0:
                return 0;
            case 1:
            case 2:
                return 1;
            default:
                return 2;
        }
    }

    public static boolean isLast(Animator amin) {
        // True on the last frame of the cycle or any position beyond it.
        if (amin.getPosition() >= amin.cycleLength() - 1) {
            return true;
        }
        return false;
    }

    public static int[] removeAt(int[] groupList, int index) {
        // The index must lie inside the array; otherwise every element is copied into an array one
        // slot shorter and the copy overruns. An empty array gives a negative length. The
        // remaining elements keep their order.
        int[] newGroups = new int[groupList.length - 1];
        int j = 0;
        for (int i = 0; i < groupList.length; i++) {
            if (i != index) {
                newGroups[j] = groupList[i];
                j++;
            }
        }
        return newGroups;
    }
}
