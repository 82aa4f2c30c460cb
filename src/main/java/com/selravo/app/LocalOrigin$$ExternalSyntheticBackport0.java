/*
 * Declares an empty final class with no fields or methods.
 */
package com.selravo.app;

public final class LocalOrigin$$ExternalSyntheticBackport0 {}
