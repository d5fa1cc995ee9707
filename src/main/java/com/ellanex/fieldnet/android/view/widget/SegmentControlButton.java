package com.ellanex.fieldnet.android.view.widget;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.widget.LinearLayout;
import android.widget.RadioButton;

import com.ellanex.fieldnet.android.view.Theme;

/**
 * Radio button drawn as one segment of a segmented control, with a gradient
 * background and centered text.
 */
@SuppressLint("DrawAllocation")
public class SegmentControlButton
		extends RadioButton {

	// ---------------------------------------------------------------------------------------------
	// Static Variables
	// ---------------------------------------------------------------------------------------------

	private static final float TEXT_SIZE = 20f;


	// ---------------------------------------------------------------------------------------------
	// Constructors
	// ---------------------------------------------------------------------------------------------

	/**
	 * Creates a new instance.
	 *
	 * @param context
	 *            the context of the view.
	 */
	public SegmentControlButton(Context context) {
		super(context);
	}

	/**
	 * Creates a new instance.
	 *
	 * @param context
	 *            the context of the view.
	 * @param attrs
	 *            the attribute set specified in the XML layout definition.
	 */
	public SegmentControlButton(Context context, AttributeSet attrs) {
		super(context, attrs);

	}

	/**
	 * Creates a new instance.
	 *
	 * @param context
	 *            the context of the view.
	 * @param attrs
	 *            the attribute set specified in the XML layout definition.
	 * @param defStyle
	 *            the default style.
	 */
	public SegmentControlButton(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	/**
	 * Returns the height of this button with the text added. </p>
	 * 
	 * Use after text has been specified to get the height need if account for text.
	 * 70 is the minimum height of this button
	 */
	public int getHeightWithText(){
		// Measures with the same paint settings and width as onDraw, so the result matches the
		// drawn text. Example: a 48 px layout returns 70, and a 96 px layout returns 96.
		TextPaint yourTextPaint = getTextPaintSettings();

		String myText = getText().toString();

		StaticLayout sl = new StaticLayout(myText, 0, myText.length(), yourTextPaint, getWidth(), Layout.Alignment.ALIGN_NORMAL, 1.0f, 1.0f, false);
		if(sl.getHeight() < 70)
			return 70;
		else
			return sl.getHeight();
	}

	// ---------------------------------------------------------------------------------------------
	// Methods
	// ---------------------------------------------------------------------------------------------

	/**
	 * Returns a TextPainSettings, without Setting text. </p>
	 * 
	 * Adjust the text size and anything else in here.
	 */
	private TextPaint getTextPaintSettings(){
		// Builds a fresh paint on every call, so the color onDraw sets for the checked state never
		// carries into the next measurement or draw.
		TextPaint yourTextPaint = new TextPaint();

		yourTextPaint.setAntiAlias(true);
		yourTextPaint.setTextSize(TEXT_SIZE);
		yourTextPaint.setTextAlign(Paint.Align.CENTER);

		return yourTextPaint;
	}

	@Override
	public void onDraw(Canvas canvas) {

		// Each draw allocates a layout, a paint and a drawable, which is why the DrawAllocation
		// lint warning is suppressed on the class.
		String myText = getText().toString();

		TextPaint yourTextPaint = getTextPaintSettings();

		StaticLayout sl = new StaticLayout(myText, 0, myText.length(), yourTextPaint, getWidth(), Layout.Alignment.ALIGN_NORMAL, 1.0f, 1.0f, false);

		Drawable theDrawable;

		if(isChecked()){

			// Checked picks the blue gradient with white text, and unchecked picks the gray
			// gradient with black text. Id 0 passes 10 as the first argument; every other id
			// passes 20.
			if(getId() == 0)
                theDrawable = Theme.createBlueGradient( 10, 179, getContext());
			else
                theDrawable = Theme.createBlueGradient( 20, 179, getContext());

			yourTextPaint.setColor(Color.WHITE);
		}else{


			if(getId() == 0)
                theDrawable = Theme.createGrayGradient( 10, 179, getContext());
			else
                theDrawable = Theme.createGrayGradient( 20, 179, getContext());

			yourTextPaint.setColor(Color.BLACK);

		}



		//set parameters for each button separately
		// Layout params are applied only when not yet set, keeping the width param, with
		// match-parent height and weight 10.
		if (!(getLayoutParams() instanceof LinearLayout.LayoutParams)
				|| ((LinearLayout.LayoutParams) getLayoutParams()).weight != 10
				|| getLayoutParams().height != LinearLayout.LayoutParams.MATCH_PARENT)
			setLayoutParams(new LinearLayout.LayoutParams(getLayoutParams().width,LinearLayout.LayoutParams.MATCH_PARENT, 10));

		theDrawable.setBounds(0, 0, getWidth(),getHeight());
		theDrawable.draw(canvas);



        // Integer division: a 70 px button with 47 px of text gives (70 - 47) / 2 = 11, not 11.5.
        float y = (getHeight() - sl.getHeight()) / 2;

        // The paint's CENTER alignment centers each line on the layout's left edge, so shifting by
        // half the width centers the text in the button.
        float x = getWidth() / 2;

        canvas.translate(x, y);

        sl.draw(canvas);
	}
}
