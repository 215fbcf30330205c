/*
 * Lists the guide's past activities, starting with an unfiltered request and fetching again
 * whenever the search dialog hands back criteria through SearchDialogCallback. The history fetch
 * and the attendance export both send the token and guide id from the login info read in
 * onActivityCreated, so neither can run before that. Results land in alActivityHistory, which
 * setupListView turns into the list, a total count, or an empty-result alert. Each row's export
 * and republish buttons carry a position tag that the shared listener uses to pick the entry.
 * Republish clears the entry's ids and state and opens the create-activity screen with it.
 */
package com.lordavo.guide.fragment;

import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.lordavo.guide.ObjectClass;
import com.lordavo.guide.R;
import com.lordavo.guide.Utility;
import com.lordavo.guide.adapter.ActivityHistoryListAdapter;
import com.lordavo.guide.api.ConnectionManager;
import com.lordavo.guide.base.BaseFragment;
import com.lordavo.guide.dialog.ActivityHistorySearchDialog;
import com.lordavo.guide.main.LordavoGuideMainActivity;

import java.util.ArrayList;

public class ActivityHistoryFragment extends BaseFragment implements View.OnClickListener{
	ImageView ivBack,ivSearch;
	ListView lvHistory;
	TextView tvSubtitle,tvTotal;
	ActivityHistoryListAdapter mActivityHistoryListAdapter;
	/**
	 * Read from the main activity in onActivityCreated; its token and guide_info.guide_id are sent
	 * with every request here.
	 */
	ObjectClass.LoginResultObject loginResult;
	ProgressBar pb;
	ActivityHistorySearchDialog mActivityHistorySearchDialog;
	ConnectionManager.GetActivityHistoryTask mGetActivityHistoryTask;
	ConnectionManager.ExportAttendanceListTask mExportAttendanceListTask;
	/**
	 * Holds the last non-null result; a null reply keeps the previous list rather than clearing
	 * it.
	 */
	ArrayList<ObjectClass.ActivityDetailObject> alActivityHistory;

	public static BaseFragment newInstance(Bundle b) {
		BaseFragment fragment = new ActivityHistoryFragment();
		if ( b != null )
			fragment.setArguments(b);
		return fragment;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		loginResult = ((LordavoGuideMainActivity) mParentActivity).getLoginInfo();
		tvSubtitle.setText(getResources().getString(R.string.activity_histories_sub));
		// Six nulls request the history with no filter; the subtitle set just above labels that
		// default view.
		getHistory(null, null, null, null, null, null);
	}
	
	//from search dialog
	public interface SearchDialogCallback {
		void setSearchCriteria(String activity_type, String province, String city, String keyword, String start_date, String end_date);
	}
	
	/**
	 * Handed to the search dialog. Each call switches the subtitle to the search label and passes
	 * all six criteria afresh, so a new search replaces the old one instead of narrowing it.
	 */
	SearchDialogCallback mSearchDialogCallback = new SearchDialogCallback() {
		@Override
		public void setSearchCriteria(String activity_type, String province, String city, String keyword, String start_date, String end_date) {
			tvSubtitle.setText(getResources().getString(R.string.activity_histories));
			getHistory(activity_type, province, city, keyword, start_date, end_date);
		}
	};
	
	private void getHistory(String activity_type, String province, String city, String keyword, String start_date, String end_date) {
		// A fetch still running is cancelled before the new one is created and stored.
		if ( mGetActivityHistoryTask != null )
			mGetActivityHistoryTask.cancel(true);
		
		mGetActivityHistoryTask = new ConnectionManager.GetActivityHistoryTask(){
			@Override
			public void onPostExecute(ArrayList<ObjectClass.ActivityDetailObject> result) {
				super.onPostExecute(result);
				if (result != null)
					alActivityHistory = result;
				// setupListView runs even when result is null. A failed request then redraws the
				// previous list, or shows the empty alert if there was none.
				setupListView();
			}
		};
		mGetActivityHistoryTask.setParams(loginResult.token, loginResult.guide_info.guide_id,
				activity_type, province, city, keyword, start_date, end_date);
		// The task is handed the progress bar instead of this fragment showing and hiding it.
		mGetActivityHistoryTask.setProgressBar(pb);
		mGetActivityHistoryTask.execute();
	}
	
	View.OnClickListener exportOrRepublishListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// Clicks on views without a tag are ignored; the tag is read as an Integer position
			// into alActivityHistory.
			if ( v.getTag() != null ) {
				int pos = (Integer) v.getTag();
				if(v.getId() == R.id.tv_export_list){
					exportAttendanceList(pos);
				} else if (v.getId() == R.id.tv_republish){
					try {
						Bundle bundle = new Bundle();
						// The ids, links, sharing flags, participant count, published and
						// departure state, and every plan_id are cleared. These changes are made
						// on the object held in alActivityHistory itself.
						ObjectClass.ActivityDetailObject obj = alActivityHistory.get(pos);
						obj.activity_id = null;
						obj.activity_link = null;
						obj.is_departure = false;
						obj.joined_ppl = 0;
						obj.is_shared_qq = false;
						obj.is_shared_wechat = false;
						obj.is_shared_weibo = false;
						obj.published = false;
						obj.preview_link = null;
						obj.qr_link = null;
						obj.activity_link = null;
						if ( obj.alDayPlannings != null )
							for ( int i = 0; i < obj.alDayPlannings.size(); i++ )
								obj.alDayPlannings.get(i).plan_id = null;
						// The entry and the recreate flag go under the two bundle keys shown; the
						// back stack is cleared before the create screen opens.
						bundle.putSerializable("bundle_create_activity_object", obj);
						bundle.putBoolean("bundle_recreate_activity", true);
						((LordavoGuideMainActivity) mParentActivity).clearBackStack();
						((LordavoGuideMainActivity) mParentActivity).startCreateActivityFragment(bundle);
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}
		}
	};
	
	private void exportAttendanceList(int pos) {
		if ( mExportAttendanceListTask != null )
			mExportAttendanceListTask.cancel(true);
		
		mExportAttendanceListTask = new ConnectionManager.ExportAttendanceListTask(){
			@Override
			public void onPostExecute(String result) {
				super.onPostExecute(result);
				// A reply of "0" or "1" counts as success and shows the fixed success message; any
				// other reply is shown as the alert text itself.
				if ( result != null && (result.equals("0") || result.equals("1")) )
					Utility.showAlert(getContext(), -1, R.string.export_attendance_list_success_msg, R.string.confirm, -1,
							new DialogInterface.OnClickListener(){
								@Override
								public void onClick(DialogInterface dialog,
										int which) {
									dialog.dismiss();
								}
							}, null, false);
				else
					Utility.showAlert(getContext(), null, result+"", getResources().getString(R.string.confirm), null,
							new DialogInterface.OnClickListener(){
								@Override
								public void onClick(DialogInterface dialog,
										int which) {
									dialog.dismiss();
								}
							}, null, false);
			}
		};
		// pos indexes alActivityHistory as it is at click time, so the list must still match the
		// rows on screen.
		mExportAttendanceListTask.setParams(loginResult.token, loginResult.guide_info.guide_id,
				alActivityHistory.get(pos).activity_id);
		mExportAttendanceListTask.setProgressBar(pb);
		mExportAttendanceListTask.execute();
	}
	
	private void setupListView() {
		// With no entries, the list is hidden, the total reads 0 and a no-result alert appears;
		// the adapter is left untouched.
		if ( alActivityHistory == null || alActivityHistory.size() == 0 ) {
			lvHistory.setVisibility(View.INVISIBLE);
			tvTotal.setText(String.format(getResources().getString(R.string.activity_history_count), "0"));
			Utility.showAlert(getContext(), -1, R.string.activity_history_no_search_result_msg, R.string.confirm, -1,
					new DialogInterface.OnClickListener(){
						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
						}
			}, null, true);
			return;
		}
		
		lvHistory.setVisibility(View.VISIBLE);
		// With 7 entries the count format receives the string "7", not a number.
		tvTotal.setText(String.format(getResources().getString(R.string.activity_history_count), alActivityHistory.size()+""));
		// The adapter is built once and reused; later results only replace its value list before
		// it is reattached and notified.
		if ( mActivityHistoryListAdapter == null )
			mActivityHistoryListAdapter = new ActivityHistoryListAdapter
										(getContext(), exportOrRepublishListener);
			
		mActivityHistoryListAdapter.setValueList(alActivityHistory);
		lvHistory.setAdapter(mActivityHistoryListAdapter);
		mActivityHistoryListAdapter.notifyDataSetChanged();
	}
	
	private void showSearchDialog() {
		// Any open search dialog is dismissed and replaced, so only one exists; the new one gets
		// the callback that restarts the fetch.
		if(mActivityHistorySearchDialog != null)
			mActivityHistorySearchDialog.dismiss();
		mActivityHistorySearchDialog = new ActivityHistorySearchDialog
											(getContext(), mSearchDialogCallback);
		mActivityHistorySearchDialog.show();
	}
	
	@Override
	public void onClick(View v) {
		switch(v.getId()){
		// Only the search icon comes through here; the back icon has its own listener set in
		// connectViews.
		case R.id.iv_activity_search:
			showSearchDialog();
			break;
		}
	}

	@Override
	protected int setLayoutId() {
		return R.layout.fragment_activity_history;
	}

	@Override
	protected void connectViews() {
		pb = (ProgressBar) findViewById(R.id.pb);
		ivBack = (ImageView) findViewById(R.id.iv_header_left);
		ivBack.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				ActivityHistoryFragment.this.getActivity().onBackPressed();
			}
		});
		ivSearch = (ImageView) findViewById(R.id.iv_activity_search);
		ivSearch.setOnClickListener(this);
		tvTotal = (TextView) findViewById(R.id.tv_activity_history_list_header_right);
		lvHistory = (ListView) findViewById(R.id.lv_activity_history);
		tvSubtitle = (TextView) findViewById(R.id.tv_activity_history_list_header_left);
	}

	@Override
	protected void setTextLang() {
		// Shows a zero count until the first result arrives.
		tvTotal.setText(String.format(getResources()
				.getString(R.string.activity_history_count), "0"));
	}
	
	@Override
	public void onDestroyView() {
		super.onDestroyView();
		// Both tasks this screen may have started are cancelled along with its view.
		if ( mGetActivityHistoryTask != null )
			mGetActivityHistoryTask.cancel(true);
		
		if ( mExportAttendanceListTask != null )
			mExportAttendanceListTask.cancel(true);
	}
}
