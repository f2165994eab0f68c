/*
 * Renders one record of a collection as a list: an optional photo row at position 0, then one row
 * per collection attribute showing its name and value. With hasReadOnly, values are shown
 * formatted in non-focusable fields. Otherwise each row gets an editor chosen by the attribute
 * type: text with a barcode button, number, a spinner for List and Binary, or date and
 * date-and-time pickers. Edits are written straight into the record's RecordAttributeModel
 * objects, and text and spinner edits are also reported through DataChangedListener. Mandatory
 * rows with no value are highlighted through a NATURAL, HIGHLIGHT, HIGHLIGHTED sequence that
 * highlightMandatory drives with a Handler delay.
 */
package com.jalvotec.researcher.adapters;

import android.graphics.Bitmap;
import android.graphics.drawable.TransitionDrawable;
import android.os.Handler;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;

import com.jalvotec.android.common.utils.Logger;
import com.jalvotec.common.model.CollectionAttributeModel;
import com.jalvotec.common.model.EnumModel;
import com.jalvotec.common.model.RecordAttributeModel;
import com.jalvotec.common.ui.ImageFetcher;
import com.jalvotec.common.utils.StringUtils;
import com.jalvotec.researcher.R;
import com.jalvotec.researcher.activities.BaseActivity;
import com.jalvotec.researcher.model.CollectionAndRecordModel;
import com.jalvotec.researcher.utils.DateUtils;
import com.jalvotec.researcher.utils.MathUtils;
import com.jalvotec.researcher.widgets.ViewUtils;
import com.fourmob.datetimepicker.date.DatePickerDialog;
import com.sleepbot.datetimepicker.time.RadialPickerLayout;
import com.sleepbot.datetimepicker.time.TimePickerDialog;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;

/**
 * The single CollectionAndRecordModel carries both the attribute definitions, from getCollection,
 * and the record whose values are shown and edited, from getRecord.
 */
public class SampleAttributesListAdapter extends BaseAdapter<CollectionAndRecordModel> {

    private static final Logger log = Logger.getLogger(SampleAttributesListAdapter.class).setLogLevel(Logger.LOG_LEVEL_WARNING);

    /**
     * NATURAL draws no highlight, HIGHLIGHT fades empty mandatory rows in, and HIGHLIGHTED shows
     * them at once and focuses the invalid field. Once left, NATURAL is not set again by this
     * class.
     */
    private enum HighlightState {NATURAL, HIGHLIGHT, HIGHLIGHTED}

    /**
     * Milliseconds passed to TransitionDrawable.startTransition for the fade-in of an empty
     * mandatory row.
     */
    private static final int HIGHLIGHT_TRANSITION_TIME = 1000;

    private BaseActivity context;
    private LayoutInflater layoutInflater;
    private HashMap<String, EnumModel> enums;
    private CollectionAndRecordModel model;
    private DataChangedListener dataChangedListener;
    /**
     * True shows values only; false turns on the editors and, through the constructor, the photo
     * row.
     */
    private volatile boolean hasReadOnly = true;
    private Handler handler;
    private int colorRedBG, colorWhite;
    private HighlightState highlightMandatory = HighlightState.NATURAL;
    /**
     * Id of the attribute whose String or Numeric field gets focus and the keyboard once the state
     * is HIGHLIGHTED.
     */
    private String invalidAttributeId = null;
    private int lastFocussedPosition = -1;
    /**
     * Photo just taken by the user; in editable mode it takes precedence over the record's photo
     * URL.
     */
    private Bitmap recordImageBitmap;
    /**
     * When true, position 0 is the photo row and every attribute sits one position lower in the
     * list. It is set in the constructor or in setInternalData and never cleared, so it carries
     * over to later models.
     */
    private boolean hasImageRow = false;
    private ItemClickListener _itemClickListener;


    /**
     * An editable adapter always reserves the photo row, so a photo can be taken even for a record
     * that has none yet.
     */
    public SampleAttributesListAdapter(BaseActivity context, HashMap<String, EnumModel> enums, boolean hasReadOnly) {
        super(context);
        this.context = context;
        this.layoutInflater = context.getLayoutInflater();
        this.enums = enums;
        this.hasReadOnly = hasReadOnly;
        handler = new Handler();
        colorRedBG = context.getResources().getColor(R.color.mandatory_bg);
        colorWhite = context.getResources().getColor(R.color.white);
        if(!hasReadOnly){
            hasImageRow = true;
        }
    }

    /**
     * Redraws so the photo row swaps the take-image button for this bitmap.
     */
    public void setRecordImageBitmap(Bitmap recordImageBitmap) {
        this.recordImageBitmap = recordImageBitmap;
        notifyDataSetChanged();
    }

    public void setDataChangedListener(DataChangedListener dataChangedListener) {
        this.dataChangedListener = dataChangedListener;
    }

    public void setOnItemClickListener(ItemClickListener listener){
        _itemClickListener = listener;
    }


    //region Data Functions
    @Override
    protected void setInternalData(CollectionAndRecordModel model) {
        // getRecord must not be null here. A record with a photo URL gets the photo row even when
        // read-only.
        this.model = model;
        if(this.model.getRecord().getPhotoUrl() != null){
            hasImageRow = true;
        }
    }

    @Override
    public CollectionAndRecordModel getData() {
        return model;
    }
    //endregion

    @Override
    public int getCount() {
        // With no model yet the list is empty, so getView is never asked for a row.
        if (model == null) return 0;
        int imageRowCount = hasImageRow ? 1 : 0;
        // Example: 5 attributes plus the photo row give 6 rows.
        return model.getCollection().getAttributes().size() + imageRowCount;
    }

    @Override
    public Object getItem(int position) {
        // Maps a list position to an attribute index. Example: with the photo row, position 1
        // gives attribute 0. getView only calls this for attribute rows, never for the photo row.
        int offset = (hasImageRow ? -1 : 0);
        return model.getCollection().getAttributes().get(position + offset);
    }

    /**
     * Returns an index into the attribute list, not a list position. When the photo row is
     * present, the matching list position is one higher. A null or unknown id gives -1.
     */
    public int getPosition(String id) {
        if (id == null) return -1;
        ArrayList<CollectionAttributeModel> attributes = model.getCollection().getAttributes();
        CollectionAttributeModel attribute;
        for (int i = 0; i < attributes.size(); i++) {
            attribute = attributes.get(i);
            if (id.equals(attribute.getId())) {
                return i;
            }
        }
        return -1;
    }

    /**
     * The first call sets HIGHLIGHT and redraws, so empty mandatory rows fade in. After 200 ms it
     * sets HIGHLIGHTED and redraws again, so the rows stay highlighted without animation and the
     * field for id takes focus. Later calls only store the id and redraw.
     */
    public void highlightMandatory(String id) {
        invalidAttributeId = id;
        if (highlightMandatory == HighlightState.HIGHLIGHTED) {
            notifyDataSetChanged();
            return;
        }

        // A fade is already pending; the id stored above is picked up by the delayed redraw.
        if (highlightMandatory == HighlightState.HIGHLIGHT) {
            return;
        }

        highlightMandatory = HighlightState.HIGHLIGHT;
        notifyDataSetChanged();

        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                highlightMandatory = HighlightState.HIGHLIGHTED;
                SampleAttributesListAdapter.this.notifyDataSetChanged();
            }
        }, 200);
    }

    @Override
    public View getView(final int position, View v, ViewGroup parent) {
        View view;
        // A new row is inflated on every call and v is ignored. Reusing v would keep the
        // TextWatchers that drawAttributeView adds with addTextChangedListener, so they would pile
        // up on one field.
        if(position == 0 && hasImageRow){
            view = layoutInflater.inflate(R.layout.list_item_record_attribute_photo, parent, false);
            drawPhotoAttributeView(view);
        }else{
            view = layoutInflater.inflate(R.layout.list_item_record_attribute, parent, false);
            drawAttributeView(view, position);
        }
        return view;
    }

    /**
     * position is a list position, so the photo-row offset is applied by getItem. The
     * RecordAttributeModel must already exist; drawAttributeView creates a missing one when it
     * draws the row.
     */
    public void onItemChange(int position, String value){

        CollectionAttributeModel cam = (CollectionAttributeModel) getItem(position);
        RecordAttributeModel ram = model.getRecord().getAttributeModels().get(cam.getId());
        ram.setValue(value);

        notifyDataSetChanged();
    }

    /**
     * Picks one of four layouts: read-only image; newly taken bitmap with a clear button; stored
     * photo URL with a clear button; or only the take-image button when there is no image.
     */
    private void drawPhotoAttributeView(View view){
        final TextView txtName = (TextView) ViewUtils.viewById(view, R.id.txtName);
        final ImageButton btnTakeImage = (ImageButton) ViewUtils.viewById(view, R.id.btnTakeImage);
        final ImageButton btnClearImage = (ImageButton) ViewUtils.viewById(view, R.id.btnClearImage);
        final ImageView imgImage = (ImageView) ViewUtils.viewById(view, R.id.imgImage);

        if(hasReadOnly){
            ViewUtils.setVisibility(View.GONE, btnTakeImage, btnClearImage, txtName); //hide name and buttons
            ViewUtils.setVisibility(View.VISIBLE, imgImage); //show image
            ImageFetcher.fetch(context, getData().getRecord().getPhotoUrl(), imgImage); //bind image
        }else if(recordImageBitmap != null){ //was set after taking image
            ViewUtils.setVisibility(View.VISIBLE, imgImage, btnClearImage, txtName); //show image, clear image button and name
            ViewUtils.setVisibility(View.GONE, btnTakeImage); //hide take image button
            imgImage.setImageBitmap(recordImageBitmap); //bind bitmap image
        }else if(getData().getRecord().getPhotoUrl() != null){ //has record image
            ViewUtils.setVisibility(View.VISIBLE, imgImage, btnClearImage, txtName); //show image, clear image button and name
            ViewUtils.setVisibility(View.GONE, btnTakeImage); //hide take image button
            ImageFetcher.fetch(context, getData().getRecord().getPhotoUrl(), imgImage); //bind image
        }else{ //no image yet
            ViewUtils.setVisibility(View.VISIBLE, btnTakeImage, txtName); //show take image button and name
            ViewUtils.setVisibility(View.GONE, imgImage, btnClearImage); //hide image and clear image button
        }
    }

    /**
     * Hides the value field, barcode button and spinner first, then shows only what the attribute
     * type and mode need. The row layout's background must be a TransitionDrawable, because the
     * highlight is drawn with it.
     */
    private void drawAttributeView(View view, final int position){
        TextView txtName = (TextView) ViewUtils.viewById(view, R.id.txtName);
        final EditText edtValue = (EditText) ViewUtils.viewById(view, R.id.edtValue);
        edtValue.setVisibility(View.GONE);
        ImageView barcodeImage = (ImageView) ViewUtils.viewById(view, R.id.barcode_image);
        barcodeImage.setVisibility(View.GONE);
        Spinner spnValue = (Spinner) ViewUtils.viewById(view, R.id.spnValue);
        spnValue.setVisibility(View.GONE);
        TextView txtMandatory = (TextView) ViewUtils.viewById(view, R.id.txtMandatory);
        final CollectionAttributeModel cam = (CollectionAttributeModel) getItem(position);
        final TransitionDrawable transition = (TransitionDrawable) view.getBackground();

        txtName.setText(cam.getName());

        final RecordAttributeModel ram;
        // Drawing a row adds an empty RecordAttributeModel to the record when none exists, so
        // every shown attribute has a model to write edits into.
        RecordAttributeModel tmpRam = model.getRecord().getAttributeModels().get(cam.getId());
        if (tmpRam == null) {
            tmpRam = new RecordAttributeModel();
            tmpRam.setCollectionAttributeId(cam.getId());
            model.getRecord().addAttribute(tmpRam);
        }
        ram = tmpRam;
        if (cam.isMandatory()) {
            txtMandatory.setVisibility(View.VISIBLE);
            // Only a null value counts as missing for highlighting; an empty string does not.
            if (highlightMandatory == HighlightState.HIGHLIGHT && ram.getValue() == null) {
                transition.setCrossFadeEnabled(true);
                transition.startTransition(HIGHLIGHT_TRANSITION_TIME);
            } else if (highlightMandatory == HighlightState.HIGHLIGHTED && ram.getValue() == null) {
                transition.setCrossFadeEnabled(false);
                // A duration of 0 jumps straight to the highlighted end state, so redraws after
                // the first fade do not animate again.
                transition.startTransition(0);
            } else {
                transition.setCrossFadeEnabled(false);
                transition.resetTransition();
            }
        } else {
            txtMandatory.setVisibility(View.INVISIBLE);
            transition.setCrossFadeEnabled(false);
            transition.resetTransition();
        }
        if (hasReadOnly) {
            edtValue.setVisibility(View.VISIBLE);
            edtValue.setFocusable(false);
            edtValue.setOnFocusChangeListener(null);
            // The tag carries the raw stored value, while the text shows its display form.
            edtValue.setTag(ram.getValue());

            // show the stored value formatted by its type
            if ("Date".equals(cam.getType())) {
                edtValue.setText(DateUtils.fromServerDateToDisplay(context, ram.getValue()));
            } else if ("Datetime".equals(cam.getType())) {
                edtValue.setText(DateUtils.fromServerDatetimeToDisplay(context, ram.getValue()));
            } else if ("Binary".equals(cam.getType()) && !StringUtils.isEmpty(ram.getValue())) {
                // A Binary value of "false" or the no display string shows as no and any other
                // value shows as yes; an empty value is shown as is.
                edtValue.setText("false".equals(ram.getValue()) || context.getString(R.string.boolean_no).equals(ram.getValue()) ? context.getString(R.string.boolean_no) : context.getString(R.string.boolean_yes));
            } else {
                edtValue.setText(ram.getValue());
            }
        } else {
            // Editable mode: each type branch fills edtValue or the spinner; the code after the
            // branches wires up change handling for whichever one is visible.
            String value = ram.getValue();

            edtValue.setFocusable(true);
            edtValue.setOnFocusChangeListener(null);
            if ("String".equals(cam.getType())) {
                edtValue.setText(value);
                edtValue.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
                edtValue.setVisibility(View.VISIBLE);

                if (highlightMandatory == HighlightState.HIGHLIGHTED && cam.getId().equals(invalidAttributeId)) {
                    // Posted, so focus and the keyboard are requested after getView has returned
                    // the row.
                    edtValue.post(new Runnable() {
                        @Override
                        public void run() {
                            edtValue.requestFocus();
                            ViewUtils.openKeyboardOnView(context, edtValue);
                        }
                    });
                }
                barcodeImage.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // There is no null check, so setOnItemClickListener must have been called
                        // before a barcode button is tapped. pos includes the photo-row offset.
                        _itemClickListener.onBarCodeClick(position);
                    }
                });
                barcodeImage.setVisibility(View.VISIBLE);
            } else if ("Numeric".equals(cam.getType())) {
                // Whole numbers drop their fraction: a stored "12.0" shows as "12", while "12.5"
                // shows as stored. "No Value" and empty values skip parsing; any other text that
                // is not a number makes Double.valueOf throw.
                if (!StringUtils.isEmpty(ram.getValue()) && !"No Value".equals(ram.getValue())) {
                    Double dValue = Double.valueOf(ram.getValue());
                    edtValue.setText(dValue % 1 == 0 ? String.valueOf(dValue.intValue()) : ram.getValue());
                } else {
                    edtValue.setText(ram.getValue());
                }
                edtValue.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL | InputType.TYPE_NUMBER_FLAG_SIGNED);

                edtValue.setVisibility(View.VISIBLE);
                if (highlightMandatory == HighlightState.HIGHLIGHTED && cam.getId().equals(invalidAttributeId)) {
                    edtValue.post(new Runnable() {
                        @Override
                        public void run() {
                            edtValue.requestFocus();
                            ViewUtils.openKeyboardOnView(context, edtValue);
                        }
                    });
                }
            } else if ("List".equals(cam.getType())) {
                // edtValue gets the text but stays hidden, so this row goes through the spinner
                // handling below. enums must contain the attribute's enum id.
                final AttributeTypeListAdapter adapter = new AttributeTypeListAdapter(context, enums.get(cam.getEnumId()).getValues());
                edtValue.setText(value);
                spnValue.setVisibility(View.VISIBLE);
                spnValue.setAdapter(adapter);
                // Preselects the stored value only when it is one of the options; -1 leaves the
                // spinner on its first item.
                final int selectedPosition = adapter.getPosition(value);
                if (selectedPosition >= 0) {
                    spnValue.setSelection(selectedPosition);
                }
            } else if ("Binary".equals(cam.getType())) {
                // The options are the localized yes and no strings, in that order, so a stored
                // value preselects only if it equals one of them.
                ArrayList<String> values = new ArrayList<>();
                values.add(context.getString(R.string.boolean_yes));
                values.add(context.getString(R.string.boolean_no));
                final AttributeTypeListAdapter adapter = new AttributeTypeListAdapter(context, values);
                edtValue.setText(value);
                spnValue.setVisibility(View.VISIBLE);
                spnValue.setAdapter(adapter);
                final int selectedPosition = adapter.getPosition(value);
                if (selectedPosition >= 0) {
                    spnValue.setSelection(selectedPosition);
                }
            } else if ("Datetime".equals(cam.getType())) {
                edtValue.setText(DateUtils.fromServerDatetimeToDisplay(context, value));
                edtValue.setVisibility(View.VISIBLE);
                edtValue.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.calendar_blue, 0);
                // Not focusable, so the keyboard never opens; a tap opens the date dialog and then
                // the time dialog.
                edtValue.setFocusable(false);
                final RecordAttributeModel ram1 = ram;

                edtValue.setOnClickListener(new View.OnClickListener() {
                    private org.joda.time.LocalDateTime tmpLocalDate;

                    @Override
                    public void onClick(View v) {
                        SampleAttributesListAdapter.this.showDatePicker(edtValue, new DatePickerDialog.OnDateSetListener() {
                            @Override
                            public void onDateSet(DatePickerDialog datePickerDialog, int year, int month, int day) {
                                // The dialog's month is 0-based, hence month + 1. The 12:00 time
                                // is only held in tmpLocalDate until the time dialog supplies the
                                // real hour and minute.
                                org.joda.time.LocalDateTime localDate = new org.joda.time.LocalDateTime(year, month + 1, day
                                        , 12, 0);
                                tmpLocalDate = localDate;
                                SampleAttributesListAdapter.this.showTimePicker(edtValue, new TimePickerDialog.OnTimeSetListener() {

                                    @Override
                                    public void onTimeSet(RadialPickerLayout view, int hourOfDay, int minute) {

                                        org.joda.time.LocalDateTime localDate = new org.joda.time.LocalDateTime(tmpLocalDate.getYear()
                                                , tmpLocalDate.getMonthOfYear(), tmpLocalDate.getDayOfMonth(), hourOfDay, minute);

                                        edtValue.setText(DateUtils.formateDateTimeForDisplay(context, localDate.toDateTime()));
                                        edtValue.setTag(DateUtils.asISODate(localDate.toDate()));
                                        // This must follow setText. setText fires the TextWatcher
                                        // added below, which stores the display text, and this
                                        // line overwrites it with the ISO value. The tag keeps the
                                        // ISO value so the next date dialog opens on this date.
                                        ram1.setValue(DateUtils.asISODate(localDate.toDate()));
                                        SampleAttributesListAdapter.this.notifyDataSetChanged();
                                    }
                                });
                            }
                        });
                    }
                });
            } else if ("Date".equals(cam.getType())) {
                // Works like Datetime but opens only the date dialog, with the time fixed at
                // 12:00.
                edtValue.setText(DateUtils.fromServerDateToDisplay(context, value));
                edtValue.setVisibility(View.VISIBLE);
                edtValue.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.calendar_blue, 0);
                edtValue.setFocusable(false);

                final RecordAttributeModel ram2 = ram;
                edtValue.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        SampleAttributesListAdapter.this.showDatePicker(edtValue, new DatePickerDialog.OnDateSetListener() {

                            @Override
                            public void onDateSet(DatePickerDialog datePickerDialog, int year, int month, int day) {
                                org.joda.time.LocalDateTime localDate = new org.joda.time.LocalDateTime(year, month + 1, day
                                        , 12, 0);

                                edtValue.setText(DateUtils.formatDateForDisplay(context, localDate.toDateTime()));
                                edtValue.setTag(DateUtils.asISODate(localDate.toDate()));
                                // As with Datetime, this overwrites the display text that setText
                                // just stored through the TextWatcher. Date picks redraw the list,
                                // and reach DataChangedListener only through that watcher.
                                ram2.setValue(DateUtils.asISODate(localDate.toDate()));
                                SampleAttributesListAdapter.this.notifyDataSetChanged();
                            }
                        });
                    }
                });
            } else {
                edtValue.setText(value);
                edtValue.setVisibility(View.VISIBLE);
            }
            // Empty and "No Value" both show as a blank field, overriding the type formatting done
            // above.
            if (StringUtils.isEmpty(ram.getValue()) || "No Value".equals(ram.getValue())) {
                edtValue.setText("");
            }
            // A visible edtValue means a text or date row and gets a TextWatcher; otherwise the
            // row is a List or Binary spinner.
            if (edtValue.getVisibility() == View.VISIBLE) {
                edtValue.setTag(ram.getValue());
                final RecordAttributeModel ram1 = ram;
                // Added after the text is set, so drawing a row does not report a change.
                edtValue.addTextChangedListener(new TextWatcher() {
                    @Override
                    public void onTextChanged(CharSequence charSequence, int i, int i2, int i3) {
                        log.d("on text changed");

                        // Typing into a mandatory field removes its highlight at once, without a
                        // redraw.
                        if (cam.isMandatory() && charSequence.length() > 0) {
                            // disable highlight
                            transition.resetTransition();
                        }
                    }

                    @Override
                    public void beforeTextChanged(CharSequence charSequence, int i, int i2, int i3) {
                    }

                    @Override
                    public void afterTextChanged(Editable editable) {
                        log.d("after text changed");

                        if (cam.isNumeric()) {
                            String newText = MathUtils.toNumber(editable.toString());
                            ram1.setValue(newText);
                        } else {
                            ram1.setValue(editable.toString());
                        }

                        // Only the listener is told; the list is not redrawn, so the field being
                        // typed in stays in place.
                        SampleAttributesListAdapter.this.notifyDataChanged(ram1);
                    }
                });
            } else {
                spnValue.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                    @Override
                    public void onFocusChange(View v, boolean hasFocus) {
                        // Only a view that really is an AutoCompleteTextView opens its dropdown
                        // on focus.
                        if (!(v instanceof AutoCompleteTextView)) return;
                        AutoCompleteTextView view1 = (AutoCompleteTextView) v;
                        if (hasFocus && view1.getText().length() == 0) {
                            view1.showDropDown();
                        }
                    }
                });
                final RecordAttributeModel ram1 = ram;
                // A one-element array, so the anonymous listener can clear the flag. Example:
                // stored "Yes" is preselected, the first call carries "Yes", and it is saved
                // again. With a null value the spinner sits on its first item, and that first call
                // is dropped, so nothing is stored until the user picks.
                final boolean[] initialSelection = {true};
                spnValue.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                    @Override
                    public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                        // Spinner selection also fires while the row is being drawn; that first
                        // call is passed on only when it matches the stored value.
                        String selected = adapterView.getItemAtPosition(i) + "";
                        if (initialSelection[0]) {
                            initialSelection[0] = false;
                            if (!selected.equals(ram1.getValue())) return;
                        }
                        ram1.setValue(selected);
                        SampleAttributesListAdapter.this.notifyDataChanged(ram1);
                    }

                    @Override
                    public void onNothingSelected(AdapterView<?> adapterView) {
                        // Clearing the selection stores an empty string, not null.
                        ram1.setValue("");
                        SampleAttributesListAdapter.this.notifyDataChanged(ram1);
                    }
                });
            }
        }
    }

    /**
     * Opens on the date held in the field's tag, or on today when the tag is null. If the tag
     * cannot be turned into a date, the current Calendar date is used. The dialog takes a 0-based
     * month, hence getMonthOfYear() - 1.
     */
    private void showDatePicker(EditText edt, DatePickerDialog.OnDateSetListener onDateSetListener) {
        ViewUtils.hideKeyboard(context);

        Calendar cal = Calendar.getInstance();
        org.joda.time.LocalDateTime localDate = null;
        if (edt.getTag() != null) {
            localDate = DateUtils.fromStringToLocalDateTime(context, edt.getTag() + "");
        } else {
            localDate = org.joda.time.LocalDateTime.now();
        }

        DatePickerDialog dialog = DatePickerDialog.newInstance(onDateSetListener, localDate != null ? localDate.getYear() : cal.get(cal.YEAR), localDate != null ? localDate.getMonthOfYear() - 1 : cal.get(cal.MONTH), localDate != null ? localDate.getDayOfMonth() : cal.get(cal.DATE), false);
        dialog.setCloseOnSingleTapDay(true);

        dialog.show(context.getSupportFragmentManager(), "datepicker");
    }

    private void showTimePicker(EditText edt, TimePickerDialog.OnTimeSetListener onTimeSetListener) {
        ViewUtils.hideKeyboard(context);

        Calendar cal = Calendar.getInstance();
        // Always opens on the current time, whatever value the field holds.
        TimePickerDialog dialog = TimePickerDialog.newInstance(onTimeSetListener, cal.get(cal.HOUR_OF_DAY), cal.get(cal.MINUTE), false, false);
        dialog.setCloseOnSingleTapMinute(false);

        dialog.show(context.getSupportFragmentManager(), "timepicker");
    }

    /**
     * Passes both the whole model and the attribute that changed; it does nothing when no listener
     * is set.
     */
    private void notifyDataChanged(RecordAttributeModel ram) {
        log.d("notify data changed: " + ram);
        if (dataChangedListener != null) {
            dataChangedListener.onDataChanged(model, ram);
        }
    }

    // region INTERNAL INTERFACES
    public interface DataChangedListener {
        /**
         * Called after each text edit and after each spinner selection or clearing, with the same
         * model object this adapter edits.
         */
        void onDataChanged(CollectionAndRecordModel currentModel, RecordAttributeModel currentRam);
    }

    public interface ItemClickListener{
        /**
         * pos is the list position, which includes the photo-row offset.
         */
        void onBarCodeClick(int pos);
    }
    // endregion
}
