/*
 * Lets the user pick a place across up to two levels and returns country, province and city names
 * as extras. The top level (TYPE_PROVINCE) parses china_city.json from assets. Tapping an entry
 * that has sub-entries opens another instance of this activity with the sub-list as an extra:
 * TYPE_COUNTRY for the entry named "海外", TYPE_CITY otherwise. The child sets its result and
 * finishes. The parent's onActivityResult then adds the name kept in selectedProvince and finishes
 * too, so the pick passes back up to the original caller.
 */
package com.jalvenix.activity.crm;

import android.content.Intent;
import android.content.res.AssetManager;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.jalvenix.base.ActivityLauncher;
import com.jalvenix.base.GroupsHelper;
import com.jalvenix.content.CityListContent;
import com.jalvenix.content.CityListContent.CityItemContent;
import com.jalvenix.net.GroupApi;
import com.valmedor.www.GroupsBaseActivity;
import com.valmedor.www.IKanApplication;
import com.valmedor.www.R;

import java.util.ArrayList;

public class CrmSelectCityActivity extends GroupsBaseActivity {

	/**
	 * Passed through INTENT_SELECT_CITY_TYPE_KEY, with TYPE_PROVINCE as the default; the value
	 * decides what a tap returns or opens.
	 */
	public static int TYPE_PROVINCE = 0;
	public static int TYPE_COUNTRY = 1;
	public static int TYPE_CITY = 2;
	
    private int cityType;
    /**
     * Set only when a province opens its city list. onActivityResult reads it to fill in the
     * province, and null yields "".
     */
    private CityItemContent selectedProvince = null;
    /**
     * Stays null if the asset load fails or the extra is missing; the adapter then reports zero
     * rows.
     */
    private ArrayList<CityItemContent> cities = null;

    private void initViews(){
        ListView cityList = (ListView)findViewById(R.id.city_list);
        cityList.setAdapter(new CityAdapter());

        ((LinearLayout)findViewById(R.id.groups_titlebar_left_btn)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                finish();
            }
        });
        ((TextView)findViewById(R.id.groups_titlebar_left_text)).setText("返回");
    }

    /**
     * Any exception while reading or parsing, including a null parse result, is caught and
     * printed, which leaves cities null and the list empty.
     */
    private void loadCities(){
        AssetManager asset = IKanApplication.appContext.getAssets();
        try {
            String json = GroupsHelper.readStreamToString(asset.open("china_city.json"));
            CityListContent content = (CityListContent) GroupApi.parseJson(json, CityListContent.class);
            cities = content.getData();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Only sets the result; each caller calls finish itself. Levels that were not chosen are "",
     * so a city tap at TYPE_CITY yields "", "", name.
     */
    private void returnResult(String country, String province, String city){
        Intent result = new Intent();
        result.putExtra("INTENT_SELECT_COUNTRY_NAME_KEY", country);
        result.putExtra("INTENT_SELECT_PROVINCE_NAME_KEY", province);
        result.putExtra("INTENT_SELECT_CITY_NAME_KEY", city);
        setResult(RESULT_OK, result);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data){
        super.onActivityResult(requestCode, resultCode, data);
        // The child's data carries a city name (TYPE_CITY child) or a country name (TYPE_COUNTRY
        // child), with the other fields "". The province comes from selectedProvince: for the "海外"
        // path it is null, so the province is "".
        if(requestCode == 65 && resultCode == RESULT_OK){
            String city = data.getStringExtra("INTENT_SELECT_CITY_NAME_KEY");
            String country = data.getStringExtra("INTENT_SELECT_COUNTRY_NAME_KEY");
            if(selectedProvince != null){
                returnResult(country, selectedProvince.getName(), city);
            }else{
                returnResult(country, "", city);
            }
            finish();
        }
    }

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_crm_select_city);

        // Only the top level reads the asset; deeper levels receive their list as a serializable
        // extra.
        cityType = getIntent().getIntExtra("INTENT_SELECT_CITY_TYPE_KEY", TYPE_PROVINCE);

        if(cityType == TYPE_PROVINCE){
            loadCities();
        }else{
            this.cities = (ArrayList<CityItemContent>)getIntent().getSerializableExtra("INTENT_SELECT_CITY_CONTENT_KEY");
        }

        // Backing out without picking reports RESULT_CANCELED; returnResult overrides this when a
        // row is chosen.
        setResult(RESULT_CANCELED);

		// 加载公共控件
		initViews();
	}

	@Override
	public void onCurrentUserChanged(boolean logged) {}

    public class CityAdapter extends BaseAdapter{

        class CityViewHolder{
            TextView nameText;
            TextView infoText;
            RelativeLayout rootLayout;
            LinearLayout operateLayout;
        }

        @Override
        public int getCount() {
            if(cities == null) return 0;
            return cities.size();
        }

        @Override
        public Object getItem(int arg0) {
            if(cities == null) return null;
            return cities.get(arg0);
        }

        @Override
        public long getItemId(int arg0) {
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            CityViewHolder holder = null;
            if (convertView == null) {
                holder = new CityViewHolder();
                // Reuses the contact row layout and hides its info and operate parts, so only the
                // name is shown.
                convertView = getLayoutInflater().inflate(R.layout.listarray_crm_import_contact_customer, null);
                holder.nameText = (TextView)convertView.findViewById(R.id.contact_name);
                holder.infoText = (TextView)convertView.findViewById(R.id.contact_info);
                holder.rootLayout = (RelativeLayout) convertView.findViewById(R.id.contact_root);
                holder.operateLayout = (LinearLayout) convertView.findViewById(R.id.contact_operate_root);
                convertView.setTag(holder);
            }
            else {
                holder = (CityViewHolder)convertView.getTag();
            }

            final CityItemContent city = (CityItemContent)getItem(position);
            holder.infoText.setVisibility(View.GONE);
            holder.operateLayout.setVisibility(View.GONE);
            holder.nameText.setText(city.getName());

            holder.rootLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View arg0) {
                	// Cleared on every tap, so a province from an earlier drill-down cannot leak
                	// into a later overseas or leaf result.
                	selectedProvince = null;
                    if(cityType == TYPE_PROVINCE){
                        // A province without sub-entries returns at once, carrying only its own
                        // name.
                        if(city.getSub() == null || city.getSub().isEmpty()){
                            returnResult("", city.getName(), "");
                            finish();
                        }else{
                        	// This name routes the tap to a country list, which leaves
                        	// selectedProvince null.
                        	if(city.getName().equals("海外")){
                	    		ActivityLauncher.openCrmSelectCity(CrmSelectCityActivity.this, TYPE_COUNTRY, city.getSub());
                	    	}else{
                            selectedProvince = city;
	                    		ActivityLauncher.openCrmSelectCity(CrmSelectCityActivity.this, TYPE_CITY, city.getSub());
                	    	}
                        }
                    }else if(cityType == TYPE_CITY){
                        returnResult("", "", city.getName());
                        finish();
	            	}else if(cityType == TYPE_COUNTRY){
                        returnResult(city.getName(),"","");
                        finish();
	            	}

                }
            });

            return convertView;
        }
    }
}
