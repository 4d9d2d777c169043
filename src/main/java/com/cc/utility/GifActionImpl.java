/*
 * Writes decoded GIF frames into one file, each frame merged onto a background image and
 * compressed to JPEG. The constructor opens the file and writes its header, each parseOk callback
 * appends one frame record, and destroy closes the stream. After destroy, later parseOk calls
 * return early. Each callback handles the frame before the reported index and frees the bitmap two
 * frames back. The JPEG of the first frame is also copied to a separate file.
 */
package com.cc.utility;

import android.graphics.Bitmap;
import android.util.Log;

import com.cc.Configs;
import com.cc.model.CcPicture;

import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;

/**
* <p>
* GIF逐帧处理 --->接口GifAction的实现类
* <p>
* 主要实现接口parseOk(boolean, int, GifDecoder)
* 和可定制destroy()回收方法收尾资源和方法引用 以减轻内存回收的压力。
*/
class GifActionImpl implements GifAction {

	/**
	 * Shared by parseOk and destroy; destroy sets it to null, which makes any later parseOk return
	 * early.
	 */
	DataOutputStream dos = null;
	/**
	 * Counts parseOk calls; only used in the log tag.
	 */
	short num = 0;
	private String savePath;
	/**
	 * When true, frames are compressed at JPEG quality 80 instead of 60.
	 */
	boolean isDiy;

	private byte[] bgData;
	public GifActionImpl(byte[] bgData,String savePath) throws Exception {
		this.bgData = bgData;
		this.savePath = savePath;
		dos = new DataOutputStream(new FileOutputStream(this.savePath));
		// File header: a big-endian int 1 followed by the signature bytes; the frame records come
		// after it.
		dos.writeInt(1);
		dos.write(CcPicture.SIGN_BYTE_ARRAY, 0, CcPicture.SIGN_BYTE_ARRAY.length);
	}

	public void setDiy(boolean isDiy) {
		this.isDiy = isDiy;
	}

	/**
	 * 接口GifAction里回调方法, 实现对已解码的每帧的处理
	 */
	@Override
	public void parseOk(boolean parseStatus, int frameIndex,
			GifDecoder gifDecoder) {
		num++;
		String tag = "GifActionImpl--->parseOk("+num+")";
		GifFrame gf;
		// The frame handled is the one before frameIndex: frameIndex 3 writes frame 2, and 0 or -1
		// select the last frame.
		if (frameIndex > 0) {
			gf = gifDecoder.getFrame(frameIndex - 1);
		} else {
			gf = gifDecoder.getFrame(gifDecoder.getFrameCount() - 1);
		}
		Log.e(tag, "frameIndex="+frameIndex + " gf.image="+(gf == null ? null : gf.image));
		
		if (dos == null || savePath == null) {
			return;
		}
		// 解析GIF逐帧位图结束标志 释放solid类变量引用 便于内存回收
		if (!parseStatus) {
			// A false parseStatus closes the output without writing the current frame.
			destroy();// 一次逐帧的GIF动画图像已结束
		} else {
			if (gf == null || gf.image == null) {
				return;
			}
			// Index -1 ends the animation: the last frame's bitmap is freed and the output is
			// closed.
			if (frameIndex == -1) {// 本帧为空时，动画处理结束

				if (gf != null && gf.image != null && !gf.image.isRecycled()) {
					Log.e(tag, gf.image+" recycled");
					gf.image.recycle();
					gf.image = null;
				}

				destroy();

				System.gc();
				return;
			}
			if((bgData == null || bgData.length == 0) && gf.image == null){
				return;
			}
			
			Bitmap bmp = My.mergeBitmap(bgData, gf.image, Configs.getScreenWidth(), Configs.getScreenHeight());
			if(bmp == null) return;
			// Narrowed to short to fit the 2-byte delay field of the record.
			short delay = (short) gf.delay;
			ByteArrayOutputStream bao = new ByteArrayOutputStream();			
			try {
				int compressionRatio = 60;
				if(isDiy)compressionRatio = 80;
				Log.e(tag, "GifActionImpl-->parseOk() compressionRatio="+compressionRatio);
				bmp.compress(Bitmap.CompressFormat.JPEG, compressionRatio, bao);
				byte[] data = bao.toByteArray();
				
				// Record layout: 4-byte length, 2-byte delay, then the JPEG bytes. Flushing after
				// each frame keeps the file complete up to the last record written.
				dos.writeInt(data.length);
				dos.writeShort(delay);
				dos.write(data, 0, data.length);
				dos.flush();
				
				// Only a merged bitmap distinct from the frame's own image is recycled, so the
				// decoder's bitmap is left intact here.
				if(bmp != gf.image  && (bgData != null || gf.image == null)){
					if(bmp != null && !bmp.isRecycled()){						
						bmp.recycle();
					}
				}
				
				//第一张图
				if(frameIndex == 1){
					BufferedOutputStream bos = null;
					try {
						String firstFramePath = My.getCcPicPathFirst(savePath);
						bos = new BufferedOutputStream(new FileOutputStream(firstFramePath));
						bos.write(data, 0, data.length);
						bos.flush();
						bos.close();
					} catch (Exception e) {
						e.printStackTrace();
					}finally{
						if(bos!=null){
							try {
								bos.close();
							} catch (Exception e) {
								e.printStackTrace();
							}
						}
					}
					
					
				}
				
				// The bitmap two frames back was written in an earlier call. With frameIndex 4,
				// frame 3 is written now and frame 2 is freed.
				if(frameIndex >= 2){
					Bitmap bitm = gifDecoder.getFrame(frameIndex-2).image;
					if(bitm != null && !bitm.isRecycled()){
						Log.e(tag, bitm+" recycled");
						bitm.recycle();
					}
				}
				
				bao.reset();
				System.gc();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * Closes the stream once and clears it; a second call does nothing.
	 */
	public void destroy(){
		if(dos != null){
			try {
				dos.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
			dos = null;
			System.gc();
		}
	}
}
