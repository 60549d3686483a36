/*
 * Robolectric tests that open BrowseCityActivity and walk its continent, country, state and city
 * lists against a local HTTP server, reached through the http.proxyHost and http.proxyPort system
 * properties. Before each test a WeatherServer starts on a free port with stubs/weather-data.txt;
 * after each test it stops and the properties are cleared. Helpers open the activity, tap rows and
 * wait for each load by polling the progress dialog. Tests cover back navigation, the letter grid,
 * error toasts, timeouts, the banner, the saved city and HttpRequest's URL.
 */
package com.evrotia.goscreenlock.theme.cjpspacecraft.weather.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.evrotia.goscreenlock.theme.cjpspacecraft.R;
import com.evrotia.goscreenlock.theme.cjpspacecraft.weather.common.ResponseUtils;
import com.evrotia.goscreenlock.theme.cjpspacecraft.weather.http.HttpRequest;
import com.evrotia.goscreenlock.theme.cjpspacecraft.weather.model.CityItem;
import com.sun.net.httpserver.HttpServer;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import stubs.WeatherServer;

@RunWith(RobolectricTestRunner.class)
public class BrowseCityActivityTest {

	/**
	 * The package that the banner's market link names, and whose installation hides the banner.
	 */
	private static final String WIDGET = "com.gau.go.launcherex.gowidget.weatherwidget";

	private HttpServer server;
	private ActivityController<BrowseCityActivity> controller;
	private BrowseCityActivity activity;

	@Before
	public void startServer() throws IOException {
		server = WeatherServer.start(0, Paths.get("stubs/weather-data.txt"));
		// Port 0 took a free port, so the proxy must point at whichever port the server got.
		proxyTo(server.getAddress().getPort());
	}

	@After
	public void stopServer() {
		server.stop(0);
		System.clearProperty("http.proxyHost");
		System.clearProperty("http.proxyPort");
	}

	/** Sends the code's weather.example requests to this machine's port. */
	private static void proxyTo(int port) {
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", String.valueOf(port));
	}

	/** Replaces the stand-in with a server that gives every request the same answer. */
	private void answerWith(String body) throws IOException {
		server.stop(0);
		// The old server is stopped first; the new one answers every path with status 200 and the
		// given body, and the proxy follows it to its new port.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", exchange -> {
			byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
			exchange.sendResponseHeaders(200, bytes.length);
			exchange.getResponseBody().write(bytes);
			exchange.close();
		});
		server.start();
		proxyTo(server.getAddress().getPort());
	}

	/** Starts the activity as Android does and waits for its first load. */
	private void open() {
		// setup runs the lifecycle through resume; awaitLoad then relies on the dialog that the
		// first load shows.
		controller = Robolectric.buildActivity(BrowseCityActivity.class).setup();
		activity = controller.get();
		awaitLoad();
	}

	/** Each load shows the progress dialog until its answer is on screen. */
	private static void awaitLoad() {
		// Takes the most recent dialog and polls for up to 20 s, idling the main looper so results
		// posted from the background can run; it fails if the dialog is still showing after that.
		Dialog dialog = ShadowDialog.getLatestDialog();
		long deadline = System.currentTimeMillis() + 20000;
		while (dialog.isShowing() && System.currentTimeMillis() < deadline) {
			shadowOf(Looper.getMainLooper()).idle();
			try {
				Thread.sleep(10);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
		}
		assertFalse(dialog.isShowing());
	}

	private void tap(int... positions) {
		for (int position : positions) {
			// Passes a null view and an id equal to the position; each tap waits for its own load,
			// so tap(1, 0, 0) goes down three levels.
			list().performItemClick(null, position, position);
			awaitLoad();
		}
	}

	private ListView list() {
		return activity.findViewById(R.id.add_city_browse_list);
	}

	private List<String> rows() {
		List<String> rows = new ArrayList<>();
		for (int i = 0; i < list().getCount(); i++) {
			rows.add((String) list().getItemAtPosition(i));
		}
		return rows;
	}

	private String title() {
		return ((TextView) activity.findViewById(R.id.browse_title_label)).getText().toString();
	}

	private int arrowOfFirstRow() {
		// Builds a fresh view for row 0 and returns its arrow's visibility: VISIBLE on levels that
		// lead further and GONE on cities, as the drill-down test checks.
		return list().getAdapter().getView(0, null, list())
				.findViewById(R.id.addcity_list_item_more).getVisibility();
	}

	private void pressBack() {
		activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
	}

	private void assertToast(int text) {
		assertEquals(activity.getString(text), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void launcherOpensTheBrowserOnTheContinents() {
		Context context = RuntimeEnvironment.getApplication();
		// The package's launch intent must resolve to BrowseCityActivity; a volume key must not
		// close it, while back on the top level finishes it.
		Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
		assertEquals(BrowseCityActivity.class.getName(), launch.getComponent().getClassName());
		open();
		assertEquals(activity.getString(R.string.addcity_browse_city_label), title());
		assertEquals(Arrays.asList("Asia", "Europe"), rows());
		activity.onKeyDown(KeyEvent.KEYCODE_VOLUME_DOWN, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_DOWN));
		assertFalse(activity.isFinishing());
		pressBack();
		assertTrue(activity.isFinishing());
	}

	@Test
	public void drillsDownAndWalksBackFromTheCache() throws InterruptedException {
		open();
		// Position 1 on the continents is Europe; the data file gives it one country, France,
		// whose row has an arrow.
		tap(1);
		assertEquals("Europe", title());
		assertEquals(Arrays.asList("France"), rows());
		assertEquals(View.VISIBLE, arrowOfFirstRow());
		// France, then its first state; the city rows that follow have no arrow.
		tap(0, 0);
		assertEquals("Ile-de-France", title());
		assertEquals(Arrays.asList("Paris", "Saint-Denis", "Versailles"), rows());
		assertEquals(View.GONE, arrowOfFirstRow());

		// With no network any new request would end in a toast.
		ConnectivityManager connectivity = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
		// Set after the loads, so the lists restored below, together with the absence of a toast,
		// show that the walk back made no request.
		shadowOf(connectivity).setActiveNetworkInfo(null);
		View backButton = activity.findViewById(R.id.add_city_title_back);
		pressBack();
		assertEquals("France", title());
		assertEquals(Arrays.asList("Ile-de-France"), rows());
		backButton.performClick();
		assertEquals("Europe", title());
		assertEquals(Arrays.asList("France"), rows());
		pressBack();
		assertEquals(Arrays.asList("Asia", "Europe"), rows());
		// The wait and idle let any stray background result post its toast before the check.
		Thread.sleep(200);
		shadowOf(Looper.getMainLooper()).idle();
		assertNull(ShadowToast.getLatestToast());
		assertFalse(activity.isFinishing());
		backButton.performClick();
		assertTrue(activity.isFinishing());
	}

	@Test
	public void backDuringALoadKeepsTheRestoredList() throws IOException, InterruptedException {
		open();
		// A socket with a backlog of one accepts the request but lets the test choose when to
		// answer, so back can be pressed while the load is still open.
		try (ServerSocket slow = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
			proxyTo(slow.getLocalPort());
			list().performItemClick(null, 1, 1);
			try (Socket request = slow.accept()) {
				pressBack();
				BufferedReader head = new BufferedReader(new InputStreamReader(request.getInputStream()));
				// Reads the request head up to its blank line before writing a reply.
				while (!head.readLine().isEmpty()) {
				}
				// HTTP/1.0 with no Content-Length, so closing the socket at the end of the try
				// ends the body.
				request.getOutputStream().write(("HTTP/1.0 200 OK\r\n\r\n{\"head\":{\"result\":\"1\"},"
						+ "\"countries\":[{\"country\":\"France\",\"countryId\":21}]}").getBytes(StandardCharsets.UTF_8));
			}
		}
		Thread.sleep(200);
		shadowOf(Looper.getMainLooper()).idle();
		// The late countries answer must neither replace the restored continents nor raise a
		// toast.
		assertEquals(Arrays.asList("Asia", "Europe"), rows());
		assertNull(ShadowToast.getLatestToast());
	}

	@Test
	public void letterGridReloadsTheStateByLetter() {
		open();
		// Asia, its first country and that country's second state, to which the data file gives
		// more than ten cities, so the list is empty and the letter grid shows.
		tap(0, 0, 1);
		GridView grid = activity.findViewById(R.id.browse_city_alphabet_grid);
		assertEquals(View.VISIBLE, grid.getVisibility());
		assertEquals(View.VISIBLE, activity.findViewById(R.id.browse_alphabet_tip).getVisibility());
		assertTrue(rows().isEmpty());
		for (int i = 0; i < 26; i++) {
			// Only the letters the server listed are enabled and drawn black; every other letter
			// is disabled and grey.
			boolean offered = "CDFGHJMSZ".indexOf('A' + i) >= 0;
			assertEquals(offered, grid.getAdapter().isEnabled(i));
			TextView cell = (TextView) grid.getAdapter().getView(i, null, grid);
			assertEquals(offered ? Color.BLACK : Color.GRAY, cell.getCurrentTextColor());
		}
		// Counting from A at 0, position 18 is S, so the state reloads with only its S cities.
		grid.performItemClick(null, 18, 18);
		awaitLoad();
		assertEquals(Arrays.asList("Shantou", "Shenzhen"), rows());
	}

	@Test
	public void tappingACityStoresItOnceAndCloses() {
		open();
		// Europe, France, Ile-de-France, then Paris: tapping a city stores it and finishes the
		// activity.
		tap(1, 0, 0, 0);
		assertTrue(activity.isFinishing());
		// Adding it again replaces its row.
		CityAddHelper.addCity(activity, new CityItem("2111", "Paris", "Ile-de-France", "France", "Europe/Paris", "巴黎"));
		SQLiteDatabase db = activity.openOrCreateDatabase(CityAddHelper.DATABASE, Context.MODE_PRIVATE, null);
		Cursor cursor = db.rawQuery("SELECT * FROM " + CityAddHelper.TABLE, null);
		// One row after two adds of cityId 2111, with its columns in the order the table was
		// created with.
		assertEquals(1, cursor.getCount());
		cursor.moveToFirst();
		List<String> row = new ArrayList<>();
		for (int i = 0; i < cursor.getColumnCount(); i++) {
			row.add(cursor.getString(i));
		}
		assertEquals(Arrays.asList("2111", "Paris", "Ile-de-France", "France", "Europe/Paris", "巴黎"), row);
		cursor.close();
		db.close();
	}

	@Test
	public void reportsNoNetworkWithoutARequest() {
		// With the server down and no active network, the network toast has to come from the check
		// made before any request.
		server.stop(0);
		ConnectivityManager connectivity = (ConnectivityManager) RuntimeEnvironment.getApplication()
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		shadowOf(connectivity).setActiveNetworkInfo(null);
		open();
		assertToast(R.string.network_excepiton);
	}

	@Test
	public void reportsAStateWithNoCities() {
		open();
		// The third state of the first country has no cities, so the list stays empty and the
		// no-result toast shows.
		tap(0, 0, 2);
		assertTrue(rows().isEmpty());
		assertToast(R.string.no_result_list);
	}

	@Test
	public void reportsAnswersItCannotUse() throws IOException {
		// A head result of "0" gives the no-result toast even though the body lists a continent.
		answerWith("{\"head\":{\"result\":\"0\"},\"continents\":[{\"continent\":\"Asia\",\"continentId\":1}]}");
		open();
		assertTrue(rows().isEmpty());
		assertToast(R.string.no_result_list);

		// A body that is not JSON gives the server-error toast instead.
		answerWith("Service Unavailable");
		open();
		assertToast(R.string.server_error_result);

		// One answer for every level, whose letter list holds a token that is no letter.
		answerWith("{\"head\":{\"result\":\"1\"},\"continents\":[{\"continent\":\"Asia\",\"continentId\":1}],"
				+ "\"countries\":[{\"country\":\"China\",\"countryId\":11}],\"states\":[{\"state\":\"Guangdong\","
				+ "\"stateId\":112}],\"filterList\":\"A, AB\",\"cities\":[]}");
		open();
		tap(0, 0, 0);
		// The malformed letter list rejects the whole grid: even A, which the list names, stays
		// disabled.
		assertToast(R.string.server_error_result);
		GridView grid = activity.findViewById(R.id.browse_city_alphabet_grid);
		assertFalse(grid.getAdapter().isEnabled(0));
	}

	@Test
	public void reportsATimeOut() throws IOException {
		// The connection is taken by the socket's backlog, but no answer ever comes.
		try (ServerSocket silent = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
			proxyTo(silent.getLocalPort());
			// The load waits out HttpFetcher's 10000 ms read timeout, which awaitLoad's 20 s cap
			// allows for.
			open();
		}
		assertToast(R.string.network_timeout);
	}

	@Test
	public void bannerOpensTheMarketOrElseTheWebStore() {
		open();
		View banner = activity.findViewById(R.id.weather_guanggao_browser);
		banner.performClick();
		// By default Robolectric records started activities without resolving them, so the market
		// URI is taken.
		Intent market = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, market.getAction());
		assertTrue(market.getDataString().startsWith("market://details?id=" + WIDGET + "&"));

		// Now unresolved intents throw ActivityNotFoundException, so the market URI fails and the
		// web-store URL, made resolvable here, opens instead.
		shadowOf(activity.getApplication()).checkActivities(true);
		Intent web = new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + WIDGET));
		shadowOf(activity.getPackageManager()).addResolveInfoForIntent(web, new ResolveInfo());
		banner.performClick();
		assertEquals(web.getData(), shadowOf(activity).getNextStartedActivity().getData());
	}

	@Test
	public void bannerHidesOnResumeOnceTheWidgetIsInstalled() {
		open();
		View banner = activity.findViewById(R.id.weather_guanggao_browser);
		// Each pause and resume re-checks the widget: while it is absent the banner stays, and
		// once it is installed the banner hides.
		controller.pause().resume();
		assertEquals(View.VISIBLE, banner.getVisibility());
		PackageInfo widget = new PackageInfo();
		widget.packageName = WIDGET;
		shadowOf(activity.getPackageManager()).installPackage(widget);
		controller.pause().resume();
		assertEquals(View.GONE, banner.getVisibility());
	}

	@Test
	public void requestUrlEncodesItsParametersAndCarriesTheBasicInfo() throws IOException {
		Context context = RuntimeEnvironment.getApplication();
		HttpRequest request = new HttpRequest("http://weather.example/goweatherex/guide/cities");
		assertEquals("http://weather.example/goweatherex/guide/cities", request.getUrl());
		request.addParam("stateid", "112");
		request.addParam("alphabet", "São & Z");
		request.setBasicInfo(context, ResponseUtils.getBasicInfo(context));
		// Parameters keep insertion order and are form-encoded: a space becomes +, & becomes %26
		// and ã becomes %C3%A3; the basic info from the Robolectric environment follows.
		assertEquals("http://weather.example/goweatherex/guide/cities?stateid=112&alphabet=S%C3%A3o+%26+Z"
				+ "&lang=en&country=US&sdk=35", request.getUrl());
		// readStream decodes UTF-8, so the two-byte ã survives the round trip.
		assertEquals("São", ResponseUtils.readStream(new ByteArrayInputStream("São".getBytes(StandardCharsets.UTF_8))));
	}
}
