/*
 * Renders a CollectionsModel as a list of collections, one row per entry, with name, sample count,
 * last-record date, a shared marker and a warning icon for very large collections. The model comes
 * in through setData and may be null, which gives an empty list. Rows are recycled through a
 * ViewHolder stored in each row's tag, so every view touched by binding is set on every call.
 */
package com.jalvotec.researcher.adapters;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.jalvotec.android.common.utils.ViewUtils;
import com.jalvotec.common.model.CollectionModel;
import com.jalvotec.common.model.CollectionsModel;
import com.jalvotec.researcher.R;
import com.jalvotec.researcher.utils.DateUtils;

public class CollectionListAdapter extends BaseAdapter<CollectionsModel> {

    /**
     * Kept here because this constructor uses the base class's no-argument constructor, which
     * leaves the base class's own context and inflater unset.
     */
    private Context context;
    private LayoutInflater layoutInflater;
    private CollectionsModel model;

    public CollectionListAdapter(Activity activity) {
        this.context = activity.getApplicationContext();
        this.layoutInflater = activity.getLayoutInflater();
    }

    @Override
    public void setInternalData(CollectionsModel data) {
        model = data;
    }

    @Override
    public CollectionsModel getData() {
        return model;
    }

    @Override
    public int getCount() {
        if (model == null) {
            return 0;
        }
        return model.getCollections().size();
    }

    @Override
    public View getView(final int position, View convertView, final ViewGroup parent) {
        ViewHolder holder;
        View row = convertView;

        // A row is inflated only when none is offered for reuse; its child views are looked up
        // once and cached in the holder set as the row's tag.
        if (row == null) {
            holder = new ViewHolder();
            row = layoutInflater.inflate(R.layout.list_item_collection, null);
            holder.txtName = (TextView) ViewUtils.viewById(row, R.id.txtName);
            holder.txtCount = (TextView) ViewUtils.viewById(row, R.id.txtCount);
            holder.txtDate = (TextView) ViewUtils.viewById(row, R.id.txtDate);
            holder.sharedIcon = ViewUtils.viewById(row,R.id.shared);
            holder.scansCountWarningIcon = (ImageView) ViewUtils.viewById(row, R.id.collection_item_warning_icon);

            row.setTag(holder);
        } else {
            holder = (ViewHolder) row.getTag();
        }

        CollectionModel cm = model.getCollections().get(position);

        holder.txtName.setText(cm.getName());
        // Concatenating with an empty string makes a String, so setText shows the count as text.
        holder.txtCount.setText(cm.getSampleCount() + "");
        // The date shown is that of the last record, formatted with the pattern "dd MMM, yyyy".
        String dateCreated = DateUtils.getFormatedDate(context, cm.getLastRecordAtAsDate(), "dd MMM, yyyy");
        holder.txtDate.setText(dateCreated);
        holder.sharedIcon.setVisibility(cm.isShared() ? View.VISIBLE : View.GONE);

        // Collections with this many records show a warning icon
        if (cm.getRecordCount() >= 115000) {
            // A tap on the icon is forwarded to the parent, cast to ListView, as an item click on
            // this row, carrying the fixed id below rather than the position that getItemId
            // returns.
            holder.scansCountWarningIcon.setVisibility(View.VISIBLE);
            holder.scansCountWarningIcon.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    ListView listView = (ListView) parent;
                    listView.performItemClick(view, position, 2131296403L);
                }
            });
        } else {
            // Hidden explicitly because a recycled row may still show the icon from a large
            // collection bound earlier.
            holder.scansCountWarningIcon.setVisibility(View.GONE);
        }

        return row;
    }

    /**
     * Unlike getCount, this does not guard against a null model; it is valid only for positions
     * below getCount.
     */
    @Override
    public Object getItem(int position) {
        return model.getCollections().get(position);
    }

    public CollectionModel getCollection(int position) {
        return (CollectionModel)getItem(position);
    }

    class ViewHolder {
        TextView txtName, txtCount, txtDate;
        View sharedIcon;
        ImageView scansCountWarningIcon;
    }
}
