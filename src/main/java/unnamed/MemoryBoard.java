/*
 * Runs a memory card game on static state: a grid of paired card values, flags for each card, a
 * cursor and a score. configure must run first to allocate the arrays and set the card bitmap, and
 * setBoardSize then picks the active size and deals. selectCard flips cards and checks for pairs.
 * A mismatched pair stays face up until the cursor moves or checkMismatchTimeout sees two seconds
 * pass, and then resolvePicks turns it down. Matched pairs are logged so that unmatchRandomPairs
 * can turn them face down again.
 */
package unnamed;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Region;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

public final class MemoryBoard {

    private static int maxColumns = 8;
    private static int maxRows = 8;
    private static int cardSize = 32;
    /**
     * Indexed [row][column] and sized to the maximum grid; only the top-left rows x columns part
     * is in use.
     */
    private static int[][] cardValues;
    /**
     * Flag bit 1 draws the card's value image, and bit 2 marks a card already shown in a
     * mismatched pair.
     */
    private static int[][] cardFlags;
    private static int columns = 4;
    private static int rows = 4;
    private static int cursorColumn = 0;
    private static int cursorRow = 0;
    /**
     * Each pick holds one row and column; -1 in both means empty.
     */
    private static int[][] firstPick = new int[1][2];
    private static int[][] secondPick = new int[1][2];
    private static List freeCells = new ArrayList();
    private static final Random random = new Random(System.currentTimeMillis());
    private static boolean mismatchPending = false;
    private static Paint paint;
    private static Path cursorPath;
    private static long roundStartMillis;
    /**
     * Time of the last mismatch. -1 (all bits set) means none, and the > 0 test in
     * checkMismatchTimeout skips both that value and the initial 0.
     */
    private static long mismatchMillis;
    private static int score;
    private static int matchCount;
    /**
     * Slots of four ints, holding row and column of each card in a matched pair, or -1 when the
     * slot is free. 128 ints give 32 slots, enough for the 32 pairs of an 8x8 board.
     */
    private static final int[] matchedPairs = new int[128];
    private static Bitmap cardBitmap;
    private static int boardWidth;
    private static int boardHeight;

    static {
        paint = new Paint();
        cursorPath = new Path();
    }

    /**
     * Deals each value onto exactly two cells: value goes up after placing a card while an odd
     * number of cells remained. With 16 cells, counts 16 and 15 both place 1, then 14 and 13 place
     * 2, and so on, giving values 1 to 8 twice each.
     */
    public static void shuffleBoard() {
        freeCells.clear();
        for (int r = 0; r < rows; r++) {
            for (int c = 0; c < columns; c++) {
                freeCells.add(new int[]{r, c});
            }
        }
        int count = freeCells.size();
        int value = 1;
        while (count > 0) {
            int index = random.nextInt(count);
            int[] cell = (int[]) freeCells.get(index);
            cardValues[cell[0]][cell[1]] = value;
            cardFlags[cell[0]][cell[1]] = 0;
            freeCells.remove(index);
            if ((count & 1) > 0) {
                value++;
            }
            count = freeCells.size();
        }
        cursorRow = 0;
        cursorColumn = 0;
        matchCount = 0;
        clearPicks(3);
        for (int i = matchedPairs.length - 1; i >= 0; i--) {
            matchedPairs[i] = -1;
        }
    }

    /**
     * For each requested pair, starts from a random slot boundary (index rounded down to a
     * multiple of 4) and scans the following slots, wrapping at the end. It turns the first logged
     * pair face down, clearing all of its flags. A full lap that finds no logged pair ends the
     * whole method. For example, 67 rounds to start 64, and the scan checks 68 through 124, then 0
     * through 64.
     */
    public static void unmatchRandomPairs(int pairCount) {
        while (pairCount-- > 0) {
            int start = random.nextInt(matchedPairs.length) & ~3;
            for (int idx = start + 4; ; idx += 4) {
                if (idx >= matchedPairs.length) {
                    idx = 0;
                }
                if (matchedPairs[idx] >= 0) {
                    cardFlags[matchedPairs[idx]][matchedPairs[idx + 1]] = 0;
                    cardFlags[matchedPairs[idx + 2]][matchedPairs[idx + 3]] = 0;
                    matchedPairs[idx] = -1;
                    matchedPairs[idx + 1] = -1;
                    matchedPairs[idx + 2] = -1;
                    matchedPairs[idx + 3] = -1;
                    matchCount--;
                    if (matchCount < 0) {
                        matchCount = 0;
                        break;
                    }
                    break;
                }
                if (idx == start) {
                    return;
                }
            }
        }
    }

    /**
     * Wraps by one grid length at each edge, so on 4 columns, column 0 with dx -1 becomes 3. Any
     * call also turns down a pending mismatched pair at once.
     */
    public static void moveCursor(int dx, int dy) {
        cursorColumn += dx;
        cursorRow += dy;
        if (cursorColumn < 0) {
            cursorColumn += columns;
        }
        if (cursorColumn >= columns) {
            cursorColumn -= columns;
        }
        if (cursorRow < 0) {
            cursorRow += rows;
        }
        if (cursorRow >= rows) {
            cursorRow -= rows;
        }
        if (mismatchPending) {
            resolvePicks();
            mismatchPending = false;
            mismatchMillis = 0xFFFFFFFFFFFFFFFFL;
        }
    }

    /**
     * Arrays are sized to the maximum grid, so later setBoardSize calls never reallocate.
     */
    public static void configure(int colsMax, int rowsMax, int w, int h, Bitmap bmp) {
        maxColumns = colsMax;
        maxRows = rowsMax;
        boardHeight = h;
        boardWidth = w;
        cardValues = new int[maxRows][maxColumns];
        cardFlags = new int[maxRows][maxColumns];
        cardBitmap = bmp;
        paint.setColor(0xCC000000);
        paint.setStrokeWidth(1.0f);
        paint.setStyle(Paint.Style.STROKE);
        cursorPath.addRect(0.0f, 0.0f, cardSize, cardSize, Path.Direction.CCW);
    }

    /**
     * Draws column by column, with each card in a 32-pixel cell and a 33-pixel stride. cardBitmap
     * is used as a strip of 32-pixel frames: shifting it left by value << 5 exposes frame value in
     * the clipped cell, for example value 3 at cx 100 draws the strip at x 4 and shows pixels 96
     * to 127. Cards without bit 1 show frame 0.
     */
    public static void drawBoard(Canvas canvas, int x, int y) {
        int cx = x;
        for (int c = 0; c < columns; c++) {
            int cy = y;
            for (int r = 0; r < rows; r++) {
                canvas.clipRect(cx, cy, cx + 32, cy + 32, Region.Op.REPLACE);
                boolean isBack = (cardFlags[r][c] & 1) > 0;
                if (isBack) {
                    canvas.drawBitmap(cardBitmap, cx - (cardValues[r][c] << 5), cy, null);
                } else {
                    canvas.drawBitmap(cardBitmap, cx, cy, null);
                }
                cy += 33;
            }
            cx += 33;
        }
        // Places the cursor outline one pixel up and left of its cell's corner.
        int cx2 = x + (cursorColumn * 33) - 1;
        int cy2 = y + (cursorRow * 33) - 1;
        // Each card draw replaced the clip, so it is reset to the whole board before the cursor is
        // drawn.
        canvas.clipRect(0.0f, 0.0f, boardWidth, boardHeight, Region.Op.REPLACE);
        canvas.save();
        canvas.translate(cx2, cy2);
        canvas.drawPath(cursorPath, paint);
        canvas.restore();
    }

    /**
     * Returns the match count in every case, and ignores cards that are already face up. The first
     * pick only flips its card. The second pick flips its card and compares the values: a match
     * logs the pair in the first free slot, clears both picks and adds match points. A mismatch
     * leaves both cards up and starts the two-second timer.
     */
    public static int selectCard() {
        if ((cardFlags[cursorRow][cursorColumn] & 1) > 0) {
            return matchCount;
        }
        if (firstPick[0][0] < 0 && firstPick[0][1] < 0) {
            firstPick[0][0] = cursorRow;
            firstPick[0][1] = cursorColumn;
            cardFlags[cursorRow][cursorColumn] = cardFlags[cursorRow][cursorColumn] | 1;
            return matchCount;
        }
        if (secondPick[0][0] < 0 && secondPick[0][1] < 0) {
            secondPick[0][0] = cursorRow;
            secondPick[0][1] = cursorColumn;
            cardFlags[cursorRow][cursorColumn] = cardFlags[cursorRow][cursorColumn] | 1;
        }
        // Equal values always mean a real pair, because shuffleBoard places each value on exactly
        // two cells.
        if (cardValues[firstPick[0][0]][firstPick[0][1]] == cardValues[secondPick[0][0]][secondPick[0][1]]) {
            int idx = 0;
            while (idx < matchedPairs.length) {
                if (matchedPairs[idx] >= 0) {
                    idx += 4;
                } else {
                    matchedPairs[idx] = firstPick[0][0];
                    matchedPairs[idx + 1] = firstPick[0][1];
                    matchedPairs[idx + 2] = secondPick[0][0];
                    matchedPairs[idx + 3] = secondPick[0][1];
                    break;
                }
            }
            clearPicks(3);
            mismatchPending = false;
            score += pointsFor(1);
            matchCount++;
            return matchCount;
        }
        mismatchPending = true;
        mismatchMillis = System.currentTimeMillis();
        return matchCount;
    }

    /**
     * Marks both picks as empty by setting row and column to -1.
     */
    private static void clearPicks(int flags) {
        firstPick[0][0] = -1;
        firstPick[0][1] = -1;
        secondPick[0][0] = -1;
        secondPick[0][1] = -1;
    }

    /**
     * moveCursor(0, 0) wraps values by one grid length and turns down any pending mismatch.
     */
    public static void setCursor(int col, int row) {
        cursorColumn = col;
        cursorRow = row;
        moveCursor(0, 0);
    }

    /**
     * Points depend on the active cell count. Type 1 is the reward for a match, and type 2 is the
     * penalty for missing a card already shown. For example, 16 cells give +200 and -160, and 64
     * cells give +600 and -20. Any other size or type gives 0.
     */
    private static int pointsFor(int type) {
        int cells = columns * rows;
        if (type == 2) {
            switch (cells) {
                case 16:
                    return -160;
                case 24:
                    return -100;
                case 36:
                    return -70;
                case 48:
                    return -40;
                case 64:
                    return -20;
                default:
                    return 0;
            }
        } else if (type == 1) {
            switch (cells) {
                case 16:
                    return 200;
                case 24:
                    return 300;
                case 36:
                    return 400;
                case 48:
                    return 500;
                case 64:
                    return 600;
                default:
                    return 0;
            }
        } else {
            return 0;
        }
    }

    /**
     * Starts a round by zeroing the score and recording the time that applyTimePenalty measures
     * from.
     */
    public static void resetTimer() {
        roundStartMillis = System.currentTimeMillis();
        score = 0;
    }

    /**
     * A value outside 1 to its maximum leaves that dimension unchanged, but the board is redealt
     * either way.
     */
    public static void setBoardSize(int c, int r) {
        if (c > 0 && c <= maxColumns) {
            columns = c;
        }
        if (r > 0 && r <= maxRows) {
            rows = r;
        }
        shuffleBoard();
    }

    /**
     * Subtracts 5 points for each whole second since resetTimer; for example, 61.9 seconds costs
     * 305 points.
     */
    public static void applyTimePenalty() {
        long elapsed = System.currentTimeMillis() - roundStartMillis;
        score = (int) (score - ((elapsed / 1000) * 5));
    }

    /**
     * Takes column then row, while the log stores each card as row then column. Free slots hold -1
     * and never match a cell on the board.
     */
    public static boolean hasPairAt(int col, int row) {
        for (int idx = matchedPairs.length - 4; idx >= 0; idx -= 4) {
            if ((matchedPairs[idx] == row && matchedPairs[idx + 1] == col)
                    || (matchedPairs[idx + 2] == row && matchedPairs[idx + 3] == col)) {
                return true;
            }
        }
        return false;
    }

    public static int getScore() {
        // The stored score may go negative, but it is reported as 0.
        return score < 0 ? 0 : score;
    }

    /**
     * Meant to be polled. It turns down a mismatched pair once more than 2000 ms have passed since
     * it was picked.
     */
    public static void checkMismatchTimeout() {
        if (mismatchMillis > 0
                && System.currentTimeMillis() - mismatchMillis > 2000) {
            resolvePicks();
            mismatchPending = false;
            mismatchMillis = 0xFFFFFFFFFFFFFFFFL;
        }
    }

    /**
     * Turns both picked cards face down and sets bit 2 on each. A card that already had bit 2
     * costs pointsFor(2) when it is missed again. Nothing happens unless both picks are filled.
     */
    private static void resolvePicks() {
        int col1 = firstPick[0][1];
        int row1 = firstPick[0][0];
        int col2 = secondPick[0][1];
        int row2 = secondPick[0][0];
        if (col1 >= 0 && row1 >= 0 && col2 >= 0 && row2 >= 0) {
            if ((cardFlags[row1][col1] & 2) > 0) {
                score += pointsFor(2);
            }
            if ((cardFlags[row2][col2] & 2) > 0) {
                score += pointsFor(2);
            }
            cardFlags[row1][col1] = 2;
            cardFlags[row2][col2] = 2;
            clearPicks(3);
        }
    }
}
