package com.jalvotec.android.common.utils;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.Environment;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.TextureView;
import android.view.View;
import android.view.View.MeasureSpec;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.Transformation;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.HorizontalScrollView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.Space;

import com.jalvotec.android.common.widget.LayoutTraverser;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * View and UI Utilities
 */
public class ViewUtils {
	
	/**
	 * Gets a view by its id
	 * 
	 * @param view The root view
	 * @param id The id
	 * @return The view that was found
	 */
	@SuppressWarnings("unchecked")
	public static <T extends View> T viewById(View view, int id) {
		return (T)view.findViewById(id);
	}
	
	/**
	 * Returns the resource name of the view's id
	 * 
	 * @param view
	 * @return The java string that represents the id
	 */
	public static String getResourceId(View view) {
		// View.NO_ID is -1, so a view without an id gets a fixed placeholder name instead of a
		// failing resource lookup.
		if (view.getId() == -1) {
			return "null-name";
        }
		return view.getResources().getResourceName(view.getId());
	}
	
	/**
	 * Parse a color string to an integer, and return red if fails
	 * 
	 * @param color A string in the format #RRGGBB or #AARRGGBB
	 * @return The color in integer value. Returns Color.RED if fails to parse
	 */
	public static int parseColor(String color) {
		
		// A null string means no color, giving transparent; a malformed string gives red instead,
		// so bad input shows up on screen.
		if (color == null) {
			return Color.TRANSPARENT;
		}
		
		try {
			return Color.parseColor(color);
		} catch(Exception e) {
			return Color.RED;
		}
	}
	
	/**
     * This method converts scale independent pixels to device specific pixels.
     * 
     * @param context
     *            The context
     * @param sp
     *            A value in sp unit, which we need to convert into pixels
     * @return The value in pixels
     */
    public static int sp2px(Context context, float sp) {
        // scaledDensity also includes the user's font-size setting; adding 0.5 before truncating
        // rounds to the nearest pixel, e.g. 14sp at 1.5 gives 21.5, truncated to 21.
        final float scale = context.getResources().getDisplayMetrics().scaledDensity;
        return (int) (sp * scale + 0.5f);
    }

	/** 
	 * This method converts dp unit to equivalent device specific value in pixels. 
	 * @param context
	 * 			The context
	 * @param dp 
	 * 			The dp value
	 * @return The equivalent value in pixels
	 */

	public static int toDp(Context context, int dp) {
		Resources r = context.getResources();
		// Despite the name, this turns dp into pixels and truncates, e.g. 10dp at density 2.75
		// gives 27.
		return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, r.getDisplayMetrics());
	}
	
	/** 
	 * This method converts density independent pixels to device specific pixels, based on the xdpi. 
	 * @param context
	 * 			The context
	 * @param dp
	 * 			A value in dp unit, which we need to convert into pixels
	 * @return The value in pixels
	 */
	public static int toPx(Context context, int dp) {
	    // This scales by the physical horizontal dpi rather than the density bucket, so the result
	    // can differ from toDp, e.g. 10 at xdpi 320 gives round(10 * 320 / 160) = 20.
	    return Math.round((float) dp *((float) context.getResources().getDisplayMetrics().xdpi / (float)DisplayMetrics.DENSITY_DEFAULT));
	}
	
	/**
	 * Return an empty space view, with the required height for its use as a footer view
	 * 
	 * @param activity
	 * 		The activity
	 * @param heightDp
	 * 		The height in dp
	 * @return a new instance of space
	 */
	public static Space getListEmptyFooter(Activity activity, int heightDp) {
		Space space = new Space(activity);
		// AbsListView.LayoutParams are needed because the space is added to a list as a footer;
		// the height is treated as dp.
		space.setLayoutParams(new AbsListView.LayoutParams(LayoutParams.MATCH_PARENT, ViewUtils.toDp(activity, heightDp)));
		return space;
	}
	
	/**
	 * Returns the path of a file in the app's folder on the external storage
	 * 
	 * @param fileName
	 * 		The file name
	 * @return The full path
	 */
	public static String getExternalFileName(String fileName) {
		// The path is only built here; the SCiO directory is not created.
		return Environment
				.getExternalStorageDirectory() + File.separator + "SCiO" + File.separator + fileName;
	}
	
	/**
	 * Saves a given bitmap as a file
	 * 
	 * @param context
	 * 		Used to save the bitmap
	 * @param bitmap
	 * 		The bitmap
	 * @param fileName
	 * 		The file name to save the image (Internal to the app)
	 * @param external
	 * 		True if you want to save the image on the external storage instead
	 * @return True if has saved
	 */
	public static boolean toBitmapFile(Context context, Bitmap bitmap, String fileName, boolean external) {
		
		FileOutputStream fileOut;
		
		try {
			
			if (external) {
				
				final File file = new File(getExternalFileName(fileName));
				
				try {
					// The SCiO directory is created first if it is missing; an IOException makes
					// the method return false.
					file.getParentFile().mkdirs();
					file.createNewFile();
					fileOut = new FileOutputStream(file);
				} catch (IOException e) {
					e.printStackTrace();
					return false;
				}
			
			} else {
				// Mode 0 is private mode, so an existing internal file is replaced and not
				// appended to.
				fileOut = context.openFileOutput(fileName, 0);
			}
			
			// PNG is lossless, so the quality value of 100 has no effect.
			bitmap
				.compress(Bitmap.CompressFormat.PNG, 100, fileOut);
			
			fileOut
				.close();
			
			// The stream is closed only on success; if compress throws, the method returns false
			// without closing it.
			return true;
			
			
		} catch (Exception e) {
			return false;
		}
	}
	
	/**
	 * Saves a given bitmap as a file
	 * 
	 * @param context
	 * 		Used to save the bitmap
	 * @param bitmap
	 * 		The bitmap
	 * @param fileName
	 * 		The file name to save the image (Internal to the app)
	 * @return True if has saved
	 */
	public static boolean toBitmapFile(Context context, Bitmap bitmap, String fileName) {
		return toBitmapFile(context, bitmap, fileName, false);
	}
	
	/**
	 * Converts a view to a bitmap
	 * @param view
	 * 		
	 * @return The bitmap
	 */
	public static Bitmap toBitmap(Activity activity, View view) {
		// Define a bitmap with the same size as the view
	    Bitmap returnedBitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
	    // Bind a canvas to it
	    Canvas canvas = new Canvas(returnedBitmap);
	    // Get the view's background
	    Drawable bgDrawable =view.getBackground();
	    // The background is painted first so transparent parts of the view do not stay transparent
	    // in the bitmap; white is used when there is none.
	    if (bgDrawable!=null) 
	        // has background drawable, then draw it on the canvas
	        bgDrawable.draw(canvas);
	    else 
	        // does not have background drawable, then draw white background on the canvas
	        canvas.drawColor(Color.WHITE);
	    // draw the view on the canvas
	    view.draw(canvas);
	    
	    // Draw the content of texture views on top
	    handleTextureViews(activity, view, returnedBitmap);
	    
	    // return the bitmap
	    return returnedBitmap;
	}

	/**
	 * Special care for TextureViews
	 * 
	 * @param activity
	 * @param view
	 * @param returnedBitmap
	 */
	private static void handleTextureViews(Activity activity, View view, Bitmap returnedBitmap) {
		
		// view.draw does not capture the content of a TextureView, so each one is read back and
		// drawn over the snapshot.
		List<TextureView> allTextureViews = getAllTextureViews(view);
		
		if (allTextureViews.size() > 0) {
			Rect rectgle = new Rect();
			Window window = activity.getWindow();
			// The top of the visible frame is the status bar height, and it is subtracted because
			// window coordinates include it.
			window.getDecorView().getWindowVisibleDisplayFrame(rectgle);
			int contentViewTop = rectgle.top;
			
			Canvas canvas = new Canvas(returnedBitmap);
			
			for (TextureView v : allTextureViews) {
				Bitmap bmp = v.getBitmap(v.getWidth(), v.getHeight());
				
				if (bmp != null) {
					int[] locationInWindow = {0, 0};
					v.getLocationInWindow(locationInWindow);
					
					int[] locationOnScreen = {0, 0};
					v.getLocationOnScreen(locationOnScreen);
					
					// Drawing assumes the snapshotted view starts at the top of the content area;
					// any other offset places textures wrongly.
					canvas.drawBitmap(bmp, locationInWindow[0], 
							locationInWindow[1] - contentViewTop, null);
				}
			}
		}
	}

	/**
	 * Get all the texture views in this view's hierarchy
	 * 
	 * @param view
	 * @return
	 */
	private static List<TextureView> getAllTextureViews(View view) {
		List<TextureView> set = new ArrayList<TextureView>();
		
		// The search stops at a TextureView and does not descend into it.
		if (view instanceof TextureView) {
			set.add((TextureView) view);
		} else if (view instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) view;
			for (int i = 0; i < group.getChildCount(); i++) {
				set.addAll(getAllTextureViews(group.getChildAt(i)));
			}
		}
		
		return set;
	}
	
	/**
	 * Makes the view visible/gone as requested
	 * @param view
	 * 		The view to change
	 * @param visibile
	 * 		Visibility settings
	 */
	public static void setVisibility(View view, boolean visibile) {
		view.setVisibility(visibile?View.VISIBLE:View.GONE);
	}
	
	/**
	 * Makes every view visible/invisible/gone as requested
	 * @param visibility
	 * 		Visibility settings
	 * @param views
	 * 		The views to change
	 */
	public static void setVisibility(int visibility, View ... views) {
		for (View view : views) {
			view.setVisibility(visibility);
		}
	}
	
	/**
	 * Switches visibilities between two views
	 * @param showView
	 * 			The view to show
	 * @param hideView
	 * 			The view to hide
	 */
	public static void switchVisibility(View showView, View hideView) {
		showView.setVisibility(View.VISIBLE);
		hideView.setVisibility(View.GONE);
	}
	
	
	/**
	 * Hides the soft keyboard
	 */
	public static void hideKeyboard(Activity activity) {
		try {
	    	InputMethodManager imm = (InputMethodManager)activity
	    		.getSystemService(Activity.INPUT_METHOD_SERVICE);
	    	imm.hideSoftInputFromWindow(
	    		activity.getWindow().getDecorView().findViewById(android.R.id.content)
	    			.getWindowToken(), 0);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	public static void openKeyboardOnView(final Activity activity, final View view) {
		try {
			InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
			view.requestFocus();
			imm.showSoftInput(view, InputMethodManager.SHOW_FORCED);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Enable the view and its sub views, skipping adapter views
	 * 
	 * @param parent
	 * @param enabled
	 */
	public static void setEnabled(View parent, final boolean enabled) {
		
		LayoutTraverser.build(new LayoutTraverser.Processor() {

			@Override
			public void process(View childView) {
				// Adapter views are skipped so lists keep their enabled state; whether their
				// children are visited depends on the traverser.
				if (childView instanceof AdapterView) {
					return;
				}
				childView.setEnabled(enabled);
			}
		}).traverse(parent);
	}
	
	/**
	 * Expands a view
	 * 
	 * @param view
	 * 		The view to expand
	 */
	public static void expand(final View view) {
		// The duration in ms equals the height in dp, so 200dp animates for 200ms; an unmeasured
		// view gives 0.
		expand(view, (int)(view.getMeasuredHeight() / view.getContext().getResources().getDisplayMetrics().density));
	}
	
	
	/**
	 * Expands a view and return its displayed height
	 * 
	 * @param view
	 * 		The view to expand
	 */
	public static int expand(final View view, int duration) {
	    // The width matches the parent exactly and the height is left unspecified.
	    view.measure(MeasureSpec.makeMeasureSpec(((View) view.getParent()).getWidth(), MeasureSpec.EXACTLY),
	    		MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
	    final int targetHeight = view.getMeasuredHeight();

	    // The height starts at 1, not 0, so the view still gets laid out and the animation runs.
	    view.getLayoutParams().height = 1;
	    view.setVisibility(View.VISIBLE);
	    Animation a = new Animation() {

	        @Override
	        protected void applyTransformation(float interpolatedTime, Transformation t) {
	            // On the last frame the height goes back to WRAP_CONTENT so later content changes
	            // can resize the view.
	            view.getLayoutParams().height = interpolatedTime == 1 ? LayoutParams.WRAP_CONTENT : (int)(targetHeight * interpolatedTime);
	            view.requestLayout();
	        }

	        @Override
	        public boolean willChangeBounds() {
	            return true;
	        }
	    };

	    a.setDuration(duration);
	    view.startAnimation(a);
	    
	    return targetHeight;
	}
	
	
	/**
	 * Collapses a view and sets it to gone when done
	 * 
	 * @param view
	 * 		The view to collapse
	 */
	public static void collapse(final View view) {
		// An unmeasured view, one never laid out, gives a duration of 0 and a starting height of
		// 0.
		collapse(view, (int)(view.getMeasuredHeight() / view.getContext().getResources().getDisplayMetrics().density));
	}
	
	/**
	 * Collapses a view and sets it to gone when done
	 * 
	 * @param view
	 * 		The view to collapse
	 */
	public static void collapse(final View view, int duration) {
	    final int initialHeight = view.getMeasuredHeight();

	    Animation a = new Animation() {
	        @Override
	        protected void applyTransformation(float interpolatedTime, Transformation t) {
	            // On the final frame the view is hidden but its height stays small; later code
	            // must restore the height before showing it again.
	            if(interpolatedTime == 1) {
	            	view.setVisibility(View.GONE);
	            } else {
	            	view.getLayoutParams().height = initialHeight - (int)(initialHeight * interpolatedTime);
	            	view.requestLayout();
	            }
	        }

	        @Override
	        public boolean willChangeBounds() {
	            return true;
	        }
	    };

	    a.setDuration(duration);
	    view.startAnimation(a);
	}
	
	
	/**
	 * Converts a ScrollView to a bitmap
	 * 
	 * @param view
	 * 		The scroll view instance
	 * @return The converted bitmap
	 */
	public static Bitmap scrollViewToBitmap(ScrollView view) {
		// Only the first child is drawn, at full scrolled size; an empty ScrollView makes
		// getChildAt(0) return null.
		Bitmap bitmap = Bitmap.createBitmap(
				view.getChildAt(0).getWidth(), view.getChildAt(0).getHeight(), Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bitmap);
		
		view.getChildAt(0).draw(canvas);
		return bitmap;
	}
	
	/**
	 * Rotates an image
	 * 
	 * @param source
	 * @param angle The rotation in degrees
	 * @return
	 */
	public static Bitmap rotateImage(Bitmap source, float angle) {
		Matrix matrix = new Matrix();
		matrix.postRotate(angle);
		return Bitmap.createBitmap(source, 0, 0, source.getWidth(), source.getHeight(),
				matrix, true);
	}
	
	/**
	 * Calculating the scroll value at the screens center, according to its min and max values
	 * 
	 * @param mScrollView
	 * @param scrollX
	 * @return The value
	 */
	public static int getRulerViewValue(HorizontalScrollView mScrollView, int scrollX, int parentHeight, float mMaxValue, float mMinValue, float margin, int scaleRatio) {
		float j = 1;
		// The per-unit width in pixels is width * margin / (max - min); dividing scrollX by it
		// gives whole units from min, e.g. width 1000, margin 0.5 and range 0..100 give 5px per
		// unit, so scrollX 42 gives 8.
		int middleOfControll = (int) (scrollX / (j * (mScrollView.getWidth() * margin) / (mMaxValue - mMinValue)));
		
		int number = (int) mMinValue + middleOfControll;
		
		if (number > mMaxValue) {
			number = (int) mMaxValue;
		} else if (number < mMinValue) {
			number = (int) mMinValue;
		} 
		// The value is clamped before scaling, so the result lies between min * scaleRatio and max
		// * scaleRatio.
		number = number * scaleRatio;
		return number;
	}

	/**
	 * Set the correct value position according to its position and scroll its
	 * view into center-align
	 * 
	 * @param mScrollView
	 * @param scroll
	 * @return
	 */
	public static int getValueAndScrollItemToCenter(HorizontalScrollView mScrollView, int scroll, int parentHeight, float mMaxValue, float mMinValue, float mMargin) {
		 	return getValueAndScrollItemToCenter(mScrollView, scroll, parentHeight, mMaxValue, mMinValue, mMargin, 1);
	}
	
	/**
	 * Set the correct value position according to its position and scroll its
	 * view into center-align
	 * 
	 * @param mScrollView
	 * @param scroll
	 * @return
	 */
	public static int getValueAndScrollItemToCenter(HorizontalScrollView mScrollView, int scroll, int parentHeight, float mMaxValue, float mMinValue, float mMargin, int scaleRatio) {
		float j = 1;
		float itemWidth = j * (mScrollView.getWidth() * mMargin) / (mMaxValue - mMinValue);
		int offset = (int) (scroll / itemWidth);
		// The remainder decides snapping: past half a unit it scrolls forward to the next tick,
		// otherwise back to the current one.
		int t = (int) (scroll % itemWidth);
		int val = offset + (int) mMinValue;
		
		if (t > itemWidth / 2) {
			offset = (int) (itemWidth - t);
			val++;
			mScrollView.smoothScrollBy(offset, 0);
		} else {
			offset = -t;
			mScrollView.smoothScrollBy(offset, 0);
		}
		
		// Only the upper bound is clamped here; the lower bound relies on scroll never being
		// negative.
		if (val > mMaxValue) {
			val = (int) mMaxValue;
		} 
		val = val * scaleRatio;
		
		return val;
	}
	
	/**
	 * @param mScrollView
	 * @param mVal
	 */
	public static void scrollToValue(HorizontalScrollView mScrollView, float mVal, float mMaxValue, float mMinValue, float mMargin) {
		// This is the inverse of the value calculation, putting the tick for mVal at the left edge
		// of the scroll position.
		mScrollView.scrollTo((int) (mScrollView.getWidth() * mMargin / (mMaxValue - mMinValue) * (mVal - mMinValue)), 0);
	}
	
	/**
	 * This method will expand the list heights to match its amount of rows *Should
	 * only be used in non scrollable lists*
	 * 
	 * @param listView
	 */
	public static void setListViewHeightBasedOnChildren(ListView listView) {
	    ListAdapter listAdapter = listView.getAdapter();
	    if (listAdapter == null) {
	        // pre-condition
	        return;
	    }

	    int totalHeight = 0;
	    View prototypeView=null;
	    // An UNSPECIFIED spec ignores the size, so rows are measured without a width limit.
	    int widthMeasuredSpec = MeasureSpec.makeMeasureSpec(listView.getWidth(), MeasureSpec.UNSPECIFIED);
	    for (int i = 0; i < listAdapter.getCount(); i++) {
	    	// Passing the previous view back lets the adapter reuse one view for every
	    	// measurement.
	    	prototypeView = listAdapter.getView(i, prototypeView, listView);
	        // set prototypeView's layoutParams
	        if(i==0){
	            prototypeView.setLayoutParams(new LayoutParams(widthMeasuredSpec, LayoutParams.WRAP_CONTENT));
	        }
	        prototypeView.measure(widthMeasuredSpec,  MeasureSpec.UNSPECIFIED);
	        totalHeight += prototypeView.getMeasuredHeight();
	    }

	    LayoutParams params = listView.getLayoutParams();
	    // There is one divider between each pair of rows, so n rows add n - 1 dividers; an empty
	    // adapter adds no dividers.
	    params.height = totalHeight + (listView.getDividerHeight() * Math.max(0, listAdapter.getCount() - 1));
	    listView.setLayoutParams(params);
	} 
}
