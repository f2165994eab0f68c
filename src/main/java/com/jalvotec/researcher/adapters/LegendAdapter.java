/*
 * Shows chart legend entries, each a color swatch beside a caption. The data starts as an empty
 * list and is replaced through setLegendData. When the parent view's tag is the string "close",
 * captions are hidden and only swatches show.
 */
package com.jalvotec.researcher.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.jalvotec.common.model.IChartLegend;
import com.jalvotec.researcher.R;
import com.jalvotec.researcher.widgets.ViewUtils;

import java.util.Collections;
import java.util.List;

public class LegendAdapter extends android.widget.BaseAdapter {

	private final Context context;
	/**
	 * Starting empty lets getCount and getView work before any data is set.
	 */
	private List<? extends IChartLegend> legendData = Collections.emptyList();

	public LegendAdapter(Context context) {
		this.context = context;
	}

	public List<? extends IChartLegend> getLegendData() {
		return legendData;
	}
	public void setLegendData(List<? extends IChartLegend> legendData) {
		// No refresh is triggered here; the list redraws only once it is notified.
		this.legendData = legendData;
	}

	@Override
	public int getCount() {
		return legendData.size();
	}

	@Override
	public Object getItem(int position) {
		return legendData.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View view, ViewGroup viewGroup) {
		if (view==null) {
			view = LayoutInflater.from(context).inflate(R.layout.list_item_chart_legend, viewGroup, false);
		}
		ImageView imgColor = (ImageView) ViewUtils.viewById(view,R.id.imgColor);
		TextView txtName = (TextView) ViewUtils.viewById(view,R.id.txtName);
		// Set on every bind, since a recycled row may carry the other state.
		txtName.setVisibility("close".equals(viewGroup.getTag()) ? View.GONE : View.VISIBLE);
		IChartLegend item = legendData.get(position);
		imgColor.setBackgroundColor(item.getLegendColor());
		txtName.setText(item.getLegendCaption());
		return view;
	}
}
