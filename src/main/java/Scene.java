/*
 * Holds one level. loadScene reads the level's header and raw actor records from scenes.bin,
 * together with its strings and tile map. initialize turns the records into live actors,
 * drawBackground tiles the backdrop image, and release drops everything. spawnActors consumes
 * rawActors and sets it to null, so initialize works once per loaded scene. Each record's role is
 * chosen by ResourceLoader flags on its first value.
 */
import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Scene
{

    private short[][] rawActors;
    public MapInfo tileMap;
    public int flags;
    public short textCount;
    public short actorCount;
    public short enemyCount;
    public byte sceneId;
    public byte anchorX;
    public byte anchorY;
    public byte leaderIndex;
    public byte playerIndex;
    public byte playerKind;
    public Entity leadActor;
    private Image backdrop;
    private short bgWidth;
    private short bgHeight;

    public Scene()
    {
        rawActors = null;
        tileMap = null;
        sceneId = -1;
        anchorX = 0;
        anchorY = 0;
        leaderIndex = 0;
        playerIndex = 0;
        playerKind = 0;
        leadActor = null;
        backdrop = null;
        bgWidth = 0;
        bgHeight = 0;
    }

    public final void initialize()
    {
        spawnActors();
    }

    private void spawnActors()
    {
        GameCanvas.newActorId = actorCount;
        // Fifteen spare slots follow the scene's own actors, and newActorId starts just past those
        // actors.
        GameCanvas.actors = new Entity[actorCount + 15];
        playerIndex = -1;
        leaderIndex = -1;
        for (short s = 0; s < actorCount; s++)
        {
            short actorId;
            // Flag 2 marks the backdrop record: rec[15] names the image, rec[16] becomes
            // GameCanvas.cameraDelta, and rec[17] and rec[18] set the anchor. The camera starts
            // centred on the image; for example, a scrollRange of 400 and a width of 240 give
            // cameraX 80.
            if (ResourceLoader.hasFlag(actorId = rawActors[s][0], 2))
            {
                GameCanvas.cameraDelta = rawActors[s][16];
                backdrop = MathUtil.loadImage(String.valueOf(rawActors[s][15]));
                bgWidth = (short)backdrop.getWidth();
                bgHeight = (short)backdrop.getHeight();
                GameCanvas.cameraX = (tileMap.scrollRange - bgWidth) >> 1;
                anchorX = (byte)rawActors[s][17];
                anchorY = (byte)rawActors[s][18];
                StageLoader.load(sceneId);
            } else
            if (ResourceLoader.hasFlag(actorId, 8))
            {
                leaderIndex = (byte)rawActors[s][6];
            } else
            if (ResourceLoader.hasFlag(actorId, 16))
            {
                // Only the first flag-16 record creates the lead actor, which is kept outside the
                // actors array.
                if (leadActor == null)
                {
                    leadActor = GameCanvas.createActor(actorId);
                    leadActor.setup(rawActors[s]);
                }
            } else
            if ((rawActors[s][2] & 2) != 2)
                (new StringBuffer()).append("produceActor():actorID=").append(s).append("'\u521B\u5EFA'\u6807\u8BB0\u4E3A\u7A7A").toString();
            else
            if (ResourceLoader.entryOffsets[actorId] == 0)
            {
                // entryOffsets zero marks the player: it fills slot s, with its rec[6]
                // replaced by its character's section.
                playerKind = (byte)rawActors[s][1];
                rawActors[s][6] = GameCanvas.playerSections[GameCanvas.player.soundIndex];
                GameCanvas.player.setup(rawActors[s]);
                GameCanvas.actors[s] = GameCanvas.player;
                GameCanvas.player.playerKind = playerKind;
            } else
            {
                GameCanvas.actors[s] = GameCanvas.createActor(actorId);
                if (GameCanvas.actors[s] != null)
                {
                    if (ResourceLoader.hasFlag(actorId, 1))
                        enemyCount++;
                    GameCanvas.actors[s].init(rawActors[s]);
                }
                else
                    (new StringBuffer()).append("produceActor(): failed!actorID=").append(s).toString();
            }
        }

        rawActors = null;
    }

    /**
     * string.bin starts with a count n and n + 1 int offsets. The block at offsets[index] past
     * that header is a short count followed by that many UTF strings. A negative index reads the
     * block directly after the header, and any failure returns null.
     */
    private static String[] loadStrings(int index)
    {
        String strings[] = null;
        try
        {
            DataInputStream s = ResourceLoader.openResource("/bin/string.bin");
            int offsets[] = new int[s.readShort() + 1];
            for (int j = 0; j < offsets.length; j++)
                offsets[j] = s.readInt();

            if (index >= 0)
                s.skip(offsets[index]);
            strings = new String[s.readShort()];
            for (int j = 0; j < strings.length; j++)
                strings[j] = s.readUTF();

            s.close();
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        return strings;
    }

    public static final Scene loadScene(byte sceneIndex)
    {
        Scene result = null;
        try
        {
            DataInputStream s = ResourceLoader.openResource("/bin/scenes.bin");
            result = new Scene();
            // configInts gives this scene's byte offset in scenes.bin; the two bare readShort
            // calls discard their values.
            s.skip(ResourceLoader.configInts[sceneIndex]);
            result.textCount = s.readShort();
            s.readShort();
            result.flags = s.readInt();
            s.readShort();
            result.actorCount = s.readShort();
            int offsets[] = new int[result.actorCount + 1];
            for (int i = 0; i < offsets.length; i++)
                offsets[i] = s.readInt();

            result.rawActors = new short[result.actorCount][];
            for (int i = 0; i < result.rawActors.length; i++)
            {
                // A record's length in shorts is the byte gap between neighbouring offsets halved;
                // offsets 40 and 80 give 20 shorts.
                result.rawActors[i] = new short[offsets[i + 1] - offsets[i] >> 1];
                for (int j = 0; j < result.rawActors[i].length; j++)
                    result.rawActors[i][j] = s.readShort();

            }

            s.close();
            Story.texts = loadStrings(result.textCount);
            result.tileMap = MapInfo.loadMap(sceneIndex);
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        return result;
    }

    // tiles the backdrop vertically, scrolled with the camera
    public final void drawBackground(Graphics g)
    {
        int offset;
        if ((offset = GameCanvas.cameraY % 320) < 0)
            offset += bgHeight;
        // With cameraY 100 and bgHeight 160, offset is 100 and copies are drawn at y -100, 60 and
        // 220. Anchor 17 is TOP|HCENTER, which centres each copy on x 120.
        for (short y = 0; y <= 320 + offset; y += bgHeight)
            g.drawImage(backdrop, 120, y - offset, 17);

    }

    public final boolean hasFlag(byte flag)
    {
        if ((flags & flag) != 0)
            return true;
        else
            return false;
    }

    public final void release()
    {
        backdrop = null;
        leadActor = null;
        tileMap = null;
        rawActors = null;
        // Also unloads the stage data that spawnActors loaded for this scene id.
        StageLoader.unload(sceneId);
    }
}
