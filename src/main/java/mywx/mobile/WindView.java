/*
 * Draws the windarrow image stretched over the whole view, rotated about the view's center by the
 * angle given to setDegrees. The image is decoded once, in the constructor. Canvas.rotate takes
 * the angle in degrees and turns clockwise for positive values.
 */
package mywx.mobile;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.drawable.BitmapDrawable;
import android.util.AttributeSet;
import android.view.View;

public class WindView extends View {
	private int degrees; 
	private BitmapDrawable arrow = null;
	
	public WindView(Context context, AttributeSet attrs) {
		super(context, attrs);
		arrow = new BitmapDrawable(BitmapFactory.decodeResource(
				getResources(),
				getResources().getIdentifier("windarrow", "drawable", getContext().getPackageName())));
	}

	@Override
	public void onDraw(Canvas canvas) {
		// Integer division happens before the conversion to float, so a width of 101 gives a
		// center of 50.0.
		float x  = getWidth() / 2 ;
		float y = getHeight() / 2 ;
		Paint paint = new Paint();
		paint.setColor(0xFF333333);
		paint.setAntiAlias(true);	
		// The canvas is rotated before the arrow is drawn, so the rotation applies to the image.
		canvas.rotate(degrees, x, y);

		if (arrow != null) {
			arrow.setBounds(0, 0, getWidth(), getHeight());
			arrow.draw(canvas);
		}
	}

	/**
	 * Only stores the angle; it is used the next time onDraw runs.
	 */
	public void setDegrees(int degrees) {
			this.degrees = degrees;
	}
}
