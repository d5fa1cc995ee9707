/*
 * A map annotation built from a point and a bitmap, with no title, subtitle or icon and a no-op
 * tap; whether it shows is set by callers through setVisibility.
 */
package com.ellanex.fieldnet.android.app.map;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;

import com.pelsarix.android.map.Annotation;
import com.google.android.maps.GeoPoint;

public class ZoneAnnotation extends Annotation
{
   /**
    * It defaults to false, so a new zone reports itself hidden until setVisibility(true) is
    * called.
    */
   private boolean isVisible;
   
   public ZoneAnnotation(GeoPoint point, Bitmap bitmap)
   {
      super(point, bitmap);
   }
   
   @Override
   public String getTitle()
   {
      return null;
   }
   
   @Override
   public String getSubtitle()
   {
      return null;
   }
   
   @Override
   public Drawable getIcon()
   {
      return null;
   }
   
   @Override
   public void onTap(Context context) {}

   
   public void setVisibility(boolean newVisibility)
   {
      this.isVisible = newVisibility;
   }
   
   @Override
   public boolean getVisibility()
   {
      return this.isVisible;
   }
}
