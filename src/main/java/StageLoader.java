/**
 * Marks the scene whose backdrop is up; the scene's data itself is loaded by the load steps.
 */
public final class StageLoader {
    public static byte current = -1;

    public static final void load(byte sceneId) {
        current = sceneId;
    }

    public static final void unload(byte sceneId) {
        if (current == sceneId) {
            current = -1;
        }
    }
}
