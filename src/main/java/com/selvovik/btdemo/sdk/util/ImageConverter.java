/*
 * Turns a picture, given as a file path or as a decoded Bitmap, into printer byte data. The two
 * convertImage overloads pass the bitmap to BmpToByteUtil and pick its output method by printer
 * type. On failure they return null after recording an error code in MsgCode for the caller to
 * read. bitmapToStream builds band data itself: it cuts the bitmap into bands 24 pixel rows tall
 * and packs each column of a band into three bytes, one bit per pixel. It then drops trailing
 * empty columns and writes a short sequence in place of a band that has no dots.
 */
package com.selvovik.btdemo.sdk.util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;

import com.selvovik.btdemo.sdk.classic.MsgCode;
import com.selvovik.btdemo.sdk.classic.PrinterType;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;

public class ImageConverter
{
	/**
	 * Returns printer data, or null with the last error code set: 300 if the file is missing, 301
	 * if it does not decode to a picture, 302 if conversion fails.
	 */
	public static byte[] convertImage(String srcFilePath, PrinterType printerType)
	{
		// This runs first so that a missing path gets its own error code rather than the decode
		// one.
		if (!FileUtil.FileIsExists(srcFilePath))
		{
			MsgCode.setLastErrorCode(MsgCode.ER_PIC_NOT_EXISTS);
			return null;
		}
		
		Bitmap surbmp;
		try
		{
			surbmp = BitmapFactory.decodeFile(srcFilePath);
		}
		catch (Exception ex)
		{
			MsgCode.setLastErrorCode(MsgCode.ER_PIC_DECODE);
			return null;
		}
		// A file that is not a picture decodes to null rather than throwing.
		if (surbmp == null)
		{
			MsgCode.setLastErrorCode(MsgCode.ER_PIC_DECODE);
			return null;
		}
		
		BmpToByteUtil MyData_Bmp = new BmpToByteUtil(surbmp);
		ByteArrayOutputStream destStream = new ByteArrayOutputStream();
		
		int ret = 0;
		try 
		{
			// Only the 9-dot type uses the separate 9_normal writer; the other three share
			// SavePrintDataToStream. A printer type not listed leaves ret at 0 and falls to the
			// failure branch below, and a null printerType throws inside the try and is reported
			// as ER_PIC_MAKE_FAIL.
			switch(printerType)
			{
			case PT_DOT9:
				ret = MyData_Bmp.SavePrintDataToStream9_normal(destStream);
				break;
				
			case PT_DOT24:
				ret = MyData_Bmp.SavePrintDataToStream(destStream);
				break;
			
			case PT_THERMAL:
				ret = MyData_Bmp.SavePrintDataToStream(destStream);
				break;
				
			case PT_INK:
				ret = MyData_Bmp.SavePrintDataToStream(destStream);
				break;
			}
		}
		catch (Exception ex)
		{
			MsgCode.setLastErrorCode(MsgCode.ER_PIC_MAKE_FAIL);
			return null;
		}
		
		byte[] BmpDataBuf = null;
		// The writer signals success with 1; any other value discards the partial stream and the
		// method returns null.
		if(ret == 1)
		{
			BmpDataBuf = destStream.toByteArray(); 
		}
		else
		{
			MsgCode.setLastErrorCode(MsgCode.ER_PIC_MAKE_FAIL);
		}
		return BmpDataBuf; 
	}
	
	/**
	 * Same conversion as the path overload but without the existence and decode checks, so every
	 * failure here is reported as ER_PIC_MAKE_FAIL.
	 */
	public static byte[] convertImage(Bitmap srcBitmap, PrinterType printerType)
	{
		BmpToByteUtil MyData_Bmp = new BmpToByteUtil(srcBitmap);
		ByteArrayOutputStream destStream = new ByteArrayOutputStream();
		
		int ret = 0;
		try 
		{
			switch(printerType)
			{
			case PT_DOT9:
				ret = MyData_Bmp.SavePrintDataToStream9_normal(destStream);
				break;
				
			case PT_DOT24:
				ret = MyData_Bmp.SavePrintDataToStream(destStream);
				break;
			
			case PT_THERMAL:
				ret = MyData_Bmp.SavePrintDataToStream(destStream);
				break;
				
			case PT_INK:
				ret = MyData_Bmp.SavePrintDataToStream(destStream);
				break;
			}
		}
		catch (Exception ex)
		{
			MsgCode.setLastErrorCode(MsgCode.ER_PIC_MAKE_FAIL);
			return null;
		}
		
		byte[] BmpDataBuf = null;
		if(ret == 1)
		{
			BmpDataBuf = destStream.toByteArray(); 
		}
		else
		{
			MsgCode.setLastErrorCode(MsgCode.ER_PIC_MAKE_FAIL);
		}
		return BmpDataBuf; 
	}
	
	/**
	 * Unlike convertImage, this never sets an error code; write errors are only printed, and the
	 * bytes gathered so far are still returned.
	 */
	public static byte[] bitmapToStream(Bitmap bitmap) 
	{
		int width = bitmap.getWidth();
		int height = bitmap.getHeight();
		
		ByteArrayOutputStream destStream = new ByteArrayOutputStream();
		
		int x;
		int n, h1, h2;
		
		int ColorValue;
		
		int tmpPos, LineTailBlankNum;
		
		boolean LineBlankFlag;
		boolean DotBlankFlag;
		
		int ColorInt;
		
		int pos = 0;
		// One band needs 5 header bytes, 3 bytes per column and 4 closing bytes, 3 * width + 9 in
		// all; for width 384 that is 1161, inside the 2245 bytes allocated.
		byte[] buffer = new byte[(width + 23) * 24 / 8 + 1024];
	
		DataOutputStream Ds = null;
		try 
		{
			Ds = new DataOutputStream(destStream);
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
		}
		
		// (height + 23) / 24 rounds up, so a 50-row bitmap gives 3 bands, and rows 50 to 71 of the
		// last band are filled as white.
		for(n = 0; n <= (height+23)/24-1; n++)
		{
			LineBlankFlag = true;
			LineTailBlankNum = 0;
			
			buffer[pos++] = 0x1B;
			buffer[pos++] = 0x2A;
			buffer[pos++] = 39;
			
			// Remembers where the two column-count bytes sit so they can be rewritten after
			// trimming.
			tmpPos = pos;
			
			// Column count, low byte first.
			buffer[pos++] = (byte)(width & 0xFF);
			buffer[pos++] = (byte)(width >> 8);
			for(x = 0; x <= width - 1; x++)
			{
				DotBlankFlag = true;
				// Three bytes per column cover the 24 rows; within each byte the first row shifted
				// in ends up in the top bit.
				for(h1 = 0; h1 <= 2; h1++)
				{
					ColorValue = 0;
					for(h2 = 0; h2 <= 7; h2++)
					{
						if((n * 24 + h1 * 8 + h2) >= height)
						{
							// Rows past the bottom edge count as white and print no dot.
							ColorInt = 0xFF;
						}
						else
						{
							// Brightness on white paper: the less opaque a pixel, the more of the
							// white shows through it.
							ColorInt = bitmap.getPixel(x, n * 24 + h1 * 8 + h2);
							// For example, black at alpha 128 gives 255 - 255 * 128 / 255 = 127,
							// which prints a dot, while a fully transparent pixel gives 255 and
							// stays blank.
							ColorInt = 255 - (255 - BmpToByteUtil.brightness(ColorInt)) * Color.alpha(ColorInt) / 255;
						}
						
						ColorValue <<= 1;
					
						// A brightness at or below the limit prints a dot.
						if(ColorInt <= 0xe0)
						{
							ColorValue++;
							LineBlankFlag = false;
							LineTailBlankNum = 0;
						}
					}
					
					buffer[pos++] = (byte)ColorValue;
					
					if(ColorValue != 0)
					{
						DotBlankFlag = false;
					}
				}
				
				// A column with any dot resets the count, so LineTailBlankNum ends as the number
				// of empty columns after the last one with a dot.
				if(DotBlankFlag)
				{
					LineTailBlankNum++;
				}
				else
				{
					LineTailBlankNum = 0;
				}
			}
			
			// trim trailing blank columns and patch the column count in the header
			if(!LineBlankFlag && LineTailBlankNum > 0)
			{
				// For example, width 384 with the last 100 columns empty drops 300 bytes and
				// writes 284 into the header.
				pos -= LineTailBlankNum * 3;
			
				buffer[tmpPos++] = (byte)((width - LineTailBlankNum) & 0xFF);
				buffer[tmpPos++] = (byte)((width - LineTailBlankNum) >> 8);
			}
			
			buffer[pos++] = 0x0D;
			
			buffer[pos++] = 0x1B;
			buffer[pos++] = 0x4A;
			buffer[pos++] = 24;
	
			try
			{
				if (Ds != null)
				{
					// A band with no dots sends only the three closing bytes instead of the
					// assembled buffer.
					if(LineBlankFlag)
					{
						Ds.writeByte(0x1B);
						Ds.writeByte(0x4A);
						Ds.writeByte(24);
					}
					else
					{
						Ds.write(buffer, 0 , pos);
					}
				}
			}
			catch (Exception ex)
			{
				ex.printStackTrace();
			}
			// Each band is built from the start of the buffer again.
			pos = 0;
		}
		try
		{
			if (Ds != null)
			{
				Ds.flush();
				Ds.close();
			}
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
		}
		
		return destStream.toByteArray();
    }
}
