/*
 * Hosts the Capacitor web app from ROOT inside a WebView and adds native layers around it: a
 * welcome overlay, a bottom tab bar above an adaptive banner, a calculator loading overlay,
 * pull-to-refresh, a supporter crown badge and notification channels. A 200 ms headerTick loop
 * re-injects JavaScript into every ROOT page to hide the site header, compact the payroll-type
 * cards and bind click hooks. Those scripts call back through the MnhLoading, MnhOnboarding,
 * MnhDownloadAds and MnhLiquidationReward interfaces, and native results go back to the page as
 * window CustomEvents. Ads start only after the consent check allows them. One preloaded rewarded
 * ad is shared by the support dialog, payslip saving and liquidation unlocking; each flow takes
 * it, nulls the field and reloads it when the ad ends.
 */
package com.syvario.minominahoy;

import android.Manifest;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.app.AlertDialog;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ContentValues;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.text.InputFilter;
import android.text.InputType;
import android.util.Base64;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.webkit.JavascriptInterface;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatDelegate;
import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;
import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsCompat;

import com.getcapacitor.BridgeActivity;
import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.appopen.AppOpenAd;
import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.google.android.gms.ads.rewarded.RewardedAd;
import com.google.android.gms.ads.rewarded.RewardedAdLoadCallback;
import com.google.android.ump.ConsentInformation;
import com.google.android.ump.ConsentRequestParameters;
import com.google.android.ump.UserMessagingPlatform;
import com.google.firebase.messaging.FirebaseMessaging;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

import org.json.JSONArray;
import org.json.JSONObject;
import org.json.JSONTokener;

public class MainActivity extends BridgeActivity {
  /**
   * Every page check compares the WebView URL against this with startsWith. Paths such as
   * "liquidaciones/" and "donar/" are appended to it, so it must keep its trailing slash.
   */
  private static final String ROOT = "https://salario.example/";

  /**
   * The bottom banner ID passes through bannerId before use, while the rewarded and app-open IDs
   * go straight to their load calls.
   */
  private static final String PRODUCTION_APP_ID = "ca-app-pub-0000000000000000~0000000000";
  private static final String PRODUCTION_LIQUIDATION_BANNER_ID = "ca-app-pub-0000000000000000/0000000001";
  private static final String PRODUCTION_CALENDAR_BANNER_ID = "ca-app-pub-0000000000000000/0000000002";
  private static final String PRODUCTION_PAYSLIP_BANNER_ID = "ca-app-pub-0000000000000000/0000000003";
  private static final String PRODUCTION_BOTTOM_BANNER_ID = "ca-app-pub-0000000000000000/0000000004";
  private static final String PRODUCTION_DOWNLOAD_INTERSTITIAL_ID = "ca-app-pub-0000000000000000/0000000005";
  private static final String PRODUCTION_REWARDED_ID = "ca-app-pub-0000000000000000/0000000006";
  private static final String PRODUCTION_APP_OPEN_ID = "ca-app-pub-0000000000000000/0000000007";
  private static final String TEST_BANNER_ID = "ca-app-pub-3940256099942544/6300978111";
  private static final String TEST_INTERSTITIAL_ID = "ca-app-pub-3940256099942544/1033173712";
  /**
   * When true the bottom banner requests PRODUCTION_BOTTOM_BANNER_ID, otherwise TEST_BANNER_ID;
   * either value still goes through bannerId's format check.
   */
  private static final boolean ENABLE_LIVE_ADS = true;
  private static final String DOWNLOAD_CHANNEL = "mnh_downloads";
  /**
   * 24 h in milliseconds, 86,400,000. It is added to the current wall-clock time to get the crown
   * expiry stored in preferences.
   */
  private static final long CROWN_DURATION_MS = 24L * 60L * 60L * 1000L;
  private static final String NEWS_CHANNEL = "mnh_updates";
  private static final String REMINDER_CHANNEL = "mnh_daily_shifts";
  /**
   * REMINDER_PREFS holds the permission_explained flag and the payroll_type written by
   * syncPayrollPreference. PROFILE_PREFS holds display_name and the onboarding completed flag.
   */
  private static final String REMINDER_PREFS = "mnh_notifications";
  private static final String PROFILE_PREFS = "mnh_user_profile";
  private static final String[] REMINDER_TYPES = {"vigilantes", "operativos", "por-dias"};

  /**
   * Accepts an ID only if it matches ca-app-pub-<digits>/<digits> in full, because String.matches
   * tests the whole string. For example "ca-app-pub-12/34" is returned unchanged, while null, ""
   * or "ca-app-pub-12~34" fall back to TEST_BANNER_ID.
   */
  private static String bannerId(String configured) {
    return configured != null && configured.matches("ca-app-pub-\\d+/\\d+")
      ? configured
      : TEST_BANNER_ID;
  }

  /**
   * Applies the same format check as bannerId, falling back to TEST_INTERSTITIAL_ID.
   */
  private static String interstitialId(String configured) {
    return configured != null && configured.matches("ca-app-pub-\\d+/\\d+")
      ? configured
      : TEST_INTERSTITIAL_ID;
  }

  /**
   * Re-run on every headerTick, so it reuses one style element found by id instead of adding a new
   * one each time. It also sets an inline important display:none on matching elements already in
   * the DOM, and exits without changes on hosts outside the site's domain and subdomains.
   */
  private static final String HIDE_HEADER_JS =
    "(function(){if(location.hostname!=='salario.example'&&!location.hostname.endsWith('.salario.example'))return;" +
    "var id='mnh-android-hide-site-header';var style=document.getElementById(id);if(!style){style=document.createElement('style');style.id=id;(document.head||document.documentElement).appendChild(style);}" +
    "style.textContent='header.mnh-site-header,.mnh-site-header,#mnh-app-powered{display:none!important;visibility:hidden!important;height:0!important;min-height:0!important;padding:0!important;margin:0!important;border:0!important;overflow:hidden!important}';" +
    "document.querySelectorAll('.mnh-site-header,#mnh-app-powered').forEach(function(el){el.style.setProperty('display','none','important');});})()";

  /**
   * Binds one capture-phase click listener per document, guarded by document.__mnhTransitionBound,
   * so it sees the tap before page handlers navigate. It takes the tapped card by its compact-card
   * class; otherwise it walks up to 10 ancestors for a box at least 60% of the viewport wide and
   * 70–340 px tall, holding an image or SVG and a leaf whose text is a payroll type name. It then
   * calls MnhLoading.show with the document's timeOrigin and that name, and the origin lets
   * loadingWatch tell a new document from the old one.
   */
  private static final String CALCULATOR_TRANSITION_JS =
    "(function(){ if(location.hostname!=='salario.example'&&!location.hostname.endsWith('.salario.example'))return; if(document.__mnhTransitionBound)return; document.__mnhTransitionBound=true; document.addEventListener('click',function(ev){" +
    " var node=ev.target&&ev.target.nodeType===1?ev.target:ev.target&&ev.target.parentElement;" +
    " if(!node)return;" +
    " var card=node.closest('.mnh-app-compact-card');" +
    " if(!card){ var p=node; for(var k=0;k<10&&p&&p!==document.body;k++,p=p.parentElement){ var r=p.getBoundingClientRect(); if(r.width<innerWidth*.60||r.height<70||r.height>340)continue; if(!p.querySelector('img,svg'))continue; if(Array.from(p.querySelectorAll('*')).some(function(el){ return el.children.length===0&&/^(Vigilantes|Operativos|Administrativos|Por d[ií]as)$/i.test((el.textContent||'').trim()); })){card=p;break;} } }" +
    " if(!card||!window.MnhLoading)return;" +
    " var name=Array.from(card.querySelectorAll('*')).filter(function(el){return el.children.length===0;}).map(function(el){return (el.textContent||'').trim();}).find(function(t){return /^(Vigilantes|Operativos|Administrativos|Por d[ií]as)$/i.test(t);});" +
    " if(name){try{window.MnhLoading.show(Math.round(performance.timeOrigin||0),name);}catch(e){}} },true);})()";

  /**
   * Runs only on the liquidation path and binds only once per document. It hides the results with
   * a locked class, and after each calculate click it waits one setTimeout tick so the page's own
   * handler can update the error and status elements first. The reward dialog opens only when no
   * error is visible and the status equals the preliminary-simulation text. The watch button sets
   * pending and calls MnhLiquidationReward. The mnh-liquidation-reward event is ignored unless
   * pending, so a cancel or clear in the meantime discards a late native answer; unlocked true
   * removes the lock and scrolls to the results.
   */
  private static final String LIQUIDATION_REWARD_JS =
    "(function(){\n" +
    "if(location.hostname!=='salario.example'||!/^\\/liquidaciones\\/?$/.test(location.pathname))return;\n" +
    "var root=document.getElementById('mnh-liquidaciones'),btn=document.getElementById('l-calcular'),results=document.querySelector('.mnh-liq-results');\n" +
    "if(!root||!btn||!results||!window.MnhLiquidationReward)return;\n" +
    "if(document.__mnhLiquidationBound)return;\n" +
    "document.__mnhLiquidationBound=true;\n" +
    "var css=document.createElement('style');css.id='mnh-liq-reward-style';\n" +
    "css.textContent='.mnh-liq-results.mnh-reward-locked{visibility:hidden!important}.mnh-reward-shade{position:fixed;inset:0;background:rgba(15,23,42,.55);z-index:2147483646;display:flex;align-items:center;justify-content:center;padding:20px}.mnh-reward-dialog{background:#fff;border-radius:18px;padding:26px 22px;max-width:380px;width:100%;text-align:center;box-shadow:0 18px 60px #0003;color:#0f172a}.mnh-reward-dialog h3{font-size:20px;margin:0 0 12px}.mnh-reward-dialog p{font-size:14px;line-height:1.6;color:#475569;margin:0 0 20px}.mnh-reward-dialog button{width:100%;border:0;border-radius:10px;background:#2563eb;color:#fff;padding:13px;font-weight:700;font-size:15px}.mnh-reward-dialog .mnh-reward-cancel{background:#f1f5f9;color:#475569;margin-top:9px}';\n" +
    "document.head.appendChild(css);\n" +
    "results.classList.add('mnh-reward-locked');\n" +
    "var shade=null,pending=false;\n" +
    "function close(){if(shade){shade.remove();shade=null;}}\n" +
    "function promptReward(){\n" +
    "close();shade=document.createElement('div');shade.className='mnh-reward-shade';shade.setAttribute('role','dialog');shade.setAttribute('aria-modal','true');\n" +
    "shade.innerHTML='<div class=\"mnh-reward-dialog\"><h3>Tu simulación está lista</h3><p>Para ver el resultado de tu liquidación, mira un anuncio breve. Gracias a estos anuncios, Mi Nómina Hoy puede seguir funcionando gratis para todos.</p><button type=\"button\" class=\"mnh-reward-watch\">Ver anuncio y mostrar resultado</button><button type=\"button\" class=\"mnh-reward-cancel\">Ahora no</button></div>';\n" +
    "document.body.appendChild(shade);\n" +
    "shade.querySelector('.mnh-reward-cancel').onclick=function(){pending=false;close();};\n" +
    "shade.querySelector('.mnh-reward-watch').onclick=function(){if(pending)return;pending=true;this.disabled=true;this.textContent='Comprobando anuncio…';window.MnhLiquidationReward.showLiquidationReward();};\n" +
    "}\n" +
    "btn.addEventListener('click',function(){\n" +
    "results.classList.add('mnh-reward-locked');pending=false;close();\n" +
    "setTimeout(function(){var err=document.getElementById('l-error'),status=document.getElementById('l-estado');if(err&&!err.hidden)return;if(!status||status.textContent.trim()!=='Simulación preliminar')return;promptReward();},0);\n" +
    "});\n" +
    "window.addEventListener('mnh-liquidation-reward',function(ev){if(!pending)return;pending=false;close();if(ev.detail&&ev.detail.unlocked){results.classList.remove('mnh-reward-locked');results.scrollIntoView({behavior:'smooth',block:'start'});}else{results.classList.add('mnh-reward-locked');}});\n" +
    "var clear=document.getElementById('l-limpiar');if(clear)clear.addEventListener('click',function(){results.classList.add('mnh-reward-locked');pending=false;close();});\n" +
    "})()";

  /**
   * BLUE marks the selected tab, primary buttons and progress bars. MUTED is used for unselected
   * tabs and secondary text.
   */
  private static final int BLUE = Color.rgb(37, 99, 235);
  private static final int MUTED = Color.rgb(100, 116, 139);
  /**
   * nav, adSlot and items are created by installBottomBar. items holds the five label TextViews;
   * each label's parent has the icon as its first child, which navigate recolours.
   */
  private LinearLayout nav;
  private LinearLayout adSlot;
  private TextView[] items;
  /**
   * Index of the highlighted tab. Only the web tabs 0–2 set it, and onBackPressed uses it to
   * return to tab 0 before leaving the activity.
   */
  private int selected = 0;
  /**
   * True while the calculator overlay waits. loadingWatch, showHomeLoading's loop and the 3500 ms
   * fallback all stop once it is false.
   */
  private boolean waitingForCalculator = false;
  private boolean appForeground = true;
  /**
   * Incremented on every show and every hide, so delayed callbacks that captured an older value do
   * nothing.
   */
  private int loadingSequence = 0;
  private long loadingStarted = 0L;
  /**
   * performance.timeOrigin and the URL at the moment of the tap; loadingWatch compares against
   * them to see whether navigation has begun.
   */
  private long loadingDocumentOrigin = 0L;
  private String loadingTarget = "";
  private String loadingInitialUrl = "";
  /**
   * Counts consecutive loadingWatch polls that found the target calculator; any miss resets it to
   * 0.
   */
  private int readyChecks = 0;
  /**
   * All handlers post to the main looper, so their Runnables may touch views directly.
   */
  private final Handler loadingHandler = new Handler(Looper.getMainLooper());
  private final Handler headerHandler = new Handler(Looper.getMainLooper());
  /**
   * Gates headerTick. It is cleared in onPause and onDestroy so that a tick already queued returns
   * without rescheduling itself.
   */
  private boolean headerRunning = false;
  private FrameLayout calculatorLoading;
  private FrameLayout welcomeOverlay;
  private ProgressBar welcomeProgress;
  private ProgressBar calculatorProgress;
  private TextView welcomePercent;
  private TextView calculatorPercent;
  private TextView welcomeMessage;
  private ImageView loadingLogo;
  /**
   * These infinite animators drive the calculator overlay logo. They are started on show, and on
   * hide they are cancelled and the logo transforms are reset to 0.
   */
  private ObjectAnimator logoRotation;
  private ObjectAnimator logoBounce;
  private AdView bottomBanner;
  private AdSize adaptiveBannerSize;
  private InterstitialAd downloadInterstitial;
  /**
   * The single preloaded rewarded ad. It is null while loading, after a failed load, or once a
   * flow has taken it. supportRewardedLoading blocks a second load while one is in flight.
   */
  private RewardedAd supportRewardedAd;
  private boolean supportRewardedLoading = false;
  private TextView supporterCrown;
  private final Handler crownHandler = new Handler(Looper.getMainLooper());
  /**
   * Set in requestConsentAndStartAds. Every ad path treats null as meaning ads are not allowed.
   */
  private ConsentInformation consentInformation;
  /**
   * adInitializationStarted makes MobileAds.initialize run once. adsStarted makes the banner and
   * first loads happen once, even when startAdsIfAllowed is called again from the privacy form.
   */
  private boolean adInitializationStarted = false;
  private boolean adsStarted = false;
  private long lastInterstitialShown = 0L;
  private int imageDownloadCount = 0;
  /**
   * onboardingDialogVisible prevents a second name dialog. onboardingWaitingForType makes
   * headerTick inject ONBOARDING_CARDS_JS and lets MnhOnboarding.selected finish onboarding.
   */
  private boolean onboardingDialogVisible = false;
  private boolean onboardingWaitingForType = false;
  /**
   * While appOpenShowing is true, hideWelcome only records welcomeReadyBehindAd and leaves the
   * overlay in place, and finishAppOpen later completes the hide. appOpenAttempted limits the
   * launch-count logic to once per activity instance.
   */
  private boolean appOpenShowing = false;
  private boolean appOpenAttempted = false;
  private boolean welcomeReadyBehindAd = false;
  private final Handler welcomeHandler = new Handler(Looper.getMainLooper());
  /**
   * welcomeStarted is the uptime base for every welcome timeout. welcomeReadyChecks counts
   * consecutive 'ready' answers from WELCOME_READY_JS.
   */
  private long welcomeStarted = 0L;
  private int welcomeReadyChecks = 0;
  /**
   * bottomBannerFinished becomes true when the banner loads, when it fails, or on any early return
   * from startAdsIfAllowed. The welcome screen then stops waiting for the banner.
   */
  private boolean bottomBannerFinished = false;
  private boolean bottomBannerLoaded = false;

  @Override
  public void onCreate(Bundle savedInstanceState) {
    // Forced before super.onCreate so the activity is created in light mode; the WebView's own
    // darkening is then turned off as well.
    AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_NO);
    super.onCreate(savedInstanceState);
    disableWebViewAutoDarkening();

    // Activity result launchers must be registered during creation, before the activity starts. On
    // grant, the reminder is scheduled and the topic subscription, which was skipped earlier for
    // lack of permission, is tried again.
    notificationPermissionLauncher = registerForActivityResult(
      new ActivityResultContracts.RequestPermission(),
      isGranted -> {
        if (Boolean.TRUE.equals(isGranted)) {
          ShiftReminderReceiver.scheduleForSavedType(this);
          subscribeToNewsUpdates();
        }
      }
    );
    createNotificationChannels();
    subscribeToNewsUpdates();
    ShiftReminderReceiver.cancelTwoMinuteTest(this);

    // Order matters here. showWelcome appends its overlay after the WebView, so the WebView stays
    // child 0 for installBottomBar. installBottomBar sets adaptiveBannerSize, which
    // installCalculatorLoading and setupBottomBanner read.
    showWelcome();
    configureSystemBars();
    installBottomBar();
    installSupporterCrown();
    installPayslipDownloadBridge();
    if (getBridge() != null && getBridge().getWebView() != null) {
      // Page script calls selected on a background thread, so the work hops to the UI thread. Only
      // the four known type ids are accepted, and only while onboarding waits. Setting completed
      // here is what stops the name dialog from appearing on later launches.
      getBridge().getWebView().addJavascriptInterface(new Object() {
        @JavascriptInterface
        public void selected(String type) {
          runOnUiThread(() -> {
            if (!onboardingWaitingForType || !type.matches("vigilantes|operativos|administrativos|por-dias")) {
              return;
            }
            onboardingWaitingForType = false;
            getSharedPreferences(PROFILE_PREFS, MODE_PRIVATE).edit()
              .putBoolean("completed", true)
              .apply();
          });
        }
      }, "MnhOnboarding");
    }
    requestConsentAndStartAds();
    // Starts the injection loop. onResume removes it and posts it again, so only one chain runs.
    headerRunning = true;
    headerHandler.post(headerTick);
    installCalculatorLoading();
    installPullToRefresh();
    installLiquidationRewardBridge();
    // The crown, calculator overlay and refresh indicator are added after the welcome overlay in
    // child order, so the welcome overlay is brought back to the front.
    if (welcomeOverlay != null) {
      welcomeOverlay.bringToFront();
    }
    ShiftReminderReceiver.scheduleForSavedType(this);
  }

  /**
   * API 33+ uses the algorithmic-darkening switch and API 29–32 use force dark. Older versions
   * have neither setting, so nothing is done there.
   */
  private void disableWebViewAutoDarkening() {
    WebView webView = getBridge() == null ? null : getBridge().getWebView();
    if (webView == null) return;
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
      webView.getSettings().setAlgorithmicDarkeningAllowed(false);
    } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
      webView.getSettings().setForceDark(WebSettings.FORCE_DARK_OFF);
    }
  }

  /**
   * Draws content edge to edge, then pads the content frame by the status and navigation bar
   * insets so the tab bar and banner sit above the navigation bar. The listener returns the insets
   * unconsumed for child views.
   */
  private void configureSystemBars() {
    getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
    WindowCompat.setDecorFitsSystemWindows(getWindow(), false);
    getWindow().setStatusBarColor(Color.WHITE);
    getWindow().setNavigationBarColor(Color.TRANSPARENT);
    WindowCompat.getInsetsController(getWindow(), getWindow().getDecorView())
      .setAppearanceLightStatusBars(true);

    FrameLayout content = findViewById(android.R.id.content);
    if (content != null) {
      ViewCompat.setOnApplyWindowInsetsListener(content, (view, insets) -> {
        Insets bars = insets.getInsets(WindowInsetsCompat.Type.statusBars()
          | WindowInsetsCompat.Type.navigationBars());
        view.setPadding(0, bars.top, 0, bars.bottom);
        return insets;
      });
      ViewCompat.requestApplyInsets(content);
    }
  }

  /**
   * Rounds to the nearest pixel by adding 0.5 before truncating. At density 2.625, dp(66) = 173.25
   * + 0.5, which truncates to 173 px.
   */
  private int dp(float value) {
    return (int) (getResources().getDisplayMetrics().density * value + 0.5f);
  }

  /**
   * Width in dp is pixels divided by density, truncated and at least 1. For example 1080 px at
   * density 2.75 gives 392 dp.
   */
  private AdSize getAdaptiveBannerSize() {
    DisplayMetrics metrics = getResources().getDisplayMetrics();
    int adWidth = Math.max(1, (int) (metrics.widthPixels / metrics.density));
    return AdSize.getCurrentOrientationAnchoredAdaptiveBannerAdSize(this, adWidth);
  }

  /**
   * Assumes child 0 of the content frame is the WebView, and returns if the frame is empty. The
   * WebView's bottom margin grows by the 66 dp nav height plus the banner height so neither covers
   * page content. The ad slot is stacked just above the nav by its own 66 dp margin, and copying
   * the old margins keeps whatever the bridge had set.
   */
  private void installBottomBar() {
    FrameLayout content = findViewById(android.R.id.content);
    if (content == null || content.getChildCount() == 0) return;
    adaptiveBannerSize = getAdaptiveBannerSize();
    int adHeight = adaptiveBannerSize.getHeightInPixels(this);
    View webView = content.getChildAt(0);
    FrameLayout.LayoutParams webParams = (FrameLayout.LayoutParams) webView.getLayoutParams();

    FrameLayout.LayoutParams webReplacement = new FrameLayout.LayoutParams(
      webParams.width, webParams.height, webParams.gravity);
    webReplacement.leftMargin = webParams.leftMargin;
    webReplacement.rightMargin = webParams.rightMargin;
    webReplacement.topMargin = webParams.topMargin;
    webReplacement.bottomMargin = webParams.bottomMargin + dp(66) + adHeight;
    webView.setLayoutParams(webReplacement);

    nav = new LinearLayout(this);
    nav.setOrientation(LinearLayout.HORIZONTAL);
    nav.setGravity(Gravity.CENTER);
    nav.setBackgroundColor(Color.WHITE);
    nav.setElevation(dp(10));
    nav.setPadding(dp(3), dp(5), dp(3), dp(5));
    FrameLayout.LayoutParams navParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(66), Gravity.BOTTOM);
    content.addView(nav, navParams);

    adSlot = new LinearLayout(this);
    adSlot.setGravity(Gravity.CENTER);
    adSlot.setBackgroundColor(Color.rgb(248, 250, 252));
    TextView adLabel = new TextView(this);
    // Placeholder text stays until setupBottomBanner clears the slot and adds the AdView.
    adLabel.setText("Espacio publicitario");
    adLabel.setTextSize(11);
    adLabel.setTextColor(MUTED);
    adLabel.setGravity(Gravity.CENTER);
    adSlot.addView(adLabel);
    FrameLayout.LayoutParams adParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, adHeight, Gravity.BOTTOM);
    adParams.bottomMargin = dp(66);
    content.addView(adSlot, adParams);

    // labels and icons are index-aligned. navigate reads indices 0–4 as home, liquidation, videos,
    // an external support page and the support dialog.
    String[] labels = {"Inicio", "Liquidación", "Videos", "Soporte", "Apoyo"};
    String[] icons = {"⌂", "▤", "▶", "✉", "♡"};
    items = new TextView[5];
    for (int i = 0; i < 5; i++) {
      LinearLayout item = new LinearLayout(this);
      item.setOrientation(LinearLayout.VERTICAL);
      item.setGravity(Gravity.CENTER);
      item.setContentDescription(labels[i]);
      item.setClickable(true);
      item.setFocusable(true);
      // Copies the loop index into an effectively final local for the lambda.
      int position = i;
      item.setOnClickListener(v -> navigate(position));
      // Tab 3 also opens the consent privacy options on a long press. Returning true consumes the
      // long press, so the ordinary click does not fire as well.
      if (i == 3) {
        item.setOnLongClickListener(v -> {
          openPrivacyOptions();
          return true;
        });
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
          item.setTooltipText("Mantener pulsado para preferencias de privacidad");
        }
      }
      LinearLayout.LayoutParams itemParams = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 1);
      nav.addView(item, itemParams);

      TextView icon = new TextView(this);
      icon.setText(icons[i]);
      icon.setTextSize(22);
      icon.setGravity(Gravity.CENTER);
      // Tab 0 starts highlighted to match selected = 0.
      icon.setTextColor(i == 0 ? BLUE : MUTED);
      item.addView(icon, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(31)));

      TextView label = new TextView(this);
      label.setText(labels[i]);
      label.setTextSize(10);
      label.setGravity(Gravity.CENTER);
      label.setSingleLine(true);
      label.setTextColor(i == 0 ? BLUE : MUTED);
      label.setTypeface(null, i == 0 ? Typeface.BOLD : Typeface.NORMAL);
      item.addView(label);
      items[i] = label;
    }
  }

  /**
   * Both outcomes end in startAdsIfAllowed: after the consent form is shown or skipped, and after
   * a failed consent update. That method decides from canRequestAds.
   */
  private void requestConsentAndStartAds() {
    consentInformation = UserMessagingPlatform.getConsentInformation(this);
    ConsentRequestParameters parameters = new ConsentRequestParameters.Builder().build();
    consentInformation.requestConsentInfoUpdate(
      this,
      parameters,
      () -> UserMessagingPlatform.loadAndShowConsentFormIfRequired(
        this,
        ignored -> startAdsIfAllowed()
      ),
      ignored -> startAdsIfAllowed()
    );
  }

  /**
   * Any early return (activity finishing, already started, or ads not allowed) marks the banner as
   * finished, so the welcome screen does not sit out the banner grace period. adsStarted is set
   * before loading, so later calls become no-ops.
   */
  private void startAdsIfAllowed() {
    if (isFinishing() || isDestroyed() || adsStarted || consentInformation == null
      || !consentInformation.canRequestAds()) {
      bottomBannerFinished = true;
      return;
    }
    adsStarted = true;
    if (!adInitializationStarted) {
      adInitializationStarted = true;
      // The initialization callback does nothing; the banner and ad loads below are issued right
      // away.
      MobileAds.initialize(this, status -> {
      });
    }
    setupBottomBanner();
    tryAppOpenDuringWelcome();
    loadSupportRewardedAd();
  }

  /**
   * Makes one attempt per activity, and only while the welcome overlay is up and the app is in the
   * foreground. The persistent launch_count grows on each attempt. An ad is requested only from
   * the third launch onward and on multiples of 3: launches 1, 2, 4 and 5 skip, while 3, 6 and 9
   * load.
   */
  private void tryAppOpenDuringWelcome() {
    if (appOpenAttempted || welcomeOverlay == null || !appForeground) {
      return;
    }
    appOpenAttempted = true;
    SharedPreferences prefs = getSharedPreferences("mnh_ad_experience", MODE_PRIVATE);
    int launches = prefs.getInt("launch_count", 0) + 1;
    prefs.edit().putInt("launch_count", launches).apply();
    if (launches <= 2 || launches % 3 != 0) {
      return;
    }
    AppOpenAd.load(
      this,
      PRODUCTION_APP_OPEN_ID,
      new AdRequest.Builder().build(),
      new AppOpenAd.AppOpenAdLoadCallback() {
        @Override
        public void onAdLoaded(@NonNull AppOpenAd ad) {
          // A load that completes more than 4500 ms after the welcome started, or after the
          // overlay is gone, is dropped instead of shown.
          if (welcomeOverlay == null || !appForeground || isFinishing()
            || SystemClock.uptimeMillis() - welcomeStarted > 4500L) {
            return;
          }
          // Set before show so that hideWelcome defers instead of fading if the page becomes ready
          // underneath the ad.
          appOpenShowing = true;
          ad.setFullScreenContentCallback(new FullScreenContentCallback() {
            @Override
            public void onAdDismissedFullScreenContent() {
              finishAppOpen();
            }

            @Override
            public void onAdFailedToShowFullScreenContent(@NonNull AdError adError) {
              finishAppOpen();
            }
          });
          ad.show(MainActivity.this);
        }

        @Override
        public void onAdFailedToLoad(@NonNull LoadAdError loadAdError) {
        }
      }
    );
  }

  /**
   * Runs on dismissal or show failure, and completes a welcome hide that was postponed while the
   * ad covered the screen.
   */
  private void finishAppOpen() {
    appOpenShowing = false;
    if (welcomeReadyBehindAd && welcomeOverlay != null) {
      hideWelcome();
    }
  }

  /**
   * Does nothing while a load is pending, an ad is already cached, or ads were never started. The
   * callbacks either cache the ad or clear it. Nothing retries after a failure until some flow
   * calls this again.
   */
  private void loadSupportRewardedAd() {
    if (supportRewardedLoading || supportRewardedAd != null || !adsStarted) {
      return;
    }
    supportRewardedLoading = true;
    RewardedAd.load(
      this,
      PRODUCTION_REWARDED_ID,
      new AdRequest.Builder().build(),
      new RewardedAdLoadCallback() {
        @Override
        public void onAdLoaded(@NonNull RewardedAd ad) {
          supportRewardedLoading = false;
          supportRewardedAd = ad;
        }

        @Override
        public void onAdFailedToLoad(@NonNull LoadAdError error) {
          supportRewardedLoading = false;
          supportRewardedAd = null;
        }
      }
    );
  }

  /**
   * Serves the support dialog. The cached ad is taken and the field nulled before showing, so no
   * other flow can show the same ad, and a replacement is loaded on dismiss or failure. With no
   * cached ad, it starts a load and asks the user to try later.
   */
  private void showSupportRewardedAd() {
    if (consentInformation == null || !consentInformation.canRequestAds()) {
      Toast.makeText(
        this,
        "La publicidad no está disponible con la configuración actual.",
        Toast.LENGTH_LONG
      ).show();
      return;
    }
    if (supportRewardedAd == null) {
      loadSupportRewardedAd();
      Toast.makeText(this, "El anuncio todavía no está disponible. Inténtalo más tarde.", Toast.LENGTH_LONG).show();
      return;
    }

    RewardedAd ad = supportRewardedAd;
    supportRewardedAd = null;
    ad.setFullScreenContentCallback(new FullScreenContentCallback() {
      @Override
      public void onAdDismissedFullScreenContent() {
        loadSupportRewardedAd();
      }

      @Override
      public void onAdFailedToShowFullScreenContent(@NonNull AdError adError) {
        loadSupportRewardedAd();
        Toast.makeText(MainActivity.this, "No se pudo mostrar el anuncio.", Toast.LENGTH_SHORT).show();
      }
    });
    // The reward callback stores an expiry 24 h ahead and refreshes the badge immediately instead
    // of waiting for crownTick.
    ad.show(this, rewardItem -> {
      long until = System.currentTimeMillis() + CROWN_DURATION_MS;
      getSharedPreferences("mnh_ad_experience", MODE_PRIVATE)
        .edit()
        .putLong("support_crown_expires_at", until)
        .apply();
      updateSupporterCrown();
      Toast.makeText(this, "¡Gracias! Tu corona dorada estará activa durante 24 horas.", Toast.LENGTH_LONG).show();
    });
  }

  /**
   * Builds three button-like TextViews inside a custom view, and each one dismisses the dialog
   * first. Index 0 shows the rewarded ad, 1 loads the donation page and 2 only dismisses.
   */
  private void showSupportDialog() {
    LinearLayout content = new LinearLayout(this);
    content.setOrientation(LinearLayout.VERTICAL);
    content.setPadding(dp(20), dp(8), dp(20), dp(8));

    TextView description = new TextView(this);
    description.setText("Mi Nómina Hoy es gratuita. Puedes apoyar su mantenimiento y mejoras viendo un anuncio voluntario o donando por Bre-B. Si completas el anuncio bonificado recibirás una corona dorada simbólica visible durante 24 horas. No incluye funciones premium ni beneficios adicionales. Puedes renovarla completando otro anuncio.");
    description.setTextSize(14);
    description.setTextColor(Color.rgb(71, 85, 105));
    content.addView(description);

    // The dialog is created before the options are added so their click lambdas can capture it.
    // The content view is already attached, so the options added later still appear in it.
    AlertDialog dialog = new AlertDialog.Builder(this)
      .setTitle("Apoya Mi Nómina Hoy")
      .setView(content)
      .create();

    String[] labels = {
      "Ver anuncio y obtener corona (24 h)",
      "Donar por llave Bre-B",
      "Ahora no"
    };
    for (int i = 0; i < labels.length; i++) {
      TextView option = new TextView(this);
      option.setText(labels[i]);
      option.setGravity(Gravity.CENTER);
      option.setTextSize(15);
      option.setTypeface(null, Typeface.BOLD);
      option.setTextColor(i == 0 ? Color.WHITE : BLUE);
      option.setPadding(dp(10), dp(13), dp(10), dp(13));
      GradientDrawable background = new GradientDrawable();
      background.setColor(i == 0 ? BLUE : Color.rgb(239, 246, 255));
      background.setCornerRadius(dp(11));
      option.setBackground(background);
      LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(49));
      params.topMargin = dp(12);
      content.addView(option, params);

      int position = i;
      option.setOnClickListener(view -> {
        dialog.dismiss();
        if (position == 0) {
          showSupportRewardedAd();
        } else if (position == 1) {
          navigateToDonation();
        }
      });
    }

    dialog.show();
  }

  /**
   * Adds a hidden pill in the top-right corner that shows the remaining time on tap. It also
   * starts crownTick, which re-checks the expiry every minute.
   */
  private void installSupporterCrown() {
    FrameLayout content = findViewById(android.R.id.content);
    if (content == null) return;
    supporterCrown = new TextView(this);
    supporterCrown.setText("♛");
    supporterCrown.setTextSize(12);
    supporterCrown.setTypeface(null, Typeface.BOLD);
    supporterCrown.setTextColor(Color.rgb(129, 84, 10));
    supporterCrown.setGravity(Gravity.CENTER);
    supporterCrown.setPadding(dp(11), dp(7), dp(11), dp(7));
    GradientDrawable background = new GradientDrawable();
    background.setColor(Color.rgb(255, 247, 220));
    background.setStroke(dp(1), Color.rgb(228, 184, 84));
    background.setCornerRadius(dp(22));
    supporterCrown.setBackground(background);
    supporterCrown.setElevation(dp(7));
    supporterCrown.setVisibility(View.GONE);

    FrameLayout.LayoutParams params =
      new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.TOP | Gravity.RIGHT);
    params.topMargin = dp(9);
    params.rightMargin = dp(10);
    content.addView(supporterCrown, params);
    supporterCrown.setOnClickListener(view -> {
      SharedPreferences prefs = getSharedPreferences("mnh_ad_experience", MODE_PRIVATE);
      // The remaining time is floored at 0 and split into hours and minutes. 5,400,000 ms gives 1
      // h 30 min, and an expired crown reads 0 h 0 min.
      long remaining = Math.max(0L, prefs.getLong("support_crown_expires_at", 0L) - System.currentTimeMillis());
      long hours = remaining / (60L * 60L * 1000L);
      long minutes = (remaining % (60L * 60L * 1000L)) / (60L * 1000L);
      Toast.makeText(this, "Corona de apoyo: " + hours + " h " + minutes + " min restantes.", Toast.LENGTH_SHORT).show();
    });
    updateSupporterCrown();
    crownHandler.postDelayed(crownTick, 60000L);
  }

  /**
   * Reschedules itself every minute until onDestroy removes it.
   */
  private final Runnable crownTick = new Runnable() {
    @Override
    public void run() {
      updateSupporterCrown();
      crownHandler.postDelayed(this, 60000L);
    }
  };

  /**
   * The label uses the trimmed display name, or VIP when none is saved. Visibility depends only on
   * whether the stored expiry is still later than the current wall-clock time.
   */
  private void updateSupporterCrown() {
    if (supporterCrown == null) return;
    SharedPreferences adPrefs = getSharedPreferences("mnh_ad_experience", MODE_PRIVATE);
    long until = adPrefs.getLong("support_crown_expires_at", 0L);
    String displayName = getSharedPreferences(PROFILE_PREFS, MODE_PRIVATE)
      .getString("display_name", "")
      .trim();
    supporterCrown.setText("♛ " + (displayName.isEmpty() ? "VIP" : displayName));
    supporterCrown.setVisibility(until > System.currentTimeMillis() ? View.VISIBLE : View.GONE);
  }

  private void navigateToDonation() {
    if (getBridge() != null && getBridge().getWebView() != null) {
      getBridge().getWebView().loadUrl(ROOT + "donar/");
    }
  }

  /**
   * The form is offered only when the consent library reports privacy options as required. After
   * it closes, with or without an error, startAdsIfAllowed re-evaluates consent so ads can start
   * if the user has just allowed them.
   */
  private void openPrivacyOptions() {
    if (consentInformation != null && consentInformation.getPrivacyOptionsRequirementStatus()
      == ConsentInformation.PrivacyOptionsRequirementStatus.REQUIRED) {
      UserMessagingPlatform.showPrivacyOptionsForm(this, formError -> {
        if (formError != null) {
          Toast.makeText(this, "No se pudieron abrir las preferencias. Inténtalo de nuevo.", Toast.LENGTH_LONG).show();
        }
        startAdsIfAllowed();
      });
      return;
    }
    Toast.makeText(this, "No hay preferencias publicitarias que modificar en este momento.", Toast.LENGTH_LONG).show();
  }

  /**
   * Replaces the placeholder with an AdView of the size computed in installBottomBar. Either
   * listener outcome sets bottomBannerFinished, which lets the welcome overlay close without
   * waiting for BANNER_GRACE_MS. Requires installBottomBar to have created adSlot and
   * adaptiveBannerSize.
   */
  private void setupBottomBanner() {
    adSlot.removeAllViews();
    bottomBanner = new AdView(this);
    bottomBanner.setAdUnitId(bannerId(ENABLE_LIVE_ADS ? PRODUCTION_BOTTOM_BANNER_ID : TEST_BANNER_ID));
    bottomBanner.setAdSize(adaptiveBannerSize);
    bottomBanner.setAdListener(new AdListener() {
      @Override
      public void onAdLoaded() {
        bottomBannerLoaded = true;
        bottomBannerFinished = true;
      }

      @Override
      public void onAdFailedToLoad(@NonNull LoadAdError error) {
        bottomBannerLoaded = false;
        bottomBannerFinished = true;
      }
    });
    adSlot.addView(bottomBanner, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
    bottomBanner.loadAd(new AdRequest.Builder().build());
  }

  /**
   * Runs on the UI thread and writes nothing unless the WebView still shows a ROOT page. The
   * message defaults to failure and switches to success only after the file is written. Every path
   * past the URL check sends the page one mnh-png-result event carrying that message as a
   * JSON-quoted string.
   */
  private void savePayslipPng(String base64, String fileName) {
    runOnUiThread(() -> {
      WebView webView = getBridge() == null ? null : getBridge().getWebView();
      if (webView == null || webView.getUrl() == null || !webView.getUrl().startsWith(ROOT)) {
        return;
      }
      String message = "No se pudo guardar la imagen.";
      try {
        // Caps the Base64 text at 24,000,000 characters, about 18,000,000 decoded bytes since 4
        // characters encode 3 bytes. Null input fails in the same way.
        if (base64 == null || base64.length() > 24000000) {
          throw new IOException("Imagen demasiado grande");
        }
        byte[] bytes = Base64.decode(base64, Base64.DEFAULT);
        // Firma PNG: 0x89 'P' 'N' 'G'
        if (bytes.length < 8 || bytes[0] != -119 || bytes[1] != 80 || bytes[2] != 78 || bytes[3] != 71) {
          throw new IOException("PNG no válido");
        }
        // Every character other than letters, digits, underscore and hyphen becomes a hyphen, then
        // the name is cut to 80 characters; "mi nómina" becomes "mi-n-mina". A null or empty name
        // falls back to the default, and the millisecond timestamp keeps successive saves
        // distinct.
        String safeName = fileName == null ? "mi-nomina-hoy" : fileName.replaceAll("[^a-zA-Z0-9_-]", "-");
        if (safeName.length() > 80) {
          safeName = safeName.substring(0, 80);
        }
        String displayName = (safeName.isEmpty() ? "mi-nomina-hoy" : safeName)
          + "-" + System.currentTimeMillis() + ".png";
        Uri uri;
        // Before API 29 the file goes into the app's own Pictures folder, is scanned and is shared
        // through the FileProvider. From 29 on it goes through MediaStore.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
          File directory = getExternalFilesDir(Environment.DIRECTORY_PICTURES);
          if (directory == null) {
            throw new IOException("Almacenamiento no disponible");
          }
          File file = new File(directory, displayName);
          try (OutputStream out = new FileOutputStream(file)) {
            out.write(bytes);
          }
          // The authority is the package name plus ".fileprovider"; FileProvider needs it to match
          // a provider declared for the app.
          uri = FileProvider.getUriForFile(this, getPackageName() + ".fileprovider", file);
          MediaScannerConnection.scanFile(this, new String[]{file.getAbsolutePath()},
            new String[]{"image/png"}, null);
        } else {
          ContentValues values = new ContentValues();
          values.put(MediaStore.MediaColumns.DISPLAY_NAME, displayName);
          values.put(MediaStore.MediaColumns.MIME_TYPE, "image/png");
          values.put(MediaStore.MediaColumns.RELATIVE_PATH, Environment.DIRECTORY_PICTURES + "/Mi Nomina Hoy");
          // IS_PENDING set to 1 keeps the new entry hidden from other apps until the bytes are
          // written; it is cleared to 0 afterwards.
          values.put(MediaStore.MediaColumns.IS_PENDING, 1);
          uri = getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
          if (uri == null) {
            throw new IOException("No se pudo crear el archivo");
          }
          try {
            try (OutputStream out = getContentResolver().openOutputStream(uri)) {
              if (out == null) {
                throw new IOException("No se pudo abrir el archivo");
              }
              out.write(bytes);
            }
            values.clear();
            values.put(MediaStore.MediaColumns.IS_PENDING, 0);
            getContentResolver().update(uri, values, null, null);
          } catch (Exception error) {
            getContentResolver().delete(uri, null, null);
            throw error;
          }
        }
        message = "Imagen guardada correctamente.";
        showPayslipSavedNotification(displayName, uri);
      } catch (Exception error) {
        Log.e("MNH_PNG", "Error al guardar desprendible", error);
      }
      webView.evaluateJavascript("window.dispatchEvent(new CustomEvent('mnh-png-result',{detail:"
        + JSONObject.quote(message) + "}));", null);
    });
  }

  /**
   * On API 33+ without notification permission it falls back to a toast. Otherwise the
   * notification opens the image and grants the viewer read access. The request code and
   * notification id come from the current time with the sign bit masked off, so saves made at
   * different times get separate notifications and PendingIntents instead of replacing each other.
   */
  private void showPayslipSavedNotification(String displayName, Uri uri) {
    if (uri == null) return;
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU
      && ContextCompat.checkSelfPermission(this, Manifest.permission.POST_NOTIFICATIONS)
      != PackageManager.PERMISSION_GRANTED) {
      Toast.makeText(this, "Desprendible guardado en Imágenes / Mi Nomina Hoy", Toast.LENGTH_LONG).show();
      return;
    }
    Intent intent = new Intent(Intent.ACTION_VIEW);
    intent.setDataAndType(uri, "image/png");
    intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
    PendingIntent pendingIntent = PendingIntent.getActivity(
      this,
      (int) (System.currentTimeMillis() & 0x7fffffffL),
      intent,
      PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE
    );
    NotificationCompat.Builder builder = new NotificationCompat.Builder(this, DOWNLOAD_CHANNEL)
      .setSmallIcon(android.R.drawable.stat_sys_download_done)
      .setContentTitle("Desprendible descargado")
      .setContentText(displayName)
      .setStyle(new NotificationCompat.BigTextStyle().bigText("Archivo guardado: " + displayName))
      .setContentIntent(pendingIntent)
      .setAutoCancel(true)
      .setPriority(NotificationCompat.PRIORITY_DEFAULT);
    NotificationManager manager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
    if (manager != null) {
      manager.notify((int) (System.currentTimeMillis() & 0x7fffffffL), builder.build());
    }
  }

  /**
   * Page script calls savePng on a background thread. The call moves to the UI thread because the
   * rewarded path shows an ad and reads activity state.
   */
  private void installPayslipDownloadBridge() {
    WebView web = getBridge() == null ? null : getBridge().getWebView();
    if (web == null) return;
    web.addJavascriptInterface(new Object() {
      @JavascriptInterface
      public void savePng(String base64, String fileName) {
        runOnUiThread(() -> handleRewardedPayslipDownload(base64, fileName));
      }

      @JavascriptInterface
      public void imageDownload() {
        // Sin acción en la app.
      }
    }, "MnhDownloadAds");
  }

  /**
   * payslipRewardInProgress drops repeated taps while an ad is pending. Otherwise the outcome
   * decides the result. A reward earned before dismissal saves the file and grants the crown.
   * Dismissal without a reward reports cancellation and saves nothing. A show failure or thrown
   * exception saves anyway.
   */
  private void handleRewardedPayslipDownload(String base64, String fileName) {
    WebView web = getBridge() == null ? null : getBridge().getWebView();
    if (web == null || web.getUrl() == null || !web.getUrl().startsWith(ROOT)
      || payslipRewardInProgress) {
      return;
    }
    payslipRewardInProgress = true;

    // Sin anuncio bonificado disponible se guarda directamente.
    if (!adsStarted || consentInformation == null || !consentInformation.canRequestAds()
      || supportRewardedAd == null || !appForeground || isFinishing()) {
      payslipRewardInProgress = false;
      loadSupportRewardedAd();
      savePayslipPng(base64, fileName);
      return;
    }

    RewardedAd ad = supportRewardedAd;
    supportRewardedAd = null;
    // One-element arrays let the anonymous callback and the lambda change these flags. completed
    // makes sure only the first of dismissal, show failure or exception acts, so the file is saved
    // or cancelled exactly once.
    boolean[] earned = new boolean[]{false};
    boolean[] completed = new boolean[]{false};
    ad.setFullScreenContentCallback(new FullScreenContentCallback() {
      @Override
      public void onAdDismissedFullScreenContent() {
        if (completed[0]) return;
        completed[0] = true;
        payslipRewardInProgress = false;
        loadSupportRewardedAd();
        if (earned[0]) {
          grantSupporterCrown();
          savePayslipPng(base64, fileName);
        } else {
          notifyPayslipResult("Anuncio cancelado. No se descargó el desprendible.");
        }
      }

      @Override
      public void onAdFailedToShowFullScreenContent(@NonNull AdError adError) {
        if (completed[0]) return;
        completed[0] = true;
        payslipRewardInProgress = false;
        loadSupportRewardedAd();
        savePayslipPng(base64, fileName);
      }
    });
    try {
      ad.show(this, rewardItem -> earned[0] = true);
    } catch (Exception error) {
      if (!completed[0]) {
        completed[0] = true;
        payslipRewardInProgress = false;
        loadSupportRewardedAd();
        savePayslipPng(base64, fileName);
      }
    }
  }

  /**
   * Sets the expiry to 24 h from now and refreshes the badge, so a reward restarts the period
   * instead of extending the existing one.
   */
  private void grantSupporterCrown() {
    getSharedPreferences("mnh_ad_experience", MODE_PRIVATE)
      .edit()
      .putLong("support_crown_expires_at", System.currentTimeMillis() + CROWN_DURATION_MS)
      .apply();
    updateSupporterCrown();
    Toast.makeText(this, "¡Gracias! Tu corona está activa durante 24 horas.", Toast.LENGTH_LONG).show();
  }

  /**
   * Sends the same mnh-png-result event as savePayslipPng, for outcomes that never reach a save.
   */
  private void notifyPayslipResult(String message) {
    WebView web = getBridge() == null ? null : getBridge().getWebView();
    if (web != null) {
      web.evaluateJavascript("window.dispatchEvent(new CustomEvent('mnh-png-result',{detail:"
        + JSONObject.quote(message) + "}));", null);
    }
  }

  /**
   * Safe to repeat on every tick because it reuses its style element by id. For each payroll type
   * name it looks for a leaf with exactly that text within the top 1100 px. It then walks up to 7
   * ancestors for a box wider than 65% of the viewport, 85–230 px tall, holding an image or SVG,
   * and tags it with the compact-card class that the click scripts look for. It also removes the
   * elements with the listed ad-space ids and the ad rows.
   */
  private static final String WEB_PRESENTATION_JS =
    "(function(){if(!location.hostname.endsWith('salario.example'))return;" +
    "var css=document.getElementById('mnh-app-compact-css');if(!css){css=document.createElement('style');css.id='mnh-app-compact-css';document.head.appendChild(css);}" +
    "css.textContent='.mnh-app-compact-card{box-sizing:border-box!important;min-height:0!important;height:auto!important;padding:7px 10px!important;gap:4px!important}.mnh-app-compact-card img,.mnh-app-compact-card svg{max-height:48px!important;max-width:55px!important;object-fit:contain!important}.mnh-app-compact-card h2,.mnh-app-compact-card h3{margin:0 0 2px!important;line-height:1.1!important;font-size:19px!important}.mnh-app-compact-card p{margin:1px 0!important;line-height:1.15!important;font-size:10px!important}.mnh-app-compact-card [class*=icon],.mnh-app-compact-card [class*=emoji],.mnh-app-compact-card [class*=image],.mnh-app-compact-card [class*=illustration]{max-height:55px!important}.mnh-app-compact-card [class*=content],.mnh-app-compact-card [class*=info]{gap:2px!important}';" +
    "['Vigilantes','Operativos','Administrativos','Por días'].forEach(function(name){var title=Array.from(document.querySelectorAll('body *')).find(function(e){return e.children.length===0&&(e.textContent||'').trim()===name&&e.getBoundingClientRect().top<1100;});if(!title)return;var p=title;for(var i=0;i<7&&p&&p!==document.body;i++,p=p.parentElement){var r=p.getBoundingClientRect();if(r.width>window.innerWidth*.65&&r.height>=85&&r.height<=230&&p.querySelectorAll('img,svg').length){p.classList.add('mnh-app-compact-card');break;}}});" +
    "['mnh-android-liq-ad-space','mnh-android-calendar-ad-space','mnh-android-slip-ad-space'].forEach(function(id){var el=document.getElementById(id);if(el)el.remove();});document.querySelectorAll('tr.mnh-android-ad-row').forEach(function(el){el.remove();});})()";

  /**
   * Acts only on the home path. A capture-phase listener, bound once per document, maps the tapped
   * compact card's text to a type id and reports it to MnhOnboarding. Names are tested in a fixed
   * order, so a card mentioning several names yields the first match. A hint banner is inserted
   * once, before the first compact card or at the top of the body.
   */
  private static final String ONBOARDING_CARDS_JS =
    "(function(){" +
    "if(location.pathname!=='/'&&location.pathname!=='')return;" +
    "if(!document.__mnhOnboardClick){" +
    "document.__mnhOnboardClick=true;" +
    "document.addEventListener('click',function(e){" +
    "var p=e.target&&e.target.nodeType===1?e.target:e.target.parentElement;if(!p)return;" +
    "var card=p.closest('.mnh-app-compact-card');if(!card)return;" +
    "var t=(card.innerText||'').toLowerCase();" +
    "var type=/vigilantes/.test(t)?'vigilantes':/operativos/.test(t)?'operativos':/administrativos/.test(t)?'administrativos':/por d[ií]as/.test(t)?'por-dias':'';" +
    "if(type&&window.MnhOnboarding)window.MnhOnboarding.selected(type);" +
    "},true);" +
    "}" +
    "if(document.getElementById('mnh-onboarding-hint'))return;" +
    "var h=document.createElement('div');" +
    "h.id='mnh-onboarding-hint';" +
    "h.style.cssText='background:#eff6ff;color:#1e40af;padding:14px 16px;margin:12px auto;border-radius:14px;max-width:720px;text-align:center;font-size:16px;font-weight:700;box-shadow:0 2px 10px #00000012';" +
    "h.textContent='Ahora escoge tu tipo de nómina';" +
    "var anchor=document.querySelector('.mnh-app-compact-card');" +
    "if(anchor&&anchor.parentNode){anchor.parentNode.insertBefore(h,anchor);}" +
    "else if(document.body){document.body.insertBefore(h,document.body.firstChild);}" +
    "})()";

  /**
   * Blocks a second reward flow for payslip saving or liquidation unlocking while one is running.
   * Each flag is cleared when its own flow ends.
   */
  private boolean payslipRewardInProgress = false;
  private boolean liquidationRewardInProgress = false;
  /**
   * Every 200 ms while headerRunning is true, injects the page scripts into ROOT pages. Each
   * script guards itself against double binding, so after a navigation they apply to the new
   * document and on the same document they only reapply styles. The loop keeps rescheduling on
   * other pages so it resumes when the user comes back.
   */
  private final Runnable headerTick = new Runnable() {
    @Override
    public void run() {
      if (!headerRunning) return;
      WebView webView = getBridge() == null ? null : getBridge().getWebView();
      if (webView != null && webView.getUrl() != null
        && webView.getUrl().startsWith(ROOT)) {
        webView.evaluateJavascript(HIDE_HEADER_JS, null);
        webView.evaluateJavascript(CALCULATOR_TRANSITION_JS, null);
        webView.evaluateJavascript(WEB_PRESENTATION_JS, null);
        webView.evaluateJavascript(LIQUIDATION_REWARD_JS, null);
        syncPayrollPreference(webView);

        if (onboardingWaitingForType) {
          webView.evaluateJavascript(ONBOARDING_CARDS_JS, null);
        }
      }
      headerHandler.postDelayed(this, 200);
    }
  };

  /**
   * lastPayrollSync throttles syncPayrollPreference. lastObservedPayrollType avoids rewriting
   * preferences and rescheduling while the value is unchanged.
   */
  private long lastPayrollSync = 0L;
  private String lastObservedPayrollType = "";

  /**
   * Runs at most once per 1800 ms of uptime. The script returns the mnh_tipo_preferido cookie,
   * else the localStorage entry of the same name, else an empty string. evaluateJavascript
   * delivers that JSON-encoded, so JSONTokener unwraps it to the plain value. Only the four known
   * ids are stored and trigger a reminder reschedule; parse errors are ignored and the next poll
   * tries again.
   */
  private void syncPayrollPreference(WebView webView) {
    long now = SystemClock.uptimeMillis();
    if (now - lastPayrollSync < 1800L) return;
    lastPayrollSync = now;
    webView.evaluateJavascript(
      "(function(){var m=document.cookie.match(/(?:^|;\\s*)mnh_tipo_preferido=([^;]*)/);return m?decodeURIComponent(m[1]):(localStorage.getItem('mnh_tipo_preferido')||'');})()",
      result -> {
        try {
          String value = new JSONTokener(result).nextValue().toString();
          if (value.equals(lastObservedPayrollType)) return;
          if (value.equals("vigilantes") || value.equals("operativos")
            || value.equals("administrativos") || value.equals("por-dias")) {
            lastObservedPayrollType = value;
            getSharedPreferences(REMINDER_PREFS, MODE_PRIVATE)
              .edit()
              .putString("payroll_type", value)
              .apply();
            ShiftReminderReceiver.scheduleForSavedType(this);
          }
        } catch (Exception error) {
        }
      }
    );
  }

  /**
   * Called at startup and again after the permission is granted. On API 33+ it returns early until
   * notifications are allowed, and the subscription result is only logged.
   */
  private void subscribeToNewsUpdates() {
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU
      && ContextCompat.checkSelfPermission(this, Manifest.permission.POST_NOTIFICATIONS)
      != PackageManager.PERMISSION_GRANTED) {
      return;
    }
    FirebaseMessaging.getInstance()
      .subscribeToTopic("mnh_novedades")
      .addOnCompleteListener(task -> {
        if (task.isSuccessful()) {
          Log.d("MNH_FCM", "Suscripcion confirmada: mnh_novedades");
        } else {
          Log.e("MNH_FCM", "Error al suscribirse a mnh_novedades", task.getException());
        }
      });
  }

  /**
   * Channels exist only from API 26. It creates the reminder, news and download channels;
   * showPayslipSavedNotification posts to the download channel.
   */
  private void createNotificationChannels() {
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return;
    NotificationManager manager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

    NotificationChannel shifts = new NotificationChannel(
      REMINDER_CHANNEL,
      "Recordatorios de turnos",
      NotificationManager.IMPORTANCE_DEFAULT
    );
    shifts.setDescription("Recordatorio diario para registrar el turno de hoy");
    manager.createNotificationChannel(shifts);

    NotificationChannel updates = new NotificationChannel(
      NEWS_CHANNEL,
      "Novedades de la aplicación",
      NotificationManager.IMPORTANCE_DEFAULT
    );
    updates.setDescription("Mejoras y nuevas funciones de Mi Nómina Hoy");
    manager.createNotificationChannel(updates);

    NotificationChannel downloads = new NotificationChannel(
      DOWNLOAD_CHANNEL,
      "Desprendibles descargados",
      NotificationManager.IMPORTANCE_DEFAULT
    );
    downloads.setDescription("Avisos cuando se guarda un desprendible de nómina");
    manager.createNotificationChannel(downloads);
  }

  /**
   * Registered in onCreate and launched by maybeAskNotificationPermission.
   */
  private ActivityResultLauncher<String> notificationPermissionLauncher;

  /**
   * Asks at most once per install. permission_explained is set by either dialog button, or right
   * away when permission is not needed or already granted, and in that case reminders are
   * scheduled directly. The system prompt is launched only from the explanation's positive button.
   */
  private void maybeAskNotificationPermission() {
    if (isFinishing() || isDestroyed()) return;
    SharedPreferences prefs = getSharedPreferences(REMINDER_PREFS, MODE_PRIVATE);
    if (prefs.getBoolean("permission_explained", false)) return;
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU
      && ContextCompat.checkSelfPermission(this, Manifest.permission.POST_NOTIFICATIONS)
      != PackageManager.PERMISSION_GRANTED) {
      new AlertDialog.Builder(this)
        .setTitle("¡Mantente al día con Mi Nómina Hoy!")
        .setMessage("Activa las notificaciones para conocer las nuevas funciones y mejoras de la aplicación. Si registras turnos, también te recordaremos actualizar tu calendario cada día a las 6:00 p. m. (hora Colombia).")
        .setPositiveButton("Activar notificaciones", (dialog, which) -> {
          prefs.edit().putBoolean("permission_explained", true).apply();
          notificationPermissionLauncher.launch(Manifest.permission.POST_NOTIFICATIONS);
        })
        .setNegativeButton("Ahora no",
          (dialog, which) -> prefs.edit().putBoolean("permission_explained", true).apply())
        .show();
    } else {
      prefs.edit().putBoolean("permission_explained", true).apply();
      ShiftReminderReceiver.scheduleForSavedType(this);
    }
  }

  /**
   * Polls every 250 ms. Once WELCOME_MAX_WAIT_MS has passed it stops: with WebView progress of at
   * least 65 the overlay is hidden anyway, otherwise the retry view appears. Before that it
   * updates the bar and alternates the tagline every 2400 ms; at elapsed 3000, 3000/2400 = 1 is
   * odd, so the second text shows.
   */
  private final Runnable welcomeTick = new Runnable() {
    @Override
    public void run() {
      if (welcomeOverlay == null) return;
      long elapsed = SystemClock.uptimeMillis() - welcomeStarted;
      if (elapsed >= WELCOME_MAX_WAIT_MS) {
        WebView webView = getBridge() == null ? null : getBridge().getWebView();
        if (webView != null && webView.getProgress() >= 65) {
          hideWelcome();
        } else {
          showWelcomeRetry();
        }
        return;
      }
      updateLoadingProgress(welcomeProgress, welcomePercent,
        getBridge() == null ? null : getBridge().getWebView(), false);
      if (welcomeMessage != null) {
        welcomeMessage.setText((elapsed / 2400L) % 2 == 0
          ? "Calcula tu nómina gratis"
          : "Calcula tu liquidación de contrato gratis");
      }
      WebView webView = getBridge() == null ? null : getBridge().getWebView();
      // welcomeCheckBusy keeps at most one readiness script in flight; without it a slow page
      // would collect a new script every 250 ms.
      if (webView != null && !welcomeCheckBusy && webView.getUrl() != null
        && webView.getUrl().startsWith(ROOT)) {
        welcomeCheckBusy = true;
        webView.evaluateJavascript(WELCOME_READY_JS, result -> {
          welcomeCheckBusy = false;
          // The overlay may have been hidden while the script ran, so the answer is ignored in
          // that case.
          if (welcomeOverlay == null) return;
          boolean ready;
          try {
            ready = "ready".equals(new JSONTokener(result).nextValue());
          } catch (Exception ignored) {
            ready = false;
          }
          if (!ready) {
            welcomeReadyChecks = 0;
          } else {
            welcomeReadyChecks++;
            // Hiding needs five consecutive 'ready' answers, roughly 1.25 s of stable readiness at
            // 250 ms polls. It also needs at least 1800 ms since the start and a settled banner:
            // loaded, failed, not started, or 8500 ms elapsed. Any 'wait' resets the count.
            boolean bannerSettled = bottomBannerFinished
              || SystemClock.uptimeMillis() - welcomeStarted >= BANNER_GRACE_MS;
            if (welcomeReadyChecks >= 5
              && SystemClock.uptimeMillis() - welcomeStarted >= 1800L
              && bannerSettled) {
              hideWelcome();
            }
          }
        });
      }
      welcomeHandler.postDelayed(this, 250L);
    }
  };

  private boolean welcomeCheckBusy = false;
  /**
   * Both limits are measured from welcomeStarted in uptime milliseconds.
   */
  private static final long WELCOME_MAX_WAIT_MS = 15000L;
  private static final long BANNER_GRACE_MS = 8500L;

  /**
   * Returns 'wait' while the document is still loading, and any page other than home counts as
   * ready at once. Home is ready only when the type-choice heading and all four type names are in
   * the body text and HIDE_HEADER_JS has hidden the site header, so the overlay lifts on the final
   * layout.
   */
  private static final String WELCOME_READY_JS =
    "(function(){ if(!document.body||document.readyState==='loading')return 'wait'; if(location.pathname!=='/'&&location.pathname!=='')return 'ready'; var text=document.body.innerText||''; if(!/Elige el tipo de n[oó]mina/i.test(text))return 'wait'; var names=['Vigilantes','Operativos','Administrativos','Por días']; if(!names.every(function(n){return text.indexOf(n)!==-1;}))return 'wait'; var header=document.querySelector('.mnh-site-header'); if(header&&getComputedStyle(header).display!=='none')return 'wait'; return 'ready';})()";

  private String lastWelcomeGeometry = "";
  private long welcomeGeometrySince = 0L;

  /**
   * Polls every 250 ms while waitingForCalculator is true, and closes the overlay after 3500 ms in
   * any case. It closes sooner once two consecutive polls after the first 1000 ms see a complete
   * document with a calculator element and a heading that contains the tapped name. The name is
   * inserted as a JSON-quoted literal so quotes inside it stay inside the string.
   */
  private final Runnable loadingWatch = new Runnable() {
    @Override
    public void run() {
      if (!waitingForCalculator) return;
      WebView webView = getBridge() == null ? null : getBridge().getWebView();
      if (webView == null) {
        hideCalculatorLoading();
        return;
      }
      updateLoadingProgress(calculatorProgress, calculatorPercent, webView, false);
      if (SystemClock.uptimeMillis() - loadingStarted > 3500L) {
        hideCalculatorLoading();
        return;
      }
      webView.evaluateJavascript(
        "(function(){var o=Math.round(performance.timeOrigin||0);var ready=document.readyState==='complete';var hasCalc=!!document.querySelector('.nomina-tabla, #mnh-liquidaciones, [class*=calculadora]');var h=Array.from(document.querySelectorAll('h1,h2,h3')).map(function(e){return (e.textContent||'').trim()}).find(function(t){return /Calculadora de N[oó]mina/i.test(t)})||'';return JSON.stringify([o,ready,hasCalc,location.href,h.toLowerCase().indexOf("
          + JSONObject.quote(loadingTarget.toLowerCase()) + ")!==-1]);})()",
        result -> {
          // A hide may have happened while the script ran, so a stale answer is dropped.
          if (!waitingForCalculator) {
            return;
          }
          try {
            // The result is a JSON string that wraps the JSON.stringify output, so it is decoded
            // twice: first to text, then to the array.
            String json = new JSONTokener(result).nextValue().toString();
            JSONArray values = new JSONArray(json);
            long origin = values.getLong(0);
            boolean ready = values.getBoolean(1);
            boolean hasCalculator = values.getBoolean(2);
            String currentUrl = values.optString(3, "");
            // Si el documento y la URL siguen siendo los del momento del click,
            // la navegación todavía no ha empezado.
            boolean navigationStarted = origin != loadingDocumentOrigin
              || (!currentUrl.isEmpty() && !currentUrl.equals(loadingInitialUrl));
            boolean targetReady = values.optBoolean(4, false);
            if (ready && hasCalculator && (navigationStarted || targetReady)
              && targetReady) {
              readyChecks++;
            } else {
              readyChecks = 0;
            }
            if (readyChecks >= 2
              && SystemClock.uptimeMillis() - loadingStarted > 1000L) {
              hideCalculatorLoading();
              return;
            }
          } catch (Exception ignored) {
          }
          // Malformed results fall through to here and polling simply continues.
          if (waitingForCalculator) {
            loadingHandler.postDelayed(this, 250);
          }
        }
      );
    }
  };

  /**
   * Registers MnhLoading, whose show call runs on loadingHandler and only for ROOT pages. It then
   * builds the hidden overlay: clickable so taps do not reach the page below, elevated above it,
   * with a bottom margin equal to the nav plus banner height so both stay visible. Needs
   * adaptiveBannerSize from installBottomBar.
   */
  private void installCalculatorLoading() {
    WebView webView = getBridge() == null ? null : getBridge().getWebView(); FrameLayout content = findViewById(android.R.id.content); if (webView == null || content == null) return;
    webView.addJavascriptInterface(new Object() {
      @JavascriptInterface public void show(long documentOrigin, String target) { loadingHandler.post(() -> { String currentUrl = webView.getUrl(); if (currentUrl != null && currentUrl.startsWith(ROOT)) showCalculatorLoading(documentOrigin, target); }); }
    }, "MnhLoading");
    calculatorLoading = new FrameLayout(this); calculatorLoading.setBackgroundColor(Color.rgb(246, 249, 255)); calculatorLoading.setVisibility(View.GONE); calculatorLoading.setClickable(true); calculatorLoading.setElevation(dp(20));
    LinearLayout box = new LinearLayout(this); box.setOrientation(LinearLayout.VERTICAL); box.setGravity(Gravity.CENTER);
    // A large camera distance flattens the perspective of the Y-axis spin so the logo does not
    // distort while it turns.
    ImageView logo = new ImageView(this); logo.setImageResource(R.drawable.mnh_money_logo); logo.setScaleType(ImageView.ScaleType.FIT_CENTER); logo.setContentDescription("Logo Mi Nómina Hoy"); loadingLogo = logo; logo.setCameraDistance(dp(1400)); box.addView(logo, new LinearLayout.LayoutParams(dp(128), dp(128)));
    // Rotation and bounce share the 1150 ms duration so their cycles stay in step.
    logoRotation = ObjectAnimator.ofFloat(loadingLogo, View.ROTATION_Y, 0f, 360f); logoRotation.setDuration(1150); logoRotation.setRepeatCount(ValueAnimator.INFINITE); logoRotation.setInterpolator(new AccelerateDecelerateInterpolator());
    logoBounce = ObjectAnimator.ofFloat(loadingLogo, View.TRANSLATION_Y, 0f, -dp(12), 0f); logoBounce.setDuration(1150); logoBounce.setRepeatCount(ValueAnimator.INFINITE); logoBounce.setInterpolator(new AccelerateDecelerateInterpolator());
    TextView title = new TextView(this); title.setText("Mi Nómina Hoy"); title.setTextColor(Color.rgb(15,23,42)); title.setTextSize(23); title.setTypeface(null, Typeface.BOLD); title.setGravity(Gravity.CENTER);
    LinearLayout.LayoutParams tp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,ViewGroup.LayoutParams.WRAP_CONTENT); tp.topMargin = dp(18); box.addView(title, tp);
      TextView subtitle = new TextView(this); subtitle.setText("Cargando calculadora..."); subtitle.setTextColor(MUTED); subtitle.setTextSize(14); subtitle.setGravity(Gravity.CENTER);
      LinearLayout.LayoutParams sp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,ViewGroup.LayoutParams.WRAP_CONTENT); sp.topMargin = dp(12); box.addView(subtitle, sp);
      calculatorProgress = createLoadingBar(); LinearLayout.LayoutParams pp = new LinearLayout.LayoutParams(dp(250), dp(5)); pp.topMargin = dp(24); box.addView(calculatorProgress, pp); calculatorPercent = createLoadingPercent(); LinearLayout.LayoutParams pc = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.WRAP_CONTENT); pc.topMargin = dp(9); box.addView(calculatorPercent, pc); calculatorLoading.addView(box, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER));
    FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.MATCH_PARENT); params.bottomMargin = dp(66) + adaptiveBannerSize.getHeightInPixels(this); content.addView(calculatorLoading, params);
  }

  /**
   * Each call takes a new sequence number and resets the progress to 5%. Any earlier loadingWatch
   * is removed before a new one is posted, so only one poll chain runs. The 3500 ms fallback hides
   * only if no later show or hide has changed the sequence.
   */
  private void showCalculatorLoading(long documentOrigin, String target) {
    if (calculatorLoading == null || !appForeground) return;
    int sequence = ++loadingSequence; loadingStarted = SystemClock.uptimeMillis(); loadingDocumentOrigin = documentOrigin; loadingTarget = target == null ? "" : target; waitingForCalculator = true;
    WebView webView = getBridge() == null ? null : getBridge().getWebView(); loadingInitialUrl = webView == null || webView.getUrl() == null ? "" : webView.getUrl(); readyChecks = 0; if (calculatorProgress != null) calculatorProgress.setProgress(5); if (calculatorPercent != null) calculatorPercent.setText("Preparando contenido · 5%");
    // Cancels any fade still running and restores full opacity before showing.
    calculatorLoading.animate().cancel(); calculatorLoading.setAlpha(1f); calculatorLoading.setVisibility(View.VISIBLE);
    if (logoRotation != null && !logoRotation.isRunning()) logoRotation.start();
    if (logoBounce != null && !logoBounce.isRunning()) logoBounce.start();
    loadingHandler.removeCallbacks(loadingWatch); loadingHandler.postDelayed(loadingWatch, 250);
    loadingHandler.postDelayed(() -> { if (sequence == loadingSequence && waitingForCalculator) hideCalculatorLoading(); }, 3500);
  }

  /**
   * Called on every tab press, back press, resume and pause, even when nothing is shown. It jumps
   * the bar to 100% and bumps the sequence so pending fallbacks and home loops stop. It also stops
   * polling and the animations and resets the logo's transforms.
   */
  private void hideCalculatorLoading() {
    updateLoadingProgress(calculatorProgress, calculatorPercent, null, true);
    waitingForCalculator = false; loadingSequence++; loadingHandler.removeCallbacks(loadingWatch);
    if (logoRotation != null) logoRotation.cancel(); if (logoBounce != null) logoBounce.cancel();
    if (loadingLogo != null) { loadingLogo.setRotationY(0f); loadingLogo.setTranslationY(0f); }
    if (calculatorLoading != null) {
      calculatorLoading.animate().cancel();
      calculatorLoading.setVisibility(View.GONE);
      calculatorLoading.setAlpha(1f);
    }
  }

  /**
   * The header loop is removed before being posted again so the chain started in onCreate is not
   * doubled. Any overlay left over from before the pause is cleared.
   */
  @Override
  public void onResume() {
    super.onResume();
    appForeground = true;
    updateSupporterCrown();
    headerHandler.removeCallbacks(headerTick);
    headerRunning = true;
    headerHandler.post(headerTick);
    hideCalculatorLoading();
    if (bottomBanner != null) {
      bottomBanner.resume();
    }
  }

  /**
   * Stops injection, clears the calculator overlay and pauses the banner before calling super.
   */
  @Override
  public void onPause() {
    appForeground = false;
    headerRunning = false;
    headerHandler.removeCallbacks(headerTick);
    hideCalculatorLoading();
    if (bottomBanner != null) {
      bottomBanner.pause();
    }
    super.onPause();
  }

  /**
   * Removes the welcome, crown, header and calculator-watch loops and destroys the banner before
   * calling super.
   */
  @Override
  public void onDestroy() {
    welcomeHandler.removeCallbacks(welcomeTick);
    crownHandler.removeCallbacks(crownTick);
    headerRunning = false;
    headerHandler.removeCallbacks(headerTick);
    loadingHandler.removeCallbacks(loadingWatch);
    if (bottomBanner != null) {
      bottomBanner.destroy();
    }
    super.onDestroy();
  }

  /**
   * Adds a top indicator and a touch listener on the WebView, sharing state through one-element
   * arrays between the listener and the loop. A release past the threshold reloads the page and
   * reuses the calculator overlay as a progress screen. The loop ends after 15 s, or once progress
   * has dropped below 100 and returned to 100, 900 ms have passed and the document reports
   * complete. It then shows 100% for 220 ms before hiding.
   */
  private void installPullToRefresh() {
    WebView webView = getBridge() == null ? null : getBridge().getWebView(); FrameLayout content = findViewById(android.R.id.content); if (webView == null || content == null) return;
    TextView indicator = new TextView(this); indicator.setText("↓ Desliza para actualizar"); indicator.setTextSize(13); indicator.setTextColor(BLUE); indicator.setTypeface(null, Typeface.BOLD); indicator.setGravity(Gravity.CENTER); indicator.setBackgroundColor(Color.rgb(239,246,255)); indicator.setElevation(dp(12)); indicator.setVisibility(View.GONE);
    content.addView(indicator, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(42), Gravity.TOP));
    final float[] downX = {0}, downY = {0}; final boolean[] touching = {false}, refreshing = {false}; final Handler handler = new Handler(Looper.getMainLooper());
    final Runnable[] loop = new Runnable[1]; final long[] refreshStart = {0}; final boolean[] sawReloading = {false};
    loop[0] = new Runnable() {
      @Override
      public void run() {
        if (!refreshing[0]) return;
        long elapsed = SystemClock.uptimeMillis() - refreshStart[0];
        int progress = webView.getProgress();
        // sawReloading stops a 100% reading left over from the old page, taken before the reload
        // starts, from counting as done.
        if (progress < 100) sawReloading[0] = true;
        updateLoadingProgress(calculatorProgress, calculatorPercent, webView, false);
        if (elapsed >= 15000L) {
          refreshing[0] = false;
          hideCalculatorLoading();
          indicator.setVisibility(View.GONE);
          return;
        }
        if (sawReloading[0] && progress >= 100 && elapsed >= 900L) {
          webView.evaluateJavascript("document.readyState==='complete'", result -> {
            // "true" is the JSON text evaluateJavascript returns for a boolean true.
            if (!refreshing[0] || !"true".equals(result)) return;
            refreshing[0] = false;
            updateLoadingProgress(calculatorProgress, calculatorPercent, null, true);
            handler.postDelayed(() -> {
              hideCalculatorLoading();
              indicator.setVisibility(View.GONE);
            }, 220L);
          });
        }
        if (refreshing[0]) handler.postDelayed(this, 250);
      }
    };
    webView.setOnTouchListener(new MainActivityTouchListener(this, downX, downY, touching, refreshing, webView, indicator, sawReloading, refreshStart, handler, loop));
  }

  /**
   * Decides pull-to-refresh from the raw touch stream and always returns false, leaving the event
   * unconsumed. A pull starts at ACTION_DOWN only when no refresh is running, the page is scrolled
   * to the top and the URL is under ROOT; a second finger cancels it. While moving, the hint
   * appears once the drag is past 28 dp downward and more than 1.5 times the sideways drift, and
   * its text switches at 110 dp.
   */
  static boolean handleTouch(MainActivity activity, float[] downX, float[] downY,
    boolean[] touching, boolean[] refreshing, WebView webView, TextView indicator,
    boolean[] sawReloading, long[] refreshStart, Handler handler, Runnable[] loop, View view,
    MotionEvent event) {
    int action = event.getActionMasked();
    if (action == MotionEvent.ACTION_DOWN) {
      downX[0] = event.getX();
      downY[0] = event.getY();
      touching[0] = !refreshing[0] && !webView.canScrollVertically(-1)
        && webView.getUrl() != null && webView.getUrl().startsWith(ROOT);
    } else if (action == MotionEvent.ACTION_POINTER_DOWN) {
      touching[0] = false;
      if (!refreshing[0]) indicator.setVisibility(View.GONE);
    } else if (action == MotionEvent.ACTION_MOVE && touching[0]) {
      float distance = event.getY() - downY[0]; float horizontal = Math.abs(event.getX() - downX[0]);
      if (distance > activity.dp(28) && distance > horizontal * 1.5f) { indicator.setVisibility(View.VISIBLE); indicator.setText(distance >= activity.dp(110) ? "↻ Suelta para actualizar" : "↓ Desliza para actualizar"); }
      else if (distance <= 0 || horizontal > Math.max(activity.dp(48), Math.abs(distance))) indicator.setVisibility(View.GONE);
    } else if (action == MotionEvent.ACTION_UP) {
      // Refresh needs the same vertical dominance, at least 110 dp, and the page still at the top.
      // At density 3, 110 dp is 330 px: a 350 px drop with 100 px sideways passes because 350 >
      // 150, while a 300 px drop does not.
      float distance = event.getY() - downY[0]; float horizontal = Math.abs(event.getX() - downX[0]);
      if (touching[0] && distance >= activity.dp(110) && distance > horizontal * 1.5f && !webView.canScrollVertically(-1)) {
        refreshing[0] = true; sawReloading[0] = false; refreshStart[0] = SystemClock.uptimeMillis(); indicator.setVisibility(View.GONE);
        // hideCalculatorLoading first ends any calculator wait. The overlay is then shown directly
        // rather than through showCalculatorLoading, so no loadingWatch or 3500 ms fallback is
        // armed and the refresh loop alone closes it.
        activity.hideCalculatorLoading();
        if (activity.calculatorProgress != null) activity.calculatorProgress.setProgress(5);
        if (activity.calculatorPercent != null) activity.calculatorPercent.setText("Preparando contenido · 5%");
        if (activity.calculatorLoading != null) {
          activity.calculatorLoading.setAlpha(1f);
          activity.calculatorLoading.setVisibility(View.VISIBLE);
          if (activity.logoRotation != null) activity.logoRotation.start();
          if (activity.logoBounce != null) activity.logoBounce.start();
        }
        // The loop is removed first so a repeated pull still leaves a single poll chain.
        handler.removeCallbacks(loop[0]); webView.reload(); handler.postDelayed(loop[0], 250);
      }
      else if (!refreshing[0]) indicator.setVisibility(View.GONE);
      touching[0] = false;
    } else if (action == MotionEvent.ACTION_CANCEL) { touching[0] = false; if (!refreshing[0]) indicator.setVisibility(View.GONE); }
    return false;
  }

  /**
   * The page's watch button calls this interface on a background thread, so the work moves to the
   * UI thread.
   */
  private void installLiquidationRewardBridge() {
    WebView web = getBridge() == null ? null : getBridge().getWebView();
    if (web == null) return;
    web.addJavascriptInterface(new Object() {
      @JavascriptInterface
      public void showLiquidationReward() {
        runOnUiThread(() -> requestLiquidationReward());
      }
    }, "MnhLiquidationReward");
  }

  /**
   * Acts only on ROOT pages whose URL contains the liquidation path, and only one flow at a time.
   * With an ad, a reward earned before dismissal unlocks the result and grants the crown, while
   * dismissal without a reward keeps it locked. A show failure or thrown exception unlocks, and
   * finished ensures each ad produces only one answer.
   */
  private void requestLiquidationReward() {
    WebView web = getBridge() == null ? null : getBridge().getWebView();
    if (web == null || web.getUrl() == null || !web.getUrl().startsWith(ROOT)
      || !web.getUrl().contains("liquidaciones") || liquidationRewardInProgress) {
      return;
    }
    liquidationRewardInProgress = true;

    // Sin anuncio bonificado disponible se concede el acceso.
    if (!adsStarted || consentInformation == null || !consentInformation.canRequestAds()
      || supportRewardedAd == null || !appForeground || isFinishing()) {
      finishLiquidationReward(true);
      // A load is attempted only if ads were started, since loadSupportRewardedAd ignores requests
      // before then.
      if (adsStarted) loadSupportRewardedAd();
      return;
    }

    RewardedAd ad = supportRewardedAd;
    supportRewardedAd = null;
    boolean[] earned = new boolean[]{false};
    boolean[] finished = new boolean[]{false};
    ad.setFullScreenContentCallback(new FullScreenContentCallback() {
      @Override
      public void onAdDismissedFullScreenContent() {
        if (finished[0]) return;
        finished[0] = true;
        loadSupportRewardedAd();
        if (earned[0]) {
          grantSupporterCrown();
        }
        finishLiquidationReward(earned[0]);
      }

      @Override
      public void onAdFailedToShowFullScreenContent(@NonNull AdError adError) {
        if (finished[0]) return;
        finished[0] = true;
        loadSupportRewardedAd();
        finishLiquidationReward(true);
      }
    });
    try {
      ad.show(this, rewardItem -> earned[0] = true);
    } catch (Exception error) {
      if (!finished[0]) {
        finished[0] = true;
        loadSupportRewardedAd();
        finishLiquidationReward(true);
      }
    }
  }

  /**
   * Clears the in-progress flag first, so it is reset even when the WebView has left ROOT and no
   * event is sent. The boolean is concatenated into the script as the literal true or false.
   */
  private void finishLiquidationReward(boolean shouldShow) {
    liquidationRewardInProgress = false;
    WebView web = getBridge() == null ? null : getBridge().getWebView();
    if (web == null || web.getUrl() == null || !web.getUrl().startsWith(ROOT)) {
      return;
    }
    String script = "window.dispatchEvent(new CustomEvent('mnh-liquidation-reward',{detail:{unlocked:"
      + shouldShow + "}}));";
    web.evaluateJavascript(script, null);
  }

  /**
   * Starts at 5 so the bar agrees with the initial "5%" label from createLoadingPercent.
   */
  private ProgressBar createLoadingBar() {
    ProgressBar bar = new ProgressBar(this, null, android.R.attr.progressBarStyleHorizontal);
    bar.setMax(100);
    bar.setProgress(5);
    bar.setIndeterminate(false);
    bar.setProgressTintList(ColorStateList.valueOf(BLUE));
    bar.setProgressBackgroundTintList(ColorStateList.valueOf(Color.rgb(226, 232, 240)));
    return bar;
  }

  private TextView createLoadingPercent() {
    TextView percent = new TextView(this);
    percent.setText("Preparando contenido · 5%");
    percent.setTextSize(12);
    percent.setTextColor(MUTED);
    percent.setGravity(Gravity.CENTER);
    return percent;
  }

  /**
   * Until complete, the target is the WebView progress clamped to 5–95 and never below the bar's
   * current value. With the bar at 60 and the WebView at 40 it stays 60, a WebView at 100 gives
   * 95, and a null WebView gives max(current, 5). complete forces 100 and the ready label.
   */
  private void updateLoadingProgress(
    ProgressBar bar,
    TextView label,
    WebView webView,
    boolean complete
  ) {
    if (bar == null || label == null) return;
    int target = complete ? 100
      : Math.max(5, Math.min(95, webView == null ? 5 : webView.getProgress()));
    // Evita que pausas transitorias de WebView hagan retroceder la barra.
    if (!complete) target = Math.max(bar.getProgress(), target);
    if (bar.getProgress() != target) bar.setProgress(target);
    label.setText(complete
      ? "¡Listo! · 100%"
      : "Preparando contenido · " + target + "%");
  }

  /**
   * Full-screen clickable overlay at elevation 30, above the calculator overlay's 20. Resets every
   * welcome timer and counter and starts welcomeTick.
   */
  private void showWelcome() {
    FrameLayout content = findViewById(android.R.id.content); if (content == null) return;
    welcomeOverlay = new FrameLayout(this); welcomeOverlay.setBackgroundColor(Color.rgb(246, 249, 255)); welcomeOverlay.setClickable(true); welcomeOverlay.setElevation(dp(30));
    LinearLayout box = new LinearLayout(this); box.setOrientation(LinearLayout.VERTICAL); box.setGravity(Gravity.CENTER); box.setPadding(dp(20),dp(20),dp(20),dp(20));
    ImageView logo = new ImageView(this); logo.setImageResource(R.drawable.mnh_money_logo); logo.setScaleType(ImageView.ScaleType.FIT_CENTER); logo.setContentDescription("Logo Mi Nómina Hoy"); box.addView(logo, new LinearLayout.LayoutParams(dp(128),dp(128)));
    TextView title = new TextView(this); title.setText("Mi Nómina Hoy"); title.setTextSize(23); title.setTextColor(Color.rgb(15,23,42)); title.setTypeface(null,Typeface.BOLD); title.setGravity(Gravity.CENTER); LinearLayout.LayoutParams wtp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,ViewGroup.LayoutParams.WRAP_CONTENT); wtp.topMargin=dp(18); box.addView(title,wtp);
    welcomeMessage = new TextView(this); welcomeMessage.setText("Calcula tu nómina gratis"); welcomeMessage.setTextSize(14); welcomeMessage.setTextColor(MUTED); welcomeMessage.setGravity(Gravity.CENTER);
    LinearLayout.LayoutParams wmp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT); wmp.topMargin = dp(12); box.addView(welcomeMessage, wmp);
    welcomeProgress = createLoadingBar(); LinearLayout.LayoutParams wpp = new LinearLayout.LayoutParams(dp(250), dp(5)); wpp.topMargin = dp(26); box.addView(welcomeProgress, wpp);
    welcomePercent = createLoadingPercent(); LinearLayout.LayoutParams wpc = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT); wpc.topMargin = dp(10); box.addView(welcomePercent, wpc);
    welcomeOverlay.addView(box, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.WRAP_CONTENT,Gravity.CENTER)); content.addView(welcomeOverlay,new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.MATCH_PARENT));
    welcomeStarted = SystemClock.uptimeMillis(); welcomeReadyChecks = 0;
    welcomeCheckBusy = false; lastWelcomeGeometry = ""; welcomeGeometrySince = 0L; welcomeHandler.post(welcomeTick);
  }

  /**
   * Stops polling and adds a retry button, tagged so repeated calls do not add a second one. Retry
   * resets the timers and counters as showWelcome does, reloads the WebView and restarts
   * welcomeTick, so WELCOME_MAX_WAIT_MS counts again from the press.
   */
  private void showWelcomeRetry() {
    welcomeHandler.removeCallbacks(welcomeTick);
    if (welcomeOverlay == null || welcomeMessage == null) return;
    welcomeMessage.setText("No pudimos terminar de cargar. Revisa tu conexión.");
    if (welcomePercent != null) welcomePercent.setText("Comprueba tu conexión para continuar");
    // The overlay's first child is the content box built in showWelcome.
    LinearLayout box = (LinearLayout) welcomeOverlay.getChildAt(0);
    if (box.findViewWithTag("mnh-retry") != null) return;
    TextView retry = new TextView(this);
    retry.setTag("mnh-retry");
    retry.setText("Reintentar");
    retry.setTextSize(16);
    retry.setTextColor(Color.WHITE);
    retry.setGravity(Gravity.CENTER);
    retry.setPadding(dp(24), dp(12), dp(24), dp(12));
    GradientDrawable background = new GradientDrawable();
    background.setColor(BLUE);
    background.setCornerRadius(dp(12));
    retry.setBackground(background);
    LinearLayout.LayoutParams params =
      new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
    params.topMargin = dp(18);
    box.addView(retry, params);
    retry.setOnClickListener(view -> {
      box.removeView(retry);
      welcomeMessage.setText("Calcula tu nómina gratis");
      if (welcomeProgress != null) welcomeProgress.setProgress(5);
      if (welcomePercent != null) {
        welcomePercent.setText("Preparando contenido · 5%");
      }
      welcomeStarted = SystemClock.uptimeMillis();
      welcomeReadyChecks = 0; welcomeCheckBusy = false;
      lastWelcomeGeometry = ""; welcomeGeometrySince = 0L;
      WebView webView = getBridge() == null ? null : getBridge().getWebView();
      if (webView != null) webView.reload();
      welcomeHandler.post(welcomeTick);
    });
  }

  /**
   * While an app-open ad is showing it only records that the page is ready, and finishAppOpen
   * calls it again later. Otherwise it clears welcomeOverlay and welcomeMessage at once, which
   * stops welcomeTick and late readiness callbacks. It then fades out over 240 ms and removes the
   * view. 900 ms later it continues with the notification prompt if onboarding is completed, else
   * with the name dialog.
   */
  private void hideWelcome(){
    if (appOpenShowing) {
      welcomeReadyBehindAd = true;
      return;
    }
    updateLoadingProgress(welcomeProgress, welcomePercent, null, true);
    welcomeHandler.removeCallbacks(welcomeTick);
    if(welcomeOverlay == null) return; FrameLayout overlay=welcomeOverlay; welcomeOverlay=null;
    welcomeMessage = null;
    overlay.animate().alpha(0f).setDuration(240).withEndAction(()->{
      if(overlay.getParent() instanceof ViewGroup) ((ViewGroup)overlay.getParent()).removeView(overlay);
      new Handler(Looper.getMainLooper()).postDelayed(()->{
        if (getSharedPreferences(PROFILE_PREFS, MODE_PRIVATE).getBoolean("completed", false)) {
          maybeAskNotificationPermission();
        } else {
          showFirstRunNameDialog();
        }
      }, 900);
    }).start();
  }

  /**
   * Non-cancelable. The positive button's listener is replaced after show so an empty name keeps
   * the dialog open with an error instead of dismissing it. The name is trimmed with inner
   * whitespace collapsed, and the filter caps it at 25 characters. Saving the name does not mark
   * onboarding completed; that waits for a type-card tap through MnhOnboarding, so the dialog
   * returns on each launch until then.
   */
  private void showFirstRunNameDialog() {
    if (onboardingDialogVisible || isFinishing() || isDestroyed()) {
      return;
    }
    onboardingDialogVisible = true;

    EditText input = new EditText(this);
    input.setSingleLine(true);
    input.setHint("Tu nombre o apodo");
    input.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES);
    input.setFilters(new InputFilter[]{new InputFilter.LengthFilter(25)});

    LinearLayout content = new LinearLayout(this);
    content.setOrientation(LinearLayout.VERTICAL);
    content.setPadding(dp(22), dp(8), dp(22), dp(4));
    TextView prompt = new TextView(this);
    prompt.setText("¿Cómo quieres que te llamemos?");
    prompt.setTextSize(17);
    prompt.setTextColor(Color.rgb(15, 23, 42));
    content.addView(prompt);
    content.addView(input);

    AlertDialog dialog = new AlertDialog.Builder(this)
      .setTitle("¡Bienvenido a Mi Nómina Hoy!")
      .setView(content)
      .setPositiveButton("Continuar", null)
      .setCancelable(false)
      .create();
    dialog.setOnShowListener(shown -> dialog.getButton(AlertDialog.BUTTON_POSITIVE)
      .setOnClickListener(view -> {
        String name = input.getText().toString().trim().replaceAll("\\s+", " ");
        if (name.isEmpty()) {
          input.setError("Escribe cómo quieres que te llamemos");
          return;
        }
        getSharedPreferences(PROFILE_PREFS, MODE_PRIVATE)
          .edit()
          .putString("display_name", name)
          .apply();
        updateSupporterCrown();
        // Enables ONBOARDING_CARDS_JS injection on the next headerTick, then loads the home page
        // where the type cards are.
        onboardingWaitingForType = true;
        onboardingDialogVisible = false;
        dialog.dismiss();
        WebView webView = getBridge() == null ? null : getBridge().getWebView();
        if (webView != null) {
          webView.loadUrl(ROOT);
        }
        maybeAskNotificationPermission();
      })
    );
    dialog.show();
  }
  /**
   * Clears the calculator overlay, then goes back in web history when possible, else returns to
   * the home tab. Only on the home tab with no history does it leave the activity.
   */
  @Override public void onBackPressed(){ hideCalculatorLoading(); if(getBridge()!=null&&getBridge().getWebView()!=null&&getBridge().getWebView().canGoBack()) getBridge().getWebView().goBack(); else if(selected!=0) navigate(0); else super.onBackPressed(); }

  /**
   * Reuses the calculator overlay with an empty target and runs its own 200 ms loop, bound to the
   * sequence taken right after showing. It closes after two consecutive checks of a complete
   * document on the home path, once 850 ms have passed. The loadingWatch and 3500 ms fallback
   * armed by showCalculatorLoading run alongside it and may close it first.
   */
  private void showHomeLoading(){
    if(calculatorLoading==null || !appForeground) return;
    WebView webView=getBridge()==null?null:getBridge().getWebView(); if(webView==null) return;
    showCalculatorLoading(0L, "");
    int sequence=loadingSequence; long started=SystemClock.uptimeMillis(); int[] checks=new int[]{0};
    Runnable[] loop=new Runnable[1]; loop[0]=()->{
      if(sequence!=loadingSequence||!waitingForCalculator) return;
      updateLoadingProgress(calculatorProgress, calculatorPercent, webView, false);
      webView.evaluateJavascript("(function(){return document.readyState==='complete' && (location.pathname==='/' || location.pathname==='');})()",result->{
        if(sequence!=loadingSequence||!waitingForCalculator) return;
        if("true".equals(result)) checks[0]++; else checks[0]=0;
        if(checks[0]>=2 && SystemClock.uptimeMillis()-started>=850L) hideCalculatorLoading(); else loadingHandler.postDelayed(loop[0],200);
      });
    }; loadingHandler.postDelayed(loop[0],250);
  }

  /**
   * Clears any overlay first. Index 4 opens the support dialog and 3 opens an external page
   * through ACTION_VIEW; neither changes the highlight. Indices 0–2 highlight their tab by
   * recolouring each label and its sibling icon, then load ROOT plus the path. Home also shows the
   * loading overlay before loadUrl.
   */
  private void navigate(int which){ hideCalculatorLoading(); if(which==4){ showSupportDialog(); return; } if(which==3){ startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.instagram.com/perfil_ejemplo/"))); return; } String path = which==1 ? "liquidaciones/" : which==2 ? "videos/" : "";
    selected = which; for(int i=0;i<items.length;i++){ items[i].setTextColor(i==selected?BLUE:MUTED); items[i].setTypeface(null, i==selected?Typeface.BOLD:Typeface.NORMAL); ((TextView)((LinearLayout)items[i].getParent()).getChildAt(0)).setTextColor(i==selected?BLUE:MUTED);} if(getBridge()!=null&&getBridge().getWebView()!=null){ if(which==0) showHomeLoading(); getBridge().getWebView().loadUrl(ROOT+path);} }
}
