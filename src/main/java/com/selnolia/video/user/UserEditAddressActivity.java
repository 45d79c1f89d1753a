/*
 * Lets the user pick a province, city and area from three linked spinners and saves the choice
 * when leaving the screen. onRefresh reads the stored ids from the application's cached user info,
 * fetches the whole region table and fills each name list with entries whose parent_id is 0, the
 * province id or the city id, noting where each stored id sits. The three listeners share
 * areaList, the id fields and the name lists, and each rebuilds the lists below it when its
 * selection changes. The back button and the back key both post the three ids, update the cached
 * user info, notify other screens and finish.
 */
package com.selnolia.video.user;

import android.content.Context;
import android.content.Intent;
import android.support.v4.util.ArrayMap;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.Spinner;
import android.widget.TextView;

import com.githang.statusbar.StatusBarCompat;
import com.belmefen.framework.basic.IGMBasicActivity;
import com.belmefen.framework.library.request.RequestHelper;
import com.belmefen.framework.network.api.ApiCallbacks;
import com.selnolia.video.R;
import com.selnolia.video.YZMApplication;

import java.util.ArrayList;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class UserEditAddressActivity extends IGMBasicActivity {

    /**
     * Ids of the current choice, first loaded from user info in onRefresh, then overwritten by the
     * listeners and sent as they stand on save; a missing key gives 0 through optInt.
     */
    private int provinceId;
    private int cityId;
    private int areaId;

    /**
     * Positions of the stored ids within the name lists; they start at 0, so when no entry
     * matches, the first entry is selected.
     */
    private int provinceIndex;
    private int cityIndex;
    private int areaIndex;

    private Spinner provinceSpinner;
    private Spinner citySpinner;
    private Spinner areaSpinner;

    /**
     * Flat table of every region returned by Utils/getAreas, each with id, parent_id and
     * area_name; provinces have parent_id 0, and each level is found by scanning for a matching
     * parent_id.
     */
    private JSONArray areaList = new JSONArray();

    /**
     * Each rebuild replaces these lists rather than clearing them and wraps the new list in a new
     * adapter; a spinner position indexes straight into its list, and the listeners map the name
     * back to an id.
     */
    private ArrayList<String> provinceNames = new ArrayList<>();
    private ArrayList<String> cityNames = new ArrayList<>();
    private ArrayList<String> areaNames = new ArrayList<>();

    private ArrayAdapter<String> provinceAdapter;
    private ArrayAdapter<String> cityAdapter;
    private ArrayAdapter<String> areaAdapter;

    @Override
    public int getLayout() {
        return R.layout.user_edit_address_layout;
    }

    @Override
    public void onLoader() {

        StatusBarCompat.setStatusBarColor(this, getResources().getColor(R.color.statusbar_basic_bg), true);

        // The spinners must be looked up before onRefresh, whose callback sets their adapters.
        provinceSpinner = (Spinner) thisActivity.findViewById(R.id.sProvince);
        citySpinner = (Spinner) thisActivity.findViewById(R.id.sCity);
        areaSpinner = (Spinner) thisActivity.findViewById(R.id.sArea);

        // Loads the user's stored ids and the region table so the spinners fill on first show.
        onRefresh();

        Button bBack = (Button) thisActivity.findViewById(R.id.bBack);
        TextView tVVideoTitle = (TextView) thisActivity.findViewById(R.id.tVVideoTitle);

        bBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // The ids go as decimal strings, "0" for a level never chosen or stored.
                Map<String, String> maps = new ArrayMap<>();
                maps.put("provinceid", provinceId+"");
                maps.put("cityid", cityId+"");
                maps.put("areaid", areaId+"");
                Map<String, String> params = YZMApplication.getInstance().addCommonParams(thisActivity, maps);

                // Nothing is cached or closed unless handleErrorResponse returns false for the
                // reply.
                YZMApplication.getManager().request(thisActivity, RequestHelper.getBaseUrl(thisActivity), "User/setArea", params, null, null, new ApiCallbacks.RequestCallback() {
                    @Override
                    public void requestReturn(Context context, JSONObject json) {

                        if(!YZMApplication.getInstance().handleErrorResponse(context, json)){

                            // The cached user info takes the new ids plus an address built from
                            // the province and area names joined by one space, for example "P A";
                            // the city name is left out of this string.
                            JSONObject userInfo = YZMApplication.getInstance().getExtras();
                            try{
                                userInfo.put("provinceid", provinceId);
                                userInfo.put("cityid", cityId);
                                userInfo.put("areaid", areaId);
                                userInfo.put("address", provinceSpinner.getSelectedItem()+" "+areaSpinner.getSelectedItem());
                            }catch (JSONException e){

                            }
                            // The updated object is stored back before the edit screen is
                            // refreshed and the broadcast is sent, so both read the new values.
                            YZMApplication.getInstance().setExtras(userInfo);

                            // An open edit screen is refreshed directly. Any other listener learns
                            // of the change from the broadcast with action com.selnolia.video and
                            // msg "userinfo".
                            if (UserEditActivity.instance != null) {
                                UserEditActivity.instance.onRefresh();
                            }

                            Intent intent = new Intent();
                            intent.setAction("com.selnolia.video");
                            intent.putExtra("msg", "userinfo");
                            thisActivity.sendBroadcast(intent);

                            // The screen closes only after a successful save.
                            thisActivity.finish();
                        }
                    }
                });

            }
        });

        tVVideoTitle.setText("编辑性别");
    }

    @Override
    public void onRefresh() {


        // With no cached user info, the ids keep their current values, which are 0 on first load.
        JSONObject userInfo = YZMApplication.getInstance().getExtras();

        if(userInfo != null){
            provinceId = userInfo.optInt("provinceid");
            cityId = userInfo.optInt("cityid");
            areaId = userInfo.optInt("areaid");
        }


        Map<String,String> params = new ArrayMap<>();
        // The full region table is requested with no parameters on every refresh.
        YZMApplication.getManager().request(thisActivity, RequestHelper.getBaseUrl(thisActivity), "Utils/getAreas", params, null, null, new ApiCallbacks.RequestCallback() {
            @Override
            public void requestReturn(Context context, JSONObject json) {
                if(!YZMApplication.getInstance().handleErrorResponse(context,json)){

                    // Fresh lists, so a repeated refresh never appends to names from an earlier
                    // reply.
                    provinceNames = new ArrayList<>();
                    cityNames = new ArrayList<>();
                    areaNames = new ArrayList<>();

                    // Kept in the field so the listeners can map names back to ids later.
                    areaList = json.optJSONArray("list");

                    // One pass fills all three lists in table order, so each index is the entry's
                    // rank among its siblings; if the stored province is the third parent_id 0
                    // entry, provinceIndex becomes 2. When no ids are stored, all three are 0, so
                    // each parent_id 0 entry is added to every list.
                    for(int i=0; i<areaList.length(); i++){
                        if(areaList.optJSONObject(i).optInt("parent_id") == 0){
                            provinceNames.add(areaList.optJSONObject(i).optString("area_name"));
                            if(areaList.optJSONObject(i).optInt("id") == provinceId){
                                provinceIndex = provinceNames.size() - 1;
                            }
                        }
                        if(areaList.optJSONObject(i).optInt("parent_id") == provinceId){
                            cityNames.add(areaList.optJSONObject(i).optString("area_name"));
                            if(areaList.optJSONObject(i).optInt("id") == cityId){
                                cityIndex = cityNames.size() - 1;
                            }
                        }
                        if(areaList.optJSONObject(i).optInt("parent_id") == cityId){
                            areaNames.add(areaList.optJSONObject(i).optString("area_name"));
                            if(areaList.optJSONObject(i).optInt("id") == areaId){
                                areaIndex = areaNames.size() - 1;
                            }
                        }
                    }


                    // Adapters are built only after all three lists are complete.
                    provinceAdapter = new ArrayAdapter<>(thisActivity,android.R.layout.simple_spinner_item,provinceNames );
                    //设置下拉列表的风格
                    provinceAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                    //将adapter 添加到spinner中
                    provinceSpinner.setAdapter(provinceAdapter);
                    //添加事件Spinner事件监听

                    provinceSpinner.setOnItemSelectedListener(new ProvinceSelectListener());

                    cityAdapter = new ArrayAdapter<>(thisActivity,android.R.layout.simple_spinner_item,cityNames );
                    //设置下拉列表的风格
                    cityAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                    //将adapter 添加到spinner中
                    citySpinner.setAdapter(cityAdapter);
                    //添加事件Spinner事件监听
                    citySpinner.setOnItemSelectedListener(new CitySelectListener());

                    areaAdapter = new ArrayAdapter<>(thisActivity,android.R.layout.simple_spinner_item,areaNames );
                    //设置下拉列表的风格
                    areaAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                    //将adapter 添加到spinner中
                    areaSpinner.setAdapter(areaAdapter);
                    //添加事件Spinner事件监听
                    areaSpinner.setOnItemSelectedListener(new AreaSelectListener());


                    // The selections are set after the listeners are attached, so the resulting
                    // selection events go through the listeners, which rebuild the lists below
                    // from the selected entry.
                    provinceSpinner.setSelection(provinceIndex);
                    citySpinner.setSelection(cityIndex);
                    areaSpinner.setSelection(areaIndex);

                }
            }
        });
    }

    @Override
    public void onLoadMore() {

    }

    @Override
    public boolean isGestureBack() {
        return false;
    }


    /**
     * On a province change, the listener finds the province id by name and rebuilds the city and
     * area lists. It then selects the stored city and area where they are listed, else the first
     * entry.
     */
    class ProvinceSelectListener implements AdapterView.OnItemSelectedListener {

        @Override
        public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
            // New lists and zeroed indexes keep no city from the previous province; if the stored
            // city is not under the new province, its first city is selected.
            cityNames = new ArrayList<>();
            areaNames = new ArrayList<>();
            cityIndex = 0;
            areaIndex = 0;
            // The match is by name among the provinces, as a city may bear a province's name.
            for(int i=0; i<areaList.length(); i++){
                // Without a break, the last province with this name wins when names repeat.
                if(areaList.optJSONObject(i).optInt("parent_id") == 0 && areaList.optJSONObject(i).optString("area_name").equals(provinceNames.get(position))){
                    provinceId = areaList.optJSONObject(i).optInt("id");
                }
            }
            // Areas here are gathered under cityId as it stands; once the city spinner's selection
            // fires, CitySelectListener recomputes cityId and the area list.
            for(int i=0; i<areaList.length(); i++){
                if(areaList.optJSONObject(i).optInt("parent_id") == provinceId){
                    cityNames.add(areaList.optJSONObject(i).optString("area_name"));
                    if(areaList.optJSONObject(i).optInt("id") == cityId){
                        cityIndex = cityNames.size() - 1;
                    }
                }
                if(areaList.optJSONObject(i).optInt("parent_id") == cityId){
                    areaNames.add(areaList.optJSONObject(i).optString("area_name"));
                    if(areaList.optJSONObject(i).optInt("id") == areaId){
                        areaIndex = areaNames.size() - 1;
                    }
                }
            }

            // A new CitySelectListener is attached with the new adapter, so later city picks map
            // positions into the new cityNames.
            cityAdapter = new ArrayAdapter<>(thisActivity,android.R.layout.simple_spinner_item,cityNames );
            //设置下拉列表的风格
            cityAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            //将adapter 添加到spinner中
            citySpinner.setAdapter(cityAdapter);
            //添加事件Spinner事件监听
            citySpinner.setOnItemSelectedListener(new CitySelectListener());

            areaAdapter = new ArrayAdapter<>(thisActivity,android.R.layout.simple_spinner_item,areaNames );
            //设置下拉列表的风格
            areaAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            //将adapter 添加到spinner中
            areaSpinner.setAdapter(areaAdapter);
            //添加事件Spinner事件监听
            areaSpinner.setOnItemSelectedListener(new AreaSelectListener());

            // Selection comes after the adapters and listeners are in place, so each picks a
            // position in the new lists.
            citySpinner.setSelection(cityIndex);
            areaSpinner.setSelection(areaIndex);
        }

        @Override
        public void onNothingSelected(AdapterView<?> parent) {

        }
    }

    /**
     * On a city change, the listener finds the city id by name among the province's cities, and
     * rebuilds only the area list.
     */
    class CitySelectListener implements AdapterView.OnItemSelectedListener {

        @Override
        public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
            // Only the area level is reset; the province lists stay as they are.
            areaNames = new ArrayList<>();
            areaIndex = 0;
            for (int i = 0; i < areaList.length(); i++) {
                // The name is matched only under the current province, so a same-named city
                // elsewhere is not taken; the last match wins.
                if (areaList.optJSONObject(i).optInt("parent_id") == provinceId && areaList.optJSONObject(i).optString("area_name").equals(cityNames.get(position))) {
                    cityId = areaList.optJSONObject(i).optInt("id");
                }
            }
            for(int i=0; i<areaList.length(); i++){
                if(areaList.optJSONObject(i).optInt("parent_id") == cityId){
                    areaNames.add(areaList.optJSONObject(i).optString("area_name"));
                    if(areaList.optJSONObject(i).optInt("id") == areaId){
                        areaIndex = areaNames.size() - 1;
                    }
                }
            }
            // The area adapter and its listener are replaced together so positions refer to the
            // new areaNames.
            areaAdapter = new ArrayAdapter<>(thisActivity,android.R.layout.simple_spinner_item,areaNames );
            //设置下拉列表的风格
            areaAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            //将adapter 添加到spinner中
            areaSpinner.setAdapter(areaAdapter);
            //添加事件Spinner事件监听
            areaSpinner.setOnItemSelectedListener(new AreaSelectListener());

            // Falls back to position 0 when the stored areaId is not under the new city.
            areaSpinner.setSelection(areaIndex);
        }

        @Override
        public void onNothingSelected(AdapterView<?> parent) {

        }
    }

    /**
     * Selecting an area only updates areaId. The name is matched among the city's areas.
     */
    class AreaSelectListener implements AdapterView.OnItemSelectedListener {

        @Override
        public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
            // If no area under cityId has this name, areaId keeps its previous value.
            for(int i=0; i<areaList.length(); i++){
                if(areaList.optJSONObject(i).optInt("parent_id") == cityId && areaList.optJSONObject(i).optString("area_name").equals(areaNames.get(position))){
                    areaId = areaList.optJSONObject(i).optInt("id");
                }
            }
        }

        @Override
        public void onNothingSelected(AdapterView<?> parent) {

        }
    }

    // The back key saves the selected area before leaving
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {

        // Auto-repeat events from a held key have a repeat count above 0 and fall through to
        // super.onKeyDown, so each press sends only one save request.
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {


            Map<String, String> maps = new ArrayMap<>();
            maps.put("provinceid", provinceId+"");
            maps.put("cityid", cityId+"");
            maps.put("areaid", areaId+"");
            Map<String, String> params = YZMApplication.getInstance().addCommonParams(thisActivity, maps);

            // Same save as the back button: the ids are posted to User/setArea, and on success
            // user info is updated, the edit screen refreshed and the broadcast sent.
            YZMApplication.getManager().request(thisActivity, RequestHelper.getBaseUrl(thisActivity), "User/setArea", params, null, null, new ApiCallbacks.RequestCallback() {
                @Override
                public void requestReturn(Context context, JSONObject json) {

                    if(!YZMApplication.getInstance().handleErrorResponse(context, json)){

                        JSONObject userInfo = YZMApplication.getInstance().getExtras();
                        try{
                            userInfo.put("provinceid", provinceId);
                            userInfo.put("cityid", cityId);
                            userInfo.put("areaid", areaId);
                            userInfo.put("address", provinceSpinner.getSelectedItem()+" "+areaSpinner.getSelectedItem());
                        }catch (JSONException e){

                        }
                        YZMApplication.getInstance().setExtras(userInfo);

                        if(UserEditActivity.instance != null){
                            UserEditActivity.instance.onRefresh();
                        }

                        Intent intent = new Intent();
                        intent.setAction("com.selnolia.video");
                        intent.putExtra("msg", "userinfo");
                        thisActivity.sendBroadcast(intent);


                        thisActivity.finish();
                    }
                }
            });

            // Returning true consumes the key, so the activity stays open until the save callback
            // finishes it, and stays open if the reply is an error.
            return true;

        }


        // Other keys keep the default handling.
        return super.onKeyDown(keyCode, event);
    }
}
