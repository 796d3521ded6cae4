/*
 * Manages offline map data through an MKOfflineMap, using a two-page pager. One page lists every
 * city, with expandable provinces and a search box, and starts downloads. The other lists only
 * cities that already have download info, and pauses, resumes or deletes them. onActivityCreated
 * must run before anything else: it creates offlineMap, both page views and the pager, and
 * registers a connectivity receiver that restarts downloads when wifi returns and pauses them when
 * it is lost. Both pages read per-city status live from offlineMap and refresh each other after
 * user actions or offlineMap callbacks.
 */
package com.calvilia.acbxt.app.fragment;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.baidu.mapapi.map.offline.MKOLSearchRecord;
import com.baidu.mapapi.map.offline.MKOLUpdateElement;
import com.baidu.mapapi.map.offline.MKOfflineMap;
import com.baidu.mapapi.map.offline.MKOfflineMapListener;
import com.calvilia.acbxt.Constants;
import com.calvilia.acbxt.R;
import com.calvilia.acbxt.net.HttpUtils;
import com.calvilia.inject.Inject;
import com.calvilia.inject.annotation.InjectClick;
import com.calvilia.inject.annotation.InjectContentView;
import com.calvilia.inject.annotation.InjectItemClick;
import com.calvilia.inject.annotation.InjectView;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

@InjectContentView(layout = R.layout.offlinemap_fragment)
public class FragmentOfflineMap extends Fragment implements MKOfflineMapListener{
	private MKOfflineMap offlineMap;
	private DownloadView downloadView;
	private AllView allView;
	/**
	 * Last known wifi state, so the receiver calls startAll only on a change from non-wifi to
	 * wifi, not on every wifi broadcast.
	 */
	private boolean isWifiNetwork;
	private MyReceiver receiver;
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		setTitle(R.string.menu_offline_map);
		offlineMap = new MKOfflineMap();
		// init registers this fragment as the listener before importOfflineData runs, so that any
		// state callback it produces reaches onGetOfflineMapState.
		offlineMap.init(this);
		offlineMap.importOfflineData();
		// Both views are created before the pager, because the pager adapter adds these exact
		// instances as its pages instead of inflating new ones.
		downloadView = new DownloadView(appMain);
		allView = new AllView(appMain);
		// frame
		new ViewOperation(getView());
		
		// conn change
		isWifiNetwork = HttpUtils.isWifi(appMain);
		final IntentFilter intentFilter = new IntentFilter();  
		intentFilter.addAction(Constants.CONNECTIVITY_CHANGE_ACTION);  
		receiver = new MyReceiver();
		appMain.registerReceiver(receiver, intentFilter);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		destroy();
	}
	
	/**
	 * Releases the receiver and the offline map; nulling offlineMap makes a repeated call skip
	 * offlineMap.destroy.
	 */
	public void destroy(){
		appMain.unregisterReceiver(receiver);
		if(offlineMap!=null){
			offlineMap.destroy();
			offlineMap = null;
		}
	}
	
	@Override
	public void onGetOfflineMapState(int type, int state) {
		// 6: new offline data imported
		if(type == 6){
			List<MKOLSearchRecord> data = offlineMap.getOfflineCityList();
			allView.onUpdate(data);
			downloadView.onUpdate(data);
		}else{
			allView.onUpdate();
			downloadView.onUpdate(type,state);
		}
	}
	
	/**
	 * Binds the view pager and the sliding selector under the two tab buttons, which switch pages
	 * with a smooth scroll.
	 */
	class ViewOperation{
		private MyAdapter adapter;
		@InjectView(id=R.id.viewpager)
		private ViewPager mViewPager;
		@InjectView(id=R.id.offline_select)
		private View selectView;
		public ViewOperation(View v) {
			Inject.init(this, v);
			adapter = new MyAdapter();
			mViewPager.setAdapter(adapter);
			mViewPager.setOnPageChangeListener(adapter);
			adapter.onPageSelected(0);
		}
		
		@InjectClick(id=R.id.offline_download)
		public void actionDownload(View v){
			mViewPager.setCurrentItem(0, true);
		}
		@InjectClick(id=R.id.offline_all)
		public void actionAll(View v){
			mViewPager.setCurrentItem(1, true);
		}
		
		/**
		 * Page 0 is downloadView and page 1 is allView; the same two instances are attached and
		 * detached as the pager needs them.
		 */
		class MyAdapter extends PagerAdapter implements ViewPager.OnPageChangeListener {

			@Override
			public int getCount() {
				return 2;
			}

			@Override
			public boolean isViewFromObject(View view, Object object) {
				// Works by identity because instantiateItem returns the page view itself as its
				// key object.
				return view == object;
			}
			
			@Override
			public Object instantiateItem(ViewGroup container, int position) {
				FrameLayout layout = null;
				if(position==0){
					container.addView(downloadView);
					layout = downloadView;
				}else{
					container.addView(allView);
					layout = allView;
				}
				return layout;
			}

			@Override  
	        public void destroyItem(ViewGroup container, int position, Object object) {
				if(position==0){
					container.removeView(downloadView);
				}else{
					container.removeView(allView);
				}
	        }

			@Override
			public void onPageScrollStateChanged(int state) {
			}

			@Override
			public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
				// While dragging, the selector follows the finger at half speed. For example, with
				// a measured width of 400 and 200 px dragged, scrollTo(100 - 100) = scrollTo(0).
				// At rest on page 0 it returns to width/4 (100); at rest on page 1 it keeps the
				// last position reached while dragging.
				if(positionOffsetPixels>0){
					selectView.scrollTo(selectView.getMeasuredWidth()/4-positionOffsetPixels/2, 0);
				}else{
					if(position==0){
						selectView.scrollTo(selectView.getMeasuredWidth()/4, 0);
					}
				}
			}

			@Override
			public void onPageSelected(int position) {
			}

		}
		
	}
	
	/**
	 * Page showing the whole city list, or a search result. Province rows expand inline, and city
	 * rows start a download.
	 */
	class AllView extends FrameLayout{
		/**
		 * The rows currently shown: either allCities, with expanded children inserted into it, or
		 * the list returned by searchCity.
		 */
		private List<MKOLSearchRecord> data;
		private List<MKOLSearchRecord> allCities;
		@InjectView(id=R.id.all_list)
		private ListView listView;
		@InjectView(id=R.id.all_search)
		private EditText searchView;
		/**
		 * Province IDs currently expanded; checked both to toggle on click and to pick the up or
		 * down arrow when drawing.
		 */
		private Set<Integer> expandedIds;
		private MyAdapter adapter;
		
		public AllView(Context context) {
			super(context);
			expandedIds = new HashSet<Integer>();
			appMain.getLayoutInflater().inflate(R.layout.offlinemap_fragment_all, this, true);
			Inject.init(this,this);
			adapter = new MyAdapter();
			listView.setAdapter(adapter);
			searchView.addTextChangedListener(new MyWatcher());
		}
		
		/**
		 * data and allCities point to the same list. allCities is what an empty search box restores.
		 * A null argument keeps the previous list.
		 */
		public void onUpdate(List<MKOLSearchRecord> data){
			if(data!=null){
				this.allCities = data;
				this.data = data;
			}
			onUpdate();
		}
		
		/**
		 * Only redraws the rows, since each row reads its status from offlineMap at draw time.
		 */
		public void onUpdate(){
			adapter.notifyDataSetChanged();
		}
		
		@InjectItemClick(id=R.id.all_list)
		public void actionItemClick(AdapterView<?> parent, View view, int position, long id){
			// Province rows (cityType 1) toggle expansion. expandedIds holds the expanded province
			// IDs, and the children are inserted right after the parent row and removed again on
			// collapse.
			MKOLSearchRecord record = data.get(position);
			if(record.cityType==1){
				if(expandedIds.contains(record.cityID)){
					expandedIds.remove(record.cityID);
					data.removeAll(record.childCities);
				}else{
					expandedIds.add(record.cityID);
					data.addAll(position+1, record.childCities);
				}
			}else{
				// A download starts only for a city with no update info yet, and only on wifi. The
				// download list is then rebuilt from the whole city list (not a search result, which
				// would drop the other downloads), so the new city gets indexed.
				MKOLUpdateElement updateInfo = offlineMap.getUpdateInfo(record.cityID);
				// A non-null updateInfo means the city already has a download entry, so the click
				// only redraws.
				if (updateInfo == null) {
					if(HttpUtils.isWifi(appMain)){
						offlineMap.start(record.cityID);
						downloadView.onUpdate(allCities);
					}else{
						showLongToast(R.string.offline_wifi);
					}
				}
			}
			// Redraws after every click, so an expansion, collapse or new download state shows at
			// once.
			adapter.notifyDataSetChanged();
		}
		
		/**
		 * getItem and getItemId return fixed values; the rows and the click handler index data by
		 * position directly.
		 */
		class MyAdapter extends BaseAdapter{
			private DecimalFormat decimalFormat = new DecimalFormat("#.#");
			@Override
			public int getCount() {
				return data==null?0:data.size();
			}

			@Override
			public Object getItem(int position) {
				return null;
			}

			@Override
			public long getItemId(int position) {
				return 0;
			}

			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				if(convertView==null){
					// Rows are recycled, so each branch below sets every view it touches to keep a
					// reused row from showing stale text or icons.
					convertView = appMain.getLayoutInflater().inflate(R.layout.offlinemap_fragment_all_item, parent, false);
				}
				
				MKOLSearchRecord record = data.get(position);
				TextView textView = (TextView)convertView.findViewById(R.id.item_name);
				textView.setText(record.cityName);
				
				textView = (TextView)convertView.findViewById(R.id.item_status);
				MKOLUpdateElement updateInfo = offlineMap.getUpdateInfo(record.cityID);
				// Cities with no download entry show an empty status.
				if(updateInfo==null){
					textView.setText("");
				}else{
		            // Each status code maps to its own string resource; any code not listed leaves
		            // the status blank.
		            switch (updateInfo.status){
		                case MKOLUpdateElement.UNDEFINED:
		                	textView.setText(R.string.offline_status_undefined);
		                    break;
		                case MKOLUpdateElement.DOWNLOADING:
		                	// DOWNLOADING at 100 percent is already shown as finished.
		                	if(updateInfo.ratio==100)
		                		textView.setText(R.string.offline_status_finished);
		                	else
		                		textView.setText(R.string.offline_status_downloading);
		                    break;
		                case MKOLUpdateElement.WAITING:
		                	textView.setText(R.string.offline_status_waiting);
		                    break;
		                case MKOLUpdateElement.SUSPENDED:
		                	textView.setText(R.string.offline_status_suspended);
		                    break;
		                case MKOLUpdateElement.FINISHED:
		                	textView.setText(R.string.offline_status_finished);
		                    break;
		                case 5:
		                	textView.setText(R.string.offline_status_eoldsmd5error);
		                    break;
		                case 6:
		                	textView.setText(R.string.offline_status_eoldsneterror);
		                    break;
		                case 7:
		                	textView.setText(R.string.offline_status_eoldsioerror);
		                    break;
		                case 8:
		                	textView.setText(R.string.offline_status_eoldswifierror);
		                    break;
		                case 9:
		                	textView.setText(R.string.offline_status_eoldsmissdata);
		                    break;
		                default:
		                	textView.setText("");
		                	break;
		            }
				}
				
				
				// item size
				textView = (TextView)convertView.findViewById(R.id.item_size);
				ImageView imageView = (ImageView)convertView.findViewById(R.id.item_more);
				// Province rows put R.string.offline_status_undefined in the size slot and show an
				// arrow that reflects expandedIds. City rows show their size and a download icon.
				if(record.cityType==1){
					textView.setText(R.string.offline_status_undefined);
					if(expandedIds.contains(record.cityID))
						imageView.setImageResource(R.drawable.bt_offline_up);
					else
						imageView.setImageResource(R.drawable.bt_offline_down);
				}else{
					textView = (TextView)convertView.findViewById(R.id.item_size);
					// Sizes of 1 MiB and above are shown in M, others in K, with at most one
					// decimal. For example, 3670016 bytes gives "3.5" M and 512000 gives "500" K;
					// 1048575 stays in K and rounds to "1024".
					if(record.size >= (1024*1024)){
						textView.setText(getString(R.string.offline_unit_m,decimalFormat.format(record.size/(1024.0*1024.0))));
					}else{
						textView.setText(getString(R.string.offline_unit_k,decimalFormat.format(record.size/1024.0)));
					}	
					// The download icon is greyed out once the city has any status other than
					// UNDEFINED, matching the click handler, which starts only cities with no
					// entry.
					if(updateInfo!=null && updateInfo.status!=MKOLUpdateElement.UNDEFINED){
						imageView.setImageResource(R.drawable.offline_download_disabled);
					}else{
						imageView.setImageResource(R.drawable.offline_download);
					}
				}
				
				return convertView;
			}
			
		}
		
		class MyWatcher implements TextWatcher{
			@Override
			public void beforeTextChanged(CharSequence s, int start,
					int count, int after) {
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
			}

			@Override
			public void afterTextChanged(Editable s) {
				// Clearing the box restores allCities, including any expanded children still
				// inserted in it. Any other text replaces data with a fresh search result, on
				// which expansion then works the same way.
				if(s.length()==0){
					data = allCities;
				}else{
					data = offlineMap.searchCity(s.toString());
				}
				adapter.notifyDataSetChanged();
			}
			
		}
	}
	
	/**
	 * Page listing cities that have download info. Tapping a row opens an operation panel with
	 * start/pause and delete buttons.
	 */
	class DownloadView extends FrameLayout{
		/**
		 * Position of the row whose operation panel is open, or -1 when none is. Cleared after
		 * either panel button is pressed.
		 */
		private int selected = -1;
		private List<MKOLSearchRecord> data = new ArrayList<MKOLSearchRecord>();
		@SuppressLint("UseSparseArrays") 
		private Map<Integer, MKOLSearchRecord> index = new HashMap<Integer, MKOLSearchRecord>();
		@InjectView(id=R.id.download_list)
		private ListView listView;
		@InjectView(id=R.id.download_no_data)
		private View noDataView;
		private MyAdapter adapter;

		public DownloadView(Context context) {
			super(context);
			appMain.getLayoutInflater().inflate(R.layout.offlinemap_fragment_download, this, true);
			Inject.init(this,this);
			adapter = new MyAdapter();
			listView.setAdapter(adapter);
		}
		
		/**
		 * Resumes suspended downloads, restarts any other non-active status by remove then start,
		 * and leaves downloading, waiting and finished cities as they are.
		 */
		public void startAll(){
			for(MKOLSearchRecord d : data){
				MKOLUpdateElement u = offlineMap.getUpdateInfo(d.cityID);
				switch (u.status) {
				case MKOLUpdateElement.DOWNLOADING:
				case MKOLUpdateElement.FINISHED:
				case MKOLUpdateElement.WAITING:
					break;
				case MKOLUpdateElement.SUSPENDED:
					offlineMap.start(d.cityID);
					break;
				default:
					offlineMap.remove(d.cityID);
					offlineMap.start(d.cityID);
					break;
				}
			}
			adapter.notifyDataSetChanged();
		}
		
		/**
		 * Pauses downloading, waiting and suspended cities and leaves finished ones. Any other
		 * status is removed and then paused.
		 */
		public void stopAll(){
			for(MKOLSearchRecord d : data){
				MKOLUpdateElement u = offlineMap.getUpdateInfo(d.cityID);
				switch (u.status) {
				case MKOLUpdateElement.WAITING:
				case MKOLUpdateElement.DOWNLOADING:
				case MKOLUpdateElement.SUSPENDED:
					offlineMap.pause(d.cityID);
					break;
				case MKOLUpdateElement.FINISHED:
					break;
				default:
					offlineMap.remove(d.cityID);
					offlineMap.pause(d.cityID);
					break;
				}
			}
			adapter.notifyDataSetChanged();
		}
		
		/**
		 * Rebuilds the rows from a city list, keeping only cities that offlineMap has update info
		 * for. Provinces contribute their children rather than themselves. For example, a province
		 * with three children, one of them downloading, plus a standalone downloaded city, gives
		 * two rows. A null list keeps the current rows.
		 */
		public void onUpdate(List<MKOLSearchRecord> data){
			if(data!=null){
				this.data.clear();
				this.index.clear();
				for(MKOLSearchRecord d:data){
					if(d.cityType==1){
						for(MKOLSearchRecord cd :d.childCities){
							MKOLUpdateElement updateInfo = offlineMap.getUpdateInfo(cd.cityID);
							// The containsKey check matters because AllView inserts expanded
							// children into the shared list, so the same city can appear both
							// inside its province and as a top-level entry.
							if(updateInfo != null && !index.containsKey(cd.cityID)){
								this.data.add(cd);
								index.put(cd.cityID,cd);
							}
						}
					}else{
						MKOLUpdateElement updateInfo = offlineMap.getUpdateInfo(d.cityID);
						if(updateInfo != null && !index.containsKey(d.cityID)){
							this.data.add(d);
							index.put(d.cityID,d);
						}
					}
				}
			}
			onUpdate();
		}
		
		public void onUpdate(int type, int state) {
			// 0: download progress update, state is the city id
			if(type==0){
				MKOLSearchRecord record = index.get(state);
				if(record!=null){
					MKOLUpdateElement updateInfo = offlineMap.getUpdateInfo(record.cityID);
					if(updateInfo!=null){
						int i = data.indexOf(record);
						// Only the row on screen is patched, instead of redrawing the whole list
						// on every progress tick. For example, row 12 with the first visible
						// position 10 is child 2. Rows off screen give null and are drawn by
						// getView when scrolled into view.
						View view = listView.getChildAt(i-listView.getFirstVisiblePosition());
						if(view!=null){
							TextView status = (TextView)view.findViewById(R.id.item_status);
							if(updateInfo.ratio==100)
								status.setText(R.string.offline_status_finished_d);
							else
								status.setText(updateInfo.ratio+"%");
							
							// Keeps the open panel consistent while a download finishes: the
							// start/pause button disappears at 100 percent.
							if(selected==i){
								if(updateInfo.ratio==100)
									view.findViewById(R.id.item_start).setVisibility(View.GONE);
								else
									view.findViewById(R.id.item_start).setVisibility(View.VISIBLE);
							}
						}
					}
				}
			}else{
				adapter.notifyDataSetChanged();
	        }
		}
		
		public void onUpdate(){
			// Switches to the empty placeholder when no city has download info.
			if(data==null || data.size()==0){
				listView.setVisibility(View.GONE);
				noDataView.setVisibility(View.VISIBLE);
			}else{
				listView.setVisibility(View.VISIBLE);
				noDataView.setVisibility(View.GONE);
			}
			adapter.notifyDataSetChanged();
		}
		
		@InjectItemClick(id=R.id.download_list)
		public void actionItemClick(AdapterView<?> parent, View view, int position, long id){
			// Tapping the open row closes its panel; tapping another row moves the panel there, so
			// at most one panel is open.
			if(selected==position){
				selected = -1;
			}else{
				selected = position;
			}
			adapter.notifyDataSetChanged();
		}
		
		/**
		 * Also handles the panel's start/pause and delete buttons; each button carries its row's
		 * record in its tag.
		 */
		class MyAdapter extends BaseAdapter implements View.OnClickListener{
			private DecimalFormat decimalFormat = new DecimalFormat("#.#");
			@Override
			public int getCount() {
				return data==null?0:data.size();
			}

			@Override
			public Object getItem(int position) {
				return null;
			}

			@Override
			public long getItemId(int position) {
				return 0;
			}

			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				if(convertView==null){
					convertView = appMain.getLayoutInflater().inflate(R.layout.offlinemap_fragment_download_item, parent, false);
				}
				
				MKOLSearchRecord record = data.get(position);
				TextView textView = (TextView)convertView.findViewById(R.id.item_name);
				textView.setText(record.cityName);
				
				textView = (TextView)convertView.findViewById(R.id.item_size);
				if(record.size >= 1024*1024){
					textView.setText(getString(R.string.offline_unit_m_d,decimalFormat.format(record.size/(1024.0*1024.0))));
				}else{
					textView.setText(getString(R.string.offline_unit_k_d,decimalFormat.format(record.size/1024.0)));
				}
				// Rows here were added only when update info existed, so status is read from it
				// without a null check.
				MKOLUpdateElement updateInfo = offlineMap.getUpdateInfo(record.cityID);
				if (selected == position) {
					convertView.findViewById(R.id.item_operation).setVisibility(
							View.VISIBLE);
					TextView start = (TextView) convertView
							.findViewById(R.id.item_start);
					start.setTag(record);
					start.setOnClickListener(this);
					// The button shows pause for downloading or waiting cities and is hidden when
					// finished, or when downloading at 100 percent. For any other status it shows
					// start.
					switch (updateInfo.status) {
					case MKOLUpdateElement.DOWNLOADING:
						start.setText(R.string.offline_pause);
						if (updateInfo.ratio == 100)
							start.setVisibility(View.GONE);
						else
							start.setVisibility(View.VISIBLE);
						break;
					case MKOLUpdateElement.WAITING:
						start.setText(R.string.offline_pause);
						start.setVisibility(View.VISIBLE);
						break;
					case MKOLUpdateElement.FINISHED:
						start.setVisibility(View.GONE);
						break;
					default:
						start.setText(R.string.offline_start);
						start.setVisibility(View.VISIBLE);
						break;
					}

					TextView delete = (TextView) convertView
							.findViewById(R.id.item_delete);
					delete.setTag(record);
					delete.setOnClickListener(this);

				} else {
					convertView.findViewById(R.id.item_operation).setVisibility(
							View.GONE);
				}

				// status
				textView = (TextView) convertView.findViewById(R.id.item_status);
				switch (updateInfo.status) {
				case MKOLUpdateElement.UNDEFINED:
					textView.setText(R.string.offline_status_undefined_d);
					break;
				case MKOLUpdateElement.DOWNLOADING:
					// A download at 100 percent is shown as finished; otherwise the ratio is shown
					// as a percentage, such as "42%".
					if (updateInfo.ratio == 100)
						textView.setText(R.string.offline_status_finished_d);
					else
						textView.setText(updateInfo.ratio + "%");
					break;
				case MKOLUpdateElement.WAITING:
					textView.setText(R.string.offline_status_waiting_d);
					break;
				case MKOLUpdateElement.SUSPENDED:
					textView.setText(R.string.offline_status_suspended_d);
					break;
				case MKOLUpdateElement.FINISHED:
					textView.setText(R.string.offline_status_finished_d);
					break;
				case 5:
					textView.setText(R.string.offline_status_eoldsmd5error_d);
					break;
				case 6:
					textView.setText(R.string.offline_status_eoldsneterror_d);
					break;
				case 7:
					textView.setText(R.string.offline_status_eoldsioerror_d);
					break;
				case 8:
					textView.setText(R.string.offline_status_eoldswifierror_d);
					break;
				case 9:
					textView.setText(R.string.offline_status_eoldsmissdata_d);
					break;
				default:
					textView.setText("");
					break;
				}

				return convertView;
			}

			@Override
			public void onClick(View v) {
				MKOLSearchRecord record = (MKOLSearchRecord) v.getTag();
				MKOLUpdateElement updateInfo = offlineMap.getUpdateInfo(record.cityID);
				// The panel closes whatever the button does, because the redraw at the end renders
				// no row as selected.
				selected = -1;
				if (v.getId() == R.id.item_start) {
					// Pause applies to active or queued downloads. A suspended or other
					// non-finished city is restarted by remove then start, and only on wifi;
					// otherwise a toast explains that wifi is needed.
					switch (updateInfo.status) {
					case MKOLUpdateElement.DOWNLOADING:
					case MKOLUpdateElement.WAITING:
						offlineMap.pause(record.cityID);
						break;
					case MKOLUpdateElement.SUSPENDED:
						if (HttpUtils.isWifi(appMain)) {
							offlineMap.remove(record.cityID);
							offlineMap.start(record.cityID);
						} else {
							showLongToast(R.string.offline_wifi);
						}
						break;
					case MKOLUpdateElement.FINISHED:
						break;
					default:
						if (HttpUtils.isWifi(appMain)) {
							offlineMap.remove(record.cityID);
							offlineMap.start(record.cityID);
						} else {
							showLongToast(R.string.offline_wifi);
						}
						break;
					}
				} else {
					// Delete drops the city's data from offlineMap and removes its row from the
					// list.
					offlineMap.remove(record.cityID);
					data.remove(record);
				}
				// Both pages redraw, so the AllView download icon and status reflect the change.
				allView.onUpdate();
				DownloadView.this.onUpdate();
			}

		}
	}
	
	public class MyReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			// Downloads restart only on a change into wifi. Every broadcast without wifi pauses
			// them all again.
			if(HttpUtils.isWifi(appMain)){
				if(!isWifiNetwork){
					downloadView.startAll();
					isWifiNetwork = true;
				}
			}else{
				isWifiNetwork = false;
				downloadView.stopAll();
			}
			allView.onUpdate();
		}
	}
}
