/*
 * Plain data holder for one account entry and its running balance.
 */
package com.landadex.champion;

public class Transaction {
  public String date, description;
  public int amount, balance;
}
