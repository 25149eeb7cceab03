package com.nokia.mid.sound;

/**
 * Stand-in for the phone's Nokia tone player, which is a device: it keeps the tune, the format and
 * whether it plays, and makes no sound.
 */
public class Sound
{
    private byte[] data;

    private int type, loops;

    private boolean playing;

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
        playing = true;
    }

    public void
    stop()
    {
        playing = false;
    }
}
