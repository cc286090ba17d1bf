package unnamed;

import java.io.DataInputStream;
import java.io.IOException;

/**
 * Actor that can be turned to face a given direction and later restored
 * to its previous direction, animation frame, control flag and state.
 */
public final class Npc extends Actor {

    /** Saved direction value before rotation. */
    private int savedValue;

    /** Saved animation frame before rotation. */
    private int savedPrimary;

    /** Saved animation frame before rotation. */
    private int savedSecondary;

    /** Saved controllability flag before rotation. */
    private boolean savedFlag;

    /** Saved actor state before rotation. */
    private byte savedByte;

    /**
     * Constructs a SaveStateRecord with the given initial position and direction.
     * @param name the actor name
     * @param id the actor ID
     * @param tileCol the initial tile column
     * @param tileRow the initial tile row
     * @param homeCol the home tile column
     * @param homeRow the home tile row
     * @param controllable initial controllable state
     */
    public Npc(String name, int id, byte tileCol, byte tileRow, byte homeCol, byte homeRow, boolean controllable) {
        super(id, name, tileCol, tileRow, homeCol, homeRow, (byte) 2);
        canControl = controllable;
        moveSpeed = 2;
        showInfo = false;
        nameColor = 16777215;
    }

    /**
     * Reads the actor's state from a binary stream.
     * @param in the input stream
     * @throws IOException if an I/O error occurs
     */
    public final void readFrom(DataInputStream in) throws IOException {
        actorId = in.readInt();
        name = in.readUTF();
        tileCol = in.readInt();
        tileRow = in.readInt();
        direction = in.readInt();
        savedValue = direction;
        canControl = in.readByte() == 1;
    }

    /**
     * Saves the actor's current state and turns it to the direction opposite
     * the given one. Only executes if the actor is currently visible.
     * @param playerDirection the direction whose opposite the actor faces
     */
    public final void rotate(int playerDirection) {
        if (idle) {
            int newDir = 0;
            switch (playerDirection) {
                case 0:
                    newDir = 1;
                    break;
                case 1:
                    newDir = 0;
                    break;
                case 2:
                    newDir = 3;
                    break;
                case 3:
                    newDir = 2;
                    break;
            }
            savedValue = direction;
            savedPrimary = currentAnim.frame;
            savedSecondary = currentAnim.frame;
            savedFlag = canControl;
            savedByte = state;
            setDirection(newDir);
            canControl = false;
            state = 0;
        }
    }

    /** Restores the actor's state saved by {@link #rotate(int)}. */
    public final void restore() {
        if (idle) {
            setDirection(savedValue);
            currentAnim.frame = (byte) savedPrimary;
            currentAnim.frame = (byte) savedSecondary;
            canControl = savedFlag;
            state = savedByte;
        }
    }
}
