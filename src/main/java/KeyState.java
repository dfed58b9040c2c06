/**
 * Builds per-frame key state from snapshots of held key masks. enqueue stores a snapshot in a
 * six-slot ring, and update, called once per frame, takes one snapshot (or idleKey when the ring
 * is empty) and derives which bits were newly pressed, released or double-tapped, which the query
 * methods then read until the next update. The ring keeps one slot empty so that full and empty
 * can be told apart, so it holds at most five snapshots and enqueue returns false when it cannot
 * store one. clearBits keeps only the bits in its mask, across every field and queued snapshot.
 * keyToMask turns a key code into the bit these masks use, mapping both small positive codes and
 * digit characters, with 0 for unknown codes.
 */
public final class KeyState {
    private static int heldKeys;
    private static int pressedKeys;
    private static int releasedKeys;
    public static int repeated;
    private static int pendingKey;
    private static int holdFrames;
    public static int idleKey;

    private static int[] keyQueue = new int[6];
    private static int queueWrite;
    private static int queueRead;

    public static final void reset() {
        heldKeys = 0;
        pressedKeys = 0;
        releasedKeys = 0;
        repeated = 0;
        pendingKey = 0;
        holdFrames = 0;
        idleKey = 0;

        for (int i = 0; i < keyQueue.length; ++i) {
            keyQueue[i] = 0;
        }

        queueWrite = 0;
        queueRead = 0;
    }

    public static final void clearBits(int mask) {
        pressedKeys &= mask;
        releasedKeys &= mask;
        repeated &= mask;
        heldKeys &= mask;
        pendingKey &= mask;
        holdFrames &= mask;
        idleKey &= mask;

        for (int i = 0; i < keyQueue.length; ++i) {
            keyQueue[i] &= mask;
        }
    }

    public static final boolean enqueue(int keyCode) {
        // Example: write 5 and read 0 give (5 + 1) % 6 == 0, so the ring counts as full and the
        // snapshot is dropped.
        if ((queueWrite + 1) % keyQueue.length == queueRead) {
            return false;
        } else {
            keyQueue[queueWrite] = keyCode;
            queueWrite = (queueWrite + 1) % keyQueue.length;
            return true;
        }
    }

    private static int dequeue() {
        if (queueWrite == queueRead) {
            // An empty ring yields idleKey, so a frame without an event compares heldKeys against
            // idleKey.
            return idleKey;
        } else {
            int keyCode = keyQueue[queueRead];
            queueRead = (queueRead + 1) % keyQueue.length;
            return keyCode;
        }
    }

    // Dequeues the next key event and updates the pressed/released/repeated
    // state. Implements double-tap detection: if the same key is pressed again
    // within 6 frames of a previous press, it is flagged as a repeat.
    public static final void update() {
        int state = dequeue();

        // Example: held 0x1 and snapshot 0x3 give pressed 0x2 and released 0.
        pressedKeys = ~heldKeys & state;
        releasedKeys = heldKeys & ~state;
        heldKeys = state;
        ++holdFrames;

        if (pressedKeys != 0) {
            // holdFrames counts updates since the last first press; the same mask pressed again
            // while it is under 6 sets repeated, and clearing pendingKey makes a third press start
            // a new pair.
            if (pendingKey != 0 && holdFrames < 6 && pendingKey == pressedKeys) {
                repeated = pressedKeys;
                pendingKey = 0;
            } else {
                holdFrames = 0;
                repeated = 0;
                pendingKey = pressedKeys;
            }
        } else if (repeated != 0) {
            repeated = 0;
        }
    }

    public static final boolean isHeld(int mask) {
        if ((heldKeys & mask) != 0) {
            return true;
        } else {
            return false;
        }
    }

    public static final boolean anyHeld() {
        // Reads pressedKeys, so this reports a new press on the last update, not a key still held
        // down.
        if (pressedKeys != 0) {
            return true;
        } else {
            return false;
        }
    }

    public static final boolean isPressed(int mask) {
        // A zero mask asks whether nothing at all was newly pressed.
        if (mask == 0 && pressedKeys == 0) {
            return true;
        }

        if ((pressedKeys & mask) != 0) {
            return true;
        } else {
            return false;
        }
    }

    // Maps a key code to a key mask.
    public final static int keyToMask(int keyCode) {
        switch (keyCode) {
            case -1:
                return 0x8000;
            case 1:
            case '2':
                return 0x1;
            case 2:
            case '8':
                return 0x2;
            case 3:
            case '4':
                return 0x4;
            case 4:
            case '6':
                return 0x8;
            case 5:
                return 0x4000;
            case 6:
                return 0x1000;
            case 7:
                return 0x2000;
            case '#':
                return 0x800;
            case '*':
                return 0x400;
            case '0':
                return 0x10;
            case '1':
                return 0x20;
            case '3':
                return 0x40;
            case '5':
                return 0x80;
            case '7':
                return 0x100;
            case '9':
                return 0x200;
            default:
                return 0;
        }
    }
}
