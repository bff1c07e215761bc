package com.norroren.work.util;

/**
 * Excel样式的key
 */
public interface Constr {
  /**
   * createCellStyle stores styles under these same literal values, so the two must stay equal.
   */
  String TITLE_STYLE = "title";
  String HEADER_STYLE = "header";
  String DATA_STYLE = "data";
}
