/*
 * Keeps global sound state in statics: enabled, a volume from 0 to 100 (50 by default), and the
 * current player. setVolume turns sound on for positive values and off for zero or less. stopAll
 * disables sound and stops the current player. As a player listener, it decrements playingCount
 * when a clip reaches its end.
 */
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.media.control.VolumeControl;

public final class SoundManager implements PlayerListener
{

    public static boolean enabled;
    public static byte volume;
    private static SoundManager instance;
    private static VolumeControl volumeControl;
    private static byte playingCount = 0;
    private static Player currentPlayer = null;

    public final void playerUpdate(Player player, String evt, Object obj)
    {
        if (evt.equals("started"))
            return;
        if (evt.equals("endOfMedia"))
        {
            playingCount--;
            player.removePlayerListener(this);
        }
    }

    public static final void stopAll()
    {
        enabled = false;
        if (currentPlayer == null)
        {
            return;
        } else
        {
            stopPlayer(currentPlayer, null);
            currentPlayer = null;
            return;
        }
    }

    public static final void setVolume(byte value)
    {
        if (value <= 0)
        {
            volume = 0;
            if (enabled)
                stopAll();
            return;
        }
        // Values above 100 clamp to 100, so 150 becomes 100; the level is passed on only when a
        // VolumeControl is held.
        volume = value <= 100 ? value : 100;
        if (!enabled)
            enabled = true;
        if (volumeControl != null)
            volumeControl.setLevel(volume);
    }

    public static final void stopPlayback()
    {
        // Does nothing while sound is disabled; a failure to stop is printed, not thrown.
        if (!enabled)
            return;
        try
        {
            currentPlayer.stop();
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    public static final void checkEnabled()
    {
        if (!enabled);
    }

    public static final void stopPlayer(Player player, PlayerListener listener)
    {
        try
        {
            player.stop();
            // With a null listener the player is only stopped.
            if (listener != null)
                player.removePlayerListener(listener);
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    static 
    {
        enabled = false;
        volume = 50;
        instance = null;
        volumeControl = null;
    }
}
