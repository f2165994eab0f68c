/*
 * Tells the user that a sample already exists, with the collection's name as the title and the
 * sample name in the first line when one is given.
 */
package com.jalvotec.researcher.activities;

import android.content.Intent;
import android.os.Bundle;
import android.text.Html;
import android.view.View;
import android.widget.TextView;

import com.jalvotec.common.model.CollectionModel;
import com.jalvotec.researcher.R;

public class SampleExistsActivity extends BaseScioAwareActivity {

    private String sampleName;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_sample_exists);

        Intent intent = getIntent();
        sampleName = intent.getStringExtra("sample.name");
        final CollectionModel model = (CollectionModel)intent.getSerializableExtra("collection.model");
        getTitleBarView().setTitle(model.getName());

        TextView txtLine1 = viewById(R.id.txtLine1);
        // Without a sample.name extra, a no-name variant of the first line is shown.
        txtLine1.setText(sampleName == null ? getString(R.string.sample_exists_1_noname) : getString(R.string.sample_exists_1, sampleName));

        TextView txtLine2 = viewById(R.id.txtLine2);
        // Lines two and three come from string resources parsed as HTML, so their markup shows as
        // formatting rather than as raw tags.
        txtLine2.setText(Html.fromHtml(getString(R.string.sample_exists_2)));

        TextView txtLine3 = viewById(R.id.txtLine3);
        txtLine3.setText(Html.fromHtml(getString(R.string.sample_exists_3)));
    }


    @Override
    public void clickHandler(View v) {
        // Adds no handling of its own; every click goes to the base class.
        super.clickHandler(v);
    }
}
