package com.dravelor.nambukeco;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.RectF;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;

/**
 * Keeps the place and scale of platformMapView's image on the screen. One finger drags the image,
 * two fingers zoom it about their midpoint, and a tap that did not move finds the Location whose
 * map rect (in image pixels) holds the touched point and hands its content number to platformMap.
 */
public class MovingUnit {

	/**
	 * Screen pixels a finger may move and still count as a tap.
	 */
	private static final float TAP_SLOP = 10;

	private Bitmap image;
	private int screenWidth;
	private int screenHeight;
	/**
	 * The image is fitted only once, so later size changes keep the user's drag and zoom.
	 */
	private boolean placed = false;
	private float left = 0;
	private float top = 0;
	private float scale = 1;

	private ArrayList<Location> loc = new ArrayList<Location>();
	private Context context;

	private float downX, downY, lastX, lastY, lastDistance;
	private boolean zooming = false;
	private boolean moved = false;

	public MovingUnit(Bitmap bitmap, int width, int height) {
		image = bitmap;
		setScreenSize(width, height);
	}

	public void setLoc(ArrayList<Location> targetLoc, Context context, View view) {
		loc = targetLoc;
		this.context = context;
	}

	/** The image first fits the screen, centred, once the screen has a size. */
	public void setScreenSize(int width, int height) {
		screenWidth = width;
		screenHeight = height;
		if (!placed && width > 0 && height > 0 && image != null) {
			// The smaller ratio makes the whole image fit. Example: a 1000x500 image on a 480x800
			// screen gives scale 0.48, a 480x240 image, left 0 and top 280.
			scale = Math.min((float) width / image.getWidth(), (float) height / image.getHeight());
			left = (width - image.getWidth() * scale) / 2;
			top = (height - image.getHeight() * scale) / 2;
			placed = true;
		}
	}

	public Bitmap getImage() {
		return image;
	}

	public RectF getRect() {
		return new RectF(left, top, left + image.getWidth() * scale, top + image.getHeight() * scale);
	}

	public boolean TouchProcess(MotionEvent event) {
		switch (event.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			downX = lastX = event.getX();
			downY = lastY = event.getY();
			zooming = false;
			moved = false;
			break;
		// A second finger rules out a tap, and zooming stays set until the next ACTION_DOWN.
		// Lifting one finger does not go back to dragging.
		case MotionEvent.ACTION_POINTER_DOWN:
			zooming = true;
			moved = true;
			lastDistance = distance(event);
			break;
		case MotionEvent.ACTION_MOVE:
			if (zooming && event.getPointerCount() > 1) {
				float distance = distance(event);
				float factor = distance / lastDistance;
				float midX = (event.getX(0) + event.getX(1)) / 2;
				float midY = (event.getY(0) + event.getY(1)) / 2;
				// This keeps the image point under the midpoint fixed while scaling. Example: left
				// 0, midX 100 and factor 2 give left -100.
				left = midX - (midX - left) * factor;
				top = midY - (midY - top) * factor;
				scale *= factor;
				lastDistance = distance;
			} else if (!zooming) {
				left += event.getX() - lastX;
				top += event.getY() - lastY;
				lastX = event.getX();
				lastY = event.getY();
				if (Math.abs(lastX - downX) > TAP_SLOP || Math.abs(lastY - downY) > TAP_SLOP) {
					moved = true;
				}
			}
			break;
		case MotionEvent.ACTION_UP:
			if (!moved) {
				return tap(event.getX(), event.getY());
			}
			break;
		}
		return true;
	}

	private boolean tap(float x, float y) {
		// This is the inverse of getRect: a screen point becomes an image pixel, truncated toward
		// zero.
		int imageX = (int) ((x - left) / scale);
		int imageY = (int) ((y - top) / scale);
		// The first Location in list order whose rect holds the point wins. The context must be a
		// platformMap.
		for (Location location : loc) {
			if (location.mapRect.contains(imageX, imageY)) {
				((platformMap) context).moveContent(location.contentNum);
				return true;
			}
		}
		// A tap outside every rect is reported as not handled.
		return false;
	}

	private static float distance(MotionEvent event) {
		return (float) Math.hypot(event.getX(0) - event.getX(1), event.getY(0) - event.getY(1));
	}
}
