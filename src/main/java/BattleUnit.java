/*
 * Models one battle combatant: its stats, its status effects, a 30-row table of learned skills,
 * and a per-frame state machine with a matching renderer. Stats are rebuilt in layers by setLevel
 * or recalcStats: loaded base values, then level bonus, then equipped skills, then effect
 * percentages. The start* methods set a state code, and updateState advances that state once per
 * frame, applying damage through applyEffect and addEffectValue. drawUnit reads the same state and
 * timers to draw the unit. The static phase and phaseTimer are shared by every unit, so two attack
 * or victory sequences running at once would advance the same counters.
 */
import java.util.Vector;

import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;

/**
 * Kinds below 3 get fixed growth rows and skill unlocks when they level; kinds 3 and up use the
 * monster path in setLevel and can level past maxTurn.
 */
public final class BattleUnit {

	/**
	 * posX and posY are overwritten with the target point while a skill is drawn, and startAttack
	 * reads them to place particles.
	 */
	int posX, posY, width, height;
	String label = "";
	/**
	 * Per-actor effect cards passed to startAttack, indexed in step with game.effectUnits during
	 * the skill state.
	 */
	private Effect[] cards;
	boolean finished = false;
	boolean visible = false;
	private GameScreen game;
	/**
	 * Index into templates and the loaders; it also selects the growth row and the skill-unlock
	 * group.
	 */
	int kind;
	int hp;
	int baseHp;
	int maxHp;
	int attack;
    /**
     * Indexed by kind; it must be filled before any unit is built, because the constructor reads
     * templates[kind].
     */
    static MonsterInfo[] templates = null;
    /**
     * Level cap for kinds below 3; turn holds the current level.
     */
    public static int maxTurn = 40;
	int baseAttack;
	int defense;
	int baseDefense;
	/**
	 * Queue of DamageText entries, one per HP change made through addEffectValue, for the
	 * damage-number display.
	 */
	Vector effects;
	int agility;
	int baseAgility;
	int dodge;
	int baseDodge;
	int mp;
	int maxMp;
	int baseMp;
	/**
	 * State codes: 0 idle, 1 melee, 2 hit reaction, 3 wait animation, 4 slide back, 5 and 9
	 * shaken, 6 skill cast, 7 slide out (ends in 8), 10 pause, 11 heal, 12 victory.
	 */
	int state;
	int stateTimer;
	/**
	 * Hit-reaction countdown set to 20 by applyEffect; drawUnit uses it for knock-back distance
	 * and hit-animation frame.
	 */
	private int actionTimer = 0;
	private int waitTimer = 0;
	/**
	 * Amount of the last hit, kept until the hit reaction ends.
	 */
	int moveOffset = 0;

	/**
	 * Signed HP change carried by melee (negative hurts) or heal (positive restores).
	 */
	private int pendingDamage = 0;
	/**
	 * Wind-up counter: startAttack sets it to 20, and the skill state decrements it while the
	 * first row plays.
	 */
	private int pendingMp = 0;
	/**
	 * Release countdown from 10; one-shot card effects check for exactly 10, so they fire only on
	 * the first release frame.
	 */
	private int attackFrames = 0;
	boolean active;
	AttackSequence attackSequence = null;
	int turn = 0;
	int expGain = 0;
	int expNeeded = 0;

	/**
	 * Skill table: column 0 holds the skill id, or -1 for a free row; column 1 holds the level,
	 * set to 1 on learning; column 3 is set to 0.
	 */
	int[][] targets = new int[30][4];
	boolean alive;
	/**
	 * Six equipped item slots whose stat bonuses applySkill adds on every rebuild.
	 */
	Weapon[] skills;
	int[] skillLevels;
	/**
	 * -1 means inactive; updateState lowers it by 2 per frame only while it is non-negative.
	 */
	private int stateCooldown = -1;
	int effectCount = 0;
	int effectCountMax = 0;
	/**
	 * Target index from the start* methods; -1 selects the hero side in the slide states and gates
	 * the effect-31 and effect-32 checks.
	 */
	int subState = 0;
	int pad1 = 0;
	static boolean paused = false;
	/**
	 * frameIndex is the animation row and spriteFrame the frame within it; animFrame drives the
	 * death overlay and the replay phases.
	 */
	int frameIndex = 0;
	private int animFrame = 0;
	boolean dying = false;
	int spriteFrame = 0;
	/**
	 * Set once the cast row finishes; while set, the card effects are applied frame by frame until
	 * attackFrames reaches 0.
	 */
	private boolean waitingForRelease = false;
	/**
	 * Chooses what follows a released skill: phase 6 then phase 5 when set, otherwise the
	 * finishing phase 4.
	 */
	private boolean isPlayer = false;
	/**
	 * Active Effect objects; tryAddEffect keeps at most one per type.
	 */
	Vector effectList;
	boolean[] flags = new boolean[2];
	boolean flagValue = false;
	private boolean attackFlag = false;
	/**
	 * Sub-step of the melee, skill and victory states, shared by all units.
	 */
	private static int phase = 0;
	static int phaseTimer = 0;
	int slotIndex;
	/**
	 * Hit-bubble request: element 0 is set to 1, elements 1 and 2 hold the x and y where the
	 * bubble goes.
	 */
	static int[] bubblePos = new int[3];

	static {
		int[][] frameRects = new int[][]{{0, 0, 8, 14}, {8, 0, 25, 14}, {33, 0, 23, 8}};
	}

	/**
	 * Raises agility by bonus tenths and attack by bonus fifths of their current values, for
	 * example bonus 2 turns agility 30 into 36 and attack 50 into 70. It compounds if run twice,
	 * so callers run applyLevel first to reset the stats to base.
	 */
	private static void applyBonus(BattleUnit unit) {
		int bonus;
		if ((bonus = unit.game.bonusLevel) > 0) {
			unit.agility += unit.agility * bonus / 10;
			unit.attack += unit.attack * bonus / 5;
		}

	}

	/**
	 * A UnitLoader is constructed with game before the static lookup; the instance itself is not
	 * kept.
	 */
	public static Animation loadSprite(int kind, GameScreen game) {
		new UnitLoader(game);
		Animation sprite;
		return sprite = UnitLoader.createSprite(kind);
	}

	/**
	 * Loads the kind's sprite into the cache ahead of its first draw.
	 */
	static void preload(int kind) {
		UnitLoader.createSprite(kind);
	}

	/**
	 * With caching on, the alternate animation is built from the cache entry's source image once
	 * and reused after that. drawUnit uses it for hit and shake frames; with caching off, the
	 * normal sprite is returned.
	 */
	public static Animation getCachedSprite(int kind, GameScreen game) {
		new UnitLoader(game);
		Animation sprite;
		if (GameScreen.canvas.cacheEnabled) {
			MonsterInfo dataRef = templates[kind];
			CacheEntry entry = UnitLoader.getEntry(dataRef.imgId);
			if (entry.altAnim == null) {
				entry.altAnim = new Animation(entry.src, 0);
			}

			sprite = entry.altAnim;
		} else {
			sprite = UnitLoader.createSprite(kind);
		}

		return sprite;
	}

	public static void resetTemplate(int kind, GameScreen game, int level) {
		new UnitLoader(game);
		templates[0].imgId = 54;
	}

	/**
	 * Maps the chapter detail type to a rank: types 0 to 2 give 0, types 3 to 5 give type % 3 + 1
	 * (3 gives 1, 5 gives 3), and 6 or more is returned unchanged.
	 */
	static int getSkillRank(Weapon item, int level) {
		int tier;
		if ((tier = Weapon.chapters[level].details[item.effectType % 100].type) < 3) {
			tier = 0;
		} else if (tier < 6) {
			tier = tier % 3 + 1;
		}

		return tier;
	}

	/**
	 * Returns the raw detail type, with the chapter chosen from the item's effectType through
	 * Weapon.getChapterIndex.
	 */
	static int getSkillRankFor(Weapon item, GameScreen game) {
		return Weapon.chapters[Weapon.getChapterIndex(item.effectType, game)].details[item.effectType % 100].type;
	}

	/**
	 * Type modulo 3, so types 4 and 7 both give 1.
	 */
	static int getSkillTier(Weapon item, int level) {
		return Weapon.chapters[level].details[item.effectType % 100].type % 3;
	}

	/**
	 * Kinds below 3 store level in turn and take base stats as loaded values plus one growth row,
	 * then rebuild through applyLevel, applyBonus and the skills. Other kinds start at level 1 and
	 * call advanceTurn until turn equals level. For example, level 3 takes two calls, each adding
	 * 20 HP and 3 attack from the halved monster row.
	 */
	static void setLevel(BattleUnit unit, int level, boolean applyBonus) {
		if (unit.kind < 3) {
			unit.turn = level;
			int[] stats = loadStats(unit.kind, unit.game);
			// Growth row columns are HP, MP, attack, agility, dodge, defense, in the same order as
			// the loaded stats.
			int[] growth0 = new int[]{11, 4, 5, 2, 1, 1};
			int[] growth1 = new int[]{13, 5, 3, 3, 2, 1};
			int[] growth2 = new int[]{15, 3, 3, 1, 3, 2};
			int[] growth3 = new int[]{20, 10, 6, 1, 3, 3};
			int[] growth;
			if (unit.kind == 0) {
				growth = growth0;
			} else if (unit.kind == 1) {
				growth = growth1;
			} else if (unit.kind == 2) {
				growth = growth2;
			} else {
				growth = growth3;
			}

			unit.baseHp = stats[0] + growth[0];
			unit.baseMp = stats[1] + growth[1];
			unit.baseAttack = stats[2] + growth[2];
			unit.baseAgility = stats[3] + growth[3];
			unit.baseDodge = stats[4] + growth[4];
			unit.baseDefense = stats[5] + growth[5];
			// Passing false keeps the HP and MP already lost, and a unit at 0 is refilled to full.
			applyLevel(unit, false);
			applyBonus(unit);

			for (int i = 0; i < unit.skills.length; ++i) {
				applySkill(unit, unit.skills[i]);
			}

			// Skill bonuses can be negative, so HP and MP are floored at zero after they are
			// added.
			if (unit.hp < 0) {
				unit.hp = 0;
			}

			if (unit.mp < 0) {
				unit.mp = 0;
			}
		} else {
			unit.turn = 1;
			int[] stats = loadStats(unit.kind, unit.game);
			unit.baseHp = stats[0];
			unit.baseMp = stats[1];
			unit.baseAttack = stats[2];
			unit.baseAgility = stats[3];
			unit.baseDodge = stats[4];
			unit.baseDefense = stats[5];
			applyLevel(unit, false);
			// A level of 1 or lower makes no calls, so the unit stays at its loaded stats.
			while (unit.turn < level) {
				advanceTurn(unit);
			}
		}
	}

	/**
	 * Slot 0 takes the template's useWid; slots 1 to 5 get 3, 4, 5, 6, 7.
	 */
	static void initSkillSlots(BattleUnit unit) {
		unit.skillLevels = new int[6];
		unit.skills = new Weapon[6];
		unit.skillLevels[0] = templates[unit.kind].useWid;

		for (int i = 1; i < unit.skillLevels.length; ++i) {
			unit.skillLevels[i] = i + 2;
		}

	}

	/**
	 * templates must already hold an entry for kind, because initSkillSlots dereferences it.
	 */
	public BattleUnit(GameScreen game, int kind) {
		this.effectList = new Vector();
		this.alive = true;
		this.stateCooldown = -1;
		this.effectCount = 0;
		this.effectCountMax = 0;
		this.subState = 0;
		this.pad1 = 0;
		this.frameIndex = 0;
		this.animFrame = 0;
		this.spriteFrame = 0;
		this.waitingForRelease = false;
		this.isPlayer = false;
		this.flags = new boolean[2];
		this.flagValue = false;
		this.attackFlag = false;
		this.effects = new Vector();
		this.active = false;
		this.flagValue = false;
		this.pad1 = 0;
		this.dying = false;
		this.effectCount = 0;
		this.effectCountMax = 0;

		for (int i = 0; i < this.flags.length; ++i) {
			this.flags[i] = false;
		}

		this.game = game;
		this.kind = kind;
		initSkillSlots(this);
		this.visible = false;
		this.turn = 1;

		// Column 0 set to -1 marks every one of the 30 skill rows free, which hasSkill and
		// addSkill depend on.
		for (int i = 0; i < this.targets.length; ++i) {
			this.targets[i][0] = -1;
		}

		this.effectList = new Vector();
		this.alive = true;
		this.expGain = 0;
		// The experience needed for the next level is computed for level 1.
		this.expNeeded = GameScreen.computeCost(this.turn);
	}

	/**
	 * Records the change as a floating number whose critical flag comes from attackFlag, then
	 * applies it: positive heals up to maxHp, and negative can kill through addHp.
	 */
	private static void addEffectValue(BattleUnit unit, int effect) {
		DamageText text;
		(text = new DamageText()).critical = unit.attackFlag;
		text.amount = effect;
		unit.effects.addElement(text);
		addHp(unit, effect);
	}

	/**
	 * Returns 1 when any skill row is occupied, otherwise 0.
	 */
	static int hasTargets(BattleUnit unit) {
		for (int i = 0; i < unit.targets.length; ++i) {
			if (unit.targets[i][0] != -1) {
				return 1;
			}
		}

		return 0;
	}

	/**
	 * Levels the unit up by one. Kinds below 3 stop at maxTurn; kind 0 also gains 3 bonus points.
	 * Surplus experience carries over and is floored at 0, and expNeeded is recomputed for the new
	 * level.
	 */
	static void advanceTurn(BattleUnit unit) {
		if (unit.kind >= 3 || unit.turn != maxTurn) {
			if (unit.kind == 0) {
				unit.game.bonusPoints += 3;
			}

			++unit.turn;
			// Unlocks happen at levels 10, 20, 30 and 40. The id is turn / 10 + group * 5 with
			// group 0, 2 or 1 for kinds 0, 1 and 2; for example, kind 1 reaching 20 gets skill 12.
			if (unit.turn % 10 == 0 && unit.turn <= 40 && unit.kind <= 2) {
				int group = 0;
				if (unit.kind == 2) {
					group = 1;
				} else if (unit.kind == 1) {
					group = 2;
				}

				int skillId = unit.turn / 10 + group * 5;
				if (!hasSkill(unit, skillId)) {
					// Shows a fixed message built from the template name and the skill name, then
					// adds the skill at level 1.
					GameScreen.openMessage(new StringBuffer(String.valueOf(getTemplateName(unit.kind))).append("\u83b7\u5f97\u6280\u80fd")
							.append(AttackState.getName(skillId, unit.game)).toString(), null);
					addSkill(unit, skillId, 1);
				}
			}

			unit.expGain -= unit.expNeeded;
			if (unit.expGain < 0) {
				unit.expGain = 0;
			}

			unit.expNeeded = GameScreen.computeCost(unit.turn);
			int[] growth0 = new int[]{11, 4, 5, 2, 1, 1};
			int[] growth1 = new int[]{13, 5, 3, 3, 2, 1};
			int[] growth2 = new int[]{15, 3, 3, 1, 3, 2};
			int[] growth3 = new int[]{20, 10, 6, 1, 3, 3};
			int[] growth;
			if (unit.kind == 0) {
				growth = growth0;
			} else if (unit.kind == 1) {
				growth = growth1;
			} else if (unit.kind == 2) {
				growth = growth2;
			} else {
				growth = growth3;
			}

			// HP and MP gain the full row value and the rest half of it, rounded down, so kind 0
			// gets attack +2, agility +1, and dodge and defense +0. Current, max and base values
			// all rise, so current HP grows with the level.
			for (int i = 0; i < growth3.length; ++i) {
				int gain = growth[i];
				if (i > 1) {
					gain /= 2;
				}

				switch(i) {
					case 0:
						unit.hp += gain;
						unit.maxHp += gain;
						unit.baseHp += gain;
						break;
					case 1:
						unit.mp += gain;
						unit.maxMp += gain;
						unit.baseMp += gain;
						break;
					case 2:
						unit.attack += gain;
						unit.baseAttack += gain;
						break;
					case 3:
						unit.agility += gain;
						unit.baseAgility += gain;
						break;
					case 4:
						unit.dodge += gain;
						unit.baseDodge += gain;
						break;
					case 5:
						unit.defense += gain;
						unit.baseDefense += gain;
						break;
					default:
						break;
				}
			}
		}

	}

	/**
	 * Returns the template's useWid field for that kind.
	 */
	static int getTemplateValue(int type) {
		int value;
		return value = templates[type].useWid;
	}

	/**
	 * Matches only column 0, so an id of -1 matches any free row.
	 */
	static boolean hasSkill(BattleUnit unit, int button) {
		for (int i = 0; i < unit.targets.length; ++i) {
			if (button == unit.targets[i][0]) {
				return true;
			}
		}

		return false;
	}

	/**
	 * Fails when 30 skills are counted or the id is already known. Otherwise it fills the first
	 * free row with level 1, and returns false only if no row is free.
	 */
	static boolean addSkill(BattleUnit unit, int skillId, int mode) {
		if (unit.effectCount >= 30) {
			return false;
		} else if (hasSkill(unit, skillId)) {
			return false;
		} else {
			for (int i = 0; i < unit.targets.length; ++i) {
				if (skillId == unit.targets[i][0]) {
					unit.targets[i][4] = 1;
					return true;
				}
			}

			for (int i = 0; i < unit.targets.length; ++i) {
				if (unit.targets[i][0] == -1) {
					unit.targets[i][0] = skillId;
					unit.targets[i][1] = 1;
					unit.targets[i][3] = 0;
					if (unit.effectCount <= 30) {
						++unit.effectCount;
					}

					return true;
				}
			}

			return false;
		}
	}

	/**
	 * Sets up a skill cast. It builds an AttackSequence for type, loads the effect layers named in
	 * the skill's layer list, creates particles per target, and switches the caster to state 6.
	 * Direction is +1 for the player's unit and -1 otherwise.
	 */
	static void startAttack(BattleUnit caster, int type, Effect[] buttons, int stateFlag, BattleUnit[] targets, int targetIdx, boolean isAttack, boolean isPlayer) {
		caster.frameIndex = 0;
		caster.frameIndex = 0;
		caster.attackFlag = isAttack;
		caster.attackSequence = null;
		caster.attackSequence = new AttackSequence(caster.game, type, stateFlag);
		AttackSequence seq = caster.attackSequence;
		int direction = caster == caster.game.playerUnit ? 1 : -1;
		seq.targets = targets;
		seq.layers = new EffectLayer(seq.game);
		EffectLayer root = seq.layers;
		new SkillScript(seq.game);
		String list = SkillScript.getLayerList(seq.skillKey);
		int pos = 0;

		// the layer list is comma separated, one entry per effect layer
		int commaCount = 0;
		for (byte i = 0; i < list.length(); i++) {
			if (list.substring(i, i + 1).equals(",")) {
				commaCount++;
			}
		}

		// One child slot per list entry: n commas give n + 1 layers.
		root.children = new EffectLayer[commaCount + 1];
		int count = 0;
		int loaded;

		// Each pass cuts out the next name. For the list "a,b", the first pass reads "a", finds a
		// comma after it and goes on, and the second reads "b" and stops with loaded = 2.
		while (true) {
			int end;
			if ((end = list.indexOf(",", pos)) == -1) {
				end = list.length();
			}

			String layerName = list.substring(pos, end);
			pos = end + 1;
			String text;
			// A missing or empty layer file ends the loop with loaded = 0, so no particles are
			// built for this cast.
			if ((text = GameScreen.canvas.readText(layerName)) == null || text.equals("")) {
				loaded = 0;
				break;
			}

			int initStart = text.indexOf("<init>", 0);
			// Values are read up to a "\r\n", so layer files need CRLF line endings, and every
			// layer needs @name, @count and @frame entries.
			String init = text.substring(initStart + 1, text.indexOf("</init>", initStart));
			EffectLayer layer = new EffectLayer(root.game);
			int nameAt = init.indexOf(":", init.indexOf("@name:", 0));
			layer.anim = new Animation(init.substring(nameAt + 1, init.indexOf("\r\n", nameAt)));
			// When several placement tags are present, the one tested later wins, so @randomall
			// overrides all the others.
			if (init.indexOf("@middle", 0) != -1) {
				layer.placement = "middle";
			}

			if (init.indexOf("@randomtop!", 0) != -1) {
				layer.placement = "randomTop";
			}

			if (init.indexOf("@randombottom!", 0) != -1) {
				layer.placement = "randomBottom";
			}

			if (init.indexOf("@randommiddle!", 0) != -1) {
				layer.placement = "randomMiddle";
			}

			if (init.indexOf("@randomtopleft!", 0) != -1) {
				layer.placement = "randomTopLeft";
			}

			if (init.indexOf("@randomall", 0) != -1) {
				layer.placement = "randomall";
			}

			// @myOwn flips the direction for that layer, so the effect plays on the caster's side.
			if (init.indexOf("@myOwn", 0) != -1) {
				layer.ownSide = true;
			}

			int countAt = init.indexOf(":", init.indexOf("@count", 0));
			layer.count = Integer.parseInt(init.substring(countAt + 1, init.indexOf("\r\n", countAt)));
			int frameAt = init.indexOf(":", init.indexOf("@frame", 0));
			layer.frameDelay = Integer.parseInt(init.substring(frameAt + 1, init.indexOf("\r\n", frameAt)));
			root.children[count] = layer;
			++count;
			if (list.indexOf(",", end) == -1) {
				loaded = count;
				break;
			}
		}

		for (byte layerIdx = 0; layerIdx < loaded; layerIdx++) {
			seq.direction = direction;
			seq.mode = 2;
			// The array holds count * perTarget particles per target. Particle n of target t sits
			// at t * count * perTarget + n.
			seq.particles = new Particle[seq.layers.children[layerIdx].count * seq.perTarget * seq.targets.length];
			if (seq.layers.children[layerIdx].ownSide) {
				if (seq.direction == -1) {
					seq.direction = 1;
				} else if (seq.direction == 1) {
					seq.direction = -1;
				}
			}

			for (int t = 0; t < seq.targets.length; ++t) {
				for (int n = 0; n < seq.layers.children[layerIdx].count * seq.perTarget; ++n) {
					Particle particle;
					(particle = new Particle()).delay = n * seq.layers.children[layerIdx].frameDelay;
					seq.particles[t * seq.layers.children[layerIdx].count * seq.perTarget + n] = particle;
					BattleUnit target = seq.targets[t];
					EffectLayer layer = seq.layers.children[layerIdx];
					int px = target.posX;
					int py = target.posY;
					int w = target.width;
					int h = target.height;
					// "middle" keeps the target origin. The random placements add a random x
					// inside the width. randomall adds a random y within two thirds of the height
					// (h 30 gives a range of 20); randomBottom adds a fixed 2/3 of the height and
					// randomMiddle a fixed half.
					if (!layer.placement.equals("middle")) {
						if (layer.placement.equals("randomall")) {
							px += Util.randomInt(GameScreen.random, w);
							py += Util.randomInt(GameScreen.random, h / 3 << 1);
						} else if (layer.placement.equals("randomTop")) {
							px += Util.randomInt(GameScreen.random, w);
						} else if (layer.placement.equals("randomBottom")) {
							px += Util.randomInt(GameScreen.random, w);
							py += h / 3 << 1;
						} else if (layer.placement.equals("randomMiddle")) {
							px += Util.randomInt(GameScreen.random, w);
							py += h / 2;
						} else if (layer.placement.equals("randomTopLeft") && seq.direction == -1) {
							px += w;
						}
					}

					particle.x = px;
					particle.y = py;
				}
			}
		}

		// Resets the shared phase counters, starts a 20-tick wind-up and a 10-frame release, and
		// stores the cards for updateState.
		caster.state = 6;
		caster.pendingMp = 20;
		caster.attackFrames = 10;
		caster.cards = buttons;
		caster.moveOffset = 0;
		caster.spriteFrame = 0;
		phase = 0;
		phaseTimer = 0;
		caster.stateCooldown = -1;
		caster.isPlayer = isPlayer;
		caster.subState = targetIdx;
	}

	/**
	 * subState is set to 1, so the state-4 slide takes the monster branch, and targetIdx is not
	 * used.
	 */
	static void startRetreat(BattleUnit unit, int targetIdx) {
		unit.subState = 1;
		unit.stateCooldown = -1;
		unit.state = 4;
	}

	/**
	 * Every non-null hero enters victory state 12 with its animation restarted.
	 */
	static void resetTeam(BattleUnit[] heroes) {
		// Restarting the shared counters makes state 12 begin at phase 0 for every hero.
		phase = 0;
		phaseTimer = 0;

		for (byte i = 0; i < heroes.length; ++i) {
			if (heroes[i] != null) {
				heroes[i].state = 12;
				heroes[i].frameIndex = 0;
				heroes[i].spriteFrame = 0;
			}
		}

	}

	/**
	 * State 7 slides the unit off-screen; a targetIdx of -1 moves the hero slide, any other value
	 * the monster slide.
	 */
	static void startDefeat(BattleUnit unit, int targetIdx) {
		unit.subState = targetIdx;
		unit.stateCooldown = -1;
		unit.state = 7;
	}

	/**
	 * Returns the unit to idle and clears per-action flags; finished is left as it was.
	 */
	static void resetState(BattleUnit unit) {
		unit.stateCooldown = -1;
		unit.pendingMp = 0;
		unit.state = 0;
		unit.frameIndex = 0;
		unit.spriteFrame = 0;
		unit.isPlayer = false;
		unit.attackFlag = false;
	}

	/**
	 * Starts a melee attack of attackPower, negative for damage. Kind 1 with effect 33 multiplies
	 * it by 1.5, so -40 becomes -60. Effect 35 then divides it by 10 with truncation, so -60
	 * becomes -6 and -45 becomes -4.
	 */
	static void startAttackState(BattleUnit unit, int attackPower, boolean stateFlag, int targetIdx, boolean isPlayer) {
		phase = 0;
		phaseTimer = 0;
		unit.attackFlag = stateFlag;
		unit.stateCooldown = -1;
		unit.state = 1;
		unit.subState = targetIdx;
		unit.isPlayer = isPlayer;
		if (unit.kind == 1 && hasEffect(unit, 33)) {
			attackPower = attackPower * 3 / 2;
		}

		if (unit.effectList != null && hasEffect(unit, 35)) {
			attackPower /= 10;
		}

		unit.pendingDamage = attackPower;
		unit.frameIndex = 0;
		unit.spriteFrame = 0;
	}

	/**
	 * Matches on effect type; a null list gives false.
	 */
	static boolean hasEffect(BattleUnit unit, int effectId) {
		if (unit.effectList == null) {
			return false;
		} else {
			for (byte i = 0; i < unit.effectList.size(); ++i) {
				Effect current;
				if ((current = (Effect)unit.effectList.elementAt(i)).type == effectId) {
					return true;
				}
			}

			return false;
		}
	}

	/**
	 * Matches the same Effect object, not the same type.
	 */
	private static boolean containsEffect(BattleUnit unit, Effect effect) {
		if (unit.effectList == null) {
			return false;
		} else {
			for (byte i = 0; i < unit.effectList.size(); ++i) {
				Effect current;
				if ((current = (Effect)unit.effectList.elementAt(i)) == effect) {
					return true;
				}
			}

			return false;
		}
	}

	/**
	 * Returns true both when it adds the effect and when an effect of that type is already
	 * present. In the second case the existing entry is kept and the new one, with its duration,
	 * is dropped. False comes back only for a null list.
	 */
	private static boolean tryAddEffect(BattleUnit unit, Effect effect) {
		if (unit.effectList == null) {
			return false;
		} else {
			for (byte i = 0; i < unit.effectList.size(); ++i) {
				Effect current;
				if ((current = (Effect)unit.effectList.elementAt(i)).type == effect.type) {
					return true;
				}
			}

			unit.effectList.addElement(effect);
			return true;
		}
	}

	/**
	 * Removes only the first entry of that type; since tryAddEffect never stores two of one type,
	 * that clears the type.
	 */
	private static void removeEffect(BattleUnit unit, int effectId) {
		if (unit.effectList == null) {
			return;
		}

		for (byte i = 0; i < unit.effectList.size(); ++i) {
			Effect current;
			if ((current = (Effect)unit.effectList.elementAt(i)).type == effectId) {
				unit.effectList.removeElementAt(i);
				return;
			}
		}

	}

	/**
	 * Applies a hit of amount to unit. It first clears effects 3, 26 and 32 and records the hit
	 * flag, then enters the 20-frame hit reaction.
	 */
	private static void applyEffect(BattleUnit unit, int amount, Effect effect, boolean hit) {
		unit.game.hitFlag = hit;
		unit.attackFlag = hit;
		removeEffect(unit, 3);
		removeEffect(unit, 26);
		removeEffect(unit, 32);
		BattleUnit owner;
		// The redirect applies only to damage (negative amounts), only when subState is -1, and
		// only when the first hero holding effect 31 is of a different kind than this unit.
		if (amount < 0 && unit.subState == -1 && (owner = applyItemOwner(unit.game.heroes, 31)) != null && owner.kind != unit.kind) {
			// part of the damage is redirected to the unit holding effect 31
			addEffectValue(owner, amount * 3 / 10);
			// For example, amount -50 sends -15 to the holder and leaves -35 here, since 3/10 and
			// 7/10 are each truncated toward zero.
			amount = amount * 7 / 10;
		}

		unit.state = 2;
		unit.actionTimer = 20;
		unit.moveOffset = amount;
		addEffectValue(unit, unit.moveOffset);
	}

	static boolean canAct() {
		return true;
	}

	static void startWait(BattleUnit unit) {
		unit.stateCooldown = -1;
		unit.state = 3;
		unit.waitTimer = 0;
		BattleUnit owner;
		// Clearing the holder's whole effect list drops every effect it held, not only effect 32.
		if (unit.subState == -1 && (owner = applyItemOwner(unit.game.heroes, 32)) != null) {
			owner.effectList.removeAllElements();
		}

	}

	/**
	 * Returns the first non-null unit holding effectId, in array order, or null.
	 */
	private static BattleUnit applyItemOwner(BattleUnit[] units, int effectId) {
		for (byte i = 0; i < units.length; ++i) {
			if (units[i] != null && hasEffect(units[i], effectId)) {
				return units[i];
			}
		}

		return null;
	}

	/**
	 * Advances the unit's current state by one frame; it is meant to be called once per frame for
	 * each unit. The melee and skill states run through the shared phase counter. Damage goes to
	 * the opposing unit: playerUnit and enemyUnit for melee, the card targets in game.effectUnits
	 * for skills.
	 */
	public static void updateState(BattleUnit unit) {
		AnimFrame frame;
		BattleUnit target;
		int index;
		switch(unit.state) {
			case 1:
				if (phase == 0) {
					// phaseTimer steps by 10, so phase 0 lasts two calls (10, then 20).
					if ((phaseTimer += 10) >= 20) {
						phaseTimer = 0;
						phase = 1;
					}
				} else if (phase == 1) {
					if (++phaseTimer > 6) {
						phaseTimer = 0;
						phase = 2;
					}
				} else if (phase == 2) {
					if (++phaseTimer > 5) {
						phaseTimer = 0;
						unit.spriteFrame = 0;
						phase = 3;
						// Kinds below 3 switch to row 1 for the strike; other kinds keep their
						// current row.
						if (unit.kind < 3) {
							unit.frameIndex = 1;
						}
					}
				} else if (phase == 3) {
					++phaseTimer;
					boolean advanced = false;
					if (GameScreen.frame % 2 == 0) {
						++unit.spriteFrame;
						advanced = true;
					}

					// Every visible frame reached on an even frame deals pendingDamage again, and
					// the end of the row deals it once more, so a row with three visible frames
					// hits four times.
					if ((frame = Animation.getFrame(loadSprite(unit.kind, unit.game), unit.frameIndex, unit.spriteFrame)) != null && frame.width > 0 && frame.height > 0 && advanced) {
						unit.game.shakeTimer = 5;
						if (unit == unit.game.playerUnit) {
							applyEffect(unit.game.enemyUnit, unit.pendingDamage, null, unit.attackFlag);
						} else if (unit == unit.game.enemyUnit) {
							applyEffect(unit.game.playerUnit, unit.pendingDamage, null, unit.attackFlag);
						}
					}

					if (unit.spriteFrame >= Animation.getFrameCount(loadSprite(unit.kind, unit.game), unit.frameIndex)) {
						unit.game.shakeTimer = 5;
						if (unit == unit.game.playerUnit) {
							applyEffect(unit.game.enemyUnit, unit.pendingDamage, null, unit.attackFlag);
						} else if (unit == unit.game.enemyUnit) {
							applyEffect(unit.game.playerUnit, unit.pendingDamage, null, unit.attackFlag);
						}

						unit.spriteFrame = 0;
						phase = 4;
						unit.frameIndex = 0;
					}
				} else if (phase == 5) {
					if (GameScreen.frame % 2 == 0) {
						++phaseTimer;
					}

					unit.animFrame = phaseTimer % Animation.getFrameCount(loadSprite(unit.kind, unit.game), unit.frameIndex);
					if (phaseTimer >= Animation.getFrameCount(loadSprite(unit.kind, unit.game), unit.frameIndex)) {
						phaseTimer = 0;
						phase = 3;
						unit.frameIndex = 1;
						unit.animFrame = 0;
					}
				} else {
					// Single-frame rows advance once every 20 frames instead of every 2, which
					// keeps the finishing pose on screen.
					if (Animation.getFrameCount(loadSprite(unit.kind, unit.game), unit.frameIndex) <= 1) {
						if (GameScreen.frame % 20 == 0) {
							++unit.spriteFrame;
						}
					} else if (GameScreen.frame % 2 == 0) {
						++unit.spriteFrame;
					}

					if (unit.spriteFrame >= Animation.getFrameCount(loadSprite(unit.kind, unit.game), unit.frameIndex)) {
						target = null;
						if (unit == unit.game.playerUnit) {
							target = unit.game.enemyUnit;
						} else if (unit == unit.game.enemyUnit) {
							target = unit.game.playerUnit;
						}

						// Effect 25 on the target hits back for the target's attack, while effect
						// 28 alone queues a zero change.
						if (hasEffect(target, 25) || hasEffect(target, 28)) {
							int counter = 0;
							if (hasEffect(target, 25)) {
								counter = target.attack;
							}

							addEffectValue(unit, -counter);
						}

						unit.finished = true;
						resetState(unit);
					}
				}
				break;
			case 2:
			case 5:
			case 9:
				// The sprite advances on two of every three frames and loops while actionTimer
				// counts down from 20.
				if (GameScreen.frame % 3 > 0) {
					++unit.spriteFrame;
					if (unit.spriteFrame >= Animation.getFrameCount(loadSprite(unit.kind, unit.game), unit.frameIndex)) {
						unit.spriteFrame = 0;
					}
				}

				--unit.actionTimer;
				if (unit.actionTimer <= 0) {
					unit.game.hitFlag = false;
					unit.moveOffset = 0;
					if (unit.alive) {
						resetState(unit);
					} else if (unit.game.unitList.indexOf(unit) != -1) {
						// A dead unit still listed in the battle returns to idle if the game state
						// is 8, no revive is offered, or another unit is still active. Otherwise a
						// permanent unlock is used if the canvas is unlocked, or if sendIndex is
						// positive or a stored setting keyed by the app id and sendIndex reads
						// "true"; failing all that, the wait animation plays.
						if (GameScreen.state == 8 || !unit.game.offerRevive || unit.game.hasActiveUnit(true)) {
							resetState(unit);
						} else if (GameScreen.canvas.unlocked) {
							RewardMenu.unlockPermanent(unit.game, unit);
						} else {
							int sendIndex = RewardMenu.sendIndex;
							String saved = Util.readSetting(GameCanvas.appId + "jqid" + sendIndex);
							if (sendIndex > 0 || saved != null && saved.equals("true")) {
								RewardMenu.unlockPermanent(unit.game, unit);
							} else {
								startWait(unit);
							}
						}
					} else {
						startWait(unit);
					}
				}
				break;
			case 3:
				// Counts once through row 0 of the wait animation, then returns to idle.
				if (unit.waitTimer < Animation.getFrameCount(unit.game.waitAnim, 0)) {
					++unit.waitTimer;
				} else {
					unit.waitTimer = 0;
					resetState(unit);
				}
				break;
			case 4:
				if (unit.subState == -1) {
					index = unit.game.indexOfUnit(unit, true);
					// The slide offset shrinks by 10 per frame and is clamped at 0: 25 becomes 15,
					// then 5, then 0 on the third frame, ending the state.
					unit.game.heroSlide[index] -= 10;
					if (unit.game.heroSlide[index] < 0) {
						unit.game.heroSlide[index] = 0;
						unit.finished = false;
						resetState(unit);
					}
				} else {
					index = unit.game.indexOfUnit(unit, false);
					unit.game.monsterSlide[index] -= 10;
					if (unit.game.monsterSlide[index] < 0) {
						unit.game.monsterSlide[index] = 0;
						unit.finished = false;
						resetState(unit);
					}
				}
				break;
			case 6:
				if (phase == 0) {
					phase = 3;
					if ((phaseTimer += 10) >= 20) {
						phaseTimer = 0;
						phase = 1;
					}
				} else if (phase == 1) {
					if (++phaseTimer > 6) {
						phaseTimer = 0;
						phase = 2;
					}
				} else if (phase == 2) {
					if (++phaseTimer > 5) {
						phaseTimer = 0;
						phaseTimer = 0;
						phase = 3;
					}
				} else if (phase == 5) {
					if (GameScreen.frame % 2 == 0) {
						++phaseTimer;
					}

					unit.animFrame = phaseTimer % Animation.getFrameCount(unit.game.hitAnim, 1);
					if (phaseTimer >= Animation.getFrameCount(unit.game.hitAnim, 1)) {
						phaseTimer = 0;
						phase = 3;
						unit.frameIndex = 1;
						unit.animFrame = 0;
					}
				} else if (phase == 3) {
					boolean advanced = false;
					// During the wind-up, the first row plays while pendingMp counts down.
					// Single-frame rows step every 15 frames. When the row ends, the cast row 1
					// begins and pendingMp is pinned at -1.
					if (unit.attackSequence.mode == 2 && unit.frameIndex == 0) {
						unit.pendingMp--;
						if (unit.pendingMp < 0) {
							unit.pendingMp = -1;
						}

						if (Animation.getFrameCount(loadSprite(unit.kind, unit.game), unit.frameIndex) <= 1) {
							if (GameScreen.frame % 15 == 0) {
								++unit.spriteFrame;
								advanced = true;
							}
						} else if (GameScreen.frame % 2 == 0) {
							++unit.spriteFrame;
							advanced = true;
						}

						if (unit.spriteFrame >= Animation.getFrameCount(loadSprite(unit.kind, unit.game), unit.frameIndex)) {
							unit.frameIndex = 1;
							unit.spriteFrame = 0;
							unit.pendingMp = -1;
						}
					} else if (!unit.waitingForRelease) {
						if (GameScreen.frame % 2 == 0) {
							++unit.spriteFrame;
							advanced = true;
						}

						// Reaching the end of the cast row sets waitingForRelease, which stops
						// further damage and starts the release.
						if (unit.spriteFrame >= Animation.getFrameCount(loadSprite(unit.kind, unit.game), unit.frameIndex)) {
							advanced = true;
							unit.spriteFrame = 0;
							unit.waitingForRelease = true;
						}
					}

					if (unit.waitingForRelease) {
						unit.spriteFrame = 0;
						unit.frameIndex = 0;
					}

					frame = Animation.getFrame(loadSprite(unit.kind, unit.game), unit.frameIndex, unit.spriteFrame);
					if (advanced && !unit.waitingForRelease) {
						// Switching to mode 1 starts the particle animation on the first advanced
						// frame of the cast.
						unit.attackSequence.mode = 1;
						if (frame != null && frame.width > 0 && frame.height > 0) {
							unit.game.shakeTimer = 10;
						}

						// cards is indexed in step with game.effectUnits, and cards[i] is read without
						// a null check. The array passed to startAttack must therefore hold an
						// entry for every actor.
						for (int i = 0; i < unit.game.effectUnits.length; ++i) {
							if (frame != null && frame.width > 0 && frame.height > 0) {
								if (unit.attackSequence.mode == 2) {
									unit.attackSequence.mode = 1;
								}

								// Ids listed here are status or buff cards and deal no direct
								// damage. Ids 6 and 8 skip both the damage and the element-23
								// extra, and so does the caster among its own targets: a hit
								// would cut its cast off before the release.
								if (unit.cards[i].type != 8 && unit.cards[i].type != 6 && unit.game.effectUnits[i] != unit) {
									if (unit.cards[i].type != 25 && unit.cards[i].type != 24 && unit.cards[i].type != 19
											&& unit.cards[i].type != 26 && unit.cards[i].type != 28 && unit.cards[i].type != 31
											&& unit.cards[i].type != 32 && unit.cards[i].type != 34 && unit.cards[i].type != 35
											&& unit.cards[i].type != 36) {
										applyEffect(unit.game.effectUnits[i], unit.cards[i].amount, null, unit.attackFlag);
									}

									if (unit.cards[i].skillId == 23) {
										applyEffect(unit.game.effectUnits[i], -1 * unit.game.effectUnits[i].maxHp / 20, null, unit.attackFlag);
									}
								}
							}
						}
					}

					AttackSequence seq = unit.attackSequence;
					seq.frameCounter++;
					// The counter wraps at 1000; only its value modulo 3 is used, to step
					// particles every third tick.
					if (seq.frameCounter > 1000) {
						seq.frameCounter = 0;
					}

					if (seq.mode == 1) {
						for (int i = 0; i < seq.particles.length; ++i) {
							if (seq.particles[i] != null && !seq.particles[i].done) {
								if (seq.particles[i].delay > 0) {
									seq.particles[i].delay--;
								} else {
									Particle particle;
									// layerIndex is one counter on the sequence, not per particle:
									// any particle finishing its layer moves the shared index on,
									// and passing the last layer marks that particle done.
									if ((particle = seq.particles[i]).frame < Animation.getFrameCount(seq.layers.children[seq.layerIndex].anim, 0)) {
										if (seq.frameCounter % 3 == 0) {
											++particle.frame;
										}

										if (particle.frame >= Animation.getFrameCount(seq.layers.children[seq.layerIndex].anim, 0)) {
											++seq.layerIndex;
											if (seq.layerIndex >= seq.layers.children.length) {
												particle.done = true;
												seq.layerIndex = 0;
											} else {
												particle.frame = 0;
											}
										}
									}
								}
							}
						}

						int doneCount = 0;
						for (int i = 0; i < seq.particles.length; ++i) {
							if (seq.particles[i] == null || seq.particles[i].done) {
								++doneCount;
							}
						}

						// Null slots count as done, so the sequence reaches mode 0 once every real
						// particle has finished.
						if (doneCount == seq.particles.length) {
							seq.mode = 0;
						}
					}

					if (unit.attackSequence.mode == 0 && unit.waitingForRelease) {
						for (int i = 0; i < unit.game.effectUnits.length; ++i) {
							target = unit.game.effectUnits[i];
							// Counter-damage from effects 25 and 28 applies once, on the first
							// release frame, and never for type 6 cards.
							if (unit.attackFrames == 10 && unit.cards[i] != null && unit.cards[i].type != 6 && (hasEffect(target, 25) || hasEffect(target, 28))) {
								int counter = 0;
								if (hasEffect(target, 25)) {
									counter = target.attack;
								}

								addEffectValue(unit, -counter);
							}

							switch(unit.cards[i].type) {
								case 1:
								case 2:
								case 7:
								case 8:
								case 18:
								case 19:
								case 22:
								case 35:
									// Stat effects are stored only when the card hit and is not
									// already on the target, then the target's stats are rebuilt
									// so the percentage takes effect.
									if (unit.cards[i].hit && !containsEffect(target, unit.cards[i])) {
										tryAddEffect(target, unit.cards[i]);
										recalcStats(target);
									}
									break;
								case 3:
								case 4:
								case 5:
								case 11:
								case 12:
								case 26:
								case 27:
								case 29:
								case 30:
								case 31:
								case 32:
								case 34:
									if (unit.cards[i].hit) {
										boolean immune = false;
										// Types 3 and 26 do nothing to the kinds in this list.
										if (unit.cards[i].type == 3 || unit.cards[i].type == 26) {
											int[] immuneKinds = new int[]{14, 17, 18, 19, 20, 22, 23, 24, 25, 27, 28, 29, 30, 31, 33,
													35, 36, 37, 38, 39, 40, 41, 42};

											for (byte k = 0; k < immuneKinds.length; ++k) {
												if (target.kind == immuneKinds[k]) {
													immune = true;
												}
											}
										}

										if (!containsEffect(target, unit.cards[i]) && !immune) {
											tryAddEffect(target, unit.cards[i]);
											recalcStats(unit.game.effectUnits[i]);
										}
									}
									break;
								case 6:
								case 36:
									// Types 6, 10 and 36 change HP by the card value once, on the
									// first release frame.
									if (unit.attackFrames == 10) {
										addEffectValue(target, unit.cards[i].value);
									}
									break;
								case 9:
									// If the target already holds this card, a target that is the
									// caster dies, and any other target is healed to full.
									if (containsEffect(target, unit.cards[i]) && unit == target) {
										unit.hp = 0;
										unit.alive = false;
									} else if (containsEffect(target, unit.cards[i])) {
										target.hp = target.maxHp;
									}

									tryAddEffect(target, unit.cards[i]);
									break;
								case 10:
									if (unit.attackFrames == 10) {
										addEffectValue(target, unit.cards[i].value);
									}
									break;
								case 24:
									if (!containsEffect(target, unit.cards[i])) {
										tryAddEffect(target, unit.cards[i]);
										addEffectValue(target, unit.cards[i].value);
									}
									break;
								case 25:
								case 28:
									if (!containsEffect(target, unit.cards[i])) {
										tryAddEffect(target, unit.cards[i]);
									}
									break;
								default:
									break;
							}
						}

						unit.attackFrames--;
						if (unit.attackFrames <= 0) {
							unit.attackFrames = 0;
						}

						// After 10 release frames, the sequence is released and dropped. A
						// player-driven cast then goes to phase 6, any other to phase 4.
						if (unit.attackFrames == 0) {
							unit.waitingForRelease = false;
							if (unit.isPlayer) {
								phase = 6;
							} else {
								phase = 4;
							}

							unit.frameIndex = 0;
							unit.attackSequence.release();
							unit.attackSequence = null;
						}
					}
				} else if (phase == 6) {
					// Phase 6 holds for 12 ticks before the phase-5 replay.
					if (++phaseTimer >= 12) {
						phaseTimer = 0;
						phase = 5;
					}
				} else {
					if (Animation.getFrameCount(loadSprite(unit.kind, unit.game), unit.frameIndex) <= 1) {
						if (GameScreen.frame % 20 == 0) {
							++unit.spriteFrame;
						}
					} else if (GameScreen.frame % 2 == 0) {
						++unit.spriteFrame;
					}

					if (unit.spriteFrame >= Animation.getFrameCount(loadSprite(unit.kind, unit.game), unit.frameIndex)) {
						unit.finished = true;
						resetState(unit);
					}
				}
				break;
			case 7:
				if (unit.subState == -1) {
					index = unit.game.indexOfUnit(unit, true);
					// The slide offset grows by 15 per frame until it passes the current frame
					// width plus 30. A width of 40 needs 75, reached on the fifth frame; the unit
					// is then left in state 8.
					unit.game.heroSlide[index] += 15;
					if (unit.game.heroSlide[index] >= Animation.getFrameSize(loadSprite(unit.kind, unit.game), unit.game.heroes[index].frameIndex, unit.game.heroes[index].spriteFrame)[0] + 30) {
						unit.state = 8;
					}
				} else {
					index = unit.game.indexOfUnit(unit, false);
					unit.game.monsterSlide[index] += 15;
					if (unit.game.monsterSlide[index] >= Animation.getFrameSize(loadSprite(unit.game.monsters[index].kind, unit.game), unit.game.monsters[index].frameIndex, unit.game.monsters[index].spriteFrame)[0] + 30) {
						unit.state = 8;
					}
				}
				break;
			case 10:
				// Holds for 10 ticks of the shared phaseTimer, then returns to idle.
				if (++phaseTimer > 9) {
					phaseTimer = 0;
					resetState(unit);
				}
				break;
			case 11:
				// A positive pendingDamage is added as healing on tick 4; the state ends after
				// tick 12.
				if (++phaseTimer == 4 && unit.pendingDamage > 0) {
					addEffectValue(unit, unit.pendingDamage);
				}

				if (phaseTimer > 11) {
					phaseTimer = 0;
					resetState(unit);
				}
				break;
			case 12:
				if (GameScreen.frame % 3 > 0) {
					++unit.spriteFrame;
				}

				// The row plays to its end, phase 1 rewinds it, and after a second full play phase
				// 2 resets the counters and calls settleVictory.
				if (phase == 0) {
					if (unit.spriteFrame >= Animation.getFrameCount(loadSprite(unit.kind, unit.game), unit.frameIndex)) {
						phase = 1;
					}
				} else if (phase == 1) {
					if (unit.spriteFrame >= Animation.getFrameCount(loadSprite(unit.kind, unit.game), unit.frameIndex)) {
						unit.spriteFrame = 0;
						phase = 2;
					}
				} else if (phase == 2 && unit.spriteFrame >= Animation.getFrameCount(loadSprite(unit.kind, unit.game), unit.frameIndex)) {
					phase = 0;
					unit.spriteFrame = 0;
					unit.frameIndex = 0;
					unit.game.settleVictory();
				}
				break;
			default:
				break;
		}

		if (unit.stateCooldown >= 0) {
			unit.stateCooldown -= 2;
		}
	}

	/**
	 * Caps HP at maxHp, floors it at 0 and marks the unit dead there. It returns true only on
	 * death: hp 10 with -25 gives 0 and true.
	 */
	static boolean addHp(BattleUnit unit, int hpModifier) {
		unit.hp += hpModifier;
		if (unit.hp > unit.maxHp) {
			unit.hp = unit.maxHp;
		}

		if (unit.hp <= 0) {
			unit.hp = 0;
			unit.alive = false;
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Draws the unit at (x, y) for its current state. dir is -1 or +1 and mirrors the dash and hit
	 * offsets. Drawing also updates state: effect 33 is added or removed, the death overlay is
	 * advanced, and bubblePos and the target points are written.
	 */
	public static void drawUnit(BattleUnit unit, Graphics graphics, Animation sprite, int x, int y, int dir) {
		// The shadow is skipped for the wait, slide-out and attack states, which draw their own
		// shadow or none.
		if (unit.state != 3 && unit.state != 7 && unit.alive && unit.state != 1 && unit.state != 6) {
			graphics.drawImage(unit.game.shadowImage, x - unit.game.shadowImage.getWidth() / 2, y - unit.game.shadowImage.getHeight() / 2, 0);
		}

		// Kind 1 holding skill 13 carries effect 33 while at full HP, and startAttackState turns
		// that into 1.5 times melee power.
		if (unit.kind == 1 && hasSkill(unit, 13)) {
			Effect fullHpBonus;
			(fullHpBonus = new Effect()).type = 33;
			fullHpBonus.duration = 2;
			if (unit.hp == unit.maxHp) {
				tryAddEffect(unit, fullHpBonus);
			} else if (hasEffect(unit, 33)) {
				removeEffect(unit, 33);
			}
		}

		int offset;
		int baseX;
		int baseY;
		int drawX;
		int shift;
		int hitFrame;
		switch(unit.state) {
			case 0:
			case 4:
			case 7:
				// A dead unit with subState 1 is not drawn.
				if (!unit.alive && unit.subState == 1) {
					break;
				}

				unit.frameIndex = 0;
				// The unit sprite is hidden on the second-to-last death frame. Reaching the last
				// frame marks every monster dead, frees the death animation and settles the battle.
				if (!unit.dying || unit.animFrame != Animation.getFrameCount(unit.game.battleScreen.specialAnim, 0) - 2) {
					// A dead or effect-32 unit on the dir -1 side is drawn with the death
					// animation instead of its sprite.
					if (dir == -1 && (!unit.alive || hasEffect(unit, 32))) {
						Animation.draw(unit.game.deathAnim, graphics, x, y, 0, unit.spriteFrame, Util.isFlipped(dir));
					} else {
						Animation.draw(sprite, graphics, x, y, unit.frameIndex, unit.spriteFrame, false);
					}
				}

				if (unit.dying && unit.animFrame < Animation.getFrameCount(unit.game.battleScreen.specialAnim, 0)) {
					Animation.draw(unit.game.battleScreen.specialAnim, graphics, x, y, 0, unit.animFrame, false);
					if (GameScreen.frame % 2 == 0) {
						++unit.animFrame;
					}

					if (unit.animFrame == Animation.getFrameCount(unit.game.battleScreen.specialAnim, 0) - 1) {
						unit.alive = false;
						unit.dying = false;
						unit.animFrame = 0;

						for (byte i = 0; i < unit.game.monsters.length; ++i) {
							if (unit.game.monsters[i] != null) {
								unit.game.monsters[i].dying = false;
								unit.game.monsters[i].animFrame = 0;
								unit.game.monsters[i].alive = false;
							}
						}

						Animation.release(unit.game.battleScreen.specialAnim);
						unit.game.battleScreen.specialAnim = null;
						GameScreen.refreshScreen();
						unit.game.settleVictory();
					}
				}
				break;
			case 1:
				// Extra distance kept from the target per kind, added to the 35 to 45 pixel gap
				// below.
				offset = 0;
				if (unit.kind == 0) {
					offset = 23;
				} else if (unit.kind == 1) {
					offset = 30;
				} else if (unit.kind == 2) {
					offset = 10;
				}

				if (phase == 0) {
					// In phase 0 the unit steps back by phaseTimer (10, then 20) away from its
					// facing before dashing.
					drawX = x + (dir == -1 ? phaseTimer : -1 * phaseTimer);
					graphics.drawImage(unit.game.shadowImage, drawX - unit.game.shadowImage.getWidth() / 2, y - unit.game.shadowImage.getHeight() / 2, 0);
					Animation.draw(sprite, graphics, drawX, y, unit.frameIndex, unit.spriteFrame, false);
				} else if (phase == 1) {
					drawX = x + (dir == -1 ? phaseTimer : -1 * phaseTimer);
					if (phaseTimer < 2) {
						Animation.draw(unit.game.trailAnim, graphics, drawX - (dir == -1 ? 5 : -5), y, 0, phaseTimer, false);
					}

					if (phaseTimer < 3) {
						Animation.draw(unit.game.dashAnim, graphics, drawX, y, 0, phaseTimer, false);
					}
				} else if (phase == 2) {
					if (unit == unit.game.playerUnit) {
						baseX = unit.game.playerTargetX;
						baseY = unit.game.playerTargetY;
					} else {
						baseX = unit.game.enemyTargetX;
						baseY = unit.game.enemyTargetY;
					}

					// For dir -1, kind 0 lands 63 pixels left of the target point, then stands 68
					// away in phase 3 or 5 and 58 away afterwards; dir +1 mirrors this to the
					// right.
					drawX = baseX - (dir == -1 ? offset + 40 : -40 - offset);
					if (phaseTimer < 3) {
						Animation.draw(unit.game.dashAnim, graphics, drawX, baseY, 0, phaseTimer, false);
					} else {
						drawX = baseX - (dir == -1 ? offset + 35 : -35 - offset);
						graphics.drawImage(unit.game.shadowImage, drawX - unit.game.shadowImage.getWidth() / 2, baseY - unit.game.shadowImage.getHeight() / 2, 0);
						Animation.draw(sprite, graphics, drawX, baseY, unit.frameIndex, unit.spriteFrame, false);
					}
				} else if (phase == 3 || phase == 5) {
					if (unit == unit.game.playerUnit) {
						baseX = unit.game.playerTargetX;
						baseY = unit.game.playerTargetY;
					} else {
						baseX = unit.game.enemyTargetX;
						baseY = unit.game.enemyTargetY;
					}

					drawX = baseX - (dir == -1 ? offset + 45 : -45 - offset);
					graphics.drawImage(unit.game.shadowImage, drawX - unit.game.shadowImage.getWidth() / 2, baseY - unit.game.shadowImage.getHeight() / 2, 0);
					Animation.draw(sprite, graphics, drawX, baseY, unit.frameIndex, unit.spriteFrame, false);
				} else {
					if (unit == unit.game.playerUnit) {
						baseX = unit.game.playerTargetX;
						baseY = unit.game.playerTargetY;
					} else {
						baseX = unit.game.enemyTargetX;
						baseY = unit.game.enemyTargetY;
					}

					drawX = baseX - (dir == -1 ? offset + 35 : -35 - offset);
					graphics.drawImage(unit.game.shadowImage, drawX - unit.game.shadowImage.getWidth() / 2, baseY - unit.game.shadowImage.getHeight() / 2, 0);
					Animation.draw(sprite, graphics, drawX, baseY, unit.frameIndex, unit.spriteFrame, false);
				}
				break;
			case 2:
				shift = 0;
				if (dir == -1) {
					hitFrame = 0;
					// For the first four frames (actionTimer 20 to 17) the cached sprite is
					// knocked 8 pixels back and the bubble point is recorded if the hit was
					// flagged. After that the offset shrinks as actionTimer / 2, so 16 gives 8 and
					// 2 gives 1.
					if (unit.actionTimer > 16) {
						shift = -8;
						sprite = getCachedSprite(unit.kind, unit.game);
						Animation.draw(sprite, graphics, x - 8, y, unit.frameIndex, unit.spriteFrame, false);
						hitFrame = unit.actionTimer / 2 % Animation.getFrameCount(unit.game.hitAnim, 0);
						if (unit.game.hitFlag) {
							bubblePos[0] = 1;
							bubblePos[1] = x - 8;
							bubblePos[2] = y - Animation.getFrameSize(sprite, unit.frameIndex, unit.spriteFrame)[1] / 2;
						}
					} else if (unit.actionTimer > 0) {
						shift = -unit.actionTimer / 2;
						Animation.draw(sprite, graphics, x + shift, y, unit.frameIndex, unit.spriteFrame, false);
						hitFrame = unit.actionTimer / 2 % Animation.getFrameCount(unit.game.hitAnim, 0);
					}

					// The hit flash plays from row 1 while actionTimer is 10 or more.
					if (unit.actionTimer >= 10) {
						Animation.draw(unit.game.hitAnim, graphics, x + shift, y - Animation.getFrameSize(sprite, unit.frameIndex, unit.spriteFrame)[1] / 2, 1, hitFrame, false);
					}
				} else {
					hitFrame = 0;
					if (unit.actionTimer > 16) {
						shift = 8;
						sprite = getCachedSprite(unit.kind, unit.game);
						Animation.draw(sprite, graphics, x + 8, y, unit.frameIndex, unit.spriteFrame, false);
						hitFrame = unit.actionTimer / 2 % Animation.getFrameCount(unit.game.hitAnim, 0);
						if (unit.game.hitFlag) {
							bubblePos[0] = 1;
							bubblePos[1] = x + 8;
							bubblePos[2] = y - Animation.getFrameSize(sprite, unit.frameIndex, unit.spriteFrame)[1] / 2;
						}
					} else if (unit.actionTimer > 0) {
						shift = unit.actionTimer / 2;
						Animation.draw(sprite, graphics, x + shift, y, unit.frameIndex, unit.spriteFrame, false);
						hitFrame = unit.actionTimer / 2 % Animation.getFrameCount(unit.game.hitAnim, 0);
					}

					if (unit.actionTimer >= 10) {
						Animation.draw(unit.game.hitAnim, graphics, x + shift, y - Animation.getFrameSize(sprite, unit.frameIndex, unit.spriteFrame)[1] / 2, 1, hitFrame, false);
					}
				}

				unit.game.drawDamage(graphics, unit, x + shift - 12, y - Animation.getFrameSize(sprite, unit.frameIndex, unit.spriteFrame)[1]);
				break;
			case 3:
				Animation.draw(unit.game.waitAnim, graphics, x, y, 0, unit.waitTimer, false);
				break;
			case 5:
			case 9:
				// Each axis gets a random offset from -2 to 2; state 9 uses the same drawing with
				// no shake.
				int shakeX = (Util.randomInt(GameScreen.random, 2) == 0 ? 1 : -1) * Util.randomInt(GameScreen.random, 3);
				int shakeY = (Util.randomInt(GameScreen.random, 2) == 0 ? 1 : -1) * Util.randomInt(GameScreen.random, 3);
				if (unit.state == 9) {
					shakeX = 0;
					shakeY = 0;
				}

				Animation shaken = getCachedSprite(unit.kind, unit.game);
				Animation.draw(shaken, graphics, x + shakeX, y + shakeY, unit.frameIndex, unit.spriteFrame, false);
				break;
			case 6:
				offset = 0;
				if (unit.kind == 0) {
					offset = 23;
				} else if (unit.kind == 1) {
					offset = 30;
				} else if (unit.kind == 2) {
					offset = 10;
				}

				if (phase == 0) {
					drawX = x + (dir != -1 ? -1 * phaseTimer : phaseTimer);
					graphics.drawImage(unit.game.shadowImage, drawX - unit.game.shadowImage.getWidth() / 2, y - unit.game.shadowImage.getHeight() / 2, 0);
					Animation.draw(sprite, graphics, drawX, y, unit.frameIndex, unit.spriteFrame, false);
				} else if (phase == 1) {
					if (phaseTimer < 2) {
						Animation.draw(unit.game.trailAnim, graphics, x, y, 0, phaseTimer, Util.isFlipped(dir * -1));
					}

					if (phaseTimer < 3) {
						Animation.draw(unit.game.dashAnim, graphics, x, y, 0, phaseTimer, Util.isFlipped(dir * -1));
					}
				} else if (phase == 2) {
					if (unit == unit.game.playerUnit) {
						baseX = unit.game.playerTargetX;
						baseY = unit.game.playerTargetY;
					} else {
						baseX = unit.game.enemyTargetX;
						baseY = unit.game.enemyTargetY;
					}

					drawX = baseX - (dir != -1 ? -40 - offset : offset + 40);
					if (phaseTimer < 3) {
						Animation.draw(unit.game.dashAnim, graphics, drawX, baseY, 0, phaseTimer, Util.isFlipped(dir));
					} else {
						drawX = baseX - (dir != -1 ? -40 - offset : offset + 40);
						graphics.drawImage(unit.game.shadowImage, drawX - unit.game.shadowImage.getWidth() / 2, baseY - unit.game.shadowImage.getHeight() / 2, 0);
						Animation.draw(sprite, graphics, drawX, baseY, unit.frameIndex, unit.spriteFrame, false);
					}
				} else if (phase == 3 || phase == 5) {
					if (unit == unit.game.playerUnit) {
						baseX = unit.game.enemyTargetX;
						baseY = unit.game.enemyTargetY;
					} else {
						baseX = unit.game.playerTargetX;
						baseY = unit.game.playerTargetY;
					}

					// While casting, the unit stands on its target's point, and that point becomes
					// posX and posY.
					unit.posX = baseX;
					unit.posY = baseY;
					Animation current = sprite;
					if (phase == 5 && phaseTimer >= 3) {
						current = getCachedSprite(unit.kind, unit.game);
					}

					Animation.draw(current, graphics, baseX, baseY, unit.frameIndex, unit.spriteFrame, false);
					if (phase == 5) {
						Animation.draw(unit.game.hitAnim, graphics, baseX, baseY - Animation.getFrameSize(current, unit.frameIndex, unit.spriteFrame)[1] / 2, 1, phaseTimer, false);
					}

					graphics.drawImage(unit.game.shadowImage, baseX - unit.game.shadowImage.getWidth() / 2, baseY - unit.game.shadowImage.getHeight() / 2, 0);
				} else {
					if (unit == unit.game.playerUnit) {
						baseY = unit.game.enemyTargetY;
						baseX = unit.game.enemyTargetX;
					} else {
						baseX = unit.game.playerTargetX;
						baseY = unit.game.playerTargetY;
					}

					graphics.drawImage(unit.game.shadowImage, baseX - unit.game.shadowImage.getWidth() / 2, baseY - unit.game.shadowImage.getHeight() / 2, 0);
					Animation.draw(sprite, graphics, baseX, baseY, unit.frameIndex, unit.spriteFrame, false);
				}

				// All four target coordinates are zeroed after a skill draw, so they must be set
				// again before the next frame.
				unit.game.enemyTargetX = 0;
				unit.game.enemyTargetY = 0;
				unit.game.playerTargetY = 0;
				unit.game.playerTargetX = 0;
				break;
			case 10:
				graphics.drawImage(unit.game.shadowImage, x - unit.game.shadowImage.getWidth() / 2, y - unit.game.shadowImage.getHeight() / 2, 0);
				Animation.draw(sprite, graphics, x, y, unit.frameIndex, unit.spriteFrame, false);
				// Nothing extra is drawn for state 10.
				if (phaseTimer == 0) {
				}
				break;
			case 11:
				graphics.drawImage(unit.game.shadowImage, x - unit.game.shadowImage.getWidth() / 2, y - unit.game.shadowImage.getHeight() / 2, 0);
				Animation.draw(sprite, graphics, x, y, unit.frameIndex, unit.spriteFrame, false);
				// The heal overlay shows frame phaseTimer / 2, one frame per two ticks.
				Animation.draw(unit.game.healAnim, graphics, x, y, 0, phaseTimer / 2, false);
				break;
			case 12:
				if (unit.alive) {
					graphics.drawImage(unit.game.shadowImage, x - unit.game.shadowImage.getWidth() / 2, y - unit.game.shadowImage.getHeight() / 2, 0);
					Animation.draw(sprite, graphics, x, y, unit.frameIndex, unit.spriteFrame, false);
				}
				break;
			default:
				break;
		}

		BattleUnit selected;
		// Icons belong to the selected hero and are drawn while a unit of the same kind is drawn.
		// Only type-7 effects get an icon.
		if (unit.state != 3 && unit.state != 7 && unit.state != 1 && unit.state != 6 && unit.alive && unit.effectList != null && unit.effectList.size() > 0
				&& unit.game.infoMode == 1 && (selected = unit.game.heroes[unit.game.selectedIndex]).kind == unit.kind) {
			int iconX;
			if (dir == -1) {
				iconX = 5;
			} else {
				// Icons are 16 pixels apart and right-aligned with a 5-pixel margin: a width of
				// 240 with 3 effects starts at 187.
				iconX = ((Displayable) GameScreen.canvas).getWidth() - 16 * selected.effectList.size() - 5;
			}

			for (byte i = 0; i < selected.effectList.size(); ++i) {
				Effect effect;
				if ((effect = (Effect) selected.effectList.elementAt(i)).type == 7) {
					if (Effect.defendUpAnim == null) {
						Effect.defendUpAnim = new Animation("/attack/defendup.ani");
					}

					Animation.draw(Effect.defendUpAnim, graphics, iconX + (i << 4), 5, 0, GameScreen.frame % Animation.getFrameCount(Effect.defendUpAnim, 0), false);
					GameScreen.drawNumber(graphics, effect.duration, iconX + (i << 4) + 12, 17);
				}
			}
		}

	}

	/**
	 * Order of the returned stats: HP, MP, attack, agility, dodge, defense.
	 */
	private static int[] loadStats(int type, GameScreen game) {
		new UnitLoader(game);
		int[] stats;
		return stats = UnitLoader.getStats(type);
	}

	/**
	 * Ranks by the highest of attack, agility, dodge and defense: below 60 gives 0, 60 to 79 gives
	 * 1, 80 to 94 gives 2, and anything else gives 3. A best of 72 gives 1, and a best of 0 also
	 * gives 3.
	 */
	static int getRank(int type, GameScreen game) {
		new UnitLoader(game);
		int[] stats = UnitLoader.getStats(type);
		int best = 0;

		for (int i = 2; i < stats.length; ++i) {
			if (stats[i] > best) {
				best = stats[i];
			}
		}

		int rank;
		if (best > 0 && best < 60) {
			rank = 0;
		} else if (best >= 60 && best < 80) {
			rank = 1;
		} else if (best >= 80 && best < 95) {
			rank = 2;
		} else {
			rank = 3;
		}

		return rank;
	}

	static int[][] getDrops(int value) {
		return templates[value].items;
	}

	static String getTemplateName(int value) {
		String name;
		return name = templates[value].name;
	}

	/**
	 * With keepExp, max values are reset to base and current values are clamped. Without it, the
	 * amount already lost is kept: baseHp 120, maxHp 100 and hp 70 give hp 90; hp 0 refills to
	 * full. Attack, defense, dodge and agility always return to base, so the later layers must be
	 * reapplied.
	 */
	private static void applyLevel(BattleUnit unit, boolean keepExp) {
		if (keepExp) {
			unit.maxHp = unit.baseHp;
			if (unit.hp > unit.maxHp) {
				unit.hp = unit.maxHp;
			}

			unit.maxMp = unit.baseMp;
			if (unit.mp > unit.maxMp) {
				unit.mp = unit.baseMp;
			}
		} else {
			if (unit.hp == 0) {
				unit.hp = unit.baseHp;
				unit.maxHp = unit.baseHp;
			} else {
				unit.hp = unit.baseHp - (unit.maxHp - unit.hp);
			}

			unit.maxHp = unit.baseHp;
			if (unit.mp == 0) {
				unit.mp = unit.baseMp;
				unit.maxMp = unit.baseMp;
			} else {
				unit.mp = unit.baseMp - (unit.maxMp - unit.mp);
			}

			unit.maxMp = unit.baseMp;
		}

		unit.attack = unit.baseAttack;
		unit.defense = unit.baseDefense;
		unit.dodge = unit.baseDodge;
		unit.agility = unit.baseAgility;
	}

	private static void applySkill(BattleUnit unit, Weapon skill) {
		if (skill != null) {
			int[] bonus;
			// Bonus columns follow the stat order; HP and MP bonuses raise both current and max
			// values.
			if ((bonus = Weapon.getStatBonuses(skill, skill.effectType, unit.game))[0] != 0) {
				unit.hp += bonus[0];
				unit.maxHp += bonus[0];
			}

			if (bonus[1] != 0) {
				unit.mp += bonus[1];
				unit.maxMp += bonus[1];
			}

			if (bonus[2] != 0) {
				unit.attack += bonus[2];
			}

			if (bonus[3] != 0) {
				unit.agility += bonus[3];
			}

			if (bonus[4] != 0) {
				unit.dodge += bonus[4];
			}

			if (bonus[5] != 0) {
				unit.defense += bonus[5];
			}

		}
	}

	/**
	 * Rebuilds the stats in a fixed order: base values, the level bonus for kinds below 3,
	 * equipped items, then each effect's percentage applied to the running value. For effect 1
	 * with value 20, attack 85 gives 85 / 10 = 8, times 20 is 160, divided by 10 is 16, for 101 in
	 * total.
	 */
	public static void recalcStats(BattleUnit unit) {
		applyLevel(unit, false);
		if (unit.kind < 3) {
			applyBonus(unit);
		}

		for (int i = 0; i < unit.skills.length; ++i) {
			applySkill(unit, unit.skills[i]);
		}

		if (unit.effectList != null && unit.effectList.size() > 0) {
			for (byte i = 0; i < unit.effectList.size(); ++i) {
				Effect effect;
				if ((effect = (Effect)unit.effectList.elementAt(i)) != null) {
					switch(effect.type) {
						case 1:
							unit.attack += unit.attack / 10 * effect.value / 10;
							break;
						case 2:
							unit.dodge += unit.dodge / 10 * effect.value / 10;
							break;
						case 7:
							unit.agility += unit.agility * effect.value / 100;
							break;
						case 18:
							unit.attack -= unit.attack / 10 * effect.value / 10;
							break;
						case 19:
							unit.agility -= unit.agility * effect.value / 100;
							break;
						case 22:
							unit.dodge -= unit.dodge / 10 * effect.value / 10;
							break;
						default:
							break;
					}
				}
			}
		}

		if (unit.hp < 0) {
			unit.hp = 0;
		}

		if (unit.mp < 0) {
			unit.mp = 0;
		}

	}

	/**
	 * Reads the same useWid field as getTemplateValue.
	 */
	static int getTemplateHp(int type) {
		int value;
		return value = templates[type].useWid;
	}

	/**
	 * Frees both cached animations of every table entry; getCachedSprite rebuilds the alternate
	 * one on its next use.
	 */
	static void releaseSprites() {
		for (int i = 0; i < MonsterImageTable.entries.length; ++i) {
			if (MonsterImageTable.entries[i] != null && MonsterImageTable.entries[i].anim != null) {
				Animation.release(MonsterImageTable.entries[i].anim);
				MonsterImageTable.entries[i].anim = null;
			}

			if (MonsterImageTable.entries[i] != null && MonsterImageTable.entries[i].altAnim != null) {
				Animation.release(MonsterImageTable.entries[i].altAnim);
				MonsterImageTable.entries[i].altAnim = null;
			}
		}

	}

	/**
	 * State 10 holds the unit still until the shared phaseTimer passes 9.
	 */
	static void startSkill(BattleUnit unit, int targetIdx) {
		unit.stateCooldown = -1;
		unit.state = 10;
		unit.subState = targetIdx;
		unit.pendingDamage = 0;
		unit.frameIndex = 0;
		unit.spriteFrame = 0;
	}

	/**
	 * State 11 adds damage as healing on its fourth tick when it is positive; zero or negative
	 * values only play the heal animation.
	 */
	static void startRecover(BattleUnit unit, int damage, boolean stateFlag, int targetIdx) {
		phaseTimer = 0;
		unit.attackFlag = stateFlag;
		unit.stateCooldown = -1;
		unit.state = 11;
		unit.subState = targetIdx;
		unit.pendingDamage = damage;
		unit.frameIndex = 0;
		unit.spriteFrame = 0;
	}

}
