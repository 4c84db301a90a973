/*
 * A public class with no fields or methods.
 */
package com.belvedor.MWDForDeliver;

public class DeliverOrderList {

}
