/**
 * Moves a scrolling camera kept entirely in GameState statics, with view coordinates stored as
 * negated pixel offsets and tiles 16 pixels wide. updateCamera applies a shake jitter to the
 * target, optionally re-anchors the target on an actor area that contains the player or on the
 * player, clamps it to map bounds, then eases the view halfway toward it per call. centerOnActor
 * jumps the view outright, and setViewOffset snaps the view to the target and clears the motion
 * flags.
 */
public final class ScriptInterpreter {

    /**
     * Puts the view exactly at the given offset and clears every pending camera flag, so the next
     * update starts from rest with no snap, recenter or forced pass queued.
     */
    private static void setViewOffset(int x, int y) {
        GameState.viewX = x;
        GameState.viewY = y;
        GameState.snapView = 0;
        GameState.recenterRequested = 0;
        GameState.viewMoving = 0;
        GameState.forceCameraUpdate = 0;
    }

    // -----------------------------------------------------------------
    // Camera / screen shake
    // -----------------------------------------------------------------

    static void updateCamera() {
        // Runs in any state except 2 and 3 unless a forced update is flagged; clearing the flag
        // first makes a force request apply to one pass only.
        if ((GameState.gameState[0] != 2 && GameState.gameState[0] != 3) || GameState.forceCameraUpdate != 0) {
            GameState.forceCameraUpdate = 0;

            if (GameState.shaking) {
                if (GameState.shakeCounter > 0) {
                    // Even counters add counter*8 and odd ones subtract (counter+1)*8, so 10 then
                    // 9 gives +80 then -80; each pair cancels and the target returns to its start
                    // when the counter hits 0 and restarts at 10.
                    GameState.targetViewX += (GameState.shakeCounter % 2 == 0)
                            ? GameState.shakeCounter << 3
                            : -((GameState.shakeCounter + 1) << 3);
                    GameState.shakeCounter--;
                } else {
                    GameState.shakeCounter = 10;
                }
            }

            // Most negative X the view may reach; for a 40-tile map and a 15-tile screen this is
            // -(25<<4) = -400.
            int offsetX = -((GameState.mapWidthTiles - GameState.screenWidthTiles) << 4);
            // HUD rows are excluded from the visible height, so the lower Y limit reaches further
            // down the map.
            int offsetY = -((GameState.mapHeightTiles - GameState.screenHeightTiles - GameState.hudHeightTiles) << 4);

            if (GameState.recenterRequested == 1 && GameState.gameState[0] != 1) {
                if (Actor.actorCount >= 1) {
                    int bestIndex = -1;
                    int minDist = -1;
                    int w = 0;
                    // Priority 1: actors of kind 0
                    for (int i = 0; i < Actor.actorCount; i++) {
                        int dist = GameScreens.squaredDistance(Actor.centerX[i],
                                Actor.centerY[i], Actor.player.x, Actor.player.y);
                        int kind = Actor.kind[i];
                        if ((bestIndex == -1 || dist < minDist) && kind == 0)
                            if (Actor.areaX[i] + 0xf00 >= Actor.player.x
                                    && Actor.areaX[i] <= Actor.player.x
                                    && Actor.areaY[i] + 0x1100 >= Actor.player.y
                                    && Actor.areaY[i] <= Actor.player.y) {
                                bestIndex = i;
                                minDist = dist;
                            }
                    }

                    // Priority 2: actors of kind 1
                    if (bestIndex == -1) {
                        // Kind 1 actors are considered only when no kind 0 area held the player.
                        for (int i = 0; i < Actor.actorCount; i++) {
                            int dist = GameScreens.squaredDistance(Actor.centerX[i],
                                    Actor.centerY[i], Actor.player.x, Actor.player.y);
                            int kind = Actor.kind[i];
                            if ((bestIndex == -1 || dist < minDist) && kind == 1)
                                if (Actor.areaX[i] + 0xf00 >= Actor.player.x
                                        && Actor.areaX[i] <= Actor.player.x
                                        && Actor.areaY[i] + 0x1100 >= Actor.player.y
                                        && Actor.areaY[i] <= Actor.player.y) {
                                    bestIndex = i;
                                    minDist = dist;
                                }
                        }
                    }

                    // Priority 3: actors of kind 2
                    if (bestIndex == -1) {
                        // Kind 2 is the last fallback, reached only if kinds 0 and 1 both found
                        // nothing.
                        for (int i = 0; i < Actor.actorCount; i++) {
                            int dist = GameScreens.squaredDistance(Actor.centerX[i],
                                    Actor.centerY[i], Actor.player.x, Actor.player.y);
                            int kind = Actor.kind[i];
                            if ((bestIndex == -1 || dist < minDist) && kind == 2)
                                if (Actor.areaX[i] + 0xf00 >= Actor.player.x
                                        && Actor.areaX[i] <= Actor.player.x
                                        && Actor.areaY[i] + 0x1100 >= Actor.player.y
                                        && Actor.areaY[i] <= Actor.player.y) {
                                    bestIndex = i;
                                    minDist = dist;
                                }
                        }
                    }

                    // Anchor the camera on the chosen actor's area, or center on the player
                    GameState.focusedActorIndex = bestIndex;
                    if (bestIndex != -1) {
                        GameState.targetViewX = -1 * Actor.areaX[GameState.focusedActorIndex];
                        // The target is the negated area origin, with Y shifted down by 416
                        // pixels.
                        GameState.targetViewY = -1 * Actor.areaY[GameState.focusedActorIndex] + 416;
                    } else {
                        // No containing area was found, so the view jumps straight to the player
                        // instead of easing.
                        centerOnActor(Actor.player);
                    }
                } else {
                    centerOnActor(Actor.player);
                }
                // Queued scroll is applied only when no actor area anchors the camera, then zeroed
                // so it is consumed once.
                if (GameState.focusedActorIndex == -1) {
                    GameState.targetViewX += GameState.pendingScrollX;
                    GameState.targetViewY += GameState.pendingScrollY;
                    GameState.pendingScrollX = 0;
                    GameState.pendingScrollY = 0;
                }
            }

            GameState.recenterRequested = 0;
            // Setting this on every pass guarantees the easing below runs; the check after it is
            // what clears it.
            GameState.viewMoving = 1;

            if (GameState.targetViewX > 0) GameState.targetViewX = 0;
            if (GameState.targetViewX < offsetX) GameState.targetViewX = offsetX;
            if (GameState.targetViewY < offsetY) GameState.targetViewY = offsetY;

            if (GameState.viewMoving == 1) {
                // Arithmetic shift rounds toward negative infinity, so from -100 toward 0 the view
                // stalls at -1 (1>>1 is 0), while from 0 toward -100 it lands exactly.
                GameState.viewX += (GameState.targetViewX - GameState.viewX) >> 1;
                GameState.viewY += (GameState.targetViewY - GameState.viewY) >> 1;
            }
            // Accepting one pixel short covers the stall at viewX + 1 that the rounded halving
            // leaves.
            if ((GameState.viewX + 1 == GameState.targetViewX || GameState.viewX == GameState.targetViewX)
                    && (GameState.viewY + 1 == GameState.targetViewY || GameState.viewY == GameState.targetViewY))
                GameState.viewMoving = 0;

            if (GameState.snapView == 1)
                setViewOffset(GameState.targetViewX, GameState.targetViewY);
        }
    }

    /**
     * Does nothing for a null actor; setting the target equal to the clamped view leaves no easing
     * to follow.
     */
    private static void centerOnActor(Actor actor) {
        if (actor != null) {
            // With a 15-tile screen, 15/2 = 7 tiles gives 112 pixels, so an actor at x 300 yields
            // viewX -188.
            GameState.viewX = -actor.x + ((GameState.screenWidthTiles / 2) << 4);
            GameState.viewY = -actor.y + ((GameState.screenHeightTiles / 2 + GameState.verticalCenterOffset) << 4);
            int offsetX = -((GameState.mapWidthTiles - GameState.screenWidthTiles) << 4);
            int offsetY = -((GameState.mapHeightTiles - GameState.screenHeightTiles - GameState.hudHeightTiles) << 4);
            if (GameState.viewX > 0) GameState.viewX = 0;
            if (GameState.viewX < offsetX) GameState.viewX = offsetX;
            if (GameState.viewY < offsetY) GameState.viewY = offsetY;
            GameState.targetViewX = GameState.viewX;
            GameState.targetViewY = GameState.viewY;
        }
    }

}
