/*
 * Draws a rounded, filled panel with a 2-pixel outline behind a LinearLayout's children. Colours
 * come from the TransparentPanel styleable attributes when inflated with attributes, or defaults
 * otherwise. Setters replace either paint.
 */
package com.telvarix.android.ui;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.widget.LinearLayout;

import com.garrivan.localnews41.R2;

public class TransparentPanel extends LinearLayout {
	
	/**
	 * ARGB colour with partial alpha, so content behind the panel shows through.
	 */
	private static final int DEFAULT_INNER_COLOR = 0x55FFFFFF;
	private static final int DEFAULT_OUTER_COLOR = 0x55FFFFFF;
	private Paint innerPaint, borderPaint ;
	
	public TransparentPanel(Context context, AttributeSet attrs) {
		super(context, attrs);
		
		TypedArray a = context.obtainStyledAttributes(attrs, R2.styleable.TransparentPanel);
		
		int innerColor = a.getColor(R2.styleable.TransparentPanel_innerColor, DEFAULT_INNER_COLOR);
		int outerColor = a.getColor(R2.styleable.TransparentPanel_outerColor, DEFAULT_OUTER_COLOR);
		// The TypedArray is returned to the pool after reading and must not be used again.
		a.recycle();
		
		init(innerColor, outerColor);
	}
	
	public TransparentPanel(Context context) {
		super(context);
		init(DEFAULT_INNER_COLOR, DEFAULT_OUTER_COLOR);
	}
	
	private void init(int innerColor, int outerColor){
		innerPaint = new Paint();
		innerPaint.setColor(innerColor);
		innerPaint.setAntiAlias(true);
		
		borderPaint = new Paint();
		borderPaint.setColor(outerColor);
		borderPaint.setAntiAlias(true);
		borderPaint.setStyle(Paint.Style.STROKE);
		borderPaint.setStrokeWidth(2);

	}
	
	/**
	 * No invalidate call here; the new paint shows at the next draw.
	 */
	public void setInnerPaint(Paint innerPaint) {
		this.innerPaint = innerPaint;
	}

	public void setBorderPaint(Paint borderPaint) {
		this.borderPaint = borderPaint;
	}	
	
	@Override
	protected void dispatchDraw(Canvas canvas) {
		RectF drawRect = new RectF();
		// Uses the measured size, so the rectangle covers the whole view; corner radius is 5
		// pixels.
		drawRect.set(0,0,getMeasuredWidth(),getMeasuredHeight());
		canvas.drawRoundRect(drawRect, 5, 5, innerPaint);
		// Stroke after fill so the outline sits on top of the fill.
		canvas.drawRoundRect(drawRect, 5, 5, borderPaint);
	    // Children are drawn last, above the panel background.
	    super.dispatchDraw (canvas);
	}
}
