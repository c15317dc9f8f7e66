/*
 * Product record parsed from a JSON object with short keys, ordered by SortOrder through
 * compareOrder and printed as its SKU.
 */
package com.talmeza.android.model;

import com.talmeza.android.utils.RwTextUtils;

import java.util.Comparator;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

public class RwProduct {
    public UUID ProductId;
    public String SKU;
    public String Title;
    public String Description;
    public int SortOrder;

    /**
     * Leaves every field null and SortOrder 0.
     */
    public RwProduct(){

    }

    @Override
    public String toString(){
        // Returns null when the JSON had no sku key.
        return this.SKU;
    }

    public RwProduct(JSONObject jo) throws JSONException
    {
        ProductId =  jo.has("pid") ? RwTextUtils.asUUID(jo.getString("pid")) : null;
        SKU = jo.has("sku") ? jo.getString("sku") : null;
        Title = jo.has("ttl") ? jo.getString("ttl") : null;
        Description = jo.has("desc") ? jo.getString("desc") : null;
        SortOrder = jo.has("so") ? jo.getInt("so") : 0;
    }

    /**
     * Sorts ascending by SortOrder: orders 3 and 1 compare positive, so 1 comes first; equal
     * orders compare 0.
     */
    public  static  Comparator<RwProduct> compareOrder = new Comparator<RwProduct>() {
        @Override
        public int compare(RwProduct lhs, RwProduct rhs) {
            return Integer.valueOf(lhs.SortOrder).compareTo(rhs.SortOrder);
        }
    };
}
