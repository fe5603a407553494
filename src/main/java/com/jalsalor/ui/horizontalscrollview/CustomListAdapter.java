/*
 * ArrayAdapter that shows CustomItem entries, one TextView per row, coloring selected items with a
 * tag color and the rest with a text color. getView inflates the layout given to the constructor
 * and reuses recycled rows through a Holder stored as the row's tag. Counts and items come from
 * the same list passed to the constructor, so setSelected takes effect the next time a row is
 * built.
 */
package com.jalsalor.ui.horizontalscrollview;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.torrorel.R;

import java.util.ArrayList;

/**
 * CusotmList Adapter to customize each item of listview here we adapt for
 * listview
 * 
 */

public class CustomListAdapter extends ArrayAdapter<CustomItem> {
	
		public int currPosition=0;
     Context context;
     Holder holder;
     public View view;
     int layoutId;
 	
 	private ArrayList<CustomItem> _objects=null;
    
     public CustomListAdapter(Context context, int layoutId, ArrayList<CustomItem> objects) {
          // Rows come from layoutId in getView, not from the layout passed to super.
          super(context, android.R.layout.simple_list_item_1, objects);
          this.context = context;
          _objects = objects;
          this.layoutId = layoutId;
     }
     /**
      * Default colors are ARGB ints: opaque white for unselected text and opaque red for selected
      * text.
      */
     int _textColor = 0xffffffff;
     int _tagColor = 0xffff0000;
     public void setTextColor(int color) {
    	 _textColor = color;
     }

     public void setTagColor(int color) {
    	 _tagColor = color;
     }

     /**
      * Positions at or past the end are ignored; a negative position reaches get and throws.
      */
     public void setSelected(int pos, boolean bSelected) {
    	 if (pos < _objects.size()) {
    		 _objects.get(pos).isSelected = bSelected;
    	 }
     }

     @Override
     public int getCount() {
          return _objects.size();
     }

    @Override
    public CustomItem getItem(int num){
          return _objects.get(num);
     }

     

     /*
      * this function returns view of listview which will show as list
      */
     @Override
     public View getView(int position, View convertView, ViewGroup parent) {
    	 RelativeLayout row = null;
          if (convertView == null) {
               // layoutId must have a RelativeLayout root containing a TextView with id
               // txtNewsSource, or the cast or the lookup fails.
               row = (RelativeLayout) View.inflate(context, layoutId, null);
               holder = new Holder();
               holder.title = (TextView) row.findViewById(R.id.txtNewsSource);
               
               row.setTag(holder);
          } else {
               row = (RelativeLayout) convertView;
               view = convertView;
               holder = (Holder) row.getTag();
          }
          CustomItem source = getItem(position);
          holder.title.setText(source.name);
          
          // The color is set on every call because a recycled row may still carry the previous
          // item's color.
          if (source.isSelected) {
        	  holder.title.setTextColor(_tagColor);
          } else {
        	  holder.title.setTextColor(_textColor);
          }

          return row;
     }

     /*
      * handles each listview item data  
      */
     public class Holder {

          public TextView title;          
     }

     public  int getCurrentPosition() {
          return currPosition;
     }

}
