/*
 * Saves the game to a MIDP record store and reads it back as a sequence of length-prefixed byte
 * blocks. save collects blocks in records in a fixed order: game info, active tasks, branch tasks,
 * one count-plus-elements group for each entry of GameScreen.itemLists, then the unitList and
 * bagList monsters. It then joins them, each as an int length followed by its bytes, into a single
 * record in the store named from GameCanvas.appId, "Game" and the slot number. Each load method
 * takes one group from reader, so the loads must run in that same order on a stream at the start
 * of that record. Each parse routine must also read fields in exactly the order its write
 * counterpart wrote them. While active is set, each step repaints the host canvas, and save also
 * rewrites a score record of per-rank monster counts and the slot-name record.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.rms.RecordStore;

public final class GameSaver {
   int mode = 0;
   GameScreen gameData;
   GameCanvas host;
   ByteArrayInputStream input = null;
   /**
    * Shared source for every load method: each call takes one int length and then that many bytes,
    * so the stream position carries over from one load call to the next.
    */
   DataInputStream reader = null;
   /**
    * Byte blocks collected during save; it stays null until save creates it, so the private write
    * helpers work only when called from within save.
    */
   private Vector records = null;
   /**
    * When false, repaintStep and finishProgress do nothing; save sets it from its argument.
    */
   boolean active = false;
   /**
    * Advanced by 2 on each active repaintStep; finishProgress drives it to at least 135 and then
    * resets it to 0.
    */
   private short progress = 0;

   /**
    * Reads the first block and restores fields in exactly the order writeGameInfo wrote them; any
    * exception, including a block that ends early, is printed and leaves the remaining fields at
    * the values they held before.
    */
   final void loadGameInfo() {
      try {
         // The length comes first; the bytes are then parsed from a separate stream, so an error
         // while parsing fields does not change where reader stands for the next load call.
         byte[] data = new byte[this.reader.readInt()];
         this.reader.read(data);
         ByteArrayInputStream in = new ByteArrayInputStream(data);
         DataInputStream stream = new DataInputStream(in);
         // The array is sized from WorldMap.points.length, not from the save. A save written
         // with a different openPoints length shifts every field after it.
         GameScreen.openPoints = new boolean[WorldMap.points.length];

         for(int i = 0; i < GameScreen.openPoints.length; ++i) {
            GameScreen.openPoints[i] = stream.readBoolean();
         }

         GameScreen.slotIndices[0] = stream.readInt();
         GameScreen.slotIndices[1] = stream.readInt();
         GameScreen.slotIndices[2] = stream.readInt();
         GameScreen.slotIndices[3] = stream.readInt();
         GameScreen.slotIndices[4] = stream.readInt();
         GameScreen.frameCounter = stream.readInt();
         this.gameData.active2 = stream.readBoolean();
         GameScreen.reputationSpent = stream.readInt();
         // battleType is read here and again further down; the later read replaces this one, and
         // both positions were written from the same field.
         this.gameData.battleType = stream.readInt();
         this.gameData.selectedIndex2 = stream.readByte();
         this.gameData.hasPassed = stream.readBoolean();
         this.gameData.pageIndex = stream.readInt();
         GameScreen.dropMultiplier = stream.readInt();
         GameScreen.frameCount = stream.readInt();
         GameScreen.animSpeed = stream.readInt();
         GameScreen.scale = stream.readInt();
         GameScreen.gold = stream.readLong();
         this.gameData.exp = stream.readInt();
         GameScreen.reputation = stream.readInt();
         this.gameData.changed = stream.readBoolean();
         this.gameData.finished2 = stream.readBoolean();
         GameScreen.hintKey = stream.readInt();
         this.gameData.tileA = stream.readInt();
         this.gameData.bonusLevel = stream.readInt();
         this.gameData.fieldCoords = new int[4];

         for(byte i = 0; i < this.gameData.fieldCoords.length; ++i) {
            this.gameData.fieldCoords[i] = stream.readInt();
         }

         RewardMenu.sendIndex = stream.readInt();
         GameScreen.soundOn = stream.readBoolean();
         GameScreen.paused = stream.readBoolean();
         this.gameData.mapId = stream.readInt();
         // writeGameInfo stores GameScreen.itemLists.length at this position, so mode receives the
         // number of item-list groups that save wrote after the two task groups.
         this.mode = stream.readInt();
         this.gameData.pointIndex = stream.readInt();
         this.gameData.cursorX = stream.readInt();
         this.gameData.cursorY = stream.readInt();
         this.gameData.player.facing = stream.readInt();
         // Followers are stored only as their type; each one is rebuilt with spawnWalker at the
         // restored cursor and facing. For example, a count of 2 with types 3 and 5 makes two
         // spawnWalker calls, both at (cursorX, cursorY).
         int size = stream.readInt();

         int type;
         for(int i = 0; i < size; ++i) {
            type = stream.readInt();
            this.gameData.spawnWalker(type, this.gameData.cursorX, this.gameData.cursorY, this.gameData.player.facing, 0);
         }

         size = stream.readInt();

         // itemQueue, effectList and entries are appended to and not cleared here, so entries
         // already present stay in front of the loaded ones.
         for(int i = 0; i < size; ++i) {
            String entry = stream.readUTF();
            this.gameData.itemQueue.addElement(entry);
         }

         for(int i = 0; i < this.gameData.flags.length; ++i) {
            this.gameData.flags[i] = stream.readInt();
         }

         this.gameData.nameB = stream.readUTF();
         this.gameData.battleType = stream.readInt();
         this.gameData.footerText = stream.readUTF();
         size = stream.readInt();

         int index;
         for(int i = 0; i < size; ++i) {
            String text = stream.readUTF();
            this.gameData.effectList.addElement(text);
         }

         type = stream.readInt();

         // each entry is "<id>*<text>"
         for(int i = 0; i < type; ++i) {
            String slotInfo = stream.readUTF();
            this.gameData.entries.addElement(slotInfo);
            // The split is at the first '*': "12*abc" gives id 12 and text "abc". With no '*',
            // indexOf returns -1 and substring throws; the method-level catch then stops the rest
            // of the block, and the entry has already been added to entries.
            index = slotInfo.indexOf("*", 0);
            String a1 = slotInfo.substring(0, index);
            String a2 = slotInfo.substring(index + 1, slotInfo.length());
            GameScreen.loadSlotRanges(Integer.parseInt(a1), a2);
         }

         for(type = 0; type < GameScreen.achievementUnlocked.length; ++type) {
            GameScreen.achievementUnlocked[type] = stream.readBoolean();
         }

         this.gameData.bannerText = stream.readUTF();
         this.gameData.logText = stream.readUTF();
         in.close();
         stream.close();
      } catch (Exception e) {
         System.out.println(e.toString() + "gameinfo");
      }

   }

   /**
    * Reads a count block, then that many monster blocks from reader, matching writeMonsters. On an
    * exception it returns the units parsed so far, and a block that parseMonster fails on is added
    * as null.
    */
   final Vector loadMonsters() {
      Vector monsters = new Vector();

      try {
         byte[] data = new byte[this.reader.readInt()];
         this.reader.read(data);
         ByteArrayInputStream in = new ByteArrayInputStream(data);
         DataInputStream stream = new DataInputStream(in);
         // The count block holds only this int; the monster blocks follow it in reader as separate
         // length-prefixed blocks.
         int size = stream.readInt();
         in.close();
         stream.close();

         for(int i = 0; i < size; ++i) {
            byte[] monsterData = new byte[this.reader.readInt()];
            this.reader.read(monsterData);
            BattleUnit unit = this.parseMonster(monsterData);
            monsters.addElement(unit);
         }

         return monsters;
      } catch (Exception e) {
         System.out.println(e.toString() + "monstervec");
         return monsters;
      }
   }

   /**
    * Rebuilds one BattleUnit from a block written by writeMonster, reading the fields in the same
    * order.
    */
   private BattleUnit parseMonster(byte[] data) {
      try {
         ByteArrayInputStream in = new ByteArrayInputStream(data);
         DataInputStream stream = new DataInputStream(in);
         BattleUnit unit = new BattleUnit(this.gameData, 5);
         unit.label = stream.readUTF();
         unit.flagValue = stream.readBoolean();
         unit.turn = stream.readInt();
         // paused is a static on BattleUnit, so every monster block sets it and the last one
         // loaded decides its value.
         BattleUnit.paused = stream.readBoolean();
         unit.kind = stream.readInt();
         // initSkillSlots runs once kind is known and before the skill loop below, which iterates
         // over unit.skills.length. That length must equal the one the unit had when it was saved,
         // or every later field shifts.
         BattleUnit.initSkillSlots(unit);
         unit.hp = stream.readInt();
         unit.baseHp = stream.readInt();
         unit.maxHp = stream.readInt();
         unit.attack = stream.readInt();
         unit.baseAttack = stream.readInt();
         unit.defense = stream.readInt();
         unit.baseDefense = stream.readInt();
         unit.agility = stream.readInt();
         unit.baseAgility = stream.readInt();
         unit.dodge = stream.readInt();
         unit.baseDodge = stream.readInt();
         unit.mp = stream.readInt();
         unit.maxMp = stream.readInt();
         unit.baseMp = stream.readInt();
         unit.expGain = stream.readInt();
         unit.expNeeded = stream.readInt();
         unit.alive = stream.readBoolean();
         unit.pad1 = stream.readInt();
         unit.effectCount = stream.readInt();
         unit.effectCountMax = stream.readInt();
         // targets is always read as 30 rows of 4 ints, matching the fixed 30 by 4 loop in
         // writeMonster, which is 480 bytes.
         int[][] ids = new int[30][4];

         int i;
         for(i = 0; i < 30; ++i) {
            for(int j = 0; j < 4; ++j) {
               ids[i][j] = stream.readInt();
            }
         }

         unit.targets = ids;
         // Exactly two flags are read, while writeMonster writes unit.flags.length of them; the
         // layouts agree only while that array has length 2.
         boolean[] flags = new boolean[2];

         for(i = 0; i < flags.length; ++i) {
            flags[i] = stream.readBoolean();
         }

         unit.flags = flags;

         for(i = 0; i < unit.skills.length; ++i) {
            int itemType = stream.readInt();
            // -1 marks an empty slot, which keeps whatever initSkillSlots put there; writeMonster
            // writes 1 for a filled slot, and any value other than -1 is read as filled.
            if(itemType != -1) {
               int effectType = stream.readInt();
               int grade = stream.readInt();
               int childCount = stream.readInt();
               // A skill entry carries no durability, so this item keeps its constructor value;
               // its children are rebuilt from their effect types through createItem.
               Weapon item = new Weapon(this.gameData, effectType, grade);

               for(int j = 0; j < childCount; ++j) {
                  int childType = stream.readInt();
                  Weapon child = this.gameData.createItem(childType);
                  item.children.addElement(child);
               }

               unit.skills[i] = item;
            }
         }

         in.close();
         stream.close();
         return unit;
      } catch (Exception e) {
         System.out.println(e.toString() + "monster");
         return null;
      }
   }

   /**
    * Reverses writeItem: effect type, grade, max durability, child count and the child effect
    * types. children is replaced with a new Vector before it is filled, so anything the
    * constructor put there is dropped, and grade is assigned again after construction.
    */
   private Weapon parseItem(byte[] data) {
      try {
         ByteArrayInputStream in = new ByteArrayInputStream(data);
         DataInputStream stream = new DataInputStream(in);
         int effectType = stream.readInt();
         int grade = stream.readInt();
         int maxDurability = stream.readInt();
         int childCount = stream.readInt();
         Weapon item = new Weapon(this.gameData, effectType, grade);
         item.children = new Vector();

         for(int i = 0; i < childCount; ++i) {
            int childType = stream.readInt();
            Weapon child = this.gameData.createItem(childType);
            item.children.addElement(child);
         }

         item.grade = grade;
         item.maxDurability = maxDurability;
         in.close();
         stream.close();
         return item;
      } catch (Exception e) {
         System.out.println(e.toString() + "item");
         return null;
      }
   }

   /**
    * Same layout as loadMonsters: a count block, then one block per item, with parse failures
    * added as null. It reads one item-list group per call.
    */
   final Vector loadItems() {
      Vector items = new Vector();

      try {
         byte[] data = new byte[this.reader.readInt()];
         this.reader.read(data);
         ByteArrayInputStream in = new ByteArrayInputStream(data);
         DataInputStream stream = new DataInputStream(in);
         int size = stream.readInt();
         in.close();
         stream.close();

         for(int i = 0; i < size; ++i) {
            byte[] itemData = new byte[this.reader.readInt()];
            this.reader.read(itemData);
            Weapon item = this.parseItem(itemData);
            items.addElement(item);
         }

         return items;
      } catch (Exception e) {
         System.out.println(e.toString() + "itemvec");
         return items;
      }
   }

   /**
    * isActive picks the vector that receives the tasks. It must match the order save wrote them
    * in: active tasks first, then branch tasks. Tasks are appended, not replacing existing ones.
    */
   final void loadTasks(boolean isActive) {
      try {
         byte[] data = new byte[this.reader.readInt()];
         this.reader.read(data);
         ByteArrayInputStream in = new ByteArrayInputStream(data);
         DataInputStream stream = new DataInputStream(in);
         int size = stream.readInt();
         in.close();
         stream.close();

         for(int i = 0; i < size; ++i) {
            byte[] taskData = new byte[this.reader.readInt()];
            this.reader.read(taskData);
            Task task = this.parseTask(taskData);
            if(isActive) {
               this.gameData.activeTasks.addElement(task);
            } else {
               this.gameData.branchTasks.addElement(task);
            }
         }
      } catch (Exception e) {
         System.out.println(e.toString() + "taskvec");
      }

   }

   /**
    * Reads the type id, then the accepted and completed flags written by writeTasks; the flags are
    * assigned after construction and replace whatever Task's constructor set.
    */
   private Task parseTask(byte[] data) {
      try {
         ByteArrayInputStream in = new ByteArrayInputStream(data);
         DataInputStream stream = new DataInputStream(in);
         int type = stream.readInt();
         boolean flag1 = stream.readBoolean();
         boolean flag2 = stream.readBoolean();
         Task task = new Task(this.gameData, type);
         task.accepted = flag1;
         task.completed = flag2;
         in.close();
         stream.close();
         return task;
      } catch (Exception e) {
         System.out.println(e.toString() + "task");
         return null;
      }
   }

   public GameSaver(GameScreen gameData, GameCanvas host) {
      this.gameData = gameData;
      this.host = host;
   }

   /**
    * Children are stored only as their effect type. On load they are recreated through
    * createItem from that type.
    */
   private void writeItem(Weapon item) {
      try {
         ByteArrayOutputStream out = new ByteArrayOutputStream();
         DataOutputStream stream = new DataOutputStream(out);
         stream.writeInt(item.effectType);
         stream.writeInt(item.grade);
         stream.writeInt(item.maxDurability);
         int childCount = item.children.size();
         stream.writeInt(childCount);

         for(int i = 0; i < childCount; ++i) {
            Weapon child = (Weapon)item.children.elementAt(i);
            stream.writeInt(child.effectType);
         }

         stream.flush();
         byte[] data = out.toByteArray();
         out.close();
         stream.close();
         // The block is added after the count block that writeItems wrote, one block per item.
         this.records.addElement(data);
      } catch (Exception e) {
         System.out.println(e.toString());
      }

   }

   /**
    * Writes the count as its own block, then one block per unit through writeMonster. A null
    * vector is written as count 0, so loadMonsters reads an empty list and finds no unit blocks.
    */
   private void writeMonsters(Vector monsters) {
      try {
         ByteArrayOutputStream out = new ByteArrayOutputStream();
         DataOutputStream stream = new DataOutputStream(out);
         if(monsters == null) {
            stream.writeInt(0);
            byte[] data = out.toByteArray();
            this.records.addElement(data);
            out.close();
            stream.close();
            return;
         }

         int size = monsters.size();
         stream.writeInt(size);
         byte[] data = out.toByteArray();
         this.records.addElement(data);
         out.close();
         stream.close();

         for(int i = 0; i < size; ++i) {
            BattleUnit unit = (BattleUnit)monsters.elementAt(i);
            this.writeMonster(unit);
         }
      } catch (Exception e) {
         System.out.println(e.toString());
      }

   }

   /**
    * Writes one unit in the field order parseMonster reads. It also adds the unit to the host's
    * per-rank tallies, which save later writes to the score record.
    */
   private void writeMonster(BattleUnit unit) {
      try {
         ByteArrayOutputStream out = new ByteArrayOutputStream();
         DataOutputStream stream = new DataOutputStream(out);
         stream.writeUTF(unit.label);
         stream.writeBoolean(unit.flagValue);
         stream.writeInt(unit.turn);
         BattleUnit temp = unit;
         GameSaver saver = this;
         int kind;
         // tally saved monsters per rank for the score record
         switch(kind = BattleUnit.getRank(temp.kind, saver.gameData)) {
         // Only ranks 0 to 3 have counters; a unit with any other rank is still saved but not
         // counted.
         case 0:
            ++saver.host.rank0Count;
            break;
         case 1:
            ++saver.host.rank1Count;
            break;
         case 2:
            ++saver.host.rank2Count;
            break;
         case 3:
            ++saver.host.rank3Count;
         }

         stream.writeBoolean(BattleUnit.paused);
         stream.writeInt(unit.kind);
         stream.writeInt(unit.hp);
         stream.writeInt(unit.baseHp);
         stream.writeInt(unit.maxHp);
         stream.writeInt(unit.attack);
         stream.writeInt(unit.baseAttack);
         stream.writeInt(unit.defense);
         stream.writeInt(unit.baseDefense);
         stream.writeInt(unit.agility);
         stream.writeInt(unit.baseAgility);
         stream.writeInt(unit.dodge);
         stream.writeInt(unit.baseDodge);
         stream.writeInt(unit.mp);
         stream.writeInt(unit.maxMp);
         stream.writeInt(unit.baseMp);
         stream.writeInt(unit.expGain);
         stream.writeInt(unit.expNeeded);
         stream.writeBoolean(unit.alive);
         stream.writeInt(unit.pad1);
         stream.writeInt(unit.effectCount);
         stream.writeInt(unit.effectCountMax);

         int i;
         int j;
         for(i = 0; i < 30; ++i) {
            for(j = 0; j < 4; ++j) {
               stream.writeInt(unit.targets[i][j]);
            }
         }

         for(i = 0; i < unit.flags.length; ++i) {
            stream.writeBoolean(unit.flags[i]);
         }

         // Each skill slot starts with a marker. A filled slot writes 1, then its effect type,
         // grade, child count and the child effect types; an empty slot writes -1 alone.
         for(i = 0; i < unit.skills.length; ++i) {
            if(unit.skills[i] != null) {
               stream.writeInt(1);
               stream.writeInt(unit.skills[i].effectType);
               stream.writeInt(unit.skills[i].grade);
               j = unit.skills[i].children.size();
               stream.writeInt(j);

               for(int k = 0; k < j; ++k) {
                  Weapon child = (Weapon)unit.skills[i].children.elementAt(k);
                  stream.writeInt(child.effectType);
               }
            } else {
               stream.writeInt(-1);
            }
         }

         stream.flush();
         byte[] data = out.toByteArray();
         out.close();
         stream.close();
         this.records.addElement(data);
      } catch (Exception e) {
         System.out.println(e.toString());
      }

   }

   /**
    * Same layout as writeMonsters, called once for each GameScreen.itemLists entry and read back
    * by loadItems.
    */
   private void writeItems(Vector items) {
      try {
         ByteArrayOutputStream out = new ByteArrayOutputStream();
         DataOutputStream stream = new DataOutputStream(out);
         if(items == null) {
            stream.writeInt(0);
            byte[] data = out.toByteArray();
            this.records.addElement(data);
            out.close();
            stream.close();
            return;
         }

         int size = items.size();
         stream.writeInt(size);
         byte[] data = out.toByteArray();
         this.records.addElement(data);
         out.close();
         stream.close();

         for(int i = 0; i < size; ++i) {
            Weapon item = (Weapon)items.elementAt(i);
            this.writeItem(item);
         }
      } catch (Exception e) {
         System.out.println(e.toString());
      }

   }

   /**
    * Requests a repaint of the host and waits for it with serviceRepaints, so each save step is
    * drawn before the next one runs.
    */
   final void repaintStep() {
      if(this.active) {
         ((Canvas)this.host).repaint();
         ((Canvas)this.host).serviceRepaints();
         this.progress += 2;
      }
   }

   /**
    * The active guard is needed: repaintStep only advances progress when active is set, so without
    * the guard this loop would never end. For example, if save left progress at 40, 48 more steps
    * take it to 136, and then it is reset to 0 for the next save.
    */
   private void finishProgress() {
      if(this.active) {
         while(this.progress < 135) {
            this.repaintStep();
         }

         this.progress = 0;
      }
   }

   /**
    * isActive true saves to the slot in GameScreen.saveSlot and shows the loading display. false
    * autosaves to slot 2 without it.
    */
   final void save(boolean isActive) {
      // active must be set before the first repaintStep below, because it decides whether those
      // steps draw.
      this.active = isActive;
      // Only saves when allActorsB is null or empty and enemyUnit is null.
      if(this.gameData != null && (this.gameData.allActorsB == null || this.gameData.allActorsB.size() <= 0) && this.gameData.enemyUnit == null) {
         try {
            // state is read before enterLoading runs and set back at the end, so any change made
            // by the loading display or the repaints is undone once saving completes.
            int prevState = GameScreen.state;
            // The tallies are zeroed here because writeMonster only increments them; without this,
            // each save would add onto the counts from the one before.
            this.host.rank0Count = 0;
            this.host.rank1Count = 0;
            this.host.rank2Count = 0;
            this.host.rank3Count = 0;
            if(isActive) {
               GameScreen.enterLoading(false);
            } else {
               GameScreen.saveSlot = 2;
               GameScreen.saveNames[2] = "自动存档:&#" + this.gameData.caption + "/&  " + GameScreen.getDate() + "  " + GameScreen.getTime();
            }

            // Deleting first means the reopened store starts empty, and the addRecord below leaves
            // exactly one record for this slot.
            RecordStore.deleteRecordStore(GameCanvas.appId + "Game" + GameScreen.saveSlot);
            RecordStore store = RecordStore.openRecordStore(GameCanvas.appId + "Game" + GameScreen.saveSlot, true);
            this.repaintStep();
            // records must exist before the write helpers run. The order of blocks from here on is
            // the order the load methods must follow.
            this.records = new Vector();
            this.writeGameInfo();
            this.repaintStep();
            this.writeTasks(true);
            this.repaintStep();
            this.writeTasks(false);
            this.repaintStep();

            // A group is written for every list, including null ones, so the number of groups
            // always equals the itemLists.length stored in game info.
            for(int itemType = 0; itemType < GameScreen.itemLists.length; ++itemType) {
               this.writeItems(GameScreen.itemLists[itemType]);
            }

            this.repaintStep();
            // unitList and then bagList each become a separate group, so two loadMonsters calls
            // are needed, in this order.
            this.writeMonsters(this.gameData.unitList);
            this.writeMonsters(this.gameData.bagList);
            int recordCount = this.records.size();
            this.repaintStep();
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            DataOutputStream stream = new DataOutputStream(out);

            int i;
            byte[] record;
            // every block is stored length-prefixed in a single record
            for(i = 0; i < recordCount; ++i) {
               record = (byte[])this.records.elementAt(i);
               stream.writeInt(record.length);
               stream.write(record);
               this.repaintStep();
            }

            // The blocks are no longer needed once they have been copied into out.
            this.records.removeAllElements();
            this.repaintStep();
            record = out.toByteArray();
            store.addRecord(record, 0, record.length);
            stream.close();
            out.close();
            this.repaintStep();
            store.closeRecordStore();

            try {
               try {
                  // A missing score store throws here; the empty catch lets the new score record
                  // still be written.
                  RecordStore.deleteRecordStore("score" + GameCanvas.appId);
               } catch (Exception e) {
               }
               record = null;
               RecordStore scoreStore = RecordStore.openRecordStore("score" + GameCanvas.appId, true);
               out = new ByteArrayOutputStream();
               stream = new DataOutputStream(out);
               // DataOutputStream.write(int) stores only the low 8 bits, so each count takes one
               // byte and a tally of 300 would read back as 44.
               stream.write(this.host.rank0Count);
               stream.write(this.host.rank1Count);
               stream.write(this.host.rank2Count);
               stream.write(this.host.rank3Count);
               record = out.toByteArray();
               scoreStore.addRecord(record, 0, record.length);
               stream.close();
               out.close();
               scoreStore.closeRecordStore();
            } catch (Exception e) {
               System.out.println(e.toString());
            }

            // Slot names are rewritten on every save, which is what stores the autosave name set
            // above for slot 2.
            saveSlotNames();
            this.finishProgress();
            GameScreen.state = prevState;
         } catch (Exception e) {
            System.out.println(e.toString());
         }

      }
   }

   /**
    * Replaces the store named appId + "save" with one record that holds each entry of
    * GameScreen.saveNames as a UTF string, in index order.
    */
   private static void saveSlotNames() {
      try {
         RecordStore.deleteRecordStore(GameCanvas.appId + "save");
         RecordStore scoreStore = null;
         scoreStore = RecordStore.openRecordStore(GameCanvas.appId + "save", true);
         ByteArrayOutputStream out = new ByteArrayOutputStream();
         DataOutputStream stream = new DataOutputStream(out);

         for(byte i = 0; i < GameScreen.saveNames.length; ++i) {
            stream.writeUTF(GameScreen.saveNames[i]);
         }

         byte[] record = out.toByteArray();
         scoreStore.addRecord(record, 0, record.length);
         stream.close();
         out.close();
         scoreStore.closeRecordStore();
      } catch (Exception e) {
         System.out.println(e.toString());
      }

   }

   /**
    * Same layout as writeMonsters: a count block, then one block per task with its type id,
    * accepted and completed. A null list is written as count 0.
    */
   private void writeTasks(boolean isActive) {
      try {
         Vector taskList;
         if(isActive) {
            taskList = this.gameData.activeTasks;
         } else {
            taskList = this.gameData.branchTasks;
         }

         ByteArrayOutputStream out = new ByteArrayOutputStream();
         DataOutputStream stream = new DataOutputStream(out);
         if(taskList == null) {
            stream.writeInt(0);
            byte[] data = out.toByteArray();
            this.records.addElement(data);
            out.close();
            stream.close();
            return;
         }

         int size = taskList.size();
         stream.writeInt(size);
         byte[] data = out.toByteArray();
         this.records.addElement(data);
         out.close();
         stream.close();

         for(int i = 0; i < size; ++i) {
            Task task = (Task)taskList.elementAt(i);
            GameSaver saver = this;

            try {
               ByteArrayOutputStream taskOut = new ByteArrayOutputStream();
               DataOutputStream taskStream = new DataOutputStream(taskOut);
               taskStream.writeInt(task.typeId);
               taskStream.writeBoolean(task.accepted);
               taskStream.writeBoolean(task.completed);
               taskStream.flush();
               byte[] taskData = taskOut.toByteArray();
               taskOut.close();
               taskStream.close();
               // Each task is its own block, so loadTasks can read it back by its length prefix.
               saver.records.addElement(taskData);
            } catch (Exception e) {
               System.out.println(e.toString());
            }
         }
      } catch (Exception e) {
         System.out.println(e.toString());
      }

   }

   /**
    * Writes all game-state fields into one block. The write order is the save format, so any
    * change here needs the same change in loadGameInfo.
    */
   private void writeGameInfo() {
      try {
         ByteArrayOutputStream out = new ByteArrayOutputStream();
         DataOutputStream stream = new DataOutputStream(out);

         for(int i = 0; i < GameScreen.openPoints.length; ++i) {
            stream.writeBoolean(GameScreen.openPoints[i]);
         }

         stream.writeInt(GameScreen.slotIndices[0]);
         stream.writeInt(GameScreen.slotIndices[1]);
         stream.writeInt(GameScreen.slotIndices[2]);
         stream.writeInt(GameScreen.slotIndices[3]);
         stream.writeInt(GameScreen.slotIndices[4]);
         stream.writeInt(GameScreen.frameCounter);
         stream.writeBoolean(this.gameData.active2);
         stream.writeInt(GameScreen.reputationSpent);
         stream.writeInt(this.gameData.battleType);
         stream.writeByte(this.gameData.selectedIndex2);
         stream.writeBoolean(this.gameData.hasPassed);
         stream.writeInt(this.gameData.pageIndex);
         stream.writeInt(GameScreen.dropMultiplier);
         stream.writeInt(GameScreen.frameCount);
         stream.writeInt(GameScreen.animSpeed);
         stream.writeInt(GameScreen.scale);
         stream.writeLong(GameScreen.gold);
         stream.writeInt(this.gameData.exp);
         stream.writeInt(GameScreen.reputation);
         stream.writeBoolean(this.gameData.changed);
         stream.writeBoolean(this.gameData.finished2);
         stream.writeInt(GameScreen.hintKey);
         stream.writeInt(this.gameData.tileA);
         stream.writeInt(this.gameData.bonusLevel);

         for(int i = 0; i < this.gameData.fieldCoords.length; ++i) {
            stream.writeInt(this.gameData.fieldCoords[i]);
         }

         stream.writeInt(RewardMenu.sendIndex);
         stream.writeBoolean(GameScreen.soundOn);
         stream.writeBoolean(GameScreen.paused);
         stream.writeInt(this.gameData.mapId);
         stream.writeInt(GameScreen.itemLists.length);
         stream.writeInt(this.gameData.pointIndex);
         // The cursor is stored snapped to the grid, and loadGameInfo assigns the snapped values
         // unchanged.
         stream.writeInt(GameScreen.snapToGridX(this.gameData.cursorX));
         stream.writeInt(GameScreen.snapToGridY(this.gameData.cursorY));
         stream.writeInt(this.gameData.player.facing);
         int size = this.gameData.followers.size();
         stream.writeInt(size);

         int i;
         for(i = 0; i < size; ++i) {
            stream.writeInt(((Walker)this.gameData.followers.elementAt(i)).type);
         }

         size = this.gameData.itemQueue.size();
         stream.writeInt(size);

         for(i = 0; i < size; ++i) {
            stream.writeUTF((String)this.gameData.itemQueue.elementAt(i));
         }

         for(i = 0; i < this.gameData.flags.length; ++i) {
            stream.writeInt(this.gameData.flags[i]);
         }

         stream.writeUTF(this.gameData.nameB);
         stream.writeInt(this.gameData.battleType);
         stream.writeUTF(this.gameData.footerText);
         size = this.gameData.effectList.size();
         stream.writeInt(size);

         for(i = 0; i < size; ++i) {
            stream.writeUTF((String)this.gameData.effectList.elementAt(i));
         }

         size = this.gameData.entries.size();
         stream.writeInt(size);

         for(i = 0; i < size; ++i) {
            stream.writeUTF((String)this.gameData.entries.elementAt(i));
         }

         for(i = 0; i < GameScreen.achievementUnlocked.length; ++i) {
            stream.writeBoolean(GameScreen.achievementUnlocked[i]);
         }

         stream.writeUTF(this.gameData.bannerText);
         stream.writeUTF(this.gameData.logText);
         byte[] data = out.toByteArray();
         out.close();
         stream.close();
         this.records.addElement(data);
      } catch (Exception e) {
         System.out.println(e.toString());
      }

   }
}
