/*
 * Draws a map image loaded from an asset and lets a MovingUnit place it. Touch events go to
 * MovingUnit, followed by a redraw. Each draw paints a white background, then the image scaled
 * into the rectangle MovingUnit reports. All three constructors load the same asset and build the
 * MovingUnit the same way. setLoc passes the location list and this view on to MovingUnit.
 */
package com.dravelor.nambukeco;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;

import java.io.BufferedInputStream;
import java.io.InputStream;
import java.util.ArrayList;

public class platformMapView extends View {
	private MovingUnit movingUnit;
	ArrayList<Location> loc = null;
	int X, Y;
	int Width;
	int Height;

	public platformMapView(Context context, AttributeSet attrs) {
		super(context, attrs);

		Bitmap bitmap = null;
		try {
			InputStream is = new BufferedInputStream(context.getAssets().open("platformmap3.jpg"));
			bitmap = BitmapFactory.decodeStream(is); 
		} catch(Exception e) {
			Log.e("platformMapView", e.toString());
		}

		// Measured sizes are zero before the first measure pass, so MovingUnit starts at 0 by 0
		// and draw() supplies the real size later.
		int width = getMeasuredWidth();
		int height = getMeasuredHeight();
		movingUnit = new MovingUnit(bitmap, width, height);

		invalidate();
	}

	public platformMapView(Context context) {
		super(context);

		Bitmap bitmap = null;
		try {
			InputStream is = new BufferedInputStream(context.getAssets().open("platformmap3.jpg"));
			bitmap = BitmapFactory.decodeStream(is); 
		} catch(Exception e) {
			Log.e("platformMapView", e.toString());
		}

		int width = getMeasuredWidth();
		int height = getMeasuredHeight();
		movingUnit = new MovingUnit(bitmap, width, height);

		invalidate();
	}

	public platformMapView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);

		Bitmap bitmap = null;
		try {
			InputStream is = new BufferedInputStream(context.getAssets().open("platformmap3.jpg"));
			bitmap = BitmapFactory.decodeStream(is); 
		} catch(Exception e) {
			Log.e("platformMapView", e.toString());
		}

		int width = getMeasuredWidth();
		int height = getMeasuredHeight();
		movingUnit = new MovingUnit(bitmap, width, height);

		invalidate();
	}

	public void setLoc(ArrayList<Location> targetLoc) {
		loc = targetLoc;
		// The view keeps the same list object it was given, not a copy.
		movingUnit.setLoc(targetLoc, getContext(), this);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Returning true consumes the event, so the view keeps receiving the rest of the gesture's
		// move and up events.
		movingUnit.TouchProcess(event);
		invalidate();
		return true;
	}

	@Override
	public void draw(Canvas canvas) {
		Paint paint = new Paint();
		paint.setColor(Color.WHITE);

		int width = getMeasuredWidth();
		int height = getMeasuredHeight();
		// The size is sent to MovingUnit on every frame, before its rectangle is read, so size
		// changes take effect on the next draw.
		movingUnit.setScreenSize(width,height);

		Rect rc = new Rect(0,0,width,height);
		canvas.drawRect(rc, paint);
		// A null source rectangle draws the whole bitmap, scaled into MovingUnit's rectangle.
		canvas.drawBitmap(movingUnit.getImage(), null, movingUnit.getRect(), null);

		super.draw(canvas);
	}
}
