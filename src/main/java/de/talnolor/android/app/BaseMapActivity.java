/*
 * Hosts the MIDP-style Talnolor screens inside a Google Maps activity: lifecycle callbacks, menu,
 * key and trackball events go to the Navigator's current Screen, and subclasses supply the session
 * start, pause and finish steps. Incoming geo: and maps.google.com intents are parsed into a
 * ConnectionRequestScreen with start and target LocationItems, and coordinate points are saved in
 * the StationStore. The static activity field, set in onStart, lets static helpers such as
 * createScreenFromIntent, runOnUiThreadAndWait, isDebuggable and openDirections reach the live
 * instance, so they depend on an instance having started. A locale change is tracked by a flag
 * that onConfigurationChanged sets, onStart reads and onResume clears.
 */
package de.talnolor.android.app;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.Window;

import com.google.android.maps.MapActivity;

import de.talnolor.android.ActivityResultListener;
import de.talnolor.android.map.Navigator;
import de.talnolor.android.map.Screen;
import de.talnolor.android.map.ViewScreen;
import de.talnolor.j2me.ConnectionRequestScreen;
import de.talnolor.j2me.Talnolor;
import de.talnolor.j2me.LocalizedTexts;
import de.talnolor.j2me.LocationItem;
import de.talnolor.j2me.LocationTracker;
import de.talnolor.j2me.CalendarDate;
import de.talnolor.j2me.RouteService;
import de.talnolor.j2me.StartScreen;
import de.talnolor.j2me.StationStore;

import java.util.Locale;
import java.util.Vector;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Base activity for the MIDP-style Talnolor framework. The most recently started instance is kept in
 * the static activity field for code that has no context of its own.
 */
public abstract class BaseMapActivity extends MapActivity {

  public BaseMapActivity() {
    super();
  }

  /**
   * Assigned only in onStart; the static helpers read it and need an instance to have started
   * first.
   */
  public static Activity activity = null;
  /**
   * When true, onResume tries to turn the current intent into a screen; onDestroy resets it.
   */
  public static boolean intentPending = false;

  /**
   * Locale seen at creation or at the last locale change, compared in onConfigurationChanged.
   */
  private Locale locale;
  /**
   * Raised by a locale change, read by onStart to show a StartScreen instead of starting the
   * session, and cleared by the next onResume.
   */
  private volatile boolean localeChanged = false;
  /**
   * True from onStart or onResume until onPause or onStop.
   */
  public static volatile boolean resumed = false;

  
  /**
   * Called from onStart unless the locale changed; any exception it throws is swallowed there.
   */
  protected abstract void startSession();

  /**
   * Called from onPause after the current ViewScreen has been hidden.
   */
  protected abstract void pauseSession();

  /**
   * Called from onDestroy with true after the navigator's current screen is cleared; an
   * ActivityException is ignored.
   */
  protected abstract void finishSession(boolean finish) throws ActivityException;
  
  
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // Window features must be requested before any content view is set, so they come right after
    // super.onCreate.
    requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
    requestWindowFeature(Window.FEATURE_NO_TITLE);
    setProgressBarIndeterminate(true);
    System.setProperty("microedition.platform", Build.MODEL);
    System.setProperty("microedition.pim.version", "1.0");
    System.setProperty("microedition.configuration", "1.1");
    // Turns off persistent connections for the platform's HTTP stack.
    System.setProperty("http.keepAlive", "false");
    // Kept so onConfigurationChanged can tell a locale change from other configuration changes.
    locale = getResources().getConfiguration().locale;
  }

 

  /**
   * Returns a screen for a geo: URI or a maps.google.com URI, or null. An intent with an action
   * but neither kind of data is cleared so it is not examined again, while a handled intent stays
   * set.
   */
  protected static Screen createScreenFromIntent() {
    Screen r = null;
    Intent i = activity.getIntent();
    if (i != null && i.getAction() != null) {
      String action = i.getAction();

      Uri intentData = i.getData();
      if (intentData != null) {
        if (intentData.getScheme().equals("geo")) {
          // GEO
          return screenFromGeoIntent(i);
        }
        if (intentData.getHost().equals("maps.google.com")) {
          // maps.google.com
          return screenFromMapsIntent(i);
        }
      }
      activity.setIntent(null);
    }
    return r;
  }

  /**
   * Turns a maps query value into a LocationItem. Text matching lat,lon with an optional (name)
   * becomes a pinned coordinate point saved in the StationStore, unless the name finds a stored
   * station of another type, which is returned instead. Other non-blank text becomes a named item
   * with '+' read as a space; null or blank text gives null.
   */
  private static LocationItem parseLocation(String address, String name) {
    String reCoordinates = "((-)?(\\d){1,10}(\\.)?(\\d){0,10})(\\s*,\\s*)((-)?(\\d){1,10}(\\.)?(\\d){0,10})";
                           
    // Group 1 is the latitude, group 7 the longitude and group 13 the name inside the parentheses;
    // the other groups are sub-parts.
    String reCoordinatesOptionalName = reCoordinates + "(\\s*" + Pattern.quote("(") + "(.*)" + Pattern.quote(")") + ")?";
    
    Pattern regex_coord_check = Pattern.compile(reCoordinatesOptionalName);
    if (address != null) {
      Matcher m1 = regex_coord_check.matcher(address);
      // find() accepts the coordinates anywhere in the text.
      if (m1.find() && m1.group(1) != null && m1.group(7) != null) {
        try {
          float fLat = Float.valueOf(m1.group(1));
          float fLon = Float.valueOf(m1.group(7));

          // Degrees become millionths: 52.5 gives 52500000, and the cast truncates any further
          // digits.
          int lat = (int) (fLat * 1000000.0);
          int lon = (int) (fLon * 1000000.0);
          CalendarDate date = new CalendarDate();
          String locationName = null;
          String locName = null;
          LocationItem pl;

          // A name also starts the label, which then reads like '<name> <given name> <date>
          // <time>'.
          if (m1.group(13) != null && (m1.group(13).trim()).length() > 0) {
            locName = m1.group(13).replace('+', ' ');
            pl = StationStore.findStation(locName);
            // a known station that is not a coordinate point is used as it is
            if (pl != null && pl.getType() != 3) {
              return pl;
            }
            locationName = locName + " " + name + " " + LocalizedTexts.formatDate(date) + " " + LocalizedTexts.formatHourMinute(date);    
          }
          if (locationName == null) {
            locationName = name + " " + LocalizedTexts.formatDate(date) + " " + LocalizedTexts.formatHourMinute(date);
          }
          // X carries the longitude and Y the latitude, e.g. X=13400000@Y=52500000 for
          // '52.5,13.4'.
          String id = String.format("A=16@O=%s@X=%d@Y=%d", locationName, lon, lat);
          pl = new LocationItem(locationName, id);
          try {
            pl.setX(lon);
            pl.setY(lat);
            pl.setType(3);
            pl.setPinned(true);
            StationStore.saveStation(pl);
          } catch (NumberFormatException nfe) {
            return pl;
          }
          return pl;
        } catch (NumberFormatException nfe) {
          // Unparsable numbers give null, so the caller falls back to its default.
          return null;
        }
      } else if (address.trim().length() > 0) {
        address = address.replace('+', ' ');
        return new LocationItem(address);
      }
    }
    return null;
  }

  /**
   * Builds a connection request from saddr and daddr. A missing or unparsable start becomes an
   * empty item of type 98, a missing target falls back to the q parameter, and with no target at
   * all the result is null.
   */
  private static Screen screenFromMapsIntent(Intent i) {
    Screen screen = null;

    Uri uri = i.getData();
    String saddr = uri.getQueryParameter("saddr");
    String daddr = uri.getQueryParameter("daddr");

    LocationItem src = parseLocation(saddr, LocalizedTexts.translate("NAVIGATION_START"));
    if (src == null) {
      src = new LocationItem();
      src.setType(98);
    }
    LocationItem trg = parseLocation(daddr, LocalizedTexts.translate("NAVIGATION_TARGET"));

    if (trg == null) {
      String q = uri.getQueryParameter("q");
      if (q != null) {
        q = q.replace('+', ' ');
        trg = new LocationItem(q);

      }
    }

    if (trg != null) {
      // Reuses the shared request screen if one exists, so its fields are overwritten rather than
      // a new screen made.
      ConnectionRequestScreen s = Talnolor.requestScreen;
      if(s == null){
    	  s = new ConnectionRequestScreen();
      }
      // Slots are filled in this order: start as 1, null as 7, target as 2, then the time set to
      // now.
      s.onItemSelected(src, 1);
      s.onItemSelected(null, 7);
      s.onItemSelected(trg, 2);
      s.setTime(new CalendarDate());
      screen = s;
    }
    return screen;
  }

  /**
   * Reads the scheme-specific part, e.g. '52.5,13.4?q=Main+Street'. With ?q= the coordinates are
   * dropped and the query text, '+' read as a space, becomes the target; otherwise, including ?z=
   * or no query, a pinned coordinate point labelled with the target text and current time is saved
   * and used.
   */
  private static Screen screenFromGeoIntent(Intent i) {
    Screen screen = null;

    Uri uri = i.getData();
    System.out.println(uri.toString());
    String x = uri.getSchemeSpecificPart();

    LocationItem loc = null;

    // Groups 1 and 7 hold latitude and longitude, group 13 the query letter and group 14 its
    // value.
    String reCoordinatesOptionalQuery = "((-)?(\\d){1,10}(\\.)?(\\d){0,10})(\\s*,\\s*)((-)?(\\d){1,10}(\\.)?(\\d){0,10})(\\?([qz])=(.*))?";

    Pattern regex_coord_check = Pattern.compile(reCoordinatesOptionalQuery);

    Matcher m1 = regex_coord_check.matcher(x);
    if (m1.find()) {
      if (m1.group(1) != null && m1.group(7) != null) {
        try {
          float fLat = Float.valueOf(m1.group(1));
          float fLon = Float.valueOf(m1.group(7));

          int lat = (int) (fLat * 1000000.0);
          int lon = (int) (fLon * 1000000.0);
          String r;
          if (m1.group(13) != null && m1.group(13).equals("q")) {
            r = m1.group(14);
            if (r != null) {
              r = r.replace('+', ' ');
              loc = new LocationItem(r);
            }
          } else {
            CalendarDate date = new CalendarDate();
            r = LocalizedTexts.translate("NAVIGATION_TARGET") + " " + LocalizedTexts.formatDate(date) + " " + LocalizedTexts.formatHourMinute(date);
            String id = String.format("A=16@O=%s@X=%d@Y=%d", r, lon, lat);
            loc = new LocationItem(r, id);
            loc.setX(lon);
            loc.setY(lat);
            loc.setType(3);
            loc.setPinned(true);
            StationStore.saveStation(loc);
          }
        } catch (NumberFormatException nfe) {
          // noop: skip
        }
      }
    }

    if (loc != null) {
      ConnectionRequestScreen s = Talnolor.requestScreen;
      if(s == null){
    	  s = new ConnectionRequestScreen();
      }
      // The start is an empty item of type 98, as in screenFromMapsIntent when no start is given.
      LocationItem src = new LocationItem();
      src.setType(98);
      s.onItemSelected(src, 1);
      s.onItemSelected(null, 7);
      s.onItemSelected(loc, 2);
      s.setTime(new CalendarDate());
      screen = s;
    }
    return screen;
  }

  /**
   * Replacing the stored intent lets createScreenFromIntent see the newest one.
   */
  public void onNewIntent(Intent intent) {
    super.onNewIntent(intent);
    setIntent(intent);
  }

  /**
   * Registers this instance as the static activity before anything else uses it, then shows a
   * fresh StartScreen after a locale change instead of starting the session.
   */
  protected void onStart() {
    super.onStart();
    resumed = true;
    activity = this;
    if (localeChanged) {
      Talnolor.showScreen((Screen) new StartScreen());
    } else {
	try {
            startSession();
	} catch (Exception e) {
	}
    }
  }

  protected void onResume() {
    super.onResume();
    resumed = true;
    // A pending intent that yields a screen ends the resume here. The locale flag, the screen's
    // show and the pending task are then not reached.
    if (intentPending) {
      Screen s = createScreenFromIntent();
      if (s != null) {
        Talnolor.showScreen(s);
        return;
      }
    }
   
    // Consumes the flag raised in onConfigurationChanged and leaves the StartScreen shown in
    // onStart as it is.
    if (localeChanged) {
      localeChanged = false;
      return;
    }

    Screen c = Navigator.getInstance(this).getCurrent();
    if (c != null && c instanceof ViewScreen) {
      ((ViewScreen) c).show();
    }

    // Pending navigator work runs only after the current screen is shown again.
    Navigator.getInstance(this).runPendingTask();
  }

  protected void onPause() {
    super.onPause();
    resumed = false;
    Screen c = Navigator.getInstance(this).getCurrent();
    if (c != null && c instanceof ViewScreen) {
      ((ViewScreen) c).hide();
    }

    pauseSession();
  }
  
  @Override
  protected void onStop() {
    super.onStop();
    resumed = false;
  }

  /**
   * Clears the intent flag and the current screen before the subclass finishes its session, and
   * calls the platform onDestroy last.
   */
  protected void onDestroy() {
    intentPending = false;
    try {
      Navigator.getInstance(this).setCurrent(null);
      finishSession(true);
	
    } catch (ActivityException ae) {
    }
    super.onDestroy();
  }

  // Menu handling code
  public boolean onOptionsItemSelected(MenuItem item) {
    return Navigator.getInstance(this).getCurrent() != null ? Navigator.getInstance(this).getCurrent().onMenuItemSelected(item) : false;
  }

  /**
   * Returns true even with no current screen, so the menu is still shown.
   */
  public boolean onPrepareOptionsMenu(Menu mn) {
    if (Navigator.getInstance(this).getCurrent() != null) {
      Navigator.getInstance(this).getCurrent().populateMenu(mn);
    }
    return true;
  }
  
  public void onConfigurationChanged(Configuration screenConfig) {
    super.onConfigurationChanged(screenConfig);

    // A locale change reloads texts and leaves the rest to onStart and onResume; any other change
    // goes to the current screen.
    if (!screenConfig.locale.equals(locale)) {
      locale = screenConfig.locale;
      localeChanged = true;
      LocalizedTexts.loadLocale();
    } else {
      if (Navigator.getInstance(this).getCurrent() != null) {
        Navigator.getInstance(this).getCurrent().setConfiguration(screenConfig);
      }
    }
  }

  // Keypress processing

  public boolean onKeyDown(int keyCode, KeyEvent event) {
    Screen c = Navigator.getInstance(this).getCurrent();
    if (c != null) {
      // Back is offered to the screen's default command first; if that handles it, the event is
      // consumed and neither the key phase nor the platform handler sees it.
      if (keyCode == KeyEvent.KEYCODE_BACK) {
        if (c.fireDefaultCommand()) {
          return true;
        }
      }
      // Phase 0 is key down, 1 a repeated key and 2 key up; the platform handler still runs
      // afterwards.
      c.dispatchPhase(keyCode, 0);
    }
    return super.onKeyDown(keyCode, event);
  }

  public boolean onKeyMultiple(int keyCode, int repeatCount,
    KeyEvent event) {
    Screen c = Navigator.getInstance(this).getCurrent();
    if (c != null) {
      c.dispatchPhase(keyCode, 1);
    }
    return super.onKeyMultiple(keyCode, repeatCount, event);
  }

  public boolean onKeyUp(int keyCode, KeyEvent event) {
    Screen c = Navigator.getInstance(this).getCurrent();
    if (c != null) {
      c.dispatchPhase(keyCode, 2);
    }
    return super.onKeyUp(keyCode, event);
  }

  public boolean onTrackballEvent(MotionEvent event) {
    Screen c = Navigator.getInstance(this).getCurrent();
    if (c != null) {
      c.dispatchMotion(event);
    }
    return super.onTrackballEvent(event);
  }

  
  

  // glue required by MIDP-compat Talnolor framework

  public final void shutdown() {
    // Resets location tracking and closes the route service before the activity finishes.
    LocationTracker.reset();
    RouteService.close();
    finish();
  }

  public final void clearState() {
  }

  /**
   * Maps 'MIDlet-Version' to the package version name and 'MIDlet-Name' to the application label;
   * any other key or a failed lookup gives the empty string.
   */
  public final String getManifestValue(String key) {
    String r = "";
    try {
      if ("MIDlet-Version".equals(key)) {
        r = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
      } else if ("MIDlet-Name".equals(key)) {
        PackageManager pm = getPackageManager();
        ApplicationInfo ai = pm.getApplicationInfo(
          getPackageName(), 0);
        r = pm.getApplicationLabel(ai).toString();
      }
    } catch (PackageManager.NameNotFoundException nfe) {
    }
    return r;
  }
  
  public final boolean openUrl(String url) throws de.talnolor.android.error.AppException {
	  // Only URLs starting with 'http' are opened, through a view intent.
	  if(url.startsWith("http")){
		  Intent i = new Intent(Intent.ACTION_VIEW,Uri.parse(url));
		  startActivity(i);
		  
	  }
	  return false;
  }
	  
  protected boolean isRouteDisplayed(){
	return false;
  }
  
  
  public static void prepare(){
  }
  
  /**
   * Runs the task at once on the main thread; otherwise posts it to the UI thread and waits up to
   * 4000 ms, returning whether or not it has finished. Posting while holding the waiter's lock
   * keeps its notify from running before wait releases the lock, so the signal is not lost.
   */
  public static void runOnUiThreadAndWait(Runnable task) {
    if (isMainThread()) {
      task.run();
    } else {
      RunnableWaiter w = new RunnableWaiter(task);
      synchronized (w) {
        activity.runOnUiThread(w);
        try {
          w.wait(4000);
        } catch (InterruptedException e) {
          // noop
        }
      }
    }
  }

  private static boolean isMainThread() {
    return Looper.getMainLooper().getThread() == Thread.currentThread();
  }
  
  /**
   * Reads FLAG_DEBUGGABLE for this package through the static activity; false if the package
   * cannot be found.
   */
  public static boolean isDebuggable(){
    boolean debuggable = false;
	
    PackageManager pm = activity.getPackageManager();
    try{
         ApplicationInfo appinfo = pm.getApplicationInfo(
             activity.getPackageName(), 0);
         debuggable = ( 0 != ( appinfo.flags & ApplicationInfo.FLAG_DEBUGGABLE ) );
    }catch(PackageManager.NameNotFoundException e){
         /*debuggable variable will remain false*/
    }
    return debuggable;
  }
  
  /**
   * Formats an item for a maps query: null gives '', type 2 gives its name, otherwise 'lat,lon' in
   * degrees when both are nonzero, e.g. Y=52500000 and X=13400000 give '52.5,13.4', followed by
   * '(name)' with the name's own parentheses turned to spaces so they cannot clash with the
   * enclosing ones.
   */
  private static String locationToString(LocationItem l) {
    if (l == null) {
      return "";
    }
    if (l.getType() == 2) {
      return l.getName();
    }
    StringBuilder s = new StringBuilder();
    if (l.getX() != 0 && l.getY() != 0) {
      s.append(l.getY() / 1000000.0);
      s.append(",");
      s.append(l.getX() / 1000000.0);
    }
    if (l.getName() != null && l.getName().trim().length() > 0) {
      s.append("(").append(l.getName().replace("(", " ").replace(")", " ")).append(")");
    }
    return s.toString();
  }

  /**
   * Pins and saves both ends before handing a directions URL to the maps app; walking adds
   * dirflg=w.
   */
  public static void openDirections(LocationItem start, LocationItem target, Boolean flgWalk) {
    if (start != null) {
      start.setPinned(true);
      StationStore.saveStation(start);
    }
    if (target != null) {
      target.setPinned(true);
      StationStore.saveStation(target);
    }
    Uri uri = Uri.parse(String.format("http://maps.google.com/maps?f=d&saddr=%s&daddr=%s%s", locationToString(start), locationToString(target),
        (flgWalk ? "&dirflg=w" : "")));
    Intent i = new Intent(Intent.ACTION_VIEW, uri);
    BaseMapActivity.activity.startActivity(i);
  }
  
  /**
   * Created on the first addListener; onActivityResult forwards each result to every listener in
   * the order they were added.
   */
  private Vector listeners;
  
  protected void onActivityResult (int requestCode, int resultCode, Intent data) {
	  super.onActivityResult(requestCode, resultCode, data);
	  for(int i=0;listeners != null && i<listeners.size();i++){
		  ActivityResultListener l = (ActivityResultListener) listeners.elementAt(i);
		  l.onActivityResult(requestCode, resultCode, data);
	  }
  }
  
  public void addListener(ActivityResultListener l){
	  if(listeners == null){
		  listeners = new Vector();
	  }
	  listeners.add(l);
  }
  
  public void removeListener(ActivityResultListener l){
	  if(listeners != null){
		  listeners.remove(l);
	  }
  }
  
  
}
