/*
 * Shows spectra as lines in a LineChart, with mode toggles, a collapsible legend list and share
 * buttons. Data comes in through setSpectrums, which takes either spectrum holders or sample point
 * lists, and setWaveLengths. onDraw turns the stored data into chart data sets, and the checked
 * toggles decide whether a holder's spectrum is raw, processed, normalized or both. A toggle
 * change clears the chart and posts an invalidate, so the next onDraw rebuilds it in the new mode
 * and adds to the analytics counters. setOrientation switches between a fixed-height portrait
 * chart and a weighted landscape chart with legend and share buttons.
 */
package com.jalvotec.researcher.widgets;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.jalvotec.android.common.utils.Logger;
import com.jalvotec.common.model.IChartLegend;
import com.jalvotec.common.model.SpectrumHolderModel;
import com.jalvotec.common.model.WaveLengthModel;
import com.jalvotec.researcher.R;
import com.jalvotec.researcher.adapters.LegendAdapter;
import com.jalvotec.researcher.adapters.OnChartGestureListenerAdapter;
import com.jalvotec.researcher.model.SampleSpectraModel;
import com.jalvotec.researcher.utils.MathUtils;
import com.github.mikephil.charting.charts.LineChart;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineData;
import com.github.mikephil.charting.data.LineDataSet;
import com.github.mikephil.charting.interfaces.datasets.ILineDataSet;
import com.github.mikephil.charting.listener.OnChartValueSelectedListener;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

public class ChartView extends FrameLayout {
	/**
	 * Axis bounds are the seen min and max times this factor, e.g. max 2.0 becomes 2.2 and min
	 * -0.5 becomes -0.55; a bound of 0 stays 0.
	 */
	private static final float SPECTRUM_MIN_MAX_EXPAND = 1.1f;
	private static final Logger log = Logger.getLogger(ChartView.class).setLogLevel(Logger.LOG_LEVEL_WARNING);
	
	/**
	 * Divisor in getSpectrumSteps: every further 100 spectra adds one to the point stride.
	 */
	private static final int MAX_SPECTRUMS_TO_ANIMATE = 100;
	
	/**
	 * setSpectrums(LinkedList) keeps at most this many holders and shows the draw-limit notice
	 * once the count reaches it.
	 */
	public static final int MAX_SPECTRUMS_TO_SHOW = 100;
	
	private LineChart chart;
	private WaveLengthModel waveLengths;
	private ProgressBar progressBar;
	private ArrayList<SampleSpectraModel> _samples;
	private List<SpectrumHolderModel> spectrumHolderModels;

	private ToggleButton tglNormalized10;
	private ToggleButton tglProcessed10;
	private ToggleButton tglNormalized11;
	private ToggleButton tglProcessed11;

	private ToggleButton tglBoth10;
	private TextView tooMany;
	
	private ImageView imgScannedBy;
	private View imgShareSeparator;
	private ImageButton btnShare10;
	private ImageButton btnShare11;
	private OnClickListener onShareClickListener;
	
	private ListView listLegend;
	private View imgLegendSeparator;
	private View imgLegendOpenClose;
	private LegendAdapter legendAdapter = new LegendAdapter(getContext());
	private OnChartValueSelectedListener onChartValueSelectedListener;
	private View chartAndLegendContainer;
	
	private int lastOrientation = LinearLayout.VERTICAL;
	/**
	 * Chooses which toggle group isNormalized and isProcessed read; setScio11AndAbove hides the
	 * other group.
	 */
	private boolean isScio11AndAbove = false; // by default 1.0 is displayed on startup

	// analytics
	public int analyticsProcessedCounter;
	public int analyticsProcessedNormalizedCounter;
	public int analyticsReflectanceCounter;
	public int analyticsNormalizedCounter;

	public int analyticsProcessedCounterOrientation;
	public int analyticsProcessedNormalizedCounterOrientation;
	public int analyticsReflectanceCounterOrientation;
	public int analyticsNormalizedCounterOrientation;
	
	public ChartView(Context context) {
		super(context);
		init();
	}
	
	public ChartView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	public ChartView(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
		init();
	}

	/**
	 * Builds the chart data on every draw pass. The holder branch runs first; if samples are also
	 * set, that branch runs next and its setData replaces the holder data, and its return skips
	 * super.onDraw.
	 */
	@Override
	protected void onDraw(Canvas canvas) {
		if(spectrumHolderModels != null && spectrumHolderModels.size() != 0) {
			log.d("on draw - not empty chart");
			
			tooMany.setVisibility(View.GONE);
			
			float xOffset = 0;
			// Processed and both modes shift every x value by 17 before the wavelength start is
			// added.
			if(isProcessed() || isBoth()) {
				xOffset = 17;
			}
			
			// Without a WaveLengthModel, x is the point index itself (start 0, step 1).
			float xStep = 1;
			if(waveLengths != null) {
				xOffset += waveLengths.getStart();
				xStep = waveLengths.getSteps();
			}

			
			ArrayList<ILineDataSet> dataSets = new ArrayList<>();
			
			int max = spectrumHolderModels.size();

			float yAxisMin = 0;
			float yAxisMax = 0;
			float valuesCount = 0;
			
			for (int i = 0; i < spectrumHolderModels.size(); i++) {
				SpectrumHolderModel spec = spectrumHolderModels.get(i);
				
				// Null holders are skipped but i still counts them, so data set labels can have
				// gaps.
				if(spec == null) {
					continue;
				}
				
				ArrayList<Entry> entries = new ArrayList<>();
				// Transforms run in a fixed order: raw, then process, then normalize; "both"
				// applies process and normalize.
				double[] data = MathUtils.raw(spec.getSpectrum());
				
				if(isProcessed() || isBoth()) {
					data = MathUtils.process(data);
					
					chart.getAxisRight().setEnabled(false);
					chart.getAxisRight().setDrawLabels(false);
				}

				if(isNormalized() || isBoth()) {
					data = MathUtils.normalized(data);
				}
				// Length of the longest spectrum, which sets how many x-axis labels are built
				// below.
				if(data.length > valuesCount) {
					valuesCount = data.length;
				}

				// add the data points, skipping some when many spectra are drawn
				for(int index = 0; index < data.length; index += getSpectrumSteps(max)) {
					float yValue = (float) data[index];
					// Infinite values are dropped so they cannot push the axis bounds out.
					if(Float.isInfinite(yValue)) {
						continue;
					}

					// Min and max start at 0, so the y range always includes zero.
					if(yValue < yAxisMin) {
						yAxisMin = yValue;
					}
					if(yValue > yAxisMax) {
						yAxisMax = yValue;
					}

					// shift the x value by the x offset, e.g. 17
					Entry entry = new Entry(xOffset + index * xStep, yValue);

					entries.add(entry);
				}
				
				LineDataSet entriesSet = new LineDataSet(entries, i + "");
				entriesSet.setColor(spec.getColor());
				entriesSet.setLineWidth(spec.getWidth());
				entriesSet.setDrawCircles(false);

				// When points are skipped, cubic Bezier mode smooths the sparser line.
				if (getSpectrumSteps(max) > 1) {
					entriesSet.setMode(LineDataSet.Mode.CUBIC_BEZIER);
				}
				entriesSet.setDrawHighlightIndicators(false); // no lookup bubble
				
				dataSets.add(entriesSet);
			}

			// Bounds are set by hand because init turns off auto-scaling of min and max.
			chart.getAxisLeft().setAxisMinimum(yAxisMin * SPECTRUM_MIN_MAX_EXPAND);
			chart.getAxisLeft().setAxisMaximum(yAxisMax * SPECTRUM_MIN_MAX_EXPAND);
			
			// set a list of x axes values
			ArrayList<String> xAxes = new ArrayList<>();
			
			for(int i = 0; i < valuesCount; i++) {
				xAxes.add(((xOffset + i * xStep) + ""));
			}
			
			LineData lineData = new LineData(dataSets);
			lineData.setDrawValues(false); // no text on top of each chart... just the charts
			
			chart.setData(lineData);
			
			// at this point all the data is set.. now the only thing left is to invalidate the chart to redraw itself.. 
			chart.invalidate();
			// Toggle listeners hide the chart before clearing it; it is shown again here once new
			// data is set.
			chart.setVisibility(View.VISIBLE);
		}

		// Sample branch: each point is an (x, y) pair used as is, so xOffset and the wavelengths
		// do not move these entries.
		if(_samples != null) {
			tooMany.setVisibility(View.GONE);

			float xOffset = 0;
			if(isProcessed() || isBoth()) {
				xOffset = 17;
			}

			float xStep = 1;
			if(waveLengths != null) {
				xOffset += waveLengths.getStart();
				xStep = waveLengths.getSteps();
			}

			ArrayList<ILineDataSet> dataSets = new ArrayList<>();

			int max = _samples.size();

			float yAxisMin = 0;
			float yAxisMax = 0;

			for (int i = 0; i < max; i++) {
				SampleSpectraModel spec = _samples.get(i);

				ArrayList<Entry> entries = new ArrayList<>();

				// add the data points, skipping some when many spectra are drawn
				for(int index = 0; index < spec.getSpectrum().size(); index += getSpectrumSteps(max)) {
					float[] point = spec.getSpectrum().get(index);
					Entry entry = new Entry(point[0], point[1]);

					entries.add(entry);

					// track min/max
					if(point[1] < yAxisMin) {
						yAxisMin = point[1];
					}
					if(point[1] > yAxisMax) {
						yAxisMax = point[1];
					}
				}

				LineDataSet entriesSet = new LineDataSet(entries, i + "");
				// Sample colors are resource ids resolved here, while holders give a color value
				// directly.
				entriesSet.setColor(getResources().getColor(_samples.get(i).getColor()));
				entriesSet.setLineWidth(1);
				entriesSet.setDrawCircles(false);

				if (getSpectrumSteps(max) > 1) {
					entriesSet.setMode(LineDataSet.Mode.CUBIC_BEZIER);
				}
				entriesSet.setDrawHighlightIndicators(false); // no lookup bubble

				dataSets.add(entriesSet);
			}

			chart.getAxisLeft().setAxisMinimum(yAxisMin * SPECTRUM_MIN_MAX_EXPAND);
			chart.getAxisLeft().setAxisMaximum(yAxisMax * SPECTRUM_MIN_MAX_EXPAND);

			chart.getAxisRight().setEnabled(false);
			chart.getAxisRight().setDrawLabels(false);

			// set a list of x axes values
			ArrayList<String> xAxes = new ArrayList<>();

			for(int i = 0; i < 0; i++) {
				xAxes.add(((xOffset + i * xStep) + ""));
			}

			LineData lineData = new LineData(dataSets);
			lineData.setDrawValues(false); // no text on top of each chart... just the charts

			chart.setData(lineData);

			// at this point all the data is set.. now the only thing left is to invalidate the chart to redraw itself..
			chart.invalidate();
			chart.setVisibility(View.VISIBLE);
			return;
		}

		super.onDraw(canvas);
	}

	/**
	 * The counters are zeroed and then the current toggle state is counted once straight away, so
	 * each ends at 0 or 1.
	 */
	public void clearAnalyticsOrientation() {
		analyticsProcessedCounterOrientation = 0;
		analyticsProcessedNormalizedCounterOrientation = 0;
		analyticsReflectanceCounterOrientation = 0;
		analyticsNormalizedCounterOrientation = 0;

		handleAnalyticsOrientation();
	}

	/**
	 * Same reset-then-count as above; handleAnalytics also adds to the orientation counters, which
	 * are not zeroed here.
	 */
	public void clearAnalytics() {
		analyticsProcessedCounter = 0;
		analyticsProcessedNormalizedCounter = 0;
		analyticsReflectanceCounter = 0;
		analyticsNormalizedCounter = 0;

		handleAnalytics();
	}
	
	/**
	 * Hides only the unused group and never shows one again, so calling it with both values in
	 * turn leaves both groups hidden.
	 */
	public void setScio11AndAbove(boolean isScio11AndAbove) {
		this.isScio11AndAbove = isScio11AndAbove;
		
		if(isScio11AndAbove) {
			ViewUtils.viewById(this, R.id.scio_1_0_toggles).setVisibility(View.GONE);
		}
		else {
			ViewUtils.viewById(this, R.id.scio_1_1_and_above_toggles).setVisibility(View.GONE);
		}
	}

	/**
	 * Mode reads fall back to the 1.0 toggles even though every toggle group is hidden here.
	 */
	public void showGraphOnly() {
		this.isScio11AndAbove = false;
		
		ViewUtils.viewById(this, R.id.scio_1_0_toggles).setVisibility(View.GONE);
		ViewUtils.viewById(this, R.id.scio_1_1_and_above_toggles).setVisibility(View.GONE);
		ViewUtils.viewById(this, R.id.spectrum_count_draw_limit).setVisibility(GONE);
	}
	
	public void setOnShareClickListener(OnClickListener listener) {
		this.onShareClickListener = listener;
	}
	
	public boolean isNormalized() {
		if(isScio11AndAbove) {
			return tglNormalized11.isChecked();
		}
		return tglNormalized10.isChecked();
	}

	public boolean isProcessed() {
		if(isScio11AndAbove) {
			return tglProcessed11.isChecked();
		}
		return tglProcessed10.isChecked();
	}
	
	/**
	 * The 1.1 group has no combined toggle, so it is never "both" there.
	 */
	public boolean isBoth() {
		if(isScio11AndAbove) {
			return false;
		}
		return tglBoth10.isChecked();
	}

	/**
	 * Keeps the caller's list as is, with no size cap, and redraws.
	 */
	public void setSpectrums(ArrayList<SampleSpectraModel> samples) {
		this._samples = samples;
		this.invalidate();
	}
	
	/**
	 * Example: 150 holders keep the first 100 through a subList view backed by the caller's list
	 * and show the limit notice; exactly 100 also shows it.
	 */
	public void setSpectrums(LinkedList<SpectrumHolderModel> spectrumHolderModels) {
		if(spectrumHolderModels.size() >= MAX_SPECTRUMS_TO_SHOW) {
			this.spectrumHolderModels = spectrumHolderModels.subList(0, MAX_SPECTRUMS_TO_SHOW);
			
			findViewById(R.id.spectrum_count_draw_limit).setVisibility(View.VISIBLE);
		}
		else {
			this.spectrumHolderModels = spectrumHolderModels;
			
			findViewById(R.id.spectrum_count_draw_limit).setVisibility(View.GONE);
		}
		
		chart.animateX(0);
	}
	
	public List<SpectrumHolderModel> getSpectrumHolderModels() {
		return spectrumHolderModels;
	}
	
	public void setWaveLengths(WaveLengthModel waveLengths) {
		this.waveLengths = waveLengths;
	}
	
	/**
	 * A null legend empties the adapter's current list in place instead of replacing it.
	 */
	public void setLegend(List<? extends IChartLegend> legend) {
		if(legend == null) {
			legendAdapter.getLegendData().clear();
		}
		else {
			legendAdapter.setLegendData(legend);	
		}
		legendAdapter.notifyDataSetChanged();
	}
	
	public void setOnChartValueSelectedListener(OnChartValueSelectedListener onSelectedListener) {
		this.onChartValueSelectedListener = onSelectedListener;
	}

	public LineChart getChart() {
		return chart;
	}
	
	/**
	 * Gets the container ready to be captured: shows the scanned-by image and hides both share
	 * buttons. revertSharedChartView reapplies the last orientation, which shows the buttons again
	 * only in landscape.
	 */
	public View getShareChartView() {
		imgScannedBy.setVisibility(View.VISIBLE);
		btnShare10.setVisibility(View.GONE);
		btnShare11.setVisibility(View.GONE);
		return this.chartAndLegendContainer;
	}
	
	public void revertSharedChartView() {
		setOrientation(lastOrientation);
		imgScannedBy.setVisibility(View.GONE);
	}
	
	/**
	 * True once the holder overload has run, even for an empty list; the sample overload does not
	 * affect it.
	 */
	public boolean hasSpectrum() {
		return spectrumHolderModels != null;
	}
	
	/**
	 * Portrait gives the container a fixed height and hides the legend and share controls.
	 * Landscape gives it weight 1 and height 0 to fill the remaining space, shows those controls
	 * and collapses the legend.
	 */
	public void setOrientation(int orientation) {
		this.lastOrientation = orientation;
		
		if(orientation == LinearLayout.VERTICAL) {
			ViewGroup.LayoutParams params = chartAndLegendContainer.getLayoutParams();
			params.height = (int) getResources().getDimension(R.dimen.chart_height);
			chartAndLegendContainer.setLayoutParams(params);

			ViewUtils.setVisibility(View.GONE, 
					listLegend, 
					imgLegendOpenClose, 
					imgLegendSeparator, 
					btnShare10,
					btnShare11,
					imgShareSeparator);
		}
		else {
			// The weight takes effect only when the container's parent is a LinearLayout.
			LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(chartAndLegendContainer.getLayoutParams());
			params.weight = 1;
			params.height = 0;
			chartAndLegendContainer.setLayoutParams(params);

			ViewUtils.setVisibility(View.VISIBLE, 
					listLegend, 
					imgLegendOpenClose, 
					imgLegendSeparator,
					btnShare10,
					btnShare11,
					imgShareSeparator);
			
			// silent = true always collapses the legend, whatever state it was in before.
			toggleLegend(true);
		}
		
		requestLayout();
	}

	private void init() {
		
		// Every view lookup below depends on this inflation running first.
		inflate(getContext(), R.layout.view_chart, this);
		
		progressBar = (ProgressBar) ViewUtils.viewById(this, R.id.progress);
		tooMany = (TextView) ViewUtils.viewById(this, R.id.tooMany);

		imgScannedBy = (ImageView) ViewUtils.viewById(this, R.id.imgScannedBy);
		imgScannedBy.setVisibility(View.GONE);
		
		btnShare10 = (ImageButton) ViewUtils.viewById(this, R.id.btnShare10);
		btnShare10.setVisibility(View.GONE);
		btnShare10.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View view) {
				if(onShareClickListener != null) {
					onShareClickListener.onClick(view);
				}				
			}
		});
		btnShare11 = (ImageButton) ViewUtils.viewById(this, R.id.btnShare11);
		btnShare11.setVisibility(View.GONE);
		btnShare11.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View view) {
				if(onShareClickListener != null) {
					onShareClickListener.onClick(view);
				}				
			}
		});
		
		listLegend = (ListView) ViewUtils.viewById(this, R.id.listLegend);
		listLegend.setVisibility(View.GONE);
		listLegend.setAdapter(legendAdapter);
		
		imgLegendSeparator = ViewUtils.viewById(this, R.id.imgLegendSeparator);
		imgShareSeparator = ViewUtils.viewById(this, R.id.shareSeparator10);
		
		imgLegendOpenClose = ViewUtils.viewById(this, R.id.imgLegendOpenClose);
		imgLegendOpenClose.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View view) {
				toggleLegend(false);
			}
		});
		
		chartAndLegendContainer = ViewUtils.viewById(this, R.id.chartAndLegendContainer);
		
		chart = (LineChart) ViewUtils.viewById(this, R.id.chart);

		// disable the legend
		chart.getLegend().setEnabled(false);
		
		chart.setAutoScaleMinMaxEnabled(false);
		chart.getXAxis().setPosition(XAxis.XAxisPosition.BOTTOM);
		chart.setDescription(null);
		chart.setNoDataText("");
		chart.setLogEnabled(false);
		chart.setBackgroundColor(Color.WHITE);
		chart.setDrawGridBackground(false);
		chart.setPinchZoom(true);
		
		
		
		chart.setOnChartGestureListener(new OnChartGestureListenerAdapter() {
			
			@Override
			public void onChartDoubleTapped(MotionEvent me) {
				// A double tap resets any pinch zoom to the full chart.
				chart.fitScreen();
			}
		});

		// Makes the 1.0 toggles act as radio buttons: an uncheck is undone, and a check unchecks
		// the other two. inInnerEvent makes the callbacks fired by those setChecked calls return
		// at once.
		CompoundButton.OnCheckedChangeListener listener10 = new CompoundButton.OnCheckedChangeListener() {
			private boolean inInnerEvent = false;

			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				log.d("on checked [ " + ViewUtils.getResourceId(buttonView) + "] " + isChecked + " inner event: " + inInnerEvent);

				if(inInnerEvent) return;

				// can't untoggle current toggle, just change between the choices (radio button)
				if(isChecked == false) {
					// Re-checking fires this listener again with isChecked true, which then runs
					// the full selection path below.
					buttonView.setChecked(true);
					return;
				}

				inInnerEvent = true;
				// All three are unchecked, including the one just checked, and that one is then
				// re-checked; the guard ignores every callback this fires.
				tglNormalized10.setChecked(false);
				tglProcessed10.setChecked(false);
				tglBoth10.setChecked(false);

				buttonView.setChecked(true);
				inInnerEvent = false;

				handleAnalytics();

				// now we have to clear the lines
				chart.post(new Runnable() {
					@Override
					public void run() {
						chart.setVisibility(View.GONE);
						chart.clear(); // inner invalidate
					}
				});

				chart.post(new Runnable() {

					@Override
					public void run() {
						invalidate();

					}
				});
			}
		};


		// The 1.1 toggles are independent, so processed and normalized can both be on; each change
		// only counts analytics and redraws.
		CompoundButton.OnCheckedChangeListener listener11 = new CompoundButton.OnCheckedChangeListener() {
			private boolean inInnerEvent = false;

			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				log.d("on checked [ " + ViewUtils.getResourceId(buttonView) + "] " + isChecked + " inner event: " + inInnerEvent);

				handleAnalytics();
				// now we have to clear the lines
				chart.post(new Runnable() {
					@Override
					public void run() {
						chart.setVisibility(View.GONE);
						chart.clear(); // inner invalidate
					}
				});

				chart.post(new Runnable() {

					@Override
					public void run() {
						invalidate();

					}
				});
			}
		};
			
		tglBoth10 = (ToggleButton) ViewUtils.viewById(this, R.id.tglProcessNormalize10);
		tglBoth10.setOnCheckedChangeListener(listener10);

		tglNormalized10 = (ToggleButton) ViewUtils.viewById(this, R.id.tglNormalize10);
		tglNormalized10.setOnCheckedChangeListener(listener10);

		tglProcessed10 = (ToggleButton) ViewUtils.viewById(this, R.id.tglProcess10);
		tglProcessed10.setOnCheckedChangeListener(listener10);

		tglNormalized11 = (ToggleButton) ViewUtils.viewById(this, R.id.tglNormalize11);
		tglNormalized11.setOnCheckedChangeListener(listener11);

		
		tglProcessed11 = (ToggleButton) ViewUtils.viewById(this, R.id.tglProcess11);
		tglProcessed11.setOnCheckedChangeListener(listener11);

		// Counts the starting toggle state once for each constructed view.
		handleAnalytics(); // initial state
	}

	/**
	 * Each counter adds 1 when its condition holds for the current toggles, so one call can raise
	 * several counters; the orientation counters are raised too.
	 */
	private void handleAnalytics() {
		analyticsProcessedCounter += tglProcessed10.isChecked() || (tglProcessed11.isChecked() && !tglNormalized11.isChecked()) ? 1 : 0;
		analyticsProcessedNormalizedCounter += tglBoth10.isChecked() || (tglProcessed10.isChecked() && tglNormalized10.isChecked()) ? 1 : 0;
		analyticsReflectanceCounter += !tglProcessed11.isChecked() && !tglNormalized11.isChecked() ? 1 : 0;
		analyticsNormalizedCounter += tglNormalized10.isChecked() || (tglNormalized11.isChecked() && !tglProcessed10.isChecked()) ? 1 : 0;

		handleAnalyticsOrientation();
	}

	private void handleAnalyticsOrientation() {
		analyticsProcessedCounterOrientation += tglProcessed10.isChecked() || (tglProcessed11.isChecked() && !tglNormalized10.isChecked()) ? 1 : 0;
		analyticsProcessedNormalizedCounterOrientation += tglBoth10.isChecked() || (tglProcessed10.isChecked() && tglNormalized10.isChecked()) ? 1 : 0;
		analyticsReflectanceCounterOrientation += !tglProcessed10.isChecked() && !tglNormalized10.isChecked() ? 1 : 0;
		analyticsNormalizedCounterOrientation += tglNormalized10.isChecked() || (tglNormalized11.isChecked() && !tglProcessed10.isChecked()) ? 1 : 0;
	}
	
	/**
	 * Examples: max 50 gives 1 (every point), 100 gives 2, 250 gives 3, and 1500 gives 16, which
	 * is capped to 10.
	 */
	private int getSpectrumSteps(int max) {
		int steps = max / MAX_SPECTRUMS_TO_ANIMATE + 1;
		return steps > 10 ? 10 : steps;
	}
	
	/**
	 * The list's tag holds the legend state. silent, or a tag of "open", collapses it; any other
	 * tag, including the first null, opens it.
	 */
	private void toggleLegend(boolean silent) {
		RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) listLegend.getLayoutParams();
		if(silent || "open".equals(listLegend.getTag())) {
			params.width = getResources().getDimensionPixelSize(R.dimen.graph_legend_close);
			listLegend.setTag("close");
		}
		else {
			params.width = getResources().getDimensionPixelSize(R.dimen.graph_legend_open);
			listLegend.setTag("open");
		}
		listLegend.setLayoutParams(params);
	}
}
