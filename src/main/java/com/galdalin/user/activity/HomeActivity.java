/*
 * Hosts the signed-in home screen: a navigation drawer whose header shows the cached profile and
 * whose entries swap fragments into the main container, plus handling of notification intents,
 * profile refresh, logout and location lookups. onCreate fills the drawer header from the profile
 * stored in DbManager, then calls updateProfile, which fetches the profile from the server and
 * either caches it and passes it to the Zendesk, Crashlytics, setMixPanel and AppBoyUtil hooks, or
 * clears the session and returns to LaunchActivity. Intents arriving at creation or through
 * onNewIntent go through checkIntent, which picks a fragment or a dialog from the "type" extra.
 * The openRateDriver flag is shared by the three paths that open the rating dialog, so a second
 * dialog is not opened over the first. The GoogleApiClient is connected between onStart and onStop
 * and is used by the location methods, which fall back to the platform LocationManager.
 */
package com.galdalin.user.activity;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.crashlytics.android.Crashlytics;
import com.galdalin.user.GCMIntentService;
import com.galdalin.user.R;
import com.galdalin.user.database.DbManager;
import com.galdalin.user.dialog.RateDriverDialog;
import com.galdalin.user.galdalinApplication;
import com.galdalin.user.fragment.AboutFragment;
import com.galdalin.user.fragment.BookNowFragment;
import com.galdalin.user.fragment.BrowserFragment;
import com.galdalin.user.fragment.DefaultFragment;
import com.galdalin.user.fragment.DeliveryOrderFragment;
import com.galdalin.user.fragment.NewsfeedFragment;
import com.galdalin.user.fragment.OrderDetailMapFragment;
import com.galdalin.user.fragment.ProfileEditFragment;
import com.galdalin.user.fragment.ProfileFragment;
import com.galdalin.user.fragment.SelectDriverFragment;
import com.galdalin.user.fragment.SettingsFragment;
import com.galdalin.user.fragment.ShareFragment;
import com.galdalin.user.fragment.TrackOrderFragment;
import com.galdalin.user.fragment.VerificationMobileFragment;
import com.galdalin.user.fragment.WalletFragment;
import com.galdalin.user.model.DefaultResponse;
import com.galdalin.user.model.GetUserOrderListResponse;
import com.galdalin.user.model.SignInResponse;
import com.galdalin.user.model.ViewProfileResponse;
import com.galdalin.user.network.DefaultListener;
import com.galdalin.user.network.NetworkManager;
import com.galdalin.user.util.AppBoyUtil;
import com.galdalin.user.util.Converter;
import com.galdalin.user.util.UpdateRunnable;
import com.galdalin.user.util.Util;
import com.galdalin.user.util.VolleyImageCacheManager;
import com.galdalin.user.view.RoundedImageView;
import com.google.android.gcm.GCMRegistrar;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.google.gson.Gson;
import com.zendesk.sdk.model.network.AnonymousIdentity;
import com.zendesk.sdk.model.network.Identity;
import com.zendesk.sdk.model.network.PushRegistrationResponse;
import com.zendesk.sdk.network.impl.ZendeskConfig;
import com.zendesk.service.ErrorResponse;
import com.zendesk.service.ZendeskCallback;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

import retrofit.RetrofitError;
import retrofit.client.Response;

public class HomeActivity extends DefaultActivity implements GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener, DialogInterface.OnDismissListener {
	/**
	 * Drawer entries in display order; the book-now entry is added first only when
	 * Util.isPhilippines() is true, so every later entry sits one position lower in that case.
	 */
	List<HomeMenu> mHomeMenu;
	private ActionBarDrawerToggle mDrawerToggle;
	RoundedImageView mImgProfile = null;
	TextView mTxtProfileName = null;
	TextView mTxtBalance = null;
	TextView mTxtEditProfile = null;
	MenuAdapter mMenuAdapter = null;	
	/**
	 * Counts ViewProfile retries after failures. Nothing in this class sets it back to zero, so
	 * the budget of three retries is shared by every updateProfile call made during this activity
	 * instance.
	 */
	int mRetry = 0;
	/**
	 * Set to true when the rating dialog is requested, and checked by checkIntent,
	 * mRateDriverReceiver and onResume before they open one. No code in this class sets it back to
	 * false.
	 */
	public boolean openRateDriver=false;
	@SuppressLint("NewApi")
	@Override
	protected void onCreate(Bundle savedInstanceState) {		
		super.onCreate(savedInstanceState);		
		setContentView(R.layout.activity_home);				
		// 1800000 ms is 30 minutes. The Handler built here is bound to the main thread's looper
		// because onCreate runs on that thread.
		long checkVersionIntervalMs=1800000;
		UpdateRunnable updateRun=new UpdateRunnable(this, new Handler(), checkVersionIntervalMs);
		updateRun.start();

		mActionBar = (Toolbar) findViewById(R.id.actionBar);
		mActionBar.setNavigationIcon(R.drawable.icon_40_menu);
		mTxtTitle = (TextView) mActionBar.findViewById(R.id.txt_title);
		mRightTitleButton = (FrameLayout)mActionBar.findViewById(R.id.linear_right);
		setSupportActionBar(mActionBar);
		
		mDrawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
		final ListView drawerList = (ListView) findViewById(R.id.left_drawer);
		// The header is inflated with the list as parent but not attached (false), so
		// addHeaderView below can insert it with list layout params.
		View header = LayoutInflater.from(HomeActivity.this).inflate(R.layout.activity_home_menu_header, drawerList, false);
		mImgProfile = (RoundedImageView)header.findViewById(R.id.img_user);
		mTxtProfileName = (TextView)header.findViewById(R.id.txt_user);
		mTxtBalance = (TextView)header.findViewById(R.id.txt_balance);
		
		mTxtEditProfile = (TextView)header.findViewById(R.id.txt_edit_profile);
		mTxtEditProfile.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				showFragment(new ProfileEditFragment(), true);							
			}
		});		
		
		// The cached profile fills the header at once, before the network refresh. If nothing is
		// stored, Gson returns null, the field access throws, and the catch leaves the header
		// empty.
		try{
			ViewProfileResponse.Profile profile = new Gson().fromJson(
					DbManager.getInstance().getDbKeyValue("profile"), 
					ViewProfileResponse.Profile.class);		
			mImgProfile.setImageUrl(profile.PictureUrl, VolleyImageCacheManager.getInstance().getImageLoader());
			mTxtProfileName.setText(profile.FirstName+" "+profile.LastName);
			mTxtBalance.setText(ProfileFragment.formatCurrency(profile.Balance));
		}catch(Exception e){}		
		
		// The header becomes unselectable position 0, so menu entries start at position 1.
		// setItemChecked(1) below therefore marks the first entry: Book Now when the Philippines
		// list is built, Track otherwise.
		drawerList.addHeaderView(header,1,false);		
		mHomeMenu = new ArrayList<HomeMenu>();
		if(Util.isPhilippines())
			mHomeMenu.add(new HomeMenu(R.id.btn_booknow, R.drawable.nav_book, R.drawable.nav_book_selected, R.string.menu_booknow));
		mHomeMenu.add(new HomeMenu(R.id.btn_track, R.drawable.nav_track, R.drawable.nav_track_selected, R.string.menu_track));
		mHomeMenu.add(new HomeMenu(R.id.btn_wallet, R.drawable.nav_wallet, R.drawable.nav_wallet_selected, R.string.menu_wallet));
		mHomeMenu.add(new HomeMenu(R.id.btn_newsfeed, R.drawable.news, R.drawable.news_selected, R.string.menu_newsfeed));
		mHomeMenu.add(new HomeMenu(R.id.btn_share, R.drawable.nav_share, R.drawable.nav_share_selected, R.string.menu_share));
		mHomeMenu.add(new HomeMenu(R.id.btn_support, R.drawable.nav_faq, R.drawable.nav_faq_selected, R.string.menu_support));
		mHomeMenu.add(new HomeMenu(R.id.btn_settings, R.drawable.nav_settings, R.drawable.nav_settings_selected, R.string.menu_settings));		
		// The adapter is kept in mMenuAdapter so the click handler can call notifyDataSetChanged
		// after each selection.
		drawerList.setAdapter(mMenuAdapter = new MenuAdapter(this, R.layout.drawer_list_item, mHomeMenu));
		drawerList.setOnItemClickListener(new AdapterView.OnItemClickListener(){
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// The row is marked checked before selectItem runs. Closing the drawer and
				// refreshing the adapter are guarded separately, so if one throws the other still
				// runs.
				drawerList.setItemChecked(position, true);
				HomeMenu h = (HomeMenu) parent.getItemAtPosition(position);
				selectItem(h);	
				try{
					mDrawerLayout.closeDrawers();
				}catch(Exception e){}
				try{
					mMenuAdapter.notifyDataSetChanged();
				}catch(Exception e){}
			}
		});		
		drawerList.setItemChecked(1, true);
		mDrawerLayout.setDrawerShadow(R.drawable.drawer_shadow, GravityCompat.START);			
		mDrawerLayout.setStatusBarBackground(R.color.color_darkchoco);
		
		mDrawerToggle = new ActionBarDrawerToggle(this, mDrawerLayout, R.string.drawer_open,
				R.string.drawer_close
				) {
			@Override
			public void onDrawerOpened(View drawerView) { 
				super.onDrawerOpened(drawerView);
				try{
					InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
					Fragment f = getSupportFragmentManager().findFragmentById(R.id.linear_main);
					imm.hideSoftInputFromWindow(f.getView().getWindowToken(), 0);
				}catch(Exception e){}
									
			}
		};
		
		mImgProfile.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				showFragment(new ProfileFragment(), true);					
			}			
		});
		if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP ) {
			drawerList.setElevation(30f);
		}		
		
		mDrawerLayout.setDrawerListener(mDrawerToggle);	
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setHomeButtonEnabled(true);			
		// The back-stack listener is the activity itself. HomeActivity does not declare that
		// interface, so the handler comes from DefaultActivity.
		getSupportFragmentManager().addOnBackStackChangedListener(this);
		// The track screen is shown only on first creation. After a recreation the fragment
		// manager restores whatever fragment was showing.
		if (savedInstanceState == null) {			
			showFragment(new TrackOrderFragment(), false);
		} 
		
		// The launching intent may carry notification extras. checkIntent does nothing with
		// intents that lack them, because the missing bundle throws inside its try.
		Intent intent = getIntent();
		if(intent!=null){			
			checkIntent(intent);
		}	
		Log.d(getClass().getName(), "NetworkManager URL_ROOT: "+NetworkManager.URL_ROOT);
		
		// Runs after the header was filled from the cache, so the server copy overwrites it when
		// it arrives. Passing true shows the wait dialog during the request.
		updateProfile(true);
		// The client is only built here. onStart connects it and onStop disconnects it, so
		// location calls made while the activity is stopped use a disconnected client.
		mGoogleApiClient = new GoogleApiClient.Builder(this)
        .addConnectionCallbacks(this)
        .addOnConnectionFailedListener(this)
        .addApi(LocationServices.API)
        .build();
		DefaultFragment.initView(getAssets(), findViewById(android.R.id.content));
		
		try{
			// Zendesk push is re-enabled with the current registration id on every creation. The
			// id is sent to the server only when it differs from the one stored under push_reg. A
			// null id skips that update. An empty id (the device not yet registered) skips both.
			String prevReg = DbManager.getInstance().getDbKeyValue("push_reg");
			String regId = GCMRegistrar.getRegistrationId(this);
			if("".equals(regId)) return;
			ZendeskConfig.INSTANCE.enablePushWithIdentifier(regId, new ZendeskCallback<PushRegistrationResponse>(){

				@Override
				public void onSuccess(PushRegistrationResponse pushRegistrationResponse) {
					Log.d("HomeActivity", "Zendesk register success "+pushRegistrationResponse.toString());
				}

				@Override
				public void onError(ErrorResponse errorResponse) {
					Log.d("HomeActivity", "Zendesk register failed "+errorResponse.toString());
				}					
			});
			if(regId!=null && !regId.equals(prevReg))
				GCMIntentService.updateReg(this, regId);		
			}catch(Exception e){}
	}	
	/**
	 * The flag is raised before anything else, so even if building or showing the dialog throws,
	 * later triggers stay suppressed. setCancelable(false) stops back presses and outside taps
	 * from dismissing it.
	 */
	private void showRateDriverDialog(String orderGuId){
		openRateDriver=true;
		try{	
			RateDriverDialog rateDriverDialog= RateDriverDialog.newInstance(orderGuId);			
			rateDriverDialog.setCancelable(false);
			rateDriverDialog.show(getSupportFragmentManager(), "RateDriver");		
		}catch(Exception e){}
	}
	@Override
	protected void onStart(){
		super.onStart();
		try{
			if(mGoogleApiClient!=null)
				mGoogleApiClient.connect();
		}catch(Exception e){}
	}
	/**
	 * Repeats the header fill from onCreate using the current cached "profile" entry. If that
	 * entry is missing, the header keeps its old values.
	 */
	public void updateMenuHeader(){
		try{
			ViewProfileResponse.Profile profile = new Gson().fromJson(
					DbManager.getInstance().getDbKeyValue("profile"), 
					ViewProfileResponse.Profile.class);		
			mImgProfile.setImageUrl(profile.PictureUrl, VolleyImageCacheManager.getInstance().getImageLoader());
			mTxtProfileName.setText(profile.FirstName+" "+profile.LastName);
			mTxtBalance.setText(ProfileFragment.formatCurrency(profile.Balance));
		}catch(Exception e){}	
	}
	@Override
	protected void onStop(){
		super.onStop();
		try{
			if(mGoogleApiClient!=null)
				mGoogleApiClient.disconnect();
		}catch(Exception e){}
	}
	@Override
	protected void onNewIntent(Intent intent){	
		// setIntent is not called, so getIntent still returns the launching intent. The new intent
		// is handled directly.
		Log.d("xxx", "on new intent "+intent);
		checkIntent(intent);
	}
	private void checkIntent(final Intent intent){	
		try{
			Log.d("xxx", "cek intent "+intent);
			Bundle args = intent.getExtras();
			// Both extras are read up front. A missing "type" makes equalsIgnoreCase throw, and
			// the outer catch turns that into a no-op.
			String orderGuId = args.getString("nId");
			String type = args.getString("type");
			Fragment f = null;
			// A stub order that carries only the id is passed into the detail fragments built
			// below.
			GetUserOrderListResponse.UserOrder userOrder = new GetUserOrderListResponse.UserOrder();
			userOrder.OrderGuId = orderGuId;
			// Type "13": a message starting with "http" opens in BrowserFragment. Any other text
			// shows in a plain OK dialog, and f stays null.
			if(type.equalsIgnoreCase("13")){
				String msg = intent.getStringExtra("message");
				if(msg.startsWith("http"))
					f = BrowserFragment.newInstance(msg);
				else{				
					try{
						Dialog alertDialog = new AlertDialog.Builder(this)         		
						.setMessage(msg)			
						.setPositiveButton("OK", null)
						.create();	
						alertDialog.show();						
					}catch(Exception e){}
				}
			}else if (type.equalsIgnoreCase("14")) {
				String msg = intent.getStringExtra("message");
				try {
					Dialog alertDialog = new AlertDialog.Builder(this)
							.setMessage(msg)
							.setPositiveButton(R.string.open, new DialogInterface.OnClickListener() {
										@Override
										public void onClick(DialogInterface dialog,int which) {
											try {
												CustomSupportActivity.show(HomeActivity.this);
											} catch (Exception e) {}
										}
									}).create();
					alertDialog.show();
				} catch (Exception e) {}
			}else if(type.equalsIgnoreCase("9")){
				userOrder.mIsFromTab = false;
				f = OrderDetailMapFragment.newInstance(userOrder);
			}else if(type.equalsIgnoreCase("11")){
				f = DeliveryOrderFragment.newInstance(userOrder);
			}else if(type.equalsIgnoreCase("12")){
				f = SelectDriverFragment.newInstance(orderGuId);			
			}else if(type.equalsIgnoreCase("5")){
				if(openRateDriver==false)
				showRateDriverDialog(orderGuId);
			}else{
				userOrder.mIsFromTab = true;
				f = OrderDetailMapFragment.newInstance(userOrder);			
			}				
			// Only the branches that set f reach showFragment. The dialog branches end here with f
			// still null.
			if(f!=null)
				showFragment(f, true, true);
		}catch(Exception e){}
		
	}
		
	/**
	 * Maps a drawer entry's id to its screen. The fragment cases pass false as showFragment's
	 * second argument, unlike the header links, which pass true. Support opens a separate
	 * activity, logout first signs out on the server, and ids without a case do nothing.
	 */
	private void selectItem(HomeMenu h){		
		switch(h.menu_id){		
		case R.id.btn_settings:
			showFragment(new SettingsFragment(), false);
			break;
		case R.id.btn_about:
			showFragment(new AboutFragment(), false);
			break;
		case R.id.btn_logout:
			// The local session is cleared only inside onSuccess. On failure an error alert is
			// shown and the stored token and profile stay in place.
			NetworkManager.getApi("SignOut", 
					new JSONObject(), 
					DefaultResponse.class, 
					new DefaultListener<DefaultResponse>(){
				@Override
				public void onSuccess(Response rawResponse,
						Response cachedResponse) {
					super.onSuccess(rawResponse, cachedResponse);
					try{	
						DefaultResponse response = Converter.toDefaultResponse(rawResponse);
						response = response.SignOut;
						// Push is disabled for the id stored under push_reg. Both callbacks are
						// empty, so the outcome does not affect logout.
						ZendeskConfig.INSTANCE.disablePush(DbManager.getInstance().getDbKeyValue("push_reg"), new ZendeskCallback<Response>(){
							@Override
							public void onSuccess(Response result) {}
							@Override
							public void onError(ErrorResponse errorResponse) {}							
						});
						// The same five keys are cleared in updateProfile's invalid-response and
						// retry-exhausted paths. The deliveryOrder preferences file is then wiped
						// with clear and apply.
						DbManager.getInstance().setDbKeyValue("pinActivated",null);
						DbManager.getInstance().setDbKeyValue("pinActive",null);
						DbManager.getInstance().setDbKeyValue("token",null);
						DbManager.getInstance().setDbKeyValue("user",null);
						DbManager.getInstance().setDbKeyValue("profile",null);
						SharedPreferences preferences=getSharedPreferences("com.galdalin.user.deliveryOrder", Context.MODE_PRIVATE);
						SharedPreferences.Editor editor=preferences.edit();						
						editor.clear();
						editor.apply();						
						// The first-time flag is written only when it is currently true, so a
						// false or missing value causes no write.
						if(PreferenceManager.getDefaultSharedPreferences(galdalinApplication.getInstance()).
																		getBoolean(DeliveryOrderFragment.ORDER_FIRST_TIME_KEY, false)
							)
							PreferenceManager.getDefaultSharedPreferences(galdalinApplication.getInstance()).
							edit().putBoolean(DeliveryOrderFragment.ORDER_FIRST_TIME_KEY, false).commit();						
						startActivity(new Intent(HomeActivity.this, LaunchActivity.class));
						HomeActivity.this.finish();
						super.onResponse(response);
					}catch(Exception e){}
				}

				@Override
				public void onFailure(RetrofitError error) {
					super.onFailure(error);
					DefaultFragment.showErrorAlert(HomeActivity.this, error);
				}				
			});			
			break;
		case R.id.btn_booknow:
			showFragment(new BookNowFragment(), false);
			break;
		case R.id.btn_track:
			showFragment(new TrackOrderFragment(), false);
			break;
		case R.id.btn_wallet:
			showFragment(new WalletFragment(), false);
			break;	
		case R.id.btn_newsfeed:
			showFragment(new NewsfeedFragment(),false);
			break;
		case R.id.btn_support:
			CustomSupportActivity.show(HomeActivity.this);
			break;
		case R.id.btn_share:
			showFragment(new ShareFragment(), false);
			break;		
		}					
	}
		
	@SuppressLint("RtlHardcoded")
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// With back-stack entries the up button pops one of them; otherwise it toggles the drawer.
		// For example, with two entries, two taps return to the root screen and a third tap opens
		// the drawer. Gravity.LEFT is fixed, hence the RTL lint suppression.
		boolean handled = false;
		switch(item.getItemId()){
		case android.R.id.home:
			FragmentManager fragmentManager = getSupportFragmentManager();
			if(fragmentManager.getBackStackEntryCount() >0){
				fragmentManager.popBackStack();
			}else{	
				if(mDrawerLayout.isDrawerOpen(Gravity.LEFT)){	
					mDrawerLayout.closeDrawers();
				}else{					
					mDrawerLayout.openDrawer(Gravity.LEFT);
				}
				
			}
			handled = true;
			break;
		default:
			handled = super.onOptionsItemSelected(item);
		}
		return handled;
	}
	
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		// Forwarding the new configuration keeps the drawer toggle's indicator consistent with the
		// rest of the screen.
		mDrawerToggle.onConfigurationChanged(newConfig);
		super.onConfigurationChanged(newConfig);
	}
	
	GoogleApiClient mGoogleApiClient;

	/**
	 * The connection callbacks are empty, so connection state is not tracked. The location methods
	 * try the client and fall back when it throws.
	 */
	@Override
	public void onConnected(Bundle connectionHint) {
	}

	@Override
	public void onConnectionFailed(ConnectionResult result) {
	}

	@Override
	public void onConnectionSuspended(int cause) {
	}
	
	/**
	 * Tries the fused last location first, then GPS, then network, and returns null when none has
	 * a fix. Exceptions from the fused call are swallowed, but those from LocationManager are not
	 * caught here.
	 */
	public Location getLastKnownLocation(){		
		Location last = null;
		try{
			last = LocationServices.FusedLocationApi.getLastLocation(mGoogleApiClient);
		}catch(Exception e){}
		if(last==null){
			LocationManager lm = (LocationManager) getSystemService(
					Context.LOCATION_SERVICE);            
			last = lm.getLastKnownLocation(LocationManager.GPS_PROVIDER);
			if (last==null) {
				last = lm.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
			}
        }
		return last;
	}
	LocationRequest mLocationRequest = null;
	@SuppressWarnings("deprecation")
	public void listeningForLocation(){
		boolean done = false;
		Log.d("yyy", "listening for location");
		try{
			try{
				// A 200 ms interval and a 0.1 m smallest displacement at high accuracy ask for
				// updates as often as the fused provider can give them, until mLocationListener
				// sees a fix under 50 m.
				mLocationRequest = LocationRequest.create()
			            .setInterval(200)
			            .setSmallestDisplacement(0.1f)
			            .setFastestInterval(200)
			            .setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
				LocationServices.FusedLocationApi.requestLocationUpdates(mGoogleApiClient, mLocationRequest, mLocationListener);
				Log.d("yyy", "listening for location 1");
				done = true;
			}catch(Exception e){
				e.printStackTrace();
			}
			// fall back to the platform location providers when the fused API is unavailable
			if(done==false){
				LocationManager lm = (LocationManager) getSystemService(
						Context.LOCATION_SERVICE); 
				try{
					// Each provider asks for updates every 1000 ms or 10 m. Each request has its
					// own try, so a failure of the GPS request does not stop the network request.
					lm.requestLocationUpdates(LocationManager.GPS_PROVIDER, 1000, 10f, mProviderLocationListener);
					Log.d("yyy", "listening for location 2");
				}catch(Exception e){
					e.printStackTrace();
				}
				try{
					lm.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 1000, 10f, mProviderLocationListener);
					Log.d("yyy", "listening for location 3");
				}catch(Exception e){
					e.printStackTrace();
				}
			}
		}catch(Exception e){}
	}
	/**
	 * Location.getAccuracy is in metres. A 35 m fix removes the fused updates, while a 120 m fix
	 * is only logged and listening goes on. The fix itself is not stored here.
	 */
	LocationListener mLocationListener = new LocationListener(){
		@Override
		public void onLocationChanged(Location location) {
			try{
				if(location.getAccuracy()<50){
					Log.d("yyy", "DONE listening 1");
					LocationServices.FusedLocationApi.removeLocationUpdates(mGoogleApiClient, mLocationListener);
				}else{
					Log.d("yyy", "listening "+location.toString());
				}
			}catch(Exception e){
				e.printStackTrace();
			}
		}
	};

	/**
	 * removeUpdates with this listener cancels both its GPS and network registrations at once. The
	 * first fix under 50 m from either provider therefore stops both.
	 */
	android.location.LocationListener mProviderLocationListener = new android.location.LocationListener(){
		@Override
		public void onLocationChanged(Location location) {	
			try{
				if(location.getAccuracy()<50){
					Log.d("yyy", "DONE listening 2");
					LocationManager lm = (LocationManager) getSystemService(
							Context.LOCATION_SERVICE); 
					lm.removeUpdates(mProviderLocationListener);
				}
			}catch(Exception e){
				e.printStackTrace();
			}
		}
		@Override
		public void onProviderDisabled(String provider) {}
		@Override
		public void onProviderEnabled(String provider) {}
		@Override
		public void onStatusChanged(String provider, int status, Bundle extras) {}
		
	};
	
	@Override
	public void onDismiss(DialogInterface dialog) {
		try{
			Fragment currentFrag = getSupportFragmentManager().findFragmentById(R.id.linear_main);
			if(currentFrag instanceof DialogInterface.OnDismissListener){
				((DialogInterface.OnDismissListener)currentFrag).onDismiss(dialog);
			}
		}catch(Exception e){
			e.printStackTrace();
		}
	}

	/**
	 * Builds an anonymous identity from the display name and email and installs it as Zendesk's
	 * current identity.
	 */
	private void setZendeskIdentity(String name, String email) {
		Identity identity = new AnonymousIdentity.Builder().withNameIdentifier(name).withEmailIdentifier(email).build();
		ZendeskConfig.INSTANCE.setIdentity(identity);
	}

	/**
	 * When showDialog is true, showWait here is paired with hideWait in both callbacks, including
	 * before each retry.
	 */
	private void updateProfile(final boolean showDialog){
		if(showDialog)
			showWait();
		
		NetworkManager.getApi("ViewProfile", new JSONObject(),ViewProfileResponse.class, new DefaultListener<ViewProfileResponse>(){		
			@Override
			public void onSuccess(Response rawResponse,Response cachedResponse) {
				super.onSuccess(rawResponse, cachedResponse);
				if(showDialog)
					hideWait();
				try{
					ViewProfileResponse response = Converter.toViewProfile(rawResponse);
					response = response.ViewProfile;
					// There are three outcomes: valid with a phone number refreshes the cache and
					// header; valid without one goes to LaunchActivity for phone setup; invalid
					// clears the session.
					if(response.isValid()){	
						// A null or empty phone number, compared without case, sends the user down
						// the sign-in path.
						if(response.Data.PhoneNumber != null && !response.Data.PhoneNumber.equalsIgnoreCase("")){
							try{
								// If caching throws, the message is shown as a toast, but the
								// header and identity hooks below are still updated from the
								// response.
								DbManager.getInstance().setDbKeyValue("profile",response.Data);
							}catch(Exception e){
								Toast.makeText(HomeActivity.this, e.getMessage(), Toast.LENGTH_SHORT).show();
							}
							
							ViewProfileResponse.Profile profile = response.Data;
							
							mImgProfile.setImageUrl(profile.PictureUrl, VolleyImageCacheManager.getInstance().getImageLoader());
							
							mTxtProfileName.setText(profile.FirstName+" "+profile.LastName);	
							mTxtBalance.setText(ProfileFragment.formatCurrency(profile.Balance));
							
							setZendeskIdentity(profile.FirstName+" "+profile.LastName, profile.Email);
							setMixPanel(profile);
							
							AppBoyUtil.setProfile(
									getApplicationContext(), profile.PhoneNumber, profile.FirstName, profile.LastName, profile.Email, profile.Country
									);
							setCrashlyticsIdentifier(profile.CountryCode, profile.PhoneNumber, profile.FirstName, profile.LastName, profile.Email);
						}else{
							String token = DbManager.getInstance().getDbKeyValue("token");
							ViewProfileResponse.Profile profile = response.Data;
							// The SignIn is built from the stored token and the profile fields,
							// with the literal "False" and "0" values passed as they stand. It
							// travels to LaunchActivity as JSON before this activity finishes.
							SignInResponse.SignIn signIn = new SignInResponse().new SignIn(
									token, "False", "False", 
									profile.PictureUrl,	profile.FirstName, profile.LastName, 
									profile.Email, profile.City, profile.State, 
									profile.Country, profile.CountryCode, "0", "0"
									);
							Intent intent = new Intent(HomeActivity.this, LaunchActivity.class);
							intent.putExtra("SignIn", new Gson().toJson(signIn));							
							startActivity(intent);
							HomeActivity.this.finish();
							showFragment(VerificationMobileFragment.newInstance(signIn), false);
						}
											
					}else{				
						// An invalid response clears the same session keys as logout and returns
						// to LaunchActivity.
						Toast.makeText(HomeActivity.this, "Authentication failed", Toast.LENGTH_SHORT).show();
						DbManager.getInstance().setDbKeyValue("pinActivated",null);
						DbManager.getInstance().setDbKeyValue("pinActive",null);
						DbManager.getInstance().setDbKeyValue("token",null);
						DbManager.getInstance().setDbKeyValue("user",null);
						DbManager.getInstance().setDbKeyValue("profile",null);
						startActivity(new Intent(HomeActivity.this, LaunchActivity.class));
						HomeActivity.this.finish();
					}						
				}catch(Exception e){}		
			}
			
			@Override
			public void onFailure(RetrofitError error){
				super.onFailure(error);
				if(showDialog)
					hideWait();
				// Trace from mRetry 0: failures 1 to 3 each retry and raise it to 1, 2 and 3; the
				// fourth failure finds 3, which is not below 3, so the session is cleared. That
				// makes four requests at most.
				if(mRetry<3){
					updateProfile(showDialog);
					mRetry++;						
				}else{
					Toast.makeText(HomeActivity.this, "Slow internet connection", Toast.LENGTH_SHORT).show();	
					DbManager.getInstance().setDbKeyValue("pinActivated",null);
					DbManager.getInstance().setDbKeyValue("pinActive",null);
					DbManager.getInstance().setDbKeyValue("token",null);
					DbManager.getInstance().setDbKeyValue("user",null);
					DbManager.getInstance().setDbKeyValue("profile",null);
					startActivity(new Intent(HomeActivity.this, LaunchActivity.class));
					HomeActivity.this.finish();
				}
			}
		});
	}
	
	
	/**
	 * An "UPDATE-PROFILE" local broadcast refreshes the profile with false, so no wait dialog is
	 * shown.
	 */
	private BroadcastReceiver mMessageReceiver = new BroadcastReceiver(){
		 @Override
		 public void onReceive(Context context, Intent intent) {
			updateProfile(false);
		 }
	};
	
	/**
	 * A "RATE-DRIVER" broadcast opens the rating dialog for its nId extra, but only if none was
	 * requested yet.
	 */
	private BroadcastReceiver mRateDriverReceiver = new BroadcastReceiver(){
		 @Override
		 public void onReceive(Context context, Intent intent) {			 
			 String orderGuId = intent.getStringExtra("nId");
			 if(openRateDriver==false){
				 showRateDriverDialog(orderGuId);
			 }			
		 }
	};
	
	@Override
	protected void onResume(){
		// Both receivers are registered here and unregistered in onPause, so local broadcasts sent
		// while the activity is paused are not received.
		LocalBroadcastManager.getInstance(this).registerReceiver(mMessageReceiver, new IntentFilter("UPDATE-PROFILE"));
		LocalBroadcastManager.getInstance(this).registerReceiver(mRateDriverReceiver, new IntentFilter("RATE-DRIVER"));
		// A non-empty order id stored under "OrderGuIDRateDriver" opens the rating dialog on
		// resume. The empty default means nothing is pending, and this class never clears the key.
		String ratedriver = PreferenceManager.getDefaultSharedPreferences(galdalinApplication.getInstance()).getString("OrderGuIDRateDriver","");
			
		if(ratedriver!=null && ratedriver.length()>0 && openRateDriver==false){
			showRateDriverDialog(ratedriver);								
		}
		
		// Uses the Mixpanel people API from DefaultActivity to show a survey if one is available.
		getMixPanelApi().getPeople().showSurveyIfAvailable(this);
		super.onResume();
	}
	@Override
	protected void onPause(){
		LocalBroadcastManager.getInstance(this).unregisterReceiver(mMessageReceiver);
		LocalBroadcastManager.getInstance(this).unregisterReceiver(mRateDriverReceiver);
		super.onPause();
	}
	@Override
	protected void onDestroy(){
		super.onDestroy();
		// Ends the platform location updates that listeningForLocation may have left running.
		((LocationManager) getSystemService(Context.LOCATION_SERVICE)).removeUpdates(mProviderLocationListener);
	}
	
	/**
	 * The user identifier joins country code and phone number with no separator; for example, "44"
	 * and "700" give "44700".
	 */
	private void setCrashlyticsIdentifier(
			String countryCode, String phone, 
			String firstName, String lastName, String email) {
		Crashlytics.setUserIdentifier(countryCode + phone);
		Crashlytics.setUserName(firstName + " " + lastName);
		Crashlytics.setUserEmail(email);
	}
}
