import static org.junit.Assert.assertArrayEquals;

import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;
import javax.microedition.lcdui.Image;
import org.junit.BeforeClass;
import org.junit.Test;

/** The stand-in for the Nokia UI API on MicroEmulator's images. */
public class NokiaStubTest {
    private static final short A = (short) 0xff00;
    private static final short B = (short) 0x80f0;

    @BeforeClass
    public static void boot() {
        Emulator.start(null);
    }

    // Draws the 4444 pixels (width w) with manipulation into a fresh image and reads them back.
    private static short[] draw(short[] pixels, int w, int manipulation, int outW, int outH) {
        Image source = DirectUtils.createImage(w, pixels.length / w, 0);
        DirectUtils.getDirectGraphics(source.getGraphics())
                .drawPixels(pixels, true, 0, w, 0, 0, w, pixels.length / w, 0, 4444);
        DirectGraphics target = DirectUtils.getDirectGraphics(DirectUtils.createImage(outW, outH, 0).getGraphics());
        target.drawImage(source, 0, 0, 20, manipulation);
        short[] out = new short[outW * outH];
        target.getPixels(out, 0, outW, 0, 0, outW, outH, 4444);
        return out;
    }

    @Test
    public void pixelsKeepAlphaThroughCreatedImages() {
        assertArrayEquals(new short[] {A, 0, B, 0x4abc}, draw(new short[] {A, 0, B, 0x4abc}, 2, 0, 2, 2));
    }

    @Test
    public void flipsAndCounterClockwiseTurns() {
        short[] row = {A, B};
        assertArrayEquals(new short[] {B, A}, draw(row, 2, DirectGraphics.FLIP_HORIZONTAL, 2, 1));
        assertArrayEquals(new short[] {B, A}, draw(row, 2, DirectGraphics.ROTATE_90, 1, 2));
        assertArrayEquals(new short[] {A, B}, draw(row, 2, DirectGraphics.ROTATE_270, 1, 2));
        assertArrayEquals(new short[] {B, A}, draw(row, 2, DirectGraphics.ROTATE_180, 2, 1));
        assertArrayEquals(new short[] {A, B}, draw(row, 2, DirectGraphics.FLIP_VERTICAL | DirectGraphics.ROTATE_90, 1, 2));
        assertArrayEquals(new short[] {B, A}, draw(new short[] {A, B}, 1, DirectGraphics.FLIP_VERTICAL, 1, 2));
    }
}
