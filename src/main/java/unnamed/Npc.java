package unnamed;

import java.io.DataInputStream;
import java.io.IOException;

/**
 * Actor that can be turned to face a given direction and later restored
 * to its previous direction, animation frame, control flag and state.
 */
public final class Npc extends Actor {

    /** Saved direction value before rotation. */
    private int savedDirection;

    /** Saved animation frame before rotation. */
    private int savedFrame;

    /** Saved controllability flag before rotation. */
    private boolean savedCanControl;

    /** Saved actor state before rotation. */
    private byte savedStateBeforeRotate;

    /**
     * Constructs an Npc with the given sprite set, position and direction.
     * @param name the actor name
     * @param id the actor ID
     * @param spriteSet the sprite set
     * @param tileCol the initial tile column
     * @param tileRow the initial tile row
     * @param direction the initial direction
     * @param controllable initial controllable state
     */
    public Npc(String name, int id, byte spriteSet, byte tileCol, byte tileRow, byte direction, boolean controllable) {
        super(id, name, spriteSet, tileCol, tileRow, direction, (byte) 2);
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
        // Ints here, unlike Player's byte fields. Only the direction is primed for restore; the
        // other saved values keep their defaults until rotate runs.
        actorId = in.readInt();
        name = in.readUTF();
        tileCol = in.readInt();
        tileRow = in.readInt();
        direction = in.readInt();
        savedDirection = direction;
        canControl = in.readByte() == 1;
    }

    /**
     * Saves the actor's current state and turns it to the direction opposite
     * the given one. Only executes if the actor is currently visible.
     * @param playerDirection the direction whose opposite the actor faces
     */
    public final void rotate(int playerDirection) {
        // Runs only while idle; a busy actor keeps its facing.
        if (idle) {
            int newDir = 0;
            // 0 and 1 are opposites, as are 2 and 3; any other value faces 0.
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
            // A second rotate before restore saves the turned values, so restore then goes back
            // only to that turn.
            savedDirection = direction;
            savedFrame = currentAnim.frame;
            savedCanControl = canControl;
            savedStateBeforeRotate = state;
            setDirection(newDir);
            // While turned the actor cannot be controlled and its state is 0.
            canControl = false;
            state = 0;
        }
    }

    /** Restores the actor's state saved by {@link #rotate(int)}. */
    public final void restore() {
        // Also only while idle; otherwise the actor stays turned and the saved values are kept.
        if (idle) {
            setDirection(savedDirection);
            currentAnim.frame = (byte) savedFrame;
            canControl = savedCanControl;
            state = savedStateBeforeRotate;
        }
    }
}
