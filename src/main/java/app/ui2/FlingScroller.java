/*
 * Computes animated scroll positions over time for two motions: a timed scroll begun by
 * startScroll and a decelerating fling begun by fling, which is clamped to bounds. Callers start
 * one, then call computeScrollOffset repeatedly and read getCurrX and getCurrY until it returns
 * false. The timed scroll eases with the given interpolator, or with a viscous-fluid curve when
 * the interpolator is null; the fling looks up a precomputed table of distance against time. The
 * static block builds that table and the curve's normalization before any instance exists.
 */
package app.ui2;

import android.content.Context;
import android.view.ViewConfiguration;
import android.view.animation.AnimationUtils;
import android.view.animation.Interpolator;

public class FlingScroller
{
	/**
	 * 0 selects the timed scroll branch of computeScrollOffset, 1 the fling branch.
	 */
	public int mode;
	public int startX;
	public int startY;
	public int finalX;
	public int finalY;
	public int minX;
	public int maxX;
	public int minY;
	public int maxY;
	public int currX;
	public int currY;
	public long startTime;
	public int duration;
	public float distanceX;
	public float distanceY;
	/**
	 * Starts finished, so computeScrollOffset returns false until a scroll or fling begins.
	 */
	public boolean finished = true;
	public float flingDeceleration;
	public final float physicalCoef;
	public static final float[] SPLINE_POSITION;
	/**
	 * Exponent that fling uses to derive both duration and distance from speed.
	 */
	public static float DECELERATION_RATE = (float)(Math.log(0.75D) / Math.log(0.9D));
	public static float INFLEXION = 800.0F;
	public static float START_TENSION = 0.4F;
	public static float END_TENSION = 1.0F - START_TENSION;
	public boolean flywheel;
	public static float SCALE = 8.0F;
	public static float NORMALIZE = 1.0F;
	public float velocity;
	public float durationReciprocal;
	public Interpolator interpolator;

	public FlingScroller(Context context, Interpolator interpolator)
	{
		this(context, interpolator, true);
	}

	public FlingScroller(Context context, Interpolator interpolator, boolean flywheel)
	{
		this.interpolator = interpolator;
		// Density times 160 approximates pixels per inch, scaling deceleration to screen units.
		float ppi = context.getResources().getDisplayMetrics().density * 160.0F;
		this.physicalCoef = ppi;
		this.flingDeceleration = computeDeceleration(ViewConfiguration.getScrollFriction());
		this.flywheel = flywheel;
	}

	public final float computeDeceleration(float friction)
	{
		return this.physicalCoef * 386.0878F * friction;
	}

	/**
	 * Maps progress x in [0, 1] to an eased fraction: below 1/SCALE an exponential ramp, above it
	 * an exponential approach; NORMALIZE scales the result so that x = 1 gives 1.
	 */
	public static float viscousFluid(float x)
	{
		float sx = x * SCALE;
		float res;
		if(sx < 1.0F)
			res = sx - (1.0F - (float)Math.exp(-sx));
		else
		{
			res = 0.36787945F + (1.0F - (float)Math.exp(1.0F - sx)) * 0.63212055F;
		}
		res *= NORMALIZE;
		return res;
	}

	public boolean computeScrollOffset()
	{
		if(this.finished)
			return false;
		// Once elapsed time reaches the duration, the else branch snaps to the end and finishes.
		int timePassed = (int)(AnimationUtils.currentAnimationTimeMillis() - this.startTime);
		if(timePassed < this.duration)
			switch(this.mode)
			{
			case 0:
				// Multiplying by the stored reciprocal gives a 0..1 fraction; with duration 250,
				// 125 ms gives 0.5.
				float x = timePassed * this.durationReciprocal;
				float coef;
				if(this.interpolator == null)
					coef = viscousFluid(x);
				else
					coef = this.interpolator.getInterpolation(x);
				this.currX = (this.startX + Math.round(this.distanceX * coef));
				this.currY = (this.startY + Math.round(this.distanceY * coef));
				break;
			case 1:
			{
				// Because timePassed < duration here, t < 1 and index is at most 99, so index + 1
				// stays inside the 101-entry table.
				float t = (float)timePassed / this.duration;
				int index = (int)(100.0F * t);
				float t_inf = index / 100.0F;
				float t_sup = (index + 1) / 100.0F;
				float d_inf = SPLINE_POSITION[index];
				float d_sup = SPLINE_POSITION[(index + 1)];
				// Linear interpolation between neighbouring samples: t = 0.253 gives index 25 and
				// a value 30% of the way from entry 25 to entry 26.
				float distanceCoef = d_inf + (t - t_inf) / (t_sup - t_inf) * (d_sup - d_inf);
				this.currX = (this.startX + Math.round(distanceCoef * (this.finalX - this.startX)));
				this.currX = Math.min(this.currX, this.maxX);
				this.currX = Math.max(this.currX, this.minX);
				this.currY = (this.startY + Math.round(distanceCoef * (this.finalY - this.startY)));
				this.currY = Math.min(this.currY, this.maxY);
				this.currY = Math.max(this.currY, this.minY);
				// A fling can finish before its duration once clamping already holds both axes at
				// the end point.
				if((this.currX == this.finalX) && (this.currY == this.finalY))
				{
					this.finished = true;
				}
			}
		}
		else
		{
			this.currX = this.finalX;
			this.currY = this.finalY;
			this.finished = true;
		}
		// Returns true on the finishing call too, so the caller gets the final position; the next
		// call returns false.
		return true;
	}

	public final void setFinished(boolean x)
	{
		this.finished = x;
	}

	public final int getCurrX()
	{
		return this.currX;
	}

	public int timePassed()
	{
		return (int)(AnimationUtils.currentAnimationTimeMillis() - this.startTime);
	}

	public final boolean isFinished()
	{
		return this.finished;
	}

	public float getCurrVelocity()
	{
		// Start velocity minus deceleration times half the elapsed seconds (ms / 2000); the result
		// is not clamped at zero.
		return this.velocity - this.flingDeceleration * timePassed() / 2000.0F;
	}

	public final int getStartX()
	{
		return this.startX;
	}

	public final int getFinalX()
	{
		return this.finalX;
	}

	public final int getCurrY()
	{
		return this.currY;
	}

	public final int getFinalY()
	{
		return this.finalY;
	}

	public final int getStartY()
	{
		return this.startY;
	}

	/**
	 * Records start, delta and end so computeScrollOffset can interpolate; times use the animation
	 * clock in milliseconds.
	 */
	public void startScroll(int startX, int startY, int dx, int dy, int duration)
	{
		this.mode = 0;
		this.finished = false;
		this.duration = duration;
		this.startTime = AnimationUtils.currentAnimationTimeMillis();
		this.startX = startX;
		this.startY = startY;
		this.finalX = (startX + dx);
		this.finalY = (startY + dy);
		this.distanceX = dx;
		this.distanceY = dy;
		this.durationReciprocal = (1.0F / this.duration);
	}

	public void fling(int startX, int startY, int velocityX, int velocityY, int minX, int maxX, int minY, int maxY)
	{
		float totalDistance;
		if((this.flywheel) && (!this.finished))
		{
			// Carry over the velocity of a running fling in the same direction
			float oldVel = getCurrVelocity();
			// Splits the old speed along the previous fling's direction and adds it only when both
			// axis signs match the new velocity.
			float dx = this.finalX - this.startX;
			float dy = this.finalY - this.startY;
			float hyp = (float)Math.sqrt(dx * dx + dy * dy);
			float xVel = dx / hyp * oldVel;
			float yVel = dy / hyp * oldVel;
			if((Math.signum(velocityX) == Math.signum(xVel)) && (Math.signum(velocityY) == Math.signum(yVel)))
			{
				velocityX = (int)(velocityX + xVel);
				velocityY = (int)(velocityY + yVel);
			}
		}
		this.mode = 1;
		this.finished = false;
		// Combined speed sets duration and distance; coeffX and coeffY give each axis its share.
		float velocity = (float)Math.sqrt(velocityX * velocityX + velocityY * velocityY);
		this.velocity = velocity;
		// Example: speed 2000 gives 0.4 * 2000 / 800 = 1, so l = 0, duration 1000 ms and
		// totalDistance 800 px. A zero speed makes l negative infinity, so duration and distance
		// both come out 0.
		double l = Math.log(START_TENSION * velocity / INFLEXION);
		this.duration = ((int)(1000.0D * Math.exp(l / (DECELERATION_RATE - 1.0D))));
		this.startTime = AnimationUtils.currentAnimationTimeMillis();
		this.startX = startX;
		this.startY = startY;
		// With zero speed the coefficients are 1, but the distance is 0, so the end equals the
		// start.
		float coeffX = velocity == 0.0F ? 1.0F : velocityX / velocity;
		float coeffY = velocity == 0.0F ? 1.0F : velocityY / velocity;
		totalDistance = (int)(INFLEXION * Math.exp(DECELERATION_RATE / (DECELERATION_RATE - 1.0D) * l));
		this.minX = minX;
		this.maxX = maxX;
		this.minY = minY;
		this.maxY = maxY;
		// The end point is clamped into [min, max] on each axis, and computeScrollOffset clamps
		// every step the same way.
		this.finalX = (startX + Math.round(totalDistance * coeffX));
		this.finalX = Math.min(this.finalX, this.maxX);
		this.finalX = Math.max(this.finalX, this.minX);
		this.finalY = (startY + Math.round(totalDistance * coeffY));
		this.finalY = Math.min(this.finalY, this.maxY);
		this.finalY = Math.max(this.finalY, this.minY);
	}

	static
	{
		// x_min is not reset per sample: t rises with i, so each search starts from the previous
		// solution.
		float x_min = 0.0F;
		SPLINE_POSITION = new float[101];
		for(int i = 0; i <= 100; i++)
		{
			float t = i / 100.0F;
			float x_max = 1.0F;
			while(true)
			{
				// Bisects the curve parameter until the time polynomial lies within 1e-5 of t,
				// then stores the matching distance value.
				float x = x_min + (x_max - x_min) / 2.0F;
				float coef = 3.0F * x * (1.0F - x);
				float tx = coef * ((1.0F - x) * START_TENSION + x * END_TENSION) + x * x * x;
				if(Math.abs(tx - t) < 1.0E-005D)
				{
					SPLINE_POSITION[i] = coef + x * x * x;
					break;
				}
				if(tx > t)
					x_max = x;
				else
					x_min = x;
			}
		}
		// Last entry pinned to exactly 1 so a fling reaches its full distance.
		SPLINE_POSITION[100] = 1.0F;

		// The field initializers above run before this block, so viscousFluid(1) sees NORMALIZE as
		// 1; its reciprocal then makes later calls return 1 at x = 1.
		NORMALIZE = 1.0F / viscousFluid(1.0F);
	}
}
