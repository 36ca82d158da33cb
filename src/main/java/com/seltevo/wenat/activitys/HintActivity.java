/*
 * Lets the user pick a province, city, school and optional zone from four cascading spinners
 * filled from the bundled school.json asset, then saves the picks and their service and version
 * addresses to private preferences. onCreate reads the asset as text, parses it into name-keyed
 * lookup maps, gives the province spinner its list and wires the listeners. Each spinner's
 * selection listener records the chosen name and position and calls the update method for the
 * level below. That method either fills the lower spinner from the maps, or hides it and every
 * spinner under it and clears their choices. The commit button reads the selection fields and both
 * address maps, so it depends on the parse having filled them.
 */
package com.seltevo.wenat.activitys;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.AssetManager;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.seltevo.wenat.R;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class HintActivity extends Activity {

	protected static final String TAG = "NK_SchoolSetActivity";

	/**
	 * Back closes the screen without saving; commit saves and then closes.
	 */
	private LinearLayout mSs_Llback, mSs_Llcommit;

	private Spinner sp_Province, sp_City, sp_School, sp_Campus;
	
	private SpinnerAdapter mProvinceAdapter,mCityAdapter,mSchoolAdapter,mZoonAdapter;

	/**
	 * Names chosen at each level. selectedZoon is set to null, not "", when the school has no zone
	 * list, and the commit handler checks for that null.
	 */
	private String selectedPro = "";
	private String selectedCity = "";
	private String selectedSchool = "";
	private String selectedZoon = "";
	
	/**
	 * Scratch values written while parsing: the 1 pair holds a school's own addresses and the 2
	 * pair a zone's. Only the map entries built from them are read later.
	 */
	private String mServiceIP1 = "";
	private String mServiceIP2 = "";
	
	/**
	 * Current school and zone name while parsing. They are fields so the nested loops can use them
	 * as map keys.
	 */
	private String mSchoolStr = null;
	private String mZoonStr = null;
	private String mVersionIP1 = "";
	private String mVersionIP2 = "";
	
	/**
	 * Spinner positions of the current choices, saved with the names on commit. Each stays -1
	 * until its spinner reports a selection.
	 */
	private int selectedProviceId = -1;
	private int selectedCityId = -1;
	private int selectedShoolId = -1;
	private int selectedCampusId = -1;
	
	/**
	 * Province names in JSON order, used directly as the province spinner's list.
	 */
	private String[] mProvinceDatas;
	/**
	 * Rebuilt for each city array, school array and zone array while parsing. Each finished array
	 * is stored in its map, so these fields end up holding only the last array built.
	 */
	private String[] mCitiesDatas;
	
	private String[] mSchoolDatas;
	private String[] mZoonDatas;
	
	/**
	 * Province name to city names, city name to school names, school name to zone names. A missing
	 * key is what makes the matching update method hide the lower spinners.
	 */
	private Map<String, String[]> mCitiesDataMap = new HashMap<String, String[]>();
	private Map<String, String[]> mSchoolDataMap = new HashMap<String, String[]>();
	private Map<String, String[]> mZoonDataMap = new HashMap<String, String[]>();
	/**
	 * Address maps keyed by school name for schools without zones and by "school/zone" for zones,
	 * so school S with zone Z is stored under "S/Z".
	 */
	private Map<String, String> mServiceIpMap = new HashMap<String, String>();
	private Map<String, String> mVersionIpMap = new HashMap<String, String>();
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_hint);
		initViews();
		
		// Parsing runs before adapterView because that method builds the province adapter from
		// mProvinceDatas, which the parse fills.
		String value = InitData();
		Log.e(TAG, "InitData value is :" + value);
		if (!value.equals("")) {
			BeginJsonCitisData(value);
		}
		
		adapterView();
		addListener();
	}

	private void addListener() {
		mSs_Llback.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View paramView) {

				finish();
			}
		});
		
		mSs_Llcommit.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View paramView) {

				// Private preferences file "vpnpro". Both the names and the spinner positions of
				// the choices are stored.
				SharedPreferences prefs1 = getSharedPreferences("vpnpro", Context.MODE_PRIVATE);
				SharedPreferences.Editor profileEditor = prefs1.edit();
				profileEditor.putString("Provice", selectedPro);
				profileEditor.putString("City", selectedCity);
				profileEditor.putString("School", selectedSchool);
				profileEditor.putString("Zoon",selectedZoon);
				profileEditor.putInt("selectedProviceId", selectedProviceId);
				profileEditor.putInt("selectedCityId", selectedCityId);
				profileEditor.putInt("selectedShoolId", selectedShoolId);
				profileEditor.putInt("selectedCampusId", selectedCampusId);
				
				String mserviceip = "";
				String mversionip = "";
				// selectedZoon becomes null once no zone list is shown for the choice. The
				// addresses are then looked up under the school name, matching how the parser
				// stored them.
				if (selectedZoon == null) {
					// Example: school S without a zone list looks up "S"; zone Z of school S looks
					// up "S/Z". Either lookup gives null when the parse stored no address under
					// that key.
					mserviceip = seIP(selectedSchool);
					mversionip = veIP(selectedSchool);
				}else {
					mserviceip = seIP(selectedSchool + "/" + selectedZoon);
					mversionip = veIP(selectedSchool + "/" + selectedZoon);
				}
			    profileEditor.putString("ServiceIP",mserviceip);
			    profileEditor.putString("VersionIP", mversionip);
			    
				// commit writes synchronously, so the values are stored before the toast appears
				// and the activity finishes.
				profileEditor.commit();
				Toast.makeText(HintActivity.this, "保存成功", Toast.LENGTH_SHORT).show();
				finish();
			}
		});
		
	}
	/**
	 * Plain lookups into the address maps; they return null for a key the parse never stored.
	 */
	private String seIP(String key) {
		return mServiceIpMap.get(key);
	}
	private String veIP(String key) {
		return mVersionIpMap.get(key);
	}
	/**
	 * Shows the cities of the given province, or hides every spinner below the province and clears
	 * their choices when the name has no city entry.
	 */
	private void updateCity(String province) {

		String[] tempArrayData = mCitiesDataMap.get( province ); 
		if (tempArrayData != null) {
			// 显示下拉列表
			sp_City.setVisibility( View.VISIBLE);

			for (int i = 0; i < tempArrayData.length; i++) {
				// Each pass builds an adapter over the whole array and resets the selection to
				// index 0. An empty array skips the loop and leaves the previous adapter on the
				// spinner.
				mCityAdapter = new SpinnerAdapter(HintActivity.this, tempArrayData);
				sp_City.setAdapter(mCityAdapter);
				mCityAdapter.notifyDataSetChanged();
				sp_City.setSelection(0);
			}
		} else {
				// 不显示下拉列表
				sp_City.setVisibility(View.GONE);
				// With city and school set to "" and zone set to null, a later commit stores empty
				// names and looks the addresses up under the empty school name.
				selectedCity = selectedSchool = "";
				selectedZoon = null;

				sp_School.setVisibility(View.GONE);

				sp_Campus.setVisibility(View.GONE);
			}
	}
	
	/**
	 * Same pattern one level down: fills the school spinner from mSchoolDataMap for the city name,
	 * or hides the school and zone spinners and clears their choices.
	 */
	private void updateSchool(String citites) {

		String[] tempArrayData = mSchoolDataMap.get( citites ); 
		if (tempArrayData != null) {
			// 显示下拉列表
			sp_School.setVisibility( View.VISIBLE);

			for (int i = 0; i < tempArrayData.length; i++) {
				mSchoolAdapter = new SpinnerAdapter(HintActivity.this, tempArrayData);
				sp_School.setAdapter(mSchoolAdapter);
				mSchoolAdapter.notifyDataSetChanged();
				sp_School.setSelection(0);
			}
		} else {
				// 不显示下拉列表
				sp_School.setVisibility(View.GONE);
				selectedSchool = "";
				selectedZoon = null;

				sp_Campus.setVisibility(View.GONE);
			}
	}
	
	/**
	 * A school parsed without a "q" array has no entry in mZoonDataMap. The zone spinner is then
	 * hidden and selectedZoon becomes null, which sends commit to the school-keyed addresses.
	 */
	private void updateZoon(String campus) {

		String[] tempArrayData = mZoonDataMap.get( campus ); 
		if (tempArrayData != null) {
			//显示下拉列表
			sp_Campus.setVisibility(View.VISIBLE);
			sp_Campus.setVisibility(View.VISIBLE);
			
				mZoonAdapter = new SpinnerAdapter(HintActivity.this, tempArrayData);
				sp_Campus.setAdapter(mZoonAdapter);
				mZoonAdapter.notifyDataSetChanged();
				sp_Campus.setSelection(0);
			
		} else {
				// 不显示下拉列表
				sp_Campus.setVisibility(View.GONE);
				selectedZoon = null;
			}
	}
	
	/**
	 * Gives the province spinner its list and attaches one selection listener to each spinner.
	 * Each listener stores the position and the name, then passes the name to the update method
	 * for the next level.
	 */
	private void adapterView() {

		
		mProvinceAdapter = new SpinnerAdapter(this, mProvinceDatas);
		sp_Province.setAdapter(mProvinceAdapter);
		
		// 添加listener
		sp_Province
				.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

					@Override
					public void onItemSelected(AdapterView<?> parent,
							View view, int position, long id) {

						selectedProviceId = position;
						selectedPro = "";
						// getSelectedItem returns SpinnerAdapter.getItem, which is a String from
						// the backing array, so this cast holds.
						selectedPro = (String) parent.getSelectedItem();
						updateCity(selectedPro);
						Log.d(TAG,
								"mProvinceSpinner has excuted !selectedPro is "
										+ selectedPro);
					}

					@Override
					public void onNothingSelected(AdapterView<?> arg0) {

					}
				});
		
		sp_City.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View view,  int position, long id) {

				selectedCityId = position;
				selectedCity = "";
				selectedCity = (String) parent.getSelectedItem();
				updateSchool(selectedCity);
				Log.d(TAG, "mCitySpinner has excuted !selectedCity is "
						+ selectedCity);
			}

			@Override
			public void onNothingSelected(AdapterView<?> arg0) {

			}
		});
		sp_School.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {

				selectedShoolId = position;
				selectedSchool = "";
				selectedSchool = (String) parent.getSelectedItem();
				updateZoon(selectedSchool);
				Log.d(TAG, "mShoolSpinner has excuted !selectedSchool is "
						+ selectedSchool);
			
			}

			@Override
			public void onNothingSelected(AdapterView<?> arg0) {

			}
		});
		sp_Campus.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position,
					long id) {

				selectedCampusId = position;
				selectedZoon = "";
				// Last level: it only records the zone, because no spinner below it needs
				// refreshing.
				selectedZoon = (String) parent.getSelectedItem();
				Log.d(TAG, "mAreaSpinner has excuted !selectedArea is "
						+ selectedZoon);
			
			}

			@Override
			public void onNothingSelected(AdapterView<?> arg0) {

			}
		});

	}
	
	/**
	 * Must run before adapterView and addListener, which use these views.
	 */
	private void initViews() {

		mSs_Llback = findViewById(R.id.mSs_Llback);
		mSs_Llcommit = findViewById(R.id.mSs_Llcommit);

		sp_Province = findViewById(R.id.sp_Province);
		sp_City = findViewById(R.id.sp_City);
		sp_School = findViewById(R.id.sp_School);
		sp_Campus = findViewById(R.id.sp_Campus);
	}
	
	/**
	 * Reads the whole school.json asset into one buffer sized by available() and decodes it as
	 * UTF-8. It returns null when opening or reading throws an IOException.
	 */
	public String InitData() {
		InputStream is = null;
		AssetManager assetManager = this.getAssets();

		try {
			is = assetManager.open("school.json");
			byte[] buffer = new byte[is.available()];
			is.read(buffer);
			return new String(buffer, "utf-8");
		} catch (IOException e) {

		} finally {
			try {
				is.close();
			} catch (IOException e) {
				e.printStackTrace();
			}

		}
		return null;
	}

	/**
	 * Builds the lookup tables from the asset JSON. The expected shape is a "vpnservice" array of
	 * provinces {"p", "c"}. Each city is {"name", "s"}. Each school is {"school"} plus either a
	 * "q" zone array or its own "serviceip"/"versionip". Each zone is {"zone", "serviceip",
	 * "versionip"}. Every map is keyed by display name (zone addresses by school and zone name), so
	 * two entries with the same key share it and the later one wins.
	 */
	private void BeginJsonCitisData(String data) {
		// An empty string leaves every map empty.
		if (!TextUtils.isEmpty(data)) {
			try {
				JSONObject reader = new JSONObject(data);
				JSONArray provinceArray = reader
				
						.getJSONArray("vpnservice");
				// Sized from the array, so every province gets a slot. A province without "p" gets
				// the placeholder name, which then also serves as its map key.
				mProvinceDatas = new String[provinceArray.length()]; 
				String mProvince = null;
				for (int i = 0; i < provinceArray.length(); i++) {
					JSONObject mProvinceObject = provinceArray
							.getJSONObject(i);
					if (mProvinceObject.has("p")) {
						mProvince = mProvinceObject.getString("p");
						mProvinceDatas[i] = mProvince;
						Log.e(TAG, "mProvince is value" + mProvinceDatas[i]);
					} else {
						mProvinceDatas[i] = mProvince = "unknown province";
					}
					
					String mCity = null;
					JSONArray mCityArray = null;
					try {
						// A province without a "c" array keeps its name in the list but gets no
						// mCitiesDataMap entry, so selecting it hides the lower spinners.
						mCityArray = mProvinceObject.getJSONArray("c");
					} catch (Exception e) {
						e.printStackTrace();
						continue;
					}
						mCitiesDatas = new String[mCityArray.length()]; 
					for (int j = 0; j < mCityArray.length(); j++) {
						JSONObject cityObject = mCityArray.getJSONObject(j);
						if (cityObject.has("name")) {
							mCity = cityObject.getString("name");
							mCitiesDatas[j] = mCity;
							Log.e(TAG, "mCity is value" + mCitiesDatas[j]);
						} else {
							mCitiesDatas[j] = mCity = "unknown city";
						}
						JSONArray mSchoolArray = null;

							try {
								// A city without "s" is listed but gets no mSchoolDataMap entry.
								mSchoolArray = cityObject
										.getJSONArray("s");
							} catch (Exception e) {
								e.printStackTrace();
								continue;
							}
							mSchoolDatas = new String[mSchoolArray.length()]; 
							for (int z = 0; z < mSchoolArray.length(); z++) {
								JSONObject schoolObject = mSchoolArray
										.getJSONObject(z);
								if (schoolObject.has("school")) {
									mSchoolStr = schoolObject
											.getString("school");
									mSchoolDatas[z] = mSchoolStr;
									Log.e(TAG, "mSchool is value"
											+ mSchoolDatas[z]);
								} else {
									mSchoolDatas[z] = mSchoolStr = "unknown School";
								}
								JSONArray mZoonArray = null;
								
								try {
									// A school without a "q" array takes the catch path. Its own
									// addresses are stored under the school name, and continue
									// skips the mZoonDataMap.put, so the school has no zone list.
									mZoonArray = schoolObject
											.getJSONArray("q");
								} catch (Exception e) {
									e.printStackTrace();
									
									if (schoolObject.has("serviceip")) {
										mServiceIP1 = schoolObject.getString("serviceip");
										mServiceIpMap.put(mSchoolStr, mServiceIP1);
										Log.e(TAG, "mServiceIP value:" + mServiceIP1);
									}else {
										mServiceIP1 = "unknown mServiceIP";
									}
									if (schoolObject.has("versionip")) {
										mVersionIP1 = schoolObject.getString("versionip");

										mVersionIpMap.put(mSchoolStr, mVersionIP1);
										Log.e(TAG, "mServiceIP value:" + mVersionIP1);
									}else {
										mVersionIP1 = "unknown mServiceIP";
									}
									
									continue;
								}
								// Example: a school S with zones Z1 and Z2 yields mZoonDataMap S →
								// [Z1, Z2] and address keys "S/Z1" and "S/Z2".
								mZoonDatas = new String[mZoonArray.length()]; 
								for (int m = 0; m < mZoonArray.length(); m++) {
									JSONObject zoonObject = mZoonArray
											.getJSONObject(m);
									if (zoonObject.has("zone")) {
										mZoonStr = zoonObject.getString("zone");
										mZoonDatas[m] = mZoonStr;
										Log.e(TAG, "mZoon is value"
												+ mZoonDatas[m]);
									} else {
										mZoonDatas[m] = mZoonStr = "unknown area";
									}
									// Zone addresses are keyed by school and zone name, so the
									// same zone name under two schools keeps two entries.
									if (zoonObject.has("serviceip")) {
										 mServiceIP2 = zoonObject.getString("serviceip");
										 mServiceIpMap.put(mSchoolStr + "/" + mZoonStr, mServiceIP2);
										 Log.e(TAG, "mServiceIP value:" + mServiceIP2);
									}else{
										mServiceIP2 = "unknown mServiceIP";
									}
									
									if (zoonObject.has("versionip")) {
										mVersionIP2 = zoonObject.getString("versionip");
										mVersionIpMap.put(mSchoolStr + "/" + mZoonStr, mVersionIP2);
										Log.e(TAG, "mServiceIP value:" + mVersionIP2);
									}else{
										mVersionIP2 = "unknown mServiceIP";
									}
									
								}
								// Put only after the zone loop, so the map receives the complete
								// zone array for this school.
								mZoonDataMap.put(mSchoolStr, mZoonDatas);
								Log.e(TAG, "mZoonDatamap  length  is :"
										+ mZoonDataMap.size());
							}
							
							// Both this put and the city put below happen after their inner loops,
							// so each key maps to its full child list.
							mSchoolDataMap.put(mCity, mSchoolDatas);
							Log.e(TAG, "mSchoolDaraMap  length is :"
									+ mSchoolDataMap.size());
						}
						mCitiesDataMap.put(mProvince, mCitiesDatas);
						Log.e(TAG, "mCitytesDataMap length is :"
								+ mCitiesDataMap.size());
					}
				
			} catch (JSONException e) {
				// A JSONException outside the inner try blocks, for example from the top-level
				// parse or a getJSONObject call, stops the rest of the parse. The maps keep
				// whatever entries were put before it.
				e.printStackTrace();
			}
		}
	}

	/**
	 * Backs each spinner with a String array. getItem returns the string itself, which the
	 * selection listeners cast, and item ids are the positions.
	 */
	public class SpinnerAdapter extends BaseAdapter {
		private LayoutInflater inflater;
		private Context context;
		private String[] list;

		public SpinnerAdapter(Context context, String[] list) {
			this.context = context;
			this.list = list;
			inflater = LayoutInflater.from(context);
		}

		@Override
		public int getCount() {

			return list.length;
		}

		@Override
		public long getItemId(int position) {

			return position;
		}

		@Override
		public Object getItem(int position) {

			return list[position];
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {

			// Inflates a new closed-state view on every call, showing the name with the select_on
			// image. convertView is ignored.
			View v = inflater.inflate(R.layout.view_spinner, null);

			TextView view_spText = v.findViewById(R.id.view_spText);
			ImageView view_spImage = v
					.findViewById(R.id.view_spImage);

			view_spText.setText(list[position]);
			view_spImage.setBackgroundResource(R.mipmap.select_on);
			return v;
		}

		@Override
		public View getDropDownView(int position, View convertView,
				ViewGroup parent) {

			// Drop-down rows use a separate layout that shows only the text.
			View v = inflater.inflate(R.layout.item_spinner, null);
			TextView item_spText = v.findViewById(R.id.item_spText);
			item_spText.setText(list[position]);
			return v;
		}
	}
}
