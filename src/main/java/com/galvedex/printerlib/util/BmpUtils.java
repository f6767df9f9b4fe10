/*
 * Turns Android bitmaps into one-bit black-and-white data in three forms: a 1-bit BMP file written
 * to the shared static path filename (which changeBmpBitCount then decodes back), byte arrays with
 * an 8-byte header followed by rows packed eight pixels per byte, and 24-row column bands for a
 * 360-by-360 image. Each converter decides ink with its own rule: RGB2Gray's luminance below 200,
 * getPixelBlackWhiteValue's luminance at most 180 on a non-transparent pixel, or a signed ARGB
 * value below -1. changeBmpBitCountToFile must run before anything reads filename, and
 * writeToFileTest reassigns that static path for every later caller. Helpers around them trim
 * widths to multiples of 8, dither by error diffusion, make grey copies, cut tall images into
 * strips and save JPEGs.
 */
package com.galvedex.printerlib.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Matrix;
import android.media.ThumbnailUtils;
import android.os.Environment;
import android.util.Log;

import androidx.core.content.ContextCompat;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

public class BmpUtils {
    public static final String TAG = "IminPrintUtils_bit";
    /**
     * Static and mutable, so all static callers share it: changeBmpBitCountToFile writes here,
     * changeBmpBitCount reads it back, and writeToFileTest replaces it for all later calls.
     */
    public static String filename = "sdcard/print_img.bmp";
    public Context mContext;

    public BmpUtils(Context ctx){
        mContext = ctx;
    }

    /**
     * Round trip through the file: writes the 1-bit BMP to filename, then decodes it, so the
     * returned bitmap holds only the two palette colours, white and black. If the file can't be
     * opened the stack trace is printed and decoding is given a null stream.
     */
    public static Bitmap changeBmpBitCount(Bitmap mBitmapSrc){
        FileInputStream mBackImageIS = null;

        // Must finish before the read below, which opens whatever file this call leaves at
        // filename.
        changeBmpBitCountToFile(mBitmapSrc);

        try {
            mBackImageIS = new FileInputStream(filename);
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        }

        Bitmap mBitmap = BitmapFactory.decodeStream(mBackImageIS);
        try {
            if (mBackImageIS != null) mBackImageIS.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return mBitmap;
    }

    /**
     * Returns null when the bytes can't be decoded.
     */
    public static Bitmap byteToBitmap(byte[] byteArray) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        // A sample size of 1 decodes at full resolution, with no downsampling.
        options.inSampleSize = 1;
        ByteArrayInputStream imageStream = new ByteArrayInputStream(byteArray);
        Bitmap bitmap = BitmapFactory.decodeStream(imageStream, null, options);
        try {
            imageStream.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return bitmap;
    }


    /**
     * Writes mBitmapSrc as an uncompressed 1-bit BMP: 14-byte file header, 40-byte info header,
     * 8-byte two-colour palette, then bottom-up rows padded to 4 bytes. Errors are logged, not
     * thrown, so callers can't tell whether the file was written.
     */
    public static void changeBmpBitCountToFile(Bitmap mBitmapSrc) {
        if (mBitmapSrc == null) {
            Log.e(TAG, "mBitmapSrc is null");
            return;
        }
        // Trims widths that aren't multiples of 8; null means the width already fits, so the
        // source is used unchanged.
        Bitmap mBitmapSrcNew = alterSizeBitmap(mBitmapSrc);
        if( mBitmapSrcNew!=null ){
            Log.e(TAG, "mBitmapSrcNew.isMutable():" + mBitmapSrcNew.isMutable());
        } else {
            Log.e(TAG, "mBitmapSrcNew is null");
            mBitmapSrcNew = mBitmapSrc;
        }

        int width = mBitmapSrcNew.getWidth();
        int height = mBitmapSrcNew.getHeight();
        // One bit per pixel, each row padded to a multiple of 4 bytes, so 384x100 needs 4800
        // bytes and 200x100 needs 2800.
        int bufferSize = (width + 31) / 32 * 4 * height;
        Log.e(TAG, "width*height:" + width + "*" + height);
        Log.e(TAG, "bufferSize:" + bufferSize);
        Log.e(TAG, "filename:" + filename);
        int pixels[] = new int[width * height];
        // Reads ARGB pixels row by row with stride width, the order rgbToGrayData indexes as width
        // * row + x.
        mBitmapSrcNew.getPixels(pixels, 0, width, 0, 0, width, height);
        try {
            File file = new File(filename);
            boolean result;
            // An existing file is deleted and recreated; the boolean from createNewFile is only
            // logged, and the stream below opens the path either way.
            if (!file.exists()) {
                result = file.createNewFile();
            } else {
                file.delete();
                result = file.createNewFile();
            }
            Log.d(TAG, "create file:" + result);
            FileOutputStream fio = new FileOutputStream(filename);
            try {
                // 62 is the data offset: 14 header bytes + 40 info bytes + 8 palette bytes; the
                // file size adds the padded pixel data to it.
                fio.write(getBitmapHeader(62, bufferSize + 62));
                fio.write(getBitmapInfoHeader(width, height));
                // Two 4-byte palette entries in blue, green, red, reserved order: index 0 is white
                // (255, 255, 255) and index 1 is black, matching RGB2Gray's 1 for dark pixels.
                fio.write(new byte[]{-1, -1, -1, 0, 0, 0, 0, 0});
                fio.write(rgbToGrayData(width, height, pixels));
                fio.flush();
            } finally {
                fio.close();
            }
        } catch (FileNotFoundException e) {
            Log.d(TAG, "" + e.toString());
        } catch (IOException e) {
            Log.d(TAG, "" + e.toString());
        }
    }


    /**
     * Rounds x up to a multiple of y, correct only when y is a power of two: ROUND_UP(13, 8) gives
     * y = 7 and (13 + 7) & ~7 = 16.
     */
    private int ROUND_UP(int x, int y)  {
        y = y - 1;
        return (x + y) & (~y);
    }
    /**
     * Rounds x down to a multiple of a power-of-two y by clearing the low bits: ROUND_DOWN(13, 8)
     * = 13 & ~7 = 8, while 16 stays 16.
     */
    public static int ROUND_DOWN(int x, int y) {
        y = y - 1;
        return (x & (~y));
    }

    /**
     * Returns null, not a copy, when the width is already a multiple of 8; otherwise returns a
     * filtered copy scaled horizontally down to that multiple, keeping the height. Width 203 gives
     * newWidth 200 and scaleWidth 200 / 203, about 0.985, so the copy is 200 pixels wide.
     */
    public static Bitmap alterSizeBitmap(Bitmap mBitmapSrc){
        int oldWidth = mBitmapSrc.getWidth();
        int modWidth = oldWidth % 8;
        // Mapping a remainder of 0 to 8 makes the next test true only for widths divisible by 8;
        // remainders 1 to 7 fall through to resizing.
        if( modWidth==0 ){
            modWidth = 8;
        }
        if( modWidth==8 ){
            Log.e(TAG, "don't need change size");
            return null;
        }

        // A width below 8 rounds down to 0, giving a horizontal scale of 0.
        int newWidth = ROUND_DOWN(oldWidth, 8);
        Log.e(TAG, "newWidth:"+newWidth);
        int newHeight = mBitmapSrc.getHeight();

        float scaleWidth = ((float) newWidth) / mBitmapSrc.getWidth();
        // Always 1, since newHeight is the source height; only the width changes.
        float scaleHeight = ((float) newHeight) / mBitmapSrc.getHeight();

        Log.e(TAG, "scaleWidth:"+scaleWidth+"scaleHeight:"+scaleHeight);

        Matrix matrix = new Matrix();
        matrix.postScale(scaleWidth, scaleHeight);

        return Bitmap.createBitmap(mBitmapSrc, 0, 0, mBitmapSrc.getWidth(), mBitmapSrc.getHeight(), matrix, true);
    }

    /**
     * Returns the ink bit, not a grey level: luminance with weights 0.299, 0.587 and 0.114 below
     * 200 gives 1 (dark), anything from 200 up gives 0. Pure red (255, 0, 0) gives 76, so 1; white
     * gives 255, so 0.
     */
    public static byte RGB2Gray(int r, int g, int b) {
        int gray =  (int) (r * 0.299 + g * 0.587 + b * 0.114);

        if ( gray < 200 )
            return 1;
        else
            return 0;
    }

    /**
     * Little-endian, lowest byte first, as the BMP headers need: 4862 (0x12FE) becomes FE 12 00
     * 00.
     */
    public static byte[] writeInt(int value) {
        byte[] targets = new byte[4];
        targets[0] = (byte) (value & 0xff);
        targets[1] = (byte) (value >> 8 & 0xff);
        targets[2] = (byte) (value >> 16 & 0xff);
        targets[3] = (byte) (value >> 24 & 0xff);
        return targets;
    }

    /**
     * Two-byte little-endian form of value; bits from 16 up are dropped.
     */
    private byte[] writeShort(int value) {
        byte[] targets = new byte[2];
        targets[0] = (byte) (value & 0xff);
        targets[1] = (byte) (value >> 8 & 0xff);
        return targets;
    }

    /**
     * Writes the BMP data offset at bytes 10..13 and the total file size at bytes 2..5. The callers
     * pass 62 and bufferSize + 62: width 384 and height 100 give 4800 data bytes and a 4862-byte
     * file.
     */
    public static byte[] getBitmapHeader(int dataOffset, int fileSize) {
        byte[] bmpHeader = new byte[14];
        // 66 and 77 are ASCII 'B' and 'M', the BMP signature; bytes 6 to 9 are the reserved
        // fields, left zero.
        bmpHeader[0] = 66;
        bmpHeader[1] = 77;
        bmpHeader[2] = (byte) (fileSize & 0xff);
        bmpHeader[3] = (byte) (fileSize >> 8 & 0xff);
        bmpHeader[4] = (byte) (fileSize >> 16 & 0xff);
        bmpHeader[5] = (byte) (fileSize >> 24 & 0xff);
        bmpHeader[6] = 0;
        bmpHeader[7] = 0;
        bmpHeader[8] = 0;
        bmpHeader[9] = 0;
        bmpHeader[10] = (byte) (dataOffset & 0xff);
        bmpHeader[11] = (byte) (dataOffset >> 8 & 0xff);
        bmpHeader[12] = (byte) (dataOffset >> 16 & 0xff);
        bmpHeader[13] = (byte) (dataOffset >> 24 & 0xff);
        return bmpHeader;
    }

    /**
     * Builds the 40-byte info header for a 1-bit, uncompressed image; the positive height tells
     * readers the first stored row is the bottom one.
     */
    public static byte[] getBitmapInfoHeader(int width, int height) {
        byte[] bmpInfoHeader = new byte[40];
        System.arraycopy(writeInt(40), 0, bmpInfoHeader, 0, writeInt(40).length);
        System.arraycopy(writeInt(width), 0, bmpInfoHeader, 4, writeInt(width).length);
        System.arraycopy(writeInt(height), 0, bmpInfoHeader, 8, writeInt(height).length);
        // Each writeInt copies 4 bytes, so this writes offsets 12 to 15 and the next call
        // overwrites 14 to 17, leaving the 2-byte planes field at 1 and the 2-byte bit count at 1.
        // Swapping the two calls would leave the bit count at 0.
        System.arraycopy(writeInt(1), 0, bmpInfoHeader, 12, writeInt(1).length);
        System.arraycopy(writeInt(1),0,bmpInfoHeader, 14, writeInt(1).length);
        // Offsets 16 to 39 hold compression 0 (none), image size 0, both resolutions 0, colours
        // used 0 and important colours 0; a colour count of 0 means a 1-bit image uses its full
        // two-entry palette.
        System.arraycopy(writeInt(0),0,bmpInfoHeader, 16, writeInt(0).length);
        System.arraycopy(writeInt(0),0,bmpInfoHeader, 20, writeInt(0).length);
        System.arraycopy(writeInt(0), 0, bmpInfoHeader, 24, writeInt(0).length);
        System.arraycopy(writeInt(0), 0, bmpInfoHeader, 28, writeInt(0).length);
        System.arraycopy(writeInt(0),0,bmpInfoHeader, 32, writeInt(0).length);
        System.arraycopy(writeInt(0),0,bmpInfoHeader, 36, writeInt(0).length);
        return bmpInfoHeader;
    }

    // calculate bitmapData
    public static byte[] rgbToGrayData(int width, int height, int[] pixel) {
        // Rows are padded to a multiple of 4 bytes: width 10 needs 2 bytes but gets 4, and the
        // padding bits stay 0, which is palette white.
        int bytesPerRow = (width + 31) / 32 * 4;
        Log.d(TAG, "b:" + bytesPerRow);
        byte[] bitmapData = new byte[(bytesPerRow * height)];
        int y = 0;
        // Source rows run from the bottom (i = height - 1) while output rows y count up from 0,
        // because a positive-height BMP stores the bottom row first.
        for (int i = height - 1; i >= 0; i--) {
            for (int i2 = 0; i2 < width; i2++) {
                int px = pixel[(width * i) + i2];
                // The bit index is bytesPerRow * 8 * y + x; its byte is index / 8 and its shift 7
                // - index % 8, which equals 7 - x % 8 as each row starts on a multiple of 8, so
                // the leftmost pixel lands in the high bit. Width 10, y = 1, x = 9: index 41, byte
                // 5, shift 6. The masks 16711680 and 65280 are 0xFF0000 and 0xFF00, picking red
                // and green.
                bitmapData[((bytesPerRow * 8 * y) + i2) / 8] = (byte) (bitmapData[((bytesPerRow * 8 * y) + i2) / 8] | (RGB2Gray((px & 16711680) >> 16, (px & 65280) >> 8, px & 255) << (7 - (((bytesPerRow * 8 * y) + i2) % 8))));
            }
            y++;
        }
        return bitmapData;
    }

    /**
     * Packs pixels behind an 8-byte header, ceil(width / 8) bytes per row; the header is 29, 118,
     * 48, 0, then the row byte count and the height, each low byte first. Width 20, height 2: i =
     * 3, so 3 * 2 + 8 = 14 bytes. A pixel is ink when its signed ARGB value is below -1, which
     * holds for alpha 128 or more except opaque white 0xFFFFFFFF; pixels with alpha below 128 are
     * non-negative and never inked.
     */
    public static byte[] printDiskAlphaImagefile(int[] pixels, int width, int height)
    {
        int t = width / 8;
        int l = width % 8;
        int i;
        if (l > 0)
            i = 1 + t;
        else
            i = t;
        int K = i * height;
        byte[] as = new byte[K + 8];
        as[0] = 29;
        as[1] = 118;
        as[2] = 48;
        as[3] = 0;
        as[4] = (byte)i;
        as[5] = (byte)(i >> 8);
        as[6] = (byte)height;
        as[7] = (byte)(height >> 8);
        int d0 = 0;
        int b = 8;
        int n;
        for (int k = 0; k < height; k++)
        {
            // Fills all but the last byte of the row with 8 pixels each, first pixel in bit 7; the
            // last byte is handled below because it may be partial.
            for (int e = 0; e < i - 1; e++)
            {
                n = 0;
                if (pixels[d0] < -1)
                    n = 128;
                if (pixels[d0 + 1] < -1)
                    n += 64;
                if (pixels[d0 + 2] < -1)
                    n += 32;
                if (pixels[d0 + 3] < -1)
                    n += 16;
                if (pixels[d0 + 4] < -1)
                    n += 8;
                if (pixels[d0 + 5] < -1)
                    n += 4;
                if (pixels[d0 + 6] < -1)
                    n += 2;
                if (pixels[d0 + 7] < -1)
                    n++;
                as[b] = (byte)n;
                b++;
                d0 += 8;
            }
            n = 0;
            // With no remainder the last byte still takes 8 pixels, m from 8 down to 1 setting bit
            // m - 1; with remainder l only l pixels go into bits 7 down to 8 - l and the low bits
            // stay 0. Width 20: l = 4, so the last byte holds 4 pixels in bits 7 to 4.
            if (0 == l) {
                for (int m = 8; m > l; m--) {
                    if (pixels[d0] < -1)
                        n += (1 << m - 1);
                    d0++;
                }
            } else {
                for (int m = 0; m < l; m++) {
                    if (pixels[d0] < -1)
                        n += (1 << 7 - m);
                    d0++;
                }
            }
            as[b] = (byte)n;
            b++;
        }
        return as;
    }

    /**
     * Same layout and header as printDiskAlphaImagefile (0x1D, 'v', '0' are 29, 118, 48), but ink
     * is decided by getPixelBlackWhiteValue, so luminance and transparency count rather than the
     * raw signed value. pixels needs width * height entries in row order.
     */
    public static byte[] printDiskImagefile(int[] pixels, int width, int height){
        int t=width / 8;
        int l=width % 8;
        int i;
        if(l>0){
            i=t + 1;
        }else{
            i=t;
        }
        int w=i * height;
        byte[] as=new byte[w+8];

        as[0] = 0x1D;
        as[1] = 'v';
        as[2] = '0';
        as[3] = 0;
        // i and height go out low byte first in two bytes each, so values above 65535 lose their
        // high bits.
        as[4] = (byte) i;
        as[5] = (byte) (i >> 8);
        as[6] = (byte) height;
        as[7] = (byte) (height >> 8);
        int d0 = 0;
        int b = 8;
        int row = 0;
        while (row < height) {
            int k = 0;
            while (k < i - 1) {
                int m = getPixelBlackWhiteValue(pixels[d0]) == 1 ? 128 : 0;
                int n = getPixelBlackWhiteValue(pixels[d0 + 1]);
                if (n == 1) {
                    m += 64;
                }
                n = getPixelBlackWhiteValue(pixels[d0 + 2]);
                if (n == 1) {
                    m += 32;
                }
                n = getPixelBlackWhiteValue(pixels[d0 + 3]);
                if (n == 1) {
                    m += 16;
                }
                n = getPixelBlackWhiteValue(pixels[d0 + 4]);
                if (n == 1) {
                    m += 8;
                }
                n = getPixelBlackWhiteValue(pixels[d0 + 5]);
                if (n == 1) {
                    m += 4;
                }
                n = getPixelBlackWhiteValue(pixels[d0 + 6]);
                if (n == 1) {
                    m += 2;
                }
                n = getPixelBlackWhiteValue(pixels[d0 + 7]);
                if (n == 1) {
                    m += 1;
                }
                as[b] = (byte) m;
                b++;
                k++;
                d0 = d0 + 8;
            }
            int e = 0;
            // Same last-byte rule as above: a full byte when width is a multiple of 8, otherwise l
            // pixels in the top bits.
            if (l == 0) {
                for (int m = 8; m > l; m--) {
                    if (getPixelBlackWhiteValue(pixels[d0]) == 1) {
                        e += 1 << m - 1;
                    }
                    d0++;
                }
            } else {
                for (int m = 0; m < l; m++) {
                    if (getPixelBlackWhiteValue(pixels[d0]) == 1) {
                        e += 1 << 7 - m;
                    }
                    d0++;
                }
            }
            as[b] = (byte) e;
            b++;
            row++;
        }
        return as;
    }

    /**
     * Returns 1 for ink. alpha comes from an arithmetic shift, so alphas 128 to 255 are negative
     * but non-zero; only a top byte of 0 counts as transparent and prints blank. Otherwise
     * luminance with weights 0.3, 0.59, 0.11 above 180 is white: grey 128 gives 128 and prints,
     * grey 200 gives 200 and doesn't.
     */
    public static int getPixelBlackWhiteValue(int pixel) {
        int alpha = pixel >> 24;
        int red = 255 & pixel >> 16;
        int green = 255 & pixel >> 8;
        int blue = 255 & pixel;
        int b = 0;
        if (alpha == 0 || (int)(0.3D * red + 0.59D * green + 0.11D * blue) > 180) {
            b = 0;
        } else {
            b = 1;
        }
        return b;
    }

    /**
     * Accepts 0 to 255 inclusive; 256 or -1 throws IllegalArgumentException with the value in the
     * message.
     */
    public static void checkLegality(int value) throws IllegalArgumentException {
        if ((value < 0) || (value > 255))
            throw new IllegalArgumentException("Parameter invalid " + value);
    }

    // read all ARGB pixels of the bitmap
    public static int[] getPixelsByBitmap(Bitmap mBitmap){
        int width = mBitmap.getWidth();
        int h = mBitmap.getHeight();
        int[] pixels = new int[width * h];
        mBitmap.getPixels(pixels, 0, width, 0, 0, width, h);

        return pixels;
    }

    /**
     * Splits b into full-width horizontal strips of printHeight rows; the last strip takes any
     * remainder. Height 250 with printHeight 100 gives strips of 100, 100 and 50. A printHeight of
     * 0 throws ArithmeticException at the modulo.
     */
    public static ArrayList<Bitmap>  cutBitmap(int printHeight, Bitmap b) {
        ArrayList<Bitmap> imgList=new ArrayList<Bitmap>();
        int w = b.getWidth();
        int h = b.getHeight();
        int n = h % printHeight;
        boolean div = false;
        if (n == 0) {
            div = true;
        }
        int l = 0;
        if (div) {
            l = h / printHeight;
        } else {
            l = (h / printHeight) + 1;
        }
        Bitmap bitmap = null;

        for (int i = 0; i < l; i++) {
            if (div) {
                bitmap = Bitmap.createBitmap(b, 0, i * printHeight, w, printHeight);
            } else {
                if (i == l - 1) {
                    bitmap = Bitmap.createBitmap(b, 0, i * printHeight, w, h - i * printHeight);
                } else {
                    bitmap = Bitmap.createBitmap(b, 0, i * printHeight, w, printHeight);

                }
            }
            imgList.add(bitmap);
        }
        return imgList;
    }

    /**
     * Yields the same bytes as printDiskAlphaImagefile though it steps differently: d0 advances by
     * 1 after the first pixel, the next seven reads use d0 to d0 + 6, and d0 += 7 completes the
     * step of 8.
     */
    public static byte[] printDiskImagefile1(int[] pixels, int width, int height)
    {
        int t=width / 8;
        int l=width % 8;
        int i;
        if (l > 0)
            i = 1 + t;
        else
            i = t;
        int K = i * height;
        byte[] as = new byte[K + 8];
        as[0] = 29;
        as[1] = 118;
        as[2] = 48;
        as[3] = 0;
        as[4] = ((byte)i);
        as[5] = ((byte)(i >> 8));
        as[6] = ((byte)height);
        as[7] = ((byte)(height >> 8));
        int d0 = 0;
        int b = 8;
        int n;
        for (int k = 0; k < height; k++)
        {
            int e;

            for (e = 0; e < i - 1; e++)
            {
                n = 0;
                if (pixels[d0] < -1)
                    n = 128;
                d0+=1;
                if (pixels[d0] < -1) {
                    n += 64;
                }
                if (pixels[(d0 + 1)] < -1) {
                    n += 32;
                }
                if (pixels[(d0 + 2)] < -1) {
                    n += 16;
                }
                if (pixels[(d0 + 3)] < -1) {
                    n += 8;
                }
                if (pixels[(d0 + 4)] < -1) {
                    n += 4;
                }
                if (pixels[(d0 + 5)] < -1) {
                    n += 2;
                }
                if (pixels[(d0 + 6)] < -1)
                    n++;
                as[b] = ((byte)n);
                b++;
                d0+=7;
            }
            n = 0;
            if (0 == l) {
                for (int m = 8; m > l; m--) {
                    if (pixels[d0] < -1)
                        n += (1 << m - 1);
                    d0++;
                }
            } else {
                for (int m = 0; m < l; m++) {
                    if (pixels[d0] < -1)
                        n += (1 << 7 - m);
                    d0++;
                }
            }
            as[b] = ((byte)n);
            b++;
        }
        return as;
    }

    /**
     * Dithers to pure black and white, using only the red channel as the grey level and keeping at
     * most the leftmost 640 columns; the result is an RGB_565 bitmap of that capped width.
     */
    public static Bitmap convertToBlackWhite(Bitmap bmp) {
        System.out.println(bmp.getConfig());
        int width = bmp.getWidth(); // 獲取寬度
        int height = bmp.getHeight(); // 獲取高度
        if (width > 640) {
            width = 640;
        }
        int[] pixels = new int[width * height]; // 通過位圖的大小創建像素點數組
        bmp.getPixels(pixels, 0, width, 0, 0, width, height);
        int[] pixelsp = new int[width * height];

        outer:
        for (int i = 0; i < height; i++) {
            for (int j = 0; j < width; j++) {
                try {
                    int v1 = pixels[width * i + j];
                    int red = ((v1 & 0x00FF0000) >> 16); // 取高兩位
                    pixelsp[width * i + j] = red;
                } catch (Exception e) {
                    Log.e(TAG, "PrintBmp:" + e.getMessage());
                    // An exception stops the whole copy; entries of pixelsp not yet filled stay 0
                    // and so dither as black.
                    break outer;
                }
            }
        }

        for (int i = 0; i < height; i++) {
            for (int j = 0; j < width; j++) {
                int grey = pixelsp[width * i + j];
                // 灰度值大於128為白色，小於128為黑色
                int error;
                // Error is the grey value minus the output level, so white passes on a negative
                // error. Grey 100 becomes black with error 100, adding 37 right, 37 below and 25
                // below-right; grey 200 becomes white with error -55, adding -20 (integer division
                // truncates toward zero) and -13.
                if (grey >= 128) {
                    pixels[width * i + j] = 0xffffffff;
                    error = grey - 255;
                } else {
                    pixels[width * i + j] = 0xff000000;
                    error = grey - 0;
                }
                // Interior pixels spread 3/8, 3/8 and 1/4; on the last column only 3/8 goes down,
                // on the last row only 1/4 goes right, and the bottom-right pixel spreads nothing.
                if(j < width - 1 && i < height - 1){
                    //右边像素值更新
                    pixelsp[width * i + j + 1] += 3 * error / 8;
                    //下方像素值更新
                    pixelsp[width * (i + 1) + j] += 3 * error / 8;
                    //右下方像素值更新
                    pixelsp[width * (i + 1) + j + 1] += error / 4;
                }else if(j == width - 1 && i < height - 1){
                    //下方像素值更新
                    pixelsp[width * (i + 1) + j ] += 3 * error / 8;
                }else if(j < width - 1 && i == height - 1){
                    //右边像素值更新
                    pixelsp[width * i + j + 1 ] += error / 4;
                }
            }
        }
        Bitmap newBmp = Bitmap.createBitmap(width, height, Bitmap.Config.RGB_565);
        newBmp.setPixels(pixels, 0, width, 0, 0, width, height);
        // The target size equals the bitmap's own size, so the result keeps newBmp's dimensions.
        Bitmap resizeBmp = ThumbnailUtils.extractThumbnail(newBmp, width, height);
        return resizeBmp;
    }

    /**
     * Writes bitmap as a quality-100 JPEG to anti_white.jpg under a relative sdcard/ path,
     * replacing earlier contents, and returns that file's absolute path. A null bitmap returns an
     * empty string; write failures are printed and the path is still returned.
     */
    public static String saveBitmap( Bitmap bitmap ){
        if( bitmap==null ){
            return "";
        }

        FileOutputStream out = null;

        File tmpFile = new File("sdcard/", "anti_white.jpg");
        if (!tmpFile.exists()) {
            try {
                tmpFile.createNewFile();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        String fileName = tmpFile.getAbsolutePath();


        try {
            out = new FileOutputStream(tmpFile);
            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
            out.flush();
            out.close();
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            try {
                if (out != null) {
                    out.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        return fileName;
    }

    /**
     * Decodes the image at path and packs it with printDiskImagefile, returning null if it can't
     * be decoded. Only text after the first dot equal to lowercase bmp skips dithering; anything
     * else goes through convertToBlackWhite first, capping the width at 640.
     */
    public static byte[] printDiskImagefilePath(String path)
    {
        FileInputStream mBackImageIS = null;

        try {
            mBackImageIS = new FileInputStream(path);
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        }

        Bitmap mBitmap = BitmapFactory.decodeStream(mBackImageIS);
        try {
            if (mBackImageIS != null) mBackImageIS.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
        if( mBitmap==null ){
            return null;
        }

        byte[] bytearray;
        // The lower-case copy only locates the dot; the extension is cut from the original path,
        // so IMG.BMP gives BMP and is dithered. A dot in a directory name shifts the split, and a
        // path with no dot yields the whole path.
        String extension = path.substring(1 + path.toLowerCase().indexOf("."));
        if (!extension.equals("bmp")) {
            Bitmap bitmap = convertToBlackWhite(mBitmap);
            int i = bitmap.getWidth();
            int j = bitmap.getHeight();
            int[] array1 = new int[i * j];
            bitmap.getPixels(array1, 0, i, 0, 0, i, j);
            bytearray = printDiskImagefile(array1, i, j);
        } else {
            int i = mBitmap.getWidth();
            int j = mBitmap.getHeight();
            int[] array1 = new int[i * j];
            mBitmap.getPixels(array1, 0, i, 0, 0, i, j);
            bytearray = printDiskImagefile(array1, i, j);
        }
        return bytearray;
    }

    /**
     * Decodes path and stretches it to 360 by 360 without filtering or keeping the aspect ratio,
     * the size draw2PxPoint360 reads. The original is recycled only when scaling produced a
     * different object.
     */
    public static Bitmap getBitmap(String path) {
        Bitmap bitmap1 = BitmapFactory.decodeFile(path);
        Bitmap bitmap2 = Bitmap.createScaledBitmap(bitmap1, 360, 360, false);
        if (bitmap1 != bitmap2)
            bitmap1.recycle();
        return bitmap2;
    }

    /**
     * Builds 15 bands of 24 rows, covering 360 rows by 360 columns: a 5-byte band header, 3 bytes
     * per column, then a line feed, so 5 + 1080 + 1 = 1086 bytes per band and 15 * 1086 = 16290 in
     * all. b must be at least 360 by 360, since getPixel is called for every x and y below 360.
     */
    public static byte[] draw2PxPoint360(Bitmap b) {
        byte[] data = new byte[16290];
        int j = 0;
        int l = 0;
        while (l < 15)
        {
            //setting header
            data[j] = 27;
            data[j + 1] = 42;
            data[j + 2] = 33;
            data[j + 3] = 104;
            // 104 and 1 read low byte first give 104 + 256 = 360, the column count written below.
            data[j + 4] = 1;
            int x = 0;
            int i1 = j + 5;
            while (x < 360) {
                for (int z = 0; z < 3; z++) {
                    for (int b1 = 0; b1 < 8; b1++) {
                        byte b2 = px2Byte(x, l * 24 + z * 8 + b1, b);
                        // data[i1] becomes 2 * data[i1] + b2, shifting earlier bits left and
                        // appending the new one, so after 8 rows the topmost row of the group sits
                        // in bit 7; the array starts zeroed, so no reset is needed.
                        data[i1] += data[i1] + b2;
                    }
                    i1++;
                }
                x++;
            }
            // i1 now points just past the 1080 column bytes; the line feed goes there and the next
            // band starts right after it.
            j = i1 + 1;
            data[i1] = 10;
            l++;
        }
        return data;
    }

    /**
     * Alpha is ignored, so a fully transparent pixel with dark RGB, such as 0x00000000, counts as
     * ink.
     */
    public static byte px2Byte(int x, int y, Bitmap bit) {
        int pixel = bit.getPixel(x, y);
        int red = (pixel & 0x00ff0000) >> 16; // 取高兩位
        int green = (pixel & 0x0000ff00) >> 8; // 取中兩位
        int blue = pixel & 0x000000ff; // 取低兩位
        int gray = RGB2Gray(red, green, blue);
        if (gray == 1) {
            return 1;
        } else {
            return 0;
        }
    }

    /**
     * Returns a grey copy, not a thresholded one, in RGB_565, which stores no alpha. The weights
     * 0.33, 0.59 and 0.11 sum to 1.03, so bright pixels overshoot: white gives 262 and is clamped
     * to 255.
     */
    public static Bitmap getBlackWhiteBitmap(Bitmap bitmap) {
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        Bitmap bmpReturn = Bitmap.createBitmap(width, height, Bitmap.Config.RGB_565);
        int n = 0;
        int array_size = width * height;
        int pixe[] = new int[array_size];
        int red = 0;
        int green = 0;
        int blue = 0;
        int alpha = 0;
        int gray = 0;
        bitmap.getPixels(pixe, 0, width, 0, 0, width, height);
        for (int i = 0; i < array_size; i++) {
            n = pixe[i];
            red = Color.red(n);
            green = Color.green(n);
            blue = Color.blue(n);
            alpha = Color.alpha(n);
            gray = (int) (0.33 * red + 0.59 * green + 0.11 * blue);
            if (gray > 255)
                red = 255;
            else
                red = gray;
            if (gray > 255)
                green = 255;
            else
                green = gray;
            if (gray > 255)
                gray = 255;
            // The same clamped grey fills red, green and blue; the blue slot gets gray after its
            // own clamp.
            pixe[i] = Color.argb(alpha, red, green, gray);
        }
        bmpReturn.setPixels(pixe, 0, width, 0, 0, width, height);
        return bmpReturn;
    }


    /**
     * Sets the shared static filename to test3.bmp in the app's first external DCIM files
     * directory, so later static calls use that path too, then writes the raw resource imgResId
     * there as a 1-bit BMP.
     */
    public void writeToFileTest(Context ctx, int imgResId){
        String directory = ContextCompat.getExternalFilesDirs(ctx, Environment.DIRECTORY_DCIM)[0].getAbsolutePath();
        Log.d(TAG, "directory:" + directory);
        filename = directory + "/test3.bmp";

        Bitmap mBitmapSrc = null;
        try {
            InputStream fsSource = ctx.getResources().openRawResource(imgResId);
            mBitmapSrc = BitmapFactory.decodeStream(fsSource);
            Log.e(TAG, "mBitmapSrc.isMutable():" + mBitmapSrc.isMutable());
            fsSource.close();
        } catch (FileNotFoundException e) {
            Log.d(TAG, "" + e.toString());
        } catch (IOException e) {
            Log.d(TAG, "" + e.toString());
        }
        changeBmpBitCountToFile(mBitmapSrc);
    }

}
