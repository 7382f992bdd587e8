package com.dortaren.ezypos_prod.models.app_system;

/**
 * Holds a language option's code, display name and flag drawable id, set once by the constructor,
 * since no setters exist.
 */
public class MdlLanguage {

  private String langCode;
  private String langName;
  private int drawable_flag;


  public MdlLanguage(String langCode, String langName, int drawable_flag) {
    this.langCode = langCode;
    this.langName = langName;
    this.drawable_flag = drawable_flag;
  }

  public String getLangCode() {
    return langCode;
  }

  public String getLangName() {
    return langName;
  }

  public int getDrawable_flag() {
    return drawable_flag;
  }
}
