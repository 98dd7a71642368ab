/*
 * Holds a list of user id and name pairs. data starts as an empty ArrayList, so a new instance can
 * be iterated without a null check.
 */
package com.ralravik.pillow.model;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class Nickname implements Serializable{

  private static final long serialVersionUID = 1L;
  public List<DataEntity> data = new ArrayList<>();


  public static class DataEntity implements Serializable{
    private static final long serialVersionUID = 2L;
    public int userid;
    public String name;
  }
}
