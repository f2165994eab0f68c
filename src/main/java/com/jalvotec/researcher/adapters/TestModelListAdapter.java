/*
 * Lists model results, one row per model, each showing the model's name and a value formatted by
 * the type of its first attribute. Date results go through DateUtils. Other results are shown as
 * value, unit and a confidence percentage, or as a not-available label when the value is empty.
 * The whole ModelsResultModel is held, items are read from its model list by position, and a null
 * model shows no rows.
 */
package com.jalvotec.researcher.adapters;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.jalvotec.android.common.utils.ViewUtils;
import com.jalvotec.common.model.CollectionAttributeModel;
import com.jalvotec.common.model.CollectionModel;
import com.jalvotec.common.model.ModelResultModel;
import com.jalvotec.common.model.ModelsResultModel;
import com.jalvotec.common.utils.StringUtils;
import com.jalvotec.researcher.R;
import com.jalvotec.researcher.utils.DateUtils;

import java.text.DecimalFormat;

public class TestModelListAdapter extends BaseAdapter<ModelsResultModel> {

    private ModelsResultModel model;
    private LayoutInflater layoutInflater;
    private Context context;

    public TestModelListAdapter(Activity a) {
        context = a.getApplicationContext();
        layoutInflater = a.getLayoutInflater();
    }

    @Override
    public void setInternalData(ModelsResultModel model) {
        this.model = model;
    }

    @Override
    public ModelsResultModel getData() {
        return model;
    }

    @Override
    public int getCount() {
        if (model == null) {
            return 0;
        }

        return model.getModels().size();
    }

    @Override
    public View getView(int i, View view, ViewGroup viewGroup) {
        TextView nameView;
        TextView valueView;


        if (view == null) {
            // The row is inflated without a parent, and because no holder is kept the text views
            // are looked up again on every call.
            view = layoutInflater.inflate(R.layout.list_item_model, null);
        }

        nameView = ViewUtils.viewById(view, R.id.txtName);
        valueView = ViewUtils.viewById(view, R.id.txtValue);

        ModelResultModel modelResult = (ModelResultModel) model.getModels().get(i);

        nameView.setText(modelResult.getName());

        // Only the first attribute's type and unit are used, so each result needs at least one
        // attribute.
        CollectionAttributeModel firstAttribute = (CollectionAttributeModel) modelResult.getAttributes().get(0);

        if ("Date".equals(firstAttribute.getType())) {
            valueView.setText(DateUtils.fromServerDateToDisplay(context, modelResult.getValue()));
        } else {
            // Units are appended with no separator, so value "12" and unit "kg" give "12kg".
            String units = StringUtils.isEmpty(firstAttribute.getNumericUnit()) ? "" : firstAttribute.getNumericUnit();
            String value = modelResult.getValue();
            String accuracy = "";

            // A negative confidence leaves the percentage out. Otherwise the confidence is scaled
            // by 100 with at most one decimal place, so 0.8734 gives " (87.3%)" and 0.5 gives "
            // (50%)".
            if (modelResult.getConfidence() >= 0) {
                DecimalFormat df = new DecimalFormat("#.#");
                double confidence = modelResult.getConfidence();

                accuracy = " (" + df.format(confidence * 100D) + "%)";
            }

            // An empty value replaces the whole text with the not-available string and drops the
            // units and confidence.
            if (StringUtils.isEmpty(value)) {
                value = context.getString(R.string.not_available);
                units = "";
                accuracy = "";
            }

            valueView.setText(value + units + accuracy);
        }

        return view;
    }

    @Override
    public Object getItem(int i) {
        return model.getModels().get(i);
    }

    public CollectionModel getCollection(int i) {
        return (CollectionModel) getItem(i);
    }
}
