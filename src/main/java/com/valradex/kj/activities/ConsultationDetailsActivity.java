/*
 * Shows the consultation thread for one answered question. On creation it reads the question,
 * department and position from the launching intent. It then builds a custom action bar and a list
 * whose header row shows the doctor, and posts a request for the chat. The reply fills both the
 * list adapter and that header. While the header row is scrolled off screen, a popup holding
 * doctor and hospital detail buttons floats under the action bar. Requests are tagged with the
 * activity so that onStop can cancel them, and onRestart asks again if no chat had arrived.
 */
package com.valradex.kj.activities;

import android.annotation.SuppressLint;
import android.app.ActionBar;
import android.app.ActionBar.LayoutParams;
import android.content.Intent;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.AbsListView;
import android.widget.AbsListView.OnScrollListener;
import android.widget.Button;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.NetworkImageView;
import com.valradex.kj.R;
import com.valradex.kj.adapter.ConsultationDetailsAdapter;
import com.valradex.kj.app.MyVolley;
import com.valradex.kj.data.DataCenter;
import com.valradex.kj.data.ValraDexURL;
import com.valradex.kj.model.Chat;
import com.valradex.kj.model.DoctorInfo;
import com.valradex.kj.model.ParentOffice;
import com.valradex.kj.model.Question;
import com.valradex.kj.utils.https.NormalPostRequest;
import com.valradex.kj.utils.json.JsonUtil;
import com.valradex.kj.utils.log.IWLog;
import com.valradex.kj.views.circularprogressbar.CircularProgressDrawable;
import com.valradex.kj.views.circularprogressbar.CircularProgressDrawable.Style;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * The lint checks are silenced because the header, popup and action bar views are inflated with a
 * null parent, and the popup is placed with Gravity.LEFT.
 */
@SuppressLint({"InflateParams", "RtlHardcoded"})
public class ConsultationDetailsActivity extends BaseActivity implements OnClickListener{
	public static final String TAG = "ConsultationDetailsActivity";
	
	Button backBtn;
	TextView titleTv;
	ActionBar actionBar;
	ListView consultationDetailsListView;
	Button goOnlineBtn;
	Button goOrderBtn;
	
	//topView
	Button doctorDetailsBtn;
	Button hosDetailsBtn;
	// Popup showing a copy of the header's detail buttons. It is shown while list row 0 is off
	// screen and dismissed when row 0 returns or the activity stops.
	PopupWindow scrollPop;
	//顶部医生信息
	TextView doctorNameText;
	TextView doctorTitleText;
	TextView doctorHosText;
	NetworkImageView doctorImage;
	ImageLoader mImageLoader;
	
	//网络请求
	RequestQueue requestQueue;
	//聊天
	Chat chat;
	//适配器
	ConsultationDetailsAdapter consultationDetailsAdapter;
	
	//问题
	Question question;
	//科室
	ParentOffice parentOffices;
	// Taken from the launch intent and passed unchanged to OnlineConsultationActivity.
	int position;
	
	View scrollHeader;
	
	ProgressBar pb;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.consultation_details_layout);
		initView();
	}
	
	@Override
	public void onStop() {
		// The popup is dismissed so it does not outlive the visible window. cancelAll(this)
		// matches the tag set in initChatData, so only this activity's requests are dropped.
		scrollPop.dismiss();
		if(requestQueue != null) {
			requestQueue.cancelAll(this);
		}
		super.onStop();
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		// A stop before the chat came cancelled its request, so it is asked for again.
		if (chat == null) {
			initChatData();
		}
	}
	
	/**
	 * 初始化View
	 */
	private void initView(){
		// The launch intent must carry extras, or getExtras() returns null. "question" must have
		// at least one reply, since initChatData reads reply 0. A missing "position" reads as 0.
		question = (Question) getIntent().getExtras().get("question");
		parentOffices = (ParentOffice) getIntent().getExtras().get("parent_office");
		position = getIntent().getExtras().getInt("position");
		/*设置ActionBar*/
		actionBar = getActionBar();
		actionBar.setDisplayShowHomeEnabled(false); // 隐藏图标  
		actionBar.setDisplayShowTitleEnabled(false); // 隐藏标题  
		actionBar.setDisplayShowCustomEnabled(true);   
		Drawable myDrawable = getResources().getDrawable(R.color.white);  
		actionBar.setBackgroundDrawable(myDrawable);
		View viewTitleBar = LayoutInflater.from(this).inflate(R.layout.public_actionbar_layout, null);  
		// The custom title bar fills the whole action bar, centred.
		LayoutParams lp = new LayoutParams(LayoutParams.MATCH_PARENT,LayoutParams.MATCH_PARENT, Gravity.CENTER);  
		actionBar.setCustomView(viewTitleBar,lp);
		backBtn = (Button) actionBar.getCustomView().findViewById(R.id.back_btn);
		backBtn.setOnClickListener(this);
		titleTv = (TextView) actionBar.getCustomView().findViewById(R.id.title);
		titleTv.setText(this.getResources().getString(R.string.consultation_details));
		
		consultationDetailsListView = (ListView) findViewById(R.id.consultation_details_list);
		//初始化progressBar
		pb = (ProgressBar) findViewById(R.id.progressBar);
		// The spinner stays visible until the request ends; both the success and error listeners
		// hide it.
		pb.setIndeterminateDrawable(new CircularProgressDrawable.Builder(this)
				.colors(getResources().getIntArray(R.array.gplus_colors))
				.sweepSpeed(1.0f)
				.strokeWidth(10f)
				.style(Style.ROUNDED)
				.build());
		//获取列表头部
		View header = LayoutInflater.from(this).inflate(R.layout.consultation_details_list_header, null);
		doctorNameText = (TextView) header.findViewById(R.id.doctor_name_text);
		doctorTitleText = (TextView) header.findViewById(R.id.doctor_title_text);
		doctorHosText = (TextView) header.findViewById(R.id.doctor_hos_text);
		doctorImage = (NetworkImageView) header.findViewById(R.id.doctor_image);
		//获取滚动的popwindow
		scrollHeader = LayoutInflater.from(this).inflate(R.layout.consultation_details_header, null);
		// The popup is created focusable and then made non-focusable, so showing it does not take
		// focus away from the list underneath.
		scrollPop = new PopupWindow(scrollHeader, LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, true);
		scrollPop.setFocusable(false);
		//获取头部医生、医院详情按钮
		doctorDetailsBtn = (Button) scrollHeader.findViewById(R.id.doctor_details_btn);
    	hosDetailsBtn = (Button) scrollHeader.findViewById(R.id.hos_details_btn);
    	doctorDetailsBtn.setOnClickListener(this);
    	hosDetailsBtn.setOnClickListener(this);
		//添加头部信息
		consultationDetailsListView.addHeaderView(header);
		// Attached before any data arrives; onScroll guards against an empty list.
		consultationDetailsListView.setOnScrollListener(listScrollListener);
		//初始化跳转按钮
		goOnlineBtn = (Button) findViewById(R.id.go_online_btn);
		goOnlineBtn.setOnClickListener(this);
		goOrderBtn = (Button) findViewById(R.id.go_order_btn);
		goOrderBtn.setOnClickListener(this);
		//初始化ListView数据
		initChatData();
	}
	
    private OnScrollListener listScrollListener = new OnScrollListener() {

		@Override
		public void onScroll(AbsListView view, int firstVisibleItem,
				int visibleItemCount, int totalItemCount) {
			if(totalItemCount > 0) {
				// 列表头部滚出屏幕后显示悬浮头部
				if(firstVisibleItem >= 1) {
					//获取Rect 
					Rect frame = new Rect();
					getWindow().getDecorView().getWindowVisibleDisplayFrame(frame);
					// The top of the visible display frame is taken as the status bar height. The
					// popup's y offset is actionBarSize plus this value: a 56 px bar under a 24 px
					// status bar places it at y = 80.
					int statusBarHeight = frame.top;
					
					//设置相应的动画样式
					scrollPop.setAnimationStyle(R.style.mypopwindow_anim_style);
					//获取ActionbarSize
					TypedValue tv = new TypedValue();
					getApplicationContext().getTheme().resolveAttribute(android.R.attr.actionBarSize, tv, true);
					// The theme attribute resolves to a dimension resource id, which is then
					// converted to pixels.
					int actionBarSize = getResources().getDimensionPixelSize(tv.resourceId);
					
					scrollPop.showAtLocation(scrollHeader, Gravity.LEFT | Gravity.TOP, 0, actionBarSize + statusBarHeight);
				} else if(firstVisibleItem < 1) {
					scrollPop.dismiss();
				}
			}
		}

		@Override
		public void onScrollStateChanged(AbsListView view, int scrollState) {
			
		}
	};

	@Override
	public void onClick(View view) {
		switch (view.getId()) {
		case R.id.back_btn:
			ConsultationDetailsActivity.this.finish();
			break;
		case R.id.go_order_btn:
			// 聊天数据未加载时无医生信息
			if(chat == null) {
				break;
			}
			Intent goOrderIntent = new Intent(this, OrderActivity.class);
			goOrderIntent.putExtra("doctorInfo", chat.getMsg().getDoctorinfo());
			startActivity(goOrderIntent);
			break;
		case R.id.go_online_btn:
			Intent goOnlineIntent = new Intent(this, OnlineConsultationActivity.class);
			goOnlineIntent.putExtra("parent_office", parentOffices);
			goOnlineIntent.putExtra("position", position);
			startActivity(goOnlineIntent);
			break;
		case R.id.hos_details_btn:
			Intent goHosDetailIntent = new Intent(this, MyBrowserActivity.class);
			// The page URL carries the hospital id and name from the loaded chat's doctor info,
			// plus the app id.
			goHosDetailIntent.putExtra("html5_url", ValraDexURL.URL_NAMESPACE + "/MobileWeb_APP/view_hospital/hospitaldetail.php?hid=" 
					+ chat.getMsg().getDoctorinfo().getHid() + "&hname=" + chat.getMsg().getDoctorinfo().getHname() + "&appid=" + DataCenter.APP_ID);
			startActivity(goHosDetailIntent);
			break;
		case R.id.doctor_details_btn:
			Intent goDoctorDetailIntent = new Intent(this, MyBrowserActivity.class);
			// Uses the same base path as the hospital page, adding the doctor id before the
			// hospital id and name.
			goDoctorDetailIntent.putExtra("html5_url", ValraDexURL.URL_NAMESPACE + "/MobileWeb_APP/view_hospital/hospital_doctordetail.php?did=" 
					+ chat.getMsg().getDoctorinfo().getId() + "&hid=" + chat.getMsg().getDoctorinfo().getHid() 
					+ "&hname=" + chat.getMsg().getDoctorinfo().getHname() + "&appid=" + DataCenter.APP_ID);
			startActivity(goDoctorDetailIntent);
			break;
		default:
			break;
		}
	}
	
	private void initChatData() {
		// The endpoint is the namespace, the POST path and the init-chat-list action joined
		// together.
		String url = ValraDexURL.URL_NAMESPACE + ValraDexURL.URL_POST + ValraDexURL.REQUEST_INITCHATLIST;
		//此处注意参数
		Map<String,String> params = new HashMap<String, String>();
		params.put("tag", "1");
		params.put("sourcetype", "reply");
		params.put("userid", question.getUserid());
		// The source is the first reply to the question, and the doctor is that reply's author.
		params.put("sourceid", String.valueOf(question.getReplys().get(0).getId()));
		params.put("doctorid", String.valueOf(question.getReplys().get(0).getDid()));
		
		IWLog.i(TAG, "userid:" + question.getUserid());
		IWLog.i(TAG, "sourceid:" + String.valueOf(question.getReplys().get(0).getId()));
		IWLog.i(TAG, "doctorid:" + String.valueOf(question.getReplys().get(0).getDid()));
		
		// The queue comes from MyVolley and is kept in a field so onStop can cancel this
		// activity's requests.
		requestQueue = MyVolley.getRequestQueue();
		Request<JSONObject> request = new NormalPostRequest(ConsultationDetailsActivity.this, url, 
				new Response.Listener<JSONObject>() {
			@Override
			public void onResponse(JSONObject response) {
				IWLog.i(TAG, "response -> " + response.toString());
	        	//解析Chat
	        	chat = JsonUtil.parseChatFromJson(response.toString());
	        	// The adapter is rebuilt from the parsed chat and the progress bar hidden; on error
	        	// only the spinner is hidden.
	        	consultationDetailsAdapter = new ConsultationDetailsAdapter(ConsultationDetailsActivity.this, chat);
	        	consultationDetailsListView.setAdapter(consultationDetailsAdapter);
	        	pb.setVisibility(View.INVISIBLE);
	        	initListHeader(chat);
			}
		}, new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError error) {
				IWLog.i(TAG, "error" + error.getMessage());
				pb.setVisibility(View.INVISIBLE);
			}
		}, params);
		// The activity itself is the tag, which is what requestQueue.cancelAll(this) in onStop
		// matches.
		request.setTag(ConsultationDetailsActivity.this);
		requestQueue.add(request);
	}
	
	private void initListHeader(Chat chat) {
		// Everything shown in the header comes from the doctor info inside the chat message.
		DoctorInfo doctorInfo = chat.getMsg().getDoctorinfo();
		//初始化详细信息
		doctorNameText.setText(doctorInfo.getName());
		doctorTitleText.setText(doctorInfo.getTitle());
		// The hospital and office names are joined with no separator.
		doctorHosText.setText(doctorInfo.getHname() + doctorInfo.getOname());
		
		mImageLoader = MyVolley.getImageLoader();
		String doctorImageKey = doctorInfo.getPic();
		// With no picture key, no image request is made and the view keeps its layout default.
		// Otherwise the URL carries the key, a fixed type of 150 and the version suffix.
		if(doctorImageKey != null) {
			String doctorAvatarUrl = ValraDexURL.URL_IMAGE + "?key=" + doctorImageKey + 
					"&type=150" + ValraDexURL.GET_IMAGE_VERSION_CODE;
			doctorImage.setImageUrl(doctorAvatarUrl, mImageLoader);
		}
	}

}
