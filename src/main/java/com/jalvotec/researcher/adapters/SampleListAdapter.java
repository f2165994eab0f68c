/*
 * Lists samples. Each row shows the sample name through the sample_name format string and the
 * sample's attribute summary, and rows are recycled through a ViewHolder.
 */
package com.jalvotec.researcher.adapters;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.jalvotec.android.common.utils.Logger;
import com.jalvotec.common.model.CollectionModel;
import com.jalvotec.researcher.R;
import com.jalvotec.researcher.model.Sample;
import com.jalvotec.researcher.widgets.ViewUtils;
import com.crashlytics.android.Crashlytics;

import java.util.ArrayList;

public class SampleListAdapter extends BaseAdapter {

    private static final Logger log = Logger.getLogger(SampleListAdapter.class).setLogLevel(Logger.LOG_LEVEL_WARNING);
    private static final String TAG = SampleListAdapter.class.getSimpleName();

    private Context context;
    private LayoutInflater layoutInflater;
    private ArrayList<Sample> _samples = new ArrayList<Sample>();

    public SampleListAdapter(Activity activity, CollectionModel collection) {
        super(activity);
        // The application context is kept for string lookups, while the activity's inflater builds
        // the rows.
        this.context = activity.getApplicationContext();
        this.layoutInflater = activity.getLayoutInflater();
    }


    @Override
    protected void setInternalData(Object obj) {
        // obj must be an ArrayList of Sample; the adapter holds that list itself rather than a
        // copy.
        this._samples = (ArrayList<Sample>) obj;
    }

    @Override
    public ArrayList<Sample> getData() {
        return _samples;
    }

    class ViewHolder {
        TextView txtName;
        TextView txtAttrString;
    }

    @Override
    public int getCount() {
        if (_samples.isEmpty()) return 0;
        return _samples.size();
    }

    @Override
    public Object getItem(int i) {
        return _samples.get(i);
    }

    @Override
    public View getView(int position, View view, ViewGroup viewGroup) {
        ViewHolder holder;
        // A new view gets its holder stored in its tag; a recycled view reads the holder back
        // instead of searching for the views again.
        if (view == null) {
            holder = new ViewHolder();
            view = layoutInflater.inflate(R.layout.list_item_sample, viewGroup, false);
            holder.txtName = (TextView) ViewUtils.viewById(view, R.id.txtName);
            holder.txtAttrString = (TextView)ViewUtils.viewById(view, R.id.txtAttString);
            view.setTag(holder);
        } else {
            holder = (ViewHolder) view.getTag();
        }

        Sample sample = _samples.get(position);
        // A null entry is logged to Crashlytics, and the view is returned without its text being
        // set.
        if (sample == null) {
            Crashlytics.log("FATAL: record in null in adapter. check why.");
            return view;
        }

        holder.txtName.setText(context.getString(R.string.sample_name, sample.getName()));
        holder.txtAttrString.setText(sample.getAttributesString());

        return view;
    }

}
