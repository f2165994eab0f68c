/*
 * Shows a list of scans, and each row has a fixed label, the sampling time and a colour swatch.
 * The list comes in through setInternalData and may be null, in which case getCount reports zero
 * rows. getView recycles rows through a ViewHolder kept in the view's tag and formats the time in
 * the device locale.
 */
package com.jalvotec.researcher.adapters;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.jalvotec.researcher.R;
import com.jalvotec.researcher.model.Scan;
import com.jalvotec.researcher.utils.DateUtils;
import com.jalvotec.researcher.widgets.ViewUtils;

import java.text.SimpleDateFormat;
import java.util.List;

public class ScanListAdapter extends BaseAdapter<List<Scan>> {

    private LayoutInflater layoutInflater;
    /**
     * Application context taken from the activity. getView reads resources and the current locale
     * through it.
     */
    private Context context;
    private List<Scan> _scans;

    public ScanListAdapter(Activity a) {
        super(a);
        context = a.getApplicationContext();
        layoutInflater = a.getLayoutInflater();

    }

    @Override
    protected void setInternalData(List<Scan> scans) {
        _scans = scans;
    }

    @Override
    public List<Scan> getData() {
        return _scans;
    }

    @Override
    public int getCount() {
        return (_scans == null || _scans.isEmpty() ? 0 : _scans.size());
    }

    @Override
    public Object getItem(int i) {
        return _scans.get(i);
    }

    @Override
    public View getView(int i, View view, ViewGroup viewGroup) {
        ViewHolder holder;

        if (view == null) {

            holder = new ViewHolder();

            view = layoutInflater.inflate(R.layout.list_item_scan, viewGroup, false);
            holder.scanName = ViewUtils.viewById(view, R.id.scanName);
            holder.scanDate = ViewUtils.viewById(view, R.id.scanDate);
            holder.imgColor = ViewUtils.viewById(view, R.id.imgColor);

            view.setTag(holder);
        } else {
            holder = (ViewHolder) view.getTag();
        }

        Scan scan = _scans.get(i);
        holder.scanName.setText(R.string.scan);

        // KK is the hour from 0 to 11, so in an English locale 14:05 shows as "02:05 PM" and noon
        // as "00:00 PM". A new formatter is built for every row.
        SimpleDateFormat sdf = new SimpleDateFormat("dd MMM yy KK:mm a", context.getResources().getConfiguration().locale);

        holder.scanDate.setText(sdf.format(DateUtils.toDate(scan.getSampledAt())));
        // scan.getColor() is used as a colour resource id, which is resolved here to its colour
        // value.
        holder.imgColor.setBackgroundColor(context.getResources().getColor(scan.getColor()));

        return view;
    }

    class ViewHolder {
        TextView scanName;
        TextView scanDate;
        ImageView imgColor;
    }
}
