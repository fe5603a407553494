/*
 * Lays adapter views out in one horizontal LinearLayout, padded by half the view width on each
 * side so that every item can be scrolled to the centre. setAdapter fills the row and setCenter
 * records the selection; both leave the centring to onLayout while the items have no width yet.
 * When the finger lifts, onTouchEvent picks the item whose centring scroll is nearest the current
 * scroll and passes it to setCenter, which scrolls and notifies the listener.
 */
package com.jalsalor.ui.horizontalscrollview;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;

/**
 * A horizontal row of adapter items in which the item at the centre is the selected one. When the
 * finger lifts, the nearest item is centred and reported to the listener.
 */
public class CenterLockHorizontalScrollview extends HorizontalScrollView {

     public interface IHorizontalScrollViewListener {
          void OnItemSelected(int position);
     }

     private IHorizontalScrollViewListener _listener = null;
     private LinearLayout _container = null;
     private int _selected = 0;
     // Set while the selected item still has to be centred once the items have been laid out.
     private boolean _centerPending = false;

     public CenterLockHorizontalScrollview(Context context, AttributeSet attrs) {
          super(context, attrs);
     }

     public void setListener(IHorizontalScrollViewListener listener) {
          _listener = listener;
     }

     /**
      * Rebuilds the row from the adapter, keeping the selection; call it again to show changed items.
      */
     public void setAdapter(Context context, CustomListAdapter adapter) {
          // Reuses a LinearLayout given as the child in XML, or else adds a new one, which is
          // horizontal by default; either way it is set up only once.
          if (_container == null) {
               if (getChildCount() > 0) {
                    _container = (LinearLayout) getChildAt(0);
               } else {
                    _container = new LinearLayout(context);
                    addView(_container);
               }
          }
          _container.removeAllViews();
          for (int i = 0; i < adapter.getCount(); i++) {
               _container.addView(adapter.getView(i, null, _container));
          }
          // The selection is kept, not clamped: if it lies past the new item count, getChildAt
          // returns null and the centring keeps waiting.
          _centerPending = true;
     }

     public int getSelected() {
          return _selected;
     }

     /**
      * Selects the item, scrolls it to the centre and tells the listener.
      */
     public void setCenter(int index) {
          _selected = index;
          View item = _container == null ? null : _container.getChildAt(index);
          if (item != null && item.getWidth() > 0) {
               smoothScrollTo(centerScrollOf(item), 0);
          } else {
               _centerPending = true;
               requestLayout();
          }
          // The listener hears the index at once, before any scroll has finished or even started.
          if (_listener != null) {
               _listener.OnItemSelected(index);
          }
     }

     /**
      * The scroll x that puts the item's middle at the view's middle: left 500, width 100 and view
      * width 400 give 500 + 50 - 200 = 350.
      */
     private int centerScrollOf(View item) {
          return item.getLeft() + item.getWidth() / 2 - getWidth() / 2;
     }

     @Override
     protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
          // Half a view of padding on each side lets the first and last items reach the centre.
          int w = MeasureSpec.getSize(widthMeasureSpec);
          if (getChildCount() > 0) {
               // Set before super.onMeasure so the measured row already includes the padding; in a
               // 400 px view the first item starts at 200 and is centred at a scroll of half its
               // width.
               getChildAt(0).setPadding(w / 2, 0, w / 2, 0);
          }
          super.onMeasure(widthMeasureSpec, heightMeasureSpec);
     }

     @Override
     protected void onLayout(boolean changed, int l, int t, int r, int b) {
          super.onLayout(changed, l, t, r, b);
          View item = _container == null ? null : _container.getChildAt(_selected);
          if (_centerPending && item != null && item.getWidth() > 0) {
               _centerPending = false;
               // scrollTo jumps without animation, so a rebuilt row shows its selection centred at
               // once.
               scrollTo(centerScrollOf(item), 0);
          }
     }

     @Override
     public boolean onTouchEvent(MotionEvent ev) {
          boolean handled = super.onTouchEvent(ev);
          int action = ev.getActionMasked();
          if ((action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) && _container != null && _container.getChildCount() > 0) {
               // Strict < keeps the lower index on a tie.
               int nearest = 0;
               for (int i = 1; i < _container.getChildCount(); i++) {
                    if (distanceFromCenter(_container.getChildAt(i)) < distanceFromCenter(_container.getChildAt(nearest))) {
                         nearest = i;
                    }
               }
               setCenter(nearest);
          }
          return handled;
     }

     private int distanceFromCenter(View item) {
          return Math.abs(centerScrollOf(item) - getScrollX());
     }
}
