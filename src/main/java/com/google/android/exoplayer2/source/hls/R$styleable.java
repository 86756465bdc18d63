/*
 * Declares the same six attribute id arrays as the dash package's table, value for value and in
 * the same order, as a separate class in the hls package.
 */
package com.google.android.exoplayer2.source.hls;

public final class R$styleable {
  public static int[] attrIdsFifth = new int[] { 
      16843165, 16843166, 16843169, 16843170, 16843171, 16843172, 16843265, 16843275, 16844048, 16844049, 16844050, 16844051 };
  
  public static int[] attrIdsFirst = { 2130969133, 2130969168 };
  
  public static int[] attrIdsFourth = new int[] { 
      16844082, 16844083, 16844095, 16844143, 16844144, 2130968819, 2130968828, 2130968829, 2130968830, 2130969287 };
  
  public static int[] attrIdsSecond = new int[] { 16843173, 16843551, 16844359, 2130968624, 2130968963 };
  
  /**
   * Shares its first id, 16843173, with attrIdsSecond.
   */
  public static int[] attrIdsSixth = new int[] { 16843173, 16844052 };
  
  /**
   * Seven consecutive ids, from 2130968821 up to 2130968827.
   */
  public static int[] attrIdsThird = new int[] { 
      2130968821, 2130968822, 2130968823, 2130968824, 2130968825, 2130968826, 2130968827 };
}
