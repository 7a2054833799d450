/*
 * Declares an empty public class with no fields or methods.
 */
package com.evtatec.calculator.history;

public class ExternalSynthetic {}
