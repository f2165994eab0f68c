/*
 * Edits a list of strings received in the "values" extra; rows can be dragged to reorder them,
 * deleted, or added from a text field. Each value is paired with an integer id that the adapter
 * reports as its stable id, so ids must stay unique while the screen is open. Removed pairs move
 * to the deleted list, and every edit sets isChanged. On done, the current and deleted values go
 * back as string lists with RESULT_OK, but only if something changed.
 */
package com.jalvotec.researcher.activities;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.util.Pair;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.jalvotec.common.utils.StringUtils;
import com.jalvotec.researcher.R;
import com.woxthebox.draglistview.DragItem;
import com.woxthebox.draglistview.DragItemAdapter;
import com.woxthebox.draglistview.DragListView;

import java.util.ArrayList;
import java.util.List;

public class ListAttributeActivity extends BaseScioAwareActivity {

    private EditText editText;
    private DragListView list;
    /**
     * Pairs of stable id and trimmed text, in display order.
     */
    private ArrayList<Pair<Integer,String>> values = new ArrayList<Pair<Integer,String>>();
    /**
     * Pairs the user removed, in the order they were deleted.
     */
    private ArrayList<Pair<Integer,String>> deleted = new ArrayList<Pair<Integer,String>>();
    /**
     * Set by any add, any delete or any drag that moves a row; it decides whether done returns a
     * result.
     */
    private boolean isChanged = false;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getTitleBarView().setVisibility(View.GONE);
        setContentView(R.layout.activity_list_attribute);

        // The extra must be present. Each value's first id is its index, so ids start at 0.
        List<String> valuesStrings = getIntent().getStringArrayListExtra("values");
        for(int i = 0; i < valuesStrings.size(); i++){
            values.add(new Pair<>(i, valuesStrings.get(i).trim()));
        }

        editText = (EditText) viewById(R.id.editText);
        list = (DragListView) viewById(R.id.list);
        list.getRecyclerView().setVerticalScrollBarEnabled(true);
        list.setDragListListener(new DragListView.DragListListenerAdapter() {
            @Override
            public void onItemDragStarted(int position) {
            }

            @Override
            public void onItemDragEnded(int fromPosition, int toPosition) {
                // A drag dropped back at its starting position does not count as a change.
                if (fromPosition != toPosition) {
                    isChanged = true;
                }
            }
        });

        setupListRecyclerView();
    }

    private void setupListRecyclerView() {
        list.setLayoutManager(new LinearLayoutManager(this));
        // R.id.image is passed as the grab handle, and false is passed as dragOnLongPress.
        ItemAdapter listAdapter = new ItemAdapter(values, R.layout.item_list_attribute, R.id.image, false);
        list.setAdapter(listAdapter, true);
        list.setCanDragHorizontally(false);
        list.setCustomDragItem(new MyDragItem(this, R.layout.item_list_attribute));
    }

    private static class MyDragItem extends DragItem {

        public MyDragItem(Context context, int layoutId) {
            super(context, layoutId);
        }

        @Override
        public void onBindDragView(View clickedView, View dragView) {
            // Copies the row's text onto the floating view shown while dragging.
            CharSequence text = ((TextView) clickedView.findViewById(R.id.text)).getText();
            ((TextView) dragView.findViewById(R.id.text)).setText(text);
        }
    }

    public class ItemAdapter extends DragItemAdapter<Pair<Integer, String>, ItemAdapter.ViewHolder> {

        private int layoutId;
        private int grabHandleId;

        public ItemAdapter(ArrayList<Pair<Integer, String>> list, int layoutId, int grabHandleId, boolean dragOnLongPress) {
            super(dragOnLongPress);
            this.layoutId = layoutId;
            this.grabHandleId = grabHandleId;
            // With stable ids on, the adapter asks getItemId for each row's id, which is that
            // pair's id.
            setHasStableIds(true);
            setItemList(list);
        }

        @Override
        public ItemAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext()).inflate(layoutId, parent, false);
            return new ItemAdapter.ViewHolder(view);
        }

        @Override
        public void onBindViewHolder(final ItemAdapter.ViewHolder holder, final int position) {
            super.onBindViewHolder(holder, position);
            final String s = mItemList.get(position).second;
            holder.mText.setText(s);
            holder.itemView.setTag(s);
            holder.delete.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The position is read when the row is clicked, so it stays current after
                    // drags and removals.
                    int current = holder.getAdapterPosition();
                    if (current == RecyclerView.NO_POSITION) {
                        return;
                    }
                    // The pair moves to deleted before it is removed, so its id still counts in
                    // the id rule in addClicked.
                    deleted.add(values.get(current));
                    values.remove(current);
                    list.getAdapter().notifyDataSetChanged();
                    isChanged = true;
                }
            });
        }

        @Override
        public long getItemId(int position) {
            // Reads from values by position, so values must be in the same order as the adapter's
            // list.
            return values.get(position).first;
        }

        public class ViewHolder extends DragItemAdapter.ViewHolder {
            public TextView mText;
            public ImageView delete;


            public ViewHolder(final View itemView) {
                super(itemView, grabHandleId);
                mText = (TextView) itemView.findViewById(R.id.text);
                delete = (ImageView)itemView.findViewById(R.id.delete);
            }

            @Override
            public void onItemClicked(View view) {

            }

            @Override
            public boolean onItemLongClicked(View view) {
                // Returning true consumes the long click.
                return true;
            }
        }
    }

    @Override
    public void clickHandler(View view) {
        switch (view.getId()) {
            case R.id.done: {
                 // If nothing changed, the activity finishes without setting a result.
                 if (isChanged) {
                     Intent returnIntent = new Intent();
                     ArrayList<String> v = new ArrayList<>();
                     for(Pair<Integer,String> p : values){
                         v.add(p.second);
                     }
                     ArrayList<String> d = new ArrayList<>();
                     for(Pair<Integer,String> p : deleted){
                         d.add(p.second);
                     }
                     returnIntent.putStringArrayListExtra("values", v);
                     returnIntent.putStringArrayListExtra("deleted", d);
                     setResult(RESULT_OK, returnIntent);
                 }
                 finish();
                 break;
            }
            case R.id.add: {
                addClicked();
                break;
            }
            case R.id.back: {
                onBackPressed();
                break;
            }
            default:
                super.clickHandler(view);
                break;
        }
    }

    private void addClicked() {
        String item = editText.getText().toString().trim();
        // The text is trimmed first, so input of only spaces counts as empty and shows the red
        // "mandatory" hint.
        if(StringUtils.isEmpty(item)){
            editText.setText("");
            editText.setHint(R.string.add_attribute_mandatory);
            editText.setHintTextColor(Color.RED);
            return;
        } else {
            editText.setHint("");
        }
        boolean isExists = false;
        // The duplicate check is an exact, case-sensitive match against the current values only,
        // so a value deleted earlier can be added again under a new id.
        for(Pair<Integer,String> s : this.values){
            if(s.second.equals(item)) {
                isExists = true;
                break;
            }
        }
        // For example, start with three values (ids 0, 1, 2), delete one, then add: values holds 2
        // and deleted holds 1, so the new id is 3, which no pair holds.
        if(!isExists) {
            // Every item ever created is either in values or in deleted, so their combined size
            // is the next unused id.
            values.add(new Pair<>(values.size() + deleted.size(), item));
            isChanged = true;
            list.getAdapter().notifyDataSetChanged();
        } else {
            editText.setHint(R.string.add_attribute_already_exists);
            editText.setHintTextColor(Color.RED);
        }
        // The field is cleared both after an add and after a rejected duplicate.
        editText.setText("");
    }
}
