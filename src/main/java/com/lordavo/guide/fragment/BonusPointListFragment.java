/*
 * Shows the guide's bonus point items and total, with a text search over the item descriptions.
 * The points are fetched once, when the activity is created. A successful reply fills the full
 * list, the total and a separate display list. A failed one clears all three and shows the
 * server's error message if one came back. Searching never goes back to the server: handleSearch
 * rebuilds the display list from the full list in memory. setupTotalBonusPoint and setupListView
 * redraw from these fields after the fetch, and setupListView again after each search.
 */
package com.lordavo.guide.fragment;

import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.lordavo.guide.ObjectClass;
import com.lordavo.guide.R;
import com.lordavo.guide.Utility;
import com.lordavo.guide.adapter.BonusPointListAdapter;
import com.lordavo.guide.api.ConnectionManager;
import com.lordavo.guide.base.BaseFragment;
import com.lordavo.guide.main.LordavoGuideMainActivity;

import java.util.ArrayList;
import java.util.Locale;

public class BonusPointListFragment extends BaseFragment implements View.OnClickListener {
	ImageView ivBack,ivSearch;
	ListView lvBonusPoints;
	TextView tvTotalBonusPoints;
	EditText etSearch;
	BonusPointListAdapter mBonusPointListAdapter;
	ConnectionManager.GetBonusPointsTask mGetBonusPointsTask;
	ProgressBar pb;
	String totalPoints;
	ObjectClass.LoginResultObject loginResult;
	/**
	 * The full list is kept as received; the display list beside it is filtered from it, so an
	 * empty query restores every item.
	 */
	ArrayList<ObjectClass.BonusPointItem> alBonusPointFullList;
	ArrayList<ObjectClass.BonusPointItem> alBonusPointsDisplayList;
	
	public static BaseFragment newInstance(Bundle b) {
		BaseFragment fragment = new BonusPointListFragment();
		if ( b != null )
			fragment.setArguments(b);
		return fragment;
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		loginResult = ((LordavoGuideMainActivity) mParentActivity).getLoginInfo();
		getBonusPointsList();
	}

	@Override
	protected int setLayoutId() {
		return R.layout.fragment_bonus_points;
	}

	@Override
	protected void connectViews() {
		pb = (ProgressBar) findViewById(R.id.pb);
		ivBack = (ImageView) findViewById(R.id.iv_header_left);
		tvTotalBonusPoints = (TextView) findViewById(R.id.tv_total_bonus_points);
		ivSearch = (ImageView) findViewById(R.id.iv_bonus_search);
		etSearch = (EditText) findViewById(R.id.et_bonus_point_search);
		lvBonusPoints = (ListView) findViewById(R.id.lv_bonus_points);
		ivSearch.setOnClickListener(this);
		ivBack.setOnClickListener(this);
	}
	
	@Override
	protected void setTextLang() {}
	
	private void getBonusPointsList() {
		if ( mGetBonusPointsTask != null )
			mGetBonusPointsTask.cancel(true);
		
		mGetBonusPointsTask = new ConnectionManager.GetBonusPointsTask(){
			@Override
			public void onPostExecute(ObjectClass.BonusPointsObject result) {
				// A null result leaves all fields as they were, but the total and the list are
				// still redrawn below.
				if ( result != null ) {
					if ( result.success ) {
						alBonusPointFullList = result.alBonusPoints;
						totalPoints = result.total_points;
						// A separate list is filled from the full one, so clearing it during a
						// search leaves the full list intact.
						alBonusPointsDisplayList = new ArrayList<ObjectClass.BonusPointItem>();
						alBonusPointsDisplayList.addAll(alBonusPointFullList);
					} else {
						alBonusPointFullList = null;
						alBonusPointsDisplayList = null;
						totalPoints = null;
						if ( result.error_message != null )
							Utility.showAlert(getContext(), null, result.error_message, getResources().getString(R.string.confirm),
						    		null, new DialogInterface.OnClickListener() {
						                @Override
						                public void onClick(DialogInterface dialog, int whichButton) {
						                    dialog.dismiss();
						                }}, null, true);
					}
				}
				setupTotalBonusPoint();
				setupListView();
			}
		};
		mGetBonusPointsTask.setParams(loginResult.token, loginResult.guide_info.guide_id);
		mGetBonusPointsTask.execute();
	}
	
	private void setupTotalBonusPoint() {
		// A missing or empty total hides the label rather than showing the format with a blank.
		if ( totalPoints == null || totalPoints.length() <= 0 ) {
			tvTotalBonusPoints.setVisibility(View.INVISIBLE);
			return;
		}
		
		tvTotalBonusPoints.setVisibility(View.VISIBLE);
		SpannableString spannableTotal = new SpannableString(String.format(getResources().
				getString(R.string.bonus_points), totalPoints));
		// The span covers the first totalPoints.length() characters of the formatted text, for
		// example the first 3 for a total of "120". This relies on the bonus_points format
		// starting with the number.
		spannableTotal.setSpan(new ForegroundColorSpan(Color.parseColor("#4CAF50")),
				0, totalPoints.length(), 0);
		tvTotalBonusPoints.setText(spannableTotal);
	}
	
	private void setupListView() {
		// The empty case still falls through, so the adapter receives the empty or null list and
		// any old rows are replaced.
		if ( alBonusPointsDisplayList == null || alBonusPointsDisplayList.size() == 0 ) {
			lvBonusPoints.setVisibility(View.INVISIBLE);
		} else
			lvBonusPoints.setVisibility(View.VISIBLE);
		if ( mBonusPointListAdapter == null )
			mBonusPointListAdapter = new BonusPointListAdapter(getContext());
		
		mBonusPointListAdapter.setValueList(alBonusPointsDisplayList);
		lvBonusPoints.setAdapter(mBonusPointListAdapter);
		mBonusPointListAdapter.notifyDataSetChanged();
	}
	
	private void handleSearch(String strSearch) {
		// An existing display list is cleared and refilled in place rather than replaced.
		if ( alBonusPointsDisplayList == null )
			alBonusPointsDisplayList = new ArrayList<ObjectClass.BonusPointItem>();
		else
			alBonusPointsDisplayList.clear();
		
		// the full list is missing until the points have been loaded successfully
		if ( alBonusPointFullList != null ) {
			if ( strSearch == null || strSearch.isEmpty() )
				alBonusPointsDisplayList.addAll(alBonusPointFullList);
			else {
				// Both sides are lowercased with the English locale. A query of only spaces passes
				// the isEmpty check, becomes an empty string after trimming, and then matches
				// every item.
				strSearch = strSearch.trim().toLowerCase(Locale.ENGLISH);
				for (int i = 0; i < alBonusPointFullList.size(); i++) {
					// An item whose description throws, such as a null one, is skipped and its
					// stack trace printed.
					try {
						if ( alBonusPointFullList.get(i).description.toLowerCase(Locale.ENGLISH).
								contains(strSearch) )
							alBonusPointsDisplayList.add(alBonusPointFullList.get(i));
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}
		}
		
		// The no-result alert appears both when nothing matches and when the points were never
		// loaded.
		if ( alBonusPointsDisplayList.size() == 0 )
			Utility.showAlert(getContext(), -1, R.string.bonus_points_search_no_result, R.string.confirm, -1, 
					new DialogInterface.OnClickListener() {
		                @Override
		                public void onClick(DialogInterface dialog, int whichButton) {
		                    dialog.dismiss();
		                }}, null, true);

		setupListView();
	}
	
	@Override
	public void onDestroyView() {
		super.onDestroyView();
		// A fetch still running is cancelled along with the view.
		if ( mGetBonusPointsTask != null )
			mGetBonusPointsTask.cancel(true);
	}

	@Override
	public void onClick(View v) {
		switch(v.getId()){
		case R.id.iv_header_left:
			this.getActivity().onBackPressed();
			break;
		case R.id.iv_bonus_search:
			// Filtering uses the edit box text at the moment the search icon is tapped; typing
			// alone changes nothing.
			handleSearch(etSearch.getText().toString());
			break;
		}
	}
}
