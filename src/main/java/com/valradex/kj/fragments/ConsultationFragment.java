/*
 * Shows one page of questions for a single child type of a ParentOffice, chosen by the page
 * position stored in the fragment arguments. onCreateView reads the arguments, builds the list and
 * its load-more footer, then initQuestionListData posts the first request; its response creates
 * questionList and a new adapter over it. Tapping the footer calls loadMoreQuestionListData with
 * the time of the last listed question, and its response appends to the same questionList, so the
 * existing adapter only needs notifyDataSetChanged. Tapping a row opens the details screen with
 * that question, and every request carries this fragment as its tag so onDestroyView can cancel
 * them.
 */
package com.valradex.kj.fragments;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.ProgressBar;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.valradex.kj.R;
import com.valradex.kj.activities.ConsultationDetailsActivity;
import com.valradex.kj.adapter.ConsultationListAdapter;
import com.valradex.kj.app.MyVolley;
import com.valradex.kj.data.ValraDexURL;
import com.valradex.kj.model.ParentOffice;
import com.valradex.kj.model.Question;
import com.valradex.kj.model.QuestionList;
import com.valradex.kj.utils.https.NormalPostRequest;
import com.valradex.kj.utils.json.JsonUtil;
import com.valradex.kj.utils.log.IWLog;
import com.valradex.kj.utils.time.MyTimeUtil;
import com.valradex.kj.views.circularprogressbar.CircularProgressDrawable;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

/**
 *         首页咨询
 * 
 */
public class ConsultationFragment extends Fragment {
	public static final String TAG = "ConsultationFragment";
	/**
	 * Each instance keeps its own context: the activity that hosts its view, set in onCreateView
	 * (also after the system recreates the fragment without newInstance).
	 */
	Context context;
	// View
	ListView consultationListView;
	/**
	 * Created anew on each first-page response; load-more keeps using it because both share the
	 * questionList object.
	 */
	ConsultationListAdapter consultationListAdapter;
	/**
	 * Footer that is added only when the first page is full; while a load-more request runs its
	 * progress bar shows and its text hides, and both responses swap them back.
	 */
	View loadMoreView;
	ProgressBar pb;	

	// Data
	QuestionList questionList;
	/**
	 * Index into parentOffices.getChilds(); its child id goes out as typechild in both requests.
	 */
	int pagePosition;
	ParentOffice parentOffices;
	String url;
	/**
	 * Held so onDestroyView can cancel every request tagged with this fragment.
	 */
	RequestQueue requestQueue;
	public static ConsultationFragment newInstance(ParentOffice parentOffices,
			int position, Context mContext) {
		IWLog.i(TAG, "newInstance:" + position);
		ConsultationFragment f = new ConsultationFragment();
		// The position picks the child type from parentOffices.getChilds() and is also passed on
		// to the details screen.
		// Supply index input as an argument.
		Bundle args = new Bundle();
		args.putInt("page_position", position);
		args.putSerializable("parent_office", parentOffices);
		f.setArguments(args);

		return f;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		context = getActivity();
		View rootView = inflater.inflate(R.layout.consultation_fragment,
				container, false);
		// Built once per view creation and shared by the first-page and load-more requests.
		url = ValraDexURL.URL_NAMESPACE + ValraDexURL.URL_POST
				+ ValraDexURL.REQUEST_QUESTIONLIST;
		// View
		pb = (ProgressBar) rootView.findViewById(R.id.progressBar);
		pb.setIndeterminateDrawable(new CircularProgressDrawable.Builder(
				getActivity())
				.colors(getResources().getIntArray(R.array.gplus_colors))
				.sweepSpeed(1f).strokeWidth(10f)
				.style(CircularProgressDrawable.Style.ROUNDED).build());
		loadMoreView = View.inflate(context, R.layout.foot_load_more_layout,
				null);
		loadMoreView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				loadMoreView.findViewById(R.id.load_more_progressBar)
						.setVisibility(View.VISIBLE);
				loadMoreView.findViewById(R.id.load_more_text).setVisibility(
						View.INVISIBLE);
				// The last question in the list supplies the lasttime cursor: its dateadd
				// timestamp is formatted by MyTimeUtil.TimeStamp2Date before being sent as the
				// lasttime parameter.
				int questionSize = questionList.getMsg().size();
				loadMoreQuestionListData(MyTimeUtil.TimeStamp2Date(String
						.valueOf(questionList.getMsg().get(questionSize - 1)
								.getDateadd())));
			}
		});

		// Data
		Bundle args = getArguments();
		// Read from the arguments rather than from fields set in newInstance, so the values are
		// still there when the system recreates the fragment.
		parentOffices = (ParentOffice) args.getSerializable("parent_office");
		pagePosition = args.getInt("page_position");
		consultationListView = (ListView) rootView
				.findViewById(R.id.consultation_list);
		consultationListView.setOnItemClickListener(mConsultationListOnItemClick);

		// An empty lasttime marks the request for the first page.
		initQuestionListData("");
		
		
		
		return rootView;
	}

	
	@Override
	public void onDestroyView() {
		if(null != requestQueue){
			// Volley's cancelAll by tag stops delivery of pending responses, whose listeners would
			// otherwise touch views that are being torn down.
			requestQueue.cancelAll(this);
		}
		super.onDestroyView();
	}

	
	AdapterView.OnItemClickListener mConsultationListOnItemClick = new AdapterView.OnItemClickListener(){
		@Override
		public void onItemClick(AdapterView<?> parent, final View view,
				final int position, final long id) {
			Intent goConsultationDetailsIntent = new Intent(context,ConsultationDetailsActivity.class);
			// The clicked Question is passed whole as an extra, read from questionList at the same
			// position as the row.
			goConsultationDetailsIntent.putExtra("question",questionList.getMsg().get(position));
			goConsultationDetailsIntent.putExtra("parent_office",parentOffices);
			goConsultationDetailsIntent.putExtra("position",pagePosition);
			startActivity(goConsultationDetailsIntent);
		}
	};
		
	/** 第一次获取问答集合数据 */
	private void initQuestionListData(final String lastTime) {
		Map<String, String> params = new HashMap<String, String>();
		params.put("type", String.valueOf(parentOffices.getId()));// 类型id
		params.put("typechild", String.valueOf(parentOffices.getChilds()
				.get(pagePosition).getId()));// 子类型id
		// userid and page are sent empty; paging is driven only by lasttime.
		params.put("userid", "");// 用户id
		params.put("page", "");// 页码
		params.put("lasttime", lastTime);// 最新一条数据的时间

		requestQueue = MyVolley.getRequestQueue();
		Request<JSONObject> request = new NormalPostRequest(context, url,
				new Response.Listener<JSONObject>() {
					@Override
					public void onResponse(JSONObject response) {
						IWLog.i(TAG, "response -> " + response.toString());
						questionList = JsonUtil
								.parseQuestionListFromJson(response.toString());
						consultationListAdapter = new ConsultationListAdapter(
								context, questionList);
						consultationListView
								.setAdapter(consultationListAdapter);
						pb.setVisibility(View.INVISIBLE);
						// Receiving 21 or more rows means another page exists, so the footer is
						// shown and the extra row dropped; for example 21 received gives 20 shown
						// plus the footer, while 12 received gives 12 rows and no footer.
						if(questionList.getMsg().size() >= 21){
							consultationListView.addFooterView(loadMoreView);
							// The adapter was built over the list before this removal, so it is
							// told to refresh afterwards.
							questionList.getMsg().remove(questionList.getMsg().size()-1);
							consultationListAdapter.notifyDataSetChanged();
						}						
					}
				}, new Response.ErrorListener() {

					@Override
					public void onErrorResponse(VolleyError error) {
						IWLog.i(TAG, "error" + error.getMessage());
						pb.setVisibility(View.INVISIBLE);
					}
				}, params);
		// The tag ties the request to this fragment for cancelAll in onDestroyView.
		request.setTag(this);
		requestQueue.add(request);
	}

	/** 加载更多问答集合数据 */
	private void loadMoreQuestionListData(final String lastTime) {
		Map<String, String> params = new HashMap<String, String>();
		params.put("type", String.valueOf(parentOffices.getId()));// 类型id
		params.put("typechild", String.valueOf(parentOffices.getChilds()
				.get(pagePosition).getId()));// 子类型id
		params.put("userid", "");// 用户id
		params.put("page", "");// 页码
		params.put("lasttime", lastTime);// 最新一条数据的时间
		IWLog.i(TAG, "lasttime:" + lastTime);

		requestQueue = MyVolley.getRequestQueue();
		Request<JSONObject> request = new NormalPostRequest(context, url,
				new Response.Listener<JSONObject>() {
					@Override
					public void onResponse(JSONObject response) {
						IWLog.i(TAG, "response -> " + response.toString());
						QuestionList newQuestionList = JsonUtil
								.parseQuestionListFromJson(response.toString());
						int newQuestionListSize = newQuestionList.getMsg().size();
						// Same 21-row rule as the first page: fewer rows means this was the last
						// page, so the footer goes; otherwise the 21st row is dropped before
						// appending.
						if(newQuestionListSize < 21){
							consultationListView.removeFooterView(loadMoreView);
						}else{
							newQuestionList.getMsg().remove(newQuestionListSize-1);
						}
						List<Question> ql = newQuestionList.getMsg();
						for (int i = 0; i < ql.size(); i++) {
							// Rows are appended in order to the list the adapter already shows.
							questionList.getMsg().add(ql.get(i));
						}
						consultationListAdapter.notifyDataSetChanged();
						// The footer returns to its idle look so it can be tapped again.
						loadMoreView.findViewById(R.id.load_more_progressBar)
								.setVisibility(View.INVISIBLE);
						loadMoreView.findViewById(R.id.load_more_text)
								.setVisibility(View.VISIBLE);
					}
				}, new Response.ErrorListener() {
					@Override
					public void onErrorResponse(VolleyError error) {
						IWLog.i(TAG, "error" + error.getMessage());
						// On failure the footer is reset too, leaving the list unchanged so the
						// user can retry.
						loadMoreView.findViewById(R.id.load_more_progressBar)
								.setVisibility(View.INVISIBLE);
						loadMoreView.findViewById(R.id.load_more_text)
								.setVisibility(View.VISIBLE);
					}
				}, params);
		request.setTag(this);
		requestQueue.add(request);
	}

}
