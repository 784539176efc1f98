/*
 * Arranges the top panel: two text fields stacked from the bottom, a square photo button centred
 * above them with the contacts button to its right, and an info icon in the top-left corner.
 * Sizes, spacing and fonts are prototype values scaled by screen width over prototype width.
 * onMeasure gives the photo the height left over after padding and fields, and on short panels
 * shrinks padding and spacing so the contacts button fits. onLayout then works upward from the
 * bottom edge using those possibly reduced values.
 */
package com.caltaro.fakecall;

import android.content.Context;
import android.content.res.Resources;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

public class MainViewTopPanelLayout extends RelativeLayout {

	// device-specific properties
	private int screenWidth;
	/**
	 * onMeasure may reduce this and textFieldSpacing, and the reduced values carry into later
	 * passes.
	 */
	private int paddingTopBottom;
	private int textFieldWidth;
	private int textFieldHeight;
	private int textFieldFontSize;
	private int textFieldSpacing;
	private int infoIconSize;
	private int infoIconMargin;
	private int addPhotoFontSize;
	private int contactsFontSize;	
	private int contactsMarginLeft;
	
	// child views cache
	private MainViewAddPhotoView photoButton;
	private TextView contactsButton;
	private ImageView infoIcon;
	
	/**
	 * Index 0 is laid out above index 1, because onLayout fills from the last index upward.
	 */
	private EditText [] editFields;
	
	public MainViewTopPanelLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		
		// skip the body if form is being rendered in a layout editor
		if (isInEditMode()) {
			return;
		}
				
		// initialize device-specific data
			
		Resources resources = context.getResources();
		
		this.screenWidth = MainActivity.getScreenWidth();
		float screenRatio = (float) screenWidth / resources.getInteger(R.integer.prototype_screen_width);
		
		this.paddingTopBottom = (int) (resources.getInteger(R.integer.prototype_toppanel_padding_topbottom) * screenRatio);		
		
		this.textFieldWidth = (int) (resources.getInteger(R.integer.prototype_toppanel_textfield_width) * screenRatio);
		this.textFieldHeight = (int) (resources.getInteger(R.integer.prototype_toppanel_textfield_height) * screenRatio);
		this.textFieldSpacing = (int) (resources.getInteger(R.integer.prototype_toppanel_textfield_spacing) * screenRatio);
		this.textFieldFontSize = (int) (resources.getInteger(R.integer.prototype_toppanel_textfield_fontsize) * screenRatio);
		
		this.infoIconSize = (int) (resources.getInteger(R.integer.prototype_toppanel_icon_info) * screenRatio);
		this.infoIconMargin = (int) (resources.getInteger(R.integer.prototype_toppanel_icon_info_margin) * screenRatio);
		
		this.addPhotoFontSize = (int) (resources.getInteger(R.integer.prototype_toppanel_addphoto_fontsize) * screenRatio);
		this.contactsFontSize = (int) (resources.getInteger(R.integer.prototype_toppanel_contacts_fontsize) * screenRatio);
		this.contactsMarginLeft = (int) (resources.getInteger(R.integer.prototype_toppanel_contacts_marginleft) * screenRatio);
	}
	
	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();
		
		if (isInEditMode()) {
			return;
		}
		
		// initialize child views and adjust their properties and layout parameters
		
		this.editFields = new EditText[] {
				(EditText) this.findViewById(R.id.callerNameEditField),
				(EditText) this.findViewById(R.id.phoneEditField)
		};
		
		for (int n = 0; n < this.editFields.length; ++n) {
			this.editFields[n].setTextSize(TypedValue.COMPLEX_UNIT_PX, this.textFieldFontSize);
		}
		
		this.photoButton = (MainViewAddPhotoView) this.findViewById(R.id.callerPhotoButton);
		this.photoButton.setTextSize(TypedValue.COMPLEX_UNIT_PX, this.addPhotoFontSize);
		// The cast checks the child is a MainViewContactsView, though it is kept as a TextView.
		this.contactsButton = (MainViewContactsView) this.findViewById(R.id.contactsButton);
		this.contactsButton.setTextSize(TypedValue.COMPLEX_UNIT_PX, this.contactsFontSize);
		this.infoIcon = (ImageView) this.findViewById(R.id.iv_info);
		
	}	
	
	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		if (isInEditMode()) {
			super.onLayout(changed, l, t, r, b);
			return;
		}
		
		int layoutBottom = this.getMeasuredHeight() - this.paddingTopBottom;
		int layoutLeft = (this.screenWidth - this.textFieldWidth) >> 1;

		// With measured height 600, padding 20, field height 80 and spacing 10, the phone field
		// spans 500 to 580, the name field 410 to 490, and layoutBottom ends at 400 for the photo.
		for (int n = this.editFields.length - 1; n >= 0; --n) {
			layoutBottom -= this.textFieldHeight;
			this.editFields[n].layout(layoutLeft, layoutBottom, layoutLeft + this.textFieldWidth, layoutBottom + this.textFieldHeight);
			layoutBottom -= this.textFieldSpacing;
		}

		this.infoIcon.layout(this.infoIconMargin, this.infoIconMargin, this.infoIconMargin + this.infoIconSize, this.infoIconMargin + this.infoIconSize);
		
		int photoSide = this.photoButton.getMeasuredHeight();
		// The photo centres on this view's width, while the fields use screenWidth.
		layoutLeft = (this.getWidth() - photoSide) >> 1;
		
		this.photoButton.layout(layoutLeft, layoutBottom - photoSide, layoutLeft + photoSide, layoutBottom);
		
		layoutLeft += photoSide + this.contactsMarginLeft;		
		int actualHeight = this.contactsButton.getMeasuredHeight();
		
		// These two steps centre the contacts button on the photo: a 200 px photo ending at 400
		// and a 60 px button give 400 - 130 + 60 = 330, so it spans 270 to 330, centred like the
		// photo at 300.
		layoutBottom -= (photoSide + actualHeight) >> 1;
		layoutBottom += actualHeight;
		
		int measuredWidth = this.contactsButton.getMeasuredWidth();
		this.contactsButton.layout(layoutLeft, layoutBottom - actualHeight, layoutLeft + measuredWidth, layoutBottom);
	}
	
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// This pass measures every child, including the contacts button whose height is read
		// below; the fields and icon are then remeasured to exact sizes.
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		
		// skip the body if form is being rendered in a layout editor
		if (isInEditMode()) {
			return;
		}
		
		for (int n = 0; n < this.editFields.length; ++n) {
			final int widthSpec = MeasureSpec.makeMeasureSpec(this.textFieldWidth, MeasureSpec.EXACTLY); 		
			final int heightSpec = MeasureSpec.makeMeasureSpec(this.textFieldHeight, MeasureSpec.EXACTLY);
			this.editFields[n].measure(widthSpec, heightSpec);
		}
		
		final int widthSpec = MeasureSpec.makeMeasureSpec(this.infoIconSize, MeasureSpec.EXACTLY); 						
		final int heightSpec = MeasureSpec.makeMeasureSpec(this.infoIconSize, MeasureSpec.EXACTLY);
		this.infoIcon.measure(widthSpec, heightSpec);
		
		int measuredHeight = this.getMeasuredHeight();

		int contactsMeasuredHeight = this.contactsButton.getMeasuredHeight();

		// For example, 600 - 2 * 20 - (80 + 10) * 2 = 380.
		int availableHeight = measuredHeight - (this.paddingTopBottom << 1) - ((this.textFieldHeight + this.textFieldSpacing) * this.editFields.length);
		
		// hack to adjust the layout for small devices
		if (contactsMeasuredHeight > 0) {
			// A 400 px contacts button with 380 available gives shortfall 20, then 20 / 4 + 1 = 6:
			// padding 20 drops to 14 and spacing 10 to 4.
			int shortfall = contactsMeasuredHeight - availableHeight;
			if (shortfall > 0 && (this.textFieldSpacing > 0 || this.paddingTopBottom > 0)) {				
				// The shortfall is spread over the fields plus two paddings, with 1 added to round
				// up. Padding and spacing each shrink by that share, and any excess the padding
				// cannot absorb comes from the spacing as well.
				shortfall = (shortfall / (this.editFields.length + 2)) + 1;
				
				this.paddingTopBottom -= shortfall;
				if (this.paddingTopBottom < 0) {
					shortfall -= this.paddingTopBottom;
					this.paddingTopBottom = 0;
				}
				
				this.textFieldSpacing -= shortfall;
				if (this.textFieldSpacing < 0) {
					this.textFieldSpacing = 0;
				}
			}
		}
		
		// The photo is square at availableHeight as computed before any reduction above; the
		// smaller padding and spacing take effect in onLayout.
		final int photoWidthSpec = MeasureSpec.makeMeasureSpec(availableHeight, MeasureSpec.EXACTLY); 						
		final int photoHeightSpec = MeasureSpec.makeMeasureSpec(availableHeight, MeasureSpec.EXACTLY);
		this.photoButton.measure(photoWidthSpec, photoHeightSpec);
		
		// The width is fixed to screenWidth; the height keeps what the RelativeLayout pass
		// produced.
		this.setMeasuredDimension(this.screenWidth, measuredHeight);
	}
					
}
