/*
 * Checks the conversion of bitmaps into printer bytes. ImageConverter turns a bitmap or a picture
 * file into ESC * bit-image bands for each printer type, and BmpToByteUtil draws on or wraps a
 * bitmap and writes its bands to a stream or a file. The expected bytes are built by hand from a
 * small picture whose black block spans the first two dot rows of a band, so each byte can be
 * traced back to pixels. Failures on the file path are read back through MsgCode's last error.
 */
package com.selvovik.btdemo.sdk.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.graphics.Bitmap;
import android.graphics.Color;

import com.selvovik.btdemo.sdk.classic.MsgCode;
import com.selvovik.btdemo.sdk.classic.PrinterType;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Arrays;

@GraphicsMode(GraphicsMode.Mode.NATIVE)
@RunWith(RobolectricTestRunner.class)
public class ImageConverterTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /** 16 x 30, black in the top ten rows of the left eight columns. */
    private static Bitmap picture() {
        Bitmap bitmap = Bitmap.createBitmap(16, 30, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.WHITE);
        for (int x = 0; x < 8; x++) {
            for (int y = 0; y < 10; y++) {
                bitmap.setPixel(x, y, Color.BLACK);
            }
        }
        return bitmap;
    }

    /**
     * Expected 24-dot output for picture(): ESC * 39 with 8 columns (8 + 0 * 256), each column 3
     * bytes from top to bottom with the top dot in the most significant bit. Rows 0-7 give 0xFF,
     * rows 8-9 give 0xC0, and the third byte is blank.
     */
    private static byte[] bands24() {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(new byte[]{27, 42, 39, 8, 0}, 0, 5);
        for (int x = 0; x < 8; x++) {
            out.write(new byte[]{(byte) 0xFF, (byte) 0xC0, 0}, 0, 3);
        }
        // trailing blank columns dropped, then the feed; the blank second band is a feed alone
        out.write(new byte[]{13, 27, 74, 24, 27, 74, 24}, 0, 7);
        return out.toByteArray();
    }

    @Test
    public void aBitmapBecomesBitImageBandsForEachPrinterType() {
        for (PrinterType type : new PrinterType[]{PrinterType.PT_DOT24, PrinterType.PT_THERMAL, PrinterType.PT_INK}) {
            assertArrayEquals(bands24(), ImageConverter.convertImage(picture(), type));
        }
        assertArrayEquals(bands24(), ImageConverter.bitmapToStream(picture()));

        // The 9-dot type uses ESC * 0 with one byte per column and keeps all 16 columns. Its 30
        // rows need four 8-row bands, each 5 header, 16 data and 4 trailing bytes. The second band
        // therefore starts at byte 25, and its first column, holding rows 8-9, is 0xC0.
        byte[] dot9 = ImageConverter.convertImage(picture(), PrinterType.PT_DOT9);
        assertEquals(4 * (5 + 16 + 4), dot9.length);
        assertArrayEquals(new byte[]{27, 42, 0, 16, 0, (byte) 0xFF}, Arrays.copyOf(dot9, 6));
        assertEquals((byte) 0xC0, dot9[25 + 5]);
    }

    @Test
    public void aPixelPrintsByItsBrightnessOnWhitePaper() {
        // transparent, light cyan and red
        Bitmap bitmap = Bitmap.createBitmap(3, 1, Bitmap.Config.ARGB_8888);
        bitmap.setPixel(1, 0, 0xFFC0FFFF);
        bitmap.setPixel(2, 0, 0xFFE10000);
        // Only the red pixel prints, as bit 7 of column 2's first byte. The transparent pixel
        // counts as white paper, and the light cyan one is too bright to print.
        byte[] band = {27, 42, 39, 3, 0, 0, 0, 0, 0, 0, 0, (byte) 0x80, 0, 0, 13, 27, 74, 24};
        assertArrayEquals(band, ImageConverter.bitmapToStream(bitmap));
        assertArrayEquals(band, ImageConverter.convertImage(bitmap, PrinterType.PT_THERMAL));
    }

    @Test
    public void aPictureFileIsConvertedAndAMissingOneReported() throws IOException {
        File file = folder.newFile("p.png");
        FileOutputStream out = new FileOutputStream(file);
        picture().compress(Bitmap.CompressFormat.PNG, 100, out);
        out.close();
        assertArrayEquals(bands24(), ImageConverter.convertImage(file.getPath(), PrinterType.PT_THERMAL));

        // A missing path returns null and leaves ER_PIC_NOT_EXISTS, with its message, as MsgCode's
        // last error.
        assertNull(ImageConverter.convertImage(new File(folder.getRoot(), "none.png").getPath(), PrinterType.PT_THERMAL));
        assertEquals(MsgCode.ER_PIC_NOT_EXISTS, MsgCode.getLastErrorCode());
        assertEquals("本地图片不存在", MsgCode.getLastErrorMsg());

        File text = folder.newFile("p.txt");
        Files.write(text.toPath(), "not a picture".getBytes());
        // A file that exists but holds no picture also returns null, this time with the
        // decoding-failure message.
        assertNull(ImageConverter.convertImage(text.getPath(), PrinterType.PT_THERMAL));
        assertEquals("图片解码失败", MsgCode.getLastErrorMsg());
    }

    @Test
    public void drawingsLandOnTheWhitePage() {
        BmpToByteUtil page = new BmpToByteUtil();
        page.DrawLine(0, 5.5f, 99, 5.5f);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // DrawLine at y 5.5 lands on row 5. SavePrintDataToStream reports 1 here, and its output
        // length matches getDataLength.
        assertEquals(1, page.SavePrintDataToStream(out));
        byte[] data = out.toByteArray();
        assertArrayEquals(new byte[]{27, 42, 39}, Arrays.copyOf(data, 3));
        // row 5 is bit 2 of the first byte of each column
        assertEquals(0x04, data[5]);
        assertEquals(page.getDataLength(), data.length);
    }

    @Test
    public void theNineDotStreamWriterWritesWhatTheFileWriterWrites() throws IOException {
        File file = folder.newFile("p.prn");
        new BmpToByteUtil(picture()).SavePrintDataToFile9(file.getPath());
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        new BmpToByteUtil(picture()).SavePrintDataToStream9(out);
        // The same bitmap sent through both 9-dot writers must give byte-identical output.
        assertArrayEquals(Files.readAllBytes(file.toPath()), out.toByteArray());
    }

    @Test
    public void theHalfWriterTakesAnyHeight() {
        Bitmap black = Bitmap.createBitmap(16, 24, Bitmap.Config.ARGB_8888);
        black.eraseColor(Color.BLACK);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        assertEquals(1, new BmpToByteUtil(black).SavePrintDataToSteam9_half(out));
        // output rows 0 and 2, each sent twice with a 420-dot image that the header announces
        assertEquals(2 * 2 * (5 + 420 + 4), out.size());
        // The header is ESC * 1 with nL 0xA4 and nH 1, so 164 + 256 = 420 columns, which matches
        // the size count above.
        assertArrayEquals(new byte[]{27, 42, 1, (byte) 0xA4, 1}, Arrays.copyOf(out.toByteArray(), 5));
    }
}
