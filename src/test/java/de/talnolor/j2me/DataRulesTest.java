/*
 * Exercises the app's storage and parsing rules without launching it; setUp only places a plain
 * activity in BaseMapActivity.activity for the code that needs a context. The tests cover record
 * store numbering, key-value persistence across instances, properties and split parsing, day
 * numbers and dates, the persisted clock offset, location parameter strings and the plan data
 * header.
 */
package de.talnolor.j2me;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.app.Activity;

import de.talnolor.android.app.BaseMapActivity;
import de.talnolor.android.railteam.R;
import de.talnolor.android.storage.RecordStorage;
import de.talnolor.android.storage.StoreNotFoundException;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Hashtable;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DataRulesTest {

	@Before
	public void setUp() {
		BaseMapActivity.activity = Robolectric.buildActivity(Activity.class).setup().get();
	}

	@Test
	public void storeIsFoundOnlyOnceCreatedAndNumbersItsRecordsFromOneWithoutReuse() throws Exception {
		try {
			RecordStorage.openRecordStore("s", false);
			fail();
		} catch (StoreNotFoundException e) {
			// expected
		}
		RecordStorage rs = RecordStorage.openRecordStore("s", true);
		// addRecord copies 2 bytes from offset 1, so record 1 holds {2, 3}; ids start at 1.
		assertEquals(1, rs.addRecord(new byte[] {1, 2, 3}, 1, 2));
		assertEquals(2, rs.addRecord(new byte[] {4}, 0, 1));
		rs.deleteRecord(2);
		// After record 2 is deleted the next id is 3, even through a second open of the same
		// store, so ids are never reused here.
		assertEquals(3, RecordStorage.openRecordStore("s", false).addRecord(new byte[0], 0, 0));
		assertTrue(Arrays.equals(new byte[] {2, 3}, rs.getRecord(1)));
		RecordStorage.deleteRecordStore("s");
		// Once its last store is deleted, listRecordStores returns null rather than an empty
		// array.
		assertNull(RecordStorage.listRecordStores());
	}

	@Test
	public void keyValueStoreContentSurvivesANewInstance() throws Exception {
		KeyValueStore.getInstance("kv").putString("k\u00e9y", "v\u00e4lue");
		KeyValueStore.getInstance("kv").putString("other", "x");
		KeyValueStore.getInstance("kv").remove("other");
		// Clearing the cached instances forces the next getInstance to read the store back from
		// storage, so the non-ASCII key and value must round-trip.
		Field instances = KeyValueStore.class.getDeclaredField("instances");
		instances.setAccessible(true);
		instances.set(null, null);
		KeyValueStore fresh = KeyValueStore.getInstance("kv");
		assertEquals("v\u00e4lue", fresh.getString("k\u00e9y"));
		assertFalse(fresh.contains("other"));
	}

	@Test
	public void propertiesSplitAtTheFirstEqualsAndSplitKeepsEmptyFields() {
		// "A=1\r\n" gives "1" with the CR dropped, PROD0 keeps its later '=', "no line" lacks '='
		// and "=v" has an empty key, so neither counts, and " x " keeps its spaces: three entries.
		Hashtable t = TextCodec.parseProperties("A=1\r\nPROD0=L|V:1=2:X\nno line\n=v\nB= x \n".getBytes());
		assertEquals("1", t.get("A"));
		assertEquals("L|V:1=2:X", t.get("PROD0"));
		assertEquals(" x ", t.get("B"));
		assertEquals(3, t.size());
		assertNull(TextCodec.parseProperties(new byte[] {(byte) 0xff, (byte) 0xfe}));
		// Empty fields survive, trailing ones included: "a,,b;" gives a, "", b, "".
		assertEquals(Arrays.asList("a", "", "b", ""), Arrays.asList(TextCodec.split("a,,b;", ",;")));
	}

	@Test
	public void dayNumbersCountFrom1980AndHandleLeapDays() {
		// Day 1 is 1 Jan 1980 (month 0), and day 60 is 29 Feb 1980, since 31 + 29 = 60.
		CalendarDate d = LocalizedTexts.dayNumberToDate(1);
		assertEquals(Arrays.asList(1980, 0, 1), Arrays.asList(d.getField(Calendar.YEAR), d.getField(Calendar.MONTH), d.getField(Calendar.DAY_OF_MONTH)));
		d = LocalizedTexts.dayNumberToDate(60);
		assertEquals(Arrays.asList(1, 29), Arrays.asList(d.getField(Calendar.MONTH), d.getField(Calendar.DAY_OF_MONTH)));
		for (int day : new int[] {59, 61, 366, 367, 1522, 17000}) {
			assertEquals(day, LocalizedTexts.dateToDayNumber(LocalizedTexts.dayNumberToDate(day)));
		}
		// Day 10 is 10 Jan 1980, and 2530 reads as 25:30, which rolls into 11 Jan at 01:30.
		d = LocalizedTexts.makeDateTime(10, 2530);
		assertEquals(Arrays.asList(11, 1, 30), Arrays.asList(d.getField(Calendar.DAY_OF_MONTH), d.getField(Calendar.HOUR_OF_DAY), d.getField(Calendar.MINUTE)));
	}

	@Test
	public void calendarOffsetRoundsToHalfHoursAndIsRestoredAtStart() {
		CalendarDate.initOffsets();
		CalendarDate now = new CalendarDate();
		// A 20-minute lead rounds up to 30 minutes, 1,800,000 ms, stored as a string under
		// "offset" in the MyCalendar store.
		now.setMillis(now.getMillis() + 20 * 60 * 1000);
		CalendarDate.calibrateOffset(now);
		assertEquals(String.valueOf(30 * 60 * 1000), KeyValueStore.getInstance("MyCalendar").getString("offset"));
		long shifted = new CalendarDate().getMillis();
		// initOffsets reloads the stored offset, so new dates are again shifted as before; the
		// 2-second tolerance covers the time passed between the two reads.
		CalendarDate.initOffsets();
		assertEquals(shifted, new CalendarDate().getMillis(), 2000);
	}

	@Test
	public void locationItemParsesWhatItEncodes() {
		LocationItem item = new LocationItem("Talnolor Hbf", 8000001, 8680000, 50110000);
		LocationItem back = LocationItem.parse("Talnolor Hbf", item.toParamString());
		assertEquals(item.getEncodedValue(), back.getEncodedValue());
		assertEquals(Arrays.asList(item.getType(), 8680000, 50110000), Arrays.asList(back.getType(), back.getX(), back.getY()));
		// Type 2 with no coordinates in the string parses to x and y 0.
		back = LocationItem.parse("x", "A=2@O=Street 1\n2");
		assertEquals(Arrays.asList(2, 0, 0), Arrays.asList(back.getType(), back.getX(), back.getY()));
	}

	@Test
	public void dataFileReadsHeaderStringsAndExtensionAndRejectsOtherVersions() throws Exception {
		InputStream in = BaseMapActivity.activity.getResources().openRawResource(R.raw.plandata);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		for (int b; (b = in.read()) >= 0;) {
			out.write(b);
		}
		byte[] plan = out.toByteArray();
		DataFile f = new DataFile(plan);
		assertEquals("Talnolor Hbf - Seestadt", f.getName());
		assertEquals("---", f.getNote());
		assertEquals(1, f.getExtraVersion());
		assertTrue(f.isVersionSixOrLater());
		// Overwriting the first byte with 7 makes the constructor reject the data with "Wrong Data
		// Version".
		plan[0] = 7;
		try {
			new DataFile(plan);
			fail();
		} catch (Exception e) {
			assertEquals("Wrong Data Version", e.getMessage());
		}
	}
}
