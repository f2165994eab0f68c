/*
 * Lists quick-scan records with their creation time and a status icon: a sent icon, a spinning
 * pending icon, or an error icon for either failure status. setData does not simply replace the
 * held model: data is adopted when nothing is held yet or the held list is empty, and otherwise it
 * is merged into the records already held. Rows are recycled through a ViewHolder kept in the tag,
 * and each bind resets visibility and animation before applying the status.
 */
package com.jalvotec.researcher.adapters;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.TextView;

import com.jalvotec.android.common.utils.Logger;
import com.jalvotec.researcher.R;
import com.jalvotec.researcher.model.OfflineRecordModel;
import com.jalvotec.researcher.model.OfflineRecordsModel;
import com.jalvotec.researcher.utils.DateUtils;
import com.jalvotec.researcher.widgets.ViewUtils;

public class QuickScanRecordsListAdapter extends BaseAdapter<OfflineRecordsModel> {

    private final static Logger log = Logger.getLogger(QuickScanRecordsListAdapter.class).setLogLevel(Logger.LOG_LEVEL_WARNING);
    private Context context;
    private LayoutInflater layoutInflater;
    private OfflineRecordsModel models;

    public QuickScanRecordsListAdapter(Activity activity) {
        super(activity);
        context = activity.getApplicationContext();
        layoutInflater = activity.getLayoutInflater();
    }

    @Override
    protected void setInternalData(OfflineRecordsModel data) {
        // && binds tighter than ||, so new data is adopted when nothing is held yet, or when the
        // held list is empty and the new one is not.
        if(models == null || models.getRecords().isEmpty() && (data!=null && !data.getRecords().isEmpty())){
            models = data;
        }else{
            // Merge: held records are matched against the new data with contains and indexOf, so
            // by the model's equals; records present only in the new data are not added. Example:
            // held A and B, new data holding only B marked FAILED_SERVER, leaves A as SUCCESS and
            // B as FAILED_SERVER with B's error.
            for (OfflineRecordModel ofm : models.getRecords()) {
                if (!data.getRecords().contains(ofm)) {
                    // A record no longer in the new data counts as sent, unless it already failed
                    // on the server.
                    if (ofm.getStatus()!=OfflineRecordModel.Status.FAILED_SERVER) {
                        ofm.setStatus(OfflineRecordModel.Status.SUCCESS);
                    }
                } else {
                    // Status and error are copied onto the held instance, so the objects already
                    // in the list stay in place.
                    OfflineRecordModel other = data.getRecords().get(data.getRecords().indexOf(ofm));
                    ofm.setStatus(other.getStatus());
                    ofm.setError(other.getError());
                }
            }
        }
    }
    @Override
    public OfflineRecordsModel getData() {
        return models;
    }
    @Override
    public int getCount() {
        if (models == null) {
            return 0;
        }
        return models.getRecords().size();
    }

    @Override
    public Object getItem(int i) {
        return models.getRecords().get(i);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        final ViewHolder holder;
        View row = convertView;

        if (row == null) {
            row = layoutInflater.inflate(R.layout.list_item_quick_scan_record, parent, false);
            holder = new ViewHolder();
            holder.error = (ImageView) ViewUtils.viewById(row, R.id.error);
            holder.name = (TextView) ViewUtils.viewById(row, R.id.name);
            holder.status = (ImageView) ViewUtils.viewById(row, R.id.status);
            row.setTag(holder);
        }else {
            holder = (ViewHolder) row.getTag();
        }
        OfflineRecordModel item = (OfflineRecordModel) getItem(position);
        holder.name.setText(DateUtils.fromServerDatetimeToDisplay(context, item.getCreatedAt()));
        // Every bind first restores the default look and stops any running animation, since a
        // recycled row may still carry the spinner or error icon of another record.
        holder.error.setVisibility(View.GONE);
        holder.status.setVisibility(View.VISIBLE);
        holder.status.clearAnimation();

        switch (item.getStatus()) {
            case SUCCESS:
                holder.status.setImageResource(R.drawable.quickscan_sent_success);
                break;
            case PENDING_PROCESS:
                holder.status.setImageResource(R.drawable.quickscan_before_sent);
                // The animation is loaded anew for each pending row and is cleared again at the
                // start of the next bind.
                Animation rotateAnimation = AnimationUtils.loadAnimation(context, R.anim.pending_rotate);
                holder.status.startAnimation(rotateAnimation);
                break;
            case FAILED_NO_CONNECTION:
            case FAILED_SERVER:
                holder.status.setVisibility(View.GONE);
                holder.error.setVisibility(View.VISIBLE);
                break;
            // Any other status shows neither icon.
            default:
                holder.status.setVisibility(View.GONE);
                break;
        }
        return row;
    }

    private class ViewHolder {

        TextView name;
        ImageView status, error;
    }

}
