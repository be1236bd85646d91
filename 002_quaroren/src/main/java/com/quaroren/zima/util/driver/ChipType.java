/*
 * A plain set of chip type constants with no fields or behavior.
 */
package com.quaroren.zima.util.driver;

enum ChipType {
    TYPE_BM, TYPE_AM, TYPE_2232C, TYPE_R, TYPE_2232H, TYPE_4232H
}
