/*
 * Activity subclass that starts the app and routes every journey request to local timetable data,
 * the offline kernel or a server. startSession either shows a fresh StartScreen or restores the
 * screen the Navigator still holds. startup takes that splash screen through a fixed order:
 * database migration, config loading with a store reset on a data version mismatch, bundled
 * timetable import, offline kernel setup, and then the choice of the first screen.
 * startRequestWith chooses the data source for a request, and startFromLoader builds
 * currentRequest and the matching overview once loading runs. Shared static state (instance,
 * config, currentRequest, the images) ties these together, so startup must have loaded config
 * before any has*Server or useOfflineData call, since those dereference it.
 */
package de.talnolor.j2me;

import android.app.Activity;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Environment;

import de.talnolor.android.ConnectionLoader;
import de.talnolor.android.ConnectionQuery;
import de.talnolor.android.TalnolorKernelManager;
import de.talnolor.android.OrientationSensor;
import de.talnolor.android.RequestRefiner;
import de.talnolor.android.WebBugSender;
import de.talnolor.android.app.BaseMapActivity;
import de.talnolor.android.framework.db.SQLiteFileConnector;
import de.talnolor.android.map.Command;
import de.talnolor.android.map.Image;
import de.talnolor.android.map.Navigator;
import de.talnolor.android.map.Screen;
import de.talnolor.android.map.ScreenContainer;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.util.Hashtable;
import java.util.Vector;

public class Talnolor extends BaseMapActivity
{
	/**
	 * getAppVersion and isSupported dereference this field directly, so they need startSession to
	 * have run first.
	 */
	public static Talnolor instance; // set in startSession

	public static Image logoImage;
	public static Image backImage;
	public static Image newsFeedIcon; // header icon of the news channel list, the logo
	/**
	 * Holds the RouteCollection behind the overview on screen; startFromLoader and the
	 * offline-ready branch of startRequestWith replace it, and releaseRequest drops it.
	 */
	public static RouteCollection currentRequest;
	public static ConnectionRequestScreen requestScreen;
	public static DepartureInputScreen departureInputScreen;
	/**
	 * Copied from the splash screen's size during startup, on each pass of its version loop.
	 */
	public static int screenWidth;
	public static int screenHeight;

	/**
	 * Property table from "config", loaded in startup; it stays null until then, and it is read by
	 * every server check, useOfflineData and addClientParams.
	 */
	public static Hashtable config;
	
	public final static int defaultValue = Command.DEFAULT;
	/**
	 * Assigned only here and in startup, where it can only turn true.
	 */
	private static boolean offlineMode = false;

	@Override
	public void startSession() {
		instance = this;
		// No current screen means a fresh start, so the logo is loaded and the splash shown;
		// otherwise the previous screen is shown again on resume.
		if (Navigator.getInstance(this).getCurrent() == null) {
			try {
				// Any load failure leaves the logo null, and newsFeedIcon below follows it.
				logoImage = Image.load("/logo.png");
			} catch (Exception e) {
				logoImage = null;
			}
			newsFeedIcon = logoImage;
			SelectableTextRow.clearStaticState();
			showScreen(new StartScreen());

		} else {
			showScreen(Navigator.getInstance(this).getCurrent());
		}
	}

	public static Screen createRequestScreen(){
		return new ConnectionRequestScreen();
	}
	/**
	 * Reports progress on the splash from 0 to 100 and ends by showing exactly one screen: an
	 * error dialog, an update question, or the request screen wrapped in notices.
	 */
	public static void startup(StartScreen splash) {
		boolean ok=true;
		boolean first=false;
		splash.setProgress(0);

		migrateDatabase();
		
		// At most three passes. On each pass config is reloaded, and a DATA_VERSION other than "4"
		// wipes all stores and retries. Example: "3" on pass 0 wipes and continues, "3" again on
		// pass 1 wipes again, and pass 2 stops with the internal resource error before the version
		// is checked. A missing DATA_VERSION on pass 0 or 1 stops with error 306.
		for (int i = 0; true; i++) {
			screenWidth = splash.getWidth();
			screenHeight = splash.getHeight();

			CalendarDate.initOffsets();
			splash.setProgress(25);
			config = LocalizedTexts.loadPropertyTable("config");
			String dataVersion = (String) config.get("DATA_VERSION");
            if (i == 2) {
                Screen next = new MessageDialog("ERROR", "Startup Error (Internal Resource Problem)" , null);
				showScreen(next);
				return;
            } else {
            	if (dataVersion == null) {
                    Screen next = new MessageDialog("ERROR", "Startup Error "+306+" (DATA_VERSION)" , null);
    				showScreen(next);
    				return;
            	} else {
					// ok stays false after a reset, so the final screen is wrapped in the
					// TALNOLOR_INFO_RESET notice.
					if (!dataVersion.equals("4")) {
						// stored data has another version: reset all stores and reload
						ok=false;
						KeyValueStore.deleteAllStores();
						continue;
					}
				}
            }
            break;
		}
		splash.setProgress(40);
		try {
			backImage = Image.load("/back.png");
		} catch (Exception e) {
			backImage = null;
		}
		splash.setProgress(50);
		// The stored "version" is compared with the manifest version. When it is missing (first
		// install) or different (update), the i18n and MyCalendar stores are dropped, the new
		// version is recorded and first is set, which later adds the first-start notice.
		KeyValueStore firstStart = KeyValueStore.getInstance("firststart");
		String uv = firstStart.getString("version");
		String vers=getAppVersion();
		if ((uv == null) || !uv.equals(vers)) {
			KeyValueStore.deleteStore("i18n");
			KeyValueStore.deleteStore("MyCalendar");
			firstStart = KeyValueStore.getInstance("firststart");
			firstStart.putString("version", vers);
			Talnolor.noteUpdate("");
			first = true;
			CalendarDate.initOffsets(); // first start after install or update
			// The kernel is not initialized yet here, so the config flag alone decides.
			if ("1".equals(config.get("USE_OFFLINE_DATA")))
			{
				TalnolorKernelManager.hasIncludedPlan();
			}
			WebBugSender.sendWebBug(0);
		}
		
		if (!config.containsKey("UPDATE_JAD") && !Talnolor.getAvailableVersion().equals(""))
		{
			Talnolor.noteUpdate("");
		}
		
		SelectableTextRow.clearStaticState();
		// A locale that fails to load ends startup here with an untranslated message, since no
		// texts are available.
		if (!LocalizedTexts.loadLocale()) {
			showScreen(new MessageDialog("ERROR", "Can't load resources",null));
			return;
		}

		splash.setProgress(65);
		// The "firststart" key is written only at the end of startup, so this check and the one
		// further down both see a first run within the same call.
		if(!firstStart.contains("firststart")){
			new StationStore();
		}
		splash.setProgress(70);
        // The bundled stamp is compared with the stored one, and the plandata resources are
        // imported only when it is new or was never stored.
        byte[] stampBytes = LocalizedTexts.readRawResource("/stamp");
    	String newStamp=null;
    	if(stampBytes!=null){
    		newStamp= TextCodec.decodeText(stampBytes);
    	}
    	String oldStamp = firstStart.getString("stamp");
		if ((newStamp != null) && ((oldStamp == null) || !newStamp.equals(oldStamp))) {
			firstStart.putString("stamp", newStamp);
			TimetableStore.importRelation("/plandata");
			splash.setProgress(75);
			TimetableStore.importRelation("/plandata1");
			splash.setProgress(80);
			// Imports /plandata2, /plandata3 and onward until importRelation returns false.
			// Progress uses integer division: i=2 gives 85, i=3 gives 87, i=4 gives 88, and from
			// i=11 it stays at 90.
			for (int i = 2; TimetableStore.importRelation("/plandata"+i); i++) {
				splash.setProgress(90 - 10/i);
			}
		}

		// initialize offline data, warn if that fails
		if (config.containsKey("USE_OFFLINE_DATA")&&((String)config.get("USE_OFFLINE_DATA")).equals("1"))
		{
			// The check above omits the initialized test inside useOfflineData because this call
			// is what initializes the kernel; a failure posts the alert through runOnUiThread.
			if (!TalnolorKernelManager.initialize())
			{
				activity.runOnUiThread(new OfflineDataAlertTask());
			}
		}
		
		splash.setProgress(90);
		
		if(splash.hasOfflineOption())offlineMode = true;
		
		if (!firstStart.contains("firststart")) {
			firstStart.putString("firststart", "yes");
			// Only on the first run does an offline option on the splash turn on the static
			// selection state.
			if (splash.hasOfflineOption())SelectableTextRow.onStaticChanged(true);
		}
		splash.setProgress(100);
		Screen next = createRequestScreen(); 
		
		// The flag is raised before asking for a screen built from the launch intent; a non-null
		// result replaces the request screen as the target.
		intentPending=true;
		Screen screen =createScreenFromIntent();
		
		if(screen!=null)
		{
			next = screen;		
		}
		
		// Each MessageDialog takes the current next as its follow-up, so the last wrap shows
		// first. With both notices present, the order is start text, then first-start info, then
		// the target; a reset notice added below would come before all of them. "---" marks the
		// first-start text as absent.
		if (first && !LocalizedTexts.translate("TALNOLOR_INFO_FIRST").equals("---")) {
			next = new MessageDialog(LocalizedTexts.translate("CAP_INFO"),LocalizedTexts.translate("TALNOLOR_INFO_FIRST"),next);
		}
		
		String ntext = firstStart.getString("starttext");
		String ltext = firstStart.getString("starttextshown");
		// Recording the shown text under starttextshown means each distinct start text appears
		// once.
		if ((ntext != null) && ((ltext == null) || !ltext.equals(ntext))) {
			next = new MessageDialog(LocalizedTexts.translate("CAP_INFO"),ntext,next);
			firstStart.putString("starttextshown",ntext);
		}
        
		// The update question appears only when a version is offered, it differs from the
		// installed one, and it was not asked before; storing it as asked prevents a repeat for
		// the same version.
		if(!Talnolor.getAvailableVersion().equals("") && 
				!Talnolor.getAvailableVersion().equals(Talnolor.getAppVersion()) &&
				!Talnolor.getAvailableVersion().equals(Talnolor.getUpdateVersionAsked()))
        {
        	Talnolor.setUpdateVersionAsked(getAvailableVersion());
    		
    		// This branch shows the question instead of next, so the reset notice and target
    		// screen are not shown from here.
    		showScreen(new QuitDialog(splash,LocalizedTexts.translate("UPD_ASK_UPDATE")+" ("+Talnolor.getAppVersion()+"->"+Talnolor.getAvailableVersion()+")",0,
                    LocalizedTexts.translate("CMD_YES")	,LocalizedTexts.translate("CMD_NO")));
        }
        else
        {
		// ok is false only after the version loop wiped the stores.
		if (ok) {
			showScreen(next);
		} else {
			showScreen(new MessageDialog(LocalizedTexts.translate("CAP_INFO"), LocalizedTexts.translate("TALNOLOR_INFO_RESET"), next));
		}
        }
	}

	public static void startRequest(JourneyRequest jreq, Screen next) {
		startRequestWith(jreq, next, null);
	}

	/**
	 * A null loader lets local data build its own info box for the online question. The offline
	 * kernel and server branches pass loader through unchanged.
	 */
	public static void startRequestWith(JourneyRequest jreq, Screen next, ChoiceItem loader) 
	{
		// A request without a time is checked against the current time.
		CalendarDate since = jreq.getTime();
		if (since == null) {
			since = new CalendarDate();
		}
		
		// Expired stored relations for this pair are removed first, so the validity checks below
		// see only current data.
		TimetableStore.removeExpired(jreq.getFrom(),jreq.getTo());
		
		// Mode 2 always allows alternatives, which satisfies the first half of the local-data test
		// below.
		if (jreq.getRequestMode() == 2) 
		{
			jreq.setAllowAlternatives(true);
		}
		
		// The first group reduces to: realtime-always off, or no network, or alternatives allowed.
		// Local data is then used if the timetable store is valid at since or the kernel knows
		// both stations.
		if (((SettingsMenu.isRealtimeAlways() && !isNetworkAvailable()) || !SettingsMenu.isRealtimeAlways() ||  jreq.isAllowAlternatives()) && (TimetableStore.isValid(jreq,since) || TalnolorKernelManager.matchesStations(jreq)))
		{
			// The toast appears only when the network alone forced the offline path despite
			// realtime-always.
			if (SettingsMenu.isRealtimeAlways() && !isNetworkAvailable() && !jreq.isAllowAlternatives())
				BaseMapActivity.activity.runOnUiThread(new ForceOfflineToastTask());
		
			ChoiceItem l = loader;
			
			if (l == null)
			{
				// Mode 1 builds a departure overview and mode 0 a connection overview from local
				// data only (no query, preferFallback). Their info box then carries the question
				// about going online.
				if (jreq.getRequestMode() == 1)
				{
					RouteCollection routes=new RouteCollection(jreq,null,null,null);
					routes.setPreferFallback(true);
					DepartureOverview overview = new DepartureOverview(routes,next);
					overview.reloadForTime(new CalendarDate());
					l = overview.getInfoBox();
				}
				else if (jreq.getRequestMode() == 0)
				{
					RouteCollection routes=new RouteCollection(jreq,null,null,null);
					routes.setPreferFallback(true);
					ConnectionOverview overview = new ConnectionOverview(routes,next);
					overview.showConnection(new CalendarDate());
					l = overview.getInfoBox();
				}
			}
			
			if (l != null) {
				l.showQuestion(LocalizedTexts.translate("CP2W_ASK_INET"),new StartScreen(jreq,next,true),next,true);
			} else {
				// Without an info box (for example mode 2 with no loader), the StartScreen runs
				// the request directly.
				showScreen(new StartScreen(jreq, next));
			}
		}
		else if (!SettingsMenu.isRealtimeAlways() && jreq.getRequestMode() == 0 && useOfflineData())
		{        
	    	// refine returning true means the refiner has taken over the request.
	    	if(new RequestRefiner(jreq, next).refine()) return;
	    	else{
	    		// Uncached requests with known stations are handed to ConnectionLoader. Otherwise
	    		// a ready cached result is shown, reusing next when it is already a
	    		// ConnectionOverview.
	    		if(!TalnolorKernelManager.isRequestCached(jreq) && TalnolorKernelManager.matchesStations(jreq)) 
	    			new ConnectionLoader(jreq,next);
	    		else
	    		{
	    			if (TalnolorKernelManager.isConnectionReady(jreq))
	    			{
	    				FavoritesScreen.addFavorite(jreq);
	    				ConnectionQuery q = new ConnectionQuery(jreq);
	    				currentRequest = new RouteCollection(jreq, null, null, q);
	    				ConnectionOverview overview = next instanceof ConnectionOverview ? (ConnectionOverview) next : new ConnectionOverview(currentRequest,next);
	    				currentRequest.covers(jreq.getTime());
	    				overview.showConnection(jreq.getTime());
	    				showScreen(overview);
	    			}
	    	        else
	    	        {
	    	        	 // Without a ready kernel result, a server is asked unless alternatives
	    	        	 // are allowed; if that is not possible, a no-connections hint is shown.
	    	        	 if (hasAnyServer() && !jreq.isAllowAlternatives()) {
	    	        		new ConnectionRequest(loader,jreq,next,20); 
	    	        	 } else {
	    	        		 Navigator.getInstance(instance).setCurrent(new MessageDialog(LocalizedTexts.translate("CAP_HINT"),LocalizedTexts.translate("CORE_NO_CONNECTIONS"), next));	 
	    	        	 }
	    	        }
	    		}
	    	}
		}
		else
		{
			// Network path: the old result is dropped before any new request is issued.
			releaseRequest();
			if(!TimetableStore.isValid(jreq,since)){ // relation not valid for the requested time
				CalendarDate r = new CalendarDate();
				// If stored data is invalid at the requested time but valid now, and now is
				// earlier by getMinutes (for example 600 against 900), a vector request with the
				// extra argument 2 is sent instead.
				if (r.getMinutes() < since.getMinutes() && TimetableStore.isValid(jreq,r) && hasAnyServer()) {
					Vector v = new Vector();
					v.addElement(jreq);
					new ConnectionRequest(loader,v,next,20,2);
					return;
				}
			}
			if (hasAnyServer()) {
				new ConnectionRequest(loader,jreq,next,20);
			} else {
				showScreen(new MessageDialog(LocalizedTexts.translate("CAP_HINT"),LocalizedTexts.translate("TALNOLOR_SERVER_ERROR_1"), next));
			}
		}
	}

	/**
	 * The offline kernel is used when it is usable and knows both stations; otherwise a
	 * NewsFeedModel is built. If that constructor throws anything, its message is shown and
	 * currentRequest keeps its previous value.
	 */
	public static void startFromLoader(StartScreen progress ,JourneyRequest jreq, Screen next) 
	{
		progress.setProgress(10);
		
		if (useOfflineData() && TalnolorKernelManager.matchesStations(jreq)) 
		{
			ConnectionQuery q = new ConnectionQuery(jreq);
			progress.setProgress(30);
			FavoritesScreen.addFavorite(jreq);
			progress.setProgress(50);
			currentRequest = new RouteCollection(jreq, null, null, q);
		}
		else
		{
			NewsFeedModel nfm; 
			try{
				nfm = new NewsFeedModel(jreq);
			}
			catch(Throwable t){
				showScreen(new MessageDialog(LocalizedTexts.translate("CAP_ERROR"), t.getMessage(), next));
				return;
			}
			progress.setProgress(30);
			FavoritesScreen.addFavorite(jreq);
			progress.setProgress(50);
			currentRequest = new RouteCollection(jreq, null, nfm, null);
		}
		
		currentRequest.setPreferFallback(true);
		progress.setProgress(75);
		// Mode 0 shows connections and every other mode shows departures. Both set preferFallback
		// and call covers before showing.
		if (jreq.getRequestMode() == 0) {
			ConnectionOverview overview = new ConnectionOverview(currentRequest,next);
			currentRequest.covers(jreq.getTime());
			overview.showConnection(jreq.getTime());
			progress.setProgress(100);
			showScreen(overview);
		} else {
			DepartureOverview overview = new DepartureOverview(currentRequest,next);
			currentRequest.covers(jreq.getTime());
			overview.reloadForTime(jreq.getTime());
			progress.setProgress(100);
			showScreen(overview);
		}
	}

	/**
	 * Nulls the shared result and requests a garbage collection, so a large result set can be
	 * reclaimed before a new request.
	 */
	public static void releaseRequest() {
		currentRequest = null;
		System.gc();
	}

	/**
	 * Stops the progress dialog, location tracking and the orientation sensor, and clears state,
	 * so nothing keeps running while paused.
	 */
	@Override
	public void pauseSession() {
		LocationMenu.cancelProgressDialog();
		LocationTracker.getInstance().stop();
		clearState();
		OrientationSensor.getInstance().stop();
	}

	@Override
	public void finishSession(boolean app) {
		shutdown();
	}

	public void restart() {
		finishSession(true);
	}

	public static void showScreen(Screen s) {
		Navigator.getInstance(instance).setCurrent(s);
	}

	public static void showScreenFor(ScreenContainer sc, Screen s) {
		Navigator.getInstance(instance).showInContainer(sc, s);
	}

	public static String getAppVersion() {
		return instance.getManifestValue("MIDlet-Version");
	}

	/**
	 * Always sends the app version. The device, layout, count and system parameters are added only
	 * when the microedition.platform system property is set, and clientLayout only when
	 * CLIENTLAYOUT is configured.
	 */
	public static void addClientParams(UrlBuilder b) {
		b.addParam("androidversion", Talnolor.getAppVersion());
		if (System.getProperty("microedition.platform") != null) {
			b.addParam("htype", System.getProperty("microedition.platform"));
			b.addParam("hcount", String.valueOf(TimetableStore.getLastIndex()));
			if (config.containsKey("CLIENTLAYOUT")) b.addParam("clientLayout", (String)config.get("CLIENTLAYOUT"));
			b.addParam("clientType", "ANDROID");
			b.addParam("clientDevice", System.getProperty("microedition.platform"));
			b.addParam("clientSystem", "Android" + getSdkVersion());
		}
	}

	public static String getEmptyText(ListEditor ort) {
		return "";
	}

	public static void noteUpdate(String version) {
	}

	public static String getAvailableVersion() {
		return "";
	}
	
	public static void setUpdateVersionAsked(String version)
	{
		KeyValueStore firstStart = KeyValueStore.getInstance("firststart");
		firstStart.putString("UpdateVersionAsked", version);
	}
	
	/**
	 * Returns "" rather than null, so the string comparisons in startup need no null check.
	 */
	public static String getUpdateVersionAsked()
	{
		KeyValueStore firstStart = KeyValueStore.getInstance("firststart");
		
		return firstStart.getString("UpdateVersionAsked") != null ? firstStart.getString("UpdateVersionAsked") : "";	
	}

	public static boolean isAllowed(ExtendedEditor task) {
		return true;
	}
	
	/**
	 * Stored in the firststart store as "1" for realtime and "0" otherwise.
	 */
	public static void setModus(boolean realtime)
	{
		KeyValueStore firstStart = KeyValueStore.getInstance("firststart");
		
		if(realtime)
			firstStart.putString("modus", "1");
		else
			firstStart.putString("modus", "0");
		
	}

	/**
	 * backImage may be null if /back.png failed to load during startup.
	 */
	public static SelectableTextRow createBackCommand() {
		SelectableTextRow row = new SelectableTextRow(new MenuIcon(backImage),
				LocalizedTexts.translate("CMD_BACK"));
		row.setGroup("TA_BACK");
		row.setSelectMode("back");
		return row;
	}


	/**
	 * Each server check tests only for the key's presence in config, not its value.
	 */
	public static boolean hasTrServer() {
		return config.containsKey("URL_TR_SERVER");
	}

	public static boolean hasFwServer() {
		return config.containsKey("URL_FW_SERVER");
	}

	public static boolean hasLocationServer() {
		return config.containsKey("URL_LOCATION_SERVER");
	}

	public static boolean hasPoiServer() {
		return config.containsKey("URL_POI_SERVER");
	}

	public static boolean hasWapServer() {
		return config.containsKey("URL_WAP_SERVER");
	}

	public static boolean hasRealtimeServer() {
		return config.containsKey("URL_REALTIME_SERVER");
	}

	public static boolean hasEzServer() {
		return config.containsKey("URL_EZ_SERVER");
	}

	public static boolean hasAbfahrtstafelServer() {
		return config.containsKey("URL_ABFAHRTSTAFEL_SERVER");
	}

	public static boolean hasP2wServer() {
		return config.containsKey("URL_P2W_SERVER");
	}

	public static boolean hasTalnolorServer() {
		return config.containsKey("URL_TALNOLOR_SERVER");
	}

	/**
	 * Only the P2W and Talnolor servers count when deciding whether a network request can be made.
	 */
	public static boolean hasAnyServer() {
		return hasP2wServer() || hasTalnolorServer();
	}
	
	public static boolean isSupported(String url) throws de.talnolor.android.error.AppException {
    	return instance.openUrl(url);
    }
	
	/**
	 * Needs the config flag "1" and an initialized kernel, so it stays false until
	 * TalnolorKernelManager.initialize succeeds in startup. The containsKey test keeps the cast
	 * off a missing entry.
	 */
	public static boolean useOfflineData()
	{
		return config.containsKey("USE_OFFLINE_DATA")&&((String)config.get("USE_OFFLINE_DATA")).equals("1")&&TalnolorKernelManager.initialized;
	}

	public static boolean isNetworkAvailable()
	{		
		// Errs toward true: it returns false only when mobile data is absent or down and WLAN info
		// exists but is not connecting. Example: mobile down and no WLAN info gives true.
		ConnectivityManager connectivity = (ConnectivityManager)BaseMapActivity.activity.getSystemService(Activity.CONNECTIVITY_SERVICE);
		
		if (connectivity == null)
			return true;
	    else
	    {
			// Daten-/WLan-Verbindung verfuegbar?
	    	NetworkInfo dataNetInfo = connectivity.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
	    	NetworkInfo wifiNetInfo = connectivity.getNetworkInfo(ConnectivityManager.TYPE_WIFI);

	    	if (dataNetInfo != null && dataNetInfo.isConnectedOrConnecting())
	    		return true;
	    	else if (wifiNetInfo != null)
	    		return wifiNetInfo.isConnectedOrConnecting();
	    	else
	    		return true;
	    }
	}
	
	/**
	 * Determine via reflection if the app was installed on external storage
	 * @return true, if the app is installed on external storage, else false
	 */
	private static boolean isAppOnExternalStorage()
	{
		// Any reflection failure leaves this false. The mask test requires every bit of
		// FLAG_EXTERNAL_STORAGE to be set.
		boolean rebuild = false;
		
		try
		{
			// Check application flags for installation on SD card
			Method appInfoMethod = BaseMapActivity.activity.getClass().getMethod("getApplicationInfo");
			Object appInfo = appInfoMethod.invoke(BaseMapActivity.activity);
			
			int flagExternalStorage = (Integer)appInfo.getClass().getField("FLAG_EXTERNAL_STORAGE").get(appInfo);
			int flags = (Integer)appInfo.getClass().getField("flags").get(appInfo);
			
			rebuild = (flags & flagExternalStorage) == flagExternalStorage;
		}
		catch (Exception ex)
		{
		}
		
		return rebuild;
	}
	
	/**
	 * Move database file between internal and SD card storage, depending on where the app is installed
	 */
	private static void migrateDatabase()
	{
		// Check if database exist on both storages
		String DATABASE_NAME = "talnolor_android.db";
		
		// The internal path always exists as a candidate, and its parent folders are created so a
		// copy into it can succeed.
		File dest = BaseMapActivity.activity.getDatabasePath(DATABASE_NAME);
		dest.getParentFile().mkdirs();
		File externalDest = null;

		// An external candidate exists only while media is mounted; otherwise externalDest stays
		// null and counts as not existing.
		if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED))
		{
			StringBuffer myPath = new StringBuffer();
			myPath.append(Environment.getExternalStorageDirectory());
			myPath.append(File.separator);
			myPath.append("Android");
			myPath.append(File.separator);
			myPath.append("data");
			myPath.append(File.separator);
			myPath.append(BaseMapActivity.activity.getPackageName());
			myPath.append(File.separator);
			myPath.append("files");
			
			File dirOnExternal = new File(myPath.toString());
			dirOnExternal.mkdirs();
			
			externalDest = new File(dirOnExternal, DATABASE_NAME);
		}
		
		// Check if app was installed on external storage (SD card)
		boolean appOnExternalStorage = isAppOnExternalStorage();
		boolean internalExists = dest.exists();
		boolean externalExists = externalDest != null ? externalDest.exists() : false;

		// Determine migration direction and source/destination
		File source = null, destination = null;
		
		// A migration runs only when the database sits on the side opposite the install location;
		// when both or neither exist on the matching side, source and destination stay null.
		if (internalExists && appOnExternalStorage) // Internal db exists but app lies on external
		{
			destination = externalDest;
			source = dest;
		}
		else if (externalExists && !appOnExternalStorage) // External db exists but app lies on internal
		{
			source = externalDest;
			destination = dest;
		}

		// Perform migration or new creation
		InputStream in = null;
		OutputStream out = null;
		byte[] buffer = new byte[2048];
		int length = 0;
		
		try
		{
			if (source != null && destination != null) // Database exists on other storage, migrate to destination
			{
				if (!destination.exists())
					destination.createNewFile();
				
				in = new FileInputStream(source);
				out = new FileOutputStream(destination);
				
				// Transfer bytes from in to out
				while ((length = in.read(buffer)) >= 0)
				{
					out.write(buffer, 0, length);
				}
				
				source.delete();
				
			}
			else if (appOnExternalStorage && !externalExists) // no db on external storage yet, create new file there
			{
				// No copy is needed here; an empty file is created so the external path handed to
				// the connector exists.
				externalDest.createNewFile();
			}
		}
		catch(IOException e)
		{
			// Migration failed: remove the incomplete copy
			if (destination != null)
			{
				try
				{
					destination.delete();
				}
				catch (Exception ex)
				{
				}
			}
			
			// Keep using the source: if source is the external db, use external path
			SQLiteFileConnector.databasePath = source == externalDest ? externalDest : null;
			// Returning skips the final assignment, so the path chosen in this catch stands.
			return;
		}
		finally
		{
			// Close streams if open
			if(in != null)
			{
				try
				{
					in.close();
				}
				catch (Exception ex)
				{
				}
			}
			
			if (out != null)
			{
				try
				{
					out.close();
				}
				catch (Exception ex)
				{
				}
			}
		}
		
		// Pass path to file connector class: external path if app lies on external storage
		SQLiteFileConnector.databasePath = appOnExternalStorage ? externalDest : null;
	}

	/**
	 * @return Version of currently running Android SDK, -1 if unknown
	 */
	public static int getSdkVersion()
	{
		int version = -1;
		
		try
		{
			version = Build.VERSION.class.getField("SDK_INT").getInt(null);
		}
		catch (Exception ex)
		{
		}
		
		// Fallback if SDK_INT is not available
		if (version == -1)
		{
			try
			{
				version = Integer.parseInt((String)Build.VERSION.class.getField("SDK").get(null));
			}
			catch (Exception ex)
			{
			}
		}
		
		return version;
	}
}
