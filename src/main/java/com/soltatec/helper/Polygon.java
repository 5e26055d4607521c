package com.soltatec.helper;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Paint.Style;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.View;

import java.util.Calendar;

/**
 * Draws a line chart of the values in degrees, with value labels on the
 * left axis and date labels below.
 *
 */
@SuppressLint("DrawAllocation")
public class Polygon extends View {

	/** Number of sides of this Polygon. */
	private int sides = 2;

	/** Color of the lines of this Polygon. */
	private int strokeColor = Color.BLACK;

	/** Stroke width of the lines of this Polygon. */
	private int strokeWidth = 0;

	/** Fill color of this Polygon. */
	private int fillColor = Color.BLACK;

	/** Start angle of this Polygon. */
	private float startAngle = -90f;

	/**
	 * Set <code>true</code> to show inscribed circle.
	 * Default is <code>false</code>.
	 */
	private boolean showInscribedCircle = false;

	/** Fill bitmap. */
	private int fillBitmapResourceId = -1;
	
	
	private float tTime;
	public static float textSize;

	public static float CanvasW,CanvasH;
	private static float[] degrees;
	
	private float[] degreeSmall;
	float bigest=0,total=0;
	
	public int Intspace    = 40;
	public int IntTrancspace = 100;
	
	/**
	 * Creates a new {@link Polygon}.
	 *
	 * @param context The context.
	 */
	public Polygon(Context context) {
		super(context);
	}

	/**
	 * Creates a new {@link Polygon}.
	 *
	 * @param context The context.
	 * @param attrs The attributes.
	 */
	public Polygon(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(attrs);
	}

	/**
	 * Creates a new {@link Polygon}.
	 *
	 * @param context The context.
	 * @param attrs The attributes.
	 * @param defStyle The style.
	 */
	public Polygon(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(attrs);
	}

	/**
	 * Sets attributes.
	 *
	 * @param attrs The attributes.
	 */
	private void init(AttributeSet attrs) {
		TypedArray polyAttributes = getContext().obtainStyledAttributes(attrs, com.ralririx.mobile.R.styleable.Polygon);
		sides = polyAttributes.getInt(0, sides);
		strokeColor = polyAttributes.getColor(1, strokeColor);
		strokeWidth = polyAttributes.getInt(2, strokeWidth);
		fillColor = polyAttributes.getColor(3, fillColor);
		startAngle = polyAttributes.getFloat(4, startAngle);
		showInscribedCircle= polyAttributes.getBoolean(5, showInscribedCircle);
		fillBitmapResourceId = polyAttributes.getResourceId(7, fillBitmapResourceId);
		
	}
	
	/**
	 * Rewrites the shared static degrees array in place and shrinks CanvasW and CanvasH by
	 * Intspace on every call; onDraw restores both afterwards, so each call starts from the same
	 * input. An empty array throws here at index 0.
	 */
	private void someThinksHaveToChance(){
		
		
		// Seeding with the first element rather than zero keeps bigest correct when every value is
		// negative.
		bigest=getDegrees()[0];
		
		// Keeps the unscaled values before the array below is overwritten with pixel offsets.
		degreeSmall = new float[getDegrees().length];
		
		for(int i=0;i!=getDegrees().length;i++){
			
			total+=getDegrees()[i];
			degreeSmall[i] = getDegrees()[i];
			
			if(getDegrees()[i] > bigest)
		        bigest=getDegrees()[i];
		}
		
		// From here total is the mean of the raw values, and it is then scaled by love.
		total/=getDegrees().length;
		
		CanvasW -=Intspace;
		CanvasH -=Intspace;
		
		// Pixels per unit of value. For example, CanvasH 400, density 2 and bigest 50 give love
		// 16.
		float love = (CanvasH*getContext().getResources().getDisplayMetrics().density)/bigest;
		
		// Horizontal pixel width given to each data point.
		tTime =(CanvasW*getContext().getResources().getDisplayMetrics().density)/getDegrees().length;
		
		
		total = total * love;
		
		for(int i=0;i!=getDegrees().length;i++){

			getDegrees()[i]= getDegrees()[i] * love;
			
			// Together with the sign flip below, the stored value becomes (bigest - v) * love, a
			// distance down from the top. With love 16 and bigest 50, the value 20 maps to 480 and
			// the value 50 maps to 0.
			getDegrees()[i] -= bigest * love;
			
			if(getDegrees()[i] < 0)
				getDegrees()[i] *=-1;			
		}
		
	}
	
	@SuppressLint("DrawAllocation")
	@Override
	protected void onDraw(Canvas canvas) {
		
		
		someThinksHaveToChance(); //revert coordination
		
		
		Paint wallpaint = new Paint();
		Path wallpath = new Path();
		
		wallpaint.setTextSize(textSize);
		wallpaint.setColor(Color.BLACK);
		wallpaint.setStyle(Style.FILL);
		
		wallpath.reset();
		wallpath.moveTo( tTime/2 , CanvasH*getContext().getResources().getDisplayMetrics().density -  tTime /2);

		
		Paint liPaint =  new Paint();
		liPaint.setStyle(Style.FILL);
		liPaint.setColor(Color.BLACK);
		liPaint.setStrokeWidth(5);
		
		canvas.drawRect(IntTrancspace-15, 0,IntTrancspace, CanvasH*getContext().getResources().getDisplayMetrics().density, liPaint);
		
		// Ten left-axis labels run from bigest down to bigest/10. Each label sits 30 px below its
		// tick.
		for (int i=0;i<10;i++){
			
			
			canvas.drawText("  "+String.format("%.2f",(bigest/10)*(10-(i))),0 ,(CanvasH*getContext().getResources().getDisplayMetrics().density/10)*i +30 ,wallpaint);
		
			
			canvas.drawRect(IntTrancspace, (CanvasH*getContext().getResources().getDisplayMetrics().density/10)*(i),IntTrancspace+15,  (CanvasH*getContext().getResources().getDisplayMetrics().density/10)*i+5, liPaint);
			
		}
			
		//finalize path
			
			wallpath.lineTo( (tTime * (getDegrees().length -1 )) + tTime/2 , CanvasH*getContext().getResources().getDisplayMetrics().density-tTime/2);
			wallpaint.setColor(Color.BLACK);
			wallpaint.setStyle(Style.FILL);
			
			int lengthOfTime;
			
			// Picks the number of date labels from the series length: 7 for fewer than 9 points, 9
			// for fewer than 33, and 11 otherwise.
			if (getDegrees().length   < 9)
				lengthOfTime =7;
			else 
				if(getDegrees().length < 33)
					lengthOfTime =9;
				else
					lengthOfTime =11;
					
			
			// cleared once a label has wrapped into the previous month
			int monthsBack=1;
			// Each label uses a fresh Calendar set to now, so the offsets are always counted from
			// today.
			for (int j=0;j<lengthOfTime;j++){				
	          
				Calendar calendar = Calendar.getInstance();  
				String strDay;
				if (getDegrees().length < 9)
				 {
					calendar.add(Calendar.DATE, (7-j)*-1);
					// The +1 shifts the shown day by one from the computed date.
					strDay = ""+(calendar.get(Calendar.DAY_OF_MONTH) +1);
				
				 }
				else 
					if (getDegrees().length < 33 )
					{
						// Labels are spaced three days apart. When that step would reach day 0 or
						// earlier, the label shows the date in the previous month.
						if (calendar.get(Calendar.DAY_OF_MONTH) -( (lengthOfTime-j)*3) <=0 ){
							
							calendar.add(Calendar.DATE , -(lengthOfTime-j)*3);
							monthsBack=0;
							int numDays = calendar.get(Calendar.DAY_OF_MONTH);
							strDay = ""+numDays;	
						}
								
						else
						strDay = ""+(calendar.get(Calendar.DAY_OF_MONTH) -(lengthOfTime-j)*3);
					}
					else
					{
						// Steps back one month per label and shows the month number from 1 to 12.
						calendar.add(Calendar.MONTH, (11-j)*-1);
						strDay = ""+(calendar.get(Calendar.MONTH) + 1 );
					}
						
				canvas.drawText(strDay, IntTrancspace +( (CanvasW*getContext().getResources().getDisplayMetrics().density/lengthOfTime) * j),   (CanvasH*getContext().getResources().getDisplayMetrics().density) + 25 , wallpaint);
			
			}
			
			
				canvas.drawPath(wallpath, wallpaint);

				
				Paint linePaint =  new Paint();
				linePaint.setStyle(Style.FILL);
				linePaint.setColor(Color.GREEN);
				linePaint.setStrokeWidth(5);
			
			
			// The green polyline connects point i to point i+1, up to the last point. Lines are
			// raised 15 px above the grey drops.
			for(int i=0;i<getDegrees().length-1;i++)				
			{						
				float sourceX = ((  ((tTime*i)+tTime/2)));
				float sourceY = (getDegrees()[i])+tTime/2;
								
				wallpath.lineTo(sourceX + IntTrancspace, sourceY);
				
				if (i+1 !=getDegrees().length)
					canvas.drawLine(sourceX + IntTrancspace, sourceY-15, ((((tTime*(i+1))+tTime/2))) + IntTrancspace , getDegrees()[i+1]+tTime/2-15, linePaint);
				
			}
		
		
		
			Paint linePaint2 =  new Paint();
			linePaint2.setStyle(Style.FILL);
			linePaint2.setColor(Color.GRAY);
			linePaint2.setAlpha(50);
			linePaint2.setStrokeWidth(2);
			
		
			// Draws a faint vertical line from the baseline up to each point.
			for(int i=0;i<getDegrees().length;i++)				
			{						
				float sourceX = ((  ((tTime*i)+tTime/2)));
				float sourceY = (getDegrees()[i])+tTime/2;
								
				canvas.drawLine( sourceX + IntTrancspace, (CanvasH*getContext().getResources().getDisplayMetrics().density) -tTime/2, sourceX + IntTrancspace, sourceY , linePaint2);
				
			}
			
			// Eleven horizontal grid lines, one at each tenth of the scaled height, including the
			// top and bottom edges.
			for(int i=0;i<=10;i++){
				
				float sourceX = IntTrancspace;
				float sourceY = ((  ((CanvasH*getContext().getResources().getDisplayMetrics().density/10)*i  )));
				
				canvas.drawLine( sourceX,sourceY , sourceX + (CanvasW*getContext().getResources().getDisplayMetrics().density)  , sourceY , linePaint2);
				
				
			}
			
		
		
	
		CanvasW +=Intspace;
		CanvasH +=Intspace;
		System.arraycopy(degreeSmall, 0, getDegrees(), 0, degreeSmall.length);
		
		canvas.save();
		canvas.restore();
		super.onDraw(canvas);
	}

	/**
	 * Static, so every Polygon instance shares and rescales the same array.
	 */
	public static float[] getDegrees() {
		return degrees;
	}

	public static void setDegrees(float[] degrees) {
		Polygon.degrees = degrees;
	}

	

}
