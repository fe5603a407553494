/*
 * Provides a list fragment that inflates the device_list layout, plus ConnectionAdapter, an
 * ArrayAdapter of profiles whose rows are UIDeviceListItemView. Between beginUIOperation and
 * endUIOperation the adapter collects rows frozen instead of refreshing them, and endUIOperation
 * unfreezes and refreshes them. pause and resume freeze or reactivate the collected rows' previews
 * only while such a batch is open.
 */
package com.torrorel.control;

import android.app.ListFragment;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import com.torrorel.R;
import com.torrorel.model.Profile;

import java.util.ArrayList;
import java.util.List;

 public class UIDeviceListFragment extends ListFragment {
        
     @Override
     public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
     {
         // With a non-null container, this two-argument inflate attaches the layout to it and
         // returns the container.
         return inflater.inflate(R.layout.device_list, container);
     }

     public static class ConnectionAdapter<T> extends ArrayAdapter<T> {
         public boolean EditMode = false;
         public UIDeviceListItemView.DeviceListItemCallBack CallbackHandler = null;
         private List<T> _objects;
         private List<UIDeviceListItemView> _listviews;

         public ConnectionAdapter(Context context, int resource, int textViewResourceId, List<T> objects) {
             super(context, resource, textViewResourceId, objects);
             _objects = objects;
         }

         @Override
         public View getView(int position, View convertView, ViewGroup parent) {
             // The base adapter inflates or reuses the row, so the resource layout needs a
             // UIDeviceListItemView root and the items must be Profile objects.
             UIDeviceListItemView dliView = (UIDeviceListItemView)super.getView(position, convertView, parent);
             
             dliView.Index = position;
             dliView.Total = getCount();
             
             dliView.setProfile((Profile) _objects.get(position));
             
             if(CallbackHandler != null)
                 dliView.setCallbackHandler(CallbackHandler);
             
             dliView.setEditMode(EditMode);
             
             // Outside a batch the preview is refreshed now; inside one the row is frozen and
             // queued for endUIOperation.
             if(_listviews == null)
                 dliView.notifyProfileChanged();
             else{
                 dliView.setForzen(true);
                 _listviews.add(dliView);
             }
             
             return dliView;
         }

         public void beginUIOperation(){
             if(_listviews == null)
                 _listviews = new ArrayList<UIDeviceListItemView>();
         }
         
         public void endUIOperation(){
             if(_listviews != null){
                 for(UIDeviceListItemView view : _listviews){
                     view.setForzen(false);
                     view.notifyProfileChanged();
                 }
                 
                 _listviews.clear();
                 _listviews = null;
             }
         }

         public void resume(){
             if(_listviews != null){
                 for(UIDeviceListItemView lstview : _listviews){
                     // Acts on each row's UIDeviceView directly rather than through the row's own
                     // setForzen.
                     lstview.getDeviceView().setForzen(false);
                     lstview.getDeviceView().activeChannels();
                 }
             }
         }
         
         public void pause(){
             if(_listviews != null){
                 for(UIDeviceListItemView lstview : _listviews){
                     lstview.getDeviceView().setForzen(true);
                     lstview.getDeviceView().deactiveChannels();
                 }
             }
         }
     }
 }
