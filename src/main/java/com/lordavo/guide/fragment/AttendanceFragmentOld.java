/*
 * Shows one activity's attendance: a header with its date, title and type icon, counts of present
 * and total attendees, and a grid of attendees. onActivityCreated needs the activity detail in its
 * arguments and takes the login info from the host activity. It then fills the header and loads
 * the list through an async task. Tapping a grid cell sends a take-attendance request for that
 * user; a "1" reply marks them present and refreshes the grid. alAttendanceList is shared by the
 * load callback, the click listener and the take-attendance callback.
 */
package com.lordavo.guide.fragment;

import android.graphics.Paint;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.OvalShape;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.lordavo.guide.Configure;
import com.lordavo.guide.ObjectClass;
import com.lordavo.guide.R;
import com.lordavo.guide.api.ConnectionManager;
import com.lordavo.guide.base.BaseFragment;
import com.lordavo.guide.main.LordavoGuideMainActivity;
import com.lordavo.guide.widget.AttendanceGridView;

import java.util.ArrayList;

public class AttendanceFragmentOld extends BaseFragment {

    ImageView ivBack;
    TextView tvDate, tvActivityTitle, tvAttendance, tvTotal;
    ImageView ivActivityIcon;
    AttendanceGridView mGridView;
    /**
     * Holds the most recently loaded attendees; click positions from the grid are used as indexes
     * into it.
     */
    ArrayList<ObjectClass.AttendanceObject> alAttendanceList;
    ObjectClass.ActivityDetailObject mActivityDetailObject;
    ObjectClass.LoginResultObject loginResult;
    ProgressBar pb;
    /**
     * Arguments are attached only when non-null; without them, onActivityCreated leaves the
     * screen.
     */
    public static BaseFragment newInstance (Bundle data) {
        BaseFragment instance = new AttendanceFragmentOld ();
        if (data != null)
            instance.setArguments (data);
        return instance;
    }

    @Override
    protected int setLayoutId () {
        return R.layout.fragment_attendance;
    }

    @Override
    protected void connectViews () {
        ivBack = (ImageView) findViewById (R.id.iv_header_left);
        ivBack.setOnClickListener (new View.OnClickListener () {
            @Override
            public void onClick (View v) {
                getActivity ().onBackPressed ();
            }
        });
        pb = (ProgressBar) findViewById (R.id.pb);
        tvDate = (TextView) findViewById (R.id.tv_attendance_date);
        tvActivityTitle = (TextView) findViewById (R.id.tv_attendance_title);
        tvAttendance = (TextView) findViewById (R.id.tv_attendance_num);
        tvTotal = (TextView) findViewById (R.id.tv_attendance_total_num);
        ivActivityIcon = (ImageView) findViewById (R.id.iv_attendance_activity_type);
        mGridView.setVisibility (View.GONE);
    }

    @Override
    protected void setTextLang () {
    }

    @Override
    public void onActivityCreated (Bundle savedInstanceState) {
        super.onActivityCreated (savedInstanceState);
        Bundle b = getArguments ();
        // Without the activity detail nothing can be loaded, so the screen is popped before any
        // view is filled.
        if (b == null || !b.containsKey ("bundle_create_activity_object")) {
            getActivity ().onBackPressed ();
            return;
        }
        // The host must be LordavoGuideMainActivity, or this cast throws.
        loginResult = ((LordavoGuideMainActivity) mParentActivity).getLoginInfo ();
        mActivityDetailObject = (ObjectClass.ActivityDetailObject) b.get ("bundle_create_activity_object");
        setUpView ();
        getAttendanceList ();
    }

    private void setUpView () {
        String date = mActivityDetailObject.getStartDate ();
        tvDate.setText (date);
        tvActivityTitle.setText (mActivityDetailObject.title);
        // Type 0 and out-of-range types leave the icon unchanged; e.g. type 3 with five icons
        // shows activityIcons[3].
        if (mActivityDetailObject.activity_type > 0 && mActivityDetailObject.activity_type < Configure.activityIcons.length) {
            ivActivityIcon.setImageResource (Configure.activityIcons[mActivityDetailObject.activity_type]);
            try {
                // Throws if the background is not a GradientDrawable, or if it is null, and the
                // catch below then builds an oval instead.
                GradientDrawable shape = (GradientDrawable) ivActivityIcon.getBackground ();
                shape.setColor (mActivityDetailObject.getColor ());
            } catch (Exception e) {
                // background is not a GradientDrawable: draw an oval in the activity color instead
                ShapeDrawable ovalDrawable = new ShapeDrawable (new OvalShape ());
                ovalDrawable.getPaint ().setColor (mActivityDetailObject.getColor ());
                ovalDrawable.getPaint ().setStyle (Paint.Style.FILL);
                ivActivityIcon.setBackground (ovalDrawable);
            }
        }
    }

    /**
     * Kept so that a new load can cancel the one still running.
     */
    ConnectionManager.GetAttendanceTask mGetAttendanceTask;

    private void getAttendanceList () {
        // Cancelling the earlier load keeps its late result from overwriting the newer list.
        if (mGetAttendanceTask != null) {
            mGetAttendanceTask.cancel (true);
        }
        mGetAttendanceTask = new ConnectionManager.GetAttendanceTask () {
            @Override
            public void onPreExecute () {
                super.onPreExecute ();
                pb.setVisibility (View.VISIBLE);
            }

            @Override
            public void onPostExecute (ArrayList<ObjectClass.AttendanceObject> list) {
                pb.setVisibility (View.GONE);
                if (list != null && list.size () > 0) {
                    alAttendanceList = list;
                    // Counts present entries; with 3 of 5 present, the labels show 3 and 5 through
                    // the format strings.
                    int attend = 0;
                    for (int i = 0; i < list.size (); i++) {
                        if (list.get (i).isPresent) {
                            attend++;
                        }
                    }
                    tvAttendance.setText (String.format (getResources ().getString (R.string.num_attendance), attend));
                    tvTotal.setText (String.format (getResources ().getString (R.string.total_attendance), list.size ()));
                    mGridView.setVisibility (View.VISIBLE);
                    mGridView.setData (list);
                    mGridView.setListener (mGridImageOnClickListener);
                    mGridView.notifyDataSetChanged ();
                } else {
                    // An empty list replaces a null result, so the click listener's bounds check
                    // rejects every position.
                    alAttendanceList = new ArrayList<ObjectClass.AttendanceObject> ();
                    Toast.makeText (getContext (), getResources ().getString (R.string.no_attend), Toast.LENGTH_LONG).show ();
                    mGridView.setVisibility (View.GONE);
                    mGridView.setListener (null);
                    tvAttendance.setText (String.format (getResources ().getString (R.string.num_attendance), 0));
                    tvTotal.setText (String.format (getResources ().getString (R.string.total_attendance), 0));
                }
            }
        };
        // Needs loginResult and its guide_info to be set, or this line throws.
        mGetAttendanceTask.setParams (loginResult.token, loginResult.guide_info.guide_id, mActivityDetailObject.activity_id);
        mGetAttendanceTask.execute ();
    }

    AttendanceGridView.GridImageOnClickListener mGridImageOnClickListener = new AttendanceGridView.GridImageOnClickListener () {
        @Override
        public void onClick (int position) {
            // Positions outside the current list are ignored.
            if (position >= 0 && position < alAttendanceList.size ()) {
                takeAttendance (alAttendanceList.get (position).user_id, position);
            }
        }
    };
    ConnectionManager.TakeAttendanceTask mTakeAttendanceTask;

    /**
     * Unlike the load task, an earlier take-attendance task is not cancelled, so several may be
     * running at once.
     */
    private void takeAttendance (String userid, final int pos) {
        mTakeAttendanceTask = new ConnectionManager.TakeAttendanceTask () {
            @Override
            public void onPreExecute () {
                super.onPreExecute ();
                pb.setVisibility (View.VISIBLE);
            }

            @Override
            public void onPostExecute (String str) {
                pb.setVisibility (View.GONE);
                // Only the reply "1" counts as success; any other reply leaves the list and the
                // grid unchanged.
                if (str.equals ("1")) {
                    // pos is applied to alAttendanceList as it stands when the reply arrives.
                    alAttendanceList.get (pos).isPresent = true;
                    mGridView.setData (alAttendanceList);
                    mGridView.notifyDataSetChanged ();
                }
            }
        };
        mTakeAttendanceTask.setParams (loginResult.token, loginResult.guide_info.guide_id, mActivityDetailObject.activity_id, userid);
        mTakeAttendanceTask.execute ();
    }
}
