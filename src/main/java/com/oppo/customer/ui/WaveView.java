/*
 * Draws a ripple around a centred circle bitmap, with a flag bitmap always drawn on top.
 * startAnimation builds two 0-to-1 animators and chains them, outer ring first and inner circle
 * second. Their update listeners write the shared radius and alpha fields that onDraw reads. When
 * the chained set ends while inDiffuse is still true, a handler message starts it again, so the
 * ripple loops. stopAnimation clears inDiffuse first so that ending the set does not queue another
 * round.
 */
package com.oppo.customer.ui;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ValueAnimator;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.View;

import com.oppo.wearable.oclick2.R;

import java.lang.ref.WeakReference;

/** 
 * 自定义控件，实现水波纹效果
 */
public class WaveView extends View {
	private final static String TAG = "WaveView";
	public final static int MSG_REFRESH = 1;
	
	private Paint mPaint = new Paint();
	private float mInCircleRadius = 0;
	private float mOutCircleRadius = 0;
	/**
	 * Outer ring opacity from 0 to 255; it stays 255 until OUT_CIRCLE_ALPHA_START_POINT is
	 * reached, then falls linearly.
	 */
	private int mOutCircleAlpha = 0xFF;
	
	/**
	 * These four limits are read in init from dimension resources, so they are pixel values.
	 */
	private float IN_CIRCLE_RADIUS_MAX;	//内圆最大半径
	private float IN_CIRCLE_RADIUS_MIN; //内圆最小半径
	private float OUT_CIRCLE_RADIUS_MAX; //外圆最大半径
	private float OUT_CIRCLE_RADIUS_MIN; //外圆最小半径
	
	private static final int IN_ANIMATION_DURATION = 1000;
	private static final int OUT_ANIMATIION_DURATION = 1000;
	/**
	 * Example: at progress 0.85, alpha = 255*(1-(0.85-0.7)/0.3) = 127; at 1.0 it reaches 0.
	 */
	private static final float OUT_CIRCLE_ALPHA_START_POINT = 0.7f;	//外圆的渐变起始点，初始值为0.7，表示动画时间进度的70%处
	
	private ValueAnimator mOutCircleAnimator = null;	//动画，用于外圈，实现半径由外圆最小半径渐变到最大半径
	private ValueAnimator mInCircleAnimator = null;  //动画，用于内圈，实现半径由内圆最小半径渐变到最大半径
	private AnimatorSet mAnimationSet = null; // 动画集合，关联上面两种动画
	
	/**
	 * Gates whether onDraw paints the circles and whether the set's end listener restarts the
	 * loop.
	 */
	private boolean inDiffuse = false;		//当前是否正处于动画中
	/**
	 * Created together with mAnimationSet in startAnimation, so it stays null until the first
	 * start.
	 */
	private RefreshHandler mRefreshHandler = null;
	private Bitmap mBTFlag = null;
	private Bitmap mMiddleCircle = null;

	public WaveView(Context context) {
		super(context);
		init(context);
	}
	
	public WaveView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}
	
	public WaveView(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
		init(context);
	}
	
	//初始化
	private void init(Context context){
		mPaint.setAntiAlias(true);
		mBTFlag = BitmapFactory.decodeResource(getResources(), R.drawable.diffuse_bluetooth_flag);
		mMiddleCircle = BitmapFactory.decodeResource(getResources(), R.drawable.diffuse_middle_circle);
		
		//是否正在重绘
		inDiffuse = false;
		
		Resources res = getResources();
		IN_CIRCLE_RADIUS_MIN = res.getDimension(R.dimen.IN_CIRCLE_RADIUS_MIN);
		IN_CIRCLE_RADIUS_MAX = res.getDimension(R.dimen.IN_CIRCLE_RADIUS_MAX);
		OUT_CIRCLE_RADIUS_MIN = res.getDimension(R.dimen.OUT_CIRCLE_RADIUS_MIN);
		OUT_CIRCLE_RADIUS_MAX = res.getDimension(R.dimen.OUT_CIRCLE_RADIUS_MAX);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		final int width = getWidth();
		final int height = getHeight();
		
		// The paint still carries the previous frame's style, stroke width and alpha, so it is
		// reset before drawing the centre bitmap.
		mPaint.reset();
		mPaint.setAntiAlias(true);
		
		//画中间的圆圈
		canvas.drawBitmap(mMiddleCircle, (width - mMiddleCircle.getWidth()) / 2, (height - mMiddleCircle.getHeight()) / 2, mPaint);
		
		if (inDiffuse) {
			// A radius of 0, set by the end listener, hides the ring while the inner animator
			// plays.
			if (mOutCircleRadius > 0) {
				mPaint.setColor(getResources().getColor(R.color.waveview_out_circle_color));
				
				//设置透明度
				mPaint.setAlpha(mOutCircleAlpha);	//设置外层圈透明度
				
				mPaint.setStyle(Paint.Style.STROKE);
				mPaint.setStrokeWidth(10f);
				
				//绘制空心外键圆
				canvas.drawCircle(width / 2, height / 2, mOutCircleRadius, mPaint);
			}
			
			if (mInCircleRadius > 0) {
				mPaint.setColor(getResources().getColor(R.color.waveview_in_circle_color));
				mPaint.setStyle(Paint.Style.FILL);
				
				//绘制实心内键圆
				canvas.drawCircle(width / 2, height / 2, mInCircleRadius, mPaint);
			}
		}
		
		//画蓝牙标志
		mPaint.reset();
		// The reset above drops the ring's fading alpha and colour, so the flag bitmap is drawn
		// fully opaque over the circles.
		mPaint.setAntiAlias(true);
		canvas.drawBitmap(mBTFlag, (width - mBTFlag.getWidth()) / 2, (height - mBTFlag.getHeight()) / 2, mPaint);
		super.onDraw(canvas);
	}
	
	/**
	 * Animators are created lazily on the first call. Later calls while inDiffuse is true do
	 * nothing, so a running ripple is never restarted midway.
	 */
	public void startAnimation(){
		//如果外层渐变动画为空，则新创建一个
		if (mOutCircleAnimator == null) {
			mOutCircleAnimator = ValueAnimator.ofFloat(0, 1f);
			mOutCircleAnimator.setDuration(OUT_ANIMATIION_DURATION);
			mOutCircleAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
				
				@Override
				public void onAnimationUpdate(ValueAnimator animation) {
					float animationValue = (Float)animation.getAnimatedValue();
					
					//计算外层圈半径
					computeOutCiclrRadius(animationValue);
					
					//计算外层圈透明度
					computeOutCiclrAlpha(animationValue);

					//重绘
					postInvalidate();
				}
			});
			mOutCircleAnimator.addListener(new AnimatorListenerAdapter() {
				
				@Override
				public void onAnimationEnd(Animator animation) {
					// Clears the outer radius so the ring disappears as soon as the inner phase
					// begins.
					mOutCircleRadius = 0;
				}
			});
		}
		
		//如果内层动画为空，则新创建一个
		if (mInCircleAnimator == null) {
			mInCircleAnimator = ValueAnimator.ofFloat(0, 1f);
			mInCircleAnimator.setDuration(IN_ANIMATION_DURATION);
			mInCircleAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
				
				@Override
				public void onAnimationUpdate(ValueAnimator animation) {
					float animationValue = (Float)animation.getAnimatedValue();
					
					//计算内层圈半径
					computeInCiclrRadius(animationValue);
					
					//重绘
					postInvalidate();
				}
			});
			mInCircleAnimator.addListener(new AnimatorListenerAdapter() {
				
				@Override
				public void onAnimationEnd(Animator animation) {
					mInCircleRadius = 0;
				}
			});
		}
		
		//将内外层动画结合，外层动画在内层动画之前播放，外层动画结束后内层动画才开始
		if (mAnimationSet == null) {
			mAnimationSet = new AnimatorSet();
			mRefreshHandler = new RefreshHandler(mAnimationSet);
			// The outer and inner phases run one after another, so one loop takes 2000 ms.
			mAnimationSet.play(mOutCircleAnimator).before(mInCircleAnimator);
			
			//添加动画监听器，主要是监听内/外层动画产生的父类动画结束
			mAnimationSet.addListener(new AnimatorListenerAdapter(){

				@Override
				public void onAnimationEnd(Animator animation) {
					//当动画结束时，如果当前还处于inDiffuse状态，表示重新开始动画（修改该值会影响onDraw绘制方法）
					if (inDiffuse) {
						// The restart runs on a later pass of the handler's message loop, not
						// inside this end callback.
						mRefreshHandler.sendEmptyMessage(MSG_REFRESH);
					}
				}
				
			});
		}
		
		// Starting only on the false-to-true change keeps repeated calls from starting the set
		// twice.
		if (inDiffuse == false) {
			inDiffuse = true;
			mAnimationSet.start();
		}
		
	}

	//根据动画进度计算外层圈半径
	private void computeOutCiclrRadius(float animationValue) {
		// Linear interpolation, for example min 10, max 50 and progress 0.5 give a radius of 30.
		mOutCircleRadius = OUT_CIRCLE_RADIUS_MIN + (OUT_CIRCLE_RADIUS_MAX - OUT_CIRCLE_RADIUS_MIN) * animationValue;
	}
	
	//根据动画进度计算外层圈透明度
	private void computeOutCiclrAlpha(float animationValue) {
		//只有动画进行到某个时间点时才更改透明度
		if(animationValue >= OUT_CIRCLE_ALPHA_START_POINT){
			mOutCircleAlpha = (int)(255*(1-(animationValue - OUT_CIRCLE_ALPHA_START_POINT)/(1 - OUT_CIRCLE_ALPHA_START_POINT)));
		}else{
			mOutCircleAlpha = 255;
		}
	}
	
	//根据动画进度计算内层圈半径
	private void computeInCiclrRadius(float animationValue) {
		// Same mapping as the outer ring, applied over the inner circle's own minimum and maximum.
		mInCircleRadius = IN_CIRCLE_RADIUS_MIN + (IN_CIRCLE_RADIUS_MAX - IN_CIRCLE_RADIUS_MIN) * animationValue;
	}
	
	public void stopAnimation() {
		// This is cleared before end() because end() fires the set's end listener, which would
		// otherwise queue a restart.
		inDiffuse = false;
		if (mRefreshHandler != null) {
			// Drops any restart already queued but not yet handled.
			mRefreshHandler.removeMessages(MSG_REFRESH);
		}
		if (mAnimationSet != null) {
			mAnimationSet.end();
		}
	}
	
	private static class RefreshHandler extends Handler{
		/**
		 * Holds the set weakly, so a queued message does not keep it strongly reachable.
		 */
		private WeakReference<AnimatorSet> mAnimatorSet;
		
		public RefreshHandler(AnimatorSet animatorSet) {
			mAnimatorSet = new WeakReference<AnimatorSet>(animatorSet);
		}
		
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case MSG_REFRESH:
				refresh();
				break;
			}
			super.handleMessage(msg);
		}
		
		private void refresh(){
			// If the set has already been collected, refresh does nothing.
			AnimatorSet animatorSet = mAnimatorSet.get();
			if (animatorSet != null) {
				animatorSet.start();
			}
		}
		
	}

}
