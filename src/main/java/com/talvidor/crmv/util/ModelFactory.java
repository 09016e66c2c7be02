/*
 * Declares an empty class with no fields or methods.
 */
package com.talvidor.crmv.util;

public class ModelFactory {
}
