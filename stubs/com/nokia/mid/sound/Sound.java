package com.nokia.mid.sound;

/**
 * Stand-in for the phone's Nokia tone player, which is a device: it keeps the tune, the format and
 * whether it plays, and makes no sound.
 */
public class Sound
{
    public static final int SOUND_PLAYING = 0;

    public static final int SOUND_STOPPED = 1;

    private byte[] data;

    private int type, loops, state = SOUND_STOPPED;

    public
    Sound(byte[] data, int type)
    {
        init(data, type);
    }

    public void
    init(byte[] data, int type)
    {
        stop();
        this.data = data;
        this.type = type;
    }

    public void
    play(int loops)
    {
        this.loops = loops;
        state = SOUND_PLAYING;
    }

    public void
    stop()
    {
        state = SOUND_STOPPED;
    }

    public int
    getState()
    {
        return state;
    }
}
