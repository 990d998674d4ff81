/*
 * Presents an integer setting as a seek bar flanked by decrease and increase buttons, with a text
 * label that is moved to sit over the thumb. The constructor fixes the range and builds the single
 * SeekBar that onBindView moves into each newly bound row, while onSetInitialValue loads the
 * stored value or the initial one. Dragging the bar and tapping the buttons both snap the value to
 * a multiple of INCREMENT_PROGRESS, pass it to callChangeListener, persist it when accepted and
 * refresh the view. mCurrentValue is the shared value that gets persisted and drawn.
 */
package com.quavirel.favoritecontactsfree.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Paint;
import android.os.Handler;
import android.preference.Preference;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.quavirel.favoritecontactsfree.R;
import com.quavirel.favoritecontactsfree.controller.AppPreferences;

public class SeekBarPreference extends Preference implements
        SeekBar.OnSeekBarChangeListener,View.OnClickListener {
    private String TAG = "FContactFreeSeekbarPr";
	/**
	 * Returned by onGetDefaultValue when the defaultValue attribute is absent.
	 */
	private final int DEFAULT_VALUE = 0;
    /**
     * Width and height in pixels of each button; updateView also adds it to the label's x, because
     * the bar starts after the decrease button.
     */
    private int INCREASE_BUTTON_SIZE = 80;
    /**
     * Step used by the buttons and the granularity every stored value is truncated to, e.g. 157
     * becomes 150.
     */
    private int INCREMENT_PROGRESS = 10;

	/**
	 * Bar progress is always mCurrentValue minus mMinValue, so the bar's 0 stands for the minimum.
	 */
	private int mMaxValue = 0, mMinValue = 0, mInitValue = 0, mInterval = 1, mCurrentValue;
    private Context mContext;
    private boolean mIsChangValueBySeekbar = true, mIsLongPress = false;

	private SeekBar mSeekBar;
    private ImageView mDecreaseValueBtn;
    private ImageView mIncreaseValueBtn;
	private TextView mSeekbarValue;
    /**
     * Tracks long presses so onClick can ignore the click that follows one; the buttons' touch
     * listener feeds it, and as onDown returns false the buttons still handle their own clicks.
     */
    private GestureDetector mGestureDetector = new GestureDetector(new GestureDetector.OnGestureListener() {
        @Override
        public boolean onDown(MotionEvent e) {
            mIsLongPress = false;
            return false;
        }

        @Override
        public void onShowPress(MotionEvent e) {

        }

        @Override
        public boolean onSingleTapUp(MotionEvent e) {
            return false;
        }

        @Override
        public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
            return false;
        }

        @Override
        public void onLongPress(MotionEvent e) {
            mIsLongPress = true;
        }

        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
            return false;
        }
    });

    public SeekBarPreference(Context context, int minValue, int maxValue, int initValue) {
			super(context);

        mContext = context;
        mMinValue = minValue;
        mMaxValue = maxValue;
        // With maxValue 250 this gives (2 + 1) * 100 = 300; an exact hundred such as 300 still
        // moves up to 400.
        mMaxValue = (mMaxValue/100 + 1) * 100; //Round up to the next hundred
        mInitValue = initValue;

        initPreference(context);
	}

    private void initPreference(Context context) {
        mSeekBar = new SeekBar(context);

        mSeekBar.setMax(mMaxValue);
        // Adds 10 to the fresh bar's progress; updateView later overwrites progress from
        // mCurrentValue.
        mSeekBar.incrementProgressBy(INCREMENT_PROGRESS);//incremnt progress bar
        mSeekBar.setOnSeekBarChangeListener(this);

        setDefaultValue(mInitValue);
        // The widget layout must contain the bar container, value label and both button ids that
        // onBindView looks up.
        setWidgetLayoutResource(R.layout.preference_seek_bar);
    }

	private String getAttributeStringValue(AttributeSet attrs, String namespace,
			String name, String defaultValue) {
		// Falls back to defaultValue when the attribute is missing from attrs.
		String value = attrs.getAttributeValue(namespace, name);
		if (value == null)
			value = defaultValue;
		return value;
	}

	@Override
	protected View onCreateView(ViewGroup parent) {
		// Stacks the row's children vertically so the widget frame sits under the title.
		View view = super.onCreateView(parent);
		((LinearLayout) view).setOrientation(LinearLayout.VERTICAL);
		// The bar sits under the title across the row's width, not in a frame as wide as its label.
		view.findViewById(android.R.id.widget_frame).getLayoutParams().width = ViewGroup.LayoutParams.MATCH_PARENT;
		return view;
	}

	@Override
	public void onBindView(View view) {
		super.onBindView(view);

        ViewGroup newContainer = (ViewGroup) view
                .findViewById(R.id.seekBarPrefBarContainer);
        // The SeekBar is built once and may still sit in a previously bound row; a view can have
        // only one parent, so it must be detached there before being added here.
        ViewParent oldContainer = mSeekBar.getParent();
        mSeekbarValue = (TextView) view.findViewById(R.id.txtSeekbarValue);
        mDecreaseValueBtn = (ImageView) view.findViewById(R.id.imgvDecreaseValue);
        mIncreaseValueBtn = (ImageView) view.findViewById(R.id.imgvIncreaseValue);
        mDecreaseValueBtn.setOnClickListener(this);
        mIncreaseValueBtn.setOnClickListener(this);
        View.OnTouchListener longPressTracker = new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return mGestureDetector.onTouchEvent(event);
            }
        };
        mDecreaseValueBtn.setOnTouchListener(longPressTracker);
        mIncreaseValueBtn.setOnTouchListener(longPressTracker);

        // Rebuilding happens only when the bar is not already in this row's container.
        if (oldContainer != newContainer) {
            try{
                if (oldContainer != null) {
                    ((ViewGroup) oldContainer).removeView(mSeekBar);
                }
                // Adding in this order gives decrease button, bar, increase button from left to
                // right; the bar's weight 1 takes the width the two fixed-size buttons leave.
                newContainer.removeAllViews();

                LinearLayout.LayoutParams decreaseBtnLayout = new LinearLayout.LayoutParams(
                        INCREASE_BUTTON_SIZE,INCREASE_BUTTON_SIZE);
                decreaseBtnLayout.weight = 0.0f;
                decreaseBtnLayout.gravity = Gravity.CENTER_VERTICAL;
                newContainer.addView(mDecreaseValueBtn,decreaseBtnLayout);

                LinearLayout.LayoutParams seekbarLayout = new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.MATCH_PARENT,
                        LinearLayout.LayoutParams.WRAP_CONTENT);
                seekbarLayout.weight = 1f;
                seekbarLayout.gravity = Gravity.CENTER_VERTICAL;
                newContainer.addView(mSeekBar, seekbarLayout);

                LinearLayout.LayoutParams increaseBtnLayout = new LinearLayout.LayoutParams(
                        INCREASE_BUTTON_SIZE,INCREASE_BUTTON_SIZE);
                increaseBtnLayout.weight = 0.0f;
                increaseBtnLayout.gravity = Gravity.CENTER_VERTICAL;
                newContainer.addView(mIncreaseValueBtn, increaseBtnLayout);
            } catch (Exception ex){
                Log.e(TAG,"Error binding view: " + ex.toString());
            }
        }

		// Only disables here; enabling is handled by setEnabled and onDependencyChanged.
		if(view != null && !view.isEnabled())
		{
			mSeekBar.setEnabled(false);
		}
		// updateView reads the bar's width, which is 0 until layout has run, so the update is
		// posted 100 ms later on this thread's looper.
		Handler handle = new Handler();// You can also use runOnUiThread here
		handle.postDelayed(new Runnable() {
			public void run() {
				updateView();
			}
		}, 100);

	}

    /**
     * Example with min 0, max 300: current 290 plus 10 gives 300; pressed again, 310 is clamped
     * back to 300.
     */
    private void changeValue(boolean isIncrease){
        int newValue = mCurrentValue;
        if(isIncrease){
            newValue += INCREMENT_PROGRESS;
        } else {
            newValue -= INCREMENT_PROGRESS;
        }

        //check condition
        if (newValue > mMaxValue) {
            newValue = mMaxValue;
        } else if (newValue < mMinValue) {
            newValue = mMinValue;
        }
        newValue = (newValue / INCREMENT_PROGRESS) * INCREMENT_PROGRESS;//handle mCurrentValue value same mSeekbar.getProgress()

        // A rejecting listener leaves mCurrentValue and the stored value untouched, and the bar is
        // put back on the old value.
        if (!callChangeListener(newValue)) {
            // Restore previous value
            mSeekBar.setProgress(mCurrentValue-mMinValue);
            return;
        }

        mCurrentValue = newValue;
        persistInt(mCurrentValue);

        // The view refresh is posted to run on a later pass of the looper rather than inside the
        // click.
        new Handler().post(new Runnable() {
            @Override
            public void run() {
                updateView();
            }
        });
    }

	protected void updateView()
	{
        // The label is null until the first onBindView, so nothing is updated before then.
        if(mSeekbarValue != null) {
            mSeekBar.setProgress(mCurrentValue - mMinValue);
            String value = "" + mCurrentValue;
            mSeekbarValue.setText(value);

            // The label text is measured with a paint at the label's text size, so it can be
            // centred over the thumb.
            Paint pTextPaint = new Paint();
            pTextPaint.setTextSize(mSeekbarValue.getTextSize());
            float value_width = pTextPaint.measureText(value);
            int left_padding_seekbar = mSeekBar.getPaddingLeft()-mSeekBar.getThumbOffset();
            int right_padding_seekbar = mSeekBar.getPaddingRight()-mSeekBar.getThumbOffset();
            int usable_seekbar_width = mSeekBar.getWidth()-left_padding_seekbar-right_padding_seekbar;
            // Example: width 500, zero paddings, max 300, progress 150, thumb 40, text 30 wide
            // give fraction 0.5, centre 250, start 235, then 315 after adding the button size.
            float progress_percentage = (float) mSeekBar.getProgress()/mSeekBar.getMax();
            int thum_width = mSeekBar.getThumb().getIntrinsicWidth();
            // Shifts the centre right by half a thumb at progress 0 and left by half a thumb at
            // the maximum, following the thumb's drawn position.
            float offset_progress_bar_as_percentage = thum_width*(0.50F-progress_percentage);
            float seekbar_value_view_center = left_padding_seekbar+(usable_seekbar_width*progress_percentage)+offset_progress_bar_as_percentage;
            float start_position_of_seeekbar_value_view_X = seekbar_value_view_center-(value_width/2);
            start_position_of_seeekbar_value_view_X += INCREASE_BUTTON_SIZE;

            mSeekbarValue.setX(start_position_of_seeekbar_value_view_X);
        }
	}


	@Override
	public void onProgressChanged(SeekBar seekBar, int progress,
			boolean fromUser) {
        if(mIsChangValueBySeekbar){
            // Example with min 20: progress 137 gives 157, which is clamped to the range and then
            // truncated to 150 before the listener sees it.
            int newValue = progress + mMinValue;
            //check condition
            if (newValue > mMaxValue) {
                newValue = mMaxValue;
            } else if (newValue < mMinValue) {
                newValue = mMinValue;
            } else if (mInterval != 1 && newValue % mInterval != 0) {
                newValue = Math.round(((float) newValue) / mInterval) * mInterval;
            }
            newValue = (newValue / INCREMENT_PROGRESS) * INCREMENT_PROGRESS;//handle mCurrentValue value same mSeekbar.getProgress()

            // change SeekBar progress by updating new value, also check listener for validation
            if (!callChangeListener(newValue)) {
                // Restore previous value
                seekBar.setProgress(mCurrentValue-mMinValue);
                return;
            }

            mCurrentValue = newValue;
            persistInt(mCurrentValue);

            updateView();
        }
	}

	@Override
	public void onStartTrackingTouch(SeekBar seekBar)
	{
		// Shows the value held when a drag begins.
		mSeekbarValue.setText(mCurrentValue + "");
	}

	@Override
	public void onStopTrackingTouch(SeekBar seekBar)
	{
		mSeekbarValue.setText(mCurrentValue + "");
		// notifyChanged makes the hosting list rebind this preference, which runs onBindView
		// again.
		notifyChanged();
	}

	@Override
	protected Object onGetDefaultValue(TypedArray ta, int index)
    {
		// Reads the integer defaultValue attribute, or 0 when it is absent.
		int defaultValue = ta.getInt(index, DEFAULT_VALUE);
		return defaultValue;
	}

	@Override
	protected void onSetInitialValue(boolean restoreValue, Object defaultValue)
    {
        DisplayMetrics metrics = mContext.getResources().getDisplayMetrics();
        float curDensity = metrics.density;
		// restoreValue means a value is already stored; it is read with the current field as
		// fallback.
		if (restoreValue)
        {
			mCurrentValue = getPersistedInt(mCurrentValue);

            float preDensity = AppPreferences.getDensity(mContext);
            // A stored density of 0 or less skips rescaling.
            if(preDensity > 0){
                if(preDensity != curDensity){
                    // The value scales with screen density, e.g. 300 stored at density 2.0 becomes
                    // 450 at 3.0, and at 1.5 becomes 225, then 220 after truncation.
                    mCurrentValue = (int)(((float)mCurrentValue / preDensity) * curDensity);
                }
            }

            mCurrentValue = (mCurrentValue / INCREMENT_PROGRESS) * INCREMENT_PROGRESS;//handle mCurrentValue value same mSeekbar.getProgress()
            // The rescaled, truncated value is written back so the stored value matches what the
            // bar shows.
            persistInt(mCurrentValue);
		}
        else
        {
			// With nothing stored, the constructor's initValue is truncated and stored.
			mCurrentValue = mInitValue;

            mCurrentValue = (mCurrentValue / INCREMENT_PROGRESS) * INCREMENT_PROGRESS;//handle mCurrentValue value same mSeekbar.getProgress()
            persistInt(mCurrentValue);
		}

		// Delayed for the same reason as in onBindView: the bar needs a width before the label is
		// placed.
		Handler handle = new Handler();// You can also use runOnUiThread here
		handle.postDelayed(new Runnable() {
			public void run() {
				updateView();
			}
		}, 100);
	}

	@Override
	public void setEnabled(boolean enabled)
    {
		super.setEnabled(enabled);
		// Keeps the bar's enabled state in step with the preference's.
		mSeekBar.setEnabled(enabled);
	}

	@Override
	public void onDependencyChanged(Preference dependency,
			boolean disableDependent) {
		super.onDependencyChanged(dependency, disableDependent);

		// The bar follows the dependency: it is disabled whenever the dependency disables this
		// preference.
		if (mSeekBar != null) {
			mSeekBar.setEnabled(!disableDependent);
		}
	}

    @Override
    public void onClick(View v) {
        // A click that ends a long press is ignored, so only short taps change the value by one
        // step.
        if(!mIsLongPress) {
            int viewId = v.getId();
            switch (viewId) {
                case R.id.imgvDecreaseValue:
                    changeValue(false);
                    break;
                case R.id.imgvIncreaseValue:
                    changeValue(true);
                    break;
            }
        }
    }
}
