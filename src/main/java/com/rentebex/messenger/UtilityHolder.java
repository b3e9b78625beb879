/*
 * Declares an empty abstract class with no members or behavior.
 */
package com.rentebex.messenger;

public abstract class UtilityHolder {}
