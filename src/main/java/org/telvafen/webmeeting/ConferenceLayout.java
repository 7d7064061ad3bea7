/*
 * Lays out VideoView children in one of two ways: as a near-square grid of the visible non-screen
 * views, or as a full-size screen-share view with the presenter's view in a quarter-size box at
 * the bottom-right corner. Views are registered through addView, which also picks out the screen
 * and local views by their tags. The sharing and video mode methods set each view's presenter and
 * hidden flags. onMeasure and onLayout then both recompute the presenter and grid sizes from the
 * current bounds and orientation, and read those flags to size and place each child.
 */
package org.telvafen.webmeeting;

import android.content.Context;
import android.content.res.Configuration;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;

import org.webrtc.EglBase;

public class ConferenceLayout extends ViewGroup{

	int deviceW=0, deviceH=0;

	int videoW=0, videoH=0;
	int presenterW=0, presenterH=0;

	int rowcount=0, colcount=0;
	/**
	 * Set by each updateSize; onLayout reads it to avoid dividing by a zero column count.
	 */
	int visibleCount = 0;

	VideoView localVideoView=null;
    VideoView screenView=null;
    
    /**
     * Every registered view, including the screen and local views, in the order added; grid cells
     * are filled in this order.
     */
    ArrayList<VideoView> list = null;
	
    
	public ConferenceLayout(Context context) {
		super(context);
		init(context);
	}

	public ConferenceLayout(Context context,AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}
	
	public ConferenceLayout(Context context,AttributeSet attrs,int defStyle) {
		super(context, attrs,defStyle);
		init(context);
	}
	
	private void init(Context con){
		list = new ArrayList<VideoView>();
	}
	
	/**
	 * Adds the view to the list only. Each view must carry a tag, since a null tag makes the
	 * equals calls throw.
	 */
	public void addView(VideoView v){
		list.add(v);
		if(v.getTag().equals("sharing_video_view")) screenView=v;
		if(v.getTag().equals("local_video_view")) localVideoView=v;
	}
	
	public int viewCount(){
		if(list!=null)
			return list.size();
		else
			return 0;
	}
	
	public VideoView getView(int i){
		if(list!=null)
			return list.get(i);
		else
			return null;
	}	
	
	public VideoView searchView(String partId){
		for(int i=0; i<viewCount(); i++){
			VideoView v = getView(i);
			if(v!=screenView){
				if(partId.equals(v.partID)) return v;
			}			
		}
		return null;
	}

	/**
	 * Returns the first view that is neither the screen nor the local view and is not acquired, or
	 * null when all are taken.
	 */
	public VideoView searchAvailableView(){
		for(int i=0; i<viewCount(); i++){
			VideoView v = getView(i);
			if(v!=screenView){
				if(v!=localVideoView){
					if(!v.isAcquired()) return v;
				}
			}			
		}
		return null;
	}

	public void initViews(EglBase.Context context){
		for(int i=0;i<viewCount();i++){
			VideoView v = getView(i);
			// The second flag is false only for the screen view, and the third is true only for
			// the local view.
			v.initRenderer(context,v!=screenView,v==localVideoView);
		}		
	}
	
	public void releaseViews(){
		for(int i=0;i<viewCount();i++){
			getView(i).releaseRenderer();
		}		
	}

	private void updateSize(){
		boolean bPortrait = getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT;
		
		// In portrait the two sides are swapped, so a 1080x1920 portrait screen gives presenterW
		// 480 and presenterH 270.
		if(bPortrait){
			presenterW=deviceH / 4;
			presenterH=deviceW / 4;
		}
		else
		{
			presenterW=deviceW / 4;
			presenterH=deviceH / 4;
		}
		
		updateGridSize(getVisibleCount(),deviceW,deviceH,bPortrait);
	}
	
	private void updateGridSize(int count,int dw,int dh,boolean portrait){
		// Rows are round(sqrt(count)) and columns are ceil(count / rows), so the grid is
		// near-square, e.g. 5 views give 2 rows and 3 columns.
		rowcount = (int)Math.round( Math.sqrt( count ) );
		colcount = 0;

		// With no visible views, rowcount and colcount stay 0 and the cell size keeps its old
		// value.
		if(rowcount>0){
			colcount = (count + rowcount - 1) / rowcount;
			if(colcount>0){
				// In portrait the grid is turned, so 5 views become 3 rows of 2.
				if(portrait){
					int hh = rowcount;
					rowcount = colcount;
					colcount = hh;
				}
				
				videoW=dw / colcount;
				videoH=dh / rowcount;
			}
		}
	}
	
	private int getVisibleCount(){
		visibleCount = 0;

		for(int i=0;i<list.size();i++){
			VideoView v = list.get(i);
			if(v!=screenView){
				if(v.isVisible()){
					visibleCount++;
				}
			}
		}

		return visibleCount;
	}
	
	public void setPresenterView(VideoView v,String contentType,String presenterId){
		//conf mode
		switch(contentType){
			case "screen":
			case "assistance":
		        
				// An empty presenter id leaves the view's presenter and hidden state as they were.
				if(!presenterId.equals("")){

					if(v.partID.equals(presenterId)){
						v.setPresenter(true);
						v.hide(false);
						v.bring2Front();
					}
					else
					{
						v.setPresenter(false);
						v.hide(true);
					}
				}
				
				break;

			default:
				v.setPresenter(false);
				v.hide(false);
				break;
		}
		
	}
		
	public void setSharingMode(String contentType,String presenterId){
		Log.i("org.telvafen.webmeeting","setSharingMode");
		
		// screenView must already have been registered through addView, or this throws.
		screenView.hide(false);
		
		for(int i=0;i<this.viewCount();i++){
			VideoView v = getView(i);
			if(v!=screenView){
				setPresenterView(v,contentType,presenterId);
			}
		}
	}

	public void setVideoMode(){
		Log.i("org.telvafen.webmeeting","setVideoMode");

		screenView.hide(true);

		for(int i=0;i<this.viewCount();i++){
			VideoView v = getView(i);
			if(v!=screenView){
				v.setPresenter(false);
				v.hide(false);
			}
		}
	}	

	@Override
	protected void onMeasure(int widthMS, int heightMS) {

		// An unspecified spec yields Integer.MAX_VALUE; an exact or at-most spec yields its size.
		deviceW = getDefaultSize(Integer.MAX_VALUE, widthMS);
        deviceH = getDefaultSize(Integer.MAX_VALUE, heightMS);
        
    	updateSize();

        setMeasuredDimension(MeasureSpec.makeMeasureSpec(deviceW, MeasureSpec.EXACTLY),MeasureSpec.makeMeasureSpec(deviceH, MeasureSpec.EXACTLY));
		
        int normalSizeW = MeasureSpec.makeMeasureSpec(videoW, MeasureSpec.EXACTLY);
        int normalSizeH = MeasureSpec.makeMeasureSpec(videoH, MeasureSpec.EXACTLY);
        
        // Children are measured only once a screen view exists: it fills the whole area,
        // presenters get the quarter box and all other views one grid cell.
        if(screenView!=null){
        	screenView.measure(MeasureSpec.makeMeasureSpec(deviceW, MeasureSpec.EXACTLY),MeasureSpec.makeMeasureSpec(deviceH, MeasureSpec.EXACTLY));
        	
	        for(int i=0;i<list.size();i++){
	        	VideoView v = list.get(i);
	        	if(v!=screenView){
	        	
	        		if(v.isPresenter()){
	        	        v.measure(MeasureSpec.makeMeasureSpec(presenterW, MeasureSpec.EXACTLY),MeasureSpec.makeMeasureSpec(presenterH, MeasureSpec.EXACTLY));
	        		}
	        		else
	        			v.measure(normalSizeW,normalSizeH);
	        	}
	        }
        
        }

	}	

	@Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {

		// Sizes are recomputed from the final bounds, which also refreshes the visibleCount read
		// below.
		deviceW = r - l;
        deviceH = b - t;
        
    	updateSize();

        if(screenView!=null){
	        if(screenView.isVisible()){
		        screenView.layout(0, 0, screenView.getMeasuredWidth(), screenView.getMeasuredHeight());
		        
		        // only the first presenter is placed in the bottom-right corner
		        for(int i=0;i<list.size();i++){
		        	VideoView v = list.get(i);
		        	if(v!=screenView){
		        		if(v.isPresenter()){
		        			int x = deviceW - presenterW;
		        			int y = deviceH - presenterH;
		        			
		        		    v.layout(x,y,x + v.getMeasuredWidth(), y + v.getMeasuredHeight());
		        		    v.bringToFront();
		        		    return;
		        		}
		        	}
		        }
	
	        }
	        else
	        {
	        	int curCount = 0;
	        	
	        	// When visibleCount is 0, colcount is 0 too, so this check keeps the division and
	        	// modulo below from failing.
	        	if(visibleCount!=0){
		        	for(int i=0;i<list.size();i++){
		        		VideoView v = list.get(i);
		        		if(v!=screenView){
		        			if(v.isVisible()){
		        				// Views are placed row by row in list order: with 3 columns, the
		        				// fourth visible view (curCount 3) goes to row 1, column 0, at x 0
		        				// and y videoH.
		        				int r1 = curCount / colcount;
		        				int c1 = curCount % colcount;
		        				int x = c1 * videoW;
		        				int y = r1 * videoH;
		        			
		        			    v.layout(x,y,x + v.getMeasuredWidth(), y + v.getMeasuredHeight());
		        			    
		        			    curCount++;
		        			}
		        		}
		        		
		        	}
	        	}
        	
	        }
        }

    }
	

}
