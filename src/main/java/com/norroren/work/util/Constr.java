package com.norroren.work.util;

/**
 * Excel样式的key
 */
public interface Constr {
  /**
   * createCellStyle stores the styles under these keys, and the create steps look them up by them.
   */
  String TITLE_STYLE = "title";
  String HEADER_STYLE = "header";
  String DATA_STYLE = "data";
}
