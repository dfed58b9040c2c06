/**
 * Called when a scene's backdrop is set up and when the scene is released; the scene's data is
 * already loaded by the load steps, so there is nothing more to load or free here.
 */
public final class StageLoader {

    public static final void load(byte sceneId) {
    }

    public static final void unload(byte sceneId) {
    }
}
