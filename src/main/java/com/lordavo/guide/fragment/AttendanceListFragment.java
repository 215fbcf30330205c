/*
 * Shows one activity's participant list and acts on it through asynchronous ConnectionManager
 * tasks, in one of two modes fixed when the view is created. In attendance mode the guide marks
 * participants present, takes attendance by QR code and starts the event, which records departure.
 * In edit mode the guide removes or restores participants, sends them an SMS and exports the list.
 * Every task that changes attendance or membership either patches alAttendanceList in place or
 * reloads it through getAttendanceList, whose callback re-sorts the list, recounts attendance and
 * decides whether the bottom button is enabled.
 */
package com.lordavo.guide.fragment;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Paint;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.OvalShape;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.baidu.mobstat.StatService;
import com.lordavo.guide.Configure;
import com.lordavo.guide.ObjectClass;
import com.lordavo.guide.R;
import com.lordavo.guide.Utility;
import com.lordavo.guide.adapter.AttendanceListAdapter;
import com.lordavo.guide.api.ConnectionManager;
import com.lordavo.guide.base.BaseFragment;
import com.lordavo.guide.dialog.TextInputDialog;
import com.lordavo.guide.main.LordavoGuideMainActivity;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;

public class AttendanceListFragment extends BaseFragment implements View.OnClickListener{
    /**
     * Maximum length handed to TextInputDialog when composing the SMS for participants.
     */
    final private int SMS_TEXT_LIMIT = 30;
    /**
     * Request code for the QR scanner activity; onActivityResult acts only on results carrying
     * this code.
     */
    private static final int QRCODE_SCANNER = 123;

    /**
     * Activity being shown, read from the fragment arguments; its activity_id goes with every
     * server request and its is_departure flag is set locally once departure succeeds.
     */
    ObjectClass.ActivityDetailObject mActivityDetailObject;
    /**
     * True for the participant-editing mode, false for attendance mode; forced to false once the
     * activity has departed.
     */
    boolean canEditParticipants;
    /**
     * True from onResume until onDestroyView; asynchronous callbacks check it so they do not touch
     * views after the view hierarchy is gone.
     */
    boolean isAttendanceListFragment;

    TextView tvSubTitle;
    ImageView ivBack;
    ProgressBar pb;
    TextView tvDate;
    TextView tvActivityTitle;
    TextView tvAttendance;
    TextView tvTotal;
    ImageView ivActivityIcon;
    ListView lvAttendance;
    TextView tvActivityTypeOther;
    ImageView ivTakeIcon;
    Button btnStart;
    ImageView ivHeaderRight;

    /**
     * Stays null until the first getAttendanceList response, which sets it in both the success and
     * the failure branch; the click handlers index into it by the position stored in each row's
     * tag.
     */
    ArrayList<ObjectClass.AttendanceObject> alAttendanceList;
    AttendanceListAdapter mAttendanceListAdapter;
    ObjectClass.LoginResultObject loginResult;

    /**
     * Each task field keeps the latest request of its kind so some methods can cancel the one
     * still running before starting another.
     */
    ConnectionManager.GetAttendanceTask mGetAttendanceTask;
    ConnectionManager.TakeAttendanceTask mTakeAttendanceTask;
    ConnectionManager.TakeAttendanceQRCodeTask mTakeAttendanceQRCodeTask;
    ConnectionManager.RemoveActivityUserTask mRemoveActivityUserTask;

    ConnectionManager.SetActivityDepartureTask mSetActivityDepartureTask;
    ConnectionManager.SendSMSToParticipantsTask mSendSMSToParticipantsTask;

    ConnectionManager.RestoreUsersTask mRestoreUsersTask;

    ConnectionManager.ExportAttendanceListTask mExportAttendanceListTask;

    /**
     * Plain message dialog shown only while the SMS request runs.
     */
    AlertDialog loadingDialog;

    /**
     * SMS text entry dialog; kept so it can be closed once the user confirms the send result.
     */
    TextInputDialog mTextInputDialog;

    /**
     * A null bundle leaves the fragment without arguments, so onActivityCreated leaves the screen
     * straight away.
     */
    public static BaseFragment newInstance (Bundle aBundle) {
        BaseFragment fragment = new AttendanceListFragment();
        if (aBundle != null) fragment.setArguments(aBundle);
        return fragment;
    }

    @Override
    protected int setLayoutId() {
        return R.layout.fragment_attendance;
    }

    @Override
    protected void connectViews() {
        tvSubTitle = (TextView) findViewById(R.id.tv_lordavo_guide_main_subheader);
        ivBack = (ImageView) findViewById(R.id.iv_header_left);
        pb = (ProgressBar) findViewById(R.id.pb);
        tvDate = (TextView) findViewById(R.id.tv_attendance_date);
        tvActivityTitle = (TextView) findViewById(R.id.tv_attendance_title);
        tvAttendance = (TextView) findViewById(R.id.tv_attendance_num);
        tvTotal = (TextView) findViewById(R.id.tv_attendance_total_num);
        ivActivityIcon = (ImageView) findViewById(R.id.iv_attendance_activity_type);
        lvAttendance = (ListView) findViewById(R.id.lv_attendance);
        tvActivityTypeOther = (TextView) findViewById(R.id.tv_attendance_activity_type_other);
        ivTakeIcon = (ImageView) findViewById(R.id.iv_take_attendance_icon);
        btnStart = (Button) findViewById(R.id.btn_attendance_event_start);
        ivHeaderRight = (ImageView) findViewById(R.id.iv_header_right);
        // Initial icon only; initView replaces it with the scanner icon, or the export icon again
        // in edit mode.
        ivHeaderRight.setImageResource(R.drawable.icon_export);
        ivHeaderRight.setOnClickListener(this);
        btnStart.setOnClickListener(this);
        ivBack.setOnClickListener(this);
    }

    @Override
    protected void setTextLang() {

    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The activity object under bundle_create_activity_object is required; without it the
        // fragment goes back instead of showing an empty screen.
        Bundle bundle = getArguments();
        if (bundle != null && bundle.containsKey("bundle_create_activity_object")) {
            loginResult = ((LordavoGuideMainActivity)mParentActivity).getLoginInfo();
            mActivityDetailObject = (ObjectClass.ActivityDetailObject) bundle.get("bundle_create_activity_object");
            canEditParticipants = bundle.getBoolean("bundle_edit_activity_praticipants", false);

            // A departed activity can no longer be edited, so it always opens in attendance mode.
            if (mActivityDetailObject.is_departure) canEditParticipants = false;

            if (!canEditParticipants) {
                tvSubTitle.setText(getResources().getString(R.string.attendance));
            } else {
                tvSubTitle.setText(getResources().getString(R.string.my_activities));
            }
            // initView runs before the list has loaded, so in attendance mode the button starts
            // disabled; the getAttendanceList callback then sets its final state.
            initView();
            getAttendanceList();
        } else {
            getActivity().onBackPressed();
        }
    }

    private void initView () {
        // start_date.month is zero-based, as autoStartEvent passes it straight to Calendar.set, so
        // one is added for display; month 0, day 5 is shown with 1 and 5.
        tvDate.setText(String.format(getResources().getString(R.string.calendar_event_date_format), mActivityDetailObject.start_date.month + 1, mActivityDetailObject.start_date.day));
        tvActivityTitle.setText(mActivityDetailObject.title);
        tvActivityTypeOther.setVisibility(View.INVISIBLE);

        // A valid activity_type indexes Configure.activityIcons; otherwise a non-empty
        // other_activity_type is shown as text over the coloured circle, and failing both the
        // default icon is shown with no background.
        if (mActivityDetailObject.activity_type >= 0 && mActivityDetailObject.activity_type < Configure.activityIcons.length) {
            ivActivityIcon.setImageResource(Configure.activityIcons[mActivityDetailObject.activity_type]);
            try {
                // The layout background is expected to be a GradientDrawable so its colour can be
                // changed in place; if the cast fails, a filled oval in the activity colour
                // replaces it.
                GradientDrawable gdd = (GradientDrawable) ivActivityIcon.getBackground();
                gdd.setColor(mActivityDetailObject.getColor());
            } catch(Exception e) {
                ShapeDrawable sd = new ShapeDrawable(new OvalShape());
                sd.getPaint().setColor(mActivityDetailObject.getColor());
                sd.getPaint().setStyle(Paint.Style.FILL);
                ivActivityIcon.setBackground(sd);
            }
        } else if (mActivityDetailObject.other_activity_type != null && !mActivityDetailObject.other_activity_type.isEmpty()) {
            // The icon image is cleared so only the custom type text shows over the coloured
            // background.
            ivActivityIcon.setImageResource(0);
            tvActivityTypeOther.setVisibility(View.VISIBLE);
            tvActivityTypeOther.setText(mActivityDetailObject.other_activity_type);
            try {
                GradientDrawable gdd = (GradientDrawable) ivActivityIcon.getBackground();
                gdd.setColor(mActivityDetailObject.getColor());
            } catch(Exception e) {
                ShapeDrawable sd = new ShapeDrawable(new OvalShape());
                sd.getPaint().setColor(mActivityDetailObject.getColor());
                sd.getPaint().setStyle(Paint.Style.FILL);
                ivActivityIcon.setBackground(sd);
            }
        } else {
            ivActivityIcon.setImageResource(R.drawable.icn_other_green); // No contents, using default
            ivActivityIcon.setBackgroundResource(0);
        }

        // Attendance mode shows the scanner in the header; edit mode switches it back to export
        // just below.
        ivHeaderRight.setImageResource(R.drawable.icon_scanner);

        // In edit mode the button sends an SMS and is enabled here; getAttendanceList disables it
        // again when no participant remains.
        if (canEditParticipants) {
            btnStart.setText(getResources().getString(R.string.attendance_send_sms));
            btnStart.setOnClickListener(this);
            btnStart.setBackgroundResource(R.drawable.btn_pw_update);

            ivHeaderRight.setImageResource(R.drawable.icon_export);
        } else {
            if (mActivityDetailObject.is_departure) {
                btnStart.setOnClickListener(null);
                btnStart.setBackgroundResource(R.drawable.disable_btn);
                btnStart.setText(getResources().getString(R.string.attendance_already_depart)); // Already depart
            } else {

                // The button is enabled only when at least one participant is both present and not
                // removed, since starting the event needs someone present.
                if (alAttendanceList == null || alAttendanceList.size() == 0) {
                    btnStart.setOnClickListener(null);
                    btnStart.setBackgroundResource(R.drawable.disable_btn);
                } else {
                    btnStart.setOnClickListener(null);
                    btnStart.setBackgroundResource(R.drawable.disable_btn);
                    for (int i=0;i<alAttendanceList.size();i++) {
                        if (!alAttendanceList.get(i).is_removed && alAttendanceList.get(i).isPresent) {
                            btnStart.setOnClickListener(this);
                            btnStart.setBackgroundResource(R.drawable.btn_pw_update);
                            break;
                        }
                    }
                }

                ivHeaderRight.setImageResource(R.drawable.icon_scanner);
                btnStart.setText(getResources().getString(R.string.attendance_start_event));
            }
        }
    }

    private void setUpAttendanceList () {
        // The adapter is built once with the row listener and the mode; later calls only hand it
        // the newly loaded list.
        if (mAttendanceListAdapter == null) {
            mAttendanceListAdapter = new AttendanceListAdapter(getContext(), R.layout.layout_attendance_list_item, takeOrDeleteAttendanceListener, canEditParticipants);
        }

        // Setting the adapter again and notifying makes the ListView redraw from the replaced list
        // object.
        mAttendanceListAdapter.setValueList(alAttendanceList);
        lvAttendance.setAdapter(mAttendanceListAdapter);
        mAttendanceListAdapter.notifyDataSetChanged();
    }

    private void getAttendanceList () {
        // Cancelling the previous request keeps an older response from overwriting a newer list.
        if (mGetAttendanceTask != null) mGetAttendanceTask.cancel(true);
        mGetAttendanceTask = new ConnectionManager.GetAttendanceTask(){
            @Override
            public void onPreExecute() {
                super.onPreExecute();
            }

            @Override
            public void onPostExecute(ArrayList<ObjectClass.AttendanceObject> result) {
                super.onPostExecute(result);

                // A response that arrives after onDestroyView is dropped, since the views it would
                // update are gone.
                if (!isAttendanceListFragment) return;

                int attend_not_deleted = 0;

                // Any non-null result, even an empty one, takes this branch; only a null result
                // counts as failure.
                if (result != null && result.size() >= 0) {
                    alAttendanceList = result;
                    // Sorting puts active participants first, newest join first, and removed ones
                    // last, so row positions change after every reload.
                    Collections.sort(alAttendanceList, new SortAttendanceListComparator());
                    // attendanceCount and attend_not_deleted count only entries that are not
                    // removed: the present ones, and all of them.
                    attendanceCount = 0;
                    for (int i=0;i<result.size();i++) {
                        if (result.get(i).isPresent && !result.get(i).is_removed) attendanceCount ++;
                        if (!result.get(i).is_removed) attend_not_deleted ++;
                    }

                    // Example: three entries, one removed but present, one present, one absent,
                    // give attendanceCount 1 and attend_not_deleted 2, so attendance mode shows 1
                    // attending of 2, while edit mode shows 2 joined against the quota or the
                    // unlimited text.
                    if (!canEditParticipants) {
                        ivTakeIcon.setVisibility(View.VISIBLE);
                        tvAttendance.setText(String.format(getResources().getString(R.string.num_attendance), attendanceCount));
                        tvTotal.setText(String.format(getResources().getString(R.string.total_attendance), attend_not_deleted));
                        lvAttendance.setVisibility(View.VISIBLE);
                        setUpAttendanceList();
                    } else {
                        ivTakeIcon.setVisibility(View.GONE);
                        if (mActivityDetailObject.unlimited_ppl) {
                            tvTotal.setText(getResources().getString(R.string.participation_unlimited));
                        } else {
                            tvTotal.setText(String.format(getResources().getString(R.string.activity_quota), mActivityDetailObject.participants_max));
                        }
                        tvAttendance.setText(String.format(getResources().getString(R.string.participants_joined), attend_not_deleted));
                        setUpAttendanceList();
                    }
                } else {
                    // On failure the list becomes empty rather than null, which also ends the
                    // polling in waitForGetAttendanceList.
                    alAttendanceList = new ArrayList<>();
                    lvAttendance.setVisibility(View.INVISIBLE);
                    tvAttendance.setText("");
                    tvTotal.setText("");
                    ivTakeIcon.setVisibility(View.GONE);
                }

                // The button is disabled when there is nobody left or the activity has departed;
                // otherwise edit mode needs someone not removed and attendance mode needs someone
                // present.
                if (alAttendanceList.size() == 0 || attend_not_deleted <= 0 || mActivityDetailObject.is_departure) {
                    btnStart.setBackgroundResource(R.drawable.disable_btn);
                    btnStart.setOnClickListener(null);
                } else {
                    if (canEditParticipants) {
                        if (attend_not_deleted <= 0) {
                            btnStart.setBackgroundResource(R.drawable.disable_btn);
                            btnStart.setOnClickListener(null);
                        } else {
                            btnStart.setBackgroundResource(R.drawable.btn_pw_update);
                            btnStart.setOnClickListener(AttendanceListFragment.this);
                        }
                    } else {
                        // Uses the attendanceCount just recomputed above, so a participant marked
                        // present afterwards in takeAttendance does not re-enable the button until
                        // the next reload.
                        if (attendanceCount <= 0) {
                            btnStart.setBackgroundResource(R.drawable.disable_btn);
                            btnStart.setOnClickListener(null);
                        }
                        else {
                            btnStart.setBackgroundResource(R.drawable.btn_pw_update);
                            btnStart.setOnClickListener(AttendanceListFragment.this);
                        }
                    }
                }
            }
        };

        // The task manages the shared progress bar itself, unlike the other tasks, which toggle pb
        // in their own callbacks.
        mGetAttendanceTask.setProgressBar(pb);
        // loginResult comes from the main activity in onActivityCreated, so this call needs that
        // step to have run first.
        mGetAttendanceTask.setParams(loginResult.token, loginResult.guide_info.guide_id,
                                    mActivityDetailObject.activity_id);
        mGetAttendanceTask.execute();
    }

    private void takeAttendance (final String userid, final int pos, final boolean isAttend) {
        // Toggles one participant between present and absent; isAttend is the state requested, and
        // the task's getAttend returns it in the callback.
        mTakeAttendanceTask = new ConnectionManager.TakeAttendanceTask(){
            @Override
            public void onPreExecute() {
                super.onPreExecute();
                pb.setVisibility(View.VISIBLE);
            }

            @Override
            public void onPostExecute(String result) {
                pb.setVisibility(View.GONE);
                // Only the reply 1 counts as success; any other reply leaves the list and the
                // count unchanged and shows nothing.
                if (result != null && result.equals("1")) {
                    // The row is found by user id, since the list may have been reloaded and
                    // reordered since the request started at position getID().
                    for (ObjectClass.AttendanceObject o : alAttendanceList)
                        if (o.user_id.equals(userid)) o.isPresent = getAttend();

                    if (mAttendanceListAdapter != null)
                        mAttendanceListAdapter.notifyDataSetChanged();
                    else setUpAttendanceList();

                    // attendanceCount is adjusted by one instead of recounted: with 2 present,
                    // marking a third gives 3, and unmarking one then gives 2.
                    if (getAttend()) attendanceCount ++;
                    else attendanceCount --;

                    tvAttendance.setText(String.format(getResources().getString(R.string.num_attendance), attendanceCount));
                }
            }
        };
        // The row position is stored on the task, but the callback matches by user_id so a
        // reordered list still updates the right entry.
        mTakeAttendanceTask.setID(pos);
        mTakeAttendanceTask.setAttend(isAttend);
        mTakeAttendanceTask.setParams(loginResult.token, loginResult.guide_info.guide_id, mActivityDetailObject.activity_id,
                    userid);
        // Unmarking uses a separate removal endpoint; marking keeps the task's default URL.
        if (!isAttend) mTakeAttendanceTask.setURL(Configure.API_REMOVE_ATTENDANCE);
        mTakeAttendanceTask.execute();
    }

    private void takeAttendanceQRCODE (String qrcode) {
        // Scanned attendance is refused with an alert once the activity has departed, before any
        // request is sent.
        if (mActivityDetailObject != null && mActivityDetailObject.is_departure) {
            Utility.showAlert(getContext(), -1, R.string.attendance_failed_depart_already_msg, R.string.confirm, -1, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            }, null, true);
            return;
        }
        mTakeAttendanceQRCodeTask = new ConnectionManager.TakeAttendanceQRCodeTask(){
            @Override
            public void onPreExecute() {
                super.onPreExecute();
                pb.setVisibility(View.VISIBLE);
            }

            @Override
            public void onPostExecute(String result) {
                pb.setVisibility(View.GONE);
                // The server reply alone decides whether the scan succeeded, so the list is
                // reloaded to learn which participant was marked.
                if (result != null && result.equals("1")) {
                    Utility.showAlert(getContext(), null, getResources().getString(R.string.take_attendance_success_msg), getResources().getString(R.string.confirm), null, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    }, null, false);

                    getAttendanceList();
                } else Utility.showAlert(getContext(), null, result+"", getResources().getString(R.string.confirm), null, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                }, null, false);
            }
        };
        // No user id is sent; the scanned code stands for the participant.
        mTakeAttendanceQRCodeTask.setParams(loginResult.token, loginResult.guide_info.guide_id, mActivityDetailObject.activity_id,
                null, qrcode);
        mTakeAttendanceQRCodeTask.execute();
    }

    private void removeUser(String userid) {
        // Removes a participant on the server; on the reply 1 the list is reloaded, and the entry
        // reappears as removed at the bottom if the server still returns it.
        mRemoveActivityUserTask = new ConnectionManager.RemoveActivityUserTask() {
            @Override
            public void onPreExecute() {
                super.onPreExecute();
                pb.setVisibility(View.VISIBLE);
            }

            @Override
            public void onPostExecute(String result) {
                pb.setVisibility(View.GONE);
                if (result != null && result.equals("1")) {
                    getAttendanceList();
                }
            }
        };
        mRemoveActivityUserTask.setParams(loginResult.token, loginResult.guide_info.guide_id, mActivityDetailObject.activity_id,
                    userid);
        mRemoveActivityUserTask.execute();
    }

    private void showTextInputDialog(final String title, final int maxLength) {
        // Cancelling the old dialog before building a new one keeps only one SMS dialog open.
        if (mTextInputDialog != null) {
            mTextInputDialog.cancel();
        }

        mTextInputDialog = new TextInputDialog(maxLength, getContext());
        mTextInputDialog.setTitle(title);
        // The dialog is put in SMS mode and its send button calls sendSMSListener.
        mTextInputDialog.setSendSMS(true);

        mTextInputDialog.setSendSMSListener(sendSMSListener);
        mTextInputDialog.show();
    }

    /**
     * Runs when the dialog's send button is pressed; the message text is read from the clicked
     * view's tag and cast to String.
     */
    View.OnClickListener sendSMSListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            StatService.onEvent(getContext(), "2016", getResources().getString(R.string.code2016));
            // An empty or null message is dropped inside sendSMS, so the statistics event is
            // counted even when nothing is sent.
            sendSMS((String) v.getTag());
        }
    };

    @Override
    public void onClick(View v) {
        // Handles the back arrow, the bottom button and the header button; row clicks go to
        // takeOrDeleteAttendanceListener instead.
        switch (v.getId()) {
            case R.id.iv_header_left:
                getActivity().onBackPressed();
                break;
            case R.id.btn_attendance_event_start:
                // The same guard as the enabling rules in getAttendanceList, repeated because the
                // listener may still be attached when the list is empty or the activity has
                // departed.
                if (alAttendanceList == null || alAttendanceList.size() == 0 || mActivityDetailObject.is_departure) return;
                if (canEditParticipants) {
                    StatService.onEvent(getContext(), "2015", getResources().getString(R.string.code2015));
                    showTextInputDialog(getResources().getString(R.string.attendance_send_sms_title), SMS_TEXT_LIMIT);
                } else {
                    StatService.onEvent(getContext(), "4001", getResources().getString(R.string.code4001));
                    setDeparture(true);
                }
                break;
            case R.id.iv_header_right:
                // The header button exports in edit mode and opens the QR scanner in attendance
                // mode.
                if (canEditParticipants) exportAttendanceList();
                else if (mActivityDetailObject.is_departure) {
                    // After departure the scanner is opened with the
                    // show_preview_in_qrcode_activity flag; any scan then returned is refused by
                    // takeAttendanceQRCODE.
                    Bundle bundle = new Bundle();
                    bundle.putBoolean("show_preview_in_qrcode_activity", true);
                    ((LordavoGuideMainActivity)mParentActivity).startQRCodeScannerActivityForResult(QRCODE_SCANNER, bundle);
                } else ((LordavoGuideMainActivity)mParentActivity).startQRCodeScannerActivityForResult(QRCODE_SCANNER, null);
                break;
        }
    }

    private void setDeparture (final boolean showAlert) {
        // Records departure on the server; only the reply 1 marks the activity departed locally
        // and locks the button, and showAlert chooses whether the user is told.
        if (mSetActivityDepartureTask != null) mSetActivityDepartureTask.cancel(true);
        mSetActivityDepartureTask = new ConnectionManager.SetActivityDepartureTask() {
            @Override
            public void onPreExecute() {
                pb.setVisibility(View.VISIBLE);
            }

            @Override
            public void onPostExecute(String result) {
                pb.setVisibility(View.GONE);
                if (result != null && result.equals("1")) {
                    // Setting is_departure locally makes every row click and the bottom button
                    // ignore further input without reloading.
                    mActivityDetailObject.is_departure = true;
                    btnStart.setOnClickListener(null);
                    btnStart.setBackgroundResource(R.drawable.disable_btn);
                    btnStart.setText(getResources().getString(R.string.attendance_already_depart)); // Already depart

                    // The bottom button passes true, while autoStartEvent passes false so an
                    // automatic departure happens silently.
                    if (showAlert) Utility.showAlert(getContext(), -1, R.string.depart_msg, R.string.confirm, -1, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    }, null, true);


                }
            }
        };
        mSetActivityDepartureTask.setParams(loginResult.token, loginResult.guide_info.guide_id,
                mActivityDetailObject.activity_id);
        mSetActivityDepartureTask.execute();
    }

    private void sendSMS (String content) {
        // Empty or null text returns before any request or loading dialog is shown.
        if (content == null || content.isEmpty()) return;
        // A send still running is cancelled so only the latest message gets a result dialog.
        if (mSendSMSToParticipantsTask != null) mSendSMSToParticipantsTask.cancel(true);
        mSendSMSToParticipantsTask = new ConnectionManager.SendSMSToParticipantsTask() {
            @Override
            public void onPreExecute() {
                super.onPreExecute();
                showLoading();
            }

            @Override
            public void onPostExecute(String result) {
                // The loading dialog is closed before the result is shown, whatever the reply.
                hideLoading();

                // Reply 1 shows the success text, null shows a fixed failure text, and any other
                // reply is shown as the server's own message.
                String msg = "";
                if (result != null && result.equals("1")) {
                    msg = getResources().getString(R.string.send_sms_to_participants_success);
                } else if (result == null) {
                    msg = "send sms failed!";
                } else {
                    msg = result;
                }

               // Confirming this alert also closes the SMS input dialog, so it stays open behind
               // the result until the user acknowledges it.
               showAlert (msg,
                        getContext().getResources().getString(R.string.confirm), null, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                                if (mTextInputDialog != null) mTextInputDialog.dismiss();
                            }
                        }, null);

            }
        };
        mSendSMSToParticipantsTask.setParams(loginResult.token, loginResult.guide_info.guide_id, mActivityDetailObject.activity_id,
                content);
        mSendSMSToParticipantsTask.execute();
    }

    private void showLoading () {
        // Any earlier loading dialog is cancelled first so a repeated send never leaves one
        // stranded on screen.
        if (loadingDialog != null) {
            loadingDialog.cancel();
            loadingDialog = null;
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
        builder.setTitle(null);
        builder.setMessage(getResources().getString(R.string.sms_sending));
        loadingDialog = builder.create();
        loadingDialog.show();
    }

    private void hideLoading () {
        // Only cancels; the reference is kept and is cancelled again harmlessly by the next
        // showLoading.
        if (loadingDialog != null) loadingDialog.cancel();
    }

    private void exportAttendanceList () {
        // Cancelling the earlier export keeps two replies from showing two alerts.
        if (mExportAttendanceListTask != null) mExportAttendanceListTask.cancel(true);
        mExportAttendanceListTask = new ConnectionManager.ExportAttendanceListTask() {
            @Override
            public void onPostExecute(String result) {
                super.onPostExecute(result);
                // Both 1 and 0 are treated as success; any other reply, including null, is shown
                // as text.
                if (result != null && (result.equals("1") || result.equals("0"))) {
                    Utility.showAlert(getContext(), -1,
                            R.string.export_attendance_list_success_msg,
                            R.string.confirm, -1, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                }
                            }, null, false);
                } else {
                    Utility.showAlert(getContext(), null, result + "", getResources().getString(R.string.confirm), null, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    }, null, false);
                }
            }
        };
        mExportAttendanceListTask.setParams(loginResult.token, loginResult.guide_info.guide_id, mActivityDetailObject.activity_id);
        // The task shows and hides the shared progress bar itself.
        mExportAttendanceListTask.setProgressBar(pb);
        mExportAttendanceListTask.execute();
    }

    /**
     * Handles clicks inside list rows; each clickable view carries its row position as an Integer
     * tag, which indexes alAttendanceList as it was last sorted.
     */
    View.OnClickListener takeOrDeleteAttendanceListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // After departure no row action is allowed in either mode.
            if (mActivityDetailObject.is_departure) return; // already depart

            // The tag is read before the dialogs open, so pos refers to the row as the list was
            // when the user clicked.
            int pos = (int) v.getTag();
            if (v.getId() == R.id.iv_attendance_tick) { // Take attendance, or delete the participant when editing
                if (canEditParticipants) {
                    showAlert(getResources().getString(R.string.attendance_delete_participant_msg),
                            getResources().getString(R.string.dialog_pos_yes), getResources().getString(R.string.dialog_neg_no), new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    removeUser(alAttendanceList.get(pos).user_id);
                                }
                            }, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                }
                            });
                } else {
                    // The requested state is the opposite of the current one, so a present
                    // participant is unmarked and an absent one is marked.
                    takeAttendance(alAttendanceList.get(pos).user_id, pos, alAttendanceList.get(pos).isPresent?false:true);
                }
            } else if (v.getId() == R.id.tv_attendance_del_recovery_or_paid) {
                // In edit mode this view restores a removed participant after confirmation; in
                // attendance mode it opens the QR scanner for a participant who is not removed.
                if (canEditParticipants && alAttendanceList.get(pos).is_removed) { // Recovery the participant
                    Utility.showAlert(getContext(), -1, R.string.attendance_recovery_participant_msg, R.string.dialog_pos_yes, R.string.dialog_neg_no, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Restoring reads the user id at pos when the user confirms, so the
                            // list must not have been reloaded in between.
                            resotreUser(pos);
                            dialog.dismiss();
                        }
                    }, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    }, true);
                } else if (!canEditParticipants && !alAttendanceList.get(pos).is_removed && !mActivityDetailObject.is_departure) { // QRcode scanner
                    ((LordavoGuideMainActivity)mParentActivity).startQRCodeScannerActivityForResult(QRCODE_SCANNER, null);
                }
            }
        }
    };

    /**
     * Restores a removed participant; the reply 1 reloads the list so the entry moves back among
     * the active ones, and any other reply is shown to the user.
     */
    private void resotreUser(final int pos) {
        if (mRestoreUsersTask != null) {
            mRestoreUsersTask.cancel(true);
        }

        mRestoreUsersTask = new ConnectionManager.RestoreUsersTask() {
            @Override
            public void onPostExecute(String result) {
                if (result != null && result.equals("1")) {
                    getAttendanceList();
                } else {
                    Utility.showAlert(getContext(), null, result, getResources().getString(R.string.confirm), null, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    }, null, true);
                }
            }
        };
        // The user id is taken from alAttendanceList at call time; a pos beyond the current list
        // would throw here.
        mRestoreUsersTask.setParams(loginResult.token, loginResult.guide_info.guide_id, mActivityDetailObject.activity_id,
                alAttendanceList.get(pos).user_id);
        mRestoreUsersTask.execute();
    }

    /**
     * Only a RESULT_OK result for QRCODE_SCANNER is handled; cancelled scans and other request
     * codes are ignored.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) { // Result of QRCode scanner
        Utility.Log("AttendanceListFragment", "onActivityResult requestCode=" + requestCode + " resultCode=" + resultCode);

        if (resultCode == Activity.RESULT_OK) {
            switch (requestCode) {
                case QRCODE_SCANNER:
                    // The scanned text comes under bundle_qrcode_result; a null or empty value
                    // sends no request.
                    String result = data.getStringExtra("bundle_qrcode_result");
                    if (result != null && !result.isEmpty()) takeAttendanceQRCODE(result);
                    break;
            }
        }
    }

    /**
     * Marks the event departed when the start time is more than two hours past and someone is
     * present; it reads alAttendanceList without a null check, so it expects the list to have
     * loaded, which waitForGetAttendanceList ensures.
     */
    private void autoStartEvent () {
        if (mActivityDetailObject.is_departure) return;
        Calendar cal = Calendar.getInstance();
        long current = cal.getTimeInMillis();
        int hour = 0, min = 0;
        // start_time is parsed as H:MM or HH:MM by length: 14:05 gives hour 14 and minute 5, and
        // 9:30 gives hour 9 and minute 30; a parse failure keeps whatever was already parsed, with
        // 0 for the rest.
        if (mActivityDetailObject.start_time != null) {
            try {
                if (mActivityDetailObject.start_time.length() == 5) {
                    // Double digit hour
                    hour = Integer.parseInt(mActivityDetailObject.start_time.substring(0, 2));
                    min = Integer.parseInt(mActivityDetailObject.start_time.substring(3, 5));
                } else {
                    // Single digit hour
                    hour = Integer.parseInt(mActivityDetailObject.start_time.substring(0, 1));
                    min = Integer.parseInt(mActivityDetailObject.start_time.substring(2, 4));
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        // The date fields go straight into Calendar.set, so month is zero-based here; seconds are
        // set to 0, while the milliseconds keep the current time's value.
        cal.set(mActivityDetailObject.start_date.year, mActivityDetailObject.start_date.month, mActivityDetailObject.start_date.day, hour, min, 0);
        // Example: a start at 09:30 and now 11:31 differ by 7,260,000 ms, which passes the
        // two-hour limit of 7,200,000 ms.
        long start = cal.getTimeInMillis();
        // More than two hours past the start time
        if (current - start > 7200000L) {
            // Departure needs at least one present participant who is not removed; otherwise the
            // button is only disabled with its start text.
            if (alAttendanceList.size() != 0) {
                boolean has_attendance = false;
                for (int i = 0; i < alAttendanceList.size(); i++) {
                    if (!alAttendanceList.get(i).is_removed && alAttendanceList.get(i).isPresent) {
                        has_attendance = true;
                        break;
                    }
                }

                // The button is locked locally before the request so it cannot be pressed while
                // setDeparture runs.
                if (has_attendance) {
                    btnStart.setOnClickListener(null);
                    btnStart.setBackgroundResource(R.drawable.disable_btn);
                    btnStart.setText(getResources().getString(R.string.attendance_already_depart)); // Already depart

                    setDeparture(false);
                } else {
                    btnStart.setOnClickListener(null);
                    btnStart.setBackgroundResource(R.drawable.disable_btn);
                    btnStart.setText(getResources().getString(R.string.attendance_start_event));
                }
            } else {
                // No participants
                btnStart.setOnClickListener(null);
                btnStart.setBackgroundResource(R.drawable.disable_btn);
                btnStart.setText(getResources().getString(R.string.attendance_start_event));
            }

        }
    }

    /**
     * Polls every 200 ms on the main thread until the first list response sets alAttendanceList,
     * then calls autoStartEvent once.
     */
    private void waitForGetAttendanceList () {
        (new Handler()).postDelayed(new Runnable() {
            @Override
            public void run() {
                Utility.Log("AttendanceListFragment", "Waiting for list...");
                // Polling stops for good once the view is destroyed, so the handler stops
                // reposting.
                if (!isAttendanceListFragment) return;

                // Both branches of the getAttendanceList callback set the list, so polling ends
                // after the first response of either kind.
                if (alAttendanceList != null) {
                    autoStartEvent();
                }
                else waitForGetAttendanceList();
            }
        }, 200L);
    }

    /**
     * The flag is set here, after onActivityCreated has already started the first list request;
     * that request's callback is ignored if it arrives before the fragment resumes.
     */
    @Override
    public void onResume() {
        super.onResume();
        isAttendanceListFragment = true;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        isAttendanceListFragment = false;
    }

    /**
     * Number of participants both present and not removed; recounted on each list load and
     * adjusted by one in takeAttendance.
     */
    int attendanceCount = 0;

    /**
     * Orders active participants before removed ones and, within each group, newer join_date first
     * by comparing o2 to o1.
     */
    public class SortAttendanceListComparator implements Comparator<ObjectClass.AttendanceObject> {
        @Override
        public int compare(ObjectClass.AttendanceObject o1, ObjectClass.AttendanceObject o2) {
            // When both entries have the same removed state they are compared by join_date only;
            // otherwise Boolean.compare(false, true) is negative, so the active one sorts first.
            if ((!o1.is_removed && !o2.is_removed) || (o1.is_removed && o2.is_removed)) {
                return o2.join_date.compareTo(o1.join_date);
            }
            else return Boolean.compare(o1.is_removed, o2.is_removed);
        }
    }
}
