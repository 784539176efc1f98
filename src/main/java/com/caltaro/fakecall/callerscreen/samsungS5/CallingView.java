/*
 * Draws an incoming-call screen on a canvas and turns touches on its accept and reject buttons
 * into answer or cancel calls on the calling screen. Every size and position is a prototype
 * integer multiplied by a screen-width scale. The constructor loads bitmaps and paints and starts
 * a self-reposting frame timer for the sliding arrows and dots. onMeasure and onLayout place the
 * rects and child text views, and dispatchDraw paints all rects before the children. A touch down
 * on a button starts that button's circle growing; up or cancel starts its fade, and an up inside
 * the release zone answers or rejects.
 */
package com.caltaro.fakecall.callerscreen.samsungS5;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Paint.Style;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.caltaro.fakecall.R;
import com.caltaro.fakecall.callerscreen.CallingScreen;

public class CallingView extends RelativeLayout implements
		View.OnTouchListener {
	private int screenWidth;
	private Resources resources;

	private int updateInterval;
	/**
	 * Delay in milliseconds between steps of the show and hide runnables; each step still measures
	 * real elapsed time, so this sets smoothness, not duration.
	 */
	private int actionCircleUpdateInterval;
	/**
	 * Screen width over prototype width, as a float so the division is not truncated; for example
	 * a 1080 px screen against a 720 prototype gives 1.5, and a 40-unit value becomes (int) 60.0 =
	 * 60 px.
	 */
	private float scale;
	/**
	 * Right edge, in pixels, against which incomingCallView is right-aligned in onLayout.
	 */
	private int contentRight;

	private Bitmap photo;
	private Bitmap noContactPhoto;

	private Bitmap phoneIconBitmap;
	private Rect phoneIconRect;

	private Bitmap bottomPanelBitmap;
	private Rect bottomPanelRect;
	private Bitmap acceptBitmap;
	private Rect acceptRect;
	private Bitmap rejectBitmap;
	private Rect rejectRect;

	private Rect photoArea;
	private Rect noContactPhotoRect;
	private Rect photoRect;

	private Bitmap[] greenArrowBitmaps;
	private int[][] greenArrowOrder;
	/**
	 * Index into greenArrowOrder, advanced by the frame timer and wrapped at the row count.
	 */
	private int greenFrame;
	private Rect[] greenArrowRects;

	private Bitmap[] redArrowBitmaps;
	private int[][] redArrowOrder;
	private int redFrame;
	private Rect[] redArrowRects;

	private Paint[] dotPaints;
	private RectF[] dotRects;
	private int[][] dotOrder;
	/**
	 * Index into dotOrder; it wraps every 3 ticks while the arrow frames wrap every 4.
	 */
	private int dotFrame;

	private Paint topLayerPaint;
	private Rect topRect;

	private Paint photoBackgroundPaint;

	/**
	 * Clip applied only while drawing the two action circles, so a grown circle is cut off a fixed
	 * distance below the top of the bottom panel.
	 */
	private Rect clipRect;

	/**
	 * Each circle also owns an arrowPaint, but dispatchDraw uses it for the opposite side's arrows
	 * and button, so holding one button dims the other side.
	 */
	private ActionCircle acceptCircle;
	private ActionCircle cancelCircle;

	private ShowAnimator acceptShowAnimator;
	private HideAnimator acceptHideAnimator;
	private ShowAnimator cancelShowAnimator;
	private HideAnimator cancelHideAnimator;

	/**
	 * 0 for no button, 1 for accept, 2 for reject; set on ACTION_DOWN and read on the following up
	 * or cancel.
	 */
	private byte touchState;
	/**
	 * Stays null until setCallerInfo runs, and a release inside a button's zone calls into it, so
	 * setCallerInfo must come first.
	 */
	private CallingScreen callingScreen;

	private TextView callerNameView;
	private TextView callerPhoneView;
	private TextView incomingCallView;

	public CallingView(Context context, AttributeSet attrs) {
		super(context, attrs);

		// In the layout editor every field stays null, which is why each override below checks
		// isInEditMode and falls back to the RelativeLayout behaviour.
		if (isInEditMode())
			return;

		// The width comes from the calling screen, not from measurement, so all horizontal
		// geometry is fixed here, before any layout pass.
		screenWidth = CallingScreen.getScreenWidth();

		resources = getResources();
		updateInterval = resources
				.getInteger(R.integer.callerdevice_samsungs5_animationupdate_interval);
		actionCircleUpdateInterval = resources
				.getInteger(R.integer.callerdevice_samsungs5_actioncircle_update_interval);
		scale = (float) screenWidth
				/ resources.getInteger(R.integer.prototype_screen_width);
		contentRight = screenWidth
				- (int) (scale * resources
						.getInteger(R.integer.prototype_callerdevice_samsungs5_incomingcallview_marginright));

		// Each cast assumes the resource is a bitmap drawable; any other drawable type throws
		// ClassCastException here.
		noContactPhoto = ((BitmapDrawable) resources
				.getDrawable(R.drawable.callerdevice_samsungs5_nocontact_photo))
				.getBitmap();

		phoneIconBitmap = ((BitmapDrawable) resources
				.getDrawable(R.drawable.callerdevice_samsungs5_phone_icon))
				.getBitmap();

		bottomPanelBitmap = ((BitmapDrawable) resources
				.getDrawable(R.drawable.callerdevice_samsungs5_bottompanel))
				.getBitmap();
		acceptBitmap = ((BitmapDrawable) resources
				.getDrawable(R.drawable.callerdevice_samsungs5_bottompanel_accept))
				.getBitmap();
		rejectBitmap = ((BitmapDrawable) resources
				.getDrawable(R.drawable.callerdevice_samsungs5_bottompanel_reject))
				.getBitmap();

		greenArrowBitmaps = new Bitmap[4];
		greenArrowBitmaps[0] = ((BitmapDrawable) resources
				.getDrawable(R.drawable.callerdevice_samsungs5_arrow_green1))
				.getBitmap();
		greenArrowBitmaps[1] = ((BitmapDrawable) resources
				.getDrawable(R.drawable.callerdevice_samsungs5_arrow_green2))
				.getBitmap();
		greenArrowBitmaps[2] = ((BitmapDrawable) resources
				.getDrawable(R.drawable.callerdevice_samsungs5_arrow_green3))
				.getBitmap();
		greenArrowBitmaps[3] = ((BitmapDrawable) resources
				.getDrawable(R.drawable.callerdevice_samsungs5_arrow_green4))
				.getBitmap();
		// Frame f draws slot i with bitmap greenArrowOrder[f][i]; each row is the previous one
		// rotated right, so bitmap 3 moves from slot 0 in frame 0 to slot 1 in frame 1 and the
		// pattern slides rightwards.
		greenArrowOrder = new int[][] { { 3, 2, 1, 0 }, { 0, 3, 2, 1 },
				{ 1, 0, 3, 2 }, { 2, 1, 0, 3 } };

		redArrowBitmaps = new Bitmap[] {
				((BitmapDrawable) resources
						.getDrawable(R.drawable.callerdevice_samsungs5_arrow_red1))
						.getBitmap(),
				((BitmapDrawable) resources
						.getDrawable(R.drawable.callerdevice_samsungs5_arrow_red2))
						.getBitmap(),
				((BitmapDrawable) resources
						.getDrawable(R.drawable.callerdevice_samsungs5_arrow_red3))
						.getBitmap(),
				((BitmapDrawable) resources
						.getDrawable(R.drawable.callerdevice_samsungs5_arrow_red4))
						.getBitmap() };
		// Rotated the other way: bitmap 1 sits in slot 1 in frame 0 and in slot 0 in frame 1, so
		// the red pattern slides leftwards.
		redArrowOrder = new int[][] { { 0, 1, 2, 3 }, { 1, 2, 3, 0 },
				{ 2, 3, 0, 1 }, { 3, 0, 1, 2 } };

		// Dot left edges start at posx and step by stepx; for example posx 10, stepx 20 and
		// diameter 8 at scale 1.5 give 15, 30 and 12, so the dots span 15 to 27, 45 to 57 and 75
		// to 87. Tops are placeholders until onLayout centres them.
		int x = (int) (scale * resources
				.getInteger(R.integer.prototype_callerdevice_samsungs5_dots_posx));
		int stepX = (int) (scale * resources
				.getInteger(R.integer.prototype_callerdevice_samsungs5_dots_stepx));
		final int diameter = (int) (scale * resources
				.getInteger(R.integer.prototype_callerdevice_samsungs5_dots_diameter));
		final int[] colors = new int[] {
				resources.getColor(R.color.calldevice_samsungs5_dots_0),
				resources.getColor(R.color.calldevice_samsungs5_dots_1),
				resources.getColor(R.color.calldevice_samsungs5_dots_2), };
		dotPaints = new Paint[colors.length];
		dotRects = new RectF[colors.length];
		for (int i = 0; i < dotPaints.length; ++i) {
			dotPaints[i] = new Paint();
			dotPaints[i].setColor(colors[i]);
			dotPaints[i].setStyle(Style.FILL);
			dotRects[i] = new RectF(x, 0, x + diameter, diameter);
			x += stepX;
		}
		// Same rotation scheme with three colors: color 0 paints slot 0 in frame 0, slot 1 in
		// frame 1 and slot 2 in frame 2.
		dotOrder = new int[][] { { 0, 1, 2 }, { 2, 0, 1 }, { 1, 2, 0 } };

		// Runs on the view's message queue and reposts itself after each tick, so the frames
		// advance every updateInterval; postInvalidate then redraws with the new row indices.
		postDelayed(new Runnable() {
			@Override
			public void run() {
				if (++greenFrame >= greenArrowOrder.length)
					greenFrame = 0;
				if (++redFrame >= redArrowOrder.length)
					redFrame = 0;
				if (++dotFrame >= dotOrder.length)
					dotFrame = 0;

				postInvalidate();
				postDelayed(this, updateInterval);
			}
		}, updateInterval);

		topLayerPaint = new Paint();
		topLayerPaint.setColor(resources
				.getColor(R.color.calldevice_samsungs5_toplayer));
		topLayerPaint.setStyle(Style.FILL);
		int h = (int) (scale * resources
				.getInteger(R.integer.prototype_callerdevice_samsungs5_toppanel_height));
		topRect = new Rect(0, 0, screenWidth, h);

		photoBackgroundPaint = new Paint();
		photoBackgroundPaint.setColor(resources
				.getColor(R.color.calldevice_samsungs5_photo_bg));
		photoBackgroundPaint.setStyle(Style.FILL);

		x = (int) (scale * resources
				.getInteger(R.integer.prototype_callerdevice_samsungs5_phoneicon_posx));
		final int w = (int) (scale * resources
				.getInteger(R.integer.prototype_callerdevice_samsungs5_phoneicon_width));
		h = (int) (scale * resources
				.getInteger(R.integer.prototype_callerdevice_samsungs5_phoneicon_height));
		// Only the horizontal extent is final here; onLayout moves top and bottom to centre the
		// icon on the caller phone line.
		phoneIconRect = new Rect(x, 0, x + w, h);

		// These rects are allocated once and filled in onLayout, so layout and drawing reuse them;
		// they are empty until the first layout.
		bottomPanelRect = new Rect();

		photoArea = new Rect();
		noContactPhotoRect = new Rect();

		photoRect = new Rect();

		redArrowRects = new Rect[redArrowBitmaps.length];
		for (int i = 0; i < redArrowRects.length; ++i)
			redArrowRects[i] = new Rect();

		greenArrowRects = new Rect[greenArrowBitmaps.length];
		for (int i = 0; i < greenArrowRects.length; ++i)
			greenArrowRects[i] = new Rect();

		acceptRect = new Rect();
		rejectRect = new Rect();

		clipRect = new Rect();

		// Durations are in milliseconds, because the animators feed advance with differences of
		// System.currentTimeMillis.
		int showDuration = resources
				.getInteger(R.integer.callerdevice_samsungs5_actioncircle_show_duration);
		int hideDuration = resources
				.getInteger(R.integer.callerdevice_samsungs5_actioncircle_hide_duration);
		acceptCircle = new ActionCircle(
				resources.getColor(R.color.calldevice_samsungs5_dot_answer),
				showDuration, hideDuration);
		cancelCircle = new ActionCircle(
				resources.getColor(R.color.calldevice_samsungs5_dot_cancel),
				showDuration, hideDuration);
		// Each circle has its own show and hide runnable; onTouch removes both before posting one,
		// so only one runnable steps a circle at a time.
		acceptShowAnimator = new ShowAnimator(acceptCircle);
		acceptHideAnimator = new HideAnimator(acceptCircle);
		cancelShowAnimator = new ShowAnimator(cancelCircle);
		cancelHideAnimator = new HideAnimator(cancelCircle);

		// The view is its own touch listener, so onTouch receives every event on this layout.
		setOnTouchListener(this);
	}

	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();
		if (isInEditMode())
			return;

		callerNameView = (TextView) findViewById(R.id.callingScreenCallerName);
		callerPhoneView = (TextView) findViewById(R.id.callingScreenCallerPhone);
		incomingCallView = (TextView) findViewById(R.id.callingScreenIncomingCall);

		// Font sizes are given in raw pixels after scaling, so text keeps the same proportion to
		// screen width as the prototype; the three children must exist with these ids.
		callerNameView
				.setTextSize(
						TypedValue.COMPLEX_UNIT_PX,
						(int) (scale * resources
								.getInteger(R.integer.prototype_callerdevice_samsungs5_callername_fontsize)));
		callerPhoneView
				.setTextSize(
						TypedValue.COMPLEX_UNIT_PX,
						(int) (scale * resources
								.getInteger(R.integer.prototype_callerdevice_samsungs5_callerphone_fontsize)));
		incomingCallView
				.setTextSize(
						TypedValue.COMPLEX_UNIT_PX,
						(int) (scale * resources
								.getInteger(R.integer.prototype_callerdevice_samsungs5_incomingcall_fontsize)));
	}

	/**
	 * photoArea is set in onLayout. Before that, its width is 0 and the photo height comes out as
	 * 0 until onLayout sets the same height.
	 */
	public void setCallerInfo(CallingScreen callingScreen, Bitmap bitmap,
			String callerName, String callerPhone) {
		this.callingScreen = callingScreen;
		this.photo = bitmap;
		if (bitmap != null) {
			// Height of the bitmap when stretched to the area width with its aspect ratio kept;
			// for an area 1080 wide and a 400 by 300 bitmap, h is 1080 * 300 / 400 = 810. Only the
			// top moves, so the photo stays anchored to photoRect.bottom. A zero-width bitmap
			// divides by zero.
			int h = photoArea.width() * bitmap.getHeight() / bitmap.getWidth();
			photoRect.top = photoRect.bottom - h;
		}

		callerNameView.setText(callerName);
		callerPhoneView.setText(callerPhone);
		// postInvalidate may be called off the UI thread; it schedules dispatchDraw to show the
		// new photo.
		postInvalidate();
	}

	@Override
	protected void onLayout(boolean changed, int left, int top, int right,
			int bottom) {
		if (isInEditMode()) {
			super.onLayout(changed, left, top, right, bottom);
			return;
		}

		int h = getMeasuredHeight();
		// The bottom panel takes a scaled fixed height from the measured bottom; the photo area
		// fills everything above it.
		final int barTop = h
				- (int) (scale * resources
						.getInteger(R.integer.prototype_callerdevice_samsungs5_bottompanel_height));
		bottomPanelRect.set(0, barTop, screenWidth, h);
		photoArea.set(0, 0, screenWidth, barTop);

		int x = (int) (scale * resources
				.getInteger(R.integer.prototype_callerdevice_samsungs5_bottompanel_accept_posx));
		int y = bottomPanelRect.top
				+ (int) (scale * resources
						.getInteger(R.integer.prototype_callerdevice_samsungs5_bottompanel_accept_posy));
		int size = (int) (scale * resources
				.getInteger(R.integer.prototype_callerdevice_samsungs5_bottompanel_accept_size));
		int movingSize = (int) (scale * resources
				.getInteger(R.integer.prototype_callerdevice_samsungs5_action_circle_size));
		// The circle starts at the button's size and position and animates to movingSize while
		// staying centred on the button, which is why both sizes are passed.
		acceptCircle.setBounds(x, y, size, movingSize);
		// acceptRect is the hit area for ACTION_DOWN and also where the accept button bitmap is
		// drawn.
		acceptRect.set(x, y, x + size, y + size);

		x = (int) (scale * resources
				.getInteger(R.integer.prototype_callerdevice_samsungs5_bottompanel_reject_posx));
		y = bottomPanelRect.top
				+ (int) (scale * resources
						.getInteger(R.integer.prototype_callerdevice_samsungs5_bottompanel_reject_posy));
		size = (int) (scale * resources
				.getInteger(R.integer.prototype_callerdevice_samsungs5_bottompanel_reject_size));
		movingSize = (int) (scale * resources
				.getInteger(R.integer.prototype_callerdevice_samsungs5_action_circle_size));
		cancelCircle.setBounds(x, y, size, movingSize);
		rejectRect.set(x, y, x + size, y + size);

		// The placeholder photo is scaled to screen width and anchored at barTop; if it is taller
		// than the area, its top goes negative and the part above the view is not visible.
		int photoH = noContactPhoto.getHeight() * screenWidth
				/ noContactPhoto.getWidth();
		noContactPhotoRect.set(0, barTop - photoH, screenWidth, barTop);

		// The photo keeps its aspect ratio at the area's width, anchored to the bottom edge, as in
		// setCallerInfo.
		photoRect.set(0, photo == null ? 0 : barTop - screenWidth * photo.getHeight() / photo.getWidth(), screenWidth, barTop);

		// Arrow rows are laid out left to right from posx in fixed steps, with their top offset
		// from barTop so they move with the bottom panel.
		x = (int) (scale * resources
				.getInteger(R.integer.prototype_callerdevice_samsungs5_redarrow_posx));
		final int redArrowStepX = (int) (scale * resources
				.getInteger(R.integer.prototype_callerdevice_samsungs5_redarrow_stepx));
		y = (int) (scale * resources
				.getInteger(R.integer.prototype_callerdevice_samsungs5_redarrow_posy))
				+ barTop;
		final int redArrowW = (int) (scale * resources
				.getInteger(R.integer.prototype_callerdevice_samsungs5_redarrow_width));
		final int redArrowH = (int) (scale * resources
				.getInteger(R.integer.prototype_callerdevice_samsungs5_redarrow_height));
		for (int i = 0; i < redArrowRects.length; ++i) {
			redArrowRects[i].set(x, y, x + redArrowW, y + redArrowH);
			x += redArrowStepX;
		}

		x = (int) (scale * resources
				.getInteger(R.integer.prototype_callerdevice_samsungs5_greenarrow_posx));
		final int greenArrowStepX = (int) (scale * resources
				.getInteger(R.integer.prototype_callerdevice_samsungs5_greenarrow_stepx));
		y = barTop
				+ (int) (scale * resources
						.getInteger(R.integer.prototype_callerdevice_samsungs5_greenarrow_posy));
		final int greenArrowW = (int) (scale * resources
				.getInteger(R.integer.prototype_callerdevice_samsungs5_greenarrow_width));
		final int greenArrowH = (int) (scale * resources
				.getInteger(R.integer.prototype_callerdevice_samsungs5_greenarrow_height));
		for (int i = 0; i < greenArrowRects.length; ++i) {
			greenArrowRects[i].set(x, y, x + greenArrowW, y + greenArrowH);
			x += greenArrowStepX;
		}

		// The caller phone view is placed so its bottom meets the bottom of the top layer, and the
		// name view is then stacked directly above it.
		h = callerPhoneView.getMeasuredHeight();
		x = (int) (scale * resources
				.getInteger(R.integer.prototype_callerdevice_samsungs5_callerphoneview_posx));
		y = topRect.bottom - h;
		callerPhoneView.layout(x, y, x + callerPhoneView.getMeasuredWidth(), y
				+ h);

		x = (int) (scale * resources
				.getInteger(R.integer.prototype_callerdevice_samsungs5_callernameview_posx));
		// titleBottom is the top of the phone view, which is the bottom of the name view; the
		// phone icon below is centred against it too.
		int titleBottom = y;
		y = titleBottom - callerNameView.getMeasuredHeight();
		callerNameView.layout(x, y, x + callerNameView.getMeasuredWidth(), y
				+ callerNameView.getMeasuredHeight());

		y = (int) (scale * resources
				.getInteger(R.integer.prototype_callerdevice_samsungs5_incomingcallview_posy));
		h = incomingCallView.getMeasuredHeight();
		// Right-aligned: the view ends at contentRight, and its left edge is that minus its
		// measured width.
		x = contentRight - incomingCallView.getMeasuredWidth();
		incomingCallView.layout(x, y, contentRight, y + h);

		// Phone icon is centered vertically on the caller phone line
		h = phoneIconRect.height();
		phoneIconRect.top = titleBottom
				+ ((callerPhoneView.getMeasuredHeight() - h) >> 1);
		phoneIconRect.bottom = phoneIconRect.top + h;

		// Dots are centered vertically on the incoming call line
		for (int i = 0; i < dotRects.length; ++i) {
			h = (int) dotRects[i].height();
			// Here y still holds the incoming call view's top, set a few lines earlier.
			int dotTop = ((incomingCallView.getMeasuredHeight() - h) >> 1) + y;
			dotRects[i].top = dotTop;
			dotRects[i].bottom = dotTop + h;
		}

		// Spans from the view's top to a scaled distance below the panel's top, limiting how far
		// down a grown circle can paint.
		clipRect.set(
				0,
				0,
				screenWidth,
				bottomPanelRect.top
						+ (int) (scale * resources
								.getInteger(R.integer.prototype_callerdevice_samsungs5_bottompanel_clip_height)));
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// super measures all children first; the phone and name views are then measured again at
		// exact scaled heights, and those sizes are what onLayout uses.
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		if (isInEditMode())
			return;

		final int phoneViewHeight = (int) (scale * resources
				.getInteger(R.integer.prototype_callerdevice_samsungs5_callerphoneview_height));
		final int nameViewHeight = (int) (scale * resources
				.getInteger(R.integer.prototype_callerdevice_samsungs5_callernameview_height));
		callerPhoneView.measure(widthMeasureSpec,
				MeasureSpec.makeMeasureSpec(phoneViewHeight, MeasureSpec.EXACTLY));
		callerNameView.measure(widthMeasureSpec,
				MeasureSpec.makeMeasureSpec(nameViewHeight, MeasureSpec.EXACTLY));
	}

	@Override
	protected void dispatchDraw(Canvas canvas) {
		// Drawing order sets stacking: background, photo, top layer, dots and icon, panel, arrows,
		// clipped circles, button bitmaps, and finally the child text views.
		if (isInEditMode()) {
			super.dispatchDraw(canvas);
			return;
		}

		canvas.drawRect(photoArea, photoBackgroundPaint);
		if (photo == null)
			canvas.drawBitmap(noContactPhoto, null, noContactPhotoRect, null);
		else
			canvas.drawBitmap(photo, null, photoRect, null);
		canvas.drawRect(topRect, topLayerPaint);

		// Dots
		final int[] dotRow = dotOrder[dotFrame];
		// Slot i keeps its fixed position while its color is taken from the current row, which
		// makes the colors appear to travel.
		for (int i = 0; i < dotRow.length; ++i)
			canvas.drawArc(dotRects[i], 0, 360, false, dotPaints[dotRow[i]]);
		canvas.drawBitmap(phoneIconBitmap, null, phoneIconRect, null);

		canvas.drawBitmap(bottomPanelBitmap, null, bottomPanelRect, null);

		int[] ord = greenArrowOrder[greenFrame];
		// Green arrows take the cancel circle's paint, so they fade while reject is held; the red
		// arrows below fade with the accept circle.
		Paint paint = cancelCircle.arrowPaint;
		for (int i = 0; i < ord.length; ++i) {
			canvas.drawBitmap(greenArrowBitmaps[ord[i]], null,
					greenArrowRects[i], paint);
		}

		ord = redArrowOrder[redFrame];
		paint = acceptCircle.arrowPaint;
		for (int i = 0; i < ord.length; ++i) {
			canvas.drawBitmap(redArrowBitmaps[ord[i]], null, redArrowRects[i],
					paint);
		}

		// save and restore keep the clip to the two ovals; without them the clip would also apply
		// to the buttons and children drawn after.
		canvas.save();
		canvas.clipRect(clipRect);
		if (acceptCircle.active)
			canvas.drawOval(acceptCircle.bounds, acceptCircle.circlePaint);
		if (cancelCircle.active)
			canvas.drawOval(cancelCircle.bounds, cancelCircle.circlePaint);
		canvas.restore();

		// Each button bitmap uses the opposite circle's paint, so it dims together with the arrows
		// on its side.
		canvas.drawBitmap(acceptBitmap, null, acceptRect,
				cancelCircle.arrowPaint);
		canvas.drawBitmap(rejectBitmap, null, rejectRect,
				acceptCircle.arrowPaint);

		super.dispatchDraw(canvas);
	}

	/**
	 * Fades a circle out after release: start sets hide targets, and each run advances by the real
	 * time since the previous step and reposts itself until advance reports completion. Only then
	 * does it clear active, so dispatchDraw stops drawing the oval.
	 */
	private class HideAnimator implements Runnable {
		private long lastTime;
		private ActionCircle circle;

		public HideAnimator(ActionCircle circle) {
			this.circle = circle;
		}

		public void start() {
			lastTime = System.currentTimeMillis();
			circle.startHide();
		}

		@Override
		public void run() {
			long time = System.currentTimeMillis();
			// Using the wall-clock difference keeps the animation length equal to the duration
			// even when steps arrive late.
			int dt = (int) (time - lastTime);
			lastTime = time;
			postInvalidate();

			if (circle.advance(dt))
				circle.active = false;
			else
				postDelayed(this, actionCircleUpdateInterval);
		}
	}

	/**
	 * Grows a circle while its button is held; when the animation finishes the circle stays active
	 * at its end size until a hide starts.
	 */
	private class ShowAnimator implements Runnable {
		private long lastTime;
		private ActionCircle circle;

		public ShowAnimator(ActionCircle circle) {
			this.circle = circle;
		}

		public void start() {
			lastTime = System.currentTimeMillis();
			circle.startShow();
		}

		@Override
		public void run() {
			long time = System.currentTimeMillis();
			int dt = (int) (time - lastTime);
			lastTime = time;

			if (!circle.advance(dt))
				postDelayed(this, actionCircleUpdateInterval);

			postInvalidate();
		}
	}

	/**
	 * Linear animation state for one button's circle: advance interpolates position, size and two
	 * alphas from the from values to the target values over duration, then writes them into bounds
	 * and both paints.
	 */
	private class ActionCircle {
		public final int initialAlpha;
		public final int hiddenAlpha;
		public final int minPaintAlpha;
		public final int maxPaintAlpha;

		public final int showDuration;
		public final int hideDuration;

		public float baseLeft;
		public float baseTop;
		public float baseSize;

		public float endSize;
		public float centerX;
		public float centerY;

		public float left;
		public float top;
		public float size;

		public Paint circlePaint;
		public RectF bounds;

		public int circleAlpha;
		public int paintAlpha;

		public int duration;
		public int elapsed;

		public float fromLeft;
		public float fromTop;
		public float fromSize;
		public int fromCircleAlpha;
		public int fromPaintAlpha;

		public float targetLeft;
		public float targetTop;
		public float targetSize;
		public int targetCircleAlpha;
		public int targetPaintAlpha;

		public Paint arrowPaint;
		public boolean active;

		public ActionCircle(int color, int showDuration, int hideDuration) {
			// The unsigned shift takes the alpha byte of the color without sign extension; a color
			// 0x80RRGGBB gives 128. This alpha is then applied through setAlpha.
			initialAlpha = circleAlpha = fromCircleAlpha = (color & 0xFF000000) >>> 24;
			hiddenAlpha = targetCircleAlpha = 0;

			maxPaintAlpha = paintAlpha = fromPaintAlpha = 0xFF;
			// The arrow paint starts fully opaque and fades down to this resource value while the
			// circle shows.
			minPaintAlpha = targetPaintAlpha = resources
					.getInteger(R.integer.callerdevice_samsungs5_actioncircle_opposite_alpha_min);

			circlePaint = new Paint();
			color |= 0xFF000000;
			circlePaint.setColor(color);
			circlePaint.setStyle(Style.FILL);
			circlePaint.setAlpha(circleAlpha);

			arrowPaint = new Paint();
			arrowPaint.setAlpha(paintAlpha);

			this.showDuration = showDuration;
			this.hideDuration = hideDuration;

			bounds = new RectF();
		}

		public void setBounds(int x, int y, int size, int minSize) {
			this.left = baseLeft = fromLeft = x;
			this.top = baseTop = fromTop = y;
			this.size = baseSize = fromSize = size;

			endSize = targetSize = minSize;
			// The offset to the centred end position is half the size difference; for size 100 and
			// minSize 300 it is (100 - 300) >> 1 = -100, so the end circle spans x - 100 to x +
			// 200, centred on x + 50 like the button.
			size -= minSize;
			size >>= 1;
			centerX = targetLeft = x + size;
			centerY = targetTop = y + size;
			// Subtracting 1 makes bounds cover exactly size pixels.
			bounds.set(left, top, left + this.size - 1, top + this.size - 1);
		}

		public void startShow() {
			elapsed = 0;
			duration = showDuration;

			// from and target circle alphas are equal, so the circle keeps initialAlpha during a
			// show and only grows.
			circleAlpha = targetCircleAlpha = fromCircleAlpha = initialAlpha;
			// Arrow alpha starts from its current value, so a show started during a hide continues
			// the fade smoothly, while geometry restarts from the button's base size.
			fromPaintAlpha = paintAlpha;
			targetPaintAlpha = minPaintAlpha;

			left = fromLeft = baseLeft;
			targetLeft = centerX;

			top = fromTop = baseTop;
			targetTop = centerY;

			size = fromSize = baseSize;
			targetSize = endSize;

			bounds.set(left, top, left + size - 1, top + size - 1);
			circlePaint.setAlpha(circleAlpha);
			arrowPaint.setAlpha(paintAlpha);

			active = true;
		}

		public void startHide() {
			elapsed = 0;
			duration = hideDuration;

			fromCircleAlpha = circleAlpha;
			targetCircleAlpha = hiddenAlpha;

			fromPaintAlpha = paintAlpha;
			targetPaintAlpha = maxPaintAlpha;

			// Geometry is frozen at its current value during a hide, so only the two alphas
			// animate.
			targetLeft = fromLeft = left;
			targetTop = fromTop = top;
			targetSize = fromSize = size;

			bounds.set(left, top, left + size - 1, top + size - 1);
			circlePaint.setAlpha(circleAlpha);
			arrowPaint.setAlpha(paintAlpha);

			active = true;
		}

		public boolean advance(int dt) {
			elapsed += dt;
			boolean finished = false;
			// Once elapsed reaches duration, every value snaps to its target and true is returned;
			// a zero duration finishes on the first call without dividing.
			if (elapsed >= duration) {
				left = targetLeft;
				top = targetTop;
				size = targetSize;

				circleAlpha = targetCircleAlpha;
				paintAlpha = targetPaintAlpha;
				finished = true;
			} else {
				// Linear progress; going from size 100 to 300 over 200 ms, an elapsed time of 50
				// ms gives 0.25 and size 150.
				float progress = ((float) elapsed) / duration;

				left = fromLeft + (targetLeft - fromLeft) * progress;
				top = fromTop + (targetTop - fromTop) * progress;
				size = fromSize + (targetSize - fromSize) * progress;

				// The int cast truncates the alpha change toward zero.
				circleAlpha = fromCircleAlpha
						+ (int) ((targetCircleAlpha - fromCircleAlpha) * progress);
				paintAlpha = fromPaintAlpha
						+ (int) ((targetPaintAlpha - fromPaintAlpha) * progress);
			}
			bounds.set(left, top, left + size - 1, top + size - 1);
			circlePaint.setAlpha(circleAlpha);
			arrowPaint.setAlpha(paintAlpha);

			return finished;
		}
	}

	@Override
	public boolean onTouch(View view, MotionEvent event) {
		int x = (int) event.getX();
		int y = (int) event.getY();
		switch (event.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			// The down position picks the button; a touch outside both rects leaves touchState 0,
			// so the matching release does nothing.
			if (acceptRect.contains(x, y)) {
				touchState = 1;
				// Both runnables are removed before one is posted, so a pending hide step cannot
				// keep driving the circle that is now showing.
				removeCallbacks(acceptShowAnimator);
				removeCallbacks(acceptHideAnimator);
				acceptShowAnimator.start();
				post(acceptShowAnimator);
			} else if (rejectRect.contains(x, y)) {
				touchState = 2;
				removeCallbacks(cancelShowAnimator);
				removeCallbacks(cancelHideAnimator);
				cancelShowAnimator.start();
				post(cancelShowAnimator);
			} else {
				touchState = 0;
			}
			break;
		// A cancelled gesture hides the circle as a release does, but never answers or rejects.
		case MotionEvent.ACTION_CANCEL:
		case MotionEvent.ACTION_UP:
			switch (touchState) {
			case 1:
				removeCallbacks(acceptShowAnimator);
				removeCallbacks(acceptHideAnimator);
				acceptHideAnimator.start();
				post(acceptHideAnimator);

				// For accept the release must lie within the grown circle's vertical span and at
				// or past centerX + endSize - (endSize - baseSize) / 4; with base 100 and end 300
				// that is the rightmost 50 px of the 300 px circle.
				if (event.getActionMasked() == MotionEvent.ACTION_UP
						&& y >= acceptCircle.centerY
						&& y <= acceptCircle.centerY + acceptCircle.endSize
						&& x >= acceptCircle.centerX + acceptCircle.endSize
								- (acceptCircle.endSize - acceptCircle.baseSize)
								* 0.25f) {
					callingScreen.onAnswerCall(null);
				}
				break;
			case 2:
				removeCallbacks(cancelShowAnimator);
				removeCallbacks(cancelHideAnimator);
				cancelHideAnimator.start();
				post(cancelHideAnimator);

				// For reject the x test is mirrored, at or before centerX + (endSize - baseSize) /
				// 4, which is the leftmost quarter of the size difference.
				if (event.getActionMasked() == MotionEvent.ACTION_UP
						&& y >= cancelCircle.centerY
						&& y <= cancelCircle.centerY + cancelCircle.endSize
						&& x <= cancelCircle.centerX
								+ (cancelCircle.endSize - cancelCircle.baseSize)
								* 0.25f) {
					callingScreen.onCancelCall(null);
				}
				break;
			}
			break;
		}
		// Every event is consumed, so the view keeps receiving a gesture after ACTION_DOWN even
		// when the down missed both buttons.
		return true;
	}

}
