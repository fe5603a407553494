package com.jalsalor.ui.horizontalscrollview;

/**
 * CustomItem class to customize listview, holds a name and a selection flag
 */

public class CustomItem {
     /**
      * Changed in place by CustomListAdapter.setSelected.
      */
     public boolean isSelected;
     public String name;

     public CustomItem(String name, boolean isSelected) {
          this.name = name;
          this.isSelected = isSelected;

     }
}
