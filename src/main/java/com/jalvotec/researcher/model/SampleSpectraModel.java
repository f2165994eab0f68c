/*
 * Holds one sample's spectrum as a list of two-float points, wavelength then reflectance, plus a
 * colour resource id used for drawing it.
 */
package com.jalvotec.researcher.model;

import com.jalvotec.researcher.R;

import java.util.List;

public class SampleSpectraModel {

    private String _sampleId;

    private List<float[]> _spectrum;

    private int _color = R.color.grey_dark_half;

    public int getColor() {
        return _color;
    }

    public void setColor(int color) {
        _color = color;
    }

    /**
     * Package-private, so only classes in this package, such as the spectra parser, can create
     * instances.
     */
    SampleSpectraModel() {

    }

    public void setSpectrum(List<float[]> spectrum) {
        _spectrum = spectrum;
    }

    public void setId(String id) {
        _sampleId = id;
    }

    public String getId() {
        return _sampleId;
    }

    public List<float[]> getSpectrum() {
        return _spectrum;
    }
}
