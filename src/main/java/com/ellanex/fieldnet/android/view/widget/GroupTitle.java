/*
 * Shows, in one centered frame, either a fixed logo or the name of an equipment group. init
 * creates both children once and hides the name. setGroup then toggles their visibility: a group
 * id of 0 shows the logo, and any other id reads the group through the equipment group DAO and
 * shows its name instead. Both children stay attached, so switching back and forth only changes
 * visibility.
 */
package com.ellanex.fieldnet.android.view.widget;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.ellanex.fieldnet.android.AndroidUtils;
import com.ellanex.fieldnet.android.R;
import com.ellanex.fieldnet.android.dao.DAO;
import com.ellanex.fieldnet.android.dao.EquipmentGroupDAO;

public class GroupTitle extends FrameLayout {

  /**
   * Field initializers run after the FrameLayout constructor returns, so getContext() already has
   * a value when these children are built.
   */
  private final ImageView logo = new ImageView(getContext());
  
  private final TextView groupName = new TextView(getContext());

  public GroupTitle(Context context) {
    super(context);
    init();
  }

  public GroupTitle(Context context, AttributeSet attrs) {
    super(context, attrs);
    init();
  }

  public GroupTitle(Context context, AttributeSet attrs, int defStyle) {
    super(context, attrs, defStyle);
    init();
  }
  
  private void init() {
    logo.setImageDrawable(getResources().getDrawable(R.drawable.top_bar_logo));
    logo.setLayoutParams(generateDefaultLayoutParams());
    logo.getLayoutParams().width = LayoutParams.WRAP_CONTENT;
    // The logo is held at 24 dp tall, converted to pixels, while its width follows the drawable.
    logo.getLayoutParams().height = (int) AndroidUtils.getInstance().convertDpToPixel(24, getContext());
    ((FrameLayout.LayoutParams) logo.getLayoutParams()).gravity = Gravity.CENTER;
    addView(logo);
    
    groupName.setLayoutParams(generateDefaultLayoutParams());
    groupName.getLayoutParams().width = LayoutParams.WRAP_CONTENT;
    groupName.getLayoutParams().height = LayoutParams.MATCH_PARENT;
    ((FrameLayout.LayoutParams) groupName.getLayoutParams()).gravity = Gravity.CENTER;
    groupName.setGravity(Gravity.CENTER);
    // INVISIBLE rather than GONE, so the name keeps its layout slot until setGroup shows it.
    groupName.setVisibility(INVISIBLE);
    groupName.setTextColor(getResources().getColor(R.color.lightGray));
    addView(groupName);
  }
  
  public void setGroup(long groupId, Context context) {
    // An id of 0 stands for no group, and this path never touches the database.
    if (groupId == 0) {
      logo.setVisibility(VISIBLE);
      groupName.setVisibility(INVISIBLE);
    } else {
      // The passed context, not the view's own, opens the database, and the group is read again on
      // every call with a nonzero id.
      SQLiteDatabase db = DAO.getInstance().getDatabase(context);
      
      logo.setVisibility(INVISIBLE);
      groupName.setVisibility(VISIBLE);
      groupName.setText(DAO.getInstance().getDAO(EquipmentGroupDAO.class)
          .read(groupId, db).getName());
    }
  }
}
