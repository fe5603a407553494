/*
 * Shows a device's channels as a horizontally paged grid. updateLayout splits the device's channel
 * list into pages of rowCount × columnCount, builds one ChannelPageLayout per page and hands them
 * to a DevicePageAdapter. Each page fills its cells with ChannelView children and lays them out in
 * equal frames inset by 5 pixels. Row and column counts are read only when the pages are rebuilt,
 * so they must be set before the device. Swipe paging can be switched off, which a zooming channel
 * does, and settling on a page activates only that page's channels.
 */
package com.torrorel.control;

import android.content.Context;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.torrorel.model.Channel;
import com.torrorel.model.Device;
import com.torrorel.view.ChannelView;

import java.util.ArrayList;
import java.util.List;

public class UIDeviceView extends androidx.viewpager.widget.ViewPager {
	private static final String TAG = UIDeviceView.class.getSimpleName();
	
	/**
	 * Receives the ChannelView that was double-tapped, whichever page it is on.
	 */
	public interface OnChannelSelectedListener {
		void onChannelSelected(ChannelView v);
	}
	
	/**
	 * One pager page: a grid of up to _rowCount × _columnCount ChannelView children, bound in
	 * order to _relatedChannels. updateLayout fills in its counts and channel list before it calls
	 * notifyDataChanged.
	 */
	private class ChannelPageLayout extends LinearLayout {
		private int _rowCount = 1;
		private int _columnCount = 1;
		private ArrayList<Channel> _relatedChannels = new ArrayList<Channel>();
		
		public ChannelPageLayout (Context context) {
			super(context);
		}
		
		public void notifyDataChanged() {
			int pageItemCount = _rowCount * _columnCount;
	        int totalViewCount = getChildCount();
	        
	        // Adds views until there is one ChannelView per grid cell; for a 2x3 grid with 4
	        // children, views 4 and 5 are added.
	        if (pageItemCount > totalViewCount) {
	        	for (int i = totalViewCount; i < pageItemCount; i++) {
	        		ChannelView cview = new ChannelView(getContext());
	        		addView (cview);
	        	}
	        }
	        else
	        if (pageItemCount < totalViewCount) {
	        	for (int i = totalViewCount; i > totalViewCount; i--) {
	        		removeViewAt(0);
	        	}
	        }
	        
	        int channelCount = this._relatedChannels.size();
	        // Binds child i to channel i and stops when either runs out, so the extra cells on a
	        // partly filled last page get no channel here. Each call sets new listeners, replacing
	        // the earlier ones.
	        for (int i = 0, channelIndex = 0;i < pageItemCount && channelIndex < channelCount; i++, channelIndex++) {
	        	ChannelView cview = (ChannelView)getChildAt(i);
	        	final Channel channel = _relatedChannels.get(channelIndex);
		        
	        	// Forwards clicks to the listener last given to UIDeviceView.setOnClickListener.
	        	// The listener is read at click time, so a later change still applies.
	        	cview.setOnClickListener (
    				new OnClickListener() {
						
						@Override
						public void onClick(View v) {
							if (UIDeviceView.this._listener != null) {
								UIDeviceView.this._listener.onClick(v);
							}
						}
					});
	        	
	        	// Swiping between pages is turned off while a channel is zoomed, so drag gestures
	        	// reach the zoom instead of the pager.
	        	cview.setOnZoomingListener(new ChannelView.OnZoomingListener() {
					
					@Override
					public void OnZoomStateChanged(ChannelView view) {
						UIDeviceView.this.setPagingEnabled(! view.getIsZooming());
					}
				});
	        	
	        	cview.setOnDoubleTapListener(new ChannelView.OnDoubleTapListener() {
	        		
					@Override
					public void onDoubleTap(ChannelView view) {
						if (_channelSltListener != null)
							_channelSltListener.onChannelSelected(view);
					}
				});
	        	
	        	cview.setChannel(channel);
	        	
	        }
		}
		
		public void setChannelPadding(float value) {
			int totalViewCount = getChildCount();
	        for (int x = 0; x < totalViewCount; x++)
	        {
	        	ChannelView cview = (ChannelView)getChildAt(x);
	        	cview.setVideoPadding(value);
	        }
		}
		
		public void setForzen (boolean value) {
			for (int i = 0; i < getChildCount();  i++) {
				ChannelView cview = (ChannelView)getChildAt(i);
	        	cview.setForzen(value);
			}
		}
		
		/**
		 * Splits the box into equal cells (frameWidth = width / columns, frameHeight = height /
		 * rows) and insets each child by 5 pixels on every side. For a 600x400 box in a 2x2 grid,
		 * the child at row 1, column 0 gets (5, 205, 295, 395). Nothing is laid out when the
		 * bounds are unchanged.
		 */
		protected void onLayout(boolean changed, int l, int t, int r, int b) {
			if (! changed)
				return;
			
	        int totalViewCount = getChildCount();
	        
	    	double width = r - l;
	    	double height = b - t;
	    	double frameWidth, frameHeight;
	    	double xOffset = 0, yOffset = 0;
	    	
	        double padding = 5;
	        frameWidth = width / _columnCount;
	        frameHeight = height / _rowCount;
	        
	        for (int row = 0, viewIndex = 0; row < _rowCount; row++) {
	        	yOffset = row * frameHeight;
	        	double bottom = yOffset + frameHeight;
		        // Children are placed row by row; once viewIndex reaches the child count, the
		        // remaining cells stay empty.
		        for (int col = 0; col < _columnCount && viewIndex < totalViewCount; col++, viewIndex++) {
		        	View view = getChildAt(viewIndex);
		        	xOffset = frameWidth * col;
		            double right = xOffset + frameWidth;
		            view.layout((int)(xOffset + padding), (int)(yOffset + padding),
		            			(int)(right - padding), (int)(bottom - padding));
		        }   	
	        }
	        
	        for (int viewIndex = _rowCount * _columnCount; 
	        		viewIndex < totalViewCount; viewIndex++)
	        	removeViewAt(viewIndex);
		}

		/**
		 * Returns the page's own list rather than a copy, so changes made by callers affect this
		 * page.
		 */
		public ArrayList<Channel> getRelatedChannels() {
			return _relatedChannels;
		}
		
		/**
		 * Unbinds every ChannelView from its channel and click listener before dropping the
		 * children and the channel list, which leaves the page empty.
		 */
		public void destory() {
			for (int i = 0; i < this.getChildCount(); i++) {
				ChannelView cview = (ChannelView)getChildAt(i);
				cview.setChannel(null);
				cview.setOnClickListener(null);
			}
			
			removeAllViews();
			_relatedChannels.clear();
		}
	}
	
	/**
	 * Serves the prebuilt ChannelPageLayout objects directly as pager items; each page view is
	 * also its own key object, which is why isViewFromObject compares by identity.
	 */
	private class DevicePageAdapter extends PagerAdapter {

		public List<ChannelPageLayout> pages = new ArrayList<ChannelPageLayout>();
		
		@Override
		public Object instantiateItem(ViewGroup container, int position) {
			// Pages are built in updateLayout, not here. This method only attaches an existing
			// page and calls setForzen(false) when the pager brings the page into range, and
			// destroyItem calls setForzen(true) when it leaves.
			View view = pages.get(position);
			container.addView(view);
			
			((ChannelPageLayout)view).setForzen(false);
			return view;
		}
		
		@Override
		public void destroyItem(View container, int position, Object view) {
	        ((ViewPager)container).removeView((View)view);
	        ((ChannelPageLayout)view).setForzen(true);
	    }
		
		@Override
		public int getCount() {
			return pages.size();
		}
		
		@Override
	    public boolean isViewFromObject(View view, Object object) {
	        return view == object;
	    }
		
		public void setChannelPadding(float value) {
			for (ChannelPageLayout layout : pages) {
				layout.setChannelPadding(value);
			}
		}
		
	}
	
	/**
	 * Device whose channels fill the pages; the order of its channel list decides which page and
	 * cell each channel gets.
	 */
	private Device _device;
	/**
	 * Kept so ChannelPageLayout can forward clicks on its channel views.
	 */
	private OnClickListener _listener;
	private OnLongClickListener _lclistener;
    /**
     * Existing pages keep the old grid size until setDevice with a different device or
     * notifyDeviceChanged rebuilds them.
     */
    private int _rowCount = 1;
    private int _columnCount = 1;
    private boolean pagerEnabled = true;
    private boolean needFocus= false;
    private OnChannelSelectedListener _channelSltListener = null;
    
	// methods
	
	public UIDeviceView(Context context) {
		super(context);
	}
	
	public UIDeviceView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	
	public void setOnChannelSelectedListener(OnChannelSelectedListener l) {
		this._channelSltListener = l;
	}
	
	public Device getDevice() {
		return _device;
	}
	
	/**
	 * Rebuilds only when a different device is given; passing the same device again leaves the
	 * pages as they are, and notifyDeviceChanged is what rebuilds for it.
	 */
	public void setDevice(Device value) {
		if (value != _device) {
			_device = value;
			
			// reset layout
			this.updateLayout();
		}
	}
	
	/**
	 * Stores the device without building pages; nothing new is shown until notifyDeviceChanged
	 * runs.
	 */
	public void setDeviceSilently(Device value) {
		_device = value;
	}
	
	/**
	 * Uses the current page index as an index into the device's channel list and returns that
	 * channel's device. Returns null when there is no device or the index is past the end of the
	 * list. For example, on page 2 it reads channel 2, not the first channel shown on page 2.
	 */
	public Device getMappingDevice() {
		Device device = null;
		if (this._device != null) {
			int pos = this.getCurrentItem();
			if (_device.getChannels().size() > pos) {
				Channel chl = _device.getChannels().get(pos);
				device = chl.getDevice();
			}
		}
		
		return device;
	}
	
	public void notifyDeviceChanged() {
		// reset layout
		this.updateLayout();
	}
	
	/**
	 * Activates only the channels on the current page and deactivates the rest. For example, 10
	 * channels in a 2x2 grid make ceil(10/4) = 3 pages, and on page 1 only channels 4 to 7 are
	 * active. Without a device there is nothing to activate.
	 */
	public void activeChannels() {
		 int pageItemCount, pageCount, channelCount;
		 if (_device == null)
			 return;
	        
		 channelCount = _device.getChannels().size();
		 pageItemCount = _rowCount * _columnCount;
	        
		 pageCount = (int)Math.ceil((double)channelCount / pageItemCount);
	        
		 int currentPageIndex = getCurrentItem();
		 for (int p = 0, channelIndex = 0; p < pageCount; p++) {
		    for (int f = 0; f < pageItemCount && channelIndex < channelCount; channelIndex ++, f++) {
		    	Channel ch = _device.getChannels().get(channelIndex);
		    	if (currentPageIndex == p)
					ch.active();
				else
					ch.deactive();
		    }
		 }
	}
	
	/**
	 * Deactivates every channel of the device, walking the channels page by page in the same order
	 * as activeChannels; nothing happens without a device.
	 */
	public void deactiveChannels() {
		if (_device != null) {
			 int pageItemCount, pageCount, channelCount;
		        
			 channelCount = _device.getChannels().size();
			 pageItemCount = _rowCount * _columnCount;
		        
			 pageCount = (int)Math.ceil((double)channelCount / pageItemCount);
		        
			 for (int p = 0, channelIndex = 0; p < pageCount; p++) {
			    for (int f = 0; f < pageItemCount && channelIndex < channelCount; channelIndex ++, f++) {
			    	Channel ch = _device.getChannels().get(channelIndex);
			    	ch.deactive();
			    }
			 }
		}
	}
	
	public boolean getNeedFocus() {
		return this.needFocus;
	}
	
	public void setNeedFocus(boolean value) {
		if (this.needFocus != value)
			this.needFocus = value;
	}
	
	public int getRowCount() {
		return this._rowCount;
	}

	public void setRowCount(int value) {
		this._rowCount = value;
	}

	public int getColumnCount() {
		return this._columnCount;
	}

	public void setColumnCount(int value) {
		this._columnCount = value;
	}
	
	/**
	 * Applies only to pages that already exist; pages made by a later rebuild do not get this
	 * value.
	 */
	public void setChannelPadding(float value) {
		DevicePageAdapter adapter = (DevicePageAdapter)getAdapter();
		if (adapter != null) {
			adapter.setChannelPadding(value);
		}
	}
	
	public boolean getPagingEnabled() {
		return pagerEnabled;
	}
	
	public void setPagingEnabled(boolean e) {
		pagerEnabled = e;
	}
	
	/**
	 * With paging disabled, the pager neither handles nor intercepts touch events, so they reach
	 * only the child channel views.
	 */
	public boolean onTouchEvent(MotionEvent ev) {
	    return pagerEnabled ? super.onTouchEvent(ev) : false;
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
	    return pagerEnabled ? super.onInterceptTouchEvent(ev) : false;
	}
	
	public int getPageItemCount() {
		return _rowCount * _columnCount;
	}
	
	public boolean getForzen() {
		return false;
	}
	
	/**
	 * Sets the frozen state on every page the adapter holds, including pages that are not
	 * attached; the adapter sets it again for each page as it enters or leaves range.
	 */
	public void setForzen(boolean value) {
		DevicePageAdapter adapter = (DevicePageAdapter) getAdapter();
		if (adapter != null) {
			for (ChannelPageLayout page : adapter.pages)
				page.setForzen(value);
		}
	}
	
	public void freezIfHasFrame() {
		DevicePageAdapter adapter = (DevicePageAdapter) getAdapter();
		if (adapter != null) {
			for (ChannelPageLayout page : adapter.pages) {
				for (int i = 0; i < page.getChildCount(); i++) {
					((ChannelView)page.getChildAt(i)).freezIfHasFrame();
				}
			}
		}
	}
	
	/**
	 * Besides setting the pager's own click listener, keeps the listener so per-channel clicks can
	 * be forwarded to it.
	 */
	@Override
	public void setOnClickListener(OnClickListener l) {
		super.setOnClickListener(l);
		
		_listener = l;
	}
	
	@Override
	public void setOnLongClickListener(OnLongClickListener l) {
		super.setOnLongClickListener(l);
		
		_lclistener = l;
	}
	
	/**
	 * Rebuilds all pages: existing pages are emptied and removed from the adapter before a new set
	 * is made. With 10 channels in a 2x2 grid, pageCount = ceil(10 / 4) = 3, and the pages get 4,
	 * 4 and 2 channels. The adapter is set and the pager moves to page 0 only when there is a
	 * device, so a null device just clears the old pages.
	 */
	private void updateLayout() {
		synchronized (this) {
			DevicePageAdapter adapter = (DevicePageAdapter) getAdapter();
			if (adapter != null) {
				for (ChannelPageLayout pageView : adapter.pages) {
					pageView.destory();
				}
				
				adapter.pages.clear();
				adapter.notifyDataSetChanged();
			}else {
				adapter = new DevicePageAdapter();
			}
			
			if (_device != null) {
		        int pageItemCount, pageCount, channelCount, channelIndex;
		        
		        channelIndex = 0;
		 		channelCount = _device.getChannels().size();
		        pageItemCount = _rowCount * _columnCount;
		        
		        pageCount = (int)Math.ceil((double)channelCount / pageItemCount);
		        
		        Context context = getContext();
		        for (int p = 0; p < pageCount; p++) {
		        	ChannelPageLayout pageView = new ChannelPageLayout(context);
		        	pageView._rowCount = _rowCount;
		        	pageView._columnCount = _columnCount;
		            
		            // channelIndex carries over from page to page, so each channel lands on
		            // exactly one page, in list order.
		            for (int f = 0; f < pageItemCount && channelIndex < channelCount; channelIndex ++, f++) {
		            	Channel ch = _device.getChannels().get(channelIndex);
		                pageView._relatedChannels.add(ch);
		            }
		            pageView.notifyDataChanged();
		            adapter.pages.add(pageView);
		        }
		        adapter.notifyDataSetChanged();
		        this.setAdapter(adapter);
		        this.setCurrentItem(0);
			}
		}
	}
	
	/**
	 * Returns the current page's own channel list, or null when there are no pages.
	 */
	public ArrayList<Channel> getCurrentChannels() {
		DevicePageAdapter adapter = (DevicePageAdapter) getAdapter();
		List<ChannelPageLayout> cpls = adapter != null ? adapter.pages : null;
		
		if (cpls == null || cpls.size() == 0)
			return null;
		ChannelPageLayout cpl = cpls.get(getCurrentItem());
		
		return cpl.getRelatedChannels();
	}
	
	@Override
	protected void onPageScrolled(int position, float positionOffset,
			int positionOffsetPixels) {
		super.onPageScrolled(position, positionOffset, positionOffsetPixels);
		
		// An offset of 0 means the pager has come to rest on a page, so channel activation is
		// redone once for that page rather than on every scroll frame.
		if (positionOffset == 0F) {
	        this.activeChannels();
		}
	}
}
