/*
 * Reads count-prefixed records into a table indexed by each record's id byte, a later record with
 * the same id replacing the earlier one. Each record skips one byte and four UTF strings, then has
 * four optional blocks, each read only when its flag byte is 1. The primary and secondary blocks
 * give an x and a y with a skipped byte in between; the bonus blocks give one value and skip a
 * short. X fields and both bonus fields keep -32768 when their block is absent, while primaryY and
 * secondaryY stay 0.
 */
import java.io.DataInputStream;

public final class AnimationDefinition {
public static AnimationDefinition[] definitions = new AnimationDefinition[127];
public short id;
public short primaryX = -32768;
public short primaryY;
public short secondaryX = -32768;
public short secondaryY;
public short bonusX = -32768;
public short bonusY = -32768;
public short timer;

public static final void readDefinitions(DataInputStream stream) throws Exception {
        short count = stream.readShort();

        for (int slot = 0; slot < count; ++slot) {
            // The id is a signed byte, so only ids 0 to 126 fit the table.
            byte id = stream.readByte();
            stream.readByte();
            AnimationDefinition anim = definitions[id] = new AnimationDefinition();
            stream.readUTF();
            stream.readUTF();
            stream.readUTF();
            stream.readUTF();

            if (stream.readByte() == 1) {
                anim.primaryX = stream.readShort();
                stream.readByte();
                anim.primaryY = stream.readShort();
            }

            if (stream.readByte() == 1) {
                anim.secondaryX = stream.readShort();
                stream.readByte();
                anim.secondaryY = stream.readShort();
            }

            if (stream.readByte() == 1) {
                anim.bonusX = stream.readShort();
                stream.readShort();
            }

            if (stream.readByte() == 1) {
                anim.bonusY = stream.readShort();
                stream.readShort();
            }
        }

    }
}
