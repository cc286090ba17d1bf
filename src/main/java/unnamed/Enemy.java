package unnamed;

import java.io.DataInputStream;

/**
 * Battle enemy built from a row of text fields.
 * Extends {@link Actor} with an additional 2-D byte array of extra values.
 */
public final class Enemy extends Actor {

    /** Four pairs of extra byte values read from the record. */
    public byte[][] attributes2 = new byte[4][2];

    /**
     * Constructs an Enemy from a string array.
     * Expects 45 fields: ID, name, sprite set, column, row, direction, 14 attributes,
     * 8 effect types, 8 skill levels, 8 attributes2 entries, and experience.
     * @param data field values of the record
     */
    public Enemy(String[] data) {
        super(Integer.parseInt(data[0]), data[1],
                Byte.parseByte(data[2]), Byte.parseByte(data[3]),
                Byte.parseByte(data[4]), Byte.parseByte(data[5]),
                (byte) 3);
        // Fields are consumed in order: data[6..19] to stats, 20..27 effect types, 28..35 skill
        // levels, 36..39 the first value of each attributes2 pair, 40..43 the second, and data[44]
        // the experience.
        int sourceIndex = 6;
        int targetIndex = 0;
        while (sourceIndex < 20) {
            stats[targetIndex] = Byte.parseByte(data[sourceIndex]);
            sourceIndex++;
            targetIndex++;
        }
        targetIndex = 0;
        while (targetIndex < 8) {
            effectTypes[targetIndex] = Byte.parseByte(data[sourceIndex]);
            targetIndex++;
            sourceIndex++;
        }
        targetIndex = 0;
        while (targetIndex < 8) {
            skillLevels[targetIndex] = Byte.parseByte(data[sourceIndex]);
            targetIndex++;
            sourceIndex++;
        }
        targetIndex = 0;
        while (targetIndex < 4) {
            attributes2[targetIndex][0] = Byte.parseByte(data[sourceIndex]);
            targetIndex++;
            sourceIndex++;
        }
        targetIndex = 0;
        while (targetIndex < 4) {
            attributes2[targetIndex][1] = Byte.parseByte(data[sourceIndex]);
            targetIndex++;
            sourceIndex++;
        }
        canControl = true;
        // A row shorter than 45 fields throws ArrayIndexOutOfBoundsException here; a non-numeric
        // field throws NumberFormatException earlier.
        exp = Integer.parseInt(data[sourceIndex]);
        hp = 100;
        sp = 100;
        nameColor = 16776960;
    }

    /** Reading from a stream does nothing for this record. */
    public final void readFrom(DataInputStream in) {
    }
}
