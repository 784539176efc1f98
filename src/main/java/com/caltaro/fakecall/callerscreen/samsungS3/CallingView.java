package com.caltaro.fakecall.callerscreen.samsungS3;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.caltaro.fakecall.R;
import com.caltaro.fakecall.callerscreen.CallingScreen;

/**
 * Simulates Samsung S3 calling screen view
 */
public class CallingView extends RelativeLayout implements View.OnTouchListener {

	// Animation frames
	private int waveFrame = 1; // call-button waves animation
	private int greenFrame; // arrows animation
	private int redFrame; // arrows animation

	// Dimensions, colors
	private int screenWidth;
	private int rightEdge;
	private int strokeWidth;
	private Paint topLayerPaint;
	private Rect topPanelRect;
	private Paint photoBgPaint;

	// Size multiplier
	private float scale;

	// Resources
	private Resources resources;
	private BitmapDrawable noPhotoDrawable;
	private Bitmap bottomPanel;
	private Bitmap bottomPanelAccept;
	private Bitmap bottomPanelReject;
	private Bitmap[] phoneWaves;
	private Bitmap[] greenArrows;
	private int[][] greenOrder;
	private Bitmap[] redArrows;
	private int[][] redOrder;

	// Caller device
	private CallingScreen screen;

	// Contact photo
	private Bitmap photo;

	// Subviews
	private TextView callerNameView;
	private TextView callerPhoneView;
	private TextView incomingCallView;

	// Bitmap draw rects
	private Rect bottomPanelRect;
	private Rect photoAreaRect;
	private Rect noPhotoRect;
	private Rect photoRect;
	private Rect bottomPanelDrawRect;
	private Rect wavesRect;
	private Rect[] redArrowRects;
	private Rect[] greenArrowRects;
	private Rect acceptRect;
	private Rect rejectRect;

	// Touch handling
	private ActionCircle acceptCircle;
	private ActionCircle rejectCircle;
	private ShowRunner acceptShowRunner;
	private HideRunner acceptHideRunner;
	private ShowRunner rejectShowRunner;
	private HideRunner rejectHideRunner;
	private byte touchState;
	private int animInterval;
	private int circleInterval;

	public CallingView(Context context, AttributeSet attrs) {
		super(context, attrs);

		// Skip if in editor mode
		if (isInEditMode()) return;

		// Get screen width in pixels
		screenWidth = CallingScreen.getScreenWidth();

		// Get resources
		resources = getResources();

		// Get animation interval
		animInterval = resources.getInteger(R.integer.callerdevice_samsungs5_animationupdate_interval);
		circleInterval = resources.getInteger(R.integer.callerdevice_samsungs5_actioncircle_update_interval);

		// Compute scale
		scale = (float)screenWidth / (float)resources.getInteger(R.integer.prototype_screen_width);

		// Right edge that the incoming-call label is aligned to
		rightEdge =
				screenWidth -
				(int)(scale * resources.getInteger(R.integer.prototype_callerdevice_samsungs3_incomingcallview_marginright));
		strokeWidth =
				(int)(scale * resources.getInteger(R.integer.prototype_callerdevice_samsungs3_answer_reject_circle_stroke_size));

		// Cache no-photo tiled shader
		int w = (int) (scale * resources.getInteger(R.integer.prototype_callerdevice_samsungs3_calling_nophoto_w));
		int h = (int) (scale * resources.getInteger(R.integer.prototype_callerdevice_samsungs3_calling_nophoto_h));
		Bitmap bm = ((BitmapDrawable) resources.getDrawable(R.drawable.callerdevice_samsungs3_no_photo_bck)).getBitmap();
		// createScaledBitmap throws if w or h scales down to 0. noPhotoDrawable then stays null,
		// and onLayout and dispatchDraw both check for that.
		try {
			bm = Bitmap.createScaledBitmap(bm, w, h, false);
			noPhotoDrawable = new BitmapDrawable(getResources(), bm);
			noPhotoDrawable.setTileModeXY(Shader.TileMode.REPEAT, Shader.TileMode.REPEAT);
		} catch (RuntimeException ex) {
			// Scaling failed, no tiled background
		}

		// Bottom panel bitmaps
		bottomPanel = ((BitmapDrawable) resources.getDrawable(R.drawable.callerdevice_samsungs3_bottompanel)).getBitmap();
		bottomPanelAccept = ((BitmapDrawable) resources.getDrawable(R.drawable.callerdevice_samsungs3_bottompanel_accept)).getBitmap();
		bottomPanelReject = ((BitmapDrawable) resources.getDrawable(R.drawable.callerdevice_samsungs3_bottompanel_reject)).getBitmap();

		// Cache phone waves
		phoneWaves =
		new Bitmap[] {
			((BitmapDrawable) resources.getDrawable(R.drawable.callerdevice_samsungs3_calling_phone)).getBitmap(),
			((BitmapDrawable) resources.getDrawable(R.drawable.callerdevice_samsungs3_calling_phone_wave1)).getBitmap(),
			((BitmapDrawable) resources.getDrawable(R.drawable.callerdevice_samsungs3_calling_phone_wave2)).getBitmap(),
			((BitmapDrawable) resources.getDrawable(R.drawable.callerdevice_samsungs3_calling_phone_wave3)).getBitmap(),
			((BitmapDrawable) resources.getDrawable(R.drawable.callerdevice_samsungs3_calling_phone_wave4)).getBitmap()
		};

		// Cache green arrows
		greenArrows =
		new Bitmap[] {
			((BitmapDrawable) resources.getDrawable(R.drawable.callerdevice_samsungs3_arrow_green1)).getBitmap(),
			((BitmapDrawable) resources.getDrawable(R.drawable.callerdevice_samsungs3_arrow_green2)).getBitmap(),
			((BitmapDrawable) resources.getDrawable(R.drawable.callerdevice_samsungs3_arrow_green3)).getBitmap(),
			((BitmapDrawable) resources.getDrawable(R.drawable.callerdevice_samsungs3_arrow_green4)).getBitmap()
		};
		// Row k is used when greenFrame is k. Column i gives the bitmap index drawn into
		// greenArrowRects[i], so each step shifts the pattern one slot to the right. redOrder
		// shifts it the other way.
		greenOrder =
		new int[][] {
			{3,2,1,0},
			{0,3,2,1},
			{1,0,3,2},
			{2,1,0,3}
		};

		// Cache red arrows
		redArrows =
			new Bitmap[] {
				((BitmapDrawable) resources.getDrawable(R.drawable.callerdevice_samsungs3_arrow_red1)).getBitmap(),
				((BitmapDrawable) resources.getDrawable(R.drawable.callerdevice_samsungs3_arrow_red2)).getBitmap(),
				((BitmapDrawable) resources.getDrawable(R.drawable.callerdevice_samsungs3_arrow_red3)).getBitmap(),
				((BitmapDrawable) resources.getDrawable(R.drawable.callerdevice_samsungs3_arrow_red4)).getBitmap()
			};
		redOrder =
		new int[][] {
			{0,1,2,3},
			{1,2,3,0},
			{2,3,0,1},
			{3,0,1,2}
		};

		// Start invalidate loop
		postDelayed(new Runnable() {
			@Override
			public void run() {

				// Update animation frames
				if (++ greenFrame >= greenOrder.length) greenFrame = 0;
				if (++ redFrame >= redOrder.length) redFrame = 0;
				if (++ waveFrame >= phoneWaves.length) waveFrame = 0;

				// Post invalidate
				postInvalidate();

				// Sleep and repeat
				postDelayed(this, animInterval);
			}
		}, animInterval);

		// Initialize paints
		topLayerPaint = new Paint();
		topLayerPaint.setColor(resources.getColor(R.color.calldevice_samsungs3_toplayer));
		topLayerPaint.setStyle(Paint.Style.FILL);

		// Initialize top panel rect
		int topPanelHeight =
			(int)(scale * resources.getInteger(R.integer.prototype_callerdevice_samsungs3_toppanel_height));
		topPanelRect = new Rect(0, 0, screenWidth, topPanelHeight);

		// Setup paints
		photoBgPaint = new Paint();
		photoBgPaint.setColor(resources.getColor(R.color.calldevice_samsungs5_photo_bg));
		photoBgPaint.setStyle(Paint.Style.FILL);

		// Initialize draw rects
		bottomPanelRect = new Rect();
		photoAreaRect = new Rect();
		noPhotoRect = new Rect();
		photoRect = new Rect();
		bottomPanelDrawRect = new Rect();
		wavesRect = new Rect();
		redArrowRects = new Rect[redArrows.length];
		for (int i = 0; i < redArrowRects.length; ++ i) {
			redArrowRects[i] = new Rect();
		}
		greenArrowRects = new Rect[greenArrows.length];
		for (int i = 0; i < greenArrowRects.length; ++ i) {
			greenArrowRects[i] = new Rect();
		}
		acceptRect = new Rect();
		rejectRect = new Rect();

		// Create action circles
		int homeShowDuration = resources.getInteger(R.integer.callerdevice_samsungs5_actioncircle_show_duration);
		int homeHideDuration = resources.getInteger(R.integer.callerdevice_samsungs5_actioncircle_hide_duration);
		acceptCircle = new ActionCircle(
			resources.getColor(R.color.calldevice_samsungs5_dot_answer),
			homeShowDuration,
			homeHideDuration
		);
		rejectCircle = new ActionCircle(
			resources.getColor(R.color.calldevice_samsungs5_dot_cancel),
			homeShowDuration,
			homeHideDuration
		);

		// Create show/hide runners
		acceptShowRunner = new ShowRunner(acceptCircle);
		acceptHideRunner = new HideRunner(acceptCircle);
		rejectShowRunner = new ShowRunner(rejectCircle);
		rejectHideRunner = new HideRunner(rejectCircle);

		// Set touch listener
		setOnTouchListener(this);
	}

	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();

		// Skip if in editor mode
		if (isInEditMode()) return;

		// Get views
		callerNameView =
			(TextView) findViewById(R.id.callingScreenCallerName);
		callerPhoneView =
			(TextView) findViewById(R.id.callingScreenCallerPhone);
		incomingCallView =
			(TextView) findViewById(R.id.callingScreenIncomingCall);

		// Set text sizes
		callerNameView.setTextSize(
			TypedValue.COMPLEX_UNIT_PX,
			(int)(scale * resources.getInteger(R.integer.prototype_callerdevice_samsungs3_callername_fontsize))
		);
		callerPhoneView.setTextSize(
			TypedValue.COMPLEX_UNIT_PX,
			(int)(scale * resources.getInteger(R.integer.prototype_callerdevice_samsungs3_callerphone_fontsize))
		);
		incomingCallView.setTextSize(
			TypedValue.COMPLEX_UNIT_PX,
			(int)(scale * resources.getInteger(R.integer.prototype_callerdevice_samsungs3_incomingcall_fontsize))
		);
	}

	/**
	 * Sets the caller info
	 */
	public void setCallerInfo(CallingScreen screen, Bitmap contactPhoto, String name, String phone) {

		// Save caller device
		this.screen = screen;

		// Set attributes
		photo = contactPhoto;
		if (contactPhoto != null) {
			// The photo is scaled to the photo-area width, keeping its aspect ratio, and anchored
			// to photoRect.bottom. Before onLayout has set photoAreaRect and photoRect the width
			// is 0; onLayout then sets the same height.
			int h = photoAreaRect.width() * contactPhoto.getHeight() / contactPhoto.getWidth();
			photoRect.top = photoRect.bottom - h;
		}
		callerNameView.setText(name);
		callerPhoneView.setText(phone);

		// Invalidate
		postInvalidate();
	}

	@Override
	protected void onLayout(boolean isChanged, int l, int t, int r, int b) {

		// Skip if in editor mode
		if (isInEditMode()) {
			super.onLayout(isChanged, l, t, r, b);
			return;
		}

		// Get dimensions
		int h = getMeasuredHeight();
		int bottomPanelTop = h - (int) (scale * resources.getInteger(R.integer.prototype_callerdevice_samsungs3_bottompanel_height));

		// Update rect size
		bottomPanelRect.set(0, bottomPanelTop, screenWidth, h);

		// Update photo area rect
		photoAreaRect.set(0, 0, screenWidth, bottomPanelTop);

		// Update bottom panel draw rect
		int d = (int) ((float) bottomPanel.getHeight() / (float) bottomPanel.getWidth() * screenWidth);
		bottomPanelDrawRect.set(0, h - d, screenWidth, h);

		// Update waves rect
		int rx = (int) (scale * resources.getInteger(R.integer.prototype_callerdevice_samsungs3_calling_phone_waves_x));
		int ry = (int) (scale * resources.getInteger(R.integer.prototype_callerdevice_samsungs3_calling_phone_waves_y));
		int rw = (int) (scale * resources.getInteger(R.integer.prototype_callerdevice_samsungs3_calling_phone_waves_width));
		int rh = (int) (scale * resources.getInteger(R.integer.prototype_callerdevice_samsungs3_calling_phone_waves_height));
		wavesRect.set(rx, ry, rx + rw, ry + rh);

		// Update ActionCircle parameters
		int ax = (int)(scale * resources.getInteger(R.integer.prototype_callerdevice_samsungs5_bottompanel_accept_posx));
		int ay = bottomPanelRect.top + (int)(scale * resources.getInteger(R.integer.prototype_callerdevice_samsungs5_bottompanel_accept_posy));
		int as = (int)(scale * resources.getInteger(R.integer.prototype_callerdevice_samsungs5_bottompanel_accept_size));
		int ah = (int)(scale * resources.getInteger(R.integer.prototype_callerdevice_samsungs5_action_circle_size));
		acceptCircle.setBounds(ax, ay, as, ah);
		acceptRect.set(ax, ay, ax + as, ay + as);
		int rctx = (int)(scale * resources.getInteger(R.integer.prototype_callerdevice_samsungs5_bottompanel_reject_posx));
		int rcty = bottomPanelRect.top + (int)(scale * resources.getInteger(R.integer.prototype_callerdevice_samsungs5_bottompanel_reject_posy));
		int rcts = (int)(scale * resources.getInteger(R.integer.prototype_callerdevice_samsungs5_bottompanel_reject_size));
		int rcth = (int)(scale * resources.getInteger(R.integer.prototype_callerdevice_samsungs5_action_circle_size));
		rejectCircle.setBounds(rctx, rcty, rcts, rcth);
		rejectRect.set(rctx, rcty, rctx + rcts, rcty + rcts);

		// Update no-photo drawable
		noPhotoRect.set(0, 0, screenWidth, bottomPanelTop);
		if (noPhotoDrawable != null) noPhotoDrawable.setBounds(noPhotoRect);

		// Update photo rect, keeping the photo's aspect ratio as setCallerInfo does
		photoRect.set(0, photo == null ? 0 : bottomPanelTop - screenWidth * photo.getHeight() / photo.getWidth(), screenWidth, bottomPanelTop);

		// Update arrows rects
		rx = (int)(scale * resources.getInteger(R.integer.prototype_callerdevice_samsungs5_redarrow_posx));
		int dx = (int)(scale * resources.getInteger(R.integer.prototype_callerdevice_samsungs5_redarrow_stepx));
		int y = (int)(scale * resources.getInteger(R.integer.prototype_callerdevice_samsungs5_redarrow_posy)) + bottomPanelTop;
		int w = (int)(scale * resources.getInteger(R.integer.prototype_callerdevice_samsungs5_redarrow_width));
		int dh = (int)(scale * resources.getInteger(R.integer.prototype_callerdevice_samsungs5_redarrow_height));
		for (int i = 0; i < redArrowRects.length; ++ i) {
			redArrowRects[i].set(rx, y, rx + w, y + dh);
			rx += dx;
		}
		rx = (int)(scale * resources.getInteger(R.integer.prototype_callerdevice_samsungs5_greenarrow_posx));
		dx = (int)(scale * resources.getInteger(R.integer.prototype_callerdevice_samsungs5_greenarrow_stepx));
		y = bottomPanelTop + (int)(scale * resources.getInteger(R.integer.prototype_callerdevice_samsungs5_greenarrow_posy));
		w = (int)(scale * resources.getInteger(R.integer.prototype_callerdevice_samsungs5_greenarrow_width));
		dh = (int)(scale * resources.getInteger(R.integer.prototype_callerdevice_samsungs5_greenarrow_height));
		for (int i = 0; i < greenArrowRects.length; ++ i) {
			greenArrowRects[i].set(rx, y, rx + w, y + dh);
			rx += dx;
		}

		// Compute subviews vertical offsets

		int y1 = callerPhoneView.getMeasuredHeight();
		int y2 = callerNameView.getMeasuredHeight();
		// The name and phone rows are stacked and centered vertically in the top panel. With a
		// panel height of 200, y1 40 and y2 60, yc is 50.
		int yc = (topPanelRect.bottom - y1 - y2) / 2;

		// Position name and phone views
		int lx = (int)(scale * resources.getInteger(R.integer.prototype_callerdevice_samsungs3_callernameview_posx));
		callerNameView.layout(lx, yc, lx + callerNameView.getMeasuredWidth(), yc + y2);
		lx = (int)(scale * resources.getInteger(R.integer.prototype_callerdevice_samsungs3_callerphoneview_posx));
		callerPhoneView.layout(lx, yc + y2, lx + callerPhoneView.getMeasuredWidth(), yc + y2 + y1);

		// Position incoming call view
		int ly = (int)(scale * resources.getInteger(R.integer.prototype_callerdevice_samsungs3_incomingcallview_posy));
		y1 = incomingCallView.getMeasuredHeight();
		// The incoming-call label is right-aligned against rightEdge, which is the screen width
		// minus the scaled right margin.
		incomingCallView.layout(rightEdge - incomingCallView.getMeasuredWidth(), ly, rightEdge, ly + y1);
	}

	@Override
	protected void onMeasure(int wSpec, int hSpec) {
		super.onMeasure(wSpec, hSpec);

		// Skip if in editor mode
		if (isInEditMode()) return;

		// Measure name and phone views
		int h =
			(int)(scale * resources.getInteger(R.integer.prototype_callerdevice_samsungs3_callerphoneview_height));
		// Heights are fixed by scaled prototype values, and the width comes from the parent spec.
		// onLayout reads these measured sizes.
		callerPhoneView.measure(
			wSpec,
			MeasureSpec.makeMeasureSpec(h, MeasureSpec.EXACTLY)
		);
		h =
			(int)(scale * resources.getInteger(R.integer.prototype_callerdevice_samsungs3_callernameview_height));
		callerNameView.measure(
			wSpec,
			MeasureSpec.makeMeasureSpec(h, MeasureSpec.EXACTLY)
		);
	}

	@Override
	protected void dispatchDraw(Canvas gr) {

		// Skip if in editor mode
		if (isInEditMode()) {
			super.dispatchDraw(gr);
			return;
		}

		// Draw photo area bckg
		gr.drawRect(photoAreaRect, photoBgPaint);

		// Draw photo if present
		if (photo == null) {

			// Draw no-photo repeating background
			if (noPhotoDrawable != null) noPhotoDrawable.draw(gr);

		} else {

			// Draw scaled photo
			gr.drawBitmap(photo, null, photoRect, null);
		}

		// Draw waves if there's no photo
		if (photo == null) {
			gr.drawBitmap(phoneWaves[0], null, wavesRect, null);
			// Waves build up cumulatively. With waveFrame 3, the base phone and wave1..wave3 are
			// all drawn. With waveFrame 0, only the phone is drawn.
			if (waveFrame > 0)
				for (int i = 1; i <= waveFrame; ++ i) {
					gr.drawBitmap(phoneWaves[i], null, wavesRect, null);
				}
		}

		// Draw top layer
		gr.drawRect(topPanelRect, topLayerPaint);

		// Draw green arrows
		int[] order = greenOrder[greenFrame];
		// The green arrows take their alpha from the reject circle's fill paint. While reject is
		// pressed, that fill fades toward minFillAlpha, so the opposite side dims.
		Paint p = rejectCircle.fillPaint; // hack
		for (int i = 0; i < order.length; ++i) {
			gr.drawBitmap(greenArrows[order[i]], null, greenArrowRects[i], p);
		}

		// Draw red arrows
		order = redOrder[redFrame];
		// In the same way, the red arrows take their alpha from the accept circle's fill paint.
		p = acceptCircle.fillPaint; // hack
		for (int i = 0; i < order.length; ++i) {
			gr.drawBitmap(redArrows[order[i]], null, redArrowRects[i], p);
		}

		// Draw action circles
		if (acceptCircle.visible) {
			gr.drawOval(acceptCircle.bounds, acceptCircle.strokePaint);
		}
		if (rejectCircle.visible) {
			gr.drawOval(rejectCircle.bounds, rejectCircle.strokePaint);
		}

		// Draw bottom panel
		gr.drawBitmap(bottomPanel, null, bottomPanelDrawRect, null);

		// Draw bottom-panel Accept/Reject
		gr.drawBitmap(bottomPanelAccept, null, acceptRect, rejectCircle.fillPaint);
		gr.drawBitmap(bottomPanelReject, null, rejectRect, acceptCircle.fillPaint);

		super.dispatchDraw(gr);
	}

	@Override
	public boolean onTouch(View v, MotionEvent mev) {

		// Get event coords
		int x = (int)mev.getX();
		int y = (int)mev.getY();

		// Handle touch
		switch (mev.getActionMasked()) {

		// Touch down
		case MotionEvent.ACTION_DOWN:
			// touchState records which button the touch started on: 1 accept, 2 reject, 0 neither.
			// Only ACTION_UP acts on it.
			if (acceptRect.contains(x, y)) {
				touchState = 1;
				// Pending runners for this circle are removed first, so only one animation ever
				// advances it at a time.
				removeCallbacks(acceptShowRunner);
				removeCallbacks(acceptHideRunner);
				acceptShowRunner.start();
				post(acceptShowRunner);
			} else if (rejectRect.contains(x, y)) {
				touchState = 2;
				removeCallbacks(rejectShowRunner);
				removeCallbacks(rejectHideRunner);
				rejectShowRunner.start();
				post(rejectShowRunner);
			} else {
				touchState = 0;
			}
			break;

		// Touch up; a cancelled gesture hides the circle too, but never answers or rejects
		case MotionEvent.ACTION_CANCEL:
		case MotionEvent.ACTION_UP:
			switch (touchState) {
			case 1:
				removeCallbacks(acceptShowRunner);
				removeCallbacks(acceptHideRunner);
				acceptHideRunner.start();
				post(acceptHideRunner);
				// The call is answered only if the touch is released below the hit circle's top
				// and within its height, and to the right of a threshold near the circle's right
				// side.
				if (mev.getActionMasked() == MotionEvent.ACTION_UP &&
					y >= acceptCircle.centerY &&
					y <= acceptCircle.centerY + acceptCircle.homeHitSize &&
					x >= acceptCircle.centerX + acceptCircle.homeHitSize - (acceptCircle.homeHitSize - acceptCircle.homeSize) * 0.25f) {
					// screen is set by setCallerInfo. A release that lands in the zone before that
					// call would dereference null.
					screen.onAnswerCall(null);
				}
				break;
			case 2:
				removeCallbacks(rejectShowRunner);
				removeCallbacks(rejectHideRunner);
				rejectHideRunner.start();
				post(rejectHideRunner);
				// The call is cancelled only if the touch is released within the hit circle's
				// vertical span and left of a threshold near its left side.
				if (mev.getActionMasked() == MotionEvent.ACTION_UP &&
					y >= rejectCircle.centerY &&
					y <= rejectCircle.centerY + rejectCircle.homeHitSize &&
					x <= rejectCircle.centerX + (rejectCircle.homeHitSize - rejectCircle.homeSize) * 0.25f) {
					screen.onCancelCall(null);
				}
				break;
			}
			break;
		}
		// Consuming every event keeps ACTION_UP coming to this listener after ACTION_DOWN.
		return true;
	}

	/**
	 * Represents action circle
	 */
	private class ActionCircle {

		// Attributes
		public int elapsed; // elapsed time
		public int activeDuration; // current animation duration
		public final int showDuration; // show animation duration
		public final int hideDuration; // hide animation duration

		// Bounds
		public float homeHitSize; // hit-size in pixels
		public float targetSize; // target size in pixels
		public float homeLeft; // origin x, pixels
		public float homeTop; // origin y, pixels
		public float homeSize;
		public float centerX; // centered hit-circle origin x, pixels
		public float centerY; // centered hit-circle origin y, pixels
		public float startLeft; // start origin x, pixels
		public float startTop; // start origin y, pixels
		public float startSize;
		public float targetLeft; // target origin x, pixels
		public float targetTop; // target origin y, pixels
		public float left; // current origin x, pixels
		public float top; // current origin y, pixels
		public float size; // current size, pixels
		public RectF bounds; // bounds

		// Paints
		public Paint strokePaint;
		public Paint fillPaint;
		public int alpha; // current stroke alpha
		public int startAlpha; // start stroke alpha
		public final int shownAlpha; // solid stroke alpha
		public int targetAlpha; // target stroke alpha
		public final int hiddenAlpha; // hidden stroke alpha
		public int fillAlpha; // current fill alpha
		public int startFillAlpha; // start fill alpha
		public final int fullFillAlpha; // solid fill alpha
		public final int minFillAlpha; // min fill alpha
		public int targetFillAlpha; // target fill alpha

		// Visibility
		public boolean visible;

		// Constructor
		public ActionCircle(int color, int showDuration, int hideDuration) {

			// Initialize attributes
			this.shownAlpha =
				((color & 0xFF000000) >>> 24);
			this.startAlpha =
			this.alpha =
			shownAlpha;
			this.targetAlpha = 0;
			this.hiddenAlpha = 0;

			// Setup fill alpha
			fillAlpha = startFillAlpha = fullFillAlpha = 0xFF;
			minFillAlpha = targetFillAlpha = resources.getInteger(R.integer.callerdevice_samsungs5_actioncircle_opposite_alpha_min);

			// Setup paints
			strokePaint = new Paint();
			// The stroke color is forced opaque, so only setAlpha controls its transparency during
			// animation.
			strokePaint.setColor(color | 0xFF000000);
			strokePaint.setStyle(Paint.Style.STROKE);
			strokePaint.setAlpha(alpha);
			strokePaint.setStrokeWidth(strokeWidth);
			fillPaint = new Paint();
			fillPaint.setAlpha(fillAlpha);

			// Save animation time values
			this.showDuration = showDuration;
			this.hideDuration = hideDuration;

			// Initialize bounds
			bounds = new RectF();
		}

		/**
		 * General init
		 */
		public void setBounds(int x, int y, int size, int hitSize) {

			// Save home bounds
			homeLeft = left = startLeft = x;
			homeTop = top = startTop = y;
			homeSize = this.size = startSize = size;
			targetSize = homeHitSize = hitSize;

			// Compute centered hit-circle origin and target bounds
			int dx = (size - hitSize) >> 1;
			targetLeft = centerX = x + dx;
			targetTop = centerY = y + dx;

			// Init rect
			bounds.set(
				this.left,
				this.top,
				this.left + this.size - 1,
				this.top + this.size - 1
			);
		}

		/**
		 * Start show animation
		 */
		public void startShow() {

			// Reset elapsed time
			elapsed = 0;
			activeDuration = showDuration;

			// Maximize alpha
			startAlpha =
			alpha =
			targetAlpha =
			shownAlpha;

			// Set fill alpha expanding start and target
			startFillAlpha = fillAlpha;
			targetFillAlpha = minFillAlpha;

			// Update target bounds
			startLeft =
			left = homeLeft;
			targetLeft = centerX;
			startTop =
			top = homeTop;
			targetTop = centerY;
			startSize =
			size =
			homeSize;
			targetSize = homeHitSize;

			// Update bounds
			bounds.set(
				left,
				top,
				left + size - 1,
				top + size - 1
			);

			// Update paint
			strokePaint.setAlpha(alpha);
			fillPaint.setAlpha(fillAlpha);

			// Set visibility on
			visible = true;
		}

		/**
		 * Start hide animation
		 */
		public void startHide() {

			// Reset elapsed time
			elapsed = 0;
			activeDuration = hideDuration;

			// Invalidate current animation values
			startAlpha =
			alpha;
			targetAlpha =
			hiddenAlpha;
			startFillAlpha =
			fillAlpha;
			targetFillAlpha = fullFillAlpha;
			targetLeft =
			startLeft =
			left;
			targetTop =
			startTop =
			top;
			targetSize =
			startSize =
			size;

			// Update bounds
			bounds.set(
				left,
				top,
				left + size - 1,
				top + size - 1
			);

			// Update paint
			strokePaint.setAlpha(alpha);
			fillPaint.setAlpha(fillAlpha);

			// Set visibility on
			visible = true;
		}

		/**
		 * Advances animation, returns true on stop
		 */
		public boolean advance(int dt) {

			boolean stop;

			// Advance elapsed
			elapsed += dt;

			// If the animation just ended
			if (elapsed >= activeDuration) {

				// Update position
				left = targetLeft;
				top = targetTop;
				size = targetSize;
				alpha = targetAlpha;
				fillAlpha = targetFillAlpha;
				stop = true;

			} else {

				// Compute progress
				float prg = (float)elapsed / activeDuration;

				// Update rect
				left =
					startLeft + (targetLeft - startLeft) * prg;
				top =
					startTop + (targetTop - startTop) * prg;
				size =
					startSize + (targetSize - startSize) * prg;
				alpha =
					startAlpha + (int)((targetAlpha - startAlpha) * prg);
				fillAlpha =
					startFillAlpha + (int)((targetFillAlpha - startFillAlpha) * prg);
				stop = false;
			}

			// Update rect
			bounds.set(
				left,
				top,
				left + size - 1,
				top + size - 1
			);

			// Update paint
			strokePaint.setAlpha(alpha);
			fillPaint.setAlpha(fillAlpha);

			// Stop animation if we need to
			return stop;
		}
	}

	/**
	 * Runnable for show animation
	 */
	private class ShowRunner implements Runnable {

		// Attributes
		private ActionCircle circle;
		private long lastTime;

		// Constructor

		/**
		 * Constructs show runner for the specified circle
		 */
		public ShowRunner(ActionCircle circle) {
			this.circle = circle;
		}

		/**
		 * Starts show animation
		 */
		public void start() {

			// Compute updateTime
			lastTime = System.currentTimeMillis();

			// Begin show animation
			circle.startShow();
		}

		@Override
		public void run() {

			// Compute delta time
			long now = System.currentTimeMillis();
			// The elapsed wall-clock ms since the previous frame keeps the animation duration
			// independent of how late posts run.
			int dt = (int) (now - lastTime);
			lastTime = now;

			// Apply delta time, check if animation just finished
			if (!circle.advance(dt)) {
				// The runner re-posts itself until advance reports the end. After the show ends,
				// the circle stays visible at hit size.
				postDelayed(this, circleInterval);
			}

			// Invalidate
			postInvalidate();
		}
	}

	/**
	 * Runnable for hide animation
	 */
	private class HideRunner implements Runnable {

		// Attributes
		private ActionCircle circle;
		private long lastTime;

		// Constructor

		/**
		 * Constructs hide runner for the specified circle
		 */
		public HideRunner(ActionCircle circle) {
			this.circle = circle;
		}

		/**
		 * Starts hide animation
		 */
		public void start() {

			// Compute updateTime
			lastTime = System.currentTimeMillis();

			// Begin hide animation
			circle.startHide();
		}

		@Override
		public void run() {

			// Compute delta time
			long now = System.currentTimeMillis();
			int dt = (int) (now - lastTime);
			lastTime = now;

			// Invalidate
			postInvalidate();

			// Apply delta time, check if animation just finished
			if (circle.advance(dt)) {
				// The circle is hidden only once the hide animation has fully finished.
				circle.visible = false;
			} else {
				postDelayed(this, circleInterval);
			}
		}
	}
}
