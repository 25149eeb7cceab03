/*
 * Models one reusable projectile or effect slot whose behaviour is chosen by an integer state that
 * indexes the per-state tables. update moves the actor in fixed point with 8 fractional bits,
 * where the pixel is the value shifted right by 8. It removes the actor when it leaves the view
 * rectangle, the world bounds or a walkable tile, and destroy turns some shot states into impact
 * effects through the level's spawn methods. steer gives homing states a target from level.units,
 * and render draws each state using shared static sprites and GameState scroll offsets. A slot
 * with state -1 is free, and a dead actor is reset on its next update.
 */
import javax.microedition.lcdui.Graphics;

public final class Actor
{

  /**
   * Either -1 for a free slot or 0 to 32 as an index into the tables below; getKind groups the
   * states in threes.
   */
  public int state;
  /**
   * Fixed point with 8 fractional bits: posX 5632 is pixel 22, which is tile column 1.
   */
  public int posX, posY;
  /**
   * States 12 to 14 store their last two turn points here for the trail render draws; state 32
   * uses prevY and prevY2 as the lower and upper limits of its bounce.
   */
  public int prevX, prevY, prevX2, prevY2;
  /**
   * Added to the position on each tick in the same fixed point; for state 32, velX serves as a
   * pause countdown instead.
   */
  public int velX, velY;
  /**
   * Tick counter that sets the lifetimes of effect states, the animation frame for states 21 to 30
   * and the turn timing in steer.
   */
  public int counter;
  public int halfWidth;
  public int halfHeight;
  public boolean dead;
  /**
   * Index into level.units, or -1 when no target is locked.
   */
  public int target;
  public int sourceKind;
  /**
   * Static, so every actor shares the size copied in by the most recent constructor.
   */
  public static int screenWidth, screenHeight;

  /**
   * Per-state tables, indexed by state 0 to 32. render handles states 21 to 31 before reading
   * imageIndexes, and state 32 has no image (-1), so it is drawn as a plain square.
   */
  public final static byte[] damage =
  { 1, 2, 4, 0, 0, 0, 0, 0, 0, 12, 12, 12, 1, 2, 3, 1, 2, 2, 0, 0, 0, 3, 5, 6, 6, 11, 17, 4, 7, 10, 0, 0, 0 },

  widths =
  { 6, 6, 6, 3, 3, 3, 3, 3, 3, 0, 0, 0, 3, 3, 3, 0, 0, 0, 3, 3, 3, 20, 30, 30, 10, 10, 20, 10, 10, 10, 0, 8, 6 },

  heights =
  { 3, 3, 3, 2, 2, 2, 2, 2, 2, 0, 0, 0, 2, 2, 2, 0, 0, 0, 2, 2, 2, 20, 30, 30, 10, 10, 20, 10, 10, 10, 0, 8, 6 },

  speeds =
  { 12, 12, 12, 3, 3, 3, 8, 8, 8, 1, 1, 1, 4, 4, 4, 1, 1, 1, 8, 8, 8, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 6, 8 },

  imageIndexes =
  { 0, 0, 0, 3, 3, 3, 2, 2, 2, -1, -1, -1, -1, -1, -1, -1, -1, -1, 1, 1, 1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1 };
  /**
   * render indexes this by counter for states 21 to 30, which draw frames 0 to 2 before they
   * reset.
   */
  public static ImageSprite [] animFrames;

  public GameState level;

  public Actor(GameState level)
  {
    screenWidth = GameState.screenWidth;
    screenHeight = GameState.screenHeight;
    this.level = level;
    reset();
  } // Actor

  public final void reset()
  {
    // -1 marks a free slot; update and destroy do nothing useful for it.
    state = -1;
    posY = posX = velY = velX = counter = halfWidth = halfHeight = 0;
    dead = false;
    target = -1;
    prevX = prevX2 = prevY = prevY2 = 0;
    sourceKind = 0;
  } // reset

  public final boolean isAlive()
  {
    return !dead;
  } // isAlive

  public final void destroy(boolean enemyShot)
  {
    // State is left unchanged, so update can still tell the kind this tick and resets the slot on
    // the next tick.
    if (dead || state == 32)
      return;
    dead = true;

    switch (state)
    {
    case 3:
    case 4:
    case 5:
    {
      // Maps the shot triple to its impact effect, so state 4 spawns state 22.
      int id = state - 3;
      if (enemyShot)
        level.spawnEnemyShot(posX, posY, 21 + id, true, false, 0, sourceKind);
      else
        level.spawnPlayerShot(posX, posY, 21 + id);
      return;
    }

    case 6:
    case 7:
    case 8:
    {
      int id = state - 6;
      if (enemyShot)
        level.spawnEnemyShot(posX, posY, 24 + id, true, false, 0, sourceKind);
      else
        level.spawnPlayerShot(posX, posY, 24 + id);
      return;
    }

    case 18:
    case 19:
    case 20:
    {
      int id = state - 18;
      if (enemyShot)
        level.spawnEnemyShot(posX, posY, 27 + id, true, false, 0, sourceKind);
      else
        level.spawnPlayerShot(posX, posY, 27 + id);
      return;
    }

    case 31:
    {
      // skipEffect is cleared on each state-31 destroy, so it suppresses only one spawn.
      if (!GameState.skipEffect)
        level.spawnUnitAt(posX, posY);
      GameState.skipEffect = false;
    }
      break;
    }

  } // destroy

  /**
   * States outside these triples, including 3 to 8, 18 to 20, 30 to 32 and -1, return 0.
   */
  public final int getKind()
  {
    if (state >= 0 && state <= 2)
      return 1;
    if (state >= 21 && state <= 23)
      return 2;
    if (state >= 24 && state <= 26)
      return 3;
    if (state >= 9 && state <= 11)
      return 4;
    if (state >= 12 && state <= 14)
      return 5;
    if (state >= 15 && state <= 17)
      return 6;
    if (state >= 27 && state <= 29)
      return 7;
    return 0;
  } // getKind

  public final void update(boolean enemyShot)
  {
    // The view covers world x from -cx to -cx + screenWidth; the bound checks below add a 22-pixel
    // margin horizontally and 14 vertically.
    int cx = GameState.scrollX;
    int cy = GameState.scrollY;

    if (dead)
    {
      reset();
      return;
    }
    else if (state == -1)
      return;
    else if (state == 32)
    {
      // velX counts down a pause, and vertical movement happens only once it reaches 0.
      if (velX != 0)
        --velX;
      if (velX == 0)
        posY += velY;
      if (posY < prevY2 && velX == 0)
      {
        velY = -velY;
        // Bouncing back off the upper limit waits 15 ticks; velX 1 at the lower limit drops to 0
        // on the next tick, so that turn has no real pause.
        velX = 15;
      }
      else if (posY > prevY && velX == 0)
      {
        velY = -velY;
        velX = 1;
      }

      if (++counter >= 3)
        counter = 0;
    }
    else if (state >= 6 && state <= 8)
    {
      posX += velX;
      int px = posX >> 8;
      posY += velY;
      int py = posY >> 8;

      if ((px < -cx - 20 - 2 || px > -cx + screenWidth + 20 + 2) || (py < -cy - 12 - 2 || py > -cy + screenHeight + 12 + 2))
      {
        destroy(enemyShot); // remove if outside of view rect
      }
    }
    else if (state >= 0 && state <= 2)
    {
      posX += velX;
      int px = posX >> 8;

      posY += velY;
      int py = posY >> 8;

      if ((px < -cx - 20 - 2 || px > -cx + screenWidth + 20 + 2) || (py < -cy - 12 - 2 || py > -cy + screenHeight + 12 + 2))
      {

        // States 0 to 2 reset directly on leaving the view, so they spawn no impact effect.
        reset();
      }
    }
    else if (state >= 3 && state <= 5)
    {
      posX += velX;
      int px = posX >> 8;
      int py = posY >> 8;

      // States 3 to 5 are checked against fixed world bounds of 594 by 238 pixels rather than the
      // view.
      if (px < 0 || py < 0 || py > 238 || px > 594)
      {

        destroy(enemyShot);
      }
      else if (py + heights[state] >= level.groundLimitY(px, py, 14 - heights[state]))
      {

        destroy(enemyShot);
      }

      // Vertical motion is applied after the checks, and velY loses 256, one pixel, each tick, so
      // a positive velY rises and then falls in an arc.
      posY -= velY;
      velY -= 1 << 8;
    }
    else if (state >= 9 && state <= 11)
    {
      // counter goes 0, 1, 2, so the slot resets on the third update.
      if (counter++ == 2)
      {
        reset();
      }
    }
    else if (state >= 12 && state <= 14)
    {
      steer(1);
      int px = posX >> 8;
      int py = posY >> 8;
      if ((px < -cx - 20 - 2 || px > -cx + screenWidth + 20 + 2) || (py < -cy - 12 - 2 || py > -cy + screenHeight + 12 + 2))
      {
        reset(); // if outside of view rect
      }
    }
    else if (state >= 15 && state <= 17)
    {
      // Resets on the fourth update.
      if (counter++ == 3)
      {
        reset();
      }
    }
    else if (state >= 18 && state <= 20)
    {
      // States 18 to 20 freeze entirely when an enemy fired them, including their tile check.
      if (enemyShot)
        return;

      steer(4);

      int px = posX >> 8;
      int py = posY >> 8;
      if ((px < -cx - 20 - 2 || px > -cx + screenWidth + 20 + 2) || (py < -cy - 12 - 2 || py > -cy + screenHeight + 12 + 2))
      {
        destroy(enemyShot);
      }
    }
    else if (state >= 21 && state <= 30)
    {
      // Resets on the third update, after frames 1 and 2 have shown.
      if (++counter == 3)
      {
        reset();
      }
    }
    else if (state == 31)
    {
      posX += velX;
      posY += velY;
    }

    // Die when the tile at the current position is not passable.

    if (((state != 15) && (state != 16) && (state != 17)) && ((state != 9) && (state != 10) && (state != 11)) && state < 21 || state == 31)
    {
      // Tiles are 22 by 14 pixels, so pixel (50, 30) falls in tile (2, 2).
      int ix = (posX >> 8) / 22;
      int iy = (posY >> 8) / 14;
      if (!level.isWalkable(ix, iy))
      {
        destroy(enemyShot);

        // States 12 to 14 also clear a tile of type 13 they hit.
        if (state >= 12 && state <= 14)
        {
          if (level.getTile(ix, iy) == 13)
          {
            // The grid cell and bit iy of the column's rowBlockMask are cleared together so both
            // stay in step.
            level.tileGrid[ix][iy] = 0;
            GameState.rowBlockMask[ix] &= ~(1 << iy);
          }
        }
      }
    }
  } // update

  // Picks the first active enemy ahead within range, then heads towards it.
  public final void steer(int type)
  {
    if (target == -1)
    {
      int px = posX >> 8;
      int py = posY >> 8;
      // Scans from the highest index down and locks the first unit within 66 pixels (4356 is 66
      // squared) that lies ahead along velX; when velX is 0 or less, ahead means to the left.
      for (int i = GameState.maxUnits - 1; i >= 0; --i)
      {
        if (level.units[i].type == -1)
          continue;

        if (level.units[i].state == 5)
          continue;

        int sx, sy;
        sx = level.units[i].getX();
        sy = level.units[i].getY();
        if ((sx - px) * (sx - px) + (sy - py) * (sy - py) <= 4356 && ((velX > 0) ? (sx > px) : (sx < px)))
        {
          target = i;
          break;
        } // if
      } // for
    }
    else
    {
      // Drop the target when it is inactive or in state 5.
      if (level.units[target].type == -1 || level.units[target].state == 5)
        target = -1;
      else
      {
        int sx, sy;
        sx = level.units[target].getX();
        // Aims at the vertical centre of the unit's box, not at its y origin.
        sy = level.units[target].getY() + Enemy.boxOffsetY[level.units[target].type] + (Enemy.boxHeight[level.units[target].type] >> 1);
        int px = posX >> 8;
        int py = posY >> 8;

        int dx = sx - px;
        int dy = sy - py;

        int speed = speeds[state] << 8;

        // States 18 to 20 steer only vertically, keeping velX, and stop vertical motion once the
        // target is closer than one step.
        if ((state >= 18 && state <= 20))
        {
          if (dy > 0)
          {
            velY = speed;
            if ((dy << 8) < velY)
              velY = 0;
          }
          else
          {
            velY = -speed;
            if ((dy << 8) > velY)
              velY = 0;
          }
        }
        else if (counter >= 10)
        {
          prevX2 = prevX;
          prevY2 = prevY;
          prevX = posX;
          prevY = posY;

          if (Math.abs(dx) > Math.abs(dy))
          {
            if (dx > 0)
              velX = speed;
            else
              velX = -speed;
            velY = 0;
          }
          else
          {
            if (dy > 0)
              velY = speed;
            else
              velY = -speed;
            velX = 0;
          }
          counter = 0;
        } // if
      } // if
    } // if

    // Motion continues even without a target, so the shot keeps flying straight.
    ++counter;

    posX += velX;
    posY += velY;
  }

  public final void render(Graphics g, boolean enemyShot)
  {
    int cx = GameState.scrollX;
    int cy = GameState.scrollY;
    // cx and cy are added to turn world pixels into screen pixels.
    if (state >= 21 && state <= 30)
    {
      int h = animFrames[1].height;
      int w = animFrames[1].width;
      // All effect frames are centred using the size of frame 1.
      int cornerX = (posX >> 8) + cx - (w >> 1);
      int cornerY = (posY >> 8) + cy - (h >> 1);

      animFrames[counter].draw(g, cornerX, cornerY, 0);
      return;
    }
    else if (state == 31)
    {
      ImageSprite s = GameState.coinSprites[7];
      int h = s.height;
      int w = s.width;
      int cornerX = (posX >> 8) + cx - (w >> 1);
      int cornerY = (posY >> 8) + cy - (h >> 1);

      s.draw(g, cornerX, cornerY, 0);
      return;
    }
    // h is used only by the sprite branch below.
    int h = this.level.itemHeight;
    int i = imageIndexes[state];

    if (i < 0)
    {
      int cornerX = (posX >> 8) + cx;
      int cornerY = (posY >> 8) + cy;
      if (state >= 9 && state <= 11)
      {
        // The line starts halfWidth pixels behind the actor, on the side opposite its facing.
        int w = (velX > 0) ? halfWidth : -halfWidth;
        cornerX -= w;
        if (counter == 0)
          g.setColor(0xffffff);
        else
          g.setColor(0x0000ff);

        // Action line
        if (!enemyShot)
          cornerY += 4;
        // Four lines fan out 110 pixels ahead, each with a different vertical spread.
        int dx = (velX > 0) ? 110 : -110;
        g.drawLine(cornerX, cornerY, cornerX + dx, cornerY + 7);
        g.drawLine(cornerX, cornerY, cornerX + dx, cornerY + 3);
        g.drawLine(cornerX, cornerY, cornerX + dx, cornerY - 3);
        g.drawLine(cornerX, cornerY, cornerX + dx, cornerY - 7);
      }
      else if (state >= 12 && state <= 14)
      {
        // Draws the trail from the current position through the last two turn points recorded by
        // steer.
        int turnX = (prevX >> 8) + cx;
        int turnY = (prevY >> 8) + cy;
        int turnX2 = (prevX2 >> 8) + cx;
        int turnY2 = (prevY2 >> 8) + cy;
        if (!enemyShot)
        {
          cornerY += 4;
          turnY += 4;
          turnY2 += 4;
        }
        g.setColor(0xffff00);
        g.drawLine(cornerX, cornerY, turnX, turnY);
        g.drawLine(turnX, turnY, turnX2, turnY2);
        g.fillRect(cornerX - 1, cornerY - 1, 3, 3);
      }
      else if (state >= 15 && state <= 17)
      {
        // Action line
        int w = (velX > 0) ? halfWidth : -halfWidth;
        cornerX -= w;
        if (!enemyShot)
          cornerY += 4;
        g.setColor(0x0000ff);
        if (velX > 0)
        {
          // A rounded beam 110 pixels long in front of the actor, with a white core line.
          g.fillRoundRect(cornerX + 8, cornerY - 7, 110, 14, 12, 12);
          g.setColor(0xffffff);
          g.fillRect(cornerX + 12, cornerY - 7 + 6, 110, 2);
        }
        else
        {
          g.fillRoundRect(cornerX - 8 - 110, cornerY - 7, 110, 14, 12, 12);
          g.setColor(0xffffff);
          g.fillRect(cornerX - 12 - 110, cornerY - 7 + 6, 110, 2);
        }
      }
      else
      {
        // Only state 32 reaches this plain square.
        if (!enemyShot)
          cornerY += 4;
        g.setColor(0xffffff);
        g.fillRect(cornerX - 3, cornerY - 3, 6, 6);
      }
    }
    else
    {
      int cornerX = (posX >> 8) + cx;
      int cornerY = (posY >> 8) + cy - (h >> 1);
      if (!enemyShot)
        cornerY += 4;

      // Flip 2 draws a leftward shot; a purely vertical shot uses image i + 4, with flip 1 when
      // moving down.
      int flip = 0;
      if (velX < 0)
        flip = 2;
      else if (velX == 0)
      {
        i += 4;
        if (velY > 0)
          flip = 1;
      }
      GameState.shotSprites[i].draw(g, cornerX, cornerY, flip);
    }
  }

} // Actor
