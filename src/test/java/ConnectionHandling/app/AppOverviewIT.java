/*
 * Integration tests for the /getclocks.html day overview. Before each test, a person with app id
 * ITAPP001 is seeded with account rows in the monthly ct tables, bookings in the bk tables, an
 * absence code and named counters. Each test then compares the whole answer with a string built by
 * the day, accounts and time helpers. The appid cookie picks the person, and the yyyyMMdd start
 * and end parameters pick the range. Setup first runs the cleanup, so rows left by an aborted run
 * cannot clash with the inserts.
 */
package ConnectionHandling.app;

import static ConnectionHandling.app.IntegrationSupport.execute;
import static ConnectionHandling.app.IntegrationSupport.get;
import static ConnectionHandling.app.IntegrationSupport.queryString;
import static ConnectionHandling.app.IntegrationSupport.together;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class AppOverviewIT {

    /**
     * These are the months the inserts touch; the cleanup creates their ct and bk tables from the
     * templates when absent, so no insert or delete meets a missing table.
     */
    private static final String[] MONTHS = {"200101", "200102", "209912"};
    private static final String[] GERMAN = {"Ist", "Soll", "Tagessaldo", "Pause", "Saldo"};
    private static final String[] ENGLISH = {"Actual", "Target", "Daily balance", "Break", "Balance"};
    /**
     * Counts the server's sessions on the timeclock schema, to see whether a request leaves
     * connections behind.
     */
    private static final String OPEN_CONNECTIONS = "select count(*) from information_schema.processlist where db='timeclock'";
    private static final String NO_ACCOUNTS = accounts(GERMAN, "00:00", "00:00", "00:00", "00:00", "00:00");

    @Before
    public void insertPerson() throws Exception {
        removeTestRows();
        execute("insert into persstam (filenr, appid) values ('IT0001', 'ITAPP001')");
        execute("insert into mcdef (code, name, short, color) values (901, 'IT absence', 'ITA', 255)");
        execute("insert into cntnames (code, type, name) values (3, 'T', 'IT overtime'), (2, 'F', 'IT meals')");
        // Minutes render as hh:mm: 480 is 08:00, 450 is 07:30 and saldo -90 is -01:30. Mc 901
        // shows as the day's IT absence, and the expected Brk of 00:30 matches hard13 20 plus
        // hard14 10 set below.
        account("20010110", 480, 450, 30, -90, 901, 1020, 300);
        // Time3 120 is expected as T3 "IT overtime" at 02:00 and count2 3 as C2 "IT meals" with a
        // plain 3. Time55 75 appears as T55 01:15 only once ext_accounts is set.
        execute("update ct200101 set hard13=20, hard14=10, time3=120, time55=75, count2=3 where datum='20010110'");
        account("20010111", 300, 450, -150, -240, 0, 900, 0);
        // 960 (16:00) goes in before 420 (07:00), yet the expectation lists 07:00 first, so the
        // answer must order bookings by time.
        booking("20010110", 960, 0, null, null);
        // Only this booking has mc 901, so only it expects ITA. Geolong 13.4 and geolat 52.5 come
        // back as longitude and latitude.
        booking("20010110", 420, 901, "13.4", "52.5");
        booking("20010111", 480, 0, null, null);
        // Night shift starting at 1260 (21:00). Hard11 1800 lies past midnight (1440): after the
        // next morning's 05:00 (1740) and before its 07:00 (1860), which is where the expected
        // 15th stops.
        account("20010115", 0, 0, 0, 0, 0, 1800, 1200);
        booking("20010115", 1260, 0, null, null);
        booking("20010116", 300, 0, null, null);
        booking("20010116", 420, 0, null, null);
        // The same shift on the last day of January, whose next morning is in bk200102.
        account("20010131", 0, 0, 0, 0, 0, 1800, 1200);
        booking("20010131", 1260, 0, null, null);
        booking("20010201", 300, 0, null, null);
        booking("20010201", 420, 0, null, null);
        // A far future day with a full account row and a booking, which the test expects back with
        // zero accounts and no bookings.
        account("20991230", 480, 450, 30, 30, 0, 1020, 300);
        booking("20991230", 480, 0, null, null);
    }

    @After
    public void removeTestRows() throws Exception {
        execute("delete from persstam where filenr='IT0001'");
        execute("delete from mcdef where code=901");
        execute("delete from cntnames where name like 'IT %'");
        execute("delete from generaloptions where id in ('Language', 'ext_accounts')");
        for (String month : MONTHS) {
            execute("create table if not exists ct" + month + " like ct");
            execute("create table if not exists bk" + month + " like bk");
            execute("delete from ct" + month + " where cardnr='IT0001'");
            execute("delete from bk" + month + " where persid='IT0001'");
        }
    }

    @Test
    public void eachDayOfTheRangeWithItsAccountsAndBookings() throws Exception {
        assertEquals(tenthOfJanuary(GERMAN, "")
                + day("11.01.2001", accounts(GERMAN, "05:00", "07:30", "-02:30", "00:00", "-04:00"), time("08:00", "", "", "")),
                get("/getclocks.html?start=20010110&end=20010111", "appid=ITAPP001"));
    }

    @Test
    public void nightShiftTakesTheNextMorningUpToItsEnd() throws Exception {
        String shift = day("15.01.2001", NO_ACCOUNTS,
                time("21:00", "", "", "") + time("05:00", "", "", ""));
        assertEquals(shift, get("/getclocks.html?start=20010115&end=20010115", "appid=ITAPP001"));
        assertEquals(shift.replace("15.01.2001", "31.01.2001"), get("/getclocks.html?start=20010131&end=20010131", "appid=ITAPP001"));
        // The 16th has no account row, yet both morning bookings show there, even though 05:00
        // also belongs to the 15th's shift.
        assertEquals(day("16.01.2001", NO_ACCOUNTS, time("05:00", "", "", "") + time("07:00", "", "", "")),
                get("/getclocks.html?start=20010116&end=20010116", "appid=ITAPP001"));
    }

    @Test
    public void noDataForAFutureDayOrAnUnknownAppId() throws Exception {
        assertEquals(day("30.12.2099", NO_ACCOUNTS, ""),
                get("/getclocks.html?start=20991230&end=20991230", "appid=ITAPP001"));
        get("/getclocks.html?start=20010110&end=20010110", "appid=ITAPP001");
        assertEquals(day("10.01.2001", NO_ACCOUNTS, ""),
                get("/getclocks.html?start=20010110&end=20010110", "session=1; appid=ITNOONE1"));
    }

    @Test
    public void optionsGiveTheNamesInLang1AndAllNinetyNineAccounts() throws Exception {
        // Language 1 switches the five names to English. Ext_accounts adds T55, which has no
        // cntnames row and so is expected with its id as its name.
        execute("insert into generaloptions (id, buffer) values ('Language', 1), ('ext_accounts', 1)");
        assertEquals(tenthOfJanuary(ENGLISH, "<#ACCOUNTID#>T55<#ACCOUNTNAME#>T55<#ACCOUNTVALUE#>01:15"),
                get("/getclocks.html?start=20010110&end=20010110", "appid=ITAPP001"));
    }

    @Test
    public void requestsAtTheSameTimeEachGetTheirOwnPersonsDay() throws Exception {
        List<String> days = new ArrayList<>();
        List<Callable<String>> requests = new ArrayList<>();
        for (int i = 0; i < 10; i++) {
            // Even requests ask for the seeded person and odd ones for an unknown app id, so
            // answers mixed between concurrent requests would break the ordered comparison.
            String cookie = i % 2 == 0 ? "appid=ITAPP001" : "appid=ITNOONE1";
            days.add(i % 2 == 0 ? tenthOfJanuary(GERMAN, "") : day("10.01.2001", NO_ACCOUNTS, ""));
            requests.add(() -> get("/getclocks.html?start=20010110&end=20010110", cookie));
        }
        assertEquals(days, together(requests));
    }

    @Test
    public void aMonthWithoutTablesLeavesNoConnectionOpen() throws Exception {
        int open = Integer.parseInt(queryString(OPEN_CONNECTIONS));
        get("/getclocks.html?start=19990101&end=19990101", "appid=ITAPP001");
        assertTrue(Integer.parseInt(queryString(OPEN_CONNECTIONS)) <= open);
    }

    /** 10.01.2001 as inserted, with the account names given and any further time account after T3. */
    private static String tenthOfJanuary(String[] names, String moreTimeAccounts) {
        return day("10.01.2001", "<#DAILYMC#>IT absence" + accounts(names, "08:00", "07:30", "00:30", "00:30", "-01:30")
                        + "<#ACCOUNTID#>T3<#ACCOUNTNAME#>IT overtime<#ACCOUNTVALUE#>02:00" + moreTimeAccounts
                        + "<#ACCOUNTID#>C2<#ACCOUNTNAME#>IT meals<#ACCOUNTVALUE#>3",
                time("07:00", "ITA", "52.5", "13.4") + time("16:00", "", "", ""));
    }

    private static void account(String date, int ist, int soll, int dsaldo, int saldo, int mc, int hard11, int hard12) throws Exception {
        // The table comes from the date's first six characters, e.g. 20010110 goes to ct200101,
        // which must be in MONTHS to exist and be cleaned.
        execute("insert into ct" + date.substring(0, 6) + " (cardnr, datum, ist, soll, dsaldo, saldo, mc, hard11, hard12)"
                + " values ('IT0001', ?, ?, ?, ?, ?, ?, ?, ?)", date, ist, soll, dsaldo, saldo, mc, hard11, hard12);
    }

    private static void booking(String date, int time, int mc, String geolong, String geolat) throws Exception {
        // Geolong precedes geolat here, while the time helper takes latitude first.
        execute("insert into bk" + date.substring(0, 6) + " (persid, date, time, mc, geolong, geolat) values ('IT0001', ?, ?, ?, ?, ?)",
                date, time, mc, geolong, geolat);
    }

    private static String day(String date, String accounts, String bookings) {
        return "<#DATE# " + date + "><#ACCOUNTS#>" + accounts + "</#ACCOUNTS#>" + bookings + "</#DATE#>";
    }

    private static String accounts(String[] names, String ist, String soll, String dsaldo, String brk, String saldo) {
        return "<#ACCOUNTID#>Ist<#ACCOUNTNAME#>" + names[0] + "<#ACCOUNTVALUE#>" + ist
                + "<#ACCOUNTID#>Soll<#ACCOUNTNAME#>" + names[1] + "<#ACCOUNTVALUE#>" + soll
                + "<#ACCOUNTID#>DSaldo<#ACCOUNTNAME#>" + names[2] + "<#ACCOUNTVALUE#>" + dsaldo
                + "<#ACCOUNTID#>Brk<#ACCOUNTNAME#>" + names[3] + "<#ACCOUNTVALUE#>" + brk
                + "<#ACCOUNTID#>Saldo<#ACCOUNTNAME#>" + names[4] + "<#ACCOUNTVALUE#>" + saldo;
    }

    private static String time(String time, String mcshort, String latitude, String longitude) {
        // Nothing follows COLOR, so every expectation demands an empty color, even for the 901
        // booking whose mcdef color is 255.
        return "<#TIMESTAMP#><#TIME#>" + time + "<#COLOR#><#MCSHORT#>" + mcshort
                + "<#LATITUDE#>" + latitude + "<#LONGITUDE#>" + longitude + "</#TIMESTAMP#>";
    }
}
