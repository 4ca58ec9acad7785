/*
 * Drives MainActivity under Robolectric through its two station pickers and its Get Times button,
 * then checks the toasts it shows and the trip panels it fills. open() builds a fresh activity
 * before each test. The network tests start BartApiStub on a free local port and point the JVM's
 * HTTP proxy properties at it, so the app's requests to the BART host reach that server instead.
 * The button's work ends off the main thread, so pressButton keeps idling the main looper until a
 * toast appears.
 */
package evlara.universalbart;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Spinner;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.net.ServerSocket;
import java.time.LocalTime;
import java.time.format.DateTimeFormatter;
import java.util.Locale;

import bartstub.BartApiStub;
import com.sun.net.httpserver.HttpServer;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private MainActivity activity;
    private Spinner destination, arrival;
    private TextView button;

    @Before
    public void open() {
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        destination = activity.findViewById(R.id.destination);
        arrival = activity.findViewById(R.id.arrival);
        // The button is taken as the third child of the destination picker's parent, so moving
        // views in that layout breaks every test that presses it.
        button = (TextView) ((ViewGroup) destination.getParent()).getChildAt(2);
    }

    private void pick(Spinner spinner, String station) {
        spinner.setSelection(((ArrayAdapter) spinner.getAdapter()).getPosition(station));
        // Spinner delivers onItemSelected through a posted message, so the main looper must be
        // idled before the activity sees the choice.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private String pressButton() throws InterruptedException {
        button.performClick();
        // Waits at most 200 × 50 ms, about 10 s, for a toast. Each round runs what the background
        // fetch posted back to the main thread. Once any toast exists the loop does not wait, so a
        // later call returns whatever toast is newest, and null if none came in time.
        for (int i = 0; i < 200 && ShadowToast.getTextOfLatestToast() == null; i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        return ShadowToast.getTextOfLatestToast();
    }

    private String getTimesThroughProxy(int port) throws InterruptedException {
        // These are JVM-wide settings and nothing clears them, so they remain for any test that
        // runs afterwards in the same JVM.
        System.setProperty("http.proxyHost", "localhost");
        System.setProperty("http.proxyPort", String.valueOf(port));
        pick(destination, "Coliseum");
        pick(arrival, "Concord");
        return pressButton();
    }

    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    @Test
    public void opensWithBothPickersFilledButtonAndEmptyPanels() {
        for (Spinner spinner : new Spinner[] {destination, arrival}) {
            // There are 46 entries: the "Select an Item" prompt at position 0, then 45 stations,
            // with West Oakland last at index 45.
            assertEquals(46, spinner.getCount());
            assertEquals("Select an Item", spinner.getSelectedItem());
            assertEquals("West Oakland", spinner.getItemAtPosition(45));
        }
        assertEquals("Get Times", button.getText());
        assertEquals("", text(R.id.tripOne) + text(R.id.minutesTwo) + text(R.id.textView4));
        // every station in the pickers has a code, or the request asks for orig=null
        for (String station : activity.getResources().getStringArray(R.array.stations)) {
            activity.parseStationSelection(station, station);
            assertTrue(station, station.equals("Select an Item") || !activity.url.contains("null"));
        }
    }

    @Test
    public void pickingStationsRecordsThemAndNothingSelectedShowsAnError() {
        pick(destination, "Concord");
        pick(arrival, "Fremont");
        assertEquals("Concord", activity.dest);
        assertEquals("Fremont", activity.arrive);
        // Robolectric gives no user action that clears a Spinner, so the listener's
        // nothing-selected callback is called directly.
        destination.getOnItemSelectedListener().onNothingSelected(destination);
        assertEquals("Error occured", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void buttonChecksTheInput() throws Exception {
        pick(destination, "Concord");
        // Arrival still shows "Select an Item" here, which is what counts as an empty field.
        assertEquals("Please fill in all fields", pressButton());
        pick(arrival, "Concord");
        assertEquals("Arrival cannot equal destination", pressButton());
    }

    @Test
    public void getsTimesFromTheServer() throws Exception {
        // Port 0 lets the system choose a free port; the real one is read back from the server's
        // address.
        HttpServer server = BartApiStub.start(0);
        try {
            assertEquals("Times Fetched", getTimesThroughProxy(server.getAddress().getPort()));
        } finally {
            server.stop(0);
        }
        // Panels come in groups of four per trip: label, departure time, arrival-and-fare text and
        // the layout. Trip i therefore uses indexes 4*i to 4*i+3.
        int[] panels = {R.id.textView, R.id.minutesOne, R.id.tripOne, R.id.layoutOne, R.id.textView1, R.id.minutesTwo,
                R.id.tripTwo, R.id.layoutTwo, R.id.textView4, R.id.minutesThree, R.id.tripThree, R.id.layoutThree};
        String[] labels = {"Trip One:", "Trip Two:", "Trip Three:"};
        DateTimeFormatter time = DateTimeFormatter.ofPattern("h:mm a", Locale.US);
        // The server times trips from the current clock, so the first departure is read from the
        // screen. At 10:07 the wait is 8 minutes, giving departures of 10:15, 10:30 and 10:45. Two
        // stations apart means a ride of 4+3·2 = 10 minutes and a fare of 2.10+0.20·2 = 2.50.
        LocalTime first = LocalTime.parse(text(R.id.minutesOne), time);
        for (int i = 0; i < 3; i++) {
            // the stand-in: trips every 15 minutes; Coliseum to Concord, 2 places apart, takes 10 minutes for 2.50
            LocalTime leave = first.plusMinutes(15 * i);
            assertEquals(labels[i], text(panels[4 * i]));
            assertEquals(leave.format(time), text(panels[4 * i + 1]));
            assertEquals("Arrives: " + leave.plusMinutes(10).format(time) + "\nFare: 2.50", text(panels[4 * i + 2]));
            assertNotNull(activity.findViewById(panels[4 * i + 3]).getBackground());
        }
    }

    @Test
    public void fewerThanThreeTripsLeaveTheOtherPanelsBlank() throws Exception {
        HttpServer server = BartApiStub.start(0);
        // the last trip of the night
        server.createContext("/api/sched.aspx", exchange -> {
            exchange.sendResponseHeaders(200, 0);
            exchange.getResponseBody().write("<root><trip origTimeMin=\"12:05 AM\"/></root>".getBytes());
            exchange.close();
        });
        try {
            assertEquals("Times Fetched", getTimesThroughProxy(server.getAddress().getPort()));
        } finally {
            server.stop(0);
        }
        assertEquals("12:05 AM", text(R.id.minutesOne) + text(R.id.minutesTwo) + text(R.id.minutesThree));
    }

    @Test
    public void withoutAConnectionAsksToConnect() throws Exception {
        int closedPort;
        // Binding and then closing the socket yields a port that nothing listens on, so the proxy
        // connection is refused.
        try (ServerSocket socket = new ServerSocket(0)) {
            closedPort = socket.getLocalPort();
        }
        // The toast joins the message with the request URL. That shows the stations mapped to cols
        // and conc and a request for a=3 trips.
        assertEquals("Please connect to the internet!http://api.bart.gov/api/sched.aspx?cmd=depart&orig=cols&dest=conc"
                + "&date=now&key=YOUR_API_KEY&b=0&a=3&l=1", getTimesThroughProxy(closedPort));
    }
}
