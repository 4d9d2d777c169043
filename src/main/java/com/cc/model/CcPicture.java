/*
 * Reads and writes an animation stream and paces frame notifications to a Handler. The stream
 * holds a 4-byte int, 16 marker bytes, then records, each with a 4-byte length, a 2-byte delay and
 * that many bytes of encoded image data. load() checks the header, decodes each record into a
 * Frame and passes it to addFrame(). addFrame() calls sendMsg(), which sleeps out the previous
 * frame's delay before posting what=126, and what=127 is posted after a clean end of stream.
 * save() writes the same layout with each bitmap re-encoded as JPEG, and destroy() recycles every
 * bitmap and detaches the handler.
 */
package com.cc.model;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Iterator;

/**
 * cc图片对象
 */
public class CcPicture {
    /** cc图片格式标志 */
    public static final int      format               = 1;
    /** cc图片标签数组 */
    public static final byte[]   SIGN_BYTE_ARRAY      = { 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1 };
    /** 动画文件加载中 */
    public static final byte     WHAT_LOAD_STATE_LOADING  = 126;
    /** 动画文件加载完毕 */
    public static final byte     WHAT_LOAD_STATE_FINISHED = 127;
    /** 图片帧发生变化时发送的消息的KEY，VALUE是int，标识第几帧，从0开始 */
    public static final String   KEY_DATA_FRAME_INDEX    = "KEY_DATA_FRAME_INDEX";
    private static final String  tag                  = "CcPicture--->";
    /** 加载状态，0为初始状态 */
    private byte                 loadStatus           = 0;
    /** 动画文件加载时标签长度异常 */
    private static final byte    LOAD_STATE_WRONG_SIGN_LENGTH = 1;
    /** 动画文件加载时标签不匹配 */
    private static final byte    LOAD_STATE_WRONG_SIGN    = 2;
    /** 动画文件加载时数据异常 */
    private static final byte    LOAD_STATE_WRONG_DATA    = 3;
    /** 图片帧列表 */
    private final ArrayList<Frame> frameList            = new ArrayList<CcPicture.Frame>();
    
    /**
     * When null, sendMsg() neither posts messages nor sleeps, so frames load with no pacing.
     */
    private Handler              handler;
    /** 是否需要延时 */
    private boolean              needDelay            = true;
    
    /**
     * 构造方法
     */
    public CcPicture() {
    }
    
    /**
     * 构造方法
     * 
     * @param handler 消息处理器。what=126 时表示加载了一帧，数据中的 KEY_DATA_FRAME_INDEX 为该帧序号；what=127 时表示加载结束
     */
    public CcPicture(Handler handler) {
        this.handler = handler;
    }

    /**
     * 加载数据，结束后关闭输入流
     */
    public void load(InputStream in) {
        Log.d(tag+"load--->", "load begin=" + System.currentTimeMillis());
    	// A null stream returns at once, with no message and loadStatus unchanged.
    	if (in == null) { 
    		return;
    	}
    	DataInputStream dis=null;
        try {
			dis = new DataInputStream(in);
            // The leading format int is read and discarded; its value is not checked.
            dis.readInt();
            byte[] sign = new byte[16];
            int ri = 0, n;
            // One read may return fewer bytes than asked, so this loops until all 16 marker bytes
            // arrive or the stream reports no more data.
            while (ri < sign.length && (n = dis.read(sign, ri, sign.length - ri)) > 0)
                ri += n;
            // Fewer than 16 marker bytes, none included, rejects the stream before any frame is
            // read.
            if (ri < 1 || ri != sign.length) {
                loadStatus = LOAD_STATE_WRONG_SIGN_LENGTH;
                return;
            }
            for (int i = 0; i < sign.length; i++) {
                // Only the lowest bit of each byte is tested, so any odd value passes;
                // SIGN_BYTE_ARRAY has 1 in every position.
                if ((sign[i] & 1) != 1) {
                    loadStatus = LOAD_STATE_WRONG_SIGN;
                    return;
                }
            }
            int num=0;
            while (true) {
                int len = 0;
                try {
                    // An end of stream right at a record boundary is the normal way out. An EOF
                    // inside the delay reaches the outer catch and sends no finish message, and an
                    // EOF inside the image bytes gives null from readFrameData().
                    len = dis.readInt();
                } catch (EOFException e) {
                    loadStatus = CcPicture.WHAT_LOAD_STATE_FINISHED;
                    break;
                }
                // A zero or negative length can't hold an image, so the load stops; frames already
                // added stay in frameList.
                if (len < 1) {
                    loadStatus = LOAD_STATE_WRONG_DATA;
                    break;
                }
                short delay = dis.readShort();
                // The delay is a signed short, so a stored value above 32767 reads as negative and
                // is rejected.
                if (delay < 0) {
                    loadStatus = LOAD_STATE_WRONG_DATA;
                    break;
                }
                byte[] data = readFrameData(dis, len);
                if (data == null) {
                    loadStatus = LOAD_STATE_WRONG_DATA;
                    break;
                }
                Log.d(tag+"load--->", "read data("+(num++)+")="+System.currentTimeMillis());
                // decodeByteArray returns null for bytes it can't decode, which also stops the
                // load.
                Bitmap bm = BitmapFactory.decodeByteArray(data, 0, data.length, null);
                if (bm == null) {
                    loadStatus = LOAD_STATE_WRONG_DATA;
                    break;
                }
                Frame f = new Frame(delay, bm);
                Log.d(tag+"load--->", "callback before="+System.currentTimeMillis());
                // addFrame() may sleep for the previous frame's delay, so each pass can take that
                // long when a handler is set and needDelay is true.
                addFrame(f);
            }
            // Every break other than the EOF path leaves an error status, so the finish message is
            // sent only after a complete, valid stream.
            if (loadStatus != CcPicture.WHAT_LOAD_STATE_FINISHED) {
            	Log.d(tag+"load--->","File read error ！loadStatus="+loadStatus);
            }else{
            	loadStatus=CcPicture.WHAT_LOAD_STATE_FINISHED;
            	sendMsg(null, CcPicture.WHAT_LOAD_STATE_FINISHED);
                Log.d(tag, "frameList.size()=" + frameList.size());
            }
		} catch (IOException e) {
			e.printStackTrace();
		}catch (Exception e) {
			e.printStackTrace();
		}finally{
			try {
				// Closes the stream on every exit after the null check, including the early
				// returns for a bad marker.
				in.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
    }

    /**
     * 分块读取一帧数据，数据不足时返回null
     */
    private static byte[] readFrameData(DataInputStream dis, int len) throws IOException {
        // Copies in chunks of at most 8192 bytes: len 20000 takes at least three reads (8192,
        // 8192, 3616), and more if read returns short counts.
        byte[] buf = new byte[8192];
        // Capacity starts at min(len, 8192), so a small frame doesn't allocate a full chunk; the
        // buffer grows as needed.
        ByteArrayOutputStream bos = new ByteArrayOutputStream(Math.min(len, buf.length));
        int remaining = len;
        while (remaining > 0) {
            int r = dis.read(buf, 0, Math.min(buf.length, remaining));
            // A negative count means the stream ended before len bytes arrived, which the caller
            // treats as bad data.
            if (r < 0) {
                return null;
            }
            bos.write(buf, 0, r);
            remaining -= r;
        }
        return bos.toByteArray();
    }

    /**
     * 保存动画对象
     * 
     * @param fileName 文件路径
     * @return 是否保存成功
     */
    public boolean save(String fileName) {
    	FileOutputStream fos=null;
    	try {
			// A path that can't be opened for writing is reported as false.
			fos = new FileOutputStream(fileName);
			return save(fos);
		} catch (FileNotFoundException e1) {
			e1.printStackTrace();
		}finally{
			if(fos!=null){
				try {
					fos.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
	return false;
    }

    /**
     * 保存动画对象，保存后各帧的位图会被释放
     * 
     * @param fos 输出流
     * @return 是否保存成功
     */
    public boolean save(FileOutputStream fos) {
        if (fos == null) {
            return false;
        }
        boolean result = false;
        DataOutputStream outputStream = new DataOutputStream(fos);
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        try {
            outputStream.writeInt(format);
            outputStream.write(SIGN_BYTE_ARRAY, 0, SIGN_BYTE_ARRAY.length);

            // Each bitmap is compressed to JPEG at quality 30 and recycled through destroy()
            // before its bytes are written, so after this loop the frames hold no bitmaps.
            for (Frame f : frameList) {
                if (f != null) {
                    f.getBitmap().compress(Bitmap.CompressFormat.JPEG, 30, bos);
                    // The delay is taken before destroy(); getDelay() turns a stored 0 into 100,
                    // so such frames are saved with 100.
                    short delay = f.getDelay();
                    f.destroy();
                    byte[] data = bos.toByteArray();
                    // Same record layout that load() reads: int length, short delay, image bytes.
                    outputStream.writeInt(data.length);
                    outputStream.writeShort(delay);
                    outputStream.write(data, 0, data.length);
                    // Resetting lets one buffer serve every frame; without it each record would
                    // also contain all earlier images.
                    bos.reset();
                }
            }

            outputStream.flush();
            outputStream.close();
            result = true;
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (outputStream != null) {
                try {
                    outputStream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return result;
    }

    /**
     * 添加一帧
     * 
     * @param frame 图片帧
     */
    public void addFrame(Frame frame) {
        // Null frames are ignored and produce no message.
        if (frame == null) {
            return;
        }
        this.frameList.add(frame);
        // Sent after the add, so the index in the message, size()-1, is this frame's position.
        sendMsg(frame, CcPicture.WHAT_LOAD_STATE_LOADING);
    }
    
    /**
     * Pacing state shared by all sendMsg() calls: the time and delay of the last frame message; 0
     * in either means no wait.
     */
    long lastMillons=0,lastDelay=0;
    /**
     * 发送消息，需要时先等待上一帧的延时
     */
    private void sendMsg(Frame frame, int what) {
        Handler handler = this.handler; // destroy() may clear the field while this waits
        if (handler != null) {
            Message msg = Message.obtain();
            msg.what = what;
    		try {
    			// Previous delay 100 ms with 40 ms elapsed sleeps 60 ms; with 120 ms elapsed there
    			// is no sleep. The sleep runs on the caller's thread, which for load() is the
    			// loading thread.
    			if(lastDelay!=0&&lastMillons!=0){
    				long n=System.currentTimeMillis()-lastMillons;
    				if(n<lastDelay&&isNeedDelay()){
    					Log.d(tag+"delay--->","delay="+lastDelay+"  n="+n+"  sleep="+(lastDelay-n));
    					Thread.sleep(lastDelay-n);
    				}
    			}
    		} catch (Exception e) {
    			e.printStackTrace();
    		}
            // Only frame messages carry the index and start a new delay window; frame is null only
            // for the finish message.
            if(what==CcPicture.WHAT_LOAD_STATE_LOADING){
                Bundle b=msg.getData();
                b.putInt(CcPicture.KEY_DATA_FRAME_INDEX, getFrameList().size()-1);
            	lastDelay=frame.getDelay();
            	lastMillons=System.currentTimeMillis();
            }else if(what==CcPicture.WHAT_LOAD_STATE_FINISHED){
            	// Zeroing the pacing state lets a later load post its first frame without waiting
            	// on the old animation.
            	lastDelay=0;
            	lastMillons=0;
            }
            Log.d(tag+"sendMsg--->", "use send msg time="+ System.currentTimeMillis());
            handler.sendMessage(msg);
        }
    }
    
    /**
     * 释放占用的资源空间
     */
    public void destroy() {
        // Recycles each bitmap before the list is cleared so its memory is released now.
        Iterator<Frame> it = this.frameList.iterator();
        while (it.hasNext()) {
            Frame f = it.next();
            if (f != null) {
                try {
                    if (f.getBitmap() != null) {
                        try {
                            if (f.getBitmap() != null && !f.getBitmap().isRecycled()) {
                                f.getBitmap().recycle();
                                f.setBitmap(null);
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
        this.frameList.clear();
        // With the handler gone, later sendMsg() calls neither post nor sleep.
        handler = null;
    }

    /**
     * Returns the live list that load() and addFrame() append to, not a copy.
     */
    public ArrayList<Frame> getFrameList() {
        return frameList;
    }
    
    public boolean isNeedDelay() {
    	return needDelay;
    }
    
    public void setNeedDelay(boolean needDelay) {
    	this.needDelay=needDelay;
    }
    
    public void setHandler(Handler handler) {
    	this.handler = handler;
    }

    /**
     * 帧结构
     */
    public static class Frame {
        /**
         * getDelay() uses this in place of a stored 0; negative delays are returned unchanged.
         */
        private final int defaultDelay=100;
        /** 帧延时，单位毫秒，为0时使用默认值 */
        private short delay;
        /** 位图对象 */
        private Bitmap  bitmap;

        public Frame() {

        }

        public Frame(short delay, Bitmap bitmap) {
            this.delay = delay;
            this.bitmap = bitmap;
        }

        public short getDelay() {
            return (short)(delay != 0 ? delay : defaultDelay);
        }

        public void setDelay(short delay) {
            this.delay = delay;
        }

        public Bitmap getBitmap() {
            return bitmap;
        }

        public void setBitmap(Bitmap bitmap) {
            this.bitmap = bitmap;
        }

        /**
         * A bitmap that is already recycled stays in the field; otherwise it is recycled and the
         * field cleared, even if recycle() throws.
         */
        public void destroy() {
            if (bitmap != null) {
                if(!bitmap.isRecycled()){
                    try {
                        bitmap.recycle();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    bitmap=null;
                }
            }
        }
    }
}
