/*
 * Holds one decoded GIF frame: its bitmap, its delay and a link to the next frame.
 */
package com.cc.utility;

import android.graphics.Bitmap;

/**
 * <p>
 * Gif帧类，解码后的图像序列以链表形式存在
 */
class GifFrame {
    public GifFrame(Bitmap im, int del) {
        image = im;
        delay = del;
    }
    public Bitmap image;
    public int delay;
    public GifFrame nextFrame = null;
}
