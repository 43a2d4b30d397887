/*
 * Shows every face record held by the native library as a grid of thumbnails and lets the user
 * switch avatars. onCreate builds the adapter, fills it through onRefresh before attaching it to
 * the grid, and a tap passes that item's id to FlyJNILib.ChangeAvatarByID and closes the screen.
 * Each item is a map holding the id, a thumbnail decoded from a cached PNG, the name, and whether
 * it matches the current avatar id, which getView shows as a visible check mark. A Flurry session
 * is opened in onStart and ended in onStop.
 */
package com.ixveza.insta3d;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.flurry.android.FlurryAgent;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ActivityMenuPreview extends Activity {

	private final int REQUEST_TUTORIAL = 1;
	private Button mBtnBack = null;
	private PreviewAdapter mPreviewAdapter = null;
	
	@Override
	protected void onStart(){
		super.onStart();
		// Paired with onEndSession in onStop, so a session spans the time this screen is visible.
		FlurryAgent.onStartSession(this, "YOUR_FLURRY_API_KEY");
	}
    
	@Override
	protected void onStop(){
		super.onStop();
		FlurryAgent.onEndSession(this);
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_menu_preview);
		
		mBtnBack = (Button)findViewById(R.id.btnPreviewBack);
		
		mBtnBack.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		
		//-------------------------------------------------------
		final GridView gridview = (GridView)findViewById(R.id.gridview);
		mPreviewAdapter = new PreviewAdapter(this);
		// Filling before setAdapter gives the grid the full list on its first layout; each addItem
		// also calls notifyDataSetChanged.
		onRefresh();
		gridview.setAdapter(mPreviewAdapter);

		//	Click gridviewcell: switch to the chosen avatar
		gridview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
				// The "id" entry is the uniqID string stored by addItem, so the native call
				// receives the same id it reported for that index.
				FlyJNILib.ChangeAvatarByID(mPreviewAdapter.getItem(position).get("id").toString());
				finish();
			}
		});

		//-------------------------------------------------------
		Q3DGlobals.setStatus(Q3DGlobals.APPSTATUS.LOGIN);
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
	}

	//	Fill the adapter with every face data known to the native library
	public void onRefresh() {
		int nFaceDataNum = FlyJNILib.GetNumFaceData();
		Log.d("Insta3D =====","Face Data Number: " + nFaceDataNum);
		String curID = FlyJNILib.GetCurrentAvatarUniqID();
		Log.d("Insta3D =====","Current Uniqe ID: " + curID);
		// With a count of 0 the loop body never runs; with a count of 2 and a null at index 1,
		// indices 0, 1 and 2 are read.
		int total = 0;
		//	Indices may have gaps, so count only the entries actually found
		for (int i = 0; total<nFaceDataNum; i++){
			JNIFaceData faceData = new JNIFaceData();
			faceData = FlyJNILib.GetFaceDataByIndex(faceData,i);
			if(faceData!=null){
				Log.d("Insta3D =====","UniqID: " + faceData.uniqID + "\nName: " + faceData.name);
				// The check flag is fixed when the item is added; choosing an avatar closes the
				// activity instead of updating the flags.
				boolean beCheck = faceData.uniqID.equals(curID);
				mPreviewAdapter.addItem(faceData.uniqID, faceData.name, beCheck);
				total++;
			}
		}
	}

	//=======================================================================
	//	GridView adapter for display
	//=======================================================================
	private class PreviewAdapter extends BaseAdapter {
		
		private Context mContext = null;
		/**
		 * Items in the order onRefresh adds them; a grid position is the index into this list.
		 */
		private List<Map<String, Object>> mItems = new ArrayList<Map<String,Object>>();
		
		public PreviewAdapter(Context context){
			mContext = context;
		}

		//	Fill the adapter
		public boolean addItem(String idstr, String name, boolean beCheck){
			// For example, id "abc" gives "<dataPath>/Cache/abc.png", where the viewer writes it.
			String path = mContext.getString(R.string.dataPath) + "/Cache/" + idstr +".png";
			// BitmapFactory.decodeFile returns null when the file is missing or cannot be decoded;
			// that null is stored and getView then shows no image.
			Bitmap mbitmap = BitmapFactory.decodeFile(path);
	        Map<String, Object> map;
			map = new HashMap<String, Object>();
			map.put("id", idstr);
			map.put("thumb", mbitmap);
			map.put("name", name);
			map.put("checked", beCheck);
			mItems.add(map);
	        notifyDataSetChanged();
			return true;
		}
		
		//	The view displayed in GridViewCell
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View v = convertView;
			ViewHolder holder;
			if( v==null ){
				String vsName = Context.LAYOUT_INFLATER_SERVICE;
				LayoutInflater vi = (LayoutInflater)mContext.getSystemService(vsName);
				v = vi.inflate(R.layout.cell_item_preview, null);
				holder = new ViewHolder();
				holder.thumb = (ImageView)v.findViewById(R.id.pvimage);
				// Each thumbnail is a third of the screen width and height, e.g. a 1080x1920
				// screen gives 360x640.
				int piw = Q3DGlobals.getScreenWidth() / 3;
				int pih = Q3DGlobals.getScreenHeight() / 3;
				RelativeLayout.LayoutParams laip = new RelativeLayout.LayoutParams(piw, pih);
				holder.thumb.setLayoutParams(laip);
				holder.thumb.setScaleType(ImageView.ScaleType.CENTER_CROP);	//work with landscape image
				holder.check = (ImageView)v.findViewById(R.id.pvcheck);
				v.setTag(holder);
			}
			else{
				// Recycled cells already carry their holder, so the views are looked up and sized
				// only once per cell.
				holder = (ViewHolder)v.getTag();
			}
			Bitmap bmp = getItemThumb(position);
			// A missing thumbnail leaves the cell empty.
			holder.thumb.setImageBitmap(bmp == null ? null : Bitmap.createBitmap(bmp, 0, 0, bmp.getWidth(), bmp.getHeight()));
			// Unboxes the Boolean that addItem stored under "checked".
			boolean isChecked = getItemChecked(position);
			if( isChecked==true ){
				holder.check.setVisibility(View.VISIBLE);
			}
			else{
				// INVISIBLE rather than GONE keeps the check mark's space, so the cell layout
				// stays the same.
				holder.check.setVisibility(View.INVISIBLE);
			}
			return v;
		}
		class ViewHolder{
			protected String uniqID;
			protected int position;
			protected ImageView thumb;
			protected ImageView check;
		}
		
		@Override
		public long getItemId(int position) {
			// Ids are the positions, matching the list index.
			return position;
		}

		@Override
		public int getCount() {
			return mItems.size();
		}

		@Override
		public HashMap<String, Object> getItem(int position) {
			// The cast holds because addItem stores only HashMap instances.
			return (HashMap<String, Object>)mItems.get(position);
		}

		//	Get the cover thumb of preview
		public Bitmap getItemThumb(int position) {
			return (Bitmap)getItem(position).get("thumb");
		}
		
		public boolean getItemChecked(int position) {
			return (Boolean)getItem(position).get("checked");
		}
		
	}
	
}
