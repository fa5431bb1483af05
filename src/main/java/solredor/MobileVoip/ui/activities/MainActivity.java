/*
 * Runs the app's main screen: a navigation drawer with an account header, an action bar with
 * active-call and balance items, and a main/detail fragment layout that child fragments drive
 * through the BaseFragment listener callbacks. Incoming tel intents are decoded and either dialed
 * at once or postponed behind a cancelable progress dialog until a user-state broadcast reports
 * LoggedOn. The subscriptions made in registerBroadcastReceivers refresh the drawer, the options
 * menu and the buy-credit dialogs; invalidateOptionsMenu makes the system call onCreateOptionsMenu
 * again, which rebuilds both action items. userState holds the last state applied to the drawer,
 * is carried across recreation through the saved instance state, and lets onResume skip unchanged
 * states. Many UI updates run while holding the lock from CLock.getInstance().
 */
package solredor.MobileVoip.ui.activities;

import JavaVoipCommonCodebaseItf.CLock;
import JavaVoipCommonCodebaseItf.ConfigurationStorage.IConfigurationStorage.ApplicationType;
import JavaVoipCommonCodebaseItf.UserAccount.IUserAccount.UserState;
import JavaVoipCommonCodebaseItf.UserAccount.UserAccount.PhoneNumberInfo;

import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.core.content.ContextCompat;
import androidx.core.view.GravityCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import app.comm.control.CallDispatcher;
import app.comm.control.Features;
import app.comm.control.IAppCommunication;
import app.comm.control.SmsControl;
import app.comm.control.UserControl;
import app.comm.tasks.PushMessagesTask;
import app.comm.ui.screens.details.CallerIdFragment;
import app.comm.ui.screens.details.NotificationsFragment;
import app.comm.ui.fragments.main.FooterFragment;
import app.comm.util.AppLog;
import app.comm.util.Tracer;

import com.google.android.material.navigation.NavigationView;

import solredor.CallEasy.R;
import solredor.MobileVoip.enums.PushNotificationViewType;
import solredor.MobileVoip.ui.fragments.details.ActiveCallDetailFragment;
import solredor.MobileVoip.ui.fragments.details.LoginFragment;
import solredor.MobileVoip.ui.fragments.details.VerifiedNumberFragment;
import solredor.MobileVoip.ui.fragments.tabcontrol.BaseFragment;
import solredor.MobileVoip.ui.widgets.BadgeDrawerToggle;
import solredor.MobileVoip.ui.widgets.KeyboardDrawerLayout;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import shared.MobileVoip.BroadcastSubscription;
import shared.MobileVoip.MobileApplication;
import shared.MobileVoip.broadcast.BroadcastCallback;

public class MainActivity extends BaseActivity
	implements
		BaseFragment.OnDisplayDetailFragmentListener,
		BaseFragment.OnDetailChangeListener,
		BaseFragment.OnContainerItemChangedListener,
		BaseFragment.OnFooterVisibilityListener,
		BaseFragment.OnUpdateVerifiedNumberListener,
		NavigationView.OnNavigationItemSelectedListener
{

	private static final HashMap<Class<?>, BaseFragment> fragmentsByClass = new HashMap<>();
	/**
	 * Static, so it outlives recreation of this activity; the CURRENT_USER_STATE_CHANGED receiver
	 * keeps it in step with the live user state.
	 */
	private static boolean userLoggedOn = false;
	/**
	 * Set by the ACTIVE_CALL_COUNT receiver: true only while the broadcast count is above zero.
	 */
	private static boolean hasActiveCalls = false;

	/**
	 * A non-null value means a call is waiting for login; startPostponedCall dials it and the
	 * progress dialog's cancel clears it.
	 */
	private String postponedNumber = null;
	/**
	 * At most one progress dialog at a time; null whenever none is open, so showPostponeProgress
	 * knows when to build a new one.
	 */
	private ProgressDialog progressDialog;
	private SmsControl.SmsMessage pendingMessage = null;
	/**
	 * The last count passed to updateBadgeCount, kept so handleUserState can draw the same badge
	 * again after rebuilding the drawer.
	 */
	private int badgeCount;


	private KeyboardDrawerLayout drawerLayout;
	private BadgeDrawerToggle drawerToggle;
	private NavigationView navigationView;
	private View headerView;
	private boolean permissionsChecked = false;
	/**
	 * The last state applied by handleUserState. onResume compares the live state against it so
	 * the drawer is not rebuilt without cause.
	 */
	private UserState userState = UserState.Unknown;
	/**
	 * Set in onCreate so other code can reach the running activity.
	 */
	public static MainActivity instance;


	/**
	 * Read from R.string.hello in onCreate. It picks the help-page links and fills the
	 * postponed-call message.
	 */
	protected String brandName;

	public MainActivity()
	{
		AppLog.debug("ACTIVITY", "Constructing MainActivity");
	}


	/**
	 * Only intents carrying both an action and a scheme are handled. A tel intent of type
	 * CALL_PRIVILEGED, DIAL or VIEW is dialed through dialWhenReady, and a SENDTO intent with an
	 * sms or smsto prefix is parsed into a message.
	 */
	private void handleIncomingIntent(final Intent i)
	{
		if (i != null)
		{
			final Uri data = i.getData();
			final String action = i.getAction();
			final String scheme = i.getScheme();

			if ((action != null) && !action.isEmpty() && (scheme != null) && !scheme.isEmpty())
			{
				// The data URI is decoded before any prefix test, so percent-escaped characters
				// are matched as plain text.
				final String url = data.toString();

				final String decodedUrl = decodeUrl(url);

				if ((action.contentEquals("android.intent.action.CALL_PRIVILEGED") || action.contentEquals(Intent.ACTION_DIAL) || action.contentEquals(Intent.ACTION_VIEW)) && scheme.contentEquals("tel"))
				{
					if ((decodedUrl != null) && !decodedUrl.isEmpty() && decodedUrl.startsWith("tel:"))
					{
						// Strips the four-character "tel:" prefix: "tel:+3212" gives "+3212",
						// because decodeUrl keeps the plus sign.
						final String phoneNumber = decodedUrl.substring(4);
						AppLog.warning("ACTIVITY", "Start background call to " + phoneNumber);

						// Goes through dialWhenReady so that a call made before login waits
						// instead of failing.
						dialWhenReady(phoneNumber);
					}
				}
				else if (action.contentEquals(Intent.ACTION_CALL_BUTTON))
				{
					// The call button is not handled
				}
				else if (action.contentEquals(Intent.ACTION_SENDTO))
				{
					if ((decodedUrl != null) && decodedUrl.startsWith("sms"))
					{
						String phoneNumber;

						// "sms:123" and "smsto:123" both give "123"; any other string starting
						// with "sms" is used whole as the number.
						if (decodedUrl.startsWith("sms:"))
						{
							phoneNumber = decodedUrl.substring(4);
						}
						else if (decodedUrl.startsWith("smsto:"))
						{
							phoneNumber = decodedUrl.substring(6);
						}
						else
						{
							phoneNumber = decodedUrl;
						}

						final SmsControl.SmsMessage smsRequest = new SmsControl.SmsMessage();
						smsRequest.recipient = phoneNumber; // Recipient
						smsRequest.number = phoneNumber;
						smsRequest.body = i.getStringExtra("sms_body");
					}
				}
			}
		}
	}

	/**
	 * Safe to call when no dialog exists. Clearing the field afterwards lets showPostponeProgress
	 * create a fresh dialog next time.
	 */
	private void dismissProgressDialog()
	{
		if (progressDialog != null)
		{
			if (progressDialog.isShowing())
			{
				progressDialog.dismiss();
			}
			progressDialog = null;
		}
	}

	/**
	 * Order matters: the dialog is closed before dialing, and the number is cleared only after
	 * placeCall has read it, so a later state broadcast cannot dial it a second time.
	 */
	private void startPostponedCall()
	{
		dismissProgressDialog();
		placeCall(postponedNumber);
		postponedNumber = null;
	}

	/**
	 * When logging is enabled, runs a logcat command and waits for it to end before startLogging
	 * begins. A failure to start or wait is only logged, and startLogging is called in every case.
	 */
	private void initDebugLogging()
	{
		if (isLoggingEnabled())
		{
			Process process;

			try
			{
				process = Runtime.getRuntime().exec("logcat -P \"\"");

				process.waitFor();
			}
			catch (final Exception e)
			{
				e.printStackTrace();
				AppLog.error("MOBILEAPPLICATION", "[" + this.getClass().getName() + "] Exception: " + e.getMessage());
			}
		}

		startLogging();
	}

	/**
	 * Walks up the parent chain from the sender and returns the first fragment whose class equals
	 * ancestorClazz exactly, so a subclass does not match. Returns null when the chain ends
	 * without a match, for example when the sender has no parent.
	 */
	private BaseFragment findAncestorFragment(BaseFragment baseFragment, Class<?> ancestorClazz)
	{
		BaseFragment ancestor = null;

		Fragment parentFragment = baseFragment.getParentFragment();

		if (parentFragment != null)
		{
			do
			{
				if (parentFragment.getClass() == ancestorClazz)
				{
					break;
				}

				parentFragment = parentFragment.getParentFragment();
			}
			while (parentFragment != null);
		}

		// After the loop, parentFragment is either the match or null, so this test tells the two
		// exits apart.
		if ((parentFragment != null) && (parentFragment.getClass() == ancestorClazz))
		{
			ancestor = (BaseFragment) parentFragment;
		}

		return ancestor;
	}

	/**
	 * Rebuilds the drawer for a user state: LoggedOn fills the header from the account and shows
	 * logout, while every other state clears the header and shows login. Errors are logged and not
	 * rethrown, so a broadcast receiver calling this cannot crash.
	 */
	private void handleUserState(UserState state)
	{
		Tracer.enter();

		try
		{
			final Locale locale = Locale.US;
			AppLog.debug("MAINACTIVITY", String.format(locale, "[handleUserState] state (%s)", state.toString()));

			final MenuItem logoutMenuItem = navigationView.getMenu().findItem(R.id.nav_logout);
			final MenuItem loginMenuItem = navigationView.getMenu().findItem(R.id.nav_login);

			// Recorded before the drawer is touched, so onResume treats this state as handled even
			// if a later step throws.
			userState = state;

			switch (state)
			{
				case LoggedOn:
					AppLog.debug("MAINACTIVITY", String.format(locale, "[handleUserState] Setting drawer for logged on state (%s)", state.toString()));

					updateHeaderView(headerView, false);
					// Draws the stored badge again, since rebuilding the header does not keep it.
					updateBadgeCount(badgeCount);

					if (logoutMenuItem != null)
					{
						logoutMenuItem.setVisible(true);
					}

					if (loginMenuItem != null)
					{
						loginMenuItem.setVisible(false);
					}
					break;

				// Unknown, LoggedOff, NoInternet and LoggedOnFailed all land here and get the
				// logged-out drawer.
				default:
					updateHeaderView(headerView, true);
					updateBadgeCount(badgeCount);

					if (logoutMenuItem != null)
					{
						logoutMenuItem.setVisible(false);
					}

					if (loginMenuItem != null)
					{
						loginMenuItem.setVisible(true);
					}

					break;
			}

			updateNavigationMenu();
		}
		catch (final Exception e)
		{
			AppLog.error("MAINACTIVITY", "Error: " + e.getMessage());
		}
		finally
		{
			Tracer.leave();
		}
	}

	/**
	 * True when nothing has been added to R.id.main_pane yet. onCreate uses this to tell a first
	 * start from a recreation with restored fragments.
	 */
	private boolean isMainPaneEmpty()
	{
		final FragmentManager fragmentManager = getSupportFragmentManager();
		final Fragment fr = fragmentManager.findFragmentById(R.id.main_pane);
		return fr == null;
	}

	private boolean hasPostponedNumber()
	{
		return postponedNumber != null;
	}

	/**
	 * Starts a PushMessagesTask for the notification list unless a call is active; during a call
	 * the fetch is skipped. Any exception from starting the task is logged.
	 */
	private void loadNotiboxMessages()
	{
		AppLog.debug("MAINACTIVITY", "[openNotiboxAction] ");
		try
		{
			if (!BaseActivity.isCallActive())
			{
				new PushMessagesTask(getApp()).execute();
			}
			else
			{
				AppLog.debug("MAINACTIVITY", "[openNotiboxAction] CONNECTED: isCallActive -> YES, Skip getting pushnotifications");
			}
		}
		catch (final Exception e)
		{
			AppLog.error("MAINACTIVITY", "[openNotiboxAction] PushMessages Task error: " + e.getMessage());
		}
	}

	/**
	 * Opens one of two policy pages chosen by brand name, matched without case; four brand names
	 * share the first link. A null brand, no handling activity, or ActivityNotFoundException all
	 * end in the same warning dialog.
	 */
	private void openPrivacyPolicy(String brandName)
	{
		if (brandName != null)
		{
			Uri privacyUri;

			if (brandName.compareToIgnoreCase("sipgo") == 0 || brandName.compareToIgnoreCase("softdialer") == 0 || brandName.compareToIgnoreCase("yourdialer") == 0 || brandName.compareToIgnoreCase("mobicalls") == 0)
			{
				privacyUri = Uri.parse(getResources().getString(R.string.PolicyLink_Dellmont));
			}
			else
			{
				privacyUri = Uri.parse(getResources().getString(R.string.PolicyLink_Solredor));
			}

			final Intent intent = new Intent(Intent.ACTION_VIEW, privacyUri);

			// canHandleIntent is checked first, and the catch still covers a handler that vanishes
			// between the check and startActivity.
			if (BaseActivity.canHandleIntent(this, intent))
			{
				try
				{
					startActivity(intent);
				}
				catch (final ActivityNotFoundException e)
				{
					getApp().userControl.showDialog(getString(R.string.Global_DialogTitleWarning), getString(R.string.AppUserControl_OpenWebsiteFailed),
							new IAppCommunication.Dialog.Button(getResources().getString(R.string.Global_ButtonTextOk), null), null);
				}
			}
			else
			{
				getApp().userControl.showDialog(getString(R.string.Global_DialogTitleWarning), getString(R.string.AppUserControl_OpenWebsiteFailed),
						new IAppCommunication.Dialog.Button(getResources().getString(R.string.Global_ButtonTextOk), null), null);
			}
		}
		else
		{
			getApp().userControl.showDialog(getString(R.string.Global_DialogTitleWarning), getString(R.string.AppUserControl_OpenWebsiteFailed), new IAppCommunication.Dialog.Button(getResources().getString(R.string.Global_ButtonTextOk), null),
					null);
		}
	}

	/**
	 * Shows or updates the dialog that tells the user a call is waiting. A second call reuses the
	 * open dialog and only replaces its message.
	 */
	@SuppressWarnings("deprecation")
	private void showPostponeProgress(String title, String message)
	{
		if (progressDialog == null)
		{
			progressDialog = new ProgressDialog(this, R.style.AlertDialogCustom);
			progressDialog.setTitle(title);
			progressDialog.setMessage(message);
			progressDialog.setIndeterminate(true);
			progressDialog.setCancelable(true);
			progressDialog.setCanceledOnTouchOutside(false);
			// Cancelling picks one of three toasts: message and call pending, message only, or
			// everything else. It then drops the pending message and number, so a later login
			// dials nothing.
			progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
			{
				@Override
				public void onCancel(DialogInterface dialog)
				{
					if (pendingMessage != null && postponedNumber != null)
					{
						getApp().userControl.showToast(getResources().getString(R.string.MobileApplicationTabActivity_OnCancelMessageSMSAndCall),
								Toast.LENGTH_LONG, Gravity.CENTER);
					}
					else if (pendingMessage != null && postponedNumber == null)
					{
						getApp().userControl.showToast(getResources().getString(R.string.MobileApplicationTabActivity_OnCancelMessageSMS), Toast.LENGTH_LONG,
								Gravity.CENTER);
					}
					else
					{
						getApp().userControl.showToast(getResources().getString(R.string.MobileApplicationTabActivity_OnCancelMessageCall), Toast.LENGTH_LONG,
								Gravity.CENTER);
					}

					pendingMessage = null;
					postponedNumber = null;
					// Clearing the field here matters: otherwise the next showPostponeProgress
					// would reuse a dialog that has already been cancelled.
					progressDialog = null;
				}
			});
			progressDialog.show();
		}
		// Covers a reused dialog that was hidden without being cancelled.
		if (!progressDialog.isShowing())
		{
			progressDialog.show();
		}
		progressDialog.setMessage(message);
	}

	/**
	 * Dials using the call type stored in this activity's preferences; when none is stored the
	 * type defaults to VoIP. A stored type matching none of the three branches dials nothing.
	 */
	private void placeCall(String phoneNumber)
	{
		final SharedPreferences pre = getPreferences(MODE_PRIVATE);
		final int iCalltype = pre.getInt("iCalltype", R.id.fab_voip_type);

		final SharedPreferences.Editor ed = pre.edit();
		// Records the number under "nr" before dialing. commit writes synchronously, so the value
		// is stored by the time the call starts.
		ed.putString("nr", phoneNumber);
		ed.commit();

		if (iCalltype == R.id.fab_call_back_type)
		{
			startCall(iCalltype, phoneNumber, null);
		}
		else if (iCalltype == R.id.fab_local_access_type)
		{
			// A local-access call goes to CallDispatcher, with this activity as context; the other
			// two types go through startCall.
			CallDispatcher.getInstance().startLocalAccessCall("Posponed", iCalltype, phoneNumber, "", this);
		}
		else if (iCalltype == R.id.fab_voip_type)
		{
			startCall(iCalltype, phoneNumber, null);
		}
	}

	/**
	 * Decides from the live user state whether to dial now or wait for login. With no application
	 * or user control, the call is postponed.
	 */
	private void dialWhenReady(String phoneNumber)
	{
		if (getApp() != null && getApp().userControl != null)
		{
			UserState userState = getApp().userControl.getUserState();

			// LoggedOn dials at once. LoggedOff and LoggedOnFailed postpone only if a VoIP call is
			// allowed, and otherwise show the cancelled-call toast. Every other state is
			// postponed.
			switch (userState)
			{
				case LoggedOn:
					placeCall(phoneNumber);
					break;
				case LoggedOff:
				case LoggedOnFailed:
					if (getApp().userControl.isActionAllowed(IAppCommunication.Action.CallVoip))
					{
						postponeCall(phoneNumber);
					}
					else
					{
						getApp().userControl.showToast(getResources().getString(R.string.MobileApplicationTabActivity_OnCancelMessageCall), Toast.LENGTH_SHORT,
								Gravity.CENTER);
					}
					break;
				// Runs the permission check, then falls through to default, so the call is
				// postponed whatever the check returns.
				case NoInternet:
					getApp().userControl.isActionAllowed(IAppCommunication.Action.CallVoip);
				default:
					postponeCall(phoneNumber);
			}
		}
		else
		{
			AppLog.error("ACTIVITY", "[" + this.getClass().getName() + "] >>>>>>>>  Could not retreive user status <<<<<<<<<<");
			postponeCall(phoneNumber);
		}
	}

	/**
	 * Shows the waiting dialog, with brandName and the number formatted into the message, then
	 * stores the number under the shared lock. The CURRENT_USER_STATE_CHANGED receiver dials it
	 * once the user is LoggedOn.
	 */
	private void postponeCall(String phoneNumber)
	{
		final CLock lock = CLock.getInstance();
		lock.myLock();

		try
		{
			Tracer.trace(this, "startPostponedAnyTypeCall - phoneNumber='%s'", phoneNumber);

			showPostponeProgress(getResources().getString(R.string.MobileApplicationTabActivity_PostPoneCallTitle),
					String.format(Locale.US, getResources().getString(R.string.MobileApplicationTabActivity_PostPoneCallMessage), brandName, phoneNumber));

			postponedNumber = phoneNumber;
		}
		finally
		{
			lock.myUnlock();
		}
	}

	/**
	 * Fills the active-call action item from CallDispatcher's count. Clicks are wired only while
	 * calls exist. A null menu is only traced.
	 */
	private void updateActiveCallsMenu(Menu menu)
	{
		AppLog.debug("ACTIVITY", "Setting menu active calls");

		// The int is turned into text so it can both feed the badge and decide visibility: 2 gives
		// "2", which is shown; 0 gives "0", which hides the item.
		final String countText = Integer.toString(CallDispatcher.getInstance().getActiveCallCount());

		AppLog.debug("ACTIVITY", " - Value: " + countText);

		final boolean activeCall = (countText != null) && !countText.isEmpty() && !countText.equalsIgnoreCase("0");

		if (menu != null)
		{
			final MenuItem item = menu.findItem(R.id.item_active_call);
			// The item's action view is the custom layout that holds the logo and the count;
			// without it, only the log line runs.
			final RelativeLayout activeCallLayout = (RelativeLayout) item.getActionView();

			if (activeCallLayout != null)
			{
				final ImageView activeCallLogo = activeCallLayout.findViewById(R.id.actionbar_notifcation_imageview);
				final TextView activeCallCount = activeCallLayout.findViewById(R.id.actionbar_notifcation_textview);
				activeCallCount.setText(countText);

				if (activeCall)
				{
					activeCallLayout.setVisibility(View.VISIBLE);
					activeCallLayout.setOnClickListener(activeCallsClickListener);
					activeCallCount.setVisibility(View.VISIBLE);
					activeCallLogo.setVisibility(View.VISIBLE);
				}
				else
				{
					activeCallLayout.setVisibility(View.GONE);
					activeCallCount.setVisibility(View.GONE);
					activeCallLogo.setVisibility(View.GONE);
				}

				// The item follows the same flag as its layout, so a zero count leaves no empty
				// slot in the action bar.
				item.setVisible(activeCall);
				item.setEnabled(activeCall);
			}
		}
		else
		{
			Tracer.note("updateActiveCalls skipped, MENU is not yet created?");
		}
	}


	/**
	 * Sets up the balance action item. When logged on it shows the balance text, coloured by its
	 * low flag and visible only with the show_balance feature; otherwise it shows a login prompt.
	 * The whole item is hidden while the login screen is open.
	 */
	private void updateBalanceMenu(Menu menu)
	{
		AppLog.debug("ACTIVITY", "Setting menu balance");

		if (menu != null)
		{
			final MenuItem item = menu.findItem(R.id.item_action_balance);
			item.setVisible(true);
			item.setEnabled(true);

			final RelativeLayout balanceLayout = (RelativeLayout) item.getActionView();
			if (balanceLayout != null)
			{
				final TextView balance = balanceLayout.findViewById(R.id.actionbar_balance);
				final ImageView login = balanceLayout.findViewById(R.id.actionbar_login);
				final TextView loginWord = balanceLayout.findViewById(R.id.actionbar_login_word);
				balanceLayout.setOnClickListener(balanceClickListener);

				// The user state is read again here, not taken from userState, so the menu follows
				// the live account even before the drawer has caught up.
				if (getApp().userControl.getUserState() == UserState.LoggedOn)
				{
					final UserControl control = getApp().userControl;

					if (control.getBalance().text != null)
					{
						balance.setText(control.getBalance().text);
					}
					else
					{
						balance.setText("");
					}
					if (control.getBalance().isLow)
					{
						balance.setTextColor(ContextCompat.getColor(getBaseContext(), R.color.BalanceLow));
					}
					else
					{
						balance.setTextColor(ContextCompat.getColor(getBaseContext(), R.color.Balance));
					}
					login.setVisibility(View.GONE);
					loginWord.setVisibility(View.GONE);
					if (getApp().features.isEnabled(Features.Feature.show_balance))
					{
						balance.setVisibility(View.VISIBLE);
					}
					else
					{
						balance.setVisibility(View.GONE);
					}
				}
				else
				{
					// LoginFragment is looked up by its class-name tag, the tag the other fragment
					// transactions in this file give to added fragments.
					final Fragment loginFragment = getSupportFragmentManager().findFragmentByTag(LoginFragment.class.getName());
					balance.setText("");
					balance.setVisibility(View.GONE);
					if (loginFragment != null)
					{
						login.setVisibility(View.GONE);
						loginWord.setVisibility(View.GONE);
						item.setVisible(false);
					}
					else
					{
						login.setVisibility(View.VISIBLE);
						loginWord.setVisibility(View.VISIBLE);
					}
				}
			}
		}
		else
		{
			Tracer.note("updateBalanceInfo skipped, MENU is not yet created?");
		}
	}

	/**
	 * Fills the drawer header: the version as "v" plus versionName (for example "1.4" gives
	 * "v1.4"), then either the not-logged-on text or the account's name, label and balance. A null
	 * header view does nothing.
	 */
	private void updateHeaderView(View headerView, boolean clear)
	{
		AppLog.debug("MAINACTIVITY", "[updateHeaderView] clear: " + clear);

		final CLock lock = CLock.getInstance();
		lock.myLock();

		try
		{
			if (headerView != null)
			{
				final TextView name = headerView.findViewById(R.id.name);
				final TextView label = headerView.findViewById(R.id.label);
				final TextView balance = headerView.findViewById(R.id.balance);
				final TextView version = headerView.findViewById(R.id.version);

				final UserControl control = getApp().userControl;

				// Version
				try
				{
					final PackageInfo info = getPackageManager().getPackageInfo(getPackageName(), 0);
					final String versionText = info.versionName;
					if (!versionText.isEmpty())
					{
						version.setText("v" + versionText);
					}
				}
				catch (final PackageManager.NameNotFoundException e)
				{
					e.printStackTrace();
				}

				// Get configuration info
				if ((getApp().userControl.getApplicationType() == ApplicationType.YourDialer) || (getApp().userControl.getApplicationType() == ApplicationType.Callmi))
				{
					// The label is hidden for these two application types in both the cleared and
					// the filled state.
					label.setVisibility(View.INVISIBLE);
				}


				// The cleared state blanks label and balance so no earlier account's data remains
				// visible after logout.
				if (clear)
				{
					name.setText(getResources().getString(R.string.AppUserControl_Credit_NotLoggedOn));
					label.setText("");
					balance.setText("");
				}
				else
				{
					final String tmpUserName = control.getUserName();
					if (tmpUserName != null)
					{
						name.setText(tmpUserName);
					}
					if (control.getAccountLabel() != null)
					{
						label.setText(control.getAccountLabel());
					}

					if (control.getBalance().text != null)
					{
						balance.setText(control.getBalance().text);
					}
					else
					{
						balance.setText("");
					}
					if (control.getBalance().isLow)
					{
						balance.setTextColor(ContextCompat.getColor(getBaseContext(), R.color.BalanceLow));
					}
					else
					{
						balance.setTextColor(ContextCompat.getColor(getBaseContext(), R.color.Balance));
					}
				}
			}
		}
		finally
		{
			lock.myUnlock();
		}
	}

	/**
	 * Acts only when the buy-credit request is idle: not running, waiting or finished. A request
	 * that needs the website opens it, with the account label when there is one and through
	 * buyCredit otherwise. Any other request shows a dialog based on its state. The request is
	 * reset in both cases.
	 */
	public void requestBuyCredit()
	{
		final CLock lock = CLock.getInstance();
		lock.myLock();

		try
		{
			final MobileApplication application = getApp();
			final IAppCommunication.BuyCreditRequest buyCreditRequest = application.userControl.getBuyCreditRequest();
			if (buyCreditRequest != null)
			{
				Tracer.trace(this, "[MainActivity] buyCreditRequest state = %s", buyCreditRequest.getState().name());

				// A running or finished request is left untouched and is not reset, so the next
				// BUY_CREDIT_UPDATE broadcast looks at it again.
				if (!buyCreditRequest.isRunning() && !buyCreditRequest.isWaiting() && !buyCreditRequest.isFinished())
				{
					if (buyCreditRequest.requiresWebsite())
					{
						final UserControl control = getApp().userControl;
						if (control.getAccountLabel() != null && !control.getAccountLabel().isEmpty())
						{
							application.userControl.openWebsite(String.format(Locale.US, getBaseContext().getResources().getString(R.string.AppUserControl_OpenWebsiteMessage_buycredit), control.getAccountLabel()));
						}
						else
						{
							application.userControl.buyCredit();
						}
					}
					else
					{
						String okLabel = getResources().getString(R.string.SettingsActivity_BuyCreditRequest_Alert_Ok);
						String cancelLabel = getResources().getString(R.string.SettingsActivity_BuyCreditRequest_Alert_Cancel);

						String title = null;
						String message = null;

						// Error and PurchaseFailed set a title, which leads to a retry dialog
						// below. PurchaseOk shows a notification dialog and falls through to
						// default, so title stays null and no second dialog appears.
						switch (buyCreditRequest.getState())
						{
							case Error:
								title = getResources().getString(R.string.SettingsActivity_BuyCreditRequest_Alert_Title_Error);
								message = buyCreditRequest.getMessage();
								break;

							case PurchaseFailed:
								title = getResources().getString(R.string.SettingsActivity_BuyCreditRequest_Alert_Title_Failure);
								message = buyCreditRequest.getMessage();
								break;

							case PurchaseOk:
								application.userControl.showDialog(getResources().getString(R.string.SettingsActivity_BuyCreditRequest_Alert_Title_Notification),
										getResources().getString(R.string.SettingsActivity_BuyCreditRequest_Alert_Message_Notification),
										new IAppCommunication.Dialog.Button(okLabel, null), null);

							default:
								break;
						}

						if (title != null)
						{
							// The server message gets the buy-credit prompt appended, and the OK
							// button of that dialog calls buyCredit again.
							message = message + " " + getResources().getString(R.string.SettingsActivity_BuyCreditRequest_Buy_Credit);

							application.userControl.showDialog(title, message, new IAppCommunication.Dialog.Button(okLabel, new DialogInterface.OnClickListener()
							{
								@Override
								public void onClick(DialogInterface dialog, int which)
								{
									getApp().userControl.buyCredit();
								}
							}), new IAppCommunication.Dialog.Button(cancelLabel, null));
						}
					}

					// Resetting keeps the same outcome from being shown again on the next
					// broadcast.
					buyCreditRequest.reset();
				}
			}
		}
		finally
		{
			lock.myUnlock();
		}
	}

	/**
	 * Returns the decoded text for handleIncomingIntent's prefix checks, or null after logging
	 * when decoding fails.
	 */
	protected String decodeUrl(String inputUrl)
	{
		String url;

		try
		{
			// A malformed percent sequence, such as the stray "%" in "tel:12%", gives null, which
			// callers must handle. A plain "+" is kept, as in "tel:+3212", rather than read as a
			// space.
			url = URLDecoder.decode(inputUrl.replace("+", "%2B"), "UTF-8");
		}
		catch (final UnsupportedEncodingException | IllegalArgumentException e)
		{
			AppLog.logFormat("ACTIVITY", "checkStartCallIntent - Caught: %s", e);
			url = null;
		}

		return url;
	}

	// Chose slide menu item
	public void displaySlideView(Class<?> ofName)
	{
		// Opens a drawer destination by class, using its class name as the tag; when
		// showDetailFragment reports that nothing was shown, this is only logged.
		AppLog.debug("MAINACTIVITY", "[displaySlideView] item: " + ofName.getName());

		if (!showDetailFragment(ofName, null, drawerLayout, null, ofName.getName()))
		{
			AppLog.debug("MAINACTIVITY", "[displaySlideView] item: " + ofName.getName() + " not found!");
		}
	}

	/**
	 * Only alerts opened from a Register or Login push notification are closed through the base
	 * class; any other view type, including a missing extra that leaves Unknown, keeps its dialog.
	 */
	@Override
	public void hideLastAlertDialog()
	{
		final String viewTypeString = getIntent().getStringExtra("ViewType");
		PushNotificationViewType viewType = PushNotificationViewType.Unknown;

		AppLog.info("PUSH", "[" + this.getClass().getName() + "] > hideLastAlertDialog: Hide Push Notification Dialog -> viewType: " + viewTypeString);

		// The "ViewType" extra is an integer in string form, mapped to an enum by
		// PushNotificationViewType.fromInt.
		if (viewTypeString != null)
		{
			viewType = PushNotificationViewType.fromInt(Integer.parseInt(viewTypeString));
		}

		switch (viewType)
		{
			case Register:
			case Login:
				super.hideLastAlertDialog();
				break;

			default:
				break;
		}
	}

	/**
	 * Binds the drawer and navigation view from the layout, then fills the header and adds the
	 * badge toggle, but only when both the action bar and the drawer layout exist. Without them,
	 * headerView stays null and onResume skips its balance and state refresh.
	 */
	protected void initSlideMenu()
	{
		AppLog.debug("MAINACTIVITY", "[initSlideMenu]");

		drawerLayout = findViewById(R.id.drawer_layout);
		navigationView = findViewById(R.id.nav_view);
		navigationView.setNavigationItemSelectedListener(this);

		final ActionBar actionBar = getSupportActionBar();
		if (actionBar != null)
		{
			// Enable navigation icons in header

			if (drawerLayout != null)
			{
				drawerLayout.setDrawerShadow(R.drawable.drawer_shadow, GravityCompat.START);

				actionBar.setDisplayHomeAsUpEnabled(true);
				actionBar.setHomeButtonEnabled(true);


				// The first header view is kept in a field because the broadcast receivers and
				// onResume update it later.
				headerView = navigationView.getHeaderView(0);
				updateHeaderView(headerView, false);

				AppLog.debug("MAINACTIVITY", "Setting initial drawer");

				drawerToggle = new BadgeDrawerToggle(this, drawerLayout, R.string.hello,
						R.string.app_name);

				if (drawerToggle != null)
				{
					AppLog.debug("MAINACTIVITY", "mDrawerToggle created, setup badge");

					drawerToggle.setBadgeColor(ContextCompat.getColor(getBaseContext(), R.color.PushInboxBadgeColor));
					// The badge starts hidden; updateBadgeCount shows it when the count is above
					// zero.
					drawerToggle.setBadgeVisible(false);

					drawerLayout.addDrawerListener(drawerToggle);

					// syncState lines the toggle icon up with the drawer's current open or closed
					// state; onPostCreate repeats this once the activity has finished setting up.
					drawerToggle.syncState();
				}

				drawerLayout.requestLayout();
			}
		}
	}

	/**
	 * Runs only if the user control allows ForgotPassword. The brand picks one of two pages, and a
	 * missing browser gives a toast instead of a crash.
	 */
	public void openForgotPasswordPage()
	{
		if (getApp().userControl.isActionAllowed(IAppCommunication.Action.ForgotPassword))
		{
			Intent linkIntent;

			if ((brandName != null) && brandName.equalsIgnoreCase("mobicalls"))
			{
				linkIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.provider-one.example/mobile/retrieve_password"));
			}
			else
			{
				linkIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.provider-two.example/mobile/forgotpassword/index.php"));
			}

			if (BaseActivity.canHandleIntent(this, linkIntent))
			{
				try
				{
					startActivity(linkIntent);
				}
				catch (final ActivityNotFoundException e)
				{
					getApp().userControl.showToast(getResources().getString(R.string.AppUserControl_OpenWebsiteFailed), Toast.LENGTH_LONG, 0);
				}
			}
			else
			{
				getApp().userControl.showToast(getResources().getString(R.string.AppUserControl_OpenWebsiteFailed), Toast.LENGTH_LONG, 0);
			}
		}
	}

	/**
	 * Same flow as openForgotPasswordPage, gated on ForgotUsername; only the page for the first
	 * brand differs.
	 */
	public void openForgotUsernamePage()
	{
		if (getApp().userControl.isActionAllowed(IAppCommunication.Action.ForgotUsername))
		{
			Intent linkIntent;

			if ((brandName != null) && brandName.equalsIgnoreCase("mobicalls"))
			{
				linkIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.provider-one.example/mobile/retrieve_username"));
			}
			else
			{
				linkIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.provider-two.example/mobile/forgotpassword/index.php"));
			}

			if (BaseActivity.canHandleIntent(this, linkIntent))
			{
				try
				{
					startActivity(linkIntent);
				}
				catch (final ActivityNotFoundException e)
				{
					getApp().userControl.showToast(getResources().getString(R.string.AppUserControl_OpenWebsiteFailed), Toast.LENGTH_LONG, 0);
				}
			}
			else
			{
				getApp().userControl.showToast(getResources().getString(R.string.AppUserControl_OpenWebsiteFailed), Toast.LENGTH_LONG, 0);
			}
		}
	}

	/**
	 * Adds this activity's broadcast handlers after the base class has added its own. The balance,
	 * active-call-count and user-state handlers redraw the menu or drawer under the shared lock,
	 * and the CALLERID_REQUESTED handler puts the caller-ID screen in the main pane.
	 */
	@Override
	protected void registerBroadcastReceivers(BroadcastSubscription subscription)
	{
		super.registerBroadcastReceivers(subscription);

		// The receivers are anonymous classes, where this is the callback; the outer activity is
		// captured here for switchDetailsView.
		final MainActivity activity = this;

		subscription.subscribe("solredor.MobileVoip.BroadCastId.SWITCH_DETAILS_VIEW", new BroadcastCallback()
		{
			@Override
			public void receive(Intent intent)
			{
				switchDetailsView(activity, intent);
			}
		});

		// Only a true balance flag redraws the menu; false is ignored.
		subscription.subscribe("solredor.Scydo.BroadCastId.USERBALANCE_INFORMATION_MAIN", new BroadcastCallback()
		{
			@Override
			public void receive(Intent intent)
			{
				final boolean balance = intent.getBooleanExtra("solredor.MobileVoip.Value.CURRENT_USER_BALANCE", false);

				if (balance)
				{
					final CLock lock = CLock.getInstance();
					lock.myLock();

					try
					{
						invalidateOptionsMenu();
					}
					finally
					{
						lock.myUnlock();
					}
				}
			}
		});


		// Any positive count counts as having active calls: 3 gives true, 0 or a negative value
		// gives false. The menu redraw then shows or hides the active-call item.
		subscription.subscribe("finerae.MobileVoip.BroadcastId.ACTIVE_CALL_COUNT", new BroadcastCallback()
		{
			@Override
			public void receive(Intent intent)
			{
				final int activeCalls = intent.getIntExtra("solredor.MobileVoip.Value.ACTIVE_CALL_COUNT", 0);
				if (activeCalls > 0)
				{
					hasActiveCalls = true;
				}
				else
				{
					hasActiveCalls = false;
				}


				final CLock lock = CLock.getInstance();
				lock.myLock();

				try
				{
					invalidateOptionsMenu();
				}
				finally
				{
					lock.myUnlock();
				}
			}
		});
		
		subscription.subscribe("solredor.MobileVoip.BroadCastId.BUY_CREDIT_UPDATE", new BroadcastCallback()
		{
			@Override
			public void receive(Intent intent)
			{
				requestBuyCredit();
			}
		});
		
		// Redraws the menu first so the balance item matches the new state, then updates
		// userLoggedOn. Reaching LoggedOn also dials any number held back by postponeCall.
		subscription.subscribe("solredor.MobileVoip.BroadCastId.CURRENT_USER_STATE_CHANGED", new BroadcastCallback()
		{
			@Override
			public void receive(Intent intent)
			{
				// Invalidate menus on user state changed request.
				final CLock lock = CLock.getInstance();
				lock.myLock();

				try
				{
					invalidateOptionsMenu();
				}
				finally
				{
					lock.myUnlock();
				}

				final UserState userState = getApp().userControl.getUserState();

				if (userState == UserState.LoggedOn)
				{
					userLoggedOn = true;

					if (hasPostponedNumber())
					{
						AppLog.warning("ACTIVITY", "[" + this.getClass().getName() + "] receive - Starting postponed call after user logged on");

						// The number is dialed only on the LoggedOn transition; any other state
						// leaves it waiting behind the progress dialog.
						MainActivity.this.startPostponedCall();
					}
				}
				else
				{
					userLoggedOn = false;
				}
			}
		});

		// UserState changed for drawer from the general broadcast:
		subscription.subscribe("solredor.MobileVoip.BroadCastId.CURRENT_USER_STATE", new BroadcastCallback()
		{
			@Override
			public void receive(Intent intent)
			{
				final CLock lock = CLock.getInstance();
				lock.myLock();
				Tracer.enter();

				try
				{
					// A missing extra gives -1, which is passed to UserState.parse, and
					// handleUserState applies the resulting state to the drawer.
					final int stateInt = intent.getIntExtra("solredor.MobileVoip.Value.CURRENT_USER_STATE", -1);
					final UserState state = UserState.parse(stateInt);

					handleUserState(state);
				}
				finally
				{
					Tracer.leave();
					lock.myUnlock();
				}
			}
		});

		// Updates only the drawer's balance text, not the whole header. Text longer than one
		// character is shown and coloured by the low flag: "12" is shown, "5" is cleared.
		// Visibility follows the show_balance feature either way.
		subscription.subscribe("solredor.Scydo.BroadCastId.BROADCASTID_USERBALANCE_INFORMATION_DRAWER", new BroadcastCallback()
		{
			@Override
			public void receive(Intent intent)
			{
				final boolean balance = intent.getBooleanExtra("solredor.MobileVoip.Value.CURRENT_USER_BALANCE", false);

				if (balance)
				{
					final CLock lock = CLock.getInstance();
					lock.myLock();

					try
					{
						if (headerView != null)
						{
							final TextView tvBalance = headerView.findViewById(R.id.balance);
							final String balanceText = intent.getStringExtra("solredor.Scydo.Value.USERBALANCE_INFORMATION");
							if (tvBalance != null)
							{
								if (balanceText.length() > 1)
								{
									tvBalance.setText(balanceText);

									if (getApp().userControl.getBalance().isLow)
									{
										tvBalance.setTextColor(ContextCompat.getColor(getBaseContext(), R.color.BalanceLow));
									}
									else
									{
										tvBalance.setTextColor(ContextCompat.getColor(getBaseContext(), R.color.Balance));
									}
								}
								else
								{
									tvBalance.setText("");
								}

								if (getApp().features.isEnabled(Features.Feature.show_balance))
								{
									tvBalance.setVisibility(View.VISIBLE);
								}
								else
								{
									tvBalance.setVisibility(View.GONE);
								}
							}
						}
					}
					finally
					{
						lock.myUnlock();
					}
				}
			}
		});

		// Replaces the main pane with the caller-ID screen and puts the transaction on the back
		// stack under its class name, so Back returns to the previous screen.
		subscription.subscribe("solredor.MobileVoip.BroadcastId.CALLERID_REQUESTED", new BroadcastCallback()
		{
			@Override
			public void receive(Intent intent)
			{
				final FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
				final BaseFragment fragment = BaseFragment.getFragmentById(CallerIdFragment.getLayoutIds());
				ft.replace(R.id.main_pane, fragment, fragment.getClass().getName());
				ft.addToBackStack(fragment.getClass().getName());
				ft.commit();
			}
		});
	}

	/**
	 * Shows count on the drawer toggle badge and on the notifications menu entry. A count of zero
	 * or less hides both. The count is stored before the feature check, so it is kept even when
	 * notifications are disabled and nothing is drawn.
	 */
	public void updateBadgeCount(int count)
	{
		badgeCount = count;

		AppLog.debug("MAINACTIVITY", "[updateBadgeCount] counter: " + count);

		if (!getApp().features.isEnabled(Features.Feature.notifications))
		{
			return;
		}

		if (drawerToggle != null)
		{
			if (count > 0)
			{
				drawerToggle.setBadgeVisible(true);

				drawerToggle.setBadgeText(Integer.toString(count));
			}
			else
			{
				drawerToggle.setBadgeVisible(false);
			}
		}
		else
		{
			AppLog.debug("MAINACTIVITY", "mDrawerToggle not created yet -> Skip update, count: " + count);
		}

		// The notifications menu entry has a TextView as its action view; it shows the same number
		// in bold, for example "3".
		final TextView notificationMenuTextView = (TextView) navigationView.getMenu().findItem(R.id.nav_notifications).getActionView();

		if (count > 0)
		{
			// Set text and text attributes
			notificationMenuTextView.setGravity(Gravity.CENTER_VERTICAL);
			notificationMenuTextView.setTypeface(null, Typeface.BOLD);
			notificationMenuTextView.setTextColor(ContextCompat.getColor(getBaseContext(), R.color.PushInboxBadgeColor));
			notificationMenuTextView.setText(Integer.toString(count));
			notificationMenuTextView.setVisibility(View.VISIBLE);
		}
		else
		{
			notificationMenuTextView.setVisibility(View.INVISIBLE);
		}
	}
	
	/**
	 * Handles drawer selections. Home empties the top-level back stack and each fragment's child
	 * back stack; logout logs out and resets. The drawer is closed after any item, and true marks
	 * the item as handled.
	 */
	@Override
	public boolean onNavigationItemSelected(MenuItem item)
	{
		AppLog.debug("MAINACTIVITY", "[onNavigationItemSelected]");

		final int id = item.getItemId();

		if (id == R.id.nav_home)
		{
			final FragmentManager fragmentManager = getSupportFragmentManager();

			final int count = fragmentManager.getBackStackEntryCount();
			if (count > 0)
			{
				fragmentManager.popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
			}

			// Child managers keep their own back stacks, so popping only the top level would leave
			// nested detail screens in place.
			final List<Fragment> fragmentList = fragmentManager.getFragments();

			for (final Fragment childFragment : fragmentList)
			{
				final FragmentManager childFragmentManager = childFragment.getChildFragmentManager();

				final int childCount = childFragmentManager.getBackStackEntryCount();
				if (childCount > 0)
				{
					childFragmentManager.popBackStack(null,  FragmentManager.POP_BACK_STACK_INCLUSIVE);
				}
			}
		}
		else if (id == R.id.nav_notifications)
		{
			loadNotiboxMessages();
			showDetailFragment(NotificationsFragment.class, null, drawerLayout, null, NotificationsFragment.class.getName());
		}
        else if (id == R.id.nav_login)
		{
			showDetailFragment(LoginFragment.class, null, drawerLayout, null, LoginFragment.class.getName());
		}
        else if (id == R.id.nav_logout)
		{
			getApp().userControl.logout();

			resetAfterLogout();
		}
        else if (id == R.id.nav_credit)
		{
			getApp().userControl.openBuyCredit();
		}
        else if (id == R.id.nav_privacy_policy)
		{
			// The app name is passed as the brand, so the policy link follows the app name and not
			// brandName.
			openPrivacyPolicy(getString(R.string.app_name));
		}

		// Close the navigation drawer
		drawerLayout.closeDrawer(GravityCompat.START);

		return true;
	}

	/**
	 * An open drawer takes the first Back press. Otherwise, after the base class pops, a single
	 * remaining fragment gets its title back in the action bar and its page refreshed.
	 */
	@Override
	public void onBackPressed()
	{
		AppLog.debug("MAINACTIVITY", "[onBackPressed]");

		if ((drawerLayout != null) && drawerLayout.isDrawerOpen(GravityCompat.START))
		{
			drawerLayout.closeDrawer(GravityCompat.START);
		}
		else
		{
			super.onBackPressed();

			final List<Fragment> children = getSupportFragmentManager().getFragments();
			// Only when exactly one fragment is left is that fragment taken to be the visible root
			// screen; it is cast to BaseFragment.
			if (children.size() == 1)
			{
				final BaseFragment base = (BaseFragment) children.get(0);
				getSupportActionBar().setTitle(base.mTitle);
				base.refreshPage(true);

				AppLog.debug("MAINACTIVITY", "[onBackPressed] updateActionBarTitle : " + base.mTitle);
			}
		}
	}

	/**
	 * Order matters here: the content view is set before the main-pane check and the drawer setup,
	 * both of which look up views or fragments in that layout.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		// Set before super.onCreate, so the static reference exists while the base class creates
		// the activity.
		instance = this;
		badgeCount = 0;
		brandName = getResources().getString(R.string.hello);

		AppLog.debug("MAINACTIVITY", "[" + this.getClass().getName() + "] >>>>>>>>  onCreate()  <<<<<<<<<<");

		super.onCreate(savedInstanceState);

		// The application is initialized before any view code reads userControl, features or
		// pushControl.
		getApp().initialize();

		setContentView(R.layout.activity_main);

		// Handle tel, sms, etc. VIEW Intent.
		if (isMainPaneEmpty())
		{
			// On recreation the restored fragments already fill the main pane, so the launch
			// intent is not handled, and a tel intent is not dialed, a second time.
			handleIncomingIntent(getIntent());
		}

		initSlideMenu();

		// An empty main pane gives the action bar the app's own title back.
		getSupportFragmentManager().addOnBackStackChangedListener(new FragmentManager.OnBackStackChangedListener()
		{
			@Override
			public void onBackStackChanged()
			{
				if ((getSupportFragmentManager().getBackStackEntryCount() == 0) && (getSupportActionBar() != null))
				{
					getSupportActionBar().setTitle(R.string.app_name);
				}
			}
		});

		initDebugLogging();

		// An "activecall" extra opens the active-call screen directly, without any container
		// fragment.
		if (getIntent().getBooleanExtra("activecall", false))
		{
			AppLog.info("CALL", "Restoring active call");
			showDetailFragment(ActiveCallDetailFragment.class, null, null, null, null);
		}

		AppLog.info("ACTIVITY", "[" + this.getClass().getName() + "] > onCreate: used heap memory: " + getUsedHeapMemory());
	}


	/**
	 * Runs on first creation and again after each invalidateOptionsMenu; both action items are
	 * filled from live state under the shared lock. Returning true makes the menu visible.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		AppLog.debug("ACTIVITY", "Setting menu");

		this.getMenuInflater().inflate(R.menu.active_calls, menu);
		this.getMenuInflater().inflate(R.menu.balance, menu);

		final CLock lock = CLock.getInstance();
		lock.myLock();

		try
		{
			updateActiveCallsMenu(menu);
			updateBalanceMenu(menu);
		}
		finally
		{
			lock.myUnlock();
		}

		return true;
	}


	@Override
	protected void onDestroy()
	{
		AppLog.info("ACTIVITY", "[" + this.getClass().getName() + "] >>>>>>>>  onDestroy() <<<<<<<<<<");
		super.onDestroy();
	}

	/**
	 * Called from child fragment to hide/show parent view
	 */
	@Override
	public void onDetailChanged(Boolean hide, BaseFragment sender)
	{
		// The fragment to show or hide is the sender's parent. A top-level sender instead uses the
		// fragment added just before the last one, but only while the back stack is not empty: for
		// fragments [A, B], A is used. In any other case nothing happens.
		if (sender != null)
		{
			Fragment receiver = sender.getParentFragment();

			if (receiver == null)
			{
				final FragmentManager fm = getSupportFragmentManager();
				if (fm.getBackStackEntryCount() > 0)
				{
					final List<Fragment> fragments = fm.getFragments();
					if (fragments.size() > 1)
					{
						receiver = fragments.get(fragments.size() - 2);
					}
					else
					{
						return;
					}
				}
				else
				{
					return;
				}
			}

			if (hide)
			{
				((BaseFragment) receiver).hideMainPane();
			}
			else
			{
				((BaseFragment) receiver).showMainPane();
			}
		}
	}

	/**
	 * Puts child into R.id.detail_pane of a chosen manager: the sender's own child manager, or,
	 * when popUpToFragmentClass is given, that of the nearest ancestor of exactly that class. If
	 * no such ancestor exists, nothing is shown. Nothing happens while the activity is finishing.
	 */
	@Override
	public void onDisplayDetailFragment(Bundle passParams, BaseFragment sender, BaseFragment child, Class<?> popUpToFragmentClass, Boolean removeSameClass)
	{
		if (!isFinishing())
		{
			FragmentManager fm = null;

			if (popUpToFragmentClass == null)
			{
				fm = sender.getChildFragmentManager();
			}
			else
			{
				final BaseFragment ancestorFragment = findAncestorFragment(sender, popUpToFragmentClass);

				if (ancestorFragment != null)
				{
					fm = ancestorFragment.getChildFragmentManager();
				}
			}

			if (fm != null)
			{
				final FragmentTransaction transaction = fm.beginTransaction();
				if (passParams != null)
				{
					child.setArguments(passParams);
				}
				// If a fragment with the child's class-name tag already exists, the top back-stack
				// entry is popped at once before the replace. Errors from the pop and from the
				// commit are only logged.
				if (removeSameClass)
				{
					if (fm.findFragmentByTag(child.getClass().getName()) != null)
					{
						try
						{
							fm.popBackStackImmediate();
						}
						catch (final Exception e)
						{
							AppLog.error("MAIN", "Error: " + e.getMessage());
						}
					}
				}
				try
				{
					// Tagged with the class name so later lookups by class, such as
					// removeSameClass or the login check in updateBalanceMenu, can find it.
					transaction.replace(R.id.detail_pane, child, child.getClass().getName());
					transaction.addToBackStack(child.getTag());
					transaction.commit();
				}
				catch (final Exception e)
				{
					AppLog.error("MAIN", "Error: " + e.getMessage());
				}
			}
		}
	}

	/**
	 * Container index changes need no action from the activity.
	 */
	@Override
	public void onContainerItemChanged(int index, BaseFragment fragment)
	{
	}

	@Override
	protected void onNewIntent(Intent intent)
	{
		AppLog.warning("ACTIVITY", "[" + this.getClass().getName() + "] >>>>>>>>  onNewIntent() - Returning from background <<<<<<<<<<");

		// Handle returning call, etc.
		super.onNewIntent(intent);
		// Replaces the stored intent so that later getIntent reads, in
		// checkForDelayedNotifications and hideLastAlertDialog, see the new extras; only then is
		// the new intent handled.
		setIntent(intent);
		handleIncomingIntent(intent);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		AppLog.debug("MAINACTIVITY", "[onOptionsItemSelected]");

		// Lets the drawer toggle handle the home button first; any other item goes to the base
		// class.
		if ((drawerToggle != null) && drawerToggle.onOptionsItemSelected(item))
		{
			return true;
		}

		return super.onOptionsItemSelected(item);
	}


	@Override
	protected void onPause()
	{
		AppLog.info("ACTIVITY", "[" + this.getClass().getName() + "] >>>>>>>>  onPause() <<<<<<<<<<");

		// Leaving the foreground moves this activity from BaseActivity.current to
		// BaseActivity.previous.
		BaseActivity.current = null;
		BaseActivity.previous = this;

		super.onPause();
	}

	@Override
	protected void onPostCreate(Bundle savedInstanceState)
	{
		AppLog.debug("DRAWERACTIVITY", "[onPostCreate]");

		super.onPostCreate(savedInstanceState);

		// Syncs the toggle again after the activity's own restore has run, so the icon matches a
		// drawer state restored after onCreate.
		if (drawerToggle != null)
		{
			drawerToggle.syncState();
		}
	}

	@Override
	protected void onRestart()
	{
		AppLog.info("ACTIVITY", "[" + this.getClass().getName() + "] >>>>>>>>  onRestart() <<<<<<<<<<");
		super.onRestart();
	}

	/**
	 * Restores the permission flag and the saved user state, which handleUserState applies to the
	 * drawer right away. A missing key gives -1 for UserState.parse to handle. Without a bundle,
	 * both are reset to their defaults.
	 */
	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState)
	{
		if (savedInstanceState != null)
		{
			permissionsChecked = savedInstanceState.getBoolean("PermissionsChecked", false);
			final int stateInt = savedInstanceState.getInt("CurrentUserState", -1);
			handleUserState(UserState.parse(stateInt));
		}
		else
		{
			permissionsChecked = false;
			userState = UserState.Unknown;
		}

		AppLog.debug("MAINACTIVITY", "[" + this.getClass().getName() + "] >>>>>>>>  onRestoreInstanceState() <<<<<<<<<<"
				+ " mPermissionsChecked: " + permissionsChecked + ", mUserState: " + userState);

		super.onRestoreInstanceState(savedInstanceState);
	}

	/**
	 * Becomes the current activity and closes any splash or permissions screen still open. When
	 * the drawer header exists, it also refreshes the balance, asks for push messages and syncs
	 * the user state, then either schedules the pending-notification check or starts a reconnect.
	 */
	@Override
	protected void onResume()
	{
		AppLog.debug("MAINACTIVITY", "[" + this.getClass().getName() + "] >>>>>>>>  onResume() <<<<<<<<<<");

		BaseActivity.current = this;

		if (SplashScreenActivity.instance != null)
		{
			SplashScreenActivity.instance.finish();
		}

		if (PermissionsActivity.instance != null)
		{
			PermissionsActivity.instance.finish();
		}

		if (headerView != null)
		{
			AppLog.debug("MAINACTIVITY", "[onResume] Setup balance");

			// Set the balance text
			final TextView balance = headerView.findViewById(R.id.balance);
			final UserControl control = getApp().userControl;

			if (control.getBalance().text != null)
			{
				balance.setText(control.getBalance().text);
			}
			else
			{
				balance.setText("");
			}
			if (control.getBalance().isLow)
			{
				balance.setTextColor(ContextCompat.getColor(getBaseContext(), R.color.BalanceLow));
			}
			else
			{
				balance.setTextColor(ContextCompat.getColor(getBaseContext(), R.color.Balance));
			}
			if (getApp().features.isEnabled(Features.Feature.show_balance))
			{
				balance.setVisibility(View.VISIBLE);
			}
			else
			{
				balance.setVisibility(View.GONE);
			}


			AppLog.debug("MAINACTIVITY", "[onResume] Get push messages");
			// Passes false to requestMessages on each resume.
			getApp().pushControl.requestMessages(false);

			AppLog.debug("MAINACTIVITY", "[onResume] Get user state: previous state: " + userState);

			final CLock lock = CLock.getInstance();
			lock.myLock();

			final UserState newUserState = getApp().userControl.getUserState();

			// The drawer is rebuilt only when the live state differs from userState, which holds
			// the last handled state; onRestoreInstanceState has already applied the restored
			// one to the recreated drawer.
			if (newUserState != userState)
			{
				handleUserState(newUserState);
			}
			else
			{
				AppLog.debug("MAINACTIVITY", "[onResume] No need to update state: " + newUserState);
			}

			lock.myUnlock();

			// With a connection, the push-notification check waits one second, posted on the main
			// looper. Without one, the user gets a toast and a reconnect starts instead.
			if (newUserState != UserState.NoInternet)
			{
				new Handler(Looper.getMainLooper()).postDelayed(
						new Runnable()
						{
							@Override
							public void run()
							{
								checkForDelayedNotifications();
							}
						}, 1000L);
			}
			else
			{
				getApp().userControl.showToast("Connection is lost, trying to reconnect ...", Toast.LENGTH_LONG, 0);
				getApp().connection.reconnect();
			}
		}

		super.onResume();
	}

	/**
	 * Saves the live user state rather than userState, so the restored drawer matches the account
	 * as it was when the activity was stopped.
	 */
	@Override
	protected void onSaveInstanceState(Bundle outState)
	{
		final UserState currentUserState = getApp().userControl.getUserState();
		outState.putInt("CurrentUserState", currentUserState.getId());
		outState.putBoolean("PermissionsChecked", permissionsChecked);

		super.onSaveInstanceState(outState);

		AppLog.debug("MAINACTIVITY", "[" + this.getClass().getName() + "] >>>>>>>>  onSaveInstanceState() <<<<<<<<<<" + " currentUserState: " + currentUserState);
	}

	@Override
	protected void onStart()
	{
		AppLog.info("ACTIVITY", "[" + this.getClass().getName() + "] >>>>>>>>  onStart() <<<<<<<<<<" + " ( " + "Title: " + getIntent().getStringExtra("Title") + " )");
		super.onStart();
	}

	@Override
	protected void onStop()
	{
		AppLog.info("ACTIVITY", "[" + this.getClass().getName() + "] >>>>>>>>  onStop() <<<<<<<<<<");
		super.onStop();
	}

	/**
	 * Hands the server-confirmed number to the first VerifiedNumberFragment among the sender's
	 * children; if none is found, nothing happens.
	 */
	@Override
	public void onUpdateVerifiedNumber(BaseFragment sender, PhoneNumberInfo verifiedByServer)
	{
		final FragmentManager fragmentManager = sender.getChildFragmentManager();
		final List<Fragment> fragments = fragmentManager.getFragments();
		if (fragments != null)
		{
			for (final Fragment fragment : fragments)
			{
				if (fragment instanceof VerifiedNumberFragment)
				{
					((VerifiedNumberFragment) fragment).updateVerifiedNumber(verifiedByServer);
					break;
				}
			}
		}
	}

	/**
	 * Only a FooterFragment sender can change the footer; any other sender type is logged as an
	 * error and ignored.
	 */
	@Override
	public void onViewFooterVisibilityListener(BaseFragment sender, int visibility)
	{
		if (sender != null)
		{
			if (sender instanceof FooterFragment)
			{
				((FooterFragment) sender).setFooterVisibility(visibility);
			}
			else
			{
				AppLog.error("ACTIVITY", "onViewFooterVisibilityListener received '" + sender.getClass().getName() + "' instead of '" + FooterFragment.class.getName() + "'");
			}
		}
	}

	/**
	 * Shows a dialog for the push notification that opened the activity. The flag is then set to
	 * false on the stored intent, so later resumes do not show the same notification again.
	 */
	@Override
	public void checkForDelayedNotifications()
	{
		if (getIntent().getBooleanExtra("PushNotification", false))
		{
			AppLog.info("PUSH", "[" + this.getClass().getName() + "] > checkForDelayedNotifications: Show Push Notification Dialog");

			getApp().communicationControl.showPushNotificationDialog(getIntent());

			getIntent().putExtra("PushNotification", false);
		}
		else
		{
			AppLog.info("PUSH", "[" + this.getClass().getName() + "] > checkForDelayedNotifications: No postponed Notifications found");
		}
	}

	/**
	 * Opens the call screen from the active-call action item and records one analytics click, but
	 * only if the application instance exists.
	 */
	private View.OnClickListener activeCallsClickListener = new View.OnClickListener()
	{
		@Override
		public void onClick(View view)
		{
			final CLock lock = CLock.getInstance();
			lock.myLock();

			Tracer.enter();

			try
			{
				showCallScreen();

				if (MobileApplication.instance != null)
				{
					MobileApplication.instance.getAnalytics().trackEvent(getResources().getString(R.string.AnalyticsCategories_TitleBar),
							getResources().getString(R.string.AnalyticsEventAction_ActiveCall),
							getResources().getString(R.string.AnalyticsEventLabel_TotalClicks), 1L);
				}
			}
			finally
			{
				Tracer.leave();
				lock.myUnlock();
			}
		}
	};

	/**
	 * A logged-on user opens buy credit, logging two analytics events first, but only when the
	 * buy_credit feature is on; a logged-on user without it gets no response. Anyone else is sent
	 * to the login screen.
	 */
	private View.OnClickListener balanceClickListener = new View.OnClickListener()
	{
		@Override
		public void onClick(View view)
		{
			final CLock lock = CLock.getInstance();
			lock.myLock();

			Tracer.enter();
			try
			{
				if ((MobileApplication.instance != null) && (MobileApplication.instance.userControl.getUserState() == UserState.LoggedOn))
				{
					if (getApp().features.isEnabled(Features.Feature.buy_credit))
					{
						MobileApplication.instance.getAnalytics().trackEvent(getResources().getString(R.string.AnalyticsCategories_TitleBar), getResources().getString(R.string.AnalyticsEventAction_BuyCredit),
								getResources().getString(R.string.AnalyticsEventLabel_TotalClicks), 1L);

						final String accountId = MobileApplication.instance.getAccountId();

						MobileApplication.instance.getAnalytics().logEvent(getResources().getString(R.string.FirebaseAnalyticsEvent_BuyCredits),
								getResources().getString(R.string.AnalyticsEventAction_BuyCreditTitleBar), accountId);

						MobileApplication.instance.userControl.openBuyCredit();
					}
				}
				else
				{
					displaySlideView(LoginFragment.class);
				}
			}
			finally
			{
				Tracer.leave();
				lock.myUnlock();
			}
		}
	};
}
