/*
 * Shows an in-app chooser of apps that accept a PNG share and forwards a share intent to the
 * chosen app. share queries activities for an ACTION_SEND image/png intent and lists one entry per
 * app label in a dialog. A tap builds an intent aimed at that activity, starts it with
 * startActivityForResult and dismisses the dialog. The dismiss listener then reports to
 * OnShareListener: onShare with the chosen label if a row was tapped, otherwise onNotShare. The
 * static isShared and selectedPackage fields carry the tap result from the click handler to the
 * dismiss handler.
 */
package com.jalvotec.common.widgets;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Build;
import android.support.v4.content.FileProvider;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.jalvotec.android.common.utils.ViewUtils;
import com.jalvotec.common.R;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class ShareHelper {

    /**
     * Static, so every share call shares one value. Each call resets both fields at its start, so
     * a second call while an earlier dialog is open changes what that dialog's dismiss listener
     * reports.
     */
    private static boolean isShared;
    private static String selectedPackage;
    private static final String TYPE = "image/png";


    public static void share(final Activity activity, final String packageName, final int ACTION_SHARE_INTENT_RC, final File sharedFile, final String shareText, final OnShareListener shareListener){
        isShared = false;
        selectedPackage = "";
        // This intent is only used to find candidate activities; the intent that is actually sent
        // is built when a row is tapped.
        final Intent intent = new Intent();
        intent.setAction(Intent.ACTION_SEND);
        intent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(sharedFile));
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        intent.putExtra(Intent.EXTRA_TEXT, shareText);
        intent.setType(TYPE);
        List<ResolveInfo> shareList = activity.getPackageManager().queryIntentActivities(intent, 0);

        List<String> shareDisplayNameList = new ArrayList<>();
        List<ResolveInfo> infoToShow = new ArrayList<>();
        for (ResolveInfo resolveInfo: shareList) {
            String displayName = resolveInfo.activityInfo.applicationInfo.loadLabel(activity.getPackageManager()).toString();
            // Entries whose label is already listed are dropped and the first is kept. For
            // example, two share activities from an app labelled "Mail" leave one row, and a tap
            // then targets the first of them.
            if (!shareDisplayNameList.contains(displayName)) {
                shareDisplayNameList.add(displayName);
                infoToShow.add(resolveInfo);
            }
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(activity);

        final LayoutInflater inflater = activity.getLayoutInflater();
        View view = inflater.inflate(R.layout.share_layout, null);
        final ListView lv = (ListView)view.findViewById(R.id.listView1);
        lv.setAdapter(new ArrayAdapter<ResolveInfo>(activity, R.layout.share_row, infoToShow) {

            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
//              Return the array entry as label in ListVew
                ViewHolder holder;
                // Rows are recycled. A new row is inflated only when none is supplied, and its
                // looked-up views are kept in a ViewHolder stored as the tag.
                if(convertView == null){
                    convertView =inflater.inflate(R.layout.share_row, parent, false);
                    holder = new ViewHolder();
                    holder.image = (ImageView) ViewUtils.viewById(convertView, R.id.logo);
                    holder.label = (TextView) ViewUtils.viewById(convertView, R.id.text);
                    convertView.setTag(holder);
                }else{
                    holder = (ViewHolder) convertView.getTag();
                }

                holder.label.setText(getItem(position).activityInfo.applicationInfo.loadLabel(activity.getPackageManager()).toString());
                holder.image.setImageDrawable(getItem(position).activityInfo.applicationInfo.loadIcon(activity.getPackageManager()));

                return convertView;
            }

            class ViewHolder {
                public ImageView image;
                public TextView label;
            }
        });
        builder.setView(view);
        final AlertDialog shareDialog = builder.create();
        lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                ResolveInfo info=(ResolveInfo)lv.getAdapter().getItem(position);
                selectedPackage = info.activityInfo.applicationInfo.loadLabel(activity.getPackageManager()).toString();
                final Intent shareIntent = new Intent(android.content.Intent.ACTION_SEND);
                shareIntent.setClassName(info.activityInfo.packageName, info.activityInfo.name);
                shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                shareIntent.setType(TYPE);
                // Up to API 22 a file Uri is attached. Newer versions get a content Uri from
                // FileProvider with the authority packageName + ".provider", so a provider with
                // that authority must be declared and must cover the location of sharedFile.
                if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.LOLLIPOP_MR1) {
                    shareIntent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(sharedFile));
                } else {
                    Uri uri = FileProvider.getUriForFile(activity, packageName + ".provider", sharedFile);
                    shareIntent.putExtra(Intent.EXTRA_STREAM, uri);

                }
                shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                // Set before dismiss, because dismissing fires the listener that reads it.
                isShared = true;
                activity.startActivityForResult(shareIntent, ACTION_SHARE_INTENT_RC);

                shareDialog.dismiss();
            }
        });

        // Runs on any dismissal. If no row was tapped, for example after the back key, isShared is
        // still false and onNotShare is called.
        shareDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                if (isShared) {
                    if (shareListener != null) {
                        shareListener.onShare(selectedPackage);
                    }
                } else {
                    if (shareListener != null) {
                        shareListener.onNotShare();
                    }
                }
            }
        });

        shareDialog.show();
    }


    /**
     * Receives the result of share: when the dialog closes, one of these methods is called,
     * provided a listener was passed.
     */
    public static abstract class OnShareListener {

        /**
         *
         * @param packageName the display label of the app chosen for sharing
         */
        public abstract void onShare(String packageName);
        public abstract void onNotShare();
    }
}
