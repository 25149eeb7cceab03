/*
 * Full-screen canvas that runs its own frame thread, batches key events into bitmasks, and serves
 * strings, images, sprites and raw bytes out of one in-memory resource pack. The loop in run calls
 * update and then paints synchronously, smoothing its frame time over the last 16 frames and
 * sleeping when frames run faster than the target. State is static and shared with GameCanvas: 1
 * runs frames, 0 idles, and -1 ends the thread for good. Key callbacks set pending bits that
 * latchKeys publishes to update, and loadResourcePack must run before any resource getter, because
 * each entry's offset is the sum of the sizes before it.
 */
import com.nokia.mid.ui.FullCanvas;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public abstract class ResourceLoader extends FullCanvas implements Runnable
{
    /**
     * Smoothed milliseconds per frame that update can read; it is set back to the target after a
     * reset or a sleep.
     */
    public int frameTime = 10;

    private int targetFrameTime = 10;

    /**
     * Caps a single frame's delta, so one long stall cannot dominate the average and every stored
     * value fits in a short.
     */
    public int maxFrameTime = 100;

    /**
     * Ring buffer of the last 16 deltas, whose sum is kept in frameTimeSum.
     */
    private final short[] frameTimes = new short[16];

    private int frameTimeSum;

    private byte frameIndex, frameCount;

    private volatile boolean running;

    public volatile boolean fullRepaint;

    private volatile boolean fullRepaintPending;

    private static volatile byte state;

    private volatile boolean painting;

    private static boolean resetTiming;

    private static long lastFrameTime;

    private static int viewWidth, viewHeight;

    private static int offsetX, offsetY;

    /**
     * Published bitmasks that update reads; the pending fields collect key events between
     * latchKeys calls.
     */
    public volatile int pressedKeys, releasedKeys;

    private volatile int pressedPending, heldKeys, releasedPending;

    /**
     * String table filled by loadStrings: the UTF-8 bytes of all strings back to back, with string
     * i spanning stringOffsets[i] to stringOffsets[i + 1].
     */
    private static byte[] stringData;

    private static short[] stringOffsets;

    private static String resourcePath;

    /**
     * One size per pack entry, each at most 65535 bytes; entry offsets are never stored and are
     * recomputed by summing.
     */
    private static char[] resourceSizes;

    private static byte[] resourceData;

    public
    ResourceLoader(GameCanvas parent)
    {
        onSizeChanged(getWidth(), getHeight());
    }

    public abstract void
    onSizeChanged(int newWidth, int newHeight);

    public static final synchronized void
    setState(byte newState)
    {
        // Once the state reaches -1 it is never overwritten, which stops a late showNotify or
        // pause from reviving a destroyed loop.
        if (state != -1)
        {
            state = newState;
            // Forces the next active frame to restart the average, so time spent idle or in
            // transition is not counted as frame time.
            resetTiming = true;
        }
    }

    public void
    showNotify()
    {
        requestFullRepaint();
        clearKeyState();
        setState((byte)1);
        // Only the first showNotify starts the thread; later calls just set the state back to 1
        // and the same thread resumes.
        if (!running)
        {
            running = true;
            new Thread(this).start();
        }
    }

    public void
    hideNotify()
    {
        setState((byte)0);
    }

    public final void
    run()
    {
        int timeDelta, sleepTime;

        while (state != -1)
        {
            if (state == 1)
            {
                long currentTime = System.currentTimeMillis();

                if (resetTiming)
                {
                    // After a reset, the first frame skips averaging and runs at the target time,
                    // because lastFrameTime is stale.
                    resetTiming = false;
                    frameCount = frameIndex = 0;
                    frameTimeSum = 0;
                    for (int i = 0; i < frameTimes.length; i++)
                    {
                        frameTimes[i] = 0;
                    }
                    frameTime = targetFrameTime;
                }
                else
                {
                    if ((timeDelta = (int)(currentTime - lastFrameTime)) > maxFrameTime) timeDelta = maxFrameTime;

                    // running average over the last 16 frame durations
                    frameTimeSum += timeDelta - frameTimes[frameIndex];
                    frameTimes[frameIndex] = (short)timeDelta;
                    if (++frameIndex == frameTimes.length) frameIndex = 0;
                    if (frameCount < frameTimes.length) ++frameCount;
                    // The +8 rounds to nearest once the window is full: for example, a sum of 170
                    // over 16 frames gives 178 / 16 = 11 ms.
                    frameTime = (frameTimeSum + 8) / frameCount;

                    if (frameTime < targetFrameTime)
                    {
                        // The sleep is never shorter than 10 ms: with a target of 10 and an
                        // average of 4, the gap of 6 is raised to 10.
                        if ((sleepTime = targetFrameTime - frameTime) < 10) sleepTime = 10;
                        frameTime = targetFrameTime;
                        try
                        {
                            Thread.sleep(sleepTime);
                        }
                        catch (InterruptedException ex)
                        {
                        }
                    }
                }

                lastFrameTime = currentTime;

                update();

                // update may have destroyed the app, so painting is skipped and the thread returns
                // at once.
                if (state == -1)
                {
                    return;
                }

                if (isShown())
                {
                    // paint checks this flag, so only repaints requested by this loop draw;
                    // serviceRepaints blocks until paint finishes before the flag clears.
                    painting = true;
                    repaint();
                    serviceRepaints();
                    painting = false;
                }
            }
            else
            {
                try
                {
                    // While paused, the thread polls every 100 ms instead of spinning.
                    Thread.sleep(100L);
                }
                catch (InterruptedException ex)
                {
                }
                resetTiming = true;
            }
            Thread.yield();
        }
    }

    public final void
    paint(Graphics g)
    {
        // System-initiated repaints outside the loop are ignored, so render only runs in step with
        // update.
        if (!painting) return;

        // Latches the pending request, so a request made during render applies to the next frame.
        applyFullRepaint();

        int width = getWidth(), height = getHeight();

        // When the screen differs from the viewport, the margins are cleared only on full repaints
        // and drawing is shifted into the centered viewport.
        boolean scaled = width != viewWidth || height != viewHeight;

        if (scaled)
        {
            if (fullRepaint)
            {
                g.setColor(-16777216);
                g.fillRect(0, 0, width, height);
            }
            g.translate(offsetX, offsetY);
        }

        applyClip(g);
        render(g);
    }

    public abstract void
    render(Graphics g);

    public final void
    setViewport(int viewW, int viewH)
    {
        requestFullRepaint();
        int screenW = getWidth(), screenH = getHeight();
        // A zero, negative or oversized dimension falls back to the full screen size.
        if (viewW <= 0 || viewW > screenW) viewW = screenW;
        if (viewH <= 0 || viewH > screenH) viewH = screenH;
        viewWidth = viewW;
        viewHeight = viewH;
        // For example, a 176x208 screen with a 128x128 viewport gives offsets 24 and 40.
        offsetX = (screenW - viewW) / 2;
        offsetY = (screenH - viewH) / 2;
    }

    public static final void
    applyClip(Graphics g)
    {
        // Clips to the viewport size in the current coordinate space, which is already translated
        // when paint applies the offset.
        g.setClip(0, 0, viewWidth, viewHeight);
    }

    public final void
    resetFrameTiming()
    {
        frameTime = targetFrameTime;
        resetTiming = true;
    }

    public abstract void
    update();

    // maps a key code to a bit index; '*' gets its own slot
    private final int
    keyCodeToBit(int keyCode)
    {
        // Digit keys map to bits 16 to 25, since '5' (53) & 0x1f = 21; game actions 1 to 12 keep
        // their own value, and '*' takes 13, because 42 & 0x1f would collide with game action 10.
        if (keyCode > 0 && keyCode <= 57)
        {
            if(keyCode == Canvas.KEY_STAR)
            {
                return 13;
            }
            return keyCode & 0x1f;
        }
        return 0;
    }

    public final boolean
    hasPressedKeys()
    {
        if (pressedKeys != 0)
        {
            return true;
        }
        return false;
    }

    public final synchronized void
    clearKeyState()
    {
        pressedKeys = releasedKeys = pressedPending = heldKeys = releasedPending = 0;
    }

    private void
    setKeyBit(int keyCode, boolean isDown)
    {
        int bit;
        // Bits that fall entirely inside the constant mask 49297 are ignored.
        if (((bit = 1 << keyCodeToBit(keyCode)) & ~49297) == 0)
        {
            return;
        }
        synchronized (this)
        {
            if (isDown)
            {
                pressedPending |= bit;
                heldKeys |= bit;
                // A press cancels a pending release of the same key, so a quick release and
                // re-press within one frame leaves the key held.
                releasedPending &= ~bit;
            }
            else
            {
                releasedPending |= bit;
            }
        }
    }

    public final synchronized void
    latchKeys()
    {
        // Call once per frame before reading the masks: presses and releases since the last call
        // are published, and released keys leave the held set.
        pressedKeys = pressedPending;
        pressedPending = 0;
        heldKeys &= ~releasedPending;
        releasedKeys = releasedPending;
        releasedPending = 0;
    }

    private final void
    onKey(int keyCode, boolean isDown)
    {
        if (keyCode == -5)
        {
            setKeyBit(29, isDown);
            return;
        }
        if (keyCode == -7)
        {
            setKeyBit(30, isDown);
            return;
        }
        if (keyCode == -6)
        {
            setKeyBit(31, isDown);
            return;
        }
        if (keyCode == -11)
        {
            setKeyBit(27, isDown);
            return;
        }
        if (keyCode == -10)
        {
            setKeyBit(26, isDown);
            return;
        }
        int gameAction;
        // Key codes outside 1 to 12, and 3, 4 and 7, also set their game-action bit, so a key can
        // raise two bits.
        if ((keyCode < 1 || keyCode > 12 || keyCode == 3 || keyCode == 4 || keyCode == 7) && (gameAction = getGameAction(keyCode)) != 0)
        {
            setKeyBit(gameAction, isDown);
        }
        setKeyBit(keyCode, isDown);
    }

    public final void
    keyPressed(int keyCode)
    {
        onKey(keyCode, true);
    }

    public final void
    keyReleased(int keyCode)
    {
        onKey(keyCode, false);
    }

    public final void
    keyRepeated(int keyCode)
    {
    }

    public final void
    requestFullRepaint()
    {
        fullRepaintPending = true;
    }

    private void
    applyFullRepaint()
    {
        fullRepaint = fullRepaintPending;
        fullRepaintPending = false;
    }

    public static final String
    getString(int index)
    {
        // The caller must pass an index below the count that loadStrings read; a decoding failure
        // returns null.
        short start = stringOffsets[index];
        try
        {
            return new String(stringData, start, stringOffsets[index + 1] - start, "UTF-8");
        }
        catch (Throwable ex)
        {
            return null;
        }
    }

    public static final void
    loadStrings(int resId)
    {
        if (resId == -1)
        {
            stringData = null;
            stringOffsets = null;
            return;
        }
        try
        {
            DataInputStream in = openResourceStream(resId);
            // The entry starts with a string count followed by one length-prefixed string per
            // entry.
            stringOffsets = new short[in.readShort() + 1];
            // The data size is the entry size minus the count short and the length shorts, 2 *
            // (count + 1) bytes; for example, lengths 3 and 5 in a 14-byte entry leave 8 bytes and
            // offsets {0, 3, 8}.
            stringData = new byte[resourceSizes[resId] - (stringOffsets.length << 1)];
            short offset = 0;
            int i = 0;
            while (i < stringOffsets.length - 1)
            {
                stringOffsets[i] = offset;
                short length = in.readShort();
                in.readFully(stringData, offset, length);
                offset += length;
                i++;
            }
            // The final offset closes the last string; because offsets are shorts, the total
            // string data must stay under 32768 bytes.
            stringOffsets[i] = offset;
        }
        catch (Throwable ex)
        {
        }
    }

    public static final byte[]
    getResourceBytes(int resId)
    {
        // Returns a copy, so callers can change it without affecting the pack.
        byte[] data = new byte[resourceSizes[resId]];
        int pos = 0;
        while (--resId >= 0)
        {
            pos += resourceSizes[resId];
        }
        System.arraycopy(resourceData, pos, data, 0, data.length);
        return data;
    }

    public static final ImageSprite[]
    loadSprites(int resId)
    {
        try
        {
            DataInputStream in = openResourceStream(resId);
            // Header: image entry id, one skipped byte, block size, a flag word and a sprite
            // count; then blockSize - 4 bytes of packed fields follow.
            int imageId = in.readChar();
            in.readByte();
            short blockSize = in.readShort();
            char padFlags = in.readChar();
            char spriteCount = in.readChar();
            byte[] data = readBytes(in, blockSize - 4);
            boolean[] sizeTypes = new boolean[16];
            int i;
            for (i = 0; i < 16; i++)
            {
                // A clear flag bit means true: bits 0 to 2 enable the three field groups, and bits
                // from 5 onward choose two bytes (clear) or one byte (set) for each enabled field
                // in order.
                sizeTypes[i] = 0 == (padFlags >> i & 1);
            }
            // per field: 0 = absent, 1 = one byte, 2 = two bytes
            i = 5;
            // Group 0 holds 2 fields and groups 1 and 2 hold 4 each, giving 10 fields; size bits
            // are consumed only for enabled groups.
            int index = 0;
            int[] fieldTypes = new int[10];
            for (int g = 0; g < 3; g++)
            {
                for (int field = 0; field < (g == 0 ? 2 : 4); field++)
                {
                    fieldTypes[index++] = sizeTypes[g] ? (sizeTypes[i++] ? 2 : 1) : 0;
                }
            }
            Image spriteImage = loadImage(imageId);
            int pos = 0;
            short[] fields = new short[10];
            ImageSprite[] sprites = new ImageSprite[spriteCount];
            for (int s = 0; s < spriteCount; s++)
            {
                sprites[s] = new ImageSprite(spriteImage);
                // fields is reused and never cleared, so an absent field keeps the value from the
                // previous sprite, or 0 for the first.
                for (int f = 0; f < fields.length; f++)
                {
                    switch (fieldTypes[f])
                    {
                        case 1:
                            fields[f] = data[pos++];
                            // One-byte values are signed for fields 0 and 1 and unsigned for the
                            // rest; two-byte values are big-endian.
                            if (f > 1) fields[f] &= 0xff;
                            break;
                        case 2:
                            fields[f] = (short)((data[pos++] & 0xff) << 8 | data[pos++] & 0xff);
                            break;
                    }
                }
                sprites[s].crop(fields);
            }
            return sprites;
        }
        catch (Throwable ex)
        {
        }
        return null;
    }

    public static final byte[]
    readBytes(DataInputStream s, int length)
            throws IOException
    {
        byte[] buf = new byte[length];
        s.readFully(buf);
        return buf;
    }

    private static DataInputStream
    openStream(String path)
    {
        // The resource is looked up through String's class.
        return new DataInputStream(path.getClass().getResourceAsStream(path));
    }

    public static final Image
    loadImage(int resId)
    {
        try
        {
            char length = resourceSizes[resId];
            int pos = 0;
            while (--resId >= 0)
            {
                pos += resourceSizes[resId];
            }
            // Decoding happens straight from the pack's bytes at the entry's offset; any failure
            // returns null.
            return Image.createImage(resourceData, pos, length);
        }
        catch (Throwable ex)
        {
        }
        return null;
    }

    // pack layout: entry count, one size per entry, then all entry bytes back to back
    public static final void
    loadResourcePack(String path)
    {
        try
        {
            if (path != null)
            {
                resourcePath = path;
                DataInputStream in = openStream(resourcePath);
                int resCount = in.readChar(), totalSize = 0;
                resourceSizes = new char[resCount];
                int i = 0;
                while (i < resCount)
                {
                    resourceSizes[i] = in.readChar();
                    totalSize += resourceSizes[i];
                    i++;
                }
                // The reference to the previous pack is dropped first, so its memory can be
                // reclaimed before the new array is allocated.
                resourceData = null;
                resourceData = new byte[totalSize];
                in.readFully(resourceData);
                in.close();
            }
            else
            {
                resourceSizes = null;
                resourcePath = null;
                resourceData = null;
            }
            System.gc();
        }
        catch (Throwable ex)
        {
        }
    }

    public static final DataInputStream
    openResourceStream(int resId)
    {
        try
        {
            int pos = 0;
            // An entry's offset is the sum of all earlier sizes: with sizes {10, 20, 5}, entry 2
            // starts at 30.
            while (--resId >= 0)
            {
                pos += resourceSizes[resId];
            }
            // The stream covers the whole pack, so reading past getResourceSize(resId) runs on
            // into the next entry.
            DataInputStream in = new DataInputStream(new ByteArrayInputStream(resourceData));
            in.skip(pos);
            return in;
        }
        catch (Throwable ex)
        {
        }
        return null;
    }

    public static final int
    getResourceSize(int resId)
    {
        return resourceSizes[resId];
    }
}
