/*
 * Holds a fare discount as driver and company parts in thousandths of the fare, and turns them
 * into ratios or amounts. The discount is read from and written to JSON through CommonJSONMapper,
 * and fromJSON replaces the whole discount object at once.
 */
package com.cyridor.devicetracker.datatypes;

import com.cyridor.common.data.CommonJSONMapper;
import com.cyridor.common.data.job.fare.FareDiscount;

import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

public class Discounts implements JSONAble {
    /**
     * Starts as a default FareDiscount so the getters have an object to read before fromJSON runs.
     */
    private FareDiscount fareDiscount = new FareDiscount();

    public Discounts () {
    }

    public Discounts (JSONObject jsonObject) {
        fromJSON(jsonObject);
    }

    @Override
    public void fromJSON(JSONObject jsonObject) {
        try {
            fareDiscount = CommonJSONMapper.get().readValue(jsonObject.toString(), FareDiscount.class);
        } catch (IOException e) {
            // keep the previous discount on parse failure
        }
    }

    public FareDiscount.ApplyStage getApplyStage() {
        return fareDiscount.apply;
    }

    /**
     * Parts are stored in thousandths: driver 50 and company 100 give 150 / 1000 = 0.15.
     */
    public float getCombined(){
        return (fareDiscount.driver + fareDiscount.company) / 1000f;
    }
    public float getCompanyDiscount(float fare){
        return fare * fareDiscount.company / 1000f;
    }
    public float getCompanyDiscountRatio(){
        return fareDiscount.company / 1000f;
    }
    public float getDriverDiscount(float fare){
        return fare * fareDiscount.driver / 1000f;
    }
    public float getDriverDiscountRatio(){
        return fareDiscount.driver / 1000f;
    }
    /**
     * Equals getCombined() times fare: with parts 50 and 100, a fare of 20 gives 20 * 150 / 1000 =
     * 3.0.
     */
    public float getTotalDiscount(float fare){
        return fare * (fareDiscount.driver + fareDiscount.company) / 1000f;
    }
    public boolean hasDiscount() {
        return fareDiscount.driver != 0 || fareDiscount.company != 0;
    }

    @Override
    public JSONObject toJSON() throws JSONException {
        // On a serialisation failure an empty JSON object is returned instead of throwing.
        try {
            return new JSONObject(CommonJSONMapper.get().writeValueAsString(fareDiscount));
        } catch (IOException e) {
            return new JSONObject();
        }
    }
}
