/*
 * A Button that clears its text and, after the normal button drawing, paints one drawable at its
 * intrinsic size centered in the view. The drawable comes from a resource id in the first
 * constructor or from setImage; with none set, only the plain button is drawn.
 */
package com.ellanex.fieldnet.android.view.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.Button;

import com.ellanex.fieldnet.android.AndroidUtils;

public class ImageButton extends Button {

  private Drawable image;
  
  public ImageButton(int icon, Context context) {
    super(context);
    image = context.getResources().getDrawable(icon);
    setText("");
  }
  
  public ImageButton(Context context, AttributeSet attrs) {
    super(context, attrs);
    setText("");
  }

  public ImageButton(Context context, AttributeSet attrs, int defStyle) {
    super(context, attrs, defStyle);
    setText("");
  }
  
  public Drawable getImage() {
    return image;
  }

  public void setImage(Drawable image) {
    // Nothing is invalidated here, so a new image appears on the next redraw.
    this.image = image;
  }

  @Override
  protected void onDraw(Canvas canvas) {
    super.onDraw(canvas);
    
    if (image != null) {
      int padding = (int) AndroidUtils.getInstance().convertDpToPixel(5, getContext());
      // The padding taken away twice and added back once cancels out: with padding 5, view width
      // 100 and image width 40, left is (100 - 10 - 40) / 2 + 5 = 30 and right is 70, so the image
      // sits centered, and an image larger than the view gets negative offsets and spills past the
      // edges.
      Rect rect = new Rect(
          (int) ((getWidth() - padding - padding - image.getIntrinsicWidth()) / 2f) + padding,
          (int) ((getHeight() - padding - padding - image.getIntrinsicHeight()) / 2f) + padding,
          (int) ((getWidth() - padding - padding - image.getIntrinsicWidth()) / 2f) + image.getIntrinsicWidth() + padding,
          (int) ((getHeight() - padding - padding - image.getIntrinsicHeight()) / 2f) + image.getIntrinsicHeight() + padding);
      image.setBounds(rect);
      image.draw(canvas);
    }
  }
}
