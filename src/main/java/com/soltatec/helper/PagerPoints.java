/*
 * Draws a centred row of filled circles as a page indicator: circle i is dark grey when it equals
 * IntSelection and light grey otherwise. The count, size and selection come from public static
 * fields (number, CanvasH, CanvasW, IntSelection), so every instance shares them and callers must
 * set them before the view draws. onDraw recomputes the radius and the start offset on every draw.
 */
package com.soltatec.helper;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import com.ralririx.mobile.R;

@SuppressLint("DrawAllocation") public class PagerPoints extends View {
	float  total = 0;
	public static float CanvasH;
	public static float CanvasW;
	public static int   number;
	public static int   witchNumber;
	public static int   IntSelection = 0;
	
	public static float[] degrees;
	private float sizePoint;
	private float startPoint;
	
	private final float space = 15;
	private int sides = 2;
	private float radius = 15;
	private int strokeColor = Color.BLACK;
	private int strokeWidth = 0;
	private int fillColor = Color.WHITE;
	private float startAngle = -90;
	private boolean showInscribedCircle = false;
	private int fillBitmapResourceId = -1;



	public PagerPoints(Context context) {
		super(context);
	}

	public PagerPoints(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(attrs);
	}

	public PagerPoints(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(attrs);
	}

	/**
	 * Reads styleable entries by index (0 to 5, then 7), keeping the field defaults for any
	 * attribute that is absent; the one-argument constructor skips this step.
	 */
	private void init(AttributeSet attrs) {
		TypedArray a = getContext().obtainStyledAttributes(attrs,
				R.styleable.Polygon);
		sides = a.getInt(0, sides);

		strokeColor = a.getColor(1, strokeColor);
		strokeWidth = a.getInt(2, strokeWidth);
		fillColor = a.getColor(3, fillColor);
		startAngle = a.getFloat(4, startAngle);
		showInscribedCircle = a.getBoolean(
				5, showInscribedCircle);

		fillBitmapResourceId = a.getResourceId(
				7, fillBitmapResourceId);

	}

	// centers the row of points horizontally in the canvas
	private void someThinksHaveToChance(){
		// startPoint is half the leftover width. For example, CanvasW 300, radius 10 and number 3
		// give um = 30 + 30 = 60 and startPoint (300 - 60) / 2 = 120.
		float um= radius * number + space * (number - 1);
		sizePoint = CanvasW;
		startPoint = (sizePoint - um)/2;
	}
	
	
	

    @SuppressLint("DrawAllocation") 
	@Override
    protected void onDraw(Canvas canvas) {
    	// The radius comes from the static CanvasH on each draw, replacing any value set earlier.
    	radius = CanvasH;
    	
    	someThinksHaveToChance();
    	
    	Paint paintSelected = new Paint();
    	paintSelected.setStyle(Paint.Style.FILL);
    	paintSelected.setColor(Color.DKGRAY);
    	
    	Paint linePaint = new Paint();
    	linePaint.setStyle(Paint.Style.FILL);
    	linePaint.setColor(Color.LTGRAY);
    	
    	// Circle i is centred at startPoint + i * (2 * radius + space) with y fixed at 25; with
    	// radius 10 and startPoint 120, the centres are 120, 155 and 190. An IntSelection outside
    	// 0 to number - 1 leaves every circle light grey.
    	for(int i = 0; i != number; ++i){
    		if (i == IntSelection){
    			canvas.drawCircle(startPoint + ((i*radius*2) + (i*space)),25, radius, paintSelected);
    		}else{
    			canvas.drawCircle(startPoint + ((i*radius*2) + (i*space)),25, radius, linePaint);
    		}    		
    	}
    	  	
    	canvas.save();
    	canvas.restore();
    	
        super.onDraw(canvas);
    }

}
