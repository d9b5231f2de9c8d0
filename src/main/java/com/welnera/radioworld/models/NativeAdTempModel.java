/*
 * Declares an empty class with no fields or methods; instances carry no data.
 */
package com.welnera.radioworld.models;

public class NativeAdTempModel {

}
