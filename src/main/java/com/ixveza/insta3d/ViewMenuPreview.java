/*
 * Shows a grid of saved avatars from the native library and lets the user pick one. refreshList
 * asks FlyJNILib for the face-data count and the current avatar ID. It then fills PreviewAdapter
 * with one entry per record, each holding the ID, a cached PNG thumbnail, the name and a checked
 * flag. Tapping a cell checks only that cell, sends an analytics event, switches the native avatar
 * to that ID and invokes the viewer callback. checkRefresh rebuilds the list only when the global
 * refresh flag is set, and refreshList clears that flag.
 */
package com.ixveza.insta3d;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ViewMenuPreview extends FrameLayout {
	private final int REQUEST_TUTORIAL 			= 1;
	private Context				mContext	= null;
	private View				mView		= null;
	private Button				mBtnBack	= null;
	private GridView 			mGridView	= null;
	private PreviewAdapter		mPreviewAdapter	= null;
	
	/*
	 * Private Class
	 */
	private class PreviewAdapter extends BaseAdapter {
		private Context mContext  = null;
	    /**
	     * Each entry is a map keyed "id", "thumb", "name" and "checked"; the getters below cast
	     * these values back.
	     */
	    private List<Map<String, Object>> mItems = new ArrayList<Map<String, Object>>();
	    
	    public PreviewAdapter(Context context) {
	    	mContext = context;
	    }
	    
	    public boolean addItem(String uniqID, String name, boolean beCheck) {
	    	// Thumbnails are read from dataPath/Cache/<id>.png. When the file can't be decoded,
	    	// BitmapFactory returns null and the item is still added with a null thumb, so this
	    	// always returns true.
	    	String filename = mContext.getString(R.string.dataPath)+"/Cache/"+uniqID+".png";
	    	Bitmap bitmap = BitmapFactory.decodeFile(filename);
	    	
	    	Map<String, Object> item = new HashMap<String, Object>();
            item.put("id", uniqID);
            item.put("thumb", bitmap);
            item.put("name", name);
            item.put("checked", beCheck);
            mItems.add(item);
	    	return true;
	    }
	    
	    public View getView(final int position, View view, ViewGroup parent) {
		    View cellview = view;
		    // Views recycled by the grid keep their ViewHolder in the tag; inflation and lookups
		    // happen only for new cells.
		    if (cellview == null) {
		    	LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			    cellview = inflater.inflate(R.layout.cell_item_preview, null);
			    
			    ViewHolder viewHolder = new ViewHolder();
			    RelativeLayout rlBg = (RelativeLayout) cellview.findViewById(R.id.pvbg);
			    // Each cell is a third of the screen in both directions: a 1080x1920 screen gives
			    // 360x640 cells.
			    rlBg.setLayoutParams(new LinearLayout.LayoutParams(Q3DGlobals.getScreenWidth()/3, Q3DGlobals.getScreenHeight()/3));
			    viewHolder.thumb = (ImageView)cellview.findViewById(R.id.pvimage);
			    viewHolder.thumb.setScaleType(ImageView.ScaleType.CENTER_CROP);
			    viewHolder.check = (ImageView)cellview.findViewById(R.id.pvcheck);			    
			    cellview.setTag(viewHolder);
			}

		    ViewHolder holder = (ViewHolder)cellview.getTag();			
			Bitmap bitmap = getItemThumb(position);
		    // A missing thumbnail leaves the cell empty.
		    holder.thumb.setImageBitmap(bitmap == null ? null : Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight())); 
		    
		    // INVISIBLE keeps the check mark's space, so cells line up whether checked or not.
		    if(getItemChecked(position))
		    	holder.check.setVisibility(View.VISIBLE);
		    else
		    	holder.check.setVisibility(View.INVISIBLE);

		    return cellview;
		}
	    
	    public long getItemId(int position) {
			return position;
		}	    
	    
	    public int getCount() {
	        return mItems.size();
	    }                
	    
	    public HashMap<String, Object> getItem(int position) {
	        // The cast holds because addItem always stores a HashMap.
	        return (HashMap<String, Object>)mItems.get(position);
	    }
	    
	    public String getItemUID(int position) {
	        return getItem(position).get("id").toString();
	    }
	    
		public Bitmap getItemThumb(int position) {
			return (Bitmap)(getItem(position).get("thumb"));	
		}
		
		public boolean getItemChecked(int position) {
			// Unboxing is safe because addItem always sets "checked".
			return (Boolean)(getItem(position).get("checked"));	
		}
		
	    /**
	     * Single selection: only the given position ends up true. Position 2 of 4 clears items 0,
	     * 1 and 3. A position outside the list clears all of them.
	     */
	    public void setCheckFlag(int position) {
	    	int num = this.getCount();
	        for (int i = 0; i < num; i++)
	        {
	        	if(i==position)
	        		getItem(i).put("checked", true);
	        	else
	        		getItem(i).put("checked", false);
	        }
	        notifyDataSetChanged();	    	
	    }	    
	    
	    public void remove(int index) {
	    	// Negative indexes are ignored; an index at or past the end makes ArrayList.remove
	    	// throw.
	    	if(index>=0) {
		    	mItems.remove(index);
		    	notifyDataSetChanged();
	    	}
	    }
	    
	    public void removeAll() {
	    	int size = 0;
	    	size = getCount();
	    	// No change notification here; in checkRefresh the refreshList call that follows
	    	// notifies the grid.
	    	mItems.clear();

	    }
	    
	    /**
	     * Only thumb and check are filled in by getView.
	     */
	    class ViewHolder {
	    		protected int position;
	    		protected String uniqID;
	    		protected ImageView thumb;
	    		protected ImageView check;
	    }	
	}	

	/*
	 * Custom class
	 */
	private CBMenu				mCBMenu = null;
	public interface CBMenu 
	{
		void call();
	}

	private CBToViewer				mCBToViewer = null;
	public interface CBToViewer 
	{
		void call();
	}	
	
	/*
	 * Constructor
	 */
	public ViewMenuPreview(Context context) {
		super(context);
		
		mContext = context;
        mView = LayoutInflater.from(getContext()).inflate(R.layout.view_menu_preview, null);
        addView(mView);
        /*
        * Btn Back
        */
        mBtnBack = (Button) mView.findViewById(R.id.btnPreviewBack);
        mBtnBack.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
    			// setCBMenu must be called before the back button can be tapped.
    			mCBMenu.call();
            }
        });        
        
        mGridView = (GridView) findViewById(R.id.gridview);
    	mPreviewAdapter = new PreviewAdapter(mContext);

    	// Fills the adapter before it is attached; refreshList also attaches it itself.
    	refreshList();
    	
    	mGridView.setAdapter(mPreviewAdapter);
    	mGridView.setOnItemClickListener(new AdapterView.OnItemClickListener()
    	{
    		@Override
    		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
    			Q3DGlobals.Log("d", "In PreviewAdapter's onItemClick()");       				
    			/*
    			 * Set this item to Checked Flag
    			 */
    			mPreviewAdapter.setCheckFlag(position);

    			/*
    			 * Get the unique ID of the selected avatar
    			 */
    			String UniqID = mPreviewAdapter.getItemUID(position);
    			/*
				 * GoogleAnalytics Event User Action, Change Avatar
				 */
				Q3DGlobals.sendGGA(
						"user_action", 
						"avatar_change", 
						UniqID, 
						1);    			
    			// Switches the avatar in the native layer before the viewer is shown.
    			FlyJNILib.ChangeAvatarByID(UniqID);
    			/*
    			 * Go to Viewer
    			 */
    			mCBToViewer.call();
    		}
    	});
        
        Q3DGlobals.setStatus(Q3DGlobals.APPSTATUS.LOGIN);
    }
	
    public void setCBMenu(CBMenu cb) {
        mCBMenu = cb;
    }
    
    public void setCBToViewer(CBToViewer cb) {
        mCBToViewer = cb;
    }    
    
	public void clearData() {
		mPreviewAdapter.removeAll();
	}
    
    public void refreshList() {
    	// The flag is cleared before scanning, so checkRefresh won't rebuild again until someone
    	// sets it.
    	Q3DGlobals.setNeedRefreshPreview(false);
    	
        /* scan face data and insert all data to list */
        int num = FlyJNILib.GetNumFaceData();
		Log.d("Q3DDebug =====", "Face Data Number: "+num);
		
		String curUniqID = FlyJNILib.GetCurrentAvatarUniqID();
		Log.d("Q3DDebug =====", "Current Uniqe ID: "+curUniqID);
		
		// i counts the records found, while idx advances on every pass, so null records are
		// skipped. With num 3 and a null at index 1, indexes 0, 2 and 3 are read before i reaches
		// 3.
		for(int 
				i = 0, idx = 0 ; 
				i < num ;
				idx++) {
			
			JNIFaceData data = new JNIFaceData();
			// The result is reassigned because the call may return null for an index with no
			// record.
			data = FlyJNILib.GetFaceDataByIndex(data, idx);
			if(data != null) {
				Log.d("Q3DDebug =====", "UniqID: "+data.uniqID+"\n"+"Name: "+data.name);
				/*
				 * Mark the item that is the current avatar
				 */
				boolean beCheck = false;
				// Only the record whose ID equals the current avatar ID starts checked.
				beCheck = data.uniqID.equals(curUniqID);								
				mPreviewAdapter.addItem(data.uniqID, data.name, beCheck);
				i++;
				Log.d("Q3DDebug =====", "End UniqID: "+data.uniqID+"\n"+"Name: "+data.name);
			}
		}
		// Re-attaching and notifying makes the grid redraw with the items just appended.
		mGridView.setAdapter(mPreviewAdapter);			
		mPreviewAdapter.notifyDataSetChanged();
		
    }
    
    public void checkRefresh() {
    	if(Q3DGlobals.getNeedRefreshPreview()) {
    		// refreshList only appends, so the old items are cleared first to avoid duplicates.
    		mPreviewAdapter.removeAll();
    		refreshList();
    	}
    }
		    
}
