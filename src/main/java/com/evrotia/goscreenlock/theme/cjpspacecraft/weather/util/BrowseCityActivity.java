/*
 * Lets the user drill down through continents, countries, states and cities, with each level
 * fetched as JSON from a web service, and ends by adding the picked city. The int level (1 to 4)
 * drives everything: item clicks move it down and start a LoadCitiesTask, and back steps move it
 * up using lists already cached. LoadCitiesTask builds the request from level on a worker thread
 * and parses the response into the model objects. Its onPostExecute then copies display names into
 * cityNames, which is the only list CityListAdapter shows. At level 4 the server may answer with a
 * letter filter instead of cities, which AlphabetAdapter shows as a grid of letters.
 */
package com.evrotia.goscreenlock.theme.cjpspacecraft.weather.util;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.AsyncQueryHandler;
import android.content.ContentResolver;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.SystemClock;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.evrotia.goscreenlock.theme.cjpspacecraft.R;
import com.evrotia.goscreenlock.theme.cjpspacecraft.util.AppUtils;
import com.evrotia.goscreenlock.theme.cjpspacecraft.weather.model.CityItem;
import com.evrotia.goscreenlock.theme.cjpspacecraft.weather.model.ContinentItem;
import com.evrotia.goscreenlock.theme.cjpspacecraft.weather.model.CountryItem;
import com.evrotia.goscreenlock.theme.cjpspacecraft.weather.model.StateItem;
import com.evrotia.goscreenlock.theme.cjpspacecraft.weather.common.ResponseUtils;
import com.evrotia.goscreenlock.theme.cjpspacecraft.weather.http.HttpFetcher;
import com.evrotia.goscreenlock.theme.cjpspacecraft.weather.http.HttpRequest;
import com.evrotia.goscreenlock.theme.cjpspacecraft.weather.http.NetworkFetcher;
import com.evrotia.goscreenlock.theme.cjpspacecraft.weather.http.RequestResult;

import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 添加城市时用于浏览城市的activity
 */
public class BrowseCityActivity extends Activity implements
		DialogInterface.OnDismissListener, View.OnClickListener,
		AdapterView.OnItemClickListener {

	/** 字母表 */
	private static final String[] LETTERS = { "A", "B", "C", "D", "E", "F", "G",
			"H", "I", "J", "K", "L", "M", "N", "O", "P", "Q", "R", "S", "T", "U",
			"V", "W", "X", "Y", "Z" };

	/**
	 * Used by both adapters to inflate rows and letter cells; it is set in onCreate before either
	 * adapter can be asked for a view.
	 */
	private LayoutInflater inflater;
	/** 标题栏返回键 */
	private ImageView backButton;
	/** 标题标签 */
	private TextView titleLabel;

	/** 城市名列表 */
	private ArrayList cityNames;
	/** 洲级城市列表 */
	private ArrayList continents;
	/** 当前选中的洲级城市 */
	private ContinentItem selectedContinent;
	/** 当前选中的国家级城市 */
	private CountryItem selectedCountry;
	/** 当前选中的省级城市 */
	private StateItem selectedState;

	/** 字母列表说明 */
	private TextView alphabetTip;
	/** 字母列表 */
	private GridView alphabetGrid;
	/** 字母列表适配器 */
	private AlphabetAdapter alphabetAdapter;

	/** 城市列表适配器 */
	private CityListAdapter cityAdapter;
	/** 城市列表 */
	private ListView listView;

	/** 当前界面处在的级别, 即洲级、国家级、省级、所有城市的哪个级别 */
	private int level;

	/** 等待对话框 */
	private ProgressDialog progressDialog;
	/** The load last started; back cancels it, as its answer is for the level being left. */
	private AsyncTask loadTask;
	/** 插入城市数据库 */
	private CityQueryHandler queryHandler;
	/** activity是否已销毁 */
	private boolean destroyed = false;
	/** 是否正在向数据库插入城市 */
	private boolean queryPending = false;

	/**
	 * @see android.app.Activity#onCreate(android.os.Bundle)
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Window features must be requested before setContentView; the layout supplies its own
		// title bar with the back image.
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		inflater = getLayoutInflater();

		setContentView(R.layout.weather_browsecity_layout);

		backButton = (ImageView) findViewById(R.id.add_city_title_back);
		backButton.setOnClickListener(this);

		listView = (ListView) findViewById(R.id.add_city_browse_list);

		titleLabel = (TextView) findViewById(R.id.browse_title_label);
		titleLabel.setText(R.string.addcity_browse_city_label);

		alphabetTip = (TextView) findViewById(R.id.browse_alphabet_tip);

		alphabetGrid = (GridView) findViewById(R.id.browse_city_alphabet_grid);
		alphabetAdapter = new AlphabetAdapter();
		alphabetGrid.setAdapter(alphabetAdapter);
		alphabetGrid.setOnItemClickListener(this);

		// 城市列表
		cityNames = new ArrayList();
		// continents holds the parsed level-1 items, while countries, states and cities live
		// inside the selected items; cityNames is only a display copy rebuilt from whichever list
		// matches the current level.
		continents = new ArrayList();

		cityAdapter = new CityListAdapter();
		listView.setAdapter(cityAdapter);
		listView.setOnItemClickListener(this);

		// progressDialog is still null on this first pass, so one dialog is built per activity
		// instance and reused by every load.
		if (progressDialog == null) {
			String title = getResources().getString(
					R.string.browse_locations_title);
			String message = getResources().getString(
					R.string.addcity_serach_dialog_content);

			progressDialog = new ProgressDialog(this);
			progressDialog.setTitle(title);
			progressDialog.setMessage(message);
			progressDialog.setOnDismissListener(this);
		}

		queryHandler = new CityQueryHandler(getContentResolver());

		// 用于判断当前处在浏览城市的哪个级别
		int catId = 0;
		// Level 1 means continents, 2 countries, 3 states and 4 cities. catId 0 only has to differ
		// from the -10000 sentinel that doInBackground treats as "no request"; the continent
		// request sends no id.
		level = 1;

		// The explicit null makes params two long with no letter filter. The task reads level when
		// it runs, so level must already be set before execute.
		loadTask = new LoadCitiesTask().execute(catId, null);

		// destroyed guards show() so the dialog is never shown for an activity that has already
		// gone through onDestroy.
		if (!destroyed && progressDialog != null) {
			progressDialog.show();
		}
		// 获取ad
		adBanner = findViewById(R.id.weather_guanggao_browser);
		// Tries the store app first; gotoMarket returning false means that could not be done, so
		// the same listing is opened in a browser instead.
		adBanner.setOnClickListener(new View.OnClickListener() {
			public final void onClick(View v) {
				boolean marketInstalled = AppUtils.gotoMarket(BrowseCityActivity.this,
						"market://details?id=com.gau.go.launcherex.gowidget.weatherwidget&referrer=utm_source%3Dweatherinfo%26utm_medium%3DHyperlink%26utm_campaign%3DGOLocker");
				if (!marketInstalled) {
					AppUtils
							.gotoBrowser(BrowseCityActivity.this,
									"https://play.google.com/store/apps/details?id=com.gau.go.launcherex.gowidget.weatherwidget");
				}
			}
		});

	}

	View adBanner;

	/**
	 * @see android.app.Activity#onResume()
	 */
	@Override
	protected void onResume() {
		super.onResume();
		// 判断天气插件是否存在
		if (adBanner != null) {
			// This runs on every resume, so installing the named package while away hides the
			// banner on return.
			boolean isPackageExist = AppUtils.isAppExist(
					this, "com.gau.go.launcherex.gowidget.weatherwidget");
			if (isPackageExist) {
				adBanner.setVisibility(View.GONE);
			}
		}
	}

	@Override
	public void onClick(View v) {
		// Cancelling with false lets a running request finish, but AsyncTask then calls
		// onCancelled instead of onPostExecute. A late answer for the level being left therefore
		// cannot overwrite the list rebuilt below, and doInBackground also skips parsing once
		// cancelled.
		if (backButton == v) {
			if (progressDialog != null && progressDialog.isShowing()) {
				progressDialog.dismiss();
			}
			if (loadTask != null) {
				loadTask.cancel(false);
			}
			// Cleared before the switch, so if the expected selection is null the list simply
			// stays empty.
			cityNames.clear();

			// Each case drops the child list of the item being left, so entering it again reloads
			// from the server, and it refills cityNames from the parent list still cached.
			// Example: at level 3 inside a country, back clears that country's states, nulls
			// selectedState and lists the selected continent's countries again at level 2.
			switch (level) {
			case 1:
				finish();
				break;
			case 2:
				level = 1;
				if (selectedContinent != null) {
					selectedContinent.getCountries().clear();
					selectedCountry = null;

					for (Iterator itContinents = continents.iterator(); itContinents
							.hasNext();) {
						cityNames
								.add(((ContinentItem) itContinents.next()).getDisplayName());
					}

					titleLabel.setText(R.string.addcity_browse_city_label);
				}
				break;
			case 3:
				level = 2;
				if (selectedCountry != null) {
					selectedCountry.getStates().clear();
					selectedState = null;

					for (Iterator itCountries = selectedContinent.getCountries()
							.iterator(); itCountries.hasNext();) {
						cityNames
								.add(((CountryItem) itCountries.next()).getDisplayName());
					}

					titleLabel.setText(selectedContinent.getName());
				}
				break;
			// Leaving the city level also hides the letter grid and its tip and marks the letter
			// cache stale, since the next state may have different letters.
			case 4:
				level = 3;
				if (selectedState != null) {
					alphabetGrid.setVisibility(View.GONE);
					alphabetTip.setVisibility(View.GONE);

					selectedState.getCities().clear();
					selectedState.getLetters().clear();

					for (Iterator itStates = selectedCountry.getStates().iterator(); itStates
							.hasNext();) {
						cityNames.add(((StateItem) itStates.next()).getDisplayName());
					}

					titleLabel.setText(selectedCountry.getName());
					alphabetAdapter.cacheValid = false;
				}
				break;
			}

			// Both the adapter refresh and the scroll to the top are needed because cityNames was
			// replaced in place.
			cityAdapter.notifyDataSetChanged();
			listView.setSelection(0);
		}
	}

	/**
	 * @see android.widget.AdapterView.OnItemClickListener#onItemClick(android.widget.AdapterView,
	 *      android.view.View, int, long)
	 */
	@Override
	public void onItemClick(AdapterView parent, View v, int position, long id) {
		// The list and the letter grid share this listener; the parent's type tells which one was
		// tapped.
		if (parent instanceof ListView) {
			switch (level) {
			// Positions index the model list directly, because cityNames was built from it in the
			// same order. The bounds check covers taps on stale rows. level is raised before
			// execute because the task picks its endpoint from level.
			case 1: {
				if (continents != null && position >= 0
						&& position < continents.size()) {
					level = 2;
					selectedContinent = (ContinentItem) continents.get(position);

					loadTask = new LoadCitiesTask().execute(Integer.valueOf(selectedContinent.getId()), null);
					titleLabel.setText(selectedContinent.getDisplayName());

					if (!destroyed && progressDialog != null) {
						progressDialog.show();
					}
				}
				break;
			}
			case 2: {
				if (selectedContinent != null && position >= 0
						&& position < selectedContinent.getCountries().size()) {
					level = 3;
					selectedCountry = (CountryItem) selectedContinent.getCountries()
							.get(position);

					loadTask = new LoadCitiesTask().execute(Integer.valueOf(selectedCountry.getId()), null);
					titleLabel.setText(selectedCountry.getDisplayName());

					if (!destroyed && progressDialog != null) {
						progressDialog.show();
					}
				}
				break;
			}
			case 3: {
				if (selectedCountry != null && position >= 0
						&& position < selectedCountry.getStates().size()) {
					level = 4;
					selectedState = (StateItem) selectedCountry.getStates().get(
							position);

					loadTask = new LoadCitiesTask().execute(Integer.valueOf(selectedState.getId()), null);
					titleLabel.setText(selectedState.getDisplayName());

					if (!destroyed && progressDialog != null) {
						progressDialog.show();
					}
				}
				break;
			}
			// Level 4 rows are cities. Picking one hands it to CityAddHelper and closes the
			// browser without any further load.
			case 4: {
				if (selectedState != null && position >= 0
						&& position < selectedState.getCities().size()) {
					CityItem city = (CityItem) selectedState.getCities().get(position);
					CityAddHelper.addCity(this, city);
					finish();
				}
				break;
			}
			}

		} else if (parent instanceof GridView) {
			// A letter tap reloads the same state's cities with that letter as a filter; level
			// stays at 4. position maps straight into LETTERS, which is the same order
			// AlphabetAdapter draws.
			if (selectedState != null && position >= 0
					&& position < LETTERS.length) {

				String alphabet = LETTERS[position];
				loadTask = new LoadCitiesTask().execute(Integer.valueOf(selectedState.getId()), alphabet);

				if (!destroyed && progressDialog != null) {
					progressDialog.show();
				}

			}
		}
	}

	/**
	 * @see android.app.Activity#onKeyDown(int, android.view.KeyEvent)
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Mirrors the title-bar back button. The difference is that at level 1 handled stays
		// false, so the key falls through to finish() and the default handling. Every deeper level
		// consumes the key.
		boolean handled = false;

		if (keyCode == KeyEvent.KEYCODE_BACK) {
			handled = true;

			if (progressDialog != null && progressDialog.isShowing()) {
				progressDialog.dismiss();
			}
			if (loadTask != null) {
				loadTask.cancel(false);
			}
			cityNames.clear();

			switch (level) {
			case 1:
				handled = false;
				break;
			case 2:
				level = 1;
				if (selectedContinent != null) {
					selectedContinent.getCountries().clear();
					selectedCountry = null;

					for (Iterator itContinents = continents.iterator(); itContinents
							.hasNext();) {
						cityNames
								.add(((ContinentItem) itContinents.next()).getDisplayName());
					}

					titleLabel.setText(R.string.addcity_browse_city_label);
				}
				break;
			case 3:
				level = 2;
				if (selectedCountry != null) {
					selectedCountry.getStates().clear();
					selectedState = null;

					for (Iterator itCountries = selectedContinent.getCountries()
							.iterator(); itCountries.hasNext();) {
						cityNames
								.add(((CountryItem) itCountries.next()).getDisplayName());
					}

					titleLabel.setText(selectedContinent.getName());
				}
				break;
			case 4:
				level = 3;
				if (selectedState != null) {
					alphabetGrid.setVisibility(View.GONE);
					alphabetTip.setVisibility(View.GONE);
					alphabetAdapter.cacheValid = false;

					selectedState.getCities().clear();
					selectedState.getLetters().clear();

					for (Iterator itStates = selectedCountry.getStates().iterator(); itStates
							.hasNext();) {
						cityNames.add(((StateItem) itStates.next()).getDisplayName());
					}

					titleLabel.setText(selectedCountry.getName());
				}
				break;
			}

			cityAdapter.notifyDataSetChanged();
			listView.setSelection(0);
		}

		// Only an unhandled back key, meaning level 1, finishes here; other keys go to the default
		// handler unchanged.
		if (!handled) {
			if (keyCode == KeyEvent.KEYCODE_BACK) {
				finish();
			}
			return super.onKeyDown(keyCode, event);
		} else {
			return true;
		}
	}

	/**
	 * @see android.app.Activity#onDestroy()
	 */
	@Override
	protected void onDestroy() {
		// destroyed is set first so late task results and clicks skip the dialog from now on.
		destroyed = true;
		if (progressDialog != null && progressDialog.isShowing()) {
			progressDialog.dismiss();
		}

		super.onDestroy();
	}

	/**
	 * @see android.content.DialogInterface.OnDismissListener#onDismiss(android.content.DialogInterface)
	 */
	public void onDismiss(DialogInterface dialog) {

	}

	/**
	 * 线程, 加载城市列表
	 */
	final class LoadCitiesTask extends AsyncTask {

		/**
		 * Runs on a worker thread. params is (id, optional letter). With no params catId keeps the
		 * -10000 sentinel, no request is made, and state 8 leads to the server-error toast.
		 */
		@Override
		protected final Object doInBackground(Object... params) {
			int catId = -10000;
			String alphabet = null;

			if (params.length > 0) {
				catId = ((Integer) params[0]).intValue();
			}
			if (params.length > 1) {
				alphabet = (String) params[1];
			}

			RequestResult result = new RequestResult();
			// State 8 is the default result; it also covers the encoding failure caught below.
			result.setState(8);

			if (catId != -10000) {
				StringBuilder uri = new StringBuilder();
				uri.append("http://weather.example");
				HttpRequest request = null;
				// The endpoint and id parameter follow the level being loaded. For example, level
				// 3 with a country id of 12 calls the state endpoint with countryid=12. Only level
				// 4 can add the letter, and only when one was given.
				switch (level) {
				case 1: {
					uri.append("/goweatherex/guide/continent");
					request = new HttpRequest(uri.toString());
					break;
				}
				case 2: {
					uri.append("/goweatherex/guide/country");
					request = new HttpRequest(uri.toString());

					request.addParam("continentid", String.valueOf(catId));
					break;
				}
				case 3: {
					uri.append("/goweatherex/guide/state");
					request = new HttpRequest(uri.toString());

					request.addParam("countryid", String.valueOf(catId));
					break;
				}
				case 4: {
					uri.append("/goweatherex/guide/cities");
					request = new HttpRequest(uri.toString());

					request.addParam("stateid", String.valueOf(catId));
					if (alphabet != null) {
						request.addParam("alphabet", alphabet);
					}
					break;
				}
				default:
					request = new HttpRequest(uri.toString());
					break;
				}

				// 设置Request的基本信息
				request.setBasicInfo(BrowseCityActivity.this, ResponseUtils
						.getBasicInfo(BrowseCityActivity.this));

				// 创建一个网络访问工具类(HttpFetcher)的实例
				NetworkFetcher httpFetcher = new HttpFetcher();

				// When the network check fails, state 3 is set and no request is sent;
				// onPostExecute shows the centred no-network toast.
				if (!httpFetcher
						.checkNetwork(result, BrowseCityActivity.this)) {
					result.setState(3);
				} else {
					InputStream stream = null;
					try {
						String url = request.getUrl();
						// The start time is stamped just before opening the stream; the end time
						// is only stamped on a "1" result.
						result
								.setStartTime(SystemClock.elapsedRealtime());

						stream = httpFetcher.openStream(url, request, result);
					} catch (UnsupportedEncodingException e) {
						result
								.setState(8);
						e.printStackTrace();
					}

					// A null stream skips reading entirely, so the state stays as it stands after
					// openStream.
					if (stream != null) {
						String responseText = null;

						try {
							responseText = ResponseUtils.readStream(stream);

							JSONObject jsonObj = new JSONObject(responseText);

							// A body without head or head.result throws JSONException, as do parse
							// errors inside the parse methods; both end in state 7.
							JSONObject jsonHead = jsonObj
									.getJSONObject("head");
							String responseResult = jsonHead
									.getString("result");

							// Results are parsed only when the head result is "1" and the load
							// was not cancelled by back. Any other value, "0" included, leaves the
							// cached lists untouched and reports state 0.
							if (responseResult.equalsIgnoreCase("1") && !isCancelled()) {
								switch (level) {
								case 1:
									parseContinents(jsonObj);
									break;
								case 2:
									parseCountries(jsonObj);
									break;
								case 3:
									parseStates(jsonObj);
									break;
								case 4:
									parseCities(jsonObj);
									break;
								}
							}

							// State 1 is set whenever the head says "1", even if parsing was
							// skipped for cancellation, because a cancelled task's result never
							// reaches onPostExecute.
							if (responseResult.equals("1")) {
								result
										.setEndTime(SystemClock
												.elapsedRealtime());
								result.setState(1);
							} else if (responseResult.equals("0")) {
								result
										.setState(0);
							} else {
								result
										.setState(0);
							}
						} catch (IOException e) {
							e.printStackTrace();
							result
									.setState(7);
						} catch (JSONException e) {
							e.printStackTrace();
							result
									.setState(7);
						} finally {
							try {
								// Runs after success, JSON failure or IO failure alike, so the
								// stream is closed on every path that opened it.
								stream.close();
							} catch (IOException e) {
								e.printStackTrace();
							}
						}
					}

					// 释放网络连接
					httpFetcher.release();
				}
			}

			return result;
		}

		@Override
		protected final void onPostExecute(Object object) {
			// Runs on the UI thread. It dismisses the dialog and rebuilds cityNames from the model
			// lists that doInBackground filled.
			RequestResult result = (RequestResult) object;
			super.onPostExecute(result);

			if (!destroyed && progressDialog != null
					&& progressDialog.isShowing()) {
				progressDialog.dismiss();
			}
			cityNames.clear();

			// Result states map to feedback as follows: 1 lists the level's items, 0 gives "no
			// result", 3 gives no network and 6 gives timeout. Anything else, including 7 for read
			// or JSON failure and 8 for no request, gives a server error. Except for 1, cityNames
			// stays empty.
			switch (result.getState()) {
			case 1:
				switch (level) {
				case 1:
					for (Iterator itContinents = continents.iterator(); itContinents
							.hasNext();) {
						cityNames
								.add(((ContinentItem) itContinents.next()).getDisplayName());
					}
					break;
				case 2:
					for (Iterator itCountries = selectedContinent.getCountries()
							.iterator(); itCountries.hasNext();) {
						cityNames
								.add(((CountryItem) itCountries.next()).getDisplayName());
					}
					break;
				case 3:
					for (Iterator itStates = selectedCountry.getStates().iterator(); itStates
							.hasNext();) {
						cityNames.add(((StateItem) itStates.next()).getDisplayName());
					}
					break;
				case 4:
					for (Iterator itCities = selectedState.getCities().iterator(); itCities
							.hasNext();) {
						cityNames.add(((CityItem) itCities.next()).getLocalizedName());
					}
					// A letter filter shows the grid and tip. Without one only the grid is hidden
					// here; the tip keeps whatever visibility it had.
					if (selectedState.hasLetters()) {
						alphabetGrid.setVisibility(View.VISIBLE);
						alphabetTip.setVisibility(View.VISIBLE);
						alphabetAdapter.notifyDataSetChanged();
					} else {
						alphabetGrid.setVisibility(View.GONE);
					}
					break;
				}

				// An empty city list is reported only when there are no letters either, since a
				// letter-only answer is expected to have no cities yet.
				if (level == 4 && cityNames.isEmpty()
						&& !selectedState.hasLetters()) {
					Toast.makeText(BrowseCityActivity.this,
							R.string.no_result_list, Toast.LENGTH_SHORT)
							.show();
				}
				break;
			case 0:
				Toast.makeText(BrowseCityActivity.this,
						R.string.no_result_list, Toast.LENGTH_SHORT).show();
				break;
			case 3:
				Toast noNetworkToast = Toast.makeText(BrowseCityActivity.this,
						R.string.network_excepiton, Toast.LENGTH_SHORT);
				noNetworkToast.setGravity(Gravity.CENTER, 0, 0);
				noNetworkToast.show();
				break;
			case 6:
				Toast timeoutToast = Toast.makeText(BrowseCityActivity.this,
						R.string.network_timeout, Toast.LENGTH_SHORT);
				timeoutToast.setGravity(Gravity.CENTER, 0, 0);
				timeoutToast.show();
				break;
			default:
				Toast serverErrorToast = Toast.makeText(BrowseCityActivity.this,
						R.string.server_error_result, Toast.LENGTH_SHORT);
				serverErrorToast.setGravity(Gravity.CENTER, 0, 0);
				serverErrorToast.show();
				break;
			}

			cityAdapter.notifyDataSetChanged();
			listView.setSelection(0);
		}
	}

	/**
	 * @param jsonObj
	 * @throws JSONException
	 */
	private void parseContinents(JSONObject jsonObj) throws JSONException {
		// The whole continent list is replaced; each name serves as both name and display name.
		JSONArray jsonBody = jsonObj.getJSONArray("continents");

		if (!continents.isEmpty()) {
			continents.clear();
		}

		String continent;
		int continentId;

		for (int i = 0; i < jsonBody.length(); i++) {
			JSONObject continentObject = jsonBody.getJSONObject(i);

			continent = continentObject.getString("continent");
			continentId = continentObject.getInt("continentId");

			if (continents != null) {
				continents.add(new ContinentItem(continentId, continent,
						continent));
			}
		}
	}

	/**
	 * @param jsonObj
	 * @throws JSONException
	 */
	private void parseCountries(JSONObject jsonObj) throws JSONException {
		// Relies on selectedContinent being set before the task started; the same holds for
		// selectedCountry and selectedState in the next two parsers.
		JSONArray jsonBody = jsonObj.getJSONArray("countries");

		if (!selectedContinent.getCountries().isEmpty()) {
			selectedContinent.getCountries().clear();
		}

		String country;
		int countryId;

		for (int i = 0; i < jsonBody.length(); i++) {
			JSONObject countryObject = jsonBody.getJSONObject(i);

			country = countryObject.getString("country");
			countryId = countryObject.getInt("countryId");

			if (selectedContinent != null) {
				selectedContinent.getCountries().add(
						new CountryItem(countryId, country, country));
			}
		}
	}

	/**
	 * @param jsonObj
	 * @throws JSONException
	 */
	private void parseStates(JSONObject jsonObj) throws JSONException {
		JSONArray jsonBody = jsonObj.getJSONArray("states");

		if (!selectedCountry.getStates().isEmpty()) {
			selectedCountry.getStates().clear();
		}

		String state;
		int stateId;

		for (int i = 0; i < jsonBody.length(); i++) {
			JSONObject stateObject = jsonBody.getJSONObject(i);

			state = stateObject.getString("state");
			stateId = stateObject.getInt("stateId");

			if (selectedCountry != null) {
				selectedCountry.getStates().add(
						new StateItem(stateId, state, state));
			}
		}
	}

	/**
	 * @param jsonObj
	 * @throws JSONException
	 */
	private void parseCities(JSONObject jsonObj) throws JSONException {
		// The cities response comes in two shapes. A filterList that is neither empty nor the text
		// "null" yields only letters and leaves the city list untouched. Otherwise the cities
		// array is parsed.
		String filterList = jsonObj.getString("filterList");
		if (!TextUtils.isEmpty(filterList) && !filterList.equalsIgnoreCase("null")) {
			// Splits on comma plus space. For example, "A, C" gives A and C, but "A,C" gives the
			// single token "A,C", which matches no letter.
			final String[] alphabets = filterList.split(", ");
			final int num = alphabets.length;
			boolean found;

			selectedState.setHasLetters(true);

			if (!selectedState.getLetters().isEmpty()) {
				selectedState.getLetters().clear();
			}

			// Each token must equal a LETTERS entry, ignoring case. The first one that does not
			// clears the letters, resets hasLetters and throws, which the task turns into state 7.
			for (int i = 0; i < num; i++) {
				found = false;
				for (int j = 0; j < LETTERS.length; j++) {
					if (alphabets[i].equalsIgnoreCase(LETTERS[j])) {
						found = true;
					}
				}

				if (found) {
					selectedState.getLetters().add(alphabets[i]);
				} else {
					if (!selectedState.getLetters().isEmpty()) {
						selectedState.getLetters().clear();
					}
					selectedState.setHasLetters(false);

					throw new JSONException("字母表格式不正确: " + filterList);
				}
			}
		} else {
			JSONArray jsonBody = jsonObj.getJSONArray("cities");

			if (!selectedState.getCities().isEmpty()) {
				selectedState.getCities().clear();
			}

			String city;
			String cityId;
			String localizedName;
			String stateName;
			String country;
			String timeZone;

			for (int i = 0; i < jsonBody.length(); i++) {
				JSONObject cityObject = jsonBody.getJSONObject(i);

				localizedName = cityObject.getString("city");
				cityId = cityObject.getString("cityId");
				stateName = cityObject.getString("state");
				country = cityObject.getString("country");
				timeZone = cityObject.getString("timeZone");

				// Both the city name and the localized name come from the same "city" field.
				city = localizedName;
				if (selectedState != null) {
					selectedState.getCities().add(
							new CityItem(cityId, city, stateName, country,
									timeZone, localizedName));
				}
			}
		}
	}

	/**
	 * 真正负责加载城市列表的list adapter
	 */
	private final class CityListAdapter extends BaseAdapter {

		/**
		 * @see android.widget.Adapter#getCount()
		 */
		@Override
		public final int getCount() {
			// The list shows exactly cityNames, whatever level it was built for.
			return cityNames.size();
		}

		/**
		 * @see android.widget.Adapter#getItem(int)
		 */
		@Override
		public final Object getItem(int position) {
			// Out-of-range positions return Integer 0 rather than throwing.
			return (position >= 0 && position < cityNames.size()) ? cityNames
					.get(position) : Integer.valueOf(0);
		}

		/**
		 * @see android.widget.Adapter#getItemId(int)
		 */
		@Override
		public final long getItemId(int position) {
			return position;
		}

		/**
		 * @see android.widget.Adapter#getView(int, android.view.View,
		 *      android.view.ViewGroup)
		 */
		@Override
		public final View getView(int position, View convertView,
				ViewGroup parent) {
			ViewHolder holder;

			// Recycled rows keep their ViewHolder in the tag, so findViewById runs only when a row
			// is first inflated.
			if (convertView == null) {
				convertView = inflater.inflate(
						R.layout.weather_addcity_list_item_layout, parent,
						false);

				holder = new ViewHolder();
				holder.title = (TextView) convertView
						.findViewById(R.id.addcity_list_item_title);
				holder.icon = (ImageView) convertView
						.findViewById(R.id.addcity_list_item_more);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}

			if (position >= 0 && position < cityNames.size()) {
				holder.title.setText((CharSequence) cityNames.get(position));

				// The arrow icon is hidden at level 4 because city rows open nothing further.
				if (level == 4) {
					holder.icon.setVisibility(View.GONE);
				} else {
					holder.icon.setVisibility(View.VISIBLE);
				}
			}

			return convertView;
		}
	}

	/**
	 * Holds a row's title and arrow views so recycled rows skip the lookups.
	 */
	final class ViewHolder {
		TextView title;
		ImageView icon;
	}

	/**
	 * Handler类，主要用于执行后台线程，主要是用来将选中的城市插入到数据库中
	 */
	final class CityQueryHandler extends AsyncQueryHandler {

		/**
		 * 构造函数
		 * 
		 * @param cr
		 */
		public CityQueryHandler(ContentResolver cr) {
			super(cr);
		}

		/**
		 * 用于处理执行后台线程后的工作
		 * 
		 * @param token
		 * @param cookie
		 * @param cursor
		 */
		@Override
		protected final void onQueryComplete(int token, Object cookie,
				Cursor cursor) {
			// Token 1 checks whether the city already exists. A non-empty cursor shows the
			// "exists" toast and clears queryPending, and so do a query error and a null cursor.
			// An empty cursor leaves queryPending as it was. The cursor is closed in finally.
			super.onQueryComplete(token, cookie, cursor);

			switch (token) {
			case 1:

				if (cursor != null) {
					try {
						if (cursor.getCount() > 0) {
							// 说明已经存在了
							Toast.makeText(BrowseCityActivity.this,
									R.string.cityexists, Toast.LENGTH_SHORT)
									.show();

							queryPending = false;
							break;
						}
					} catch (Exception e) {
						e.printStackTrace();
						queryPending = false;
						break;
					} finally {
						if (cursor != null)
							cursor.close();
					}
				} else {
					queryPending = false;
				}

				break;
			}
		}

		/**
		 * 插入新的城市数据到数据库中
		 * 
		 * @param token
		 * @param cookie
		 *            城市条目数据指针
		 * @param uri
		 *            插入后的uri指针
		 */
		final protected void onInsertComplete(int token, Object cookie, Uri uri) {
			// The cookie must be the inserted CityItem, since its name fills the success toast
			// before the activity sets its result and finishes.
			super.onInsertComplete(token, cookie, uri);

			queryPending = false;

			CityItem city = (CityItem) cookie;
			Toast.makeText(
					BrowseCityActivity.this,
					getString(R.string.add_city_successfully,
							city.getCityName()),
					Toast.LENGTH_SHORT).show();

			setResult(RESULT_CANCELED, new Intent());
			finish();
		}
	}

	private final class AlphabetAdapter extends BaseAdapter {

		/**
		 * enabledLetters is indexed like LETTERS; while cacheValid is false, each isEnabled and
		 * getView call rebuilds it from selectedState's letters.
		 */
		public boolean cacheValid = false;
		private boolean[] enabledLetters = new boolean[LETTERS.length];

		public final int getCount() {
			return LETTERS.length;
		}

		public final Object getItem(int position) {
			return LETTERS[position];
		}

		public final long getItemId(int position) {
			return position;
		}

		/**
		 * The rebuild uses exact, case-sensitive matches. For example, letters ["B","D"] enable
		 * positions 1 and 3 only. This needs selectedState to be non-null whenever the grid asks.
		 */
		public final boolean isEnabled(int position) {
			if (!cacheValid) {
				for (int i = 0; i < LETTERS.length; i++) {
					enabledLetters[i] = false;
				}
				for (int i = 0; i < LETTERS.length; i++) {
					for (Iterator itLetters = selectedState.getLetters()
							.iterator(); itLetters.hasNext();) {
						String letter = (String) itLetters.next();
						if (letter.equals(LETTERS[i])) {
							enabledLetters[i] = true;
						}
					}
				}
			}
			return enabledLetters[position];
		}

		public final View getView(int position, View convertView,
				ViewGroup parent) {
			// This is the same rebuild as in isEnabled, so colours stay in step with the enabled
			// state.
			if (!cacheValid) {
				for (int i = 0; i < LETTERS.length; i++) {
					enabledLetters[i] = false;
				}
				for (int i = 0; i < LETTERS.length; i++) {
					for (Iterator itLetters = selectedState.getLetters()
							.iterator(); itLetters.hasNext();) {
						String letter = (String) itLetters.next();
						if (letter.equals(LETTERS[i])) {
							enabledLetters[i] = true;
						}
					}
				}
			}
			View view = null;
			TextView text = null;

			// Recycled cells keep their TextView in the tag.
			if (convertView == null) {
				view = inflater.inflate(R.layout.weather_grid_city_item,
						parent, false);
				text = (TextView) view.findViewById(R.id.text);
				view.setTag(text);
			} else {
				view = convertView;
				text = (TextView) view.getTag();
			}

			// Letters the server listed are drawn black; all others are drawn gray.
			if (enabledLetters[position]) {
				text.setTextColor(Color.BLACK);
			} else {
				text.setTextColor(Color.GRAY);
			}

			text.setText(LETTERS[position]);

			return view;
		}
	}
}
