/*
 * Gson-mapped player; the JSON key phoneNumber fills the phone field.
 */
package com.landadex.champion.testing;

import com.google.gson.annotations.SerializedName;

public class Player {
    public int id;
    public String nickname;
    public String email;

    @SerializedName("phoneNumber")
    public String phone;
}
