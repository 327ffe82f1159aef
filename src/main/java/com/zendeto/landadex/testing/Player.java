/*
 * A plain data record for a test player, filled by Gson; the phone field maps to the phoneNumber
 * JSON key.
 */
package com.zendeto.landadex.testing;

import com.google.gson.annotations.SerializedName;

public class Player {
	public int id;
	public String nickname;
	
	@SerializedName("phoneNumber")
	public String phone;
	public String email;
}
