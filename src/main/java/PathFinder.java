/**
 * Finds a shortest route on a width-by-height grid with an A* search that always expands the
 * cheapest open cell next, using one byte per cell to mark blocked cells. init must run before
 * findPath, because it allocates the search buffers, which are static and so shared by every
 * instance and sized by the most recent init; releaseBuffers drops them again. findPath keeps open
 * cells in a cost-sorted linked list through insertOpen and removeOpen, then writes the route into
 * path goal-first, which getPathX, getPathY and the setters read and edit by index, growing the
 * array when needed.
 */
final class PathFinder {
   // dx, dy pairs: four straight moves followed by four diagonal moves
   private static int[] DIRECTIONS = new int[]{0, -1, 0, 1, -1, 0, 1, 0, -1, -1, 1, -1, -1, 1, 1, 1};
   private int straightCost;
   private int diagonalCost;
   /**
    * Extra cost added when a move leaves the direction the current cell was reached by; init sets
    * it to 0.
    */
   private int turnPenalty;
   private int directionCount;
   private int width;
   private int height;
   /**
    * One byte per cell in row-major order; bits in blockMask make a cell impassable and bits in
    * costMask add to the cost of stepping onto it.
    */
   private byte[] walkability;
   private int blockMask;
   private int costMask;
   /**
    * Cell count shared by all instances; init sets it to width times height, and findPath clears
    * and searches this many entries.
    */
   private static int gridSize = 1000;
   private static int pathCapacity = 100;
   private static int growStep = 10;
   /**
    * Parent cell index per cell, -1 for none; held as short, so it can store cell indices only up
    * to 32767.
    */
   private static short[] parents;
   // open list: doubly linked list ordered by cost plus estimate
   private static short[] openPrev;
   private static short[] openNext;
   /**
    * Cost from the start per cell; -1 marks a cell already expanded, which the neighbor check then
    * skips.
    */
   private static short[] costSoFar;
   private static short[] heuristic;
   private int pathLength;
   /**
    * Index of the cheapest open cell, or -1 when the open list is empty.
    */
   private int openHead;
   /**
    * Route cell indices with the goal first and the start last.
    */
   private short[] path;

   /**
    * Frees the shared buffers, so init has to run again before the next findPath.
    */
   public static void releaseBuffers() {
      parents = null;
      openPrev = null;
      openNext = null;
      costSoFar = null;
      heuristic = null;
      System.gc();
   }

   private int indexOf(int x, int y) {
      // Row-major index; with width 20, cell (7, 2) maps to 2 * 20 + 7 = 47.
      return y * this.width + x;
   }

   public PathFinder() {}

   /**
    * Only the grid size and walkability array come from the arguments; every search setting is
    * fixed below.
    */
   public final void init(int width, int height, byte[] walkability, int unused1, int unused2, int unused3, int unused4, int unused5, int unused6) {
      gridSize = width * height;
      this.width = width;
      this.height = height;
      this.walkability = walkability;
      // A cell is blocked when either of its two low bits is set; with costMask 0, every cell adds
      // zero extra cost.
      this.blockMask = 3;
      this.costMask = 0;
      this.straightCost = 10;
      // Diagonal and straight steps both cost 10, so the estimate works out to 10 times the larger
      // axis distance.
      this.diagonalCost = 10;
      this.turnPenalty = 0;
      this.directionCount = 8;
      parents = new short[gridSize];
      openPrev = new short[gridSize];
      openNext = new short[gridSize];
      costSoFar = new short[gridSize];
      heuristic = new short[gridSize];
      this.openHead = -1;
      this.path = new short[pathCapacity];
      this.pathLength = -1;
   }

   /**
    * initialDir is the direction index the start cell is taken to have been reached by, compared
    * with each move to apply the turn penalty.
    */
   public final void findPath(int startX, int startY, int initialDir, int goalX, int goalY) {
      int dir = initialDir;
      int index;
      // Every search clears the shared buffers first, so results of an earlier call cannot affect
      // this one.
      for(index = 0; index < gridSize; ++index) {
         parents[index] = -1;
         openPrev[index] = -1;
         openNext[index] = -1;
         costSoFar[index] = 0;
         heuristic[index] = 0;
      }

      this.openHead = -1;

      for(index = 0; index < this.path.length; ++index) {
         this.path[index] = 0;
      }

      int current;
      // A start beyond the grid's index range gives no path, so getPathLength returns 0.
      if((current = this.indexOf(startX, startY)) >= gridSize) {
         this.pathLength = -1;
         return;
      }

      // Ends when the goal is popped or the open list runs out; the start is expanded first
      // without ever entering the open list.
      while(current != -1) {
         this.removeOpen(current);
         int currentCost = costSoFar[current];
         costSoFar[current] = -1;
         heuristic[current] = -1;
         int x = current % this.width;
         int y = current / this.width;
         if(x == goalX && y == goalY) {
            break;
         }

         for(int dirIndex = 0; dirIndex < this.directionCount; ++dirIndex) {
            int dx = DIRECTIONS[dirIndex << 1];
            int dy = DIRECTIONS[(dirIndex << 1) + 1];
            int stepCost;
            if(dx != 0 && dy != 0) {
               stepCost = this.diagonalCost;
            } else {
               stepCost = this.straightCost;
            }

            int nx = dx + x;
            int ny = dy + y;
            // Diagonal moves 4 to 7 are allowed only when both straight cells they pass between
            // are free, so the route never cuts a blocked corner; move 4 (-1, -1) needs the cells
            // to the left and above to be free.
            if(nx >= 0 && nx < this.width && ny >= 0 && ny < this.height && (dirIndex < 4 || (dirIndex == 4 ? (this.walkability[current - 1] & this.blockMask) == 0 && (this.walkability[current - this.width] & this.blockMask) == 0 : (dirIndex == 5 ? (this.walkability[current + 1] & this.blockMask) == 0 && (this.walkability[current - this.width] & this.blockMask) == 0 : (dirIndex == 6 ? (this.walkability[current - 1] & this.blockMask) == 0 && (this.walkability[current + this.width] & this.blockMask) == 0 : dirIndex != 7 || (this.walkability[current + 1] & this.blockMask) == 0 && (this.walkability[current + this.width] & this.blockMask) == 0))))) {
               int neighbor;
               if((neighbor = this.indexOf(nx, ny)) >= gridSize) {
                  return;
               }

               byte neighborWalk;
               if(((neighborWalk = this.walkability[this.indexOf(nx, ny)]) & this.blockMask) == 0) {
                  int cellCost = neighborWalk & this.costMask;
                  if(costSoFar[neighbor] != -1) {
                     int turnCost = dir == dirIndex?0:this.turnPenalty;
                     int newCost = currentCost + stepCost + turnCost + cellCost;
                     int absDx = Math.abs(nx - goalX);
                     int absDy = Math.abs(ny - goalY);
                     int estimate;
                     // Uses diagonal steps for the shorter axis and straight steps for the
                     // remainder; for absDx 5 and absDy 2 it gives 10 * 2 + 10 * 3 = 50.
                     if(absDx > absDy) {
                        estimate = this.diagonalCost * absDy + this.straightCost * (absDx - absDy);
                     } else {
                        estimate = this.diagonalCost * absDx + this.straightCost * (absDy - absDx);
                     }

                     // A cell that has no links and is not the head is not yet open, so it is
                     // opened with its parent, cost and estimate.
                     if(openPrev[neighbor] == -1 && openNext[neighbor] == -1 && this.openHead != neighbor) {
                        parents[neighbor] = (short)current;
                        costSoFar[neighbor] = (short)newCost;
                        heuristic[neighbor] = (short)estimate;
                        this.insertOpen(neighbor);
                     } else if(costSoFar[neighbor] > newCost) {
                        parents[neighbor] = (short)current;
                        costSoFar[neighbor] = (short)newCost;
                        this.removeOpen(neighbor);
                        this.insertOpen(neighbor);
                     }
                  }
               }
            }
         }

         // The head is expanded next; dir records how it was reached from its parent: 3 right, 2
         // left, 1 down, 0 up, with diagonal arrivals counted by their horizontal part.
         if((current = this.openHead) != -1) {
            short parent = parents[current];
            if(current % this.width != parent % this.width) {
               if(current % this.width > parent % this.width) {
                  dir = 3;
               } else {
                  dir = 2;
               }
            } else if(current / this.width > parent / this.width) {
               dir = 1;
            } else {
               dir = 0;
            }
         }
      }

      // An empty open list before reaching the goal means there is no route.
      if(current == -1) {
         this.pathLength = -1;
      } else {
         // Follows parents from the goal back to the start, whose parent is -1, so the goal is
         // stored first.
         for(this.pathLength = 0; current != -1; current = parents[current]) {
            if(this.path.length <= this.pathLength) {
               this.growPath(this.pathLength + growStep);
            }

            this.path[this.pathLength++] = (short)current;
         }

         // pathLength now holds the last filled index, which getPathLength turns back into a count
         // by adding one.
         --this.pathLength;
      }
   }

   public final int getPathLength() {
      return this.pathLength + 1;
   }

   public final int getPathX(int index) {
      // Reading past the array grows it; the added slots read as cell 0.
      if(index >= this.path.length) {
         this.growPath(index + growStep);
      }

      return this.path[index] % this.width;
   }

   public final int getPathY(int index) {
      if(index >= this.path.length) {
         this.growPath(index + growStep);
      }

      return this.path[index] / this.width;
   }

   public final void setPathX(int index, int x) {
      if(index >= this.path.length) {
         this.growPath(index + growStep);
      }

      // Keeps the stored y, replaces x and re-encodes the cell index.
      this.path[index] = (short)this.indexOf(x, this.getPathY(index));
   }

   public final void setPathY(int index, int y) {
      if(index >= this.path.length) {
         this.growPath(index + growStep);
      }

      this.path[index] = (short)this.indexOf(this.getPathX(index), y);
   }

   /**
    * Inserts before the first cell with a strictly larger cost plus estimate, so ties keep arrival
    * order; with totals 30 and 40 listed, a new 40 goes after the existing 40.
    */
   private void insertOpen(int node) {
      if(this.openHead == -1) {
         this.openHead = node;
      } else {
         int cost = costSoFar[node] + heuristic[node];

         for(int current = this.openHead; current != -1; current = openNext[current]) {
            if(cost < costSoFar[current] + heuristic[current]) {
               if(openPrev[current] == -1) {
                  this.openHead = node;
               } else {
                  short prev = openPrev[current];
                  openNext[prev] = (short)node;
               }

               openPrev[node] = openPrev[current];
               openNext[node] = (short)current;
               openPrev[current] = (short)node;
               return;
            }

            if(openNext[current] == -1) {
               openNext[current] = (short)node;
               openPrev[node] = (short)current;
               return;
            }
         }
      }
   }

   private void removeOpen(int i) {
      // Indices outside the buffers are ignored.
      if(i < 0 || i >= openNext.length) {
         return;
      }
      if(openNext[i] != -1) {
         short next = openNext[i];
         openPrev[next] = openPrev[i];
      }

      // Removing the head makes its successor the new head.
      if(this.openHead == i) {
         this.openHead = openNext[i];
      } else if(openPrev[i] != -1) {
         short prev = openPrev[i];
         openNext[prev] = openNext[i];
      }

      // Clearing both links is what later marks the cell as not open.
      openPrev[i] = -1;
      openNext[i] = -1;
   }

   private void growPath(int newLength) {
      // Copies the old entries into the larger array; the extra slots start at 0.
      short[] grown = new short[newLength];

      for(int index = 0; index < this.path.length; ++index) {
         grown[index] = this.path[index];
      }

      this.path = null;
      this.path = grown;
   }
}
