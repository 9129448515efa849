/*
 * Exposes the signed-in customer's details, held as one JSON object, through typed getters. String
 * getters go through getString, which yields null when no object is set or the key is absent, and
 * list getters go through getList, which yields an empty list in those cases. Each read reflects
 * whatever object was last passed to setCustomerInfo.
 */
package com.evvirio.product.security.spring.userdetails;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.springframework.stereotype.Component;

/**
 * The signed-in customer's details. Signing in is not part of this code: the
 * details stay null until a sign-in (or a test) sets them.
 */
@Component
public class CustomerInfo {

	private JSONObject customerInfo;

	public JSONObject getCustomerInfo() {
		return customerInfo;
	}

	public void setCustomerInfo(JSONObject customerInfo) {
		this.customerInfo = customerInfo;
	}

	private String getString(String key) {
		// Missing keys and JSON null both give null, while numbers or booleans come back as their
		// text.
		return customerInfo == null ? null : customerInfo.optString(key, null);
	}

	private List<String> getList(String key) {
		List<String> list = new ArrayList<>();
		JSONArray array = customerInfo == null ? null : customerInfo.optJSONArray(key);
		if (array != null) {
			for (int i = 0; i < array.length(); i++) {
				// JSONArray.getString throws JSONException for an element that is not a string, so
				// the whole call fails rather than skipping it.
				list.add(array.getString(i));
			}
		}
		return list;
	}

	public String getUsername() {
		return getString("username");
	}

	public String getUserFullname() {
		return getString("userFullname");
	}

	public String getUserId() {
		return getString("userId");
	}

	public String getApplicationName() {
		return getString("applicationName");
	}

	public String getAOAProfileJson() {
		return getString("aoaProfileJson");
	}

	public Boolean isPIIAllowed() {
		// Yields null when there is no object or no key, and otherwise the flag; getBoolean throws
		// JSONException when the value is neither a boolean nor the text true or false.
		return customerInfo == null || !customerInfo.has("piiAllowed") ? null : customerInfo.getBoolean("piiAllowed");
	}

	public String getBusinessUnitName() {
		return getString("businessUnitName");
	}

	public String getBirthDate() {
		return getString("birthDate");
	}

	public String getGender() {
		return getString("gender");
	}

	public String getOrgRoleName() {
		return getString("orgRoleName");
	}

	public String getOrgRoleId() {
		return getString("orgRoleId");
	}

	public String getActiveUserSpaceName() {
		return getString("activeUserSpaceName");
	}

	public String getActiveUserSpaceId() {
		return getString("activeUserSpaceId");
	}

	/**
	 * The level is used directly as the JSON key, so level "country" reads the array stored under
	 * "country".
	 */
	public List<String> getGeography(String level) {
		return getList(level);
	}

	public List<String> getUserSkills() {
		return getList("userSkills");
	}

	public JSONObject getRestrictedColumnObj() {
		// Null when no object is set or the key does not hold a JSON object.
		return customerInfo == null ? null : customerInfo.optJSONObject("restrictedColumnObj");
	}

	public String getAdditionalSettings() {
		return getString("additionalSettings");
	}

	public String getAllWorkspace() {
		return getString("allWorkspace");
	}
}
