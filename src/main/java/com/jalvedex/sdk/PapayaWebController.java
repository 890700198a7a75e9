package com.jalvedex.sdk;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.location.Location;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;

import com.jalvedex.social.PPYSocial;
import com.jalvedex.social.PPYSocialActivity;
import com.jalvedex.social.PPYSocialAppsActivity;
import com.jalvedex.social.PPYSocialCircleActivity;
import com.jalvedex.social.PPYSocialMoreActivity;

import org.json.JSONObject;

import java.lang.ref.WeakReference;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedList;

public class PapayaWebController implements PPYSocial.Delegate, PhotoSaver.Delegate,
		PapayaWebView.Delegate, LocationListener, MapController,
		PicasaUploader.Delegate, Disposable, ResourceConsumer {

	/**
	 * Registry of controllers, filled by the constructor and emptied by dispose, always under a
	 * lock on the class object; freeWebViews walks it.
	 */
	public static final ArrayList<PapayaWebController> instances = new ArrayList<PapayaWebController>(
			4);

	private String initUrl;
	/**
	 * Parsed initUrl; openURL puts it at the root of an empty stack when the first page opened is
	 * a different URL, and skips that when it is null.
	 */
	private URL initUrlObject;
	
	private UiHelper uiHelper;

	private RelativeLayout mainView;
	protected FrameLayout contentView;
	protected LoadingView loadingView;

	private Context context;

	private WeakReference<Activity> activityRef;
	private PhotoSaver photoSaver;
	private PicasaUploader picasaUploader;

	/**
	 * Height given to contentView's layout params; the two-argument constructor passes
	 * FILL_PARENT.
	 */
	private int contentHeight;

	/**
	 * Load-failure dialog, built lazily by setupDialogs and discarded by disposeDialogs when the
	 * activity changes.
	 */
	protected CustomDialog dialog;
	/**
	 * Last URL reported by onReceivedError; the retry button reloads it and then clears it.
	 */
	protected String failedUrl;

	/**
	 * Navigation stack: the last entry is the page shown, and earlier entries may hold hidden web
	 * views, freed ones or none.
	 */
	private LinkedList<HistoryEntry> histories;

	/**
	 * Mode for the next slide navigation: 0 replace, 1 right, 2 left, 3 bottom, 4 top, 5 push a
	 * new page, 6 go back, 7 refresh. The value persists between links and is only recomputed when
	 * a slide command carries params or is slideback.
	 */
	private int slideMode = 0;

	private boolean supportReload = false;
	/**
	 * When set, the init URL waits for a session key and the loading text may say it is
	 * connecting; configWebView also copies it onto each web view.
	 */
	private boolean requireSid = true;

	/**
	 * In-memory databases keyed by name, created by openDatabase and closed in dispose.
	 */
	private HashMap<String, LocalDatabase> databases;

	public PapayaWebController(RelativeLayout mainView, String initUrl) {
		this(mainView, initUrl, LayoutParams.FILL_PARENT);
	}

	public PapayaWebController(RelativeLayout mainView, String initUrl,
			int contentHeight) {
		histories = new LinkedList<HistoryEntry>();
		databases = new HashMap<String, LocalDatabase>();
		this.context = mainView.getContext();
		// Attaching the activity here already builds the error dialog, so the setupDialogs call in
		// setupViews then finds dialog set and does nothing.
		if (context instanceof Activity) {
			this.setActivityContext((Activity) context);
		}
		this.mainView = mainView;
		this.initUrl = initUrl;
		initUrlObject = HttpJsonUtils.createURL(this.initUrl);
		this.contentHeight = contentHeight;
		setupViews();
		uiHelper = new UiHelper();
		synchronized (PapayaWebController.class) {
			// From here freeWebViews can reach this controller; dispose removes it under the same
			// lock.
			instances.add(this);
		}
		PapayaSocialSdk.getInstance().addDelegate(this);
		PapayaSocialSdk.getInstance().getWebCache().registerResourceConsumer(this);
		DatabaseManager.getInstance().registerResourceConsumer(this);
	}

	/**
	 * A limit of 0 frees nothing. A negative limit stays negative after subtracting (for example
	 * -1 - 3 = -4), so each controller frees all recyclable views. With a positive limit and
	 * several controllers, they are visited in random order and exclude is skipped, being asked
	 * only last and only if ignoreExclude holds and the quota is still short. Example: limit 3
	 * with controllers A, B and exclude C, shuffled to B, C, A: B frees 2, C is skipped, A is
	 * asked for 1.
	 */
	public static int freeWebViews(int limit, PapayaWebController exclude, boolean ignoreExclude) {
		int freed = 0;
		if (limit == 0) {
			return freed;
		}
		synchronized (PapayaWebController.class) {
			int size = instances.size();
			if (size <= 0) {
				return freed;
			}
			// A single controller or a negative limit takes the ordered loop below, where exclude
			// is freed only when ignoreExclude is set.
			if (limit > 0 && size > 1) {
				ArrayList<Integer> indices = new ArrayList<Integer>();
				for (int i = 0; i < size; ++i) {
					indices.add(i);
				}
				// Shuffling the indices keeps repeated calls from always draining the same
				// controller first.
				Collections.shuffle(indices);
				for (int i = 0; i < size && freed < limit; ++i) {
					PapayaWebController controller = instances.get(indices.get(i));
					if (controller != exclude) {
						freed += controller.forceFreeWebViews(limit - freed);
					}
				}
				if (freed < limit && ignoreExclude) {
					freed += exclude.forceFreeWebViews(limit - freed);
				}
			} else {
				for (int i = 0; i < size && (limit <= 0 || freed < limit); ++i) {
					PapayaWebController controller = instances.get(i);
					if (controller != exclude || ignoreExclude) {
						freed += controller.forceFreeWebViews(limit - freed);
					}
				}
			}
		}
		return freed;
	}

	public void onOrientationChanged(int orientation) {
		PapayaWebView view = webView();
		if (view != null) {
			view.changeOrientation(orientation);
		}
	}

	/**
	 * Returns true when the key was consumed. If the current page's title context sets a leftbtn
	 * action, that JavaScript runs. Otherwise the page pops through slideback, and only when there
	 * is an earlier entry. histories.getLast is reached only when webView() is non-null, which
	 * means the stack is not empty.
	 */
	public boolean onBackClicked() {
		boolean handled = false;
		final PapayaWebView webView = webView();
		if (webView != null) {
			JsonObject titleCtx = histories.getLast().getTitleCtx();
			JsonObject btn = HttpJsonUtils.getJsonObject(titleCtx, "leftbtn");
			String action = HttpJsonUtils.getJsonString(btn, "action");
			if (StringUtils.isEmpty(action)) {
				if (histories.size() > 1) {
					this.shouldOverrideUrlLoading(webView, "papaya://slideback");
					handled = true;
				}
			} else {
				webView.callJS(action);
				handled = true;
			}
		}
		return handled;
	}

	@Override
	public void dispose() {
		// The controller leaves the delegate list and the registry before its history is torn
		// down, so freeWebViews can no longer walk the entries being cleared.
		PapayaSocialSdk.getInstance().removeDelegate(this);
		synchronized (PapayaWebController.class) {
			instances.remove(this);
		}
		uiHelper.dispose();
		for(LocalDatabase db : databases.values()) {
			db.close();
		}
		databases.clear();
		// Each entry's web view is detached from its parent and dropped from the entry before the
		// list is cleared and the pool is asked to free web views.
		for (int i = 0; i < histories.size(); ++i) {
			HistoryEntry entry = histories.get(i);
			PapayaWebView pv = entry.getWebView();
			AndroidUtils.removeFromSuperView(pv);
			entry.setWebView(null);
		}
		histories.clear();
		// The three trailing steps swallow any exception, so a failure in one does not skip the
		// others.
		try {
			DatabaseManager.getInstance().unregisterResourceConsumer(this);
		} catch (Exception e) {
		}
		try {
			WebViewPool.getInstance().freeWebViews();
		} catch (Exception e) {
		}
		try {
			PapayaSocialSdk.getInstance().getWebCache().unregisterResourceConsumer(this);
		} catch (Exception e) {
		}
	}

	protected void disposeDialogs() {
		// Nulling the field lets a later setupDialogs build a new dialog for the current activity.
		if (dialog != null) {
			dialog.dismiss();
			dialog = null;
		}
	}

	// Forces this controller to free some WebView containing its history.
	public int forceFreeWebViews(int limit) {
		// A negative limit means free every recyclable view. The loop stops before the last entry,
		// so the page shown is never freed. Example: with 4 entries and limit 1, entries 0 to 2
		// are checked and the loop stops after the first recyclable one. Because the check comes
		// after each entry, a limit of 0 can still free entry 0.
		if (limit < 0) {
			limit = histories.size();
		}
		int freed = 0;
		for (int i = 0; i < histories.size() - 1; ++i) {
			HistoryEntry entry = histories.get(i);
			if (entry.getWebView() != null) {
				if (entry.getWebView().isRecylable()) {
					entry.freeWebView();
					freed++;
				}
			}
			if (freed >= limit) {
				break;
			}
		}
		return freed;
	}

	@Override
	public boolean shouldOverrideUrlLoading(PapayaWebView view, String url) {
		URL papayaUrl = null;
		if (view != null) {
			papayaUrl = view.getPapayaURL();
		}
		if (papayaUrl == null) {
			papayaUrl = Config.baseUrl;
		}
		try {
			String fullUrl = url;
			int separator = url.indexOf("://");
			String proto = null;
			if (separator != -1 && (separator + 3) < url.length()) {
				proto = url.substring(0, separator);
				url = url.substring(separator + 3);
			}
			if ("papaya".equals(proto)) {
				separator = url.indexOf('?');
				String params = null;
				if (separator != -1 && separator != url.length() - 1) {
					params = url.substring(separator + 1);
				}
				if (separator != -1) {
					url = url.substring(0, separator);
				}
				separator = url.indexOf('~');
				String javaHandler = null;
				if (separator != -1 && separator != url.length() - 1) {
					javaHandler = url.substring(separator + 1);
				}
				String command;
				if (separator != -1) {
					command = url.substring(0, separator);
				} else {
					command = url;
				}
				try {
					handlePapayaUrl(view, command, javaHandler, params,
							papayaUrl);
				} catch (Exception e) {
					IoUtils.logger.e(e, "failed to handle papaya url %s", params);
				}
				// Papaya links always report true, so the WebView never loads them itself; a
				// handler exception is only logged.
				return true;
			} else {
				// Ordinary links become slideno navigations unless the view was loaded from a
				// string. In that case false is returned and the WebView follows the link itself.
				if (view == null || !view.isLoadFromString()) {
					handlePapayaUrl(view, "slideno", null, fullUrl, papayaUrl);
				} else {
					if (view != null && view.isLoadFromString()) {
						return false;
					}
				}
			}
		} catch (Exception e) {
			// Any failure while parsing also swallows the link.
			return true;
		}
		if (view == null || !view.isLoadFromString()) {
			return true;
		}
		return false;
	}

	/**
	 * Null command and params are treated as empty. Dispatch is on the command, and most branches
	 * call back into the same view.
	 */
	protected void handlePapayaUrl(PapayaWebView view, String command,
			String javaHandler, String params, URL papayaUrl) {
		if (command == null) {
			command = "";
		}
		if (params == null) {
			params = "";
		}
		// Params that start with tel: are ignored whatever the command.
		if (params.startsWith("tel:")) {
			// tel: links are not handled here
		}else if (command.startsWith("slide")) {
			// The mode is recomputed only for slideback or when a target is given. An unknown
			// slide command with params resets it to 0, and prefix matches accept longer
			// sliderefresh and slideno commands.
			if ("slideback".equals(command) || !StringUtils.isEmpty(params)) {
				slideMode = 0;
				if (command.equals("slidetoright")) {
					slideMode = 1;
				} else if (command.equals("slidetoleft")) {
					slideMode = 2;
				} else if (command.equals("slidetotop")) {
					slideMode = 4;
				} else if (command.equals("slidetobottom")) {
					slideMode = 3;
				} else if (command
						.equals("slidenewpage")) {
					slideMode = 5;
				} else if (command
						.equals("slideback")) {
					slideMode = 6;
				} else if (command
						.startsWith("sliderefresh")) {
					slideMode = 7;
				} else if (command
						.startsWith("slideno")) {
					slideMode = 0;
				}
			}
			
			// A link from a page other than the one shown cannot replace or refresh the current
			// page; it is pushed as a new page instead, and its slideback is ignored.
			if (view != null && webView() != null && view != webView()) {
				if (slideMode == 7 || slideMode == 0) {
					slideMode = 5;
				} else if (slideMode == 6) {
					return;
				}
			}

			if (slideMode != 6) {
				// The target is resolved against papayaUrl by createURL; only refresh passes
				// isSlide false.
				this.openURL(HttpJsonUtils.createURL(params, papayaUrl), slideMode != 7);
			} else {
				// Going back frees and drops the last entry, then reopens the previous entry's web
				// view with no URL and re-attaches it. With a single entry, nothing happens.
				if (histories.size() > 1) {
					histories.getLast().freeWebView();
					histories.removeLast();
					HistoryEntry entry = histories.getLast();
					boolean loadFromString = entry.openWebView(this, null, true);
					AndroidUtils.addView(contentView, entry.getWebView(), true);
					this.updateActivityTitle(entry.getWebView());
					// When openWebView reports a load from string, the page is treated as shown at
					// once, so it gets webappeared(false) without webloaded.
					if (loadFromString) {
						this.webViewPostProcess(webView(), false);
					}
				}
			}
		} else if ("ajax"
				.equals(command)) {
			// ajax requests need no handling here
		} else if ("changehp"
				.equals(command)) {
			final PapayaWebController self = this;
			// The camera choice starts capture with request code 1 and the gallery choice starts a
			// pick with code 2; the results go to that activity's onActivityResult.
			CustomDialog imageDlg = new CustomDialog.Builder(context)
					.setTitle(ResourceLoader.string("web_hp_title"))
					.setItems(
							new CharSequence[] {
									ResourceLoader.string("web_hp_camera"),
									ResourceLoader.string("web_hp_pictures") },
							new DialogInterface.OnClickListener() {
								@Override
								public final void onClick(
										DialogInterface dialog, int id) {
									if (id == 0) {
										Activity activity = self
												.getActivityContext();
										if (activity != null) {
											Intent intent = new Intent(
													MediaStore.ACTION_IMAGE_CAPTURE);
											activity.startActivityForResult(
													intent, 1);
										}
									} else if (id == 1) {
										Activity activity = self
												.getActivityContext();
										if (activity != null) {
											Intent intent = new Intent(
													Intent.ACTION_PICK,
													android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
											activity.startActivityForResult(
													intent, 2);
										}
									}
								}
							}).create();
			imageDlg.show();
		} else if ("uploadphoto"
				.equals(command)) {
			final PapayaWebController self = this;
			// Same chooser as changehp but with request codes 3 (camera) and 4 (gallery); the
			// activity is checked once for both choices.
			CustomDialog imageDlg = new CustomDialog.Builder(context)
					.setTitle(ResourceLoader.string("web_up_photo_title"))
					.setItems(
							new CharSequence[] {
									ResourceLoader.string("web_up_photo_camera"),
									ResourceLoader.string("web_up_photo_pictures") },
							new DialogInterface.OnClickListener() {
								@Override
								public final void onClick(
										DialogInterface dialog, int id) {
									Activity activity = self.getActivityContext();
									if (activity != null) {
										if (id == 0) {
											Intent intent = new Intent(
													MediaStore.ACTION_IMAGE_CAPTURE);
											activity.startActivityForResult(
													intent,
													3);
										} else if (id == 1) {
											Intent intent = new Intent(
													Intent.ACTION_PICK,
													android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
											activity.startActivityForResult(
													intent,
													4);
										}
									}
								}
							}).create();
			imageDlg.show();
		} else if ("savetoalbum"
				.equals(command)) {
			// A return of 1 or -1 is reported to the page at once. For any other value nothing is
			// sent here, and onPhotoSaved sends photosaved if the result arrives later.
			int r = photoSaver.saveToPictures(params, view.getPapayaURL(),
					javaHandler);
			if (r == 1) {
				view.callJS(StringUtils.format("photosaved(%d, %s)", 1,
						jsString(javaHandler)));
			} else if (r == -1) {
				view.callJS(StringUtils.format("photosaved(%d, %s)", 0,
						jsString(javaHandler)));
			}
		} else if ("uploadtopicasa"
				.equals(command)) {
			// Same reporting scheme as savetoalbum, with the picasaupload callback and
			// onPhotoPicasa for later results.
			int r = picasaUploader.uploadToPicasa(params, view.getPapayaURL(),
					javaHandler);
			if (r == 1) {
				view.callJS(StringUtils.format("picasaupload(%d, %s)", 1,
						jsString(javaHandler)));
			} else if (r == -1) {
				view.callJS(StringUtils.format("picasaupload(%d, %s)", 0,
						jsString(javaHandler)));
			}
		} else if ("createselector"
				.equals(command)) {
			// These show commands pass the handler segment back into a window.Papaya call on the
			// view that sent the link.
			view.callJS(StringUtils.format("window.Papaya.selectorShow_(%s)",
					javaHandler));
		} else if ("createdatepicker"
				.equals(command)) {
			view.callJS(StringUtils.format("window.Papaya.datePickerShow_(%s)",
					javaHandler));
		} else if ("showpictures"
				.equals(command)) {
			view.callJS(StringUtils.format("window.Papaya.picturesShow_(%s)",
					javaHandler));
		} else if ("showalert"
				.equals(command)) {
			view.callJS(StringUtils.format("window.Papaya.alertShow_(%s)",
					javaHandler));
		} else if ("showmultiplelineinput"
				.equals(command)) {
			view.callJS(StringUtils.format(
					"window.Papaya.multipleLineInputShow_(%s)", javaHandler));
		} else if ("switchtab".equals(command)) {
			Activity activity = getActivityContext();
			if (activity == null) {
				return;
			}
			if (!StringUtils.isEmpty(params) && params.indexOf("://") == -1) {
				params = "papaya://slidenewpage?" + params;
			}
			// The handler names the tab activity to show; an unknown handler opens the target in
			// this controller.
			if ("home".equals(javaHandler)) {
				PapayaSocialSdk.getInstance().showWebActivity(activity,
						PPYSocialActivity.class, params);
			} else if ("chat".equals(javaHandler)) {
				PapayaSocialSdk.getInstance().showChat(activity);
			} else if ("location".equals(javaHandler)) {
				PapayaSocialSdk.getInstance().showLBS(activity, params);
			} else if ("games".equals(javaHandler) || "apps".equals(javaHandler)) {
				PapayaSocialSdk.getInstance().showWebActivity(activity,
						PPYSocialAppsActivity.class, params);
			} else if ("more".equals(javaHandler) || "invite".equals(javaHandler)) {
				PapayaSocialSdk.getInstance().showWebActivity(activity,
						PPYSocialMoreActivity.class, params);
			} else if ("circle".equals(javaHandler)) {
				PapayaSocialSdk.getInstance().showWebActivity(activity,
						PPYSocialCircleActivity.class, params);
			} else {
				this.openUrl(params);
			}
		} else if ("showcountry"
				.equals(command)) {
		} else if ("clearcache"
				.equals(command)) {
		} else if ("papayalogout"
				.equals(command)) {
		} else if ("openMarket"
				.equals(command)) {
			// params is never null after the normalisation above, so only the length and the
			// activity decide whether the URI is launched.
			if (params != null && params.length() > 0
					&& getActivityContext() != null) {
				Intent intent = new Intent(Intent.ACTION_VIEW,
						Uri.parse(params));
				getActivityContext().startActivity(intent);
			}
		}
	}

	@Override
	public void onPageFinished(PapayaWebView view, String url) {
		// Closed views are ignored. Only the current page is made visible, so a page that finishes
		// loading in the background stays hidden.
		if (view.isClosed()) {
			return;
		}
		if (view == this.webView()) {
			view.setVisibility(View.VISIBLE);
		}
		view.updateTitleFromHTML();
		view.noWarnCallJS("webloading", "webloading()");
		webViewPostProcess(view, true);
		// Clearing the flag makes later ordinary links go through the slideno path instead of
		// loading in place.
		view.setLoadFromString(false);
		this.updateActivityTitle(view);
	}

	/**
	 * The ready flag picks the callbacks: true sends webloaded and webappeared(true), while false,
	 * used when a page is shown without a fresh load, sends only webappeared(false).
	 */
	protected void webViewPostProcess(PapayaWebView view, boolean ready) {
		this.hideLoading();
		Analytics.trackPageView(view.url);
		if (ready) {
			view.noWarnCallJS("webloaded", "webloaded()");
			view.noWarnCallJS("webappeared", "webappeared(true)");
		} else {
			view.noWarnCallJS("webappeared", "webappeared(false)");
		}
	}

	@Override
	public void onPageStarted(PapayaWebView view, String url, Bitmap favicon) {
		this.showLoading();
		// Session state in the page script is reset at the start of each load.
		view.getPapayaScript().clearSessionState();
	}

	@Override
	public void onReceivedError(PapayaWebView view, int errorCode,
			String description, String failingUrl) {
		this.hideLoading();
		// The failing URL is kept for the retry button before the dialog is shown.
		this.failedUrl = failingUrl;
		this.showLoadError();
	}

	protected void showLoading() {
		this.showLoading(null, true);
	}

	protected void showLoading(boolean showWaiting) {
		this.showLoading(null, showWaiting);
	}

	/**
	 * Runs at once on the main thread and otherwise posts to runInHandlerThread; a null message
	 * picks a default text.
	 */
	public void showLoading(String message, final boolean showWaiting) {
		if (AndroidUtils.isMainThread()) {
			this.showLoadingInUIThread(message, showWaiting);
		} else {
			final PapayaWebController self = this;
			final String finalMessage = message;
			AndroidUtils.runInHandlerThread(new Runnable() {
				@Override
				public final void run() {
					self.showLoadingInUIThread(finalMessage, showWaiting);
				}
			});
		}
	}

	protected void showLoadingInUIThread(String message,
			final boolean showWaiting) {
		try {
			// With no message, the connecting text is chosen when a session is required, the
			// current page's URL is not session-less and there is no connection. With no page,
			// only the first and last of these are checked. Otherwise the plain loading text is
			// used.
			if (message == null) {
				PapayaWebView view = webView();
				if (view != null) {
					if (requireSid && !SessionHelper.isSessionLess(view.url) && !SessionManager.getInstance().isConnected()) {
						message = Localizer
								.getString("loading.connecting.papaya");
					}
				} else {
					if (requireSid && !SessionManager.getInstance().isConnected()) {
						message = Localizer
								.getString("loading.connecting.papaya");
					}
				}
				if (message == null) {
					message = Localizer.getString("loading.loading");
				}
			}

			loadingView.setText(message);
			// showWaiting false updates the text but leaves the overlay's visibility as it was.
			if (showWaiting) {
				loadingView.setVisibility(View.VISIBLE);
			}
			// If the activity reference is gone, this call fails inside the try after the overlay
			// has been updated.
			getActivityContext().setProgressBarIndeterminateVisibility(true);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Unlike showLoading, this always posts through runInHandlerThread, even when called on the
	 * main thread.
	 */
	public void hideLoading() {
		final PapayaWebController self = this;
		AndroidUtils.runInHandlerThread(new Runnable() {
			@Override
			public final void run() {
				self.hideLoadingInUIThread();
			}
		});
	}

	protected void hideLoadingInUIThread() {
		try {
			loadingView.setVisibility(View.GONE);
			this.getActivityContext().setProgressBarIndeterminateVisibility(
					false);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	protected void showLoadError() {
		final PapayaWebController self = this;
		AndroidUtils.runInHandlerThread(new Runnable() {
			@Override
			public final void run() {
				self.showLoadErrorInUIThread();
			}
		});
	}

	protected void showLoadErrorInUIThread() {
		// Building the dialog here covers an activity attached after construction.
		setupDialogs();
		if (this.dialog != null) {
			this.dialog.show();
		}
	}

	protected void setupDialogs() {
		Activity activity = this.getActivityContext();
		// Builds only when an activity is present and no dialog exists. With supportReload, the
		// dialog gets retry and close buttons and cannot be cancelled; otherwise it gets a single
		// close button.
		if (activity != null && this.dialog == null) {
			if (supportReload) {
				final PapayaWebController self = this;
				CustomDialog.Builder builder = new CustomDialog.Builder(activity);
				this.dialog = builder
						.setMessage(ResourceLoader.string("fail_load_page"))
						.setPositiveButton(ResourceLoader.string("retry"),
								new DialogInterface.OnClickListener() {
									@Override
									public final void onClick(
											DialogInterface dialog, int id) {
										// Retry reloads the failed URL in the current page,
										// resolved against that page's URL, and then forgets it.
										if (self.failedUrl != null) {
											PapayaWebView wv = self.webView();
											URL papayaURL = wv.getPapayaURL();
											wv.loadPapayaUri(HttpJsonUtils
													.createURL(self.failedUrl, papayaURL));
											self.failedUrl = null;
										}
									}
								})
						.setNegativeButton(ResourceLoader.string("close"),
								new DialogInterface.OnClickListener() {
									@Override
									public final void onClick(
											DialogInterface dialog, int id) {
										self.dialog.dismiss();
									}
								}).create();
				this.dialog.setCancelable(false);
			} else {
				final PapayaWebController self = this;
				CustomDialog.Builder builder = new CustomDialog.Builder(activity);
				this.dialog = builder
						.create();
				this.dialog.setMessage(ResourceLoader.string("fail_load_page"));
				this.dialog.setButton(DialogInterface.BUTTON_POSITIVE, ResourceLoader.string("close"), new DialogInterface.OnClickListener() {
					@Override
					public final void onClick(
							DialogInterface dialog, int id) {
						self.dialog.dismiss();
					}
				});
			}
		}
	}

	/**
	 * contentView holds the web views at contentHeight. loadingView is added after it at full
	 * size, so the RelativeLayout draws it on top.
	 */
	protected void setupViews() {
		photoSaver = new PhotoSaver(context);
		photoSaver.setDelegate(this);
		picasaUploader = new PicasaUploader(context);
		picasaUploader.setDelegate(this);

		contentView = new FrameLayout(context);
		contentView.setBackgroundColor(Colors.color(1));
		RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(
				LayoutParams.FILL_PARENT, contentHeight);
		mainView.addView(contentView, layoutParams);

		loadingView = new LoadingView(context, 1, 0);
		loadingView.setVisibility(View.GONE);
		mainView.addView(loadingView, new RelativeLayout.LayoutParams(
				LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT));

		this.setupDialogs();
	}

	/**
	 * No-op while there is no page.
	 */
	public void callJS(String js) {
		PapayaWebView view = this.webView();
		if (view != null) {
			view.callJS(js);
		}
	}

	public void noWarnCallJS(String type, String js) {
		PapayaWebView view = this.webView();
		if (view != null) {
			view.noWarnCallJS(type, js);
		}
	}

	/**
	 * Empty input is ignored. Passing no view makes Config.baseUrl the base and routes plain URLs
	 * through the slideno path.
	 */
	public void openUrl(String urlString) {
		if (urlString == null || urlString.length() == 0) {
			return;
		}
		this.shouldOverrideUrlLoading(null, urlString);
	}

	public void openInitUrlIfPossible() {
		// The init page waits when a session key is required but missing for a URL that is not
		// session-less, when a page already exists, or when SessionHelper is not ready. While no
		// page exists, it shows the loading overlay; onSessionUpdated calls this again.
		if ((requireSid && SessionManager.getInstance().getSessionKey() == null && !SessionHelper.isSessionLess(initUrl)) || this.webView() != null
				|| !SessionHelper.getInstance().isReady()) {
			if (this.webView() == null) {
				this.showLoading(null, true);
			}
			return;
		} 
		this.openUrl(initUrl);
	}

	protected void openURL(URL url, boolean isSlide) {
		if (url == null) {
			return;
		}
		// With modes other than 5 and 6, the current entry is freed and replaced. Push and back
		// keep it hidden so it can be shown again.
		if (!histories.isEmpty()) {
			if (slideMode != 5 && slideMode != 6) {
				histories.getLast().freeWebView();
				histories.removeLast();
			} else {
				histories.getLast().hideWebView();
			}
		} else {
			// On an empty stack, a target other than the init URL gets the init page inserted as
			// root with no view yet. Example: opening p2 with init "home" gives [home, p2], so
			// back returns to home.
			if (initUrlObject != null && !url.toString().equals(initUrlObject.toString())) {
				HistoryEntry entry = new HistoryEntry(initUrlObject, null);
				histories.addLast(entry);
			}
		}
		HistoryEntry entry = new HistoryEntry(url, null);
		// The entry opens its web view before it becomes the last entry.
		boolean loadFromString = entry.openWebView(this, url, isSlide);
		histories.addLast(entry);
		AndroidUtils.addView(contentView, entry.getWebView(), true);
		this.updateActivityTitle(entry.getWebView());
		if (loadFromString) {
			this.webViewPostProcess(webView(), false);
		}
	}

	public UiHelper getUiHelper() {
		return uiHelper;
	}

	/**
	 * Puts the view into contentView and wires it to this controller as controller and delegate,
	 * with the controller's requireSid setting.
	 */
	public void configWebView(PapayaWebView wv) {
		AndroidUtils.addView(contentView, wv, true);
		wv.setController(this);
		wv.setDelegate(this);
		wv.setRequireSid(requireSid);
	}

	/**
	 * Mode 1 drops entries from the front until one is left or saveHistory's entry becomes first.
	 * Mode 2 keeps the root and removes everything between it and saveHistory. Example: for [A, B,
	 * C, D] with saveHistory at D (index 3), B and C go, leaving [A, D]. Other modes are only
	 * logged.
	 */
	public void clearHistory(int mode, PapayaWebView saveHistory) {
		if (mode == 1) {
			while (histories.size() > 1) {
				HistoryEntry first = histories.getFirst();
				if (saveHistory != null) {
					if (saveHistory == first.getWebView()) {
						break;
					}
				}
				first.setWebView(null);
				histories.removeFirst();
			}
		} else if (mode == 2) {
			int index = historyIndex(saveHistory);
			if (index > 1) {
				for (int i = 1; i < index; i++) {
					HistoryEntry entry = histories.get(1);
					entry.setWebView(null);
					histories.remove(1);
				}
			}
		} else {
			IoUtils.logger.e("Unknown mode for clear history %d", mode);
		}
		this.updateActivityTitle(saveHistory);
	}

	/**
	 * Matches by identity; returns -1 for null or a view that is not in the stack.
	 */
	public int historyIndex(PapayaWebView view) {
		if (view == null) {
			return -1;
		}
		for (int i = 0; i < histories.size(); ++i) {
			if (view == histories.get(i).getWebView()) {
				return i;
			}
		}
		return -1;
	}

	/**
	 * Only the last entry's title reaches the activity, and only when the activity implements
	 * TitleHost.
	 */
	public void updateActivityTitle(PapayaWebView targetView) {
		String[] titles = new String[histories.size()];
		for (int i = 0; i < histories.size(); ++i) {
			titles[i] = histories.get(i).getTitle();
		}
		Activity activity = getActivityContext();
		if (activity != null && activity instanceof TitleHost) {
			((TitleHost) activity).setPapayaTitle(titles[histories.size() - 1]);
		}
	}

	protected PapayaWebView webView() {
		return !histories.isEmpty() ? histories.getLast().getWebView() : null;
	}

	/**
	 * The activity is held weakly, so this may return null once the activity is collected.
	 */
	public Activity getActivityContext() {
		return activityRef != null ? activityRef.get() : null;
	}

	@Override
	public void onAccountChanged(int oldUID, int newUID) {
	}

	@Override
	public void onBestLocation(Location location) {
		// Latitude and longitude are passed as quoted decimal strings.
		this.noWarnCallJS("client_updatePosition",
				StringUtils.format("client_updatePosition('%s','%s')",
						String.valueOf(location.getLatitude()),
						String.valueOf(location.getLongitude())));
	}

	@Override
	public void resumeMyLocation() {

	}

	public void stopLocation(boolean flag) {

	}

	public boolean canStartGPS() {
		return false;
	}

	public void addOverlay(int lat, int lng) {

	}

	public void animateTo(int lat, int lng) {

	}

	public void showMap(PapayaWebView papayaWebView, int lat, int lng,
			int span, int markers) {

	}

	public String getCurrentPos() {
		return null;
	}

	public void setDefaultTitle(String title) {

	}

	@Override
	public void onPhotoSaved(URL url, URL pageId, String callbackId,
			boolean result) {
		PapayaWebView wv = webView();
		// pageId must be the very URL object the current page returns; otherwise the result is
		// dropped.
		if (wv != null && pageId == wv.getPapayaURL()) {
			wv.callJS(StringUtils.format("photosaved(%d, %s)",
					(result ? 1 : 0), jsString(callbackId)));
		}
	}

	@Override
	public void onWebLoaded(PapayaWebView webView) {
		updateActivityTitle(webView);
	}

	@Override
	public void onPhotoPicasa(URL url, URL pageId, String callbackId,
			boolean result) {
		PapayaWebView wv = webView();
		// Same identity check on pageId as onPhotoSaved.
		if (wv != null && pageId == wv.getPapayaURL()) {
			wv.callJS(StringUtils.format("picasaupload(%d, %s)",
					(result ? 1 : 0), jsString(callbackId)));
		}
	}

	/**
	 * Quotes the value as a JSON string literal usable in JavaScript; null becomes the text
	 * "null", and a"b becomes "a\"b". U+2028 and U+2029 are escaped too, because JavaScript source
	 * treats them as line terminators while JSON leaves them raw.
	 */
	private static String jsString(String value) {
		return JSONObject.quote(String.valueOf(value))
				.replace("\u2028", "\\u2028").replace("\u2029", "\\u2029");
	}

	@Override
	public void onSessionUpdated() {
		openInitUrlIfPossible();
	}

	@Override
	public void onScoreUpdated() {
		
	}

	public void setSupportReload(boolean supportReload) {
		this.supportReload = supportReload;
	}

	public boolean isSupportReload(){
		return supportReload;
	}

	/**
	 * Null drops the dialog and the reference. A different activity discards the dialog built for
	 * the old one before a new dialog is built; the same activity keeps its existing dialog.
	 */
	public void setActivityContext(Activity activity) {
		if (activity == null) {
			disposeDialogs();
			activityRef = null;
		} else {
			if (activity != this.getActivityContext()) {
				disposeDialogs();
			}
			activityRef = new WeakReference<Activity>(activity);
			this.setupDialogs();
		}
	}
	
	/**
	 * A dialog set here stays in use, because setupDialogs builds only while the field is null.
	 */
	public void setDialog(CustomDialog dialog) {
		this.dialog = dialog;
	}

	public void setBackgroundColor(int backgroundColor){
		if(contentView != null){
			contentView.setBackgroundColor(backgroundColor);
		}
	}

	public boolean isRequireSid() {
		return requireSid;
	}

	public void setRequireSid(boolean requireSid) {
		this.requireSid = requireSid;
	}

	public Context getContext() {
		return context;
	}

	public ViewGroup getContentView() {
		return contentView;
	}

	public ViewGroup getMainView() {
		return mainView;
	}

	/**
	 * Repeated calls with a name return the same in-memory database until dispose closes all of
	 * them.
	 */
	public LocalDatabase openDatabase(String name) {
		LocalDatabase db = databases.get(name);
		if(db == null) {
			db = LocalDatabase.openMemoryDatabase();
			db.setDbId(name);
			db.setScope(2);
			databases.put(name, db);
		}
		return db;
	}

	/**
	 * Returns the live stack, so a caller's changes affect navigation directly.
	 */
	public LinkedList<HistoryEntry> getHistories() {
		return histories;
	}

}
