package com.zenvenex.types;

/**
 * The kinds of Zenvenex values. Displayed as the name minus its leading "c", lower-cased.
 */
public enum cType {
  cNull, cBool, cInt, cDouble, cStr, cList, cMap, cObject, cCallback, cException
}
