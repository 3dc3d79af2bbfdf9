/*
 * Loads the game's option tables from text resources into static arrays held by other classes,
 * with one loader per resource. Each loader gets the whole text from GameCanvas.readText and reads
 * a count tag to size its array. It then walks the records with String.indexOf, each search
 * starting where the previous one stopped, so tags must appear in the order they are searched.
 * Fields inside a record are split by '|' and records end with "\r\n". loadMapMan and loadMan use
 * the reader passed to the constructor, the static loaders take one as a parameter, and each call
 * replaces the arrays it fills.
 */
import java.util.Vector;

public final class OptionLoader
{
    /**
     * Held only for loadMapMan and loadMan; the static loaders never touch it.
     */
    private GameCanvas reader;

    public OptionLoader(final GameCanvas reader) {
        this.reader = reader;
    }

    final void loadMapMan() {
        final String s = this.reader.readText("/option/mapman.txt");
        int indexOf = s.indexOf("@count=", 0);
        int indexOf2 = s.indexOf("\r\n", indexOf);
        // The count is the text between the '=' after "@count=" and the line end, so
        // "@count=3\r\n" gives three entries; a non-numeric count throws NumberFormatException
        // before anything is assigned.
        GameData.mapMen = new MapInfo[Integer.parseInt(s.substring(s.indexOf("=", indexOf) + 1, indexOf2))];
        for (int i = 0; i < GameData.mapMen.length; ++i) {
            // The search begins at indexOf2, the end of the previous record's line (the count line
            // on the first pass), so each pass lands on the next "@mapman" record.
            int indexOf3 = s.indexOf("@id=", s.indexOf("@mapman", indexOf2));
            int indexOf4 = s.indexOf("|", indexOf3 = s.indexOf("=", indexOf3));
            // the id is parsed but not stored
            Integer.parseInt(s.substring(indexOf3 + 1, indexOf4));
            final int srcStart = s.indexOf("=", s.indexOf("@src=", indexOf4)) + 1;
            // Moving indexOf2 to the end of the src line is what advances the loop to the
            // following record.
            indexOf2 = s.indexOf("\r\n", srcStart);
            final String src = s.substring(srcStart, indexOf2);
            GameData.mapMen[i] = new MapInfo();
            GameData.mapMen[i].src = src;
        }
    }

    /**
     * Fills GameData.men from man.txt, reading id, mapManID, headPath and name in that order, with
     * name running to the line end.
     */
    final void loadMan() {
        final String s = this.reader.readText("/option/man.txt");
        int indexOf = s.indexOf("@count=", 0);
        int indexOf2 = s.indexOf("\r\n", indexOf);
        // slot 0 stays empty, entries start at index 1
        GameData.men = new PersonInfo[Integer.parseInt(s.substring(s.indexOf("=", indexOf) + 1, indexOf2)) + 1];
        for (int i = 1; i < GameData.men.length; ++i) {
            // Each tag is searched from the '=' of the tag before it, so a record must list id,
            // mapManID, headPath and name in this order or a field is read from the wrong place.
            final int idStart = s.indexOf("=", s.indexOf("@id=", s.indexOf("@man|", indexOf2)));
            final int id = Integer.parseInt(s.substring(idStart + 1, s.indexOf("|", idStart)));
            final int indexOf3 = s.indexOf("=", s.indexOf("@mapManID=", idStart));
            final int mapManId = Integer.parseInt(s.substring(indexOf3 + 1, s.indexOf("|", indexOf3)));
            final int indexOf4 = s.indexOf("=", s.indexOf("@headPath=", indexOf3));
            final String headPath = s.substring(indexOf4 + 1, s.indexOf("|", indexOf4));
            final int indexOf5 = s.indexOf("=", s.indexOf("@name=", indexOf4));
            // indexOf2 ends on this record's line break, which is where the next "@man|" search
            // starts.
            indexOf2 = s.indexOf("\r\n", indexOf5);
            final String name = s.substring(indexOf5 + 1, indexOf2);
            GameData.men[i] = new PersonInfo();
            GameData.men[i].headPath = headPath;
            GameData.men[i].name = name;
            GameData.men[i].id = id;
            GameData.men[i].mapManId = mapManId;
        }
    }

    static void loadTasks(final GameCanvas reader) {
        final String s = reader.readText("/option/task.txt");
        int indexOf = s.indexOf("@count", 0);
        int indexOf2 = s.indexOf("=", indexOf);
        int indexOf3 = s.indexOf("\r\n", indexOf2);
        // Unlike men, this array has no spare slot, so task i lives at index i starting from 0.
        Task.infos = new TaskInfo[Integer.parseInt(s.substring(indexOf2 + 1, indexOf3))];
        for (int i = 0; i < Task.infos.length; ++i) {
            final int idStart = s.indexOf("=", s.indexOf("@id=", s.indexOf("@task|", indexOf3)));
            final int id = Integer.parseInt(s.substring(idStart + 1, s.indexOf("|", idStart)));
            final int indexOf4 = s.indexOf("=", s.indexOf("@sw=", idStart));
            final int sw = Integer.parseInt(s.substring(indexOf4 + 1, s.indexOf("|", indexOf4)));
            final int indexOf5 = s.indexOf("=", s.indexOf("@name=", indexOf4));
            final String name = s.substring(indexOf5 + 1, s.indexOf("|", indexOf5));
            final int indexOf6 = s.indexOf("=", s.indexOf("@intro=", indexOf5));
            // The intro runs to the line end, and indexOf3 is left there so the next "@task|"
            // search starts after this record.
            indexOf3 = s.indexOf("\r\n", indexOf6);
            // the intro is read but not stored
            s.substring(indexOf6 + 1, indexOf3);
            Task.infos[i] = new TaskInfo();
            Task.infos[i].id = id;
            Task.infos[i].sw = sw;
            Task.infos[i].name = name;
        }
    }

    static void loadItemTypes(final GameCanvas reader) {
        final String s = reader.readText("/option/itemType.txt");
        int indexOf = s.indexOf("@count", 0);
        int pos = s.indexOf("=", indexOf);
        int lineEnd = s.indexOf("\r\n", pos);
        Weapon.chapters = new Chapter[Integer.parseInt(s.substring(pos + 1, lineEnd))];
        // There is one empty vector for each item type, made before parsing so that itemLists[i]
        // lines up with chapters[i].
        GameScreen.itemLists = new Vector[Weapon.chapters.length];
        for (int i = 0; i < GameScreen.itemLists.length; ++i) {
            GameScreen.itemLists[i] = new Vector<>();
        }
        // imgPath and onePrice sit on header lines after the count and are searched in that order,
        // before the first item type.
        pos = s.indexOf("=", s.indexOf("@imgPath", pos));
        lineEnd = s.indexOf("\r\n", pos);
        Weapon.imgPath = s.substring(pos + 1, lineEnd);
        pos = s.indexOf("=", s.indexOf("@onePrice", pos));
        lineEnd = s.indexOf("\r\n", pos);
        Weapon.onePrice = Integer.parseInt(s.substring(pos + 1, lineEnd));
        for (int i = 0; i < Weapon.chapters.length; ++i) {
            // lineEnd is the end of the onePrice line on the first pass and afterwards the end of
            // the previous chapter's last detail line, so the next "@itemType|" is found after all
            // of that chapter's details.
            pos = s.indexOf("=", s.indexOf("@id", s.indexOf("@itemType|", lineEnd)));
            final int id = Integer.parseInt(s.substring(pos + 1, s.indexOf("|", pos)));
            final int indexOf4 = s.indexOf("=", s.indexOf("@isU=", pos));
            final String isUText = s.substring(indexOf4 + 1, s.indexOf("|", indexOf4));
            // Only the exact text "true" sets the flag; "false" or anything else leaves it false.
            // isE and isW below follow the same rule.
            boolean isU = false;
            if (isUText.equals("false")) {
                isU = false;
            }
            else if (isUText.equals("true")) {
                isU = true;
            }
            final int indexOf5 = s.indexOf("=", s.indexOf("@isE=", indexOf4));
            final String isEText = s.substring(indexOf5 + 1, s.indexOf("|", indexOf5));
            boolean isE = false;
            if (isEText.equals("false")) {
                isE = false;
            }
            else if (isEText.equals("true")) {
                isE = true;
            }
            final int indexOf6 = s.indexOf("=", s.indexOf("@isW=", indexOf5));
            final String isWText = s.substring(indexOf6 + 1, s.indexOf("|", indexOf6));
            boolean isW = false;
            if (isWText.equals("false")) {
                isW = false;
            }
            else if (isWText.equals("true")) {
                isW = true;
            }
            final int indexOf7 = s.indexOf("=", s.indexOf("@isDrop=", indexOf6));
            final String isDropText = s.substring(indexOf7 + 1, s.indexOf("|", indexOf7));
            // isDrop is true only for the exact text "true".
            boolean isDrop = false;
            if (isDropText.equals("true")) {
                isDrop = true;
            }
            final int indexOf8 = s.indexOf("=", s.indexOf("@isShopShow=", indexOf7));
            final String isShopShowText = s.substring(indexOf8 + 1, s.indexOf("|", indexOf8));
            // isShopShow starts true, so only the exact text "false" hides the chapter; any other
            // text keeps it shown.
            boolean isShopShow = true;
            if (isShopShowText.equals("false")) {
                isShopShow = false;
            }
            else if (isShopShowText.equals("true")) {
                isShopShow = true;
            }
            final int indexOf9 = s.indexOf("=", s.indexOf("@imgID=", indexOf8));
            // the image id is parsed but not stored
            Integer.parseInt(s.substring(indexOf9 + 1, s.indexOf("|", indexOf9)));
            // The tag is searched with its leading bar, so "@name=" must come right after a '|'
            // separator.
            final int indexOf10 = s.indexOf("=", s.indexOf("|@name=", indexOf9));
            final String name = s.substring(indexOf10 + 1, s.indexOf("|", indexOf10));
            final int indexOf11 = s.indexOf("=", s.indexOf("|@imgPath=", indexOf10));
            final String imgPath = s.substring(indexOf11 + 1, s.indexOf("|", indexOf11));
            // The itemCount value runs to the line end. That sets both lineEnd and detailPos to
            // the end of the chapter line, so the first detail search begins there.
            int detailPos = s.indexOf("=", s.indexOf("|@itemCount", indexOf11));
            lineEnd = s.indexOf("\r\n", detailPos);
            final int detailCount = Integer.parseInt(s.substring(detailPos + 1, lineEnd));
            Weapon.chapters[i] = new Chapter();
            Weapon.chapters[i].id = id;
            Weapon.chapters[i].imgPath = imgPath;
            Weapon.chapters[i].isE = isE;
            Weapon.chapters[i].name = name;
            Weapon.chapters[i].isW = isW;
            // A count of zero gives an empty array, the detail loop does not run, and the next
            // chapter is searched from this chapter's line end.
            Weapon.chapters[i].details = new ItemDetail[detailCount];
            Weapon.chapters[i].isShopShow = isShopShow;
            Weapon.chapters[i].isU = isU;
            Weapon.chapters[i].isDrop = isDrop;
            for (int j = 0; j < Weapon.chapters[i].details.length; ++j) {
                // detailPos is the chapter line end for the first detail and the '=' of the
                // previous detail's intro afterwards, so each pass finds the next "@itemDetail|".
                int indexOf12 = s.indexOf("=", s.indexOf("@id=", s.indexOf("@itemDetail|", detailPos)));
                final int detailId = Integer.parseInt(s.substring(indexOf12 + 1, s.indexOf("|", indexOf12)));
                indexOf12 = s.indexOf("=", s.indexOf("|@isShow=", indexOf12));
                final String isShowText = s.substring(indexOf12 + 1, s.indexOf("|", indexOf12));
                // isShow starts true, so only the exact text "false" clears it.
                boolean isShow = true;
                if (isShowText.equals("true")) {
                    isShow = true;
                }
                else if (isShowText.equals("false")) {
                    isShow = false;
                }
                final int indexOf13 = s.indexOf("=", s.indexOf("|@isStone=", indexOf12));
                final int indexOf14 = s.indexOf("|", indexOf13);
                final String isStoneText = s.substring(indexOf13 + 1, indexOf14);
                // isStone is true only for the exact text "true".
                boolean isStone = false;
                if (isStoneText.equals("true")) {
                    isStone = true;
                }
                else {
                    isStone = false;
                }
                // the type field is optional and only taken when it follows closely after isStone
                final int typeStart = s.indexOf("|@type=", indexOf13);
                byte type = -1;
                int indexOf15;
                // A type tag counts only if it begins fewer than 20 characters after the bar that
                // closes isStone. If that bar is at 500 and "|@type=" is at 500, the tag is taken;
                // a type tag found far ahead, in a later detail, is ignored and type stays -1.
                if (typeStart != -1 && typeStart - indexOf14 < 20) {
                    indexOf15 = s.indexOf("=", typeStart);
                    type = Byte.parseByte(s.substring(indexOf15 + 1, s.indexOf("|", indexOf15)));
                }
                else {
                    indexOf15 = indexOf14;
                }
                // indexOf15 is the '=' of type when one was read, otherwise the bar after isStone,
                // so duanCount is searched past whichever was last.
                int indexOf17 = s.indexOf("=", s.indexOf("|@duanCount=", indexOf15));
                final int duanCount = Integer.parseInt(s.substring(indexOf17 + 1, s.indexOf("|", indexOf17)));
                indexOf17 = s.indexOf("=", s.indexOf("@att=", indexOf17));
                final String attText = s.substring(indexOf17 + 1, s.indexOf("|", indexOf17));
                // Seven comma-separated values are read into six slots. "1,2,3,4,5,6,7" gives
                // {1,2,3,5,6,7}; with fewer than seven values, substring throws once attPos passes
                // the text length.
                final int[] att = new int[6];
                int attPos = 0;
                int attIndex = 0;
                // seven values are listed, the fourth one is skipped
                for (int k = 0; k < 7; ++k) {
                    int comma = attText.indexOf(",", attPos);
                    if (comma == -1) {
                        // With no comma left, the last value runs to the end of the text.
                        comma = attText.length();
                    }
                    final String value = attText.substring(attPos, comma);
                    attPos = comma + 1;
                    if (k != 3) {
                        att[attIndex] = Integer.parseInt(value);
                        attIndex++;
                    }
                }
                // need stays {-1, -1, -1} when this detail has no "@need=" tag before its lev.
                final int[] need = { -1, -1, -1 };
                // A need tag is taken only if it appears before the next "|@lev=", so a tag
                // belonging to a later detail is never used. "2,5,9" gives {2,5,9}, and the text
                // must hold at least three values.
                int needPos = s.indexOf("@need=", indexOf17);
                if (needPos != -1 && needPos < s.indexOf("|@lev=", indexOf17)) {
                    final String needText = s.substring(s.indexOf("=", needPos) + 1, s.indexOf("|", needPos));
                    int needTextPos = 0;
                    for (int l2 = 0; l2 < need.length; ++l2) {
                        int comma = needText.indexOf(",", needTextPos);
                        if (comma == -1) {
                            comma = needText.length();
                        }
                        final String value = needText.substring(needTextPos, comma);
                        needTextPos = comma + 1;
                        need[l2] = Integer.parseInt(value);
                    }
                }
                else {
                    // With no need tag, later searches continue from the '=' of att.
                    needPos = indexOf17;
                }
                // changeToId stays -1 when this detail has no "@changetoid=" tag before its lev.
                int changeToId = -1;
                // Same pattern as need: the tag counts only before this detail's "|@lev=", and the
                // search starts from needPos.
                int changePos = s.indexOf("@changetoid=", needPos);
                if (changePos != -1 && changePos < s.indexOf("|@lev=", needPos)) {
                    changePos = s.indexOf("=", changePos);
                    changeToId = Integer.parseInt(s.substring(changePos + 1, s.indexOf("|", changePos)));
                }
                else {
                    // With no changetoid tag, the tuzhi search starts from needPos.
                    changePos = needPos;
                }
                final int tuzhiStart = s.indexOf("|@tuzhi=", changePos);
                int tuzhi = -1;
                int levSearchStart;
                // The tuzhi tag counts only when it comes before this detail's lev; otherwise tuzhi
                // stays -1 and the lev search starts from changePos itself.
                if (tuzhiStart != -1 && tuzhiStart < s.indexOf("|@lev=", changePos)) {
                    levSearchStart = s.indexOf("=", tuzhiStart);
                    tuzhi = Integer.parseInt(s.substring(levSearchStart + 1, s.indexOf("|", levSearchStart)));
                }
                else {
                    levSearchStart = changePos;
                }
                // levSearchStart is the furthest point reached among att, need, changetoid and
                // tuzhi, so lev is found after every optional tag that was present.
                int indexOf20 = s.indexOf("=", s.indexOf("|@lev=", levSearchStart));
                final String lev = s.substring(indexOf20 + 1, s.indexOf("|", indexOf20));
                // The useCount tag is matched without its '=', and the value starts after the next
                // '='.
                indexOf20 = s.indexOf("=", s.indexOf("@useCount", indexOf20));
                final int useCount = Integer.parseInt(s.substring(indexOf20 + 1, s.indexOf("|", indexOf20)));
                indexOf20 = s.indexOf("=", s.indexOf("|@imgID=", indexOf20));
                final int imgId = Integer.parseInt(s.substring(indexOf20 + 1, s.indexOf("|", indexOf20)));
                // the colour values are parsed but not stored
                indexOf20 = s.indexOf("=", s.indexOf("@r=", indexOf20));
                Integer.parseInt(s.substring(indexOf20 + 1, s.indexOf("|", indexOf20)));
                indexOf20 = s.indexOf("=", s.indexOf("@g=", indexOf20));
                Integer.parseInt(s.substring(indexOf20 + 1, s.indexOf("|", indexOf20)));
                indexOf20 = s.indexOf("=", s.indexOf("@b=", indexOf20));
                Integer.parseInt(s.substring(indexOf20 + 1, s.indexOf("|", indexOf20)));
                indexOf20 = s.indexOf("=", s.indexOf("@price=", indexOf20));
                final int indexOf21 = s.indexOf("|", indexOf20);
                final int price = Integer.parseInt(s.substring(indexOf20 + 1, indexOf21));
                int swPrice = 0;
                // swprice counts only if the nine characters right after the bar closing price are
                // exactly "@swprice="; otherwise swPrice stays 0. This needs at least nine
                // characters after that bar.
                if (s.substring(indexOf21 + 1, indexOf21 + 10).equals("@swprice=")) {
                    indexOf20 = s.indexOf("=", s.indexOf("@swprice=", indexOf21));
                    swPrice = Integer.parseInt(s.substring(indexOf20 + 1, s.indexOf("|", indexOf20)));
                }
                // indexOf20 is the '=' of swprice when present, otherwise of price, so name is
                // searched after both.
                final int indexOf22 = s.indexOf("=", s.indexOf("@name=", indexOf20));
                final String detailName = s.substring(indexOf22 + 1, s.indexOf("|", indexOf22));
                // The intro runs to the line end. detailPos and lineEnd move there, which
                // positions both the next detail search and the next chapter search after this
                // line.
                detailPos = s.indexOf("=", s.indexOf("@intro=", indexOf22));
                lineEnd = s.indexOf("\r\n", detailPos);
                final String intro = s.substring(detailPos + 1, lineEnd);
                Weapon.chapters[i].details[j] = new ItemDetail();
                Weapon.chapters[i].details[j].id = detailId;
                Weapon.chapters[i].details[j].duanCount = duanCount;
                // att and need are new arrays made in this pass, so no two details share one.
                Weapon.chapters[i].details[j].att = att;
                Weapon.chapters[i].details[j].name = detailName;
                Weapon.chapters[i].details[j].isStone = isStone;
                Weapon.chapters[i].details[j].type = type;
                Weapon.chapters[i].details[j].intro = intro;
                Weapon.chapters[i].details[j].need = need;
                Weapon.chapters[i].details[j].changeToId = changeToId;
                Weapon.chapters[i].details[j].tuzhi = tuzhi;
                // the level is parsed but not stored
                Integer.parseInt(lev);
                Weapon.chapters[i].details[j].useCount = useCount;
                Weapon.chapters[i].details[j].price = price;
                Weapon.chapters[i].details[j].swPrice = swPrice;
                Weapon.chapters[i].details[j].imgId = imgId;
                Weapon.chapters[i].details[j].isShow = isShow;
            }
        }
    }

    /**
     * Fills BattleUnit.templates from monster.txt, keeping name, useWID, monsterimgID, a six-value
     * baseAtt and an optional item list for each record.
     */
    static void loadMonsters(final GameCanvas reader) {
        final String s = reader.readText("/option/monster.txt");
        int n = s.indexOf("@count", 0);
        final int indexOf = s.indexOf("=", n);
        int indexOf2 = s.indexOf("\r\n", indexOf);
        BattleUnit.templates = new MonsterInfo[Integer.parseInt(s.substring(indexOf + 1, indexOf2))];
        for (int i = 0; i < BattleUnit.templates.length; ++i) {
            // The search starts at indexOf2, the end of the previous record's line, and the tags
            // that follow are found in order from there.
            final int idStart = s.indexOf("=", s.indexOf("@id", s.indexOf("@monster", indexOf2)));
            // id and type are parsed but not stored
            Integer.parseInt(s.substring(idStart + 1, s.indexOf("|", idStart)));
            final int typeStart = s.indexOf("=", s.indexOf("@type", idStart));
            Integer.parseInt(s.substring(typeStart + 1, s.indexOf("|", typeStart)));
            final int indexOf3 = s.indexOf("=", s.indexOf("@name", typeStart));
            final String name = s.substring(indexOf3 + 1, s.indexOf("|", indexOf3));
            final int indexOf4 = s.indexOf("=", s.indexOf("@useWID", indexOf3));
            final int useWid = Integer.parseInt(s.substring(indexOf4 + 1, s.indexOf("|", indexOf4)));
            final int indexOf5 = s.indexOf("=", s.indexOf("@monsterimgID=", indexOf4));
            final int imgId = Integer.parseInt(s.substring(indexOf5 + 1, s.indexOf("|", indexOf5)));
            final int indexOf6 = s.indexOf("=", s.indexOf("@baseAtt=", indexOf5));
            final int indexOf7 = s.indexOf("|", indexOf6);
            final String baseAttText = s.substring(indexOf6 + 1, indexOf7);
            final int[] baseAtt = new int[6];
            int index = 0;
            int valueStart = 0;
            // index finds each comma and valueStart moves just past it. "10,20,30,40,50,60" gives
            // {10,20,30,40,50,60}, and the text must hold at least six values.
            for (int j = 0; j < baseAtt.length; ++j) {
                index = baseAttText.indexOf(",", index);
                if (index == -1) {
                    index = baseAttText.length();
                }
                final String value = baseAttText.substring(valueStart, index);
                valueStart = ++index;
                baseAtt[j] = Integer.parseInt(value);
            }
            // The item text runs from "@item=" to the line end, and indexOf2 keeps that line end
            // as the cursor for the next record.
            final int indexOf8 = s.indexOf("@item=", indexOf7);
            indexOf2 = s.indexOf("\r\n", indexOf8);
            final String itemText = s.substring(s.indexOf("=", indexOf8) + 1, indexOf2);
            int[][] items = null;
            // items are listed as "id&count" pairs separated by commas
            if (itemText != null && !itemText.equals("")) {
                int pairStart = 0;
                final Vector vector = new Vector<>();
                int indexOf9 = itemText.indexOf(",", 0);
                while (indexOf9 != -1) {
                    final String pairText = itemText.substring(pairStart, indexOf9);
                    final int[] pair = new int[2];
                    final int index2 = pairText.indexOf("&", 0);
                    pair[0] = Integer.parseInt(pairText.substring(0, index2));
                    pair[1] = Integer.parseInt(pairText.substring(index2 + 1, pairText.length()));
                    vector.addElement(pair);
                    pairStart = indexOf9 + 1;
                    indexOf9 = itemText.indexOf(",", pairStart);
                }
                // The loop exits only when no comma remains, so the text after the last comma, or
                // the whole text when there is no comma, is always added as the final pair.
                if (indexOf9 == -1) {
                    final String lastPairText = itemText.substring(pairStart, itemText.length());
                    final int[] lastPair = new int[2];
                    final int index3 = lastPairText.indexOf("&", 0);
                    lastPair[0] = Integer.parseInt(lastPairText.substring(0, index3));
                    lastPair[1] = Integer.parseInt(lastPairText.substring(index3 + 1, lastPairText.length()));
                    vector.addElement(lastPair);
                }
                final int size = vector.size();
                if (size > 0) {
                    items = new int[size][2];
                    for (int k = 0; k < size; ++k) {
                        items[k] = (int[]) vector.elementAt(k);
                    }
                }
            }
            BattleUnit.templates[i] = new MonsterInfo();
            BattleUnit.templates[i].name = name;
            BattleUnit.templates[i].imgId = imgId;
            BattleUnit.templates[i].useWid = useWid;
            BattleUnit.templates[i].baseAtt = baseAtt;
            BattleUnit.templates[i].items = items;
        }
    }

    /**
     * Fills GameData.achievements with [name, intro] pairs from chengjiu.txt and sizes
     * GameScreen.achievementUnlocked to match, with every flag set to false.
     */
    static void loadAchievements(final GameCanvas reader) {
        final String s = reader.readText("/option/chengjiu.txt");
        final int indexOf = s.indexOf("@count=", 0);
        final int indexOf2 = s.indexOf("=", indexOf);
        int lineEnd = s.indexOf("\r\n", indexOf2);
        final int count = Integer.parseInt(s.substring(indexOf2 + 1, lineEnd));
        GameData.achievements = new String[count][2];
        GameScreen.achievementUnlocked = new boolean[count];
        for (int i = 0; i < count; ++i) {
            // The name runs from the '=' after "@name" to the next bar, searched from the previous
            // record's line end.
            final int nameStart = s.indexOf("=", s.indexOf("@name", lineEnd));
            final int nameEnd = s.indexOf("|", nameStart);
            GameData.achievements[i][0] = s.substring(nameStart + 1, nameEnd);
            final int introStart = s.indexOf("=", s.indexOf("@intro=", nameStart));
            lineEnd = s.indexOf("\r\n", introStart);
            // the last line may end without a line break
            if (lineEnd == -1) {
                lineEnd = s.length();
            }
            GameData.achievements[i][1] = s.substring(introStart + 1, lineEnd);
            GameScreen.achievementUnlocked[i] = false;
        }
    }

    static void loadMonsterImages(final GameCanvas reader) {
        final String s = reader.readText("/option/monsterimg.txt");
        int indexOf = s.indexOf("@count", 0);
        indexOf = s.indexOf("=", indexOf);
        MonsterImageTable.entries = new CacheEntry[Integer.parseInt(s.substring(indexOf + 1, s.indexOf("\r\n", indexOf)))];
        for (int i = 0; i < MonsterImageTable.entries.length; ++i) {
            // indexOf is the '=' of the count first, then the '=' of the previous src, so each
            // pass moves to the next record.
            final int idStart = s.indexOf("=", s.indexOf("@id=", s.indexOf("@monsterimg", indexOf)));
            final int id = Integer.parseInt(s.substring(idStart + 1, s.indexOf("|", idStart)));
            indexOf = s.indexOf("=", s.indexOf("|@src=", idStart));
            final String src = s.substring(indexOf + 1, s.indexOf("\r\n", indexOf));
            final CacheEntry cacheEntry = new CacheEntry();
            cacheEntry.id = id;
            cacheEntry.src = src;
            MonsterImageTable.entries[i] = cacheEntry;
        }
    }

    /**
     * Fills MapData.names and MapData.tileValues from mapValue.txt. Each map has a name line, a
     * tile count line and a detail line, and the detail line supplies tileCount values.
     */
    static void loadMapValues(final GameCanvas reader) {
        final String s = reader.readText("/option/mapValue.txt");
        int indexOf = s.indexOf("@count", 0);
        final int countStart = s.indexOf("=", indexOf);
        indexOf = s.indexOf("\r\n", countStart);
        // A count of zero leaves both arrays empty and reads no map records.
        final int count = Integer.parseInt(s.substring(countStart + 1, indexOf));
        MapData.names = new String[count];
        MapData.tileValues = new int[count][];
        for (int i = 0; i < count; ++i) {
            final int nameStart = s.indexOf("=", s.indexOf("@mapName=", indexOf));
            final String mapName = s.substring(nameStart + 1, s.indexOf("\r\n", nameStart));
            MapData.names[i] = mapName;
            final int tileCountStart = s.indexOf("=", s.indexOf("@mapTileCount=", nameStart));
            final int tileCount = Integer.parseInt(s.substring(tileCountStart + 1, s.indexOf("\r\n", tileCountStart)));
            MapData.tileValues[i] = new int[tileCount];
            final int indexOf3 = s.indexOf("=", s.indexOf("@detail=", tileCountStart));
            // indexOf moves to the end of the detail line, where the next "@mapName=" search
            // starts.
            indexOf = s.indexOf("\r\n", indexOf3);
            final String detailText = s.substring(indexOf3 + 1, indexOf);
            int entryStart = 0;
            // each entry has the form "key:value", only the value is kept
            for (int j = 0; j < tileCount; ++j) {
                int comma = detailText.indexOf(",", entryStart);
                if (comma == -1) {
                    comma = detailText.length();
                }
                final String entry = detailText.substring(entryStart, comma);
                entryStart = comma + 1;
                final String valueText = entry.substring(entry.indexOf(":", 0) + 1, entry.length());
                MapData.tileValues[i][j] = Integer.parseInt(valueText);
            }
        }
    }

    static void loadHints(final GameCanvas reader) {
        final String s = reader.readText("/option/hinttxt.txt");
        int n = 0;
        final int indexOf = s.indexOf("@count=", 0);
        n = s.indexOf("=", indexOf);
        GameData.hints = new String[Integer.parseInt(s.substring(n + 1, s.indexOf("\r\n", n)))];
        for (int i = 0; i < GameData.hints.length; ++i) {
            n = s.indexOf("=", s.indexOf("@hinttxt=", n));
            final String hint = s.substring(n + 1, s.indexOf("\r\n", n));
            GameData.hints[i] = hint;
        }
    }

    /**
     * Reads the root resource "/exiturl.txt" rather than one under /option, filling three parallel
     * MainMenu arrays with one img, url and intro line per record.
     */
    static void loadExitUrls(final GameCanvas reader) {
        final String s = reader.readText("/exiturl.txt");
        int indexOf = s.indexOf("@count", 0);
        final int countStart = s.indexOf("=", indexOf);
        indexOf = s.indexOf("\r\n", countStart);
        final int count = Integer.parseInt(s.substring(countStart + 1, indexOf));
        MainMenu.saveNames = new String[count];
        MainMenu.saveTitles = new String[count];
        MainMenu.saveBodies = new String[count];
        for (int i = 0; i < count; ++i) {
            final int imgStart = s.indexOf("=", s.indexOf("@img=", indexOf));
            final String img = s.substring(imgStart + 1, s.indexOf("\r\n", imgStart));
            final int urlStart = s.indexOf("=", s.indexOf("@url=", imgStart));
            final String url = s.substring(urlStart + 1, s.indexOf("\r\n", urlStart));
            final int introStart = s.indexOf("=", s.indexOf("@intro=", urlStart));
            indexOf = s.indexOf("\r\n", introStart);
            final String intro = s.substring(introStart + 1, indexOf);
            // Index i holds the same record in all three arrays: img goes to saveNames, url to
            // saveTitles and intro to saveBodies.
            MainMenu.saveNames[i] = img;
            MainMenu.saveTitles[i] = url;
            MainMenu.saveBodies[i] = intro;
        }
    }

    static void loadMagics(final GameCanvas reader) {
        final String s = reader.readText("/option/magic.txt");
        final int countTag = s.indexOf("@count=", 0);
        int indexOf = s.indexOf("=", countTag);
        MagicData.magics = new MagicInfo[Integer.parseInt(s.substring(indexOf + 1, s.indexOf("\r\n", indexOf)))];
        for (int i = 0; i < MagicData.magics.length; ++i) {
            // indexOf is the '=' of the count first, then the '=' of the previous record's intro,
            // which ends its line, so each pass moves to the next record.
            int indexOf2 = s.indexOf("=", s.indexOf("|@id=", s.indexOf("@magic", indexOf)));
            final int id = Integer.parseInt(s.substring(indexOf2 + 1, s.indexOf("|", indexOf2)));
            indexOf2 = s.indexOf("=", s.indexOf("|@atID=", indexOf2));
            // the attack id is parsed but not stored
            Integer.parseInt(s.substring(indexOf2 + 1, s.indexOf("|", indexOf2)));
            indexOf2 = s.indexOf("=", s.indexOf("|@useType=", indexOf2));
            final int indexOf3 = s.indexOf("|", indexOf2);
            final int useType = Integer.parseInt(s.substring(indexOf2 + 1, indexOf3));
            // The image id is optional. When this record has no "|@imgid=" before its line end,
            // the mApp search starts from the bar that closes useType.
            final int imgIdTag = s.indexOf("|@imgid=", indexOf2);
            int mAppSearchStart;
            // Comparing the tag with the line end keeps an imgid belonging to a later record from
            // being read as this one's.
            if (imgIdTag != -1 && imgIdTag < s.indexOf("\r\n", indexOf2)) {
                mAppSearchStart = s.indexOf("=", imgIdTag);
                // the image id is parsed but not stored
                Integer.parseInt(s.substring(mAppSearchStart + 1, s.indexOf("|", mAppSearchStart)));
            }
            else {
                mAppSearchStart = indexOf3;
            }
            indexOf2 = s.indexOf("=", s.indexOf("|@mApp=", mAppSearchStart));
            final int mApp = Integer.parseInt(s.substring(indexOf2 + 1, s.indexOf("|", indexOf2)));
            // The attack tag is matched without its '=' or leading bar.
            indexOf2 = s.indexOf("=", s.indexOf("@attack", indexOf2));
            final String attackText = s.substring(indexOf2 + 1, s.indexOf("|", indexOf2));
            Integer.parseInt(attackText);
            final int attack = Integer.parseInt(attackText);
            indexOf2 = s.indexOf("=", s.indexOf("|@value=", indexOf2));
            final String valueText = s.substring(indexOf2 + 1, s.indexOf("|", indexOf2));
            // These defaults apply when the value field has fewer than three parts.
            int secondValue = 0;
            int thirdValue = 10;
            int value = 0;
            // the value field holds up to three numbers separated by '&'
            final int indexOf5 = valueText.indexOf("&");
            if (indexOf5 != -1) {
                value = Integer.parseInt(valueText.substring(0, indexOf5));
                final int indexOf6;
                if ((indexOf6 = valueText.indexOf("&", indexOf5 + 1)) == -1) {
                    secondValue = Integer.parseInt(valueText.substring(indexOf5 + 1, valueText.length()));
                }
                else {
                    secondValue = Integer.parseInt(valueText.substring(indexOf5 + 1, indexOf6));
                    thirdValue = Integer.parseInt(valueText.substring(indexOf6 + 1, valueText.length()));
                }
            }
            else {
                value = Integer.parseInt(valueText);
            }
            indexOf2 = s.indexOf("=", s.indexOf("|@name=", indexOf2));
            final String name = s.substring(indexOf2 + 1, s.indexOf("|", indexOf2));
            indexOf2 = s.indexOf("=", s.indexOf("|@script=", indexOf2));
            final String script = s.substring(indexOf2 + 1, s.indexOf("|", indexOf2));
            indexOf2 = s.indexOf("=", s.indexOf("|@magicCost", indexOf2));
            final int magicCost = Integer.parseInt(s.substring(indexOf2 + 1, s.indexOf("|", indexOf2)));
            // The outer cursor indexOf moves to this record's intro, so the next "@magic" search
            // starts from there.
            indexOf = s.indexOf("=", s.indexOf("|@intro=", indexOf2));
            final String intro = s.substring(indexOf + 1, s.indexOf("\r\n", indexOf));
            final MagicInfo magicInfo = new MagicInfo();
            magicInfo.attack = attack;
            magicInfo.id = id;
            magicInfo.value = value;
            // The second '&' part is stored as duration and the third as chance.
            magicInfo.duration = secondValue;
            magicInfo.intro = intro;
            magicInfo.chance = thirdValue;
            magicInfo.name = name;
            magicInfo.script = script;
            magicInfo.mApp = mApp;
            magicInfo.useType = useType;
            magicInfo.magicCost = magicCost;
            MagicData.magics[i] = magicInfo;
        }
    }
}
