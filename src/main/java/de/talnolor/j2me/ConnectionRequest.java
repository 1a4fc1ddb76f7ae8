/*
 * Runs a connection or departure-board lookup for one or more JourneyRequest objects. A
 * constructor first shows a prompt: an inline progress item, an overview's info box or a
 * WaitDialog. It passes this instance on as the Runnable, and run() then resolves stations,
 * downloads sync data per request, and shows the sync form, a connection overview or a departure
 * board. A station chosen on a list screen comes back through onItemSelected, which starts a fresh
 * instance on the same request vector. A server error 5 likewise starts one retry with retried
 * set. The static requestConnections and requestNextPage build TALNOLOR URLs from config keys and
 * accept or reject the downloaded DataFile.
 */
package de.talnolor.j2me;

import de.talnolor.android.TalnolorKernelManager;
import de.talnolor.android.map.Navigator;
import de.talnolor.android.map.Screen;
import de.talnolor.android.map.ScreenContainer;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
 * ItemListener lets location list screens hand the chosen station back through onItemSelected.
 * Runnable lets the prompt opened in startWithPrompt carry this object, since no constructor calls
 * run() itself.
 */
public final class ConnectionRequest implements ItemListener, Runnable {
    /**
     * Parent screen for every dialog this class opens, and the screen notifyLocation informs about
     * resolved stations.
     */
    private Screen listener;
    /**
     * Shared step counter and cancel flag for every network step; run() checks isCancelled() after
     * each download and quietly stops when it is set.
     */
    private ExtendedEditor progress;
    private String product;
    /**
     * Passed on unchanged to the instances created for a retry or a station choice, so edits made
     * to its JourneyRequest objects carry over to them.
     */
    private Vector requests;
    /**
     * Caller's mode: 20 enables the TALNOLOR connection and departure-board branches at the end of
     * run(), and any nonzero value is sent as the URL_P2W_KEY_OTH parameter when that key is
     * configured.
     */
    private int requestMode;
    /**
     * Sent as the URL_P2W_KEY_SPMO parameter in both URL variants built by buildRequest; the
     * single-request constructor sets it to 1.
     */
    private int searchMode;
    /**
     * True only for an instance created after server error 5, so the station reset and retry
     * happen at most once per chain.
     */
    private boolean retried = false;

    /**
     * Wraps the single request in a new one-element vector before prompting; startWithPrompt
     * replaces the progress value set here.
     */
    public ConnectionRequest(ChoiceItem choiceItem, JourneyRequest request, Screen listener, int requestMode) {
        this.listener = listener;
        this.product = request.getViaFilter();
        this.requestMode = requestMode;
        this.searchMode = 1;
        this.progress = choiceItem;
        requests = new Vector();
        requests.addElement(request);

        startWithPrompt(choiceItem);
    }

    /**
     * Every other constructor ends here, which carries the retried flag into the new instance
     * before the prompt opens.
     */
    private ConnectionRequest(ChoiceItem progressBar, Vector requests, Screen listener, int requestMode, int searchMode, boolean retried) {
        this.listener = listener;
        this.requests = requests;
        this.requestMode = requestMode;
        this.searchMode = searchMode;
        this.retried = retried;

        startWithPrompt(progressBar);
    }

    public ConnectionRequest(JourneyRequest request, Screen listener, int requestMode) {
        this(null, request, listener, requestMode);
    }

    public ConnectionRequest(ChoiceItem progressBar, Vector requests, Screen listener, int requestMode, int searchMode) {
        this(progressBar, requests, listener, requestMode, searchMode, false);
    }

    private ConnectionRequest(Vector requests, Screen listener, int requestMode, int searchMode, boolean retried) {
        this(null, requests, listener, requestMode, searchMode, retried);
    }

    public ConnectionRequest(Vector requests, Screen listener, int requestMode, int searchMode) {
        this(null, requests, listener, requestMode, searchMode, false);
    }

    /**
     * An overview screen is opened only for a single request whose server type is not 1 and when
     * no progress bar was given. For request modes other than 0 and 1, progressBar stays null and
     * a full WaitDialog is used.
     */
    private void startWithPrompt(ChoiceItem progressBar) {
        if (requests.size() == 1 && ((JourneyRequest) requests.elementAt(0)).getServerType() != 1 && progressBar == null) {
            JourneyRequest r = (JourneyRequest) requests.firstElement();
            // request mode 1: departure board, 0: connection search
            if (r.getRequestMode() == 1) {
                RouteCollection routes = new RouteCollection(r, null, null, null);
                DepartureOverview overview = new DepartureOverview(routes, listener);

                // The overview is loaded for the current time before its info box takes over as
                // the progress item, so the prompt appears inside that screen.
                overview.reloadForTime(new CalendarDate());
                progressBar = overview.getInfoBox();
            } else if (r.getRequestMode() == 0) {
                RouteCollection routes = new RouteCollection(r, null, null, null);
                ConnectionOverview overview = new ConnectionOverview(routes, listener);

                overview.showConnection(new CalendarDate());
                progressBar = overview.getInfoBox();
            }
        }

        // At this point progressBar is null only for batches, for requests of server type 1, or
        // for request modes other than 0 and 1 without a given item.
        if (progressBar != null) {
            progress = progressBar;

            progressBar.showQuestion(LocalizedTexts.translate("CP2W_ASK_INET"), this, listener, true);
        } else {
            progress = new WaitDialog(LocalizedTexts.translate("CP2W_ASK_INET"), this, listener);

            Talnolor.showScreen((WaitDialog) progress);
        }
    }

    @Override
    public void run() {
        // Flow: resolve stations (single request only), download P2W sync data per request,
        // optionally run a batch sync, then for requestMode 20 fetch TALNOLOR connection data or a
        // departure board. Otherwise it shows the sync form.
        SyncForm results = new SyncForm(listener);
        // Holds the url from the last successful sync reply; it is passed to showResults for that
        // request.
        String url = null;
        // Ends up as the latest validity time over all downloaded requests, or stays null if
        // nothing was downloaded, which later decides between a plain sync form and the info
        // container.
        CalendarDate connectionTime = null;
        int minValidity = Integer.MAX_VALUE;
        // Non-null here only for a single request; the loop below reuses the variable for each
        // request it enumerates.
        JourneyRequest oneRequest = null;
        if (requests.size() == 1) {
            oneRequest = (JourneyRequest) requests.firstElement();
            // Three steps cover the resolution of from, to and via.
            progress.beginSteps(3);

            // resolveStations returns true on failure, including when a list screen was opened for
            // a choice; that path continues later through onItemSelected on a new instance, so
            // this one simply ends.
            if (resolveStations(oneRequest)) {
                return;
            }

            // The favorite is stored only after resolution, so it keeps the resolved stations.
            FavoritesScreen.addFavorite(oneRequest);
        } else {
            progress.beginSteps(requests.size());
        }

        if (progress.isCancelled()) {
            return;
        }

        boolean batchSync = false;

        // oneRequest is non-null only when there is exactly one request. A single request must have
        // a server type other than 0 and must either use realtime or not be a departure board;
        // a batch always runs this block.
        if (Talnolor.hasP2wServer() && !(oneRequest != null && oneRequest.getServerType() == 0)
                && (oneRequest == null || oneRequest.isDeparture() || oneRequest.getRequestMode() != 1)) {
            for (Enumeration enumeration = requests.elements(); enumeration.hasMoreElements();) {
                // Each request restarts a four-step progress: URL built, downloaded, parsed,
                // evaluated.
                progress.beginSteps(4);

                oneRequest = (JourneyRequest) enumeration.nextElement();
                // Requests matching any of these conditions are not downloaded here. With
                // requestMode 20 they may still be served by the TALNOLOR or departure-board branch
                // after the loop.
                if ((TalnolorKernelManager.matchesStations(oneRequest) && oneRequest.getRequestMode() == 0)
                        || (TimetableStore.isValid(oneRequest, oneRequest.getTime()) && requestMode == 20)
                        || (oneRequest.getRequestMode() == 0 && !Talnolor.hasP2wServer())
                        || (oneRequest.getRequestMode() == 1 && !Talnolor.hasAbfahrtstafelServer())) {
                    continue;
                }

                // A request already held by SyncForm for the same from and to names is not
                // downloaded again; it only marks a batch sync, which runs later for a single
                // request.
                if (SyncForm.hasRequest(oneRequest.getFrom().getName(), oneRequest.getTo().getName())) {
                    batchSync = true;
                } else {
                    UrlBuilder url2 = buildRequest(oneRequest);

                    if (progress.isCancelled()) {
                        return;
                    }

                    progress.setProgress(1);
                    boolean syncDataFound = false;
                    CalendarDate requestTime = null;
                    Hashtable p2w;
                    byte[] raw;

                    try {
                        // Any connection failure ends the whole run, including the requests of a
                        // batch not yet handled; the error dialog is skipped when the failure came
                        // from a cancel.
                        raw = InternetControl.downloadBytes(LocalizedTexts.replaceLangPlaceholders(url2.build()), progress);
                    } catch (ConnectionException e) {
                        if (!progress.isCancelled()) {
                            Talnolor.showScreen(e.createErrorDialog(listener));
                        }

                        return;
                    }

                    if (progress.isCancelled()) {
                        return;
                    }

                    progress.setProgress(2);
                    // A null table is treated below the same way as a reply without time and url.
                    p2w = TextCodec.parseProperties(raw);

                    if (p2w != null) {
                        // A server-sent start text is kept in the "firststart" store whatever the
                        // rest of the reply holds.
                        if (p2w.containsKey("starttext")) {
                            KeyValueStore.getInstance("firststart").putString("starttext", (String) p2w.get("starttext"));
                        }
                        // Only a reply carrying both time and url counts as sync data; anything
                        // else leads to the error dialog below.
                        if (p2w.containsKey("time") && p2w.containsKey("url")) {
                            String time = (String) p2w.get("time");

                            syncDataFound = true;
                            url = (String) p2w.get("url");
                            // The relative time is turned into an absolute time from now; for
                            // example, "30m" gives now plus 30 minutes.
                            requestTime = parseDelay(time);

                            if (p2w.containsKey("q")) {
                                try {
                                    minValidity = Math.min(minValidity, Integer.parseInt((String) p2w.get("q")));
                                } catch (Exception e) {
                                }
                            }
                        }
                    }

                    if (progress.isCancelled()) {
                        return;
                    }

                    progress.setProgress(3);
                    if (!syncDataFound) {
                        // Default caption and text; a server error code or an HTML title in the
                        // raw body can replace the text below.
                        String t = LocalizedTexts.translate("CP2W_CAP_ERR_HTTP");
                        String s = LocalizedTexts.translate("CP2W_ERR_SRV");
                        String d = null;

                        if (p2w != null && p2w.containsKey("error")) {
                            String error = (String) p2w.get("error");

                            int code = Integer.parseInt(error);
                            // error 5: stations unknown to the server, retry once with the plain names
                            if (code == 5 && !retried) {
                                if (requests.size() == 1) {
                                    LocationItem newfrom = new LocationItem(oneRequest.getFrom().getName());

                                    newfrom.setSelected(true);
                                    StationStore.deleteStation(oneRequest.getFrom());

                                    if (oneRequest.getRequestMode() == 0) {
                                        LocationItem newto = new LocationItem(oneRequest.getTo().getName());

                                        newto.setSelected(true);
                                        StationStore.deleteStation(oneRequest.getTo());
                                        oneRequest.setTo(newto);

                                        if (oneRequest.getViaStation() != null) {
                                            LocationItem newvia = new LocationItem(oneRequest.getViaStation().getName());

                                            newvia.setSelected(true);
                                            // Via items are given type 1 in both modes, as is the
                                            // departure-board origin below.
                                            newvia.setType(1);
                                            StationStore.deleteStation(oneRequest.getViaStation());

                                            oneRequest.setViaStation(newvia);
                                        }
                                    } else {
                                        newfrom.setType(1);

                                        // Only the first element of the via array is rebuilt; the
                                        // array is replaced by a one-element array.
                                        if (oneRequest.getViaStations() != null && oneRequest.getViaStations()[0] != null) {
                                            LocationItem newvia = new LocationItem(oneRequest.getViaStations()[0].getName());

                                            newvia.setType(1);
                                            newvia.setSelected(true);
                                            StationStore.deleteStation(oneRequest.getViaStations()[0]);

                                            oneRequest.setViaStations(new LocationItem[]{newvia});
                                        }
                                    }

                                    // The origin is set last, after the mode-specific stations, so
                                    // both branches share it.
                                    oneRequest.setFrom(newfrom);

                                    // The inline progress item is reused when there is one.
                                    // Otherwise the new request opens its own WaitDialog. In
                                    // both cases the new instance takes over, so this one returns.
                                    if (progress instanceof ChoiceItem) {
                                        // The retry reuses the same requests vector, which now
                                        // holds the rebuilt stations, and passes retried true so a
                                        // second error 5 shows the error dialog instead.
                                        new ConnectionRequest((ChoiceItem) progress, requests, listener, requestMode, searchMode, true);
                                        return;
                                    }
                                    new ConnectionRequest(requests, listener, requestMode, searchMode, true);
                                    return;
                                }
                                // With several requests, error 5 skips this request silently and
                                // the loop moves to the next one.
                                continue;
                            }
                            // A code of 0 keeps the generic text; any other code selects a
                            // translated key, for example 3 gives TALNOLOR_SERVER_ERROR_3.
                            if (code != 0) {
                                s = LocalizedTexts.translate("TALNOLOR_SERVER_ERROR_" + code);
                            }
                        } else if (raw != null) {
                            // A body that could not be parsed as properties is searched for an
                            // HTML title; the search uses the upper-cased copy, but the text is
                            // cut from the original.
                            String receivedText = TextCodec.decodeText(raw);
                            String upperText = receivedText.toUpperCase();
                            int locTitle = upperText.indexOf("<TITLE>");
                            int locTitle2 = upperText.indexOf("</TITLE>");

                            // For "<title>Not Found</title>" the text between the 7-character
                            // opening tag and the closing tag, "Not Found", is appended.
                            if (locTitle >= 0 && locTitle2 >= locTitle) {
                                s = LocalizedTexts.translate("CP2W_ERR_HTTP") + " " + receivedText.substring(locTitle + 7, locTitle2);
                            } else {
                                // Without a title, the text between the 10-character "<!DOCTYPE "
                                // and the following "PUBLIC" is used instead.
                                int locTitle3 = upperText.indexOf("<!DOCTYPE ");
                                int locTitle4 = upperText.indexOf("PUBLIC", locTitle3);

                                if (locTitle3 >= 0 && locTitle4 >= locTitle3) {
                                    s = LocalizedTexts.translate("CP2W_ERR_HTTP") + " " + receivedText.substring(locTitle3 + 10, locTitle4);
                                }
                            }
                        }

                        // A server-supplied errortext is added on its own line below the chosen
                        // message.
                        if ((p2w != null) && p2w.containsKey("errortext")) {
                            d = s + "\n" + (String) p2w.get("errortext");
                        } else {
                            d = s;
                        }

                        Navigator.getInstance(Talnolor.instance)
                                .setCurrent(new MessageDialog(t, d, listener));
                        return;
                    } else {
                        // On success the request and its url are added to the sync form shown at
                        // the end.
                        showResults(results, oneRequest, url, requestTime);
                    }
                    // Keeps the later of the two times, so with a batch connectionTime becomes the
                    // maximum. For example, replies of 10 and then 5 minutes leave it at the first
                    // reply's now plus 10.
                    if (connectionTime != null && requestTime.getMillis() <= connectionTime.getMillis()) {
                        requestTime = connectionTime;
                    }
                    progress.endSteps();
                    connectionTime = requestTime;
                }
            }
        }

        // After the loop, oneRequest is the last enumerated request, so it is cleared for batches;
        // a single request without a time is cleared as well, which skips every branch that needs
        // oneRequest below.
        if (requests.size() != 1 || oneRequest.getTime() == null) {
            oneRequest = null;
        }

        // Tells the user when the downloaded single-request data stops being current.
        if (requests.size() == 1 && connectionTime != null) {
            String d = LocalizedTexts.translate("CONN_REQ_HINT_P2W_1") + " " +
                    connectionTime.toDisplayString() + " " +
                    LocalizedTexts.translate("CONN_REQ_HINT_P2W_2");

            progress.setText(d);
        }

        // Runs only for a single request that was already in SyncForm; a false result from
        // performSync ends run() without showing any further screen.
        if (batchSync && Talnolor.hasP2wServer() && oneRequest != null && oneRequest.getServerType() != 0) {
            if (!results.performSync(progress, listener, oneRequest, new StringBuffer())) {
                return;
            }

            // The hint uses the time stored for this pair after the sync, in place of a downloaded
            // time.
            if (SyncForm.hasRequest(oneRequest.getFrom().getName(), oneRequest.getTo().getName())) {
                String s = SyncForm.getRequestTime(oneRequest.getFrom().getName(), oneRequest.getTo().getName());
                String d = LocalizedTexts.translate("CONN_REQ_HINT_P2W_1") + " " +
                        s + " " + LocalizedTexts.translate("CONN_REQ_HINT_P2W_2");

                progress.setText(d);
            }
        }

        NewsFeedModel presetNews = null;
        DataFile dataFile;
        // Defaults to now; a single request with its own time overrides it.
        CalendarDate validityTime = new CalendarDate();

        if (oneRequest != null) {
            validityTime = oneRequest.getTime();
            if (validityTime == null) {
                validityTime = new CalendarDate();
            }

            // News are prepared only when the local timetable covers the request; any failure
            // while building them leaves presetNews null.
            if (TimetableStore.isValid(oneRequest, validityTime)) {
                try {
                    presetNews = new NewsFeedModel(oneRequest);
                } catch (Throwable any) {
                }
            }
        }

        // Requests of server type 1 never take the online connection or board branches.
        if (oneRequest != null && oneRequest.getServerType() != 1) {
            if (Talnolor.hasTalnolorServer() && requestMode == 20 && oneRequest.getRequestMode() == 0) {
                dataFile = requestConnections(progress, oneRequest, listener, validityTime);
                // Talnolor.currentRequest is shared application state; it is replaced here by a
                // collection built around the downloaded span, and the overview opens at the
                // span's first time.
                if ((dataFile != null) && dataFile.getUsedCount() != 895) {
                    ConnectionSpan span = new ConnectionSpan(oneRequest, dataFile, validityTime);

                    Talnolor.currentRequest = new RouteCollection(oneRequest, span, presetNews, null);

                    ConnectionOverview overview = new ConnectionOverview(Talnolor.currentRequest, listener);
                    Talnolor.currentRequest.covers(span.getFirstTime());
                    overview.showConnection(span.getFirstTime());
                    Talnolor.showScreen(overview);
                    return;
                } else if (dataFile != null && dataFile.getUsedCount() == 895) {
                    if (TimetableStore.isValid(oneRequest, null)) {
                        Talnolor.currentRequest = new RouteCollection(oneRequest, null, presetNews, null);

                        ConnectionOverview overview = new ConnectionOverview(Talnolor.currentRequest, listener);
                        Talnolor.currentRequest.covers(validityTime);
                        overview.showConnection(validityTime);
                        Talnolor.showScreen(overview);
                    } else {
                        MessageDialog md = new MessageDialog(LocalizedTexts.translate("CAP_ERROR"),
                                LocalizedTexts.translate("TALNOLOR_SERVER_ERROR_9") + " (" + dataFile.getDataLength() + " " + dataFile.getUsedCount() + ")",
                                listener);

                        Talnolor.showScreen(md);
                    }
                    return;
                } else if (dataFile == null) {
                    return;
                }
            }

            // An existing Talnolor.currentRequest is kept, and a new collection is created only
            // when none exists.
            if (Talnolor.hasEzServer() && requestMode == 20 && oneRequest.getRequestMode() == 1) {
                if (Talnolor.currentRequest == null) {
                    Talnolor.currentRequest = new RouteCollection(oneRequest, null, presetNews, null);
                }

                DepartureOverview board = new DepartureOverview(Talnolor.currentRequest, listener);
                // The board loads its own data using the shared progress, so run() returns without
                // touching the sync form.
                board.loadData(progress, oneRequest.getTime(), listener);
                return;
            }
        }

        // Reached for P2W-only results or when no online branch applied.
        progress.endSteps();

        // Without any downloaded time the sync form is shown directly; otherwise it is shown
        // behind an info container stating the validity time.
        if (connectionTime == null) {
            Talnolor.showScreen(results);
        } else {
            // The text is built as prefix, time and suffix; batches use the plural prefix key
            // CP2W_VALID_MSG_1P.
            String d = " " + connectionTime.toDisplayString() + " " + LocalizedTexts.translate("CP2W_VALID_MSG_2");

            if (requests.size() > 1) {
                d = LocalizedTexts.translate("CP2W_VALID_MSG_1P") + d;
            } else {
                d = LocalizedTexts.translate("CP2W_VALID_MSG_1") + d;
            }

            ScreenContainer container = new ScreenContainer(LocalizedTexts.translate("CAP_INFO"), d, null, null);
            container.setTimeout(-1L);
            Navigator.getInstance(Talnolor.instance).showInContainer(container, results);
        }
    }

    /**
     * Turns a relative time text such as "30m", "2h" or "1d" into an absolute time from now, with
     * 5 minutes as the default when no unit letter follows a number.
     */
    public static CalendarDate parseDelay(String time) {
        CalendarDate oldConnectionTime = new CalendarDate();
        // A unit letter at index 0 has no number before it and is ignored, so for "m" the default
        // applies.
        int min = time.indexOf("m");
        int delayValue = 5;

        if (min > 0) {
            delayValue = Integer.parseInt(time.substring(0, min));
        }

        int hour = time.indexOf("h");

        // Later units override earlier ones; for "2h" delayValue becomes 60 * 2 = 120 minutes.
        if (hour > 0) {
            delayValue = 60 * Integer.parseInt(time.substring(0, hour));
        }

        int day = time.indexOf("d");

        // "1d" gives 60 * 24 * 1 = 1440 minutes.
        if (day > 0) {
            delayValue = 60 * 24 * Integer.parseInt(time.substring(0, day));
        }

        // Minutes are converted to milliseconds; 120 minutes add 7,200,000 ms to the current time.
        oldConnectionTime.setMillis(oldConnectionTime.getMillis() + (60 * 1000 * delayValue));

        return oldConnectionTime;
    }

    @Override
    public void onItemSelected(LocationItem locationItem, int type) {
        // Callbacks are only used for single requests, so only the first element is edited.
        JourneyRequest request = (JourneyRequest) requests.firstElement();

        // Type codes match those used by resolveStations: 1 origin, 2 destination, 7 connection
        // via station, 8 departure-board via station.
        if (type == 1) {
            StationStore.saveStation(locationItem);
            request.setFrom(locationItem);
        } else if (type == 2) {
            StationStore.saveStation(locationItem);
            request.setTo(locationItem);
        } else if (type == 7) {
            StationStore.saveStation(locationItem);
            request.setViaStation(locationItem);
        } else if (type == 8) {
            StationStore.saveStation(locationItem);
            request.setViaStations(new LocationItem[]{locationItem});
            
            // For departure boards the destination holds a description built from the chosen
            // station's name, as in resolveStations.
            if(listener instanceof DepartureInputScreen) {
                DepartureInputScreen inputScreen = (DepartureInputScreen) listener;
                request.setTo(new LocationItem(inputScreen.buildDescription(locationItem.getName())));
            }
        }

        // Informs the input screen before the new lookup starts.
        notifyLocation(locationItem, type);

        // Starts a new lookup with a new prompt on the same vector; the chosen station is now
        // stored and no longer selected, so resolution goes through without another list.
        new ConnectionRequest(requests, listener, requestMode, searchMode, retried);

    }

    /**
     * Returns the usable station or null; null means the run must stop, whether because of a
     * cancel, a download error or a list screen opened for the user to choose.
     */
    private LocationItem resolveLocation(LocationItem location, int type) {
        // Items of type 98 are always saved and reported to the listener once resolved.
        boolean saved = (location.getType() == 98);
        LocationItem result = null;

        // The menu may return the item as it is or null; a selected item still needs alternatives
        // from the server.
        location = LocationMenu.resolveLocation(location, listener, this, type);

        if (location != null) {
            if (location.isSelected()) {
                saved = true;

                if (progress.isCancelled()) {
                    return null;
                }

                Vector alternatives;

                try {
                    // Fetches candidate stations for the selected name using the shared progress.
                    alternatives = LocationListScreen.fetchDefaultLocations(progress, location);
                } catch (ConnectionException e) {
                    if (progress.isCancelled()) {
                        return null;
                    }

                    Talnolor.showScreen(e.createErrorDialog(listener));
                    return null;
                }

                if (progress.isCancelled()) {
                    return null;
                }

                // Exactly one candidate is taken at once; zero or several open a list screen whose
                // choice comes back through onItemSelected.
                if (alternatives.size() == 1) {
                    result = (LocationItem) alternatives.firstElement();
                } else {
                    LocationListScreen listScreen = new LocationListScreen(location, this, type, listener);
                    listScreen.setResults(alternatives);
                    Navigator.getInstance(Talnolor.instance).setCurrent(listScreen);
                    return null;
                }
            } else {
                result = location;
            }

            // Saving also happens for every selected item, so fetched stations are stored and
            // reported to the listener.
            if (saved) {
                StationStore.saveStation(result);
                notifyLocation(result, type);
            }
        }

        return result;
    }

    /**
     * Maps this class's type codes to the codes each input screen expects: 1 goes to 1 on a
     * connection screen and to 2 on a departure screen, and 8 goes to 4 on a departure screen.
     */
    private void notifyLocation(LocationItem location, int type) {
        if (type == 1) {
            if (listener instanceof ConnectionRequestScreen) {
                try {
                    ((ConnectionRequestScreen) listener).onItemSelected(location, 1);
                } catch (ClassCastException e) {
                }
            } else if (listener instanceof DepartureInputScreen) {
                try {
                    ((DepartureInputScreen) listener).onItemSelected(location, 2);
                } catch (ClassCastException e) {
                }
            }
        } else if (type == 2) {
            if (listener instanceof ConnectionRequestScreen) {
                try {
                    ((ConnectionRequestScreen) listener).onItemSelected(location, 2);
                } catch (ClassCastException e) {
                }
            }
        } else if (type == 7) {
            if (listener instanceof ConnectionRequestScreen) {
                try {
                    ((ConnectionRequestScreen) listener).onItemSelected(location, 7);
                } catch (ClassCastException e) {
                }
            }
        } else if (type == 8) {
            // Only a departure input screen receives the via station of type 8.
            if (listener instanceof DepartureInputScreen) {
                try {
                    ((DepartureInputScreen) listener).onItemSelected(location, 4);
                } catch (ClassCastException e) {
                }
            }
        }
    }

    /**
     * Builds the sync URL for a request: mode 0 uses the P2W server keys and mode 1 the
     * ABFAHRTSTAFEL keys; any other mode returns null.
     */
    private UrlBuilder buildRequest(JourneyRequest request) {
        int keyInt = 0;

        UrlBuilder url2 = null;

        if (request.getRequestMode() == 0) {
            url2 = new UrlBuilder((String) Talnolor.config.get("URL_P2W_SERVER"), (String) Talnolor.config.get("URL_P2W_DOCUMENT"));
            Talnolor.addClientParams(url2);

            // Numbered extra parameters are added until the first missing index; with KEY_0 and
            // KEY_1 set and KEY_2 missing, two pairs are added and any KEY_3 is never read.
            while (Talnolor.config.containsKey("URL_P2W_KEY_" + keyInt)) {
                url2.addParam((String) Talnolor.config.get("URL_P2W_KEY_" + keyInt), (String) Talnolor.config.get("URL_P2W_VAL_" + keyInt));
                keyInt = keyInt + 1;
            }

            // An empty via filter adds no product parameter.
            if (!request.getViaFilter().equals("")) {
                url2.addParam((String) Talnolor.config.get("URL_P2W_KEY_PROD"), request.getViaFilter());
            }

            if (Talnolor.config.containsKey("URL_P2W_KEY_OTH") && requestMode != 0) {
                url2.addParam((String) Talnolor.config.get("URL_P2W_KEY_OTH"), Integer.toString(requestMode));
            }

            // The search mode is always sent; station values are added in their encoded form.
            url2.addParam((String) Talnolor.config.get("URL_P2W_KEY_SPMO"), Integer.toString(searchMode));
            url2.addParam((String) Talnolor.config.get("URL_P2W_KEY_BHF_START"), request.getFrom().getEncodedValue());
            url2.addParam((String) Talnolor.config.get("URL_P2W_KEY_BHF_ZIEL"), request.getTo().getEncodedValue());

            if (request.getViaStation() != null) {
                url2.addParam((String) Talnolor.config.get("URL_P2W_KEY_BHF_VIA"), request.getViaStation().getEncodedValue());
            }
        } else if (request.getRequestMode() == 1) {
            // The departure board reuses the P2W key names for search mode and request mode, but
            // has its own server, document and filter keys.
            url2 = new UrlBuilder((String) Talnolor.config.get("URL_ABFAHRTSTAFEL_SERVER"),
                    (String) Talnolor.config.get("URL_ABFAHRTSTAFEL_DOCUMENT"));

            Talnolor.addClientParams(url2);

            while (Talnolor.config.containsKey("URL_ABFAHRTSTAFEL_KEY_" + keyInt)) {
                url2.addParam((String) Talnolor.config.get("URL_ABFAHRTSTAFEL_KEY_" + keyInt), (String) Talnolor.config.get("URL_ABFAHRTSTAFEL_VAL_" + keyInt));
                keyInt = keyInt + 1;
            }

            url2.addParam((String) Talnolor.config.get("URL_P2W_KEY_SPMO"), Integer.toString(searchMode));

            if (Talnolor.config.containsKey("URL_P2W_KEY_OTH") && requestMode != 0) {
                url2.addParam((String) Talnolor.config.get("URL_P2W_KEY_OTH"), Integer.toString(requestMode));
            }

            url2.addParam((String) Talnolor.config.get("URL_ABFAHRTSTAFEL_STATION_KEY"), request.getFrom().getEncodedValue());

            if (!request.getViaFilter().equals("")) {
                // The product filter is sent with a "1:" prefix, so "ICE" becomes "1:ICE".
                url2.addParam((String) Talnolor.config.get("URL_ABFAHRTSTAFEL_PRODUCTFILTER_KEY"), "1:" + request.getViaFilter());
            }

            // Only the first via station is used as the direction filter.
            if (request.getViaStations() != null) {
                try {
                    // numeric values are sent as station references, anything else as given
                    Integer.parseInt(request.getViaStations()[0].getEncodedValue());
                    url2.addParam((String) Talnolor.config.get("URL_ABFAHRTSTAFEL_DIRECTIONFILTER_KEY"), "A=1@L=" + request.getViaStations()[0].getEncodedValue());
                } catch (Exception e) {
                    url2.addParam((String) Talnolor.config.get("URL_ABFAHRTSTAFEL_DIRECTIONFILTER_KEY"), request.getViaStations()[0].getEncodedValue());
                }
            }

            // The text filter is added only when the request carries a tag.
            if (request.getRequestTag() != null) {
                url2.addParam((String) Talnolor.config.get("URL_ABFAHRTSTAFEL_TEXTFILTER_KEY"), request.getRequestTag());
            }
        }

        return url2;
    }

    /**
     * Adds the request to the sync form with its validity time and url; the departure board passes
     * the destination name from getToName() plus two flags, and other modes add nothing.
     */
    private void showResults(SyncForm form, JourneyRequest request, String url, CalendarDate connectionTime) {
        if (request.getRequestMode() == 0) {
            form.addRequest(connectionTime, request.getFrom().getName(), request.getTo().getName(), url);
        } else if (request.getRequestMode() == 1) {
            form.addRequest(connectionTime, request.getFrom().getName(), request.getToName(), url, true, false);
        }
    }

    /**
     * Returns true on failure and false once every needed station is resolved; each resolved
     * station is written back into the request.
     */
    private boolean resolveStations(JourneyRequest request) {
        boolean failed = true;

        // Restarts the three-step progress that run() set up for this request.
        progress.beginSteps(3);
        LocationItem source = resolveLocation(request.getFrom(), 1);

        if (source != null) {
            request.setFrom(source);

            // Connections need a destination and an optional via station, while departure boards
            // only use the first via station.
            if (request.getRequestMode() == 0) {
                LocationItem target = resolveLocation(request.getTo(), 2);

                if (target == null) {
                    return failed;
                }

                request.setTo(target);

                if (request.getViaStation() != null) {
                    LocationItem via = resolveLocation(request.getViaStation(), 7);

                    if (via == null) {
                        return failed;
                    }

                    request.setViaStation(via);
                }
            } else {
                if (request.getViaStations() != null && request.getViaStations().length > 0) {
                    LocationItem via = resolveLocation(request.getViaStations()[0], 8);

                    if (via == null) {
                        return failed;
                    }
                    
                    // The destination of a departure board is rebuilt as a description of the
                    // resolved via station.
                    if(listener instanceof DepartureInputScreen) {
                        DepartureInputScreen inputScreen = (DepartureInputScreen) listener;
                        request.setTo(new LocationItem(inputScreen.buildDescription(via.getName())));
                    }

                    // The resolved station replaces the array element in place, so the request's
                    // own array is changed.
                    request.getViaStations()[0] = via;
                }
            }

            // Ends the steps only on success; every failure path returns before this line.
            progress.endSteps();
            failed = false;
        }

        return failed;
    }

    /**
     * Downloads TALNOLOR connection data for the request at relativeDate. Returns null after showing
     * a message, or silently on cancel. A non-null result has a data length of 30 or a used count
     * of 895; callers handle 895 themselves.
     */
    public static DataFile requestConnections(ExtendedEditor progress, JourneyRequest request, Screen parent, CalendarDate relativeDate) {
        LocationItem source = request.getFrom();
        LocationItem target = request.getTo();
        LocationItem via = request.getViaStation();
        String trainClass = request.getViaFilter();

        // Four steps: URL built, downloaded, parsed, checked.
        progress.beginSteps(4);
        progress.setProgress(1);

        UrlBuilder url2 = new UrlBuilder((String) Talnolor.config.get("URL_TALNOLOR_SERVER"),
                (String) Talnolor.config.get("URL_TALNOLOR_DOCUMENT"));

        Talnolor.addClientParams(url2);
        url2.addParam((String) Talnolor.config.get("URL_TALNOLOR_KEY_BHF_START"), source.getEncodedValue());
        url2.addParam((String) Talnolor.config.get("URL_TALNOLOR_KEY_BHF_ZIEL"), target.getEncodedValue());

        if (via != null) {
            url2.addParam((String) Talnolor.config.get("URL_TALNOLOR_KEY_BHF_VIA"), via.getEncodedValue());
        }

        if (trainClass != null && !trainClass.equals("")) {
            url2.addParam((String) Talnolor.config.get("URL_TALNOLOR_KEY_PROD"), trainClass);
        }

        // The time selector uses the configured departure value when isDeparture() is true and the
        // arrival value otherwise.
        if (request.isDeparture()) {
            url2.addParam((String) Talnolor.config.get("URL_TALNOLOR_KEY_TIMESEL"), (String) Talnolor.config.get("URL_TALNOLOR_VAL_AB"));
        } else {
            url2.addParam((String) Talnolor.config.get("URL_TALNOLOR_KEY_TIMESEL"), (String) Talnolor.config.get("URL_TALNOLOR_VAL_AN"));
        }

        // The time is taken as an hhmm number and sent as "HH:MM"; 905 becomes "09:05", and the
        // hour is wrapped modulo 24, so 2430 gives "00:30".
        int rDateMin = LocalizedTexts.timeToHhmm(relativeDate);
        StringBuffer buffer = new StringBuffer();

        if ((rDateMin / 100) % 24 < 10) {
            buffer.append("0");
        }

        buffer.append((rDateMin / 100) % 24);
        buffer.append(":");

        if (rDateMin % 100 < 10) {
            buffer.append("0");
        }

        buffer.append(rDateMin % 100);

        url2.addParam((String) Talnolor.config.get("URL_TALNOLOR_KEY_TIME"), buffer.toString());
        url2.addParam((String) Talnolor.config.get("URL_TALNOLOR_KEY_DATE"), LocalizedTexts.formatDateNumeric(relativeDate));

        int keyInt = 0;

        // Fixed extra parameters follow the same numbered-key scheme as buildRequest, stopping at
        // the first gap.
        while (Talnolor.config.containsKey("URL_TALNOLOR_KEY_" + keyInt)) {
            url2.addParam((String) Talnolor.config.get("URL_TALNOLOR_KEY_" + keyInt), (String) Talnolor.config.get("URL_TALNOLOR_VAL_" + keyInt));
            keyInt = keyInt + 1;
        }

        // Always marks this as a first-page request, unlike requestNextPage, which sends scroll
        // and position parameters instead.
        url2.addParam("start", "1");

        progress.setProgress(2);

        byte[] raw;

        try {
            // A cancelled download returns null without a dialog; any other connection failure
            // shows an error dialog first.
            raw = InternetControl.downloadBytes(LocalizedTexts.replaceLangPlaceholders(url2.build()), progress);
        } catch (ConnectionException e) {
            if (progress.isCancelled()) {
                return null;
            }

            Talnolor.showScreen(e.createErrorDialog(parent));
            return null;
        }

        progress.setProgress(3);

        DataFile dataFile;

        try {
            // Any failure while parsing the bytes is reported as invalid sync data.
            dataFile = new DataFile(raw);
        } catch (Throwable e) {
            Talnolor.showScreen(new MessageDialog(LocalizedTexts.translate("CAP_ERROR"),
                    LocalizedTexts.translate("SYNC_INVALID"), parent));
            return null;
        }

        // The two used-count checks come first and reject the file whatever its data length; every
        // other rejection also prints the data length and used count.
        if (dataFile.getUsedCount() == 9360) {
            Talnolor.showScreen(new MessageDialog(LocalizedTexts.translate("CAP_ERROR"),
                    LocalizedTexts.translate("TALNOLOR_SERVER_ERROR_8") + " (" + dataFile.getDataLength() + " " + dataFile.getUsedCount() + ")", parent));
            dataFile = null;
        } else if (dataFile.getUsedCount() == 9380) {
            Talnolor.showScreen(new MessageDialog(LocalizedTexts.translate("CAP_ERROR"),
                    LocalizedTexts.translate("TALNOLOR_SERVER_ERROR_9") + " (" + dataFile.getDataLength() + " " + dataFile.getUsedCount() + ")", parent));
            dataFile = null;
        } else if (dataFile.getDataLength() == 40
                && dataFile.getUsedCount() != 895) {
            // Rejects a data length of 40 unless the used count is 895.
            Talnolor.showScreen(new MessageDialog(LocalizedTexts.translate("CAP_ERROR"),
                    LocalizedTexts.translate("TALNOLOR_SERVER_ERROR_1") + " (" + dataFile.getDataLength() + " " + dataFile.getUsedCount() + ")", parent));
            dataFile = null;
        } else if (dataFile.getDataLength() != 30
                && dataFile.getUsedCount() != 895) {
            Talnolor.showScreen(new MessageDialog(LocalizedTexts.translate("CAP_ERROR"),
                    LocalizedTexts.translate("TALNOLOR_SERVER_ERROR") + " (" + dataFile.getDataLength() + " " + dataFile.getUsedCount() + ")", parent));
            dataFile = null;
        } else {
            // Only an accepted file ends the progress steps; a rejected one leaves them as they
            // are after the dialog.
            progress.endSteps();
        }

        return dataFile;
    }

    /**
     * Fetches the next or previous page of a TALNOLOR result from a position and an overview
     * count; it uses the same download and parsing path as requestConnections, but with stricter
     * acceptance.
     */
    public static DataFile requestNextPage(ExtendedEditor progress, String position, int maxOverview, String connectionId, boolean forward, Screen parent) {
        progress.beginSteps(4);
        progress.setProgress(1);

        UrlBuilder url2 = new UrlBuilder((String) Talnolor.config.get("URL_TALNOLOR_SERVER"),
                (String) Talnolor.config.get("URL_TALNOLOR_DOCUMENT"));

        Talnolor.addClientParams(url2);
        // The position and count replace the station, date and time parameters of a first request.
        url2.addParam((String) Talnolor.config.get("URL_TALNOLOR_KEY_SNAM"), position);
        url2.addParam((String) Talnolor.config.get("URL_TALNOLOR_KEY_SSEQ"), "" + maxOverview);

        // The connection id is sent only when both it and its config key are present.
        if (connectionId != null && Talnolor.config.containsKey("URL_TALNOLOR_KEY_LOAD")) {
            url2.addParam((String) Talnolor.config.get("URL_TALNOLOR_KEY_LOAD"), connectionId);
        }

        // Scroll direction is 1 for forward and 2 for backward.
        url2.addParam((String) Talnolor.config.get("URL_TALNOLOR_KEY_SCROLL"), "" + (forward ? 1 : 2));

        // Same numbered extra parameters as in requestConnections.
        for (int keyInt = 0; Talnolor.config.containsKey("URL_TALNOLOR_KEY_" + keyInt); keyInt++) {
            url2.addParam((String) Talnolor.config.get("URL_TALNOLOR_KEY_" + keyInt), (String) Talnolor.config.get("URL_TALNOLOR_VAL_" + keyInt));
        }

        progress.setProgress(2);

        byte[] raw;

        try {
            raw = InternetControl.downloadBytes(LocalizedTexts.replaceLangPlaceholders(url2.build()), progress);
        } catch (ConnectionException e) {
            if (progress.isCancelled()) {
                return null;
            }

            Talnolor.showScreen(e.createErrorDialog(parent));
            return null;
        }

        progress.setProgress(3);

        DataFile dataFile;

        // Dialogs here go through the Navigator directly, with the same messages as
        // requestConnections.
        try {
            dataFile = new DataFile(raw);
        } catch (Throwable e) {
            Navigator.getInstance(Talnolor.instance)
                    .setCurrent(new MessageDialog(LocalizedTexts.translate("CAP_ERROR"),
                    LocalizedTexts.translate("SYNC_INVALID"), parent));
            return null;
        }

        // Unlike requestConnections, no used count exempts a file, so only a data length of 30
        // with a used count other than 9360 is returned.
        if (dataFile.getUsedCount() == 9360) {
            Navigator.getInstance(Talnolor.instance)
                    .setCurrent(new MessageDialog(LocalizedTexts.translate("CAP_ERROR"),
                    LocalizedTexts.translate("TALNOLOR_SERVER_ERROR_8") + " (" + dataFile.getDataLength() + " " + dataFile.getUsedCount() + ")", parent));
            dataFile = null;
        } else if (dataFile.getDataLength() == 40) {
            Navigator.getInstance(Talnolor.instance)
                    .setCurrent(new MessageDialog(LocalizedTexts.translate("CAP_ERROR"),
                    LocalizedTexts.translate("TALNOLOR_SERVER_ERROR_1") + " (" + dataFile.getDataLength() + " " + dataFile.getUsedCount() + ")", parent));
            dataFile = null;
        } else if (dataFile.getDataLength() != 30) {
            Navigator.getInstance(Talnolor.instance)
                    .setCurrent(new MessageDialog(LocalizedTexts.translate("CAP_ERROR"),
                    LocalizedTexts.translate("TALNOLOR_SERVER_ERROR") + " (" + dataFile.getDataLength() + " " + dataFile.getUsedCount() + ")", parent));
            dataFile = null;
        } else {
            // Ends the progress steps only for an accepted page.
            progress.endSteps();
        }

        return dataFile;
    }
}
