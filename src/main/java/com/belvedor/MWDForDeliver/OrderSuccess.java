/*
 * Declares an empty public class with no fields, methods or behavior.
 */
package com.belvedor.MWDForDeliver;

public class OrderSuccess
{
}
