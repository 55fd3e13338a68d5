/*
 * Holds the zone, role, order and price fields of a payment request; every field starts as an
 * empty string and is filled from a JSON object by parse.
 */
package com.galtevel.sgbl;

import org.json.JSONException;
import org.json.JSONObject;

public class PayParams {
	public String zone = "";
	public String zoneName = "";
	public String uid = "";
	public String roleName = "";
	public String roleLevel = "";
	public String roleCoin = "";
	public String orderId = "";
	public String pname = "";
	public String pid = "";
	public String money = "";
	public String pf = "";
	
	public PayParams() {
		
	}
	
	/**
	 * Reads each key with getString in order. A missing key or bad JSON silently stops the reads
	 * at that point, so earlier fields keep their new values and later ones keep their previous
	 * values. Returns this so calls can be chained.
	 */
	public PayParams parse(String jsonData) {
		try {
			JSONObject rootJson = new JSONObject(jsonData);
			zone = rootJson.getString("zone");
			zoneName = rootJson.getString("zoneName");
			uid = rootJson.getString("uid");
			roleName = rootJson.getString("roleName");
			roleLevel = rootJson.getString("roleLevel");
			roleCoin = rootJson.getString("roleCoin");
			orderId = rootJson.getString("orderId");
			pname = rootJson.getString("pname");
			pid = rootJson.getString("pid");
			money = rootJson.getString("money");
			pf = rootJson.getString("pf");
		}catch(JSONException e) {
			
		}
		
		return this;
	}
}
