/*
 * Lists groups of samples, one row per group, with a display form of the group's value and the
 * group's size. The list arrives through setData as a raw Object and is cast to List<SamplesGroup>
 * in setInternalData. getView formats the value by the group's type string: yes or no for Binary,
 * converted dates for Datetime and Date, whole numbers without a fraction for Numeric, and the raw
 * name otherwise. Rows are recycled through a ViewHolder kept in the tag.
 */
package com.jalvotec.researcher.adapters;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.jalvotec.common.model.CollectionModel;
import com.jalvotec.common.utils.StringUtils;
import com.jalvotec.researcher.R;
import com.jalvotec.researcher.model.SamplesGroup;
import com.jalvotec.researcher.utils.DateUtils;
import com.jalvotec.researcher.widgets.ViewUtils;

import java.util.List;

/**
 * The base class is extended raw, so its type parameter is erased and setInternalData takes
 * Object.
 */
public class GroupListAdapter extends BaseAdapter {

	private Context context;
	private List<SamplesGroup> model;
	private String groupByAttributeId;
	private LayoutInflater layoutInflater;
	private CollectionModel collection;
	public GroupListAdapter(Activity activity) {
		super(activity);
		this.context = activity.getApplicationContext();
		this.layoutInflater = activity.getLayoutInflater();
	}

	public void setCollection(CollectionModel collection) {
		this.collection = collection;
	}
	@Override
	public List<SamplesGroup> getData() {
		return model;
	}

	@Override
	protected void setInternalData(Object data) {
		this.model = (List<SamplesGroup>) data;

	}

	@Override
	public int getCount() {
		if (model == null) {
			return 0;
		}
		return model.size();
	}

	@Override
	public Object getItem(int position) {
		return model.get(position);
	}

	public SamplesGroup getItemAtPosition(int position) {
		return model.get(position);
	}

	@Override
	public View getView(final int position, View convertView, final ViewGroup parent) {

		ViewHolder holder;
		if (convertView == null) {
			holder = new ViewHolder();
            convertView = layoutInflater.inflate(R.layout.list_item_collection, parent, false);
			holder.txtName = (TextView) ViewUtils.viewById(convertView, R.id.txtName);
			holder.txtCount = (TextView) ViewUtils.viewById(convertView, R.id.txtCount);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		SamplesGroup group = getItemAtPosition(position);

		String value = group.getName();
		// An empty or missing name gets the null-group caption; the count is set in both branches,
		// so a recycled row never keeps a stale count.
		if (StringUtils.isEmpty(value)) {
			holder.txtName.setText(context.getString(R.string.graph_group_null));
			holder.txtCount.setText(String.valueOf(group.getSize()));
		} else {

			switch (group.getType()) {
				case "Binary": {
					// Only the exact text "true" reads as yes; any other value, including "TRUE",
					// shows no.
					if (value.equals("true")) {
						holder.txtName.setText(context.getString(R.string.boolean_yes));
					} else {
						holder.txtName.setText(context.getString(R.string.boolean_no));
					}
					break;
				}
				case "Datetime": {
					holder.txtName.setText(DateUtils.fromServerDatetimeToDisplay(context, value));
					break;
				}
				case "Date": {
					holder.txtName.setText(DateUtils.fromServerDateToDisplay(context, value));
					break;
				}
				case "Numeric": {
					// Parsed as a double so decimal text works: "12.0" shows 12, while "12.5"
					// keeps the original string. Text that is not a number makes valueOf throw
					// NumberFormatException.
					Double intValue = Double.valueOf(value);
					if (intValue % 1 == 0) {
						holder.txtName.setText(String.valueOf(intValue.intValue()));
					} else {
						holder.txtName.setText(value);
					}
					break;
				}
				default: {
					holder.txtName.setText(group.getName());
				}
			}
			holder.txtCount.setText(String.valueOf(group.getSize()));
		}
		return convertView;
	}

	class ViewHolder {
		TextView txtName, txtCount;
	}
}
