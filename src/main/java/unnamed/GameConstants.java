/*
 * Menu labels and the board size tables, which are indexed in parallel: each tileCounts entry is
 * the product of its gridDimensions pair, for example 6x8 gives 48, and gridLabels names that
 * entry.
 */
package unnamed;

public final class GameConstants {

    public static final String[] menuItems = {"PLAY GAME", "OPTIONS", "ABOUT", "INSTRUCTIONS", "HISCORE", "EXIT"};
    public static final int[] tileCounts = {16, 24, 36, 48, 64};
    public static final int[][] gridDimensions = {{4, 4}, {4, 6}, {6, 6}, {6, 8}, {8, 8}};
    public static final String[] gridLabels = {"4X4", "4X6", "6x6", "6x8", "8x8"};
}
