/*
 * Runs the turn-based battle scene on the state shared through GameScreen. paint draws the
 * background, both rows of units, the turn cursor, the ring menu, floating numbers and event
 * boxes. update advances one frame, and handleKey, handleAction and handleSkillInput turn key
 * presses into queued Action objects. attackPhase drives the flow: 0 slides the units in, 8 slides
 * the panel in and gives the heroes phase 1, 9 slides it out, and 2 plays queued actions until
 * runEnemyTurn hands control back through 8 or an outcome leads to phase 10 or settleDefeat.
 * currentEvent is handled first in update and in every key handler, and it can lock input until it
 * ends.
 */
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Holds only a few animation counters of its own. The units, phases, queues and selections it
 * reads and writes live on game and on static GameScreen fields, so paint, update and the key
 * handlers all work on the same objects.
 */
public final class BattleScreen {
   GameScreen game;
   GameCanvas canvas;
   /**
    * Frames left in a type-4 event's rectangle slide. update divides by it, so it must be at least
    * 1 whenever a type-4 event is processed, and the event ends in the frame it reaches 0. It
    * starts at 5.
    */
   int slideFrames = 5;
   /**
    * Entries 0..3 are the current x, y, width and height of the type-4 highlight frame, and
    * entries 4..7 are its goal. update moves the first four toward the last four, and paint draws
    * only from the first four, so the array needs at least eight entries.
    */
   int[] slideOffsets;
   /**
    * Read by type-5 events: update ends such an event once the timer is 0 or below, and a key
    * press during one locks input in that state. Opening the ring menu lowers it by one, but never
    * below -10.
    */
   int waitTimer = 0;
   /**
    * Step 0..5 of the selected ring piece sliding outward. paint increments it once per frame up
    * to 5, any ring move in handleKey sets it back to 0, and the selection marker appears only at
    * 5.
    */
   private byte animStep;
   /**
    * Loaded by startSpecialSkill. paintRandomBackground draws it at frame specialFrame, so
    * startSpecialSkill must run before the first such paint.
    */
   Animation specialAnim;
   int specialFrame = 0;

   public BattleScreen(GameScreen game, GameCanvas canvas) {
      this.game = game;
      this.canvas = canvas;
   }

   /**
    * Draws one frame and writes layout back into the units. width, height, posX, posY and the
    * enemyTarget and playerTarget anchors are refreshed here, so logic reading them sees the last
    * painted frame.
    */
   final void paint(Graphics g) {
      int oldColor = g.getColor();
      g.setColor(3552070);
      g.fillRect(0, 0, GameScreen.canvas.getWidth(), GameScreen.canvas.getHeight());
      GameScreen.canvas.getWidth();
      // areaHeight is 135 on screens up to 300 px high and 260 above that. Outside phase 1, a
      // short screen uses its full height minus panelOffset while the panel slides (phases 8 and 9).
      int areaHeight = 135;
      if(GameScreen.canvas.getHeight() > 300) {
         areaHeight = 260;
      }

      // A height of exactly 300 gets 135 in phase 1 but 260 in every other phase, because one
      // check uses > 300 and the other uses < 300.
      if(this.game.attackPhase != 1) {
         if(GameScreen.canvas.getHeight() < 300) {
            areaHeight = GameScreen.canvas.getHeight();
            if(this.game.attackPhase == 8 || this.game.attackPhase == 9) {
               areaHeight = GameScreen.canvas.getHeight() - this.game.panelOffset;
            }
         } else {
            areaHeight = 260;
         }
      }

      int heroX = this.game.columnX;
      int heroTop = 20;
      if(GameScreen.canvas.getHeight() > 300) {
         // On tall screens heroTop = 60 + 260/5 = 112 before the adjustments below.
         heroTop = 60 + areaHeight / 5;
      }

      // rowHeight is the vertical distance between rows, and any value above 60 is replaced by 40.
      // areaHeight 260 with maxAttackers 3 gives 86 - 20 = 66, which becomes 40. areaHeight 240
      // with 3 gives exactly 60, which is kept.
      int rowHeight;
      if((rowHeight = areaHeight / GameScreen.maxAttackers - 20) > 60) {
         rowHeight = 40;
      }

      if(GameScreen.maxAttackers <= 2) {
         heroTop += 30;
      }

      // Final tops: short screens end at 0, or at 30 when maxAttackers is 2 or less. Tall screens
      // end at 92, or at 122 with two or fewer attackers.
      heroTop -= 20;
      // Monsters mirror the heroes from the right edge by columnX.
      int monsterX = GameScreen.canvas.getWidth() - this.game.columnX;
      // Both sides share one top, so row n of each side has its drawing baseline at top +
      // rowHeight * n + 50 and its stored posY 5 px higher.
      int monsterTop = heroTop;
      // In state 72 no background image is drawn, and only the flat fill above shows behind the
      // units.
      if(GameScreen.state != 72) {
         // shake the background while the counter runs down
         int shake = 0;
         // shakeTimer counts down one per paint, and at 10 and 5 the image jumps 2 px up-left. A
         // background taller than the canvas is bottom-aligned.
         if(this.game.shakeTimer % 5 == 0 && this.game.shakeTimer > 0) {
            shake = 2;
         }

         if(this.game.shakeTimer > 0) {
            --this.game.shakeTimer;
         }

         g.drawImage(this.game.backgroundImage, (GameScreen.canvas.getWidth() - this.game.backgroundImage.getWidth()) / 2 - shake, 0 - shake + (this.canvas.getHeight() - this.game.backgroundImage.getHeight() >= 0?0:this.canvas.getHeight() - this.game.backgroundImage.getHeight()), 0);
      }

      // While playerUnit is in state 10, 1 or 6, monsters are drawn first so heroes end up on top;
      // otherwise heroes go first. Attack sequences are always drawn last.
      if(this.game.playerUnit != null && (this.game.playerUnit.state == 10 || this.game.playerUnit.state == 1 || this.game.playerUnit.state == 6)) {
         for(int n = 0; n < this.game.monsters.length; ++n) {
            if(this.game.monsters[n] != null) {
               // monsterSlide slides the unit in, and layoutOffsets shifts only the drawn sprite, not
               // posX. posY sits 5 px above the drawing baseline.
               BattleUnit.drawUnit(this.game.monsters[n], g, BattleUnit.loadSprite(this.game.monsters[n].kind, this.game), monsterX + this.game.monsterSlide[n] - this.game.layoutOffsets[n], monsterTop + rowHeight * n + 50, 1);
               // The frame size is looked up again on every paint from frameIndex and spriteFrame,
               // so width and height follow the current animation frame rather than a fixed box.
               this.game.monsters[n].width = Animation.getFrameSize(BattleUnit.loadSprite(this.game.monsters[n].kind, this.game), this.game.monsters[n].frameIndex, this.game.monsters[n].spriteFrame)[0];
               this.game.monsters[n].height = Animation.getFrameSize(BattleUnit.loadSprite(this.game.monsters[n].kind, this.game), this.game.monsters[n].frameIndex, this.game.monsters[n].spriteFrame)[1];
               this.game.monsters[n].posX = monsterX + this.game.monsterSlide[n];
               this.game.monsters[n].posY = monsterTop + rowHeight * n + 45;
               // playerTargetX/Y record where the unit in enemyUnit is actually drawn, including
               // layoutOffsets. Attack sequences and the target hp bar use this point as their
               // anchor.
               if(this.game.monsters[n] == this.game.enemyUnit) {
                  this.game.playerTargetX = monsterX + this.game.monsterSlide[n] - this.game.layoutOffsets[n];
                  this.game.playerTargetY = monsterTop + rowHeight * n + 50;
               }
            }
         }

         for(int n = 0; n < this.game.heroes.length; ++n) {
            if(this.game.heroes[n] != null) {
               // Heroes sit left of columnX by heroSlide and are drawn with facing -1. heroOffsets
               // moves only the drawn sprite, so posX excludes it while the enemyTarget anchor
               // below includes it.
               BattleUnit.drawUnit(this.game.heroes[n], g, BattleUnit.loadSprite(this.game.heroes[n].kind, this.game), heroX - this.game.heroSlide[n] + this.game.heroOffsets[n], heroTop + rowHeight * n + 50, -1);
               this.game.heroes[n].width = Animation.getFrameSize(BattleUnit.loadSprite(this.game.heroes[n].kind, this.game), this.game.heroes[n].frameIndex, this.game.heroes[n].spriteFrame)[0];
               this.game.heroes[n].height = Animation.getFrameSize(BattleUnit.loadSprite(this.game.heroes[n].kind, this.game), this.game.heroes[n].frameIndex, this.game.heroes[n].spriteFrame)[1];
               this.game.heroes[n].posX = heroX - this.game.heroSlide[n];
               this.game.heroes[n].posY = heroTop + rowHeight * n + 45;
               if(this.game.heroes[n] == this.game.playerUnit) {
                  this.game.enemyTargetX = heroX - this.game.heroSlide[n] + this.game.heroOffsets[n];
                  this.game.enemyTargetY = heroTop + rowHeight * n + 50;
               }
            }
         }

         // Attack sequences are drawn only while their unit is in state 6. The player's sequence
         // is drawn before the enemy's, so the enemy's ends up on top.
         if(this.game.playerUnit != null && this.game.playerUnit.state == 6 && this.game.playerUnit.attackSequence != null) {
            this.game.playerUnit.attackSequence.draw(g);
         }

         if(this.game.enemyUnit != null && this.game.enemyUnit.state == 6 && this.game.enemyUnit.attackSequence != null) {
            this.game.enemyUnit.attackSequence.draw(g);
         }
      } else {
         // Same placement as the branch above in the opposite order. The posX, posY and anchor
         // values written are the same in both branches.
         for(int n = 0; n < this.game.heroes.length; ++n) {
            if(this.game.heroes[n] != null) {
               BattleUnit.drawUnit(this.game.heroes[n], g, BattleUnit.loadSprite(this.game.heroes[n].kind, this.game), heroX - this.game.heroSlide[n] + this.game.heroOffsets[n], heroTop + rowHeight * n + 50, -1);
               this.game.heroes[n].width = Animation.getFrameSize(BattleUnit.loadSprite(this.game.heroes[n].kind, this.game), this.game.heroes[n].frameIndex, this.game.heroes[n].spriteFrame)[0];
               this.game.heroes[n].height = Animation.getFrameSize(BattleUnit.loadSprite(this.game.heroes[n].kind, this.game), this.game.heroes[n].frameIndex, this.game.heroes[n].spriteFrame)[1];
               this.game.heroes[n].posX = heroX - this.game.heroSlide[n];
               this.game.heroes[n].posY = heroTop + rowHeight * n + 45;
               if(this.game.heroes[n] == this.game.playerUnit) {
                  this.game.enemyTargetX = heroX - this.game.heroSlide[n] + this.game.heroOffsets[n];
                  this.game.enemyTargetY = heroTop + rowHeight * n + 50;
               }
            }
         }

         for(int n = 0; n < this.game.monsters.length; ++n) {
            if(this.game.monsters[n] != null) {
               BattleUnit.drawUnit(this.game.monsters[n], g, BattleUnit.loadSprite(this.game.monsters[n].kind, this.game), monsterX + this.game.monsterSlide[n] - this.game.layoutOffsets[n], monsterTop + rowHeight * n + 50, 1);
               this.game.monsters[n].width = Animation.getFrameSize(BattleUnit.loadSprite(this.game.monsters[n].kind, this.game), this.game.monsters[n].frameIndex, this.game.monsters[n].spriteFrame)[0];
               this.game.monsters[n].height = Animation.getFrameSize(BattleUnit.loadSprite(this.game.monsters[n].kind, this.game), this.game.monsters[n].frameIndex, this.game.monsters[n].spriteFrame)[1];
               this.game.monsters[n].posX = (n % 3 == 0?monsterX:monsterX) + this.game.monsterSlide[n];
               this.game.monsters[n].posY = monsterTop + rowHeight * n + 45;
               if(this.game.monsters[n] == this.game.enemyUnit) {
                  this.game.playerTargetX = monsterX + this.game.monsterSlide[n] - this.game.layoutOffsets[n];
                  this.game.playerTargetY = monsterTop + rowHeight * n + 50;
               }
            }
         }

         if(this.game.playerUnit != null && this.game.playerUnit.state == 6 && this.game.playerUnit.attackSequence != null) {
            this.game.playerUnit.attackSequence.draw(g);
         }

         if(this.game.enemyUnit != null && this.game.enemyUnit.state == 6 && this.game.enemyUnit.attackSequence != null) {
            this.game.enemyUnit.attackSequence.draw(g);
         }
      }

      if(this.game.attackPhase == 1) {
         int turn = this.game.turnCounter;
         // State 88 is target picking, with the cursor, hp bar and info on game.count of the list
         // chosen by targetsMonsters. The rest of the overlay is skipped.
         if(GameScreen.state == 88) {
            if(!this.game.targetsMonsters) {
               // The cursor is centred vertically on the sprite: baseline minus half the frame
               // height, minus 10 more. This uses the same baseline formula as the unit loops.
               int[] size = Animation.getFrameSize(BattleUnit.loadSprite(this.game.heroes[this.game.count].kind, this.game), this.game.heroes[this.game.count].frameIndex, this.game.heroes[this.game.count].spriteFrame);
               int cursorX = heroX + 15;
               int cursorY = heroTop + rowHeight * this.game.count + 50 - size[1] / 2 - 10;
               Util.drawRegion(g, GameScreen.cursorImage, 0, 0, GameScreen.cursorImage.getWidth(), GameScreen.cursorImage.getHeight(), 2, cursorX, cursorY, 0);
               // The hp bar is drawn at the sprite's top edge, 15 px left of the anchor that the
               // unit loop just wrote for this frame.
               this.game.drawUnitHpBar(g, this.game.heroes[this.game.count], this.game.enemyTargetX - 15, heroTop + rowHeight * this.game.count + 50 - size[1]);
               this.game.drawUnitInfo(g, this.game.heroes[this.game.count], -1);
               if(this.game.heroes[this.game.count] != null) {
                  this.game.drawUnitInfo(g, this.game.heroes[this.game.count], -1);
               }
               // Returning here also skips the floating numbers, the burst, the overlay and event
               // boxes for every frame spent in state 88.
               return;
            }

            int[] size = Animation.getFrameSize(BattleUnit.loadSprite(this.game.monsters[this.game.count].kind, this.game), this.game.monsters[this.game.count].frameIndex, this.game.monsters[this.game.count].spriteFrame);
            int cursorX = monsterX - 15 - 20;
            int cursorY = monsterTop + rowHeight * this.game.count + 50 - size[1] / 2 - 10;
            // The monster cursor bobs 0 or 2 px to the left, switching every 6 frames of
            // GameScreen.frame.
            Util.drawRegion(g, GameScreen.cursorImage, 0, 0, GameScreen.cursorImage.getWidth(), GameScreen.cursorImage.getHeight(), 0, cursorX - (GameScreen.frame / 6 % 2 << 1), cursorY, 0);
            this.game.drawUnitHpBar(g, this.game.monsters[this.game.count], this.game.playerTargetX - 15, monsterTop + rowHeight * this.game.count + 50 - size[1]);
            this.game.drawUnitInfo(g, this.game.monsters[this.game.count], 1);
            if(this.game.monsters[this.game.count] != null) {
               this.game.drawUnitInfo(g, this.game.monsters[this.game.count], 1);
            }
            return;
         }

         int side;
         BattleUnit unit;
         int[] size;
         // Indices below maxAttackers address heroes, and the rest address monsters at turnCounter
         // - maxAttackers. maxAttackers 3 and turnCounter 4 give monsters[1].
         if(this.game.turnCounter < GameScreen.maxAttackers) {
            side = -1;
            unit = this.game.heroes[this.game.turnCounter];
            size = Animation.getFrameSize(BattleUnit.loadSprite(unit.kind, this.game), unit.frameIndex, unit.spriteFrame);
         } else {
            side = 1;
            unit = this.game.monsters[this.game.turnCounter - GameScreen.maxAttackers];
            size = Animation.getFrameSize(BattleUnit.loadSprite(unit.kind, this.game), unit.frameIndex, unit.spriteFrame);
         }

         int cursorX;
         int cursorY;
         int transform;
         if(turn < GameScreen.maxAttackers) {
            // While the ring is closed the cursor bobs by 0 or 2 px; once the ring is open it
            // holds still, so the menu keeps a steady reference point.
            cursorX = heroX + 10 + (!this.game.ringOpen?GameScreen.frame / 6 % 2 << 1:0);
            cursorY = heroTop + rowHeight * turn + 50 - size[1] / 2 - 10;
            transform = 2;
         } else {
            cursorX = monsterX - 15 - 10 - (!this.game.ringOpen?GameScreen.frame / 6 % 2 << 1:0);
            cursorY = monsterTop + rowHeight * turn + 50 - size[1] / 2 - 10;
            transform = 0;
         }

         Util.drawRegion(g, GameScreen.cursorImage, 0, 0, GameScreen.cursorImage.getWidth(), GameScreen.cursorImage.getHeight(), transform, cursorX, cursorY, 0);
         if(this.game.turnCounter < GameScreen.maxAttackers && this.game.ringOpen) {
            // ring menu around the screen centre, the selected piece slides outwards
            int selected = this.game.ringIndex;
            int centerX = this.canvas.getWidth() / 2;
            int centerY = this.canvas.getHeight() / 2;
            // These arrays are rebuilt on every paint, so each piece other than the selected one
            // stays at 7. Only animStep carries the slide progress from frame to frame.
            byte[] offsets = {7, 7, 7, 7, 7, 7};
            byte[] targetOffsets = {-7, 29, -9, -9, 29, -9};
            byte[][] markerPositions = {{43, 43}, {62, 0}, {43, -43}, {-43, -43}, {-62, 0}, {-43, 43}};
            // Integer interpolation over five steps. For selected 1, going from 7 to 29, the
            // offsets are 11, 15, 20, 24 and then 29, after which the else branch holds 29.
            if(this.animStep < 5) {
               ++this.animStep;
               offsets[selected] = (byte)((targetOffsets[selected] - offsets[selected]) * this.animStep / 5 + offsets[selected]);
            } else {
               offsets[selected] = targetOffsets[selected];
            }

            // Six pieces are cut from menuImages[0] around the screen centre, and each is pushed
            // along its own direction by its offset. They are followed by the two halves of the
            // centre hub, the second drawn with transform 2.
            Util.drawRegion(g, this.game.menuImages[0], 46, 0, 46, 46, 0, centerX - offsets[0], centerY - 46 + offsets[0], 0);
            Util.drawRegion(g, this.game.menuImages[0], 125, 0, 42, 30, 0, centerX + offsets[1], centerY - 15, 0);
            Util.drawRegion(g, this.game.menuImages[0], 46, 46, 46, 46, 0, centerX - offsets[2], centerY - offsets[2], 0);
            Util.drawRegion(g, this.game.menuImages[0], 0, 46, 46, 46, 0, centerX - 46 + offsets[3], centerY - offsets[3], 0);
            Util.drawRegion(g, this.game.menuImages[0], 92, 67, 42, 30, 0, centerX - 42 - offsets[4], centerY - 15, 0);
            Util.drawRegion(g, this.game.menuImages[0], 0, 0, 46, 46, 0, centerX - 46 + offsets[5], centerY - 46 + offsets[5], 0);
            Util.drawRegion(g, this.game.menuImages[0], 92, 0, 33, 67, 0, centerX - 33, centerY - 33, 0);
            Util.drawRegion(g, this.game.menuImages[0], 92, 0, 33, 67, 2, centerX, centerY - 33, 0);
            if(this.animStep == 5) {
               // The marker cycles through four 30-px frames of menuImages[1]. It is centred on
               // markerPositions[selected] with the stored y subtracted from centerY, so positive
               // y values point upward.
               Util.drawRegion(g, this.game.menuImages[1], GameScreen.frame % 4 * 30, 0, 30, 30, 0, centerX + markerPositions[selected][0] - 15, centerY - markerPositions[selected][1] - 15, 0);
            }
         }

         this.game.drawUnitInfo(g, unit, side);
         g.setColor(oldColor);
         // The arrow shows only while the menu is closed and the current unit in heroes can still
         // act.
         if(!this.game.ringOpen && this.game.turnCounter < GameScreen.maxAttackers && !this.game.heroes[this.game.turnCounter].finished && isActionable(this.game.heroes[this.game.turnCounter])) {
            Util.drawAnimFrame(GameScreen.canvas, g, this.game.arrowImage, cursorX + GameScreen.cursorImage.getWidth(), cursorY - 9, 14, 21, GameScreen.frame / 3 % 2);
         }
      }

      // Each unit's floating numbers use that unit's baseline. Heroes' numbers are placed near the
      // left edge and monsters' numbers near the right edge.
      for(byte n = 0; n < this.game.heroes.length; ++n) {
         if(this.game.heroes[n] != null) {
            this.drawFloatingTexts(g, this.game.heroes[n], heroTop + rowHeight * n + 50, BattleUnit.loadSprite(this.game.heroes[n].kind, this.game), -1);
         }
      }

      for(byte n = 0; n < this.game.monsters.length; ++n) {
         if(this.game.monsters[n] != null) {
            this.drawFloatingTexts(g, this.game.monsters[n], monsterTop + rowHeight * n + 50, BattleUnit.loadSprite(this.game.monsters[n].kind, this.game), 1);
         }
      }

      // bubblePos[0] == 1 requests a one-frame burst at (bubblePos[1], bubblePos[2]). Every
      // triangle has its tip 12 to 76 px from that point and its base far outside it. All three
      // slots are zeroed afterwards, so the burst shows again only if something sets them again.
      if(BattleUnit.bubblePos[0] == 1) {
         int cx = BattleUnit.bubblePos[1];
         int cy = BattleUnit.bubblePos[2];
         int savedColor = g.getColor();
         g.setColor(16777215);
         g.fillTriangle(cx - 56, cy - 320, cx - 45, cy - 320, cx - 12, cy - 71);
         g.fillTriangle(cx + 56, cy - 320, cx + 45, cy - 320, cx + 12, cy - 71);
         g.fillTriangle(cx - 56, cy + 320, cx - 45, cy + 320, cx - 12, cy + 71);
         g.fillTriangle(cx + 56, cy + 320, cx + 45, cy + 320, cx + 12, cy + 71);
         g.fillTriangle(cx - 196, cy - 320, cx - 130, cy - 320, cx - 24, cy - 49);
         g.fillTriangle(cx + 196, cy - 320, cx + 130, cy - 320, cx + 24, cy - 49);
         g.fillTriangle(cx - 196, cy + 320, cx - 130, cy + 320, cx - 24, cy + 49);
         g.fillTriangle(cx + 196, cy + 320, cx + 130, cy + 320, cx + 24, cy + 49);
         g.fillTriangle(cx - 240, cy - 235, cx - 240, cy - 249, cx - 61, cy - 61);
         g.fillTriangle(cx + 240, cy - 235, cx + 240, cy - 249, cx + 61, cy - 61);
         g.fillTriangle(cx - 240, cy + 235, cx - 240, cy + 249, cx - 61, cy + 61);
         g.fillTriangle(cx + 240, cy + 235, cx + 240, cy + 249, cx + 61, cy + 61);
         g.fillTriangle(cx - 240, cy - 108, cx - 240, cy - 150, cx - 48, cy - 24);
         g.fillTriangle(cx + 240, cy - 108, cx + 240, cy - 150, cx + 48, cy - 24);
         g.fillTriangle(cx - 240, cy + 108, cx - 240, cy + 150, cx - 48, cy + 24);
         g.fillTriangle(cx + 240, cy + 108, cx + 240, cy + 150, cx + 48, cy + 24);
         g.fillTriangle(cx - 240, cy - 34, cx - 240, cy - 41, cx - 76, cy - 12);
         g.fillTriangle(cx + 240, cy - 34, cx + 240, cy - 41, cx + 76, cy - 12);
         g.fillTriangle(cx - 240, cy + 34, cx - 240, cy + 41, cx - 76, cy + 12);
         g.fillTriangle(cx + 240, cy + 34, cx + 240, cy + 41, cx + 76, cy + 12);
         g.setColor(savedColor);
         BattleUnit.bubblePos[0] = 0;
         BattleUnit.bubblePos[1] = 0;
         BattleUnit.bubblePos[2] = 0;
      }

      // The overlay is drawn after the units and numbers and before any event box, so event boxes
      // stay on top of it.
      if(GameScreen.overlay != null) {
         this.game.paintOverlay(g);
      }

      if(this.game.currentEvent != null) {
         int savedColor = g.getColor();
         switch(this.game.currentEvent.type) {
         case 1:
            // With no hintText the whole rest of paint is skipped, including restoring the colour
            // saved just above.
            if(this.game.hintText == null) {
               return;
            }

            // The box is the text width plus 40, centred horizontally at y 70, with the text inset
            // 20 px and 5 px.
            int boxX = (this.canvas.getWidth() - GameCanvas.font.stringWidth(this.game.hintText) - 40) / 2;
            GameScreen.drawBox(g, boxX, 70, GameCanvas.font.stringWidth(this.game.hintText) + 40, GameCanvas.font.getHeight() + 10);
            g.setColor(8279354);
            g.drawString(this.game.hintText, boxX + 20, 75, 0);
            break;
         case 2:
            g.setColor(8279354);
            // Type 2 shows expectedLabel centred in a box that starts 50 px in from each side.
            // handleMessageKey waits until the ring selection matches this same label.
            GameScreen.drawBox(g, 50, 50, this.canvas.getWidth() - 100, GameCanvas.font.getHeight() + 10);
            g.drawString(this.game.expectedLabel, (this.canvas.getWidth() - GameCanvas.font.stringWidth(this.game.expectedLabel)) / 2, 55, 0);
            break;
         case 4:
            g.setColor(16711680);
            // Type 4 draws a 3-px frame from slideOffsets, with each pass inset by 1 px on every
            // side, so the frame tracks the values that update animates.
            g.drawRoundRect(this.slideOffsets[0], this.slideOffsets[1], this.slideOffsets[2], this.slideOffsets[3], 5, 5);
            g.drawRoundRect(this.slideOffsets[0] + 1, this.slideOffsets[1] + 1, this.slideOffsets[2] - 2, this.slideOffsets[3] - 2, 5, 5);
            g.drawRoundRect(this.slideOffsets[0] + 2, this.slideOffsets[1] + 2, this.slideOffsets[2] - 4, this.slideOffsets[3] - 4, 5, 5);
            break;
         default:
            break;
         }

         g.setColor(savedColor);
      }

   }

   /**
    * At most two texts show at a time. The second waits until the first is 6 ticks ahead on the
    * monsters side, or 4 on the heroes side. Texts that reach timer 6 are removed.
    */
   private void drawFloatingTexts(Graphics g, BattleUnit unit, int baseY, Animation sprite, int side) {
      int width = this.canvas.getWidth();
      new DamageText();
      if(side == 1) {
         for(byte n = 0; n < unit.effects.size(); ++n) {
            DamageText text = (DamageText)unit.effects.elementAt(n);
            if(n == 1 && ((DamageText)unit.effects.elementAt(0)).age - text.age < 6) {
               return;
            }

            if(text.age < 6) {
               String digits = "" + text.amount;
               // A non-negative amount gets one extra character, so that length - 1 counts its
               // digits just as the '-' sign does for a negative amount. For example, 45 becomes
               // "451", length 3, two steps.
               if(text.amount >= 0) {
                  digits = digits + 1;
               }

               // The x position is measured back from the right edge in steps of 20 for critical
               // texts and 14 otherwise. -123, not critical: "-123", length 4, x = width - 42 - 5.
               // Each text sits above the sprite at baseline minus frame height.
               this.drawNumber(g, text.amount, width - (text.critical?20:14) * (digits.length() - 1) - 5, baseY - Animation.getFrameSize(sprite, unit.frameIndex, unit.spriteFrame)[1], text.age, text.critical);
            } else {
               unit.effects.removeElementAt(n);
            }

            // tick advances age, and drawNumber receives age as its size argument, so a number
            // switches to the larger digit row once its age reaches 2.
            text.tick();
         }

         return;
      }

      for(byte n = 0; n < unit.effects.size(); ++n) {
         DamageText text = (DamageText)unit.effects.elementAt(n);
         if(n == 1 && ((DamageText)unit.effects.elementAt(0)).age - text.age < 4) {
            return;
         }

         if(text.age < 6) {
            // Heroes' numbers always start at x = 5, whatever their length, because they grow
            // rightward from the left edge.
            this.drawNumber(g, text.amount, 5, baseY - Animation.getFrameSize(sprite, unit.frameIndex, unit.spriteFrame)[1], text.age, text.critical);
         } else {
            unit.effects.removeElementAt(n);
         }

         text.tick();
      }

   }

   /**
    * Draws the absolute value digit by digit from a strip image: negative amounts use
    * digitImages[0], others use digitImages[1], and critical amounts use digitImages[2] whatever
    * their sign. Below size 2 the cells are 12×13, or 14×13 lifted 17 px when critical. From size
    * 2 on they are 14×17 from srcY 13, or 20×23 from srcY 17 when critical. x advances by
    * digitSize, the cell height.
    */
   private void drawNumber(Graphics g, long number, int x, int y, int size, boolean critical) {
      int srcY = 0;
      int digitWidth = 12;
      int digitSize = 13;
      int offsetY = -13;
      if(size >= 2) {
         offsetY = -17;
         srcY = 13;
         digitWidth = 14;
         digitSize = 17;
      }

      Image image;
      if(critical) {
         image = this.game.digitImages[2];
         digitWidth = 14;
         offsetY = -17;
         srcY = 0;
         if(size >= 2) {
            offsetY = -23;
            digitWidth = 20;
            digitSize = 23;
            srcY = 17;
         }
      } else if(number < 0L) {
         image = this.game.digitImages[0];
      } else {
         image = this.game.digitImages[1];
      }

      String digits = "" + Math.abs(number);
      int length = digits.length();

      for(int n = 0; n < length; ++n) {
         // the strip holds 1..9 followed by 0
         int digit;
         // Example: the character '0' maps to slot 9, which is source x 9 * 12 = 108 in the small
         // strip, and '4' maps to slot 3.
         if((digit = Integer.parseInt(digits.substring(n, n + 1))) == 0) {
            digit = 9;
         } else {
            --digit;
         }

         Util.drawRegion(g, image, digit * digitWidth, srcY, digitWidth, digitSize, 0, x, y + offsetY, 0);
         x += digitSize;
      }

   }

   /**
    * True when the unit has no effectList, or has none of effects 3, 32, 4 and 26. Any one of
    * these keeps a unit from acting, and the turn cursor, ring opening, turn hand-off and both
    * sides' action picking all test this.
    */
   private static boolean isActionable(BattleUnit unit) {
      return unit.effectList == null?true:(BattleUnit.hasEffect(unit, 3) || BattleUnit.hasEffect(unit, 32) || BattleUnit.hasEffect(unit, 4) || BattleUnit.hasEffect(unit, 26)?false:true);
   }

   /**
    * Draws the full battle frame first, then a one-line title bar across the top with a fixed
    * prompt centred in it, and restores the caller's colour afterwards.
    */
   final void paintTargetSelect(Graphics g) {
      this.paint(g);
      int oldColor = g.getColor();
      int width = this.canvas.getWidth();
      GameScreen.drawDialogBox(g, 0, 0, width, GameCanvas.font.getHeight() + 4, false);
      g.setColor(255, 255, 255);
      String title = "请选择目标";
      Util.drawText(g, title, (width - GameCanvas.font.stringWidth(title)) / 2, 2, 0, GameCanvas.font);
      g.setColor(oldColor);
   }

   /**
    * Starts phase 8 with the panel at 0. update then slides the panel in by 6 px per frame, and
    * phase 1 begins only when panelOffset reaches panelHeight.
    */
   private void enterPhaseEnd() {
      this.game.attackPhase = 8;
      this.game.panelOffset = 0;
   }

   /**
    * The argument is not read. From phase 1 the panel first slides out (phase 9) and lands in
    * phase 2 through phaseAfterSlide. From any other phase it jumps straight to 2.
    */
   private void setNextPhase(int phase) {
      if(this.game.attackPhase == 1) {
         this.game.attackPhase = 9;
         // update subtracts 6 per frame from panelOffset, so a panelHeight of 60 takes 10 frames to
         // slide out.
         this.game.panelOffset = this.game.panelHeight;
         this.game.phaseAfterSlide = 2;
      } else {
         this.game.attackPhase = 2;
      }
   }

   /**
    * Clears the current event and unlocks input, then starts the next event queued in eventQueue,
    * oldest first.
    */
   final void advanceMessage() {
      this.game.currentEvent = null;
      this.game.isLocked = false;
      // eventQueue may be null or empty, and then no event is current. startEvent runs within this
      // same call, so the next event is already set up when update next looks at currentEvent.
      if(this.game.eventQueue != null && this.game.eventQueue.size() > 0) {
         this.game.currentEvent = (GameEvent)this.game.eventQueue.elementAt(0);
         this.game.eventQueue.removeElementAt(0);
         this.game.startEvent(this.game.currentEvent);
      }
   }

   /**
    * Runs once per frame with event handling first. While isLocked is set nothing else moves, not
    * even idle sprite frames. Without backgroundImage the battle logic waits.
    */
   final void update() {
      if(this.game.currentEvent != null) {
         GameEvent event = this.game.currentEvent;
         switch(event.type) {
         // Type 0 has no timer of its own here; processEvent decides every frame how it progresses
         // and when it ends.
         case 0:
            this.game.processEvent();
            break;
         case 4:
            // The rectangle covers the remaining distance divided by the frames left, and the last
            // frame copies the goal exactly. Going from 0 toward 100 with slideFrames 5 gives 20,
            // 40, 60, 80 and then 100, so the slide takes exactly slideFrames frames.
            if(this.slideFrames == 1) {
               for(byte n = 0; n < 4; ++n) {
                  this.slideOffsets[n] = this.slideOffsets[n + 4];
               }
            } else {
               for(byte n = 0; n < 4; ++n) {
                  this.slideOffsets[n] += (this.slideOffsets[n + 4] - this.slideOffsets[n]) / this.slideFrames;
               }
            }

            --this.slideFrames;
            if(this.slideFrames == 0) {
               this.advanceMessage();
            }
            break;
         case 5:
            // The timer is clamped to 0 before the event ends, so a later type-5 event does not
            // start from a negative value.
            if(this.waitTimer <= 0) {
               this.waitTimer = 0;
               this.advanceMessage();
            }
            break;
         case 6:
            // Type 6 ends on its first processed frame.
            this.advanceMessage();
            break;
         default:
            break;
         }
      }

      if(this.game.isLocked) {
         return;
      }

      // loadEvents is polled on every phase-1 frame that isn't locked, unless fullRefresh is set.
      if(this.game.attackPhase == 1 && !this.game.fullRefresh) {
         this.game.loadEvents();
      }

      if(this.game.backgroundImage == null) {
         return;
      }

      if(this.game.attackPhase == 0) {
         // slide the monsters in first, then the heroes
         boolean monstersDone = true;

         // One unit moves at a time, 10 px per frame, with all monsters in index order before any
         // hero. An offset of 25 takes three frames (15, 5, 0). Phase 8 starts only when every
         // offset is 0.
         for(int n = 0; n < this.game.monsterSlide.length; ++n) {
            if(this.game.monsterSlide[n] != 0) {
               monstersDone = false;
               this.game.monsterSlide[n] -= 10;
               if(this.game.monsterSlide[n] < 0) {
                  this.game.monsterSlide[n] = 0;
               }
               break;
            }
         }

         if(monstersDone) {
            boolean heroesDone = true;

            for(int n = 0; n < this.game.heroSlide.length; ++n) {
               if(this.game.heroSlide[n] != 0) {
                  heroesDone = false;
                  this.game.heroSlide[n] -= 10;
                  if(this.game.heroSlide[n] < 0) {
                     this.game.heroSlide[n] = 0;
                  }
                  break;
               }
            }

            if(heroesDone) {
               this.enterPhaseEnd();
            }
         }
      } else if(this.game.attackPhase == 10) {
         // Phase 10 only animates living heroes through updateState; nothing here leaves phase 10.
         for(byte n = 0; n < this.game.heroes.length; ++n) {
            if(this.game.heroes[n] != null && this.game.heroes[n].alive) {
               BattleUnit.updateState(this.game.heroes[n]);
            }
         }
      } else if(this.game.attackPhase == 8) {
         // The panel moves 6 px per frame. Once it is fully in, facings are set (-1 for heroes, 1
         // for monsters) and the first unit in heroes that can act gets the turn cursor. If none
         // can, turnCounter becomes -1.
         this.game.panelOffset += 6;
         if(this.game.panelOffset >= this.game.panelHeight) {
            this.game.panelOffset = this.game.panelHeight;

            for(byte n = 0; n < this.game.heroes.length; ++n) {
               if(this.game.heroes[n] != null && this.game.heroes[n].alive) {
                  this.game.heroes[n].subState = -1;
                  BattleUnit.resetState(this.game.heroes[n]);
               }
            }

            for(byte n = 0; n < this.game.monsters.length; ++n) {
               if(this.game.monsters[n] != null && this.game.monsters[n].alive) {
                  this.game.monsters[n].subState = 1;
                  BattleUnit.resetState(this.game.monsters[n]);
               }
            }

            this.game.attackPhase = 1;
            BattleUnit[] heroes = this.game.heroes;
            int first = -1;

            for(int n = 0; n < heroes.length; ++n) {
               if(heroes[n] != null && heroes[n].alive && !heroes[n].finished && isActionable(heroes[n])) {
                  first = n;
                  break;
               }
            }

            this.game.turnCounter = first;
            // clearSelection drops playerUnit and enemyUnit and closes the ring, so phase 1 always
            // starts with nothing selected and no acting pair.
            this.clearSelection();
         }
      } else if(this.game.attackPhase == 9) {
         // This mirrors phase 8. phaseAfterSlide decides where the slide lands, and setNextPhase
         // sets it to 2.
         this.game.panelOffset -= 6;
         if(this.game.panelOffset <= 0) {
            this.game.panelOffset = 0;
            this.game.attackPhase = this.game.phaseAfterSlide;
         }
      } else if(this.game.attackPhase == 2) {
         int pending = this.game.actions.size();
         // A new action starts only when playerUnit, enemyUnit and every unit in effectUnits are
         // back at state 0; state 8 also counts as idle for effectUnits.
         if((this.game.playerUnit == null || this.game.playerUnit.state == 0) && (this.game.enemyUnit == null || this.game.enemyUnit.state == 0)) {
            boolean idle;
            BattleUnit[] units;
            if((units = this.game.effectUnits) != null) {
               idle = true;

               for(int n = 0; n < units.length; ++n) {
                  if(units[n] != null && units[n].state != 0 && units[n].state != 8) {
                     idle = false;
                     break;
                  }
               }
            } else {
               idle = true;
            }

            if(idle) {
               if(pending > 0) {
                  // actionDelay paces the queue, so after one action runs, 15 idle frames pass
                  // before the next.
                  --this.game.actionDelay;
                  if(this.game.actionDelay <= 0) {
                     this.game.actionDelay = 15;
                     // The action is removed before any checks, so each early return below drops
                     // it for good. Such a return also skips this frame's unit updates and outcome
                     // checks.
                     Action action = (Action)this.game.actions.elementAt(0);
                     this.game.actions.removeElementAt(0);
                     BattleUnit actor = action.actor;
                     switch(action.kind) {
                     case 1:
                        if(action.targets[0] == null) {
                           return;
                        }

                        // For side -1 the actor from heroes goes into playerUnit and the target
                        // into enemyUnit; side 1 is the mirror image. A dead target is swapped for
                        // the first living unit of its side.
                        if(action.side == -1) {
                           this.game.playerUnit = action.actor;
                           this.game.enemyUnit = action.targets[0];
                           if(!this.game.enemyUnit.alive) {
                              this.game.enemyUnit = firstAlive(this.game.monsters);
                           }

                           if(this.game.enemyUnit == null || !this.game.enemyUnit.alive) {
                              return;
                           }
                        } else if(action.side == 1) {
                           this.game.enemyUnit = action.actor;
                           this.game.playerUnit = action.targets[0];
                           if(!this.game.playerUnit.alive) {
                              this.game.playerUnit = firstAlive(this.game.heroes);
                           }

                           if(this.game.playerUnit == null || !this.game.playerUnit.alive) {
                              return;
                           }
                        }

                        if(!actor.alive) {
                           return;
                        }

                        if(!isActionable(actor)) {
                           return;
                        }

                        // Kind 1 is a plain attack, and its damage and missed values come straight
                        // from the Action that was queued when the move was chosen.
                        BattleUnit.startAttackState(actor, action.damage, action.missed, action.side, false);
                        break;
                     case 6:
                        if(action.targets[0] == null) {
                           return;
                        }

                        if(action.side == -1) {
                           this.game.playerUnit = action.actor;
                           if(action.targets != null) {
                              // effectUnits becomes the action's own array, so replacing slot 0
                              // below also rewrites action.targets.
                              this.game.effectUnits = action.targets;
                              this.game.enemyUnit = action.targets[0];
                              if(!this.game.enemyUnit.alive) {
                                 this.game.enemyUnit = firstAlive(this.game.monsters);
                                 this.game.effectUnits[0] = this.game.enemyUnit;
                              }
                           }

                           if(this.game.enemyUnit == null || !this.game.enemyUnit.alive) {
                              return;
                           }
                        } else if(action.side == 1) {
                           this.game.enemyUnit = action.actor;
                           if(action.targets != null) {
                              this.game.effectUnits = action.targets;
                              this.game.playerUnit = action.targets[0];
                              if(!this.game.playerUnit.alive) {
                                 this.game.playerUnit = firstAlive(this.game.heroes);
                                 this.game.effectUnits[0] = this.game.playerUnit;
                              }
                           }

                           if(this.game.playerUnit == null || !this.game.playerUnit.alive) {
                              return;
                           }
                        }

                        // Every entry is dereferenced, so effectUnits must hold no null slots at
                        // this point.
                        for(byte n = 0; n < this.game.effectUnits.length; ++n) {
                           if(!this.game.effectUnits[n].alive) {
                              // drop the dead target and its effect from the lists, then recheck this slot
                              BattleUnit[] old = this.game.effectUnits;
                              // Example: with three targets and the middle one dead, two units and
                              // their two Effects remain, in order. n then steps back, so the unit
                              // that moved into slot n is checked too.
                              BattleUnit[] kept = new BattleUnit[old.length - 1];
                              Effect[] keptEffects = new Effect[old.length - 1];
                              byte next = 0;

                              for(byte m = 0; m < old.length; ++m) {
                                 if(m != n) {
                                    kept[next] = old[m];
                                    keptEffects[next] = action.effects[m];
                                    ++next;
                                 }
                              }

                              this.game.effectUnits = kept;
                              action.effects = keptEffects;
                              --n;
                           }
                        }

                        if(this.game.effectUnits.length == 0) {
                           return;
                        }

                        if(!actor.alive) {
                           return;
                        }

                        if(!isActionable(actor)) {
                           return;
                        }

                        BattleUnit.startAttack(actor, action.skill, action.effects, action.tier, this.game.effectUnits, action.side, action.missed, false);
                        break;
                     case 7:
                        // Kind 7 starts the defeat sequence with no alive or actionable check,
                        // because the unit it concerns is the one being defeated.
                        BattleUnit.startDefeat(actor, action.side);
                        break;
                     case 10:
                        // Kinds 10 and 11 set the acting pair directly, without the dead-target
                        // swap that kinds 1 and 6 perform.
                        if(action.side == -1) {
                           this.game.playerUnit = action.actor;
                           this.game.enemyUnit = action.targets[0];
                        } else if(action.side == 1) {
                           this.game.enemyUnit = action.actor;
                           this.game.playerUnit = action.targets[0];
                        }

                        if(!actor.alive) {
                           return;
                        }

                        if(!isActionable(actor)) {
                           return;
                        }

                        BattleUnit.startSkill(actor, action.side);
                        break;
                     case 11:
                        if(action.side == -1) {
                           this.game.playerUnit = action.actor;
                           this.game.enemyUnit = action.targets[0];
                        } else if(action.side == 1) {
                           this.game.enemyUnit = action.actor;
                           this.game.playerUnit = action.targets[0];
                        }

                        if(!actor.alive) {
                           return;
                        }

                        if(!isActionable(actor)) {
                           return;
                        }

                        // For kind 11, damage carries the recovery amount, which handleAction
                        // fills from the item's heal value.
                        BattleUnit.startRecover(actor, action.damage, action.missed, action.side);
                        break;
                     default:
                        break;
                     }
                  }
               } else if(pending == 0) {
                  // With the queue empty and both sides standing, the monsters side picks its next
                  // move. A false return means the player's side moves next, after the panel
                  // slides in.
                  if(this.game.outcome == 0) {
                     this.game.effectUnits = null;
                     if(this.runEnemyTurn()) {
                        return;
                     }

                     this.enterPhaseEnd();
                     return;
                  }

                  // outcome is set below: 1 when hasActiveUnit(false) fails, which sends the
                  // heroes into phase 10, and -1 when hasActiveUnit(true) fails, which settles
                  // the defeat.
                  if(this.game.outcome == 1) {
                     BattleUnit.resetTeam(this.game.heroes);
                     this.game.attackPhase = 10;
                  } else if(this.game.outcome == -1) {
                     this.game.settleDefeat();
                  }
               }
            }
         }

         // playerUnit ticks first. enemyUnit and each effect target tick only when they are
         // different objects from the ones already updated, so no unit advances twice in a frame.
         if(this.game.playerUnit != null) {
            BattleUnit.updateState(this.game.playerUnit);
         }

         if(this.game.enemyUnit != null && this.game.playerUnit != this.game.enemyUnit) {
            BattleUnit.updateState(this.game.enemyUnit);
         }

         if(this.game.effectUnits != null) {
            for(int n = 0; n < this.game.effectUnits.length; ++n) {
               if(this.game.effectUnits[n] != null && this.game.effectUnits[n] != this.game.playerUnit && this.game.effectUnits[n] != this.game.enemyUnit) {
                  BattleUnit.updateState(this.game.effectUnits[n]);
               }
            }
         }

         // If both checks fail in the same frame, the later one wins and outcome ends at 1.
         if(!this.game.hasActiveUnit(true)) {
            this.game.outcome = -1;
         }

         if(!this.game.hasActiveUnit(false)) {
            this.game.outcome = 1;
         }
      }

      // Idle sprites loop at half the frame rate: GameScreen.frame 11 with a four-frame loop gives
      // spriteFrame 5 % 4 = 1. Only units in state 0 that pass isActionable are touched, so
      // attacking or blocked units keep their own frames.
      for(int n = 0; n < this.game.heroes.length; ++n) {
         if(this.game.heroes[n] != null && this.game.heroes[n].state == 0 && this.game.heroes[n].state == 0 && isActionable(this.game.heroes[n])) {
            if(this.game.heroes[n].alive && !BattleUnit.hasEffect(this.game.heroes[n], 32)) {
               if(this.game.heroes[n].frameIndex < BattleUnit.loadSprite(this.game.heroes[n].kind, this.game).frames.length) {
                  this.game.heroes[n].spriteFrame = GameScreen.frame / 2 % BattleUnit.loadSprite(this.game.heroes[n].kind, this.game).frames[this.game.heroes[n].frameIndex].length;
               }
            } else {
               // Heroes that fail the alive test play the death animation, one step on alternate
               // two-frame ticks, and then hold its last frame.
               if(GameScreen.frame / 2 % 2 == 0) {
                  ++this.game.heroes[n].spriteFrame;
               }

               // The clamp uses the length of deathAnim's first sequence, not the hero's own
               // sprite.
               if(this.game.heroes[n].spriteFrame >= this.game.deathAnim.frames[0].length) {
                  this.game.heroes[n].spriteFrame = this.game.deathAnim.frames[0].length - 1;
               }
            }
         }
      }

      for(int n = 0; n < this.game.monsters.length; ++n) {
         // Monsters get only the idle loop here; there is no death-frame branch for them.
         if(this.game.monsters[n] != null && this.game.monsters[n].state == 0 && this.game.monsters[n].state == 0 && isActionable(this.game.monsters[n]) && this.game.monsters[n].frameIndex < BattleUnit.loadSprite(this.game.monsters[n].kind, this.game).frames.length) {
            this.game.monsters[n].spriteFrame = GameScreen.frame / 2 % BattleUnit.loadSprite(this.game.monsters[n].kind, this.game).frames[this.game.monsters[n].frameIndex].length;
         }
      }

   }

   /**
    * Picks and queues one move for a unit in monsters, or closes a half-round. Returns true when a
    * move was queued or both sides were reset for a fresh round. Returns false to hand input to
    * the player's side through enterPhaseEnd. dragFlag means the monsters side has finished this
    * round while units in heroes still have moves left.
    */
   private boolean runEnemyTurn() {
      // With dragFlag set, nothing is queued. If the heroes side has also finished, both sides
      // reset and the heroes' effects tick. Otherwise control goes back to the player.
      if(this.game.dragFlag) {
         if(this.allEnemiesActed(this.game.heroes)) {
            this.game.dragFlag = false;
            resetActed(this.game.heroes);
            resetActed(this.game.monsters);

            for(int n = 0; n < this.game.heroes.length; ++n) {
               if(this.game.heroes[n] != null && this.game.heroes[n].effectList != null) {
                  // Each effect ticks once per round: its duration drops (except for type 33),
                  // applyEffect applies the round's change, stats are recomputed, and an expired
                  // entry is removed with m-- so the entry that moves into slot m is not skipped.
                  // Type 33 entries leave only if their duration is already 0 or below.
                  for(byte m = 0; m < this.game.heroes[n].effectList.size(); ++m) {
                     Effect effect;
                     if((effect = (Effect)this.game.heroes[n].effectList.elementAt(m)).type != 33) {
                        --effect.duration;
                     }

                     this.applyEffect(this.game.heroes[n], effect);
                     BattleUnit.recalcStats(this.game.heroes[n]);
                     if(effect.duration <= 0) {
                        this.game.heroes[n].effectList.removeElementAt(m--);
                     }
                  }
               }
            }

            return true;
         }

         return false;
      }

      // When the monsters side is done, both sides are reset and the monsters' effects tick. If units
      // in heroes still have moves, dragFlag is set and false is returned so the player finishes
      // them first.
      if(this.allEnemiesActed(this.game.monsters)) {
         resetActed(this.game.heroes);
         resetActed(this.game.monsters);

         for(int n = 0; n < this.game.monsters.length; ++n) {
            if(this.game.monsters[n] != null && this.game.monsters[n].effectList != null) {
               // The monsters' effects tick the same way as the heroes' effects in the branch
               // above, one step per round.
               for(byte m = 0; m < this.game.monsters[n].effectList.size(); ++m) {
                  Effect effect;
                  if((effect = (Effect)this.game.monsters[n].effectList.elementAt(m)).type != 33) {
                     --effect.duration;
                  }

                  this.applyEffect(this.game.monsters[n], effect);
                  BattleUnit.recalcStats(this.game.monsters[n]);
                  if(effect.duration <= 0) {
                     this.game.monsters[n].effectList.removeElementAt(m--);
                  }
               }
            }
         }

         if(!this.allEnemiesActed(this.game.heroes)) {
            this.game.dragFlag = true;
            return false;
         }

         this.game.dragFlag = false;
         return true;
      }

      BattleUnit target;
      // Draws random slots until it hits a living unit in heroes without effect 32. At least one
      // such unit must exist or this never ends.
      for(target = null; target == null || !target.alive || BattleUnit.hasEffect(target, 32); target = this.game.heroes[Util.randomInt(GameScreen.random, this.game.heroes.length)]) {
      }

      // a unit carrying effect 30 draws the attack
      for(byte n = 0; n < this.game.heroes.length; ++n) {
         if(this.game.heroes[n] != null && this.game.heroes[n].alive && isActionable(this.game.heroes[n]) && BattleUnit.hasEffect(this.game.heroes[n], 30)) {
            target = this.game.heroes[n];
            break;
         }
      }

      this.game.playerUnit = target;
      BattleUnit[] monsters = this.game.monsters;
      int found = -1;

      // This point is reached only after allEnemiesActed(monsters) returned false, so this loop
      // always finds an actor and found is never -1 here.
      for(int n = 0; n < monsters.length; ++n) {
         if(monsters[n] != null && !monsters[n].finished && monsters[n].alive && isActionable(monsters[n])) {
            found = n;
            break;
         }
      }

      int actorIndex = found;
      if(found == -1) {
         for(int n = 0; n < monsters.length; ++n) {
            if(monsters[n] != null && monsters[n].alive && !monsters[n].finished) {
               actorIndex = n;
               break;
            }
         }
      }

      this.game.enemyUnit = monsters[actorIndex];
      // targetAgility is what is passed as the defense argument of the damage formulas below.
      int[] targetStats = getStats(this.game.playerUnit);
      int targetAgility = targetStats[2];
      BattleUnit.preload(this.game.playerUnit.kind);
      int[] actorStats;
      // Only slots 1..4 are read; getStats leaves slots 5 and 6 at 0.
      int actorAttack = (actorStats = getStats(this.game.enemyUnit))[1];
      int actorAgility = actorStats[2];
      int actorLuck = actorStats[3];
      int actorDefense = actorStats[4];
      Action action = new Action();
      int[] damage = new int[2];
      damage[0] = 1;
      int normalChance;
      // The actor's attack minus its own agility shifts the chance by a fifth of the gap. Attack
      // 150 and agility 50 give 50 + 20 = 70; attack 20 and agility 200 give 14, which is raised
      // to 20.
      if((normalChance = 50 + (actorAttack - actorAgility) / 5) < 20) {
         normalChance = 20;
      } else if(normalChance > 75) {
         normalChance = 75;
      }

      boolean normalAttack;
      // randomInt(100) + 1 must be below normalChance, so a chance of 70 passes on draws of 0 to
      // 68.
      if(Util.randomInt(GameScreen.random, 100) + 1 < normalChance) {
         normalAttack = true;
      } else {
         normalAttack = false;
      }

      // A unit with no skills always makes a normal attack, whatever the roll said.
      if(this.game.enemyUnit.effectCount <= 0) {
         normalAttack = true;
      }

      int skillIndex = 0;
      if(!normalAttack) {
         // Each targets row holds a skill id in [0] and its level in [1]. Ids 49 to 58 are always
         // replaced by a normal attack.
         if(this.game.enemyUnit.effectCount > 0) {
            skillIndex = Util.randomInt(GameScreen.random, this.game.enemyUnit.effectCount);
            if(this.game.enemyUnit.targets[skillIndex][0] >= 49 && this.game.enemyUnit.targets[skillIndex][0] <= 58) {
               normalAttack = true;
            }
         } else {
            normalAttack = true;
         }
      }

      // The action always names playerUnit as its single target, even for area skills, whose real
      // target list goes into effectUnits.
      action.targets = new BattleUnit[1];
      action.targets[0] = this.game.playerUnit;
      this.game.enemyUnit.finished = true;
      if(normalAttack) {
         BattleUnit.preload(this.game.enemyUnit.kind);
         BattleUnit.preload(this.game.playerUnit.kind);
         // Power 100 with side 1: calcDamageSimple skips the critical branch and may dodge instead
         // through rollHit on actorLuck, which gives 0 damage and sets stateTimer 10 on the
         // target.
         int[] result = this.calcDamageSimple(actorAttack, actorLuck, actorDefense, targetAgility, 100, 1, this.game.playerUnit);
         damage[1] = result[1];
         action.missed = result[0] == 0;
         action.kind = 1;
         action.side = 1;
         // The Action stores damage as a negative hp change, while result[1] holds the positive
         // amount.
         action.damage = -1 * damage[1];
         action.skill = -1;
         action.tier = -1;
         action.actor = this.game.enemyUnit;
         this.game.enemyUnit.finished = true;
         this.game.actions.addElement(action);
      } else {
         int skillId;
         // targetMode 0 hits one hero and 1 hits every living hero; category decides what kind of
         // effect is built. An unmatched category or mode queues nothing but still marks the actor
         // done and returns true.
         int targetMode = AttackState.getTargetMode(skillId = this.game.enemyUnit.targets[skillIndex][0], this.game);
         int category;
         switch(category = AttackState.getCategory(skillId, this.game)) {
         case 0:
            switch(targetMode) {
            case 0: {
               BattleUnit.preload(this.game.enemyUnit.kind);
               // Single-target direct damage. Unlike a normal attack, skillAction.damage keeps the
               // positive amount, and the Effect carries the negative one.
               int[] result = this.calcDamage(actorAttack, actorLuck, actorDefense, targetAgility, this.game.enemyUnit.targets[skillIndex][0], this.game.enemyUnit.targets[skillIndex][1], 1, this.game.playerUnit);
               this.game.effectUnits = new BattleUnit[1];
               this.game.effectUnits[0] = this.game.playerUnit;
               Action skillAction = new Action();
               skillAction.targets = new BattleUnit[1];
               skillAction.targets[0] = this.game.playerUnit;
               skillAction.kind = 6;
               skillAction.side = 1;
               skillAction.damage = result[1];
               Effect[] effects = new Effect[1];
               Effect effect = new Effect();
               effect.amount = -1 * result[1];
               effect.value = -1 * result[1];
               effect.type = category;
               effects[0] = effect;
               skillAction.effects = effects;
               skillAction.skill = this.game.enemyUnit.targets[skillIndex][0];
               skillAction.tier = this.game.enemyUnit.targets[skillIndex][1];
               skillAction.actor = this.game.enemyUnit;
               this.game.actions.addElement(skillAction);
               // The single-target branches return here. The area branches break instead and reach
               // the shared setNextPhase at the end of the method.
               this.setNextPhase(2);
               return true;
            }
            case 1: {
               // For area damage, each living unit in heroes gets its own Effect and its own
               // roll. missed reflects only the last roll, or stays false when no one is alive.
               this.game.effectUnits = this.collectTargets(false);
               Effect[] effects = new Effect[this.game.effectUnits.length];

               for(int n = 0; n < this.game.effectUnits.length; ++n) {
                  int[] stats = getStats(this.game.effectUnits[n]);
                  BattleUnit.preload(this.game.enemyUnit.kind);
                  int agility = stats[2];
                  BattleUnit.preload(this.game.effectUnits[n].kind);
                  // Each roll passes the current hero's agility but names playerUnit as the dodge
                  // target, so a dodge always sets stateTimer on playerUnit.
                  damage = this.calcDamage(actorAttack, actorLuck, actorDefense, agility, this.game.enemyUnit.targets[skillIndex][0], this.game.enemyUnit.targets[skillIndex][1], 1, this.game.playerUnit);
                  Effect effect = new Effect();
                  effect.type = category;
                  effect.amount = -1 * damage[1];
                  effect.value = -1 * damage[1];
                  effects[n] = effect;
               }

               Action skillAction = new Action();
               skillAction.missed = damage[0] == 0;
               skillAction.targets = new BattleUnit[1];
               skillAction.targets[0] = this.game.playerUnit;
               skillAction.kind = 6;
               skillAction.side = 1;
               skillAction.effects = effects;
               skillAction.skill = this.game.enemyUnit.targets[skillIndex][0];
               skillAction.tier = this.game.enemyUnit.targets[skillIndex][1];
               skillAction.actor = this.game.enemyUnit;
               this.game.actions.addElement(skillAction);
               break;
            }
            default:
               break;
            }
            break;
         case 1:
         case 2:
         case 3:
         case 4:
         case 5:
         case 7:
         case 8:
         case 18:
         case 19:
         case 22:
         case 27:
         case 29:
            switch(targetMode) {
            case 0: {
               this.game.effectUnits = new BattleUnit[1];
               this.game.effectUnits[0] = this.game.playerUnit;
               Action skillAction = new Action();
               skillAction.targets = new BattleUnit[1];
               skillAction.targets[0] = this.game.playerUnit;
               skillAction.kind = 6;
               skillAction.side = 1;
               // Damage is rolled only when the skill has a positive attack percent. Otherwise
               // damage stays {1, 0}, so missed is false and the amount is 0.
               if(AttackState.getAttackPercent(this.game.enemyUnit.targets[skillIndex][0], this.game, 1) > 0) {
                  BattleUnit.preload(this.game.enemyUnit.kind);
                  damage = this.calcDamage(actorAttack, actorLuck, actorDefense, targetAgility, this.game.enemyUnit.targets[skillIndex][0], this.game.enemyUnit.targets[skillIndex][1], 1, this.game.playerUnit);
               }

               skillAction.missed = damage[0] == 0;
               skillAction.damage = -1 * damage[1];
               Effect[] effects = new Effect[1];
               Effect effect = new Effect();
               effect.amount = skillAction.damage;
               effect.value = AttackState.getPower(this.game.enemyUnit.targets[skillIndex][0], this.game);
               effect.type = category;
               effect.duration = AttackState.getDuration(this.game.enemyUnit.targets[skillIndex][0], this.game);
               // Whether the status lands comes from a separate randomInt(100) <= chance draw,
               // independent of the damage roll.
               int chance = AttackState.getChance(this.game.enemyUnit.targets[skillIndex][0], this.game);
               if(Util.randomInt(GameScreen.random, 100) <= chance) {
                  effect.hit = true;
               } else {
                  effect.hit = false;
               }

               if(effect.hit) {
                  BattleUnit.canAct();
               }

               effects[0] = effect;
               skillAction.effects = effects;
               skillAction.skill = this.game.enemyUnit.targets[skillIndex][0];
               skillAction.tier = this.game.enemyUnit.targets[skillIndex][1];
               skillAction.actor = this.game.enemyUnit;
               this.game.actions.addElement(skillAction);
               this.setNextPhase(2);
               return true;
            }
            case 1: {
               // Every living hero gets its own Effect and its own hit draw. When the skill has no
               // attack percent, the amount stays 0 for all of them.
               this.game.effectUnits = this.collectTargets(false);
               Effect[] effects = new Effect[this.game.effectUnits.length];

               for(int n = 0; n < this.game.effectUnits.length; ++n) {
                  if(AttackState.getAttackPercent(this.game.enemyUnit.targets[skillIndex][0], this.game, 1) > 0) {
                     int[] stats = getStats(this.game.effectUnits[n]);
                     BattleUnit.preload(this.game.enemyUnit.kind);
                     int agility = stats[2];
                     BattleUnit.preload(this.game.effectUnits[n].kind);
                     damage = this.calcDamage(actorAttack, actorLuck, actorDefense, agility, this.game.enemyUnit.targets[skillIndex][0], this.game.enemyUnit.targets[skillIndex][1], 1, this.game.playerUnit);
                  }

                  Effect effect = new Effect();
                  effect.amount = -1 * damage[1];
                  effect.value = AttackState.getPower(this.game.enemyUnit.targets[skillIndex][0], this.game);
                  effect.type = category;
                  effect.duration = AttackState.getDuration(this.game.enemyUnit.targets[skillIndex][0], this.game);
                  int chance = AttackState.getChance(this.game.enemyUnit.targets[skillIndex][0], this.game);
                  if(Util.randomInt(GameScreen.random, 100) <= chance) {
                     effect.hit = true;
                  } else {
                     effect.hit = false;
                  }

                  if(effect.hit) {
                     BattleUnit.canAct();
                  }

                  effects[n] = effect;
               }

               Action skillAction = new Action();
               skillAction.missed = damage[0] == 0;
               skillAction.targets = new BattleUnit[1];
               skillAction.targets[0] = this.game.playerUnit;
               skillAction.kind = 6;
               skillAction.side = 1;
               skillAction.effects = effects;
               skillAction.skill = this.game.enemyUnit.targets[skillIndex][0];
               skillAction.tier = this.game.enemyUnit.targets[skillIndex][1];
               skillAction.actor = this.game.enemyUnit;
               this.game.actions.addElement(skillAction);
               break;
            }
            default:
               break;
            }
            break;
         case 6:
            switch(targetMode) {
            case 2: {
               // heal the weakest ally
               this.game.effectUnits = new BattleUnit[1];
               BattleUnit weakest = null;

               for(int n = 0; n < this.game.monsters.length; ++n) {
                  if(this.game.monsters[n] != null) {
                     if(weakest == null) {
                        weakest = this.game.monsters[n];
                     } else {
                        // Ties keep the earlier slot. Only null slots are skipped, so a dead
                        // monster with low hp can also be picked.
                        weakest = weakest.hp <= this.game.monsters[n].hp?weakest:this.game.monsters[n];
                     }
                  }
               }

               this.game.effectUnits[0] = weakest;
               Effect[] effects = new Effect[1];
               Effect effect = new Effect();
               // The heal is a tenth of maxHp times power / 10 times level. maxHp 600, power 5 and
               // level 2 give 60 * 5 / 10 * 2 = 60.
               effect.value = this.game.effectUnits[0].maxHp / 10 * AttackState.getPower(this.game.enemyUnit.targets[skillIndex][0], this.game) / 10 * this.game.enemyUnit.targets[skillIndex][1];
               effect.amount = effect.value;
               effect.type = category;
               effects[0] = effect;
               Action skillAction = new Action();
               skillAction.targets = new BattleUnit[1];
               skillAction.targets[0] = this.game.playerUnit;
               skillAction.effects = effects;
               skillAction.kind = 6;
               skillAction.side = 1;
               skillAction.skill = this.game.enemyUnit.targets[skillIndex][0];
               skillAction.tier = this.game.enemyUnit.targets[skillIndex][1];
               skillAction.actor = this.game.enemyUnit;
               this.game.actions.addElement(skillAction);
               break;
            }
            case 3: {
               this.game.effectUnits = this.collectTargets(true);
               Effect[] effects = new Effect[this.game.effectUnits.length];

               for(int n = 0; n < this.game.effectUnits.length; ++n) {
                  Effect effect = new Effect();
                  effect.type = category;
                  effect.value = this.game.effectUnits[n].maxHp / 10 * AttackState.getPower(this.game.enemyUnit.targets[skillIndex][0], this.game) / 10 * this.game.enemyUnit.targets[skillIndex][1];
                  effect.amount = effect.value;
                  effects[n] = effect;
                  // value is overwritten with 100 after amount has already taken the computed
                  // heal.
                  effects[n].value = 100;
               }

               Action skillAction = new Action();
               skillAction.targets = new BattleUnit[1];
               skillAction.targets[0] = this.game.playerUnit;
               skillAction.kind = 6;
               skillAction.side = 1;
               skillAction.effects = effects;
               skillAction.skill = this.game.enemyUnit.targets[skillIndex][0];
               skillAction.tier = this.game.enemyUnit.targets[skillIndex][1];
               skillAction.actor = this.game.enemyUnit;
               this.game.actions.addElement(skillAction);
               break;
            }
            default:
               break;
            }
            break;
         case 9: {
            // revive the other monsters at full strength, the caster falls
            for(byte n = 0; n < this.game.monsters.length; ++n) {
               // Null slots are skipped. Only living monsters other than the caster are
               // refilled.
               if(this.game.monsters[n] != null && this.game.monsters[n].alive && this.game.monsters[n] != this.game.enemyUnit) {
                  this.game.monsters[n].hp = this.game.monsters[n].maxHp;
                  this.game.monsters[n].mp = this.game.monsters[n].maxMp;
               }
            }

            Effect[] effects = new Effect[1];
            Effect effect = new Effect();
            // damage[1] still holds its initial 0 on this path, so this Effect carries 0.
            effect.amount = -1 * damage[1];
            effect.value = -1 * damage[1];
            effect.type = category;
            effects[0] = effect;
            // The caster's hp is set to 0 right away, before the queued action plays, and the
            // action targets the caster itself.
            this.game.enemyUnit.hp = 0;
            Action skillAction = new Action();
            skillAction.targets = new BattleUnit[1];
            skillAction.targets[0] = this.game.enemyUnit;
            skillAction.effects = effects;
            skillAction.kind = 6;
            skillAction.side = 1;
            skillAction.skill = this.game.enemyUnit.targets[skillIndex][0];
            skillAction.tier = this.game.enemyUnit.targets[skillIndex][1];
            skillAction.actor = this.game.enemyUnit;
            this.game.actions.addElement(skillAction);
            this.setNextPhase(2);
            return true;
         }
         case 10: {
            this.game.effectUnits = new BattleUnit[1];
            this.game.effectUnits[0] = this.game.playerUnit;
            Action skillAction = new Action();
            skillAction.targets = new BattleUnit[1];
            skillAction.targets[0] = this.game.playerUnit;
            skillAction.kind = 6;
            skillAction.side = 1;
            // Category 10 uses calcDamageSimple with the skill's level-1 attack percent as power.
            // With no percent, damage stays {1, 0}.
            if(AttackState.getAttackPercent(this.game.enemyUnit.targets[skillIndex][0], this.game, 1) > 0) {
               int power = AttackState.getAttackPercent(this.game.enemyUnit.targets[skillIndex][0], this.game, 1);
               BattleUnit.preload(this.game.enemyUnit.kind);
               BattleUnit.preload(this.game.playerUnit.kind);
               damage = this.calcDamageSimple(actorAttack, actorLuck, actorDefense, targetAgility, power, 1, this.game.playerUnit);
            }

            if(damage[0] == 0) {
               skillAction.missed = true;
            }

            skillAction.damage = -1 * damage[1];
            skillAction.missed = damage[0] == 0;
            Effect[] effects = new Effect[1];
            Effect effect = new Effect();
            effect.amount = skillAction.damage;
            effect.value = AttackState.getPower(this.game.enemyUnit.targets[skillIndex][0], this.game);
            effect.type = category;
            effect.duration = AttackState.getDuration(this.game.enemyUnit.targets[skillIndex][0], this.game);
            int chance = AttackState.getChance(this.game.enemyUnit.targets[skillIndex][0], this.game);
            if(Util.randomInt(GameScreen.random, 100) <= chance) {
               effect.hit = true;
            } else {
               effect.hit = false;
            }

            if(effect.hit) {
               BattleUnit.canAct();
            }

            effects[0] = effect;
            skillAction.effects = effects;
            skillAction.skill = this.game.enemyUnit.targets[skillIndex][0];
            skillAction.tier = this.game.enemyUnit.targets[skillIndex][1];
            skillAction.actor = this.game.enemyUnit;
            this.game.actions.addElement(skillAction);
            this.setNextPhase(2);
            return true;
         }
         default:
            break;
         }

         // Reached by the area branches and by unmatched categories or modes, so each of these
         // still ends the actor's move.
         this.game.enemyUnit.finished = true;
      }

      // Returning true leaves update in phase 2, so the queued action starts once the actionDelay
      // countdown allows.
      this.setNextPhase(2);
      return true;
   }

   /**
    * Leaves the turn with no acting pair and the ring closed. paint then draws no ring, and no
    * attack sequence tied to these units.
    */
   private void clearSelection() {
      this.game.playerUnit = null;
      this.game.enemyUnit = null;
      this.game.ringOpen = false;
      this.game.ringLabels = null;
   }

   /**
    * Routes a key to the current event. Every handled type (0, 1, 2, 4, 5, 6) ends with
    * markDone(key), and unknown types return without it. Type 4 always locks input, and type 6
    * always unlocks it.
    */
   private void handleMessageKey(int key) {
      switch(this.game.currentEvent.type) {
      case 0:
         this.game.checkHint();
         break;
      case 1:
         // Type 1 unlocks on hintKey, 53 or -6, and resets hintKey.
         if(key == this.game.hintKey || key == 53 || key == -6) {
            this.game.hintKey = 0;
            this.game.isLocked = false;
         }

         this.game.markDone(key);
         return;
      case 2:
         // While the panel slides in (phase 8), a type-2 event only records the key and keeps its
         // lock state.
         if(this.game.attackPhase == 8) {
            this.game.markDone(key);
            return;
         }

         // Outside phase 8 input is unlocked first, and only fire keys can lock it again.
         this.game.isLocked = false;
         if(key == -6 || key == -5 || key == 53) {
            // A type-2 event closes only when the selected ring label equals expectedLabel; otherwise
            // input stays locked.
            if(this.game.ringLabels != null && this.game.ringLabels[this.game.ringIndex].equals(this.game.expectedLabel)) {
               this.advanceMessage();
            } else {
               this.game.isLocked = true;
            }
         }

         this.game.markDone(key);
         return;
      case 4:
         this.game.isLocked = true;
         break;
      case 5:
         // Type 5 unlocks while waitTimer is positive, and locks once the timer has run out.
         this.game.isLocked = false;
         if(this.waitTimer <= 0) {
            this.game.isLocked = true;
         }
         break;
      case 6:
         this.game.isLocked = false;
         break;
      default:
         return;
      }

      this.game.markDone(key);
   }

   /**
    * Handles keys in the battle scene. The current event sees the key first and may lock input. In
    * phase 1, a closed ring lets keys move the turn cursor or open the ring, and an open ring lets
    * them move its selection or act on a label. Outside phase 1 a key can only dismiss a type-1
    * hint whose hintKey is 0. 53 is Canvas.KEY_NUM5.
    */
   final void handleKey(int key) {
      int offset = 0;
      if(this.game.currentEvent != null) {
         this.handleMessageKey(key);
      }

      if(this.game.isLocked) {
         return;
      }

      if(this.game.attackPhase != 1) {
         // A type-1 hint whose hintKey is 0 is dismissed by any key that gets past the lock.
         if(this.game.currentEvent != null && this.game.currentEvent.type == 1 && this.game.hintKey == 0) {
            this.advanceMessage();
         }

         return;
      }

      // While the menu is closed, fire opens it for the current unit in heroes if that unit can
      // act, and up/down move the turn cursor.
      if(!this.game.ringOpen) {
         switch(key) {
         case -6:
         case -5:
         case 53:
            // Fire only works on a hero row; on a monster row it just returns.
            if(this.game.turnCounter < GameScreen.maxAttackers && this.game.heroes[this.game.turnCounter].alive && !this.game.heroes[this.game.turnCounter].finished && isActionable(this.game.heroes[this.game.turnCounter])) {
               BattleUnit unit = this.game.heroes[this.game.turnCounter];
               if(this.game.battleRunning) {
                  this.game.battleLog.removeAllElements();
               }

               if(this.waitTimer > -10) {
                  --this.waitTimer;
               }

               this.game.ringOpen = true;
               // The labels are matched by their text below, so this order fixes the ring
               // positions. Index 0 opens target picking, 1 the skill list, 2 calls
               // RewardMenu.resetMenu, 3 opens the inventory, 4 tries to escape and 5 runs the
               // special move.
               this.game.ringLabels = new String[]{"攻击", "技能", "商城", "物品", "逃跑", "必杀"};
               this.game.ringIndex = 0;
               this.game.playerUnit = unit;
            }
            return;
         case -2:
         case 56: {
            // turnCounter values from maxAttackers up index monsters. The side's offset is removed,
            // the index is wrapped within 0..maxAttackers-1 skipping null slots, and the offset is
            // added back. With maxAttackers 3 and turnCounter 5, down gives 2 → 3 → 0, then 3. The
            // side needs at least one non-null slot or the search never ends.
            if(this.game.turnCounter >= GameScreen.maxAttackers) {
               offset = GameScreen.maxAttackers;
            }

            this.game.turnCounter -= offset;
            ++this.game.turnCounter;
            if(this.game.turnCounter >= GameScreen.maxAttackers) {
               this.game.turnCounter = 0;
            }

            BattleUnit[] side;
            if(offset > 0) {
               side = this.game.monsters;
            } else {
               side = this.game.heroes;
            }

            while(side[this.game.turnCounter] == null) {
               ++this.game.turnCounter;
               if(this.game.turnCounter >= GameScreen.maxAttackers) {
                  this.game.turnCounter = 0;
               }
            }

            this.game.turnCounter += offset;
            return;
         }
         case -1:
         case 50: {
            // Up mirrors down: from row 0 with maxAttackers 3 it wraps to 2, then skips null slots
            // downward.
            if(this.game.turnCounter >= GameScreen.maxAttackers) {
               offset = GameScreen.maxAttackers;
            }

            this.game.turnCounter -= offset;
            --this.game.turnCounter;
            if(this.game.turnCounter < 0) {
               this.game.turnCounter = GameScreen.maxAttackers - 1;
            }

            BattleUnit[] side;
            if(offset > 0) {
               side = this.game.monsters;
            } else {
               side = this.game.heroes;
            }

            while(side[this.game.turnCounter] == null) {
               --this.game.turnCounter;
               if(this.game.turnCounter < 0) {
                  this.game.turnCounter = GameScreen.maxAttackers - 1;
               }
            }

            this.game.turnCounter += offset;
            return;
         }
         default:
            return;
         }
      }

      switch(key) {
      case -7:
         // The cancel key closes the ring and clears the acting pair, so fire has to reopen the
         // ring.
         this.clearSelection();
         break;
      case -6:
      case -5:
      case 53: {
         // Labels are compared by their text, so a label blanked by startSpecialSkill matches none
         // of the branches.
         String label = this.game.ringLabels[this.game.ringIndex];
         if(label.equals("必杀")) {
            // With battleRunning set, the special move fires once: the flag is cleared and every
            // living monster is marked dying. Otherwise the key grants the coin bonus when the
            // canvas is unlocked, sendIndex is positive, or the stored setting for sendIndex reads
            // "true"; in every other case only a message opens.
            if(this.game.battleRunning) {
               this.game.battleRunning = false;
               this.startSpecialSkill();
               GameScreen.openMessage("必杀特技，直接秒杀全部敌人", (String)null);
               break;
            }

            if(this.canvas.unlocked) {
               RewardMenu.grantCoinBonus(this.game);
               break;
            }

            int sendIndex = RewardMenu.sendIndex;
            String saved = Util.readSetting(GameCanvas.appId + "jqid" + sendIndex);
            if(sendIndex <= 0 && (saved == null || !saved.equals("true"))) {
               GameScreen.openMessage("想要完爆敌人？还是先练好基本功再说吧~", (String)null);
               break;
            }

            RewardMenu.grantCoinBonus(this.game);
            break;
         }

         if(label.equals("逃跑")) {
            // Escaping needs two passes. The first only shows the confirm prompt; tryEscape runs
            // once GameScreen.confirmPending is set, and the flag is cleared first.
            if(!GameScreen.confirmPending) {
               GameScreen.showConfirm("是否确定逃跑？");
               break;
            }

            GameScreen.confirmPending = false;
            this.tryEscape(false);
            break;
         }

         if(label.equals("攻击")) {
            this.selectTarget(0, true);
            break;
         }

         if(label.equals("技能")) {
            if(BattleUnit.hasTargets(this.game.playerUnit) == 0) {
               GameScreen.openMessage("目前暂无特技", (String)null);
               break;
            }

            this.game.selectedIndex = 0;
            // The current state is pushed as "<state>@0" before switching to state 19, the same
            // pattern selectTarget uses for state 88.
            String entry = GameScreen.state + "@0";
            GameScreen.stateStack.addElement(entry);
            MainMenu.textLines = null;
            GameScreen.state = 19;
            break;
         }

         if(label.equals("商城")) {
            RewardMenu.resetMenu();
            break;
         }

         if(label.equals("物品")) {
            this.game.openInventory();
         }
         break;
      }
      case -4:
      case -2:
      case 54:
      case 56:
         // Any ring move restarts the slide-out animation for the newly selected piece.
         this.animStep = 0;
         ++this.game.ringIndex;
         if(this.game.ringIndex >= this.game.ringLabels.length) {
            this.game.ringIndex = 0;
         }
         break;
      case -3:
      case -1:
      case 50:
      case 52:
         this.animStep = 0;
         --this.game.ringIndex;
         if(this.game.ringIndex < 0) {
            this.game.ringIndex = this.game.ringLabels.length - 1;
         }
         break;
      default:
         break;
      }

      // After any key with the ring open, a type-1 hint whose hintKey is 0 is dismissed.
      if(this.game.currentEvent != null && this.game.currentEvent.type == 1 && this.game.hintKey == 0) {
         this.advanceMessage();
      }
   }

   /**
    * Opens target picking in state 88. onMonsters chooses the list and is stored in targetsMonsters,
    * which handleAction and paint read. The chosen side must hold at least one living unit, or
    * count runs past the end.
    */
   final void selectTarget(int mode, boolean onMonsters) {
      this.game.targetsMonsters = onMonsters;
      // selectMode decides what handleAction does on fire: 0 is a normal attack, 1 a skill and 3
      // an item.
      this.game.selectMode = mode;
      String entry = GameScreen.state + "@0";
      GameScreen.stateStack.addElement(entry);
      GameScreen.state = 88;
      this.game.count = 0;
      if(this.game.targetsMonsters) {
         while(this.game.monsters[this.game.count] == null || !this.game.monsters[this.game.count].alive) {
            ++this.game.count;
         }

         this.game.enemyUnit = this.game.monsters[this.game.count];
         return;
      }

      while(this.game.heroes[this.game.count] == null || !this.game.heroes[this.game.count].alive) {
         ++this.game.count;
      }

      this.game.enemyUnit = this.game.heroes[this.game.count];
   }

   /**
    * Flashes the screen: each call picks one of two fills at random and draws frame specialFrame
    * of specialAnim centred 20 px above the bottom. specialAnim must already be loaded, and
    * specialFrame is not advanced here.
    */
   final void paintRandomBackground(Graphics g) {
      int oldColor = g.getColor();
      int choice = Util.randomInt(GameScreen.random, 2);
      switch(choice) {
      case 0:
         g.setColor(0, 0, 0);
         g.fillRect(0, 0, this.canvas.getWidth(), this.canvas.getHeight());
         Animation.draw(this.specialAnim, g, this.canvas.getWidth() >> 1, this.canvas.getHeight() - 20, 0, this.specialFrame, false);
         break;
      case 1:
         g.setColor(255, 255, 255);
         g.fillRect(0, 0, this.canvas.getWidth(), this.canvas.getHeight());
         Animation.draw(this.specialAnim, g, this.canvas.getWidth() >> 1, this.canvas.getHeight() - 20, 0, this.specialFrame, false);
         break;
      default:
         break;
      }

      g.setColor(oldColor);
   }

   /**
    * Blanks the selected ring label so it can't be chosen again, loads the animation from
    * /zha.ani, and marks every living monster as dying. Only the flag is set here.
    */
   final void startSpecialSkill() {
      this.game.ringLabels[this.game.ringIndex] = "";
      this.specialAnim = new Animation("/zha.ani");

      for(byte n = 0; n < this.game.monsters.length; ++n) {
         if(this.game.monsters[n] != null && this.game.monsters[n].alive) {
            this.game.monsters[n].dying = true;
         }
      }

   }

   /**
    * Handles keys during target selection. Up/down wrap over the side; null slots are always
    * skipped, but dead ones only on the monsters list, so dead units in heroes stay selectable.
    */
   final void handleAction(int key) {
      if(this.game.currentEvent != null) {
         this.handleMessageKey(key);
      }

      if(this.game.isLocked) {
         return;
      }

      if(this.game.attackPhase != 1) {
         return;
      }

      BattleUnit[] side;
      if(this.game.targetsMonsters) {
         side = this.game.monsters;
      } else {
         side = this.game.heroes;
      }

      switch(key) {
      case -7:
         GameScreen.popState();
         break;
      case -6:
      case -5:
      case 53:
         // Fire locks in side[count] and sets its facing: 1 on the monsters list, -1 on the heroes
         // list.
         this.game.enemyUnit = side[this.game.count];
         if(this.game.targetsMonsters) {
            this.game.enemyUnit.subState = 1;
         } else {
            this.game.enemyUnit.subState = -1;
         }

         switch(this.game.selectMode) {
         case 0: {
            GameScreen.popState();
            // Normal attack: the target's agility is passed as the defense argument and
            // attackerStats[5], always 0 from getStats, as critStat.
            int[] targetStats = getStats(this.game.enemyUnit);
            int targetAgility = targetStats[2];
            this.game.playerUnit.finished = true;
            BattleUnit.preload(this.game.enemyUnit.kind);
            int[] attackerStats = getStats(this.game.playerUnit);
            int attack = attackerStats[1];
            int luck = attackerStats[3];
            int critStat = attackerStats[5];
            this.game.playerUnit.finished = true;
            BattleUnit.preload(this.game.playerUnit.kind);
            BattleUnit.preload(this.game.enemyUnit.kind);
            int[] result = this.calcDamageSimple(attack, luck, critStat, targetAgility, 100, -1, this.game.enemyUnit);
            Action action = new Action();
            action.kind = 1;
            action.missed = result[0] != 1;
            action.side = -1;
            action.damage = -1 * result[1];
            action.skill = -1;
            action.tier = -1;
            action.actor = this.game.playerUnit;
            action.targets = new BattleUnit[1];
            action.targets[0] = this.game.enemyUnit;
            // recordAction adds this hit's score to the attacker's running total in game.scores.
            this.recordAction(this.game.playerUnit, GameScreen.scoreFor(this.game.playerUnit, result[1], this.game.enemyUnit));
            this.game.actions.addElement(action);
            this.setNextPhase(2);
            break;
         }
         case 1: {
            int skill;
            // Integer check for skill 25 against 35 % hp. With maxHp 1000, hp 349 gives 9 * 100 =
            // 900 < 1000, so it is refused; hp 350 gives 1000, which is allowed.
            if((skill = this.game.playerUnit.targets[this.game.selectedIndex][0]) == 25 && this.game.enemyUnit.hp / 35 * 100 < this.game.enemyUnit.maxHp) {
               this.game.queueMessage(BattleUnit.getTemplateName(this.game.enemyUnit.kind) + "气血不足35%,无法使用斗转星移");
               break;
            }

            // Skill 17 works only on a dead target, and it is refused while the target is alive.
            if(skill == 17 && this.game.enemyUnit.alive) {
               this.game.queueMessage("只可对死亡角色使用");
               break;
            }

            int cost;
            if((cost = AttackState.getCost(skill, this.game)) <= this.game.playerUnit.mp) {
               this.game.effectUnits = new BattleUnit[1];
               this.game.effectUnits[0] = this.game.enemyUnit;
               this.game.playerUnit.finished = true;
               // levelUpSkill runs before queueSkill reads the level, so a level gained by this
               // cast already applies to it.
               this.levelUpSkill(this.game.playerUnit, this.game.selectedIndex);
               reduceDurability(this.game.playerUnit, cost);
               this.queueSkill(this.game.playerUnit.targets[this.game.selectedIndex][0], this.game.playerUnit.targets[this.game.selectedIndex][1], this.game.playerUnit, this.game.effectUnits);
               // Two popState calls match the two pushes: one by the skill label, one by
               // selectTarget.
               GameScreen.popState();
               GameScreen.popState();
               this.setNextPhase(2);
               break;
            }

            // When mp falls short, only selectTarget's push is undone before the message opens,
            // and no turn is spent.
            GameScreen.popState();
            GameScreen.openMessage("内力不够!", (String)null);
            break;
         }
         case 3: {
            // Item use: effectType 11 must target a dead unit, and every other type a living one.
            if(!this.game.enemyUnit.alive && this.game.itemPanel.selectedItem.effectType != 11) {
               this.game.queueMessage("不能对死亡角色使用");
               return;
            }

            if(this.game.enemyUnit.alive && this.game.itemPanel.selectedItem.effectType == 11) {
               this.game.queueMessage("只能对死亡角色使用");
               return;
            }

            GameScreen.popState();
            // The recipient is always read from heroes at count, whichever list was being picked
            // from.
            BattleUnit target = this.game.heroes[this.game.count];
            int heal = Weapon.computeHealAmount(this.game.itemPanel.selectedItem, this.game, target);
            // effectType 10 is refused after the picker has been popped, so no item is used and no
            // turn is spent.
            if(this.game.itemPanel.selectedItem.effectType == 10) {
               this.game.queueMessage("钥匙只能用于开启宝箱");
               break;
            }

            Weapon.applyItemEffect(this.game.itemPanel.selectedItem, this.game, target);
            this.game.removeItem(this.game.itemPanel.selectedItem);
            this.game.playerUnit.finished = true;
            Action action = new Action();
            // Kind 11 reaches startRecover in update, with damage as the heal. The item's
            // recipient is queued as actor and the user as the target.
            action.kind = 11;
            action.missed = false;
            action.side = -1;
            action.damage = heal;
            action.skill = -1;
            action.tier = -1;
            action.actor = target;
            this.game.playerUnit.subState = 1;
            action.targets = new BattleUnit[1];
            action.targets[0] = this.game.playerUnit;
            this.game.actions.addElement(action);
            this.recordAction(this.game.playerUnit, 0);
            this.game.subMenuLabels = null;
            this.game.player2 = null;
            this.game.selectedIndex = 0;
            this.setNextPhase(2);
            break;
         }
         default:
            break;
         }
         break;
      case -2:
      case 56:
         ++this.game.count;
         if(this.game.count >= side.length) {
            this.game.count = 0;
         }

         // Down wraps to 0. Null slots are always skipped, but dead ones only when targetsMonsters
         // is set, because && binds tighter than ||.
         while(side[this.game.count] == null || !side[this.game.count].alive && this.game.targetsMonsters) {
            ++this.game.count;
            if(this.game.count >= side.length) {
               this.game.count = 0;
            }
         }
         break;
      case -1:
      case 50:
         --this.game.count;
         if(this.game.count < 0) {
            this.game.count = side.length - 1;
         }

         while(side[this.game.count] == null || !side[this.game.count].alive && this.game.targetsMonsters) {
            --this.game.count;
            if(this.game.count < 0) {
               this.game.count = side.length - 1;
            }
         }
         break;
      default:
         break;
      }

      // enemyUnit always follows count after any key, including -7.
      this.game.enemyUnit = side[this.game.count];
      if(this.game.currentEvent != null && this.game.currentEvent.type == 1 && this.game.hintKey == 0) {
         this.advanceMessage();
      }
   }

   /**
    * Returns {flag, amount}. flag is 0 when the critical branch ran, which only happens for side
    * -1, and 1 otherwise; amount is positive. A zero attack percent returns {1, 0} at once. For
    * side 1, rollHit(dodgeStat) can give amount 0 and set target.stateTimer to 10. Otherwise
    * amount = attack * power / 100 - defense, after side 1 scales attack by (r + 9) / 10 with r
    * from randomInt(…, 3). A result of 0 or less becomes randomInt(10).
    */
   private int[] calcDamage(int attack, int dodgeStat, int critStat, int defense, int skillId, int level, int side, BattleUnit target) {
      int[] result = new int[2];
      int power;
      if((power = AttackState.getAttackPercent(skillId, this.game, level)) == 0) {
         result[0] = 1;
         result[1] = 0;
         return result;
      }

      int crit;
      if((crit = rollCrit(critStat)) > 0 && side == -1) {
         result[0] = 0;
         // Critical example: attack 120, power 150 and defense 30 give 2 * (180 - 30) = 300.
         result[1] = crit * (attack * power / 100 - defense);
         if(result[1] <= 0) {
            result[1] = Util.randomInt(GameScreen.random, 10);
         }
      } else if(rollHit(dodgeStat) && side == 1) {
         result[0] = 1;
         result[1] = 0;
         if(result[1] <= 0) {
            result[1] = 0;
         }

         target.stateTimer = 10;
      } else {
         if(side == 1) {
            attack = attack * (Util.randomInt(GameScreen.random, 3) + 9) / 10;
         }

         result[0] = 1;
         result[1] = attack * power / 100 - defense;
         if(result[1] <= 0) {
            result[1] = Util.randomInt(GameScreen.random, 10);
         }
      }

      // Skills 3 and 11 add a flat bonus per level, and the total is doubled again on a critical
      // hit. Skill 3 at level 2 adds 20 + 160 = 180, and with a critical hit 300 + 180 = 480
      // doubles to 960.
      if(level > 0) {
         if(skillId == 3) {
            result[1] += 20 + level * 80;
            if(result[0] == 0) {
               result[1] <<= 1;
            }
         } else if(skillId == 11) {
            result[1] += level * 50;
            if(result[0] == 0) {
               result[1] <<= 1;
            }
         }
      }

      return result;
   }

   /**
    * Percentage formula: base = attack * power / (defense * 6 / 10 + 100). Attack 200, power 100
    * and defense 50 give 20000 / 130 = 153, or 306 on a critical hit. The critical, dodge and zero
    * fallback follow calcDamage, without its attack scaling for side 1.
    */
   private int[] calcDamageSimple(int attack, int dodgeStat, int critStat, int defense, int power, int side, BattleUnit target) {
      int base = attack * power / (defense * 6 / 10 + 100);
      int[] result = new int[2];
      int crit;
      if((crit = rollCrit(critStat)) > 0 && side == -1) {
         result[0] = 0;
         result[1] = crit * base;
         if(result[1] <= 0) {
            result[1] = Util.randomInt(GameScreen.random, 10);
         }
      } else if(rollHit(dodgeStat) && side == 1) {
         result[0] = 1;
         result[1] = 0;
         target.stateTimer = 10;
      } else {
         if(side == 1) {
            Util.randomInt(GameScreen.random, 3);
         }

         result[0] = 1;
         result[1] = base;
         if(result[1] <= 0) {
            result[1] = Util.randomInt(GameScreen.random, 10);
         }
      }

      return result;
   }

   /**
    * Adds amount to the score row for the unit's index in activeMembers, and creates that row on
    * first use. A unit not in activeMembers gets indexOf -1, so all such units share one row.
    */
   private void recordAction(BattleUnit unit, int amount) {
      int size = this.game.scores.size();
      int index = this.game.activeMembers.indexOf(unit);

      for(int n = 0; n < size; ++n) {
         int[] entry;
         if((entry = (int[])this.game.scores.elementAt(n))[0] == index) {
            entry[1] += amount;
            return;
         }
      }

      int[] entry;
      (entry = new int[2])[0] = index;
      entry[1] = amount;
      this.game.scores.addElement(entry);
   }

   /**
    * Takes a snapshot of the living units on one side and sets each one's facing (1 for monsters, -1
    * for heroes). Returns an empty array when none is alive.
    */
   private BattleUnit[] collectTargets(boolean monsters) {
      BattleUnit[] units;
      if(monsters) {
         Vector vector = new Vector();

         for(int n = 0; n < this.game.monsters.length; ++n) {
            if(this.game.monsters[n] != null && this.game.monsters[n].alive) {
               this.game.monsters[n].subState = 1;
               vector.addElement(this.game.monsters[n]);
            }
         }

         int size;
         units = new BattleUnit[size = vector.size()];

         for(int n = 0; n < size; ++n) {
            units[n] = (BattleUnit)vector.elementAt(n);
         }

         vector.removeAllElements();
         return units;
      }

      Vector vector = new Vector();

      for(int n = 0; n < this.game.heroes.length; ++n) {
         if(this.game.heroes[n] != null && this.game.heroes[n].alive) {
            this.game.heroes[n].subState = -1;
            vector.addElement(this.game.heroes[n]);
         }
      }

      int size;
      units = new BattleUnit[size = vector.size()];

      for(int n = 0; n < size; ++n) {
         units[n] = (BattleUnit)vector.elementAt(n);
      }

      vector.removeAllElements();
      return units;
   }

   /**
    * True when a randomInt(1000) draw is at most chance, so chance is counted per thousand.
    */
   private static boolean rollHit(int chance) {
      return Util.randomInt(GameScreen.random, 1000) <= chance;
   }

   /**
    * Returns the multiplier 2 when a randomInt(1000) draw is below chance, and 0 otherwise.
    * Callers treat any positive value as a critical hit.
    */
   private static int rollCrit(int chance) {
      return Util.randomInt(GameScreen.random, 1000) < chance?2:0;
   }

   /**
    * Marks living units as having acted. Dead and null slots keep whatever flag they had.
    */
   private static void setAllActed(BattleUnit[] units) {
      for(int n = 0; n < units.length; ++n) {
         if(units[n] != null && units[n].alive) {
            units[n].finished = true;
         }
      }

   }

   /**
    * Clears finished only on living units, so a dead unit keeps its flag until it is revived and a
    * later reset reaches it.
    */
   static void resetActed(BattleUnit[] units) {
      for(int n = 0; n < units.length; ++n) {
         if(units[n] != null && units[n].alive) {
            units[n].finished = false;
         }
      }

   }

   /**
    * In a fixed battle the attempt costs the whole turn: every unit in heroes is marked done and
    * the monsters side acts.
    */
   private void tryEscape(boolean force) {
      if(this.game.fixedBattle) {
         this.game.queueMessage("固定战斗中不能逃脱！");
         this.setNextPhase(2);
         setAllActed(this.game.heroes);
         this.runEnemyTurn();
         return;
      }

      // Succeeds when randomInt(100) <= 33. Every unit in unitList is patched first, mp 0 becoming
      // 1 and dead units returning with 1 hp. Then game.reset runs and GameScreen.units, effects
      // and labels are set to null.
      if(Util.randomInt(GameScreen.random, 100) <= 33) {
         for(byte n = 0; n < this.game.unitList.size(); ++n) {
            BattleUnit unit;
            if((unit = (BattleUnit)this.game.unitList.elementAt(n)).mp == 0) {
               unit.mp = 1;
            }

            if(!unit.alive) {
               unit.alive = true;
               unit.hp = 1;
            }
         }

         this.game.reset();
         GameScreen.units = null;
         GameScreen.effects = null;
         GameScreen.labels = null;
         this.game.queueMessage("逃跑成功");
         return;
      }

      // A failed attempt spends the heroes' whole turn: they are all marked done and the monsters
      // side moves. If runEnemyTurn calls setNextPhase again, it finds phase 9 and sets phase 2 at
      // once.
      this.game.queueMessage("逃跑失败!");
      setAllActed(this.game.heroes);
      this.setNextPhase(2);
      this.runEnemyTurn();
   }

   /**
    * Copies hp, attack, agility, dodge and defense into slots 0..4 of a seven-slot array. Slots 5
    * and 6 stay 0, and that is what every critStat read gets.
    */
   private static int[] getStats(BattleUnit unit) {
      int hp = unit.hp;
      int attack = unit.attack;
      int agility = unit.agility;
      int luck = unit.dodge;
      int defense = unit.defense;
      int[] stats;
      (stats = new int[7])[0] = hp;
      stats[1] = attack;
      stats[2] = agility;
      stats[3] = luck;
      stats[4] = defense;
      return stats;
   }

   /**
    * Builds one kind-6 Action for the heroes' side, with one Effect per target computed from the
    * skill's category, and appends it to game.actions for update to play through startAttack. The
    * caster is marked done and faced -1 first, and each target's result is also scored through
    * recordAction.
    */
   private void queueSkill(int skillId, int level, BattleUnit caster, BattleUnit[] targets) {
      int[] stats;
      int attack = (stats = getStats(caster))[1];
      int luck = stats[3];
      int defense = stats[4];
      // stats[5] is always 0, so critStat is 0 for every roll in this method.
      int critStat = stats[5];
      caster.finished = true;
      caster.subState = -1;
      Effect[] effects = new Effect[targets.length];
      Action action = new Action();
      action.kind = 6;
      action.side = -1;
      action.missed = false;
      action.skill = skillId;
      action.tier = level;
      action.actor = caster;
      action.targets = targets;
      new Action();

      for(int n = 0; n < targets.length; ++n) {
         BattleUnit target;
         int[] targetStats = getStats(target = targets[n]);
         int targetAgility = targetStats[2];
         int[] damage = new int[2];
         damage[0] = 1;
         int category = AttackState.getCategory(skillId, this.game);
         Effect effect = new Effect();
         switch(category) {
         case 0:
            BattleUnit.preload(caster.kind);
            BattleUnit.preload(target.kind);
            damage = this.calcDamage(attack, luck, critStat, targetAgility, skillId, level, -1, target);
            // A kind-1 caster with effect 33 deals 1.5 times the damage, and effect 35 cuts it to
            // a tenth. With both, 100 becomes 150 and then 15.
            if(caster.kind == 1 && BattleUnit.hasEffect(caster, 33)) {
               damage[1] = damage[1] * 3 / 2;
            }

            if(BattleUnit.hasEffect(caster, 35)) {
               damage[1] /= 10;
            }

            effect.type = category;
            effect.skillId = skillId;
            effect.value = -1 * damage[1];
            effect.amount = -1 * damage[1];
            if(damage[0] == 0) {
               action.missed = true;
            }
            break;
         case 1:
         case 2:
         case 3:
         case 4:
         case 5:
         case 7:
         case 8:
         case 18:
         case 19:
         case 22:
         case 26:
         case 27:
         case 29:
         case 30:
         case 31:
         case 32:
         case 34:
         case 35: {
            effect.type = category;
            effect.duration = AttackState.getDuration(skillId, this.game);
            // Skill 6 ignores the table duration and lasts level + 1 rounds, keeping its level in
            // the Effect.
            if(skillId == 6) {
               effect.duration = level + 1;
               effect.level = level;
            }

            effect.value = AttackState.getPower(skillId, this.game);
            int chance = AttackState.getChance(skillId, this.game);
            if(Util.randomInt(GameScreen.random, 100) <= chance) {
               effect.hit = true;
            } else {
               effect.hit = false;
            }

            if(effect.hit) {
               BattleUnit.canAct();
            }

            if(skillId == 3 || skillId == 11) {
               effect.level = level;
               effect.skillId = skillId;
            }

            if(damage[0] == 0) {
               action.missed = true;
            }

            // Status damage is rolled only if the status hit and the skill has an attack percent.
            // amount is stored negative, while value keeps the table power.
            if(effect.hit && AttackState.getAttackPercent(skillId, this.game, level) > 0) {
               BattleUnit.preload(caster.kind);
               BattleUnit.preload(target.kind);
               if((damage = this.calcDamage(attack, luck, critStat, targetAgility, skillId, level, -1, target))[0] == 0) {
                  action.missed = true;
               }

               if(caster.kind == 1 && BattleUnit.hasEffect(caster, 33)) {
                  damage[1] = damage[1] * 3 / 2;
               }

               if(BattleUnit.hasEffect(caster, 35)) {
                  damage[1] /= 10;
               }

               damage[1] = -damage[1];
               effect.amount = damage[1];
            }
            break;
         }
         case 6:
         case 36: {
            // Heal is maxHp times the level-1 attack percent, plus a level bonus for skills 1 and
            // 14. maxHp 800 at 20 % gives 160, and skill 1 at level 3 adds 50 for 210.
            damage[1] = target.maxHp * AttackState.getAttackPercent(skillId, this.game, 1) / 100;
            int bonus = 0;
            if(level > 1) {
               switch(skillId) {
               case 1:
                  bonus = 25 * (level - 1);
                  break;
               case 14:
                  bonus = 5 + 25 * (level - 1);
                  break;
               default:
                  break;
               }
            }

            damage[1] += bonus;
            if(caster.kind == 1 && BattleUnit.hasEffect(caster, 33)) {
               damage[1] = damage[1] * 3 / 2;
            }

            if(BattleUnit.hasEffect(caster, 35)) {
               damage[1] /= 10;
            }

            effect.duration = AttackState.getDuration(skillId, this.game);
            effect.level = level;
            effect.skillId = skillId;
            effect.type = category;
            action.side = -1;
            effect.value = damage[1];
            effect.amount = damage[1];
            // Category 36 marks the target alive at queue time, before the action plays.
            if(category == 36) {
               target.alive = true;
            }
            break;
         }
         case 9:
            // Category 9 costs the caster -2 times its maxHp. Every other target is healed to full
            // plus 1 and gets full mp, as a type-6 heal: maxHp 300 and hp 120 give 181.
            if(target == caster) {
               damage[1] = caster.maxHp * -2;
               effect.type = category;
            } else {
               damage[1] = target.maxHp - target.hp + 1;
               targets[n].mp = targets[n].maxMp;
               effect.type = 6;
            }

            action.side = -1;
            effect.value = damage[1];
            effect.amount = damage[1];
            break;
         case 10: {
            int power = AttackState.getAttackPercent(skillId, this.game, level);
            BattleUnit.preload(this.game.playerUnit.kind);
            BattleUnit.preload(target.kind);
            damage = this.calcDamageSimple(attack, luck, critStat, targetAgility, power, -1, target);
            if(caster.kind == 1 && BattleUnit.hasEffect(caster, 33)) {
               damage[1] = damage[1] * 3 / 2;
            }

            if(BattleUnit.hasEffect(caster, 35)) {
               damage[1] /= 10;
            }

            if(damage[0] == 0) {
               action.missed = true;
            }

            if(damage[0] == 0) {
               action.missed = true;
            }

            damage[1] = -damage[1];
            effect.skillId = skillId;
            effect.type = category;
            effect.value = damage[1];
            effect.amount = damage[1];
            break;
         }
         case 11:
            effect.type = category;
            effect.duration = AttackState.getDuration(skillId, this.game);
            effect.value = AttackState.getPower(skillId, this.game);
            effect.hit = Util.randomInt(GameScreen.random, 100) <= AttackState.getChance(skillId, this.game);
            if(effect.hit && AttackState.getAttackPercent(skillId, this.game, level) > 0) {
               damage[0] = 1;
               // Category 11 damage is half the caster's attack, and category 12 uses half the
               // caster's stats[4] in the same way. Both apply only on a hit with an attack
               // percent.
               damage[1] = attack / 2;
               if(damage[0] == 0) {
                  action.missed = true;
               }

               damage[1] = -damage[1];
               effect.amount = damage[1];
            }
            break;
         case 12:
            effect.type = category;
            effect.duration = AttackState.getDuration(skillId, this.game);
            effect.value = AttackState.getPower(skillId, this.game);
            effect.hit = Util.randomInt(GameScreen.random, 100) <= AttackState.getChance(skillId, this.game);
            if(effect.hit && AttackState.getAttackPercent(skillId, this.game, level) > 0) {
               damage[0] = 1;
               damage[1] = defense / 2;
               if(damage[0] == 0) {
                  action.missed = true;
               }

               damage[1] = -damage[1];
               effect.amount = damage[1];
            }
            break;
         case 24:
            // Category 24 takes a fifth of maxHp and returns 35 % of maxMp, capped at maxMp. maxHp
            // 500 and maxMp 200 give -100 hp and +70 mp.
            damage[1] = target.maxHp / 5;
            effect.type = category;
            action.side = -1;
            effect.value = -damage[1];
            effect.amount = -damage[1];
            target.mp += target.maxMp * 35 / 100;
            if(target.mp > target.maxMp) {
               target.mp = target.maxMp;
            }
            break;
         case 25:
            effect.duration = AttackState.getDuration(skillId, this.game);
            effect.type = category;
            action.side = -1;
            effect.value = 0;
            effect.amount = 0;
            break;
         case 28:
            effect.duration = AttackState.getDuration(skillId, this.game);
            effect.type = category;
            action.side = -1;
            effect.value = 0;
            effect.skillId = skillId;
            // Category 28 carries the level's attack percent in both amount and value, with no
            // damage roll.
            effect.amount = AttackState.getAttackPercent(skillId, this.game, level);
            effect.value = effect.amount;
            break;
         default:
            break;
         }

         // scoreFor receives damage[1] with whatever sign this target's branch left it, positive
         // for category 0 and negative after the flips in the damage-status branches.
         this.recordAction(caster, GameScreen.scoreFor(caster, damage[1], target));
         effects[n] = effect;
      }

      action.effects = effects;
      this.game.actions.addElement(action);
   }

   private static void reduceDurability(BattleUnit unit, int cost) {
      unit.mp -= cost;
      if(unit.mp < 0) {
         unit.mp = 0;
      }

   }

   /**
    * Each use of a skill with id below 15 adds one to the counter in targets[index][3]. Every 10
    * uses raise the level in [1] by one, up to 10, and queue a message. Counter 9 with level 3
    * becomes counter 0, level 4. At the cap the level stays 10 with no message, but the counter
    * still resets.
    */
   private void levelUpSkill(BattleUnit unit, int index) {
      if(unit.targets[index][0] >= 15) {
         return;
      }

      unit.targets[index][3]++;
      if(unit.targets[index][3] >= 10) {
         unit.targets[index][3] -= 10;
         ++unit.targets[index][1];
         if(unit.targets[index][1] > 10) {
            unit.targets[index][1] = 10;
            return;
         }

         this.game.queueMessage(BattleUnit.getTemplateName(unit.kind) + "的" + AttackState.getName(unit.targets[index][0], this.game) + "升级");
      }
   }

   /**
    * Uses an all-targets skill. It checks mp against the cost, collects the living units of one
    * side, deducts mp and queues the skill, then levels it. The level-up comes after queueSkill,
    * so it applies from the next cast. One popState leaves the skill list.
    */
   private void useSkillPhase(boolean monsters) {
      int cost;
      if((cost = AttackState.getCost(this.game.playerUnit.targets[this.game.selectedIndex][0], this.game)) <= this.game.playerUnit.mp) {
         this.game.effectUnits = this.collectTargets(monsters);
         reduceDurability(this.game.playerUnit, cost);
         this.queueSkill(this.game.playerUnit.targets[this.game.selectedIndex][0], this.game.playerUnit.targets[this.game.selectedIndex][1], this.game.playerUnit, this.game.effectUnits);
         this.levelUpSkill(this.game.playerUnit, this.game.selectedIndex);
         GameScreen.popState();
         this.setNextPhase(2);
         return;
      }

      GameScreen.popState();
      GameScreen.openMessage("内力不够!", (String)null);
   }

   /**
    * Keys in the skill list; nothing happens when the hero has no skills. Up and down wrap
    * selectedIndex and clear the description lines, while left and right move MainMenu.scrollIndex
    * and need textLines to be set. Fire routes by target mode: 0 picks one monster, 1 hits every
    * monster, 2 picks one hero and 3 covers every hero.
    */
   final void handleSkillInput(int key) {
      int skillCount;
      if((skillCount = this.game.playerUnit.effectCount) <= 0) {
         return;
      }

      switch(key) {
      case -7:
         if(this.game.currentEvent != null) {
            return;
         }

         MainMenu.textLines = null;
         GameScreen.popState();
         return;
      case -6:
      case -5:
      case 53: {
         int targetMode = AttackState.getTargetMode(this.game.playerUnit.targets[this.game.selectedIndex][0], this.game);
         GameScreen.menuVisible = false;
         switch(targetMode) {
         case 0:
            this.selectTarget(1, true);
            return;
         case 1:
            this.useSkillPhase(true);
            return;
         case 2:
            this.selectTarget(1, false);
            return;
         case 3:
            this.useSkillPhase(false);
            return;
         default:
            return;
         }
      }
      case -4:
      case 54:
         if(++MainMenu.scrollIndex >= MainMenu.textLines.length) {
            MainMenu.scrollIndex = 0;
         }
         break;
      case -3:
      case 52:
         if(--MainMenu.scrollIndex < 0) {
            MainMenu.scrollIndex = MainMenu.textLines.length - 1;
         }
         break;
      case -2:
      case 56:
         this.game.scrollPos = 0;
         ++this.game.selectedIndex;
         MainMenu.textLines = null;
         if(this.game.selectedIndex >= skillCount) {
            this.game.selectedIndex = 0;
         }
         break;
      case -1:
      case 50:
         this.game.scrollPos = 0;
         --this.game.selectedIndex;
         MainMenu.textLines = null;
         if(this.game.selectedIndex < 0) {
            this.game.selectedIndex = skillCount - 1;
         }
         break;
      default:
         break;
      }
   }

   /**
    * True when no slot holds a living, unfinished, actionable unit, so an array of only null or
    * dead units counts as done. runEnemyTurn calls it for both sides.
    */
   private boolean allEnemiesActed(BattleUnit[] units) {
      for(int n = 0; n < units.length; ++n) {
         if(units[n] != null && units[n].alive && !units[n].finished && isActionable(units[n])) {
            return false;
         }
      }

      return true;
   }

   /**
    * Returns the first living unit, or units[0] when none is alive, which may be null or dead. The
    * callers in update check both before going on.
    */
   private static BattleUnit firstAlive(BattleUnit[] units) {
      int index = 0;

      for(int n = 0; n < units.length; ++n) {
         if(units[n] != null && units[n].alive) {
            index = n;
            break;
         }
      }

      return units[index];
   }

   /**
    * Applies one round of an effect. Types 5, 27 and 29 take maxHp / 10 * value / 10, type 6 heals
    * by value, 11 and 12 apply amount, and 34 restores a tenth of maxMp. Each hp change also
    * pushes a DamageText for drawFloatingTexts. Type 5 with maxHp 500 and value 8 takes 40.
    */
   private void applyEffect(BattleUnit unit, Effect effect) {
      switch(effect.type) {
      case 5: {
         int change = -1 * (unit.maxHp / 10 * effect.value / 10);
         DamageText text;
         (text = new DamageText()).amount = change;
         unit.effects.addElement(text);
         BattleUnit.addHp(unit, change);
         break;
      }
      case 6: {
         int change = effect.value;
         DamageText text;
         (text = new DamageText()).amount = change;
         unit.effects.addElement(text);
         BattleUnit.addHp(unit, change);
         break;
      }
      case 11:
      case 12: {
         int change = effect.amount;
         DamageText text;
         (text = new DamageText()).amount = change;
         unit.effects.addElement(text);
         BattleUnit.addHp(unit, change);
         break;
      }
      case 27:
      case 29: {
         int change = -1 * (unit.maxHp / 10 * effect.value / 10);
         // Skill 3 at level 2 takes 180 more, and skill 11 at level 2 takes 100 more, the same
         // bonuses calcDamage adds.
         if(effect.level > 0) {
            switch(effect.skillId) {
            case 3:
               change -= 20 + 80 * effect.level;
               break;
            case 11:
               change -= 50 * effect.level;
               break;
            default:
               break;
            }
         }

         DamageText text;
         (text = new DamageText()).amount = change;
         unit.effects.addElement(text);
         BattleUnit.addHp(unit, change);
         break;
      }
      case 34:
         unit.mp += unit.maxMp / 10;
         if(unit.mp > unit.maxMp) {
            unit.mp = unit.maxMp;
         }
         break;
      default:
         break;
      }

      // The victory check runs after every effect, including effects that changed nothing this
      // round.
      if(!this.game.hasActiveUnit(false)) {
         this.game.settleVictory();
      }

   }

   /**
    * Lists activeMembers in a box 80 px tall: visible rows = 80 / font height, and once
    * selectedIndex reaches that count the window scrolls to keep it on the last row. Line height
    * 16 gives 5 rows, and selectedIndex 7 shows rows 3..7. Members that can't act are drawn in a
    * dimmer colour, and an empty list shows one placeholder.
    */
   final void paintItemList(Graphics g) {
      int oldColor = g.getColor();
      g.setColor(255, 255, 255);
      int size = this.game.activeMembers.size();
      int boxWidth = this.canvas.getWidth() - 20;
      int boxX = (this.canvas.getWidth() - boxWidth) / 2;
      int boxY = (this.canvas.getHeight() - 80) / 2;
      GameScreen.drawScrollFrame(g, boxX, boxY - 8, boxWidth, 90);
      if(size > 0) {
         int lineHeight = GameCanvas.font.getHeight();
         int visible = 80 / lineHeight;
         int first;
         int last;
         if(this.game.selectedIndex < visible) {
            first = 0;
            last = visible + 0 < size?visible + 0:size;
         } else {
            last = (first = this.game.selectedIndex - (visible - 1)) + visible < size?first + visible:size;
         }

         int y = boxY + 3;

         for(int n = first; n < last; ++n) {
            BattleUnit unit = (BattleUnit)this.game.activeMembers.elementAt(n);
            if(this.game.selectedIndex == n) {
               g.drawImage(GameScreen.cursorImage, boxX + GameScreen.frame / 6 % 2 * 3, y + (lineHeight - GameScreen.cursorImage.getHeight()) / 2, 0);
            }

            String label = this.game.describeUnit(unit, true) + " LV:" + unit.turn;
            if(isActionable(unit)) {
               g.setColor(255, 255, 255);
               GameScreen.drawOutlinedText(g, label, boxX + 18, y, 0xffffff, 0x150234);
            } else {
               g.setColor(200, 200, 200);
               GameScreen.drawOutlinedText(g, label, boxX + 18, y, 0xc8c8c8, 0x150234);
            }

            y += lineHeight;
         }

         // The up arrow shows when rows are hidden above and the down arrow when rows remain
         // below; both bob 0 or 2 px.
         if(first > 0) {
            Util.drawAnimFrame(GameScreen.canvas, g, GameScreen.scrollImage, this.canvas.getWidth() - 14 >> 1, boxY - 6 - (GameScreen.frame / 6 % 2 << 1), 14, 8, 0);
         }

         if(last < size) {
            Util.drawAnimFrame(GameScreen.canvas, g, GameScreen.scrollImage, this.canvas.getWidth() - 14 >> 1, boxY + 80 - (GameScreen.frame / 6 % 2 << 1), 14, 8, 1);
         }
      } else {
         String none = "无";
         g.drawString(none, boxX + (boxWidth - GameCanvas.font.stringWidth(none) >> 1), boxY + 20, 0);
      }

      g.setColor(oldColor);
      GameScreen.drawCorners(g, true, true);
   }
}
