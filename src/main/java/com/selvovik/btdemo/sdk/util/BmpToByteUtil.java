/*
 * Draws lines, text and image files onto an in-memory bitmap with a white background, then turns
 * that bitmap into printer data. The output can be ESC * bit-image bands followed by ESC J paper
 * feeds, packed byte tables, or a PNG. Each bit-image path thresholds pixel brightness and packs
 * eight dots from one pixel column into a byte, with the first sampled dot in the most significant
 * bit. Converters only read the bitmap, so drawing must come first; Destroy drops the bitmap and
 * canvas, so nothing that uses them should follow it. The Width field is shared state:
 * GetPrintData78MII caps it at 420 and SavePrintDataToStream9_normal caps it at 210, and each cap
 * stays in force for every later converter on the same object.
 */
package com.selvovik.btdemo.sdk.util;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Paint.Style;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;

import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * Renders onto an ARGB_8888 canvas with a white background, then converts it into ESC/POS
 * bit-image bands for a dot printer. A pixel prints as a dot when its brightness is at most the
 * threshold, so light cyan 0xc0ffff does not print, but red 0xe10000 does.
 */
public class BmpToByteUtil {
    /**
     * Canvas width in pixels. Most converters loop over this field rather than the bitmap's own
     * width, so a cap here narrows the printed area while the bitmap keeps its full size.
     */
    private int Width = 900;
    private int Height = 720;
    /**
     * Byte count of the last ESC * output written through a DataOutputStream. It stays 0 until one
     * of those writers finishes and is overwritten on each later run.
     */
    private int DataLength = 0;
    private Bitmap MyBitmap;
    private Canvas MyCanvas;

    public static boolean tmpVVV = true;
    public static boolean JmPrinterEnabled = false;

    /**
     * The default canvas is 900 by 720. It is filled white because white is what every converter
     * reads as "no dot".
     */
    public BmpToByteUtil() {
        MyBitmap = Bitmap.createBitmap(Width, Height, Bitmap.Config.ARGB_8888);
        MyCanvas = new Canvas(MyBitmap);
        MyCanvas.drawColor(Color.WHITE);
    }

    /**
     * Copies the source onto a white canvas of the same size. Transparent parts of surbmp are
     * drawn over white, so they come out white rather than printing.
     */
    public BmpToByteUtil(Bitmap surbmp) {
        Width = surbmp.getWidth();
        Height = surbmp.getHeight();
        MyBitmap = Bitmap.createBitmap(Width, Height, Bitmap.Config.ARGB_8888);
        MyCanvas = new Canvas(MyBitmap);
        MyCanvas.drawColor(Color.WHITE);

        MyCanvas.drawBitmap(surbmp, 0, 0, null);
    }

    /**
     * Drops the only references to the bitmap and canvas. Any later draw or convert call
     * dereferences null; DrawPic catches that, while the others throw.
     */
    public void Destroy() {
        MyBitmap = null;
        MyCanvas = null;
    }

    protected void finalize() throws Throwable {
        Destroy();
        super.finalize();
    }

    // Brightness 0 to 255 of an RGB colour, weighted as the eye sees red, green and blue.
    static int brightness(int color) {
        // The weights sum to 1000, so white gives 255 and black gives 0. Grey 0xe0e0e0 gives
        // exactly 224 (0xe0), which the 0xe0 threshold used elsewhere still prints, because the
        // test is inclusive.
        return (Color.red(color) * 299 + Color.green(color) * 587 + Color.blue(color) * 114) / 1000;
    }

    public int getWidth() {
        return Width;
    }

    public int getHeight() {
        return Height;
    }

    public int getDataLength() {
        return DataLength;
    }

    /**
     * Always returns 1. A missing or unreadable file only prints a stack trace and leaves the
     * canvas unchanged. The file is closed either way.
     */
    public int DrawPic(String filename, float PosX, float PosY) {
        try (FileInputStream FileStream = new FileInputStream(filename)) {
            BitmapDrawable bmpDraw = new BitmapDrawable(FileStream);
            Bitmap bmp = bmpDraw.getBitmap();
            // PosX and PosY place the image's top-left corner, and anything beyond the canvas edge
            // is clipped. A file that cannot be decoded leaves bmp null, so the draw throws and
            // that exception lands in the catch.
            MyCanvas.drawBitmap(bmp, PosX, PosY, null);
        } catch(Exception e) {
            e.printStackTrace();
        }
        return 1;
    }

    /**
     * Draws in black, whose brightness is 0, so the line prints under every threshold used here.
     */
    public int DrawLine(float StartX, float StartY, float EndX, float EndY) {
        Paint aPaint = new Paint();
        Typeface Font = Typeface.create("宋体", Typeface.NORMAL);
        aPaint.setTypeface(Font);
        aPaint.setTextSize(22);
        aPaint.setColor(Color.BLACK);
        aPaint.setStyle(Style.STROKE);
        MyCanvas.drawLine(StartX, StartY, EndX, EndY, aPaint);
        return 1;
    }

    /**
     * PosY is the text baseline, not its top, so text drawn at PosY 0 falls almost entirely above
     * the canvas. Glyphs are 22 px, black and drawn as outlines because the style is STROKE.
     */
    public int DrawText(String aText, float PosX, float PosY) {
        Paint aPaint = new Paint();
        Typeface Font = Typeface.create("宋体", Typeface.NORMAL);
        aPaint.setTypeface(Font);
        aPaint.setTextSize(22);
        aPaint.setColor(Color.BLACK);
        aPaint.setStyle(Style.STROKE);
        MyCanvas.drawText(aText, 0, aText.length(), PosX, PosY, aPaint);
        return 1;
    }

    /**
     * Same as DrawText except that the caller chooses the typeface.
     */
    public int DrawTextI(Typeface Font, String aText, float PosX, float PosY) {
        Paint aPaint = new Paint();
        aPaint.setTypeface(Font);
        aPaint.setTextSize(22);
        aPaint.setColor(Color.BLACK);
        aPaint.setStyle(Style.STROKE);
        MyCanvas.drawText(aText, 0, aText.length(), PosX, PosY, aPaint);
        return 1;
    }

    // Packs dot rows into bytes, alternating even/odd source rows into two interleaved output rows
    byte[][] DotToByte(byte[][] Dot) {
        int i, j, k, row1, col1, row2;

        row1 = Dot.length;
        // Dot must have at least one row, or Dot[0] throws. Widths up to 420 pass through
        // unchanged, and GetPrintData78M never passes more than 420.
        col1 = Dot[0].length%421;
        // Each 16 source rows fill an even and an odd output row, so whole pairs are allocated:
        // 17 rows allocate 4 output rows.
        row2 = (row1 + 15) / 16 * 2;

        // Each output row is a full 420 bytes whatever the width, so columns past col1 stay 0.
        byte[][] data = new byte[row2][420];
        for (i=0; i<row2; i++) {
            for(j=0; j<420; j++) data[i][j]=0;
        }

        for(i=0; i<col1; i++) {
            row2 = 0;
            j = 0;
            // Each pass of the while loop takes 16 source rows. Even rows fill output row row2 and
            // odd rows fill row2+1, one bit each, from bit 7 down.
            while (j<row1) {
                for(k=0; k<8; k++) {
                    // Worked example: source row 3 is the odd row at k=1 of the first group, so it
                    // sets bit 6 (0x40) of data[1]. Source row 17 is the odd row at k=0 of the
                    // second group, so it sets bit 7 of data[3].
                    if (Dot[j][i]==(byte)1) data[row2][i] |= (1<<(7-k));
                    j++;
                    if (j>=row1) break;
                    if (Dot[j][i]==(byte)1) data[row2+1][i] |= (1<<(7-k));
                    j++;
                    if (j>=row1) break;
                }
                // When the rows run out mid-group, the remaining low bits of that pair of bytes
                // stay 0.
                if (j>=row1) break;
                row2 += 2;
            }
        }

        return data;
    }

    // Packs only every second dot row into bytes
    byte[][] DotToByte3(byte[][] Dot) {
        int i, j, k, row1, col1, row2;

        row1 = Dot.length;
        col1 = Dot[0].length%421;
        // This gives one output row per 16 source rows, rounded up: 17 rows give 2.
        if (row1%16 > 0)
            row2 = row1 / 16 + 1;
        else
            row2 = row1 / 16;

        byte[][] data = new byte[row2][420];
        for (i=0; i<row2; i++) {
            for(j=0; j<420; j++) data[i][j]=0;
        }

        for(i=0; i<col1; i++) {
            row2 = 0;
            j = 0;
            while (j<row1) {
                for(k=0; k<8; k++) {
                    if (Dot[j][i]==(byte)1) data[row2][i] |= (1<<(7-k));
                    // Stepping by 2 reads only even source rows, eight per output byte. Source row
                    // 16 therefore sets bit 7 of data[1], and odd rows are never read.
                    j += 2;
                    if (j>=row1) break;
                }
                if (j>=row1) break;
                row2++;
            }
        }

        return data;
    }

    /**
     * Builds one byte per column for every 16 pixel rows, using only even rows and the 0xe0
     * threshold.
     */
    public byte[][] GetPrintData78MII() {
        int MulValue = 1;

        int h1,h3;

        // This assignment changes the shared Width field, so every later converter on this object
        // also stops at 420 columns.
        if (Width > (420/MulValue))
            Width = 420/MulValue;

        // The row count rounds Height up to whole bytes and then halves it, rounding down. Height
        // 720 gives 90 / 2 = 45 rows, each Width bytes long.
        int[] x = {((Height + 7) / 8)/2, Width*MulValue};
        byte[][] data = new byte[x[0]][x[1]];
        int row=x[0], col=x[1];
        for(h1=0; h1<=(row - 1); h1++) {
            for(int h0=0; h0<=(col - 1); h0++) {
                int ColorValue = 0;
                int ColorInt;
                for(h3=0; h3<=7; h3++) {
                    // samples every second pixel row
                    int row1 = (h1*8+h3)*2;
                    if (row1 >= Height) {
                        ColorInt = 0xffffff;
                    } else {
                        ColorInt = MyBitmap.getPixel(h0, row1) & 0xffffff;
                    }
                    // Bits enter from the right, so the h3=0 sample ends in bit 7. For example,
                    // h1=1 and h3=3 read pixel row 22 into bit 4 (0x10).
                    ColorValue = ColorValue << 1;
                    if (brightness(ColorInt) <= 0xe0)
                        ColorValue++;
                }
                // MulValue is 1, so each column is written exactly once.
                for(int i=0; i<MulValue; i++) data[h1][h0*MulValue+i] = (byte)ColorValue;
            }
        }

        return data;
    }

    /**
     * Writes 24-row bit-image bands to a file and returns 0 if any write failed, otherwise 1.
     */
    public int SavePrintDataToFile(String filename) {
        FileOutputStream FileStream = null;
        DataOutputStream Ds = null;
        boolean LineBlankFlag = false;
        int LineTailBlankNum = 0;
        boolean DotBlankFlag = false;
        int h1 = 0,h2 = 0,h3 = 0;
        int x = 0;
        int PosBuf = 0, tmpPos = 0;
        int ColorValue = 0;
        int ColorInt = 0;
        int ret = 1;
        // A band needs 5 header bytes, 3 bytes per column and 4 trailer bytes, that is 3*Width+9,
        // which this size always covers.
        byte[] buffer = new byte[(Width+23)*24/8+1024];
        try {
            // The file is overwritten. If it cannot be opened, Ds stays null, nothing is written
            // and 1 is still returned.
            FileStream = new FileOutputStream(filename, false);
            Ds = new DataOutputStream(FileStream);
        } catch (Exception e) {
            e.printStackTrace();
        }
        // This gives one band per 24 rows, rounded up: Height 720 gives 30 bands.
        for(h1=0; h1<=(Height + 23) / 24 - 1; h1++) {
            LineBlankFlag = true;
            LineTailBlankNum = 0;
            PosBuf = 0;
            // ESC * 39 nL nH: 24-dot bit image
            buffer[PosBuf++] = 27;
            buffer[PosBuf++] = 42;
            buffer[PosBuf++] = 39;
            tmpPos = PosBuf;
            // The width is split into low and high bytes: 900 becomes 132 and 3. tmpPos remembers
            // where they sit so that trimming can rewrite them.
            buffer[PosBuf++] = (byte)(Width&0xff);
            buffer[PosBuf++] = (byte)(Width>>8);
            for(x=0; x<=Width - 1; x++) {
                DotBlankFlag = true;
                // Three bytes per column, top 8 rows first. Rows past Height read as white, so the
                // last band is padded with blank dots.
                for(h2=0; h2<=2; h2++) {
                    ColorValue = 0;
                    for(h3=0; h3<=7; h3++) {
                        int y = h1*24+h2*8+h3;
                        if (y >= Height) {
                            ColorInt = 0xffffff;
                        } else {
                            ColorInt = MyBitmap.getPixel(x, y) & 0xffffff;
                        }
                        ColorValue = ColorValue << 1;
                        if (brightness(ColorInt) <= 0xe0) {
                            ColorValue++;
                            LineBlankFlag = false;
                            LineTailBlankNum = 0;
                        }
                    }
                    buffer[PosBuf++] = (byte)ColorValue;
                    if (ColorValue != 0)
                        DotBlankFlag = false;
                }
                // LineTailBlankNum counts the run of all-blank columns since the last dark one, so
                // after the loop it holds the length of the blank tail.
                if (DotBlankFlag)
                    LineTailBlankNum++;
                else
                    LineTailBlankNum = 0;
            }
            // drop trailing blank columns and shorten the width in the header
            if ((!LineBlankFlag) && (LineTailBlankNum > 0)) {
                // Each column takes 3 bytes. With Width 900 and the last dark column at x=599, the
                // tail is 300 columns, so 900 bytes are removed and the header becomes 600, that
                // is 88 and 2.
                PosBuf -= LineTailBlankNum * 3;
                buffer[tmpPos++] = (byte)((Width - LineTailBlankNum)&0xff);
                buffer[tmpPos++] = (byte)((Width - LineTailBlankNum)>>8);
            }

            // CR, then ESC J n: feed n dots
            buffer[PosBuf++] = 13;
            buffer[PosBuf++] = 27;
            buffer[PosBuf++] = 74;
            buffer[PosBuf++] = 24;
            if (Ds != null) {
                // For a band with no dark dot, the image and CR are skipped and only the 24-dot
                // feed is sent, so paper still advances one band height.
                if (LineBlankFlag) {
                    try {
                        Ds.writeByte(27);
                        Ds.writeByte(74);
                        Ds.writeByte(24);
                    } catch (Exception e) {
                        e.printStackTrace();
                        // A failed write marks the result but does not stop later bands from being
                        // attempted.
                        ret = 0;
                    }
                } else {
                    try {
                        Ds.write(buffer, 0, PosBuf);
                    } catch (Exception e) {
                        e.printStackTrace();
                        ret = 0;
                    }
                }
            }
        }
        if (Ds!=null) {
            try {
                // This is read before closing; it counts the bytes passed to Ds during this call
                // only.
                DataLength = Ds.size();
                Ds.flush();
                Ds.close();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        if (FileStream != null) {
            try {
                FileStream.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        return ret;
    }

    /**
     * Same flow as SavePrintDataToFile, but with 8-row bands of one byte per column and an 8-dot
     * feed after each band.
     */
    public int SavePrintDataToFile9(String filename) {
        FileOutputStream FileStream = null;
        DataOutputStream Ds = null;
        boolean LineBlankFlag = false;
        int LineTailBlankNum = 0;
        boolean DotBlankFlag = false;
        int h1 = 0,h2 = 0,h3 = 0;
        int x = 0;
        int PosBuf = 0, tmpPos = 0;
        int ColorValue = 0;
        int ColorInt = 0;
        int ret = 1;
        byte[] buffer = new byte[(Width+23)*24/8+1024];
        try {
            FileStream = new FileOutputStream(filename, false);
            Ds = new DataOutputStream(FileStream);
        } catch (Exception e) {
            e.printStackTrace();
        }
        // This gives one band per 8 rows, rounded up: Height 720 gives 90 bands.
        for(h1=0; h1<=(Height + 7) / 8 - 1; h1++) {
            LineBlankFlag = true;
            LineTailBlankNum = 0;
            PosBuf = 0;
            // ESC * 1 nL nH: 8-dot bit image
            buffer[PosBuf++] = 27;
            buffer[PosBuf++] = 42;
            buffer[PosBuf++] = 1;
            tmpPos = PosBuf;
            buffer[PosBuf++] = (byte)(Width&0xff);
            buffer[PosBuf++] = (byte)(Width>>8);
            for(x=0; x<=Width - 1; x++) {
                DotBlankFlag = true;
                for(h2=0; h2<=0; h2++) {
                    ColorValue = 0;
                    for(h3=0; h3<=7; h3++) {
                        int y = h1*8+h2*8+h3;
                        if (y >= Height) {
                            ColorInt = 0xffffff;
                        } else {
                            ColorInt = MyBitmap.getPixel(x, y) & 0xffffff;
                        }
                        ColorValue = ColorValue << 1;
                        if (brightness(ColorInt) <= 0xe0) {
                            ColorValue++;
                            LineBlankFlag = false;
                            LineTailBlankNum = 0;
                        }
                    }
                    buffer[PosBuf++] = (byte)ColorValue;
                    if (ColorValue != 0)
                        DotBlankFlag = false;
                }
                if (DotBlankFlag)
                    LineTailBlankNum++;
                else
                    LineTailBlankNum = 0;
            }
            if ((!LineBlankFlag) && (LineTailBlankNum > 0)) {
                // Here each trimmed column removes 1 byte, since a column is a single byte.
                PosBuf -= LineTailBlankNum;
                buffer[tmpPos++] = (byte)((Width - LineTailBlankNum)&0xff);
                buffer[tmpPos++] = (byte)((Width - LineTailBlankNum)>>8);
            }

            buffer[PosBuf++] = 13;
            buffer[PosBuf++] = 27;
            buffer[PosBuf++] = 74;
            buffer[PosBuf++] = 8;
            if (Ds != null) {
                // An all-blank band sends only ESC J 8.
                if (LineBlankFlag) {
                    try {
                        Ds.writeByte(27);
                        Ds.writeByte(74);
                        Ds.writeByte(8);
                    } catch (Exception e) {
                        e.printStackTrace();
                        ret = 0;
                    }
                } else {
                    try {
                        Ds.write(buffer, 0, PosBuf);
                    } catch (Exception e) {
                        e.printStackTrace();
                        ret = 0;
                    }
                }
            }
        }
        if (Ds!=null) {
            try {
                DataLength = Ds.size();
                Ds.flush();
                Ds.close();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        if (FileStream != null) {
            try {
                FileStream.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        return ret;
    }

    /**
     * Writes 8-row bands with ESC * 0, no blank trimming and a darker threshold, then closes the
     * caller's stream. It always returns 1.
     */
    public int SavePrintDataToStream9_normal(OutputStream fileStream) {
        // This cap also changes the shared Width field, so later converters on this object use at
        // most 210 columns.
        if (Width > 210)
            Width = 210;

        DataOutputStream Ds = null;
        // This covers the 5 header bytes, one byte per column and the 4 trailer bytes, with room
        // to spare.
        byte[] buffer = new byte[Width*2+9];
        try {
            Ds = new DataOutputStream(fileStream);
        } catch (Exception e) {
            e.printStackTrace();
        }


        int h1_num = Height/8;
        if (Height%8 != 0)
            h1_num++;
        // Every band is written in full, even when it is all blank.
        for (int h1=0; h1<h1_num; h1++) {
            int PosBuf = 0;
            buffer[PosBuf++] = 27;
            buffer[PosBuf++] = 42;
            buffer[PosBuf++] = 0;
            buffer[PosBuf++] = (byte) (Width & 0xff);
            buffer[PosBuf++] = (byte) (Width >> 8);
            for (int x=0; x<Width; x++) {
                byte ColorValue = 0;
                int ColorInt = 0;
                for(int h3=0; h3<8; h3++) {
                    int y = h1*8+h3;
                    if (y >= Height) {
                        ColorInt = 0xffffff;
                    } else {
                        ColorInt = MyBitmap.getPixel(x, y) & 0xffffff;
                    }
                    ColorValue = (byte)(ColorValue << 1);
                    // This mode uses a darker threshold than the other converters: only brightness
                    // up to 0x80 prints.
                    if (brightness(ColorInt) <= 0x80) {
                        ColorValue = (byte)(ColorValue+1);
                    }
                }
                buffer[PosBuf++] = ColorValue;
            }
            buffer[PosBuf++] = 13;
            buffer[PosBuf++] = 27;
            buffer[PosBuf++] = 74;
            // Each band is 8 dots tall but is followed by a 16-dot feed.
            buffer[PosBuf++] = 16;
            if (Ds != null) {
                try {
                    Ds.write(buffer, 0, PosBuf);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

        }
        // DataOutputStream.close also closes the stream passed in by the caller.
        if (Ds!=null) {
            try {
                DataLength = Ds.size();
                Ds.flush();
                Ds.close();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return 1;
    }
    /**
     * Same output as SavePrintDataToFile9, written to the caller's stream, which is closed at the
     * end. Write failures are only printed, and it always returns 1.
     */
    public int SavePrintDataToStream9(OutputStream fileStream) {
        boolean LineBlankFlag = false;
        int LineTailBlankNum = 0;
        boolean DotBlankFlag = false;
        int h1 = 0,h2 = 0,h3 = 0;
        int x = 0;
        int PosBuf = 0, tmpPos = 0;
        int ColorValue = 0;
        int ColorInt = 0;
        byte[] buffer = new byte[(Width+23)*24/8+1024];

        DataOutputStream Ds = null;
        try {
            Ds = new DataOutputStream(fileStream);
        } catch (Exception e) {
            e.printStackTrace();
        }
        for(h1=0; h1<=(Height + 7) / 8 - 1; h1++) {
            LineBlankFlag = true;
            LineTailBlankNum = 0;
            PosBuf = 0;
            buffer[PosBuf++] = 27;
            buffer[PosBuf++] = 42;
            buffer[PosBuf++] = 1;
            tmpPos = PosBuf;
            buffer[PosBuf++] = (byte)(Width&0xff);
            buffer[PosBuf++] = (byte)(Width>>8);
            for(x=0; x<=Width - 1; x++) {
                DotBlankFlag = true;
                for(h2=0; h2<=0; h2++) {
                    ColorValue = 0;
                    for(h3=0; h3<=7; h3++) {
                        int y = h1*8+h2*8+h3;
                        if (y >= Height) {
                            ColorInt = 0xffffff;
                        } else {
                            ColorInt = MyBitmap.getPixel(x, y) & 0xffffff;
                        }
                        ColorValue = ColorValue << 1;
                        if (brightness(ColorInt) <= 0xe0) {
                            ColorValue++;
                            LineBlankFlag = false;
                            LineTailBlankNum = 0;
                        }
                    }
                    buffer[PosBuf++] = (byte)ColorValue;
                    if (ColorValue != 0)
                        DotBlankFlag = false;
                }
                if (DotBlankFlag)
                    LineTailBlankNum++;
                else
                    LineTailBlankNum = 0;
            }
            if ((!LineBlankFlag) && (LineTailBlankNum > 0)) {
                PosBuf -= LineTailBlankNum;
                buffer[tmpPos++] = (byte)((Width - LineTailBlankNum)&0xff);
                buffer[tmpPos++] = (byte)((Width - LineTailBlankNum)>>8);
            }

            buffer[PosBuf++] = 13;
            buffer[PosBuf++] = 27;
            buffer[PosBuf++] = 74;
            buffer[PosBuf++] = 8;
            if (Ds != null) {
                if (LineBlankFlag) {
                    try {
                        Ds.writeByte(27);
                        Ds.writeByte(74);
                        Ds.writeByte(8);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                } else {
                    try {
                        Ds.write(buffer, 0, PosBuf);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        }
        if (Ds!=null) {
            try {
                DataLength = Ds.size();
                Ds.flush();
                Ds.close();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        return 1;
    }
    /**
     * Appends bit-image rows built by GetPrintData78M to data, leaves it open and always returns
     * 1.
     */
    public int SavePrintDataToSteam9_half(ByteArrayOutputStream data) {
        // Uses the bitmap's real size capped at 420, not the Width field, so earlier Width caps
        // have no effect here.
        byte[][] d = GetPrintData78M();
        byte []SendBuf = new byte[5];
        SendBuf[0] = 27;
        SendBuf[1] = 42;
        SendBuf[2] = 1;
        // The header announces the row's own 420 columns.
        SendBuf[3] =  (byte) (d[0].length & 0xff);
        // A width of 420 becomes 164 and 1.
        SendBuf[4] = (byte) (d[0].length >> 8);
        // Each row is followed by CR and an ESC J feed: Last1 feeds 1 dot and Last2 feeds 16.
        byte []Last1 = {13, 27, 74, 1};
        byte []Last2 = {13, 27, 74, 16};
        try {
            // DotToByte always returns an even number of rows, so m stays in range. Each step
            // writes d[m] with Last1 and then d[m] again with Last2, advancing 17 dots in all.
            for (int m=0;m<d.length;m=m+2) {
                data.write(SendBuf);
                data.write(d[m]);
                data.write(Last1);

                data.write(SendBuf);
                data.write(d[m]);
                data.write(Last2);
            }
        } catch (IOException e) {
            e.printStackTrace();
        }

        return 1;
    }

    public byte[][] GetPrintData78M() {
        int x,y;

        // Reads the bitmap's own size rather than Width and Height, so this path ignores any caps
        // applied to Width.
        int tmpWidth = MyBitmap.getWidth();
        int tmpHeight = MyBitmap.getHeight();

        if (tmpWidth > 420)
            tmpWidth = 420;

        byte[][] Dot = new byte[tmpHeight][tmpWidth];
        for(y=0; y<tmpHeight; y++) {
            for(x=0; x<tmpWidth; x++) {
                // The alpha bits are left in the pixel value, but brightness reads only red, green
                // and blue, so the test matches the masked pixel reads in the other converters.
                if (brightness(MyBitmap.getPixel(x, y)) <= 0xe0) {
                    Dot[y][x] = 1;
                } else {
                    Dot[y][x] = 0;
                }
            }
        }

        return DotToByte(Dot);
    }

    /**
     * Same 24-row band output as SavePrintDataToFile, written to the caller's stream, which is
     * closed at the end. Write failures are only printed, and it always returns 1.
     */
    public int SavePrintDataToStream(OutputStream fileStream) {
        boolean LineBlankFlag = false;
        int LineTailBlankNum = 0;
        boolean DotBlankFlag = false;
        int h1 = 0,h2 = 0,h3 = 0;
        int x = 0;
        int PosBuf = 0, tmpPos = 0;
        int ColorValue = 0;
        int ColorInt = 0;
        byte[] buffer = new byte[(Width+23)*24/8+1024];

        DataOutputStream Ds = null;
        try {
            Ds = new DataOutputStream(fileStream);
        } catch (Exception e) {
            e.printStackTrace();
        }
        for(h1=0; h1<=(Height + 23) / 24 - 1; h1++) {
            LineBlankFlag = true;
            LineTailBlankNum = 0;
            PosBuf = 0;
            buffer[PosBuf++] = 27;
            buffer[PosBuf++] = 42;
            buffer[PosBuf++] = 39;
            tmpPos = PosBuf;
            buffer[PosBuf++] = (byte)(Width&0xff);
            buffer[PosBuf++] = (byte)(Width>>8);
            for(x=0; x<=Width - 1; x++) {
                DotBlankFlag = true;
                for(h2=0; h2<=2; h2++) {
                    ColorValue = 0;
                    for(h3=0; h3<=7; h3++) {
                        int y = h1*24+h2*8+h3;
                        if (y >= Height) {
                            ColorInt = 0xffffff;
                        } else {
                            ColorInt = MyBitmap.getPixel(x, y) & 0xffffff;
                        }
                        ColorValue = ColorValue << 1;
                        if (brightness(ColorInt) <= 0xe0) {
                            ColorValue++;
                            LineBlankFlag = false;
                            LineTailBlankNum = 0;
                        }
                    }
                    buffer[PosBuf++] = (byte)ColorValue;
                    if (ColorValue != 0)
                        DotBlankFlag = false;
                }
                if (DotBlankFlag)
                    LineTailBlankNum++;
                else
                    LineTailBlankNum = 0;
            }
            if ((!LineBlankFlag) && (LineTailBlankNum > 0)) {
                // Three bytes are removed for each trailing blank column, since each column holds
                // 24 dots.
                PosBuf -= LineTailBlankNum * 3;
                buffer[tmpPos++] = (byte)((Width - LineTailBlankNum)&0xff);
                buffer[tmpPos++] = (byte)((Width - LineTailBlankNum)>>8);
            }

            buffer[PosBuf++] = 13;
            buffer[PosBuf++] = 27;
            buffer[PosBuf++] = 74;
            buffer[PosBuf++] = 24;
            if (Ds != null) {
                // An all-blank band sends only the 24-dot feed.
                if (LineBlankFlag) {
                    try {
                        Ds.writeByte(27);
                        Ds.writeByte(74);
                        Ds.writeByte(24);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                } else {
                    try {
                        Ds.write(buffer, 0, PosBuf);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        }
        if (Ds!=null) {
            try {
                DataLength = Ds.size();
                Ds.flush();
                Ds.close();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        return 1;
    }

    /**
     * Writes the canvas as a PNG and closes the caller's stream. PNG is lossless, so the quality
     * value 90 has no effect, and the result is 1 even when compression fails.
     */
    public int SaveToStream(OutputStream fileStream) {
        OutputStream out = new BufferedOutputStream(fileStream);
        try {
            try {
                MyBitmap.compress(Bitmap.CompressFormat.PNG, 90, out);
            } catch (Exception e) {
                e.printStackTrace();
            }
        } finally {
            try {
                out.close();
            } catch (Exception e1) {
                e1.printStackTrace();
            }
        }
        return 1;
    }
    /**
     * Overwrites the file with the canvas as a PNG and returns 1 even when the write fails.
     */
    public int SaveToFile(String filename) {
        OutputStream out = null;
        try {
            try {
                out = new BufferedOutputStream(new FileOutputStream(filename, false));
                MyBitmap.compress(Bitmap.CompressFormat.PNG, 90, out);
            } catch (Exception e) {
                e.printStackTrace();
            }
        } finally {
            try {
                out.close();
            } catch (Exception e1) {
                e1.printStackTrace();
            }
        }
        return 1;
    }

}
