/*
 * Mutable holder of two int settings: locking value -1, motor value zero by default.
 */
package com.quaroren.zima.data.entity;

public class TestKeyParams {
	public int lockingModal = -1;
	public int motorParam = 0x00;

	public TestKeyParams() {
		super();
	}
}
