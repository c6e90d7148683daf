package com.dornetor.sdk.pgbase.data;

/**
 * Only named as a type (GooglePlusAuthFragment); holds nothing.
 */
public class GoogleProfileVO {
}
