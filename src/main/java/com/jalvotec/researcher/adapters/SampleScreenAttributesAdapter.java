package com.jalvotec.researcher.adapters;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.jalvotec.common.model.Attribute;
import com.jalvotec.common.model.CollectionAttributeModel;
import com.jalvotec.common.model.CollectionModel;
import com.jalvotec.common.utils.StringUtils;
import com.jalvotec.researcher.R;
import com.jalvotec.researcher.activities.BaseActivity;
import com.jalvotec.researcher.utils.DateUtils;
import com.jalvotec.researcher.widgets.ViewUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class SampleScreenAttributesAdapter extends BaseAdapter<ArrayList<Attribute>> {

    private BaseActivity _context;
    private LayoutInflater _layoutInflater;
    private ArrayList<Attribute> _attributes;
    /**
     * Maps an attribute name to its declared type string and is filled once in the constructor.
     * Attributes whose names are missing here fall through to the default display.
     */
    private Map<String, String> _attributesTypeMap;

    public SampleScreenAttributesAdapter(BaseActivity context, CollectionModel collection) {
        super(context);
        _layoutInflater = context.getLayoutInflater();
        _context = context;

        _attributesTypeMap = new HashMap<>();
        ArrayList<CollectionAttributeModel> collectionAttributeModelArrayList = collection.getAttributes();
        for (int i = 0; i < collectionAttributeModelArrayList.size(); i++) {
            // When a name repeats, the type from the last definition in the list is the one kept.
            _attributesTypeMap.put(collectionAttributeModelArrayList.get(i).getName(),
                    collectionAttributeModelArrayList.get(i).getType());
        }
    }



    @Override
    public ArrayList<Attribute> getData() {
        return _attributes;
    }

    @Override
    protected void setInternalData(ArrayList<Attribute> attributes) {
        _attributes = attributes;
    }

    @Override
    public int getCount() {
        return _attributes.size();
    }

    @Override
    public Object getItem(int i) {
        return _attributes.get(i);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parentView) {
        ViewHolder holder;

        // Only a newly inflated row looks up its text views. Recycled rows get them back from the
        // tag set here.
        if (convertView == null) {
            holder = new ViewHolder();

            convertView = _layoutInflater.inflate(R.layout.list_item_sample_screen, parentView, false);
            holder.attributeName = ViewUtils.viewById(convertView, R.id.attribute_name);
            holder.attributeValue = ViewUtils.viewById(convertView, R.id.attribute_value);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        String strValue;
        Attribute attribute = _attributes.get(position);
        holder.attributeName.setText(attribute.getName());

        // A literal "No Value" string and an empty value both show the same placeholder, and no
        // type parsing is attempted for them.
        if ("No Value".equals(attribute.getValue()) || StringUtils.isEmpty(attribute.getValue())) {
            strValue = "" + "No value";
            holder.attributeValue.setText(strValue);
        } else {

            // 0 = numeric, 1 = binary, 2 = datetime, 3 = date, -1 = any other type
            int typeCode = -1;

            String attributeType = "";
            String attributeName = attribute.getName();
            // When no type is known for the name, attributeType stays empty, no case matches and
            // typeCode stays -1.
            if(_attributesTypeMap.containsKey(attributeName))
                attributeType = _attributesTypeMap.get(attributeName);

            switch (attributeType) {
                case "Numeric":
                    typeCode = 0;
                    break;

                case "Binary":
                    typeCode = 1;
                    break;

                case "Datetime":
                    typeCode = 2;
                    break;

                case "Date":
                    typeCode = 3;
                    break;
            }

            switch (typeCode) {
                case 0:
                    // A zero fraction is dropped, so "12.0" shows as 12, while "12.5" keeps its
                    // stored text. Text that is not a number makes Double.valueOf throw
                    // NumberFormatException.
                    Double value = Double.valueOf(attribute.getValue());
                    String parsedValue = value % 1 == 0 ? String.valueOf(value.intValue()) : attribute.getValue();
                    strValue = "" + parsedValue;
                    holder.attributeValue.setText(strValue);
                    break;

                case 1:
                    // Only the exact string "true" maps to yes, so "TRUE" or "1" show no.
                    strValue = "" + (attribute.getValue().equals("true") ? _context.getString(R.string.boolean_yes) : _context.getString(R.string.boolean_no));
                    holder.attributeValue.setText(strValue);
                    break;

                case 2:
                    strValue = "" + DateUtils.fromServerDatetimeToDisplay(_context, attribute.getValue());
                    holder.attributeValue.setText(strValue);
                    break;

                case 3:
                    strValue = "" + DateUtils.fromServerDateToDisplay(_context, attribute.getValue());
                    holder.attributeValue.setText(strValue);
                    break;

                // Types with no formatter show the stored value text.
                default:
                    strValue = "" + (StringUtils.isEmpty(attribute.getName()) ? "No Value: " : "") + attribute.getValue();
                    holder.attributeValue.setText(strValue);
            }
        }

        return convertView;
    }

    class ViewHolder {
        TextView attributeName;
        TextView attributeValue;
    }
}
