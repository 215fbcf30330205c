/*
 * Shows the signed-in user's personal info screen: name, mobile, bonus points for guides, a
 * profile-incomplete badge, a calendar-save switch, and links to other screens that the parent
 * activity opens. Each lifecycle pass reads the login info held by the parent activity, and
 * onResume refreshes it from the server with a guide-info task. Logout, profile-image fetch and
 * profile-image upload run as ConnectionManager tasks. Their callbacks check
 * isPersonalInfoFragment so they only touch views while the view exists. A new picture comes from
 * the gallery or the camera through onActivityResult, is scaled and Base64-encoded, then uploaded;
 * the local bitmap is shown once the server returns its URL.
 */
package com.lordavo.guide.fragment;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentResolver;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Base64;
import android.view.View;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.Switch;
import android.widget.TextView;

import com.baidu.mobstat.StatService;
import com.lordavo.guide.ObjectClass;
import com.lordavo.guide.Preferences;
import com.lordavo.guide.R;
import com.lordavo.guide.Utility;
import com.lordavo.guide.api.ConnectionManager;
import com.lordavo.guide.base.BaseFragment;
import com.lordavo.guide.main.LordavoGuideMainActivity;
import com.lordavo.guide.widget.RoundedImageView;

import java.io.ByteArrayOutputStream;
import java.io.File;

/**
 * Handles clicks on its own rows and the logout button; the back arrow and the bonus-point row get
 * their own listeners.
 */
public class PersonalInfoFragment extends BaseFragment implements View.OnClickListener{
	// Fragment instance variables
	
	// UI
	ImageView ivBack, ivProfileNotFinish;
	TextView tvSubTitle, tvName, tvMobile, tvBonusPoints;
	RelativeLayout rlProfile, rlMoreInfo, rlPassword, rlActivityHistory, rlBonusPoint;
	Button btnLogout;
	RoundedImageView rivProfile;
	ProgressBar pb;
	
	// threads
	ConnectionManager.GetGuideInfoTask mGetGuideInfoTask;	
	ConnectionManager.LogoutTask mLogoutTask;
	ConnectionManager.UpdateGuideImageTask mUpdateGuideImageTask;
	ConnectionManager.GetCachedImageTask mGetCachedImageTask;
	
	/**
	 * Set true in onActivityCreated and onResume and false in onDestroyView; every async callback
	 * here returns early or skips view updates when it is false.
	 */
	boolean isPersonalInfoFragment;
	
	// static method to create new fragments
	public static BaseFragment newInstance(Bundle args) {
		BaseFragment    fragment    = new PersonalInfoFragment();
		// With null args the fragment gets no arguments bundle at all.
		if(args != null)
			fragment.setArguments(args);
		return fragment;
	}
	
	@Override
	protected int setLayoutId() {
		return R.layout.fragment_personal_info;
	}

	@Override
	protected void connectViews() {
		ivBack = (ImageView)findViewById(R.id.iv_header_left);
		tvSubTitle = (TextView)findViewById(R.id.tv_lordavo_guide_main_subheader);
		rlActivityHistory = (RelativeLayout) findViewById(R.id.rl_pi_activity_history);
		rlProfile = (RelativeLayout) findViewById(R.id.rl_pi_profile_image);
		rlMoreInfo = (RelativeLayout) findViewById(R.id.rl_pi_more_profile);
		rlPassword = (RelativeLayout) findViewById(R.id.rl_pi_edit_password);
		tvName = (TextView)findViewById(R.id.tv_pi_nickname);
		tvMobile = (TextView)findViewById(R.id.tv_pi_mobile);
		
		btnLogout = (Button) findViewById(R.id.btn_logout);
		rivProfile = (RoundedImageView) findViewById(R.id.iv_pi_profile);
		ivProfileNotFinish = (ImageView) findViewById(R.id.iv_pi_not_finish);
		rlBonusPoint = (RelativeLayout) findViewById(R.id.rl_pi_bonus_point);
		tvBonusPoints = (TextView)findViewById(R.id.tv_pi_bonus_point);
		
		// A stored value of 1 means checked; any other value leaves the switch off.
		mSwitchCalendar = (Switch)findViewById(R.id.switch_calendar);
		if(Preferences.getSaveToCalendar(getContext()) == 1){
			mSwitchCalendar.setChecked(true);
		}else{
			mSwitchCalendar.setChecked(false);
		}
		
		mSwitchCalendar.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				// Each toggle records a statistics event, then persists 1 for on or 0 for off.
				StatService.onEvent(getContext(), "3001",getResources().getString(R.string.code3001));
				if(isChecked){
					
					Preferences.setSaveToCalendar(getContext(), 1);
					
				}else{
					Preferences.setSaveToCalendar(getContext(), 0);
				}
			}
		});
		// The shared header's two right icons are hidden because this screen has no actions there.
		findViewById(R.id.iv_header_right1).setVisibility(View.INVISIBLE);
		findViewById(R.id.iv_header_right2).setVisibility(View.INVISIBLE);
		
		pb = (ProgressBar)findViewById(R.id.pb);
		pb.setVisibility(View.GONE);
		
		//set listener
		ivBack.setOnClickListener(new View.OnClickListener() {
            
            @Override
            public void onClick(View arg0) {
                getActivity().onBackPressed();     
            }
        });
		// These views are told apart by identity in onClick.
		rlProfile.setOnClickListener(this);
		rlMoreInfo.setOnClickListener(this);
		rlPassword.setOnClickListener(this);
		btnLogout.setOnClickListener(this);
		rlActivityHistory.setOnClickListener(this);
	}

	/**
	 * Called from the base class and again after a guide-info refresh, so it must tolerate being
	 * run repeatedly; it does nothing beyond the subtitle when guide_info is null.
	 */
	@Override
	protected void setTextLang() {
		tvSubTitle.setText(R.string.my_info);
		ObjectClass.LoginResultObject result = ((LordavoGuideMainActivity)mParentActivity).getLoginInfo();
		if(result.guide_info != null){
			tvName.setText(result.guide_info.nickname);
			tvMobile.setText(result.guide_info.mobile);
			// Non-guides get the bonus row hidden and its text cleared; guides get the balance
			// formatted into the string resource and a click listener that opens the bonus-point
			// list.
			if(!result.guide_info.is_guide){
				rlBonusPoint.setVisibility(View.GONE);
				tvBonusPoints.setText("");
			}else{
				rlBonusPoint.setVisibility(View.VISIBLE);
				tvBonusPoints.setText(String.format(getResources().getString(R.string.profile_bonus_point), result.guide_info.point_balance));
				rlBonusPoint.setOnClickListener(new View.OnClickListener() {
		            
		            @Override
		            public void onClick(View arg0) {
		                ((LordavoGuideMainActivity)mParentActivity).startBonusPointListFragment(null);
		            }
		        });
			}
		}
	}
		
	/**
	 * Compares the clicked view by reference against the fields set in connectViews; any other
	 * view is ignored.
	 */
	@Override
	public void onClick(View view) {
		if(view==rlProfile){
			chooseImageSource();
			
		}else if(view==rlMoreInfo){
			((LordavoGuideMainActivity)mParentActivity).startMoreInfoFragment(null);
		}else if(view==rlPassword){
			((LordavoGuideMainActivity)mParentActivity).startEditPasswordFragment(null);
		}else if(view==btnLogout){
			logout();
		}else if(view==rlActivityHistory){
			((LordavoGuideMainActivity)mParentActivity).startActivityHistoryFragment(null);
		}
	}
	
	public void getProfileImage(){
		// Any earlier image fetch is cancelled first, so only the latest task can set the picture.
		if(mGetCachedImageTask != null){
			mGetCachedImageTask.cancel(true);
			mGetCachedImageTask = null;
		}
		
		ObjectClass.LoginResultObject result = ((LordavoGuideMainActivity)mParentActivity).getLoginInfo();
		// Without guide_info (a login error) there is no image; updateProfileNotFinishImageView
		// then shows the error.
		if(result.guide_info == null){
			return;
		}
		Utility.Log("image:"+result.guide_info.profile_image);

		mGetCachedImageTask = new ConnectionManager.GetCachedImageTask(mParentActivity, result.guide_info.profile_image){
				@Override
				public void onPostExecute(Bitmap result){
					Utility.Log("GetCachedImageTask");
					// The bitmap is applied only if the view has not been destroyed since the task
					// started.
					if(isPersonalInfoFragment){
						rivProfile.setImageBitmap(result);
					}
				}
		};
		mGetCachedImageTask.execute();
	}	
		
	public void updateProfileNotFinishImageView(){
		ObjectClass.LoginResultObject result = ((LordavoGuideMainActivity)mParentActivity).getLoginInfo();
		// Either a non-empty server error or a missing guide_info counts as a login failure; the
		// alert shows the server text or falls back to a fixed message, and confirming it sends
		// the user back to login.
		if((result.error != null && !result.error.isEmpty()) || result.guide_info == null){
    		String msg;
    		if(result.error != null && !result.error.isEmpty())
    			msg = result.error;
    		else
    			msg = "Login Error!";
			Utility.showAlert(getContext(), 
				null, 
				msg,
				getResources().getString(R.string.confirm), 
				null, 
				new DialogInterface.OnClickListener() {				
				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
					
					((LordavoGuideMainActivity)mParentActivity).backToLogin();
				}
			}, 
			null,
			false); 
	        return;
		}
		// The badge stays in the layout (INVISIBLE, not GONE) so surrounding rows do not shift
		// when it toggles.
		if(result.guide_info.isGuideProfileCompleted()){
			ivProfileNotFinish.setVisibility(View.INVISIBLE);
		}else{
			ivProfileNotFinish.setVisibility(View.VISIBLE);
		}
	}

	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// Set before any task starts so their callbacks may update views.
		isPersonalInfoFragment = true;
		
		// The image is fetched only when the view shows nothing yet, so an image already displayed
		// is not downloaded again.
		if(rivProfile.getDrawable() == null){
			getProfileImage();
		}
		
		updateProfileNotFinishImageView();
	}
	
	public void onResume() {
		super.onResume();
		isPersonalInfoFragment = true;
		
		// The badge is first drawn from cached login info, then getGuideInfo replaces that info
		// and redraws it when the server replies.
		updateProfileNotFinishImageView();
		
		getGuideInfo();
	}
	
	private void showNoNetworkConnection()
	{
		Utility.showAlert(getContext(), 
				null, 
				getResources().getString(R.string.no_network_connection_error),
				getResources().getString(R.string.confirm), 
				null, 
				new DialogInterface.OnClickListener() {				
				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
				}
			}, 
			null, 
			false); 
	}
	
	private void getGuideInfo(){
		if(!Utility.isConnectedToNetwork(getContext())){
			showNoNetworkConnection();
			return;
		}
		
		// A request still in flight is cancelled so an older reply cannot overwrite a newer one.
		if(mGetGuideInfoTask != null)
			mGetGuideInfoTask.cancel(true);
		mGetGuideInfoTask = new ConnectionManager.GetGuideInfoTask(){
			@Override
			public void onPreExecute(){
				super.onPreExecute();
				
				pb.setVisibility(View.VISIBLE);
			}
			
			@Override
			public void onPostExecute(ObjectClass.LoginResultObject result){
				super.onPostExecute(result);
				
				pb.setVisibility(View.GONE);
				
				// A null result or a destroyed view leaves the stored login info untouched;
				// otherwise the fresh result becomes the activity's login info and the name,
				// points and badge are redrawn from it.
				if(!isPersonalInfoFragment || result == null){
					return;
				}
				
				((LordavoGuideMainActivity)mParentActivity).setLoginInfo(result);
				
				setTextLang();
				updateProfileNotFinishImageView();
			}
		};
		
		// The token and guide id come from stored preferences, not from the in-memory login info.
		mGetGuideInfoTask.setParams(Preferences.getToken(getContext()), Preferences.getGuideID(getContext()));
		mGetGuideInfoTask.execute();
	}
	
	public void logout(){
		// Cancelling an earlier logout keeps repeated taps from running two requests.
		if(mLogoutTask != null){
			mLogoutTask.cancel(true);
			mLogoutTask = null;
		}

		ObjectClass.LoginResultObject result = ((LordavoGuideMainActivity)mParentActivity).getLoginInfo();
		mLogoutTask = new ConnectionManager.LogoutTask(){
			@Override
			public void onPreExecute(){
				super.onPreExecute();
				if(pb != null)
					pb.setVisibility(View.VISIBLE);
			}
			
			@Override
			public void onPostExecute(String result){
				super.onPostExecute(result);
				if(pb != null)
					pb.setVisibility(View.GONE);
				
				if(!isPersonalInfoFragment || result == null){
					return;
				}
				// A reply longer than one character is treated as a message: it is shown and the
				// activity logs out when the user confirms. A reply of exactly "1" logs out at
				// once. Any other one-character or empty reply does nothing.
				if(result.length()>1){
					Utility.showAlert(mParentActivity, 
							null, 
							result,
							getResources().getString(R.string.confirm), 
							null, 
							new DialogInterface.OnClickListener() {				
							@Override
							public void onClick(DialogInterface dialog, int which) {
								dialog.dismiss();
								
								((LordavoGuideMainActivity)mParentActivity).logout();
							}
						}, 
						null, 
						true);
				}else if(result != null && result.equals("1")){
					((LordavoGuideMainActivity)mParentActivity).logout();
				}					
			}
		};
		
		// The logout request uses the token from the activity's current login info.
		mLogoutTask.setParams(result.token);
		mLogoutTask.execute();
		
		
	}
	
	public void onPause() {
		super.onPause();
		
		// Only the guide-info refresh is cancelled here; the other tasks keep running and rely on
		// isPersonalInfoFragment instead.
		if(mGetGuideInfoTask != null)
			mGetGuideInfoTask.cancel(true);	
	}
	
	public void updateImage(String encodedImage){
		// A pending upload is cancelled, so only the most recent picture is sent.
		if(mUpdateGuideImageTask != null){
			mUpdateGuideImageTask.cancel(true);
			mUpdateGuideImageTask = null;
		}

		ObjectClass.LoginResultObject result = ((LordavoGuideMainActivity)mParentActivity).getLoginInfo();
		mUpdateGuideImageTask = new ConnectionManager.UpdateGuideImageTask(){
			@Override
			public void onPreExecute(){
				super.onPreExecute();
				if(pb != null)
					pb.setVisibility(View.VISIBLE);
			}
			
			@Override
			public void onPostExecute(String result){
				super.onPostExecute(result);
				if(pb != null)
					pb.setVisibility(View.GONE);
				if(!isPersonalInfoFragment || result == null)
					return;
				// a returned URL means the upload succeeded; other text is an error message
				if(result.startsWith("http://")) {
					// bmpProfile was set in onActivityResult before this upload began. The
					// returned URL is also stored in the login info, so later image fetches use
					// the new picture.
					rivProfile.setImageBitmap(bmpProfile);
					((LordavoGuideMainActivity)mParentActivity).getLoginInfo().guide_info.profile_image = result;
				}
				else if(result.length()>1){
					Utility.showAlert(mParentActivity, 
							null, 
							result,
							getResources().getString(R.string.confirm), 
							null, 
							new DialogInterface.OnClickListener() {				
							@Override
							public void onClick(DialogInterface dialog, int which) {
								dialog.dismiss();
							}
						}, 
						null, 
						true);
				}
			}
		};
		
		mUpdateGuideImageTask.setParams(result.token, result.guide_info.guide_id, encodedImage);
		mUpdateGuideImageTask.execute();
	}
	
	//UPDATE PROFILE IMAGE RELATED================================================================
	private static final int SELECT_PICTURE = 1;
	/**
	 * Request codes for startActivityForResult; onActivityResult uses them to choose how to read
	 * the picture.
	 */
	private static final int CAMERA_REQUEST = 2;
	private static final int CAMERA_REQUEST_LARGE = 3;
	/**
	 * Used both as the decode bound for sampled bitmaps and as the exact output width in
	 * encodeBitmap.
	 */
	private static final int BITMAP_WIDTH = 1200;
	/**
	 * Holds the latest picked or captured bitmap until the upload succeeds and it is shown.
	 */
	Bitmap bmpProfile;
	/**
	 * Where the full-size camera picture is written; grabImage reads it back after
	 * CAMERA_REQUEST_LARGE.
	 */
	Uri mImageUri;
    
    public void chooseImageSource(){
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(R.string.profile_get_image)
                .setItems(R.array.image_source_array, new DialogInterface.OnClickListener(){
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Index 0 is the gallery and 1 the camera, following the order of the
                        // string array; any other index does nothing.
                        if(which == 0)
                            getImageFromGallery();
                        else if(which == 1)
                            getImageFromCamera();
                    }                    
                });
        builder.create().show();
    }

    private File createTemporaryFile(String part, String ext) throws Exception{        
        // Files go in a hidden .temp folder under external storage; if mkdir fails, createTempFile
        // throws and the caller falls back.
        File tempDir= Environment.getExternalStorageDirectory();
        tempDir=new File(tempDir.getAbsolutePath()+"/.temp/");
        if(!tempDir.exists()){
            tempDir.mkdir();
        }
        return File.createTempFile(part, ext, tempDir);        
    }
    
    protected void getImageFromCamera(){
        Intent cameraIntent = new Intent(android.provider.MediaStore.ACTION_IMAGE_CAPTURE);
        
        try{
            File photo = createTemporaryFile("picture", ".jpg");
            // Only the unique path is kept; the file is deleted so the camera app writes the
            // picture there itself.
            photo.delete();
            mImageUri = Uri.fromFile(photo);
            cameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, mImageUri);
            startActivityForResult(cameraIntent, CAMERA_REQUEST_LARGE);
        }catch(Exception e){
            Utility.Log("RegU", "Can't create file to take picture!");
            // Without an output file the camera returns just a small thumbnail in the result
            // extras under "data", which is read for CAMERA_REQUEST.
            startActivityForResult(cameraIntent, CAMERA_REQUEST);
        }
    }
    protected void getImageFromGallery(){
        Intent intent = new Intent(Intent.ACTION_PICK, android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
        intent.setType("image/*");
        // setType clears the pick URI and setAction replaces ACTION_PICK. The intent that reaches
        // the chooser is therefore GET_CONTENT for any image type.
        intent.setAction(Intent.ACTION_GET_CONTENT);
        startActivityForResult(Intent.createChooser(intent, getResources().getString(R.string.profile_choose)), SELECT_PICTURE);
    }
    
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
    	Utility.Log("onActivityResult");
    	
        // Cancelled or failed results do nothing. A null bitmap from any source leaves
        // encodedImage empty, and no upload is started.
        if (resultCode == Activity.RESULT_OK){
        	String encodedImage = "";
        	
            if (requestCode == SELECT_PICTURE) {
                Uri selectedImageUri = data.getData();
                bmpProfile = Utility.decodeSampledBitmapFromUri(getActivity().getContentResolver(), selectedImageUri, BITMAP_WIDTH, BITMAP_WIDTH);
                if(bmpProfile != null)
                	encodedImage = encodeBitmap(bmpProfile);
            }else if (requestCode == CAMERA_REQUEST){
                // For CAMERA_REQUEST, bmpProfile is kept in the field so updateImage can show it once
                // the server returns the new URL.
                bmpProfile = (Bitmap) data.getExtras().get("data");
                if(bmpProfile != null)
                	encodedImage = encodeBitmap(bmpProfile);
            }else if(requestCode == CAMERA_REQUEST_LARGE){
                bmpProfile = grabImage();
                if(bmpProfile != null)
                	encodedImage = encodeBitmap(bmpProfile);
            }
            			
			// Uploads only when encoding produced data.
			if(encodedImage.length() > 0){
				updateImage(encodedImage);
			}
        }
    }

    @Override
    public void onDestroyView(){
    	super.onDestroyView();
    	// Stops pending task callbacks from touching views that no longer exist.
    	isPersonalInfoFragment = false;
    }

    protected Bitmap grabImage(){
        Bitmap bmpProfile = null;
        if(mImageUri != null){
            // Notifies observers of the file URI before reading it back.
            getActivity().getContentResolver().notifyChange(mImageUri, null);
            ContentResolver cr = getActivity().getContentResolver();
            
            try{
            	// Any decode exception yields null, which onActivityResult treats as no picture.
            	bmpProfile = Utility.decodeSampledBitmapFromUri(cr, mImageUri, BITMAP_WIDTH, BITMAP_WIDTH);
            }catch(Exception e){
                bmpProfile = null;
                Utility.Log("Personal Info", "Failed to load image in grabImage()");
                e.printStackTrace();
            }
        }
        return bmpProfile;
    }
    
    public static String encodeBitmap(Bitmap bmp){
        int width = bmp.getWidth();
        int height = bmp.getHeight();
        
        // The aspect ratio is kept while the width is forced to BITMAP_WIDTH. An 800x600 image
        // gives ratio 0.75 and becomes 1200x900. A 400x600 image is scaled up to 1200x1800. The
        // int cast truncates, so a 1000x333 image gives 1200*0.333 = 399.6, truncated to 399 rows.
        float ratio = (float)height/(float)width;
        
        bmp = Bitmap.createScaledBitmap(bmp, BITMAP_WIDTH, (int)((float)BITMAP_WIDTH * ratio), false);
        
            //encode
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        // JPEG quality 30 of 100 keeps the upload small at the cost of detail.
        bmp.compress(Bitmap.CompressFormat.JPEG, 30, baos);
        byte[] imageBytes = baos.toByteArray();
        
        String encodedImage = Base64.encodeToString(imageBytes, Base64.DEFAULT);
        // Base64.DEFAULT wraps lines every 76 characters; the newlines are stripped so the server
        // gets one continuous string.
        encodedImage = encodedImage.replace("\n", "");
        return encodedImage;
    }

    /**
     * The calendar switch, bound and wired in connectViews.
     */
    Switch mSwitchCalendar;
}
