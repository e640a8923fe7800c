/*
 * Shows a two-pane office picker. The left list holds parent offices and the right list holds the
 * children of the selected parent, and both read one Offices object kept in the field offices.
 * When the view is built, any cached JSON from ValraDexPreference is parsed and shown, then a
 * version check is posted. Only when the server reports a number greater than the stored offices
 * version does initOffices fetch the full set, rebuild both lists and save the new JSON and
 * version. Tapping a child opens OfficesConsultationActivity. Requests are tagged with the
 * fragment so that onStop can cancel them.
 */
package com.valradex.kj.fragments;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.valradex.kj.R;
import com.valradex.kj.activities.OfficesConsultationActivity;
import com.valradex.kj.app.MyVolley;
import com.valradex.kj.data.DataCenter;
import com.valradex.kj.data.ValraDexPreference;
import com.valradex.kj.data.ValraDexURL;
import com.valradex.kj.model.ChildOffice;
import com.valradex.kj.model.Offices;
import com.valradex.kj.model.ParentOffice;
import com.valradex.kj.model.QTypeLastUpdTime;
import com.valradex.kj.utils.https.NormalPostRequest;
import com.valradex.kj.utils.json.JsonUtil;
import com.valradex.kj.utils.log.IWLog;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

@SuppressLint("InflateParams")
public class MainOfficesFragment extends Fragment {
	
	/**
	 * Log tag for every IWLog call in this class.
	 */
	public static final String TAG = "MainOfficesFragment";
	/**
	 * The right list always shows the children of the parent whose index treeParentAdapter holds
	 * as selectItem, because treeChildSelection updates both together.
	 */
	ListView officeTreeParentListView, officeTreeChildListView;
	/**
	 * Replaced with a new instance whenever offices is replaced, so its selection starts again
	 * from -1 before treeChildSelection sets it.
	 */
	TreeParentAdapter treeParentAdapter;
	/**
	 * Stays null until cached data is parsed or a successful response arrives, and the adapter and
	 * click handlers read it without a null check.
	 */
	Offices offices;
	
	/**
	 * Set only when a request is queued, which is why onStop checks it for null.
	 */
	RequestQueue requestQueue;

	/**
	 * Each time the fragment becomes visible, it writes 3 to the shared
	 * DataCenter.POST_QUESTION_FROM; becoming hidden leaves that value unchanged.
	 */
	@Override
	public void setUserVisibleHint(boolean isVisibleToUser) {
		super.setUserVisibleHint(isVisibleToUser);
		if (isVisibleToUser) {
			DataCenter.POST_QUESTION_FROM = 3;
		}
	}
	
	/**
	 * Stores num in the arguments bundle under the key "num", so the value survives the fragment
	 * being recreated by the framework.
	 */
	public static MainOfficesFragment newInstance(int num, Context mContext) {
		MainOfficesFragment f = new MainOfficesFragment();

		Bundle args = new Bundle();
		args.putInt("num", num);
		f.setArguments(args);

		return f;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// attachToRoot is false because the fragment framework adds the returned view to the
		// container itself.
		View v = inflater.inflate(R.layout.main_offices_layout, container,
				false);
		initView(v);
		return v;
	}

	/**
	 * Wires both click listeners first, shows cached offices if there are any, and then always
	 * starts the version check. With no cache, offices and treeParentAdapter stay null until
	 * initOffices succeeds.
	 */
	private void initView(View v) {
		officeTreeParentListView = (ListView) v.findViewById(R.id.office_tree_parent);
		officeTreeParentListView.setOnItemClickListener(mLeftListOnItemClick);
		officeTreeChildListView = (ListView) v.findViewById(R.id.office_tree_child);
		officeTreeChildListView.setOnItemClickListener(mRightListOnItemClick);
		
		if (ValraDexPreference.getOfficesData(getActivity()) != null) {
			offices = JsonUtil.parseOfficesFromJson(ValraDexPreference.getOfficesData(getActivity()));
			treeParentAdapter = new TreeParentAdapter(getActivity());
			officeTreeParentListView.setAdapter(treeParentAdapter);
			// Selects the first parent, so the parsed list is expected to hold at least one
			// parent; get(0) is called on it.
			treeChildSelection(0);
		}
		
		// Runs even when cached data was shown, so a newer server set can replace the cache.
		qTypeLastUpdTime();
	}
	
	@Override
	public void onStop() {
		if (requestQueue != null) {
            // Cancels every request tagged with this fragment, so Volley does not deliver their
            // listeners after the fragment has stopped.
            requestQueue.cancelAll(this);
        }
		super.onStop();
	}
	
	/**
	 * Here position is the parent's index in offices.getMsg().
	 */
	AdapterView.OnItemClickListener mLeftListOnItemClick = new AdapterView.OnItemClickListener() {
		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {
			
			treeChildSelection(position);
		}
	};
	
	/**
	 * Here position indexes the children of the currently selected parent, because the right list
	 * was built from that parent's childs in the same order.
	 */
	AdapterView.OnItemClickListener mRightListOnItemClick = new AdapterView.OnItemClickListener() {
		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {
			
			ParentOffice parentOffices = offices.getMsg().get(treeParentAdapter.getSelectItem());
			
			List<ChildOffice> parentOfficesChilds = parentOffices.getChilds();
			// The copy carries only id, name and the same childs list reference; no other property
			// of the original is set on it.
			ParentOffice parentOfficesCopy = new ParentOffice();
			parentOfficesCopy.setId(parentOffices.getId());
			parentOfficesCopy.setName(parentOffices.getName());
			parentOfficesCopy.setChilds(parentOfficesChilds);
			
			Intent goOfficesConsultationIntent = new Intent(getActivity(), OfficesConsultationActivity.class);
			goOfficesConsultationIntent.putExtra("parent_office", parentOfficesCopy);
			// This is the index of the tapped child inside the childs list of parent_office.
			goOfficesConsultationIntent.putExtra("position", position);
			startActivity(goOfficesConsultationIntent);
		}
	};
	
	/**
	 * Marks the parent as selected, then builds one name string per child and gives the right list
	 * a new adapter. For example, children named A and B give the array ["A","B"], and an empty
	 * child list gives an empty right list.
	 */
	private void treeChildSelection(int position) {
		treeParentAdapter.setSelectItem(position);
		// The redraw is needed because getView colours rows by selectItem; without it the old row
		// would stay highlighted.
		treeParentAdapter.notifyDataSetChanged();
		
		
		List<ChildOffice> childs = offices.getMsg().get(position).getChilds();
		int childSize = childs.size();
		String[] childStrings = new String[childSize];
		for (int i = 0; i < childSize; i++) {
			childStrings[i] = childs.get(i).getName();
		}
		officeTreeChildListView.setAdapter(new ArrayAdapter<String>(getActivity(), R.layout.office_tree_child_item_layout, childStrings));
	}
	
	// Reloads the offices only when the server's version is newer than the cached one.
	private void qTypeLastUpdTime() {
		String url = ValraDexURL.URL_NAMESPACE
				+ ValraDexURL.URL_POST
				+ ValraDexURL.REQUEST_QTYPE_LAST_UPD_TIME;

		Map<String, String> apiQtypeLastUpdTimeParams = new HashMap<String, String>();

		// The version check sends only this one key, datatype.
		apiQtypeLastUpdTimeParams.put("datatype", "getallqtypebyappid");

		// The queue is kept in the field so that onStop can cancel this request.
		requestQueue = MyVolley.getRequestQueue();

		Request<JSONObject> request = new NormalPostRequest(getActivity(), url,
				new Response.Listener<JSONObject>() {

					@Override
					public void onResponse(JSONObject response) {
						IWLog.i(TAG, "response" + response.toString());
						QTypeLastUpdTime qTypeLastUpdTime = JsonUtil.parseQTypeLastUpdTimeFromJson(response.toString());
						if (qTypeLastUpdTime.isResult()) {
							// For example, a server value of 12 against a stored 10 triggers
							// initOffices, while an equal 10 or a false result flag leaves the
							// current list as it is.
							if (qTypeLastUpdTime.getMsg() > ValraDexPreference.getOfficesVersion(getActivity())) {
								initOffices();
							}
						}
					}
				}, new Response.ErrorListener() {

					@Override
					public void onErrorResponse(VolleyError error) {
						// A failed check is only logged, so whatever list is on screen stays in
						// place.
						IWLog.i(TAG, "error" + error.getMessage());
					}

				}, apiQtypeLastUpdTimeParams);

		// The tag matches the one onStop cancels by.
		request.setTag(this);
		
		requestQueue.add(request);
	}
	
	/**
	 * Sends the stored version as lastactivetime and the user's stored address as addrdetail. On
	 * success it replaces offices, rebuilds both lists and saves the response.
	 */
	private void initOffices() {
		String url = ValraDexURL.URL_NAMESPACE
				+ ValraDexURL.URL_POST
				+ ValraDexURL.REQUEST_GET_ALL_QTYPE_BY_APPID;

		Map<String, String> apiOfficesParams = new HashMap<String, String>();

		apiOfficesParams.put("lastactivetime", String.valueOf(ValraDexPreference.getOfficesVersion(getActivity())));
		apiOfficesParams.put("addrdetail", ValraDexPreference.getUserAddr(getActivity()));

		requestQueue = MyVolley.getRequestQueue();

		Request<JSONObject> request = new NormalPostRequest(getActivity(), url,
				new Response.Listener<JSONObject>() {

					@Override
					public void onResponse(JSONObject response) {
						IWLog.i(TAG, "response" + response.toString());
						Offices newOffices = JsonUtil.parseOfficesFromJson(response.toString());
						// When the result flag is false, the old offices, the lists and the cache
						// are all kept.
						if (newOffices.isResult()) {
							offices = newOffices;
							// Both lists are rebuilt from the new set, so what they show is what a tap opens.
							treeParentAdapter = new TreeParentAdapter(getActivity());
							officeTreeParentListView.setAdapter(treeParentAdapter);
							treeChildSelection(0);
							// The raw response is stored in the same JSON form that initView
							// parses. The new lastactivetime then becomes the version that the
							// next check compares against.
							ValraDexPreference.setOfficesData(getActivity(), response.toString());
							ValraDexPreference.setOfficesVersion(getActivity(), offices.getLastactivetime());
						}
					}
				}, new Response.ErrorListener() {

					@Override
					public void onErrorResponse(VolleyError error) {
						IWLog.i(TAG, "error" + error.getMessage());
					}
				}, apiOfficesParams);

		request.setTag(this);

		requestQueue.add(request);
	}
	
	/**
	 * The row count is read from offices.getMsg() on each call. A selectItem of -1 means no row is
	 * highlighted until setSelectItem is called.
	 */
	class TreeParentAdapter extends BaseAdapter {
		private LayoutInflater mInflater;
		private int selectItem = -1;
		
		public TreeParentAdapter(Context context) {
			mInflater = LayoutInflater.from(context);
		}

		public int getCount() {
			return offices.getMsg().size();
		}

		/**
		 * Returns the position itself, not the ParentOffice object.
		 */
		public Object getItem(int position) {
			return position;
		}

		public long getItemId(int position) {
			return position;
		}

		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder;
			// A recycled row reuses its cached ViewHolder, so findViewById runs only when a row is
			// first inflated.
			if (convertView == null) {
				holder = new ViewHolder();
				// The null parent is what the class-level InflateParams suppression covers.
				convertView = mInflater.inflate(R.layout.office_tree_parent_item_layout,
						null);
				holder.titleText = (TextView) convertView.findViewById(R.id.parent_office_text);
				holder.dividerImage = (ImageView) convertView.findViewById(R.id.divider_image);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			holder.titleText.setText(offices.getMsg().get(position).getName());
			
			// Both branches set the background, the text colour and the divider visibility,
			// because a recycled row may still carry the other state.
			if (position == selectItem) {
				convertView.setBackgroundColor(getResources().getColor(R.color.white));
				holder.titleText.setTextColor(getResources().getColor(R.color.gps_text_color));
				holder.dividerImage.setVisibility(View.INVISIBLE);
			} else {
				convertView.setBackgroundColor(getResources().getColor(R.color.public_bg_color));
				holder.titleText.setTextColor(getResources().getColor(R.color.edit_phone_hint_color));
				holder.dividerImage.setVisibility(View.VISIBLE);
			}
			
			return convertView;
		}
		
		public void setSelectItem(int selectItem) {
			this.selectItem = selectItem;
		}
		
		public int getSelectItem() {
			return selectItem;
		}

	}

	/**
	 * Caches the title text and the divider image of one parent row, and is stored as that row's
	 * tag.
	 */
	final class ViewHolder {
		public TextView titleText;
		public ImageView dividerImage;
	}
}
