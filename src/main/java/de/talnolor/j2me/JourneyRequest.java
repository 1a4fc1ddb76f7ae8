/*
 * Holds the parameters of one journey query, together with paging and journey-handle values that
 * are filled in later through their setters. The constructor that is used sets requestMode, and
 * getToName and getRequestKey branch on that mode. Several setters turn empty input into one form:
 * an empty via array becomes null, an empty tag becomes null and a null filter becomes "". Readers
 * then test only one case, and getRequestKey can call equals on viaFilter without a null check.
 */
package de.talnolor.j2me;

import java.util.ArrayList;

/**
 * Parameters of one journey query. requestMode is 1 when the destination is known only by name,
 * and 0 when it is a full LocationItem.
 */
public class JourneyRequest
{
  /**
   * A new request starts active; only setActive changes this.
   */
  private boolean active = true;
  private LocationItem from;
  private LocationItem to;
  private LocationItem viaStation = null;
  /**
   * This field is never null, because both its initialiser and setViaFilter guarantee a string,
   * and getRequestKey depends on that.
   */
  private String viaFilter = "";
  private CalendarDate pageTime;
  private int pageIndex;
  private int pageCount;

  private boolean allowAlternatives = false;
  private int requestMode;
  private CalendarDate time;
  private String title;

  private String message = null;

  /**
   * -1 is the initial value for each part of the journey handle until setJourneyHandle is called.
   */
  private int journeyId = -1;
  private int journeyCycle = -1;
  private int journeyPuic = -1;

  private String pageToken = null;

  private String requestTag;
  private LocationItem[] viaStations;

  private boolean departure = true;

  private ArrayList resultList;

  /**
   * Read from the configuration when the object is built. If DEF_SERVER_TYPE is missing or not an
   * integer, Integer.parseInt throws NumberFormatException and construction fails.
   */
  private int serverType = Integer.parseInt((String) Talnolor.config.get("DEF_SERVER_TYPE"));

  private boolean forceRefresh = false;

  /** Creates a new instance of JourneyRequest */
  public JourneyRequest(LocationItem from, String toName, CalendarDate time)
  {
    // In mode 1 the destination is only a name wrapped in a LocationItem, so getToName returns it.
    requestMode = 1;
    this.from = from;
    this.to = new LocationItem(toName);
    this.time = time;
  }

  public JourneyRequest(LocationItem from, LocationItem to, CalendarDate time)
  {
    // In mode 0 the destination is a full LocationItem, and getToName returns null.
    requestMode = 0;
    this.time = time;
    this.from = from;
    this.to = to;
  }

  public void setViaStations(LocationItem[] viaStations)
  {
    // An empty array is stored as null, so callers of getViaStations see null both for "none
    // given" and for "empty".
    if ((viaStations != null) && (viaStations.length == 0)) {
      viaStations = null;
    }
    this.viaStations = viaStations;
  }

  public void setRequestTag(String requestTag)
  {
    // An empty tag is stored as null, in the same way as via stations.
    if ((requestTag != null) && ("".equals(requestTag))) {
      requestTag = null;
    }

    this.requestTag = requestTag;
  }

  public void setViaStation(LocationItem viaStation)
  {
    this.viaStation = viaStation;
  }

  public void setFrom(LocationItem from) {
    this.from = from;
  }

  public void setTo(LocationItem to) {
    this.to = to;
  }

  public void setRequestMode(int requestMode) {
    this.requestMode = requestMode;
  }

  public void setViaFilter(String viaFilter)
  {
    if (viaFilter != null)
      this.viaFilter = viaFilter;
    else
      this.viaFilter = "";
  }

  public void setActive(boolean active)
  {
    this.active = active;
  }

  public boolean isActive()
  {
    return this.active;
  }

  public LocationItem getFrom()
  {
    return this.from;
  }

  public LocationItem getTo()
  {
    return this.to;
  }

  public LocationItem[] getViaStations()
  {
    return this.viaStations;
  }

  public String getRequestTag() {
    return this.requestTag;
  }

  public String getToName()
  {
    // This depends on the mode and not on whether `to` is set. After setRequestMode(0) it returns
    // null even for a request built from a name.
    return this.requestMode == 1 ? this.to.getName() : null;
  }

  public LocationItem getViaStation()
  {
    return this.viaStation;
  }

  public String getViaFilter()
  {
    return this.viaFilter;
  }

  public CalendarDate getTime() {
    return this.time;
  }

  public String getRequestKey() {
    // The key always starts with the from and to names. Only mode 0 appends the via station name
    // and either the filter or a fixed digit string when the filter is empty. For example, from
    // "A" and to "B" in mode 1 hash "AB", while in mode 0 with no via and an empty filter they
    // hash "AB11111111111111".
    String tmp = this.from.getName() + this.to.getName();
    if (this.requestMode == 0) {
      if (this.viaStation != null)
        tmp = tmp + this.viaStation.getName();
      if (this.viaFilter.equals(""))
      {
        tmp = tmp + "11111111111111";
      }
      else
      {
        tmp = tmp + this.viaFilter;
      }
    }

    // Integer.toHexString shows a negative hash as eight hex digits in two's complement, so -1
    // becomes "ffffffff".
    return Integer.toHexString(tmp.hashCode());
  }

  public int getRequestMode() {
    return this.requestMode;
  }

  public void setTime(CalendarDate time) {
    this.time = time;
  }

  public void setServerType(int serverType) {
    this.serverType = serverType;
  }

  public int getServerType()
  {
    return this.serverType;
  }

  public String getMessage() {
    return this.message;
  }

  /**
   * All four paging values are replaced together, so a page token is never paired with the time or
   * index of an earlier page.
   */
  public void setPage(String outToken, CalendarDate outTime, int outIndex, int outCount)
  {
    this.pageToken = outToken;
    this.pageTime = outTime;
    this.pageIndex = outIndex;
    this.pageCount = outCount;
  }

  public String getPageToken()
  {
    return this.pageToken;
  }

  public CalendarDate getPageTime() {
    return this.pageTime;
  }

  public int getPageIndex() {
    return this.pageIndex;
  }

  public int getPageCount() {
    return this.pageCount;
  }

  /**
   * The three handle parts keep -1 until this call and are always set as a set.
   */
  public void setJourneyHandle(int journeyId, int journeyCycle, int journeyPuic)
  {
    this.journeyId = journeyId;
    this.journeyCycle = journeyCycle;
    this.journeyPuic = journeyPuic;
  }

  public int getJourneyId() {
    return this.journeyId;
  }

  public int getJourneyCycle() {
    return this.journeyCycle;
  }

  public int getJourneyPuic() {
    return this.journeyPuic;
  }

  public void setDeparture(boolean departure)
  {
    this.departure = departure;
  }

  public boolean isDeparture() {
    return this.departure;
  }

  public void setAllowAlternatives(boolean allowAlternatives) {
    this.allowAlternatives = allowAlternatives;
  }

  public boolean isAllowAlternatives() {
    return this.allowAlternatives;
  }

  public String getTitle() {
    return this.title;
  }

  public ArrayList getResultList() {
    return this.resultList;
  }

  public void setForceRefresh(boolean forceRefresh) {
    this.forceRefresh = forceRefresh;
  }
}
