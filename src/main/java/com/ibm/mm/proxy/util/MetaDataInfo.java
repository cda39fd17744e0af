/*
 * Holds a metadata string value together with the object it came from; both stay null until their
 * setters are called.
 */
package com.ibm.mm.proxy.util;

public class MetaDataInfo {

  private String metaDataValue = null;
  /**
   * Typed as Object, so any source can be attached; nothing here checks or reads it.
   */
  private Object source = null;

  public MetaDataInfo() {}

  public String getValue() {
    return metaDataValue;
  }

  public void setValue(String metaDataValue) {
    this.metaDataValue = metaDataValue;
  }

  public void setSource(Object source) {
    this.source = source;
  }

  public Object getSource() {
    return source;
  }
}
