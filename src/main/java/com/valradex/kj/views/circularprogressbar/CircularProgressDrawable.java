/*
 * Draws a turning, growing and shrinking arc purely from elapsed time: start() records the start
 * time and posts mUpdater, which invalidates the drawable every 16 ms until stop(), and each
 * draw() derives the arc's angle, length and colour from the time since start. The Builder gathers
 * colours, speed, stroke width and cap style and hands them to the private constructor. The colour
 * array must hold at least one entry, as draw() indexes it modulo its length.
 */
package com.valradex.kj.views.circularprogressbar;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.RectF;
import android.graphics.drawable.Animatable;
import android.graphics.drawable.Drawable;
import android.os.SystemClock;

/**
 * Indeterminate progress: an arc that turns and grows and shrinks, taking the next colour on each
 * sweep. Built with its Builder and set as a ProgressBar's indeterminate drawable.
 */
public class CircularProgressDrawable extends Drawable implements Animatable {

	public enum Style {
		NORMAL, ROUNDED
	}

	private static final long FRAME_MS = 16;
	/** Time of one grow and shrink at sweep speed 1. */
	private static final float SWEEP_MS = 1200f;

	private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final RectF mBounds = new RectF();
	private final int[] mColors;
	private final float mSweepSpeed;
	private final float mStrokeWidth;
	private long mStartTime;
	private boolean mRunning;

	private final Runnable mUpdater = new Runnable() {
		@Override
		public void run() {
			invalidateSelf();
			// Reschedules only while running, so after stop() the loop ends at the next frame
			// instead of posting forever.
			if (mRunning) {
				scheduleSelf(this, SystemClock.uptimeMillis() + FRAME_MS);
			}
		}
	};

	private CircularProgressDrawable(int[] colors, float sweepSpeed, float strokeWidth, Style style) {
		mColors = colors;
		mSweepSpeed = sweepSpeed;
		mStrokeWidth = strokeWidth;
		mPaint.setStyle(Paint.Style.STROKE);
		mPaint.setStrokeWidth(strokeWidth);
		mPaint.setStrokeCap(style == Style.ROUNDED ? Paint.Cap.ROUND : Paint.Cap.BUTT);
	}

	@Override
	public void draw(Canvas canvas) {
		// elapsed counts sweeps since start: at speed 1, 1800 ms gives 1.5, so cycle is 1 and
		// fraction is 0.5; speed 2 halves the time per sweep.
		float elapsed = (SystemClock.uptimeMillis() - mStartTime) * mSweepSpeed / SWEEP_MS;
		int cycle = (int) elapsed;
		// fraction 0.25 gives a sweep of 20 + 260 × 0.5 = 150 degrees; it peaks at 280 at 0.5 and
		// falls back to 20 at the sweep's end.
		float fraction = elapsed - cycle;
		// the arc grows during the first half of a sweep and shrinks during the second
		float sweep = 20f + 260f * (fraction < 0.5f ? fraction * 2 : (1 - fraction) * 2);
		// The start angle turns one full circle per sweep: elapsed 1.25 gives 450 % 360 = 90
		// degrees.
		float start = (elapsed * 360f) % 360f;
		// The colour moves on once per whole sweep; with three colours, cycle 4 uses index 1.
		mPaint.setColor(mColors[cycle % mColors.length]);
		// Insetting by half the stroke keeps the thick line inside the bounds, so its outer half
		// is not clipped at the edge.
		float inset = mStrokeWidth / 2;
		mBounds.set(getBounds());
		mBounds.inset(inset, inset);
		canvas.drawArc(mBounds, start, sweep, false, mPaint);
	}

	@Override
	public void setAlpha(int alpha) {
		mPaint.setAlpha(alpha);
	}

	@Override
	public void setColorFilter(ColorFilter cf) {
		mPaint.setColorFilter(cf);
	}

	@Override
	public int getOpacity() {
		// Translucent because the arc covers only part of its bounds and the rest shows through.
		return PixelFormat.TRANSLUCENT;
	}

	@Override
	public void start() {
		// The guard keeps a second start() from resetting the start time or posting a second
		// updater.
		if (!mRunning) {
			mRunning = true;
			mStartTime = SystemClock.uptimeMillis();
			scheduleSelf(mUpdater, mStartTime + FRAME_MS);
		}
	}

	@Override
	public void stop() {
		mRunning = false;
		unscheduleSelf(mUpdater);
	}

	@Override
	public boolean isRunning() {
		return mRunning;
	}

	public static class Builder {
		private int[] mColors;
		private float mSweepSpeed = 1f;
		private float mStrokeWidth;
		private Style mStyle = Style.NORMAL;

		public Builder(Context context) {
			// The default stroke is 4 dp converted to pixels, so 8 px at density 2.
			mStrokeWidth = 4 * context.getResources().getDisplayMetrics().density;
		}

		public Builder colors(int[] colors) {
			mColors = colors;
			return this;
		}

		public Builder sweepSpeed(float sweepSpeed) {
			mSweepSpeed = sweepSpeed;
			return this;
		}

		public Builder strokeWidth(float strokeWidth) {
			mStrokeWidth = strokeWidth;
			return this;
		}

		public Builder style(Style style) {
			mStyle = style;
			return this;
		}

		public CircularProgressDrawable build() {
			return new CircularProgressDrawable(mColors, mSweepSpeed, mStrokeWidth, mStyle);
		}
	}
}
