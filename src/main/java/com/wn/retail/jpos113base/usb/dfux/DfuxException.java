package com.wn.retail.jpos113base.usb.dfux;

/**
 * DfuxException indicates errors in DFUX processing.
 */
public final class DfuxException extends Exception {

	private static final long serialVersionUID = -963136242166148986L;

	/**
	 * Value of the error code of this instance. Normally zero, i.e. no error.
	 */
	private final int errorCode;

	/**
	 * Constructor with description and error code.
	 * 
	 * @param errorCode
	 *            error code indicating the type of this exception represented
	 *            by this instance
	 * @param message
	 *            descriptive text
	 */
	public DfuxException(final int errorCode, final String message) {
		super(message);
		this.errorCode = errorCode;
	}

	/**
	 * Constructor with description.
	 * 
	 * @param message
	 *            text description
	 */
	public DfuxException(final String message) {
		super(message);
		// Zero is the error code meaning none was given.
		this.errorCode = 0;
	}

	/**
	 * Constructor with description and cause.
	 * 
	 * @param message
	 *            descriptive text
	 * @param cause
	 *            cause of this <code>DfuxException</code>, its error code is
	 *            retrieved from this cause and reused for this exception as
	 *            well.
	 */
	public DfuxException(final String message, final DfuxException cause) {
		super(message, cause);
		// Throws NullPointerException if cause is null, since the error code is read from it.
		this.errorCode = cause.getErrorCode();
	}

	/**
	 * @return {@code 0}, or the error code indicating the actual type of the
	 *         exception represented by this <code>DfuxException</code>
	 */
	public final int getErrorCode() {
		return this.errorCode;
	}

}
