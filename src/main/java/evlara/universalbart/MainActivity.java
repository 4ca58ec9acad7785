/*
 * Lets the user pick two stations from drop-down lists and shows the next three scheduled trips
 * between them. Choices land in the dest and arrive fields through onItemSelected. onTimeRequest
 * checks them, then parseStationSelection turns the display names into short station codes and
 * builds the schedule and estimate query URLs into shared fields. A TripDetailsGet task then
 * fetches and parses both XML responses off the UI thread and hands back a flat list of strings,
 * which onPostExecute writes into three trip rows. parseStationSelection must run before the task
 * starts, because the task reads url and estimateURL instead of taking parameters.
 */
package evlara.universalbart;

import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.HashMap;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Acts as the selection listener for both spinners, so one onItemSelected call serves the origin
 * and the arrival list.
 */
public class MainActivity extends AppCompatActivity implements AdapterView.OnItemSelectedListener {
    /**
     * Display names as shown in the spinners, not station codes; both stay null until the matching
     * spinner reports a selection.
     */
    String dest, arrive;
    /**
     * Set by parseStationSelection and read later by the background task, so they always hold the
     * URLs of the most recent request.
     */
    String url = null;
    String estimateURL = null;
    /**
     * Maps spinner display text to station codes; it is refilled on every request, and since put
     * overwrites equal keys it never grows past one entry per station.
     */
    HashMap<String, String> stations = new HashMap<>();
    /**
     * Wires the layout's two spinners to the same station list and registers this activity as
     * their selection listener.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        //destinations selector (Destination)
        Spinner spinner = findViewById(R.id.destination);
        // Both spinners end up sharing this single adapter, so they always offer the same station
        // names in the same order.
        ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(this,
                R.array.stations, android.R.layout.simple_spinner_item);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinner.setAdapter(adapter);

        //destinations selector (Arrival)
        Spinner spinner2 = findViewById(R.id.arrival);

        ArrayAdapter.createFromResource(this,
                R.array.stations, android.R.layout.simple_spinner_item);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinner2.setAdapter(adapter);

        // Must come after setAdapter so the listener sees selections made from the populated list.
        spinner.setOnItemSelectedListener(this);
        spinner2.setOnItemSelectedListener(this);
    }

    /**
     * Click handler for the request button: it shows a toast for incomplete input, otherwise
     * builds the URLs and starts a fetch.
     */
    public void onTimeRequest(View view){
        // Rejects a spinner that has not reported a selection yet (null) or still shows the
        // placeholder entry.
        if(dest==null||arrive==null||dest.equals("Select an Item")||arrive.equals("Select an Item")) {
            Toast toast = Toast.makeText(this, "Please fill in all fields", Toast.LENGTH_SHORT);
            toast.show();
        } else {
            if (dest.equals("Select an Item")) {
                Toast toast = Toast.makeText(this, "Please fill in all fields", Toast.LENGTH_SHORT);
                toast.show();
            } else {
                if (arrive.equals("Select an Item")) {
                    Toast toast = Toast.makeText(this, "Please fill in all fields", Toast.LENGTH_SHORT);
                    toast.show();
                }else {
                    if (arrive == dest) {
                        Toast toast = Toast.makeText(this, "Arrival cannot equal destination", Toast.LENGTH_SHORT);
                        toast.show();
                    } else {
                        // Order matters: the task reads the url fields this call sets, so starting
                        // it first would fetch the previous or a null URL.
                        parseStationSelection(dest, arrive);
                        new TripDetailsGet().execute();
                    }
                }
            }
        }
    }

    /**
     * Builds both query URLs from the two display names; the Void return type only allows null, so
     * callers use the fields it sets, not the result.
     */
    public Void parseStationSelection(String destinationName, String arrivalName){
        // Keys must match the spinner text exactly, including its spelling, or get returns null
        // for that station.
        stations.put("12th St. Oakland City Center", "12th");
        stations.put("16th St. Mission", "16th");
        stations.put("19th St. Oakland", "19th");
        stations.put("24th St. Mission", "24th");
        stations.put("Ashby(Berkeley)", "ashb");
        stations.put("Balboa Park (SF)", "balb");
        stations.put("Bay Fair (San Leandro)", "bayf");
        stations.put("Castro Valley", "cast");
        stations.put("Civic Center (SF)", "civc");
        stations.put("Coliseum", "cols");
        stations.put("Colma", "colm");
        stations.put("Concord", "conc");
        stations.put("Daly City", "daly");
        stations.put("Downtown Berkeley", "dbrk");
        stations.put("Dublin/Pleasanton", "dubl");
        stations.put("El Cerrito del Norte", "deln");
        stations.put("El Cerrito Plaza", "plza");
        stations.put("Embarcadero", "embr");
        stations.put("Fremont", "frmt");
        stations.put("Fruitvale", "ftvl");
        stations.put("Glen Park", "glen");
        stations.put("Hayward", "hayw");
        stations.put("Lafayette", "lafy");
        stations.put("Lake Merrit", "lake");
        stations.put("MacArthur", "mcar");
        stations.put("Milbrae", "mlbr");
        stations.put("Montgomery St.", "mont");
        stations.put("North Berkeley", "nbrk");
        stations.put("North Concord/Martinez", "ncon");
        stations.put("Oakland Internationall Airport", "oakl");
        stations.put("Orinda", "orin");
        stations.put("Pittsburg/Bay Point", "pitt");
        stations.put("Pleasant Hill", "phil");
        stations.put("Powell St.", "powl");
        stations.put("Richmond", "rich");
        stations.put("Rockridge", "rock");
        stations.put("San Bruno", "sbrn");
        stations.put("San Francisco International Airport", "sfia");
        stations.put("San Leandro", "sanl");
        stations.put("South Hayward", "shay");
        stations.put("South San Francisco", "ssan");
        stations.put("Union City", "ucty");
        stations.put("Walnut Creek", "wcrk");
        stations.put("West Dublin", "wdub");
        stations.put("West Oakland", "woak");
        if(stations.get(destinationName)=="Select an Item"){
            url = "http://api.bart.gov/api/sched.aspx?cmd=depart&orig=sanl&dest=cast&date=now&key=YOUR_API_KEY&b=0&a=3&l=1";
            estimateURL = "http://api.bart.gov/api/etd.aspx?cmd=etd&orig=cast&key=YOUR_API_KEY";
        }
        if(stations.get(arrivalName)=="Select an Item"){
            url = "http://api.bart.gov/api/sched.aspx?cmd=depart&orig=sanl&dest=cast&date=now&key=YOUR_API_KEY&b=0&a=3&l=1";
            estimateURL = "http://api.bart.gov/api/etd.aspx?cmd=etd&orig=cast&key=YOUR_API_KEY";
        }else {
            // Example: origin "Fremont" and arrival "Daly City" give orig=frmt&dest=daly in the
            // schedule URL and orig=frmt in the estimate URL; b=0&a=3 asks for trips after the
            // current time, which is why three result rows exist.
            url = "http://api.bart.gov/api/sched.aspx?cmd=depart&orig=" + stations.get(destinationName) + "&dest=" + stations.get(arrivalName) + "&date=now&key=YOUR_API_KEY&b=0&a=3&l=1";
            estimateURL = "http://api.bart.gov/api/etd.aspx?cmd=etd&orig=" + stations.get(destinationName) + "&key=YOUR_API_KEY";
        }
        return null;
    }
    /**
     * Tells the two spinners apart by view id and stores the chosen text in the matching field; a
     * later change simply overwrites it.
     */
    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
        if(parent.getId()==R.id.destination) {
            dest = (String) parent.getSelectedItem();
        }
        if(parent.getId()==R.id.arrival) {
            arrive = (String) parent.getSelectedItem();
        }
    }

    /**
     * Only shows a toast; dest and arrive keep whatever value they last had.
     */
    @Override
    public void onNothingSelected(AdapterView<?> parent) {
        Toast toast = Toast.makeText(this, "Error occured", Toast.LENGTH_LONG);
        toast.show();
    }

    /**
     * Runs both network requests off the UI thread and returns the flat trip list to onPostExecute
     * on the UI thread.
     */
    private class TripDetailsGet extends AsyncTask<Void, Void, ArrayList<String>> {

        /**
         * Result layout: three strings per trip (departure, arrival, fare) at indexes 0 to 8, then
         * the first estimate at index 9 if the second request succeeds.
         */
        @Override
        protected ArrayList<String> doInBackground(Void... params) {
            ArrayList<String> tripInfo = new ArrayList<>();
            try {
                URL apiURL = new URL(url);
                URLConnection conn = apiURL.openConnection();
                DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
                DocumentBuilder builder = factory.newDocumentBuilder();
                Document doc = builder.parse(conn.getInputStream());

                // list containing each "trip" listed in the XML
                NodeList listOfTrips = doc.getElementsByTagName("trip");

                //Collect Trip Details
                for (int i = 0; i < listOfTrips.getLength(); i++) {
                    // Reads the attributes each trip element carries; a missing attribute comes
                    // back from getAttribute as an empty string, not null.
                    Element trip = (Element) listOfTrips.item(i);
                    String leaveTime = trip.getAttribute("origTimeMin");
                    tripInfo.add(leaveTime);
                    String arrivalTime = trip.getAttribute("destTimeMin");
                    tripInfo.add(arrivalTime);
                    String fare = trip.getAttribute("fare");
                    tripInfo.add(fare);
                }
                // fewer than three trips, e.g. late at night: the missing ones show blank
                while (!tripInfo.isEmpty() && tripInfo.size() < 9) {
                    // An empty list is left empty on purpose, so a failed or empty schedule reply
                    // still reaches onPostExecute with fewer than nine entries.
                    tripInfo.add("");
                }

                // The estimate request reuses the conn, factory and builder variables; the trip
                // strings already in the list are kept.
                URL estimateApiURL = new URL(estimateURL);
                conn = estimateApiURL.openConnection();
                factory = DocumentBuilderFactory.newInstance();
                builder = factory.newDocumentBuilder();
                doc = builder.parse(conn.getInputStream());

                // list containing arrival estimates
                NodeList estimatesOfTrains = doc.getElementsByTagName("minutes");
                
                // If the reply has no minutes element, item(0) is null and the resulting exception
                // is caught below, leaving the nine trip entries in place.
                tripInfo.add(estimatesOfTrains.item(0).getTextContent());
            } catch(Exception e) {
                // Any failure ends the work early, and the list is returned with whatever it held
                // at that point.
                e.printStackTrace();
            }
            // Never null: at worst an empty list, which onPostExecute treats like an offline
            // result.
            return tripInfo;
        }

        /**
         * Runs on the UI thread, so it can look up and update views directly.
         */
        @Override
        protected void onPostExecute(ArrayList<String> result){
            //trip times
            TextView tripOneDetails = findViewById(R.id.tripOne);
            TextView tripTwoDetails = findViewById(R.id.tripTwo);
            TextView tripThreeDetails = findViewById(R.id.tripThree);

            //trip minutes
            TextView tripOneArrivalMinutes = findViewById(R.id.minutesOne);
            TextView tripTwoArrivalMinutes = findViewById(R.id.minutesTwo);
            TextView tripThreeArrivalMinutes = findViewById(R.id.minutesThree);

            //trip labels
            TextView tripOneLabel = findViewById(R.id.textView);
            TextView tripTwoLabel = findViewById(R.id.textView1);
            TextView tripThreeLabel = findViewById(R.id.textView4);

            // trip layouts
            RelativeLayout tripOneLayout = findViewById(R.id.layoutOne);
            RelativeLayout tripTwoLayout = findViewById(R.id.layoutTwo);
            RelativeLayout tripThreeLayout = findViewById(R.id.layoutThree);

            // Fewer than nine entries means the schedule part did not complete; the padding above
            // guarantees nine whenever at least one trip was parsed.
            if(result.size() < 9){
                Toast toast = Toast.makeText(MainActivity.this, "Please connect to the internet!" + url, Toast.LENGTH_LONG);
                toast.show();
            }else {
                tripOneLabel.setText("Trip One:");
                tripTwoLabel.setText("Trip Two:");
                tripThreeLabel.setText("Trip Three:");
                // Trip n uses indexes 3(n-1), 3(n-1)+1 and 3(n-1)+2; for example trip two shows
                // its departure from index 3, arrival from 4 and fare from 5.
                tripOneArrivalMinutes.setText(result.get(0));
                tripOneDetails.setText("Arrives: " + result.get(1) + "\nFare: " + result.get(2));
                tripTwoArrivalMinutes.setText(result.get(3));
                tripTwoDetails.setText("Arrives: " + result.get(4) + "\nFare: " + result.get(5));
                tripThreeArrivalMinutes.setText(result.get(6));
                tripThreeDetails.setText("Arrives: " + result.get(7) + "\nFare: " + result.get(8));
                // The backgrounds are set only after a successful fetch, so the rows stay plain
                // until trips have been shown.
                tripOneLayout.setBackgroundResource(R.drawable.background);
                tripTwoLayout.setBackgroundResource(R.drawable.background);
                tripThreeLayout.setBackgroundResource(R.drawable.background);


                Toast toast = Toast.makeText(MainActivity.this, "Times Fetched", Toast.LENGTH_SHORT);
                toast.show();
            }
        }
    }
}
