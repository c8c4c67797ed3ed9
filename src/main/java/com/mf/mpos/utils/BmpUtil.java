/*
 * Turns an Android Bitmap into 1-bit-per-pixel data. gray2Binary reduces each pixel to 0 (light or
 * fully transparent) or 1 (dark) against the shared bmpThreshold. One of two packers then lays the
 * bits out eight pixels per byte, most significant bit first, with each row padded to a multiple
 * of four bytes. changeToMonochromeBitmap packs rows bottom-up and prepends a 62-byte header to
 * form a complete BMP file. changeSingleBytes packs rows top-down and inverts every byte, giving
 * raw data with no header.
 */
package com.mf.mpos.utils;

import android.graphics.Bitmap;
import android.os.Environment;
import android.util.Log;

import com.mf.mpos.util.Misc;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.ByteBuffer;

public class BmpUtil {
	/**
	 * Luma cutoff shared by every conversion: a pixel whose weighted gray value is at or above it
	 * becomes 0, below it 1, and changing it affects all later calls in the process.
	 */
	public static int bmpThreshold = 128;
	
	/**
	 * After the inversion a dark pixel is a 0 bit and a light or transparent one a 1 bit; the row
	 * padding bits, zero after packing, also become 1.
	 */
	public  static  byte[] changeSingleBytes(Bitmap bitmap){

		int[] ps=gray2Binary(bitmap);
		byte[] datas=compressMonoBitmap_ps(bitmap,ps);
        for(int i=0;i<datas.length;i++)
        {
        	datas[i] = (byte) (~(datas[i]&0xFF));
        }
        Log.d("BmpUtil", "changeSingleBytes:"+Misc.hex2asc(datas));
		return datas;

	}

	/**
	 * Layout is a 14-byte file header, a 40-byte info header plus two 4-byte palette entries (48
	 * bytes), then pixel data at offset 62. For a 100x50 bitmap each row takes (100+31)/32*4 = 16
	 * bytes, so the data is 800 bytes and the file 862.
	 */
	public static byte[] changeToMonochromeBitmap(Bitmap bitmap){

		int[] ps=gray2Binary(bitmap);
		byte[] datas=compressMonoBitmap(bitmap,ps);
		int size=datas.length;
		byte[] bh=addBMPImageHeader(size+14+48);
		byte[] bi=addBMPImageInfosHeader(bitmap.getWidth(),bitmap.getHeight());
		byte[] imageDatas=new byte[size+14+48];
		System.arraycopy(bh, 0, imageDatas, 0, bh.length);
		System.arraycopy(bi, 0, imageDatas, 14, bi.length);

		System.arraycopy(datas, 0, imageDatas, 14+48, datas.length);
		return imageDatas;
	}

	/**
	 * Raw pixel bytes in the bitmap's own config and row layout, with no header or thresholding;
	 * the buffer is sized from getByteCount so copyPixelsToBuffer fills it.
	 */
	public  static byte[] bitmapToBytes(Bitmap bitmap)
	{
		  ByteBuffer buffer = ByteBuffer.allocate(bitmap.getByteCount());
          bitmap.copyPixelsToBuffer(buffer);
        return buffer.array();
	}

  
	/**
	 * 灰度图处理  
	 * @param   bmp  传入Bitmap对象
	 */  
	private static int[] gray2Binary(Bitmap bmp) {  
	    // 得到图形的宽度和长度  
	    int width = bmp.getWidth();  
	    int height = bmp.getHeight();  
	    int[] binarPixels = new int[width * height];
	    bmp.getPixels(binarPixels, 0, width, 0, 0, width, height); 
	    
	    for (int i = 0; i < height; i++) { 
            for (int j = 0; j < width; j++) { 
                int color = binarPixels[i * width + j]; 
                // The shift sign-extends, so a is negative for alpha of 128 or more, but the zero
                // test below only needs the alpha byte to be zero.
                int a = (color & 0xFF000000)  >> 24; 
                int r = (color & 0XFF0000) >> 16; 
                int g = (color & 0X00FF00) >> 8; 
                int b = (color & 0X0000FF); 
                // Fully transparent pixels always count as light (0) whatever their RGB. Otherwise
                // RGB 200,200,200 gives 200 >= 128, so 0, while 50,50,50 gives 50, so 1.
                if(a==0)
                	binarPixels[i * width + j] = 0; 
                else
                	binarPixels[i * width + j] = (int)(0.3*r+0.59*g+0.11*b) >=bmpThreshold ? 0 : 1; 
            } 
        } 
	    return binarPixels;
	}
	
	
	
	private static byte[] compressMonoBitmap(Bitmap bitmap,int[] pixels)
	{
		int nWidth=bitmap.getWidth();
		int nHeight=bitmap.getHeight();
		// Rounds each row up to whole 32-bit words: width 100 gives 131/32 = 4 words = 16 bytes,
		// and bits 100..127 stay 0.
		int bytesPerLine = (nWidth + 31) / 32 * 4;
		byte[] bmpdata = new byte[bytesPerLine * nHeight];
		// A BMP with positive height stores the bottom row first, so source row i-1 is written to
		// output row nHeight-i.
		for (int i = nHeight; i > 0; i--) {
			for (int j = 0; j < nWidth; j++) {
				int data = pixels[(i - 1) * nWidth + j];
				if (data > 0) {
					// Pixel j lands in byte j/8 at bit 7-(j%8), e.g. j=10 gives byte 1, mask 0x20;
					// a set bit selects palette entry 1, which is black.
					bmpdata[bytesPerLine * (nHeight - i) + j / 8] |= (byte) (0x1 << (7 - (j % 8)));
				}
			}
		}
		return bmpdata;
	}	
	
	private static byte[] compressMonoBitmap_ps(Bitmap bitmap,int[] pixels)
	{
		int nWidth=bitmap.getWidth();
		int nHeight=bitmap.getHeight();
		int bytesPerLine = (nWidth + 31) / 32 * 4;
		byte[] bmpData = new byte[bytesPerLine * nHeight];

		// Unlike compressMonoBitmap, rows stay in top-down order here.
		for (int i = 0; i < nHeight; i++) {
			for (int j = 0; j < nWidth; j++) {
				int data = pixels[i * nWidth + j];
				if (data > 0) {
					bmpData[bytesPerLine * i + j / 8] |= (byte) (0x1 << (7 - (j % 8)));
				}
			}
		}
		return bmpData;
	}
	
	private static byte[] addBMPImageHeader(int size) {
		byte[] buffer = new byte[14];

		buffer[0] = 0x42;// 文件标识2字节 "BM"
		buffer[1] = 0x4D;
		// File size, least significant byte first.
		buffer[2] = (byte) size;// 文件大小 DWORD 4字节
		buffer[3] = (byte) (size >> 8);
		buffer[4] = (byte) (size >> 16);
		buffer[5] = (byte) (size >> 24);
		buffer[6] = 0;// 保留Reserved 2字节 WORD 两者均为 0
		buffer[7] = 0;
		buffer[8] = 0;// 保留Reserved 2字节 WORD
		buffer[9] = 0;
		buffer[10] = 14 + 48;// 从文件开始到位图数据(bitmap data)开始之间的偏移量 DWORD 4字节
		buffer[11] = 0;
		buffer[12] = 0;
		buffer[13] = 0;
		return buffer;
	}
	
	private static byte[]  addBMPImageInfosHeader(int w,int h) {
		byte[] buffer = new byte[48];

		buffer[0] = (byte) 40;//本头部区块大小,该头部的大小，以字节为单位,占4个字节  DWORD
		buffer[1] = 0;
		buffer[2] = 0;
		buffer[3] = 0;
		// A positive height tells readers the rows are stored bottom-up, which matches
		// compressMonoBitmap.
		buffer[4] = (byte) w;//图像的宽，以像素为单位,占4个字节  LONG
		buffer[5] = (byte) (w >> 8);
		buffer[6] = (byte) (w >> 16);
		buffer[7] = (byte) (w >> 24);
		buffer[8] =(byte) h;//图像的高，以象素为单位,占4个字节 LONG
		buffer[9] = (byte) (h >> 8);
		buffer[10] = (byte) (h >> 16);
		buffer[11] = (byte) (h >> 24);
		buffer[12] = 1;//目标设备的位面数，其值总是被设为1。占2个字节   WORD
		buffer[13] = 0;
		buffer[14] = 1;//每个象素的位数，1(单色图)，4(16色图)，8(256色),个字节  WORD
		buffer[15] = 0;
		buffer[16] = 0;//说明图像数据压缩的类型。占4个字节   DWORD 0->不压缩
		buffer[17] = 0;
		buffer[18] = 0;
		buffer[19] = 0;
		
		buffer[20] = 0;//说明图像数据压缩的大小，是以字节为单位。占位4个字节  DWORD 0->默认
		buffer[21] = 0;
		buffer[22] = 0;
		buffer[23] = 0;
		buffer[24] = 0;//说明水平像素数每米的字节数。占4个字节   LONG
		buffer[25] = 0;
		buffer[26] = 0;
		buffer[27] = 0;
		buffer[28] = 0;//说明垂直像素数每米的字节数。占4个字节   LONG
		buffer[29] = 0;
		buffer[30] = 0;
		buffer[31] = 0;
		buffer[32] = 0;//说明位图使用的调色板中的颜色数。如果为0的话说明是全部颜色  DWORD 4个字节
		buffer[33] = 0;
		buffer[34] = 0;
		buffer[35] = 0;
		buffer[36] = 0;//说明对图像显示有重要影响的颜色索引的数目。如果是0，表示数都重要。占4个字节DWORD
		buffer[37] = 0;
		buffer[38] = 0;
		buffer[39] = 0;
		//	以下为颜色表, 各四字节(32位)
		//	第一项为白色，第二项为黑色
		buffer[40] = (byte) 255; //蓝色亮度
		buffer[41] = (byte) 255; //绿色亮度
		buffer[42] = (byte) 255; //红色亮度
		buffer[43] = 0; //保留
		buffer[44] = 0; //第二项：蓝色亮度
		buffer[45] = 0; //绿色亮度
		buffer[46] = 0; //红色亮度
		buffer[47] = (byte) 255; //保留字节
		
		
		return buffer;
	}
	
	/**
	 * Writes the bytes to a fixed file name in a subfolder of external storage, creating the
	 * folder first; errors are only printed, and null is returned in every case.
	 */
	private static String  saveBitmap(byte[] datas) {
		try {
 
			String saveDir = Environment.getExternalStorageDirectory().getPath() + File.separator + "dorvafen"
			+ File.separator + "2.bmp";
			
			
 
			File haveFile = new File(saveDir);
 
			if (!haveFile.getParentFile().exists()) {
 
				haveFile.getParentFile().mkdirs();
 
			}
 
			haveFile.createNewFile();
 
			FileOutputStream out = new FileOutputStream(haveFile);
 
			out.write(datas);
 
			out.close();
 
		} catch (Exception e) {
 
			e.printStackTrace();
 
		}
 
		return null;
 
	}
	

	
}
