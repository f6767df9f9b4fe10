/*
 * Unit tests, run on Robolectric, pin down BmpUtils' image conversions by their exact output bytes
 * and sizes: 1-bit BMP files, printer raster and bit-image commands, dithering, greyscale, JPEG
 * saving and strip cutting. Helpers build solid ARGB bitmaps, save them as PNG in a per-test
 * temporary folder, and read little-endian header fields back. BmpUtils.filename is static, so
 * each test that writes a BMP sets it first and the tests do not depend on run order.
 */
package com.galvedex.printerlib.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Environment;

import androidx.core.content.ContextCompat;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class BmpUtilsTest {
    /**
     * Mid grey, 128 per channel, sits between light and dark, so it exposes the difference between
     * dithering and plain thresholding.
     */
    private static final int GREY = 0xFF808080;

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private static Bitmap solid(int width, int height, int color) {
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(color);
        return bitmap;
    }

    private File savePng(Bitmap bitmap, String name) throws IOException {
        File file = new File(tmp.getRoot(), name);
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file;
    }

    /**
     * Reads a little-endian 32-bit field, as BMP headers store them; masking each byte stops sign
     * extension.
     */
    private static int le32(byte[] b, int offset) {
        return (b[offset] & 0xff) | (b[offset + 1] & 0xff) << 8 | (b[offset + 2] & 0xff) << 16 | (b[offset + 3] & 0xff) << 24;
    }

    /**
     * Takes ints so that literals such as 0xFF can be written without casts; each value keeps only
     * its low 8 bits.
     */
    private static byte[] bytes(int... values) {
        byte[] b = new byte[values.length];
        for (int i = 0; i < values.length; i++) {
            b[i] = (byte) values[i];
        }
        return b;
    }

    @Test
    public void changeBmpBitCountToFileWritesOneBitBmp() throws IOException {
        File file = new File(tmp.getRoot(), "out.bmp");
        BmpUtils.filename = file.getPath();
        // A null bitmap must not create the file.
        BmpUtils.changeBmpBitCountToFile(null);
        assertFalse(file.exists());

        Bitmap src = solid(390, 2, Color.WHITE);
        for (int x = 0; x < 100; x++) {
            src.setPixel(x, 0, Color.BLACK);
            src.setPixel(x, 1, Color.BLACK);
        }
        BmpUtils.changeBmpBitCountToFile(src);

        byte[] bmp = Files.readAllBytes(file.toPath());
        // The 390-pixel width is stored as 384, so a row is 48 bytes: 14 file header plus 40 info
        // header plus an 8-byte two-colour palette makes 62, and 62 + 2 * 48 = 158.
        assertEquals(158, bmp.length);
        assertEquals('B', bmp[0]);
        assertEquals('M', bmp[1]);
        assertEquals(158, le32(bmp, 2));
        assertEquals(62, le32(bmp, 10));
        assertEquals(384, le32(bmp, 18));
        assertEquals(2, le32(bmp, 22));
        assertEquals(1, bmp[28]);
        // The first 8 pixels are black and give set bits, so black is stored as 1. Pixel 104
        // begins byte 62 + 13, which is all white and therefore 0.
        assertEquals((byte) 0xFF, bmp[62]);
        assertEquals(0, bmp[62 + 104 / 8]);
    }

    // A width that is no multiple of 32 needs padded rows
    @Test
    public void changeBmpBitCountReadsBackDotsInPlace() {
        // At 200 pixels a row holds 25 bytes of bits and is padded to 28, so a wrong stride would
        // move the dot at (150, 2).
        BmpUtils.filename = new File(tmp.getRoot(), "round.bmp").getPath();
        Bitmap src = solid(200, 4, Color.WHITE);
        for (int y = 0; y < 4; y++) {
            src.setPixel(0, y, Color.BLACK);
        }
        src.setPixel(150, 2, Color.BLACK);

        Bitmap back = BmpUtils.changeBmpBitCount(src);

        assertEquals(200, back.getWidth());
        assertEquals(4, back.getHeight());
        for (int y = 0; y < 4; y++) {
            for (int x = 0; x < 200; x++) {
                boolean dot = x == 0 || (x == 150 && y == 2);
                assertEquals("(" + x + "," + y + ")", dot ? Color.BLACK : Color.WHITE, back.getPixel(x, y));
            }
        }
    }

    @Test
    public void writeToFileTestWritesTest3BmpInDcimFolder() throws IOException {
        Context ctx = RuntimeEnvironment.getApplication();
        new BmpUtils(ctx).writeToFileTest(ctx, android.R.drawable.ic_delete);

        // The test reads back the file from the first external DCIM files directory and checks
        // only the BM signature.
        File dir = ContextCompat.getExternalFilesDirs(ctx, Environment.DIRECTORY_DCIM)[0];
        byte[] bmp = Files.readAllBytes(new File(dir, "test3.bmp").toPath());
        assertEquals('B', bmp[0]);
        assertEquals('M', bmp[1]);
    }

    @Test
    public void byteToBitmapDecodesImageBytesOrGivesNull() {
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        solid(7, 5, Color.RED).compress(Bitmap.CompressFormat.PNG, 100, png);

        Bitmap bitmap = BmpUtils.byteToBitmap(png.toByteArray());

        assertEquals(7, bitmap.getWidth());
        assertEquals(5, bitmap.getHeight());
        // Bytes that are not an image decode to null rather than throwing.
        assertNull(BmpUtils.byteToBitmap("no image".getBytes()));
    }

    // The last byte of a row, from a partial byte (10 wide) and from a full one (16 wide)
    @Test
    public void rasterCommandsPackRowsOfDarkPixels() {
        int[] black10x2 = new int[20];
        Arrays.fill(black10x2, Color.BLACK);
        // 0x1D 0x76 0x30 0x00 is followed by bytes per row and row count, each low byte first. Ten
        // black pixels fill 0xFF and then the top two bits, 0xC0.
        byte[] expected10x2 = bytes(0x1D, 0x76, 0x30, 0x00, 0x02, 0x00, 0x02, 0x00, 0xFF, 0xC0, 0xFF, 0xC0);
        int[] black16x1 = new int[16];
        Arrays.fill(black16x1, Color.BLACK);
        byte[] expected16x1 = bytes(0x1D, 0x76, 0x30, 0x00, 0x02, 0x00, 0x01, 0x00, 0xFF, 0xFF);

        // All three packers must agree on both widths.
        assertArrayEquals(expected10x2, BmpUtils.printDiskImagefile(black10x2, 10, 2));
        assertArrayEquals(expected10x2, BmpUtils.printDiskAlphaImagefile(black10x2, 10, 2));
        assertArrayEquals(expected10x2, BmpUtils.printDiskImagefile1(black10x2, 10, 2));
        assertArrayEquals(expected16x1, BmpUtils.printDiskImagefile(black16x1, 16, 1));
        assertArrayEquals(expected16x1, BmpUtils.printDiskAlphaImagefile(black16x1, 16, 1));
        assertArrayEquals(expected16x1, BmpUtils.printDiskImagefile1(black16x1, 16, 1));
    }

    @Test
    public void pixelBlackWhiteValueRule() {
        assertEquals(0, BmpUtils.getPixelBlackWhiteValue(0x00000000));
        // Transparent pixels and light grey (200) give 0, dark grey (64) gives 1.
        assertEquals(0, BmpUtils.getPixelBlackWhiteValue(0xFFC8C8C8));
        assertEquals(1, BmpUtils.getPixelBlackWhiteValue(0xFF404040));
    }

    @Test
    public void printDiskImagefilePathDithersAllButBmp() throws IOException {
        Bitmap grey = solid(16, 4, GREY);

        byte[] dithered = BmpUtils.printDiskImagefilePath(savePng(grey, "grey.png").getPath());
        // 16 pixels give 2 bytes per row, and the header records 4 rows.
        assertArrayEquals(bytes(0x1D, 0x76, 0x30, 0x00, 0x02, 0x00, 0x04, 0x00), Arrays.copyOf(dithered, 8));
        assertEquals(8 + 2 * 4, dithered.length);
        int dots = 0;
        for (int i = 8; i < dithered.length; i++) {
            dots += Integer.bitCount(dithered[i] & 0xff);
        }
        // Dithering mid grey must set some of the 64 dots, but not all of them.
        assertTrue("dots: " + dots, dots > 0 && dots < 64);

        // The file is still PNG data and only its name ends in .bmp. Selection goes by that name,
        // so thresholding marks grey as dark and every byte is 0xFF.
        byte[] thresholded = BmpUtils.printDiskImagefilePath(savePng(grey, "grey.bmp").getPath());
        for (int i = 8; i < thresholded.length; i++) {
            assertEquals((byte) 0xFF, thresholded[i]);
        }

        // A missing file gives null.
        assertNull(BmpUtils.printDiskImagefilePath(new File(tmp.getRoot(), "none.png").getPath()));
    }

    @Test
    public void convertToBlackWhiteDithersToPureBlackAndWhite() {
        Bitmap bw = BmpUtils.convertToBlackWhite(solid(700, 8, GREY));

        // The 700-pixel width comes back as 640.
        assertEquals(640, bw.getWidth());
        assertEquals(8, bw.getHeight());
        int black = 0;
        for (int pixel : BmpUtils.getPixelsByBitmap(bw)) {
            assertTrue(Integer.toHexString(pixel), pixel == Color.BLACK || pixel == Color.WHITE);
            if (pixel == Color.BLACK) {
                black++;
            }
        }
        // About half of the 5120 dithered pixels must be black, strictly between 2048 and 3072.
        assertTrue("black: " + black, black > 640 * 8 * 2 / 5 && black < 640 * 8 * 3 / 5);
    }

    @Test
    public void getBlackWhiteBitmapMakesGrey() {
        Bitmap src = solid(2, 1, Color.WHITE);
        src.setPixel(0, 0, Color.RED);

        Bitmap grey = BmpUtils.getBlackWhiteBitmap(src);

        // Red turns into this grey, while white stays white.
        assertEquals(Color.rgb(82, 85, 82), grey.getPixel(0, 0));
        assertEquals(Color.WHITE, grey.getPixel(1, 0));
    }

    @Test
    public void saveBitmapWritesJpeg() {
        String path = BmpUtils.saveBitmap(solid(12, 9, Color.BLUE));

        assertTrue(path, path.endsWith("sdcard/anti_white.jpg"));
        Bitmap back = BitmapFactory.decodeFile(path);
        assertEquals(12, back.getWidth());
        assertEquals(9, back.getHeight());
        // A null bitmap gives an empty path instead of an exception.
        assertEquals("", BmpUtils.saveBitmap(null));
    }

    @Test
    public void cutBitmapGivesStripsWithRemainderLast() {
        List<Bitmap> strips = BmpUtils.cutBitmap(100, solid(30, 250, Color.WHITE));

        // A height of 250 cut into 100-pixel strips gives two full strips and then the remaining
        // 50.
        assertEquals(3, strips.size());
        assertEquals(100, strips.get(0).getHeight());
        assertEquals(100, strips.get(1).getHeight());
        assertEquals(50, strips.get(2).getHeight());
    }

    @Test
    public void draw2PxPoint360BuildsBitImageBands() throws IOException {
        Bitmap src = solid(400, 400, Color.WHITE);
        for (int y = 0; y < 200; y++) {
            for (int x = 0; x < 200; x++) {
                src.setPixel(x, y, Color.BLACK);
            }
        }
        // The 400x400 image is scaled to 360x360, so its black quarter becomes the top-left
        // 180x180.
        Bitmap scaled = BmpUtils.getBitmap(savePng(src, "quarter.png").getPath());
        assertEquals(360, scaled.getWidth());
        assertEquals(360, scaled.getHeight());

        byte[] data = BmpUtils.draw2PxPoint360(scaled);

        // 360 rows give 15 bands of 24 dots. Each band is a 5-byte ESC * header, 360 columns of 3
        // bytes and one line feed: 5 + 1080 + 1 = 1086 bytes, and 15 * 1086 = 16290.
        assertEquals(16290, data.length);
        for (int band = 0; band < 15; band++) {
            int start = band * 1086;
            // 0x21 selects the 24-dot mode, and 0x68 + 0x01 * 256 = 360 columns.
            assertArrayEquals(bytes(0x1B, 0x2A, 0x21, 0x68, 0x01), Arrays.copyOfRange(data, start, start + 5));
            assertEquals(10, data[start + 1085]);
        }
        // The first column of the first band is fully inside the black area.
        assertArrayEquals(bytes(0xFF, 0xFF, 0xFF), Arrays.copyOfRange(data, 5, 8));
        // The last column of the last band lies in the white area, so all its bits are 0.
        int lastColumn = 14 * 1086 + 5 + 359 * 3;
        assertArrayEquals(bytes(0, 0, 0), Arrays.copyOfRange(data, lastColumn, lastColumn + 3));
    }

    @Test
    public void checkLegalityAcceptsOneUnsignedByte() {
        BmpUtils.checkLegality(0);
        BmpUtils.checkLegality(255);
        // Values just outside the range 0 to 255 must throw IllegalArgumentException.
        for (int value : new int[]{-1, 256}) {
            try {
                BmpUtils.checkLegality(value);
                fail("accepted " + value);
            } catch (IllegalArgumentException expected) {
            }
        }
    }
}
