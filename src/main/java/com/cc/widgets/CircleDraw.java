/*
 * Draws a half-transparent, filled white circle with a radius of 100 in the middle of the screen.
 * Every constructor calls initFieldValue, which reads the screen pixel size once and sets the
 * centre to half the width and half the height. onDraw then paints using those stored values, so
 * the circle's position comes from the screen size, not from the view's own size.
 */
package com.cc.widgets;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import com.cc.utility.My;

/**
 * 在屏幕中央绘制半透明白色圆形的视图
 * 
 */
public class CircleDraw extends View {


	// 屏幕宽度
	int width = 0;

	// 屏幕高度
	int height = 0;

	int paddingLeft = 10;
	int paddingBottom = 10;
	// 圆心的X位置
	int x;
	// 圆心的Y位置
	int y;

	// 状态栏高度
	int statusHeight = 25;

	int titleHeight = 0;

	// 半径
	int radius = 0;

	
	public CircleDraw(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		initFieldValue();
	}

	public CircleDraw(Context context, AttributeSet attrs) {
		super(context, attrs);
		initFieldValue();
	}

	public CircleDraw(Context context) {
		super(context);
		initFieldValue();
	}

	/**
	 * 初始化全局变量的值
	 */
	private void initFieldValue() {
		// 初始化参数
		width = My.getPhoneUtils().getScreenPixSize().getWidth();
		height = My.getPhoneUtils().getScreenPixSize().getHeight();
		//默认的圆半径为100
		radius = 100;
		//圆心在屏幕中间
		x = width/2;
		// For example, on a 1080 by 1920 screen the centre is (540, 960).
		y = height/2;
		
	}
	
	@Override
	protected void onDraw(Canvas canvas) {
		Paint paint=new Paint();
		paint.setColor(Color.WHITE);
		//设置半透明
		paint.setAlpha(128);
		//设置内填充
		paint.setStyle(Paint.Style.FILL);
		//设置抗锯齿
		paint.setAntiAlias(true);
		paint.setStrokeWidth(1f);
		//绘制圆  (x,y)设置圆心 ,半径 ,画笔 ;
		canvas.drawCircle(x, y, radius, paint);
	}
	
	
	
	
	
	
	

}
