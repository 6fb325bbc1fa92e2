/*
 * Runs one sprite's per-update behaviour as a state machine on the inherited action and frame
 * fields. handleKeys turns the player's keys into actions and updateHero plays them, while
 * separate update methods drive each kind of enemy, the shared bomb and shots, a screen-wide
 * strike and item sprites. Most branches advance frame and, when it reaches frames[action].length,
 * pick the next action, then wrap frame against the length of whatever action is now current. The
 * player is always reached through GameScreen.roles[GameScreen.playerIndex], and state that
 * crosses between sprites (health, action, frame, attacking, enabled) is written directly on those
 * shared objects. The private helpers build boxes from posX, posY, width and height and drive
 * blocking, pickups, enemy hits through startAttack and player hits through damageEntitiesAt,
 * while the static ready flag gates input.
 */
import javax.microedition.lcdui.Image;

/**
 * posX, posY, width, height, type, action, frame, frames, mirrored and enabled are used here
 * without being declared, so they come from FrameSprite or above; frames[action].length is the
 * frame count of an action, and every wrap of frame in this class uses it.
 */
public final class Boss extends FrameSprite
{
  /**
   * Whether the player accepts input.
   */
  public static boolean ready = true;
  /**
   * Keeps the walk and heal animations running.
   */
  public static boolean looping = false;
  /**
   * Time window for the follow-up attack, in milliseconds.
   */
  public long followUpMillis = 500;
  /**
   * Time the last normal attack ended.
   */
  public long lastAttackEndMillis = 0;
  /**
   * Whether moving vertically.
   */
  public boolean movingVertically = false;
  /**
   * Whether moving up.
   */
  public boolean movingUp = false;
  /**
   * Damage of a normal attack.
   */
  public int baseDamage = 30;
  /**
   * Movement target X position.
   */
  private int targetX = 0;
  /**
   * Movement target Y position.
   */
  private int targetY = 0;
  /**
   * X step per frame of a dash.
   */
  private int stepX = 2;
  /**
   * Y step per frame of a dash.
   */
  private int stepY = 2;
  /**
   * Fall timer.
   */
  private int fallTicks = 0;
  /**
   * Starting height of a fall.
   */
  private int groundY = 0;
  /**
   * Flag set when the sprite dies or is summoned.
   */
  public boolean dropPending = false;
  /**
   * General state timer.
   */
  private int stateTimer = 0;
  /**
   * Idle frames before acting.
   */
  private int idleDuration = 20;
  /**
   * Idle counter.
   */
  private int idleTicks = 0;
  /**
   * Movement mode.
   */
  private int moveMode = 0;
  /**
   * Energy.
   */
  public int energy = 0;
  /**
   * Health.
   */
  public int health = 0;
  /**
   * Damage dealt by the current attack.
   */
  public int damage = 0;
  /**
   * Attack reach offset.
   */
  public int reach = 0;
  /**
   * Death timer.
   */
  private int phaseTicks = 0;
  /**
   * Frames before a defeated sprite disappears.
   */
  private int phaseLimit = 50;
  /**
   * Busy flag for attacks and hits.
   */
  public boolean attacking = false;
  /**
   * Whether the attack cooldown runs.
   */
  public boolean cooling = false;
  /**
   * Timer for the busy and cooldown flags.
   */
  public int actionTicks = 0;
  /**
   * Directions moved.
   */
  public int moveFlags = 0;
  /**
   * Left bound of flight.
   */
  public int minX = 0;
  /**
   * Right bound of flight.
   */
  public int maxX = 0;

  /**
   * Constructor.
   * @param source Sprite image array.
   * @param data Sprite data.
   * @param type Sprite type.
   * @param width Sprite width.
   * @param height Sprite height.
   */  
  public Boss(final Image[] source, final String data, final int type, final int width, final int height)
  {
    // All image and frame setup is left to FrameSprite; the fields declared here keep their
    // initial values, so health and energy start at 0 until the caller assigns them.
    super(source, data, type, width, height);
  }

  /**
   * Handle Player Input.
   */
  public final void handleKeys()
  {
    // Input is taken only while the static ready flag is set. Actions that must play to their end
    // (attacks, hit, drain, heal, pickups) clear it, and updateHero sets it again when they finish
    // or on every idle update.
    if (ready)
    {
      // Bits tested in order: 4 walks up, 8 down, 1 left, 2 right, 0x20 normal attack, 0x10
      // special attack, 0x200 drain and heal, 0x2000 pause. Because this is an else-if chain, only
      // the first held bit in that order is acted on.
      if ((GameScreen.keyPrevState & 4) != 0)
      {
        // The walk cycle restarts only when entering the walk or reversing direction; frame -1
        // becomes 0 after the next updateHero increment. Holding the same key keeps the cycle
        // running.
        if (action != 1 || (action == 1 && !movingUp))
        {
          frame = -1;
          action = 1;
          movingUp = true;
        }

        movingVertically = true;
      }
      else if ((GameScreen.keyPrevState & 8) != 0)
      {
        if (action != 1 || (action == 1 && movingUp))
        {
          frame = -1;
          action = 1;
          movingUp = false;
        }

        movingVertically = true;
      }
      else if ((GameScreen.keyPrevState & 1) != 0)
      {
        // For the player, mirrored true means facing left: updateHero then walks toward negative X
        // and attacks use the negative reach offset.
        if (action != 1 || (action == 1 && !mirrored))
        {
          frame = -1;
          action = 1;
          mirrored = true;
        }

        // With movingVertically false updateHero moves along X, and the side of the next attack
        // comes only from mirrored.
        movingVertically = false;
      }
      else if ((GameScreen.keyPrevState & 2) != 0)
      {
        if (action != 1 || (action == 1 && mirrored))
        {
          frame = -1;
          action = 1;
          mirrored = false;
        }

        movingVertically = false;
      }
      else if ((GameScreen.keyPrevState & 0x20) != 0)
      {
        // The hit of a normal attack is applied right here at the key press; updateHero only
        // slides the sprite and ends the action, so holding the attack key does nothing more until
        // ready is set again.
        ready = false;
        attacking = true;
        frame = 0;
        // damage is what damageEntitiesAt subtracts from each target it hits. The special attack
        // overwrites it with 100, so it is set back to baseDamage on every normal attack.
        damage = baseDamage;

        // The follow-up window is measured from the end of the last action 2 only, because action
        // 3 never updates lastAttackEndMillis. Pressing within 500 ms of that end keeps choosing
        // action 3.
        if (System.currentTimeMillis() - lastAttackEndMillis < followUpMillis)
        {
          action = 3;
        }
        else
        {
          action = 2;
        }

        // The hit box is this sprite's box shifted reach pixels toward the facing side: with reach
        // 20 and mirrored set it is tested 20 px to the left. setSpecialActive uses the same
        // offset so the same swing also opens a closed item box.
        if (movingVertically)
        {
          if (mirrored)
          {
            damageEntitiesAt(-reach, 0);
            setSpecialActive(-reach, 0);
          }
          else
          {
            damageEntitiesAt(reach, 0);
            setSpecialActive(reach, 0);
          }
        }
        else
        {
          if (mirrored)
          {
            damageEntitiesAt(-reach, 0);
            setSpecialActive(-reach, 0);
          }
          else
          {
            damageEntitiesAt(reach, 0);
            setSpecialActive(reach, 0);
          }
        }
      }
      else if ((GameScreen.keyPrevState & 0x10) != 0 && energy >= 100)
      {
        // The special attack is offered only at 100 energy or more and costs exactly 100, so
        // energy 130 leaves 30; the clamp keeps the result from going below zero.
        energy -= 100;
        energy = energy > 0 ? energy : 0;
        ready = false;
        attacking = true;
        // Action 6 does not hit here; updateHero calls damageEntitiesAt on each of its frames
        // while moving 8 px, and targets already in a hit are skipped until they recover.
        frame = -1;
        action = 6;
        damage = 100;
      }
      else if ((GameScreen.keyPrevState & 0x200) != 0)
      {
        // keyHold counts the updates that see this key; here it is set back to 0 only when the
        // heal starts, which needs five such updates while energy is above 0 and health is below
        // 200.
        GameScreen.keyHold++;

        int struckType = 0;

        // When the offset box touches a defeated enemy in its lingering phase, findStruckType
        // returns its type and sets its phaseLimit to 0. Energy then goes to 200 whenever energy
        // plus a third of GameScreen.m_resPower for that type exceeds 200, and the drain action 9
        // starts with input blocked.
        if (mirrored)
        {
          if ((struckType = findStruckType(-reach, 0)) != 0)
          {
            energy = energy + GameScreen.m_resPower[struckType] / 3 > 200 ? 200 : GameScreen.roles[GameScreen.playerIndex].energy + GameScreen.m_resPower[struckType]/3;
            frame = 0;
            action = 9;
            ready = false;
          }
        }
        else
        {
          if ((struckType = findStruckType(reach, 0)) != 0)
          {
            energy = energy + GameScreen.m_resPower[struckType] / 3 > 200 ? 200 : GameScreen.roles[GameScreen.playerIndex].energy + GameScreen.m_resPower[struckType]/3;
            frame = 0;
            action = 9;
            ready = false;
          }
        }

        // The heal check runs even if a drain was just started above, and it overrides it: action
        // becomes 10 and return skips any further key handling this update.
        if (GameScreen.keyHold >= 5)
        {
          if (energy > 0 && health < 200)
          {
            GameScreen.keyHold = 0;
            action = 10;
            ready = false;
            return;
          }
        }
      }
      else if ((GameScreen.keyPrevState & 0x2000) != 0)
      {
        // Pause puts the player back to action 0 so no walk or attack is running, zeroes the
        // stored key bits and sets gamePaused and gameState 9 for GameScreen.
        GameScreen.keyPrevState = 0;
        action = 0;
        GameScreen.gamePaused = true;
        GameScreen.gameState = 9;
        GameScreen.clearKeys();
      }
    }
  }

  /**
   * Update Player State.
   */
  public final void updateHero()
  {
    // A disabled sprite does nothing; this is how the end of the death action 5 stops every later
    // player update.
    if (!enabled)
    {
      return;
    }

    // For the player, attacking also blocks enemy hits, since startAttack lands only while it is
    // false. Counting here clears it after 51 updates whatever action is running, which limits how
    // long the player stays protected.
    if (attacking)
    {
      actionTicks++;

      if (actionTicks > 50)
      {
        actionTicks = 0;
        attacking = false;
      }
    }

    switch(action)
    {
      // Idle is the only action that sets ready on every update; it has no end transition and
      // simply loops its frames.
      case 0:
      {
        ready = true;
        frame++;
        frame %= frames[action].length;
        break;
      }
      case 1:
      {
        // For a 4-frame walk, frame goes 1, 2, 3 and on 4 resets to 0; unless looping is set the
        // action then drops to idle, so one key press gives one walk cycle, though movement still
        // happens on that last update.
        frame++;
        if (frame == frames[action].length)
        {
          frame = 0;
          if (!looping)
          {
            action = 0;
          }
        }

        // Each update moves 4 px along one axis only. touchesSpecial is the wall test against
        // closed item boxes at the same offset, and collectItems picks up opened boxes at that
        // offset before the position changes. moveFlags is only ORed here: 4 up, 8 down, 1 left, 2
        // right.
        if (movingVertically)
        {
          if (movingUp)
          {
            moveFlags |= 4;
            if (!touchesSpecial(0, -4))
            {
              collectItems(0, -4);
              posY -= 4;
            }
          }
          else
          {
            moveFlags |= 8;
            if (!touchesSpecial(0, 4))
            {
              collectItems(0, 4);
              posY += 4;
            }
          }
        }
        else
        {
          if (mirrored)
          {
            moveFlags |= 1;
            if (!touchesSpecial(-4, 0))
            {
              collectItems(-4, 0);
              posX -= 4;
            }
          }
          else
          {
            moveFlags |= 2;
            if (!touchesSpecial(4, 0))
            {
              collectItems(4, 0);
              posX += 4;
            }
          }
        }

        // collectItems may have switched action to 7 or 8 with frame 0 during this update, so
        // frame is wrapped against the length of the action now current, not the walk.
        frame %= frames[action].length;
        break;
      }
      case 2:
      {
        // The normal attack slides 2 px per update toward the facing side for the length of its
        // animation; its damage was dealt in handleKeys.
        frame++;
        if (mirrored)
        {
          posX -= 2;
        }
        else
        {
          posX += 2;
        }

        if (frame == frames[action].length)
        {
          // Only the normal attack stamps this time, which opens the window in which handleKeys
          // picks action 3.
          lastAttackEndMillis = System.currentTimeMillis();
          ready = true;
          frame = 0;
          action = 0;
          attacking = false;
        }

        // After the switch to idle frame is 0, so this wrap is against the idle length and leaves
        // it at 0.
        frame %= frames[action].length;
        break;
      }
      case 3:
      {
        // The follow-up attack plays exactly like action 2; its damage was also dealt at the key
        // press, and ending it leaves lastAttackEndMillis unchanged.
        frame++;
        if (mirrored)
        {
          posX -= 2;
        }
        else
        {
          posX += 2;
        }

        if (frame == frames[action].length)
        {
          ready = true;
          frame = 0;
          action = 0;
          attacking = false;
        }

        frame %= frames[action].length;
        break;
      }
      case 4:
      {
        // Action 4 is the player's hit reaction, set by an enemy's startAttack, which has already
        // subtracted the damage. Only at the end of the animation does health decide between idle
        // with input back and the death action 5, where attacking stays set so no further enemy
        // hit lands.
        frame++;
        if (frame == frames[action].length)
        {
          frame = 0;

          if (health > 0)
          {
            action = 0;
            ready = true;
          }
          else
          {
            attacking = true;
            action = 5;
          }
        }

        frame %= frames[action].length;
        break;
      }
      case 5:
      {
        // At the end of the death animation the player is disabled, so the check at the top of
        // updateHero stops this branch from running again; gameState 17 and music track 4 are
        // requested once.
        frame++;
        if (frame == frames[action].length)
        {
          frame = 0;
          enabled = false;
          GameScreen.gameState = 17;
          GameScreen.musicState = 0;
          GameMIDlet.instance.game.playMusicTrack(4);
        }

        frame %= frames[action].length;
        break;
      }
      case 6:
      {
        // The special attack advances 8 px per update and tests for hits on every frame, so
        // targets that recover from a hit before the animation ends can be hit again.
        frame++;
        if (mirrored)
        {
          posX -= 8;
          damageEntitiesAt(-reach, 0);
        }
        else
        {
          posX += 8;
          damageEntitiesAt(reach, 0);
        }

        if (frame == frames[action].length)
        {
          ready = true;
          attacking = false;
          frame = 0;
          action = 0;
        }

        frame %= frames[action].length;
        break;
      }
      case 7:
      {
        // On frames 4, 8, 12 and so on, two hits are tested 150 px toward the facing side, one 10
        // px below and one 40 px above posY, using the current damage value. collidesWithBoss
        // widens these tests while the hero is in action 7.
        frame++;

        if (frame % 4 == 0)
        {
          if (mirrored)
          {
            damageEntitiesAt(-150, 10);
            damageEntitiesAt(-150, -40);
          }
          else
          {
            damageEntitiesAt(150, 10);
            damageEntitiesAt(150, -40);
          }
        }

        if (frame == frames[action].length)
        {
          ready = true;
          attacking = false;
          frame = 0;
          action = 0;
        }

        frame %= frames[action].length;
        break;
      }
      case 8:
      {
        // Action 8 comes from an item box in action 5, which also sets reach to 20. Its end test
        // resets frame to 0 before frame can pass the length, so this case needs no wrap.
        frame++;
        if (frame == frames[action].length)
        {
          ready = true;
          frame = 0;
          // Action 8 ends by placing m_HeroStar at the horizontal screen centre, 20 px from the top,
          // and enabling it.
          GameScreen.m_HeroStar.setPosition(GameScreen.cameraX + GameScreen.screenWidth/2, 20);
          GameScreen.m_HeroStar.enabled = true;
          action = 0;

          System.out.println(" ji guang gongji");
          
        }

        break;
      }
      case 9:
      {
        // While the player is in action 9, the drained enemy's lingering phase keeps it on screen;
        // it is removed on its first update after this action ends.
        frame++;

        if (frame == frames[action].length)
        {
          ready = true;
          frame = 0;
          action = 0;
        }

        frame %= frames[action].length;
        break;
      }
      case 10:
      {
        // Healing continues only while looping is set, energy is not negative and health plus 2
        // stays within 200. Each update trades 4 energy for 2 health: from energy 20 and health
        // 190 it runs five updates to health 200 and energy 0, then stops on the sixth.
        if (!looping || energy < 0 || (health + 2) > 200)
        {
          action = 0;
          frame = 0;
          ready = true;
        }
        else
        {
          frame++;

          energy -= 4;
          health += 2;
          if (frame == frames[action].length)
          {
            frame = 0;
          }

          frame %= frames[action].length;
        }
        break;
      }
    }
  }

  /**
   * Damage Nearby Entities.
   */
  public final void updateStar()
  {
    // This sprite's reach, not its damage field, is the amount taken from each target, and no
    // target's attacking flag is checked or set.
    if (!enabled)
    {
      return;
    }

    switch (action)
    {
      case 0:
      {
        // At the end of its single animation the sprite disables itself and clears the player's
        // attacking flag, which the action 8 pickup had set.
        frame++;
        if (frame == frames[action].length)
        {
          frame = 0;
          enabled = false;
          GameScreen.roles[GameScreen.playerIndex].attacking = false;
        }

        // Damage lands on frames 3, 8, 12, 16 and 20 of the animation, only those it reaches, so
        // with reach 20 a target can lose up to 100 health. Targets are chosen only by posX lying
        // within 25 px beyond either screen edge; posY is not checked.
        if ((frame == 3 || frame == 8 || frame == 12 || frame == 16 || frame == 20) && GameScreen.combatActive)
        {
          for (int i = 0; i < GameScreen.roles.length; i++)
          {
            // Each listed type is sent to its hit action without a frame reset: 3 for most, 2 for
            // the factories, whose action 3 is their death. Other types are left alone.
            switch (GameScreen.roles[i].type)
            {
              default:
              {
                break;
              }
              case GameScreen.MACHINE1:
              case GameScreen.MACHINE2:
              {
                if (GameScreen.roles[i].posX > GameScreen.cameraX - 25 &&
                  GameScreen.roles[i].posX < GameScreen.cameraX + GameScreen.screenWidth + 25 &&
                  GameScreen.roles[i].health > 0)
                {
                  GameScreen.roles[i].action = 3;
                  GameScreen.roles[i].health -= reach;
                }

                break;
              }
              case GameScreen.BOSS1:
              {
                if (GameScreen.roles[i].posX > GameScreen.cameraX - 25 &&
                  GameScreen.roles[i].posX < GameScreen.cameraX + GameScreen.screenWidth + 25 &&
                  GameScreen.roles[i].health > 0)
                {
                  GameScreen.roles[i].action = 3;
                  GameScreen.roles[i].health -= reach;
                }

                break;
              }
              case GameScreen.MACHINE3:
              case GameScreen.MACHINE4:
              {
                if (GameScreen.roles[i].posX > GameScreen.cameraX - 25 &&
                  GameScreen.roles[i].posX < GameScreen.cameraX + GameScreen.screenWidth + 25 &&
                  GameScreen.roles[i].health > 0)
                {
                  GameScreen.roles[i].action = 3;
                  GameScreen.roles[i].health -= reach;
                }

                break;
              }
              case GameScreen.BOSS2:
              {
                if (GameScreen.roles[i].posX > GameScreen.cameraX - 25 &&
                  GameScreen.roles[i].posX < GameScreen.cameraX + GameScreen.screenWidth + 25 &&
                  GameScreen.roles[i].health > 0)
                {
                  GameScreen.roles[i].action = 3;
                  GameScreen.roles[i].health -= reach;
                }

                break;
              }
              case GameScreen.BOSS3:
              {
                if (GameScreen.roles[i].posX > GameScreen.cameraX - 25 &&
                  GameScreen.roles[i].posX < GameScreen.cameraX + GameScreen.screenWidth + 25 &&
                  GameScreen.roles[i].health > 0)
                {
                  GameScreen.roles[i].action = 3;
                  GameScreen.roles[i].health -= reach;
                }

                break;
              }
              case GameScreen.MACHINE_FACTORY1:
              case GameScreen.MACHINE_FACTORY2:
              {
                if (GameScreen.roles[i].posX > GameScreen.cameraX - 25 &&
                    GameScreen.roles[i].posX < GameScreen.cameraX + GameScreen.screenWidth + 25 &&
                    GameScreen.roles[i].health > 0)
                {
                  GameScreen.roles[i].action = 2;
                  GameScreen.roles[i].health -= reach;
                }

                break;
              }
            }
          }

          // The null check lets scenes without an m_Robots array skip this pass; robots in it use
          // the same screen test and hit action 3.
          if (GameScreen.m_Robots != null)
          {
            for (int i = 0; i < GameScreen.m_Robots.length; i++)
            {
              if (GameScreen.m_Robots[i].posX > GameScreen.cameraX - 25 &&
                GameScreen.m_Robots[i].posX < GameScreen.cameraX + GameScreen.screenWidth + 25 &&
                GameScreen.m_Robots[i].health > 0)
              {
                GameScreen.m_Robots[i].action = 3;
                GameScreen.m_Robots[i].health -= reach;
              }
            }
          }
        }

        frame %= frames[action].length;
        break;
      }
    }
  }

  /**
   * Update Cooldown.
   */
  private void tickCooldown()
  {
    // Counts updates while cooling is set and clears it after 31. startAttack and the shooter's
    // fire decision set it, and updateMachine and updateShooter call this first and test cooling
    // before attacking again.
    if (cooling)
    {
      actionTicks++;

      if (actionTicks > 30)
      {
        actionTicks = 0;
        cooling = false;
      }
    }
  }

  /**
   * Update Enemy AI.
   * @param index Role slot from the update loop; unused.
   */
  public final void updateMachine(final int index)
  {
    if (enabled)
    {
      tickCooldown();

      switch (action)
      {
        case 0:
        {
          // Only MACHINE1 and MACHINE2 advance through this case. Only MACHINE2 leaves idle from
          // here, at the end of each idle cycle; a MACHINE1 in action 0 leaves it only when
          // another method sets its action, such as the hit action 3 from damageEntitiesAt.
          if (type == GameScreen.MACHINE1 || type == GameScreen.MACHINE2)
          {
            frame++;

            if (frame == frames[action].length)
            {
              if (type == GameScreen.MACHINE2)
              {
                // randomRange(1, 3) >= 2 chooses between a random spot in the scroll area, below Y
                // 110, and a spot 10 px right of the player at the player's Y.
                if (randomRange(1, 3) >= 2)
                {
                  targetX = randomRange(GameScreen.scrollMinX, GameScreen.scrollMaxX - GameScreen.scrollMinX);
                  targetY = randomRange(0, 110);
                }
                else
                {
                  if (randomRange(1, 3) >= 2)
                  {
                    targetX = GameScreen.roles[GameScreen.playerIndex].posX + 10;
                  }
                  else
                  {
                    targetX = GameScreen.roles[GameScreen.playerIndex].posX + 10;
                  }

                  targetY = GameScreen.roles[GameScreen.playerIndex].posY;
                }

                // An idle cycle that ends with health at zero or below leads to the death action 4
                // instead of walking.
                if (health > 0)
                {
                  action = 1;
                }
                else
                {
                  action = 4;
                }
              }
            }

            frame %= frames[action].length;
          }

          break;
        }
        case 1:
        {
          // Death is chosen here, but the rest of the case still runs this update, so the sprite
          // can move once more and its frame is wrapped against the death animation's length.
          if (health <= 0)
          {
            action = 4;
          }

          // MACHINE1 closes in 1 px per update on Y and then on X. Each step is refused if it
          // would touch the player's box or a closed item box; a vertical step is also refused if
          // another enemy lies 5 px ahead.
          if (type == GameScreen.MACHINE1)
          {
            frame++;
            frame %= frames[action].length;

            if (GameScreen.roles[GameScreen.playerIndex].posY > posY)
            {
              movingUp = false;

              if (!overlapsPlayerBox(0, 1) && !touchesSpecial(0, 1) && !overlapsAnyTarget(0, 5))
              {
                posY++;
              }
            }
            else if (GameScreen.roles[GameScreen.playerIndex].posY < posY)
            {
              movingUp = true;

              if (!overlapsPlayerBox(0, -1) && !touchesSpecial(0, -1) && !overlapsAnyTarget(0, -5))
              {
                posY--;
              }
            }

            // When the player is to the right, in reach and off cooldown, startAttack is tried. It
            // fails while the player is already in a hit, and the sprite then keeps stepping
            // right. Passing true turns the player to face left, toward this enemy.
            if (GameScreen.roles[GameScreen.playerIndex].posX > posX)
            {
              if (!cooling && overlapsPlayerFeet(reach, 0))
              {
                if (startAttack(true))
                {
                  // break leaves case 1 at once; startAttack has already switched this sprite to
                  // its attack action and frame 0.
                  break;
                }
                else
                {
                  if (!overlapsPlayerBox(1, 0) && !touchesSpecial(1, 0))
                  {
                    mirrored = false;
                    posX++;
                  }
                }
              }
              else
              {
                mirrored = false;
                if (!overlapsPlayerBox(1, 0) && !touchesSpecial(1, 0))
                {
                  posX++;
                }
              }
            }
            else if (GameScreen.roles[GameScreen.playerIndex].posX < posX)
            {
              if (!cooling && overlapsPlayerFeet(-reach, 0))
              {
                if (startAttack(false))
                {
                  break;
                }
                else
                {
                  if (!overlapsPlayerBox(-1, 0) && !touchesSpecial(-1, 0))
                  {
                    mirrored = true;
                    posX--;
                  }
                }
              }
              else
              {
                mirrored = true;
                if (!overlapsPlayerBox(-1, 0) && !touchesSpecial(-1, 0))
                {
                  posX--;
                }
              }
            }
          }
          // The type 3 branch re-aims at the player every 81 updates, attacks whenever the player
          // is in reach and off cooldown, and otherwise moves 2 px per update toward its target,
          // first on Y until within 5 px, then on X.
          if (type==3)
          {
            frame++;
            frame %= frames[action].length;

            if (posX < targetX)
            {
              mirrored = false;
            }
            else
            {
              mirrored = true;
            }

            // stateTimer counts updates in this branch; after more than 80 the target becomes 10
            // px right of the player at the player's Y, and the count restarts.
            stateTimer++;
            if (stateTimer > 80)
            {
              if (randomRange(1, 3) >= 2)
              {
                targetX = GameScreen.roles[GameScreen.playerIndex].posX + 10;
              }
              else
              {
                targetX = GameScreen.roles[GameScreen.playerIndex].posX + 10;
              }

              targetY = GameScreen.roles[GameScreen.playerIndex].posY;
              stateTimer = 0;
            }

            // The reach offset points toward the player: +reach when the player is to the right.
            // The result of startAttack is not used here, so the target-seeking movement below
            // still runs this update.
            if (posX < GameScreen.roles[GameScreen.playerIndex].posX)
            {
              if (overlapsPlayerFeet(reach, 0) && !cooling)
              {
                if (posX < GameScreen.roles[GameScreen.playerIndex].posX)
                {
                  mirrored = false;
                }
                else
                {
                  mirrored = true;
                }

                startAttack(true);
              }
            }
            else if (posX > GameScreen.roles[GameScreen.playerIndex].posX)
            {
              if (overlapsPlayerFeet(-reach, 0) && !cooling)
              {
                if (posX < GameScreen.roles[GameScreen.playerIndex].posX)
                {
                  mirrored = false;
                }
                else
                {
                  mirrored = true;
                }

                startAttack(false);
              }
            }

            // Once within 5 px on both axes, a new random target in the scroll area, below Y 110,
            // is chosen and the sprite stops for this update.
            if (Math.abs(targetY - posY) < 5)
            {
              if (Math.abs(targetX - posX) < 5)
              {
                if (posX - targetX > 5 || posY - targetY > 5)
                  break;
                else
                {
                  targetX = randomRange(GameScreen.scrollMinX, GameScreen.scrollMaxX - GameScreen.scrollMinX);
                  targetY = randomRange(0, 110);
                  break;
                }
              }
              else
              {
                if (posX > targetX)
                {
                  posX -= 2;
                }
                else if (posX <= targetX)
                {
                  posX += 2;
                }
                break;
              }
            }
            else
            {
              if (posY < targetY)
              {
                posY += 2;
              }
              else if (posY >= targetY)
              {
                posY -= 2;
              }
            }
          }

          break;
        }
        case 2:
        {
          frame++;

          // After an attack MACHINE1 goes back to chasing. MACHINE2 either idles, which picks a
          // new target when the idle cycle ends, or heads at once for a fresh random spot.
          if (frame == frames[action].length)
          {
            frame = 0;

            if (type == GameScreen.MACHINE1)
            {
              action = 1;
            }

            if (type == GameScreen.MACHINE2)
            {
              if (randomRange(1, 2) > 1)
              {
                action = 0;
              }
              else
              {
                targetX = randomRange(GameScreen.scrollMinX, GameScreen.scrollMaxX - GameScreen.scrollMinX);
                targetY = randomRange(0, 110);
                action = 1;
              }
            }
          }

          frame %= frames[action].length;
          break;
        }
        case 3:
        {
          frame++;

          // Knockback pushes 4 px per update away from the player, clamped so posX ± width/2
          // stays inside scrollMinX..scrollMaxX.
          if (GameScreen.roles[GameScreen.playerIndex].posX >= posX)
          {
            posX -= 4;
            posX = posX < GameScreen.scrollMinX + (width>>1) ? GameScreen.scrollMinX + (width>>1) : posX; 
          }
          else
          {
            posX += 4;
            posX = posX > GameScreen.scrollMaxX - (width>>1) ? GameScreen.scrollMaxX - (width>>1): posX;
          }

          if (frame == frames[action].length)
          {
            frame = 0;

            // attacking was set by damageEntitiesAt when the hit landed and is cleared only on
            // recovery; a defeated sprite keeps it on its way to death, so damageEntitiesAt cannot
            // hit it again.
            if (health > 0)
            {
              attacking = false;
              action = 1;
            }
            else
            {
              attacking = true;
              action = 4;
            }
          }

          frame %= frames[action].length;
          break;
        }
        case 4:
        {
          // At the end of the death animation the sprite shrinks to a 25 by 25 box, which is what
          // findStruckType tests when the player drains it, and enters the lingering phase 5 with
          // an 80-update limit.
          frame++;
          if (frame == frames[action].length)
          {
            frame = 0;
            action = 5;
            attacking = false;
            width = 25;
            height = 25;
            phaseTicks = 0;
            phaseLimit = 80;
            dropPending = true;
          }

          frame %= frames[action].length;
          break;
        }
        case 5:
        {
          frame++;
          phaseTicks++;

          // The corpse is disabled once phaseTicks reaches phaseLimit, but not while the player is
          // in the drain action 9. findStruckType sets phaseLimit to 0, so a drained corpse goes
          // on its first update after the drain ends.
          if (phaseTicks >= phaseLimit && GameScreen.roles[GameScreen.playerIndex].action != 9)
          {
            enabled = false;
            phaseTicks = 0;
          }

          frame %= frames[action].length;
          break;
        }
      }
    }
  }

  /**
   * Update Ranged Enemy AI.
   * @param index Role slot from the update loop; unused.
   */
  public final void updateShooter(final int index)
  {
    if (enabled)
    {
      tickCooldown();

      switch (action)
      {
        case 0:
        {
          // stateTimer is never reset in this method, so after the first 21 updates any later
          // return to action 0 moves on to action 1 on the next update.
          frame++;
          stateTimer++;

          if (stateTimer > 20)
          {
            action = 1;
          }

          frame %= frames[action].length;
          break;
        }
        case 1:
        {
          // For MACHINE3 and MACHINE4 frame advances twice per update, once here and once inside
          // the branch, before it is wrapped.
          frame++;
          if (type == GameScreen.MACHINE4 || type == GameScreen.MACHINE3)
          {
            frame++;
            frame %= frames[action].length;

            if (posX < GameScreen.roles[GameScreen.playerIndex].posX)
            {
              mirrored = false;
            }
            else
            {
              mirrored = true;
            }

            // Positioning works one axis at a time and checks only other enemies: with the player
            // at posY 100 the shooter settles between 96 and 103, then on X until within 80 px.
            // Once placed and off cooldown it switches to the fire action 2 and starts the
            // cooldown.
            if (posY < GameScreen.roles[GameScreen.playerIndex].posY - 4 && !overlapsAnyTarget(0, 5))
            {
              posY += 2;
            }
            else if (posY >= GameScreen.roles[GameScreen.playerIndex].posY + 4 && !overlapsAnyTarget(0, -5))
            {
              posY -= 2;
            }
            else if (posX > GameScreen.roles[GameScreen.playerIndex].posX + 80 && !overlapsAnyTarget(0, 0))
            {
              posX -= 2;
            }
            else if (posX <= GameScreen.roles[GameScreen.playerIndex].posX - 80 && !overlapsAnyTarget(0, 0))
            {
              posX += 2;
            }
            else if (!cooling)
            {
              action = 2;
              cooling = true;
            }
          }

          frame %= frames[action].length;

          // The type 60 branch fires as soon as the player's box lies 60 px to either side and
          // cooling is off; otherwise it chases at 2 px per update on both axes, clamped to the
          // scroll bounds on X and to 0..mapPixelHeight on Y.
          if (type == 60)
          {
            int chaseDeltaY = 0;

            if (overlapsPlayerFeet(60, 0) && !cooling)
            {
              mirrored = false;
              action = 2;
              attacking = false;
              cooling = true;
            }
            else if (overlapsPlayerFeet(-60, 0) && !cooling)
            {
              mirrored = true;
              action = 2;
              attacking = false;
              cooling = true;
            }
            else
            {
              if (GameScreen.roles[GameScreen.playerIndex].posX > posX)
              {
                mirrored = false;

                if (GameScreen.roles[GameScreen.playerIndex].posY != posY)
                {
                  chaseDeltaY = GameScreen.roles[GameScreen.playerIndex].posY > posY ? 2 : -2;
                }

                if (!overlapsPlayerBox(16, chaseDeltaY) && !touchesSpecial(2, chaseDeltaY))
                {
                  posX += 2;
                  posX = posX > GameScreen.scrollMaxX - (width>>1) ? GameScreen.scrollMaxX - (width>>1) : posX;
                  posY += chaseDeltaY;
                  posY = posY < 0 ? 0 : posY;
                  posY = posY > GameScreen.mapPixelHeight ? GameScreen.mapPixelHeight : posY;
                }
              }
              else if (GameScreen.roles[GameScreen.playerIndex].posX < posX)
              {
                mirrored = true;

                if (GameScreen.roles[GameScreen.playerIndex].posY != posY)
                {
                  chaseDeltaY = GameScreen.roles[GameScreen.playerIndex].posY > posY ? 2 : -2;
                }

                if (!overlapsPlayerBox(-16, chaseDeltaY) && !touchesSpecial(-2, chaseDeltaY))
                {
                  posX -= 2;
                  posX = posX < GameScreen.scrollMinX + (width>>1) ? GameScreen.scrollMinX + (width>>1) : posX;
                  posY += chaseDeltaY;
                  posY = posY < 0 ? 0 : posY;
                  posY = posY > GameScreen.mapPixelHeight ? GameScreen.mapPixelHeight : posY;
                }

              }
              else
              {
                if (GameScreen.roles[GameScreen.playerIndex].posY != posY)
                {
                  chaseDeltaY = GameScreen.roles[GameScreen.playerIndex].posY > posY ? 2 : -2;
                }

                if (!overlapsPlayerBox(0, chaseDeltaY) && !touchesSpecial(0, chaseDeltaY))
                {
                  // Directly above or below the player, the vertical step is also refused when
                  // other enemies overlap both 5 px below and at the offset 2, -5.
                  if (overlapsAnyTarget(0, 5) && overlapsAnyTarget(2, -5))
                  {
                    break;
                  }
                  posY += chaseDeltaY;
                  posY = posY < 0 ? 0 : posY;
                  posY = posY > GameScreen.mapPixelHeight ? GameScreen.mapPixelHeight : posY;
                }
              }
            }
          }

          break;
        }
        case 2:
        {
          frame++;

          // The shot is placed only when the fire animation ends. Its direction comes from the
          // player's side and its start offset from the shooter's facing: 19 px ahead and 23 px up
          // for m_Machine4Fire, 12 px ahead and 22 px up for m_Machine3Fire.
          if (frame == frames[action].length)
          {
            if (type == GameScreen.MACHINE4)
            {
              if (GameScreen.roles[GameScreen.playerIndex].posX > posX)
              {
                GameScreen.m_Machine4Fire.mirrored = false;
              }
              else
              {
                GameScreen.m_Machine4Fire.mirrored = true;
              }

              // updateFire disables the shot once it is more than 96 px either side of the
              // shooter's position at firing.
              GameScreen.m_Machine4Fire.minX = posX - 96;
              GameScreen.m_Machine4Fire.maxX = posX + 96;

              if (mirrored)
              {
                GameScreen.m_Machine4Fire.setPosition(posX - 19, posY - 23);
              }
              else
              {
                GameScreen.m_Machine4Fire.setPosition(posX + 19, posY - 23);
              }

              action = 0;
              GameScreen.m_Machine4Fire.enabled = true;
            }

            if (type == GameScreen.MACHINE3)
            {
              GameScreen.m_Machine3Fire.enabled = true;

              if (GameScreen.roles[GameScreen.playerIndex].posX > posX)
              {
                GameScreen.m_Machine3Fire.mirrored = false;
              }
              else
              {
                GameScreen.m_Machine3Fire.mirrored = true;
              }

              GameScreen.m_Machine3Fire.minX = posX - 96;
              GameScreen.m_Machine3Fire.maxX = posX + 96;
              if (mirrored)
              {
                GameScreen.m_Machine3Fire.setPosition(posX - 12, posY - 22);
              }
              else
              {
                GameScreen.m_Machine3Fire.setPosition(posX + 12, posY - 22);
              }

              action = 0;
            }

            attacking = false;
          }

          frame %= frames[action].length;
          break;
        }
        case 3:
        {
          // Knockback works as in updateMachine: 4 px per update away from the player, clamped to
          // keep the box inside the scroll bounds.
          frame++;
          if (GameScreen.roles[GameScreen.playerIndex].posX >= posX)
          {
            posX -= 4;
            posX = posX < GameScreen.scrollMinX + (width>>1) ? GameScreen.scrollMinX + (width>>1) : posX;
          }
          else
          {
            posX += 4;
            posX = posX > GameScreen.scrollMaxX - (width>>1) ? GameScreen.scrollMaxX - (width>>1) : posX;
          }

          if (frame == frames[action].length)
          {
            frame = 0;

            // Only a surviving shooter clears attacking here; a defeated one keeps it until its
            // death animation ends.
            if (health > 0)
            {
              action = 1;
              attacking = false;
            }
            else
            {
              action = 4;
            }
          }

          frame %= frames[action].length;
          break;
        }
        case 4:
        {
          // Death also disables this type's shot sprite so it stops flying. The box becomes 30 by
          // 25, while phaseLimit keeps its current value, 50 unless findStruckType has set it to
          // 0.
          frame++;
          if (frame == frames[action].length)
          {
            frame = 0;
            action = 5;
            if (type == GameScreen.MACHINE3)
            {
              GameScreen.m_Machine3Fire.enabled = false;
            }
            if (type == GameScreen.MACHINE4)
            {
              GameScreen.m_Machine4Fire.enabled = false;
            }
            width = 30;
            height = 25;
            phaseTicks = 0;
            attacking = false;
            dropPending = true;
          }

          frame %= frames[action].length;
          break;
        }
        case 5:
        {
          frame++;
          phaseTicks++;

          if (phaseTicks >= phaseLimit && GameScreen.roles[GameScreen.playerIndex].action != 9)
          {
            enabled = false;
            phaseTicks = 0;
          }

          frame %= frames[action].length;
          break;
        }
      }
    }
  }

  /**
   * Start Player Attack.
   * @param left Mirror attack.
   * @return Attack success.
   */
  private boolean startAttack(final boolean left)
  {
    // The hit lands only while the player's attacking flag is false; that one flag both marks the
    // player's own attacks and blocks a second hit during a hit reaction.
    if (!GameScreen.roles[GameScreen.playerIndex].attacking)
    {
      // left becomes the player's facing after the hit: enemies to the player's left pass true,
      // turning the player toward them, while the bomb and shots pass the player's current facing.
      GameScreen.roles[GameScreen.playerIndex].mirrored = left;
      GameScreen.roles[GameScreen.playerIndex].attacking = true;
      // This sprite's own damage field is subtracted and health may drop below zero; the player's
      // action 4 checks health only when its animation ends.
      GameScreen.roles[GameScreen.playerIndex].health -= damage;
      GameScreen.roles[GameScreen.playerIndex].frame = 0;
      GameScreen.roles[GameScreen.playerIndex].action = 4;

      // Each listed type switches to its attack action: 2 for MACHINE1, MACHINE2 and BOSS1, 1 for
      // MACHINE3, MACHINE4 and the factories, 3 for BOSS2. Any other type keeps its current
      // action.
      switch (type)
      {
        case GameScreen.MACHINE1:
        case GameScreen.MACHINE2:
          action = 2;
          break;
        case GameScreen.BOSS1:
          action = 2;
          break;
        case GameScreen.MACHINE3:
        case GameScreen.MACHINE4:
          action = 1;
          break;
        case GameScreen.BOSS2:
          action = 3;
          break;
        case GameScreen.MACHINE_FACTORY1:
        case GameScreen.MACHINE_FACTORY2:
          action = 1;
          break;
      }

      frame = 0;
      // Because ready is static, this blocks player input. Clearing keyPrevState drops the key
      // state that handleKeys reads.
      ready = false;
      GameScreen.keyPrevState = 0;
      // cooling with actionTicks at 0 starts the 31-update cooldown counted by tickCooldown, which
      // only updateMachine and updateShooter call.
      cooling = true;
      actionTicks = 0;
      return true;
    }

    return false;
  }

  /**
   * Update Bomber Enemy AI.
   * @param index Role slot from the update loop; unused.
   */
  public final void updateBoss2(final int index)
  {
    if (enabled)
    {
      switch (action)
      {
        case 0:
        {
          frame++;
          frame %= frames[action].length;
          // idleDuration is 20 after a descent and a randomRange(5, 30) value after a climb.
          idleTicks++;

          if (idleTicks > idleDuration)
          {
            // Above the screen it comes back down near the player, otherwise it flies up first
            if (posY <= -80)
            {
              moveMode = 0;
              posX = randomRange(GameScreen.roles[GameScreen.playerIndex].posX - 50, 100);
            }
            else
            {
              moveMode = 1;
            }

            if (posX > GameScreen.roles[GameScreen.playerIndex].posX)
            {
              mirrored = true;
            }
            else
            {
              mirrored = false;
            }

            frame = 0;
            action = 1;
            idleTicks = 0;
          }

          break;
        }
        case 1:
        {
          frame++;
          frame %= frames[action].length;
          attacking = false;

          // moveMode 0 descends 4 px per update until it is no longer more than 20 px above the
          // player's Y, then turns to the player and starts the drop action 2. moveMode 1 climbs 4
          // px per update to Y -80 and then idles.
          switch (moveMode)
          {
            case 0:
            {
              if (posY < GameScreen.roles[GameScreen.playerIndex].posY - 20)
              {
                posY += 4;
                break;
              }

              if (posX > GameScreen.roles[GameScreen.playerIndex].posX)
              {
                mirrored = true;
              }
              else
              {
                mirrored = false;
              }

              frame = 0;
              action = 2;
              idleDuration = 20;
              break;
            }
            case 1:
            {
              if (posY > -80)
              {
                posY -= 4;
                break;
              }

              frame = 0;
              action = 0;
              idleDuration = randomRange(5, 30);
              break;
            }
          }

          break;
        }
        case 2:
        {
          frame++;

          // The bomb is released only when the drop animation ends, 10 px ahead and 5 px up. The
          // sprite then idles for idleDuration 20, and since posY is above -80 the next move is a
          // climb.
          if (frame == frames[action].length)
          {
            frame = 0;
            action = 0;
            moveMode = 1;
            attacking = false;

            int bombX = posX;
            int bombY = posY;

            if (mirrored)
            {
              bombX -= 10;
              bombY -= 5;
            }
            else
            {
              bombX += 10;
              bombY -= 5;
            }

            // The bomb's groundY is its release height; updateSpit ends the fall 30 px below it.
            GameScreen.m_Bomb.groundY = bombY;
            // m_Bomb is one shared sprite, so a second drop while a bomb is still falling moves
            // that same bomb to the new release point.
            GameScreen.m_Bomb.mirrored = mirrored;
            GameScreen.m_Bomb.setPosition(bombX, bombY);
            GameScreen.m_Bomb.enabled = true;
            GameScreen.m_Bomb.action = 0;
          }

          frame %= frames[action].length;
          break;
        }
        case 3:
        {
          frame++;

          if (frame == frames[action].length)
          {
            if (health > 0)
            {
              frame = 0;
              action = 1;
            }
            else
            {
              frame = 0;
              action = 4;
            }
          }

          frame %= frames[action].length;
          break;
        }
        case 4:
        {
          frame++;

          if (frame == frames[action].length)
          {
            enabled = false;
          }

          frame %= frames[action].length;
          break;
        }
      }
    }
  }

  /**
   * Update Falling Bomb.
   * @param index Role slot from the update loop; unused.
   */
  public final void updateSpit(final int index)
  {
    if (enabled)
    {
      switch (action)
      {
        case 0:
        {
          // The bomb keeps moving 8 px per update in the direction it was given at release while
          // it falls.
          frame++;
          frame %= frames[action].length;

          if (mirrored)
          {
            posX -= 8;
          }
          else
          {
            posX += 8;
          }

          // The fall accelerates: the drop per update is (t*t - 2) >> 1, which gives -1, 1, 3, 7,
          // 11, 17 for t = 1 to 6. Relative to release the bomb sits at -1, 0, 3, 10, 21 and 38,
          // so the sixth update ends the fall after 48 px of sideways travel.
          fallTicks++;
          posY += ((fallTicks * fallTicks - 2) >> 1);

          // A touch calls startAttack with the player's current facing so the player is not
          // turned; the bomb is disabled whether or not that hit landed.
          if (touchesPlayer(0, 0))
          {
            startAttack(GameScreen.roles[GameScreen.playerIndex].mirrored);
            enabled = false;
            fallTicks = 0;
          }

          // The landing plays action 1 once, after which the bomb disables itself.
          if (posY >= groundY + 30)
          {
            action = 1;
            fallTicks = 0;
          }
          break;
        }
        case 1:
        {
          frame++;

          if (frame == frames[action].length)
          {
            enabled = false;
          }

          frame %= frames[action].length;
          break;
        }
      }
    }
  }

  /**
   * Update Dashing Enemy AI.
   * @param index Role slot from the update loop; unused.
   */
  public final void updateBoss1(final int index)
  {
    if (enabled)
    {
      switch (action)
      {
        case 0:
        {
          frame++;

          idleTicks++;
          // After idleDuration updates, randomRange(0, 10) >= 5 chooses between a dash (action 5)
          // to a point 50 px beside the player at the player's Y, or a walk toward the player
          // (action 1, moveMode 0).
          if (idleTicks >= idleDuration)
          {
            frame = 0;

            if (randomRange(0, 10) >= 5)
            {
              // Within 50 px of the player either side may be picked; otherwise the target is 50
              // px past the player on the side away from the sprite, so the dash crosses the
              // player.
              if (posX > GameScreen.roles[GameScreen.playerIndex].posX - 50 &&
                  posX < GameScreen.roles[GameScreen.playerIndex].posX + 50)
              {
                if (randomRange(0, 10) >= 5)
                {
                  targetX = GameScreen.roles[GameScreen.playerIndex].posX - 50;
                }
                else
                {
                  targetX = GameScreen.roles[GameScreen.playerIndex].posX + 50;
                }
              }
              else
              {
                if (posX > GameScreen.roles[GameScreen.playerIndex].posX)
                {
                  targetX = GameScreen.roles[GameScreen.playerIndex].posX - 50;
                }
                else
                {
                  targetX = GameScreen.roles[GameScreen.playerIndex].posX + 50;
                }
              }

              targetY = GameScreen.roles[GameScreen.playerIndex].posY;

              if (targetX > posX)
              {
                mirrored = false;
              }
              else
              {
                mirrored = true;
              }

              action = 5;
            }
            else
            {
              action = 1;
              moveMode = 0;
            }
          }

          frame %= frames[action].length;
          break;
        }
        case 1:
        {
          frame++;
          switch (moveMode)
          {
            case 0:
            {
              // moveMode 0 walks 4 px per update toward the player's Y and to within 30 px on X,
              // setting idle inside that band. In this mode mirrored true means moving right.
              if (posY > GameScreen.roles[GameScreen.playerIndex].posY)
              {
                posY -= 4;
              }
              else if (posY < GameScreen.roles[GameScreen.playerIndex].posY)
              {
                posY += 4;
              }

              if (posX < GameScreen.roles[GameScreen.playerIndex].posX - 30)
              {
                mirrored = true;
                posX += 4;
              }
              else if (posX > GameScreen.roles[GameScreen.playerIndex].posX + 30)
              {
                mirrored = false;
                posX -= 4;
              }
              else
              {
                idleDuration = randomRange(0, 5);
                action = 0;
              }

              // The reach test runs after the move and replaces the action just chosen: if the
              // player's box is reach pixels to the checked side, the swing action 2 starts from
              // frame 0; otherwise action is set to 1 even where it was just set to 0.
              if (mirrored)
              {
                if (overlapsPlayerBox(reach, 0))
                {
                  frame = 0;
                  action = 2;
                }
                else
                {
                  action = 1;
                }
              }
              else
              {
                if (overlapsPlayerBox(-reach, 0))
                {
                  frame = 0;
                  action = 2;
                }
                else
                {
                  action = 1;
                }
              }

              break;
            }
            case 1:
            {
              // moveMode 1 heads for the stored target at 4 px per axis, refusing steps that would
              // come within 5 px of the player's box on Y or 40 px on X, and idles for a
              // randomRange(15, 30) count once within 5 px on both axes.
              if (posY > targetY && !overlapsPlayerBox(0, -5))
              {
                posY -= 4;
              }
              else if (posY < targetY && !overlapsPlayerBox(0, 5))
              {
                posY += 4;
              }

              if (posX < targetX && !overlapsPlayerBox(40, 0))
              {
                mirrored = true;
                posX += 4;
              }
              else if (posX > targetX && !overlapsPlayerBox(-40, 0))
              {
                mirrored = false;
                posX -= 4;
              }

              if (Math.abs(targetY - posY) < 5 && Math.abs(targetX - posX) < 5)
              {
                idleDuration = randomRange(15, 30);
                moveMode = 0;
                action = 0;
              }

              break;
            }
          }

          frame %= frames[action].length;
          break;
        }
        case 2:
        {
          frame++;
          // The hit is applied at the end of the swing, not its start. Afterwards the sprite
          // either retreats to a random X at least 100 px from the player, which the do-while
          // redraws until it is, and a Y from randomRange(0, 88), or idles for a randomRange(20,
          // 40) count.
          if (frame == frames[action].length)
          {
            frame = 0;
            startAttack(mirrored);

            if (randomRange(0, 10) < 5)
            {
              do
              {
                targetX = randomRange(GameScreen.scrollMinX, GameScreen.scrollMaxX - GameScreen.scrollMinX);
              }
              while (targetX < GameScreen.roles[GameScreen.playerIndex].posX + 100 &&
                      targetX > GameScreen.roles[GameScreen.playerIndex].posX - 100);

              targetY = randomRange(0, 88);
              moveMode = 1;

              if (targetX > posX)
              {
                mirrored = false;
              }
              else
              {
                mirrored = true;
              }

              action = 1;
            }
            else
            {
              idleDuration = randomRange(20, 40);
              action = 0;
            }
          }

          frame %= frames[action].length;
          break;
        }
        case 3:
        {
          frame++;
          if (frame == frames[action].length)
          {
            frame = 0;

            // After a hit a surviving sprite dashes to 80 px past the player on the opposite side,
            // at the player's Y.
            if (health > 0)
            {
              if (posX > GameScreen.roles[GameScreen.playerIndex].posX)
              {
                targetX = GameScreen.roles[GameScreen.playerIndex].posX - 80;
              }
              else
              {
                targetX = GameScreen.roles[GameScreen.playerIndex].posX + 80;
              }

              targetY = GameScreen.roles[GameScreen.playerIndex].posY;

              action = 5;
            }
            else
            {
              action = 4;
            }
          }

          frame %= frames[action].length;
          break;
        }
        case 4:
        {
          frame++;

          if (frame == frames[action].length)
          {
            enabled = false;
          }

          frame %= frames[action].length;
          break;
        }
        case 5:
        {
          frame++;
          // On frame 1 the step is the distance divided by the frame count minus one, and each
          // later frame adds one step. With 9 frames and a target 80 px away that is 10 px on
          // frames 2 to 9; for 75 px integer division gives 9 px steps and 72 px in total.
          if (frame == 1)
          {
            stepX = (targetX - posX) / (frames[action].length - 1);
            stepY = (targetY - posY) / (frames[action].length - 1);
          }
          else if (frame > 1)
          {
            posX += stepX;
            posY += stepY;
          }

          if (frame == frames[action].length)
          {
            attacking = false;
            frame = 0;

            // Clearing attacking at the end of the dash makes the sprite hittable again after a
            // hit-triggered dash; it then faces the player and either swings if in reach or walks.
            if (posX > GameScreen.roles[GameScreen.playerIndex].posX)
            {
              mirrored = false;
              if (overlapsPlayerBox(-reach, 0))
              {
                action = 2;
              }
              else
              {
                moveMode = 0;
                action = 1;
              }
            }
            else
            {
              mirrored = true;
              if (overlapsPlayerBox(reach, 0))
              {
                action = 2;
              }
              else
              {
                action = 1;
              }
            }
          }

          frame %= frames[action].length;
          break;
        }
      }
    }
  }
  
  /**
   * Update Hover Enemy AI.
   * @param index Role slot from the update loop; unused.
   */
  public final void updateBoss3(final int index)
  {
    if (enabled)
    {
      switch (action)
      {
        case 0:
        {
          frame++;
          stateTimer++;

          if (stateTimer > 20)
          {
            action = 1;
            stateTimer = 0;
          }

          frame %= frames[action].length;
          break;
        }
        case 1:
        {
          frame++;
          stateTimer++;

          attacking = false;

          // stateTimer restarts at 0 when this action begins, so for 29 updates the sprite drifts
          // 2 px per axis toward a point 70 px above the player. On update 30 it fixes targetY 30
          // px above the player and then drops 4 px per update, 10 updates for 40 px, before the
          // slam.
          if (stateTimer < 30)
          {
            if (posY > GameScreen.roles[GameScreen.playerIndex].posY - 70)
            {
              posY -= 2;
            }
            else if (posY < GameScreen.roles[GameScreen.playerIndex].posY - 70)
            {
              posY += 2;
            }

            if (posX < GameScreen.roles[GameScreen.playerIndex].posX)
            {
              posX += 2;
            }
            else if (posX > GameScreen.roles[GameScreen.playerIndex].posX)
            {
              posX -= 2;
            }
          }
          else if (stateTimer == 30)
          {
            targetY = GameScreen.roles[GameScreen.playerIndex].posY - 30;
          }
          else if (stateTimer > 30)
          {
            if (posY < targetY)
            {
              posY += 4;
            }
            else
            {
              action = 2;
              stateTimer = 0;
              frame = 0;
            }
          }

          frame %= frames[action].length;
          break;
        }
        case 2:
        {
          // Only on the slam's first frame, within 20 px horizontally and with the player less
          // than 40 px below it, or anywhere above, does startAttack fire with this sprite's
          // facing.
          if (frame == 0 && Math.abs(posX - GameScreen.roles[GameScreen.playerIndex].posX) < 20)
          {
            if (GameScreen.roles[GameScreen.playerIndex].posY - posY < 40)
            {
              startAttack(mirrored);
            }
          }

          frame++;

          if (frame == frames[action].length)
          {
            action = 0;
            frame = 0;
          }

          frame %= frames[action].length;
          break;
        }
        case 3:
        {
          // stateTimer is reset so a surviving sprite restarts its approach from the drift phase.
          frame++;

          if (frame == frames[action].length)
          {
            stateTimer = 0;

            if (health > 0)
            {
              action = 1;
            }
            else
            {
              action = 4;
            }
          }

          frame %= frames[action].length;
          break;
        }
        case 4:
        {
          frame++;

          if (frame == frames[action].length)
          {
            enabled = false;
          }

          frame %= frames[action].length;
          break;
        }
      }
    }
  }
  
  /**
   * Update Spawn Enemy AI.
   * @param index Role slot from the update loop; unused.
   */
  public final void updateFactory(final int index)
  {
    if (enabled)
    {
      switch (action)
      {
        case 0:
        {
          frame++;

          // stateTimer counts completed idle cycles rather than updates, so idle lasts five full
          // passes of the idle animation.
          if (frame == frames[action].length)
          {
            stateTimer++;

            if (stateTimer >= 5)
            {
              frame = 0;
              action = 1;
              frame = 0;
              stateTimer = 0;
            }
          }

          frame %= frames[action].length;
          break;
        }
        case 1:
        {
          frame++;

          // On frame 6 the first disabled robot in m_Robots is moved to this position with 120
          // health and action 1, and the factory goes idle. When every robot is enabled, nothing
          // spawns and the animation keeps looping, trying again each time it reaches frame 6.
          if (frame == 6)
          {
            for (int i = 0; i < GameScreen.m_Robots.length; i++)
            {
              if (!GameScreen.m_Robots[i].enabled)
              {
                GameScreen.m_Robots[i].setPosition(posX, posY);
                GameScreen.m_Robots[i].health = 120;

                if (type == GameScreen.MACHINE_FACTORY1)
                {
                  GameScreen.m_Robots[i].action = 1;
                }
                else
                {
                  GameScreen.m_Robots[i].action = 1;
                }
                GameScreen.m_Robots[i].dropPending = true;
                GameScreen.m_Robots[i].enabled = true;
                action = 0;
                // This break exits only the robot search, so at most one robot is spawned per
                // pass; frame is then wrapped against the idle length below.
                break;
              }
            }
          }

          frame %= frames[action].length;
          break;
        }
        case 2:
        {
          frame++;

          if (frame == frames[action].length)
          {
            attacking = false;
            // Action 2 is the factory's hit reaction; at zero health or below it goes to the death
            // action 3, which disables it when done.
            if (health > 0)
            {
              action = 0;
            }
            else
            {
              action = 3;
            }
          }

          frame %= frames[action].length;
          break;
        }
        case 3:
        {
          frame++;
          if (frame == frames[action].length)
          {
            enabled = false;
          }

          frame %= frames[action].length;
          break;
        }
      }
    }
  }
  
  /**
   * Update Fire Projectile.
   * @param index Role slot from the update loop; unused.
   */
  public final void updateFire(final int index)
  {
    // The shot moves 8 px per update. Hitting the player or leaving the minX..maxX range set by
    // updateShooter disables it, and the MACHINE3 and MACHINE4 roles are reset so they start
    // positioning again.
    if (enabled)
    {
      switch (action)
      {
        case 0:
        {
          frame++;
          frame %= frames[action].length;

          if (mirrored)
          {
            posX -= 8;
            // startAttack is called only if the player is not already in a hit; the shot is
            // disabled either way.
            if (touchesPlayer(0, 0))
            {
              if (!GameScreen.roles[GameScreen.playerIndex].attacking)
              {
                startAttack(GameScreen.roles[GameScreen.playerIndex].mirrored);
                enabled = false;
              }

              enabled = false;

              // Every MACHINE3 and MACHINE4 role is reset to frame 0 and to action 1, or 5 if
              // defeated, with attacking cleared, not only the one that fired.
              for (int i = 0; i < GameScreen.roles.length; i++)
              {
                if (GameScreen.roles[i].type == GameScreen.MACHINE3 || GameScreen.roles[i].type == GameScreen.MACHINE4)
                {
                  GameScreen.roles[i].frame = 0;
                  if (GameScreen.roles[i].health > 0)
                  {
                    GameScreen.roles[i].action = 1;
                  }
                  else
                  {
                    GameScreen.roles[i].action = 5;
                  }

                  GameScreen.roles[i].attacking = false;
                }
              }
            }
          }
          else
          {
            posX += 8;
            if (touchesPlayer(0, 0))
            {
              if (!GameScreen.roles[GameScreen.playerIndex].attacking)
              {
                startAttack(GameScreen.roles[GameScreen.playerIndex].mirrored);
                enabled = false;
              }

              for (int i = 0; i < GameScreen.roles.length; i++)
              {
                if (GameScreen.roles[i].type == GameScreen.MACHINE3 || GameScreen.roles[i].type == GameScreen.MACHINE4)
                {
                  GameScreen.roles[i].frame = 0;
                  if (GameScreen.roles[i].health > 0)
                  {
                    GameScreen.roles[i].action = 1;
                  }
                  else
                  {
                    GameScreen.roles[i].action = 5;
                  }

                  GameScreen.roles[i].attacking = false;
                }
              }

              enabled = false;
            }
          }

          // Fired rightwards from 19 px ahead, m_Machine4Fire passes maxX after 10 updates, at 99
          // px past the shooter. On leaving the range only MACHINE4 roles get a new action;
          // MACHINE3 roles just get frame 0 and attacking cleared.
          if (posX > maxX || posX < minX)
          {
            enabled = false;
            for (int i = 0; i < GameScreen.roles.length; i++)
            {
              if (GameScreen.roles[i].type == GameScreen.MACHINE3 || GameScreen.roles[i].type == GameScreen.MACHINE4)
              {
                if (GameScreen.roles[i].type == GameScreen.MACHINE4)
                {
                  if (GameScreen.roles[i].health > 0)
                  {
                    GameScreen.roles[i].action = 1;
                  }
                  else
                  {
                    GameScreen.roles[i].action = 5;
                  }
                }

                GameScreen.roles[i].frame = 0;
                GameScreen.roles[i].attacking = false;
              }
            }
          }

          break;
        }
      }
    }
  }
  
  /**
   * Update Sprite With Random Pose.
   * @param index Role slot from the update loop; unused.
   */
  public final void updateBox(final int index)
  {
    // These action numbers match those collectItems reads from boxes: 2 heals 70, 3 heals 30, 4
    // starts the player's action 7 and 5 starts action 8.
    if (enabled)
    {
      switch (action)
      {
        case 2:
        case 3:
        case 4:
        case 0:
        case 5:
        {
          frame++;
          frame %= frames[action].length;
          break;
        }
        case 1:
        {
          frame++;
          if (frame == frames[action].length)
          {
            frame = 0;
            // The opening action plays once and then settles on a value from randomRange(2, 4),
            // which collectItems then reads as the box content.
            action = randomRange(2, 4);
          }

          frame %= frames[action].length;
          break;
        }
      }
    }
  }

  /**
   * Check Collision With Boss.
   * @param boss Reference to second Boss.
   * @param deltaX Horizontal position offset.
   * @param deltaY Vertical position offset.
   * @return Collision check result.
   */
  private final boolean collidesWithBoss(final Boss boss, final int deltaX, final int deltaY)
  {
    if (!enabled || !boss.enabled)
    {
      return false;
    }

    // While this sprite is the hero in action 7, any enabled target on the facing side whose posY
    // lies between 35 px above and 5 px below counts as struck at any distance, whatever the
    // offsets passed in.
    if (type == GameScreen.HERO && action == 7)
    {
      if (mirrored)
      {
        if (boss.posX < posX && boss.posY > posY - 35 && boss.posY < posY + 5)
        {
          return true;
        }
      }
      else
      {
        if (boss.posX > posX && boss.posY > posY - 35 && boss.posY < posY + 5)
        {
          return true;
        }
      }
    }

    // The target box is boss.width wide, centred on posX, and boss.height/4 high, ending at posY.
    // For posX 100, width 30, height 40 it spans x 85..115 and y posY-10..posY.
    int entityMinX = boss.posX - (boss.width>>1);
    int entityMinY = boss.posY - (boss.height>>2);
    int entityMaxX = entityMinX + boss.width;
    int entityMaxY = entityMinY + (boss.height>>2);

    int bossMinX = posX + deltaX - (width>>1);
    // This sprite's box starts height/2 above posY+deltaY but ends at posY, or at posY +
    // height/2 for type 1. The comparisons are strict, so boxes that only touch do not overlap.
    int bossMinY = posY + deltaY - (height>>1);
    int bossMaxX = bossMinX + width;
    int bossMaxY = posY;
    if (type == GameScreen.HERO)
    {
      bossMaxY = posY + (height>>1);
    }

    if (bossMinX < entityMaxX && bossMinY < entityMaxY &&
      bossMaxX > entityMinX && bossMaxY > entityMinY)
    {
      return true;
    }

    return false;
  }

  /**
   * Check Box Overlap With Another Boss.
   * @param boss2 Reference to second Boss.
   * @param deltaX Horizontal position offset.
   * @param deltaY Vertical position offset.
   * @return Collision check result.
   */
  private final boolean overlapsBossBox(final Boss boss2, final int deltaX, final int deltaY)
  {
    if (!enabled || !boss2.enabled)
    {
      return false;
    }

    // Both boxes here are height/4 high and end at posY, plus deltaY for this sprite.
    int entityMinX = boss2.posX - (boss2.width>>1);
    int entityMinY = boss2.posY - (boss2.height>>2);
    int entityMaxX = entityMinX + boss2.width;
    int entityMaxY = entityMinY + (boss2.height>>2);

    int bossMinX = posX + deltaX - (width>>1);
    int bossMinY = posY + deltaY - (height>>2);
    int bossMaxX = bossMinX + width;
    int bossMaxY = bossMinY + (height>>2);

    // Two 30-wide sprites at posX 100 and 130 give x ranges 85..115 and 115..145, which only
    // touch, so there is no overlap. Movement code passes small offsets to look one step ahead.
    if (bossMinX < entityMaxX && bossMinY < entityMaxY &&
      bossMaxX > entityMinX && bossMaxY > entityMinY)
    {
      return true;
    }

    return false;
  }

  /**
   * Check Overlap With A Dropped Box.
   * @param sprite Reference to the box.
   * @param deltaX Horizontal position offset.
   * @param deltaY Vertical position offset.
   * @return Collision check result.
   */
  private final boolean overlapsDroppedBox(final LoopingSprite sprite, final int deltaX, final int deltaY)
  {
    // The same thin-box test as overlapsBossBox, against a LoopingSprite from m_Boxes.
    if (!enabled || !sprite.enabled)
    {
      return false;
    }

    int entityMinX = sprite.posX - (sprite.width>>1);
    int entityMinY = sprite.posY - (sprite.height>>2);
    int entityMaxX = entityMinX + sprite.width;
    int entityMaxY = entityMinY + (sprite.height>>2);

    int bossMinX = posX + deltaX - (width>>1);
    int bossMinY = posY + deltaY - (height>>2);
    int bossMaxX = bossMinX + width;
    int bossMaxY = bossMinY + (height>>2);

    if (bossMinX < entityMaxX && bossMinY < entityMaxY &&
      bossMaxX > entityMinX && bossMaxY > entityMinY)
    {
      return true;
    }

    return false;
  }

  /**
   * Check Collision With Boss Body.
   * @param boss2 Reference to second Boss.
   * @param deltaX Horizontal position offset.
   * @param deltaY Vertical position offset.
   * @return Collision check result.
   */
  private final boolean overlapsBossFeet(final Boss boss2, final int deltaX, final int deltaY)
  {
    if (!enabled || !boss2.enabled)
    {
      return false;
    }

    int entityMinX = boss2.posX - (boss2.width>>1);
    // The target box covers the upper two thirds of its height. For height 60 that is posY-60
    // to posY-20.
    int entityMinY = boss2.posY - (boss2.height);

    int entityMaxX = entityMinX + boss2.width;
    int entityMaxY = entityMinY + (boss2.height * 2 / 3);

    int bossMinX = posX + deltaX - (width>>1);
    // This sprite's box is height/2 high and ends at posY + deltaY.
    int bossMinY = posY + deltaY - (height>>1);
    int bossMaxX = bossMinX + width;
    int bossMaxY = bossMinY + (height>>1);

    // For the player at posY 100 with height 60 and a bomb of height 20 at posY 85, the boxes span
    // y 40..80 and 75..85 and overlap on 75..80.
    if (bossMinX < entityMaxX && bossMinY < entityMaxY &&
      bossMaxX > entityMinX && bossMaxY > entityMinY)
    {
      return true;
    }

    return false;
  }

  /**
   * Check Collision With Player.
   * @param deltaX Horizontal position offset.
   * @param deltaY Vertical position offset.
   * @return Collision check result.
   */  
  public final boolean touchesPlayer(final int deltaX, final int deltaY)
  {
    // Each of the three player tests returns false while combatActive is off, so enemies then
    // neither touch, block on nor attack the player.
    if (GameScreen.combatActive)
    {
      return overlapsBossFeet(GameScreen.roles[GameScreen.playerIndex], deltaX, deltaY);
    }

    return false;
  }

  /**
   * Check Overlap With Player.
   * @param deltaX Horizontal position offset.
   * @param deltaY Vertical position offset.
   * @return Overlap check result.
   */
  private final boolean overlapsPlayerBox(final int deltaX, final int deltaY)
  {
    if (GameScreen.combatActive)
    {
      return overlapsBossBox(GameScreen.roles[GameScreen.playerIndex], deltaX, deltaY);
    }

    return false;
  }

  /**
   * Check Feet Overlap With Player.
   * @param deltaX Horizontal position offset.
   * @param deltaY Vertical position offset.
   * @return Overlap check result.
   */
  private final boolean overlapsPlayerFeet(final int deltaX, final int deltaY)
  {
    if (GameScreen.combatActive)
    {
      // This uses the same box as the player's attacks, including the action 7 widening when this
      // sprite is the hero.
      return collidesWithBoss(GameScreen.roles[GameScreen.playerIndex], deltaX, deltaY);
    }

    return false;
  }

  /**
   * Check Overlap With Targets.
   * @param deltaX Horizontal position offset.
   * @param deltaY Vertical position offset.
   * @return Overlap check result.
   */
  private final boolean overlapsAnyTarget(final int deltaX, final int deltaY)
  {
    if (GameScreen.combatActive)
    {
      // Other roles count only if their type is between 2 and 10 inclusive; every robot in
      // m_Robots is tested whatever its type, and overlapsBossBox ignores disabled ones.
      for (int i = 0; i < GameScreen.roles.length; i++)
      {
        if (!equals(GameScreen.roles[i]))
        {
          for (int type = 2; type < 11; type++)
          {
            if (GameScreen.roles[i].type == type)
            {
              if (overlapsBossBox(GameScreen.roles[i], deltaX, deltaY))
              {
                return true;
              }
            }
          }
        }
      }

      if (GameScreen.m_Robots != null)
      {
        for (int i = 0; i < GameScreen.m_Robots.length; i++)
        {
          if (overlapsBossBox(GameScreen.m_Robots[i], deltaX, deltaY))
          {
            return true;
          }
        }
      }     
    }

    return false;
  }

  /**
   * Find Struck Defeated Boss Type.
   * @param deltaX Horizontal position offset.
   * @param deltaY Vertical position offset.
   * @return Boss type, or 0 if none.
   */
  private final int findStruckType(final int deltaX, final int deltaY)
  {
    if (GameScreen.combatActive)
    {
      // A role qualifies only if it is a defeated MACHINE1, MACHINE2, MACHINE3 or MACHINE4 in
      // phase 5, never a BOX1; any defeated robot qualifies. The first match has its phaseLimit
      // set to 0 and its type returned.
      for (int i = 0; i < GameScreen.roles.length; i++)
      {
        if (!equals(GameScreen.roles[i]))
        {
          if (collidesWithBoss(GameScreen.roles[i], deltaX, deltaY))
          {
            if (GameScreen.roles[i].health <= 0)
            {
              if (GameScreen.roles[i].type != GameScreen.BOX1)
              {
                switch (GameScreen.roles[i].type)
                {
                  case GameScreen.MACHINE1:
                  case GameScreen.MACHINE2:
                  {
                    if (GameScreen.roles[i].action == 5)
                    {
                      GameScreen.roles[i].phaseLimit = 0;
                      return GameScreen.roles[i].type;
                    }

                    break;
                  }
                  case GameScreen.MACHINE3:
                  case GameScreen.MACHINE4:
                  {
                    if (GameScreen.roles[i].action == 5)
                    {
                      GameScreen.roles[i].phaseLimit = 0;
                      return GameScreen.roles[i].type;
                    }

                    break;
                  }
                }
              }
            }
          } 
        }
      }

      if (GameScreen.m_Robots != null)
      {
        for (int i = 0; i < GameScreen.m_Robots.length; i++)
        {
          if (collidesWithBoss(GameScreen.m_Robots[i], deltaX, deltaY))
          {
            if (GameScreen.m_Robots[i].health <= 0)
            {
              GameScreen.m_Robots[i].phaseLimit = 0;
              return GameScreen.m_Robots[i].type;
            }
          }
        }
      }     
    }

    return 0;
  }

  /**
   * Damage Enemies At An Offset.
   * @param deltaX Horizontal position offset.
   * @param deltaY Vertical position offset.
   * @return Whether any enemy was hit.
   */
  private final boolean damageEntitiesAt(final int deltaX, final int deltaY)
  {
    boolean anyHit = false;

    // Every listed role that the offset box touches, that is alive and not already in a hit, is
    // put into its hit action from frame 0 and loses damage; factories use action 2. All such
    // roles are hit in one call.
    if (GameScreen.combatActive)
    {
      for (int i = 0; i < GameScreen.roles.length; i++)
      {
        if (!equals(GameScreen.roles[i]))
        {
          switch (GameScreen.roles[i].type)
          {
            default:
            {
              break;
            }
            case GameScreen.MACHINE1:
            case GameScreen.MACHINE2:
            {
              if (collidesWithBoss(GameScreen.roles[i], deltaX, deltaY) && !GameScreen.roles[i].attacking)
              {
                if (GameScreen.roles[i].health > 0)
                {
                  GameScreen.roles[i].attacking = true;
                  GameScreen.roles[i].frame = 0;
                  GameScreen.roles[i].action = 3;
                  GameScreen.roles[i].health -= damage;
                  anyHit = true;
                }
              }

              break;
            }
            case GameScreen.BOSS1:
            {
              if (collidesWithBoss(GameScreen.roles[i], deltaX, deltaY) && !GameScreen.roles[i].attacking)
              {
                if (GameScreen.roles[i].health > 0)
                {
                  GameScreen.roles[i].attacking = true;
                  GameScreen.roles[i].frame = 0;
                  GameScreen.roles[i].action = 3;
                  GameScreen.roles[i].health -= damage;
                  anyHit = true;
                }
              }

              break;
            }
            case GameScreen.MACHINE3:
            case GameScreen.MACHINE4:
            {
              if (collidesWithBoss(GameScreen.roles[i], deltaX, deltaY) && !GameScreen.roles[i].attacking)
              {
                if (GameScreen.roles[i].health > 0)
                {
                  GameScreen.roles[i].attacking = true;
                  GameScreen.roles[i].frame = 0;
                  GameScreen.roles[i].action = 3;
                  GameScreen.roles[i].health -= damage;
                  anyHit = true;
                }
              }

              break;
            }
            case GameScreen.BOSS2:
            {
              if (collidesWithBoss(GameScreen.roles[i], deltaX, deltaY) && !GameScreen.roles[i].attacking)
              {
                if (GameScreen.roles[i].health > 0)
                {
                  GameScreen.roles[i].attacking = true;
                  GameScreen.roles[i].frame = 0;
                  GameScreen.roles[i].action = 3;
                  GameScreen.roles[i].health -= damage;
                  anyHit = true;
                }
              }

              break;
            }
            case GameScreen.BOSS3:
            {
              if (collidesWithBoss(GameScreen.roles[i], deltaX, deltaY) && !GameScreen.roles[i].attacking)
              {
                if (GameScreen.roles[i].health > 0)
                {
                  GameScreen.roles[i].attacking = true;
                  GameScreen.roles[i].frame = 0;
                  GameScreen.roles[i].action = 3;
                  GameScreen.roles[i].health -= damage;
                  anyHit = true;
                }
              }

              break;
            }
            case GameScreen.MACHINE_FACTORY1:
            {
              if (collidesWithBoss(GameScreen.roles[i], deltaX, deltaY) && !GameScreen.roles[i].attacking)
              {
                if (GameScreen.roles[i].health > 0)
                {
                  GameScreen.roles[i].attacking = true;
                  GameScreen.roles[i].frame = 0;
                  GameScreen.roles[i].action = 2;
                  GameScreen.roles[i].health -= damage;
                  anyHit = true;
                }
              }

              break;
            }
          }
        }
      }

      // Robots are checked only while enabled, and the loop returns at the first robot hit, so at
      // most one robot is damaged per call.
      if (GameScreen.m_Robots != null)
      {
        for (int i = 0; i < GameScreen.m_Robots.length; i++)
        {
          if (GameScreen.m_Robots[i].enabled)
          {
            if (collidesWithBoss(GameScreen.m_Robots[i], deltaX, deltaY) && !GameScreen.m_Robots[i].attacking)
            {
              if (GameScreen.m_Robots[i].health > 0)
              {
                GameScreen.m_Robots[i].attacking = true;
                GameScreen.m_Robots[i].frame = 0;
                GameScreen.m_Robots[i].action = 3;
                GameScreen.m_Robots[i].health -= damage;
                return true;
              }
            } 
          }
        }
      }
    }

    return anyHit;
  }

  /**
   * Check Item Overlap.
   * Only a closed (action 0) or opening (action 1) item box blocks; an opened one is walked onto.
   * @param deltaX Horizontal position offset.
   * @param deltaY Vertical position offset.
   * @return Overlap check result.
   */
  private final boolean touchesSpecial(final int deltaX, final int deltaY)
  {
    // Walking and enemy movement use this as the wall test: the thin box at the offset against
    // each BOX1 still in action 0 or 1.
    for (int i = 0; i < GameScreen.roles.length; i++)
    {
      if (!equals(GameScreen.roles[i]) && GameScreen.roles[i].type == GameScreen.BOX1)
      {
        if (GameScreen.roles[i].action == 0 || GameScreen.roles[i].action == 1)
        {
          if (overlapsBossBox(GameScreen.roles[i], deltaX, deltaY))
          {
            return true;
          }
        }
      }
    }

    return false;
  }

  /**
   * Set Item Active.
   * @param deltaX Horizontal position offset.
   * @param deltaY Vertical position offset.
   */
  private final void setSpecialActive(final int deltaX, final int deltaY)
  {
    // A hit that touches a closed box starts its opening action 1 from frame 0; touchesSpecial
    // keeps treating it as a wall until it leaves action 1.
    for (int i = 0; i < GameScreen.roles.length; i++)
    {
      if (!equals(GameScreen.roles[i]) && GameScreen.roles[i].type == GameScreen.BOX1)
      {
        if (GameScreen.roles[i].action == 0)
        {
          if (collidesWithBoss(GameScreen.roles[i], deltaX, deltaY))
          {
            GameScreen.roles[i].frame = 0;
            GameScreen.roles[i].action = 1;
          }          
        }
      }
    }
  }

  /**
   * Collect Items.
   * @param deltaX Horizontal position offset.
   * @param deltaY Vertical position offset.
   */
  private final void collectItems(final int deltaX, final int deltaY)
  {
    // Only opened BOX1 roles are collected. Healing is capped at 200, so health 150 with a 70 heal
    // ends at 200; actions 4 and 5 start the player's actions 7 and 8, set the player's attacking
    // flag and block input. The box is then reset to action 0 and disabled.
    for (int i = 0; i < GameScreen.roles.length; i++)
    {
      if (!equals(GameScreen.roles[i]) && GameScreen.roles[i].type == GameScreen.BOX1)
      {
        if (GameScreen.roles[i].action != 0 && GameScreen.roles[i].action != 1)
        {
          if (overlapsBossBox(GameScreen.roles[i], deltaX, deltaY))
          {
            if (GameScreen.roles[i].action == 2)
            {
              health += 70;
              health = health > 200 ? 200 : health;
            }
            else if (GameScreen.roles[i].action == 3)
            {
              health += 30;
              health = health > 200 ? 200 : health;
            }
            else if (GameScreen.roles[i].action == 4)
            {
              action = 7;
              GameScreen.roles[GameScreen.playerIndex].attacking = true;
              frame = 0;
              ready = false;
            }
            else if (GameScreen.roles[i].action == 5)
            {
              action = 8;
              GameScreen.roles[GameScreen.playerIndex].attacking = true;
              frame = 0;
              reach = 20;
              ready = false;
            }

            GameScreen.roles[i].frame = 0;
            GameScreen.roles[i].action = 0;
            GameScreen.roles[i].enabled = false;
          }
        }
      }
    }

    // Dropped boxes in m_Boxes give the same effects, but are only disabled and keep their action;
    // null slots are skipped.
    if (GameScreen.m_Boxes != null)
    {
      for (int i = 0; i < GameScreen.m_Boxes.length; i++)
      {
        if (GameScreen.m_Boxes[i] != null)
        {
          if (overlapsDroppedBox(GameScreen.m_Boxes[i], deltaX, deltaY) && GameScreen.m_Boxes[i].enabled)
          {
            if (GameScreen.m_Boxes[i].action == 2)
            {
              health += 70;
              health = health > 200 ? 200 : health;
            }
            else if (GameScreen.m_Boxes[i].action == 3)
            {
              health += 30;
              health = health > 200 ? 200 : health;
            }
            else if (GameScreen.m_Boxes[i].action == 4)
            {
              action = 7;
              GameScreen.roles[GameScreen.playerIndex].attacking = true;
              frame = 0;
              ready = false;
            }
            else if (GameScreen.m_Boxes[i].action == 5)
            {
              action = 8;
              GameScreen.roles[GameScreen.playerIndex].attacking = true;
              frame = 0;
              ready = false;
              reach = 20;
            }

            GameScreen.m_Boxes[i].frame = 0;
            GameScreen.m_Boxes[i].enabled = false;
          }
        }
      }
    }
  }
}
