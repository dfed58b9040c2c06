/**
 * Rows differ in length and most are null, so a row must be null-checked before indexing.
 */
public interface AnimationDefaults {

    /**
     * sequence tables of certain animation.
     * <p><b>Note:
     * each row not grant fixed size, so that disable to creating reference pointer.
     * </b></p>
     */
    public static final byte[][] defaultFrames = {
        null,
        {2},
        null,
        null,
        null,
        null,
        null,
        null,
        null,
        null,
        null,
        null
    };
}
