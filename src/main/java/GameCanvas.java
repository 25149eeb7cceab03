/*
 * Base MIDlet that keeps one sound on/off setting in a record store and plays registered sounds
 * through a single shared Nokia Sound player. syncSettings loads the setting lazily the first time
 * isSoundOn asks for it, and writes it back whenever setSoundOn changes it. registerSound must run
 * before playSound or stopSound do anything, and two channel slots remember which id each one
 * started. The lifecycle callbacks drive ResourceLoader's static state, so pausing or destroying
 * the MIDlet also pauses or ends that canvas's frame loop.
 */
import com.nokia.mid.sound.Sound;

import java.util.Hashtable;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

public abstract class GameCanvas extends MIDlet
{
    /**
     * Static, so every instance shares the loaded setting and the flag that says it has already
     * been read.
     */
    private static boolean soundEnabled, settingsLoaded;

    private boolean soundInitialized;

    private Object[] playingSounds;

    private Hashtable soundTable;

    private Sound player;

    public final synchronized void
    syncSettings(boolean write)
    {
        // A read happens at most once per class load, while a write always goes through.
        if (settingsLoaded && !write) return;
        try
        {
            // The store name is built from the concrete subclass name, so each game keeps its own
            // settings.
            RecordStore saveStore = RecordStore.openRecordStore(new StringBuffer().append("JGT").append(getClass().getName()).toString(), true);
            if (write)
            {
                // Only byte 0 is used, with non-zero meaning sound on; the record stays three
                // bytes so the length check on load still passes.
                byte[] data = new byte[3];
                data[0] = soundEnabled ? (byte)1 : (byte)0;
                saveStore.setRecord(1, data, 0, data.length);
            }
            else
            {
                settingsLoaded = true;
                byte[] storedData;
                try
                {
                    storedData = saveStore.getRecord(1);
                }
                catch (Throwable ex)
                {
                    storedData = null;
                }
                if (storedData == null || storedData.length != 3)
                {
                    // A missing or wrongly sized record is replaced by a default of three -1
                    // bytes, which reads as sound on.
                    storedData = new byte[]{-1, -1, -1};
                    saveStore.addRecord(storedData, 0, storedData.length);
                }
                soundEnabled = storedData[0] != 0;
            }
            // Any failure above skips this close and is swallowed, leaving soundEnabled unchanged.
            saveStore.closeRecordStore();
        }
        catch (Throwable ex)
        {
        }
    }

    public final void
    pauseApp()
    {
        // This pauses the frame loop before the canvas is told it is hidden.
        ResourceLoader.setState((byte)0);

        Displayable current = Display.getDisplay(this).getCurrent();

        if (current instanceof ResourceLoader)
        {
            ((ResourceLoader)current).hideNotify();
        }

        stopAllSounds();

        notifyPaused();
    }

    public final void
    showScreen(Displayable nextScreen)
    {
        Display.getDisplay(this).setCurrent(nextScreen);
    }

    public void
    destroyApp(boolean unconditional)
    {
        // State -1 is final: setState ignores every later call and the run loop exits.
        ResourceLoader.setState((byte)-1);
    }

    public final void
    quit()
    {
        destroyApp(false);
        notifyDestroyed();
    }

    public final void
    stopAllSounds()
    {
        for (int i = 0; i < 2; i++) stopSound(i);
    }

    public final boolean
    isSoundOn()
    {
        syncSettings(false);
        return soundEnabled;
    }

    public final void
    setSoundOn(boolean on)
    {
        // isSoundOn loads the stored value first, so the comparison is made against the persisted
        // setting rather than an unloaded default.
        if (isSoundOn() != on)
        {
            // Only a change from on to off stops the channels.
            if (soundEnabled)
            {
                stopAllSounds();
            }
            soundEnabled = on;
            syncSettings(true);
        }
    }

    public final void registerSound(Object id, byte[] data, String soundType, int loops, int volume)
    {
        try
        {
            if (!soundInitialized)
            {
                soundInitialized = true;
                playingSounds = new Object[2];
                soundTable = new Hashtable();
            }
            // Slot layout that playSound reads: 0 is the Sound format code, 1 the raw bytes, 2 the
            // type string, 3 the loop count and 4 the volume.
            Object[] soundData = new Object[5];
            soundData[1] = data;
            soundData[2] = soundType;
            soundData[3] = new Integer(loops);
            soundData[4] = new Integer(volume);
            // The ringing-tone type gets format code 1 and every other type gets 5.
            soundData[0] = new Integer(soundType == "application/vnd.nokia.ringing-tone" ? 1 : 5);
            soundTable.put(id, soundData);
        }
        catch (Throwable ex)
        {
        }
    }

    public final void playSound(int channel, Object id)
    {
        if (isSoundOn() && soundInitialized)
        {
            if (!soundTable.containsKey(id)) return;
            try
            {
                Object[] soundData = (Object[])soundTable.get(id);
                int type = ((Integer)soundData[0]).intValue();
                byte[] data = (byte[])soundData[1];
                if (player == null)
                {
                    // One player serves both channels, so starting a sound on one channel replaces
                    // whatever the other was playing.
                    player = new Sound(data, type);
                }
                else
                {
                    player.init(data, type);
                }
                int loops = ((Integer)soundData[3]).intValue();
                player.play(loops);
                // The channel must be 0 or 1; any other index throws here, and the throw is
                // swallowed after the sound has already started.
                playingSounds[channel] = id;
            }
            catch (Throwable ex)
            {
            }
        }
    }

    public final void
    stopSound(int channel)
    {
        if (!soundInitialized) return;
        // The channel must be 0 or 1, and no handler covers this index.
        Object id = playingSounds[channel];
        if (id != null)
        {
            Object[] soundData = (Object[])soundTable.get(id);
            if (soundData == null) return;
            try
            {
                Object format = soundData[0];
                if (format != null)
                {
                    if (player != null)
                    {
                        // Because the player is shared, stopping either channel stops whichever
                        // sound is currently playing.
                        player.stop();
                    }
                    playingSounds[channel] = null;
                }
            }
            catch (Throwable ex)
            {
            }
        }
    }

}
