/*
 * Runs a ten-page bus ticket booking flow inside one fragment, from route choice to order
 * submission. onStart checks the network and login and shows a clause page. Accepting that page
 * opens page 2, which downloads sale dates and station data over SOAP and reuses encrypted cached
 * station files unless the service reports a new change date. Each later page reads and writes one
 * shared DataBean: routes and dates, then the outbound and return trip lists, ticket counts, seat
 * maps and the buyer's ID and phone, after which sendOrder books the order and sendFamiLog reports
 * it to a second service. Network work runs on plain threads that hand results to Handlers, which
 * build the next page and set step; backStep uses step to bring back pages kept in views.
 */
package com.calrenix.myfami.fragment;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.calrenix.myfami.R;
import com.calrenix.myfami.db.MyFamiDBHelper;
import com.calrenix.myfami.exception.InputCheckException;
import com.calrenix.myfami.model.AppIniHelper;
import com.calrenix.myfami.model.HistoryBean;
import com.calrenix.myfami.ui.DataPicker;
import com.calrenix.myfami.ui.FEditText;
import com.calrenix.myfami.ui.numberpicker.ArrayWheelAdapter;

import java.io.ByteArrayInputStream;
import java.net.SocketTimeoutException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.TimeUnit;

import org.apache.http.conn.ConnectTimeoutException;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.ksoap2clone.serialization.PropertyInfo;
import org.ksoap2clone.serialization.SoapObject;
import org.ksoap2clone.serialization.SoapPrimitive;
import org.ksoap2clone.serialization.SoapSerializationEnvelope;
import org.ksoap2clone.transport.HttpTransportSE;
import org.kxml2.kdom.Element;

import tw.com.belnonex.util.Config;
import tw.com.belnonex.util.ResponseBean;
import tw.com.belnonex.util.Util;

@SuppressLint({ "InflateParams", "SimpleDateFormat" })
public class HoHsinFragment extends BasicFragment {
	private static final String TAG = "HoHsinFragment";

	// Key under which dbHelper.addParam stores the last chosen start station id, so page 2 can
	// preselect it on the next visit.
	private static final String SAVE_ID_START = "HH_START";
	// Same as SAVE_ID_START for the end station, read back whenever the end spinner is refilled.
	private static final String SAVE_ID_END = "HH_END";
	// Stores the ChangeDate reported with the sale dates. When a later reply carries a different
	// non-empty value, both cached station files are downloaded and written again.
	private static final String SAVE_TAG_CHANGE_DATE = "HH_CHANGE_DATE";
	// Passed as the second key argument to Util.encryptAES and Util.decryptAES for both cached
	// station files, so writing and reading must use it alike.
	private static final String SECRET_SAVE_KEY = "00000000000000000000000000000000";

	// Ids under which imageViewGroup keeps the check boxes of the outbound list (GO) and the
	// return list (BACK), so a pick in one list does not uncheck the other.
	private static final int GROUP_ID_GO = 1;
	private static final int GROUP_ID_BACK = 2;

	// Row colors for HoHsinTicketAdapter, which picks BG_COLOR[position % 8], so ticket rows cycle
	// through the first eight entries.
	public static final int[] BG_COLOR = { Color.parseColor("#4CD963"),
			Color.parseColor("#39B54A"), Color.parseColor("#22B573"), Color.parseColor("#29ABE2"),
			Color.parseColor("#76D5FE"), Color.parseColor("#FCEE21"),
			Color.parseColor("#FBB03B"), Color.parseColor("#F15A24"), Color.parseColor("#C7B299"),
			Color.parseColor("#A67C52") };

	// Maps the seat key returned by getSeatType to the seat map layout inflated on pages 8 and 9.
	// A trip whose key is absent cannot be booked: pages 4 to 8 show a message instead of moving
	// on. The layout number is one lower than the key, for example key "18" inflates
	// hohsin_seat_17.
	private static final Map<String, Integer> seatViews = new HashMap<String, Integer>() {
		{
			put("15", R.layout.hohsin_seat_14);
			put("17", R.layout.hohsin_seat_16);
			put("18", R.layout.hohsin_seat_17);
			put("19", R.layout.hohsin_seat_18);
			put("20", R.layout.hohsin_seat_19);
			put("25", R.layout.hohsin_seat_24);
			put("27", R.layout.hohsin_seat_26);
			put("28", R.layout.hohsin_seat_27);
			put("29", R.layout.hohsin_seat_28);
			put("32", R.layout.hohsin_seat_31);
		}
	};

	// setSeat walks these keys in insertion order and skips any id the inflated layout lacks.
	private static final Map<String, Integer> seatIds = new LinkedHashMap<String, Integer>() {
		{
			// Keys are the seat labels as they appear in SeatArray and in the SeatList sent with
			// the order; values are view ids shared by all seat layouts.
			put("1", R.id.hh_seat_1);
			put("2", R.id.hh_seat_2);
			put("3", R.id.hh_seat_3);
			put("4", R.id.hh_seat_4);
			put("5", R.id.hh_seat_5);
			put("6", R.id.hh_seat_6);
			put("7", R.id.hh_seat_7);
			put("8", R.id.hh_seat_8);
			put("9", R.id.hh_seat_9);
			put("10", R.id.hh_seat_10);
			put("11", R.id.hh_seat_11);
			put("12", R.id.hh_seat_12);
			put("13", R.id.hh_seat_13);
			put("14", R.id.hh_seat_14);
			put("15", R.id.hh_seat_15);
			put("16", R.id.hh_seat_16);
			put("17", R.id.hh_seat_17);
			put("18", R.id.hh_seat_18);
			put("19", R.id.hh_seat_19);
			put("20", R.id.hh_seat_20);
			put("21", R.id.hh_seat_21);
			put("22", R.id.hh_seat_22);
			put("23", R.id.hh_seat_23);
			put("24", R.id.hh_seat_24);
			put("25", R.id.hh_seat_25);
			put("26", R.id.hh_seat_26);
			put("27", R.id.hh_seat_27);
			put("28", R.id.hh_seat_28);
			put("29", R.id.hh_seat_29);
			put("30", R.id.hh_seat_30);
			put("31", R.id.hh_seat_31);
			put("D1", R.id.hh_seat_d1);
			put("D2", R.id.hh_seat_d2);
		}
	};

	// Entries have the form "<seat key>_<seat label>", such as "27_D1" for seat D1 under seat key
	// "27". setSeat consults them only when a picked seat is released, to repaint it blue instead
	// of white.
	private static final List<String> loveSeats = new ArrayList<String>() {
		{
			add("17_4");
			add("17_6");
			add("18_4");
			add("18_6");
			add("19_4");
			add("20_4");
			add("24_5");
			add("24_6");
			add("24_7");
			add("24_8");
			add("26_5");
			add("26_6");
			add("26_7");
			add("26_D1");
			add("26_D2");
			add("27_5");
			add("27_6");
			add("27_7");
			add("27_D1");
			add("27_D2");
			add("28_6");
			add("28_7");
			add("28_D1");
			add("28_D2");
			add("29_5");
			add("29_6");
			add("29_7");
			add("32_5");
			add("32_6");
			add("32_7");
		}
	};

	// Parses the "yyyy/MM/dd" dates of the sale date list; addWeekDay relies on this format.
	public static SimpleDateFormat inSF = new SimpleDateFormat("yyyy/MM/dd");
	// Number of the page on screen: 2 route, 3 return route, 4 and 5 outbound and return trip
	// lists, 6 and 7 ticket counts, 8 and 9 seat maps, 10 contact data. Each page sets it when it
	// is built, onStart only starts the flow at 1, and backStep decrements it.
	private int step = 1;

	private MyFamiDBHelper dbHelper = MyFamiDBHelper.getInstance();

	// Holds every choice of the flow; pages write into it, and later pages and sendOrder read from
	// it.
	private DataBean dataBean = new DataBean();
	// Sale dates in the order the service lists them; page 2 uses the first as default, and the
	// date picker offers this list.
	private List<String> busSchedules = new LinkedList<String>();
	// Station id to display name, in reply order. Spinners hold names, so selections are turned
	// back into ids by scanning this map.
	private Map<String, String> stationNameMapping = new LinkedHashMap<String, String>();
	// Start station id to its sorted list of reachable end ids. As a TreeMap it is iterated in key
	// order, which sets the order of the start spinner on page 2.
	private Map<String, List<String>> sEMapping = new TreeMap<String, List<String>>();
	// Group id to the ids of the stations in that group; return trips may start or end at any
	// station of the arrival or origin group.
	private Map<String, List<String>> groupMapping = new HashMap<String, List<String>>();
	// Check boxes of the trip lists by group id, filled by setImageViewOnClickGroup and read by
	// getImageViewGroupSelected.
	private Map<Integer, List<CheckBox>> imageViewGroup = new HashMap<Integer, List<CheckBox>>();

	// SOAP namespace, set in onStart's login handler. It also prefixes each SOAP action and names
	// the order header elements, so no SOAP call may run before it is set.
	private String MemberLogin_SOAP_ACTION;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return super.initView(inflater, container, savedInstanceState);
	}

	@Override
	public void onStart() {
		super.onStart();

		// Coming back to the fragment on a later page leaves that page as it is; only page 1 runs
		// the login and clause flow.
		if (step != 1) {
			return;
		}

		if (this.checkNetwork()) {
			// The handler given here shows the clause page, and the clause page's own handler is
			// what builds page 2.
			loginCheck(new Handler() {
				@Override
				public void handleMessage(Message msg) {
					Handler handler = new Handler() {
						@Override
						public void handleMessage(Message msg) {
							changeView(initStep2());
							super.handleMessage(msg);
						}
					};

					changeView(getClauseView("ho_hsin_clause", handler));
					testFlag = "1".equals(AppIniHelper.getValue(getAppid(), "VER"));
					// Must be set before initStep2 runs, because every sendHoHsinHost call uses it
					// as the namespace and the action prefix.
					MemberLogin_SOAP_ACTION = "http://www.soap-service.example/";
				};
			}, goLoginHandler);
		}
	}

	// Builds page 2 and returns its view at once. A background thread loads sale dates and station
	// data, and successHandler then fills the spinners and wires the buttons after that data is
	// parsed. On a network failure backStep runs with step 2, which leaves the fragment.
	private View initStep2() {
		step = 2;
		View view = createSubView(R.layout.fragment_hohsin_2);

		Handler successHandler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				// start station
				Spinner startView = (Spinner) showFrame.findViewById(R.id.hh_sp_start);

				startView.setOnItemSelectedListener(new OnItemSelectedListener() {

					@Override
					public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
						// The selected row view is a TextView holding the station name.
						// getStationId gives "" when no station carries that name, which is how
						// the blank first entry makes the later start-station check fail.
						String stationName = ((TextView) view).getText().toString();
						String stationId = getStationId(stationName);
						dataBean.sStationId = stationId;

						List<String> endNames = new LinkedList<String>();

						// End names come from the start station's reachable ids, in their sorted
						// id order, keeping only ids that have a known name.
						if (!Util.isBlank(stationId) && sEMapping.containsKey(stationId)) {
							for (String endId : sEMapping.get(stationId)) {
								if (stationNameMapping.containsKey(endId)) {
									endNames.add(stationNameMapping.get(endId));
								}
							}
						}

						// With no end names the end spinner has nothing to report through its item
						// listener, so the old end id is cleared here to make the next check ask
						// for an end station.
						if (endNames.size() == 0) {
							dataBean.eStationId = "";
						}

						ArrayAdapter<String> endAdapter = new ArrayAdapter<String>(myActivity, R.layout.spinner_item, endNames);
						endAdapter.setDropDownViewResource(R.layout.hohsin_spinner_item);

						// end station
						Spinner endView = (Spinner) showFrame.findViewById(R.id.hh_sp_end);
						endView.setOnItemSelectedListener(new OnItemSelectedListener() {

							@Override
							public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
								// Names are mapped back to ids by a full scan; if two ids share a
								// name, the id found last in map order is kept.
								String endName = endNames.get(position);
								Set<String> keys = stationNameMapping.keySet();

								for (String key : keys) {
									if (stationNameMapping.get(key).equals(endName)) {
										dataBean.eStationId = key;
									}
								}
							}

							@Override
							public void onNothingSelected(AdapterView<?> parent) {
							}
						});

						endView.setAdapter(endAdapter);

						MyFamiDBHelper dbHelper = MyFamiDBHelper.getInstance();
						// Reselects the saved end station; the index is -1 when that station is
						// not reachable from the chosen start.
						int index = endNames.indexOf(stationNameMapping.get(dbHelper.getParamValue(SAVE_ID_END)));
						endView.setSelection(index);
					}

					@Override
					public void onNothingSelected(AdapterView<?> parent) {
					}
				});

				// The Thread object is only used as a Runnable here; nothing starts it as a
				// thread.
				myActivity.runOnUiThread(new Thread() {
					@Override
					public void run() {
						// Start names follow the sorted keys of sEMapping, and the blank entry
						// added at position 0 keeps any real station from being chosen by default.
						Set<String> keys = sEMapping.keySet();
						Iterator<String> iterator = keys.iterator();
						List<String> stationNames = new LinkedList<String>();

						while (iterator.hasNext()) {
							stationNames.add(stationNameMapping.get(iterator.next()));
						}

						stationNames.add(0, "");

						ArrayAdapter<String> startAdapter = new ArrayAdapter<String>(myActivity, R.layout.spinner_item, stationNames);
						Spinner startView = (Spinner) showFrame.findViewById(R.id.hh_sp_start);
						startAdapter.setDropDownViewResource(R.layout.hohsin_spinner_item);

						startView.setAdapter(startAdapter);

						MyFamiDBHelper dbHelper = MyFamiDBHelper.getInstance();
						String startValue = dbHelper.getParamValue(SAVE_ID_START);

						// Preselects the saved start station, so its listener refills the end list
						// for it.
						if (!startValue.isEmpty()) {
							startView.setSelection(stationNames.indexOf(stationNameMapping.get(startValue)));
						}

						EditText timeView = (EditText) showFrame.findViewById(R.id.hh_et_date);

						// The first sale date is the default outbound date. The field shows it
						// with a weekday suffix from addWeekDay, while dataBean keeps the bare
						// date.
						if (busSchedules.size() > 0) {
							timeView.setText(addWeekDay(busSchedules.get(0)));
							dataBean.bDate_S = busSchedules.get(0);
						}

						// one hour from now, rounded up to the next 10 minutes
						Calendar today = Calendar.getInstance();
						// Example: at 14:23 the added hour gives 15:23, minute % 10 is 3, and 7
						// more minutes give 15:30; at 14:50 the result stays 15:50.
						today.add(Calendar.HOUR, 1);

						int minute = today.get(Calendar.MINUTE) % 10;
						if (minute > 0) {
							today.add(Calendar.MINUTE, 10 - minute);
						}

						EditText currentTimeView = (EditText) showFrame.findViewById(R.id.hh_et_time);
						SimpleDateFormat sdf = new SimpleDateFormat("HH:mm");
						String timeText = sdf.format(today.getTime());

						currentTimeView.setText(timeText);
						dataBean.bTime_S = timeText;
					}
				});

				((EditText) showFrame.findViewById(R.id.hh_et_date)).setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						showSchedulePicker();
					}
				});

				((EditText) showFrame.findViewById(R.id.hh_et_time)).setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						showTimePicker();
					}
				});

				// The two images act as a one-way / round-trip switch; dataBean.oneway starts as
				// true.
				final ImageView ivOneway = (ImageView) showFrame.findViewById(R.id.hh_iv_oneway);
				final ImageView ivBackForth = (ImageView) showFrame.findViewById(R.id.hh_iv_back_forth);

				ivOneway.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						dataBean.oneway = true;
						ivOneway.setImageResource(R.drawable.button_oneway);
						ivBackForth.setImageResource(R.drawable.button_back_forth_gray);
					}
				});

				ivBackForth.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						dataBean.oneway = false;
						ivOneway.setImageResource(R.drawable.button_oneway_gray);
						ivBackForth.setImageResource(R.drawable.button_back_forth);
					}
				});

				ImageView nextView = (ImageView) showFrame.findViewById(R.id.hh_iv_next);
				nextView.setOnClickListener(new OnClickListener() {

					@Override
					public void onClick(View v) {
						// Checks run in this order and stop at the first missing value; the text
						// passed with each value is the prompt shown for it.
						if (!checkMustInput(dataBean.sStationId, "請選擇起站")) {
							return;
						} else if (!checkMustInput(dataBean.eStationId, "請選擇迄站")) {
							return;
						} else if (!checkMustInput(dataBean.bDate_S, "請選擇乘車日期")) {
							return;
						}

						// For a round trip the arrival station's group must hold at least one
						// station that is itself a start station, or no return route can exist.
						if (!dataBean.oneway) {
							List<String> goGroupStations = getGroupStationIds(dataBean.eStationId);
							List<String> stations = getStartGroupStations(dataBean.eStationId);

							if (stations.size() == 0) {
								showAlertMsg("本下車站無法購買回程票!!");
								return;
							}
						}

						// The stations are saved only after the checks pass, so page 2 preselects
						// them next time.
						MyFamiDBHelper dbHelper = MyFamiDBHelper.getInstance();
						dbHelper.addParam(SAVE_ID_START, dataBean.sStationId);
						dbHelper.addParam(SAVE_ID_END, dataBean.eStationId);

						// One-way orders skip page 3. initStep45 shows its page by itself once the
						// trip list has loaded, whereas page 3 is built at once and handed to
						// changeView.
						if (dataBean.oneway) {
							initStep45(false);
						} else {
							changeView(initStep3());
						}
					}
				});
			}
		};

		myActivity.runOnUiThread(new Thread() {
			@Override
			public void run() {
				showLoading();
			}
		});

		// Network and file work run off the UI thread; the page is filled through successHandler.
		new Thread() {
			@Override
			public void run() {
				try {
					Map<String, String> busData = new HashMap<String, String>();
					String busSchedule = sendHoHsinHost(AppIniHelper.getValue(getAppid(), "SALEDATE"));
					busData.put("SaleDate", busSchedule);

					// busData holds only the SaleDate entry at this point, so its first key is
					// SaleDate and this line just parses the sale date reply.
					JSONObject saleDate = new JSONObject(new JSONObject(busData).get(busData.keySet().iterator().next()).toString());
					String cDate = Util.getJSONValue(saleDate, "ChangeDate");

					String stationName;
					String stationMapping;

					// station data is re-downloaded when the change date moved or the cached files are missing
					if (!cDate.isEmpty() && !cDate.equals(dbHelper.getParamValue(SAVE_TAG_CHANGE_DATE)) || !Util.fileExsit("p0012_002result")
							|| !Util.fileExsit("p0012_003result")) {
						// The change date is stored before the downloads; if a file is then not
						// written, the missing-file checks still force a new download next time.
						dbHelper.addParam(SAVE_TAG_CHANGE_DATE, cDate);
						stationName = sendHoHsinHost(AppIniHelper.getValue(getAppid(), "STATION_ALL"));
						busData.put("StationName_ALL", stationName);
						// Each reply is saved as AES-encrypted UTF-8 bytes; the else branch reads
						// both files back with the same key arguments.
						Util.saveFile("p0012_002result", new ByteArrayInputStream(Util.encryptAES("YOUR_AES_KEY_16B".getBytes(),
								SECRET_SAVE_KEY.getBytes(), stationName.getBytes("utf-8"))));

						stationMapping = sendHoHsinHost(AppIniHelper.getValue(getAppid(), "STATION_MAP"));
						busData.put("StationName_S_E_List", stationMapping);
						Util.saveFile("p0012_003result", new ByteArrayInputStream(Util.encryptAES("YOUR_AES_KEY_16B".getBytes(),
								SECRET_SAVE_KEY.getBytes(), stationMapping.getBytes("utf-8"))));
					} else {
						stationName = new String(Util.decryptAES("YOUR_AES_KEY_16B".getBytes(), SECRET_SAVE_KEY.getBytes(), Util.getFile("p0012_002result")));
						busData.put("StationName_ALL", stationName);
						stationMapping = new String(Util.decryptAES("YOUR_AES_KEY_16B".getBytes(), SECRET_SAVE_KEY.getBytes(), Util.getFile("p0012_003result")));
						busData.put("StationName_S_E_List", stationMapping);
					}

					// Parsing fills busSchedules, stationNameMapping, groupMapping and sEMapping,
					// all of which the handler code above reads.
					parseBusSchedule(busData.get("SaleDate"));
					parseStationName(busData.get("StationName_ALL"));
					parseStartEndStation(busData.get("StationName_S_E_List"));

					// the handler was made on the UI thread, so the page is built there
					successHandler.sendMessage(successHandler.obtainMessage());
				} catch (SocketTimeoutException | ConnectTimeoutException e) {
					showTimeoutMessage();
					backStep();
				} catch (Exception e) {
					showAlertMsg(R.string.dialog_msg_noNetwork);
					backStep();
				} finally {
					// Runs on success and on failure, after the handler message has been posted.
					dismissLoading();
				}
			}
		}.start();

		// The view holds no data until successHandler runs.
		return view;
	}

	// Builds page 3, the return route and date. Return start choices are the stations of the
	// arrival group that can reach some station of the origin group; return end choices are the
	// origin group stations reachable from the chosen return start. The date defaults to the
	// outbound date and the time to the next ten-minute mark one hour ahead.
	private View initStep3() {
		step = 3;
		View subView = createSubView(R.layout.fragment_hohsin_3, true);

		// start station
		final Spinner startView = (Spinner) subView.findViewById(R.id.hh_sp_start);
		final List<String> ss = new LinkedList<String>();
		List<String> goGroupStations = getGroupStationIds(dataBean.eStationId);
		List<String> stations = getGroupStationIds(dataBean.sStationId);

		// Example: for an outbound trip A to B, with B's group {B, B2} and A's group {A, A2}, B2
		// is listed when sEMapping has B2 as a start and its end list contains A or A2.
		for (String stationId : goGroupStations) {
			if (sEMapping.containsKey(stationId)) {
				for (String s : stations) {
					if (sEMapping.get(stationId).indexOf(s) >= 0) {
						ss.add(stationNameMapping.get(stationId));
						break;
					}
				}
			}
		}

		// no station there goes back to the origin: the route page stays
		if (ss.isEmpty()) {
			showAlertMsg("本下車站無法購買回程票!!");
			// Page 2 is still cached in views, so returning it lets changeView show it again, with
			// step set back to match.
			step = 2;
			return views.get(R.layout.fragment_hohsin_2);
		}

		ArrayAdapter<String> startAdapter = new ArrayAdapter<String>(myActivity, R.layout.spinner_item, ss);
		startAdapter.setDropDownViewResource(R.layout.hohsin_spinner_item);

		startView.setAdapter(startAdapter);

		// The outbound arrival station is the natural return start, so it is chosen when listed;
		// otherwise the first entry is.
		if (ss.indexOf(stationNameMapping.get(dataBean.eStationId)) >= 0) {
			startView.setSelection(ss.indexOf(stationNameMapping.get(dataBean.eStationId)));
		} else {
			startView.setSelection(0);
		}

		startView.setOnItemSelectedListener(new OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
				String stationName = ss.get(position);
				Set<String> keys = stationNameMapping.keySet();

				for (String key : keys) {
					if (stationNameMapping.get(key).equals(stationName)) {
						dataBean.b_sStationId = key;
					}
				}
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {
			}
		});

		// Set directly because the spinner may report the selection through its listener only
		// later, after layout. The end list below is built from this initial choice.
		dataBean.b_sStationId = getStationId(ss.get(startView.getSelectedItemPosition()));

		// end station
		final Spinner endView = (Spinner) subView.findViewById(R.id.hh_sp_end);
		final List<String> es = getEndGroupStations(dataBean.sStationId, dataBean.b_sStationId);
		ArrayAdapter<String> endAdapter = new ArrayAdapter<String>(myActivity, R.layout.spinner_item, es);
		endAdapter.setDropDownViewResource(R.layout.hohsin_spinner_item);

		endView.setAdapter(endAdapter);
		// Preselects the outbound origin as the return end; the index is -1 when it is not
		// reachable.
		endView.setSelection(es.indexOf(stationNameMapping.get(dataBean.sStationId)));

		endView.setOnItemSelectedListener(new OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
				String stationName = es.get(position);
				Set<String> keys = stationNameMapping.keySet();

				for (String key : keys) {
					if (stationNameMapping.get(key).equals(stationName)) {
						dataBean.b_eStationId = key;
					}
				}
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {
			}
		});

		// Set for the same reason as b_sStationId above, before the listener may report the
		// spinner's choice.
		dataBean.b_eStationId = dataBean.sStationId;

		EditText timeView = (EditText) subView.findViewById(R.id.hh_et_date);
		timeView.setText(addWeekDay(dataBean.bDate_S));
		// The return date starts equal to the outbound date, and its picker offers only sale dates
		// from the outbound date on.
		dataBean.b_bDate_S = dataBean.bDate_S;

		timeView.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				showSchedulePicker(dataBean.bDate_S, true);
			}
		});

		// Same default time rule as page 2: one hour ahead, rounded up to the next multiple of ten
		// minutes.
		Calendar today = Calendar.getInstance();

		today.add(Calendar.HOUR, 1);

		int minute = today.get(Calendar.MINUTE) % 10;
		if (minute > 0) {
			today.add(Calendar.MINUTE, 10 - minute);
		}

		EditText currentTimeView = (EditText) subView.findViewById(R.id.hh_et_time);
		SimpleDateFormat sdf = new SimpleDateFormat("HH:mm");
		String timeText = sdf.format(today.getTime());

		currentTimeView.setText(timeText);
		dataBean.b_bTime_S = timeText;

		currentTimeView.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Either way the picker writes b_bTime_S, because gg is true.
				if (dataBean.bDate_S.equals(dataBean.b_bDate_S)) {
					showTimePicker(dataBean.bTime_S, true);
				} else {
					showTimePicker("", true);
				}
			}
		});

		ImageView prevView = (ImageView) subView.findViewById(R.id.hh_iv_previous);
		prevView.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				backStep();
			}
		});

		ImageView nextView = (ImageView) subView.findViewById(R.id.hh_iv_next);
		nextView.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Dates lose their slashes and times their colon, so "yyyy/MM/dd" becomes an
				// eight-digit number and "15:30" becomes 1530; numeric order then matches time
				// order.
				int bDate = Integer.parseInt(dataBean.bDate_S.replaceAll("/", ""));
				int b_bDate = Integer.parseInt(dataBean.b_bDate_S.replaceAll("/", ""));

				// On the same day the return time must be later: outbound 15:30 with return 15:30
				// gives 1530 >= 1530 and is refused, while a return at 16:00 gives 1600 and
				// passes.
				if (b_bDate < bDate || (bDate == b_bDate && Integer.parseInt(dataBean.bTime_S.replaceAll(":", "")) >= Integer.parseInt(dataBean.b_bTime_S
						.replaceAll(":", "")))) {
					showAlertMsg("回程乘車時間不可早於(或等於)去程乘車時間！！");
					return;
				} else {
					initStep45(false);
				}
			}
		});

		return subView;
	}

	// Returns the first id in map order whose name equals stationName, or "" when no name matches.
	private String getStationId(String stationName) {
		Set<String> keys = stationNameMapping.keySet();

		for (String key : keys) {
			if (stationNameMapping.get(key).equals(stationName)) {
				return key;
			}
		}

		return "";
	}

	// Loads and shows a trip list: page 4 for the outbound trip when backView is false, page 5 for
	// the return trip when it is true. Unlike pages 2 and 3 it returns nothing; the handler
	// switches views only after the list has arrived, so on an empty list or a failure the current
	// page stays on screen.
	private void initStep45(final boolean backView) {
		final View subView = createSubView(backView ? R.layout.fragment_hohsin_5 : R.layout.fragment_hohsin_4);

		Handler successHandler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				// Creating the adapter drops the earlier check boxes of this direction, so the
				// selected index counts only rows of this list.
				HoHsinAdapter adapter = new HoHsinAdapter(backView, backView ? dataBean.b_lineDatas : dataBean.lineDatas);

				ListView lv = (ListView) subView.findViewById(R.id.hh_lv_list);
				Util.addListViewSwingRightInAnim(lv, adapter);

				ImageView prevView = (ImageView) subView.findViewById(R.id.hh_iv_previous);
				prevView.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						backStep();
					}
				});

				ImageView nextView = (ImageView) subView.findViewById(R.id.hh_iv_next);

				nextView.setOnClickListener(new OnClickListener() {

					@Override
					public void onClick(View v) {
						// The index of the checked box within its group is used as the row
						// position in lineDatas or b_lineDatas. It is stored before the check, so
						// no pick also resets the stored position to -1.
						int selected = getImageViewGroupSelected(backView ? GROUP_ID_BACK : GROUP_ID_GO);

						if (backView) {
							dataBean.b_selectedLinePosition = selected;
						} else {
							dataBean.selectedLinePosition = selected;
						}

						if (selected < 0) {
							showAlertMsg("請選擇班次");
							return;
						}

						// getMaxSeat returns 9999 when the count is unknown, so only a reported
						// SeatCount of 0 blocks the trip here.
						if ((backView ? dataBean.getBackMaxSeat() : dataBean.getMaxSeat()) == 0) {
							showAlertMsg("此班次已無座位");
							return;
						}

						// The chosen trip must have a seat layout; a JSON error here is ignored
						// and the flow goes on.
						try {
							JSONObject seatData = backView ? dataBean.b_lineDatas.getJSONObject(dataBean.b_selectedLinePosition)
									: dataBean.lineDatas.getJSONObject(dataBean.selectedLinePosition);
							String busNo = getSeatType(seatData);

							if (!seatViews.containsKey(busNo)) {
								showAlertMsg("此車次暫不接受訂位，請改訂其他車次!!");
								return;
							}
						} catch (JSONException e) {
						}

						// One-way orders and the return list go on to the ticket counts; the
						// outbound list of a round trip opens the return list next.
						if (dataBean.oneway || backView) {
							initStep67(false);
						} else {
							initStep45(true);
						}
					}
				});

				// Step is set only now, with the page about to be shown, so backStep still sees
				// the previous page while data loads.
				step = backView ? 5 : 4;

				myActivity.runOnUiThread(new Thread() {
					@Override
					public void run() {
						changeView(subView);
					}
				});
			}
		};

		myActivity.runOnUiThread(new Thread() {
			@Override
			public void run() {
				showLoading();
			}
		});

		new Thread() {
			@Override
			public void run() {
				try {
					Map<String, String> rawData = new HashMap<String, String>();
					String busList;

					// The outbound query sends the date, the time and both stations.
					if (!backView) {
						rawData.put("BDate_S", dataBean.bDate_S);
						rawData.put("BTime_S", dataBean.bTime_S);
						rawData.put("StationId_S", dataBean.sStationId);
						rawData.put("StationId_E", dataBean.eStationId);

						busList = sendHoHsinHost(AppIniHelper.getValue(getAppid(), "BUS_LIST"), rawData);
					} else {
						// The return query also carries the outbound date, time and chosen
						// outbound line, so the service can match return trips to them.
						rawData.put("BDate_S", dataBean.b_bDate_S);
						rawData.put("BTime_S", dataBean.b_bTime_S);
						rawData.put("StationId_S", dataBean.b_sStationId);
						rawData.put("StationId_E", dataBean.b_eStationId);
						rawData.put("strGGetOnDate", dataBean.bDate_S);
						rawData.put("strGGetOnTime", dataBean.bTime_S);
						rawData.put("BackLineId", dataBean.getSelectedLineId());

						busList = sendHoHsinHost(AppIniHelper.getValue(getAppid(), "R_BUS_LIST"), rawData);
					}

					// An empty reply is turned into an empty StationAddr array, so it ends in the
					// no-trip message rather than a parse error.
					if (busList.isEmpty()) {
						busList = "{ \"StationAddr\": [] }";
					}

					JSONObject busListJson = new JSONObject(busList);
					JSONArray lineDatas = new JSONObject(busList).getJSONArray("StationAddr");

					if (!busListJson.has("StationAddr") || lineDatas.length() == 0) {
						showAlertMsg("此時段目前尚未有班次!!");
						// Returning here still runs the finally block, which hides the loading
						// view; the page stays as it was.
						return;
					}

					if (backView) {
						dataBean.b_lineDatas = lineDatas;
					} else {
						dataBean.lineDatas = lineDatas;
					}

					successHandler.sendMessage(successHandler.obtainMessage());
				} catch (SocketTimeoutException | ConnectTimeoutException e) {
					showTimeoutMessage();
				} catch (Exception e) {
					showAlertMsg(R.string.dialog_msg_noNetwork);
				} finally {
					dismissLoading();
				}
			}
		}.start();
	}

	// Builds a ticket count page: page 6 for the outbound trip, page 7 for the return trip. The
	// outbound load fetches both trip details, fills both ticket lists and runs ticketFilter. The
	// return page reuses that data and mirrors the outbound counts, which it cannot change because
	// its adapter hides the buttons.
	private void initStep67(final boolean backView) {
		final View subView = createSubView(backView ? R.layout.fragment_hohsin_7 : R.layout.fragment_hohsin_6);

		Handler successHandler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				HoHsinTicketAdapter adapter;

				if (!backView) {
					adapter = new HoHsinTicketAdapter(backView, dataBean.tickets);
				} else {
					// ticketFilter leaves both lists with the same names for a round trip, so each
					// return ticket finds its outbound count here.
					Map<String, Integer> ticketCount = new HashMap<String, Integer>();

					for (TicketBean tb : dataBean.tickets) {
						ticketCount.put(tb.name, tb.value);
					}

					for (TicketBean tb : dataBean.b_tickets) {
						tb.value = ticketCount.get(tb.name);
					}

					adapter = new HoHsinTicketAdapter(backView, dataBean.b_tickets);
				}

				ListView lv = (ListView) subView.findViewById(R.id.hh_lv_list);
				Util.addListViewSwingRightInAnim(lv, adapter);

				TextView start = (TextView) subView.findViewById(R.id.hh_tv_start);
				TextView end = (TextView) subView.findViewById(R.id.hh_tv_end);
				TextView date = (TextView) subView.findViewById(R.id.hh_tv_date);
				TextView time = (TextView) subView.findViewById(R.id.hh_tv_time);

				if (!backView) {
					start.setText(stationNameMapping.get(dataBean.sStationId));
					end.setText(stationNameMapping.get(dataBean.eStationId));
					date.setText(Util.getJSONValue(dataBean.seatData, "GetOnDate"));
					time.setText(Util.getJSONValue(dataBean.seatData, "GetOnTime"));
				} else {
					start.setText(stationNameMapping.get(dataBean.b_sStationId));
					end.setText(stationNameMapping.get(dataBean.b_eStationId));
					date.setText(Util.getJSONValue(dataBean.b_seatData, "GetOnDate"));
					time.setText(Util.getJSONValue(dataBean.b_seatData, "GetOnTime"));
				}

				ImageView prevView = (ImageView) subView.findViewById(R.id.hh_iv_previous);
				prevView.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						backStep();
					}
				});

				ImageView nextView = (ImageView) subView.findViewById(R.id.hh_iv_next);
				nextView.setOnClickListener(new OnClickListener() {

					@Override
					public void onClick(View v) {
						// Both pages count the outbound list, since the return counts only mirror
						// it.
						int selectCount = 0;

						for (TicketBean tb : dataBean.tickets) {
							selectCount += tb.value;
						}

						if (selectCount == 0) {
							showAlertMsg("請選擇數量!!");
							return;
						}

						// Before the first seat map is built the outbound trip's layout is checked
						// again, because initStep89 inflates seatViews.get of that key.
						if (dataBean.oneway || backView) {
							String busNo = getSeatType(dataBean.seatData);

							if (!seatViews.containsKey(busNo)) {
								showAlertMsg("此車次暫不接受訂位，請改訂其他車次!!");
								return;
							}

							changeView(initStep89(false));
						} else {
							initStep67(true);
						}
					}
				});

				// Set once the page is ready, as on pages 4 and 5.
				step = backView ? 7 : 6;

				myActivity.runOnUiThread(new Thread() {
					@Override
					public void run() {
						changeView(subView);
					}
				});
			}
		};

		myActivity.runOnUiThread(new Thread() {
			@Override
			public void run() {
				HoHsinFragment.this.showLoading();
			}
		});

		new Thread() {
			@Override
			public void run() {
				try {
					Map<String, String> rawData = new HashMap<String, String>();

					// both outbound and return details are loaded on the outbound step
					if (!backView) {
						rawData.put("BDate_S", dataBean.bDate_S);
						rawData.put("BTime_S", dataBean.bTime_S);
						rawData.put("StationId_S", dataBean.sStationId);
						rawData.put("StationId_E", dataBean.eStationId);
						// The schedule id comes from the trip picked on page 4.
						rawData.put("BusScheduleId", dataBean.getScheduleId());

						String busDetail = sendHoHsinHost(AppIniHelper.getValue(getAppid(), "BUS_DETAIL"), rawData);
						JSONObject busDetailJson = new JSONObject(busDetail);
						JSONArray stationAddr = new JSONObject(busDetail).getJSONArray("StationAddr");

						if (!busDetailJson.has("StationAddr") || stationAddr.length() == 0) {
							showAlertMsg("去程時段目前尚未有班次!!");
							return;
						}

						// The first StationAddr entry is the trip detail; its SeatArray,
						// SeatCount, boarding date and time and ticket lists feed the seat map,
						// the ticket limits and the order.
						dataBean.seatData = stationAddr.getJSONObject(0);
						dataBean.setTickets(Util.getJSONValue(dataBean.seatData, "TicketNameList"), Util.getJSONValue(dataBean.seatData, "TicketPriceList"),
								dataBean.tickets);

						// The same map is reused with its keys overwritten by the return values;
						// BackLineId again carries the outbound line.
						if (!dataBean.oneway) {
							rawData.put("BDate_S", dataBean.b_bDate_S);
							rawData.put("BTime_S", dataBean.b_bTime_S);
							rawData.put("StationId_S", dataBean.b_sStationId);
							rawData.put("StationId_E", dataBean.b_eStationId);
							rawData.put("BackLineId", dataBean.getSelectedLineId());
							rawData.put("BusScheduleId", dataBean.getBackScheduleId());

							String backDetail = sendHoHsinHost(AppIniHelper.getValue(getAppid(), "R_BUS_DETAIL"), rawData);
							JSONObject backDetailJson = new JSONObject(backDetail);
							JSONArray backStationAddr = new JSONObject(backDetail).getJSONArray("StationAddr");

							if (!backDetailJson.has("StationAddr") || backStationAddr.length() == 0) {
								showAlertMsg("回程時段目前尚未有班次!!");
								return;
							}

							dataBean.b_seatData = backStationAddr.getJSONObject(0);
							dataBean.setTickets(Util.getJSONValue(dataBean.b_seatData, "TicketNameList"),
									Util.getJSONValue(dataBean.b_seatData, "TicketPriceList"), dataBean.b_tickets);
						}

						// Runs after both lists are filled; for a one-way trip it only resolves
						// the full and round-trip ticket pair of the outbound list.
						dataBean.ticketFilter();
					}

					// For page 7 nothing is fetched, and the handler runs right away.
					successHandler.sendMessage(successHandler.obtainMessage());
				} catch (SocketTimeoutException | ConnectTimeoutException e) {
					showTimeoutMessage();
				} catch (Exception e) {
					showAlertMsg(R.string.dialog_msg_noNetwork);
				} finally {
					dismissLoading();
				}
			}
		}.start();
	}

	// Builds a seat map: page 8 for the outbound trip, page 9 for the return trip. The outbound
	// page clears both seat lists, so a new outbound pick never keeps return seats from earlier;
	// the return page clears only its own list.
	@SuppressLint("InflateParams")
	private View initStep89(final boolean backView) {
		step = backView ? 9 : 8;

		if (!backView) {
			dataBean.seatOrder.clear();
		}

		dataBean.b_seatOrder.clear();

		JSONObject seatData = backView ? dataBean.b_seatData : dataBean.seatData;

		View subView = createSubView(backView ? R.layout.fragment_hohsin_9 : R.layout.fragment_hohsin_8, true);

		LinearLayout busSeat = (LinearLayout) subView.findViewById(R.id.hh_ll_seat);
		String busNo = getSeatType(seatData);
		// Callers check seatViews.containsKey before building this page, since a missing key would
		// give no layout to inflate.
		View seatView = inflater.inflate(seatViews.get(busNo), container, false);

		// SeatArray lists the free seat labels separated by commas, for example "1,2,D1", matching
		// the keys of seatIds.
		List<String> unsoldSeats = Arrays.asList(Util.getJSONValue(seatData, "SeatArray").split(","));

		setSeat(backView ? dataBean.b_seatOrder : dataBean.seatOrder, seatView, busNo, unsoldSeats);

		busSeat.addView(seatView);

		ImageView prevView = (ImageView) subView.findViewById(R.id.hh_iv_previous);
		prevView.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				backStep();
			}
		});

		ImageView nextView = (ImageView) subView.findViewById(R.id.hh_iv_next);
		nextView.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// Each trip needs exactly one seat per ticket; the count is the outbound total,
				// which the return trip mirrors.
				if ((backView ? dataBean.b_seatOrder : dataBean.seatOrder).size() != dataBean.getTicketCount()) {
					showAlertMsg("選擇數量與票數不同");
					return;
				}

				if (dataBean.oneway || backView) {
					changeView(initStep10());
				} else {
					// The return trip's layout is checked before its seat map is built.
					String busNo = getSeatType(dataBean.b_seatData);

					if (!seatViews.containsKey(busNo)) {
						showAlertMsg("此車次暫不接受訂位，請改訂其他車次!!");
						return;
					}

					changeView(initStep89(true));
				}
			}
		});

		return subView;
	}

	// Lets free seats be picked and unpicked, and paints the others red. Seat ids are walked in
	// seatIds order, and ids missing from the layout are skipped.
	private void setSeat(final List<String> orderList, View seatView, final String busNo, final List<String> unsoldSeats) {
		if (unsoldSeats.isEmpty()) {
			return;
		}

		Set<String> keys = seatIds.keySet();
		Iterator<String> iterator = keys.iterator();

		// The limit is the ticket total at the time the map is built.
		final int limitOrder = dataBean.getTicketCount();

		while (iterator.hasNext()) {
			String key = iterator.next();
			View imageView = seatView.findViewById(seatIds.get(key));

			if (imageView == null) {
				continue;
			}

			if (unsoldSeats.indexOf(key) >= 0) {
				imageView.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						// The tag set below holds the seat label, so one listener body serves
						// every seat.
						String seat = (String) v.getTag();

						// A picked seat is released and repainted: love seats turn blue, others
						// white.
						if (orderList.indexOf(seat) >= 0) {
							orderList.remove(seat);
							String loveKey = busNo + "_" + seat;

							if (loveSeats.indexOf(loveKey) >= 0) {
								v.setBackgroundResource(R.drawable.corner_round_love_seat);
								setColor(v, Color.parseColor("#0398D8"));
							} else {
								setColor(v, Color.parseColor("#FFFFFF"));
							}
						} else if (orderList.size() >= limitOrder) {
							showAlertMsg("選擇數量與票數不同");
						} else {
							// A free seat is added in tap order and painted green; SeatList later
							// joins the labels in this order.
							orderList.add(seat);
							setColor(v, Color.parseColor("#4CD963"));
						}
					}
				});

				imageView.setTag(key);
			} else {
				// seats not in the unsold list are marked as taken
				setColor(imageView, Color.parseColor("#ED1C24"));
			}
		}
	}

	// Replaces the view's background with a new rounded rectangle of the given color and a corner
	// radius of 5 pixels.
	public static void setColor(View view, int color) {
		GradientDrawable gradientDrawable = new GradientDrawable();
		gradientDrawable.setColor(color);
		gradientDrawable.setCornerRadius(5f);
		view.setBackground(gradientDrawable);
	}

	// Builds page 10 for the buyer's ID and phone, with history pickers for both fields and
	// validation before sendOrder runs.
	private View initStep10() {
		step = 10;
		final View subView = createSubView(R.layout.fragment_hohsin_10);

		ImageView idHistoryView = (ImageView) subView.findViewById(R.id.hh_iv_idHistory);

		idHistoryView.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				EditText et = (EditText) subView.findViewById(R.id.hh_et_id);
				// History type 18 holds ID numbers and type 4 phone numbers; the same numbers are
				// used when saving and in sendOrder.
				showHistoryView(et, MyFamiDBHelper.getInstance().getHistories(18));
			}
		});

		ImageView phoneHistoryView = (ImageView) subView.findViewById(R.id.hh_iv_phoneHistory);

		phoneHistoryView.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				EditText et = (EditText) subView.findViewById(R.id.hh_et_phone);
				showHistoryView(et, MyFamiDBHelper.getInstance().getHistories(4));
			}
		});

		setHistoryData(subView.findViewById(R.id.hh_et_id), 18);
		setHistoryData(subView.findViewById(R.id.hh_et_phone), 4);

		ImageView prevView = (ImageView) subView.findViewById(R.id.hh_iv_previous);
		prevView.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				backStep();
			}
		});

		ImageView nextView = (ImageView) subView.findViewById(R.id.hh_iv_next);
		nextView.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				FEditText idEditText = (FEditText) subView.findViewById(R.id.hh_et_id);
				FEditText phoneEditText = (FEditText) subView.findViewById(R.id.hh_et_phone);

				try {
					// Each FEditText checks its own input and throws InputCheckException with the
					// text to show.
					idEditText.inputCheck();
					phoneEditText.inputCheck();
				} catch (InputCheckException e) {
					showAlertMsg(e.toString());
					return;
				}

				String id = idEditText.getText().toString();
				String phone = phoneEditText.getText().toString();

				// The ID is matched upper-cased, so a lowercase first letter passes while the text
				// is stored as typed: one letter, then 1 or 2, then eight digits.
				if (id.length() != 10 || !id.toString().toUpperCase().matches("^[A-Z]{1}[1-2]{1}[0-9]{8}$")) {
					showAlertMsg("輸入身分證字號錯誤!!");
					return;
				} else if (!phone.toString().toUpperCase().matches("^09\\d{2}-?\\d{3}-?\\d{3}$")) {
					showAlertMsg("[手機電話] 格式錯誤!!");
					return;
				}

				dataBean.id = id;
				dataBean.phone = phone;

				// Both values are saved to history here, before the order result is known.
				saveHistoryData(18, id);
				saveHistoryData(4, phone);

				sendOrder();
			}
		});

		return subView;
	}

	// Sends the order on a background thread. The order fields go as SOAP properties in insertion
	// order, with a header of device id and password text. When the first Res entry of the reply
	// has Rstatus "正常", the order is also logged by sendFamiLog, and only when that succeeds are
	// the history entries added and the success message shown.
	private void sendOrder() {
		Handler successHandler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				HistoryBean bean1 = new HistoryBean();
				bean1.type = 18;
				bean1.text1 = dataBean.id;
				MyFamiDBHelper.getInstance().addHistory(bean1);
				HistoryBean bean2 = new HistoryBean();
				bean2.type = 4;
				bean2.text1 = dataBean.phone;
				MyFamiDBHelper.getInstance().addHistory(bean2);

				myActivity.runOnUiThread(new Thread() {
					@Override
					public void run() {
						HoHsinFragment.this.showGoEasyBillMsg("訂購成功\n請至便利帳單查看");
					}
				});
			}
		};

		myActivity.runOnUiThread(new Thread() {
			@Override
			public void run() {
				showLoading();
			}
		});

		new Thread() {
			@Override
			public void run() {
				try {
					// A LinkedHashMap keeps the insertion order, which sendHoHsinHost follows when
					// it adds the SOAP properties.
					Map<String, Object> rawData = new LinkedHashMap<String, Object>();
					rawData.put("Name", "全家 APP");
					rawData.put("TEL", dataBean.phone);
					rawData.put("CardNo", "");
					rawData.put("PassWord", "");
					rawData.put("SocietyNo", dataBean.id);
					// getsMacId supplies both this field and the smacId header value.
					rawData.put("IMEI", getsMacId());
					rawData.put("TicketCountT", dataBean.getTicketCount());
					rawData.put("TicketPriceT", dataBean.getTicketPrice());
					// 0 marks a one-way order, 1 a round trip.
					rawData.put("TicketRouter", dataBean.oneway ? 0 : 1);
					rawData.put("BusScheduleId", dataBean.getScheduleId());
					rawData.put("LineID", dataBean.getSelectedLineId());
					rawData.put("BDate", Util.getJSONValue(dataBean.seatData, "BDate"));
					rawData.put("BTime", Util.getJSONValue(dataBean.seatData, "BTime"));
					rawData.put("GetOnDate", Util.getJSONValue(dataBean.seatData, "GetOnDate"));
					rawData.put("GetOnTime", Util.getJSONValue(dataBean.seatData, "GetOnTime"));
					rawData.put("SStationId", dataBean.sStationId);
					rawData.put("EStationId", dataBean.eStationId);
					rawData.put("SeatList", TextUtils.join(",", dataBean.seatOrder));

					List<String> tickets = new LinkedList<String>();
					List<Integer> count = new LinkedList<Integer>();
					List<Integer> price = new LinkedList<Integer>();

					// Builds three lists that line up by index, one entry per ticket type with a
					// count above zero; a round-trip ticket is sent under the full ticket name.
					// Example: two of type A at 300 and one of type B at 150 give TicketType
					// "A,B", TicketCount "2,1" and TicketPrice "300,150".
					for (TicketBean bean : dataBean.tickets) {
						if (bean.value > 0) {
							if ("來回票".equals(bean.name)) {
								tickets.add("全票");
							} else {
								tickets.add(bean.name);
							}

							count.add(bean.value);
							price.add(bean.price);
						}
					}

					rawData.put("TicketType", TextUtils.join(",", tickets));
					rawData.put("TicketCount", TextUtils.join(",", count));
					rawData.put("TicketPrice", TextUtils.join(",", price));

					// A one-way order still sends every return field, each as an empty string.
					if (!dataBean.oneway) {
						rawData.put("RBusScheduleId", dataBean.getBackScheduleId());
						rawData.put("RLineID", dataBean.getSelectedBackLineId());
						rawData.put("RBDate", Util.getJSONValue(dataBean.b_seatData, "BDate"));
						rawData.put("RBTime", Util.getJSONValue(dataBean.b_seatData, "BTime"));
						rawData.put("RGetOnDate", Util.getJSONValue(dataBean.b_seatData, "GetOnDate"));
						rawData.put("RGetOnTime", Util.getJSONValue(dataBean.b_seatData, "GetOnTime"));
						rawData.put("RSStationId", dataBean.b_sStationId);
						rawData.put("REStationId", dataBean.b_eStationId);
						rawData.put("RSeatList", TextUtils.join(",", dataBean.b_seatOrder));
					} else {
						rawData.put("RBusScheduleId", "");
						rawData.put("RLineID", "");
						rawData.put("RBDate", "");
						rawData.put("RBTime", "");
						rawData.put("RGetOnDate", "");
						rawData.put("RGetOnTime", "");
						rawData.put("RSStationId", "");
						rawData.put("REStationId", "");
						rawData.put("RSeatList", "");
					}

					// The header elements use the same namespace as the request body.
					Element fm = new Element().createElement(MemberLogin_SOAP_ACTION, "MySoapHeader");

					Element name = new Element().createElement(MemberLogin_SOAP_ACTION, "smacId");
					name.addChild(Element.TEXT, getsMacId());
					fm.addChild(Element.ELEMENT, name);

					Element password = new Element().createElement(MemberLogin_SOAP_ACTION, "sPassWord");
					password.addChild(Element.TEXT, "YOUR_SOAP_PASSWORD");
					fm.addChild(Element.ELEMENT, password);

					String orderReturn = sendHoHsinHost(AppIniHelper.getValue(getAppid(), "ORDER_BUS"), rawData, fm);

					// An empty reply or an empty Res array counts as a failed order.
					if (!orderReturn.isEmpty()) {
						JSONObject orderJson = new JSONObject(orderReturn);
						JSONArray buyList = orderJson.getJSONArray("Res");

						if (buyList.length() > 0) {
							if ("正常".equals(Util.getJSONValue(buyList.getJSONObject(0), "Rstatus"))) {
								if (sendFamiLog(rawData, Util.getJSONValue(buyList.getJSONObject(0), "OrderNo"),
										Util.getJSONValue(buyList.getJSONObject(0), "ReturnStr"))) {
									successHandler.sendMessage(successHandler.obtainMessage());
								}
							} else {
								// A refused order shows the service's ReturnStr, or the Rstatus
								// itself when that text is blank.
								String msg = Util.getJSONValue(buyList.getJSONObject(0), "ReturnStr");

								if (!Util.isBlank(msg)) {
									showMsg(msg);
								} else {
									showMsg(Util.getJSONValue(buyList.getJSONObject(0), "Rstatus"));
								}
							}
						} else {
							showAlertMsg("訂購失敗!!");
						}
					} else {
						showAlertMsg("訂購失敗!!");
					}
				} catch (SocketTimeoutException | ConnectTimeoutException e) {
					showTimeoutMessage();
				} catch (Exception e) {
					showAlertMsg(R.string.dialog_msg_noNetwork);
				} finally {
					dismissLoading();
				}
			};
		}.start();
	}

	// Reports a booked order to a second service and returns true only on HTTP 200 with
	// STATUS_CODE "0000"; otherwise it shows a message and returns false. Fields are copied from
	// the order map under new names, station names are added from stationNameMapping, and the
	// payment limit is derived from YTransferno by getLimitDate. JSON and parse errors go up to
	// sendOrder's catch blocks.
	private boolean sendFamiLog(Map<String, Object> rawData, String orderNo, String YTransferno) throws JSONException, ParseException {
		Map<String, Object> postVals = new HashMap<String, Object>();
		postVals.put("APP_ID", getAppid());
		postVals.put("TOKEN", MyFamiDBHelper.getInstance().getToken());
		postVals.put("ORDER_NO", orderNo);
		postVals.put("SOCIETY_NO", rawData.get("SocietyNo"));
		postVals.put("NAME", rawData.get("Name"));
		postVals.put("CARDNO", rawData.get("CardNo"));
		postVals.put("PASSWORD", rawData.get("PassWord"));
		postVals.put("IMEI", rawData.get("IMEI"));
		postVals.put("TEL_NO", rawData.get("TEL"));
		postVals.put("BUSSCHEDULEID", rawData.get("BusScheduleId"));
		postVals.put("LINEID", rawData.get("LineID"));
		postVals.put("SEATLIST", rawData.get("SeatList"));
		postVals.put("S_STATIONID", rawData.get("SStationId"));
		postVals.put("E_STATIONID", rawData.get("EStationId"));
		postVals.put("S_STATION", stationNameMapping.get(rawData.get("SStationId")));
		postVals.put("E_STATION", stationNameMapping.get(rawData.get("EStationId")));
		postVals.put("S_DATE", rawData.get("BDate"));
		postVals.put("S_TIME", rawData.get("BTime"));
		postVals.put("R_BUSSCHEDULEID", rawData.get("RBusScheduleId"));
		postVals.put("R_LINEID", rawData.get("RLineID"));
		postVals.put("R_SEATLIST", rawData.get("RSeatList"));
		postVals.put("R_S_STATIONID", rawData.get("RSStationId"));
		postVals.put("R_E_STATIONID", rawData.get("REStationId"));
		postVals.put("R_S_STATION", stationNameMapping.get(rawData.get("RSStationId")));
		postVals.put("R_E_STATION", stationNameMapping.get(rawData.get("REStationId")));
		postVals.put("R_S_DATE", rawData.get("RBDate"));
		postVals.put("R_S_TIME", rawData.get("RBTime"));
		postVals.put("S_ONDATE", rawData.get("GetOnDate"));
		postVals.put("S_ONTIME", rawData.get("GetOnTime"));
		postVals.put("R_S_ONDATE", rawData.get("RGetOnDate"));
		postVals.put("R_S_ONTIME", rawData.get("RGetOnTime"));

		List<String> tickets = new LinkedList<String>();

		// Unlike the order call, ticket names are sent as chosen, so a round-trip ticket keeps its
		// own name here.
		for (TicketBean bean : dataBean.tickets) {
			if (bean.value > 0) {
				tickets.add(bean.name);
			}
		}

		postVals.put("TICKET_TYPE", TextUtils.join(",", tickets));
		postVals.put("TICKET_COUNT", rawData.get("TicketCountT"));
		postVals.put("TICKET_PRICE", rawData.get("TicketPriceT"));
		postVals.put("TICKETROUTER", rawData.get("TicketRouter"));
		postVals.put("LIMIT_DATE", getLimitDate(YTransferno));

		Log.i(TAG, "sendFamiLog:" + orderNo);

		Map<String, String> sendParams = new HashMap<String, String>();
		// The payload is the map as JSON text, Base64-encoded, in the single field json_info.
		sendParams.put("json_info", Util.string2Base64(Util.bean2JSONStr(postVals)));

		ResponseBean rb = Util.getWebContent(2, AppIniHelper.getValue(getAppid(), "FAMI_ORDER"), sendParams);

		if (rb.getStatusCode() != 200) {
			showErrorMessage(rb);
			return false;
		}

		String responseText = rb.getContent();
		JSONObject response = new JSONObject(responseText);

		if (!"0000".equals(Util.getJSONValue(response, "STATUS_CODE"))) {
			showAlertMsg("訂單送出失敗-" + Util.getJSONValue(response, "STATUS_DESC"));
			return false;
		} else {
			return true;
		}
	}

	// Subtracts the minutes in limitTime from the outbound boarding time. Example: "30分鐘" becomes
	// 30, and a boarding time of 15:30 gives the same date at 15:00:00. A value that is not a
	// number once the unit is removed throws NumberFormatException.
	private String getLimitDate(String limitTime) throws ParseException {
		SimpleDateFormat input = new SimpleDateFormat("yyyy/MM/ddHH:mm");
		SimpleDateFormat output = new SimpleDateFormat("yyyy/MM/dd HH:mm:00");
		Calendar busTime = Calendar.getInstance();
		int limit = Integer.parseInt(limitTime.replaceAll("分鐘", ""));

		// Date and time are joined without a separator, which is why the input pattern has none
		// between dd and HH.
		busTime.setTime(input.parse(Util.getJSONValue(dataBean.seatData, "GetOnDate") + Util.getJSONValue(dataBean.seatData, "GetOnTime")));
		busTime.add(Calendar.MINUTE, limit * -1);

		return output.format(busTime.getTime());
	}

	// Returns a new list with the ids of the group that contains stationId, or an empty list. The
	// copy lets callers change it without touching groupMapping. Groups are searched in HashMap
	// order, so for a station listed in two groups either may be returned.
	List<String> getGroupStationIds(String stationId) {
		Set<String> keys = groupMapping.keySet();

		for (String key : keys) {
			List<String> ids = groupMapping.get(key);

			if (ids.indexOf(stationId) >= 0) {
				List<String> stations = new LinkedList<String>();

				for (String id : ids) {
					stations.add(id);
				}

				return stations;
			}
		}

		return new LinkedList<String>();
	}

	// Names of the stations in eId's group that are also start stations; page 2 uses an empty
	// result to refuse a round trip.
	List<String> getStartGroupStations(String eId) {
		List<String> endGroup = getGroupStationIds(eId);
		List<String> stations = new LinkedList<String>();

		for (String id : endGroup) {
			if (sEMapping.containsKey(id)) {
				stations.add(stationNameMapping.get(id));
			}
		}

		return stations;
	}

	// Names of the stations in eId's group that sId can reach, in group order. sId must be a key
	// of sEMapping; page 3 passes only ids taken from its start list, which is built from such
	// keys.
	List<String> getEndGroupStations(String eId, String sId) {
		List<String> endGroup = getGroupStationIds(eId);
		List<String> stations = new LinkedList<String>();
		List<String> firstStations = sEMapping.get(sId);

		for (String id : endGroup) {
			if (firstStations.indexOf(id) >= 0) {
				stations.add(stationNameMapping.get(id));
			}
		}

		return stations;
	}

	// One dialog shared by both pickers; a new picker opens only when none is showing, so repeated
	// taps do not stack dialogs.
	private AlertDialog showDialog;

	private void showSchedulePicker() {
		showSchedulePicker("", false);
	}

	// Shows a wheel of sale dates with weekday suffixes. With d set, the list starts at that date,
	// so the return date cannot precede the outbound one. gg chooses whether OK writes bDate_S or
	// b_bDate_S.
	private void showSchedulePicker(String d, final boolean gg) {
		if (showDialog == null || !showDialog.isShowing()) {
			View view = inflater.inflate(R.layout.single_picker_dialog, null);
			List<String> date = busSchedules;

			if (!d.isEmpty()) {
				date = busSchedules.subList(busSchedules.indexOf(d), busSchedules.size());
			}

			List<String> al = new LinkedList<String>();
			for (String b : date) {
				al.add(addWeekDay(b));
			}

			ArrayWheelAdapter ay = new ArrayWheelAdapter(al);
			final DataPicker mDataPicker = (DataPicker) view.findViewById(R.id.data_picker);
			mDataPicker.setAdapter(ay);

			// Preselects the date shown in the date field of the current page.
			EditText today = (EditText) showFrame.findViewById(R.id.hh_et_date);

			if (!today.getText().toString().isEmpty()) {
				mDataPicker.setSelect(al.indexOf(today.getText().toString()));
			}

			ImageView ok = (ImageView) view.findViewById(R.id.picker_iv_ok);
			ok.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					showDialog.dismiss();
					String selected = mDataPicker.getSelectValue();
					// The picked text carries the weekday suffix; everything before "(" is the
					// bare date, so "yyyy/MM/dd(一)" gives "yyyy/MM/dd".
					String onlyDate = selected.substring(0, selected.indexOf("("));
					EditText date = (EditText) showFrame.findViewById(R.id.hh_et_date);
					date.setText(mDataPicker.getSelectValue());

					if (!gg) {
						dataBean.bDate_S = onlyDate;
					} else {
						dataBean.b_bDate_S = onlyDate;
					}
				}
			});

			showDialog = new AlertDialog.Builder(myActivity).setView(view).show();
		}
	}

	// Appends the weekday in parentheses, from (日) for Sunday to (六) for Saturday, as Calendar
	// numbers them 1 to 7. A date that cannot be parsed is returned unchanged.
	public static String addWeekDay(String date) {
		Calendar now = Calendar.getInstance();
		String weekDay = "";

		try {
			now.setTime(inSF.parse(date));

			switch (now.get(Calendar.DAY_OF_WEEK)) {
			case 1:
				weekDay = "(日)";
				break;

			case 2:
				weekDay = "(一)";
				break;

			case 3:
				weekDay = "(二)";
				break;

			case 4:
				weekDay = "(三)";
				break;

			case 5:
				weekDay = "(四)";
				break;

			case 6:
				weekDay = "(五)";
				break;

			case 7:
				weekDay = "(六)";
				break;

			default:
				break;
			}
		} catch (ParseException e) {
		}

		return date + weekDay;
	}

	private void showTimePicker() {
		showTimePicker("", false);
	}

	// Shows two wheels, hours 00 to 23 and minutes in steps of ten from 00 to 50. OK writes the
	// joined value to the time field and to bTime_S, or to b_bTime_S when gg is true.
	private void showTimePicker(String selectedTime, final boolean gg) {
		if (showDialog == null || !showDialog.isShowing()) {
			View view = inflater.inflate(R.layout.time_picker_dialog, null);
			List<String> al = new LinkedList<String>();

			for (int i = 0; i < 24; i++) {
				al.add((i < 10 ? "0" : "") + i);
			}

			ArrayWheelAdapter ay = new ArrayWheelAdapter(al);
			final DataPicker mDataPicker1 = (DataPicker) view.findViewById(R.id.data_picker_1);
			mDataPicker1.setAdapter(ay);

			al = new LinkedList<String>();

			for (int i = 0; i < 60; i = i + 10) {
				al.add((i < 10 ? "0" : "") + i);
			}

			ay = new ArrayWheelAdapter(al);
			final DataPicker mDataPicker2 = (DataPicker) view.findViewById(R.id.data_picker_2);
			mDataPicker2.setAdapter(ay);

			EditText timeView = (EditText) showFrame.findViewById(R.id.hh_et_time);

			if (!timeView.getText().toString().isEmpty()) {
				String current = timeView.getText().toString();
				String[] splitCurrent = current.split(":");

				// The current value selects the wheels: "15:30" gives hour index 15 and minute
				// index 30 / 10 = 3.
				mDataPicker1.setSelect(Integer.parseInt(splitCurrent[0]));
				mDataPicker2.setSelect(Integer.parseInt(splitCurrent[1]) / 10);
			}

			// The dialog is shown before the OK listener is attached; the listener dismisses it
			// through showDialog.
			showDialog = new AlertDialog.Builder(myActivity).setView(view).show();

			ImageView ok = (ImageView) view.findViewById(R.id.picker_iv_ok);
			ok.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					showDialog.dismiss();
					EditText time = (EditText) showFrame.findViewById(R.id.hh_et_time);
					time.setText(mDataPicker1.getSelectValue() + ":" + mDataPicker2.getSelectValue());

					if (!gg) {
						dataBean.bTime_S = time.getText().toString();
					} else {
						dataBean.b_bTime_S = time.getText().toString();
					}
				}
			});
		}
	}

	// Appends the BDate of each BusSchedule entry to busSchedules in reply order.
	private void parseBusSchedule(String response) throws JSONException {
		JSONObject jsonObj = new JSONObject(response);

		JSONArray scheduleArray = jsonObj.getJSONArray("BusSchedule");

		for (int i = 0; i < scheduleArray.length(); i++) {
			JSONObject busInfo = scheduleArray.getJSONObject(i);

			busSchedules.add(busInfo.getString("BDate"));
		}
	}

	// Fills stationNameMapping with each station's name and adds its id to the list of its
	// GroupId, creating that list on first use.
	private void parseStationName(String response) throws JSONException {
		JSONObject jsonObj = new JSONObject(response);

		JSONArray scheduleArray = jsonObj.getJSONArray("Station");

		for (int i = 0; i < scheduleArray.length(); i++) {
			JSONObject stationInfo = scheduleArray.getJSONObject(i);
			String stationId = stationInfo.getString("StationId");
			String stationName = stationInfo.getString("StationName");
			String groupId = stationInfo.getString("GroupId");

			stationNameMapping.put(stationId, stationName);

			List<String> groups = groupMapping.get(groupId);

			if (groups == null) {
				groups = new LinkedList<String>();
				groupMapping.put(groupId, groups);
			}

			groups.add(stationId);
		}
	}

	// Stores each start station's comma-separated end ids, sorted as strings, so "12,3,10" gives
	// ["10", "12", "3"]. A repeated SStationId replaces the earlier list.
	private void parseStartEndStation(String response) throws JSONException {
		JSONObject jsonObj = new JSONObject(response);

		JSONArray scheduleArray = jsonObj.getJSONArray("Station");

		for (int i = 0; i < scheduleArray.length(); i++) {
			JSONObject stationInfo = scheduleArray.getJSONObject(i);
			List<String> strs = new ArrayList<String>();
			Collections.addAll(strs, TextUtils.split(stationInfo.getString("EStationId"), ","));
			Collections.sort(strs);
			sEMapping.put(stationInfo.getString("SStationId"), strs);
		}
	}

	// Returns to the previous page on the UI thread. The switch reads step before it is
	// decremented, so each case names the page being left and shows an earlier page taken from
	// views. For one-way trips the return pages are skipped: leaving page 6 decrements step to 5,
	// then case 6 shows page 4 and sets step to 4. Pages 1 and 2 leave through
	// myActivity.backView, and an unknown step resets to page 1.
	@Override
	public boolean backStep() {
		myActivity.runOnUiThread(new Thread() {
			@SuppressWarnings("incomplete-switch")
			@Override
			public void run() {
				myActivity.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
				switch (step--) {
				case 1:
					myActivity.backView();
					break;
				case 2:
					myActivity.backView();
					break;
				case 3:
					changeView(views.get(R.layout.fragment_hohsin_2));
					break;
				case 4:
					if (dataBean.oneway) {
						changeView(views.get(R.layout.fragment_hohsin_2));
						step = 2;
					} else {
						changeView(views.get(R.layout.fragment_hohsin_3));
					}

					break;
				case 5:
					changeView(views.get(R.layout.fragment_hohsin_4));
					break;
				case 6:
					if (dataBean.oneway) {
						changeView(views.get(R.layout.fragment_hohsin_4));
						step = 4;
					} else {
						changeView(views.get(R.layout.fragment_hohsin_5));
					}

					break;
				case 7:
					changeView(views.get(R.layout.fragment_hohsin_6));
					break;
				case 8:
					if (dataBean.oneway) {
						changeView(views.get(R.layout.fragment_hohsin_6));
						step = 6;
					} else {
						changeView(views.get(R.layout.fragment_hohsin_7));
					}

					break;
				case 9:
					changeView(views.get(R.layout.fragment_hohsin_8));
					break;
				case 10:
					if (dataBean.oneway) {
						changeView(views.get(R.layout.fragment_hohsin_8));
						step = 7;
					} else {
						changeView(views.get(R.layout.fragment_hohsin_9));
					}

					break;
				default:
					changeView(views.get(R.layout.fragment_hohsin_1));
					step = 1;
					break;
				}
			}
		});

		return true;
	}

	private String sendHoHsinHost(String url) throws Exception {
		return sendHoHsinHost(url, null);
	}

	private String sendHoHsinHost(String url, Map<String, String> rawData) throws Exception {
		return sendHoHsinHost(url, rawData, null);
	}

	// Calls a SOAP operation and returns its result as text. The url may carry the operation as
	// "?op=<name>". Each rawData value is sent as a string property, and fm becomes the only
	// header element. The call waits one second first and times out after 20000 ms. Errors are
	// printed and rethrown so callers can tell timeouts from other failures.
	private String sendHoHsinHost(String originUrl, Map<String, ?> rawData, Element fm) throws Exception {
		String url = originUrl;
		int opIdx = url.indexOf("?op=");
		String op = "";

		// the operation name is passed in the url as "?op=<name>"
		if (opIdx >= 0) {
			// Example: "base?op=GetList" gives the url "base" and the operation "GetList".
			op = url.substring(opIdx + 4);
			url = url.substring(0, opIdx);
		}

		SoapObject request = new SoapObject(MemberLogin_SOAP_ACTION, op);

		if (rawData != null) {
			Set<String> keys = rawData.keySet();

			for (String key : keys) {
				// Concatenation turns any value, numbers and null included, into text; null
				// becomes "null".
				String value = "" + rawData.get(key);

				PropertyInfo pi = new PropertyInfo();
				pi.name = key;
				pi.type = PropertyInfo.STRING_CLASS;
				pi.setValue(value);
				request.addProperty(pi);
			}
		}

		SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(110);

		if (fm != null) {
			envelope.headerOut = new Element[1];
			envelope.headerOut[0] = fm;
		}

		envelope.dotNet = true;
		envelope.setOutputSoapObject(request);

		try {
			TimeUnit.MILLISECONDS.sleep(1000);
		} catch (InterruptedException e) {
		}

		HttpTransportSE ht = null;

		try {
			ht = new HttpTransportSE(url, 20000);
			// The SOAP action is the namespace followed by the operation name.
			ht.call(MemberLogin_SOAP_ACTION + op, envelope);
			String result = "";

			if (envelope.getResponse() instanceof SoapPrimitive) {
				// A primitive reply is used as it is.
				result = ((SoapPrimitive) envelope.getResponse()).toString();
			} else {
				if (envelope.getResponse() instanceof SoapObject) {
					result = envelope.getResponse().toString();

					// An object reply is read from its text form: the part between the first "="
					// and the first ";" is taken as JSON and reparsed, so a reply that is not JSON
					// throws. Any other reply type gives "".
					if (result.indexOf("=") >= 0) {
						result = result.substring(result.indexOf("=") + 1, result.indexOf(";"));
					}

					JSONObject json1 = new JSONObject(result);
					result = json1.toString();
				} else {
					return "";
				}
			}

			return result;
		} catch (Exception e) {
			e.printStackTrace();
			throw e;
		}
	}

	// Returns Config.imei when it is set, else the Wi-Fi MAC address; any exception gives the
	// fixed fallback text.
	private String getsMacId() {
		try {
			if (Config.imei == null) {
				return ((WifiManager) myActivity.getSystemService(Context.WIFI_SERVICE)).getConnectionInfo().getMacAddress();
			} else {
				return Config.imei;
			}
		} catch (Exception ex) {
			return "00000000000000000";
		}
	}

	// Returns the part after the first space, so "yyyy/MM/dd 15:30" gives "15:30"; text without a
	// space is returned as is.
	public static String getTime(String source) {
		if (source.indexOf(" ") >= 0) {
			return source.substring(source.indexOf(" ") + 1);
		} else {
			return source;
		}
	}

	// Adds a check box to a group's list and gives it the shared click listener. The box's tag
	// holds the group id, which is how that listener finds the group.
	private void setImageViewOnClickGroup(int group, CheckBox imageView) {
		imageView.setTag(group);
		List<CheckBox> ivs = imageViewGroup.get(group);

		if (ivs == null) {
			ivs = new LinkedList<CheckBox>();
			imageViewGroup.put(group, ivs);
		}

		ivs.add(imageView);

		// only one check box of a group stays checked
		imageView.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				int group = (Integer) v.getTag();
				List<CheckBox> ivs = imageViewGroup.get(group);

				// A CheckBox toggles itself before its click listener runs; setting the tapped box
				// to true afterwards keeps a second tap from clearing the pick.
				for (CheckBox iv : ivs) {
					if (v.equals(iv)) {
						iv.setChecked(true);
					} else {
						iv.setChecked(false);
					}
				}
			}
		});
	}

	// Returns the list index of the first checked box in the group, or -1 when none is checked.
	private int getImageViewGroupSelected(int group) {
		List<CheckBox> ivs = imageViewGroup.get(group);

		for (int i = 0; i < ivs.size(); i++) {
			if (ivs.get(i).isChecked()) {
				return i;
			}
		}

		return -1;
	}

	private String getSeatType(JSONObject seatData) {
		String busType = Util.getJSONValue(seatData, "BusType");

		// known bus types map to a seat layout key, others use the "Seat" value
		if (!Util.isBlank(busType)) {
			// Example: BusType "17C" gives "18", which seatViews maps to hohsin_seat_17.
			if ("18A".equals(busType) || "18B".equals(busType) || "18C".equals(busType) || "18D".equals(busType)) {
				return "19";
			} else if ("17A".equals(busType) || "17B".equals(busType) || "17C".equals(busType) || "17D".equals(busType) || "17E".equals(busType)) {
				return "18";
			} else if ("19A".equals(busType) || "19B".equals(busType) || "19C".equals(busType) || "19D".equals(busType)) {
				return "20";
			} else if ("31A".equals(busType) || "31B".equals(busType)) {
				return "32";
			} else if ("14A".equals(busType)) {
				return "15";
			} else if ("26A".equals(busType)) {
				return "27";
			} else if ("27A".equals(busType)) {
				return "28";
			} else if ("28A".equals(busType)) {
				return "29";
			}
		}

		return Util.getJSONValue(seatData, "Seat");
	}

	// One ticket type: its name, its price per ticket and the number chosen.
	class TicketBean {
		String name;
		int price;
		int value;
	}

	// All choices of the flow; fields with the b_ prefix belong to the return trip and mirror the
	// outbound ones.
	class DataBean {
		String sStationId;

		String eStationId;

		String bDate_S;

		String bTime_S;

		/**
		 * Row of the chosen trip in lineDatas, -1 before a pick.
		 */
		int selectedLinePosition = -1;

		/**
		 * Trip rows from the last BUS_LIST reply, indexed by selectedLinePosition.
		 */
		JSONArray lineDatas;

		String lineId;

		List<TicketBean> tickets = new LinkedList<TicketBean>();

		/**
		 * First trip detail from BUS_DETAIL: free seats, boarding date and time, and ticket lists.
		 */
		JSONObject seatData;

		/**
		 * Picked seat labels in tap order.
		 */
		List<String> seatOrder = new LinkedList<String>();

		String b_sStationId;

		String b_eStationId;

		String b_bDate_S;

		String b_bTime_S;

		int b_selectedLinePosition = -1;

		JSONArray b_lineDatas;

		List<TicketBean> b_tickets = new LinkedList<TicketBean>();

		JSONObject b_seatData;

		List<String> b_seatOrder = new LinkedList<String>();

		/**
		 * Starts as one-way; the switch images on page 2 change it.
		 */
		boolean oneway = true;

		/**
		 * Reads a field of the selected trip row; the getters below share this pattern and return
		 * "" when nothing is picked or the field is missing.
		 */
		String getSelectedLineId() {
			if (selectedLinePosition >= 0) {
				try {
					return lineDatas.getJSONObject(selectedLinePosition).getString("LineId");
				} catch (JSONException e) {
					return "";
				}
			} else {
				return "";
			}
		}

		String getSelectedBackLineId() {
			if (b_selectedLinePosition >= 0) {
				try {
					return b_lineDatas.getJSONObject(b_selectedLinePosition).getString("LineId");
				} catch (JSONException e) {
					return "";
				}
			} else {
				return "";
			}
		}

		/**
		 * Free seats of the selected trip, or 9999 when unknown, so an unknown count never blocks
		 * a trip.
		 */
		int getMaxSeat() {
			if (selectedLinePosition >= 0) {
				try {
					return Integer.parseInt(lineDatas.getJSONObject(selectedLinePosition).getString("SeatCount"));
				} catch (JSONException e) {
					return 9999;
				}
			} else {
				return 9999;
			}
		}

		int getBackMaxSeat() {
			if (b_selectedLinePosition >= 0) {
				try {
					return Integer.parseInt(b_lineDatas.getJSONObject(b_selectedLinePosition).getString("SeatCount"));
				} catch (JSONException e) {
					return 9999;
				}
			} else {
				return 9999;
			}
		}

		String getScheduleId() {
			if (selectedLinePosition >= 0) {
				try {
					return lineDatas.getJSONObject(selectedLinePosition).getString("BusScheduleId");
				} catch (JSONException e) {
					return "";
				}
			} else {
				return "";
			}
		}

		String getBackScheduleId() {
			if (b_selectedLinePosition >= 0) {
				try {
					return b_lineDatas.getJSONObject(b_selectedLinePosition).getString("BusScheduleId");
				} catch (JSONException e) {
					return "";
				}
			} else {
				return "";
			}
		}

		String id;
		String phone;

		/**
		 * Rebuilds the given list from two comma lists that line up by index, with each count set
		 * to 0. Empty names are skipped but keep their place, so "A,,B" with "300,0,150" gives A
		 * at 300 and B at 150.
		 */
		void setTickets(String ticketName, String ticketPrice, List<TicketBean> tickets) {
			tickets.clear();
			String[] names = ticketName.split(",");
			String[] price = ticketPrice.split(",");

			for (int i = 0; i < names.length; i++) {
				if (!names[i].isEmpty()) {
					TicketBean bean = new TicketBean();
					bean.name = names[i];
					bean.price = Integer.parseInt(price[i]);
					bean.value = 0;
					tickets.add(bean);
				}
			}
		}

		// keeps only ticket types offered on both trips and resolves full/round-trip tickets
		void ticketFilter() {
			// Example for a round trip: with 全票 (full), 來回票 (round trip) and X on both lists, all
			// three stay at first; then 全票 is removed from both and the return 來回票 price becomes
			// 0. A one-way order offering 全票 and 來回票 keeps only 全票.
			Map<String, TicketBean> map1 = new LinkedHashMap<String, TicketBean>();

			for (TicketBean tb : tickets) {
				map1.put(tb.name, tb);
			}

			Map<String, TicketBean> map2 = new LinkedHashMap<String, TicketBean>();

			for (TicketBean tb : b_tickets) {
				map2.put(tb.name, tb);
			}

			List<String> ks1 = new ArrayList<String>(map1.keySet());
			List<String> ks2 = new ArrayList<String>(map2.keySet());

			// For a round trip, only names that are also on the return list stay on the outbound
			// side.
			for (String name : ks1) {
				if (!oneway) {
					if (ks2.indexOf(name) < 0) {
						map1.remove(name);
					}
				}
			}

			// Return names missing from the outbound list are dropped; together the two loops
			// leave both maps with the same names for a round trip.
			for (String name : ks2) {
				if (ks1.indexOf(name) < 0) {
					map2.remove(name);
				}
			}

			if (map1.containsKey("全票") && map1.containsKey("來回票")) {
				if (oneway) {
					map1.remove("來回票");
				} else {
					map1.remove("全票");
					map2.remove("全票");
					// The round-trip ticket is charged once, on the outbound side; getTicketPrice
					// also skips it on the return list.
					map2.get("來回票").price = 0;
				}
			}

			// Assigns through the fragment's dataBean, which is the object this method is called
			// on.
			dataBean.tickets = new LinkedList<TicketBean>(map1.values());
			dataBean.b_tickets = new LinkedList<TicketBean>(map2.values());
		}

		/**
		 * Sum of the outbound counts, which is the number of tickets and of seats per trip.
		 */
		int getTicketCount() {
			int selectCount = 0;

			for (TicketBean tb : tickets) {
				selectCount += tb.value;
			}

			return selectCount;
		}

		/**
		 * Example: a round trip with two 來回票 at 500 and one X at 150 each way gives 2 × 500 + 150
		 * outbound plus 150 return, the return 來回票 being skipped: 1300.
		 */
		int getTicketPrice() {
			int total = 0;

			for (TicketBean tb : tickets) {
				total += tb.price * tb.value;
			}

			if (!oneway) {
				for (TicketBean tb : b_tickets) {
					if ("來回票".equals(tb.name)) {
						continue;
					}

					total += tb.price * tb.value;
				}
			}

			return total;
		}
	}

	// Ticket rows with plus and minus buttons. Each row is built once and kept in rowViews, so its
	// views and the count they show persist while the list scrolls; convertView is not used. The
	// buttons find their count field through their tag, and the field finds its TicketBean through
	// its own tag.
	class HoHsinTicketAdapter extends BaseAdapter {
		private static final String TAG = "HoHsinTicketAdapter";
		private boolean backView;
		private List<TicketBean> tbs;
		private List<View> rowViews = new LinkedList<View>();

		public HoHsinTicketAdapter(boolean backView, List<TicketBean> tbs) {
			this.backView = backView;
			this.tbs = tbs;
		}

		@Override
		public int getCount() {
			return tbs.size();
		}

		@Override
		public Object getItem(int position) {
			return tbs.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			if (position < rowViews.size()) {
				return rowViews.get(position);
			}

			View view = LayoutInflater.from(myActivity).inflate(R.layout.hohsin_ticket_list_item, null);
			TicketBean bean = tbs.get(position);
			TextView tv = (TextView) view.findViewById(R.id.hh_tv_type);
			tv.setText(bean.name + "  $" + bean.price);
			tv.setBackgroundResource(R.drawable.corner_round_empty_radius10);
			GradientDrawable gradientDrawable = (GradientDrawable) tv.getBackground();
			gradientDrawable.setColor(BG_COLOR[position % 8]);
			EditText et = (EditText) view.findViewById(R.id.hh_et_value);
			et.setText(bean.value + "");
			et.setTag(bean);
			ImageView iv1 = (ImageView) view.findViewById(R.id.hh_iv_add);
			ImageView iv2 = (ImageView) view.findViewById(R.id.hh_iv_reduce);

			// The return page mirrors the outbound counts, so its buttons are hidden.
			if (backView) {
				iv1.setVisibility(View.INVISIBLE);
				iv2.setVisibility(View.INVISIBLE);
			}

			iv1.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					// The total spans all rows of this list.
					int total = 0;

					for (TicketBean bean : tbs) {
						total += bean.value;
					}

					// at most 6 tickets per order, round trips count twice; also capped by free seats
					int MAX_TICKET = 6 / (dataBean.oneway ? 1 : 2);
					int oneMax = 9999;
					int twoMax = 9999;

					try {
						// For a one-way order b_seatData may be unset; the exception then leaves
						// twoMax at 9999 while oneMax keeps its value.
						oneMax = Integer.parseInt(dataBean.seatData.getString("SeatCount"));
						twoMax = Integer.parseInt(dataBean.b_seatData.getString("SeatCount"));
					} catch (Exception e) {
					}

					// The smallest of the three is the limit. Example for a round trip with 2 free
					// outbound seats and 10 return seats: {3, 2, 10} sorted gives 2, and at 2
					// tickets the seat shortage message shows, because oneMax is not above 2.
					int[] limitTicket = { MAX_TICKET, oneMax, twoMax };
					Arrays.sort(limitTicket);
					int minTicket = limitTicket[0];

					if (total < minTicket) {
						EditText et = (EditText) v.getTag();
						TicketBean tb = (TicketBean) et.getTag();

						tb.value++;
						et.setText(tb.value + "");
					} else {
						// When both trips have more free seats than the limit, the per-order cap
						// was the limit, and its message is shown.
						if (oneMax > minTicket && twoMax > minTicket) {
							showAlertMsg("每筆交易最多6張(包含來回)\n此班次可選" + minTicket + "張");
						} else {
							showAlertMsg("該班次的座位數不足!!");
						}
					}
				}
			});
			iv1.setTag(et);
			iv2.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					EditText et = (EditText) v.getTag();
					TicketBean tb = (TicketBean) et.getTag();

					// Counts never drop below zero.
					if (tb.value > 0) {
						tb.value--;
						et.setText(tb.value + "");
					}
				}
			});
			iv2.setTag(et);

			rowViews.add(view);
			return view;
		}
	}

	// Trip rows from a StationAddr array, each with a check box in the direction's group plus the
	// boarding time, free seats, ticket type and seat type. Rows are built once and cached like
	// the ticket rows.
	class HoHsinAdapter extends BaseAdapter {
		private static final String TAG = "HoHsinAdapter";
		private boolean backView;
		private JSONArray tickets;
		private List<View> rowViews = new LinkedList<View>();

		public HoHsinAdapter(boolean backView, JSONArray tickets) {
			this.backView = backView;
			this.tickets = tickets;

			// Boxes of an earlier list of the same direction are dropped, so
			// getImageViewGroupSelected indexes only this list.
			imageViewGroup.remove(backView ? GROUP_ID_BACK : GROUP_ID_GO);
		}

		@Override
		public int getCount() {
			return tickets.length();
		}

		@Override
		public Object getItem(int position) {
			try {
				return tickets.get(position);
			} catch (JSONException e) {
				return null;
			}
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			if (position < rowViews.size()) {
				return rowViews.get(position);
			}

			View view = LayoutInflater.from(myActivity).inflate(R.layout.hohsin_list_item, null);

			try {
				JSONObject obj = tickets.getJSONObject(position);

				CheckBox iv = (CheckBox) view.findViewById(R.id.hh_iv_check);
				setImageViewOnClickGroup(backView ? GROUP_ID_BACK : GROUP_ID_GO, iv);

				TextView time = (TextView) view.findViewById(R.id.hh_tv_time);
				// GetOnTime may carry a date before the time; getTime keeps the part after the
				// space.
				time.setText(HoHsinFragment.getTime(Util.getJSONValue(obj, "GetOnTime")));

				TextView count = (TextView) view.findViewById(R.id.hh_tv_seat_count);
				count.setText("剩餘座位：" + Util.getJSONValue(obj, "SeatCount"));

				TextView ticketType = (TextView) view.findViewById(R.id.hh_tv_ticket_type);
				ticketType.setText(Util.getJSONValue(obj, "TicketType"));

				TextView seatTtype = (TextView) view.findViewById(R.id.hh_tv_seat_type);
				seatTtype.setText(Util.getJSONValue(obj, "SeatType"));

				// When the row's JSON object cannot be read, the row is returned empty and is not
				// cached.
				rowViews.add(view);
			} catch (JSONException e) {
			}

			return view;
		}
	}
}
