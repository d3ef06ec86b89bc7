/*
 * Drives phone-number and password sign-in. initViews wires the input fields, the saved-account
 * dropdown and the buttons. A login click goes to attemptLogin, which validates the input and
 * posts a "login" request. On success it stores the token, decides whether local data must be
 * synced, disables the sync services, waits for any running sync to stop, and then calls
 * startLoginFlow. AccountStore callbacks lead to completeLogin, which re-enables the services,
 * picks the current baby, refreshes reminders through the bound ReminderService and finishes the
 * screen. The dropdown, focus and keyboard listeners share the selected-account fields and
 * focusedView.
 */
package com.lorsalix.mamamia.act.userInfo;

import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.res.ColorStateList;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.PasswordTransformationMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;

import com.lorsalix.mamamia.AppConfig;
import com.lorsalix.mamamia.AppMain;
import com.lorsalix.mamamia.BabyManager;
import com.lorsalix.mamamia.Logger;
import com.lorsalix.mamamia.R;
import com.lorsalix.mamamia.RecordUtils;
import com.lorsalix.mamamia.SettingsStore;
import com.lorsalix.mamamia.act.BaseActivity2;
import com.lorsalix.mamamia.act.settings.SettingsLanguageAct;
import com.lorsalix.mamamia.net.HttpRequest;
import com.lorsalix.mamamia.dialogs.BitmapCache;
import com.lorsalix.mamamia.dialogs.BitmapUtils;
import com.lorsalix.mamamia.dialogs.DialogHelper;
import com.lorsalix.mamamia.dialogs.KeyboardUtil;
import com.lorsalix.mamamia.dialogs.ThemeDrawables;
import com.lorsalix.mamamia.service.CloudSyncService;
import com.lorsalix.mamamia.service.PictureSyncService;
import com.lorsalix.mamamia.service.ReminderService;
import com.lorsalix.mamamia.sync.AccountStore;
import com.lorsalix.mamamia.sync.EventTracker;
import com.lorsalix.mamamia.sync.SyncManager;
import com.lorsalix.mamamia.uiCustomVs.view.absListV.ParentScrollListView;
import com.lorsalix.mamamia.uiCustomVs.view.loadView.LoadingDialog;

import java.io.File;
import java.io.InputStream;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONStringer;

public class AccountLogInAct extends BaseActivity2
{
	/**
	 * Unmasked account and decrypted password of a saved account picked from the dropdown. The
	 * edit fields then show a masked number, so the login click uses these values whenever they
	 * are non-empty. Focusing a field clears them.
	 */
	private String  selectedAccount;
	private String  selectedPassword;
	/**
	 * Set when a saved account is picked. While true, the password reveal toggle refuses to turn
	 * on and the keyboard listener does not restore focus. The first focus of either edit field
	 * resets it to false.
	 */
	private boolean fromSavedAccount;

	/**
	 * Assigned in onServiceConnected. completeLogin calls refreshReminders on it, so login
	 * completion relies on the binding made in onCreate having connected.
	 */
	private ReminderService reminderService;

	/**
	 * Kept so that onDestroy can unbind the same connection that onCreate bound.
	 */
	private ServiceConnection reminderConnection;

	private ImageView     icon;
	private BitmapCache   imageCache;
	/**
	 * The edit field that last gained focus; the keyboard listener gives focus back to it when the
	 * keyboard appears.
	 */
	private View                                    focusedView;
	/**
	 * Registered through KeyboardUtil.observe in onResume and removed in onPause, so each resume
	 * adds exactly one observer.
	 */
	private ViewTreeObserver.OnGlobalLayoutListener layoutListener;

	/**
	 * Returns how far to scroll so the bottom of the forgetPsw view sits just above the keyboard.
	 * Example: screen height 1920, view bottom at 1300 and keyboard height 800 give 800 - (1920 -
	 * 1300) = 180 px. The result is negative when the view is already clear of the keyboard.
	 */
	private int calcScrollOffset(int keyboardHeight)
	{
		View forgetPsw = findViewById(R.id.forgetPsw);
		int[] loc = new int[2];
		forgetPsw.getLocationOnScreen(loc);
		int screenH = RecordUtils.getScreenHeight(this);
		int forgetPswViewBottomY = loc[1] + forgetPsw.getHeight();
		return keyboardHeight - (screenH - forgetPswViewBottomY);
	}

	/**
	 * Called from HTTP callbacks and JSON error paths, so the dismiss and the toast go through
	 * runOnUi. A code of -1 stands for a request failure or a body that could not be parsed; other
	 * codes come from the server response.
	 */
	private void showLoginError(final LoadingDialog loadingDialog, final int code)
	{
		runOnUi(new RecordUtils.Task()
		{
			@Override
			public void run()
			{
				loadingDialog.dismiss();
				Toast.makeText(AccountLogInAct.this, RecordUtils.getErrorMessage(code), Toast.LENGTH_SHORT).show();
			}
		});
	}

	/**
	 * The AccountStore listener is installed before AccountStore.login so that the callback it
	 * triggers is caught. onSyncRequired completes the login with a sync. onLocalDataFound first
	 * asks whether to move the local database; both choices complete the login without a sync, and
	 * only the primary choice migrates first.
	 */
	private void startLoginFlow ( final String account, final LoadingDialog loadingDialog, final String  password,final boolean needSync  )
	{

		AccountStore.setListener(new AccountStore.AccountListener()
		{
			@Override
			public void onSyncRequired()
			{
				runOnUi(new RecordUtils.Task()
				{
					@Override
					public void run()
					{
						Logger.error("TAG","Login 4-1");
						completeLogin(account,loadingDialog,password,true);
					}
				});
			}

			@Override
			public void onLocalDataFound()
			{
				runOnUi(new RecordUtils.Task()
				{
					@Override
					public void run()
					{
						Logger.error("TAG","Login 4-2");
						DialogHelper.showNormalDialog(false, AccountLogInAct.this, new DialogHelper.ConfirmCallback()
						{
							@Override
							public void onPrimary()
							{
								AppMain.getInstance().getStatistics().record("UI.Click.Select.AccountLogInAct.LogIn.Dialog.Apply");
								EventTracker.onEvent(AccountLogInAct.this, "AccountLogInAct_LogIn_Dialog_Apply");

								// The migration runs before completeLogin, which reads the baby
								// list from the cache manager to choose the current baby.
								AccountStore.migrateLocalDb();
								completeLogin(account,loadingDialog,password,false);
								Logger.error("TAG","Login 5-1");
							}

							@Override
							public void onSecondary()
							{
								AppMain.getInstance().getStatistics().record("UI.Click.Select.AccountLogInAct.LogIn.Dialog.Cancel");
								EventTracker.onEvent(AccountLogInAct.this, "AccountLogInAct_LogIn_Dialog_Cancel");

								completeLogin(account,loadingDialog,password,false);
								Logger.error("TAG","Login 5-2");
							}

						}, getString(R.string.warning_move_db), null);
					}
				});
			}
		});

		// Releases the cache manager before switching accounts. completeLogin fetches it again
		// through getCacheManager.
		AppMain.getInstance().releaseCacheManager();

		AccountStore.login ( account, password, needSync );
		Logger.error("TAG","Login 3-1");
	}



	/**
	 * Returns true only when the request was actually started; the login result arrives later
	 * through the callbacks. The checks run in order: network, phone format, then password format.
	 * The first one that fails shows a toast and returns false without a request.
	 */
	private boolean attemptLogin ( final String account, final String password )
	{
		boolean ret = false;
		if (!HttpRequest.isNetworkAvailable(this))
		{
			Toast.makeText(this, getString( R.string.internet_exception), Toast.LENGTH_SHORT).show();
		}
		else if (!RecordUtils.isValidPhoneNumber(account))
		{
			Toast.makeText(this, getString( R.string.account_check_photo_alert), Toast.LENGTH_SHORT).show();
		}
		else if (!RecordUtils.isValidPassword(password))
		{
			Toast.makeText(this, getString( R.string.account_check_pwd_alert), Toast.LENGTH_SHORT).show();
		}
		else
		{
			// The button shows the in-progress text until a callback or the JSON error path below
			// sets it back to the normal sign-in label.
			final String waitText = getResources().getString(R.string.account_sign_in_ing);
			final TextView logInView = (TextView) findViewById(R.id.logIn);
			logInView.setText(waitText);

			final LoadingDialog loadingDialog = new LoadingDialog(this);
			loadingDialog.show();
			loadingDialog.setStyle(0);
			loadingDialog.setState(LoadingDialog.LoadingState.LOADING_LOGIN);


			try
			{
				// Builds a request body of the form {"account":..., "pwd":..., "type":1}.
				JSONStringer jsonStringer = new JSONStringer();
				String params = jsonStringer
						.object()
						.key("account").value(account)
						.key("pwd").value(password)
						.key("type").value(1)
						.endObject()
						.toString();

				HttpRequest httpRequest = new HttpRequest("login", params, new HttpRequest.HttpRequestCallback() {
					@Override
					public boolean onStream(InputStream inputStream, int code) {
						return false;
					}

					@Override
					public boolean onSuccess(String responseStr) {
						// Every UI change in this callback goes through runOnUi. A JSONException
						// thrown anywhere below, for example from a missing token or userid, ends
						// up in the catch and is reported as -1.
						try {
							runOnUi(new RecordUtils.Task() {
								@Override
								public void run() {
									logInView.setText(getResources().getString(R.string.account_sign_in));
								}
							});
							JSONObject jsonObject = new JSONObject(responseStr);
							int code = jsonObject.getInt("code");
							// Only code 1000 counts as success. Any other code is shown through
							// getErrorMessage, and a body that won't parse is reported as -1.
							if(code == 1000){
								Logger.error("TAG","Login 1");
								// The token is stored under a key derived from the account, so
								// each saved account keeps its own token.
								String token = jsonObject.getString("token");
								SettingsStore settingsStore = SettingsStore.getInstance();
								settingsStore.setString(settingsStore.tokenName(account),token);
                                RecordUtils.Guardian guardian = AccountMngAct.loadAccount(account);
                                // A guardian without a name gets default values: the account as
                                // name, a masked nickname, and the server's userid.
                                if (TextUtils.isEmpty(guardian.name))
                                {
                                    guardian.name = account;
                                    // Keeps the first three characters and everything from index 7
                                    // on. For example, 13812345678 becomes 138****5678. The
                                    // account has already passed isValidPhoneNumber.
                                    guardian.nickname = account.substring(0,3) + "****" + account.substring ( 7 );

                                    guardian.id = jsonObject.getInt ("userid");

                                    AccountMngAct.saveAccountInfo ( guardian );
                                }

								// A sync is only considered when no account has been saved yet and
								// local data exists. More than one baby always needs a sync. A
								// single baby with a non-default id needs one. The default baby
								// needs one only if it has photos. Example: one baby with
								// AppConfig.DEFAULT_BABY_ID and 0 photos gives false.
								boolean needSync = false;
								Set<String> accountSet = SettingsStore.getInstance().getStringSet("SETTING_KEY_ACCOUNTS_SET", new TreeSet<String>());
								if (accountSet.size() == 0 && AppMain.getInstance().hasLocalData())
								{
									List<RecordUtils.Baby> babyList = AppMain.getInstance().getCacheManager().getBabies();
									if (babyList.size() > 1)
									{
										needSync = true;
									}
									else if (babyList.size() == 1)
									{
										if (babyList.get(0).babyId.equals(AppConfig.DEFAULT_BABY_ID))
										{
											if (AppMain.getInstance().getCacheManager().getPhotos(babyList.get(0).babyId).size() > 0)
												needSync = true;
											else
												needSync = false;
										}
										else
										{
											needSync = true;
										}
									}
									else
									{
										needSync = false;
									}
								}
								Logger.error("TAG","是否移动数据：" + needSync);
								AccountMngAct.saveAccountCredentials ( account, password );

								// All sync-related services are switched off here and switched
								// back on only inside completeLogin.
								PictureSyncService.setEnabled(false);
								SyncManager.getInstance().setEnabled(false);
								ReminderService.setEnabled(false);
								// If a sync is running, the login continues from the sync-finish
								// listener after requestStop. finalNeedSync is a final copy
								// because the anonymous listener can only capture effectively
								// final locals. Otherwise the flow starts at once.
								if (SyncManager.getInstance().isSyncing()) {
									final boolean finalNeedSync = needSync;
									SyncManager.getInstance().addSyncListener(new SyncManager.SyncFinishListener() {
										@Override
										public void onSyncFinished(boolean result, int code) {
											Logger.error("TAG","Login 2-1");
											startLoginFlow(account,loadingDialog, password, finalNeedSync);
										}
									});

									CloudSyncService.setEnabled( false );
									SyncManager.getInstance().requestStop();
								} else {
									CloudSyncService.setEnabled( false );
									Logger.error("TAG","Login 2-2");
									startLoginFlow(account,loadingDialog, password, needSync);
								}
							}else {
								// Any code other than 1000 is handed to showLoginError, which maps
								// it to a message.
								showLoginError(loadingDialog,jsonObject.getInt("code"));
							}
						}catch (JSONException e){
							showLoginError(loadingDialog,-1);
							e.printStackTrace();
						}
						return false;
					}

					@Override
					public boolean onFailure(String responseStr) {
						runOnUi(new RecordUtils.Task() {
							@Override
							public void run() {
								logInView.setText(getResources().getString(R.string.account_sign_in));
							}
						});
						showLoginError(loadingDialog,-1);
						return false;
					}});
				httpRequest.start();

				// The request has been started; success or failure is reported asynchronously.
				ret = true;
			}
			catch (JSONException e)
			{
				e.printStackTrace();
				// This path runs on the caller's thread, so the label is reset directly.
				// showLoginError still posts the dismiss through runOnUi.
				logInView.setText(getResources().getString(R.string.account_sign_in));
				showLoginError(loadingDialog,-1);
			}
		}

		return ret;
	}

	/**
	 * Has two branches. With needSync, a background thread downloads patches and then posts the
	 * rest of the work to the UI thread. Without it, everything runs on the calling thread; the
	 * callers in this class invoke it from runOnUi tasks or dialog callbacks. Both branches end
	 * with a success toast, starting services, refreshing reminders and finish().
	 */
	private void completeLogin(final String account, final LoadingDialog loadingDialog, String password, final boolean needSync)
	{
		final BabyManager babyManager = AppMain.getInstance().getCacheManager();

		if (needSync)
		{
			new Thread()
			{
				@Override
				public void run()
				{
					Logger.error("TAG","Login 6");
					runOnUi(new RecordUtils.Task()
					{
						@Override
						public void run()
						{
							loadingDialog.setMessage ( getString ( R.string.account_sync_data ) );
						}
					});

					boolean syncResult = false;
					// The syncing flag brackets initPaths and downloadPatches, so isSyncing
					// reports true during the download. syncResult is true only if both steps
					// return true; the flag is reset either way.
					SyncManager.getInstance().setSyncing(true);
					if ( SyncManager.getInstance().initPaths(true) )
					{
						if (SyncManager.getInstance().downloadPatches())
						{
							syncResult = true;
						}
					}
					SyncManager.getInstance().setSyncing(false);


					// 启用所有与同步相关的服务
					CloudSyncService.setEnabled(true);
					// Only the sync branch requests a full cloud sync; the no-sync branch enables
					// the services without it.
					CloudSyncService.setFullSync( true );
					PictureSyncService.setEnabled(true);
					SyncManager.getInstance().setEnabled(true);
					SyncManager.getInstance().setCloudDbChecked(true);
					ReminderService.setEnabled(true);

					final boolean finalSyncResult = syncResult;
					runOnUi(new RecordUtils.Task()
					{
						@Override
						public void run ()
						{
							SettingsStore settings = SettingsStore.getInstance();

							// Starts from the account's last baby id, defaulting to "-1". If that
							// id is "-1" or the baby no longer exists, it falls back to the first
							// baby, or "-1" when there are none, and saves the choice back under
							// the account's key.
							String bid = settings.getString(AccountMngAct.lastBabyKey(account), "-1");
							if ( bid.equals ( "-1" ) || babyManager.getBaby ( bid ) == null )
							{
								List<RecordUtils.Baby> babies = babyManager.getBabies();
								if ( babies != null && babies.size () > 0 )
									bid = babies.get ( 0 ).babyId;
								else
									bid = "-1";
								settings.setString(AccountMngAct.lastBabyKey(account), bid);
							}

							// CURRENT_BABY_ID is written even when it is "-1", replacing any id
							// left from the previous account.
							SettingsStore.getInstance().setString(
									"CURRENT_BABY_ID",
									bid);
							if ( !bid.equals ( "-1" ) )
							{
								// The role comes from the per-baby role key and defaults to
								// "Mother" when nothing is stored for that baby.
								babyManager.setCurrentRole(settings.getString(
										settings.babyRoleKey(bid),
										"Mother"));
							}

							// The login counts as successful even when the patch download failed;
							// in that case the sync-failure text is appended to the toast.
							if(finalSyncResult){
								Toast.makeText(AccountLogInAct.this, getResources().getString(R.string.account_sign_in_success), Toast.LENGTH_SHORT).show();
							}else {
								Toast.makeText(AccountLogInAct.this, getResources().getString(R.string.account_sign_in_success) + " " + getResources().getString(R.string.account_sync_data_fail), Toast.LENGTH_SHORT).show();
							}
							loadingDialog.dismiss();

							AppMain app = AppMain.getInstance();
							// Services are started only if they are not already running, checked
							// by their fully qualified class name.
							if ( !app.isServiceRunning("com.lorsalix.mamamia.service.CloudSyncService") )
								app.startService(new Intent(app, CloudSyncService.class));
							if ( !app.isServiceRunning("com.lorsalix.mamamia.service.PictureSyncService") )
								app.startService(new Intent(app, PictureSyncService.class));

							reminderService.refreshReminders();

							// The caller receives the account and RESULT_BOOL_LOGIN_OK=true as
							// extras.
							Intent data = new Intent();
						data.putExtra("account", account);
						data.putExtra("RESULT_BOOL_LOGIN_OK", true);
						setResult(RESULT_OK, data);
						finish();
						}
					});
				}
			}.start();
		}
		else
		{
			CloudSyncService.setEnabled(true);
			PictureSyncService.setEnabled(true);
			SyncManager.getInstance().setEnabled(true);
			SyncManager.getInstance().setCloudDbChecked(true);
			ReminderService.setEnabled(true);

			SettingsStore settings = SettingsStore.getInstance();

			// Unlike the sync branch, this path only falls back when the stored id is "-1", and
			// does not write the fallback back to the account's key.
			String bid = settings.getString(AccountMngAct.lastBabyKey(account), "-1");
			if ( bid.equals ( "-1" ) )
			{
				List<RecordUtils.Baby> babies = babyManager.getBabies();
				if ( babies != null && babies.size () > 0 )
					bid = babies.get ( 0 ).babyId;
				else
					bid = "-1";
			}

			SettingsStore.getInstance().setString(
					"CURRENT_BABY_ID",
					bid);
			if ( !bid.equals ( "-1" ) )
			{
				babyManager.setCurrentRole(settings.getString(
						settings.babyRoleKey(bid),
						"Mother"));
			}

			Toast.makeText(AccountLogInAct.this, getResources().getString(R.string.account_sign_in_success), Toast.LENGTH_SHORT).show();
			loadingDialog.dismiss();


			AppMain app = AppMain.getInstance();
			if ( !app.isServiceRunning("com.lorsalix.mamamia.service.CloudSyncService") )
				app.startService(new Intent(app, CloudSyncService.class));
			if ( !app.isServiceRunning("com.lorsalix.mamamia.service.PictureSyncService") )
				app.startService(new Intent(app, PictureSyncService.class));
			reminderService.refreshReminders();

			// When the screen was opened with an accountValid extra, it sets the
			// accountInvalidHandled flag (not declared in this class) and finishes without setting
			// a result. Otherwise it returns the same extras as the sync branch.
			if(getIntent().getIntExtra("accountValid", -1) != -1){
				accountInvalidHandled = true;
				finish();
			}else{
				Intent data = new Intent();
				data.putExtra("account", account);
				data.putExtra("RESULT_BOOL_LOGIN_OK", true);
				setResult(RESULT_OK, data);
				finish();
			}
		}
	}

	/**
	 * Applies theme colors and drawables, shows the current account's avatar, and wires the text,
	 * focus, dropdown and click listeners. It also sizes the bottom area once the first layout
	 * pass is done, and prefills the account when the screen was opened with accountValid=1.
	 */
	@SuppressWarnings("deprecation")
	private void initViews()
	{
		// The theme id comes from settings, with the blue style as the default. Any attribute the
		// theme lacks reads as color 0.
		int themeId = SettingsStore.getInstance().getInt("THEME_ID", R.style.AppThemeBlue);
		TypedArray ta = obtainStyledAttributes(themeId, R.styleable.ThemeAttrs);
		int colorPrimary         = ta.getColor(R.styleable.ThemeAttrs_mainButtonColor, 0);
		int colorPrimaryLight    = ta.getColor(R.styleable.ThemeAttrs_mainButtonPressedColor, 0);
		int colorHeadBackground  = ta.getColor(R.styleable.ThemeAttrs_themeTextColor, 0);
		int colorSecondaryText   = ta.getColor(R.styleable.ThemeAttrs_themeTextPressedColor, 0);
		int colorDivider         = ta.getColor(R.styleable.ThemeAttrs_lineColor, 0);
		int colorFocus           = ta.getColor(R.styleable.ThemeAttrs_highlightTextColor, 0);
		ta.recycle();
		// The eight entries are the x and y radii of the four corners, all set to 4dp, for the
		// filled pressed-state background.
		float rectRadius[] = new float [ 8 ];
		int rad = RecordUtils.dpToPx ( AccountLogInAct.this, 4 );
		for ( int i = 0; i < rectRadius.length; i++ )
			rectRadius[i] = rad;
		// btnRectNormal is the outlined look used while either field is empty. btnRectPressed and
		// btnTxtColors are applied once both fields have text.
		Drawable btnRectNormal = ThemeDrawables.createStrokedRoundRect(0
				,rad,0,colorPrimaryLight);
		Drawable btnRectPressed = ThemeDrawables.createStateCornerDrawable(colorPrimaryLight,colorPrimary
				,rectRadius);
		ColorStateList btnTxtColors = ThemeDrawables.createStateColorList(colorSecondaryText,colorHeadBackground);


		int colorAccent = ThemeDrawables.ThemeColors.getColorFourth();
		ImageView deleteV1 = (ImageView) findViewById(R.id.delete1);
		ImageView deleteV2 = (ImageView) findViewById(R.id.delete2);
		ThemeDrawables.TintedBitmapDrawable iconDelete = new ThemeDrawables.TintedBitmapDrawable(getResources(), R.drawable.ic_delete, colorAccent);
		deleteV1.setImageDrawable(iconDelete);
		deleteV2.setImageDrawable(iconDelete);

		ThemeDrawables.TintedBitmapDrawable up = new ThemeDrawables.TintedBitmapDrawable(getResources(), R.drawable.ic_arrow_up, colorAccent);
		ThemeDrawables.TintedBitmapDrawable down = new ThemeDrawables.TintedBitmapDrawable(getResources(), R.drawable.ic_arrow_down, colorAccent);
		ThemeDrawables.TintedBitmapDrawable see = new ThemeDrawables.TintedBitmapDrawable(getResources(), R.drawable.ic_edit_eye_open, colorAccent);
		ThemeDrawables.TintedBitmapDrawable unsee = new ThemeDrawables.TintedBitmapDrawable(getResources(), R.drawable.ic_edit_eye_close, colorAccent);

		((CheckBox)findViewById(R.id.check1)).setButtonDrawable(ThemeDrawables.createCheckedSelector(up, down));
		((CheckBox)findViewById(R.id.check2)).setButtonDrawable(ThemeDrawables.createCheckedSelector(see, unsee));

		// "-1" means no account is signed in; in that case the avatar keeps whatever the layout
		// set.
		String currentAccount = SettingsStore.getInstance().getString("SETTING_KEY_CUR_ACCOUNT", "-1");

		icon = (ImageView) findViewById(R.id.icon);
		imageCache = AppMain.getInstance().getMemCache();

		if (!currentAccount.equals("-1"))
		{
			RecordUtils.Guardian guardian = AccountMngAct.loadAccount(currentAccount);

			// An empty avatar path shows the launcher icon. A path to an existing file shows a
			// rounded bitmap from the memory cache, decoding and caching it when the cache entry
			// is missing or recycled. In any other case the icon is left unchanged.
			if (TextUtils.isEmpty(guardian.avatarPath))
			{
				icon.setImageResource(R.mipmap.ic_launcher);
			}
			else if (!TextUtils.isEmpty(guardian.avatarPath) && new File(guardian.avatarPath).exists())
			{
				Bitmap bp = imageCache.get(guardian.avatarPath);
				if (bp == null || bp.isRecycled())
				{
					bp = BitmapUtils.toRoundCorner(BitmapUtils.decodeBitmap(guardian.avatarPath, 100, 1), true,
							1, 50);
					imageCache.put(guardian.avatarPath, bp);
				}
				icon.setImageBitmap(bp);
			}
			else if (!TextUtils.isEmpty(guardian.avatarUrl))
			{
			}
		}

		final TableLayout bindLayout = (TableLayout) findViewById(R.id.bindLayout);
		final EditText accountEdit = (EditText) findViewById(R.id.edit1);
		final EditText pswEdit = (EditText) findViewById(R.id.edit2);
		final TextView logInButton = (TextView) findViewById(R.id.logIn);

		final View underLine1 = findViewById(R.id.underLine1);
		final View underLine2 = findViewById(R.id.underLine2);

		Drawable left = ThemeDrawables.createCheckedBitmapDrawable(this,R.drawable.ic_back);
		ImageView leftIcon = (ImageView) findViewById(R.id.leftIcon);
		leftIcon.setImageDrawable(left);
		findViewById(R.id.rightText).setVisibility(View.VISIBLE);
		((TextView)findViewById(R.id.rightText)).setTextSize(17);
		((TextView)findViewById(R.id.rightText)).setText( getResources().getString(R.string.settings_language));
		((TextView)findViewById(R.id.rightText))
				.setTextColor(ThemeDrawables.getThemeTextColorList());
		((TextView)findViewById(R.id.forgetPsw))
				.setTextColor(ThemeDrawables.getThemeTextColorList());
		((TextView)findViewById(R.id.signUp))
				.setTextColor(ThemeDrawables.getThemeTextColorList());
		((TextView)findViewById(R.id.more))
				.setTextColor(ThemeDrawables.getThemeTextColorList());
		findViewById(R.id.captionTLayout).setVisibility(View.INVISIBLE);


		logInButton.setBackgroundDrawable(btnRectNormal);
		logInButton.setText(getResources().getString(R.string.account_sign_in));
		logInButton.setTextColor(colorSecondaryText);
		underLine1.setBackgroundColor(colorDivider);
		underLine2.setBackgroundColor(colorDivider);

		// Both watchers read both fields. The button switches to its active style only when
		// account and password are both non-empty, and each field's delete icon is visible only
		// while that field has text.
		accountEdit.addTextChangedListener(new TextWatcher()
		{
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count)
			{
				String account = accountEdit.getText().toString();
				String password = pswEdit.getText().toString();
				if (TextUtils.isEmpty(account) || TextUtils.isEmpty(password)){
					logInButton.setBackgroundDrawable(btnRectNormal);
					logInButton.setTextColor(colorSecondaryText);
				}
				else
				{
					logInButton.setBackgroundDrawable(btnRectPressed);
					logInButton.setTextColor(btnTxtColors);
				}

				if (TextUtils.isEmpty(account))
				{
					findViewById(R.id.delete1).setVisibility(View.GONE);

				}
				else
				{
					findViewById(R.id.delete1).setVisibility(View.VISIBLE);
				}

			}

			@Override
			public void afterTextChanged(Editable s) {}
		});

		pswEdit.addTextChangedListener(new TextWatcher()
		{
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count)
			{
				String account = accountEdit.getText().toString();
				String password = pswEdit.getText().toString();
				if (TextUtils.isEmpty(account) || TextUtils.isEmpty(password)) {
					logInButton.setBackgroundDrawable(btnRectNormal);
					logInButton.setTextColor(colorSecondaryText);
				}
				else
				{
					logInButton.setBackgroundDrawable(btnRectPressed);
					logInButton.setTextColor(btnTxtColors);
				}

				if (TextUtils.isEmpty(password))
				{
					findViewById(R.id.delete2).setVisibility(View.GONE);
				}
				else
				{
					findViewById(R.id.delete2).setVisibility(View.VISIBLE);

				}
			}

			@Override
			public void afterTextChanged(Editable s) {}
		});

		// On focus after a saved-account pick, both fields and both selected values are cleared,
		// so the user types a fresh account instead of editing the masked one.
		accountEdit.setOnFocusChangeListener(new View.OnFocusChangeListener()
		{
			@Override
			public void onFocusChange(View v, boolean hasFocus)
			{
				if (hasFocus)
				{
					if (fromSavedAccount || !TextUtils.isEmpty(selectedAccount))
					{
						fromSavedAccount = false;
						accountEdit.setText("");
						pswEdit.setText("");
						selectedAccount = "";
						selectedPassword = "";
					}
					else if( !TextUtils.isEmpty(selectedAccount) && TextUtils.isEmpty(selectedPassword))
					{
						accountEdit.setText("");
						selectedAccount = "";
					}

					AppMain.getInstance().getStatistics().record("UI.Click.AccountLogInAct.AccountInput");
					EventTracker.onEvent(AccountLogInAct.this, "AccountLogInAct_AccountInput");

					// Records this field for the keyboard listener and highlights its underline.
					// Losing focus restores the divider color and hides the delete icon.
					focusedView = v;
					underLine1.setBackgroundColor(colorFocus);
					if (!TextUtils.isEmpty(accountEdit.getText().toString()))
					{
						findViewById(R.id.delete1).setVisibility(View.VISIBLE);
					}
				}
				else
				{
					underLine1.setBackgroundColor(colorDivider);
					findViewById(R.id.delete1).setVisibility(View.GONE);
				}
			}
		});

		pswEdit.setOnFocusChangeListener(new View.OnFocusChangeListener()
		{
			@Override
			public void onFocusChange(View v, boolean hasFocus)
			{
				if (hasFocus)
				{
					AppMain.getInstance().getStatistics().record("UI.Click.AccountLogInAct.PswInput");
					EventTracker.onEvent(AccountLogInAct.this, "AccountLogInAct_PswInput");

					// Only the password is cleared here; the account field and selectedAccount
					// keep their values.
					if (fromSavedAccount || !TextUtils.isEmpty(selectedPassword))
					{
						fromSavedAccount = false;
						pswEdit.setText("");
						selectedPassword = "";
					}

					focusedView = v;
					underLine2.setBackgroundColor(colorFocus);
					if (!TextUtils.isEmpty(pswEdit.getText().toString()))
					{
						findViewById(R.id.delete2).setVisibility(View.VISIBLE);
					}
				}
				else
				{
					underLine2.setBackgroundColor(colorDivider);
					findViewById(R.id.delete2).setVisibility(View.GONE);
				}
			}
		});

		((ViewGroup)findViewById(R.id.check1).getParent()).setOnClickListener ( new View.OnClickListener ()
		{
			// The whole parent row acts as the dropdown toggle, and the change is handled by
			// check1's checked listener.
			@Override
			public void onClick ( View v )
			{
				((CheckBox)findViewById(R.id.check1)).setChecked(!((CheckBox)findViewById(R.id.check1)).isChecked());
				AppMain.getInstance().getStatistics().record("UI.Click.AccountLogInAct.AccountSpinner");
				EventTracker.onEvent(AccountLogInAct.this, "AccountLogInAct_AccountSpinner");
			}
		} );

		((ViewGroup)findViewById(R.id.check2).getParent()).setOnClickListener ( new View.OnClickListener ()
		{
			@Override
			public void onClick ( View v )
			{
				// The reveal toggle is blocked by the row while a saved account's decrypted
				// password is in the field.
				if(!fromSavedAccount)
				{
					((CheckBox) findViewById(R.id.check2)).setChecked(!((CheckBox) findViewById(R.id.check2)).isChecked());
				}
			}
		} );

		// With no saved accounts, the dropdown row is hidden and check1 gets no listener at all.
		final Set<String> accountsSet = SettingsStore.getInstance().getStringSet(
				"SETTING_KEY_ACCOUNTS_SET", new TreeSet<String>());

		if (accountsSet.size() == 0)
		{
			((ViewGroup)findViewById(R.id.check1).getParent()).setVisibility(View.GONE);
		}
		else
		{
			((CheckBox) findViewById(R.id.check1)).setOnCheckedChangeListener ( new CompoundButton.OnCheckedChangeListener ()
			{
				@Override
				public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
				{
					if (accountsSet.size() == 0)
						return;

					if (isChecked)
					{
						// Checking builds a new TableRow holding a 1x1 spacer and the list,
						// inserted at index 2 of bindLayout. The height is 54dp per account up to
						// 162dp, which is three rows. Example: 2 accounts give 108dp; 5 accounts
						// give 162dp and the list scrolls.
						ScrollView scrollV = (ScrollView)findViewById(R.id.scrollRoot);
						TableRow tl = new TableRow(AccountLogInAct.this);

						ParentScrollListView listView = new ParentScrollListView ( AccountLogInAct.this );
						listView.setParentScrollableView(scrollV);
						// An empty ColorDrawable as selector removes the pressed highlight on
						// rows.
						listView.setSelector(new ColorDrawable());
						listView.setVerticalScrollBarEnabled (false);
						TableRow.LayoutParams maxSizeParams;

						final String accountKeys[] = accountsSet.toArray(new String[0]);

						if (accountKeys.length < 3)
						{
							maxSizeParams = new TableRow.LayoutParams (TableRow.LayoutParams.WRAP_CONTENT,
									RecordUtils.dpToPx ( AccountLogInAct.this, (accountKeys.length * 54) ));
						}
						else
						{
							maxSizeParams = new TableRow.LayoutParams (TableRow.LayoutParams.WRAP_CONTENT,
									RecordUtils.dpToPx(AccountLogInAct.this, 162));
						}

						// span 2 with weight 1 lets the list cover both table columns after the
						// spacer cell.
						maxSizeParams.weight = 1;
						maxSizeParams.span = 2;

						// The fixed id lets the unchecked branch find the list and remove its
						// parent row.
						listView.setId(R.id.listView);
						listView.setLayoutParams(maxSizeParams);
						listView.setAdapter(new BaseAdapter()
						{
							@Override
							public int getCount()
							{
								return accountKeys.length;
							}

							@Override
							public Object getItem(int position)
							{
								return keyAt(position);
							}

							@Override
							public long getItemId(int i)
							{
								return i;
							}

                            public String keyAt(int pos)
                            {
	                            return accountKeys[pos];
                            }

							@Override
							public View getView(final int position, View view, ViewGroup parent)
							{
								// Recycled rows reuse the TextView and ImageView stored in the tag
								// instead of calling findViewById again.
								AccountItemHolder holder;
								if (view == null)
								{
									holder = new AccountItemHolder();
									view = LayoutInflater.from(AccountLogInAct.this).inflate(R.layout
											.list_item_account_login_spinner, null);
									holder.title = (TextView) view.findViewById(R.id.text1);
									holder.icon = (ImageView) view.findViewById(R.id.icon_spinner);
									view.setTag(holder);
								}
								else
								{
									holder = (AccountItemHolder) view.getTag();
								}

								String str = keyAt(position);

								// Shows the first three characters, four asterisks, then
								// everything from index 7 on.
								holder.title.setText(str.substring(0, 3) + "****" + str.substring ( 7 ) );

								RecordUtils.Guardian guardian = AccountMngAct.loadAccount(keyAt(position));
								// Avatar rules are the same as for the main icon: empty path gives
								// the launcher icon, an existing file gives a cached rounded
								// bitmap.
								if (TextUtils.isEmpty(guardian.avatarPath))
								{
									holder.icon.setImageResource(R.mipmap.ic_launcher);
								}
								else if (!TextUtils.isEmpty(guardian.avatarPath) && new File(guardian.avatarPath).exists())
								{
									Bitmap bp = imageCache.get(guardian.avatarPath);
									if (bp == null || bp.isRecycled())
									{
										bp = BitmapUtils.toRoundCorner(BitmapUtils.decodeBitmap(guardian.avatarPath, 100, 1),true,
												1, 50);
										imageCache.put(guardian.avatarPath, bp);
									}
									holder.icon.setImageBitmap(bp);
								}
								else if (!TextUtils.isEmpty(guardian.avatarPath))
								{
								}

								return view;
							}

							class AccountItemHolder
							{
								TextView title;
								ImageView icon;
							}
						});

						listView.setOnItemClickListener(new AdapterView.OnItemClickListener()
						{
							@Override
							public void onItemClick(AdapterView<?> parent, View view, int position, long id)
							{
								AppMain.getInstance().getStatistics().record("UI.Click.Select.AccountLogInAct.AccountSpinner.Account");
								EventTracker.onEvent(AccountLogInAct.this, "AccountLogInAct_AccountSpinner_Account");

								AccountMngAct.AccountItem item =
										AccountMngAct.newAccountItem(accountKeys[position]);

								// Fields lose focus before their text is replaced, and focus then
								// goes to focusV. The selection and fromSavedAccount are set only
								// after that, so the focus listeners do not clear the text just
								// filled in.
								accountEdit.clearFocus();
								pswEdit.clearFocus();
								// The field shows a masked form, while selectedAccount keeps the
								// full accountId that the login click will send.
								String phone = item.maskedName.substring ( 0, 3 ) + "****" + item.maskedName.substring ( 7 );
								accountEdit.setText(phone);
								String decodePsw = AccountMngAct.decryptAccountToken(item.accountId);
								pswEdit.setText(decodePsw);

								// Unchecking check1 runs its listener, which removes the dropdown
								// row.
								buttonView.setChecked(false);

								findViewById(R.id.focusV).requestFocus();

								selectedAccount = item.accountId;
								selectedPassword = decodePsw;

								// Unchecking check2 switches the field back to password masking
								// before the saved password stays in it.
								if(((CheckBox) findViewById(R.id.check2)).isChecked()){
									((CheckBox) findViewById(R.id.check2)).setChecked(false);
								}
								fromSavedAccount = true;

								RecordUtils.Guardian guardian = AccountMngAct.loadAccount(accountKeys[position]);
								if (TextUtils.isEmpty(guardian.avatarPath))
								{
									icon.setImageResource(R.mipmap.ic_launcher);
								}
								else if (!TextUtils.isEmpty(guardian.avatarPath) && new File(guardian.avatarPath).exists())
								{
									Bitmap bp = imageCache.get(guardian.avatarPath);
									if (bp == null || bp.isRecycled())
									{
										bp = BitmapUtils.toRoundCorner(BitmapUtils.decodeBitmap(guardian.avatarPath, 100, 1),true,
												1, 50);
										imageCache.put(guardian.avatarPath, bp);
									}
									icon.setImageBitmap(bp);
								}
								else if (!TextUtils.isEmpty(guardian.avatarUrl))
								{
								}

								findViewById(R.id.delete1).setVisibility(View.GONE);
								findViewById(R.id.delete2).setVisibility(View.GONE);
							}
						});

						View sp = new View(AccountLogInAct.this);
						sp.setLayoutParams(new TableRow.LayoutParams(1, 1));
						tl.addView(sp);
						tl.addView(listView);
						bindLayout.addView(tl, 2);
					}
					else
					{
						// The row is found through the list's fixed id; if no list exists, nothing
						// is removed.
						View lv = findViewById(R.id.listView);
						if (lv != null)
							bindLayout.removeView((TableRow) lv.getParent());
					}
				}
			} );
		}

		((CheckBox)findViewById(R.id.check2)).setOnCheckedChangeListener ( new CompoundButton.OnCheckedChangeListener ()
		{
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
			{
				// Checked shows the password as plain text. While a saved account is selected, the
				// box unchecks itself, which runs this listener again with false and reapplies
				// password masking.
				if (isChecked)
				{
					if(fromSavedAccount)
					{
						buttonView.setChecked(false);
						return;
					}
					AppMain.getInstance().getStatistics().record("UI.Click.AccountLogInAct.PswTrans");
					EventTracker.onEvent(AccountLogInAct.this, "AccountLogInAct_PswTrans");

					pswEdit.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
				}
				else
				{
					pswEdit.setTransformationMethod(PasswordTransformationMethod.getInstance());
					AppMain.getInstance().getStatistics().record("UI.Click.AccountLogInAct.PswHideTrans");
					EventTracker.onEvent(AccountLogInAct.this, "AccountLogInAct_PswHideTrans");
				}

				// Hides the password delete icon when the field is not focused.
				if (!pswEdit.isFocused())
				{
					findViewById(R.id.delete2).setVisibility(View.GONE);
				}
			}
		} );

		// One listener serves all the buttons and dispatches on the clicked view's id.
		View.OnClickListener listener = new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				switch (v.getId())
				{
					case R.id.leftLayout:
						AppMain.getInstance().getStatistics().record("UI.Click.AccountLogInAct.Back");
						EventTracker.onEvent(AccountLogInAct.this, "AccountLogInAct_Back");
						onBackPressed();
						break;
					case R.id.rightLayout:
						AppMain.getInstance().getStatistics().record("UI.Click.AccountLogInAct.Language");
						EventTracker.onEvent(AccountLogInAct.this, "AccountLogInAct_Language");
						startActivity(new Intent(AccountLogInAct.this, SettingsLanguageAct.class));
						break;
					case R.id.logIn:
						AppMain.getInstance().getStatistics().record("UI.Click.AccountLogInAct.LogIn");
						EventTracker.onEvent(AccountLogInAct.this, "AccountLogInAct_LogIn");
						String account;
						String password;
						// The selected values win over the field text, because after a dropdown
						// pick the account field holds a masked number.
						if(TextUtils.isEmpty(selectedAccount)){
							account = accountEdit.getText().toString();
						}else {
							account = selectedAccount;
						}
						if(TextUtils.isEmpty(selectedPassword)){
							password = pswEdit.getText().toString();
						}else {
							password = selectedPassword;
						}
						if (!TextUtils.isEmpty(account) && !TextUtils.isEmpty(password))
						{
							String accountId = SettingsStore.getInstance().getString(
									"SETTING_KEY_CUR_ACCOUNT", "-1");
							// Signing in again to the account that is already current is refused
							// with a toast.
							if (!accountId.equals("-1") && account.equals(accountId))
							{
								Toast.makeText(AccountLogInAct.this,getString( R.string.account_alert_logged_in),
										Toast.LENGTH_SHORT).show();
							}
							else
								attemptLogin(account, password);
						}
						break;
					case R.id.delete1:
						AppMain.getInstance().getStatistics().record("UI.Click.AccountLogInAct.AccountDelete");
						EventTracker.onEvent(AccountLogInAct.this, "AccountLogInAct_AccountDelete");
						accountEdit.setText("");
						break;
					case R.id.delete2:
						AppMain.getInstance().getStatistics().record("UI.Click.AccountLogInAct.PswDelete");
						EventTracker.onEvent(AccountLogInAct.this, "AccountLogInAct_PswDelete");
						pswEdit.setText("");
						break;
					case R.id.forgetPsw:
						AppMain.getInstance().getStatistics().record("UI.Click.AccountLogInAct.ForgetPsw.Pop");
						EventTracker.onEvent(AccountLogInAct.this, "AccountLogInAct_ForgetPsw_Pop");
						// A one-element array lets the item listener reach the dialog, which is
						// only assigned after showIosListDialog returns.
						final Dialog dialogs[] = new Dialog[1];
						dialogs[0] = DialogHelper.showIosListDialog(AccountLogInAct.this, new int[][]
								{
										{
												R.string.account_find_psw_phone
										}
								}, new AdapterView.OnItemClickListener[]
								{
										new AdapterView.OnItemClickListener()
										{
											@Override
											public void onItemClick(AdapterView<?> parent, View view, int position, long id)
											{
												dialogs[0].cancel();

												// Both positions open ResetPwdAct with the position
												// as resetType; only the recorded statistic differs.
												if (position == 0)
												{
													AppMain.getInstance().getStatistics().record("UI.Click.Select.AccountLogInAct.ForgetPsw.Pop.ResetByPhone");
													EventTracker.onEvent(AccountLogInAct.this, "AccountLogInAct_ForgetPsw_Pop_ResetByPhone");
												}
												else
												{
													AppMain.getInstance().getStatistics().record("UI.Click.Select.AccountLogInAct.ForgetPsw.Pop.ResetByEmail");
													EventTracker.onEvent(AccountLogInAct.this, "AccountLogInAct_ForgetPsw_Pop_ResetByEmail");
												}

												if (position == 0)
												{
													Intent it = new Intent(AccountLogInAct.this, ResetPwdAct.class);
													it.putExtra("resetType", position);
													startActivity(it);
												}
												else
												{
													Intent it = new Intent(AccountLogInAct.this, ResetPwdAct.class);
													it.putExtra("resetType", position);
													startActivity(it);
												}
											}
										}
								});
						break;
					case R.id.signUp:
						// When this screen was opened from sign-up, finishing returns to it.
						// Otherwise sign-up starts with request code 118, which onActivityResult
						// handles.
						if(getIntent().getBooleanExtra("isFromSignUp",false))
						{
							finish();
						}
						else
						{
							Intent signUpIntent = new Intent(AccountLogInAct.this, AccountSignUpAct.class);
							signUpIntent.putExtra("isFromLogIn", true);
							startActivityForResult(signUpIntent, 118);
						}
						break;
					case R.id.more:
						AppMain.getInstance().getStatistics().record("UI.Click.AccountLogInAct.More.Pop");
						EventTracker.onEvent(AccountLogInAct.this, "AccountLogInAct_More_Pop");
						final Dialog dialogs2[] = new Dialog[1];
						dialogs2[0] = DialogHelper.showIosListDialog(AccountLogInAct.this, new int[][]{{R.string.account_having_trouble}}, new AdapterView.OnItemClickListener[]
								{
										new AdapterView.OnItemClickListener()
										{
											@Override
											public void onItemClick(AdapterView<?> parent, View view, int position, long id)
											{
												AppMain.getInstance().getStatistics().record("UI.Click.Select.AccountLogInAct.More.Pop.HavingTrouble");
												EventTracker.onEvent(AccountLogInAct.this, "AccountLogInAct_More_Pop_HavingTrouble");
												dialogs2[0].cancel();
											}
										}
								});
						break;
					default:
						break;
				}
			}
		};

		findViewById(R.id.leftLayout).setOnClickListener(listener);
		findViewById(R.id.rightLayout).setOnClickListener(listener);
		logInButton.setOnClickListener(listener);
		findViewById(R.id.delete1).setOnClickListener(listener);
		findViewById(R.id.delete2).setOnClickListener(listener);
		findViewById(R.id.forgetPsw).setOnClickListener(listener);
		findViewById(R.id.signUp).setOnClickListener(listener);
		findViewById(R.id.more).setOnClickListener(listener);


		final View focusView = findViewById(R.id.focusV);
		// A one-shot listener that removes itself on the first layout pass. It then sizes the
		// "more" container to fill the space below focusV. Example: screen 1920, focusV bottom
		// 1200, bottom margin 20 and top margin 30 give 1920 - 1220 - 30 = 670 px.
		focusView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener()
		{
			@Override
			public void onGlobalLayout()
			{
				// Both branches remove the listener; they differ only in the method name available
				// on each API level.
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN)
					focusView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
				else
					focusView.getViewTreeObserver().removeGlobalOnLayoutListener(this);

				int[] loc = new int[2];
				focusView.getLocationOnScreen(loc);
				LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) focusView.getLayoutParams();
				LinearLayout moreL = (LinearLayout) findViewById(R.id.more).getParent();
				LinearLayout.LayoutParams moreParams = (LinearLayout.LayoutParams) moreL.getLayoutParams();
				int screenH = RecordUtils.getScreenHeight(AccountLogInAct.this);
				int captionBottomY = loc[1] + focusView.getHeight();
				captionBottomY = captionBottomY + params.bottomMargin;
				moreParams.height = (screenH - captionBottomY) - moreParams.topMargin;
				moreL.setLayoutParams(moreParams);
			}
		});

		Intent intent = getIntent();
		// Any accountValid value other than -1 marks a launch after an account-invalid notice. A
		// value of 1 also prefills the masked validAccount and stores the full number in
		// selectedAccount so that login sends it.
		int ret = intent.getIntExtra("accountValid", -1);
		if (ret != -1)
		{
			Logger.error("TAG","5 登录页面创建时收到账号失效通知 - -");

			if (ret == 1)
			{
				String account = intent.getStringExtra("validAccount");
				selectedAccount = account;
				account = account.substring(0, 3) + "****" + account.substring(7);
				accountEdit.setText(account);
			}
		}
	}

	@Override
	protected void onActivityResult ( int requestCode, int resultCode, Intent data )
	{
		// Only a successful sign-up (request 118) is acted on: its data is passed straight back to
		// this screen's caller and the screen closes.
		if ( resultCode == RESULT_OK )
		{
			switch ( requestCode )
			{
			case 118:// 注册
				setResult(RESULT_OK, data);
				finish();
				break;
			default:
				break;
			}
		}
	}

	@Override
	public void onBackPressed()
	{
		// Back always returns RESULT_OK, but with an empty intent, so the caller finds no
		// RESULT_BOOL_LOGIN_OK extra.
		Intent intent = getIntent();
		if(intent.getIntExtra("accountValid", -1) != -1){
			accountInvalidHandled = true;
		}

		setResult(RESULT_OK, new Intent());
		finish();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// The content view must be set before initViews, which looks up its views by id.
		setContentView(R.layout.act_account_log_in);

		initViews();

		reminderConnection = new ServiceConnection()
		{
			@Override
			public void onServiceConnected(ComponentName name, IBinder service)
			{
				ReminderService.ReminderBinder binder = (ReminderService.ReminderBinder) service;
				reminderService = binder.getService();

				// After an account-invalid launch, reminders are refreshed as soon as the service
				// connects.
				if(getIntent().getIntExtra("accountValid", -1) != -1){
					if(reminderService != null) {
						reminderService.refreshReminders();
					}
				}
			}

			@Override
			public void onServiceDisconnected(ComponentName name) {}
		};

		bindService ( new Intent ( this, ReminderService.class ), reminderConnection,
				BIND_AUTO_CREATE );
	}

	@Override
	protected void onDestroy() {
		super .onDestroy();
		// Unbinds the connection made in onCreate and drops the service reference so completeLogin
		// can no longer reach it.
		if ( reminderConnection != null )
			unbindService ( reminderConnection );
		if(reminderService != null){
			reminderService = null;
		}
	}

	@Override
	protected void onPause()
	{
		super.onPause();

		// Removes the observer added in onResume; resuming again installs a new one.
		if (layoutListener != null)
		{
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN)
				getWindow().getDecorView().getViewTreeObserver().removeOnGlobalLayoutListener(layoutListener);
			else
				getWindow().getDecorView().getViewTreeObserver().removeGlobalOnLayoutListener(layoutListener);
		}
	}

	@Override
	protected void onResume()
	{
		super.onResume();

		layoutListener = KeyboardUtil.observe(getWindow().getDecorView(), new KeyboardUtil.KeyboardListener()
		{
			@Override
			public void onKeyboardChanged(boolean show, int keyboardHeight)
			{
				// When the keyboard hides, focus moves to focusV so the edit fields lose focus and
				// their underlines reset. When it shows, the scroll view scrolls by
				// calcScrollOffset, then focus returns to the last field unless a saved account is
				// selected.
				if ( !show )
				{
					findViewById(R.id.focusV).requestFocus ();
				}
				else
				{
					((ScrollView)findViewById(R.id.scrollRoot)).smoothScrollBy(0, calcScrollOffset(keyboardHeight));
					if (focusedView != null && !fromSavedAccount)
					{
						focusedView.requestFocus();
					}
				}
			}
		});
	}
}
