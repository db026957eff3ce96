/*
 * Checks PathFinder on a 6 by 5 grid against a breadth-first search over the same cells and move
 * rule. The found path must match the search's length, run from the goal back to the start, and be
 * made of allowed single steps. A walled-off goal and a start below the grid must both give an
 * empty path.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class PathFinderTest {
    private static final int W = 6, H = 5;

    // A short wall in column 3 ('#' is blocked); the closed grid walls the goal off.
    private static final String OPEN = "...#.." + "...#.." + "......" + "......" + "..#.#.";
    private static final String CLOSED = "...#.." + "...#.." + "...#.." + "...#.." + "...#..";

    private static byte[] grid(String cells) {
        byte[] walk = new byte[W * H];
        for (int i = 0; i < walk.length; i++) walk[i] = (byte) (cells.charAt(i) == '#' ? 1 : 0);
        return walk;
    }

    /**
     * A cell is free only when its two low bits are zero, so grid's value 1 blocks it; anything
     * outside the W by H box counts as blocked.
     */
    private static boolean open(byte[] walk, int x, int y) {
        return x >= 0 && x < W && y >= 0 && y < H && (walk[y * W + x] & 3) == 0;
    }

    // Whether one step from (x, y) by (dx, dy) is allowed: diagonals may not cut a blocked corner.
    private static boolean step(byte[] walk, int x, int y, int dx, int dy) {
        return open(walk, x + dx, y + dy) && (dx == 0 || dy == 0 || open(walk, x + dx, y) && open(walk, x, y + dy));
    }

    /**
     * Counts the cells of a shortest eight-way route, start included; an unreachable goal keeps
     * dist at -1 and so gives 0, the length PathFinder reports for no path.
     */
    private static int breadthFirstCells(byte[] walk, int sx, int sy, int gx, int gy) {
        int[] dist = new int[W * H];
        java.util.Arrays.fill(dist, -1);
        int[] queue = new int[W * H];
        int head = 0, tail = 0;
        dist[sy * W + sx] = 0;
        queue[tail++] = sy * W + sx;
        while (head < tail) {
            int c = queue[head++], x = c % W, y = c / W;
            for (int dx = -1; dx <= 1; dx++)
                for (int dy = -1; dy <= 1; dy++)
                    if ((dx != 0 || dy != 0) && step(walk, x, y, dx, dy) && dist[(y + dy) * W + x + dx] < 0) {
                        dist[(y + dy) * W + x + dx] = dist[c] + 1;
                        queue[tail++] = (y + dy) * W + x + dx;
                    }
        }
        return dist[gy * W + gx] + 1;
    }

    @Test
    public void findsShortestPathAroundWallAndNoneWhenWalledOff() {
        byte[] walk = grid(OPEN);
        PathFinder finder = new PathFinder();
        finder.init(W, H, walk, 0, 0, 0, 0, 0, 0);
        finder.findPath(0, 0, 0, 5, 0);

        int n = finder.getPathLength();
        // On OPEN the wall's corners force (0,0), (1,1), (2,2), (3,2), (4,2), (5,1), (5,0): six
        // steps, so both must give 7.
        assertEquals(breadthFirstCells(walk, 0, 0, 5, 0), n);
        assertEquals(5, finder.getPathX(0));
        assertEquals(0, finder.getPathY(0));
        assertEquals(0, finder.getPathX(n - 1));
        assertEquals(0, finder.getPathY(n - 1));
        for (int i = 1; i < n; i++) {
            int x = finder.getPathX(i), y = finder.getPathY(i);
            // Entry i-1 lies one step nearer the goal, so each move is checked from i towards it
            // under the same corner rule.
            int dx = finder.getPathX(i - 1) - x, dy = finder.getPathY(i - 1) - y;
            assertTrue(Math.abs(dx) <= 1 && Math.abs(dy) <= 1 && (dx != 0 || dy != 0));
            assertTrue(step(walk, x, y, dx, dy));
        }

        finder.init(W, H, grid(CLOSED), 0, 0, 0, 0, 0, 0);
        finder.findPath(0, 0, 0, 5, 0);
        assertEquals(0, finder.getPathLength());

        // A start below the grid finds no path, also right after a search that found one.
        finder.init(W, H, walk, 0, 0, 0, 0, 0, 0);
        finder.findPath(0, 0, 0, 5, 0);
        finder.findPath(0, H, 0, 5, 0);
        assertEquals(0, finder.getPathLength());
    }
}
