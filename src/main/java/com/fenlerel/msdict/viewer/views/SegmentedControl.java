/*
 * Lays out selectable segments side by side with equal widths and tracks which one is selected.
 * addSegment appends a TextView, binds a click listener to its index and selects the first segment
 * added. Clicks are checked against AppDataStore's dictionary at the same index, so segments line
 * up with dictionaries; only clicks on unlocked dictionaries or in the full version reach
 * setCurrentSegment. setCurrentSegment keeps _currentSegment, the children's selected flags and
 * the listener in step, and the selection survives recreation through SavedState.
 */
package com.fenlerel.msdict.viewer.views;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.fenlerel.msdict.network.ConnectionUtils;
import com.fenlerel.msdict.viewer.data.AppDataStore;
import com.fenlerel.msdict.viewer.MSDictApp;
import com.fenlerel.msdict.viewer.MainActivity;
import com.fenlerel.msdict.viewer.R;

/**
 * A horizontal row of segments, one of which is selected.
 */
public class SegmentedControl extends LinearLayout {
	
	public interface SegmentSelectListener {
		public void onSegmentSelected(int index);
	}
	
	/**
	 * The state of a {@link SegmentedControl}.
	 */
	public static class SavedState extends BaseSavedState {
		/**
		 * Written after the superclass state and read back in the same order, since Parcel reads
		 * are positional.
		 */
		int selectedSegment;
		
        /**
         * Constructor called from {@link View#onSaveInstanceState()}
         */
        SavedState(Parcelable superState) {
            super(superState);
        }

        /**
         * Constructor called from {@link #CREATOR}
         */
        private SavedState(Parcel in) {
            super(in);
            selectedSegment = in.readInt();
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            super.writeToParcel(dest, flags);
            dest.writeInt(selectedSegment);
        }

        @Override
        public String toString() {
            return "SegmentedControl.SavedState{"
                    + Integer.toHexString(System.identityHashCode(this))
                    + " selectedSegment=" + selectedSegment + "}";
        }

        public static final Parcelable.Creator<SavedState> CREATOR
                = new Parcelable.Creator<SavedState>() {
            public SavedState createFromParcel(Parcel in) {
                return new SavedState(in);
            }

            public SavedState[] newArray(int size) {
                return new SavedState[size];
            }
        };
    }

	/**
	 * Called on every selection change, including the automatic one in the first addSegment, so it
	 * must be set before any segment is added.
	 */
	SegmentSelectListener _onSegmentSelectListener;
	
	/**
	 * -1 means no segment is selected yet; otherwise it is an index into this layout's children.
	 */
	int _currentSegment = -1;
	
	public SegmentedControl(Context context) {
		super(context);
		initSegmentedControl();
	}

	public SegmentedControl(Context context, AttributeSet attrs) {
		super(context, attrs);
		initSegmentedControl();
	}
	
	class SegmentClickListener implements OnClickListener {
		/**
		 * Fixed when the segment is added; for example, the third segment added gets 2.
		 */
		int segmentIndex;
		
		SegmentClickListener(int segmentIndex) {
			this.segmentIndex = segmentIndex;
		}
		
		public void onClick(View v) {
	    	// The segment index also indexes getDictionaries(), so the array needs at least as
	    	// many entries as there are segments. A locked dictionary without the full version
	    	// opens either a no-connection dialog or MainActivity's upgrade screen, and the
	    	// selection does not change.
	    	if (AppDataStore.getInstance(getContext()).getDictionaries()[segmentIndex].isLocked() && !MSDictApp.isFullVersion()) {
			    // Any exception while building the dialog or reaching MainActivity is swallowed,
			    // so a click on a locked segment can do nothing visible.
			    try	{
			    	if(!ConnectionUtils.isNetworkAvailable(v.getContext())){
			    		AlertDialog.Builder builder = new AlertDialog.Builder(v.getContext());
			    		builder.setTitle("No Internet Connection");
			    		builder.setMessage("Internet connection is required. \nPlease check your network settings. \n");
			    		builder.setCancelable(true);
			    		builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
								dialog.cancel();
							}
						});
			    		AlertDialog alert = builder.create();
			    		alert.show();
			    	}else{
			    		MainActivity.getInstance().showUpgrade();	
			    	}
			    }
			    catch(Exception e)
			    {
			    }
	    	}
	    	else
	    		setCurrentSegment(segmentIndex);
			
		}
	}
	
	public void addSegment(CharSequence title) {
		TextView segment = new TextView(getContext());
		segment.setText(title);
		// Zero width with weight 1 splits the row equally; with three segments, each gets one
		// third of the width.
		LinearLayout.LayoutParams layoutParams = 
			new LinearLayout.LayoutParams(
					0,	/* width */
					ViewGroup.LayoutParams.MATCH_PARENT, /* height */
					1.f /* weight */
					);
		layoutParams.setMargins(0,0,0,0);
		segment.setLayoutParams(layoutParams);
		segment.setBackgroundResource(R.drawable.segment_background);
		segment.setTextAppearance(getContext(), R.style.MSDict_Segment_TextAppearance);
		segment.setGravity(Gravity.CENTER);
		segment.setFocusable(true);
		segment.setClickable(true);
		// getSegmentsCount is read before addView, so the listener receives the index this segment
		// is about to occupy.
		segment.setOnClickListener(new SegmentClickListener(getSegmentsCount()));
		addView(segment);
		// Only the first segment added is selected automatically; later additions leave the
		// selection alone.
		if (_currentSegment == -1)
			setCurrentSegment(0);
	}
	
	public int getSegmentsCount() {
		return getChildCount();
	}
	
	void initSegmentedControl() {
		setFocusable(true);
		// Focus arriving on the container is passed to the selected child, so keyboard navigation
		// starts at the current segment.
		setOnFocusChangeListener(new OnFocusChangeListener() {
			public void onFocusChange(View v, boolean hasFocus) {
				if (v == SegmentedControl.this && hasFocus && _currentSegment >= 0)
					getChildAt(_currentSegment).requestFocus();
			}
		});
	}
	
	@Override
	protected void onRestoreInstanceState(Parcelable state) {
		// State that was not produced by this class's onSaveInstanceState is handed to
		// LinearLayout unchanged.
		if (!(state instanceof SavedState)) {
			super.onRestoreInstanceState(state);
			return;
		}
		
		SavedState ss = (SavedState)state;
		
		super.onRestoreInstanceState(ss.getSuperState());
		
		// Goes through setCurrentSegment, so the listener hears the restored index unless it
		// already equals the current one; the index must exist among the children already added.
		setCurrentSegment(ss.selectedSegment);
	}
	
	@Override
    protected Parcelable onSaveInstanceState() {
        Parcelable superState = super.onSaveInstanceState();
        SegmentedControl.SavedState ss = new SegmentedControl.SavedState(superState);
        ss.selectedSegment = _currentSegment;
        return ss;
    }
	
	public void setCurrentSegment(int segment) {
		// Choosing the index that is already selected does nothing, so the listener is not
		// notified twice. For example, moving from 1 to 2 deselects child 1, selects child 2 and
		// reports 2.
		if (_currentSegment != segment) {
			if (_currentSegment >= 0)
				getChildAt(_currentSegment).setSelected(false);
			_currentSegment = segment;
			getChildAt(_currentSegment).setSelected(true);
			_onSegmentSelectListener.onSegmentSelected(segment);
		}
	}
	

	public void setOnSegmentSelectListener(SegmentSelectListener onSegmentSelectListener) {
		_onSegmentSelectListener = onSegmentSelectListener;
	}
}
