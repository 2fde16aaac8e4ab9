package com.elrono.device;

/**
 * Raised by Power when the native power library fails or lacks an entry point. It carries the
 * library's HRESULT, or 120 for a missing entry point.
 */
public class PowerException extends Exception {
	private static final long serialVersionUID = 1L;

	private int m_iErrorCode;

	public PowerException(String message, int iErrorCode) {
		super(message);
		m_iErrorCode = iErrorCode;
	}

	public int getErrorCode() {
		return m_iErrorCode;
	}
}
