/*
 * Empty class with no members or behaviour.
 */
package com.obtatra.kuaiyao.activity;

public class BleAddActivity {
}
