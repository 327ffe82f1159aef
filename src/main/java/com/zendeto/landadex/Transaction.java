/*
 * Plain data holder for one account transaction: description, date, balance, amount.
 */
package com.zendeto.landadex;

public class Transaction {
    public String description;

    public String date;

    public int balance;

    public int amount;
}
