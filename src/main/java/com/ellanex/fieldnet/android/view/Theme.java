/*
 * Builds the app's drawables in code: gradient-filled shapes, flat colors and pressed-state
 * selectors. Most shapes come from createShapeDrawable, which turns a bit mask of ROUNDED_CORNER
 * flags into corner radii. Their fill comes from LinearGradientShaderFactory, which paints a
 * vertical gradient sized to the shape's height at draw time. The selector methods put these
 * shapes into StateListDrawables with the pressed state first and an empty state set last as the
 * fallback, because a StateListDrawable uses the first entry whose states match.
 */
package com.ellanex.fieldnet.android.view;

import android.content.Context;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Shader;
import android.graphics.Shader.TileMode;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.GradientDrawable.Orientation;
import android.graphics.drawable.InsetDrawable;
import android.graphics.drawable.LayerDrawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.StateListDrawable;
import android.graphics.drawable.shapes.RoundRectShape;

import com.ellanex.fieldnet.android.AndroidUtils;

public class Theme {
	/**
	 * Corner flags are bits meant to be OR-ed together; ALL rounds every corner whatever the other
	 * bits are, and NONE leaves every corner square.
	 */
	public static final int ROUNDED_CORNER_NONE = 0;
	public static final int ROUNDED_CORNER_ALL = 1;
	public static final int ROUNDED_CORNER_TOP_LEFT = 2;
	public static final int ROUNDED_CORNER_TOP_RIGHT = 4;
	public static final int ROUNDED_CORNER_BOTTOM_RIGHT = 16;
	public static final int ROUNDED_CORNER_BOTTOM_LEFT = 8;
	
	public static Drawable createKeypadDrawable(Context context) {
		ShapeDrawable drawable = createShapeDrawable(ROUNDED_CORNER_NONE, context);
		drawable.setShaderFactory(new LinearGradientShaderFactory(Color.parseColor("#526563"), Color.parseColor("#42454a")));
		
		// The gradient shape is inset by one converted dp inside a solid layer, so that solid
		// color shows as a thin border around it.
		LayerDrawable innerBorder = new LayerDrawable(new Drawable[] { new ColorDrawable(Color.parseColor("#848a8c")), new InsetDrawable(drawable, (int)AndroidUtils.getInstance().convertDpToPixel(1, context)) });
		
		StateListDrawable selected = new StateListDrawable();
		// The pressed state shows the blue selected gradient, and the empty state set added next
		// matches everything else, so it must stay last.
		selected.addState(new int[] { android.R.attr.state_pressed }, createSelectedDrawable(ROUNDED_CORNER_NONE, context));
		selected.addState(new int[] { }, innerBorder);
		
		return selected;
	}
	
	public static Drawable createTitleBarDrawable(Context context) {
		// A plain vertical gradient with square corners and no state handling.
		GradientDrawable drawable = new GradientDrawable(Orientation.TOP_BOTTOM, new int[] { Color.parseColor("#383838"), Color.parseColor("#161616") });
		
		return drawable;
	}
	
	public static Drawable createTitleBarButtonDrawable(Context context) {
		// The outer color shows as a border where the inset leaves the base layer uncovered: 2, 1,
		// 2 and 3 converted dp on the left, top, right and bottom.
		LayerDrawable drawable1 = new LayerDrawable(new Drawable[] { new ColorDrawable(Color.parseColor("#6d6d6d")), new InsetDrawable(new ColorDrawable(Color.argb(255, 166, 166, 166)), (int)AndroidUtils.getInstance().convertDpToPixel(2, context), (int)AndroidUtils.getInstance().convertDpToPixel(1, context), (int)AndroidUtils.getInstance().convertDpToPixel(2, context), (int)AndroidUtils.getInstance().convertDpToPixel(3, context)) });
		// The inner and outer layers share one color, so the pressed look is a solid block with no
		// visible border.
		LayerDrawable drawable2 = new LayerDrawable(new Drawable[] { new ColorDrawable(Color.parseColor("#6d6d6d")), new InsetDrawable(new ColorDrawable(Color.parseColor("#6d6d6d")), (int)AndroidUtils.getInstance().convertDpToPixel(2, context), (int)AndroidUtils.getInstance().convertDpToPixel(1, context), (int)AndroidUtils.getInstance().convertDpToPixel(2, context), (int)AndroidUtils.getInstance().convertDpToPixel(3, context)) });
		
		StateListDrawable selector = new StateListDrawable();
		selector.addState(new int[] { android.R.attr.state_pressed }, drawable2);
		selector.addState(new int[] { }, drawable1);

		return selector;
	}
	
	public static Drawable createBlackGradient(int cornerType, Context context) {
		// Passes alpha 255, which makes the gradient fully opaque.
		return Theme.createBlackGradient(cornerType, 255, context);
	}
	
	/**
	 * The color argument is used as the alpha channel of both gradient stops, from 0 for
	 * transparent to 255 for opaque.
	 */
	public static Drawable createBlackGradient(int cornerType, int color, Context context) {
		ShapeDrawable drawable = createShapeDrawable(cornerType, context);
		
		drawable.setShaderFactory(new LinearGradientShaderFactory(Color.argb(color, 41, 41, 41), Color.argb(color, 0, 0, 0)));
		
		return drawable;
	}
	
	public static Drawable createSelectedDrawable(int cornerType, Context context) {
		ShapeDrawable drawable = createShapeDrawable(cornerType, context);
		
		drawable.setShaderFactory(new LinearGradientShaderFactory(Color.argb(255, 5, 140, 245), Color.argb(255, 0, 94, 230)));
		
		return drawable;
	}

	public static Drawable createEditableDrawable(int cornerType, Context context) {
		ShapeDrawable drawable1 = createShapeDrawable(cornerType, context);
		
		drawable1.setShaderFactory(new LinearGradientShaderFactory(Color.argb(255, 18, 120, 89), Color.argb(255, 0, 84, 59)));
		
		Drawable drawable2 = createSelectedDrawable(cornerType, context);
		
		StateListDrawable drawable = new StateListDrawable();
		drawable.addState(new int[] { android.R.attr.state_pressed }, drawable2);
		drawable.addState(new int[] { }, drawable1);
		
		return drawable;
	}
	
	public static Drawable createButtonDrawable(int cornerType, Context context) {
		ShapeDrawable drawable1 = createShapeDrawable(cornerType, context);
		drawable1.setShaderFactory(new LinearGradientShaderFactory(Color.parseColor("#4aa442"), Color.parseColor("#236a31")));

		ShapeDrawable drawable2 = createShapeDrawable(cornerType, context);
		drawable2.setShaderFactory(new LinearGradientShaderFactory(Color.parseColor("#257431"), Color.parseColor("#4caa42")));

		StateListDrawable drawable = new StateListDrawable();
		drawable.addState(new int[] { android.R.attr.state_pressed }, drawable2);
		// The order gives three cases: pressed shows drawable2, enabled but not pressed shows
		// drawable1, and a disabled, unpressed button matches only the empty set and draws
		// transparent.
		drawable.addState(new int[] { android.R.attr.state_enabled }, drawable1);
		drawable.addState(new int[] { }, new ColorDrawable(context.getResources().getColor(android.R.color.transparent)));
		
		return drawable;
	}
	
	
	public static Drawable createGrayGradient(int cornerType, Context context) {
		return Theme.createGrayGradient(cornerType, 255, context);
	}
	
	public static Drawable createPlanRunningGradient(int cornerType, Context context){
		ShapeDrawable drawable = createShapeDrawable(cornerType, context);
		
		// The start and end colors are equal, so the gradient draws as a flat fill.
		drawable.setShaderFactory(new LinearGradientShaderFactory(Color.argb(255, 217, 232, 252), Color.argb(255, 217, 232, 252)));
		
		return drawable;
	}
	
	public static Drawable createGrayGradient(int cornerType, int color, Context context) {
		ShapeDrawable drawable = createShapeDrawable(cornerType, context);
		
		drawable.setShaderFactory(new LinearGradientShaderFactory(Color.argb(color, 219, 219, 219), Color.argb(color, 194, 194, 194)));

		return drawable;
	}
	
	public static Drawable createBlueGradient(int cornerType, int color, Context context) {
		ShapeDrawable drawable = createShapeDrawable(cornerType, context);
		
		// color is again the alpha value, and the gradient runs from startColor at the top to
		// endColor at the bottom.
		int startColor = Color.argb(color, 51, 111, 213);
		int endColor = Color.argb(color, 93, 160, 255);
 		
		drawable.setShaderFactory(new LinearGradientShaderFactory(startColor, endColor));

		return drawable;
	}
	
	public static Drawable createSelectableGrayDrawable(int cornerType, Context context) {
		Drawable gray = createGrayGradient(cornerType, context);
		
		Drawable blue = createSelectedDrawable(cornerType, context);
		
		StateListDrawable drawable = new StateListDrawable();
		drawable.addState(new int[] { android.R.attr.state_pressed }, blue);
		drawable.addState(new int[] { }, gray);
		
		return drawable;
	}
	
	public static ShapeDrawable createShapeDrawable(int cornerType, Context context) {
		// RoundRectShape reads these eight values as x and y radius pairs for the top-left,
		// top-right, bottom-right and bottom-left corners, in that order.
		float[] radii = new float[] { 0, 0, 0, 0, 0, 0, 0, 0 };

		// Radii are a fixed 10 pixels, not converted from dp. For example, cornerType 6 (TOP_LEFT
		// | TOP_RIGHT) sets radii[0] through radii[3] to 10 and leaves the bottom corners square,
		// while cornerType 1 rounds all four.
		if ((cornerType & ROUNDED_CORNER_ALL) == ROUNDED_CORNER_ALL || (cornerType & ROUNDED_CORNER_TOP_LEFT) == ROUNDED_CORNER_TOP_LEFT) {
			radii[0] = 10;
			radii[1] = 10;
		}

		if ((cornerType & ROUNDED_CORNER_ALL) == ROUNDED_CORNER_ALL || (cornerType & ROUNDED_CORNER_TOP_RIGHT) == ROUNDED_CORNER_TOP_RIGHT) {
			radii[2] = 10;
			radii[3] = 10;
		}

		if ((cornerType & ROUNDED_CORNER_ALL) == ROUNDED_CORNER_ALL || (cornerType & ROUNDED_CORNER_BOTTOM_RIGHT) == ROUNDED_CORNER_BOTTOM_RIGHT) {
			radii[4] = 10;
			radii[5] = 10;
		}

		if ((cornerType & ROUNDED_CORNER_ALL) == ROUNDED_CORNER_ALL || (cornerType & ROUNDED_CORNER_BOTTOM_LEFT) == ROUNDED_CORNER_BOTTOM_LEFT) {
			radii[6] = 10;
			radii[7] = 10;
		}

		ShapeDrawable drawable = new ShapeDrawable(new RoundRectShape(radii, null, null));

		return drawable;
	}

	public static ColorDrawable createColorDrawable(int color) {
		return new ColorDrawable(color);
	}
	
	/**
	 * Supplies a shader that is rebuilt whenever the ShapeDrawable is resized, so the gradient
	 * always spans the drawable's current height.
	 */
	private static class LinearGradientShaderFactory extends ShapeDrawable.ShaderFactory {
		private final int startColor;
		private final int endColor;
		
		private LinearGradientShaderFactory(int startColor, int endColor) {
			super();
			
			this.startColor = startColor;
			this.endColor = endColor;
		}
		
		@Override
		public Shader resize(int width, int height) {
			// The gradient runs vertically from y=0 to the shape's height, and width plays no
			// part; CLAMP extends the end colors beyond that range.
			return new LinearGradient(0, 0, 0, height, this.startColor, this.endColor, TileMode.CLAMP);
		}
		
	};
}
