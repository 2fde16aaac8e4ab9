/*
 * Prints the AC status, battery status, battery life percentage and backup battery status, one
 * labeled line each, through Power's static getters after constructing a Power.
 */
package com.elrono.device.example;

import com.elrono.device.Power;
import com.elrono.device.PowerException;

/**
 * Example: prints the power state of the handheld.
 */
public class PowerState {
	public static void main(String[] args) throws PowerException {
		// PowerTest compares this exact line order and these labels.
		new Power();
		System.out.println("AC status: " + Power.getACStatus());
		System.out.println("Battery status: " + Power.getBatteryStatus());
		System.out.println("Battery life: " + Power.getBatteryLifePercent() + "%");
		System.out.println("Backup battery status: " + Power.getBackupBatteryStatus());
	}
}
