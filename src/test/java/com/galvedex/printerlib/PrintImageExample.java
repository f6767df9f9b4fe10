package com.galvedex.printerlib;

import android.graphics.BitmapFactory;

import com.galvedex.printerlib.util.BmpUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * The example: turns the image file at -Dimage=PATH into the printer's raster command at PATH.bin
 * and into a 1-bit BMP at PATH.bmp. Run it as mvn -q test -Dtest=PrintImageExample -Dimage=PATH,
 * with an absolute PATH. Robolectric stands in for the Android device.
 */
@RunWith(RobolectricTestRunner.class)
public class PrintImageExample {
    @Test
    public void run() throws IOException {
        // Only the system property gives the path, so a run without -Dimage stops here instead of
        // reading some default file.
        String path = System.getProperty("image");
        if (path == null) {
            throw new IllegalArgumentException("give the image as -Dimage=PATH");
        }
        byte[] raster = BmpUtils.printDiskImagefilePath(path);
        if (raster == null) {
            throw new IllegalArgumentException("not an image: " + path);
        }
        try (FileOutputStream out = new FileOutputStream(path + ".bin")) {
            out.write(raster);
        }
        // changeBmpBitCountToFile writes to this static field, so it must be set before the call.
        BmpUtils.filename = path + ".bmp";
        BmpUtils.changeBmpBitCountToFile(BitmapFactory.decodeFile(path));

        // File.length gives 0 for a file that was never written, such as when decodeFile could not
        // read the image.
        System.out.println(path + ".bin: " + new File(path + ".bin").length() + " bytes");
        System.out.println(path + ".bmp: " + new File(path + ".bmp").length() + " bytes");
    }
}
