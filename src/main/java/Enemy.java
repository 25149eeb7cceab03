/*
 * Holds one enemy unit and drives it each tick. think() reads the hero position from the shared
 * GameState, then calls move() for gravity, hero contact and probing for walls and edges, then
 * runs per-type behaviour that sets speed, velocity and state and may call walk(), attack() or
 * fire(). animate() steps frameIndex through per-type, per-state frame tables, and paint() draws
 * the chosen sprites. Positions are fixed point with 8 fractional bits: posX is horizontal, and
 * height is rowIndex rows of 14 pixels plus offsetY. The static frame and box tables are shared by
 * all units, and loadAll() fills them, which must happen before move(), attack(), animate() or
 * paint() index them.
 */
import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;

public final class Enemy {
    /**
     * Picks the per-type tables (0..4) and the branch in think(). -1 marks the slot as unused; the
     * constructor sets it, think() sets it when a state 5 unit reaches phase 2, and a type 0 unit
     * sets it when it turns into a shot.
     */
    public int type;
    public int rowIndex;
    /**
     * Horizontal position in 1/256 pixel; getX() drops the fraction.
     */
    public int posX;
    /**
     * Vertical speed in 1/256 pixel per tick, added to offsetY while airborne. move() adds 256
     * each tick as gravity, and negative values move up.
     */
    public int velocity;
    /**
     * Horizontal step added to posX by move() when the probed column is walkable; its sign gives
     * the direction.
     */
    public int speed;
    public int probeCol;
    public int probeRow;
    /**
     * Offset below the top of rowIndex in 1/256 pixel. One row is 14 * 256 = 3584, and
     * normalizeOffset() carries whole rows into rowIndex.
     */
    public int offsetY;
    /**
     * paint() draws the unit only while bit 0 is set.
     */
    public int blinkPhase;
    public int lifeTimer;
    public int frameIndex;
    public int frameTick;
    /**
     * Indexes the frame tables (0..5). Code 2 means airborne (move() applies gravity), 3 is set by
     * attack() and fire(), and 4 is set during knockback.
     */
    public int state;
    /**
     * 0 loops the animation. Any other value plays it once, after which animate() sets 2 and holds
     * the last frame; think() and the type 2 logic wait for this 2.
     */
    public int phase;
    /**
     * Counts ticks spent in state 4 after knockback has run out; beyond idleLimits[type] the unit
     * goes back to state 0.
     */
    public int stuckTimer;
    public boolean facingRight;
    /**
     * For type 3 only, 0..3 chooses the sprite group and flip bits in paint() and the shot offset
     * in fire().
     */
    public int variant;
    /**
     * Body box per type, in pixels after readScaled(). move() tests it against the hero.
     */
    public static byte[] boxOffsetX;
    public static byte[] boxOffsetY;
    public static byte[] boxWidth;
    public static byte[] boxHeight;
    /**
     * Melee box per type, mirrored in attack() when the unit faces left.
     */
    public static byte[] attackOffsetX;
    public static byte[] attackOffsetY;
    public static byte[] attackWidth;
    public static byte[] attackHeight;
    /**
     * hitPoints, contactDamage, dropCounts and throwDelays are indexed by kind; idleLimits,
     * moveSpeeds and fireDelays are indexed by type (0..4).
     */
    public static final byte[] hitPoints     = {6,10,16,5,8,10,5,5,5,15,15,15,22,22,22,5,5,5,5,5,5,5,5,5,3,0,0};
    public static final byte[] contactDamage = {1,3,4,4,5,6,1,3,1,1,3,1,1,3,1,1,3,4,2,3,4,2,3,4,0,2,4};
    public static final byte[] dropCounts    = {1,2,3,1,2,3,1,1,1,2,2,2,3,3,3,1,1,1,2,2,2,3,3,3,0};
    public static final byte[] throwDelays   = {0,0,0,0,0,0,3,1,1,3,1,1,3,1,1,3,1,1,3,1,1,3,1,1};
    public static final byte[] idleLimits    = {10,10,10,10,10};
    public static final short[] moveSpeeds   = {1024,512,768,0,512};
    public static final byte[] fireDelays    = {0,20,5,5,0};
    /**
     * Sprite frame numbers by [type][state][step], up to 5 steps. frameCounts gives how many steps
     * are used and frameDurations gives the extra ticks each step is held.
     */
    public static byte[][][] frameIndices;
    public static byte[][] frameCounts;
    public static byte[][] frameDurations;
    /**
     * Type 3 pose flag. think() cycles it, and it raises the paint frame by 2 and changes the
     * fire() offsets.
     */
    public boolean armed;
    /**
     * Indexes hitPoints, contactDamage, dropCounts and throwDelays, and selects the shot kind in
     * fire().
     */
    public int kind;
    /**
     * Set from hitPoints[kind] by spawnUnit and lowered by the hero's shots and melee; at 0 or
     * below the unit dies.
     */
    public int health;
    /**
     * Static, so every unit shares the GameState passed to the most recent constructor call.
     */
    public static GameState world;
    /**
     * Signed count of knockback ticks. think() turns it into speed knockback << 8 and steps it
     * toward zero, and its sign sets the facing.
     */
    public int knockback;
    /**
     * The three probe flags are cleared at the start of each move() and read by think() right
     * after.
     */
    public boolean hitFront;
    public boolean edgeAhead;
    public boolean hitWall;
    /**
     * Tile under the unit from getTile(), refreshed only by findLimit(true).
     */
    public int tileCode;
    /**
     * Countdown shared by attack() and fire(). Each acts when it drops below 0 and then reloads it
     * from fireDelays[type].
     */
    public int fireTimer;
    /**
     * For type 2, 0 patrols and 1 throws. For type 3, 0 fires and 1 waits before changing pose.
     */
    public int attackState;
    /**
     * Reused per type: a turn delay that blocks chasing for type 0, a cooldown after an attack for
     * type 1, a count of shots compared with throwDelays for types 2 and 3, and the wait counter
     * for type 3.
     */
    public int cooldown;
    public int homeX;
    public boolean hitByMelee;

    /**
     * Restarts the animation so the new state begins at its first frame.
     */
    public final void setState(int newState) {
        state = newState;
        frameTick = 0;
        frameIndex = frameTick;
    }

    /**
     * Carries offsetY across a row boundary, one row per call. For example, -256 becomes 3328 in
     * the row above, and 3840 becomes 256 in the row below.
     */
    public final void normalizeOffset() {
        if(offsetY < 0) {
            offsetY += 3584;
            rowIndex--;
            // Row 0 is the top limit: the unit is pinned to its top edge.
            if(rowIndex < 0) {
                rowIndex = 0;
                offsetY = 0;
                return;
            }
        } else if(offsetY > 3584) {
            offsetY -= 3584;
            rowIndex++;
        }
    }

    public Enemy(GameState gs) {
        world = gs;
        // A new unit stays inactive until its type is set.
        type = -1;
        variant = 0;
        cooldown = 0;
        facingRight = true;
        armed = false;
        hitFront = false;
        edgeAhead = false;
        hitWall = false;
        fireTimer = 0;
    }

    /**
     * Reallocates every shared table, which discards earlier contents. The frames are read from
     * resource 14 and the boxes from 15, into the arrays created here.
     */
    public final void loadAll() {
        frameIndices = new byte[5][6][5];
        frameCounts = new byte[5][6];
        frameDurations = new byte[5][6];
        boxOffsetX = new byte[5];
        boxOffsetY = new byte[5];
        boxWidth = new byte[5];
        boxHeight = new byte[5];
        attackOffsetX = new byte[5];
        attackOffsetY = new byte[5];
        attackWidth = new byte[5];
        attackHeight = new byte[5];
        loadFrames(14);
        loadBoxes(15);
    }

    /**
     * Screen-space Y of the sprite top: row 14 * rowIndex plus the pixel part of offsetY, shifted
     * so the sprite bottom sits on the row floor. With rowIndex 3, offsetY 1792 and heroHeight 14
     * this gives 42 + 7 = 49.
     */
    public final int getY() {
        return rowIndex * 14 + (offsetY >> 8) + 14 - GameState.heroHeight;
    }

    public final int getX() {
        return posX >> 8;
    }

    /**
     * Column, in 22 px columns, of the point 10 px to the right. At x = 100 this is 110 / 22 = 5.
     */
    public final int getColAhead() {
        return ((posX >> 8) + 10) / 22;
    }

    /**
     * Column of the point 10 px to the left. Java division truncates toward zero, so any x below
     * 10 also gives column 0 (x = 5 gives -5 / 22 = 0).
     */
    public final int getColBehind() {
        return ((posX >> 8) - 10) / 22;
    }

    /**
     * Returns the pixel Y of the first floor below the current row. It takes the nearest solid bit
     * in rowBlockMask below rowIndex, up to row 17, or 252 (18 * 14) when none is found, then
     * lowers that to the top of any 16-pixel-wide sprite block overlapping x +/- 4 that lies
     * between the current row and the floor. Passing true also refreshes tileCode for the column.
     */
    public final int findLimit(boolean refreshTile) {
        int col = (posX >> 8) / 22;
        int hit = 0;
        if(refreshTile) {
            tileCode = world.getTile(col, rowIndex);
        }
        int limit;
        for(limit = rowIndex + 1; limit < 18; limit++) {
            // Bit r of rowBlockMask[col] marks row r of that column as solid.
            if((GameState.rowBlockMask[col] & (1 << limit)) > 0) {
                limit *= 14;
                hit = 1;
                break;
            }
        }
        if(hit == 0) {
            limit = 252;
        }
        int px = posX >> 8;
        for(int k = 0; k < 20; k++) {
            if(world.obstacleKind[k] == -1) continue;
            if(world.obstacleX[k] > px + 4) continue;
            if(world.obstacleX[k] + 16 < px - 4) continue;
            // Only an obstacle lying strictly between the current row top and the limit found so
            // far can lower the limit, so after all 20 slots the highest such top wins.
            if(world.obstacleY[k] >= limit) continue;
            if(world.obstacleY[k] <= rowIndex * 14) continue;
            limit = world.obstacleY[k];
        }
        return limit;
    }

    /**
     * Tests an 8x13 box, with its left edge 4 px left of x and its top at footY, against each
     * active 16x16 obstacle. footY works out to rowIndex * 14 + (offsetY >> 8), for example 42 at
     * row 3 with offset 0. An obstacle must have exactly that y and lie within 22 px horizontally.
     */
    public final boolean hitsBlock() {
        int x = posX >> 8;
        final int enemyW = 8;
        final int enemyH = 13;
        final int baseX = 4;
        int footY = getY() + GameState.heroHeight - 14;
        for(int k = 19; k >= 0; k--) {
            if(world.obstacleKind[k] < 0) continue;
            if(Math.abs(world.obstacleX[k] - x) > 22) continue;
            if(world.obstacleY[k] != footY) continue;
            if(world.overlaps(world.obstacleX[k], world.obstacleY[k], 16, 16, x - baseX, footY, enemyW, enemyH)) {
                return true;
            }
        }
        return false;
    }

    /**
     * One physics step. It applies gravity while there is room below or the unit is already
     * airborne, reacts to touching the hero's 12x20 box, then measures the floor 11 px ahead to
     * set edgeAhead. Finally it steps posX by speed when the column is walkable (otherwise it sets
     * hitWall) and undoes the step if it runs into an obstacle.
     */
    public final void move() {
        // Floor row index. The unit stands when rowIndex + 1 equals it.
        int limitRow = findLimit(true) / 14;
        hitWall = false;
        hitFront = false;
        edgeAhead = false;
        // Type 3 never starts falling by itself, but a unit already in state 2 keeps falling.
        if((rowIndex + 1 < limitRow && type != 3) || state == 2) {
            setState(2);
            velocity += 256;
            offsetY += velocity;
            normalizeOffset();
            // Landing snaps the unit to the row above the floor with zero offset and velocity.
            if(rowIndex + 1 == limitRow) {
                setState(0);
                velocity = 0;
                offsetY = 0;
            }
        }
        int ox = boxOffsetX[type];
        int oy = boxOffsetY[type];
        if(world.overlaps(getX() - ox, getY() + oy, boxWidth[type], boxHeight[type],
                            world.heroX() - 6, world.heroY() - 6 + 3, 12, 20)) {
            speed = 0;
            // Falling onto the hero bounces the unit up at half speed (velocity 1024 becomes -512)
            // and pushes it 510 away from the hero. While rising, the velocity is just reversed.
            if(velocity > 0) {
                velocity = -velocity / 2;
                if(world.heroX() < getX()) {
                    speed = 510;
                    facingRight = false;
                } else {
                    speed = -510;
                    facingRight = true;
                }
            } else {
                velocity = -velocity;
            }
        }
        if(speed != 0) {
            probeCol = facingRight ? getColAhead() : getColBehind();
            probeRow = rowIndex;
            int savedX = posX;
            // Temporarily shifts 11 px toward the facing side to read the floor there; posX is
            // restored below.
            posX += facingRight ? 11 * 256  : -(11 * 256);
            int nextLimit = findLimit(false) / 14;
            edgeAhead = false;
            // A floor lower than the current one marks an edge.
            if(nextLimit > limitRow) {
                edgeAhead = true;
            }
            // A knocked-back unit stops at an edge instead of sliding off it.
            if(knockback != 0 && edgeAhead) {
                speed = 0;
            }
            posX = savedX;
            // Only columns 1..26 can be entered; anything else counts as a wall.
            if(probeCol > 0 && probeCol < 27 && world.isWalkable(probeCol, probeRow)) {
                posX += speed;
                if(hitsBlock()) {
                    posX -= speed;
                    // While airborne the blocked step is still undone, but hitFront is not raised.
                    if(state != 2) {
                        hitFront = true;
                        return;
                    }
                }
            } else {
                hitWall = true;
            }
        }
    }

    /**
     * Per-tick AI, with checks in a fixed order. State 5 only waits for its one-shot animation to
     * clear the slot. State 4 with no knockback left counts stuckTimer. A unit more than 154 px
     * across or 126 px vertically from the hero freezes, and type 3 also needs the hero within 77
     * by 70 px. Otherwise move() runs first, so its probe flags and tileCode drive the knockback
     * and per-type branches.
     */
    public final void think() {
        if(state == 5) {
            if(phase == 2) {
                type = -1;
            }
            return;
        }
        if(state == 4 && knockback == 0) {
            stuckTimer++;
            if(stuckTimer > idleLimits[type]) {
                speed = 0;
                phase = 2;
                setState(0);
            }
            return;
        }
        if(Math.abs(world.heroX() - getX()) > 154 || Math.abs(world.heroY() - getY()) > 126) {
            velocity = 0;
            speed = 0;
            return;
        }
        if(type == 3 && (Math.abs(world.heroX() - getX()) > 77 || Math.abs(world.heroY() - getY()) > 70)) {
            return;
        }
        move();
        // Knockback 3 gives speed 768, which is 3 px per tick. It counts toward 0 each tick, and
        // state 4 is kept until stuckTimer expires.
        if(knockback != 0 && type != 3) {
            speed = knockback << 8;
            velocity = 0;
            setState(4);
            stuckTimer = 0;
            if(knockback > 0) {
                knockback--;
                facingRight = true;
            } else {
                knockback++;
                facingRight = false;
            }
            if(hitWall) {
                speed = 0;
            }
            return;
        }
        hitByMelee = false;
        int dx = world.heroX() - getX();
        // The heroHeight terms cancel, so dy is heroY() minus the unit's row top plus pixel
        // offset; 0 means the unit and hero are level.
        int dy = world.heroY() + 14 - GameState.heroHeight - getY();
        // Type 0 turns at blocks, walls and edges and then cannot chase for 10 ticks. It chases
        // the hero at 22..66 px horizontally when under 14 px vertically. Within 22 px at exactly
        // dy 0, it spawns a shot of kind 21 at its own position and clears its slot.
        if(type == 0) {
            if(hitFront) {
                facingRight = !facingRight;
                cooldown = 10;
            } else if(hitWall) {
                if(tileCode == -96) {
                    velocity = -510;
                    setState(2);
                    return;
                }
                facingRight = !facingRight;
                cooldown = 10;
            } else if(edgeAhead) {
                if(tileCode == -97) {
                    // Leaps forward at four times moveSpeeds: 1024 << 2 = 4096, which is 16 px per
                    // tick.
                    velocity = -768;
                    speed = moveSpeeds[type] << 2;
                    if(!facingRight) {
                        speed = speed * -1;
                    }
                    setState(2);
                    return;
                }
                if(tileCode != -96) {
                    facingRight = !facingRight;
                    cooldown = 10;
                }
            }
            if(state == 2) {
                return;
            }
            if(dx < 66 && dx > 22 && Math.abs(dy) < 14 && cooldown == 0) {
                if(state != 1) {
                    setState(1);
                }
                speed = moveSpeeds[type];
                facingRight = true;
            } else if(dx < -22 && dx > -66 && Math.abs(dy) < 14 && cooldown == 0) {
                if(state != 1) {
                    setState(1);
                }
                speed = -moveSpeeds[type];
                facingRight = false;
            } else if(Math.abs(dx) <= 22 && dy == 0) {
                speed = 0;
                world.spawnEnemyShot(posX, (getY() + 7) << 8, 21, facingRight, false, 0, kind);
                type = -1;
            } else {
                walk();
            }
            if(cooldown != 0) {
                cooldown--;
                return;
            }
            return;
        }
        if(type == 1 && state != 2) {
            // On tile -95, type 1 jumps high toward a player above it and ignores the ground AI
            // for the next 20 ticks, counted down in homeX (spawnUnit zeroes it for type 1).
            if(tileCode == -95) {
                if(dy < 0 && Math.abs(dx) > 11) {
                    velocity = -3328;
                    speed = 0;
                    setState(2);
                    homeX = 20;
                }
            } else if(hitFront) {
                facingRight = !facingRight;
            } else if(hitWall) {
                if(tileCode == -96 && Math.abs(dx) > 11) {
                    velocity = -1700;
                    setState(2);
                    return;
                }
                facingRight = !facingRight;
            } else if(edgeAhead) {
                if(tileCode == -97 && Math.abs(dx) > 11) {
                    velocity = -3328;
                    speed = moveSpeeds[type] << 2;
                    if(!facingRight) {
                        speed = speed * -1;
                    }
                    setState(2);
                    return;
                }
                if(tileCode != -96) {
                    facingRight = !facingRight;
                }
            }
            if(homeX > 0) {
                homeX--;
                return;
            }
            if(state == 2) {
                return;
            }
            // Attacks when |dx| <= 22 and |dy| < 14.
            if(Math.abs(dx) <= 22 && Math.abs(dy) <= 22 && Math.abs(dy) < 14) {
                speed = 0;
                attack();
                return;
            }
            walk();
            return;
        }
        if(type == 2) {
            if(hitFront || hitWall || edgeAhead) {
                speed = 0;
                phase = 1;
                setState(0);
                facingRight = !facingRight;
            }
            // homeX is the spawn posX set by spawnUnit: type 2 turns back once it is 66 px or
            // more away from it.
            int dist = Math.abs(homeX - posX) >> 8;
            if(attackState == 0) {
                // Starts throwing when it faces the hero, which is under 14 px vertically and
                // under 66 px horizontally.
                if((dx > 0 && facingRight || dx < 0 && !facingRight) && Math.abs(dy) < 14 && Math.abs(dx) < 66) {
                    speed = 0;
                    attackState = 1;
                    cooldown = 0;
                    fireTimer = 0;
                } else if((homeX > posX && !facingRight || homeX < posX && facingRight) && dist >= 66) {
                    speed = 0;
                    phase = 1;
                    setState(0);
                    facingRight = !facingRight;
                } else if(state != 0 || phase == 2 && state == 0) {
                    walk();
                }
            } else if(attackState == 1) {
                // fire() raises cooldown for each shot, so kind 6 throws 3 shots. After that, the
                // unit returns to patrol once its one-shot idle animation has ended.
                if(cooldown < throwDelays[kind]) {
                    fire();
                } else {
                    if(phase == 2 && state == 0) {
                        attackState = 0;
                        return;
                    }
                    if(state != 0) {
                        phase = 1;
                        setState(0);
                    }
                }
            }
            return;
        }
        if(type == 3) {
            // Type 3 fires throwDelays[kind] shots, or none when that is 0. On the pass where
            // cooldown is already 11, counting from 0, it changes pose: right and unarmed, then
            // right and armed, then left and unarmed, then back to right and unarmed.
            if(attackState == 0) {
                if(cooldown < throwDelays[kind]) {
                    fire();
                } else {
                    cooldown = 0;
                    attackState = 1;
                }
            }
            if(attackState == 1 && cooldown++ > 10) {
                if(facingRight && !armed) {
                    armed = true;
                } else if(facingRight) {
                    facingRight = false;
                    armed = false;
                } else {
                    facingRight = true;
                }
                attackState = 0;
                cooldown = 0;
                return;
            }
        } else if(type == 4) {
            if(hitFront) {
                facingRight = !facingRight;
            } else if(hitWall) {
                facingRight = !facingRight;
            } else if(edgeAhead) {
                facingRight = !facingRight;
            }
            walk();
        }
    }
    
    /**
     * Advances frameIndex once frameTick exceeds the duration. With duration 2 the ticks count 1,
     * 2, 3, and the frame steps on the third. When the last frame is passed, phase 0 loops; any
     * other phase holds the last frame and sets phase 2, which also stops animate(). State 3 then
     * returns to state 0, and type 1 also turns around with cooldown 20.
     */
    public final void animate() {
        if(phase == 2) {
            return;
        }
        if(type == -1) {
            frameTick = 0;
            frameIndex = 0;
            return;
        }
        frameTick++;
        if(frameTick > frameDurations[type][state]) {
            frameTick = 0;
            frameIndex++;
            if(frameIndex >= frameCounts[type][state]) {
                if(phase == 0) {
                    frameIndex = 0;
                } else {
                    frameIndex--;
                    phase = 2;
                }
                if(state == 3) {
                    setState(0);
                    if(type == 1) {
                        facingRight = !facingRight;
                        cooldown = 20;
                    }
                }
            }
        }
    }
    
    /**
     * Skips drawing when the sprite lies wholly off screen, and draws only when bit 0 of
     * blinkPhase is set.
     */
    public final void paint(Graphics graphics, int tick) {
        int x = getX() + GameState.scrollX;
        int y = getY() + GameState.scrollY;
        // Shifts x 11 px left so the 22 px wide sprite is centred on the unit's x.
        x -= 11;
        if(x < -22 || x > GameState.screenWidth || y < -GameState.heroHeight || y > GameState.screenHeight) {
            return;
        }
        ImageSprite[] sprites = GameState.enemySprites[type];
        // The low two bits pick the frame sprite.
        int frame = frameIndices[type][state][frameIndex] & 3;
        if((blinkPhase & 1) > 0) {
            if(type != 3) {
                int flipOffset = 0;
                if(!facingRight) {
                    flipOffset = 2;
                    // A flipped sprite extends left from its anchor in ImageSprite.draw(), so the
                    // anchor moves to the right edge.
                    x += 22;
                }
                sprites[frame].draw(graphics, x, y, flipOffset);
            } else {
                if(armed) {
                    frame += 2;
                }
                int baseIndex;
                int flipBits;
                int offX = 0;
                int offY = 0;
                switch(variant) {
                    case 0:
                    default:
                        baseIndex = 0;
                        flipBits = facingRight ? 0 : 2;
                        break;

                    case 1:
                        baseIndex = 0;
                        flipBits = facingRight ? 1 : 3;
                        break;

                    case 2:
                        baseIndex = 6;
                        flipBits = facingRight ? 2 : 3;
                        break;

                    case 3:
                        baseIndex = 6;
                        flipBits = facingRight ? 0 : 1;
                        break;
                }
                int flipX = (flipBits & 2) > 0 ? 1 : 0;
                int flipY = (flipBits & 1) > 0 ? 1 : 0;
                if(flipX != 0) {
                    x += 22;
                }
                if(flipY != 0) {
                    y += 14;
                }
                // On odd frames, the two upper layers move by one pixel in a direction set by the
                // sprite group, armed and the flip.
                if((frame & 1) > 0) {
                    if(baseIndex == 0) {
                        if(!armed) {
                            offX = facingRight ? -1 : 1;
                        } else {
                            offY = flipY != 0 ? -1 : 1;
                        }
                    } else {
                        if(armed) {
                            offX = flipX != 0 ? -1 : 1;
                        } else {
                            offY = facingRight ? 1 : -1;
                        }
                    }
                }
                int extraY = variant == 1 ? 4 : 0;
                sprites[baseIndex].draw(graphics, x, y + extraY, flipBits);
                sprites[baseIndex + 1].draw(graphics, x + offX, y + offY + extraY, flipBits);
                sprites[baseIndex + 2 + frame].draw(graphics, x + offX, y + offY + extraY, flipBits);
            }
        }
    }

    /**
     * Keeps the current walk animation running when already walking. Type 0 gets speed 1024, which
     * is 4 px per tick.
     */
    public final void walk() {
        if(state != 1) {
            setState(1);
        }
        phase = 0;
        speed = facingRight ? moveSpeeds[type] : -moveSpeeds[type];
    }

    /**
     * Melee hit. fireTimer limits how often it fires, and nothing happens while the player is
     * still recovering from a hit (invulnerableTimer > 0) or while playerState is 10.
     */
    public final void attack() {
        if(state == 3) {
            return;
        }
        if(world.playerState == 10) {
            return;
        }
        facingRight = false;
        if(world.heroX() - getX() > 0) {
            facingRight = true;
        }
        // The first call fires at once when fireTimer is 0, then once every fireDelays + 1 calls;
        // for type 1 that is every 21 calls.
        if(--fireTimer < 0) {
            fireTimer = fireDelays[type];
            // In level 0 the unit neither enters state 3 nor deals damage.
            if(GameState.levelId != 0) {
                setState(3);
            }
            if(world.invulnerableTimer > 0) {
                return;
            }
            int ox = attackOffsetX[type];
            int oy = attackOffsetY[type];
            int aw = attackWidth[type];
            int ah = attackHeight[type];
            // The melee box is mirrored to the left of x when the unit faces left.
            if(!world.overlaps(world.heroX() - 6, world.heroY() + 3 - 6, 12, 20,
                    getX() + (facingRight ? ox : -ox - aw), getY() + oy, aw, ah)) {
                return;
            }
            if(GameState.levelId != 0) {
                if(!GameState.godMode) {
                    world.energy -= contactDamage[kind];
                }
                world.setPlayerState(9);
                world.hitTimer = 0;
                if(world.jumpState == 2) {
                    world.jumpState = 1;
                }
                GameState.needRedraw = true;
            }
        }
    }

    /**
     * Counts fireTimer down like attack(), then plays state 3 once and spawns a shot. The shot
     * kind number passed to spawnEnemyShot depends on which group kind falls in. cooldown is
     * raised for each shot, so callers can compare it with throwDelays[kind].
     */
    public final void fire() {
        int offset = 0;
        if(--fireTimer < 0) {
            setState(3);
            phase = 1;
            int shotX = posX;
            switch(type) {
                case 2:
                    if(!armed) {
                        offset += 4;
                    }
                    break;

                case 3:
                    switch(variant) {
                    case 0:
                        if(!armed) {
                            offset += 4;
                        } else {
                            // Shot positions are in 1/256 pixel, so this is a 10 or 5 px shift to
                            // the left.
                            shotX += (facingRight ? -10 : -5) << 8;
                        }
                        break;

                    case 2:
                        if(!armed) {
                            offset += facingRight ? -10 : 10;
                        } else {
                            offset -= facingRight ? 5 : 0;
                            // 1280 is 5 px to the right.
                            shotX += 1280;
                        }
                        break;

                    case 1:
                    case 3:
                        break;
                    }
                    break;
            }

            // The shift applies to the whole sum, so this gives ((y + heroHeight/2 + offset) <<
            // 8).
            int shotY = getY() + (GameState.heroHeight >> 1) + offset << 8;
            if(kind == 6 || kind == 9 || kind == 12 || kind == 15 || kind == 18 || kind == 21) {
                world.spawnEnemyShot(shotX, shotY, 0, facingRight, armed, variant, kind);
            } else if(kind == 7 || kind == 10 || kind == 13 || kind == 16 || kind == 19 || kind == 22) {
                world.spawnEnemyShot(shotX, shotY, 6, facingRight, armed, variant, kind);
            } else if(kind == 8 || kind == 11 || kind == 14) {
                world.spawnEnemyShot(shotX, shotY, 18, facingRight, armed, variant, kind);
            } else { // only kinds 17, 20 and 23 fire here
                if(kind == 17 || kind == 20 || kind == 23) {
                    world.spawnEnemyShot(shotX, shotY, 3, facingRight, armed, variant, kind);
                }
            }
            fireTimer = fireDelays[type];
            cooldown++;
        }
    }

    /**
     * Reads count signed bytes and rescales each by scale / 44, with scale 22 for horizontal
     * values and heroHeight for vertical ones. Raw 20 read with useWidth becomes 20 * 22 / 44 =
     * 10, with truncation toward zero. An IOException stops the loop and leaves the remaining
     * entries unchanged.
     */
    public final void readScaled(DataInputStream stream, byte[] bytes, int count, boolean useWidth) {
        int scale = useWidth ? 22 : GameState.heroHeight;
        try {
            for(int i = 0; i < count; i++) {
                bytes[i] = stream.readByte();
                bytes[i] = (byte)(bytes[i] * scale / 44);
            }
        } catch(IOException e) {
            return;
        }
    }

    /**
     * The resource holds eight tables of 5 bytes in this fixed order: body box x, y, width and
     * height, then attack box x, y, width and height.
     */
    public final void loadBoxes(int index) {
        try {
            DataInputStream stream = ResourceLoader.openResourceStream(index);
            this.readScaled(stream, boxOffsetX, 5, true);
            this.readScaled(stream, boxOffsetY, 5, false);
            this.readScaled(stream, boxWidth, 5, true);
            this.readScaled(stream, boxHeight, 5, false);
            this.readScaled(stream, attackOffsetX, 5, true);
            this.readScaled(stream, attackOffsetY, 5, false);
            this.readScaled(stream, attackWidth, 5, true);
            this.readScaled(stream, attackHeight, 5, false);
            stream.close();
            return;
        } catch(IOException e) {
            return;
        }
    }

    public final void loadFrames(int index) {
        try {
            DataInputStream stream = ResourceLoader.openResourceStream(index);
            // For each type and state the stream stores a frame count, a duration, and then that
            // many frame bytes.
            for(int typeIndex = 0; typeIndex < 5; typeIndex++) {
                for(int stateIndex = 0; stateIndex < 6; stateIndex++) {
                    byte count = stream.readByte();
                    byte duration = stream.readByte();
                    frameCounts[typeIndex][stateIndex] = count;
                    frameDurations[typeIndex][stateIndex] = duration;
                    stream.read(frameIndices[typeIndex][stateIndex], 0, count);
                }
            }
            stream.close();
        } catch(IOException e) {
            return;
        }
    }
}
