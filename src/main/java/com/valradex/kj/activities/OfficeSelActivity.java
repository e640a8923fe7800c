/*
 * Lets the user pick an office from two linked lists. The left list shows parent offices parsed
 * from JSON kept in preferences, and choosing one fills the right list with its child office
 * names. Choosing a child returns RESULT_OK with a copy of the selected parent office and the
 * child's index, then closes the screen. The adapter's selected index links the two lists: a left
 * click or the preselection sets it, and a right click reads it to find the child's parent. When
 * started with a "parent_office" extra, the parent with the same name is preselected and its
 * children are loaded.
 */
package com.valradex.kj.activities;

import android.annotation.SuppressLint;
import android.app.ActionBar;
import android.app.ActionBar.LayoutParams;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.valradex.kj.R;
import com.valradex.kj.data.ValraDexPreference;
import com.valradex.kj.model.ChildOffice;
import com.valradex.kj.model.Offices;
import com.valradex.kj.model.ParentOffice;
import com.valradex.kj.utils.json.JsonUtil;

import java.util.ArrayList;
import java.util.List;

@SuppressLint("InflateParams")
@SuppressWarnings("unchecked")
public class OfficeSelActivity extends BaseActivity implements OnClickListener
{
	public static final String TAG = "OfficeSelActivity";
	ActionBar actionBar;
	TextView titleTv;
	Button backBtn;
	ListView officeTreeParentListView;
	ListView officeTreeChildListView;
	ParentOffice parentOffices;
	/**
	 * Read from the "position" extra when extras exist; otherwise it stays -1.
	 */
	int position = -1;
	Offices offices;
	TreeParentAdapter treeParentAdapter;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.main_offices_layout);
		initView();
	}

	private void initView()
	{
		actionBar = this.getActionBar();
		actionBar.setDisplayShowHomeEnabled(false);
		actionBar.setDisplayShowTitleEnabled(false);
		actionBar.setDisplayShowCustomEnabled(true);
		Drawable myDrawable = this.getResources().getDrawable(R.color.white);
		actionBar.setBackgroundDrawable(myDrawable);
		View viewTitleBar = LayoutInflater.from(this).inflate(R.layout.public_actionbar_layout, null);
		LayoutParams lp = new ActionBar.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT,
				Gravity.CENTER);
		actionBar.setCustomView(viewTitleBar, lp);
		backBtn = (Button) actionBar.getCustomView().findViewById(R.id.back_btn);
		backBtn.setOnClickListener(this);
		titleTv = (TextView) actionBar.getCustomView().findViewById(R.id.title);
		titleTv.setText(this.getResources().getString(R.string.offices_sel));
		// Parsed once here. The adapter and both list listeners index into offices.getMsg(), so
		// its order defines the row positions.
		offices = JsonUtil.parseOfficesFromJson(ValraDexPreference.getOfficesData(getApplicationContext()));
		officeTreeParentListView = (ListView) findViewById(R.id.office_tree_parent);
		treeParentAdapter = new TreeParentAdapter(this);
		officeTreeParentListView.setAdapter(treeParentAdapter);
		officeTreeParentListView.setOnItemClickListener(mLeftListOnItemClick);
		officeTreeChildListView = (ListView) findViewById(R.id.office_tree_child);
		officeTreeChildListView.setOnItemClickListener(mRightListOnItemClick);
		
		// Extras are optional: without them both lists start unselected, and the right list has no
		// adapter until a parent is clicked.
		if(this.getIntent().getExtras() != null){
			parentOffices = (ParentOffice) this.getIntent().getExtras().get("parent_office");
			position = this.getIntent().getExtras().getInt("position");
			if(parentOffices != null){
				String parentOfficesName = parentOffices.getName();
				// Names are compared ignoring case. The loop does not stop at a match, so if
				// several parents match, the last one ends up selected and its children are shown.
				for (int i=0; i<offices.getMsg().size(); i++) {
					if (offices.getMsg().get(i).getName().equalsIgnoreCase(parentOfficesName)) {
						// 选中效果
						treeParentAdapter.setSelectItem(i);
						// notifyDataSetInvalidated makes the list redraw its rows, so getView
						// applies the new selection highlight.
						treeParentAdapter.notifyDataSetInvalidated();
						// 加载子项
						List<ChildOffice> childs = offices.getMsg().get(i).getChilds();
						int childSize = childs.size();
						// Child names are copied into a string array for the ArrayAdapter; row j
						// of the right list corresponds to child j.
						String[] childStrings = new String[childSize];
						for(int j = 0; j < childSize; j++){
							childStrings[j] = childs.get(j).getName();
						}
						officeTreeChildListView.setAdapter(new ArrayAdapter<String>(this, R.layout.office_tree_child_item_layout, childStrings));
					}
				}
			}
		}
	}

	/**
	 * Handles parent clicks. The position is also the index into offices.getMsg(), and each click
	 * gives the right list a fresh adapter, replacing the earlier children.
	 */
	AdapterView.OnItemClickListener mLeftListOnItemClick = new AdapterView.OnItemClickListener()
	{
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id)
		{
			// 选中效果
			treeParentAdapter.setSelectItem(position);
			treeParentAdapter.notifyDataSetInvalidated();
			// 加载子项
			List<ChildOffice> childs = offices.getMsg().get(position).getChilds();
			int childSize = childs.size();
			String[] childStrings = new String[childSize];
			for (int j = 0; j < childSize; j++) {
				childStrings[j] = childs.get(j).getName();
			}
			officeTreeChildListView.setAdapter(new ArrayAdapter<String>(OfficeSelActivity.this,
					R.layout.office_tree_child_item_layout, childStrings));
		}
	};

	AdapterView.OnItemClickListener mRightListOnItemClick = new AdapterView.OnItemClickListener()
	{
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id)
		{
			// Right-list rows exist only after a parent has been selected, by click or by
			// preselection, so getSelectItem() is a valid index here.
			ParentOffice parentOffices = offices.getMsg().get(treeParentAdapter.getSelectItem());
			// 封装对象
			List<ChildOffice> poc = new ArrayList<ChildOffice>();
			List<ChildOffice> parentOfficesChilds = parentOffices.getChilds();
			int parentOfficesChildSize = parentOfficesChilds.size();
			for(int i = 0; i < parentOfficesChildSize; i++){
				ChildOffice coc = parentOfficesChilds.get(i);
				poc.add(coc);
			}
			ParentOffice parentOfficesCopy = new ParentOffice();
			parentOfficesCopy.setId(parentOffices.getId());
			parentOfficesCopy.setName(parentOffices.getName());
			parentOfficesCopy.setChilds(poc);
			// The launching intent is reused as the result, so the new "parent_office" and
			// "position" entries replace any it carried in.
			Intent intent = getIntent();
			Bundle bundle = new Bundle();
			bundle.putSerializable("parent_office", parentOfficesCopy);
			// Here position is the index of the clicked child in the right list.
			bundle.putInt("position", position);
			intent.putExtras(bundle);
			setResult(RESULT_OK, intent);
			finish();
		}
	};

	@Override
	public void onClick(View v)
	{
		switch (v.getId())
		{
			case R.id.back_btn:
			{
				this.finish();
				break;
			}
			default:
			{
				break;
			}
		}
	}

	/**
	 * Renders parent rows and remembers one selected index, where -1 means none. It reads the
	 * activity's offices field directly instead of holding its own data.
	 */
	class TreeParentAdapter extends BaseAdapter
	{
		private LayoutInflater mInflater;
		private int selectItem = -1;

		public TreeParentAdapter(Context context)
		{
			mInflater = LayoutInflater.from(context);
		}

		@Override
		public int getCount()
		{
			// Reports zero rows while offices is null.
			return offices != null ? offices.getMsg().size() : 0;
		}

		@Override
		public Object getItem(int position)
		{
			// Returns the position itself, not an office object.
			return position;
		}

		@Override
		public long getItemId(int position)
		{
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent)
		{
			ViewHolder holder;
			// Each inflated row keeps its views in a ViewHolder tag, so recycled rows skip
			// findViewById.
			if (convertView == null)
			{
				holder = new ViewHolder();
				convertView = mInflater.inflate(R.layout.office_tree_parent_item_layout, null);
				holder.titleText = (TextView) convertView.findViewById(R.id.parent_office_text);
				holder.dividerImage = (ImageView) convertView.findViewById(R.id.divider_image);
				convertView.setTag(holder);
			}
			else
			{
				holder = (ViewHolder) convertView.getTag();
			}

			holder.titleText.setText(offices.getMsg().get(position).getName());

			// The selected row gets a white background, the highlight text colour and a hidden
			// divider. Every other row is reset to the default colours, which is needed because a
			// recycled view may still carry the old highlight.
			if (position == selectItem)
			{
				convertView.setBackgroundColor(OfficeSelActivity.this.getResources().getColor(R.color.white));
				holder.titleText.setTextColor(OfficeSelActivity.this.getResources().getColor(
						R.color.gps_text_color));
				holder.dividerImage.setVisibility(View.INVISIBLE);
			}
			else
			{
				convertView.setBackgroundColor(OfficeSelActivity.this.getResources().getColor(
						R.color.public_bg_color));
				holder.titleText.setTextColor(OfficeSelActivity.this.getResources().getColor(
						R.color.edit_phone_hint_color));
				holder.dividerImage.setVisibility(View.VISIBLE);
			}
			return convertView;
		}

		public void setSelectItem(int selectItem)
		{
			this.selectItem = selectItem;
		}

		public int getSelectItem()
		{
			return this.selectItem;
		}
	}

	final class ViewHolder
	{
		public TextView titleText;
		public ImageView dividerImage;
	}
}
