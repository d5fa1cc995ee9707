/*
 * Builds a horizontal title bar with three slots, left, center and right, each a FrameLayout
 * holding the current content view. Every constructor runs init, which styles the bar and adds the
 * slots in that order. Each setter clears a slot before filling it, so new content replaces old.
 * The center slot falls back to a logo when given null, while the side slots are simply emptied.
 * The button and menu helpers build a styled view, place it through setLeftView or setRightView,
 * and return it for further changes.
 */
package com.ellanex.fieldnet.android.view.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ellanex.fieldnet.android.AndroidUtils;
import com.ellanex.fieldnet.android.R;
import com.ellanex.fieldnet.android.view.Theme;

public class TitleBar extends LinearLayout {

	/**
	 * Field initializers run after the superclass constructor but before init, so the slots
	 * already exist when init adds them.
	 */
	private final FrameLayout leftView = new FrameLayout(getContext());
	private final FrameLayout centerView = new FrameLayout(getContext());
	private final FrameLayout rightView = new FrameLayout(getContext());

	public TitleBar(final Context context) {
		super(context);
		init();
	}

	public TitleBar(final Context context, final AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	public TitleBar(final Context context, final AttributeSet attrs, final int defStyle) {
		super(context, attrs, defStyle);
		init();
	}

	private void init() {
		setOrientation(HORIZONTAL);
		setBackgroundDrawable(Theme.createTitleBarDrawable(getContext()));	

		// left item
		leftView.setBackgroundColor(getResources().getColor(android.R.color.transparent));
		// Each side slot asks for 80 dp with weight 1, against weight 100 for the center. The 2 dp
		// top margin is reused for the bottom and the outer edge.
		leftView.setLayoutParams(new LayoutParams((int) AndroidUtils.getInstance().convertDpToPixel(80, getContext()), LayoutParams.MATCH_PARENT, 1.0f));
		((LayoutParams)leftView.getLayoutParams()).gravity = Gravity.LEFT|Gravity.CENTER_VERTICAL;
		((LayoutParams)leftView.getLayoutParams()).topMargin = (int) AndroidUtils.getInstance().convertDpToPixel(2, getContext());
		((LayoutParams)leftView.getLayoutParams()).bottomMargin = ((LayoutParams)leftView.getLayoutParams()).topMargin;
		((LayoutParams)leftView.getLayoutParams()).leftMargin = ((LayoutParams)leftView.getLayoutParams()).topMargin;
		// The order of addView calls sets the on-screen order: left, then center, then right.
		addView(leftView);
		
		// center item
		centerView.setBackgroundColor(getResources().getColor(android.R.color.transparent));
		centerView.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT, 100.0f));
		((LayoutParams)centerView.getLayoutParams()).gravity = Gravity.CENTER;
		addView(centerView);

		// set default logo
		setCenterView(null);

		// right item
		rightView.setLayoutParams(new LayoutParams((int) AndroidUtils.getInstance().convertDpToPixel(80, getContext()), LayoutParams.MATCH_PARENT, 1.0f));
		((LayoutParams)rightView.getLayoutParams()).gravity = Gravity.RIGHT|Gravity.CENTER_VERTICAL;
		((LayoutParams)rightView.getLayoutParams()).topMargin = (int) AndroidUtils.getInstance().convertDpToPixel(2, getContext());
		((LayoutParams)rightView.getLayoutParams()).bottomMargin = ((LayoutParams)rightView.getLayoutParams()).topMargin;
		((LayoutParams)rightView.getLayoutParams()).rightMargin = ((LayoutParams)rightView.getLayoutParams()).topMargin;
		// Mirrors the left slot's setup, but puts the 2 dp margin on the right edge instead of the
		// left.
		rightView.setBackgroundColor(getResources().getColor(android.R.color.transparent));
		addView(rightView);
	}

	public View createLogoView() {
		final ImageView logoView = new ImageView(getContext());
		logoView.setImageDrawable(getResources().getDrawable(R.drawable.top_bar_logo));
		// The logo is 24 dp tall with wrapped width, centered inside the center slot.
		logoView.setLayoutParams(newLayoutParams(LayoutParams.WRAP_CONTENT, (int) AndroidUtils.getInstance().convertDpToPixel(24, getContext()), Gravity.CENTER));
		return logoView;
	}

	public void setCenterView(View centerView) {
		// Passing null never leaves the center empty; a fresh logo from createLogoView is
		// installed instead.
		if (centerView == null) {
			centerView = createLogoView();
		}
		// Clearing first keeps the slot to a single child, so repeated calls replace the content
		// rather than stack it.
		this.centerView.removeAllViews();
		this.centerView.addView(centerView);
	}

	public TextView setTitle(String title) {
		// Each call builds a new TextView that replaces the whole center content, logo included,
		// and returns it so the caller can restyle the title.
		TextView textView = new TextView(getContext());
		textView.setText(title);
		textView.setLayoutParams(newLayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT, Gravity.CENTER));
		textView.setGravity(Gravity.CENTER);
		textView.setTextColor(getResources().getColor(R.color.lightGray));
		setCenterView(textView);
		return textView;
	}
	
	/**
	 * Returns FrameLayout params because every slot is a FrameLayout, whose gravity field
	 * positions the child inside the slot.
	 */
	public ViewGroup.LayoutParams newLayoutParams(int width,int height,int gravity) {
		final FrameLayout.LayoutParams rv = new FrameLayout.LayoutParams(width, height);
		rv.gravity = gravity;
		return rv;
	}
	
	public void setLeftView(View leftView) {
		this.leftView.removeAllViews();
		// Unlike the center slot, null here just leaves the slot empty, which is how a side item
		// is removed.
		if (leftView != null) {
			this.leftView.addView(leftView);
		}
	}
	public void setRightView(View rightView) {
		this.rightView.removeAllViews();
		if (rightView != null) {
			this.rightView.addView(rightView);
		}
	}
	
	public Button setLeftButton(final String text, final OnClickListener clickListener) {
		// Left and right buttons get the same styling: black text, 8 dp horizontal padding and the
		// theme's title bar button background. Only the target slot differs.
		final Button button = new Button(getContext());
		button.setTextColor(getResources().getColor(android.R.color.black));
		button.setPadding((int) AndroidUtils.getInstance().convertDpToPixel(8,getContext()), 0, (int) AndroidUtils.getInstance().convertDpToPixel(8,getContext()), 0);
		button.setBackgroundDrawable(Theme.createTitleBarButtonDrawable(getContext()));
		button.setText(text);
		button.setOnClickListener(clickListener);
		setLeftView(button);
		return button;
	}
	
	public Button setRightButton(final String text, final OnClickListener clickListener) {
		final Button button = new Button(getContext());
		button.setTextColor(getResources().getColor(android.R.color.black));
		button.setPadding((int) AndroidUtils.getInstance().convertDpToPixel(8,getContext()), 0, (int) AndroidUtils.getInstance().convertDpToPixel(8,getContext()), 0);
		button.setBackgroundDrawable(Theme.createTitleBarButtonDrawable(getContext()));
		button.setText(text);
		button.setOnClickListener(clickListener);
		setRightView(button);
		return button;
	}
	
	public RelativeLayout setRightMenu(final String text) {
		// Wraps a menu icon in a RelativeLayout, anchored to the right edge with a 10 dp margin,
		// and makes that layout the right slot's content.
		final RelativeLayout rltv = new RelativeLayout(getContext());
		final ImageView logoView= new ImageView(getContext());
		logoView.setBackgroundResource(R.drawable.menu);
		RelativeLayout.LayoutParams menlp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, 
				RelativeLayout.LayoutParams.WRAP_CONTENT);
		menlp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        menlp.rightMargin = (int) AndroidUtils.getInstance().convertDpToPixel(10, getContext());
        rltv.addView(logoView,menlp);
		setRightView(rltv);
		
		return rltv;
	}
	
	public RelativeLayout setEditMenu(final String text) {
		final RelativeLayout rltv = new RelativeLayout(getContext());
		final ImageView logoView= new ImageView(getContext());
		logoView.setBackgroundResource(R.drawable.menu);
		RelativeLayout.LayoutParams menlp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, 
				RelativeLayout.LayoutParams.WRAP_CONTENT);
		menlp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        menlp.rightMargin = (int) AndroidUtils.getInstance().convertDpToPixel(10, getContext());
        rltv.addView(logoView,menlp);
        
        final Button button = new Button(getContext());
        button.setTextColor(getResources().getColor(android.R.color.black));
        button.setPadding((int) AndroidUtils.getInstance().convertDpToPixel(8,getContext()), 0, (int) AndroidUtils.getInstance().convertDpToPixel(8,getContext()), 0);
        button.setBackgroundDrawable(Theme.createTitleBarButtonDrawable(getContext()));
        button.setText(text);
        
        // The button is 80 dp wide and full height, and it is also anchored to the right edge.
        // Because it is added after the icon, it is drawn over any part of the icon it covers.
        RelativeLayout.LayoutParams btnlp = new RelativeLayout.LayoutParams((int) AndroidUtils.getInstance().convertDpToPixel(80, getContext()), RelativeLayout.LayoutParams.MATCH_PARENT);
        btnlp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        btnlp.addRule(RelativeLayout.CENTER_VERTICAL);
        btnlp.topMargin = (int) AndroidUtils.getInstance().convertDpToPixel(2, getContext());
        btnlp.bottomMargin = btnlp.topMargin;
        btnlp.rightMargin = btnlp.topMargin;
        button.setLayoutParams(btnlp);
        rltv.addView(button);
        
		// Replacing the right slot's content discards any earlier right button or menu.
		setRightView(rltv);
		
		return rltv;
	}
	
	
}
