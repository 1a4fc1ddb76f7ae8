package de.talnolor.android;

import android.content.res.AssetManager;
import android.os.Environment;
import android.util.Log;

import de.talnolor.android.app.BaseMapActivity;
import de.talnolor.j2me.CalendarDate;
import de.talnolor.j2me.Talnolor;
import de.talnolor.j2me.JourneyRequest;
import de.talnolor.j2me.LocalizedTexts;
import de.talnolor.j2me.LocationItem;
import de.talnolor.j2me.StationStore;
import de.talnolor.jni.HConnectionRequest;
import de.talnolor.jni.HConnectionResult;
import de.talnolor.jni.HTalnolorKernel;
import de.talnolor.jni.HNGramSearch;
import de.talnolor.jni.HStation;
import de.talnolor.jni.HString;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Vector;
import java.util.regex.Pattern;

/**
 * All state is static, so the process holds one kernel, one plan directory and a cache of the last
 * request that was set up.
 */
public class TalnolorKernelManager {

	/**
	 * Set only after the kernel accepts the language option; stays false when no valid plan
	 * directory is found.
	 */
	public static boolean initialized = false;
	private static int lastType = -1;
	private static CalendarDate lastProfile = null;
	private static String lastOrigin = null;
	private static String lastDest = null;
	private static String lastVia = null;
	private static String lastDate = null;
    private static String lastTicket = null;
    private static boolean lastArrival = false;
	private static ArrayList lastVias = null;
	private static boolean searchDone = false;
	private static String planDir;
	
	/**
	 * Initializes the TALNOLOR core engine by loading the native library and
	 * configuring the kernel with the available plan.
	 * @return true, if was able to successfully initialize
	 */
	public static boolean initialize() {
		// Runs again on every call until initialization succeeds, because only success sets the
		// flag.
		if (!initialized) {
	        // load library
			try {
			System.loadLibrary("talnolor");
			} catch (UnsatisfiedLinkError e) {
				Log.e("TalnolorCore", "No kernel library: " + e.getMessage());
				return false;
			}
	    	
	    	// make sure we have plans
	    	copyPlansFromAssets();
	    	
	    	// Leaves planDir unchanged when neither directory is valid, so on a first run it stays
	    	// null and the kernel is not configured.
	    	selectPlanDir();
	    	if (planDir != null && new File(planDir).exists()) {
		        HTalnolorKernel.loadConfig(planDir);
		        HTalnolorKernel.setProfile(2);
		        HTalnolorKernel.setLogLevel(1);
		        if (HTalnolorKernel.setOption(TalnolorKernelManager.getLanguageIndex(), false))
		        	initialized = true;
		        else
		        	Log.e("TalnolorCore", "Error initializing Kernel: " + HTalnolorKernel.getVersion());
	    	}
		}
		return initialized;
	}

	private static void selectPlanDir() {
		// A plan on external storage takes precedence over the one copied from the assets.
		if (isValidPlanDir(getOfflinePlanDir()))
			planDir = getOfflinePlanDir();
		else if (isValidPlanDir(getIncludedPlanDir()))
			planDir = getIncludedPlanDir();
	}

	private static boolean isValidPlanDir(String dir) {
		File planDir = new File(dir);
		// A directory counts as a plan when it holds a "planatr" or a "pooldir" entry.
		if (planDir.isDirectory() &&
				(
				new File(planDir.getAbsolutePath() + File.separator + "planatr").exists() ||
				new File(planDir.getAbsolutePath() + File.separator + "pooldir").exists()
				))
			return true;
		return false;
	}

	/**
	 * Copy plan from assets to app's files dir, unless that dir already exists.
	 */
	private static boolean copyPlansFromAssets() {
	    boolean success = true;
	    String targetDir = getIncludedPlanDir();
		try {
	    	// The copy runs only while the target directory is missing; once it exists, its
	    	// contents are used as they are. A copy that fails with an error removes the directory.
	    	if (!new File(targetDir).exists()) {
	    		new File(targetDir).mkdirs();
	    		copyAssetDir("included-plan", targetDir);
		    	mergeSplitFiles(targetDir);
	    	}
		} catch (IOException ioe) {
			Log.e("TalnolorCore","copyPlansFromAssets: "+android.util.Log.getStackTraceString(ioe));
			deleteRecursive(new File(targetDir));
			success = false;
		}
	    return success;
	}
	
	/**
	 * Copies all files of an asset directory into the target directory.
	 * @param assetDir
	 * @param targetDir
	 * @return names of the copied files
	 * @throws IOException
	 */
	private static String[] copyAssetDir(String assetDir, String targetDir) throws IOException {
		AssetManager assetManager = BaseMapActivity.activity.getAssets();
		byte[] buf = new byte[65535];
	    int br;

	    String assetList[] = assetManager.list(assetDir);
	    for (int i = 0; i < assetList.length; i++) {
        	String sourceFile = assetDir + File.separator + assetList[i];
        	// targetDir must end with a separator, as getIncludedPlanDir's value does, since the
        	// name is appended directly.
        	String targetFile = targetDir + assetList[i];
        	new File(targetFile).createNewFile();
        	InputStream inputStream = assetManager.open(sourceFile);
        	OutputStream outputStream = new FileOutputStream(targetFile);
 	        while ((br = inputStream.read(buf)) > 0) 
	            outputStream.write(buf, 0, br);
 	       outputStream.flush();
 	       outputStream.close();
 	       inputStream.close();
		}
	    return assetList;
	}
	
	/**
	 * Merges plan files that are split into numbered parts (.001, .002, ...)
	 * back into single files and deletes the parts.
	 * @param planDir
	 * @throws IOException
	 */
	private static void mergeSplitFiles(String planDir) throws IOException {
		byte[] buf = new byte[65535];
	    int br;
		File pDir = new File(planDir);
		if (pDir.isDirectory()) {
			// Only ".001" files start a group, so each split file is merged once.
			String partNames[] = pDir.list(new PlanPartFilter());
			for (int p = 0; p < partNames.length; p++) {
				// collect names
				String partName = partNames[p];
				int len = partName.indexOf(".001");
				// For example, "plan.bin.001" gives the base name "plan.bin".
				String baseName = partName.substring(0, len);
				OutputStream outStream = new FileOutputStream(planDir + baseName);
				Pattern pat = Pattern.compile(baseName + "[.][0-9]+");
				String fileNames[] = pDir.list(new PatternFileFilter(pat));
				// The sort is by text, so the parts join in order only while their numbers have
				// equal width, such as .001 to .999.
				Arrays.sort(fileNames);
				// and write them out into that file
				for (int i = 0; i < fileNames.length; i++) {
					String fileName = fileNames[i];
					InputStream inputStream = new FileInputStream(planDir + fileName);
		 	        while ((br = inputStream.read(buf)) > 0) 
		 	        	outStream.write(buf, 0, br);
		 	       outStream.flush();
		 	       inputStream.close();
		 	       // Each part is deleted once it is copied, leaving only the merged file.
		 	       new File(planDir + fileName).delete();
				}
				outStream.close();
			}
		}
	}

	/**
	 * @return directory in the app's files dir holding the plan copied from the assets
	 */
	private static String getIncludedPlanDir() {
		// Ends with a separator so that callers can append file names directly.
		return BaseMapActivity.activity.getFilesDir() + File.separator
				+ "included-plan" + File.separator;
	}
	
	/**
	 * @return directory on the external storage where plan files are to be found
	 */
	private static String getOfflinePlanDir() {
		return Environment.getExternalStorageDirectory() + File.separator
				+ Talnolor.config.get("OFFLINE_PLAN_DIR") + File.separator;
	}

	/**
	 * Deletes the directory of the included plan with all its contents.
	 * 
	 * @return true if everything was deleted
	 */
	public static boolean hasIncludedPlan() {
		// Deletes the included plan directory; because the directory is then missing, the next
		// copyPlansFromAssets run copies the assets again.
		return deleteRecursive(new File(getIncludedPlanDir())); 
	}	
	
	// Deletes all files and subdirectories under dir.
	// Returns true if all deletions were successful.
	// If a deletion fails, the method stops attempting to delete and returns false.
	private static boolean deleteRecursive(File dir) 
	{
	  // A path that does not exist is not a directory, and deleting it returns false.
	  boolean success = false;
	  
    if (dir.isDirectory()) 
    {
        String[] children = dir.list();
        for (int i=0; i<children.length; i++)
        {
            success = deleteRecursive(new File(dir, children[i]));
            if (!success)           
            	return success;
        }
    }
    // The directory is now empty so delete it
    success = dir.delete();
    return success;
	}		
	
	/**
	 * Converts the language key from "CNF_LANG_KEY" to the kernel's language index.
	 * @return language index, 0 if the key is unknown
	 */
	public static int getLanguageIndex() {
		// Unknown keys map to 0, the same index as "d".
		HashMap conv = new HashMap();
		conv.put("d", 0);
		conv.put("e", 1);
		conv.put("f", 2);
		conv.put("i", 3);
		String langkey =  LocalizedTexts.translate("CNF_LANG_KEY");
		return conv.containsKey(langkey) ? (Integer) conv.get(langkey) : 0;
	}

	/**
	 * Checks whether origin, destination and via of the request each match
	 * exactly one station of the offline plan.
	 * @param jr
	 * @return
	 */
	public static boolean matchesStations(JourneyRequest jr) {
		boolean matches = false;
		// Only request mode 0 is checked; any other mode returns false.
		if (initialized && jr.getRequestMode() == 0) {
			// The loop body runs once and serves as a block that break can leave early.
			for (;;) {
				// check for station existence
				LocationItem origin = jr.getFrom();
				LocationItem dest = jr.getTo();
				// Type 0 items are resolved by name; after this step both ends must be type 1.
				if (origin.getType() == 0)
					origin = StationStore.findStation(origin.getName());
				if (dest.getType() == 0)
					dest = StationStore.findStation(dest.getName());
				if (origin == null || dest == null || origin.getType() != 1 ||
						dest.getType() != 1)
					break;

				// check that selection provided is the first station ...
				LocationItem item = new LocationItem(Integer.toString(origin.getLength()));
				boolean originMatches = false;
				item.setType(1);
				// To count as a match, the search must find exactly one station with the same
				// name; which 1, 2 and 7 select different n-gram types.
				Vector matched = findStations(item, 1);
				originMatches = matched.size() == 1 &&
					((LocationItem) matched.firstElement()).getName().equals(origin.getName());
				item = new LocationItem(Integer.toString(dest.getLength()));
				boolean destMatches = false;
				item.setType(1);
				matched = findStations(item, 2);
				destMatches = matched.size() == 1 &&
					((LocationItem) matched.firstElement()).getName().equals(dest.getName());

				boolean viaMatches = true;
				LocationItem via = jr.getViaStation();
				if (via != null) {
					if (via.getType() == 0)
						via = StationStore.findStation(via.getName());
					// A via unknown to StationStore is searched by its name; a via of any type
					// other than 0 or 1 makes the whole check false.
					if (via == null) {
						item = new LocationItem(jr.getViaStation().getName());
						item.setType(1);
						matched = findStations(item, 1, true);
						viaMatches = matched.size() == 1 &&
							((LocationItem) matched.firstElement()).getName().equals(jr.getViaStation().getName());
					} else if (via.getType() == 1) {
						item = new LocationItem(Integer.toString(via.getLength()));
						item.setType(1);
						matched = findStations(item, 7);
						viaMatches = matched.size() == 1 &&
							((LocationItem) matched.firstElement()).getName().equals(via.getName());
					} else {
						break;
					}
				}
				if (originMatches && destMatches && viaMatches)
					matches = true;
				break;
			}
		}
		return matches;
	}

	/**
	 * Prepares the request and checks whether the kernel already has connections for it.
	 * @param jr
	 * @return
	 */
	public static boolean isConnectionReady(JourneyRequest jr) {
		boolean ready = false;
		if (initialized && jr.getRequestMode() != 1) {
			// A newly set-up request clears searchDone; it reports not ready while mode 0 is idle
			// or mode 2 is not yet ready.
			if (prepareRequest(jr)) {
				searchDone = false;
				if ((jr.getRequestMode() == 0 && !HTalnolorKernel.isBusy()) ||
						(jr.getRequestMode() == 2 && !HTalnolorKernel.isReady()))
					return ready;
			}
			// A cached request skips straight to the count: ready means at least one connection.
			ready = HTalnolorKernel.getResult().getConnectionCount() > 0; 
		}
		return ready;
	}

	/**
	 * Execute request in any of the modes supported.
	 * On the first call after a new request, waits up to five seconds for
	 * at least three connections.
	 * @param jr
	 * @return the kernel's result, or null if the kernel can't search this request
	 */
	public static HConnectionResult getConnection(JourneyRequest jr) {
		HConnectionResult result = null;
		// prepareRequest runs on every call. A result is returned for a cached request, or for a
		// new one unless mode 0 is idle or mode 2 is not yet ready.
		if (!prepareRequest(jr) || (jr.getRequestMode() != 0 || HTalnolorKernel.isBusy())
				&& (jr.getRequestMode() != 2 || HTalnolorKernel.isReady())) {
			// start search
			if (!searchDone) {
				// Blocks for at most 5000 ms, stopping early at three connections or once
				// setOffline returns false.
				long future = System.currentTimeMillis() + 5000l;
				while (HTalnolorKernel.getResult().getConnectionCount() < 3
						&& future > System.currentTimeMillis()
						&& HTalnolorKernel.setOffline(jr.isDeparture())) {
					// keep the kernel searching
				}
				// Later calls skip the wait until isConnectionReady sets up a new request and
				// clears the flag.
				searchDone = true;
			}
			result = HTalnolorKernel.getResult();
		}
		return result;
	}

	/**
	 * Sets up the kernel's request from the journey request, unless it is cached already.
	 * @param jr
	 * @return true if a new request was set up
	 */
	public static boolean prepareRequest(JourneyRequest jr) {
		boolean prepared = false;
		boolean cleanUp = false;
		
		// A missing time is replaced by now, so that the cache check and the date and time setup
		// have a value.
		if (jr.getTime() == null) {
			jr.setTime(new CalendarDate());
			cleanUp = true; // the missing time is restored afterwards
		}
		if (!isRequestCached(jr)) {
			HConnectionRequest request = HTalnolorKernel.getRequest();
			request.reset();
			// location setup
			setLocation(1, jr.getTo());
			setLocation(2, jr.getViaStation());
			if (jr.getRequestMode() == 0)
				setLocation(0, jr.getFrom());
			else if (jr.getRequestMode() == 2)
				setVias(jr.getResultList());
			// stream/product filter set up
			setProductFilter(jr.getViaFilter());
			// date setup
			request.setDate(JniConverter.toHDate(jr.getTime()));
			// time setup
			request.setTime(JniConverter.toHTime(jr.getTime()));
            // cache current instance
            cacheRequest(jr);
            // arrivals or departures
            request.setFlag((jr.isDeparture() ? 0 : 1));
			
			if (cleanUp)
				jr.setTime((CalendarDate) null);

			prepared = true;
		}
		return prepared;
	}

	/**
	 * @param list via stations
	 */
	private static void setVias(ArrayList list) {	
		if (list != null) {
			// At most getVias(0) entries are used; the rest are ignored.
			int max = Math.min(list.size(), HConnectionRequest.getOptionValue(0));
			for (int i = 0; i < max; i++)
				setVia((LocationItem) list.get(i), i);
		}
	}
	
	/**
	 * @param viaFilter
	 */
	private static void setProductFilter(String viaFilter) {	
		int maxProducts = HConnectionRequest.getMaxConnections();
		HConnectionRequest hcr = HTalnolorKernel.getRequest();
		if (viaFilter != null && !viaFilter.equals("")) {
			// Indexes 0..max inclusive are set. For example, filter "101" with 10 products sets
			// index 0 to true, 1 to false and 2 to true.
			int max = Math.min(maxProducts, viaFilter.length()-1);
			for (int i = 0; i <= max; i++)
				hcr.setPreference(0, i,
						viaFilter.charAt(i) == '1');
		} else {
			// Without a filter, all maxProducts + 1 entries, 0..maxProducts, are enabled.
			for (int i = 0; i <= maxProducts; i++)
				hcr.setPreference(0, i, true);
		}
	}

	/**
	 * @param which
	 * @param target
	 */
	private static void setLocation(int which, LocationItem target) {
		HConnectionRequest hcr = HTalnolorKernel.getRequest();
		// A null or non-type-1 location clears that slot with range 0.
		if (target != null && target.getType() == 1)
			hcr.setLocation(which, JniConverter.toHLocation(target));
		else
			hcr.setRange(which, 0);
	}

	/**
	 * @param target
	 * @param index
	 */
	private static void setVia(LocationItem target, int index) {
		HConnectionRequest hcr = HTalnolorKernel.getRequest();
		if (target != null && target.getType() == 1) {
			HStation hstation = (HStation) JniConverter.toHLocation(target);
			hcr.setStation(0, hstation, target.getDistance() + HConnectionRequest.getStationIndex(hstation), index);
		} else {
			// Clears slot 0 whatever the index.
			hcr.setRange(0, 0);
		}
	}

	/**
	 * @param jr
	 * @return
	 */
	public static boolean isRequestCached(JourneyRequest jr) {
		// A match needs a non-null time and destination. Because a null lastDest never matches,
		// the first request after reset always gets set up.
		return lastType == jr.getRequestMode()
				&& lastArrival == jr.isDeparture()
				&& ((lastProfile != null && jr.getTime() != null &&
						lastProfile.getMillis() == jr.getTime().getMillis())
				&& ((lastOrigin == null && jr.getFrom() == null) ||
						(lastOrigin != null && jr.getFrom() != null &&
							lastOrigin.equals(jr.getFrom().getEncodedValue())))
				&& (lastDest != null && jr.getTo() != null &&
							lastDest.equals(jr.getTo().getEncodedValue()))
				&& ((lastVia == null && jr.getViaStation() == null) ||
						(lastVia != null && jr.getViaStation() != null &&
								lastVia.equals(jr.getViaStation().getEncodedValue())))
				&& ((lastDate == null && jr.getViaFilter() == null) ||
						(lastDate != null && jr.getViaFilter() != null &&
								lastDate.equals(jr.getViaFilter())))
				&& ((lastTicket == null && jr.getTitle() == null) ||
						(lastTicket != null && jr.getTitle() != null &&
								lastTicket.equals(jr.getTitle()))))
				&& ((lastVias == null && jr.getResultList() == null) ||
						(lastVias != null && jr.getResultList() != null &&
							lastVias.equals(jr.getResultList())));
	}
	
	/**
	 * Keep track of this request for optimization.
	 * @param jr
	 */
	private static void cacheRequest(JourneyRequest jr) {
		// cache data for this request
        lastProfile = new CalendarDate(jr.getTime());
        // The time is copied into a new DateTime; the result list is stored by reference.
        lastOrigin = jr.getFrom() != null ? jr.getFrom()
                .getEncodedValue() : null;
        lastDest = jr.getTo() != null ? jr.getTo().getEncodedValue() : null;
        lastVia = jr.getViaStation() != null ? jr.getViaStation()
                .getEncodedValue() : null;
        lastDate = jr.getViaFilter();
        lastArrival = jr.isDeparture();
        lastTicket = jr.getTitle();
		lastType = jr.getRequestMode();
		lastVias = jr.getResultList();
	}

	/**
	 * Continues the current search with the kernel's search flag cleared.
	 * May block for up to five seconds.
	 * 
	 * @return
	 */
	public static HConnectionResult getArrivals() {
		return fetchResult(1);
	}

	/**
	 * Continues the current search with the kernel's search flag set.
	 * May block for up to five seconds.
	 * 
	 * @return
	 */
	public static HConnectionResult getDepartures() {
		return fetchResult(0);
	}

	/**
	 * Searches until three more connections are found, the kernel stops or
	 * five seconds have passed.
	 * @param searchWhat
	 * @return
	 */
	private static HConnectionResult fetchResult(int searchWhat) {
		// If the first step returns false, the current result is returned without waiting.
		if (HTalnolorKernel.setOffline(searchWhat == 0)) {
			// The count before searching; the loop waits for three connections beyond it.
			int cc = HTalnolorKernel.getResult().getConnectionCount();
			long future = System.currentTimeMillis() + 5000l;
			while (HTalnolorKernel.getResult().getConnectionCount() - cc < 3
					&& future > System.currentTimeMillis()
					&& HTalnolorKernel.setOffline(searchWhat == 0)) {
				// keep the kernel searching
			}
		}
		return HTalnolorKernel.getResult();
	}

	/**
	 * @param li
	 * @param which
	 * @return
	 */
	public static Vector findStations(LocationItem li, int which) {
		return findStations(li, which, true);
	}

	/**
	 * @param li
	 * @param which
	 * @param exactMatches
	 * @return
	 */
	public static Vector findStations(LocationItem li, int which, boolean exactMatches) {
		return searchStations(li, which, exactMatches, -1);
	}

	/**
	 * Search NGrams file by pattern searching for matches
	 * @param li
	 * @param which
	 * @param exactMatches
	 * @param num maximum number of results, -1 for the default of 30
	 * @return
	 */
	public static synchronized Vector searchStations(LocationItem li, int which,
			boolean exactMatches, int num) {
		// The n-gram search keeps its matches in static native calls, so searches must not
		// interleave.
		Vector stations = new Vector();
		int type;
		// which 2 gives type 1 and which 7 gives type 2; every other value, including 1, gives
		// type 0.
		switch (which) {
		case 2:
			type = 1;
			break;
		case 7:
			type = 2;
			break;
		default:
			type = 0;
		}
		HString searchMask = JniConverter.toHString(li.getLength() != 0 ?
				String.valueOf(li.getLength()) : li.getName());
		// fall back to the non-exact search if no exact match was found
		if (!exactMatches || !HNGramSearch.matchesNGram(searchMask, type))
			HNGramSearch.containsNGram(searchMask, type);
		// The mask is released before the results are read; it is not used again.
		searchMask.release();
		// get results if any
		if (num == -1)
			num = 30;
		// Capped at num; a num of 0 returns an empty Vector.
		int cnt = (int) Math.min(HNGramSearch.getMatchCount(), num);
		for (int i = 0; i < cnt; i++) {
			HStation station = HNGramSearch.getStation(i);
			stations.add(JniConverter.stationToLocation(station));
			// Each native station is released once it has been converted.
			station.release();
		}
		return stations;
	}

	/**
	 * Clean up native stuff, reset request
	 */
	public static void reset() {
		if (initialized) {
			HTalnolorKernel.getRequest().reset();
			lastOrigin = null;
			lastDest = null;
			lastVia = null;
			lastProfile = null;
			lastDate = null;
			lastArrival = true;
			lastTicket = null;
			// lastType -1 and lastDest null ensure the next request is not treated as cached.
			lastType = -1;
			lastVias = null;
		}	
	}
}
