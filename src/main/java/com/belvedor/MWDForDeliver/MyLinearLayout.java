/*
 * Declares an empty class with no fields, methods or explicit supertype.
 */
package com.belvedor.MWDForDeliver;

public class MyLinearLayout {
}
