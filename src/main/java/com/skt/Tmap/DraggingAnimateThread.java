/*
 * A start method fills the shared m* fields, and start() then runs run() on a new thread. That
 * thread ticks about every 30 ms and reports each frame to the DraggingCallback. A fling slows
 * down linearly, a move pans a screen offset and then zooms, and a zoom steps toward its end
 * level. After the animation loop, the same thread turns the rotation toward mTargetRotate. A zoom
 * requested during a move, or a move requested during a zoom, is handed to a HasWork thread. That
 * thread waits for a token, which run() puts on the static queue as it finishes.
 */
package com.skt.Tmap;

import java.util.ArrayList;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;

// Runs drag, zoom, move and rotate animations on a worker thread that is started
// on demand and stopped via 'stopDraggingAnimating()'.
public class DraggingAnimateThread implements Runnable {  
	/**
	 * Deceleration per millisecond as a share of the starting speed. A speed of 2 gives 0.0028 per
	 * ms, so it reaches the 0.5 stop threshold after about 536 ms.
	 */
	private static final float DECEL_FACTOR = 0.0014f;
	private volatile Thread mCurThread = null;
	private DraggingCallback mCallback = null;
	private volatile boolean mStopped;
	private boolean mNotifyListener;
	private int mTargetZoom = 0;
	private float mTargetRotate = 0f;
	private double mTargetLat = 0;
	private double mTargetLon = 0;

	private TMapView mMapView = null;

	/**
	 * Phase 0 zooms to mIntZ, 1 pans to the target offset, and 2 zooms to mEndZ. A value of -1
	 * makes run() skip zoomEnd.
	 */
	private byte mPhaseOfMoving = -1;
	/**
	 * True for a fling, where the phases are ignored and the falling speed decides when the loop
	 * ends.
	 */
	private boolean mAnimateDrag = true;

	public DraggingAnimateThread(TMapView targetMapView) {
		mMapView = targetMapView;
	}

	public boolean isDraggingAnimating() {
		return mCurThread != null;
	}

	/**
	 * Count of deferred start requests that a finishing run() has not yet released.
	 */
	int nextWork = 0;

	boolean hasWaitingWork = false;

	/**
	 * Blocks the caller until no worker thread is left. An interrupt during join is swallowed, and
	 * the wait repeats. Clearing hasWaitingWork stops waiting HasWork threads from looping again
	 * after their current wait.
	 */
	public void stopDraggingAnimatingSync() {
		mStopped = true;
		hasWaitingWork = false;
		// The worker may clear mCurThread at any moment, so it is read once per wait.
		Thread running;
		while ((running = mCurThread) != null) {
			try {
				running.join();
			} catch (InterruptedException e) {
			}
		}
	}

	/**
	 * Static, so all instances share the tokens. With capacity 3, a put() in run() blocks while
	 * three tokens are still untaken.
	 */
	private static BlockingQueue<Integer> queue = new ArrayBlockingQueue<Integer>(3);

	/**
	 * Returns at once, and the worker sees the flag at its next loop check, after up to one 30 ms
	 * sleep. The rotation loop that follows does not read mStopped.
	 */
	public void stopDraggingAnimating() {
		mStopped = true;
	}

	/**
	 * Reset to WORKTYPE_NONE only by rotateStart and inside run()'s rotation loop.
	 */
	int workType = 0;
	int WORKTYPE_NONE = 0;
	int WORKTYPE_MOVE = 1;
	int WORKTYPE_ZOOM = 2;

	/**
	 * Starts a zoom directly unless a move is in progress; otherwise it defers the request and
	 * keeps only the rounded start level. Example: 12.4 to 15 reports zoomStart(12, 15) and sets
	 * the direction to +1. run() then uses 20 steps, since the gap of 2.6 exceeds 2, which gives
	 * 0.13 per frame.
	 */
	public void startDraggingZooming(float zoomIntLevel, int zoomEndLevel) {
		if (workType == WORKTYPE_NONE || workType == WORKTYPE_ZOOM) {
			workType = WORKTYPE_ZOOM;
			stopDraggingAnimatingSync();
			mTargetZoom = 0;
			mNotifyListener = false;
			mDirZ = (byte) (zoomIntLevel < zoomEndLevel ? 1 : -1);
			mCurZ = zoomIntLevel;
			mEndZ = zoomEndLevel;
			mTimeZEnd = 500;

			// With phase 2 alone, run() goes straight to zooming toward mEndZ.
			mPhaseOfMoving = 2;
			mAnimateDrag = false;
			mTime = System.currentTimeMillis();
			mStopped = false;
			mCallback.zoomStart(Math.round(zoomIntLevel), zoomEndLevel);
			start("Animatable Zooming");
		} else {
			nextWork++;
			hasWaitingWork = true;
			new HasWork(queue, Math.round(zoomIntLevel), zoomEndLevel, WORKTYPE_ZOOM).start();
		}

	}
	/**
	 * Holds a deferred request on a thread that blocks on the shared queue, then replays the
	 * request through the matching start method.
	 */
	class HasWork extends Thread {

		private BlockingQueue<Integer> queue;

		private String name;
		double currentLat;
		double currentLon;
		double finishLat;
		double finishLon;
		int startZoom;
		int endzoom;
		int tileSize;
		float rotate;
		boolean notifyListener;
		int type;

		public HasWork(BlockingQueue<Integer> queue, double clat, double clon, double flat, double flon, int startZoom, int endzoom, int tileSize, float rotate, boolean notifyListener, int type) {
			this.queue = queue;
			this.currentLat = clat;
			this.currentLon = clon;
			this.finishLat = flat;
			this.finishLon = flon;
			this.startZoom = startZoom;
			this.endzoom = endzoom;
			this.tileSize = tileSize;
			this.rotate = rotate;
			this.notifyListener = notifyListener;
			this.type = type;
		}

		public HasWork(BlockingQueue<Integer> queue, int startZoom, int endzoom, int type) {
			this.queue = queue;
			this.startZoom = startZoom;
			this.endzoom = endzoom;
			this.type = type;
		}

		@Override
		public void run() {

			// Stops looping once run() clears hasWaitingWork after handing out a token.
			while (hasWaitingWork) {
				try {
					queue.take();
					if (type == WORKTYPE_ZOOM) {
						startDraggingZooming(startZoom, endzoom);
					} else if (type == WORKTYPE_MOVE) {

						// A replayed move passes the map's current zoom as both start and end, so
						// the stored zoom levels are not used and the zoom does not change after
						// the pan.
						startDraggingMoving(currentLat, currentLon, finishLat, finishLon, mMapView.getZoom(), mMapView.getZoom(), tileSize, rotate, notifyListener);

					}
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
		}
	}

	ArrayList<Integer> testarry = new ArrayList<Integer>();

	/**
	 * Converts two coordinates into a screen offset at startZoom. The tile-number differences
	 * times tileSize give pixels, and the y sign is flipped when the map's vertical index order is
	 * negative. The result is then rotated by targetRotate. Example: sx 100, sy 0 and 90 degrees
	 * give mMoveX of about 0 and mMoveY of 100.
	 */
	public void startDraggingMoving(double slat, double slon, double flat, double flon, int startZoom, int endZoom, int tileSize, float targetRotate, boolean notifyListener) {
		if (workType == WORKTYPE_NONE || workType == WORKTYPE_MOVE) {
			workType = WORKTYPE_MOVE;
			// Like zoom, this waits for the earlier thread, since the new one reuses its fields.
			stopDraggingAnimatingSync();
			mTargetLat = flat;
			mTargetLon = flon;
			mTargetZoom = endZoom;
			mNotifyListener = notifyListener;
			mCurZ = startZoom;
			mIntZ = startZoom;
			float sx = (float) ((mMapView.mapUtils.getTileNumberX(mIntZ, slon, slat) - mMapView.mapUtils.getTileNumberX(mIntZ, flon, flat)) * tileSize);
			float sy = (float) ((mMapView.mapUtils.getTileNumberY(mIntZ, slon, slat) - mMapView.mapUtils.getTileNumberY(mIntZ, flon, flat)) * tileSize);
			if (mMapView.map != null)
				if (mMapView.map.getVIndexOrder() < 0)
					sy = -sy;

			double trad = (float) Math.toRadians(targetRotate);
			// rotate the local coords of the destination to convert them to
			// those of the screen
			mMoveX = (float) (sx * Math.cos(trad) - sy * Math.sin(trad));
			mMoveY = (float) (sx * Math.sin(trad) + sy * Math.cos(trad));
			mMoveLat = flat;
			mMoveLon = flon;
			// start dragging animation
			mDirIntZ = (byte) ((startZoom < mIntZ) ? 1 : -1);
			mDirZ = (byte) ((mIntZ < endZoom) ? 1 : -1);
			mEndZ = endZoom;
			mTimeZInt = 600;
			mTimeZEnd = 500;
			mTimeMove = 500;
			mAnimateDrag = false;
			// Phase 1 begins the pan from offset 0,0, so phase 0 is skipped.
			mPhaseOfMoving = 1;
			mCurX = 0f;
			mCurY = 0f;
			mTime = System.currentTimeMillis();
			mStopped = false;
			mCallback.zoomStart(mIntZ, endZoom);
			start("Animatable Moving");
		} else {
			nextWork++;
			hasWaitingWork = true;
			new HasWork(queue, slat, slon, flat, flon, startZoom, endZoom, tileSize, targetRotate, notifyListener, WORKTYPE_MOVE).start();
		}
	}

	/**
	 * Starts a fling. vx and vy are speed magnitudes in distance per millisecond, and each axis
	 * takes its sign from comparing the two positions.
	 */
	public void draggingStart(float vx, float vy, float curX, float curY, float x, float y) {
		stopDraggingAnimatingSync();
		// set up the initial values
		mTargetZoom = 0;
		mNotifyListener = true;
		mVx = vx;
		mVy = vy;
		mDirX = (byte) ((curX < x) ? 1 : -1);
		mDirY = (byte) ((curY < y) ? 1 : -1);
		mAnimateDrag = true;
		mAx = mVx * DECEL_FACTOR;
		mAy = mVy * DECEL_FACTOR;
		mTime = System.currentTimeMillis();
		mStopped = false;
		start("Animatable dragging");
	}

	/**
	 * With no worker running, mStopped skips the animation loop and phase -1 skips zoomEnd, so the
	 * new thread only rotates. A worker that is already running picks up mTargetRotate in its
	 * rotation loop.
	 */
	public void rotateStart(float targetRotate) {
		workType = WORKTYPE_NONE;
		mTargetRotate = targetRotate;
		if (!isDraggingAnimating()) {
			mStopped = true;
			mPhaseOfMoving = -1;
			start("Animatable rotate");
		}
	}

	/**
	 * mCurThread is set before the thread runs, so a stop or a rotate right after a start sees
	 * the animation.
	 */
	private void start(String name) {
		Thread thread = new Thread(this, name);
		mCurThread = thread;
		thread.start();
	}

	public int getTargetZoomLevel() {
		return mTargetZoom;
	}

	public double getTargetLatitudeData() {
		return mTargetLat;
	}

	public double getTargetLongitudeData() {
		return mTargetLon;
	}

	@Override
	public void run() {

		try {

			// zoom level being animated
			float animatedZoom = mCurZ;
			float dz;
			int step = 20;
			if (Math.abs(mCurZ - mEndZ) > 2) {
				step = 20;
			} else {
				step = 10;
			}
			// The zoom change per frame is fixed when the thread starts: 20 frames for a gap over
			// two levels, otherwise 10. Example: zooming from 14 to 13 gives 0.1 per frame.
			dz = Math.abs(mCurZ - mEndZ) / (float) step;
			boolean running = true;
			while (!mStopped && running) {
				Thread.sleep(30);
				long curTime = System.currentTimeMillis();
				// This is the time since the previous frame, because mTime is reset after every
				// frame.
				int elapsed = (int) (curTime - mTime);
				float curX = mCurX, curY = mCurY;
				if (mAnimateDrag && mVx > 0)
					curX = mCurX + (float) mDirX * mVx * elapsed;
				if (mAnimateDrag && mVy > 0)
					curY = mCurY + (float) mDirY * mVy * elapsed;

				if (!mAnimateDrag) {
					if (mPhaseOfMoving == 0 || mPhaseOfMoving == 2) { // zooming
						byte dirZ;
						float targetZ;
						dirZ = mPhaseOfMoving == 2 ? mDirZ : mDirIntZ;
						targetZ = mPhaseOfMoving == 2 ? mEndZ : mIntZ;
						if (dirZ < 0) {
							animatedZoom -= dz;
							if (animatedZoom < targetZ)
								animatedZoom = targetZ;
						} else {
							animatedZoom += dz;
							if (animatedZoom > targetZ)
								animatedZoom = targetZ;
						}
					} else if (mTimeMove > 0) { // dragging
						// Each frame adds mMoveX times elapsed/mTimeMove to the last position, so
						// the pan takes about mTimeMove ms. For mMoveX 100 and 30 ms frames, that
						// is 6 per frame. The checks below clamp an overshoot in either direction.
						curX = (float) (mCurX + mMoveX * elapsed / mTimeMove);
						curY = (float) (mCurY + mMoveY * elapsed / mTimeMove);
						if ((mMoveX > 0) == (curX > mMoveX))
							curX = mMoveX;
						if ((mMoveY > 0) == (curY > mMoveY))
							curY = mMoveY;
					}
				}

				if (!mStopped && mCallback != null) {
					if (mAnimateDrag || mPhaseOfMoving == 1) {
						// drag receives the previous offset and the new one.
						mCallback.drag(mCurX, mCurY, curX, curY, mNotifyListener);
					} else {
						mCallback.zoom(animatedZoom, mNotifyListener);
					}
				}
				mTime = curTime;

				if (mAnimateDrag) {
					// Speed drops linearly, and the fling ends once both speeds are at or below
					// 0.5.
					mVx -= mAx * elapsed;
					mVy -= mAy * elapsed;
					mCurX = curX;
					mCurY = curY;
					running = mVx > 0.5 || mVy > 0.5;
				} else if (mPhaseOfMoving == 0) {
					mCurZ = animatedZoom;
					if (Math.abs(mCurZ - mIntZ) < 0.0000001) {
						// start dragging animation for zoom=end level
						mPhaseOfMoving++;
						mCurX = 0f;
						mCurY = 0f;
					}
				} else if (mPhaseOfMoving == 2) {
					mCurZ = animatedZoom;
					// Ends once animatedZoom reaches the end zoom or the intermediate zoom.
					running = Math.abs(mCurZ - mIntZ) >= 0.0000001 && mEndZ != mCurZ;
				} else {
					boolean arrived = Math.abs(curX - mMoveX) < 0.0000001
							&& Math.abs(curY - mMoveY) < 0.0000001;
					mCurX = curX;
					mCurY = curY;
					if (arrived) {
						// switch the next step
						mPhaseOfMoving++;
						// Once the offset is reached, the callback receives the exact target
						// coordinates, and phase 2 zooms next.
						mCallback.setTMapPoint(mMoveLat, mMoveLon, mNotifyListener);
					}
				}
			}
			boolean rotating = true;
			while (rotating && mCallback != null) {
				if (mPhaseOfMoving > 0)
					mCallback.zoomEnd(mEndZ);

				// take the shorter way round to the target angle
				float diff = mTargetRotate - mCallback.getRotateData();
				// Java's % keeps the dividend's sign. Example: target 10 and current 350 give diff
				// -340, rd 20 and other -340, so the turn is +20.
				float rd = (diff + 360) % 360;
				float other = (diff - 360) % 360;
				if (!(Math.abs(rd) < Math.abs(other)))
					rd = other;
				float absRd = Math.abs(rd);
				if (absRd > 0) {
					Thread.sleep(60);
					if (absRd < 1) {
						mCallback.rotate(mTargetRotate);
						rotating = false;
					} else {
						// Each 60 ms step turns a tenth of the remaining angle, 2 degrees in that
						// example, wrapped by % 360. Below one degree, it sets the target exactly.
						mCallback.rotate((absRd / 10f * Math.signum(rd) + mCallback.getRotateData()) % 360);
					}
				} else {
					rotating = false;
				}
				workType = WORKTYPE_NONE;
				// Each pass of this loop releases at most one deferred request by putting a token
				// for a waiting HasWork thread.
				if (nextWork > 0) {
					queue.put(nextWork);
					hasWaitingWork = false;
					nextWork--;
				}
			}

		} catch (InterruptedException e) {
		}
		// Cleared last so stopDraggingAnimatingSync waits until the thread is done, unless a
		// newer animation has taken its place.
		if (mCurThread == Thread.currentThread())
			mCurThread = null;
	}

	public DraggingCallback getCallback() {
		return mCallback;
	}

	/**
	 * Must be set before startDraggingZooming or startDraggingMoving, because both call zoomStart
	 * on it directly.
	 */
	public void setDraggingCallback(DraggingCallback callback) {
		mCallback = callback;
	}

	public static interface DraggingCallback {
		public void setTMapPoint(double lat, double lon, boolean notifyListener);

		public void zoomEnd(float zoom);

		public void zoomStart(int startZoom, int finishZoom);

		public void zoom(float curZoom, boolean notifyListener);

		public void drag(float ox, float oy, float cx, float cy, boolean notifyListener);

		public float getRotateData();

		public void rotate(float rotateData);
	}

	/**
	 * The start methods write these fields and the worker reads and updates them. The drag, move
	 * and zoom starts wait for the old worker before writing.
	 */
	private byte mDirIntZ;
	private byte mDirZ;
	private byte mDirX, mDirY;
	private float mAx, mAy;
	private float mVx, mVy;
	private long mTime;
	/**
	 * The intermediate zoom. For a move, it equals startZoom.
	 */
	private int mIntZ;
	private float mCurX, mCurY, mCurZ;
	private int mEndZ;
	private float mMoveX;
	private float mMoveY;
	private double mMoveLat;
	private double mMoveLon;
	private int mTimeZInt;
	private int mTimeZEnd;
	/**
	 * Pan duration in milliseconds, used as the divisor in each phase-1 step.
	 */
	private int mTimeMove;
}
