/*
 * Loads timetable data for the request's from/to relation into a DataFile and keeps a
 * ConnectionList built on it. The ConnectionList uses mode 2 for departure requests and 4
 * otherwise. An inactive request is filled in from the loaded data and then marked active.
 * acceptPosition and acceptPositionPair first ask the current list. If that fails, they reload the
 * data for the given date and rebuild the list. Both are synchronized, so data and router are
 * replaced together within them.
 */
package de.talnolor.j2me;

/**
 * Implementation des Model-Layers (MVC) für fahrplanbasierte Verbindungen.
 */
public final class NewsFeedModel {

	private JourneyRequest source;
	public DataFile data;
	public ConnectionList router;

	public NewsFeedModel(JourneyRequest source) {
		this.source = source;
		try {
			data = new DataFile(TimetableStore.loadRelationBytes(source.getFrom(), source
					.getTo(), null));
		} catch (Throwable t) {
			// Any failure, Errors included, is rethrown unchecked as a plain Throwable. Its
			// message is the translated prefix followed by the cause's message, and the cause
			// itself is not attached.
			throw sneakyThrow(new Throwable(LocalizedTexts.translate("ERR_HC_DATA")
					+ t.getMessage()));
		}
		if (!source.isActive()) {
			// Incomplete data selects request mode 0 with a via filter and a single via station.
			// Complete data selects mode 1 with a via filter, a one-element via station array and
			// a request tag. In both cases fields holding "---" are skipped.
			if (!data.isComplete()) {
				source.setRequestMode(0);
				String viaStation = data.getStopName();
				if (!viaStation.equals("---"))
					source.setViaFilter(viaStation);
				String transferStation = data.getAltName();
				if (!transferStation.equals("---"))
					source.setViaStation(new LocationItem(transferStation, data
							.getAltNameShort()));
				source.setActive(true);
			} else {
				if (data.isComplete()) {
					source.setRequestMode(1);
					String viaStation = data.getStopName();
					if (!viaStation.equals("---"))
						source.setViaFilter(viaStation);
					String serviceStation = data.getStopNameShort();
					if (!serviceStation.equals("---"))
						source.setViaStations(new LocationItem[] {
							new LocationItem("dummy", serviceStation)
						});
					serviceStation = data.getStopNameLong();
					if (!serviceStation.equals("---"))
						source.setRequestTag(serviceStation);
					source.setActive(true);
				}
			}
		}

		/* Verbindungsliste "raten" */
		if (source.isDeparture())
			router = new ConnectionList(data, 2);
		else
			router = new ConnectionList(data, 4);
	}

	/**
	 * If the current router cannot load the date and the request is valid for it, the relation
	 * bytes for that date are loaded, the router is rebuilt with the constructor's mode rule, and
	 * the load is tried once more. A failed byte load returns false before data is assigned, so
	 * the old data and router stay in place.
	 */
	public synchronized boolean acceptPosition(CalendarDate position) {
		boolean ok = false;
		if (router.loadDefault(position)) {
			ok = true;
		} else {
			CalendarDate visitTime = position;
			if (TimetableStore.isValid(source, visitTime)) {
				try {
					data = new DataFile(TimetableStore.loadRelationBytes(source
							.getFrom(), source.getTo(), visitTime));
				} catch (Throwable t) {
					return false;
				}
				if (source.isDeparture())
					router = new ConnectionList(data, 2);
				else
					router = new ConnectionList(data, 4);
				ok = router.loadDefault(position);
			}
		}
		return ok;
	}

	/**
	 * Uses the same fallback as acceptPosition but loads a range; the reload uses only the first
	 * date.
	 */
	public synchronized boolean acceptPositionPair(CalendarDate position,
			CalendarDate position2) {
		boolean ok = false;
		if (router.loadRange(position, position2)) {
			ok = true;
		} else {
			CalendarDate visitTime = position;
			if (TimetableStore.isValid(source, visitTime)) {
				try {
					data = new DataFile(TimetableStore.loadRelationBytes(source
							.getFrom(), source.getTo(), visitTime));
				} catch (Throwable t) {
					return false;
				}
				if (source.isDeparture())
					router = new ConnectionList(data, 2);
				else
					router = new ConnectionList(data, 4);
				ok = router.loadRange(position, position2);
			}
		}
		return ok;
	}

	public ConnectionList getRouter() {
		return router;
	}

	/** Throws the given throwable without declaring it. */
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
		// The unchecked cast lets any Throwable escape without a throws clause. The
		// RuntimeException return type lets callers write throw sneakyThrow(...).
		throw (T) thrown;
	}
}
