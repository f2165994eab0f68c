/*
 * Scans a barcode with the camera and returns its text to the caller. Camera permission is
 * requested in onStart, and a refusal closes the screen. The scanner's camera runs only between
 * onResume and onPause. The first decoded result is returned under result code 1011 together with
 * the item index the caller supplied, and the activity then finishes.
 */
package com.jalvotec.researcher.activities;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.view.View;
import android.widget.Toast;

import com.jalvotec.researcher.R;
import com.google.zxing.Result;

import me.dm7.barcodescanner.zxing.ZXingScannerView;

public class BarcodeScannerActivity extends BaseScioAwareActivity
    implements ZXingScannerView.ResultHandler{

    private static final String TAG = "BarcodeScannerActivity";

    private ZXingScannerView  _scannerView;
    private View _rootview;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_barcode_scan);

        _rootview = findViewById(R.id.scan_activity_root);
        _scannerView = (ZXingScannerView) _rootview.findViewById(R.id.barcode_scanner_view);

    }


    @Override
    protected void onStart() {
        super.onStart();
        String[] permissions = new String[] {
                Manifest.permission.CAMERA
        };

        // Request code 103 is the value checked in onRequestPermissionsResult.
        if (!hasPermissions(permissions))
            ActivityCompat.requestPermissions(this, permissions, 103);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The handler is set again on each resume, just before the camera starts, so results
        // arrive at this activity.
        _scannerView.setResultHandler(this);

        _rootview.findViewById(R.id.barcode_flash_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                _scannerView.toggleFlash();
            }
        });

        // The camera is started here and stopped in onPause, so it is released whenever the screen
        // is not in front.
        _scannerView.startCamera();
    }

    @Override
    protected void onPause() {
        super.onPause();
        _scannerView.stopCamera();
    }

    @Override
    public void handleResult(Result result) {

        // The reply echoes "barcode.scanner.item.index" so the caller can tell which item was
        // scanned; -1 means the caller sent none.
        Intent intent = new Intent();

        // relay the item index from the calling intent
        intent.putExtra("barcode.scanner.item.index",getIntent().getIntExtra("barcode.scanner.item.index", -1));

        // add scanner result
        intent.putExtra("barcode.scanner.result.string",result.getText());
        // The result code is 1011, not RESULT_OK, so callers must compare against that value.
        setResult(1011, intent);

        // close the activity with result
        finish();


    }


    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        if (requestCode == 103) {
            // An empty grantResults array, as when the request is cancelled, is treated as a
            // denial and closes the scanner.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                Toast.makeText(this, "camera permission granted", Toast.LENGTH_LONG).show();
            } else {
                finish();
            }
        }
    }


}
