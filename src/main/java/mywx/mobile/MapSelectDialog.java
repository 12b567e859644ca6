/*
 * Shows a dialog listing the seven overlay names from the overlay string array. Rows 0 to 2 act as
 * one radio group, rows 3 to 5 act as independent checkboxes, and row 6 is a plain entry. Choice
 * state lives in each MixedItem's choiced field and in its row view, which is inflated once and
 * kept. mEnableItemArray only seeds the check marks when a row is first drawn. Callers load state
 * with setSelectArray and call show; they receive onOverlayItemSelect after every click and
 * onOverlaySelectConfirm on OK, and read the result with getSelectedArray.
 */
package mywx.mobile;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.util.Log;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Checkable;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;

public class MapSelectDialog {
    
    private static final String TAG = "MapSelectDialog";
    private static final boolean DEBUG = false;
    private ListView mListView;
    private Context mContext;
    private AlertDialog mDialog;
	/**
	 * DEBUG is false, so these messages are never logged.
	 */
	private static final void LOGD(String msg) {
		if (DEBUG) {
			Log.v(TAG, msg);			
		}
	}
    private MapOverlaySelectedAdapter mAdapter;
    private MapOverlaySelect mOverlayListener;
    /**
     * onOverlayItemSelect is called after the dialog has already updated the clicked row's state.
     */
    public interface MapOverlaySelect {
        /**
         * when item select. 
         * @param position
         * @return when return true the dialog will be dismiss.
         */
        boolean onOverlayItemSelect(int position);
        void onOverlaySelectConfirm();
    }
    
    
    public MapSelectDialog(Context context) {
        mContext = context;
        initDialog();
    }
    public void setMapOverlaySelectListener(MapOverlaySelect l) {
        mOverlayListener =l;
    }
    public void show() {
        mDialog.show();
    }
    public void dismiss() {
        mDialog.dismiss();
    }
    /**
     * One per list row: the choice type picks a built-in Android layout, view holds the row once
     * it is inflated, and choiced is the row's selected state read by getSelectedArray.
     */
    public class MixedItem {
    	// the view and resource id for the item show
        public int resourceId;
        public View view;
        public static final int NONE = 0;
        public static final int SINGLE_CHOICE = 1;
        public static final int MULTI_CHOICE = 2;
        public final int choiceType;
        public boolean choiced;
        MixedItem(int choicetype) {
            choiceType = choicetype;
            // Any other choice type leaves resourceId at 0.
            if (choiceType == SINGLE_CHOICE) {
                resourceId = android.R.layout.simple_list_item_single_choice;
            } else if (choiceType == MULTI_CHOICE) {
                resourceId = android.R.layout.simple_list_item_multiple_choice;
            } else if (choiceType == NONE) {
                resourceId = android.R.layout.simple_list_item_1;
            }
            
        }
    }
    /**
     * Adapter over the overlay strings that inflates each row once and keeps it, so the click
     * handler and setSelectArray can change check marks directly on the kept views.
     */
    private class MapOverlaySelectedAdapter extends BaseAdapter {
        // mixedItem present all overlay item. the index value is same as mTextArray's index.
        private MixedItem[] mMixedItemArray;
        // stand for the item show single choice.
        private ArrayList<MixedItem> mSingleChoiceList = new ArrayList<MixedItem>();
        // stand for the item show multi choice.
        private ArrayList<MixedItem> mMultiChoiceList = new ArrayList<MixedItem>();
        private String[] mTextArray;
        // present the group presented at list view.value is same as mMixedItemArray's value.
        private SparseArray<MixedItem> mViewMap = new SparseArray<MixedItem>();
        /**
         * The row among 0 to 2 that is currently checked, so a click on another of those rows can
         * uncheck it.
         */
        private MixedItem mPreSelectedSingleItem;
        private Context mContext;
        private LayoutInflater mInflater;

        MapOverlaySelectedAdapter(int arrayId , Context context) {
            mContext = context;
            mInflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            mTextArray = mContext.getResources().getStringArray(arrayId);
            mMixedItemArray = new MixedItem[mTextArray.length];
            initMixedArray();
        }
        @Override
        public int getCount() {
            return mTextArray.length;
        }

        @Override
        public Object getItem(int position) {
            // The item is just the position, boxed as an Integer.
            return position;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
			LOGD("[[getView]] position = " + position);
			return createViewFromResource(position, convertView, parent);
        }
        private View createViewFromResource(int position, View convertView,
                ViewGroup parent) {
            // convertView is ignored; each position is inflated on its first request, and the same
            // view is returned afterwards from mViewMap.
            MixedItem item = mViewMap.get(position);
            if (item == null) {
                item = mMixedItemArray[position];
                LOGD("");
                item.view = mInflater.inflate(item.resourceId, parent, false);
                ((TextView)item.view).setText(mTextArray[position]);
                // A true seed flag checks the row and marks it choiced, but only when its view is
                // Checkable. For rows 0 to 2, that row also becomes the pre-selected single item.
                if (mEnableItemArray[position]) {
                    if (item.view instanceof Checkable) {
                        ((Checkable)item.view).setChecked(true);
                        item.choiced = true;
                        switch (position) {
                        case 0:
                        case 1:
                        case 2:
                        	mPreSelectedSingleItem = mMixedItemArray[position];
                            break;
                        }
                    }
                }
                mViewMap.put(position, item);   
            }
          
            
            return item.view;
            
        }
        
        /**
         * Positions 0 to 2 get single-choice layouts, 3 to 5 get multi-choice layouts and 6 gets a
         * plain text row; the two lists are then filled according to those types.
         */
        private void initMixedArray() {
            if (mMixedItemArray == null) {
                return;
            }
            mMixedItemArray[0] = new MixedItem(MixedItem.SINGLE_CHOICE);
            mMixedItemArray[1] = new MixedItem(MixedItem.SINGLE_CHOICE);
            mMixedItemArray[5] = new MixedItem(MixedItem.MULTI_CHOICE);
            mMixedItemArray[2] = new MixedItem(MixedItem.SINGLE_CHOICE);
            mMixedItemArray[6] = new MixedItem(MixedItem.NONE);
            mMixedItemArray[4] = new MixedItem(MixedItem.MULTI_CHOICE);
            mMixedItemArray[3] = new MixedItem(MixedItem.MULTI_CHOICE);

            for (int i=0; i< mMixedItemArray.length; i++) {
                if (mMixedItemArray[i].choiceType == MixedItem.SINGLE_CHOICE) {
                    mSingleChoiceList.add(mMixedItemArray[i]);
                 } else if (mMixedItemArray[i].choiceType == MixedItem.MULTI_CHOICE) {
                    mMultiChoiceList.add(mMixedItemArray[i]);
                 }
            }
        }
    }

    /**
     * Seed states for the seven rows, all false until setSelectArray replaces the array or
     * getSelectedArray refreshes it.
     */
    private boolean[]mEnableItemArray = new boolean[7];
    /**
     * Copies each row's choiced flag into mEnableItemArray and returns that same array, so a later
     * call overwrites the values an earlier caller holds.
     */
    public boolean[] getSelectedArray() {
        for (int i=0; i< 7; i++) {
            mEnableItemArray[i] = mAdapter.mMixedItemArray[i].choiced;
        }
        return mEnableItemArray;
        
    }
    /**
     * Keeps the caller's array itself as the seed, sets each choiced flag, and updates the check
     * marks of rows already inflated; rows drawn later take their state from the array. When
     * several of the inflated rows 0 to 2 are true, the highest index becomes pre-selected: true
     * at 0 and 2 leaves row 2.
     */
    public void setSelectArray(boolean[] useArray) {
        mEnableItemArray = useArray;
        for (int i=0; i<7; i++) {
            mAdapter.mMixedItemArray[i].choiced = mEnableItemArray[i];
            if (mAdapter.mMixedItemArray[i].view != null && mAdapter.mMixedItemArray[i].view instanceof Checkable) {
                ((Checkable)(mAdapter.mMixedItemArray[i].view)).setChecked(mEnableItemArray[i]);
                switch (i) {
                case 0:
                case 1:
                case 2:
                	if (mEnableItemArray[i]) {
                    	mAdapter.mPreSelectedSingleItem = mAdapter.mMixedItemArray[i];
                	}
                    break;
                } 
            }

        }
        
    }
  
    private void initDialog() {
	  Resources res = mContext.getResources();
	  String pckg = mContext.getPackageName();
	  final int arrayId = res.getIdentifier("overlay", "array", pckg);
      mAdapter = new MapOverlaySelectedAdapter(arrayId, mContext);
      LayoutInflater inflater=LayoutInflater.from(mContext);
      View rootView = inflater.inflate(res.getIdentifier("mapoverlist", "layout", pckg), null);
      mListView = (ListView) rootView.findViewById(res.getIdentifier("mixedlist", "id", pckg));
      mListView.setAdapter(mAdapter);
      
      mListView.setOnItemClickListener(
              new AdapterView.OnItemClickListener() {

                  @Override
                  public void onItemClick(AdapterView<?> parent, View view, int position,
                          long id) {                      
                      // For rows 0 to 2, the earlier single choice is unchecked if it is a
                      // different row, then the clicked row is checked, so clicking row 1 after
                      // row 0 leaves only row 1 checked. Clicking the already checked row keeps it
                      // checked. Rows 3 to 5 flip their own state, and row 6 changes nothing.
                      switch (position) {
                      case 0:
                      case 1:
                      case 2:
                          if (mAdapter != null) {
                              if ((mAdapter.mPreSelectedSingleItem != null) &&
                                      (mAdapter.mPreSelectedSingleItem != mAdapter.mMixedItemArray[position])) {
                                  mAdapter.mPreSelectedSingleItem.choiced = false;
                                  ((Checkable)mAdapter.mPreSelectedSingleItem.view).setChecked(false);
                              }
                             
                              mAdapter.mPreSelectedSingleItem = mAdapter.mMixedItemArray[position];
                              ((Checkable)mAdapter.mMixedItemArray[position].view).setChecked(true);
                              mAdapter.mMixedItemArray[position].choiced = true;

                          }
                          break;
                      case 3:
                      case 4:
                      case 5:
                          if (mAdapter != null) {
                              mAdapter.mMixedItemArray[position].choiced = !(mAdapter.mMixedItemArray[position].choiced);
                              ((Checkable)mAdapter.mMixedItemArray[position].view).setChecked(mAdapter.mMixedItemArray[position].choiced);
                          }
                          break;
                      case 6:
                          break;
                      default:
                          break;
                      }
                      // The listener decides whether a click closes the dialog; otherwise the list
                      // is laid out again so the new check marks show.
                      if (mOverlayListener != null && mOverlayListener.onOverlayItemSelect(position)) {
                          mDialog.dismiss();
                      } else {
                          mListView.requestLayout();
                      }

                  }
          });

      // Not cancelable, so the back key does not close it. OK, a listener returning true, or
      // dismiss() closes it, and OK also notifies the listener through onOverlaySelectConfirm.
      mDialog = new AlertDialog.Builder(mContext)
              .setIcon(res.getIdentifier("icon", "drawable", pckg))
              .setTitle(res.getIdentifier("overlayselect", "string", pckg))
              .setView(rootView)
              .setCancelable(false).setPositiveButton(res.getIdentifier("ok", "string", pckg),
                      new DialogInterface.OnClickListener() {
                          public void onClick(DialogInterface dialog, int whichButton) {
                              if (mOverlayListener != null) {
                                  mOverlayListener.onOverlaySelectConfirm();
                              }
                          }
                      })
              .create();
    }
}
